/*
 * Keeps the target, headers and peer address of the upgrade request and parses the query into a
 * parameter map once, at construction. It carries no authentication or HTTP session: the principal
 * and session are null and isUserInRole is false.
 */
package jeus.websocket.server;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.*;

import javax.websocket.server.HandshakeRequest;

/** The HTTP upgrade request that opened a connection. */
public class WebSocketHandShakeRequestImpl implements HandshakeRequest {
    private final URI requestURI;
    private final Map<String, List<String>> headers;
    private final Map<String, List<String>> parameters = new HashMap<>();
    private final InetSocketAddress peer;

    public WebSocketHandShakeRequestImpl(URI requestURI, Map<String, List<String>> headers, InetSocketAddress peer) {
        this.requestURI = requestURI;
        this.headers = headers;
        this.peer = peer;
        // Splits the raw query on '&' and URL-decodes each name and value as UTF-8: "x=%20" gives
        // x → [" "], a name without '=' gets "", and repeated names gather in order.
        for (String parameter : requestURI.getRawQuery() == null ? new String[0] : requestURI.getRawQuery().split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.computeIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
        }
    }

    public InetSocketAddress getPeerInfo() { return peer; }
    public Map<String, List<String>> getHeaders() { return headers; }
    public Principal getUserPrincipal() { return null; }
    public URI getRequestURI() { return requestURI; }
    public boolean isUserInRole(String role) { return false; }
    public Object getHttpSession() { return null; }
    public Map<String, List<String>> getParameterMap() { return parameters; }
    /**
     * Returned raw, so "room=2&x=%20" keeps its escapes.
     */
    public String getQueryString() { return requestURI.getRawQuery(); }
}
