package org.springframework.beans;

/**
 * What the agent keeps about one bean factory (JrDefaultListableBeanFactory.getBeanFactoryData()).
 * Nothing reads a member of it yet.
 */
public class JrBeanFactoryData {
}
