package com.norvabex.io;

import java.io.IOException;

/**
 * Signals that the stream transfer has been cancelled.
 */
public class CancelTransferException extends IOException {

	/**
	 * As an IOException, it passes through stream methods that declare only IOException.
	 */
	public CancelTransferException(String message) {
		super(message);
	}

}
