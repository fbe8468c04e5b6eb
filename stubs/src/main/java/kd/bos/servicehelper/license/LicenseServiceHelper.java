/*
 * Stand-in for the platform's licence service: it always refuses (no mode, no product, not a public tenant).
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

public class LicenseServiceHelper {

    public static int getModeType() {
        return 0;
    }

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }

    public static String getPubTenantType() {
        return null;
    }
}
