/*
 * Reads and writes SETTINGS frames, whose payload is a run of 6-byte pairs: a 2-byte identifier
 * followed by a 4-byte value. parser stores each known pair in the values map and also copies it
 * into the matching typed field. Fields for settings that were not received keep their defaults.
 * write serialises only the values map, so settings must be added with put before sending. sendACK
 * sends an empty frame that carries the ACK flag.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.frame.execption.FrameSizeError;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 *<font face = "黑体" color = "red"> SETTINGS( Type = 0X04) 帧用于通知对端在配置参数。参数由一系列值为（标识位，值）对组成。
 *
 * 此帧标识定义如下：
 * +-------------------------------+
 * |    Setting Identifier (16)    |
 * +-------------------------------+-------------------------------+
 * |                        Value (32)                             |
 * +---------------------------------------------------------------+
 *
 * 每个参数都是由两个无符号整数组成：一个16位的参数标识和一个32位无符号的参数值
 * </font>
 */
public class SettingsFrame extends Frame {
    /**
     * 用于解码首部块的头压缩表的最大大小，以字节为单位。初始值为4096字节。
     */
    int SETTINGS_HEADER_TABLE_SIZE = 4096;
    /**
     * 设置为0时，一个端点不会向对端发送服务器推送响应。
     */
    boolean SETTINGS_ENABLE_PUSH = true;
    /**
     * 表示最大发送者的并发流数量。初始值为100。
     */
    int SETTINGS_MAX_CONCURRENT_STREAMS = 100;
    /**
     * 指示发送者作为流层间连接上的流的初始窗口大小（以字节为单位）。初始值为2^16-1（65，535）字节
     */
    int SETTINGS_INITIAL_WINDOW_SIZE = 65535;
    /**
     * 指示发送者最大帧荷（以字节为单位）。初始值为2^14（16，384）字节
     */
    int SETTINGS_MAX_FRAME_SIZE = 16384;
    /**
     * 默认值无限制
     */
    int SETTINGS_MAX_HEADER_LIST_SIZE = -1;

    /**
     * Holds only the settings that were parsed or put. Its size sets the outgoing length, and
     * because it is an EnumMap, its entries are written in declaration order.
     */
    private final EnumMap<Type, Integer> values = new EnumMap<Type, Integer>(Type.class);

    public SettingsFrame() {
        super(FrameType.SETTINGS);
    }

    SettingsFrame(int length, FrameType frameType, int flags, int streamId) {
        super(length, frameType, flags, streamId);
        // Each setting takes exactly 6 bytes, so a length of 12 means two settings, while a length
        // of 7 is rejected before any byte is read.
        if (length % 6 != 0) {
            throw new FrameSizeError("size length error:" + length);
        }
    }

    public int getSETTINGS_HEADER_TABLE_SIZE() {
        return SETTINGS_HEADER_TABLE_SIZE;
    }

    public boolean isSETTINGS_ENABLE_PUSH() {
        return SETTINGS_ENABLE_PUSH;
    }

    public int getSETTINGS_MAX_CONCURRENT_STREAMS() {
        return SETTINGS_MAX_CONCURRENT_STREAMS;
    }

    public int getSETTINGS_INITIAL_WINDOW_SIZE() {
        return SETTINGS_INITIAL_WINDOW_SIZE;
    }

    public int getSETTINGS_MAX_FRAME_SIZE() {
        return SETTINGS_MAX_FRAME_SIZE;
    }

    public int getSETTINGS_MAX_HEADER_LIST_SIZE() {
        return SETTINGS_MAX_HEADER_LIST_SIZE;
    }

    public boolean has(Type type) {
        if (type == null) return false;
        return this.values.containsKey(type);
    }

    /**
     * Returns -1 for an absent setting, which a caller cannot tell apart from a stored value of
     * -1.
     */
    public int get(Type type) {
        if (has(type)) {
            return this.values.get(type);
        }
        return -1;
    }

    public void put(Type type, int value) {
        this.values.put(type, value);
    }

