/*
 * Keeps SWT widgets and IOption values in step in both directions. Each bind method first copies
 * the option's current value into the widget, then adds a widget listener that writes user edits
 * back to the option. It also adds an option listener that shows later value changes in the
 * widget. That option listener is handed to the BindingContext together with its option as an
 * OptionValueListenerBinding. The label binding only displays values; the others also edit them.
 */
package org.zeroturnaround.eclipse.config.components;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.config.Function1;

public class OptionBinding {

  /**
   * The option's value must be non-null, because it is unboxed with booleanValue here and again in
   * the change listener.
   */
  public static void bind(final BindingContext context, final Button button, final IOption<Boolean> option) {
    button.setSelection(option.getValue().booleanValue());

    button.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean value = ((Button) e.widget).getSelection();
        option.setValue(value);
      }
    });

    // This listener calls setSelection directly on the thread that notifies it, unlike bindView,
    // which defers the widget update.
    IValueChangedListener<Boolean> listener = new IValueChangedListener<Boolean>() {

      public void valueChanged(IOption<Boolean> option) {
        button.setSelection(option.getValue().booleanValue());
      }
    };
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<Boolean>(option, listener));
  }

  /**
   * viewFunc turns the option value into label text, both now and on every later change.
   */
  public static <T> void bindView(final BindingContext context, final Label label, final IOption<T> option, final Function1<T, String> viewFunc) {
    label.setText(viewFunc.apply(option.getValue()));

    IValueChangedListener<T> listener = new IValueChangedListener<T>() {

      public void valueChanged(IOption<T> option) {
        // viewFunc runs on the notifying thread, and only setText is posted to the display thread;
        // the disposed check covers a label closed before the runnable runs.
        final String viewValue = viewFunc.apply(option.getValue());
        label.getDisplay().asyncExec(new Runnable() {

          public void run() {
            if (!label.isDisposed()) {
              label.setText(viewValue);
            }
          }

        });
      };
    };
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<T>(option, listener));
  }

  /**
   * Buttons are positional: button i stands for the enum constant with ordinal i. For example,
   * with three constants and a value of ordinal 1, only buttons[1] starts selected.
   */
  public static <T extends Enum<T>> void bindRadioToEnum(final BindingContext context, final Class<T> enumClass, final IOption<T> option, final Button... buttons) {
    for (int i = 0; i < buttons.length; i++) {
      final Button button = buttons[i];
      button.setSelection(i == option.getValue().ordinal());
      button.setData(Integer.valueOf(i));
      button.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          // The index stored with setData selects the matching entry of the enum constant array.
          option.setValue(enumClass.getEnumConstants()[((Integer) button.getData()).intValue()]);
        }
      });
    }

    IValueChangedListener<T> listener = new IValueChangedListener<T>() {

      public void valueChanged(IOption<T> option) {
        T value = option.getValue();
        for (int i = 0; i < buttons.length; i++) {
          buttons[i].setSelection(i == value.ordinal());
        }
      }
    };
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<T>(option, listener));
  }

  public static void bind(final BindingContext context, final FileSelectionComponent fileCustom, final IOption<File> option) {
    final Text text = fileCustom.getLocationText();

    // A null File is shown as empty text.
    if (option.getValue() == null) {
      text.setText("");
    } else {
      text.setText(option.getValue().getAbsolutePath());
    }

    // Let the text's existing modify listeners see the initial value
    text.notifyListeners(SWT.Modify, null);

    // This one-element array is a mutable flag the anonymous listeners can share. It is true while
    // a text edit is writing the option, so valueChanged does not call setText on the field being
    // edited, which would fire another Modify event.
    final boolean[] updating = new boolean[1];

    text.addModifyListener(new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        String value = text.getText();
        try {
          updating[0] = true;
          // Empty text stores null in the option, not a File built from an empty path.
          if (value.length() > 0) {
            option.setValue(new File(value));
          } else {
            option.setValue(null);
          }
        } finally {
          updating[0] = false;
        }
      }
    });

    IValueChangedListener<File> listener = new IValueChangedListener<File>() {

      public void valueChanged(IOption<File> option) {
        File value = option.getValue();
        // A null value clears the text whatever the flag says; a non-null value is written only
        // when the change did not come from this field.
        if (value == null) {
          text.setText("");
        } else if (!updating[0]) {
          text.setText(value.getAbsolutePath());
        }
      }
    };
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<File>(option, listener));
  }

  public static void bind(final BindingContext context, final Scale scale, final IOption<Integer> option) {
    // The Integer value is unboxed, so it must be non-null; slider moves are written back as boxed
    // Integers.
    scale.setSelection(option.getValue().intValue());
    scale.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        int value = scale.getSelection();
        option.setValue(Integer.valueOf(value));
      }
    });

    IValueChangedListener<Integer> listener = new IValueChangedListener<Integer>() {

      public void valueChanged(IOption<Integer> option) {
        scale.setSelection(option.getValue().intValue());
      }
    };
    option.addValueChangedListener(listener);
    context.add(new BindingContext.OptionValueListenerBinding<Integer>(option, listener));
  }

}
