/*
 * Stand-in for the platform's address service: the system property "domain.contextUrl", or
 * "<tenantCode>.domain.contextUrl" for one tenant.
 */
package kd.bos.url;

public class UrlService {
    private static final String KEY = "domain.contextUrl";

    public static String getDomainContextUrl() {
        return System.getProperty(KEY, "http://localhost:8080");
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty(tenantCode + "." + KEY, getDomainContextUrl());
    }
}
