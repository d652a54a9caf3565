package kd.hrmp.hbpm.business.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;

/**
 * Builds a log message only when the log would write it.
 */
public class LogHelper {

    public static void infoIfEnable(Log log, Supplier<String> message) {
        if (log.isInfoEnabled()) {
            log.info(message.get());
        }
    }
}
