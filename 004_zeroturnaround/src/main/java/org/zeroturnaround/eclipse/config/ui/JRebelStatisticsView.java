/*
 * Lets the user set the average redeploy time on a slider and shows JRebel usage statistics
 * beneath it. The default JRebelConfiguration supplies the avgRedeployTime option. A
 * TurnaroundTimeSliderComp wraps that option and OptionBinding ties it to the Scale, while a
 * second binding renders the same option as text in a label through
 * TurnaroundTimeSliderComp.asText. Both bindings go into one BindingContext, which is released
 * when the widget is disposed. The statistics text is read once in the constructor; on IOException
 * it is logged and the label stays empty.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.IOException;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.components.BindingContext;
import org.zeroturnaround.eclipse.config.components.OptionBinding;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.jrebel.client.config.Function1;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelStatisticsView extends Composite {

  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private Scale scale;
  /**
   * Holds the IValueListener objects added through addValueListener and removed through
   * removeValueListener.
   */
  private ListenerList listeners = new ListenerList();
  private Label valueLabel;
  private JRebelConfiguration configuration;
  
  /**
   * Adapter between the configuration option and the slider position, created in the constructor
   * from the same option the value label displays.
   */
  private TurnaroundTimeSliderComp turnaroundTimeOpt;
  /**
   * Collects every binding made here so the dispose listener can release them together.
   */
  private BindingContext context = new BindingContext();

  public JRebelStatisticsView(Composite parent, int style) {
    super(parent, style);
    // The view edits the option of the default configuration, not a configuration passed in by the
    // caller.
    configuration = JRebelConfiguration.getDefault();
    turnaroundTimeOpt = new TurnaroundTimeSliderComp(configuration.avgRedeployTime());
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // SWT disposes children without calling dispose(), so bindings are released here, while
        // the scale and label still exist.
        context.unbindAll();
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // The left column holds the caption and the right column holds the tick labels and slider; the
    // statistics label below spans both.
    setLayout(new GridLayout(2, false));

    toolkit.createLabel(this, "Time it takes you to redeploy", SWT.NONE);

    Composite composite = toolkit.createComposite(this, SWT.NONE);
    GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    composite.setLayoutData(gd_composite);
    toolkit.paintBordersFor(composite);
    // Nine equal-width columns, one for each tick label from 1s to 1h, so the labels spread evenly
    // across the width of the slider.
    GridLayout gl_composite = new GridLayout(9, true);
    gl_composite.horizontalSpacing = 2;
    gl_composite.marginWidth = 0;
    gl_composite.marginHeight = 0;
    gl_composite.verticalSpacing = 0;
    composite.setLayout(gl_composite);

    Label lbl1s = toolkit.createLabel(composite, "1s", SWT.NONE);
    GridData gd_lbl1s = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl1s.setLayoutData(gd_lbl1s);

    Label lbl30s = toolkit.createLabel(composite, "30s", SWT.NONE);
    GridData gd_lbl30s = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl30s.setLayoutData(gd_lbl30s);

    Label lbl1min = toolkit.createLabel(composite, "1min", SWT.NONE);
    GridData gd_lbl1min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl1min.setLayoutData(gd_lbl1min);

    Label lbl2min = toolkit.createLabel(composite, "2min", SWT.NONE);
    GridData gd_lbl2min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl2min.setLayoutData(gd_lbl2min);

    Label lbl3min = toolkit.createLabel(composite, "3min", SWT.NONE);
    GridData gd_lbl3min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl3min.setLayoutData(gd_lbl3min);

    Label lbl5min = toolkit.createLabel(composite, "5min", SWT.NONE);
    GridData gd_lbl5min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl5min.setLayoutData(gd_lbl5min);

    Label lbl15min = toolkit.createLabel(composite, "15min", SWT.NONE);
    GridData gd_lbl15min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl15min.setLayoutData(gd_lbl15min);

    Label lbl30min = toolkit.createLabel(composite, "30min", SWT.NONE);
    GridData gd_lbl30min = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl30min.setLayoutData(gd_lbl30min);

    Label lbl1h = toolkit.createLabel(composite, "1h", SWT.NONE);
    GridData gd_lbl1h = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    lbl1h.setLayoutData(gd_lbl1h);

    // The range runs from the Scale default minimum of 0 to 240, with page steps of 30; the slider
    // spans all nine columns below the tick labels.
    scale = new Scale(composite, SWT.NONE);
    scale.setPageIncrement(30);
    scale.setMaximum(240);
    scale.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 9, 1));
    toolkit.adapt(scale, true, true);
    // Keeps the slider position and the option value in step through the adapter; the binding is
    // recorded in context so it can be released on dispose.
    OptionBinding.bind(context, scale, turnaroundTimeOpt);

    // "5s" is only the initial text; the binding below replaces it with text for the option's
    // current value.
    valueLabel = toolkit.createLabel(composite, "5s", SWT.NONE);
    GridData gd_valueLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 9, 1);
    gd_valueLabel.horizontalIndent = 10;
    valueLabel.setLayoutData(gd_valueLabel);
    // Only an Integer-to-String function is given, so the label can display the option's value but
    // cannot set it.
    OptionBinding.bindView(context, valueLabel, configuration.avgRedeployTime(), new Function1<Integer, String>() {

      public String apply(Integer value) {
        int val = value.intValue();
        return TurnaroundTimeSliderComp.asText(val);
      }
    });

    // Wrapping label that spans both columns and is filled with the statistics text right after it
    // is created.
    Label lblc = toolkit.createLabel(this, "", SWT.WRAP);
    lblc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    try {
      lblc.setText(LicenseInfoHelper.getStats(JRebel.getDefault()));
    } catch (IOException e1) {
      // A failure is only logged and leaves the label blank, so the rest of the view still builds.
      RebelLog.log(e1);
    }
  }

  public int getValue() {
    // Returns the raw slider position, without conversion through TurnaroundTimeSliderComp.
    return scale.getSelection();
  }

  public void addValueListener(IValueListener listener) {
    listeners.add(listener);
  }

  public void removeValueListener(IValueListener listener) {
    listeners.remove(listener);
  }

  /**
   * Callback type that receives the new value as an int.
   */
  public static interface IValueListener {

    public void valueChanged(int newValue);
  }

}
