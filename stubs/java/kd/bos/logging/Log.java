package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger, handing on to slf4j ("{}" placeholders, a trailing
 * exception printed with its stack).
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable e) {
        logger.error(String.valueOf(e.getMessage()), e);
    }
}
