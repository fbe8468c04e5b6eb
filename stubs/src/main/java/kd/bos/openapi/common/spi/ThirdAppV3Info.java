/*
 * Stand-in for the open-API registry's description of a v3 third-party app.
 */
package kd.bos.openapi.common.spi;

public class ThirdAppV3Info {
    private final long thirdAppId;

    public ThirdAppV3Info(long thirdAppId) {
        this.thirdAppId = thirdAppId;
    }

    public long getThirdAppId() {
        return thirdAppId;
    }
}
