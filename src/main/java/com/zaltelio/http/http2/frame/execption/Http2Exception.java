/*
 * Unchecked HTTP/2 failure exception that stands on its own, with an optional message.
 */
package com.zaltelio.http.http2.frame.execption;

public class Http2Exception extends RuntimeException {
	public Http2Exception() {
	}

	public Http2Exception(String message) {
		super(message);
	}
}
