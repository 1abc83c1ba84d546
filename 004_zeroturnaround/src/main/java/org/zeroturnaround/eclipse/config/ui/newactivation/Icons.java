/*
 * Paths, relative to this plugin, of the icons that the activation UI loads through
 * ResourceManager.getPluginImage.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

public class Icons
{
    public static final String ERROR = "icons/message-error18.png";

    public static final String INFO = "icons/message-info18.png";

    public static final String FIELD_ERROR = "icons/field-error18.png";

    public static final String FIELD_OK = "icons/field-checked18.png";

    public static final String SUCCESS = "icons/ok16x16.png";
    
    public static final String OK_TEXT = "icons/ok24x24.png";

}
