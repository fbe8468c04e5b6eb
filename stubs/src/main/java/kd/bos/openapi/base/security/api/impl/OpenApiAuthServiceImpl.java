/*
 * Stand-in for the open-API registry's security service: an app's trusted SSO domains from the
 * table t_open_ssoip of the current account.
 */
package kd.bos.openapi.base.security.api.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.model.SsoIpInfoDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiAuthServiceImpl implements OpenApiAuthService {

    @Override
    public List<SsoIpInfoDto> findSsoIpInfoByThirdAppNum(String thirdAppNum) {
        List<SsoIpInfoDto> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("t_open_ssoip", "fdomainip",
                new QFilter[]{new QFilter("fappnumber", "=", thirdAppNum)})) {
            result.add(new SsoIpInfoDto(row.getString("fdomainip")));
        }
        return result;
    }
}
