/*
 * Feeds bytes into a PipedInputStream through its receive methods: connect() binds the pair by
 * resetting the sink's in and out positions and marking it connected, close() signals end of data
 * via receivedLast(), and flush() only wakes threads waiting on the sink's monitor.
 */
package com.norvabex.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output side of a pipe, writing into a connected {@link PipedInputStream}.
 * 
 * @threadsafe no
 * @persistent no
 */
public class PipedOutputStream extends OutputStream {
	private PipedInputStream sink;

	public PipedOutputStream(PipedInputStream sink) throws IOException {
		connect(sink);
	}

	public PipedOutputStream() {
	}

	public synchronized void connect(PipedInputStream src) throws IOException {
		if (src == null) {
			throw new NullPointerException();
		}
		else if (this.sink != null || src.connected) {
			// Binding fails when either side is already connected.
			throw new IOException("Already connected");
		}
		this.sink = src;
		src.in = -1;
		src.out = 0;
		src.connected = true;
	}

	public void write(int b) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		sink.receive(b);
	}

	public void write(byte b[], int off, int len) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		else if (b == null) {
			throw new NullPointerException();
		}
		else if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			// The off + len < 0 test catches int overflow, e.g. off 10 with len Integer.MAX_VALUE
			// wraps negative.
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0) {
			return;
		}
		sink.receive(b, off, len);
	}

	public synchronized void flush() throws IOException {
		if (sink != null) {
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	/**
	 * Closes the pipeline
	 */
	public void close() throws IOException {
		// Closing an unconnected stream does nothing.
		if (sink != null) {
			sink.receivedLast();
		}
	}
}
