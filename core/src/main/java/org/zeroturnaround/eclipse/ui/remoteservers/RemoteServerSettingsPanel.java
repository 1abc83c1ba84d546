package org.zeroturnaround.eclipse.ui.remoteservers;

import java.net.URI;

import org.eclipse.jface.resource.JFaceResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.RebelLog;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

/**
 * JRebel settings -> Remote server -> New server/Edit existing
 * modal dialog widget.
 */
public class RemoteServerSettingsPanel {

    private static final RebelLog log = RebelLog.getInstance(RemoteServerSettingsPanel.class);

    private final RemoteServerConfiguration server;  // Existing server for edit, null for new server
    private Label errorLabel;

    private Text serverNameText;
    private Text serverUrlText;
    private Button deleteFilesOnServerCheckbox;
    private Button useServerAuthenticationCheckbox;
    private Text serverAuthenticationPasswordText;
    private Button useHttpBasicAuthenticationCheckbox;
    private Text httpBasicAuthenticationUserText;
    private Text httpBasicAuthenticationPasswordText;


    /**
     * @param server existing server instance for edit, null for new one
     */
    public RemoteServerSettingsPanel(Composite parent, RemoteServerConfiguration server) {
        this.server = server;

        createServerSettingsContent(parent);
    }

    /**
     * Uses a two-column grid. Each form input is a label plus a field, while the error label, the
     * checkboxes and the section title span both columns.
     */
    private void createServerSettingsContent(Composite outerParent) {
        Composite parent = new Composite(outerParent, 0);
        parent.setLayoutData(new GridData(SWT.FILL,
                                          SWT.TOP,
                                          true,
                                          false));
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 15;
        parent.setLayout(layout);

        errorLabel = createErrorLabel(parent);

        serverNameText = createFormInput(parent, "Server name", false, isNew() ? null : server.getName());

        serverUrlText = createFormInput(parent, "Server URL*", false, !isNew() && server.getUrl() != null ? server.getUrl().toString() : "http://");
        // Validates on every edit so the error appears while the user types.
        serverUrlText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validateServerUrl();
            }
        });

        // Deletion starts on for new servers, the same default as in RemoteServerConfiguration.
        deleteFilesOnServerCheckbox = createCheckbox(parent, "Delete unindexed files from remote server on synchronization", isNew() || server.isDeleteFilesOnServer());

        createParagraphTitle(parent, "Security settings");

        useServerAuthenticationCheckbox = createCheckbox(parent, "Server authentication", !isNew() && server.isUseServerAuthentication());
        serverAuthenticationPasswordText = createFormInput(parent, "Password", true, isNew() ? null : server.getServerAuthenticationPassword());

        useHttpBasicAuthenticationCheckbox = createCheckbox(parent, "HTTP Basic authentication", !isNew() && server.isUseHttpBasicAuthentication());
        httpBasicAuthenticationUserText = createFormInput(parent, "User", false, isNew() ? null : server.getHttpBasicAuthenticationUser());
        httpBasicAuthenticationPasswordText = createFormInput(parent, "Password", true, isNew() ? null : server.getHttpBasicAuthenticationPassword());
    }

    private static Label createErrorLabel(Composite parent) {
        Label label = new Label(parent, 0);
        label.setLayoutData(new GridData(SWT.LEFT,
                                         SWT.TOP,
                                         false,
                                         false,
                                         2,
                                         1));
        // Display.getCurrent() is non-null only on the UI thread, so the panel must be built
        // there. System colors need no disposal.
        label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        return label;
    }

    private static Text createFormInput(Composite parent, String labelText, boolean isPassword, String initialValue) {
        Label label = new Label(parent, 0);
        label.setText(labelText);
        label.setLayoutData(new GridData(SWT.LEFT,
                                         SWT.CENTER,
                                         false,
                                         false));

        Text inputField = new Text(parent, SWT.BORDER | SWT.SINGLE | (isPassword ? SWT.PASSWORD : 0));
        inputField.setLayoutData(new GridData(SWT.FILL,
                                            SWT.CENTER,
                                            true,
                                            false));

        if (initialValue != null) inputField.setText(initialValue);

        return inputField;
    }

    private Button createCheckbox(Composite parent, String labelText, boolean initialValue) {
        Button button = new Button(parent, SWT.CHECK);
        button.setLayoutData(new GridData(SWT.LEFT,
                                          SWT.TOP,
                                          false,
                                          false,
                                          2,
                                          1));
        button.setText(labelText);
        button.setSelection(initialValue);
        return button;
    }

    private void createParagraphTitle(Composite parent, String labelText) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(labelText);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        label.setLayoutData(new GridData(SWT.LEFT,
                                         SWT.TOP,
                                         false,
                                         false,
                                         2,
                                         1));
    }

    /**
     * @return result instance or null if there are some UI errors.
     */
    public RemoteServerConfiguration getResult() {
        log.debug("RemoteServerSettingsPanel.getResult");
        setErrorMessage("");

        // For an existing server the values are written into that same instance. The name is
        // therefore changed even when the URL then fails and null is returned.
        RemoteServerConfiguration saveServer = isNew() ? new RemoteServerConfiguration() : server;

        // The name is trimmed but may be empty.
        saveServer.setName(serverNameText.getText().trim());

        URI url = validateServerUrl();
        if (url != null) {
            saveServer.setUrl(url);
        } else {
            return null;
        }

        saveServer.setDeleteFilesOnServer(deleteFilesOnServerCheckbox.getSelection());
        saveServer.setUseServerAuthentication(useServerAuthenticationCheckbox.getSelection());
        // The text fields are stored as typed, even when the matching checkbox is off. Empty
        // fields give empty strings, not null.
        saveServer.setServerAuthenticationPassword(serverAuthenticationPasswordText.getText());
        saveServer.setUseHttpBasicAuthentication(useHttpBasicAuthenticationCheckbox.getSelection());
        saveServer.setHttpBasicAuthenticationUser(httpBasicAuthenticationUserText.getText());
        saveServer.setHttpBasicAuthenticationPassword(httpBasicAuthenticationPasswordText.getText());

        return saveServer;
    }

    public void setErrorMessage(String message) {
        errorLabel.setText(message);
        // pack resizes the label to fit the new text. Without it, a longer message could be
        // clipped to the earlier size.
        errorLabel.pack();
    }

    private URI validateServerUrl() {
        URI url = RemoteServerConfiguration.parseUrl(serverUrlText.getText());
        // Only an absolute http(s) URL with a host can be reached.
        if (url != null && (url.getHost() == null || !("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme())))) {
            url = null;
        }
        // A valid URL clears the message, so an earlier error disappears once the input is fixed.
        setErrorMessage(url == null ? "Malformed URL" : "");
        return url;
    }

    private boolean isNew() {
        return server == null ? true : false;
    }

}
