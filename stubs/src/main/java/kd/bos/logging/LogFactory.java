/*
 * Stand-in for the platform's log factory: hands out loggers over slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void debug(String msg) {
                logger.debug(msg);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }

            @Override
            public void error(Throwable e) {
                logger.error(e.getMessage(), e);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.error(msg, e);
            }

            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String msg, Throwable e) {
                logger.info(msg, e);
            }

            @Override
            public void info(String format, String arg) {
                logger.info(format, arg);
            }
        };
    }
}
