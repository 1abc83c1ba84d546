/*
 * Binds a text or combo field and a browse button to a FileSelectionModel. Each edit turns the
 * field text into a File, or null when the text is empty, and passes it to the model. The button
 * opens a directory dialog, and the chosen path is written back to the field, which triggers the
 * model again through the modify listener.
 */
package org.zeroturnaround.eclipse.config.components;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UIBinding {

  public static void asDirSelection(final Combo textField, Button browseButton, final FileSelectionModel model) {
    textField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String text = textField.getText();
        // we just drop exceptions here
        try {
          // Empty text becomes null, so the model's onClear runs.
          model.onChange(text.length() == 0 ? null : new File(text));
        } catch (Exception e1) {
        }
      }
    });
    browseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog fileDialog = createDirDialog(textField.getShell(), model, textField.getText());
        String path = fileDialog.open();
        if (path != null) {
          // setText fires the modify listener above, so the model sees the chosen directory.
          textField.setText(path);
        }
      }
    });
  }

  /**
   * Same binding as the Combo overload, for a plain Text field.
   */
  public static void asDirSelection(final Text textField, Button browseButton, final FileSelectionModel model) {
    textField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String text = textField.getText();
        // we just drop exceptions here
        try {
          model.onChange(text.length() == 0 ? null : new File(text));
        } catch (Exception e1) {
        }
      }
    });
    browseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog fileDialog = createDirDialog(textField.getShell(), model, textField.getText());
        String path = fileDialog.open();
        if (path != null) {
          textField.setText(path);
        }
      }
    });
  }

  private static DirectoryDialog createDirDialog(Shell shell, FileSelectionModel model, String initialPath) {
    DirectoryDialog fileDialog = new DirectoryDialog(shell);
    fileDialog.setText("Select server location");
    fileDialog.setMessage("Select server root directory");

    // With empty text the dialog keeps the platform's default start folder. A relative path is
    // made absolute against the working directory.
    if (initialPath.length() > 0) {
      File fullPath = new File(initialPath);
      fileDialog.setFilterPath(fullPath.getAbsolutePath());
    }
    return fileDialog;
  }

  /**
   * Builds an open-file dialog that starts in the parent folder of the initial path with the file
   * name preselected, for example "/srv" and "app.war". The model supplies the filters, and null
   * means no filter.
   */
  private static FileDialog createFileDialog(Shell shell, FileSelectionModel model, String initialPath) {
    FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
    if (initialPath.length() > 0) {
      File fullPath = new File(initialPath);
      File parentDir = fullPath.getParentFile();

      String path = parentDir != null ? parentDir.getPath() : fullPath.getPath();
      String name = fullPath.getName();

      fileDialog.setFilterPath(path);
      fileDialog.setFileName(name);
    }

    String[] filterExtensions = model.getFilterExtensions();
    if (filterExtensions != null) {
      fileDialog.setFilterExtensions(filterExtensions);
    }
    String[] filterNames = model.getFilterNames();
    if (filterNames != null) {
      fileDialog.setFilterNames(filterNames);
    }
    return fileDialog;
  }
}
