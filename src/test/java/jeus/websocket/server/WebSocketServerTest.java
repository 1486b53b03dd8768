package jeus.websocket.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import javax.websocket.*;

import org.junit.Test;

import jeus.servlet.engine.io.*;
import jeus.servlet.std31.http.WebConnection;
import jeus.websocket.example.EchoServer;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketServerTest {
    private static final Logger logger = Logger.getLogger("jeus.websocket.server");
    private final WebSocketServerContainer container = new WebSocketServerContainer();

    static class Recorder extends Endpoint {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        volatile Session session;
        public void onOpen(Session session, EndpointConfig config) { this.session = session; }
        public void onClose(Session session, CloseReason reason) { events.add(reason.getCloseCode().getCode() + " " + reason.getReasonPhrase()); }
        public void onError(Session session, Throwable t) { events.add(t); }
    }

    /** A raw client socket on the endpoint, upgraded by the example. */
    Socket connect(Endpoint endpoint, String target) throws Exception {
        logger.setLevel(Level.ALL);
        try (ServerSocket server = new ServerSocket(0)) {
            Socket client = new Socket("localhost", server.getLocalPort());
            client.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nSec-WebSocket-Key: AQIDBAUGBwgJCgsMDQ4PEA==\r\n\r\n").getBytes());
            EchoServer.upgrade(server.accept(), endpoint, container);
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (!in.readLine().isEmpty()) {
            }
            return client;
        }
    }

    static void writeFrame(Socket socket, int first, byte[] payload, boolean masked) throws IOException {
        int length = payload.length, size = length < 126 ? length : 126;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.write(first);
        out.write((masked ? 0x80 : 0) | size);
        out.write(new byte[] {(byte) (length >> 8), (byte) length}, 0, size == 126 ? 2 : 0);
        out.write(new byte[4], 0, masked ? 4 : 0);
        out.write(payload);
        out.flush();
    }

    /** Reads a final, unmasked frame of the opcode, whose length takes the shortest form. */
    static byte[] readFrame(Socket socket, int opcode) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(0x80 | opcode, in.readUnsignedByte());
        int size = in.readUnsignedByte();
        long length = size == 126 ? in.readUnsignedShort() : size == 127 ? in.readLong() : size;
        assertEquals(length < 126 ? length : length < 65536 ? 126 : 127, size);
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        return payload;
    }

    static String close(Socket socket) throws IOException {
        byte[] payload = readFrame(socket, 8);
        return ByteBuffer.wrap(payload).getShort() + " " + new String(payload, 2, payload.length - 2);
    }

    @Test(timeout = 20000)
    public void echoesMessagesThroughTheExample() throws Exception {
        new Thread(() -> {
            try {
                EchoServer.main(new String[] {"8765"});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            StringBuilder message = new StringBuilder();

            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                message.append(data);
                if (last) {
                    got.add(message.toString());
                    message.setLength(0);
                }
                ws.request(1);
                return null;
            }

            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) { return onText(ws, ISO_8859_1.decode(data), last); }
            public CompletionStage<?> onPong(WebSocket ws, ByteBuffer data) { return onText(ws, "pong " + ISO_8859_1.decode(data), true); }
            public CompletionStage<?> onClose(WebSocket ws, int code, String reason) { return onText(ws, code + reason, true); }
        };
        WebSocket ws = null;
        while (ws == null) {
            try {
                ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8765"), listener).join();
            } catch (CompletionException e) {
                Thread.sleep(100); // The example is starting
            }
        }
        String text = "0123456789".repeat(2000);
        byte[] binary = new byte[20000];
        new Random().nextBytes(binary);
        ws.sendText("one ", false).join();
        ws.sendText("two ", false).join();
        ws.sendText("three", true).join();
        ws.sendText(text, true).join();
        ws.sendBinary(ByteBuffer.wrap(binary), true).join();
        ws.sendPing(ByteBuffer.wrap("ping".getBytes())).join();
        ws.sendClose(1000, "bye").join();
        for (String expected : List.of("one two three", text, new String(binary, ISO_8859_1), "pong ping", "1000bye")) {
            assertEquals(expected, got.take());
        }
    }

    @Test
    public void opensSessionsOnTheirRequestAndTracksThem() throws Exception {
        Recorder first = new Recorder(), second = new Recorder();
        Socket one = connect(first, "/chat?room=1"), two = connect(second, "/chat?room=2&x=%20");
        assertEquals(URI.create("/chat?room=1"), first.session.getRequestURI());
        assertEquals("room=2&x=%20", second.session.getQueryString());
        assertEquals(List.of(" "), second.session.getRequestParameterMap().get("x"));
        assertEquals(Set.of(first.session, second.session), second.session.getOpenSessions());
        one.close();
        first.events.take();
        assertEquals(Set.of(second.session), second.session.getOpenSessions());
        two.close();
        try {
            new WebSocketHttpUpgradeHandler().init(null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(JeusMessage_WebSocketServer._0005, e.getMessage());
        }
    }

    @Test
    public void refusesBadFramesWithTheirCloseCode() throws Exception {
        container.setDefaultMaxBinaryMessageBufferSize(100);
        byte[] bad = new byte[101];
        Arrays.fill(bad, (byte) -1);
        for (Object[] refusal : new Object[][] {{0x81, false, "1002"}, {0x83, true, "1002"}, {0x81, true, "1007"}, {0x82, true, "1009"}}) {
            try (Socket socket = connect(new EchoServer.Echo(), "/")) {
                writeFrame(socket, (int) refusal[0], bad, (boolean) refusal[1]);
                assertEquals(refusal[2], close(socket).split(" ")[0]);
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void sendsEachMessageAsOneFrameOfTheShortestLength() throws Exception {
        Socket socket = connect(new EchoServer.Echo() {
            public void onOpen(Session session, EndpointConfig config) {
                super.onOpen(session, config);
                session.getAsyncRemote().sendBinary(ByteBuffer.allocate(70000));
            }
        }, "/");
        assertEquals(70000, readFrame(socket, 2).length);
        for (int length : new int[] {10, 200, 20000}) {
            byte[] data = "abcdefghij".repeat(length / 10).getBytes();
            writeFrame(socket, 0x81, data, true);
            assertArrayEquals(data, readFrame(socket, 1));
            writeFrame(socket, 0x82, data, true);
            assertArrayEquals(data, readFrame(socket, 2));
        }
        socket.close();
    }

    @Test
    public void closesWithThePeersOrTheEndpointsReason() throws Exception {
        Recorder recorder = new Recorder();
        try (Socket socket = connect(recorder, "/")) {
            writeFrame(socket, 0x88, new byte[] {0x03, (byte) 0xe8, 'o', 'k'}, true);
            assertEquals("1000 ok", close(socket));
            assertEquals("1000 ok", recorder.events.take());
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = connect(recorder, "/")) {
            recorder.session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "bye"));
            assertEquals("1001 bye", close(socket));
            assertEquals("1001 bye", recorder.events.take());
        }
        connect(recorder, "/").close();
        assertTrue(Set.of("1000 ", "1006 ").contains(recorder.events.take()));
    }

    /** Opens the endpoint on stand-in streams over in and out; closes counts the connection's closes. */
    WebSocketHttpUpgradeHandler open(Endpoint endpoint, InputStream in, OutputStream out, CountDownLatch closes) {
        WebSocketHttpUpgradeHandler handler = new WebSocketHttpUpgradeHandler();
        handler.preInit(endpoint, null, container, new WebSocketHandShakeRequestImpl(URI.create("/"), null,
                new InetSocketAddress(1)), null, null, false);
        ServletInputStreamImpl input = new ServletInputStreamImpl(in);
        WebServerOutputStream output = new WebServerOutputStream(out);
        handler.init(new WebConnection() {
            public ServletInputStreamImpl getInputStream() { return input; }
            public WebServerOutputStream getOutputStream() { return output; }

            public void close() throws IOException {
                closes.countDown();
                input.close();
            }
        });
        return handler;
    }

    @Test
    public void readListenerClosesOnEndsAndFailures() throws Exception {
        Recorder recorder = new Recorder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CountDownLatch closes = new CountDownLatch(3);
        IOException broken = new IOException("broken");
        for (IOException failure : new IOException[] {null, broken}) {
            // A peer that sends one byte, then fails or ends its input while more seems to come
            open(recorder, new InputStream() {
                int reads;
                public int available() { return 1; }
                public int read() { return -1; }

                public int read(byte[] b, int off, int len) throws IOException {
                    if (reads++ > 0 && failure != null) {
                        throw failure;
                    }
                    return reads > 1 ? -1 : 1;
                }
            }, out, closes);
            if (failure != null) {
                assertSame(broken, recorder.events.take());
            }
            assertEquals(failure == null ? "1006 " : "1006 broken", recorder.events.take());
        }
        assertEquals(0, out.size());
        WebSocketHttpUpgradeHandler handler = open(recorder, InputStream.nullInputStream(), out, closes);
        assertEquals("1000 ", recorder.events.take());
        assertArrayEquals(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xe8}, out.toByteArray());
        handler.onError(broken);
        open(recorder, new PipedInputStream(new PipedOutputStream()), out, closes = new CountDownLatch(1)).destroy();
        assertTrue(closes.await(5, TimeUnit.SECONDS));
        assertNull(recorder.events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void timesOutStalledWritesAndResumesTheOthers() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        BlockingQueue<SendResult> results = new LinkedBlockingQueue<>();
        CountDownLatch[] closes = new CountDownLatch[3];
        for (int i = 0; i < 3; i++) {
            Recorder recorder = new Recorder();
            // A peer that stops reading until released, then takes each write after a while
            open(recorder, new PipedInputStream(new PipedOutputStream()), new OutputStream() {
                public void write(int b) throws IOException {
                    try {
                        release.await();
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }, closes[i] = new CountDownLatch(1));
            recorder.session.getAsyncRemote().setSendTimeout(i == 1 ? 0 : 200);
            recorder.session.getAsyncRemote().sendText("x", results::add);
            if (i == 0) {
                assertTrue(results.take().getException() instanceof SocketTimeoutException);
                assertTrue(closes[0].await(2, TimeUnit.SECONDS));
            } else if (i == 1) {
                assertNull(results.poll(500, TimeUnit.MILLISECONDS));
                release.countDown();
            }
            assertTrue(i == 0 || results.take().isOK());
        }
        assertFalse(closes[2].await(500, TimeUnit.MILLISECONDS));
        assertEquals(1, closes[1].getCount());
    }
}
