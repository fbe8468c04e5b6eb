/*
 * The third-app log: failed third-party app sign-ins kept in bos_thirdapp_log with their app, corp,
 * agent, error and request address, so an administrator can see why a user was not let in.
 */
package kd.bos.login.utils.log;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ThirdAppLogUtils {
    private static Log logger = LogFactory.getLog(ThirdAppLogUtils.class);

    /**
     * 由异常和请求组装日志；codeExist为false时记录异常代码，便于定位未归类的错误
     */
    public static ThirdAppLogInfo wrapThirdAppLogInfo(KDException kde, HttpServletRequest request, boolean codeExist) {
        ThirdAppLogInfo info = new ThirdAppLogInfo();
        String message = kde.getMessage();
        // For example, with codeExist false, error code "X1" and message "bad", the stored message
        // becomes "X1: bad". A null error code leaves the message unchanged.
        if (!codeExist && kde.getErrorCode() != null) {
            message = kde.getErrorCode().getCode() + ": " + message;
        }
        info.setMessage(message);
        // apptype is the request parameter of that name; url is the request URI, which leaves out
        // the query string.
        info.setApptype(request.getParameter("apptype"));
        info.setUrl(request.getRequestURI());
        return info;
    }

    /**
     * 记录一次认证失败：第三方类型、应用（agentid）及已归类错误的资源ID（为空时按未归类记录）
     */
    public static void addLog(KDException kde, HttpServletRequest request, long thirdType, String agentid, String resourceId) {
        // codeExist is resourceId != null, so a null resourceId makes the stored message carry the
        // error code. The writing itself is done by addLog(info) below.
        ThirdAppLogInfo info = wrapThirdAppLogInfo(kde, request, resourceId != null);
        info.setThirdType(thirdType);
        info.setAgentid(agentid);
        info.setResourceId(resourceId);
        addLog(info);
    }

    /**
     * 记录日志；记录失败只写应用日志，不影响登录流程
     */
    public static void addLog(ThirdAppLogInfo info) {
        try {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_thirdapp_log");
            // Null fields of info are written as they are; nothing here fills defaults.
            log.set("thirdtype", info.getThirdType());
            log.set("apptype", info.getApptype());
            log.set("corpid", info.getCorpid());
            log.set("agentid", info.getAgentid());
            log.set("errorcode", info.getErrorcode());
            log.set("resourceid", info.getResourceId());
            log.set("message", info.getMessage());
            log.set("url", info.getUrl());
            // The time of writing the record, as a java.sql.Timestamp, not a time carried in info.
            log.set("createtime", new java.sql.Timestamp(new Date().getTime()));
            // Each call saves a one-element array, so each failed sign-in becomes its own record.
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception e) {
            logger.error("addLog error", e);
        }
    }
}
