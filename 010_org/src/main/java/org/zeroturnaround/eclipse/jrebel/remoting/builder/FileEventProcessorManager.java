/*
 * Process-wide registry that holds at most one FileEventProcessor per project, with every map
 * access guarded by the singleton's monitor. createProcessor registers a processor and starts
 * watching, and dispose removes and stops it. confChangedForProject restarts a monitored project's
 * processor so that it rereads its configuration. When RebelPlugin.OLD_SYNC_IMPLEMENTATION is set,
 * every operation except getInstance and isMonitored returns without acting.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

public class FileEventProcessorManager {
	private static final Log log = Log.getInstance(FileEventProcessorManager.class);
	
	private static final FileEventProcessorManager instance = new FileEventProcessorManager();
	
	private final Map<IProject, FileEventProcessor> projectToProcessorMap = new HashMap<IProject, FileEventProcessor>();

	private FileEventProcessorManager() {
	}

	public static FileEventProcessorManager getInstance() {
		return instance;
	}

	public synchronized boolean isMonitored(IProject project) {
		return projectToProcessorMap.containsKey(project);
	}
	
	public synchronized void confChangedForProject(IProject project) {
		if (RebelPlugin.OLD_SYNC_IMPLEMENTATION) return;
		if (isMonitored(project)) {
			dispose(project);
			createProcessor(project);
		}
	}
	
	public synchronized void createProcessor(IProject project) {
		if (RebelPlugin.OLD_SYNC_IMPLEMENTATION) return;

		if (isMonitored(project)) {
			log.debug("Already have processor for project {}", project.getName());
			return;
		}
		
		FileEventProcessor processor = new FileEventProcessor(project);
		projectToProcessorMap.put(project, processor);
		processor.scheduleWatchInit();
	}
	
	public synchronized void dispose(IProject project) {
		if (RebelPlugin.OLD_SYNC_IMPLEMENTATION) return;

		FileEventProcessor processor = projectToProcessorMap.remove(project);
		if (processor != null) {
			processor.dispose();
		}
	}

	/**
	 * The processor is looked up under the lock but fired outside it, so delivering a batch never
	 * holds the manager's monitor.
	 */
	public void syncChanges(IProject project) {
		if (RebelPlugin.OLD_SYNC_IMPLEMENTATION) return;
	    FileEventProcessor processor;
	    synchronized (this) {
	    	processor = projectToProcessorMap.get(project);
	    }
	    if (processor != null) {
	    	processor.fireListener();
	    }
    }
}
