/*
 * Publishes online-user login and logout events to the "svc_onlineuser_queue" queue of "bos". A
 * login builds a SessionHistoryDTO from session attributes read through SessionDAO, with the
 * session id encoded and an expiry computed from loginTime. A logout sends only the encoded id.
 * sendMsg stamps the event time, serializes the DTO to JSON, publishes it and always closes the
 * publisher.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.mq.onlineUser.MqSessionInfo;
import kd.bos.login.mq.onlineUser.SessionHistoryDTO;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineUserUtil
{
  private static final Logger LOGGER = LoggerFactory.getLogger(OnlineUserUtil.class);
  /**
   * If reading or parsing fails, the error is logged and the DTO returns with only the encoded
   * session id and no sessionInfo; login still publishes it.
   */
  public static SessionHistoryDTO saveSessionHistory(String sId, int timeOut) {
    SessionHistoryDTO historyDTO = new SessionHistoryDTO();
    String encode = Encrypters.encode(sId);
    historyDTO.setSessionId(encode);
    try {
      SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sId);
      Map<String, String> dynamicObject = sessionDAO.getAttributesAsMap(new String[] { "modifierId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "loginTime", "yzjAppId", "yzjAppTicket", "loginIP", "accountId", "uid", "accCompanyId", "kdCsrfToken", "api3rdAppId", "api3rdAppNum", "bizPartnerId", "loginOrg", "client" });
      MqSessionInfo sessionInfo = new MqSessionInfo();
      Date date = new Date();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // loginTime must match "yyyy-MM-dd HH:mm:ss". A missing or differently formatted value
      // throws here, and every later field is skipped.
      Date loginTime = dateFormat.parse(dynamicObject.get("loginTime"));

      // The expiry is derived from the stored login time, not the current time, with timeOut added
      // through DateUtils.plusSecondsWithDate.
      Date expDate = DateUtils.plusSecondsWithDate(loginTime, timeOut);
      sessionInfo.setLanguage(dynamicObject.get("language"));
      sessionInfo.setCreateTime(date);
      sessionInfo.setModifyTime(date);
      sessionInfo.setModifierId(dynamicObject.get("modifierId"));
      sessionInfo.setUserid(dynamicObject.get("userId"));
      sessionInfo.setUsername(dynamicObject.get("userName"));
      sessionInfo.setUserOpenid(dynamicObject.get("userOpenId"));
      sessionInfo.setUserType(dynamicObject.get("userType"));
      sessionInfo.setOrgId(dynamicObject.get("orgId"));

      sessionInfo.setLoginTime(loginTime);
      sessionInfo.setYzjAppId(dynamicObject.get("yzjAppId"));
      sessionInfo.setLoginIp(dynamicObject.get("loginIP"));
      sessionInfo.setYzjAppTicket(dynamicObject.get("yzjAppTicket"));
      sessionInfo.setLoginOrg(dynamicObject.get("loginOrg"));
      sessionInfo.setClient(dynamicObject.get("client"));

      sessionInfo.setAccCompanyId(dynamicObject.get("accCompanyId"));
      sessionInfo.setKdcsrfToken(dynamicObject.get("kdCsrfToken"));
      sessionInfo.setApi3rdAppId(dynamicObject.get("api3rdAppId"));
      sessionInfo.setApi3rdAppNum(dynamicObject.get("api3rdAppNum"));
      sessionInfo.setBizPartnerId(dynamicObject.get("bizPartnerId"));
      sessionInfo.setExpiredTime(expDate);

      sessionInfo.setSessionId(encode);
      // A day stamp separate from the full timestamps.
      sessionInfo.setDatetime(getTime());

      historyDTO.setSessionInfo(sessionInfo);
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }
    return historyDTO;
  }

  public static void login(String sessionId, String _type, int timeOut)
  {
    SessionHistoryDTO historyDTO = saveSessionHistory(sessionId, timeOut);
    // Type and flags are set before sendMsg, which reads isLogin to decide which time to stamp.
    historyDTO.setType(_type);
    historyDTO.setLogin(true);
    historyDTO.setLogout(false);
    sendMsg(historyDTO);
  }

  public static void logout(Map<String, String> session) {
    // Only clients matching the WEB or MOBILE descriptions, compared without case, produce a
    // logout event. Sessions with apptype "YZJAPI" are skipped, and other clients send nothing.
    if ((LoginClientEnum.WEB.getDesc().equalsIgnoreCase(session.get("client"))) || (LoginClientEnum.MOBILE.getDesc().equalsIgnoreCase(session.get("client")))) {
      if ("YZJAPI".equalsIgnoreCase(session.get("apptype"))) {
        return;
      }
      logout(session.get("sessionId"));
    }
  }

  public static void logout(String sessionId) {
    SessionHistoryDTO historyDTO = new SessionHistoryDTO();
    historyDTO.setSessionId(Encrypters.encode(sessionId));
    historyDTO.setLogout(true);
    historyDTO.setLogin(false);
    sendMsg(historyDTO);
  }

  /**
   * Returns the current day as an eight-digit yyyyMMdd number, so later days compare larger.
   */
  private static Long getTime() {
    Calendar calendar = Calendar.getInstance();
    Date date = calendar.getTime();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    return Long.valueOf(format.format(date));
  }

  public static void sendMsg(SessionHistoryDTO historyDTO) {
    // Creates a new publisher on each call and closes it in finally, even when serialization or
    // publishing fails. Failures are only logged, so callers are never told.
    MessagePublisher publisher = MQFactory.get().createSimplePublisher("bos", "svc_onlineuser_queue");
    try {
      // Login wins when both flags are set, so only loginTime is stamped.
      if (historyDTO.isLogin()) {
        historyDTO.setLoginTime(new Date());
        historyDTO.setLogin(true);
      } else if (historyDTO.isLogout()) {
        historyDTO.setLogoutTime(new Date());
        historyDTO.setLogout(true);
      }
      String toString = JSONUtils.toString(historyDTO);
      publisher.publish(toString);
    } catch (Exception e) {
      LOGGER.error("online_mq_error===================>" + e.getMessage());
    } finally {
      publisher.close();
    }
  }
}
