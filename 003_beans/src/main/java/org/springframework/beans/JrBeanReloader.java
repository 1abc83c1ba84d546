package org.springframework.beans;

/**
 * Reloads the beans of one factory (JrDefaultListableBeanFactory.getReloader()). Nothing calls a
 * member of it yet.
 */
public interface JrBeanReloader {
}
