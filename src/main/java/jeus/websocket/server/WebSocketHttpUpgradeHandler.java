package jeus.websocket.server;

import java.io.IOException;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.std31.http.HttpUpgradeHandler;
import jeus.servlet.std31.http.WebConnection;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * Master handler for server side WebSocket connections.
 */
public class WebSocketHttpUpgradeHandler implements HttpUpgradeHandler {
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private Endpoint endpoint = null;
    private EndpointConfig endpointConfig = null;
    private WebSocketServerContainer webSocketServerContainer = null;
    private WebSocketHandShakeRequestImpl handshakeRequest = null;
    private String subProtocol = null;
    private Map<String, String> pathParameters = null;
    private boolean secure;

    // These need to be tracked so they can be closed on destroy()
    private WebConnection connection;
    private WebSocketSession webSocketSession;

    /**
     * Pre-initialises the WebSocketHttpUpgradeHandler. This should be called
     * immediately after the instance is created and before {@link #init} is
     * called.
     *
     * @param endpoint        The WebSocket endpoint that will handle all
     *                            the logic for this WebSocket connection
     * @param endpointConfig  The configuration information for the endpoint
     * @param webSocketServerContainer The WebSocket container that will manage the
     *                            client's interactions
     * @param handshakeRequest    The handshake request that initiated this
     *                            WebSocket connection
     * @param subProtocol         The sub protocol to use, if any
     * @param pathParameters      The path parameters associated with the request
     *                            that initiated this WebSocket connection.
     * @param secure              Was this connection made over a secure
     *                            socket?
     */
    public void preInit(Endpoint endpoint, EndpointConfig endpointConfig, WebSocketServerContainer webSocketServerContainer,
                        WebSocketHandShakeRequestImpl handshakeRequest, String subProtocol,
                        Map<String, String> pathParameters, boolean secure) {
        this.endpoint = endpoint;
        this.endpointConfig = endpointConfig;
        this.webSocketServerContainer = webSocketServerContainer;
        this.handshakeRequest = handshakeRequest;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
    }

    /**
     * Initialise this WebSocketHttpUpgradeHandler. This should be called after
     * {@link #preInit} and it also triggers onOpen on the
     * associated {@link Endpoint}.
     */
    @Override
    public void init(WebConnection connection) {
        // A null endpoint means preInit was not called first.
        if (endpoint == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0005));
        }

        this.connection = connection;

        ServletInputStreamImpl servletInputStream;
        WebServerOutputStream servletOutputStream;
        try {
            // Both casts require the container's own stream classes. init cannot throw checked
            // exceptions, so an IOException is rethrown unchecked.
            servletInputStream = (ServletInputStreamImpl)connection.getInputStream();
            servletOutputStream = (WebServerOutputStream)connection.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        try {
            WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer =
                    new WebSocketRemoteEndpointImplServer(connection, servletOutputStream, webSocketServerContainer);
            // Kept in a field so that destroy() can log with the session's loggable id.
            webSocketSession = new WebSocketSession(endpoint, webSocketRemoteEndpointImplServer,
                    webSocketServerContainer, handshakeRequest, subProtocol, pathParameters, secure, endpointConfig,
                    "peer=" + handshakeRequest.getPeerInfo());
            if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, webSocketSession);
            }
            WebSocketFrameServer parser = new WebSocketFrameServer(servletInputStream, webSocketSession);
            // The write listener is set before onOpen, so sends started inside onOpen can resume
            // when the output stream becomes writable.
            servletOutputStream.setWriteListener(
                    new WebSocketWriteListener(this, webSocketRemoteEndpointImplServer));
            // The order matters. onOpen runs and the session is registered before the read
            // listener is installed, so no incoming frame is handled before the endpoint has
            // opened.
            endpoint.onOpen(webSocketSession, endpointConfig);
            webSocketServerContainer.registerSession(endpoint, webSocketSession);
            servletInputStream.setReadListener(
                    new WebSocketReadListener(this, parser, webSocketSession));
        } catch (DeploymentException e) {
            // Wrapped because init cannot declare the checked DeploymentException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        // Close the connection here in case an error occurred while opening it
        if (connection != null) {
            try {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0015_LEVEL,
                            JeusMessage_WebSocketServer._0015, webSocketSession);
                }
                connection.close();
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0006_LEVEL,
                            JeusMessage_WebSocketServer._0006, webSocketSession, e);
                }
            }
        }
    }

    /**
     * Errors are forwarded to the endpoint only while the session is open; errors arriving after
     * close are dropped.
     */
    void onError(Throwable t) {
        if (webSocketSession.isOpen()) {
            endpoint.onError(webSocketSession, t);
        }
    }

    void close(CloseReason cr) {
        webSocketSession.onClose(cr);
    }
}
