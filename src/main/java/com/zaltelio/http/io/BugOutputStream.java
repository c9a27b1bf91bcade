/*
 * Forwards writes to a socket's output stream, but refuses any write once the socket is closed or
 * its output is shut down. In that case it closes the socket and throws. close shuts both the
 * stream and the socket.
 */
package com.zaltelio.http.io;

import com.zaltelio.channel.WrapSocket;

import java.io.IOException;
import java.io.OutputStream;

public class BugOutputStream extends OutputStream {
    /**
     * The same exception instance is thrown every time, so its stack trace points to class
     * initialisation and not to the failed write.
     */
    private final static IOException error = new IOException("Socket has been closed");
    private final WrapSocket socket;
    private final OutputStream output;

    public BugOutputStream(WrapSocket socket) throws IOException {
        this.socket = socket;
        this.output = socket.getOutputStream();
    }

    @Override
    public void write(int b) throws IOException {
        // Closing the socket here makes sure a half-shut socket is fully released before the error
        // reaches the caller.
        if (socket.isClosed() || socket.isOutputShutdown()) {
            socket.close();
            throw error;
        }
        output.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (socket.isClosed() || socket.isOutputShutdown()) {
            socket.close();
            throw error;
        }
        output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (socket.isClosed() || socket.isOutputShutdown()) {
            socket.close();
            throw error;
        }
        output.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // flush does no state check and passes straight through to the socket stream.
        output.flush();
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first, then the socket, but only if it is still open.
        output.close();
        if (!socket.isClosed()) {
            socket.close();
        }
    }
}
