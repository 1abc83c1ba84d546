package org.zeroturnaround.eclipse.debug.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;
import org.zeroturnaround.eclipse.debug.dialog.RestartDialog;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can use the
 * field support built into JFace that allows us to create a page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plug-in class. That way, preferences can be
 * accessed directly via the preference store.
 */

public class RebelDebugPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private MyBooleanFieldEditor enableEval;
	private MyBooleanFieldEditor enableStep;
	private MyBooleanFieldEditor enableHotSwap;

	public RebelDebugPreferencePage() {
		super(GRID);
		setPreferenceStore(RebelDebugPlugin.getDefault().getPreferenceStore());
		setDescription("Debugger settings.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various types of preferences. Each field editor
	 * knows how to save and restore itself.
	 */
	public void createFieldEditors() {
		enableEval = new MyBooleanFieldEditor("expressionEvaluationEnabled", "Manage &expression evaluation", getFieldEditorParent());
		addField(enableEval);
		enableEval.setToolTipText("Makes Display, Inspect, etc work while debugging code with JRebel");

		enableStep = new MyBooleanFieldEditor("stepHandlingEnabled", "Manage debugger &stepping behavior", getFieldEditorParent());
		addField(enableStep);
		enableStep.setToolTipText("Improves Step Into/Over/Return actions while debugging code with JRebel.");

		enableHotSwap = new MyBooleanFieldEditor("hotswapEnabled", "Manage &HotSwap", getFieldEditorParent());
		addField(enableHotSwap);
		enableHotSwap.setToolTipText("Makes HotSwap work in classes managed by JRebel. Other classes will be handled by normal HotSwap.");
	}

	/** just needed to satisfy the interface. */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Saves the changes and offers a restart if any of the settings changed.
	 */
	@Override
	public boolean performOk() {
		// remember which checkboxes changed in order to decide on need for reload later
		final boolean changed = hasChanged(enableEval) || hasChanged(enableStep) || hasChanged(enableHotSwap);
		// The changed flag must be computed before this call, because afterwards the store holds
		// the editor values and every comparison would report no change.
		boolean result = super.performOk(); // write changes first
		// A restart is offered only when the store accepted the values and at least one checkbox
		// differs from what was saved.
		if (result && changed) {
			boolean restart = RestartDialog.openQuestion(getActiveWorkbenchShell());
			if(restart){
				PlatformUI.getWorkbench().restart();
			}
		}
		return result;
	}

	private boolean hasChanged(BooleanFieldEditor fe) {
		boolean newValue = fe.getBooleanValue();
		boolean oldValue = getPreferenceStore().getBoolean(fe.getPreferenceName());
		// Exclusive or is true only when the two values differ, so true and false gives true,
		// while true and true gives false.
		return newValue ^ oldValue;
	}

	/**
	 * Returns the shell in which windows will be opened
	 */
	private static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			return window.getShell();
		}
		// With no active workbench window, the active shell of the display is used instead.
		return getStandardDisplay().getActiveShell();
	}

	/**
	 * Returns the current workbench window or <code>null</code> if none.
	 */
	private static IWorkbenchWindow getActiveWorkbenchWindow() {
		return RebelDebugPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Returns the standard display to be used. The method first checks, if the thread calling this method has an associated display. If so, this display is
	 * returned. Otherwise the method returns the default display.
	 */
	private static Display getStandardDisplay() {
		Display display;
		display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	/**
	 * Boolean field editor that keeps its checkbox and remembers a tooltip, so the tip reaches the
	 * checkbox whichever of the two calls comes first.
	 */
	private static class MyBooleanFieldEditor extends BooleanFieldEditor {
		
		private Button button;
		private String tip;
		
		public MyBooleanFieldEditor(String name, String label, Composite parent) {
			super(name, label, parent);
		}
		
		@Override
		protected Button getChangeControl(Composite parent) {
			// Keep the checkbox so a later setToolTipText can update it, and apply any tip stored
			// before it was created.
			this.button = super.getChangeControl(parent);
			if (tip != null) {
				button.setToolTipText(tip);
			}
			return button;
		}
		
		public void setToolTipText(String tip) {
			if (this.button != null) {
				this.button.setToolTipText(tip);
			}
			// Stored even when the checkbox already exists, so a checkbox created later still gets
			// the latest tip.
			this.tip = tip;
		}
	}
}
