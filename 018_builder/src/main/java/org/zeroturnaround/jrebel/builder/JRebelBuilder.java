/*
 * Regenerates a project's rebel.xml as an Eclipse incremental builder. A full build always
 * regenerates it, and other builds do so only when the delta is missing or touches a root
 * dot-file. The generator picks the source folder and the generate action writes the file there.
 */
package org.zeroturnaround.jrebel.builder;

import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.actions.GenerateRebelXmlInSourceFolderAction;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;

public class JRebelBuilder extends IncrementalProjectBuilder {

    public static final String BUILDER_ID = "org.zeroturnaround.eclipse.nature.jrebelBuilder";

    @Override
    protected IProject[] build(int kind, @SuppressWarnings("rawtypes") Map args, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();
        // The short-circuit means a full build regenerates without reading the delta.
        if (kind == FULL_BUILD || isProjectConfigChanged(project)) {
            RebelLog.info("Building rebel.xml for project: " + project.getName());
            RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
            IContainer targetPath = generator.findBestSourceFolderForRebelXml();
            // With no suitable source folder nothing is written, and the build still completes
            // normally.
            if (targetPath == null) {
                RebelLog.info("No source folder for rebel.xml in project: " + project.getName());
                return null;
            }
            GenerateRebelXmlInSourceFolderAction.generate(generator, targetPath);
            RebelLog.info("rebel.xml is generated in " + targetPath.getFullPath());
        }
        // Returning null asks Eclipse for no other projects' deltas on the next build.
        return null;
    }

    /**
     * A change to any dot-file at the project root counts as a configuration change, and so does a
     * build without a previous state (no delta).
     */
    private boolean isProjectConfigChanged(IProject project) {
        IResourceDelta projectDelta = getDelta(project);
        if (projectDelta == null) {
            return true;
        }
        // Only direct children of the root are checked, so a change to .classpath counts but one
        // to src/.hidden does not.
        for (IResourceDelta delta : projectDelta.getAffectedChildren()) {
            if (delta.getResource().getName().startsWith("."))
                return true;
        }
        return false;
    }
}
