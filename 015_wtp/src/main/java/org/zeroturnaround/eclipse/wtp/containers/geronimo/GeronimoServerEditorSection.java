/*
 * Adds a JRebel checkbox section to the Geronimo server editor and keeps it in step with the VM
 * arguments text field of Geronimo's own section. The section stores itself as data on its SWT
 * Section, keyed by its class name, so that other sections under the same parent can find it
 * through findJRebelSection. Geronimo's field is located by matching a section title read
 * reflectively from Geronimo's Messages class, then taking the first Text inside that section's
 * client. Toggling the checkbox copies the delegate's current VM args into that field, and
 * resetInitialValues restores the checkbox to its initial selection.
 */
package org.zeroturnaround.eclipse.wtp.containers.geronimo;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.wtp.ui.JRebelServerEditorSection;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * JRebel section of the Geronimo server editor. Toggling JRebel refreshes the
 * VM args field of Geronimo's own editor section, which is located by its title.
 */
public class GeronimoServerEditorSection extends JRebelServerEditorSection {

  private static final Log log = Log.getInstance(GeronimoServerEditorSection.class);

  @Override
  public void createSection(Composite parent) {
    if (!checkAdaptorExists()) return;
    super.createSection(parent);
    section.setData(GeronimoServerEditorSection.class.getName(), this);
    jrebelEnabled.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateVMArgsField();
      }
    });
  }

  private void updateVMArgsField() {
    Text vmArgsText = findGeronimoVMArgsField(section.getParent());
    if (vmArgsText != null) {
      try {
        // The text is read back from the delegate rather than edited here, so the field shows the
        // VM args the delegate now holds.
        vmArgsText.setText(getGeronimoRebelServer().getVMArguments(getServer()));
      }
      catch (CoreException e) {
        log.error(e);
      }
    }
  }

  protected static GeronimoServerEditorSection findJRebelSection(Composite parent) {
    for (Control control : parent.getChildren()) {
      if (control instanceof Section) {
        Object data = control.getData(GeronimoServerEditorSection.class.getName());
        if (data != null) {
          return (GeronimoServerEditorSection) data;
        }
      }
    }
    return null;
  }

  protected static Text findGeronimoVMArgsField(Composite parent) {
    String editorSectionVMArgsTitle = getGeronimoVMArgsSectionTitle();
    // The title is null when Geronimo's Messages class or field cannot be read, and then no field
    // is found.
    if (editorSectionVMArgsTitle == null) return null;

    for (Control control : parent.getChildren()) {
      if (control instanceof Section) {
        Section sect = (Section) control;
        // Only the direct children of parent are checked, and the title must match exactly.
        if (sect.getText().equals(editorSectionVMArgsTitle)) {
          Text vmArgsText = SWTUtil.findFirstChildOfType((Composite) sect.getClient(), Text.class);
          return vmArgsText;
        }
      }
    }
    return null;
  }

  private static String getGeronimoVMArgsSectionTitle() {
    try {
      Class<?> messagesClass = Class.forName("org.apache.geronimo.st.ui.internal.Messages");
      Field editorSectionVMArgsTitle = messagesClass.getField("editorSectionVMArgsTitle");
      return (String) editorSectionVMArgsTitle.get(null);
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  public void resetInitialValues() {
    try {
      jrebelEnabled.setSelection(getJRebelSelectedInitialValue());
    }
    catch (Exception e) {
      log.error("Resetting to initial state failed", e);
    }
  }

  protected GeronimoRebelServer getGeronimoRebelServer() {
    return (GeronimoRebelServer) rebelServer.adaptor;
  }
}
