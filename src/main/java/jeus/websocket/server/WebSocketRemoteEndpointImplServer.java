/*
 * Writes outgoing WebSocket frames from the server to the client through the non-blocking servlet
 * output stream. doWrite stores the pending SendHandler and buffers, then onWritePossible writes
 * one buffer each time the stream reports ready. When nothing remains, it flushes and reports
 * success to the handler. If the stream stalls, an absolute expiry is set and the endpoint
 * registers with the write timeout, so onTimeout can fail the send and close. doClose and
 * onTimeout report a pending handler with an EOFException or SocketTimeoutException before
 * closing.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletOutputStream;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.std31.http.WebConnection;
import jeus.util.HexaDump;
import jeus.websocket.WebSocketRemoteEndpointImplBase;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketRemoteEndpointImplServer extends WebSocketRemoteEndpointImplBase {
    private final WebConnection connection;
    private final WebServerOutputStream servletOutputStream;
    private final WebSocketWriteTimeout webSocketWriteTimeout;
    private final ExecutorService asyncSendExecutor;
    private final long blockingSendTimeoutInMillis;

    /**
     * Handler of the send in progress, or null when none is pending; these fields are volatile so
     * writes made on one thread are seen by the callbacks on others.
     */
    private volatile SendHandler handler = null;
    private volatile ByteBuffer[] buffers = null;
    /**
     * Absolute time in milliseconds after which a stalled write counts as timed out; stays -1
     * until a write first stalls.
     */
    private volatile long timeoutExpiry = -1;

    public WebSocketRemoteEndpointImplServer(WebConnection connection, ServletOutputStream servletOutputStream, WebSocketServerContainer serverContainer) {
        this.connection = connection;
        this.servletOutputStream = (WebServerOutputStream) servletOutputStream;
        this.webSocketWriteTimeout = serverContainer.getTimeout();
        this.asyncSendExecutor = serverContainer.getAsyncSendExecutor();
        this.blockingSendTimeoutInMillis = serverContainer.getBlockingSendTimeoutInMillis();
    }

    @Override
    protected long getBlockingSendTimeout() {
        return blockingSendTimeoutInMillis;
    }

    @Override
    protected boolean isMasked() {
        // Frames sent from server to client are not masked under the WebSocket protocol.
        return false;
    }

    @Override
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0020_LEVEL)) {
            for (ByteBuffer buffer: buffers) {
                logger.log(JeusMessage_WebSocketServer._0020_LEVEL, JeusMessage_WebSocketServer._0020,
                        HexaDump.dump(buffer.array(), buffer.arrayOffset(), buffer.limit()));
            }
        }
        this.handler = handler;
        this.buffers = buffers;
        // Attempts the write at once on the calling thread; passing true sends the handler's
        // result through the async executor rather than calling it directly here.
        onWritePossible(true);
    }

    public synchronized void onWritePossible(boolean useDispatch) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0019_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0019_LEVEL, JeusMessage_WebSocketServer._0019,
                    getClass().getSimpleName(), useDispatch);
        }
        ByteBuffer[] buffers = this.buffers;
        if (buffers == null) {
            return;
        }

        boolean complete = false;
        try {
            // Each pass writes at most one unfinished buffer, then checks readiness again; for
            // buffers [header, payload] the first pass writes the header, the second the payload,
            // and the third finds none remaining and completes.
            while (servletOutputStream.isReady()) {
                complete = true;
                for (ByteBuffer buffer : buffers) {
                    if (buffer.hasRemaining()) {
                        complete = false;
                        // Writes from the array offset up to the limit in one call, then moves
                        // position to limit so hasRemaining marks the buffer as done.
                        servletOutputStream.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
                        // No need for flip as limit was used to write the data
                        buffer.position(buffer.limit());
                        break;
                    }
                }
                if (complete) {
                    // Call flush once all the data has been written
                    servletOutputStream.flush();
                    // The send finished, so any timeout registered by an earlier stalled attempt
                    // must not fire.
                    webSocketWriteTimeout.unregister(this);
                    clearHandler(null, useDispatch);
                    break;
                }
            }
        } catch (IOException ioe) {
            webSocketWriteTimeout.unregister(this);
            clearHandler(ioe, useDispatch);
            // Only need to close the connection
            close();
        }

        // complete is false when the stream was not ready for all buffers to be written.
        if (!complete) {
            // For example, a 5000 ms send timeout at time 1000 gives an expiry of 6000; zero or
            // negative means no timeout is registered.
            long timeout = getSendTimeout();
            if (timeout > 0) {
                // Register with timeout thread
                timeoutExpiry = timeout + System.currentTimeMillis();
                webSocketWriteTimeout.register(this);
            }
        }
    }

    @Override
    protected void doClose() {
        // A send still pending at close is reported as failed with an EOFException so its caller
        // is not left waiting.
        if (handler != null) {
            clearHandler(new EOFException(), true);
        }
        try {
            connection.close();
            if (logger.isLoggable(JeusMessage_WebSocketServer._0023_LEVEL))
                logger.log(JeusMessage_WebSocketServer._0023_LEVEL,
                        JeusMessage_WebSocketServer._0023, webSocketSession.getLoggableId());
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0004_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0004_LEVEL,
                        JeusMessage_WebSocketServer._0004,webSocketSession.getLoggableId(), e);
            }
        } finally {
            // Runs even if closing the connection throws, so the timeout never fires for a closed
            // endpoint.
            webSocketWriteTimeout.unregister(this);
        }
    }

    protected long getTimeoutExpiry() {
        return timeoutExpiry;
    }

    /**
     * Fails any pending send with a SocketTimeoutException, then closes the connection.
     */
    protected void onTimeout(boolean useDispatch) {
        if (handler != null) {
            clearHandler(new SocketTimeoutException(), useDispatch);
        }
        close();
    }

    private void clearHandler(Throwable t, boolean useDispatch) {
        // Take the current handler and report the result to it
        SendHandler sh = handler;
        // The field is cleared before reporting, so a later call, such as from close, finds no
        // handler and does not report the same send twice.
        handler = null;
        if (sh != null) {
            if (useDispatch) {
                // Dispatch to the async send executor when it is available,
                // otherwise report on the current thread.
                OnResultRunnable r = new OnResultRunnable(sh, t);
                // With no executor, or one that is shut down, the result is reported on the
                // current thread so the handler still gets it.
                if (asyncSendExecutor == null || asyncSendExecutor.isShutdown())
                    r.run();
                else
                    asyncSendExecutor.execute(r);
            } else {
                if (t == null) {
                    sh.onResult(new SendResult());
                } else {
                    sh.onResult(new SendResult(t));
                }
            }
        }

        if (logger.isLoggable(JeusMessage_WebSocketServer._0022_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0022_LEVEL, JeusMessage_WebSocketServer._0022, sh);
        }
    }

    private static class OnResultRunnable implements Runnable {
        private final SendHandler sh;
        private final Throwable t;

        private OnResultRunnable(SendHandler sh, Throwable t) {
            this.sh = sh;
            this.t = t;
        }

        @Override
        public void run() {
            if (t == null) {
                sh.onResult(new SendResult());
            } else {
                sh.onResult(new SendResult(t));
            }
        }
    }

}
