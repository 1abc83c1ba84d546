/*
 * Adds a wrapping label, a single-line text field and a status icon straight into the given
 * container, one after another, so the container's grid needs three columns for each field row.
 * After each edit it runs the caller's runnable, then checks the text with the IValidator and sets
 * the icon to FIELD_OK or FIELD_ERROR. The class is not a widget itself; getMainComponent exposes
 * the text control.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.IValidator;

public class FieldTextWithValidator {

    private Label image;

    private Label label;

    private Text text;

    private final IValidator validator;

    public FieldTextWithValidator(final Composite container, int style, String label, String content, IValidator validator,
        final Runnable textModifyListener) {
        this.validator = validator;

        this.label = new Label(container, SWT.WRAP);
        this.label.setText(label);

        text = new Text(container, SWT.BORDER | SWT.SINGLE);

        // On Linux a traverse listener moves focus along the container's tab list when TAB is
        // pressed.
        if ("linux".equals(Platform.getOS())) {
            // move focus to the next control in the tab list on TAB
            text.addListener(SWT.Traverse, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    switch (event.detail) {
                        case SWT.TRAVERSE_TAB_NEXT: {
                            Control[] control = container.getTabList();
                            int thePosition = -1;
                            // Finds the text control's index in the tab list; if it is not there,
                            // thePosition stays -1 and focus is not moved.
                            for (int pos = 0; pos < control.length; pos++) {
                                if (control[pos] == text) {
                                    thePosition = pos;
                                    break;
                                }
                            }
                            if (thePosition >= 0) {
                                thePosition++;
                                // Wraps to the first control, for example with 3 controls index 2
                                // becomes 3 and then 0.
                                if (thePosition >= control.length) {
                                    thePosition = 0;
                                }
                                control[thePosition].setFocus();
                            }
                        }
                            // Only TAB_NEXT is handled; every other traversal detail is left to
                            // default handling.
                            return;
                    }
                } });
        }

        // The content is set before the modify listener is added, so the initial text does not run
        // textModifyListener.
        text.setText(content);
        GridData textsLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // Gives the field a preferred width of 250 pixels; it does not grab extra space.
        textsLayoutData.widthHint = 250;
        text.setLayoutData(textsLayoutData);
        text.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // The caller's runnable runs before the icon is updated, so it cannot rely on the
                // new icon state.
                textModifyListener.run();
                if (isDataValid()) {
                    setValid();
                } else {
                    setInvalid();
                }
            }
        });

        // The icon label starts with an image named "missing" and keeps it until the first
        // validation.
        image = PanelAbstract.createImage(container, "missing");
        image.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        // The initial check runs only for non-null, non-empty content; otherwise the starting icon
        // stays until the first edit.
        if (content != null && !content.isEmpty()) {
            if (isDataValid()) {
                setValid();
            } else {
                setInvalid();
            }
        }
    }

    public Composite getMainComponentParent() {
        return text.getParent();
    }

    public Control getMainComponent() {
        return text;
    }

    public String getText() {
        return text.getText();
    }

    public void setInvalid() {
        image.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", Icons.FIELD_ERROR));
        image.pack();
    }

    public void setValid() {
        image.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", Icons.FIELD_OK));
        image.pack();
    }

    public boolean isDataValid() {
        // Runs the validator on the current text on every call; no result is cached.
        return validator.isValid(text.getText());
    }

    /**
     * Only the text control is enabled or disabled; the label and the icon stay as they are.
     */
    public void setEnabled(boolean enabled) {
        text.setEnabled(enabled);
    }
}
