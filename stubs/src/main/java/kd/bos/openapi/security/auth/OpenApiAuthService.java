/*
 * Stand-in for the open-API registry's security service interface.
 */
package kd.bos.openapi.security.auth;

import java.util.List;

import kd.bos.openapi.security.model.SsoIpInfoDto;

public interface OpenApiAuthService {
    List<SsoIpInfoDto> findSsoIpInfoByThirdAppNum(String thirdAppNum);
}
