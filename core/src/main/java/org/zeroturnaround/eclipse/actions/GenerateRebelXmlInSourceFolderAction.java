/*
 * Writes rebel.xml into a workspace folder. It first creates the folder and any missing parent
 * folders. A contributed build-tool generator gets the first chance to write the file, and only
 * when none succeeds is the XML taken from RebelXmlGenerator. An existing file is rewritten only
 * when its bytes differ.
 */
package org.zeroturnaround.eclipse.actions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Writes a project's rebel.xml into a folder: through the project's build tool when one can, else
 * from the project's own folders. A file with the same content is left untouched.
 */
public class GenerateRebelXmlInSourceFolderAction {

  public static void generate(RebelXmlGenerator generator, IContainer folder) throws CoreException {
    if (folder instanceof IFolder && !folder.exists()) {
      createFolder((IFolder) folder);
    }
    if (generator.generateWithBuildTool(folder)) {
      // The build tool writes through the file system, so the folder is refreshed one level deep
      // for the workspace to see the new file.
      folder.refreshLocal(IResource.DEPTH_ONE, null);
      return;
    }
    IFile file = folder.getFile(new Path(RebelXmlGenerator.REBEL_XML));
    byte[] xml = generator.generateXml();
    if (!file.exists()) {
      file.create(new ByteArrayInputStream(xml), true, null);
    } else if (!Arrays.equals(xml, read(file))) {
      file.setContents(new ByteArrayInputStream(xml), true, true, null);
    }
  }

  private static void createFolder(IFolder folder) throws CoreException {
    // Missing parents are created first by recursion; the recursion stops at the project or at a
    // folder that already exists.
    if (folder.getParent() instanceof IFolder && !folder.getParent().exists()) {
      createFolder((IFolder) folder.getParent());
    }
    folder.create(true, true, null);
  }

  private static byte[] read(IFile file) throws CoreException {
    try (InputStream in = file.getContents(true)) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw RebelPlugin.createCoreException("Could not read " + file.getFullPath(), e);
    }
  }
}
