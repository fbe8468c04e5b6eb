/*
 * The platform's built-in administrators, who always sign in with their own accounts.
 */
package kd.bos.login.utils;

import java.util.Arrays;
import java.util.List;

public class AdminUtils {
    private static final List<String> ADMIN_LIST = Arrays.asList("administrator", "Administrator", "guestadmin");

    public static List<String> getAdminList() {
        return ADMIN_LIST;
    }
}
