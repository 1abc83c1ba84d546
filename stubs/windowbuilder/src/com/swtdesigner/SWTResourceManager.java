/*
 * Stand-in for the older name of WindowBuilder's generated helper (no registry serves it).
 */
package com.swtdesigner;

public class SWTResourceManager extends org.eclipse.wb.swt.SWTResourceManager {
}
