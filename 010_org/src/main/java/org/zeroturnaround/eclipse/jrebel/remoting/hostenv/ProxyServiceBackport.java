package org.zeroturnaround.eclipse.jrebel.remoting.hostenv;

import java.lang.reflect.Method;
import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

/**
 * This class emulates IProxyService.select(URI) where it is available and provides similar functionality
 * where it is not.
 */
public class ProxyServiceBackport {

	private static Method selectMethod;
	private final IProxyService proxyService;
	
	static {
		try {
			// The lookup runs once, when the class loads. On a platform without select(URI) the
			// field stays null and every call uses the host-and-scheme lookup instead.
			selectMethod = IProxyService.class.getDeclaredMethod("select", URI.class);
		} catch (Exception e) {
			// no select(URI) method available
			selectMethod = null;
		}
	}
	
	public ProxyServiceBackport(IProxyService proxyService) {
		this.proxyService = proxyService;
	}
	
	
	public IProxyData[] select(URI uri) {
		if (selectMethod != null) {
			// select(URI) is available, delegate to it
			try {
				// Any reflection failure, including an exception thrown inside select itself,
				// reaches callers as an unchecked RuntimeException wrapping the cause.
				return (IProxyData[]) selectMethod.invoke(proxyService, uri);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// fall back to a lookup by host and scheme
			// wrap existing
			IProxyData data = proxyService.getProxyDataForHost(uri.getHost(), uri.getScheme());
			// This branch always returns a one-element array. The element is whatever
			// getProxyDataForHost returned, including null.
			return new IProxyData[] { data };
		}
	}
	
	
	public String[] getNonProxiedHosts() {
		return proxyService.getNonProxiedHosts();
	}
	
}
