/*
 * An operation-log record of a confirmed (re-authenticated) operation.
 */
package kd.bos.login.utils.log;

import kd.bos.log.api.OpLogAppInfo;

public class OperateConfirmLog extends OpLogAppInfo {
}
