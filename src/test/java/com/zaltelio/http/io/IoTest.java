/*
 * Tests the response and request streams against real loopback sockets. connect opens a one-shot
 * server, records both socket ends so they can be closed after each test, writes the response from
 * the server end and returns the client end wrapped. The Client subclass records each socket
 * handed to addSocket, so tests can see which connections were kept. Timeout cases use await,
 * because the closing or cancelling happens after a delay and not during the call.
 */
package com.zaltelio.http.io;

import com.zaltelio.channel.WrapSocket;
import com.zaltelio.http.Client;
import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.ErrorCode;
import com.zaltelio.http.http2.Http2Stream;
import com.zaltelio.http.http2.frame.Frame;
import com.zaltelio.http.http2.frame.ResetStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class IoTest {

    private final List<Socket> sockets = new ArrayList<>();
    /**
     * Sockets passed to addSocket, in order.
     */
    private final List<WrapSocket> pooled = new ArrayList<>();
    private final Client client = new Client() {
        @Override
        public void addSocket(WrapSocket socket) {
            pooled.add(socket);
            super.addSocket(socket);
        }
    };

    @AfterEach
    void closeSockets() throws IOException {
        // Closes both ends that connect recorded, including any a test left open.
        for (Socket socket : sockets) socket.close();
    }

    /**
     * Connects over loopback; the server end sends the bytes (and closes its output when asked),
     * and the client end comes back wrapped.
     */
    private WrapSocket connect(byte[] response, boolean shutdown) throws IOException {
        // Port 0 takes a free port. try-with-resources closes the listener once the connection is
        // accepted; the two connected sockets stay open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
            // The Socket constructor has already connected through the backlog, so accept returns
            // without a second thread.
            Socket peer = server.accept();
            sockets.add(socket);
            // Client end at even indexes, server end right after it; sockets.get(1) is the first
            // server end.
            sockets.add(peer);
            peer.getOutputStream().write(response);
            // Shutting down output gives the client end of stream after the bytes.
            if (shutdown) peer.shutdownOutput();
            return new WrapSocket(socket);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream os = new GZIPOutputStream(gzip)) {
            os.write(bytes);
        }
        return gzip.toByteArray();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 2 seconds. The final assert checks once more, so a condition
        // met at the deadline passes and one never met fails.
        long deadline = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void responseBodiesAreReadWhole() throws IOException {
        WrapSocket keepAlive = connect(bytes("hello world"), false);
        // Length 11 matches "hello world". After the whole body is read and closed, the socket
        // stays open and is pooled exactly once.
        InputStream body = new BugInputStream(client, keepAlive, 11, true, false, false, 2000);
        assertEquals("hello world", new String(body.readAllBytes(), StandardCharsets.US_ASCII));
        body.close();
        assertFalse(keepAlive.isClosed());
        assertEquals(List.of(keepAlive), pooled);

        WrapSocket chunked = connect(bytes("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"), false);
        // Chunks of 5 and 6 bytes, then the zero-size chunk; with these arguments the socket is
        // closed after the body instead of pooled.
        body = new BugInputStream(client, chunked, 0, false, true, true, 2000);
        assertEquals("hello world", new String(body.readAllBytes(), StandardCharsets.US_ASCII));
        assertTrue(chunked.isClosed());

        // The body runs until the peer's shutdownOutput; pooled still has one entry, so this
        // socket is not kept either.
        WrapSocket untilClose = connect(bytes("to the end"), true);
        body = new BugInputStream(client, untilClose, 0, false, false, true, 2000);
        assertEquals("to the end", new String(body.readAllBytes(), StandardCharsets.US_ASCII));
        assertEquals(1, pooled.size());
    }

    @Test
    void responseTimeoutClosesSocket() throws Exception {
        WrapSocket socket = connect(bytes("late"), false);
        // Length 4 matches "late", but nothing is read. After 50 ms the socket is closed, and a
        // later read fails with "Stream closed".
        InputStream body = new BugInputStream(client, socket, 4, true, false, false, 50);
        await(socket::isClosed);
        assertEquals("Stream closed", assertThrows(IOException.class, body::read).getMessage());
    }

    @Test
    void compressedBodiesAreInflated() throws IOException {
        byte[] text = bytes("compressed text, compressed text, compressed text");
        byte[] gzip = gzip(text);
        WrapSocket socket = connect(gzip, false);
        // The length given is the compressed size, not the text size.
        InputStream body = new BugInputStream(client, socket, gzip.length, true, false, false, 2000);
        assertArrayEquals(text, new BugGZIPInputStream(body, 2000).readAllBytes());

        ByteArrayOutputStream deflate = new ByteArrayOutputStream();
        // nowrap true writes raw deflate data with no zlib header or trailer.
        try (DeflaterOutputStream os = new DeflaterOutputStream(deflate, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            os.write(text);
        }
        socket = connect(deflate.toByteArray(), false);
        body = new BugInputStream(client, socket, deflate.size(), true, false, false, 2000);
        assertArrayEquals(text, new BugInflaterInputStream(body, 2000).readAllBytes());
    }

    @Test
    void compressedBodyTimeoutClosesOrStopsWhatIsUnder() throws Exception {
        byte[] gzip = gzip(bytes("never read"));
        WrapSocket socket = connect(gzip, false);
        // Never read. After 50 ms the gzip stream's timeout closes the socket beneath it.
        new BugGZIPInputStream(new BugInputStream(client, socket, gzip.length, true, false, false, 2000), 50);
        await(socket::isClosed);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // HTTP/2 stream 3 on a write-only channel.
        Http2Stream stream = new Http2Stream(Channel.wrap(null, wire), 3);
        new BugInflaterInputStream(stream.getInputStream(), 50);
        // 13 bytes are one RST_STREAM: a 9-byte header plus a 4-byte error code, written when the
        // timeout stops the body.
        await(() -> wire.size() == 13);
        ResetStream reset = (ResetStream) Frame.read(Channel.wrap(new ByteArrayInputStream(wire.toByteArray()), null));
        assertEquals(ErrorCode.CANCEL, reset.getErrorCode());
        assertTrue(reset.toString().contains("streamId=3"));
        // stop also ends the body, so read returns -1 at once instead of blocking on the empty
        // queue.
        assertEquals(-1, stream.getInputStream().read());
    }

    @Test
    void requestOutputReachesPeerUntilClosed() throws IOException {
        WrapSocket socket = connect(new byte[0], false);
        BugOutputStream os = new BugOutputStream(socket);
        os.write(bytes("ping"));
        os.flush();
        // Reading the 4 bytes at the server end shows that flush delivered them.
        assertEquals("ping", new String(sockets.get(1).getInputStream().readNBytes(4), StandardCharsets.US_ASCII));

        socket.close();
        // Once the wrapped socket is closed, a write throws IOException with message "Socket has
        // been closed".
        assertEquals("Socket has been closed", assertThrows(IOException.class, () -> os.write(1)).getMessage());
    }
}
