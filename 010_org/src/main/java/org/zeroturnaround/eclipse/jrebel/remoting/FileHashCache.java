/*
 * Keeps one String-to-String map per Eclipse project as a session property under QN_HASHCACHE, so
 * every caller asking about the same project shares one map until it is cleared or replaced.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class FileHashCache {

	// The QualifiedName used to attach the Map to a project as a session property
	public static QualifiedName QN_HASHCACHE = 
	    new QualifiedName(RemotingPlugin.PLUGIN_ID, "fileHashCache");

	public static Map<String,String> getProjectCache(IProject p) {
		try {
			Map<String,String> hashCache = (Map<String,String>) p.getSessionProperty(QN_HASHCACHE);
			if (hashCache == null) {
				// no cache for this project yet
				hashCache = new HashMap<String,String>();
				// Storing the new map before returning it means later calls for this project get
				// this same instance.
				setProjectCache(p, hashCache);
			}
			return hashCache;
		} catch (Exception e) {
			// If the property cannot be read or cast, a fresh map is returned that is not attached
			// to the project, so its entries are not seen by later calls.
			return new WeakHashMap<String,String>();
		}

	}

	public static void setProjectCache(IProject p, Map<String,String> map) {
		try {
			p.setSessionProperty(QN_HASHCACHE, map);
		} catch (CoreException ce) {
		}
	}

	public static void clearProjectCache(IProject p) {
		try {
			p.setSessionProperty(QN_HASHCACHE, null);
		} catch (CoreException ce) {
		}
	}
	
	
}
