/*
 * An IOException that carries the CloseReason to send, with its message serving as both the
 * exception text and the reason phrase.
 */
package jeus.websocket;

import java.io.IOException;

import javax.websocket.CloseReason;

public class WebSocketIOException extends IOException {
    private final CloseReason closeReason;

    public WebSocketIOException(CloseReason.CloseCode code, String message) {
        super(message);
        closeReason = new CloseReason(code, message);
    }

    public CloseReason getCloseReason() { return closeReason; }
}
