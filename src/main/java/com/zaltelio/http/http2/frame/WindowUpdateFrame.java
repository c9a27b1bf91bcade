/*
 * Carries a flow-control credit in a WINDOW_UPDATE frame, either to send one or as decoded from an
 * incoming frame. The payload is one 4-byte window size increment.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.http2.Channel;

import java.io.IOException;

/**
 *<font face = "黑体" color = "red">WINDOW_UPDATE  (Type=0x08)被用于实现流量控制。接收者可以流量控制全部流或单个流。此帧类型没有定义任何标志。该帧有一个窗口大小增量
 *     +-+-------------------------------------------------------------+
 *     |R|              Window Size Increment (31)                     |
 *     +-+-------------------------------------------------------------+
 * R:一个被保留字的位
 * Increment Size 表明增加字节数的无符号整数值。</font>
 */
public class WindowUpdateFrame extends Frame {
    int windowSizeIncrement = 0;

    public WindowUpdateFrame() {
        super(FrameType.WINDOW_UPDATE);
        // An outgoing window update always has a 4-byte payload.
        this.length = 4;
    }

    WindowUpdateFrame(int length, FrameType frameType, int flags, int streamId) {
        super(length, frameType, flags, streamId);
    }

    public int getWindowSizeIncrement() {
        return windowSizeIncrement;
    }

    public void setWindowSizeIncrement(int windowSizeIncrement) {
        this.windowSizeIncrement = windowSizeIncrement;
    }

    @Override
    void parser(Channel reader) throws IOException {
        // Reads the whole 4 bytes as the increment and stores the value exactly as read.
        windowSizeIncrement = reader.readInt(4);
    }

    @Override
    public void write(Channel writer) throws IOException {
        // The header goes out first, then the 4-byte increment, then a flush so that the credit
        // reaches the peer without delay.
        super.write(writer);
        writer.writeInt(windowSizeIncrement, 4);
        writer.flush();
    }

    @Override
    public String toString() {
        return "WindowUpdateFrame{" +
                "length=" + length +
                ", flags=" + flags +
                ", streamId=" + streamId +
                ", windowSizeIncrement=" + windowSizeIncrement +
                '}';
    }
}
