package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the hosting platform: a log with "{}" placeholders, written through java.util.logging. */
public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Info maps to java.util.logging FINE, which is below that library's default INFO threshold,
     * so info lines stay hidden unless the logger level is lowered, while the platform log writes
     * them at info level.
     */
    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void info(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    private void log(Level level, String message, Object... args) {
        message = String.valueOf(message);
        if (logger.isLoggable(level)) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = message.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(message, from, at).append(arg);
                from = at + 2;
            }
            logger.log(level, sb.append(message.substring(from)).toString());
        }
    }
}
