/*
 * The WeCom QR-scan login callback (/auth/wxqyhScanLogin.do): the callback's one-time code is turned into the
 * WeCom user id with the enabled WeCom configuration; ScanStrategy logs in or binds that user.
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.tencent.CorpObj;
import kd.bos.login.thirdauth.app.tencent.WxqyErrorMsg;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;

public class WxqyhScanStrategy implements ScanStrategy {
    /**
     * Also handed out by getLogger, so every log line of this strategy goes under this class.
     */
    private static Log logger = LogFactory.getLog(WxqyhScanStrategy.class);

    @Override
    public Map<String, Object> getAuthUserInfo(HttpServletRequest request, Account currentAccount) {
        // Failures are put into this map instead of being thrown. Success leaves "code" set to "0"
        // plus "userId". Failure leaves an error code plus "error" with the exception message.
        Map<String, Object> authUser = new HashMap<>(4);
        try {
            // Takes the first enabled bos_wxqy_config row in id order. Having none is reported as
            // WxqyErrorMsg_21.
            CorpObj corp = WxqyhUtils.getCorpSecret(currentAccount);
            if (corp == null) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_21", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_21")));
            }
            String accessToken = WxqyhUtils.getAccessTokenWithException(corp.getCorpId(), corp.getCorpSecret(), currentAccount);
            // The code parameter is passed unchanged. A rejected code fails inside WxqyhUtils.get
            // with WxqyErrorMsg_10, or with WxqyErrorMsg_17 when errcode is 60020.
            Map<String, Object> userByCode = WxqyhUtils.getUserByCodeWithException(accessToken, request.getParameter("code"), currentAccount);
            authUser.put("code", "0");
            authUser.put("userId", WxqyhUtils.getUserIdWithException(userByCode));
        } catch (KDException e) {
            logger.info("wxqyh scan login error", e);
            // Keeps the specific code of the failed step, e.g. WxqyErrorMsg_6 when the token call
            // fails.
            authUser.put("code", e.getErrorCode().getCode());
            authUser.put("error", e.getMessage());
        } catch (Exception e) {
            logger.info("wxqyh scan login error", e);
            // Any failure other than a KDException is reported as the general WxqyErrorMsg_7.
            authUser.put("code", "WxqyErrorMsg_7");
            authUser.put("error", e.getMessage());
        }
        return authUser;
    }

    @Override
    public Log getLogger() {
        return logger;
    }
}
