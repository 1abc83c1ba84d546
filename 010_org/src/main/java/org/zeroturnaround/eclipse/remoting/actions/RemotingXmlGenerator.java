/*
 * Helper for writing JRebel remoting configuration into a Java project. Factory methods turn a
 * workbench selection or a project into a generator bound to that project and its Java nature.
 * Instance methods then choose a source folder for the file, resolve the build output folder, add
 * or drop the RSA key pair used for encrypted connections, and write the file bytes. The factories
 * return null for a closed project, a non-Java project or a failed nature lookup, so callers must
 * check the result.
 */
package org.zeroturnaround.eclipse.remoting.actions;

import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;

public class RemotingXmlGenerator {

	public static final class Input {
		final IContainer container;
		final String moduleId;
		final String applicationUrl;
		final Boolean useEncryptedConnection;

		public Input(IContainer container, String moduleId, String applicationUrl, Boolean useEncryptedConnection) {
			this.container = container;
			this.moduleId = moduleId;
			this.applicationUrl = applicationUrl;
			this.useEncryptedConnection = useEncryptedConnection;
		}
	}

	private final IJavaProject javaProject;
	private final IProject project;

	public RemotingXmlGenerator(IProject project, IJavaProject javaProject) {
		this.project = project;
		this.javaProject = javaProject;
	}

	/**
	 * Only the first selected element counts; any other selected projects are ignored.
	 */
	public static RemotingXmlGenerator forSelection(final ISelection selection) {
		final IProject project = getProjectFromSelection(selection);
		if (project == null || !project.isOpen()) {
			return null;
		}
		try {
			final IJavaProject javaProject = (IJavaProject)project.getNature(JavaCore.NATURE_ID);
			if (javaProject == null) {
				return null;
			}
	
			return new RemotingXmlGenerator(project, javaProject);
		} catch (CoreException ce) {
			RebelLog.log(ce);
			return null;
		}
	}
	
	
	public static IProject getProjectFromSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			final Object element = ((IStructuredSelection)selection).getFirstElement();
			if (element instanceof IProject) {
				return (IProject) element;
			} else if (element instanceof IAdaptable) {
				return (IProject) ((IAdaptable)element).getAdapter(IProject.class);
			}
		}
		return null;		
	}


	/**
	 * The list has one entry per selected element that is or adapts to a project. An entry is null
	 * where the adapter gave no project, or where the project is closed or not Java, so callers
	 * must skip nulls.
	 */
	public static List<RemotingXmlGenerator> forEachProjectInSelection(final ISelection selection) {
		
		final List<RemotingXmlGenerator> generators = new ArrayList<RemotingXmlGenerator>();
		final List<IProject> projects = getProjectsFromSelection(selection);
		
		for (IProject project : projects) {
			generators.add(forProject(project));
		}
		
		return generators;
	}

	public static RemotingXmlGenerator forProject(IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		try {
			final IJavaProject javaProject = (IJavaProject)project.getNature(JavaCore.NATURE_ID);
			if (javaProject == null) {
				return null;
			}
			return new RemotingXmlGenerator(project, javaProject);
		} catch (CoreException ce) {
			RebelLog.log(ce);
			return null;
		}
	}
	
	
	public static List<IProject> getProjectsFromSelection(ISelection selection) {
		
		List<IProject> projects = new ArrayList<IProject>();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				if (element instanceof IProject) {
					projects.add((IProject) element);
				} else if (element instanceof IAdaptable) {
					// getAdapter may return null, and the null is added as it is.
					projects.add((IProject) ((IAdaptable) element).getAdapter(IProject.class));
				}
			}
		}
		return projects;
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * Search order: the first source folder that holds a rebel.xml file wins at once. Otherwise
	 * src/main/resources is used if it is a source folder, then the first source folder, then the
	 * project itself. Example: with roots src/java and src/main/resources and no rebel.xml, the
	 * result is src/main/resources; with rebel.xml in src/java, the result is src/java.
	 */
	public IContainer findBestSourceFolderForRemotingXml() throws JavaModelException {
		final IPackageFragmentRoot[] roots = this.javaProject.getAllPackageFragmentRoots();
		IContainer foundResource = null;
		if (roots != null) {
			for (IPackageFragmentRoot pkgRoot : roots) {
				// only existing source folders are considered
				if (pkgRoot.exists() && pkgRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
					// search for the source folder containing rebel.xml
					final IResource resource = pkgRoot.getResource();
					if (resource instanceof IContainer) {
						final IContainer container = (IContainer) resource;
						final IResource rebelXml = container.findMember("rebel.xml");
						if (rebelXml != null && rebelXml instanceof IFile) {
							// we have a priority!
							return container;
						}
						// src/main/resources replaces an earlier pick, but a later folder with
						// another path never replaces it.
						if (new Path("src/main/resources").equals(resource.getProjectRelativePath())) {
							foundResource = (IContainer) resource;
						} else if (foundResource == null){
							// member does not exist, use the first we have
							foundResource = (IContainer) resource;
						}
					}
				}
			}
		}
		// rebel.xml does not exist
		// src/main/resources seems to be special case for maven projects
		// still, we just pick the src/main/resources as a suitable location
		return (foundResource != null) ? foundResource : (IContainer) javaProject.getProject();
	}



	/**
	 * Returns null after logging if the Java model cannot report the output location.
	 */
	public IContainer findBuildTargetFolder() {
		try {
			IPath outputLocation = javaProject.getOutputLocation();
			// A one-segment output path is the project root itself, which getFolder cannot
			// represent because it needs at least two segments, so the project is looked up
			// instead.
			if (outputLocation.segmentCount() == 1) {
				return project.getWorkspace().getRoot().getProject(outputLocation.segment(0));
			}
			return project.getWorkspace().getRoot().getFolder(outputLocation);
		} catch (JavaModelException e) {
			RebelLog.log(e);
			return null;
		}
	}

	
	/**
	 * A null setting leaves the keys untouched, and false drops both keys. true creates a pair
	 * only when the editor has no public key, so an existing pair is kept. The private key goes to
	 * the project and the public key to the editor.
	 */
	public void updateEncryptionSetting(RemotingProject remotingProject, RebelRemoteEditor editor, Boolean useEncryption) {
		if (useEncryption != null) {
			if (!useEncryption) {
				// delete keys for this project
				RemotingConsole.debug("Disabling encrypted connections for project " + project.getName());
				remotingProject.setPrivateKey(null);
				editor.setPublicKey(null);
			} else if (editor.getPublicKey() == null) {
				// no key for this module yet, generate new RSA key pair
				RemotingConsole.debug("Enabling encrypted connections for project " + project.getName());
				RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();
				remotingProject.setPrivateKey(keyPair.getPrivate());
				editor.setPublicKey(keyPair.getPublic());
			}
			// if it has enabled and key has been generated - do nothing.
		}
	}

	/**
	 * Both writes are forced, so they go ahead even if the workspace is out of sync with the disk;
	 * setContents also keeps local history of the old file.
	 */
	public void saveRebelRemoteXml(byte[] bytes, IFile file, IProgressMonitor monitor) throws CoreException {
		final InputStream input = new ByteArrayInputStream(bytes);
		// overwrite if it exists, otherwise create a new one
		if (file.exists()) {
			file.setContents(input, true, true, monitor);
		} else {
			file.create(input, true, monitor);
		}
		file.getFullPath();
	}


}
