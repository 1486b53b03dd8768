package jeus.websocket.logger.message;

import java.util.logging.Level;

/** Message ids of the WebSocket server, each with the level it is logged at. */
public class JeusMessage_WebSocketServer {
    public static final String _0004 = "[{0}] Closing failed: {1}";
    public static final Level _0004_LEVEL = Level.WARNING;
    public static final String _0005 = "init was called before preInit.";
    public static final String _0006 = "[{0}] Closing on destroy failed: {1}";
    public static final Level _0006_LEVEL = Level.WARNING;
    public static final String _0013 = "[{0}] Read ended: {1}";
    public static final Level _0013_LEVEL = Level.FINE;
    public static final String _0014 = "[{0}] Reading failed: {1}";
    public static final Level _0014_LEVEL = Level.INFO;
    public static final String _0015 = "[{0}] Closing on destroy.";
    public static final Level _0015_LEVEL = Level.FINE;
    public static final String _0016 = "[{0}] Session created.";
    public static final Level _0016_LEVEL = Level.FINE;
    public static final String _0017 = "[{0}] Data available.";
    public static final Level _0017_LEVEL = Level.FINEST;
    public static final String _0018 = "{0} got an error: {1}";
    public static final Level _0018_LEVEL = Level.INFO;
    public static final String _0019 = "{0}.onWritePossible(useDispatch={1})";
    public static final Level _0019_LEVEL = Level.FINEST;
    public static final String _0020 = "Writing:{0}";
    public static final Level _0020_LEVEL = Level.FINEST;
    public static final String _0021 = "Read {0} bytes, readPos {1}, writePos {2}:{3}";
    public static final Level _0021_LEVEL = Level.FINEST;
    public static final String _0022 = "Result sent to {0}.";
    public static final Level _0022_LEVEL = Level.FINEST;
    public static final String _0023 = "[{0}] Closed.";
    public static final Level _0023_LEVEL = Level.FINE;
}
