/*
 * Stand-in for the platform's log service: keeps each record written, in order, where a try or test reads it.
 */
package kd.bos.log.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class LogServiceImpl implements ILogService {
    private static final List<AppLogInfo> RECORDS = new CopyOnWriteArrayList<>();

    @Override
    public void addLog(AppLogInfo logInfo) {
        RECORDS.add(logInfo);
    }

    public static List<AppLogInfo> getRecords() {
        return RECORDS;
    }
}
