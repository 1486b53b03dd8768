package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletInputStream;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.util.HexaDump;
import jeus.websocket.WebSocketFrameBase;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * A parser for WebSocket frames that uses the non-blocking Servlet 3.1 I/O API
 * to read data from the WebSocket connection and parse it into WebSocket
 * frames.
 */
public class WebSocketFrameServer extends WebSocketFrameBase {
    private final ServletInputStreamImpl servletInputStream;

    public WebSocketFrameServer(ServletInputStream servletInputStream, WebSocketSession webSocketSession ) {
        super(webSocketSession);
        // The cast requires the container's own stream implementation; any other
        // ServletInputStream fails here with a ClassCastException.
        this.servletInputStream = (ServletInputStreamImpl) servletInputStream;
    }

    /**
     * Called when there is data in the ServletInputStream to read. Reads all
     * available data into the input buffer and processes it.
     *
     * @throws IOException if reading fails or the end of the stream is reached
     */
    public void onDataAvailable() throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0017_LEVEL,
                    JeusMessage_WebSocketServer._0017, webSocketSession.getLoggableId());
        }
        // Reads only while the session is open and data can be read without blocking, so one
        // callback drains everything the container has buffered.
        while (isOpen() && servletInputStream.isReady()) {
            // Fills only the free tail of inputBuffer after writePos. For example, with a buffer
            // of length 8192 and writePos 100, at most 8092 bytes are read.
            int read = servletInputStream.read(inputBuffer, writePos, inputBuffer.length - writePos);
            // Nothing was read, so return and wait for the next onDataAvailable callback.
            if (read == 0) {
                return;
            }
            // End of stream becomes an EOFException, which WebSocketReadListener turns into a
            // CLOSED_ABNORMALLY close.
            if (read == -1) {
                throw new EOFException();
            }
            writePos += read;
            if (logger.isLoggable(JeusMessage_WebSocketServer._0021_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0021_LEVEL,
                        JeusMessage_WebSocketServer._0021, read, getReadPos(), writePos,
                        HexaDump.dump(inputBuffer, getReadPos(), writePos - getReadPos()));
            }
            processInputBuffer();
        }
    }

    @Override
    protected boolean isMasked() {
        return true;
    }
}
