package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.*;

import javax.servlet.ServletOutputStream;

import jeus.servlet.std31.WriteListener;

/** Stand-in for the container's output stream of a connection: not ready until a thread wrote. */
public class WebServerOutputStream extends ServletOutputStream {
    private final OutputStream out;
    private final ExecutorService writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private int pending;
    private boolean waiting;
    private volatile IOException failure;
    private WriteListener listener;

    public WebServerOutputStream(OutputStream out) { this.out = out; }
    /**
     * Unlike Servlet 3.1, registering a listener never triggers a first onWritePossible.
     */
    public void setWriteListener(WriteListener listener) { this.listener = listener; }

    public synchronized boolean isReady() {
        waiting = pending > 0;
        return !waiting;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        flush();
        byte[] data = Arrays.copyOfRange(b, off, off + len);
        pending++;
        writer.execute(() -> {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // A failed write is only stored here, for flush or the next write to throw, and
                // onError is never called, unlike Servlet 3.1.
                failure = e;
            }
            boolean resume;
            synchronized (this) {
                resume = --pending == 0 && waiting;
                waiting &= !resume;
            }
            if (resume) {
                listener.onWritePossible();
            }
        });
    }

    /** The writer thread flushes; this reports a write that failed. */
    @Override
    public void flush() throws IOException {
        if (failure != null) {
            throw failure;
        }
    }
}
