package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Input side of a pipe, filled by a connected {@link PipedOutputStream} on
 * another thread. Reads block until data arrives or the writer closed.
 * 
 * @threadsafe yes
 * @persistent no
 */
public class PipedInputStream extends InputStream {
	public static final int DEFAULT_PIPE_SIZE = 1024;

	/**
	 * Set by the connected PipedOutputStream. Reads and writes throw until then.
	 */
	boolean connected;
	/** Position where the next byte is received, -1 when the buffer is empty. */
	int in = -1;
	/** Position of the next byte to read. */
	int out = 0;

	private final byte[] buffer;
	private boolean writerClosed;
	private boolean readerClosed;

	public PipedInputStream() {
		this(DEFAULT_PIPE_SIZE);
	}

	public PipedInputStream(int pipeSize) {
		if (pipeSize <= 0)
			throw new IllegalArgumentException("pipeSize");
		buffer = new byte[pipeSize];
	}

	public PipedInputStream(PipedOutputStream src) throws IOException {
		this();
		src.connect(this);
	}

	void receive(int b) throws IOException {
		receive(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * A ring buffer. in == -1 means empty. in == out with in >= 0 means full, so the writer waits
	 * while in == out.
	 */
	synchronized void receive(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			awaitSpace();
			// On an empty buffer both ends restart at 0, so the next chunk is contiguous.
			if (in < 0) {
				in = 0;
				out = 0;
			}
			// Free space up to out, or up to the buffer end; a wrap goes to the next pass.
			// Example: size 8, out 5, in 2 gives 3.
			final int free = (out > in) ? out - in : buffer.length - in;
			final int count = Math.min(free, len);
			System.arraycopy(b, off, buffer, in, count);
			off += count;
			len -= count;
			in += count;
			if (in == buffer.length)
				in = 0;
			// Wakes readers that wait in awaitData.
			notifyAll();
		}
	}

	/** Called by the writer when it closes: readers get the rest, then the end of the stream. */
	synchronized void receivedLast() {
		writerClosed = true;
		notifyAll();
	}

	private void awaitSpace() throws IOException {
		checkWritable();
		while (in == out) {
			// wait is capped at one second, so a close is seen even without a notify.
			await();
			checkWritable();
		}
	}

	private void await() throws InterruptedIOException {
		try {
			wait(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	/**
	 * A closed reader makes a blocked writer fail instead of waiting forever.
	 */
	private void checkWritable() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		if (writerClosed || readerClosed)
			throw new IOException("Pipe closed");
	}

	/**
	 * @return whether a byte is there to read; false at the end of the stream
	 */
	private boolean awaitData() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		if (readerClosed)
			throw new IOException("Pipe closed");
		// Data still buffered is read before the end of stream is reported.
		while (in < 0) {
			if (writerClosed)
				return false;
			await();
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		// Masked, so a byte 0xFF returns 255, not -1, which means end of stream.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		if (!awaitData())
			return -1;
		int total = 0;
		while (in >= 0 && total < len) {
			// Copies one contiguous run: up to in, or up to the buffer end when the data wraps.
			final int count = Math.min(len - total, (in > out ? in : buffer.length) - out);
			System.arraycopy(buffer, out, b, off + total, count);
			total += count;
			out += count;
			if (out == buffer.length)
				out = 0;
			// Reading up to in empties the buffer.
			if (in == out)
				in = -1;
		}
		// Wakes a writer that waits for space.
		notifyAll();
		return total;
	}

	@Override
	public synchronized int available() throws IOException {
		if (in < 0)
			return 0;
		// Wrapped data, for example size 8, out 6, in 2, gives 8 - 6 + 2 = 4.
		return in > out ? in - out : buffer.length - out + in;
	}

	@Override
	public synchronized void close() throws IOException {
		// Drops buffered bytes. The writer's next check then throws.
		readerClosed = true;
		in = -1;
		notifyAll();
	}
}
