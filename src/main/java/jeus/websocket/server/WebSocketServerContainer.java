/*
 * Holds the defaults that each new session copies and tracks the open sessions of each endpoint
 * class. It also owns what writers share: a write-timeout check that a single scheduled thread
 * runs every 100 ms, and a cached pool for asynchronous sends. It acts only as a server container,
 * and every connectToServer overload throws DeploymentException.
 */
package jeus.websocket.server;

import java.net.URI;
import java.util.*;
import java.util.concurrent.*;

import javax.websocket.*;

import jeus.websocket.WebSocketSession;

/** The defaults of sessions, the open sessions of each endpoint, and what sends need. */
public class WebSocketServerContainer implements WebSocketContainer {
    private final WebSocketWriteTimeout timeout = new WebSocketWriteTimeout();
    private final ScheduledExecutorService timeoutCheck = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService asyncSendExecutor = Executors.newCachedThreadPool();
    /**
     * Keyed by endpoint class, so sessions of endpoints of the same class share one set.
     */
    private final Map<Class<?>, Set<Session>> openSessions = new ConcurrentHashMap<>();
    private volatile long asyncSendTimeout = -1;
    private volatile long maxSessionIdleTimeout;
    /**
     * Both message limits default to 131072 bytes; the frame parser refuses anything longer with
     * 1009.
     */
    private volatile int maxBinaryMessageBufferSize = 131072;
    private volatile int maxTextMessageBufferSize = 131072;

    public WebSocketServerContainer() {
        // The first check runs after 100 ms, and each later one runs 100 ms after the previous
        // check ends.
        timeoutCheck.scheduleWithFixedDelay(timeout, 100, 100, TimeUnit.MILLISECONDS);
    }

    public WebSocketWriteTimeout getTimeout() { return timeout; }
    public ExecutorService getAsyncSendExecutor() { return asyncSendExecutor; }
    /**
     * Blocking sends wait at most 20 seconds; no setter changes this.
     */
    public long getBlockingSendTimeoutInMillis() { return 20000; }

    public void registerSession(Endpoint endpoint, WebSocketSession session) {
        openSessions.computeIfAbsent(endpoint.getClass(), key -> ConcurrentHashMap.newKeySet()).add(session);
    }

    public void unregisterSession(Endpoint endpoint, WebSocketSession session) {
        // Returning null drops the class's entry: removing its last session deletes the key, while
        // an absent session leaves the set as it was.
        openSessions.computeIfPresent(endpoint.getClass(), (key, sessions) ->
                sessions.remove(session) && sessions.isEmpty() ? null : sessions);
    }

    public Set<Session> getOpenSessions(Endpoint endpoint) {
        // A copy, so later registrations do not change what the caller holds; an unknown class
        // gives an empty set.
        return new HashSet<>(openSessions.getOrDefault(endpoint.getClass(), Collections.emptySet()));
    }

    public Session connectToServer(Object endpoint, URI path) throws DeploymentException {
        throw new DeploymentException("A server container connects to no server");
    }

    public Session connectToServer(Class<?> endpoint, URI path) throws DeploymentException { return connectToServer((Object) endpoint, path); }
    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig config, URI path)
            throws DeploymentException { return connectToServer((Object) endpoint, path); }
    public Session connectToServer(Class<? extends Endpoint> endpoint, ClientEndpointConfig config, URI path)
            throws DeploymentException { return connectToServer((Object) endpoint, path); }

    public long getDefaultAsyncSendTimeout() { return asyncSendTimeout; }
    public void setAsyncSendTimeout(long timeout) { asyncSendTimeout = timeout; }
    public long getDefaultMaxSessionIdleTimeout() { return maxSessionIdleTimeout; }
    public void setDefaultMaxSessionIdleTimeout(long timeout) { maxSessionIdleTimeout = timeout; }
    public int getDefaultMaxBinaryMessageBufferSize() { return maxBinaryMessageBufferSize; }
    public void setDefaultMaxBinaryMessageBufferSize(int max) { maxBinaryMessageBufferSize = max; }
    public int getDefaultMaxTextMessageBufferSize() { return maxTextMessageBufferSize; }
    public void setDefaultMaxTextMessageBufferSize(int max) { maxTextMessageBufferSize = max; }
    public Set<Extension> getInstalledExtensions() { return Collections.emptySet(); }
}
