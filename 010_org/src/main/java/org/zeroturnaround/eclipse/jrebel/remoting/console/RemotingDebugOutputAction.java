/*
 * Toolbar toggle for the remoting console's debug output, tied both ways to the
 * "jrebel.remoting.debugOutput" key in the plugin's preference store. Clicking writes the checked
 * state to the key. A store listener re-reads RemotingConsole.isDebug() whenever that key changes.
 * The listener is added in the constructor, so dispose must be called to remove it.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingDebugOutputAction extends Action {

    private IPropertyChangeListener listener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            if ("jrebel.remoting.debugOutput".equals(event.getProperty())) {
                setChecked(RemotingConsole.isDebug());
            }
        }
    };

    public RemotingDebugOutputAction() {
        this.setToolTipText("Debug Output");
        ImageDescriptor debugImg = RemotingPlugin.getImageDescriptor(RemotingPlugin.ICON_DEBUG_OUTPUT);
        setImageDescriptor(debugImg);
        getPreferenceStore().addPropertyChangeListener(listener);
        setChecked(RemotingConsole.isDebug());
    }

    @Override
    public void run() {
        // Writing the key fires the listener, which sets the check mark again from isDebug().
        getPreferenceStore().setValue("jrebel.remoting.debugOutput", isChecked());
    }

    public void dispose() {
        getPreferenceStore().removePropertyChangeListener(listener);
    }

    private IPreferenceStore getPreferenceStore() {
        return RemotingPlugin.getDefault().getPreferenceStore();
    }

}
