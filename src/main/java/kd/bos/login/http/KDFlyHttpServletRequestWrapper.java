/*
 * Keeps a POST body sent with "kd-transfer-encoding: original"; its bytes are handed on untouched.
 */
package kd.bos.login.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class KDFlyHttpServletRequestWrapper extends KDHttpServletRequestWrapper {

    public KDFlyHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }
}
