package jeus.servlet.std31.http;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

/** Stand-in for the web container's upgraded connection. */
public interface WebConnection {
    ServletInputStream getInputStream() throws IOException;

    ServletOutputStream getOutputStream() throws IOException;

    void close() throws Exception;
}
