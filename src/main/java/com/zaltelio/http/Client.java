package com.zaltelio.http;

import com.zaltelio.channel.WrapSocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Client {

    private int bufferSize = 8192;

    /**
     * Idle keep-alive sockets, kept for reuse. A set, so a socket is kept once.
     */
    private final Set<WrapSocket> sockets = ConcurrentHashMap.newKeySet();

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void addSocket(WrapSocket socket) {
        sockets.add(socket);
    }
}
