/*
 * Builds, sends and parses RST_STREAM frames, whose whole payload is one 4-byte error code. send
 * is the shortcut that builds a frame for one stream and writes it at once.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.ErrorCode;

import java.io.IOException;

/**
 *<font face = "黑体" color = "red">RST_STREAM帧(可以 Type=0x03)允许立即终止以错误代码标识终止流。
 *
 * 帧标签：
 +---------------------------------------------------------------+
 |                        Error Code (32)                        |
 +---------------------------------------------------------------+
 *
 * 此帧不定义任何的标志
 *
 * 此负载包含一个描述为错误码的一个无符号整数。定义错误码 @ErrorCode </font>
 */
public class ResetStream extends Frame {
    ErrorCode errorCode = ErrorCode.NO_ERROR;

    /**
     * An outgoing reset always carries exactly 4 payload bytes. The stream id starts at 0, so
     * callers set it, as send does.
     */
    public ResetStream() {
        super(4, FrameType.RST_STREAM, 0, 0);
    }

    ResetStream(int length, FrameType frameType, int flags, int streamId) {
        super(length, frameType, flags, streamId);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    void parser(Channel reader) throws IOException {
        int code = reader.readInt(4);
        // The raw 32-bit code is mapped to an ErrorCode through ErrorCode.valueOf.
        errorCode = ErrorCode.valueOf(code);
    }

    @Override
    public void write(Channel writer) throws IOException {
        // The common frame header is written first, then the 4-byte code, then a flush so that the
        // reset goes out at once.
        super.write(writer);

        writer.writeInt(errorCode.getErrorCode(), 4);
        writer.flush();
    }

    public static void send(Channel writer, int streamId, ErrorCode errorCode) throws IOException {
        ResetStream resetStream = new ResetStream();
        resetStream.setStreamId(streamId);
        resetStream.setErrorCode(errorCode);
        resetStream.write(writer);
    }

    @Override
    public String toString() {
        return "ResetStream{" +
                "length=" + length +
                ", flags=" + flags +
                ", streamId=" + streamId +
                ", errorCode=" + errorCode +
                '}';
    }
}
