/*
 * Decodes an incoming PUSH_PROMISE frame from the channel into a promised stream id and a list of
 * headers. parser reads the optional pad-length byte, then the 4-byte promised stream id, then the
 * header block, which HPackUtil decodes, and finally discards the padding. The fields it fills are
 * what toString reports. write throws, so this class only handles frames that arrive.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.Header;
import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.frame.execption.FrameSizeError;

import java.io.IOException;
import java.util.ArrayList;

/**
 *<font face = "黑体" color = "red">PUSH_PROMISE 帧（类型=0x05）被用于通知对端即将通过由PUSH_PROMISE 帧发送者发始的流发送一个资源。随机，该帧还包含足够的信息，便于端点接收新发送的流，通过引用该流上的 HEADERS 帧。
 *     PUSH_PROMISE 帧包含了以下的标识:
 * +-+-------------+-----------------------------------------------+
 * |R|                  Stream Identifier (31)                     |
 * +-+-------------------------------------------------------------+
 * |      Length (24)    |    Type (8)   |    Flags (8)            |
 * +---------------------+---------------+---------------+----------
 * | Pad Length? (8)     |R|              Promised Stream ID (31) |
 * +---------------------+-----------------------------------------+
 * |                   Header Block Fragment (*)                  ...
 * +---------------------------------------------------------------+
 * |                           Padding (*)                       ...
 * +---------------------------------------------------------------+
 *     Pad Length:一个8位的字段，包含了用八位字节表示的填充长度。此项长度是可选的。
 *     R: 一个被保留字的位
 *     Promised Stream ID:一个保留位和一个31位的 无符号整数，这个无符号整数表明了通过此流即将创建的流的id
 *     Header Block Fragment:头压缩后的序列字节（参考第4节“头压缩”）
 *     Padding： 显示填充的八位字节</font>
 */
public class PushPromiseFrame extends Frame {
    /**
     * 填充长度
     */
    int paddingLength;
    /**
     * 预订流的Id
     */
    int promisedStreamId;
    /**
     * 请求头
     */
    ArrayList<Header> headers = new ArrayList<>();

    PushPromiseFrame(int length, FrameType frameType, int flags, int streamId) {
        super(length, frameType, flags, streamId);
    }

    @Override
    void parser(Channel reader) throws IOException {
        // 0x8: PADDED
        if (containsFlag(8)) {
            // The pad-length byte is read only when the PADDED flag (0x8) is set; otherwise
            // paddingLength stays 0 and the final padding read takes no bytes.
            paddingLength = reader.read();
            // The pad-length byte is itself part of the payload, so padding equal to the full
            // length cannot fit and is rejected as a frame size error.
            if (paddingLength < 0 || paddingLength >= length) {
                throw new FrameSizeError("padding length error:" + paddingLength);
            }
            // Shrinks length to the bytes left before the padding. For example, a length of 20
            // with 5 padding bytes gives 20 - 5 - 1 = 14: 4 bytes of stream id and 10 bytes of
            // header block.
            length = length - paddingLength - 1;
        }
        int promiseStreamIdReserve = reader.readInt(4);
        // Masking with 0x7fffffff clears the top reserved bit, leaving the 31-bit stream id.
        promisedStreamId = promiseStreamIdReserve & 0x7fffffff;
        // The header block is everything after the 4-byte promised id, so in the example above it
        // is 14 - 4 = 10 bytes.
        byte[] bytes = reader.readNBytes(length - 4);
        headers.addAll(HPackUtil.decodeHeaders(reader, bytes));
        // Reads and discards the padding so that the next frame read starts at its own header.
        reader.readNBytes(paddingLength);
    }

    @Override
    public void write(Channel writer) throws IOException {
        throw new RuntimeException("No supported.");
    }

    @Override
    public String toString() {
        return "PushPromiseFrame{" +
                "paddingLength=" + paddingLength +
                ", length=" + length +
                ", flags=" + flags +
                ", streamId=" + streamId +
                ", paddingLength=" + paddingLength +
                ", promisedStreamId=" + promisedStreamId +
                ", headers=" + headers +
                '}';
    }
}
