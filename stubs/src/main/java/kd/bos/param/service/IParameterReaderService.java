/*
 * Stand-in for the platform's parameter reader interface.
 */
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    Map<String, Object> loadPublicParameterFromCache(String formId);
}
