package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's log, writing to java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(Class<?> cls) {
        logger = Logger.getLogger(cls.getName());
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
