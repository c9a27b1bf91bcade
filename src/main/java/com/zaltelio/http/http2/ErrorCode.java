/*
 * Maps the HTTP/2 error codes 0x0 to 0xd to constants. valueOf(int) scans all fourteen values and
 * returns INTERNAL_ERROR for any code it does not find, which FrameTest checks with 0x42.
 */
package com.zaltelio.http.http2;

/**
 * The error codes of RFC 7540 section 7.
 */
public enum ErrorCode {
    NO_ERROR(0x0),
    PROTOCOL_ERROR(0x1),
    INTERNAL_ERROR(0x2),
    FLOW_CONTROL_ERROR(0x3),
    SETTINGS_TIMEOUT(0x4),
    STREAM_CLOSED(0x5),
    FRAME_SIZE_ERROR(0x6),
    REFUSED_STREAM(0x7),
    CANCEL(0x8),
    COMPRESSION_ERROR(0x9),
    CONNECT_ERROR(0xa),
    ENHANCE_YOUR_CALM(0xb),
    INADEQUATE_SECURITY(0xc),
    HTTP_1_1_REQUIRED(0xd);

    private final int errorCode;

    ErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * An unknown code is taken as INTERNAL_ERROR, as section 7 allows.
     */
    public static ErrorCode valueOf(int errorCode) {
        // This overloads, and does not replace, the enum's built-in valueOf(String).
        for (ErrorCode code : values()) {
            if (code.errorCode == errorCode) return code;
        }
        return INTERNAL_ERROR;
    }
}
