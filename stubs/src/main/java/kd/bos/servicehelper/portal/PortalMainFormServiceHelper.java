/*
 * Stand-in for the platform's portal forms: the main forms of the old and the new portal.
 */
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {

    public static String getNewPortalForm() {
        return System.getProperty("portal.new.form", "home_page");
    }

    public static String getOldPortalForm() {
        return System.getProperty("portal.old.form", "pc_main_console");
    }
}
