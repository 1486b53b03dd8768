/*
 * Forwards the servlet write callbacks to the WebSocket side: when output can take more bytes it
 * calls the remote's onWritePossible with false, and it passes errors to the upgrade handler's
 * onError.
 */
package jeus.websocket.server;

import jeus.servlet.std31.WriteListener;

public class WebSocketWriteListener implements WriteListener {
    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer;

    WebSocketWriteListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler,
            WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketRemoteEndpointImplServer = webSocketRemoteEndpointImplServer;
    }

    public void onWritePossible() { webSocketRemoteEndpointImplServer.onWritePossible(false); }
    public void onError(Throwable t) { webSocketHttpUpgradeHandler.onError(t); }
}
