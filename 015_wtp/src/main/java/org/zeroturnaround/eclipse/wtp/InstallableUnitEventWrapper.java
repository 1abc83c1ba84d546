package org.zeroturnaround.eclipse.wtp;

import java.lang.reflect.Field;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;

/**
 * Wrapper of {@link InstallableUnitEvent}.
 */
public class InstallableUnitEventWrapper {

  /**
   * Returns the name of {@link InstallableUnitEvent} event type.
   */
  public static String getEventTypeName(InstallableUnitEvent event) {
    if (event.isUninstall()) {
      return "UNINSTALL"; //$NON-NLS-1$
    }
    if (event.isInstall()) {
      return "INSTALL"; //$NON-NLS-1$
    }
    // Read only when neither uninstall nor install applies; a failed read (-1) ends at "Unknown
    // event".
    int type = getType(event);
    if (type == 2) {
      return "UNCONFIGURE"; //$NON-NLS-1$
    }
    if (type == 3) {
      return "CONFIGURE"; //$NON-NLS-1$
    }
    return "Unknown event"; //$NON-NLS-1$
  }

  /**
   * Reads the event's "type" field by reflection; returns -1 if it cannot be read.
   */
  private static int getType(InstallableUnitEvent event) {
    try {
      // getDeclaredField searches only the runtime class, so a subclass event finds no "type" here
      // and gets -1.
      Field f_type = event.getClass().getDeclaredField("type"); //$NON-NLS-1$
      f_type.setAccessible(true);
      Object val = f_type.get(event);
      if (!(val instanceof Integer)) {
        return -1;
      }
      return (Integer)val;
    } catch (Exception e) {
      return -1;
    }
  }
}
