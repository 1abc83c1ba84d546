/*
 * Works out which folder of a project should hold rebel.xml and writes bytes to a given workspace
 * file. The static factories turn an Eclipse selection or a project into a generator only when the
 * project is open and has the Java nature, and return null otherwise. An instance keeps the
 * project and its Java model handle. findBestSourceFolderForRemotingXml picks a target container
 * from the project's source roots. saveRebelRemoteXml writes the caller's bytes to the chosen file
 * and reports the saved path to an optional listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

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
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.MyResourceVisitor;
import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings("restriction")
public class RemotingXmlGenerator {

	/**
	 * Immutable holder that bundles a target container with a module id, an application URL and an
	 * encryption choice; the choice is a Boolean wrapper, so it may also be null.
	 */
	public static final class Input {
		final IContainer container;
		final String moduleId;
		final String applicationUrl;
		final Boolean useEncryptedConnection;
		public Input(IContainer container, String moduleId, String applicationUrl, Boolean useEncryptedConnection) {
			super();
			this.container = container;
			this.moduleId = moduleId;
			this.applicationUrl = applicationUrl;
			this.useEncryptedConnection = useEncryptedConnection;
		}
	}

	private static final Log log = Log.getInstance(RemotingXmlGenerator.class);
	private static final String REBEL_XML = "rebel.xml";
	
	private final IJavaProject javaProject;
	private final IProject project;
	
	public RemotingXmlGenerator(IProject project, IJavaProject javaProject) {
		this.project = project;
		this.javaProject = javaProject;
	}
	
	/**
	 * Returns null rather than throwing when the selection yields no project, the project is
	 * closed, it lacks the Java nature, or reading the nature fails; in that last case the
	 * CoreException is logged first. Only the first selected element is considered.
	 */
	public static RemotingXmlGenerator forSelection(ISelection s) {
		IProject project = getProjectFromSelection(s);
		if (project == null || !project.isOpen()) {
			return null;
		}
		try {
			IJavaProject javaProject = project.hasNature(JavaCore.NATURE_ID) ? JavaCore.create(project) : null;
			if (javaProject == null) {
				return null;
			}
			return new RemotingXmlGenerator(project, javaProject);
		} catch (CoreException e) {
			log.error(e);
		}
		return null;
	}
	
	/**
	 * Only the first element of a structured selection counts: a project is returned as is, and
	 * any other adaptable is asked for its IProject adapter, which may itself be null. A selection
	 * that is not structured gives null.
	 */
	public static IProject getProjectFromSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object firstElement = ((IStructuredSelection) selection).getFirstElement();
			if (firstElement instanceof IProject) {
				return (IProject) firstElement;
			}
			if (firstElement instanceof IAdaptable) {
				return (IProject) ((IAdaptable)firstElement).getAdapter(IProject.class);
			}
		}
		return null;
	}
	
	/**
	 * Adds one entry per resolved project, in selection order; an entry is null wherever
	 * forProject rejected the project, so callers must skip nulls.
	 */
	public static List<RemotingXmlGenerator> forEachProjectInSelection(ISelection selection) {
		List<RemotingXmlGenerator> generators = new ArrayList<RemotingXmlGenerator>();
		List<IProject> projects = getProjectsFromSelection(selection);
		for (IProject p : projects) {
			generators.add(forProject(p));
		}
		return generators;
	}
	
	public static RemotingXmlGenerator forProject(IProject p) {
		if (p == null || !p.isOpen()) {
			return null;
		}
		try {
			IJavaProject javaProject = p.hasNature(JavaCore.NATURE_ID) ? JavaCore.create(p) : null;
			if (javaProject == null) {
				return null;
			}
			return new RemotingXmlGenerator(p, javaProject);
		} catch (CoreException e) {
			log.error(e);
		}
		return null;
	}
	
	/**
	 * Unlike getProjectFromSelection, this walks every selected element. Elements that are neither
	 * projects nor adaptable are skipped, and the result of an adapter lookup is added as
	 * returned.
	 */
	public static List<IProject> getProjectsFromSelection(ISelection selection) {
		List<IProject> projects = new ArrayList<IProject>();
		
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				if (o instanceof IProject) {
					projects.add((IProject) o);
				}
				else if (o instanceof IAdaptable) {
					projects.add((IProject) ((IAdaptable)o).getAdapter(IProject.class));
				}
			}
		}
		return projects;
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * Source roots are ranked in this order: the first existing source root that already holds a
	 * rebel.xml file, returned at once; then the root at project-relative path src/main/resources;
	 * then the first source root seen; then the project. For example, with roots src/main/java and
	 * src/main/resources and no rebel.xml in either, src/main/java is kept first and then replaced
	 * by src/main/resources.
	 */
	public IContainer findBestSourceFolderForRemotingXml() throws JavaModelException {
		if (javaProject == null) {
			// Without a Java model, the project is walked with a visitor set up with the rebel.xml
			// name and the folder names target, bin and build. If the visitor reports a found
			// file, that file's parent is returned; if nothing is found or a logged CoreException
			// occurs, the project is returned.
			MyResourceVisitor resourceVisitor = new MyResourceVisitor(REBEL_XML, null, "target,bin,build");
			try {
				project.accept(resourceVisitor);
				if (resourceVisitor.getFoundFile() != null) {
					return resourceVisitor.getFoundFile().getParent();
				}
			} catch (CoreException e) {
				log.error("Failed to search existing rebel.xml", e);
			}
			return project.getProject();
		}
		// find all source folders
		IContainer foundResource = null;
		IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
		if (roots != null) {
			for (IPackageFragmentRoot pkgRoot : roots) {
				if (pkgRoot.exists() && pkgRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
					IResource resource = pkgRoot.getResource();
					if (resource instanceof IContainer) {
						IContainer container = (IContainer) resource;
						IResource rebelXml = container.findMember(REBEL_XML);
						if (rebelXml != null && rebelXml instanceof IFile) {
							return container;
						}
						if (new Path("src/main/resources").equals(resource.getProjectRelativePath())) {
							foundResource = (IContainer) resource;
						} else if (foundResource == null) {
							foundResource = (IContainer) resource;
						}
					}
				}
			}
		}
		return (foundResource != null) ? foundResource : javaProject.getProject();
	}
	
	/**
	 * Both branches pass force as true, and for an existing file the second true also keeps local
	 * history. The listener receives the full workspace path only after the write returns, so a
	 * CoreException propagates without any notification.
	 */
	public void saveRebelRemoteXml(byte[] bytes, IFile file,
			IProgressMonitor monitor, IRebelRemotingProvider.SaveListener listener) throws CoreException {
		InputStream is = new ByteArrayInputStream(bytes);
		if (file.exists()) {
			file.setContents(is, true, true, monitor);
		} else {
			file.create(is, true, monitor);
		}
		IPath remoteXmlFullPath = file.getFullPath();

		if (listener != null) {
			listener.onSuccess(remoteXmlFullPath);
		}
	}
	
}
