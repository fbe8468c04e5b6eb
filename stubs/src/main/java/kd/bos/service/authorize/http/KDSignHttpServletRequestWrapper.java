/*
 * Stand-in for the open-API request wrapper that keeps the request for signature checks.
 */
package kd.bos.service.authorize.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class KDSignHttpServletRequestWrapper extends HttpServletRequestWrapper {

    public KDSignHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
