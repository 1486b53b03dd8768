/*
 * Holds the message templates of the server's log together with their java.util.logging levels;
 * {0} and {1} are MessageFormat placeholders that the caller fills.
 */
package jeus.websocket.logger.message;

import static java.util.logging.Level.*;

import java.util.logging.Level;

public interface JeusMessage_WebSocketServer {
    String _0004 = "[{0}] Closing failed: {1}";
    Level _0004_LEVEL = WARNING;
    /**
     * Has no level because it is not logged: the test expects it as the message of the
     * IllegalStateException that init throws before preInit.
     */
    String _0005 = "init before preInit";
    String _0006 = "[{0}] Destroy failed: {1}";
    Level _0006_LEVEL = WARNING;
    String _0013 = "[{0}] Read ended: {1}";
    Level _0013_LEVEL = FINE;
    String _0014 = "[{0}] Reading failed: {1}";
    Level _0014_LEVEL = INFO;
    String _0015 = "[{0}] Destroying.";
    Level _0015_LEVEL = FINE;
    String _0016 = "[{0}] Created.";
    Level _0016_LEVEL = FINE;
    String _0017 = "[{0}] Data to read.";
    Level _0017_LEVEL = FINEST;
    String _0018 = "{0} error: {1}";
    Level _0018_LEVEL = INFO;
    String _0019 = "{0}.onWritePossible(useDispatch={1})";
    Level _0019_LEVEL = FINEST;
    String _0020 = "Writing:{0}";
    Level _0020_LEVEL = FINEST;
    String _0021 = "Read {0}, readPos {1}, writePos {2}:{3}";
    Level _0021_LEVEL = FINEST;
    String _0022 = "Result to {0}";
    Level _0022_LEVEL = FINEST;
    String _0023 = "[{0}] Closed.";
    Level _0023_LEVEL = FINE;
}
