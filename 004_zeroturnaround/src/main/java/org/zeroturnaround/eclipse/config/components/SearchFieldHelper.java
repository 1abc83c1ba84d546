package org.zeroturnaround.eclipse.config.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SearchFieldHelper {
  private static Boolean useNativeSearchField;

  /**
   * Returns true if the search field should be the native one.
   * 
   * Probes once by creating a throwaway search text field and checking whether
   * the platform kept the cancel icon style; the result is cached.
   */
  public static boolean useNativeSearchField(Composite composite) {
    if (useNativeSearchField == null) {
      // Cached as false before probing. If creating the probe field throws, later calls return
      // false instead of probing again.
      useNativeSearchField = false;

      Text testText = null;
      try {
        // A platform without a native search field drops the cancel icon bit from the style, and
        // the check below reads that bit.
        testText = new Text(composite, SWT.ICON_CANCEL | SWT.SEARCH);
        useNativeSearchField = ((testText.getStyle() & SWT.ICON_CANCEL) != 0);
      } finally {
        if (testText != null) {
          testText.dispose();
        }
      }
    }
    return useNativeSearchField;
  }

}
