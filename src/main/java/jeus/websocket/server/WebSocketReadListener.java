package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;

import javax.websocket.CloseReason;

import jeus.servlet.std31.ReadListener;
import jeus.util.logging.JeusLogger;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * Read listener for non-blocking reads from the Servlet container.
 */
class WebSocketReadListener implements ReadListener {
    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketFrameServer webSocketFrameServer;
    private final WebSocketSession webSocketSession;

    /**
     * Create a new WebSocketReadListener for processing asynchronous
     * notifications of available data to read.
     *
     * @param webSocketHttpUpgradeHandler The upgrade handler to notify of
     *                        errors and closes
     * @param webSocketFrameServer  The WebSocketFrameServer to use to process the incoming
     *                        messages
     * @param webSocketSession         The session associated with this connection
     */
    WebSocketReadListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler,
            WebSocketFrameServer webSocketFrameServer, WebSocketSession webSocketSession) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketFrameServer = webSocketFrameServer;
        this.webSocketSession = webSocketSession;
    }

    /**
     * Notify the associated {@link WebSocketFrameServer}.
     */
    @Override
    public void onDataAvailable() {
        // Read failures map to closes. WebSocketIOException supplies its own close reason. EOF
        // closes abnormally without onError. Any other IOException calls onError first and then
        // closes abnormally.
        try {
            this.webSocketFrameServer.onDataAvailable();
        } catch (WebSocketIOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL,
                        JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), e);
            }
            webSocketHttpUpgradeHandler.close(e.getCloseReason());
        } catch (EOFException eof) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL,
                        JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), eof);
            }
            // The EOFException thrown by WebSocketFrameServer has no message, so the reason phrase
            // here can be null.
            CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, eof.getMessage());
            webSocketHttpUpgradeHandler.close(cr);
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0014_LEVEL,
                        JeusMessage_WebSocketServer._0014, webSocketSession.getLoggableId(), ioe);
            }
            // onError runs before close because the upgrade handler forwards errors to the
            // endpoint only while the session is still open.
            onError(ioe);
            CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, ioe.getMessage());
            webSocketHttpUpgradeHandler.close(cr);
        }
    }

    /**
     * Notify the agent that all available data from this client has now been
     * read.
     *
     * @throws IOException never
     */
    @Override
    public void onAllDataRead() throws IOException {
        // The client ending its input is treated as a NORMAL_CLOSURE, not an error.
        webSocketHttpUpgradeHandler.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
    }

    /**
     * Notify the agent that reading from this connection has triggered an
     * error.
     */
    @Override
    public void onError(Throwable t) {
        // At FINE the throwable itself is logged as well; at the coarser level only its string
        // form is logged.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, JeusMessage_WebSocketServer._0018, getClass().getSimpleName(), t.toString(), t);
        } else if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0018_LEVEL,
                    JeusMessage_WebSocketServer._0018, getClass().getSimpleName(), t.toString());
        }
        webSocketHttpUpgradeHandler.onError(t);
    }
}
