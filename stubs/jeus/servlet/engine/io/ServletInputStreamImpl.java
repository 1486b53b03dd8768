package jeus.servlet.engine.io;

import java.io.*;

import javax.servlet.ServletInputStream;

import jeus.servlet.std31.ReadListener;

/** Stand-in for the container's input stream of a connection: a thread calls the read listener. */
public class ServletInputStreamImpl extends ServletInputStream {
    private final BufferedInputStream in;
    private volatile boolean closed;

    public ServletInputStreamImpl(InputStream in) { this.in = new BufferedInputStream(in); }

    public boolean isReady() {
        try {
            return in.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public int read() throws IOException { return in.read(); }
    public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }

    @Override
    public void close() throws IOException {
        closed = true;
        in.close();
    }

    public void setReadListener(ReadListener listener) {
        new Thread(() -> {
            try {
                while (!closed) {
                    in.mark(1);
                    if (in.read() < 0) {
                        listener.onAllDataRead();
                        return;
                    }
                    in.reset();
                    // Called on every pass while data remains, whereas Servlet 3.1 calls
                    // onDataAvailable again only after isReady has returned false.
                    listener.onDataAvailable();
                }
            } catch (IOException e) {
                if (!closed) {
                    listener.onError(e);
                }
            }
        }).start();
    }
}
