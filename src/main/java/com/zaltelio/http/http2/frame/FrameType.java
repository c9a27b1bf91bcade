/*
 * Lists the ten frame types with the code that Frame.write puts in the type byte. Frame.read
 * matches raw codes itself rather than going through this enum.
 */
package com.zaltelio.http.http2.frame;

/**
 * The frame types of RFC 7540 section 6.
 */
public enum FrameType {
    DATA(0x0),
    HEADERS(0x1),
    PRIORITY(0x2),
    RST_STREAM(0x3),
    SETTINGS(0x4),
    PUSH_PROMISE(0x5),
    PING(0x6),
    GOAWAY(0x7),
    WINDOW_UPDATE(0x8),
    CONTINUATION(0x9);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