    @Override
    void parser(Channel reader) throws IOException {
        // Identifiers map to enum positions, so the order of the Type constants must follow the
        // wire identifiers 1 to 6.
        Type[] types = Type.values();
        for (int t = 0; t < length; t += 6) {
            int identifier = reader.readInt(2);
            // 标识从1开始，对应枚举下标从0开始
            identifier--;
            int val = reader.readInt(4);
            // An identifier outside 1 to 6 is ignored, but its 6 bytes have already been read, so
            // the pairs after it stay aligned. For example, identifier 4 becomes index 3, which is
            // SETTINGS_INITIAL_WINDOW_SIZE.
            if (identifier >= 0 && identifier < types.length) {
                Type type = types[identifier];
                put(type, val);
                switch (type) {
                    case SETTINGS_HEADER_TABLE_SIZE -> SETTINGS_HEADER_TABLE_SIZE = val;
                    // Push counts as enabled only when the value is exactly 1; any other value
                    // disables it.
                    case SETTINGS_ENABLE_PUSH -> SETTINGS_ENABLE_PUSH = val == 1;
                    case SETTINGS_MAX_CONCURRENT_STREAMS -> SETTINGS_MAX_CONCURRENT_STREAMS = val;
                    case SETTINGS_INITIAL_WINDOW_SIZE -> SETTINGS_INITIAL_WINDOW_SIZE = val;
                    case SETTINGS_MAX_FRAME_SIZE -> SETTINGS_MAX_FRAME_SIZE = val;
                    case SETTINGS_MAX_HEADER_LIST_SIZE -> SETTINGS_MAX_HEADER_LIST_SIZE = val;
                }
            }
        }
    }

    @Override
    public void write(Channel writer) throws IOException {
        // The length is recomputed from the map just before the header is written. An empty map,
        // as in sendACK, gives a length of 0.
        this.length = this.values.size() * 6;
        super.write(writer);
        for (Map.Entry<Type, Integer> entry : values.entrySet()) {
            // ordinal + 1 is the reverse of the identifier-- step in parser, so the same enum
            // order serves both directions.
            writer.writeInt(entry.getKey().ordinal() + 1, 2);
            writer.writeInt(entry.getValue(), 4);
        }
        writer.flush();
    }

    @Override
    public String toString() {
        // 0x1: ACK
        if (containsFlag(1)) {
            return "SettingsFrame{ACK," +
                    "StreamId=" + streamId +
                    '}';
        }
        return "SettingsFrame{" +
                "length=" + length +
                ", flags=" + flags +
                ", streamId=" + streamId +
                ", SETTINGS_HEADER_TABLE_SIZE=" + SETTINGS_HEADER_TABLE_SIZE +
                ", SETTINGS_ENABLE_PUSH=" + SETTINGS_ENABLE_PUSH +
                ", SETTINGS_MAX_CONCURRENT_STREAMS=" + SETTINGS_MAX_CONCURRENT_STREAMS +
                ", SETTINGS_INITIAL_WINDOW_SIZE=" + SETTINGS_INITIAL_WINDOW_SIZE +
                ", SETTINGS_MAX_FRAME_SIZE=" + SETTINGS_MAX_FRAME_SIZE +
                ", SETTINGS_MAX_HEADER_LIST_SIZE=" + SETTINGS_MAX_HEADER_LIST_SIZE +
                ", values=" + values +
                '}';
    }

    /**
     * The new frame has an empty map, so it is written with a zero-length payload and only flag
     * 0x1.
     */
    public static void sendACK(Channel writer,int streamId) throws IOException {
        Frame frame = new SettingsFrame();
        frame.addFlag(1);
        frame.setStreamId(streamId);
        frame.write(writer);
    }

    public enum Type {
        SETTINGS_HEADER_TABLE_SIZE,
        SETTINGS_ENABLE_PUSH,
        SETTINGS_MAX_CONCURRENT_STREAMS,
        SETTINGS_INITIAL_WINDOW_SIZE,
        SETTINGS_MAX_FRAME_SIZE,
        SETTINGS_MAX_HEADER_LIST_SIZE,;
    }
}
