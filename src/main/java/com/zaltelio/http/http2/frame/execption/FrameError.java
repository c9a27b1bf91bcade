/*
 * Unchecked base exception for frame errors, which FrameSizeError extends, with an optional
 * message.
 */
package com.zaltelio.http.http2.frame.execption;

public class FrameError extends RuntimeException {
	public FrameError() {
	}

	public FrameError(String message) {
		super(message);
	}
}
