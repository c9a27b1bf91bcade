/*
 * A raw-deflate decompressing stream with a timer armed at construction. If no read happens before
 * the timer fires, it closes the underlying socket stream or stops the HTTP/2 stream. The first
 * read cancels the timer, and close also frees the native inflater.
 */
package com.zaltelio.http.io;

import com.zaltelio.http.http2.Http2Stream;
import com.zaltelio.utils.Timeout;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class BugInflaterInputStream extends InflaterInputStream {
    private Timeout timeout;
    private final InputStream input;

    public BugInflaterInputStream(InputStream input, int timeout) {
        // The default inflate buffer is 512 << 10 = 524288 bytes.
        this(input, 512 << 10, timeout);
    }

    public BugInflaterInputStream(InputStream input, int size, int timeout) {
        // Passing true makes the Inflater expect raw deflate data with no zlib header or checksum.
        super(input, new Inflater(true), size);
        this.input = input;
        onTimeout(timeout);
    }

    /**
     * When the timer fires, it closes a socket body stream or stops an HTTP/2 stream; any other
     * input type is left as is.
     */
    private void onTimeout(int timeout) {
        this.timeout = new Timeout(() -> {
            if (this.input instanceof BugInputStream input) {
                input.closed();
            } else if (this.input instanceof Http2Stream.Http2InputStream input) {
                input.stop();
            }
        }).start(timeout);
    }

    public void removeTask() {
        if (this.timeout != null) {
            this.timeout.cancel();
            this.timeout = null;
        }
    }

    @Override
    public int read() throws IOException {
        // Any read counts as activity and cancels the pending timeout.
        removeTask();
        return super.read();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        removeTask();
        return super.read(buf);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        removeTask();
        return super.read(buf, off, len);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // InflaterInputStream.close does not end an Inflater that was passed in from outside, so
        // it is ended here to free its native memory.
        inf.end();
    }
}
