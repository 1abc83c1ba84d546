/*
 * Declares a bean factory contract that joins Spring's configurable listable factory with its
 * bean-definition registry and adds calls to reinstantiate singletons, remove definitions and
 * destroy singletons by name, check for singletons by name or class, autowire a given object with
 * a root definition, and reach the factory's lock, data, reloader and internal maps.
 */
package org.springframework.beans;

import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;

public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory, BeanDefinitionRegistry {

	void jrReInstantiateSingletons();

	boolean isPreInstantiateSingletonsCalled();

	JrBeanFactoryData getBeanFactoryData();

	Object getBeanFactoryLock();

	boolean isLocked();

	void jrRemoveBeanDefinition(String beanName);

	void jrDestroySingleton(String beanName);

	boolean hasSingletonClass(Class beanClass);

	boolean containsSingleton(String beanName);
	
	JrBeanReloader getReloader();
	
	Object jrGetLifecycleProcessor();
	
	Map jrGetBeanDefinitionMap();
	
	Map jrGetSingletons();
	
	void jrAutowire(String beanName, Object o, RootBeanDefinition beanDefinition);

}
