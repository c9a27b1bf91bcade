/*
 * Tests the HTTP/2 channel and frame code. Bytes go into a buffer through a write-only channel and
 * are parsed back by a read-only channel over a copy of that buffer. Bytes come either from the
 * frame classes or from hand-made arrays, which pin exact wire layouts. The tests cover SETTINGS
 * payloads, WINDOW_UPDATE encoding, RST_STREAM codes, skipping unsupported types, and padded
 * PUSH_PROMISE parsing with HPACK-encoded headers.
 */
package com.zaltelio.http.http2.frame;

import com.twitter.hpack.Encoder;
import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.ErrorCode;
import com.zaltelio.http.http2.frame.execption.FrameSizeError;
import com.zaltelio.http.http2.frame.execption.Http2Exception;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class FrameTest {

    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final Channel writer = Channel.wrap(null, wire);

    /**
     * toByteArray copies the buffer at call time, so call this after all writes; later bytes are
     * not seen.
     */
    private Channel reader() {
        return Channel.wrap(new ByteArrayInputStream(wire.toByteArray()), null);
    }

    @Test
    void channelReadsBackWhatItWrites() throws IOException {
        writer.writeInt(0x123456, 3);
        writer.writeLong(0x0102030405060708L, 8);
        writer.write(0xff);
        writer.write(new byte[]{7, 8});
        Channel reader = reader();
        assertEquals(0x123456, reader.readInt(3));
        assertEquals(0x0102030405060708L, reader.readLong(8));
        assertEquals(0xff, reader.read());
        // Five bytes are asked for with only two left, and just those two come back: readNBytes
        // returns short at end of input.
        assertArrayEquals(new byte[]{7, 8}, reader.readNBytes(5));
        // A single read at end of input throws IOException with message "Stream closed" instead of
        // returning -1.
        assertEquals("Stream closed", assertThrows(IOException.class, reader::read).getMessage());
    }

    @Test
    void settingsRoundTripAndAck() throws IOException {
        SettingsFrame settings = new SettingsFrame();
        settings.put(SettingsFrame.Type.SETTINGS_ENABLE_PUSH, 0);
        settings.put(SettingsFrame.Type.SETTINGS_MAX_FRAME_SIZE, 32768);
        settings.write(writer);
        SettingsFrame.sendACK(writer, 0);

        Channel reader = reader();
        SettingsFrame read = (SettingsFrame) Frame.read(reader);
        // Two settings at 6 bytes each (2-byte id, 4-byte value) make 12.
        assertEquals(12, read.length);
        assertFalse(read.isSETTINGS_ENABLE_PUSH());
        assertEquals(32768, read.getSETTINGS_MAX_FRAME_SIZE());
        assertEquals(32768, read.get(SettingsFrame.Type.SETTINGS_MAX_FRAME_SIZE));
        assertFalse(read.has(SettingsFrame.Type.SETTINGS_HEADER_TABLE_SIZE));

        Frame ack = Frame.read(reader);
        // The ACK is a SETTINGS frame with flag 0x1 and an empty payload.
        assertTrue(ack instanceof SettingsFrame && ack.containsFlag(1) && ack.length == 0);
    }

    @Test
    void settingsLengthMustBeMultipleOfSix() {
        // Header: length 5, type 4 (SETTINGS), no flags, stream 0. A length of 5 is not a multiple
        // of 6, so read raises FrameSizeError.
        wire.writeBytes(new byte[]{0, 0, 5, 4, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0});
        assertThrows(FrameSizeError.class, () -> Frame.read(reader()));
    }

    @Test
    void windowUpdateRoundTrip() throws IOException {
        WindowUpdateFrame frame = new WindowUpdateFrame();
        frame.setStreamId(5);
        frame.setWindowSizeIncrement(1000);
        frame.write(writer);
        // Length 4, type 8, flags 0, stream 5, then 1000 = 0x000003e8 as four bytes.
        assertArrayEquals(new byte[]{0, 0, 4, 8, 0, 0, 0, 0, 5, 0, 0, 3, (byte) 0xe8}, wire.toByteArray());

        WindowUpdateFrame read = (WindowUpdateFrame) Frame.read(reader());
        assertEquals(5, read.streamId);
        assertEquals(1000, read.getWindowSizeIncrement());
    }

    @Test
    void resetStreamSentAndRead() throws IOException {
        // REFUSED_STREAM is code 0x7, sent on stream 7.
        ResetStream.send(writer, 7, ErrorCode.REFUSED_STREAM);
        // an error code outside section 7, on stream 9
        wire.writeBytes(new byte[]{0, 0, 4, 3, 0, 0, 0, 0, 9, 0, 0, 0, 0x42});

        Channel reader = reader();
        ResetStream read = (ResetStream) Frame.read(reader);
        assertEquals(7, read.streamId);
        assertEquals(ErrorCode.REFUSED_STREAM, read.getErrorCode());
        // The hand-written frame carries 0x42, which ErrorCode.valueOf turns into INTERNAL_ERROR.
        assertEquals(ErrorCode.INTERNAL_ERROR, ((ResetStream) Frame.read(reader)).getErrorCode());
    }

    @Test
    void unknownFrameTypeIsReadPast() throws IOException {
        // a PING frame, then a WINDOW_UPDATE
        wire.writeBytes(new byte[]{0, 0, 8, 6, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        new WindowUpdateFrame().write(writer);
        Channel reader = reader();
        // Type 6 has no case in Frame.read, so the read throws after skipping the 8-byte payload,
        // leaving the reader on the WINDOW_UPDATE header.
        assertThrows(Http2Exception.class, () -> Frame.read(reader));
        assertTrue(Frame.read(reader) instanceof WindowUpdateFrame);
    }

    @Test
    void paddedPushPromiseIsRead() throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        Encoder encoder = new Encoder(4096);
        encoder.encodeHeader(block, bytes(":method"), bytes("GET"), false);
        encoder.encodeHeader(block, bytes(":path"), bytes("/style.css"), false);
        int padding = 3;
        // Pad length byte (1) plus promised id (4) plus header block plus 3 padding bytes:
        // block.size() + 8.
        writer.writeInt(1 + 4 + block.size() + padding, 3);
        writer.write(0x5);
        // PADDED (0x8) and END_HEADERS (0x4).
        writer.write(0x8 | 0x4);
        writer.writeInt(1, 4);
        writer.write(padding);
        // The promised stream is 2; the frame itself is on stream 1.
        writer.writeInt(2, 4);
        writer.write(block.toByteArray());
        writer.write(new byte[padding]);
        // The trailing frame shows the parser consumed the padding and left the reader on the next
        // header.
        new WindowUpdateFrame().write(writer);

        Channel reader = reader();
        PushPromiseFrame read = (PushPromiseFrame) Frame.read(reader);
        assertEquals(2, read.promisedStreamId);
        // Headers come back in the order they were encoded.
        assertEquals("[:method: GET, :path: /style.css]", read.headers.toString());
        assertTrue(Frame.read(reader) instanceof WindowUpdateFrame);
    }

    @Test
    void pushPromisePaddingMustFitTheFrame() {
        // Length 5, type 5, PADDED, stream 1, pad length 5. The 1-byte pad length and 4-byte
        // promised id already fill the 5 bytes, so 10 > 5 gives FrameSizeError.
        wire.writeBytes(new byte[]{0, 0, 5, 5, 8, 0, 0, 0, 1, 5, 0, 0, 0, 2});
        assertThrows(FrameSizeError.class, () -> Frame.read(reader()));
    }

    /**
     * ASCII bytes for the HPACK encoder's names and values.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
