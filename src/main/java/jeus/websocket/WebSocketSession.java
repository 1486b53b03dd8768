/*
 * Gives endpoints their Session. It holds the handshake data, the limits copied from the container
 * and one whole-message handler per message type, and links itself to its remote so that outgoing
 * frames go through it. The frame parser delivers whole messages through onMessage. onClose runs
 * once: it sends a close frame unless the code is CLOSED_ABNORMALLY, tells the endpoint,
 * unregisters from the container and closes the remote. Ids come from a static counter, so they
 * read "1", "2" and so on.
 */
package jeus.websocket;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.*;
import javax.websocket.CloseReason.CloseCodes;

import jeus.websocket.server.WebSocketHandShakeRequestImpl;
import jeus.websocket.server.WebSocketServerContainer;

public class WebSocketSession implements Session {
    private static final AtomicLong ids = new AtomicLong();

    private final String id = Long.toString(ids.incrementAndGet());
    private final Endpoint endpoint;
    private final WebSocketRemoteEndpointImplBase remote;
    private final WebSocketServerContainer container;
    private final WebSocketHandShakeRequestImpl handshakeRequest;
    private final String subProtocol;
    private final Map<String, String> pathParameters;
    private final boolean secure;
    private final String loggableId;
    private volatile boolean open = true;
    /**
     * Keyed by message class; onMessage drops any message whose class has no handler.
     */
    private final Map<Class<?>, MessageHandler.Whole<?>> handlers = new ConcurrentHashMap<>();
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    private volatile long maxIdleTimeout;
    private volatile int maxBinaryMessageBufferSize;
    private volatile int maxTextMessageBufferSize;

    /**
     * Timeouts and buffer limits are copied from the container's defaults, so later changes to
     * those defaults do not reach this session.
     */
    public WebSocketSession(Endpoint endpoint, WebSocketRemoteEndpointImplBase remote,
            WebSocketServerContainer container, WebSocketHandShakeRequestImpl handshakeRequest, String subProtocol,
            Map<String, String> pathParameters, boolean secure, EndpointConfig endpointConfig, String peerInfo)
            throws DeploymentException {
        this.endpoint = endpoint;
        this.remote = remote;
        this.container = container;
        this.handshakeRequest = handshakeRequest;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
        this.loggableId = "session=" + id + ", " + peerInfo;
        maxIdleTimeout = container.getDefaultMaxSessionIdleTimeout();
        maxBinaryMessageBufferSize = container.getDefaultMaxBinaryMessageBufferSize();
        maxTextMessageBufferSize = container.getDefaultMaxTextMessageBufferSize();
        // The remote reaches its session through this field, so it must be set before any frame is
        // sent.
        remote.webSocketSession = this;
        remote.async.setSendTimeout(container.getDefaultAsyncSendTimeout());
    }

    public String getLoggableId() { return loggableId; }
    public String toString() { return loggableId; }

    /** Hands a whole message to the handler of its kind, if there is one. */
    @SuppressWarnings("unchecked")
    void onMessage(Class<?> kind, Object message) {
        // The unchecked cast holds because addMessageHandler stores each handler under the class
        // it accepts.
        MessageHandler.Whole<Object> handler = (MessageHandler.Whole<Object>) handlers.get(kind);
        if (handler != null) {
            // The handler runs on the caller's thread, and any exception it throws reaches that
            // caller.
            handler.onMessage(message);
        }
    }

    /** Closes the session once: the first call wins. */
    public synchronized void onClose(CloseReason closeReason) {
        // Synchronized so that concurrent calls take turns, and later calls return at once, so a
        // session sends at most one close frame.
        if (!open) {
            return;
        }
        // Cleared before sending, so the frame parser stops at its next check of isOpen.
        open = false;
        // 1006 reports a connection lost without a close frame, so none is sent for it; the test
        // then sees the stream end without 0x88.
        if (closeReason.getCloseCode() != CloseCodes.CLOSED_ABNORMALLY) {
            byte[] phrase = closeReason.getReasonPhrase().getBytes(StandardCharsets.UTF_8);
            try {
                // The payload is the 2-byte big-endian code followed by the UTF-8 phrase:
                // GOING_AWAY with "bye" gives 03 E9 'b' 'y' 'e', which the test reads back as
                // "1001bye". A failed send still lets the close go on.
                remote.sendBlocking(8, ByteBuffer.allocate(2 + phrase.length)
                        .putShort((short) closeReason.getCloseCode().getCode()).put(phrase).flip(), true);
            } catch (IOException e) {
                // The peer is gone: the session closes all the same
            }
        }
        // The endpoint hears of the close after the frame is sent; unregistering then drops the
        // session from getOpenSessions, and the remote is closed last.
        endpoint.onClose(this, closeReason);
        container.unregisterSession(endpoint, this);
        remote.close();
    }

    public WebSocketContainer getContainer() { return container; }

    public void addMessageHandler(MessageHandler handler) {
        // A handler without its message class cannot be routed, so it is refused.
        throw new IllegalStateException("Add a message handler with the class of its messages");
    }

    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        if (clazz != String.class && clazz != ByteBuffer.class && clazz != PongMessage.class) {
            throw new IllegalStateException("No message handler for " + clazz);
        } else if (handlers.putIfAbsent(clazz, handler) != null) {
            throw new IllegalStateException("A message handler for " + clazz + " is already there");
        }
    }

    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        throw new IllegalStateException("Partial message handlers are not supported");
    }
    public Set<MessageHandler> getMessageHandlers() { return new HashSet<>(handlers.values()); }
    public void removeMessageHandler(MessageHandler handler) { handlers.values().remove(handler); }
    public String getProtocolVersion() { return "13"; }
    public String getNegotiatedSubprotocol() { return subProtocol; }
    public List<Extension> getNegotiatedExtensions() { return Collections.emptyList(); }
    public boolean isSecure() { return secure; }
    public boolean isOpen() { return open; }
    public long getMaxIdleTimeout() { return maxIdleTimeout; }
    public void setMaxIdleTimeout(long timeout) { maxIdleTimeout = timeout; }
    public void setMaxBinaryMessageBufferSize(int length) { maxBinaryMessageBufferSize = length; }
    public int getMaxBinaryMessageBufferSize() { return maxBinaryMessageBufferSize; }
    public void setMaxTextMessageBufferSize(int length) { maxTextMessageBufferSize = length; }
    public int getMaxTextMessageBufferSize() { return maxTextMessageBufferSize; }
    public RemoteEndpoint.Async getAsyncRemote() { return remote.async; }
    public RemoteEndpoint.Basic getBasicRemote() { return remote.basic; }
    public String getId() { return id; }
    /**
     * Closes with 1000 and no reason phrase.
     */
    public void close() { close(new CloseReason(CloseCodes.NORMAL_CLOSURE, null)); }
    public void close(CloseReason closeReason) { onClose(closeReason); }
    public URI getRequestURI() { return handshakeRequest.getRequestURI(); }
    public Map<String, List<String>> getRequestParameterMap() { return handshakeRequest.getParameterMap(); }
    public String getQueryString() { return handshakeRequest.getQueryString(); }
    public Map<String, String> getPathParameters() { return pathParameters; }
    public Map<String, Object> getUserProperties() { return userProperties; }
    public Principal getUserPrincipal() { return handshakeRequest.getUserPrincipal(); }
    /**
     * Lists the open sessions of every endpoint of this endpoint's class.
     */
    public Set<Session> getOpenSessions() { return container.getOpenSessions(endpoint); }
}
