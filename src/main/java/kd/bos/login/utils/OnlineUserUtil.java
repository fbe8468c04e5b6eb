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
  public static SessionHistoryDTO saveSessionHistory(String sessionId, int timeOut) {
    SessionHistoryDTO historyDTO = new SessionHistoryDTO();
    String encodedSessionId = Encrypters.encode(sessionId);
    historyDTO.setSessionId(encodedSessionId);
    try {
      SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
      Map<String, String> attributes = sessionDAO.getAttributesAsMap(new String[] { "modifierId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "loginTime", "yzjAppId", "yzjAppTicket", "loginIP", "accountId", "uid", "accCompanyId", "kdCsrfToken", "api3rdAppId", "api3rdAppNum", "bizPartnerId", "loginOrg", "client" });
      MqSessionInfo sessionInfo = new MqSessionInfo();
      Date date = new Date();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // loginTime must match "yyyy-MM-dd HH:mm:ss". A missing or differently formatted value
      // throws here, and every later field is skipped.
      Date loginTime = dateFormat.parse(attributes.get("loginTime"));

      // The expiry is derived from the stored login time, not the current time, with timeOut added
      // through DateUtils.plusSecondsWithDate.
      Date expDate = DateUtils.plusSecondsWithDate(loginTime, timeOut);
      sessionInfo.setLanguage(attributes.get("language"));
      sessionInfo.setCreateTime(date);
      sessionInfo.setModifyTime(date);
      sessionInfo.setModifierId(attributes.get("modifierId"));
      sessionInfo.setUserid(attributes.get("userId"));
      sessionInfo.setUsername(attributes.get("userName"));
      sessionInfo.setUserOpenid(attributes.get("userOpenId"));
      sessionInfo.setUserType(attributes.get("userType"));
      sessionInfo.setOrgId(attributes.get("orgId"));

      sessionInfo.setLoginTime(loginTime);
      sessionInfo.setYzjAppId(attributes.get("yzjAppId"));
      sessionInfo.setLoginIp(attributes.get("loginIP"));
      sessionInfo.setYzjAppTicket(attributes.get("yzjAppTicket"));
      sessionInfo.setLoginOrg(attributes.get("loginOrg"));
      sessionInfo.setClient(attributes.get("client"));

      sessionInfo.setAccCompanyId(attributes.get("accCompanyId"));
      sessionInfo.setKdcsrfToken(attributes.get("kdCsrfToken"));
      sessionInfo.setApi3rdAppId(attributes.get("api3rdAppId"));
      sessionInfo.setApi3rdAppNum(attributes.get("api3rdAppNum"));
      sessionInfo.setBizPartnerId(attributes.get("bizPartnerId"));
      sessionInfo.setExpiredTime(expDate);

      sessionInfo.setSessionId(encodedSessionId);
      // A day stamp separate from the full timestamps.
      sessionInfo.setDatetime(getTime());

      historyDTO.setSessionInfo(sessionInfo);
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }
    return historyDTO;
  }

  public static void login(String sessionId, String type, int timeOut)
  {
    SessionHistoryDTO historyDTO = saveSessionHistory(sessionId, timeOut);
    // Type and flags are set before sendMsg, which reads isLogin to decide which time to stamp.
    historyDTO.setType(type);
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
      publisher.publish(JSONUtils.toString(historyDTO));
    } catch (Exception e) {
      LOGGER.error("online_mq_error===================>" + e.getMessage());
    } finally {
      publisher.close();
    }
  }
}
