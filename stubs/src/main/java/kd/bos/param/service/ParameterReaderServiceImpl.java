/*
 * Stand-in for the platform's parameter reader: the public parameters of a form are the system
 * properties "<formId>.<key>".
 */
package kd.bos.param.service;

import java.util.HashMap;
import java.util.Map;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        Map<String, Object> params = new HashMap<>(8);
        String prefix = formId + ".";
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                params.put(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return params;
    }
}
