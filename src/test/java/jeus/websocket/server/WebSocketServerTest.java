/*
 * Tests the server end through real loopback sockets. connect runs the example's upgrade on one
 * end and plays the client on the other. write and read build and check raw frames by hand, and
 * Recorder turns close and error callbacks into queued events. The tests cover the echo of
 * fragmented and long messages, session tracking and closing, the close code for each kind of bad
 * frame, how read ends and failures become closes, and write timeouts. handler always refers to
 * the most recent connection.
 */
package jeus.websocket.server;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import javax.websocket.*;

import org.junit.*;
import org.junit.rules.Timeout;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.std31.http.WebConnection;
import jeus.websocket.WebSocketSession;
import jeus.websocket.example.EchoServer;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketServerTest {
    private static final Logger logger = Logger.getLogger("jeus.websocket.server");

    static {
        // ALL turns on the FINEST messages of the server's log during the tests.
        logger.setLevel(Level.ALL);
    }
    /**
     * JUnit creates an instance per test, so each test gets its own container and timeout thread.
     */
    private final WebSocketServerContainer container = new WebSocketServerContainer();
    private WebSocketHttpUpgradeHandler handler;
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    /**
     * Records each close as the code followed by the phrase, e.g. "1000ok", and each error as the
     * Throwable itself; session is the last one opened.
     */
    static class Recorder extends Endpoint {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        Session session;
        public void onOpen(Session session, EndpointConfig config) { this.session = session; }
        public void onClose(Session session, CloseReason reason) { events.add(reason.getCloseCode().getCode() + reason.getReasonPhrase()); }
        public void onError(Session session, Throwable t) { events.add(t); }
    }

    Socket connect(Endpoint endpoint, String target) throws Exception {
        // The listening socket is closed after accept, but the accepted connection stays open; the
        // request is written before accept and waits in the socket buffers.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
            client.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes());
            handler = EchoServer.upgrade(server.accept(), endpoint, container);
            // The accept value is the one upgrade derives from the key sent above.
            String response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n";
            // Reads exactly the response's length so that no frame bytes are consumed.
            assertEquals(response, new String(client.getInputStream().readNBytes(response.length())));
            return client;
        }
    }

    static void write(Socket socket, int first, boolean masked, byte... payload) throws IOException {
        // Picks the shortest length form: 200 bytes gives size 126 and then the two bytes 0x00
        // 0xC8, while lengths under 126 write no extra bytes because the shift starts at -8.
        int length = payload.length, size = length < 126 ? length : length < 65536 ? 126 : 127;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        frame.write((masked ? 0x80 : 0) | size);
        for (int shift = size == 127 ? 56 : size == 126 ? 8 : -8; shift >= 0; shift -= 8) {
            // The cast to long lets the shift by 56 work, since an int shift only uses its low 5
            // bits.
            frame.write((int) ((long) length >> shift));
        }
        frame.write(new byte[] {1, 2, 3, 4}, 0, masked ? 4 : 0);
        for (int i = 0; i < length; i++) {
            // 1 + i % 4 is the mask key byte for position i.
            frame.write(payload[i] ^ (masked ? 1 + i % 4 : 0));
        }
        socket.getOutputStream().write(frame.toByteArray());
    }

    /** Reads a final, unmasked frame of the opcode, whose length takes the shortest form. */
    static byte[] read(Socket socket, int opcode) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(0x80 | opcode, in.readUnsignedByte());
        int size = in.read();
        long length = size == 126 ? in.readUnsignedShort() : size == 127 ? in.readLong() : size;
        // Checks that the server chose the shortest length form.
        assertEquals(length < 126 ? length : length < 65536 ? 126 : 127, size);
        return in.readNBytes((int) length);
    }

    static String readClose(Socket socket) throws IOException {
        byte[] payload = read(socket, 8);
        // getShort is signed, which is fine for codes below 32768.
        return ByteBuffer.wrap(payload).getShort() + new String(payload, 2, payload.length - 2);
    }

    /**
     * Three frames, opened by text opcode 1, continued with 0 and ended by FIN, must come back as
     * one text message. The binary lengths cover the 7-bit, 16-bit and 64-bit length forms, and
     * the last two exceed the 8192-byte input buffer. A ping returns as a pong with the same
     * payload.
     */
    @Test
    public void echoesMessagesThroughTheExample() throws Exception {
        Socket socket = connect(new EchoServer.Echo(), "/");
        write(socket, 0x01, true, "one ".getBytes());
        write(socket, 0x00, true, "two ".getBytes());
        write(socket, 0x80, true, "three".getBytes());
        assertEquals("one two three", new String(read(socket, 1)));
        for (int length : new int[] {10, 200, 20000, 70000}) {
            byte[] binary = new byte[length];
            new Random().nextBytes(binary);
            write(socket, 0x82, true, binary);
            assertArrayEquals(binary, read(socket, 2));
        }
        write(socket, 0x89, true, "ping".getBytes());
        assertEquals("ping", new String(read(socket, 10)));
    }

    /**
     * Both Recorders have the same class, so each session lists both. A received close with 1000
     * "ok" is echoed and recorded before the connection ends, while a local close sends 1001
     * "bye". Queries keep their escapes in getQueryString but are decoded in the parameter map.
     */
    @Test
    public void opensTracksAndClosesSessions() throws Exception {
        Recorder first = new Recorder(), second = new Recorder();
        Socket one = connect(first, "/chat?room=1"), two = connect(second, "/chat?room=2&x=%20");
        assertEquals(URI.create("/chat?room=1"), first.session.getRequestURI());
        assertEquals("room=2&x=%20", second.session.getQueryString());
        assertEquals(List.of(" "), second.session.getRequestParameterMap().get("x"));
        assertEquals(Set.of(first.session, second.session), second.session.getOpenSessions());
        write(one, 0x88, true, (byte) 0x03, (byte) 0xe8, (byte) 'o', (byte) 'k');
        assertEquals("1000ok", readClose(one));
        assertEquals("1000ok", first.events.take());
        assertEquals(-1, one.getInputStream().read());
        assertEquals(Set.of(second.session), second.session.getOpenSessions());
        second.session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "bye"));
        assertEquals("1001bye", readClose(two));
        assertEquals("1001bye", second.events.take());
        assertEquals(JeusMessage_WebSocketServer._0005,
                assertThrows(IllegalStateException.class, () -> new WebSocketHttpUpgradeHandler().init(null)).getMessage());
    }

    /**
     * The limit is lowered before connecting because sessions copy it when created. An unmasked
     * frame and opcode 3 give 1002, 0xFF bytes as text give 1007, and 101 binary bytes give 1009;
     * each time the connection then ends.
     */
    @Test
    public void refusesBadFramesWithTheirCloseCode() throws Exception {
        container.setDefaultMaxBinaryMessageBufferSize(100);
        byte[] bad = new byte[101];
        Arrays.fill(bad, (byte) -1);
        for (Object[] refusal : new Object[][] {{0x81, false, "1002"}, {0x83, true, "1002"}, {0x81, true, "1007"}, {0x82, true, "1009"}}) {
            try (Socket socket = connect(new EchoServer.Echo(), "/")) {
                write(socket, (int) refusal[0], (boolean) refusal[1], bad);
                assertTrue(readClose(socket).startsWith((String) refusal[2]));
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    /**
     * Replaces the frame reader with one whose onDataAvailable throws the given failure. When
     * there is no failure, it signals the end of input through onAllDataRead instead.
     */
    @Test
    public void readListenerMapsEndsAndFailuresToCloses() throws Exception {
        Recorder recorder = new Recorder();
        IOException broken = new IOException("broken");
        for (IOException failure : new IOException[] {new EOFException(), broken, null}) {
            Socket socket = connect(recorder, "/");
            WebSocketSession session = (WebSocketSession) recorder.session;
            WebSocketReadListener listener = new WebSocketReadListener(handler, new WebSocketFrameServer(new ServletInputStreamImpl(null), session) {
                public void onDataAvailable() throws IOException {
                    throw failure;
                }
            }, session);
            if (failure == null) {
                listener.onAllDataRead();
            } else {
                listener.onDataAvailable();
            }
            listener.onError(broken);
            // 0x88 begins a close frame; -1 means the connection ended without one.
            assertEquals(failure == null ? 0x88 : -1, socket.getInputStream().read());
        }
        // Rounds in order: end of stream gives 1006 with no close frame, the failure gives the
        // exception and then 1006 with its message, and onAllDataRead gives 1000 with a close
        // frame.
        assertEquals(List.of("1006", broken, "1006broken", "1000"), new ArrayList<>(recorder.events));
        Socket socket = connect(recorder, "/");
        // destroy ends the connection, so the client reads end of stream.
        handler.destroy();
        assertEquals(-1, socket.getInputStream().read());
    }

    /**
     * Two connections stall and must time out, with a SocketTimeoutException result within 2
     * seconds; a third, which the client reads, must complete its sends with no timeout.
     */
    @Test
    public void timesOutStalledWritesAndResumesTheOthers() throws Exception {
        logger.setLevel(Level.INFO); // Hex dumps of the long messages would take long
        BlockingQueue<SendResult> results = new LinkedBlockingQueue<>();
        Recorder recorder = new Recorder();
        // The client reads nothing, so that a long message stalls; the second is sent on a stalled stream
        for (int stalled = 0; stalled < 2; stalled++) {
            Socket socket = connect(recorder, "/");
            // Reads the handler's private connection field by reflection to reach the
            // WebConnection output stream.
            var connection = handler.getClass().getDeclaredField("connection");
            connection.setAccessible(true);
            ((WebConnection) connection.get(handler)).getOutputStream().write(new byte[stalled << 26]);
            recorder.session.getAsyncRemote().setSendTimeout(200);
            recorder.session.getAsyncRemote().sendBinary(ByteBuffer.allocate(1 << 26), results::add);
            assertTrue(results.poll(2, TimeUnit.SECONDS).getException() instanceof SocketTimeoutException);
            // Draining until end of stream returns only once the server side has closed the
            // timed-out connection.
            socket.getInputStream().transferTo(OutputStream.nullOutputStream());
        }
        Socket resumed = connect(recorder, "/");
        RemoteEndpoint.Async remote = recorder.session.getAsyncRemote();
        remote.sendBinary(ByteBuffer.allocate(1 << 26), results::add);
        // With the container default of -1 left in place, the 64 MiB send has no result after 500
        // ms and completes once the client reads it.
        assertNull(results.poll(500, MILLISECONDS));
        read(resumed, 2);
        assertTrue(results.take().isOK());
        remote.setSendTimeout(200);
        remote.sendBinary(ByteBuffer.allocate(10), results::add);
        read(resumed, 2);
        assertTrue(results.take().isOK());
        resumed.setSoTimeout(500);
        // Nothing more arrives within 500 ms, so the completed sends leave no later timeout or
        // close frame behind.
        assertThrows(SocketTimeoutException.class, resumed.getInputStream()::read);
        logger.setLevel(Level.ALL);
    }
}
