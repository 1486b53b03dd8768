package jeus.servlet.std31;

import java.io.IOException;

/** Stand-in for the web container's Servlet 3.1 read listener. */
public interface ReadListener {
    void onDataAvailable();

    void onAllDataRead() throws IOException;

    void onError(Throwable t);
}
