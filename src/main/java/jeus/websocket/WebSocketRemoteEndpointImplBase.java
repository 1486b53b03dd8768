/*
 * Frames outgoing messages for one session and offers them through the Basic and Async remote
 * endpoints. Each send copies the payload behind a header of 2, 4 or 10 bytes and takes the single
 * permit of sending. It then passes the frame to the subclass's doWrite, and the completion
 * callback releases the permit, so only one frame is in flight at a time. Blocking sends wait on a
 * future for up to getBlockingSendTimeout milliseconds, while asynchronous sends return the future
 * or report to a SendHandler. The session sets webSocketSession when it is constructed.
 */
package jeus.websocket;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.*;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

/** Turns each message into an unmasked RFC 6455 frame and hands the frames to doWrite one at a time. */
public abstract class WebSocketRemoteEndpointImplBase {
    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    protected WebSocketSession webSocketSession;
    final RemoteEndpoint.Basic basic = new Basic();
    final RemoteEndpoint.Async async = new Async();
    /**
     * The permit is taken per frame and released only when doWrite reports a result, so a write
     * that never completes blocks every later send.
     */
    private final Semaphore sending = new Semaphore(1);
    /**
     * Lets doClose run at most once, even when close is called concurrently.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile long sendTimeout;
    private boolean batchingAllowed;
    // The opcode of the next part of a message sent in parts; -1 between messages
    private int partOpcode = -1;

    protected abstract long getBlockingSendTimeout();
    protected abstract boolean isMasked();
    protected abstract void doWrite(SendHandler handler, ByteBuffer... buffers);
    protected abstract void doClose();

    public long getSendTimeout() { return sendTimeout; }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            doClose();
        }
    }

    /**
     * The header size follows the payload length: under 126 it takes 2 bytes, under 65536 it takes
     * 4, and longer payloads take 10, so 200 bytes gets 0x7E then 0x00 0xC8.
     */
    void send(int opcode, ByteBuffer payload, boolean last, SendHandler handler) {
        int length = payload.remaining(), header = length < 126 ? 2 : length < 65536 ? 4 : 10;
        byte[] frame = new byte[header + length];
        // duplicate leaves the caller's buffer position untouched; the copy is made before the
        // permit is taken.
        payload.duplicate().get(frame, header, length);
        sending.acquireUninterruptibly();
        // Control frames may go between the parts of a message and leave partOpcode alone.
        if (opcode < 8) {
            // The first part keeps its opcode and later parts become continuations: sendText("a",
            // false) then sendText("b", true) produce first bytes 0x01 and 0x80.
            opcode = partOpcode < 0 ? opcode : partOpcode;
            partOpcode = last ? -1 : 0;
        }
        frame[0] = (byte) (last ? 0x80 | opcode : opcode);
        frame[1] = (byte) (header == 2 ? length : header == 4 ? 126 : 127);
        // Fills the extended length big-endian from the last header byte backwards; for the
        // 10-byte header the upper bytes come out 0 because v is an int.
        for (int i = header - 1, v = length; i > 1; i--, v >>>= 8) {
            frame[i] = (byte) v;
        }
        // The permit is released before the handler runs, so a handler may start another send
        // without waiting on itself.
        doWrite(result -> {
            sending.release();
            handler.onResult(result);
        }, ByteBuffer.wrap(frame));
    }

    Future<Void> send(int opcode, ByteBuffer payload, boolean last) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        send(opcode, payload, last, result -> {
            if (result.isOK()) {
                future.complete(null);
            } else {
                future.completeExceptionally(result.getException());
            }
        });
        return future;
    }

    /**
     * A timeout, an interrupt or a failure surfaces as IOException; an ExecutionException is
     * unwrapped to its cause first.
     */
    void sendBlocking(int opcode, ByteBuffer payload, boolean last) throws IOException {
        try {
            send(opcode, payload, last).get(getBlockingSendTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IOException(e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    private static ByteBuffer text(String text) { return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Strings are sent as UTF-8, byte arrays are wrapped and buffers pass as they are; any other
     * type has no encoder here.
     */
    private static ByteBuffer payload(Object data) throws EncodeException {
        if (data instanceof String || data instanceof byte[] || data instanceof ByteBuffer) {
            return data instanceof String ? text((String) data) : data instanceof byte[] ? ByteBuffer.wrap((byte[]) data) : (ByteBuffer) data;
        }
        throw new EncodeException(data, "No encoder for " + data.getClass());
    }

    private class Remote {
        public void setBatchingAllowed(boolean allowed) { batchingAllowed = allowed; }
        public boolean getBatchingAllowed() { return batchingAllowed; }
        public void flushBatch() { }
        public void sendPing(ByteBuffer data) throws IOException { sendBlocking(9, data, true); }
        public void sendPong(ByteBuffer data) throws IOException { sendBlocking(10, data, true); }
    }

    private class Basic extends Remote implements RemoteEndpoint.Basic {
        public void sendText(String text) throws IOException { sendBlocking(1, text(text), true); }
        public void sendBinary(ByteBuffer data) throws IOException { sendBlocking(2, data, true); }
        public void sendText(String part, boolean last) throws IOException { sendBlocking(1, text(part), last); }
        public void sendBinary(ByteBuffer part, boolean last) throws IOException { sendBlocking(2, part, last); }

        /**
         * Collects everything written and sends it as one binary message only on close.
         */
        public OutputStream getSendStream() {
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    sendBinary(ByteBuffer.wrap(toByteArray()));
                }
            };
        }

        public Writer getSendWriter() {
            return new StringWriter() {
                @Override
                public void close() throws IOException {
                    sendText(toString());
                }
            };
        }

        public void sendObject(Object data) throws IOException, EncodeException {
            sendBlocking(data instanceof String ? 1 : 2, payload(data), true);
        }
    }

    private class Async extends Remote implements RemoteEndpoint.Async {
        public long getSendTimeout() { return sendTimeout; }
        public void setSendTimeout(long timeout) { sendTimeout = timeout; }
        public void sendText(String text, SendHandler handler) { send(1, text(text), true, handler); }
        public Future<Void> sendText(String text) { return send(1, text(text), true); }
        public Future<Void> sendBinary(ByteBuffer data) { return send(2, data, true); }
        public void sendBinary(ByteBuffer data, SendHandler handler) { send(2, data, true, handler); }

        public Future<Void> sendObject(Object data) {
            try {
                return send(data instanceof String ? 1 : 2, payload(data), true);
            } catch (EncodeException e) {
                // An encoding failure becomes a failed future instead of an exception from the
                // call.
                return CompletableFuture.failedFuture(e);
            }
        }

        public void sendObject(Object data, SendHandler handler) {
            try {
                send(data instanceof String ? 1 : 2, payload(data), true, handler);
            } catch (EncodeException e) {
                handler.onResult(new SendResult(e));
            }
        }
    }
}
