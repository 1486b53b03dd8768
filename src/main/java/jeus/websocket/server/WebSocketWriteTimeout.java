/*
 * The container's scheduled thread runs this check; it holds the remote endpoints whose writes are
 * pending and compares each one's expiry with the current time.
 */
package jeus.websocket.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Times out each stalled write whose expiry has passed. */
public class WebSocketWriteTimeout implements Runnable {
    private final Set<WebSocketRemoteEndpointImplServer> endpoints = ConcurrentHashMap.newKeySet();

    public void register(WebSocketRemoteEndpointImplServer endpoint) { endpoints.add(endpoint); }
    public void unregister(WebSocketRemoteEndpointImplServer endpoint) { endpoints.remove(endpoint); }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        for (WebSocketRemoteEndpointImplServer endpoint : endpoints) {
            // remove succeeds for only one caller, so onTimeout runs at most once per registration
            // even if unregister races with the check.
            if (endpoint.getTimeoutExpiry() <= now && endpoints.remove(endpoint)) {
                endpoint.onTimeout(true);
            }
        }
    }
}
