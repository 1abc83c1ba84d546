/*
 * Builds a workbench preference page that shows checkboxes bound to the plugin's preference store.
 * The field editors load values from that store and save them back to it.
 */
package org.zeroturnaround.eclipse.remoting.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceConstants;

public class RemotingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public RemotingPreferencePage() {
		// GRID lays each field editor out in a grid, so labels and checkboxes line up.
		super(GRID);
		setPreferenceStore(RemotingPlugin.getDefault().getPreferenceStore());
		setDescription("JRebel Remoting Console preferences:");
	}

	public void createFieldEditors() {
		// The ampersand in each label marks the keyboard mnemonic letter, so it does not appear in
		// the text. Only the debug and timestamp keys get editors here.
		addField(new BooleanFieldEditor(PreferenceConstants.ENABLE_CONSOLE_DEBUG, "Enable &debug output", getFieldEditorParent()));
		addField(new BooleanFieldEditor(PreferenceConstants.ENABLE_CONSOLE_TIMESTAMPS, "Enable &timestamps in console output", getFieldEditorParent()));
	}

	/**
	 * Needs no workbench state, since the store is set in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}

}
