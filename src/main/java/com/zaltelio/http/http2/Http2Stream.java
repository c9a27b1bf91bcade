package com.zaltelio.http.http2;

import com.zaltelio.http.http2.frame.ResetStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An HTTP/2 stream: its id on a channel, and its response body.
 */
public class Http2Stream {

    private final Channel channel;
    private final int streamId;
    private final Http2InputStream inputStream = new Http2InputStream();

    public Http2Stream(Channel channel, int streamId) {
        this.channel = channel;
        this.streamId = streamId;
    }

    public Http2InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The response body: the bytes of the stream's DATA frames, in the order they are handed to it.
     */
    public class Http2InputStream extends InputStream {

        // An empty array marks the end of the body.
        private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int position = 0;
        private boolean end = false;

        public void data(byte[] bytes, boolean endStream) {
            if (bytes.length > 0) frames.add(bytes);
            if (endStream) frames.add(new byte[0]);
        }

        @Override
        public int read() throws IOException {
            byte[] bytes = new byte[1];
            return read(bytes, 0, 1) == -1 ? -1 : bytes[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (position == current.length) {
                if (end) return -1;
                try {
                    current = frames.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                position = 0;
                end = current.length == 0;
            }
            int n = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, n);
            position += n;
            return n;
        }

        /**
         * Cancels the stream: sends RST_STREAM CANCEL for it and ends the body.
         */
        public void stop() throws IOException {
            ResetStream.send(channel, streamId, ErrorCode.CANCEL);
            data(new byte[0], true);
        }
    }
}
