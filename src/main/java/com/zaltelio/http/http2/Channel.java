/*
 * Wraps a pair of byte streams for framed binary I/O: big-endian integers of a chosen byte width,
 * single bytes and raw arrays, plus two HPack objects, one per direction. Reads and writes take
 * separate reentrant locks, so one reader and one writer can work at once while the bytes of each
 * call stay together. A caller that needs several calls to be atomic can hold readLock or
 * writeLock around them. Every read method turns end of stream into an IOException.
 */
package com.zaltelio.http.http2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Channel implements Closeable {

    private final ReentrantLock readLock = new ReentrantLock();
    private final ReentrantLock writeLock = new ReentrantLock();

    public void readLock() {
        readLock.lock();
    }

    public void readUnlock() {
        readLock.unlock();
    }

    public void writeLock() {
        writeLock.lock();
    }

    public void writeUnlock() {
        writeLock.unlock();
    }

    /**
     * Keeps reading until len bytes arrive or the stream ends; a short stream yields a truncated
     * copy, so asking for 9 and getting 5 returns 5 bytes, while getting none throws.
     */
    public byte[] readNBytes(int len) throws IOException {
        if (len == 0) return new byte[0];
        readLock();
        try {
            final InputStream is = inputStream();
            final byte[] bytes = new byte[len];

            int have = 0;
            while (have < len) {
                int length = is.read(bytes, have, len - have);
                if (length == -1) break;
                have += length;
            }
            if (have == 0) throw new IOException("Stream closed");
            return have < len ? Arrays.copyOf(bytes, have) : bytes;
        } finally {
            readUnlock();
        }
    }

    /**
     * Big-endian: the first byte lands highest, so bytes 0x01 0x02 with len 2 give 258; a len of 0
     * reads nothing and returns 0.
     */
    public int readInt(int len) throws IOException {
        readLock();
        try {
            final InputStream is = inputStream();
            int value = 0;
            while (len-- > 0) {
                int i = is.read();
                if (i == -1)
                    throw new IOException("Stream closed");
                value |= i << (len * 8);
            }
            return value;
        } finally {
            readUnlock();
        }
    }

    /**
     * Same big-endian assembly into a long; casting before the shift keeps bytes past the fourth
     * from being lost to int shift wraparound.
     */
    public long readLong(int len) throws IOException {
        readLock();
        try {
            final InputStream is = inputStream();
            long value = 0L;
            while (len-- > 0) {
                int i = is.read();
                if (i == -1)
                    throw new IOException("Stream closed");
                value |= ((long) i) << (len * 8);
            }
            return value;
        } finally {
            readUnlock();
        }
    }

    public int read() throws IOException {
        readLock();
        try {
            final InputStream is = inputStream();
            int value = is.read();
            if (value == -1) throw new IOException("Stream closed");
            return value;
        } finally {
            readUnlock();
        }
    }

    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        // A len of zero or less returns 0 without locking or touching the stream.
        if (len <= 0) return 0;

        readLock();
        try {
            final InputStream is = inputStream();
            // Returns what a single read delivers, which may be fewer than len bytes.
            int length = is.read(bytes, off, len);
            if (length == -1) throw new IOException("Stream closed");
            return length;
        } finally {
            readUnlock();
        }
    }

    /**
     * Writes the low len bytes of value, most significant first, so 258 with len 3 goes out as 00
     * 01 02.
     */
    public void writeInt(int value, int len) throws IOException {
        writeLock();
        try {
            final OutputStream os = outputStream();
            while (len-- > 0) {
                os.write((value >>> (len * 8)) & 255);
            }
        } finally {
            writeUnlock();
        }
    }

    public void writeLong(long value, int len) throws IOException {
        writeLock();
        try {
            final OutputStream os = outputStream();
            while (len-- > 0) {
                os.write((int) ((value >>> (len * 8)) & 255));
            }
        } finally {
            writeUnlock();
        }
    }

    public void write(int b) throws IOException {
        writeLock();
        try {
            final OutputStream os = outputStream();
            os.write(b);
        } finally {
            writeUnlock();
        }
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        // A len of zero or less writes nothing and does not take the lock.
        if (len <= 0) return;

        writeLock();
        try {
            final OutputStream os = outputStream();
            os.write(bytes, off, len);
        } finally {
            writeUnlock();
        }
    }

    public void flush() throws IOException {
        writeLock();
        try {
            final OutputStream os = outputStream();
            os.flush();
        } finally {
            writeUnlock();
        }
    }

    @Override
    public abstract void close() throws IOException;

    public abstract HPack getEncodeHPack();

    public abstract HPack getDecodeHPack();

    public abstract InputStream inputStream();

    public abstract OutputStream outputStream();

    /**
     * Adapts existing streams; each wrapped channel gets its own new pair of HPack instances.
     */
    public static Channel wrap(InputStream inputStream, OutputStream outputStream) {
        return new Channel() {

            private final HPack encodeHPack = new HPack();
            private final HPack decodeHPack = new HPack();

            @Override
            public HPack getEncodeHPack() {
                return encodeHPack;
            }

            @Override
            public HPack getDecodeHPack() {
                return decodeHPack;
            }

            @Override
            public InputStream inputStream() {
                return inputStream;
            }

            @Override
            public OutputStream outputStream() {
                return outputStream;
            }

            @Override
            public void close() throws IOException {
                // The output is closed first, then the input when the try block ends; a null input
                // is skipped by try-with-resources, and the input still closes if closing the
                // output throws.
                try (InputStream is = inputStream) {
                    if (outputStream != null) outputStream.close();
                }
            }
        };
    }
}
