/*
 * Stand-in for the open-API registry's trusted domain of an app.
 */
package kd.bos.openapi.security.model;

public class SsoIpInfoDto {
    private final String domainIp;

    public SsoIpInfoDto(String domainIp) {
        this.domainIp = domainIp;
    }

    public String getDomainIp() {
        return domainIp;
    }
}
