/*
 * Sends login SMS verification messages and supplies their settings. The tenant property
 * "login.sms.sender" names a sender bean, and KDSMSSender is used when that property is absent or
 * the bean does not resolve. System properties give the code timeout, the code length and the
 * message template. The signature comes from the account's SMS configuration JSON and is picked by
 * the current login language. getSmsFailCause reads the same sender property, then checks the
 * network and the license, to explain why a send failed.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.SmsService;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.SmsConfigInfo;
import kd.bos.login.utils.sms.impl.KDSMSSender;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.collections.MapUtils;

public class MessageUtils
{
  private static final String BOS_LOGIN = "bos-login";
  private static Log logger = LogFactory.getLog(MessageUtils.class);

  @Deprecated
  public static boolean sendMessage(String telephone, String message)
  {
    // Passes a null signature, so the three-argument overload takes the unsigned sender call.
    return sendMessage(telephone, message, null);
  }

  @Deprecated
  public static boolean sendMessage(String telephone, String message, String signature)
  {
    SMSSender sender = null;
    // Without a request context the property lookup runs with an empty tenant id.
    String tenantId = RequestContext.get() != null ? RequestContext.get().getTenantId() : "";
    String senderString = SystemPropertyUtils.getProptyByTenant("login.sms.sender", tenantId);
    if (senderString != null) {
      sender = (SMSSender)BeanUtils.getBean(senderString);
    }
    // Covers both an absent property and a bean name that does not resolve.
    if (sender == null) {
      sender = new KDSMSSender();
    }
    if (org.apache.commons.lang.StringUtils.isNotEmpty(signature))
      return sender.sendMessage(telephone, message, signature);
    return sender.sendMessage(telephone, message);
  }

  public static int getSMSTimeOut()
  {
    // Keeps 120 when the property is missing or not numeric, so "300" gives 300 but "5m" leaves
    // 120.
    int timeout = 120;
    String configTimeout = System.getProperty("login.sms.timeout");
    if ((configTimeout != null) && (kd.bos.util.StringUtils.isNumericString(configTimeout))) {
      timeout = Integer.parseInt(configTimeout);
    }
    return timeout;
  }

  public static int getSMSCodelength()
  {
    // Same rule as the timeout: "4" gives 4, while a missing or non-numeric value keeps 6.
    int codeLength = 6;
    String configLength = System.getProperty("login.sms.code.length");
    if ((configLength != null) && (kd.bos.util.StringUtils.isNumericString(configLength))) {
      codeLength = Integer.parseInt(configLength);
    }
    return codeLength;
  }

  public static String getSMSContent(String smsCode)
  {
    String returnValue = null;
    String content = System.getProperty("login.sms.content");
    // Replaces every "<<smsCode>>" token, so "Code <<smsCode>>" with 123456 becomes "Code 123456".
    // A template without the token is sent as written.
    if (org.apache.commons.lang.StringUtils.isNotEmpty(content)) {
      returnValue = content.replace("<<smsCode>>", smsCode);
    }
    // Falls back to the localized default text only when the property is empty.
    if (org.apache.commons.lang.StringUtils.isEmpty(returnValue)) {
      returnValue = String.format(ResManager.loadKDString("验证码：%s，来自手机短信登录，5分钟内有效。", "MessageUtils_1", BOS_LOGIN, new Object[0]), new Object[] { smsCode });
    }
    return returnValue;
  }

  public static String getSignature(Account currentCenter) {
    return parseSmsConfig(SmsService.getSmsConfig(currentCenter));
  }

  /**
   * Expects JSON whose "signature" entry is itself a JSON string that maps language names to text,
   * such as {"signature":"{\"zh_CN\":\"X\"}"}. A missing key or bad JSON throws, the error is
   * logged, and the method returns null. Blank input returns null without parsing.
   */
  private static String parseSmsConfig(String smsConfig) {
    String signature = null;
    if (org.apache.commons.lang.StringUtils.isBlank(smsConfig))
      return null;
    try
    {
      Map smsConfigMap = JSONObject.parseObject(smsConfig, Map.class);

      String signatureMultiLang = smsConfigMap.get("signature").toString();

      Map signatureMap = JSONObject.parseObject(signatureMultiLang, Map.class);

      signature = signatureMap.get(LoginLangUtils.getLang().name()).toString();
    } catch (Exception e) {
      logger.error("ResetPasswordAction--parseSmsConfig error", e);
    }

    return signature;
  }

  /**
   * A resolvable custom sender bean always gets the prebuilt message. Otherwise KDSMSSender sends
   * the prebuilt message only when the tenant property "bos.svc.close.old.loginSms" is exactly
   * "false". In every other case it receives the raw code and the language.
   */
  public static boolean sendMessage(String telephone, String smscode, String message, String signature, Lang lang) {
    SMSSender sender = null;
    String tenantId = RequestContext.get() != null ? RequestContext.get().getTenantId() : "";
    String senderString = SystemPropertyUtils.getProptyByTenant("login.sms.sender", tenantId);
    if (senderString != null) {
      sender = (SMSSender)BeanUtils.getBean(senderString);
      if (sender != null) {
        if (org.apache.commons.lang.StringUtils.isNotEmpty(signature))
          return sender.sendMessage(telephone, message, signature);
        return sender.sendMessage(telephone, message);
      }
    }
    sender = new KDSMSSender();

    // Requires a request context with a non-empty tenant id; an absent property or any other value
    // falls through to the code-based call.
    if ((RequestContext.get() != null) && (kd.bos.util.StringUtils.isNotEmpty(RequestContext.get().getTenantId())) && ("false".equals(SystemPropertyUtils.getProptyByTenant("bos.svc.close.old.loginSms", RequestContext.get().getTenantId())))) {
      if (org.apache.commons.lang.StringUtils.isNotEmpty(signature)) {
        return sender.sendMessage(telephone, message, signature);
      }
      return sender.sendMessage(telephone, message);
    }

    return sender.sendMessage(telephone, smscode, signature, lang);
  }
  /**
   * Runs the checks from the most specific cause to the least and returns the first that matches,
   * starting from a generic failure message.
   */
  public static String getSmsFailCause() {
    String msg = ResManager.loadKDString("验证码发送失败。", "ResetPasswordAction_13", BOS_LOGIN, new Object[0]);
    try {
      String tenantId = RequestContext.get() != null ? RequestContext.get().getTenantId() : "";
      String senderString = SystemPropertyUtils.getProptyByTenant("login.sms.sender", tenantId);

      // When a third-party sender is configured, the failure is attributed to that channel and no
      // other check runs.
      if (org.apache.commons.lang.StringUtils.isNotBlank(senderString)) {
        msg = ResManager.loadKDString("短信发送失败，请联系管理员排查第三方短信渠道。", "MessageUtils_5", BOS_LOGIN, new Object[0]);
        return msg;
      }

      new KDSMSSender();
      SmsConfigInfo smsConfigInfo = new SmsConfigInfo();
      smsConfigInfo.setSeedAppId("your-seed-app-id");
      smsConfigInfo.setSeedAppStr("your-seed-app-str");
      // A failed connectivity check gives the network-permission message.
      if (!KDSMSSender.checkNetWork(smsConfigInfo)) {
        msg = ResManager.loadKDString("短信发送失败，请联系管理员开通部署环境访问短信网关的网络权限。", "MessageUtils_6", BOS_LOGIN, new Object[0]);
        return msg;
      }

      // License product info that is present keeps the generic message; an empty map selects the
      // import-license message.
      Map<String, String> product = LicenseServiceHelper.getProductInfo();
      if (!MapUtils.isEmpty(product)) {
        return msg;
      }

      msg = ResManager.loadKDString("短信发送失败，请联系管理员导入许可后再试。", "MessageUtils_7", BOS_LOGIN, new Object[0]);
    }
    catch (IOException e) {
      DiscardUtil.discard(); }
    return msg;
  }
}
