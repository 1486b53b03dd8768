/*
 * Returns a new JeusLogger under the given name on each call.
 */
package jeus.websocket.logger;

import jeus.util.logging.JeusLogger;

public class WebSocketLoggers {
    public static JeusLogger getLogger(String name) {
        return new JeusLogger(name);
    }
}
