/*
 * Finds the open-API authorization service the platform registers.
 */
package kd.bos.login.spi;

import kd.bos.service.ServiceFactory;

public class OpenApiServiceManager {

    public static ApiAuthorizeService getApiAuthorizeService() {
        return ServiceFactory.getService(ApiAuthorizeService.class);
    }
}
