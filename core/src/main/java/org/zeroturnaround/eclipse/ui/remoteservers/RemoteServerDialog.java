/*
 * Modal dialog that adds a server or edits one; a null server means the dialog adds a new one.
 * createDialogArea builds a title and a RemoteServerSettingsPanel. On Save, okPressed asks the
 * panel for its result and passes it to RemoteServerConfigurations as added or edited, which
 * stores it and notifies listeners. The dialog closes only when the panel returns a result, so an
 * invalid URL keeps it open with the panel's error shown.
 */
package org.zeroturnaround.eclipse.ui.remoteservers;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

/**
 * JRebel settings -> Remote server -> New server/Edit existing
 * modal dialog.
 */
public class RemoteServerDialog extends Dialog {

    private RemoteServerConfiguration server;    // Existing server for edit, null for new

    private RemoteServerSettingsPanel remoteServerSettingsPanel;


    public RemoteServerDialog(Shell parentShell) {
        this(parentShell, null);
    }

    /**
     * @param server existing server for edit, null for new
     */
    public RemoteServerDialog(Shell parentShell, RemoteServerConfiguration server) {
        super(parentShell);

        this.server = server;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite content = (Composite) super.createDialogArea(parent);

        GridData contentLayoutData = (GridData) content.getLayoutData();
        // The cast relies on the base Dialog giving its area GridData; the minimum width stops the
        // form from shrinking below 500 pixels.
        contentLayoutData.minimumWidth = 500;

        Label title = new Label(content, SWT.NONE);
        title.setText(isNew() ? "Add new server" : "Edit server");
        title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));

        remoteServerSettingsPanel = new RemoteServerSettingsPanel(content, server);

        return content;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        Button ok = getButton(IDialogConstants.OK_ID);
        ok.setText("Save");
        // Applies the button layout again after the label change, so the button's width hint is
        // computed from "Save".
        setButtonLayoutData(ok);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText((isNew() ? "Add" : "Edit") + " JRebel remote server");
    }

    @Override
    protected void okPressed() {
        RemoteServerConfiguration saveServer = remoteServerSettingsPanel.getResult();

        // A null result means the URL failed validation, and skipping super.okPressed keeps the
        // dialog open. For an edit, the panel has already written into the existing object, so
        // edited only has to store it and notify listeners.
        if (saveServer != null) {
            if (isNew()) {
                RemoteServerConfigurations.getInstance().added(saveServer);
            } else {
                RemoteServerConfigurations.getInstance().edited(saveServer);
            }
            super.okPressed();
        }
    }

    private boolean isNew() {
        return server == null ? true : false;
    }

}
