/*
 * Builds a section with a slider for the user's redeploy time and a text area that shows JRebel
 * statistics. The slider is bound to the configuration's avgRedeployTime option through a
 * BindingContext, and those bindings are released when the section is disposed. The statistics are
 * fetched by a background Job, cleaned of blank lines, and handed back to the UI thread with
 * asyncExec. The text is updated only if the widget still exists at that point.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.jrebel.client.config.Function1;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.config.components.TurnaroundTimeSliderOption;
import org.zeroturnaround.eclipse.jrebel.CoreCLICalls;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.util.StringUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

@SuppressWarnings("restriction")
public class StatisticsSection extends Composite {
  /**
   * Created with Display.getCurrent, so the section must be constructed on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  /**
   * Collects every binding made in the constructor so that one unbindAll call on dispose removes
   * them all.
   */
  private BindingContext context = new BindingContext();

  private TurnaroundTimeSliderOption turnaroundTimeOpt;

  private Scale scale;

  private Label valueLabel;

  private Text text;

  public StatisticsSection(Composite parent, int style, IRebelConfigView configView) {
    super(parent, style);

    JRebelConfiguration configuration = configView.getConfiguration();
    
    turnaroundTimeOpt = new TurnaroundTimeSliderOption(configuration.avgRedeployTime());

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        context.unbindAll();
        toolkit.dispose();
      }
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(2, false));
    toolkit.createLabel(this, "Time it takes you to redeploy", SWT.NONE);

    Composite composite = toolkit.createComposite(this, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(composite);
    // Nine equal columns, one per time label; the scale and the value label each span all nine.
    GridLayout gridLayout = new GridLayout(9, true);
    gridLayout.horizontalSpacing = 2;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.verticalSpacing = 0;
    composite.setLayout(gridLayout);
    createTimeLabels(composite);
    scale = new Scale(composite, SWT.NONE);
    // The scale runs from the default minimum of 0 to 240. How positions map to times is left to
    // TurnaroundTimeSliderOption.
    scale.setPageIncrement(30);
    scale.setMaximum(240);
    scale.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 9, 1));
    toolkit.adapt(scale, true, true);
    OptionBinding.bind(context, scale, turnaroundTimeOpt);
    // "5s" is only the starting text; the view binding below supplies the displayed value.
    valueLabel = toolkit.createLabel(composite, "5s", SWT.NONE);
    GridData gd_valueLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 9, 1);
    gd_valueLabel.horizontalIndent = 10;
    valueLabel.setLayoutData(gd_valueLabel);

    // The label shows the configuration's value formatted by asText, not the raw scale position.
    OptionBinding.bindView(context, valueLabel, configuration.avgRedeployTime(), new Function1<Integer, String>() {
      public String apply(Integer value) {
        return TurnaroundTimeSliderOption.asText(value);
      }
    });

    text = new Text(this, SWT.WRAP);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
    
    // Placeholder shown until the background job posts its result.
    text.setText("Please wait, querying for statistics...");

    updateStatistics();
  }

  private void createTimeLabels(Composite composite) {
    // Nine labels in ascending order, matching the nine layout columns above the scale.
    String[] times = {"1s", "30s", "1min", "2min", "3min", "5min", "15min", "30min", "1h"};
    for (String time : times) {
      Label label = toolkit.createLabel(composite, time, SWT.NONE);
      label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));      
    }
  }

  private void updateStatistics() {
    // Captured before the job starts, so the job thread has a display to post its result back to.
    final Display display = getDisplay();
    Job job = new Job("Querying JRebel statistics") {
      protected IStatus run(IProgressMonitor monitor) {
        String info;
        try {
          // Any exception replaces the statistics with a fixed failure message.
          info = CoreCLICalls.getStats(JRebel.getDefault());
        }
        catch (Exception e) {
          info = "Failed to find statistics";
        }
        StringBuilder sb = new StringBuilder();
        // Trims each line and drops empty ones; for example "  a \n\n b" becomes "a\nb\n".
        for (String line : info.split("\n")) {
          line = line.trim();
          if (!StringUtil.isEmpty(line)) {
            sb.append(line).append("\n");
          }
        }
        sb.append("\n \n ");
        final String resultInfo = sb.toString();
        // SWT widgets may only be touched on the UI thread, so the update is queued there.
        display.asyncExec(new Runnable() {
          public void run() {
            // The section can be disposed before the job finishes, in which case the result is
            // dropped.
            if (!text.isDisposed()) {
              text.setText(resultInfo);
              // The column holding this section is laid out again, so the text gets its lines.
              getParent().getParent().layout(true, true);
            }
          }
        });
        // Returns OK even when the query failed, because the failure is reported through the text
        // instead.
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }
}
