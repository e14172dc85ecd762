package de.pridanex.core.log;

import java.text.MessageFormat;

import org.slf4j.Logger;

/** Stand-in for the host's logging helper: MessageFormat patterns ({0}, {1}, ...). */
public final class LoggerUtils {

    private LoggerUtils() {}

    public static void error(Logger logger, Throwable t, String pattern, Object... args) {
        logger.error(MessageFormat.format(pattern, args), t);
    }
}
