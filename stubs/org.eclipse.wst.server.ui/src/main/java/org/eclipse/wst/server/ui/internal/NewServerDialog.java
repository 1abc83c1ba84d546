/*
 * Stand-in for WTP's New Server wizard (org.eclipse.wst.server.ui): defines a server from a server
 * type, a name and the folder the server is installed in (its runtime location), and saves it.
 */
package org.eclipse.wst.server.ui.internal;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

/**
 * Unlike WTP's New Server wizard, which also asks for the host name and a runtime environment,
 * this dialog takes only the type, the name and an installation folder.
 */
public class NewServerDialog extends TitleAreaDialog {

  private final IServerType[] types;
  private final String initialTypeId;
  private Combo type;
  private Text name;
  private Text location;

  public NewServerDialog(Shell shell, String serverTypeId) {
    super(shell);
    types = ServerCore.getServerTypes();
    Arrays.sort(types, Comparator.comparing(IServerType::getName));
    initialTypeId = serverTypeId;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("New Server");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    setTitle("Define a New Server");
    setMessage("Choose the server type, name the server and give the folder it is installed in.");
    Composite fields = new Composite(area, SWT.NONE);
    fields.setLayout(new GridLayout(3, false));
    fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    new Label(fields, SWT.NONE).setText("Server type:");
    type = new Combo(fields, SWT.READ_ONLY);
    type.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    for (IServerType serverType : types) {
      type.add(serverType.getName());
      if (serverType.getId().equals(initialTypeId) || type.getSelectionIndex() < 0) {
        type.select(type.getItemCount() - 1);
      }
    }
    new Label(fields, SWT.NONE).setText("Server name:");
    name = new Text(fields, SWT.BORDER);
    name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    name.setText(type.getText());
    new Label(fields, SWT.NONE).setText("Runtime location:");
    location = new Text(fields, SWT.BORDER);
    location.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Button browse = new Button(fields, SWT.PUSH);
    browse.setText("Browse...");
    browse.addListener(SWT.Selection, e -> {
      String folder = new DirectoryDialog(getShell()).open();
      if (folder != null) {
        location.setText(folder);
      }
    });

    String[] previousType = { type.getText() };
    type.addListener(SWT.Selection, e -> {
      if (name.getText().equals(previousType[0])) {
        name.setText(type.getText());
      }
      previousType[0] = type.getText();
    });
    name.addListener(SWT.Modify, e -> validate());
    location.addListener(SWT.Modify, e -> validate());
    return area;
  }

  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    validate();
    setErrorMessage(null); // OK stays disabled; the message shows once the user types
    return contents;
  }

  private void validate() {
    String error = type.getSelectionIndex() < 0 ? "No server type is declared."
        : name.getText().isBlank() ? "Enter a server name." : location.getText().isBlank() ? "Enter the runtime location." : null;
    setErrorMessage(error);
    Button ok = getButton(IDialogConstants.OK_ID);
    if (ok != null) {
      ok.setEnabled(error == null);
    }
  }

  @Override
  protected void okPressed() {
    try {
      IServerWorkingCopy server = types[type.getSelectionIndex()].createServer(null, new Path(location.getText().trim()), null);
      server.setName(name.getText().trim());
      server.save(false, null);
      super.okPressed();
    } catch (CoreException e) {
      setErrorMessage(e.getMessage());
    }
  }
}
