/*
 * Stand-in for the platform's log service: keeps each record written, in order, where a try or test reads it,
 * and writes a line of it to the web app's log.
 */
package kd.bos.log.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceImpl implements ILogService {
    private static final Log LOGGER = LogFactory.getLog(LogServiceImpl.class);
    private static final List<AppLogInfo> RECORDS = new CopyOnWriteArrayList<>();

    @Override
    public void addLog(AppLogInfo logInfo) {
        RECORDS.add(logInfo);
        LOGGER.info(String.format("log record: user %s, account %s, client %s, IP %s, operation %s", logInfo.getUserID(),
                logInfo.getAccountId(), logInfo.getClientType(), logInfo.getClientIP(), logInfo.getOpName()));
    }

    public static List<AppLogInfo> getRecords() {
        return RECORDS;
    }
}
