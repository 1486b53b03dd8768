package jeus.servlet.std31;

/** Stand-in for the web container's Servlet 3.1 write listener. */
public interface WriteListener {
    void onWritePossible();

    void onError(Throwable t);
}
