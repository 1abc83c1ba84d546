package org.zeroturnaround.eclipse.config.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.eclipse.RebelLog;

/**
 * Various methods for easier reflection use.
 */
public class ReflectionUtil {
  private static RebelLog log = RebelLog.getInstance(ReflectionUtil.class);

  /**
   * Sets a static field of the given class to a new value, removing the
   * field's final modifier first. The class is instantiated beforehand;
   * if that fails, nothing is set.
   *
   * @param className Class to be denatured and reset
   * @param fieldName Field to be reset
   * @param newValue  Object of which value is set to the field
   */
  @SuppressWarnings("unchecked")
  public static void setField(String className, String fieldName, Object newValue) {
    // newValue must not be null, since its class name is read here before any error handling.
    log.debug("setField. class={}; field={}; new={}", new Object[] { className, fieldName, newValue.getClass().getName() });

    Object classInstance = null;
    Class classObject = null;
    try {
      classObject = Class.forName(className);
      // The instance only acts as a gate: the class needs a reachable no-arg constructor, or the
      // field is left unchanged.
      classInstance = classObject.newInstance();
    } catch (ClassNotFoundException cnfe) {
      log.error("Class was not found", cnfe);
    } catch (InstantiationException ie) {
      log.error("InstantiationException: " + ie.getMessage(), ie);
    } catch (IllegalAccessException iae) {
      log.error("IllegalAccessException: " + iae.getMessage(), iae);
    } catch (SecurityException se) {
      log.error("SecurityException: " + se.getMessage(), se);
    }

    if (classInstance != null) {
      try {
        Field f = classObject.getDeclaredField(fieldName);
        log.debug("got field " + f);

        // Needed so private fields can be written.
        f.setAccessible(true);

        Field modifiersField;
        try {
          // Clearing FINAL in Field's own modifiers lets the set below succeed on a static final
          // field. If Field has no "modifiers" member, the NoSuchFieldException reaches the outer
          // catch and is logged as "Field was not found".
          modifiersField = Field.class.getDeclaredField("modifiers");
          modifiersField.setAccessible(true);
          modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
          // The null target means fieldName must name a static field.
          f.set(null, newValue);
          log.debug("succesfully set new field");
        } catch (IllegalArgumentException iae) {
          log.error("Cannot set new value. IllegalArgumentException: " + iae.getMessage(), iae);
        } catch (IllegalAccessException iae) {
          log.error("Cannot set new value. IllegalAccessException: " + iae.getMessage(), iae);
        }

      } catch (NoSuchFieldException nsfe) {
        log.error("Field was not found: " + nsfe.getMessage(), nsfe);
      } catch (SecurityException se) {
        log.error("SecurityException: " + se.getMessage(), se);
      }
    }
  }

}
