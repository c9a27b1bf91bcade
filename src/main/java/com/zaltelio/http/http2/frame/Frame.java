/*
 * Reads and writes HTTP/2 frames over a Channel. The static read takes the 9-byte header, picks a
 * subclass by the type byte and has it parse its own payload through parser. write emits the
 * header from the fields the subclasses fill in. For a type without a case, the payload is skipped
 * before an Http2Exception is thrown, so the channel stays on the next frame.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.frame.execption.Http2Exception;

import java.io.IOException;

/**
 * The 9-byte frame header of RFC 7540 section 4.1:
 * +-----------------------------------------------+
 * |                 Length (24)                   |
 * +---------------+---------------+---------------+
 * |   Type (8)    |   Flags (8)   |
 * +-+-------------+---------------+-------------------------------+
 * |R|                 Stream Identifier (31)                      |
 * +=+=============================================================+
 * |                   Frame Payload (0...)                      ...
 * +---------------------------------------------------------------+
 */
public abstract class Frame {
    int length;
    final FrameType frameType;
    int flags;
    int streamId;

    Frame(FrameType frameType) {
        this(0, frameType, 0, 0);
    }

    Frame(int length, FrameType frameType, int flags, int streamId) {
        this.length = length;
        this.frameType = frameType;
        this.flags = flags;
        this.streamId = streamId;
    }

    /**
     * Called by read right after the header, with length, flags and streamId already set; reading
     * more or fewer bytes than length would misalign the next read.
     */
    abstract void parser(Channel reader) throws IOException;

    /**
     * Writes the frame header; subclasses write their payload after it and flush.
     */
    public void write(Channel writer) throws IOException {
        writer.writeInt(length, 3);
        writer.write(frameType.getCode());
        writer.write(flags);
        // Clears the reserved top bit so only the 31-bit id is sent; -1 goes out as 0x7fffffff.
        writer.writeInt(streamId & 0x7fffffff, 4);
    }

    /**
     * True only when every bit of flag is set: with flags 0x9, containsFlag(0x8) is true and
     * containsFlag(0xC) false.
     */
    public boolean containsFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Reads one frame. A frame of a type that has no class here is read past and reported.
     */
    public static Frame read(Channel reader) throws IOException {
        int length = reader.readInt(3);
        int type = reader.read();
        int flags = reader.read();
        // The reserved bit is dropped, so the id is never negative.
        int streamId = reader.readInt(4) & 0x7fffffff;
        Frame frame = switch (type) {
            case 0x3 -> new ResetStream(length, FrameType.RST_STREAM, flags, streamId);
            case 0x4 -> new SettingsFrame(length, FrameType.SETTINGS, flags, streamId);
            case 0x5 -> new PushPromiseFrame(length, FrameType.PUSH_PROMISE, flags, streamId);
            case 0x8 -> new WindowUpdateFrame(length, FrameType.WINDOW_UPDATE, flags, streamId);
            default -> {
                // The payload is consumed before the throw, so a caller that catches the exception
                // can read the next frame.
                reader.readNBytes(length);
                throw new Http2Exception("Unsupported frame type: " + type);
            }
        };
        frame.parser(reader);
        return frame;
    }
}
