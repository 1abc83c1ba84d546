/*
 * Opens a read-only compare dialog for one planned file change, with the current text on the left
 * and the resulting text on the right. The texts are read only when the compare framework calls
 * prepareInput. They are wrapped in small typed elements that hand them over as UTF-8 text
 * streams.
 */
package org.zeroturnaround.eclipse.util;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * Shows a planned change to a server's file side by side: the file as it is, and as it will be.
 */
public class DiffHelper {

  /**
   * Opens a compare dialog for the change; the title names the file relative to the server root.
   */
  public static void showDiff(final ChangedFile change, File serverRoot) {
    // The destination file is used for the name, and the source file when there is no destination.
    File file = change.getDestinationFile() != null ? change.getDestinationFile() : change.getSourceFile();
    final String name = RelativePathUtil.getRelativePath(serverRoot, file);
    CompareConfiguration config = new CompareConfiguration();
    config.setLeftLabel(name + " now");
    config.setRightLabel(name + " after the change");
    config.setLeftEditable(false);
    config.setRightEditable(false);
    // prepareInput runs when the dialog loads its input. A read failure is wrapped in
    // InvocationTargetException, which is the checked exception this method may throw.
    CompareEditorInput input = new CompareEditorInput(config) {
      @Override
      protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException {
        try {
          return new DiffNode(new Text(name, change.readCurrentText()), new Text(name, change.readResultText()));
        } catch (IOException e) {
          throw new InvocationTargetException(e);
        }
      }
    };
    input.setTitle(name);
    CompareUI.openCompareDialog(input);
  }

  private static class Text implements ITypedElement, IStreamContentAccessor {
    private final String name;
    private final String text;

    Text(String name, String text) {
      this.name = name;
      this.text = text;
    }

    public String getName() {
      return name;
    }

    public Image getImage() {
      return null;
    }

    public String getType() {
      // TEXT_TYPE makes the compare framework treat the contents as plain text.
      return TEXT_TYPE;
    }

    /**
     * Each call makes a new stream, so the framework can read the contents more than once.
     */
    public InputStream getContents() {
      return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
  }

}
