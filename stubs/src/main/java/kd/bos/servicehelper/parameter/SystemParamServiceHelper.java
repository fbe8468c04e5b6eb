/*
 * Stand-in for the platform's custom parameters: each asked key is the system property of that name.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> params = new HashMap<>(8);
        for (String key : customParam.getSearchKeySet()) {
            if (System.getProperty(key) != null) {
                params.put(key, System.getProperty(key));
            }
        }
        return params;
    }
}
