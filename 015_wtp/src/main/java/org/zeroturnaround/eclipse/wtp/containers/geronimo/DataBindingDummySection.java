package org.zeroturnaround.eclipse.wtp.containers.geronimo;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;

/**
 * Dummy Geronimo data binding section that resets the status of our JRebelSection whenever the VM args
 * is modified by the WTP editor.
 */
public class DataBindingDummySection extends ServerEditorSection {
	
	/**
	 * Hooks into Geronimo's VM args field so that edits made there keep the JRebel checkbox in
	 * step.
	 */
	public void createSection(Composite parent) {
		super.createSection(parent);
		// This is null when Geronimo's section title can't be read or no sibling section has that
		// title. In that case no listener is added.
		Text vmArgsField = GeronimoServerEditorSection.findGeronimoVMArgsField(parent);
		final GeronimoServerEditorSection jRebelSection = GeronimoServerEditorSection.findJRebelSection(parent);
		if (vmArgsField != null) {
			vmArgsField.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// This also fires for setText calls made by the JRebel toggle itself.
					jRebelSection.resetInitialValues();
				}
			});
		}
	}
	
}
