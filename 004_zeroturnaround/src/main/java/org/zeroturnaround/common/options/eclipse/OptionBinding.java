/*
 * Keeps SWT widgets and options in step in both directions. Each bind method first copies the
 * option's current value into the widget. It then adds a widget listener that writes user edits
 * back to the option. Finally it registers an option listener through bindListener that pushes
 * later option changes into the widget. Every option listener is recorded in the given
 * BindingContext, so its unbindAll detaches them all. The view methods work one way only: they
 * format the value with a function and update the widget on its display thread.
 */
package org.zeroturnaround.common.options.eclipse;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.zeroturnaround.jrebel.client.config.Function1;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;

public class OptionBinding {

  /**
   * The option value must not be null, because it is unboxed to a primitive boolean for
   * setSelection.
   */
  public static void bind(BindingContext context, final Button button, final IOption<Boolean> option) {
    button.setSelection(option.getValue());
    button.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean value = ((Button) e.widget).getSelection();
        option.setValue(value);
      }
    });
    bindListener(context, option, new IValueChangedListener<Boolean>() {
      @Override
      public void valueChanged(IOption<Boolean> option) {
        button.setSelection(option.getValue());
      }
    });
  }

  /**
   * A null option value and an empty field mean the same thing here: null shows as an empty field,
   * and clearing the field stores null.
   */
  public static <T> void bind(BindingContext context, final Text text, final IOption<String> option) {
    String safeValue = (option.getValue() == null) ? "" : option.getValue();
    text.setText(safeValue);
    // Fires the modify event by hand before the binding's own listener is added, so only listeners
    // already on the text see the initial value.
    text.notifyListeners(SWT.Modify, null);
    // A one-element array lets the anonymous listeners share a mutable flag. It is true only while
    // a user edit is being written to the option.
    final boolean updating[] = new boolean[1];
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String value = text.getText();
        try {
          updating[0] = true;
          if (value.length() > 0) {
            option.setValue(value);
          } else {
            option.setValue(null);
          }
        }
        finally {
          updating[0] = false;
        }
      }
    });
    bindListener(context, option, new IValueChangedListener<String>() {
      @Override
      public void valueChanged(IOption<String> option) {
        String safeValue = (option.getValue() == null) ? "" : option.getValue();
        // Skips writing back into the field when the change came from its own modify handler, so
        // typing does not reset the text it just produced.
        if (!updating[0]) {
          text.setText(safeValue);
        }
      }
    });
  }

  /**
   * One-way display of any option in a label. viewFunc turns the value, which may be null, into
   * the text shown.
   */
  public static <T> void bindView(BindingContext context, final Label label, final IOption<T> option,
      final Function1<T, String> viewFunc) {
    label.setText(viewFunc.apply(option.getValue()));
    bindListener(context, option, new IValueChangedListener<T>() {
      @Override
      public void valueChanged(IOption<T> option) {
        final String viewValue = viewFunc.apply(option.getValue());
        // asyncExec runs the update on the label's display thread whichever thread fired the
        // change. The text is formatted now, when the change happens, and the update is dropped if
        // the label was disposed in the meantime.
        label.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            if (!label.isDisposed()) {
              label.setText(viewValue);
            }
          }
        });
      }
    });
  }

  /**
   * Same one-way scheme as the label variant, applied to a hyperlink's visible text.
   */
  public static <T> void bindView(BindingContext context, final Hyperlink link, final IOption<T> option,
      final Function1<T, String> viewFunc) {
    link.setText(viewFunc.apply(option.getValue()));
    bindListener(context, option, new IValueChangedListener<T>() {
      @Override
      public void valueChanged(IOption<T> option) {
        final String viewValue = viewFunc.apply(option.getValue());
        link.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            if (!link.isDisposed()) {
              link.setText(viewValue);
            }
          }
        });
      }
    });
  }

  /**
   * Like the hyperlink text binding, but sets the link's href target instead of its visible text.
   */
  public static <T> void bindViewHref(BindingContext context, final Hyperlink link, final IOption<T> option,
      final Function1<T, String> viewFunc) {
    link.setHref(viewFunc.apply(option.getValue()));
    bindListener(context, option, new IValueChangedListener<T>() {
      @Override
      public void valueChanged(IOption<T> option) {
        final String viewValue = viewFunc.apply(option.getValue());
        link.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            if (!link.isDisposed()) {
              link.setHref(viewValue);
            }
          }
        });
      }
    });
  }

  /**
   * Binds a pair of radio buttons to one boolean. Selecting trueButton stores true and selecting
   * falseButton stores false. The value is unboxed, so it must not be null.
   */
  public static void bindRadioToBoolean(BindingContext context, final IOption<Boolean> option, final Button trueButton, Button falseButton) {

    // true button

    trueButton.setSelection(option.getValue());
    trueButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        option.setValue(true);
      }
    });

    // false button

    falseButton.setSelection(!option.getValue());
    falseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        option.setValue(false);
      }
    });

    // change events

    bindListener(context, option, new IValueChangedListener<Boolean>() {
      @Override
      public void valueChanged(IOption<Boolean> option) {
        // Both buttons are set on every change, so exactly one shows as selected.
        Boolean value = option.getValue();
        trueButton.setSelection(value);
        falseButton.setSelection(!value);
      }
    });

  }

  /**
   * Maps radio buttons to enum constants by position: button i stands for the constant with
   * ordinal i, so buttons must be passed in declaration order. With enum {A, B, C} and value B,
   * only buttons[1] starts selected, and clicking buttons[2] stores C.
   */
  public static <T extends Enum<T>> void bindRadioToEnum(BindingContext context, final Class<T> enumClass, final IOption<T> option, final Button... buttons) {

    for (int i = 0; i < buttons.length; i++) {
      Button button = buttons[i];
      button.setSelection(i == option.getValue().ordinal());
      // The index is stored on the button because the loop variable i changes on each pass and
      // cannot be captured by the listener.
      button.setData(i);
      button.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // getEnumConstants returns constants in declaration order, so the stored index maps
          // straight to the ordinal.
          option.setValue(enumClass.getEnumConstants()[(Integer) button.getData()]);
        }
      });
    }

    bindListener(context, option, new IValueChangedListener<T>() {
      @Override
      public void valueChanged(IOption<T> option) {
        T value = option.getValue();
        for (int i = 0; i < buttons.length; i++) {
          // The value must be non-null here because its ordinal is read.
          buttons[i].setSelection(i == value.ordinal());
        }
      }
    });
  }

  /**
   * Same text-field scheme as the string binding, but for a file chooser's location field. The
   * field shows the absolute path, and clearing it stores null.
   */
  public static void bind(BindingContext context, final FileSelectionComponent fileCustom, final IOption<File> option) {
    final Text text = fileCustom.getLocationText();
    if (option.getValue() == null) {
      text.setText("");
    } else {
      text.setText(option.getValue().getAbsolutePath());
    }
    text.notifyListeners(SWT.Modify, null);
    final boolean updating[] = new boolean[1];
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String value = text.getText();
        try {
          updating[0] = true;
          if (value.length() > 0) {
            option.setValue(new File(value));
          } else {
            option.setValue(null);
          }
        }
        finally {
          updating[0] = false;
        }
      }
    });

    bindListener(context, option, new IValueChangedListener<File>() {
      @Override
      public void valueChanged(IOption<File> option) {
        File value = option.getValue();
        // A null value clears the field even during a user edit. A non-null value is copied back
        // only when the change did not come from the field itself.
        if (value == null) {
          text.setText("");
        } else if (!updating[0]) {
          text.setText(value.getAbsolutePath());
        }
      }

    });
  }

  /**
   * Slider binding. The value is unboxed, so the option must not hold null.
   */
  public static void bind(BindingContext context, final Scale scale, final IOption<Integer> option) {
    scale.setSelection(option.getValue());
    scale.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int value = scale.getSelection();
        option.setValue(value);
      }
    });
    bindListener(context, option, new IValueChangedListener<Integer>() {
      @Override
      public void valueChanged(IOption<Integer> option) {
        scale.setSelection(option.getValue());
      }
    });
  }

  /**
   * Unlike the other bindings, this one writes to the option at bind time: the value is first
   * clamped into the spinner's range so option and widget agree. With range 0..10, a stored 15
   * becomes 10 in both.
   */
  public static void bind(BindingContext context, final Spinner spinner, final IOption<Integer> option) {
    int value = clampValue(spinner, option);
    option.setValue(value);
    spinner.setSelection(value);
    spinner.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int value = spinner.getSelection();
        option.setValue(value);
      }
    });
    bindListener(context, option, new IValueChangedListener<Integer>() {
      @Override
      public void valueChanged(IOption<Integer> option) {
        // Each outside change is clamped and written back too, so an out-of-range value set
        // elsewhere is pulled into the spinner's range.
        int value = clampValue(spinner, option);
        option.setValue(value);
        spinner.setSelection(value);
      }
    });
  }

  /**
   * Limits the option value to the spinner's minimum and maximum, and falls back to the spinner's
   * current selection when the value is null. For example, with min 1 and max 100: 0 gives 1, 250
   * gives 100, and 42 stays 42.
   */
  private static int clampValue(Spinner spinner, final IOption<Integer> option) {
    Integer value = option.getValue();
    if (value == null) {
      value = spinner.getSelection();
    } else if (value > spinner.getMaximum()) {
      value = spinner.getMaximum();
    } else if (value < spinner.getMinimum()) {
      value = spinner.getMinimum();
    }
    return value;
  }

  /**
   * Every bind method routes its option listener through here, so the context can remove it later
   * with unbindAll.
   */
  public static <T> void bindListener(BindingContext context, IOption<T> option, IValueChangedListener<T> listener) {
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<T>(option, listener));
  }

}
