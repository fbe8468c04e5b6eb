/*
 * Date arithmetic of the login module.
 */
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {

    public static Date plusSecondsWithDate(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
