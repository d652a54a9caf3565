package kd.bos.logging;

/** Stand-in for the hosting platform: logs by class. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
