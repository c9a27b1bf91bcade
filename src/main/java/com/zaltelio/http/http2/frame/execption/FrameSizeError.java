/*
 * Unchecked FrameError thrown when a frame's length or padding is inconsistent.
 */
package com.zaltelio.http.http2.frame.execption;

public class FrameSizeError extends FrameError {
	public FrameSizeError() {
	}

	public FrameSizeError(String message) {
		super(message);
	}
}
