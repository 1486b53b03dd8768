package jeus.servlet.std31.http;

/** Stand-in for the web container's Servlet 3.1 upgrade handler. */
public interface HttpUpgradeHandler {
    void init(WebConnection connection);

    void destroy();
}
