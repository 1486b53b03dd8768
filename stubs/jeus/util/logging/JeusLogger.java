package jeus.util.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

/** Stand-in for the utility library's logger, on java.util.logging. */
public class JeusLogger {
    private final Logger logger;

    public JeusLogger(String name) { logger = Logger.getLogger(name); }
    public boolean isLoggable(Level level) { return logger.isLoggable(level); }

    /** A trailing Throwable in params is logged as the thrown one. */
    public void log(Level level, String message, Object... params) {
        Object last = params.length == 0 ? null : params[params.length - 1];
        logger.log(level, MessageFormat.format(JeusMessageBundles.getMessage(message), params),
                last instanceof Throwable ? (Throwable) last : null);
    }
}
