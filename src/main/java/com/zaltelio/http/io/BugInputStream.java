/*
 * Reads one HTTP/1.x response body straight from a socket in one of three modes: a fixed byte
 * count, chunked transfer, or until the peer closes. In length mode it stops after length bytes.
 * In chunked mode it reads each hex size line and then that many bytes, skipping the CRLF after
 * each chunk. At the end of the body, the socket is closed if close is set and otherwise handed
 * back to the client for reuse. A timer started in the constructor closes the socket unless a read
 * happens first.
 */
package com.zaltelio.http.io;

import com.zaltelio.channel.WrapSocket;
import com.zaltelio.http.Client;
import com.zaltelio.utils.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BugInputStream extends InputStream {
    private final Client client;
    private final WrapSocket socket;
    private final InputStream input;
    /**
     * In length mode these are the body size and the bytes read so far. In chunked mode they are
     * the current chunk's size and the bytes read of that chunk.
     */
    private long length, read_length = 0;
    /**
     * 是否有内容长度
     */
    private final boolean haveLength;
    /**
     * 是否有分块
     */
    private final boolean haveChunked;
    /**
     * 是否关闭流
     */
    private final boolean close;
    /**
     * 流是否结束
     */
    private boolean isEnd = false;

    private Timeout timeout;

    public BugInputStream(Client client,
                          WrapSocket socket,
                          long length,
                          boolean haveLength,
                          boolean haveChunked,
                          boolean close,
                          int timeOut) throws IOException {
        this.client = client;
        this.socket = socket;
        this.input = socket.getInputStream();
        this.length = length;
        this.haveLength = haveLength;
        this.haveChunked = haveChunked;
        this.close = close;
        // If the timer fires before the first read, it closes the socket, and any error from
        // closing is dropped.
        this.timeout = new Timeout(() -> {
            try {
                this.closed();
            } catch (Throwable e) {

            }
        }).start(timeOut);
    }

    public void removeTask() {
        if (timeout == null) return;
        timeout.cancel();
        timeout = null;
    }

    @Override
    public int read() throws IOException {
        byte[] bytes = new byte[1];
        int len = read(bytes, 0, 1);
        // A -1 marks the end of the body, so a later close will not treat the stream as cut short.
        if (len == -1) {
            this.isEnd = true;
            return -1;
        }
        return bytes[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        removeTask();
        // A closed socket counts as a normal end only if the body already ended; before that it is
        // an error.
        if (socket.isClosed() || socket.isInputShutdown()) {
            if (!isEnd) {
                throw new IOException("Stream closed");
            }
            return -1;
        }
        if (haveLength) {
            // The body is complete. Depending on close, the socket is either closed or returned to
            // the client for another request, and -1 is reported.
            if (read_length >= length) {
                this.isEnd = true;
                if (close) {
                    close();
                } else {
                    client.addSocket(socket);
                }
                return -1;
            }
            long unread = length - read_length;
            // Never reads past the body. For example, with length 100, read_length 90 and len 50,
            // only 10 bytes are requested.
            int readLen = len > unread ? (int) unread : len;
            int l = input.read(b, off, readLen);
            read_length += l;
            return l;
        }
        if (!haveChunked) {
            // Without a length or chunking, the body runs until the peer closes the connection.
            return input.read(b, off, len);
        }

        // The current chunk is used up, so the next size line is read. Empty lines are skipped.
        if ((length - read_length) <= 0) {
            // 获取长度
            String s;
            do {
                try {
                    s = readLine();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                if (s.isEmpty()) {
                    continue;
                }
                break;
            } while (true);

            // The size is hexadecimal, so "1a" gives 26 bytes. A size of 0 marks the last chunk.
            length = Long.parseLong(s, 16);
            if (length <= 0) {
                this.isEnd = true;
                if (close) {
                    close();
                } else {
                    client.addSocket(socket);
                }
                return -1;
            }
            read_length = 0;
        }
        long unread = length - read_length;
        int readLen = len > unread ? (int) unread : len;
        int l = input.read(b, off, readLen);
        read_length += l;
        // Once a chunk is fully read, the 2-byte CRLF that ends it is skipped. For
        // "5\r\nhello\r\n", reading hello leaves read_length at 5, and the \r\n is dropped.
        if (this.read_length >= length) {
            // 跳过分块结尾的 CRLF
            input.skip(2);
        }
        return l;
    }

    @Override
    public int available() {
        // Reports the bytes left in the body or the current chunk, not the bytes already buffered.
        return (int) (length - read_length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Inside a body or chunk, a skip is capped at what remains and counted. Otherwise it goes
        // straight to the socket.
        if ((length - read_length) > 0) {
            long skipped = input.skip(Math.min(n, length - read_length));
            read_length += skipped;
            return skipped;
        }
        return input.skip(n);
    }

    @Override
    public boolean markSupported() {
        return input.markSupported();
    }

    @Override
    public void mark(int readlimit) {
        input.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        input.reset();
    }

    @Override
    public void close() throws IOException {
        // A body that ended on a reusable socket has already been handed back to the client, so
        // the socket is left open. Otherwise it is closed.
        if (close || !isEnd) {
            closed();
        }
    }

    public void closed() throws IOException {
        if (socket == null) return;
        if (socket.isClosed()) return;
        socket.close();
    }

    /**
     * Reads bytes up to and including '\n', decodes them with the platform charset and trims the
     * line. If the input ends first, the socket is closed and whatever was read is returned.
     */
    private String readLine() throws Throwable {
        if (socket == null) return "";
        InputStream input = socket.getInputStream();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            int value;
            while ((value = input.read()) != -1) {
                output.write(value);
                if (value == '\n') {
                    output.close();
                    break;
                }
            }
            if (value == -1) {
                socket.close();
            }
            return output.toString().trim();
        }
    }
}
