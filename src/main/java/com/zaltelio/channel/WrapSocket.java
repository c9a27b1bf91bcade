/*
 * Passes stream access, closed and shutdown checks, and close straight through to one connected
 * Socket, which the response and request streams use. IoTest wraps the client end of loopback
 * connections with it.
 */
package com.zaltelio.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Wraps a connected socket for the response and request streams.
 */
public class WrapSocket {

    private final Socket socket;

    public WrapSocket(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    /**
     * Closing the socket also closes the streams taken from it.
     */
    public void close() throws IOException {
        socket.close();
    }
}
