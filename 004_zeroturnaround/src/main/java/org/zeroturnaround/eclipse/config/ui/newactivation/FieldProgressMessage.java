/*
 * A two-column composite that pairs an icon label with a text label, used as an inline status
 * message spanning hCols columns of the container's grid. The text is drawn in blue, in a font 20%
 * taller than the label's default. The setters return this so they can be chained, and show and
 * hide only toggle visibility.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.wb.swt.ResourceManager;

public class FieldProgressMessage
    extends
    Composite
{

    private Label image;

    private Label label;

    private final Composite container;

    public FieldProgressMessage(Composite container, int hCols, Widget parent) {
        super(container, SWT.NONE);
        this.container = container;

        GridLayout containerLayout = new GridLayout(2, false);
        this.setLayout(containerLayout);

        // Fills horizontally, takes spare horizontal space, spans hCols columns and one row of the
        // container's grid.
        GridData gdMessageComposite = new GridData(SWT.FILL, SWT.FILL, true, false, hCols, 1);

        this.setLayoutData(gdMessageComposite);

        image = createImage(this, Icons.INFO);
        label = new Label(this, SWT.NONE);

        FontData[] fD = label.getFont().getFontData();
        // Integer arithmetic on the first font entry, for example 10 becomes 12 and 9 becomes 1080
        // / 100 = 10.
        fD[0].setHeight(fD[0].getHeight() * 120 / 100);
        // This font is created here, so it belongs to this widget and has to be disposed
        // explicitly, which the dispose listener below does.
        final Font labelFont = new Font(container.getDisplay(), fD[0]);
        label.setFont(labelFont);
        label.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Freed together with the label, so each FieldProgressMessage releases the one
                // font it created.
                labelFont.dispose();
            }
        });
        label.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLUE));
    }

    /**
     * Loads the image from this plugin's bundle, then packs the label and lays out its parent so
     * the row fits the image's size.
     */
    protected Label createImage(Composite container, String imageFileName) {
        Label image = new Label(container, SWT.NONE);
        image.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", imageFileName));
        image.pack();
        image.getParent().layout();
        return image;
    }

    public FieldProgressMessage setText(String text) {
        label.setText(text);
        label.pack();
        return this;
    }

    public FieldProgressMessage setIcon(String icon) {
        // Same loading and relayout as createImage, but it reuses the existing icon label instead
        // of creating a new one.
        image.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", icon));
        image.pack();
        image.getParent().layout();
        return this;
    }

    public FieldProgressMessage setTextColor(int systemColorIndex) {
        // System colours belong to the display, so nothing here has to be disposed.
        label.setForeground(container.getDisplay().getSystemColor(systemColorIndex));
        return this;
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

}
