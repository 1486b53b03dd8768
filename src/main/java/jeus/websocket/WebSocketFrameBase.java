/*
 * Turns the bytes that a subclass places in inputBuffer into whole messages and control actions
 * for one session. After the subclass adds bytes and advances writePos, processInputBuffer reads
 * each frame header, unmasks the payload in place and gathers data fragments in message. On the
 * final fragment it hands the session a String or ByteBuffer; it answers pings with pongs, passes
 * pongs on, and closes the session on a close frame. The per-frame fields outlive each call, so a
 * frame that the buffered bytes cut short resumes on the next call. Protocol violations are thrown
 * as WebSocketIOException with the close code to send.
 */
package jeus.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.PongMessage;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

/** Parses RFC 6455 frames from inputBuffer, between the read position and writePos. */
public abstract class WebSocketFrameBase {
    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    protected final WebSocketSession webSocketSession;
    /**
     * A header takes at most 14 bytes and a control frame, which is handled whole, at most 131.
     * Data payloads are consumed piece by piece, so a data frame can be much longer than this
     * buffer.
     */
    protected final byte[] inputBuffer = new byte[8192];
    protected int writePos = 0;
    private int readPos = 0;
    // The frame being read: remaining is -1 until its header is read
    private long remaining = -1;
    private int opcode;
    private boolean fin;
    private final byte[] mask = new byte[4];
    /**
     * Counts the payload bytes unmasked so far, so the 4-byte mask cycle continues when a frame
     * spans calls.
     */
    private int maskIndex;
    // The opcode of the message gathered, 0 between messages
    private int messageOpcode = 0;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    public WebSocketFrameBase(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
    }

    public int getReadPos() { return readPos; }
    protected boolean isOpen() { return webSocketSession.isOpen(); }
    protected abstract boolean isMasked();

    protected void processInputBuffer() throws IOException {
        while (isOpen()) {
            if (remaining < 0) {
                if (writePos - readPos < 2) {
                    break;
                }
                // As signed bytes, b1 < 0 means the mask bit is set and b0 < 0 means FIN is set;
                // size is the 7-bit length.
                int b0 = inputBuffer[readPos], b1 = inputBuffer[readPos + 1], size = b1 & 0x7f;
                // start skips the extended length: size 126 adds 2 bytes (start = readPos + 4) and
                // size 127 adds 8 (readPos + 10). data also skips a 4-byte mask key when frames
                // are masked.
                int start = readPos + (size == 126 ? 4 : size == 127 ? 10 : 2), data = start + (isMasked() ? 4 : 0);
                if (b1 < 0 != isMasked()) {
                    throw new WebSocketIOException(CloseCodes.PROTOCOL_ERROR, "Wrong masking");
                } else if (data > writePos) {
                    break;
                }
                // Extended lengths are big-endian: size 126 followed by 0x01 0x2C gives 300.
                long length = size < 126 ? size : 0;
                for (int i = readPos + 2; i < start; i++) {
                    length = length << 8 | inputBuffer[i] & 0xff;
                }
                opcode = b0 & 0x0f;
                fin = b0 < 0;
                // Control opcodes 8 to 10 need FIN and at most 125 bytes. Data opcode 1 or 2 may
                // start a message only when none is open, and continuation 0 is accepted only
                // while one is open. Opcode 3, for example, fails here with 1002.
                if (opcode >= 8 ? opcode > 10 || length > 125 || !fin : opcode > 2 || opcode == 0 == (messageOpcode == 0)) {
                    throw new WebSocketIOException(CloseCodes.PROTOCOL_ERROR, "Bad frame");
                } else if (opcode >= 8) {
                    if (data + length > writePos) {
                        break; // A control frame is handled whole
                    }
                } else {
                    messageOpcode = opcode == 0 ? messageOpcode : opcode;
                    int max = messageOpcode == 1 ? webSocketSession.getMaxTextMessageBufferSize()
                            : webSocketSession.getMaxBinaryMessageBufferSize();
                    // The total includes fragments already gathered: with a limit of 100, a single
                    // 101-byte binary frame fails with 1009 before any payload is read.
                    if (message.size() + length > max) {
                        throw new WebSocketIOException(CloseCodes.TOO_BIG, "Too big");
                    }
                }
                System.arraycopy(inputBuffer, start, mask, 0, data - start);
                readPos = data;
                remaining = length;
                maskIndex = 0;
            }
            int n = (int) Math.min(remaining, writePos - readPos);
            for (int i = readPos; isMasked() && i < readPos + n; i++) {
                inputBuffer[i] ^= mask[maskIndex++ & 3];
            }
            // Control payloads stay in inputBuffer and never join message, so a ping between
            // fragments leaves the gathered message intact.
            if (opcode < 8) {
                message.write(inputBuffer, readPos, n);
            }
            readPos += n;
            remaining -= n;
            if (remaining > 0) {
                break;
            }
            remaining = -1;
            if (opcode >= 8) {
                processControl(ByteBuffer.wrap(inputBuffer, readPos - n, n).slice());
            } else if (fin) {
                // The gathering state is reset before delivery, so the next frame starts a new
                // message even when decoding fails.
                ByteBuffer data = ByteBuffer.wrap(message.toByteArray());
                message.reset();
                opcode = messageOpcode;
                messageOpcode = 0;
                try {
                    // A fresh decoder reports malformed input instead of replacing it, so a text
                    // frame of 0xFF bytes ends with close code 1007.
                    webSocketSession.onMessage(opcode == 2 ? ByteBuffer.class : String.class,
                            opcode == 2 ? data : StandardCharsets.UTF_8.newDecoder().decode(data).toString());
                } catch (CharacterCodingException e) {
                    throw new WebSocketIOException(CloseCodes.NOT_CONSISTENT, "Not UTF-8");
                }
            }
        }
        // The unread rest moves to the front
        System.arraycopy(inputBuffer, readPos, inputBuffer, 0, writePos - readPos);
        // writePos now counts the leftover bytes: readPos 10 and writePos 14 leave 4 bytes at
        // positions 0 to 3.
        writePos -= readPos;
        readPos = 0;
    }

    private void processControl(ByteBuffer payload) throws IOException {
        if (opcode == 9) {
            webSocketSession.getBasicRemote().sendPong(payload);
        } else if (opcode == 10) {
            // The pong payload is copied because the slice shares inputBuffer, and later reads
            // overwrite it.
            ByteBuffer data = ByteBuffer.allocate(payload.remaining()).put(payload).flip();
            webSocketSession.onMessage(PongMessage.class, (PongMessage) () -> data);
        } else {
            // The code is the first two bytes, unsigned and big-endian, and defaults to 1000 when
            // fewer arrive. getShort moves past them, so the reason phrase is decoded from the
            // rest: 03 E8 'o' 'k' gives 1000 and "ok".
            int code = payload.remaining() < 2 ? CloseCodes.NORMAL_CLOSURE.getCode() : payload.getShort() & 0xffff;
            webSocketSession.onClose(new CloseReason(CloseCodes.getCloseCode(code),
                    StandardCharsets.UTF_8.decode(payload).toString()));
        }
    }
}
