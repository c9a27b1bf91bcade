/*
 * Streams a request body from an InputStream, as raw bytes when a length is given or in chunked
 * transfer framing when the length is -1.
 */
package com.zaltelio.http.entity;

import com.zaltelio.http.method.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class InputStreamEntity extends Entity {

    private final InputStream is;
    private final long length;

    public InputStreamEntity(InputStream is) throws IOException {
        this(is, -1);
    }

    public InputStreamEntity(InputStream is, long length) {
        this.is = is;
        this.length = length;
    }

    @Override
    public void init(HttpMethod method) {
        if (!method.containsHeader("Content-Type"))
            method.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        // unknown length: write chunked transfer encoding
        boolean chunked = length == -1;
        byte[] buf = new byte[getMethod().getClient().getBufferSize()];
        int len;
        // Each read becomes one chunk: its size in hex, CRLF, the bytes, CRLF; a 4096-byte read is
        // prefixed "1000\r\n". The stream is read to its end but not closed here.
        while ((len = is.read(buf)) != -1) {
            if (chunked)
                os.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(buf, 0, len);
            if (chunked) os.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // A zero-size last chunk with an empty trailer ends the chunked body.
        if (chunked) os.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public long getLength() {
        return length;
    }
}
