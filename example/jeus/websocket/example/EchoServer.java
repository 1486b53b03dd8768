/*
 * Runs a bare HTTP/1.1 upgrade over plain sockets and hands each upgraded connection to the
 * WebSocket upgrade handler, with an endpoint that echoes what it receives. main accepts loopback
 * connections and runs upgrade on a thread per connection, and all of them share one container.
 * upgrade parses the request line and headers, answers 400 when the key header is missing and 101
 * with the derived accept value otherwise, then gives the same buffered streams to the handler
 * through preInit and then init. The test class uses upgrade as its server side.
 */
package jeus.websocket.example;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import javax.websocket.*;
import javax.websocket.server.ServerEndpointConfig;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.std31.http.WebConnection;
import jeus.websocket.server.*;

/** The container's part: answers HTTP upgrades on localhost and opens an echo endpoint on each. */
public class EchoServer {
    /**
     * Echoes each text message with a blocking send and each binary message with an asynchronous
     * send, both through the session that delivered it.
     */
    public static class Echo extends Endpoint {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, text -> {
                try {
                    session.getBasicRemote().sendText(text);
                } catch (IOException e) {
                    // A handler lambda cannot throw the checked IOException, so it is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            });
            // The returned Future is not awaited, so the handler returns before the echo is
            // written.
            session.addMessageHandler(ByteBuffer.class, data -> session.getAsyncRemote().sendBinary(data));
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] must hold the port, and 0 picks a free one; binding to the loopback address
        // accepts only local clients.
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        WebSocketServerContainer container = new WebSocketServerContainer();
        while (true) {
            Socket socket = server.accept();
            // The handshake runs on its own thread so that a slow client does not hold up accept.
            new Thread(() -> {
                try {
                    upgrade(socket, new Echo(), container);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Returns the initialized handler, or null after it answers 400 and closes the socket.
     */
    public static WebSocketHttpUpgradeHandler upgrade(Socket socket, Endpoint endpoint, WebSocketServerContainer container)
            throws Exception {
        // Read line by line from the buffered stream that then reads the frames
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        // The target is the second space-separated token of the request line, with any query, e.g.
        // "/chat?room=1".
        String target = in.readLine().split(" ")[1];
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            // The limit of 2 keeps later colons in the value: "Host: localhost:8080" gives
            // "localhost:8080". The map ignores case, and repeated names gather in one list.
            String[] header = line.split(":", 2);
            headers.computeIfAbsent(header[0].trim(), name -> new ArrayList<>()).add(header[1].trim());
        }
        List<String> key = headers.get("Sec-WebSocket-Key");
        if (key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.close();
            return null;
        }
        // The accept value is the Base64 form of the SHA-1 of the first key value joined to the
        // fixed GUID of RFC 6455.
        byte[] accept = MessageDigest.getInstance("SHA-1")
                .digest((key.get(0) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // Wrapping the buffered stream rather than the socket's own stream keeps the frame bytes
        // it already read past the headers.
        ServletInputStreamImpl input = new ServletInputStreamImpl(in);
        WebServerOutputStream output = new WebServerOutputStream(out);
        WebSocketHttpUpgradeHandler handler = new WebSocketHttpUpgradeHandler();
        // preInit must come before init, and the test expects init alone to throw
        // IllegalStateException; URI.create rejects a malformed target with
        // IllegalArgumentException.
        handler.preInit(endpoint, ServerEndpointConfig.Builder.create(endpoint.getClass(), target)
                        .configurator(new ServerEndpointConfig.Configurator()).build(), container,
                new WebSocketHandShakeRequestImpl(URI.create(target), headers, (InetSocketAddress) socket.getRemoteSocketAddress()),
                null, Collections.emptyMap(), false);
        handler.init(new WebConnection() {
            public ServletInputStreamImpl getInputStream() { return input; }
            public WebServerOutputStream getOutputStream() { return output; }
            public void close() throws IOException { input.close(); }
        });
        return handler;
    }
}
