/*
 * Called by Property with itself after its key or value is set.
 */
package org.zeroturnaround.jrebel.client.config;

public interface IPropertyChangedListener {

  void propertyChanged(Property property);

}
