package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;

/** 
 * Implements a implementation of an {@code InputStream} that obtains the data
 * from an {@link IByteSequence} object.
 * <p>
 *
 * <p><h3><a name="log">Logging</a></h3>
 *
 * <p> No events are ever posted.
 */
public class ByteSequenceInputStream extends InputStream {
	/** The data source. */
	private final IByteSequence byteSequence;
	/** The current read position. */
	protected int pos;
	/** The current mark position. */
	protected int mark = 0;

	/**
	 * Constructs a stream from an {@code ByteSequence} object.
	 * @param sequence
	 *            data source.
	 */
	public ByteSequenceInputStream(IByteSequence sequence) {
		super();
		this.byteSequence = sequence;
	}

	@Override
	public int available() throws IOException {
		int length = byteSequence.length();
		return pos >= length ? 0 : length - pos;
	}

	/**
	 * Gets the {@code IByteSequence} used to create this {@code ByteSequenceInputStream}
	 * @return
	 * 		returns the sequence
	 */
	public IByteSequence getSequence() {
		return byteSequence;
	}

	@Override
	public void mark(int readlimit) {
		// readlimit is ignored. The whole sequence stays reachable, so a mark never expires.
		mark = pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		if (pos >= byteSequence.length()) {
			return -1;
		}
		int res = byteSequence.get(pos);
		pos++;
		// The mask returns bytes 0x80..0xFF as 128..255, so -1 stays reserved for end of stream.
		return (0xff & res);
	}

	@Override
	public int read(byte[] bts, int off, int len) throws IOException {
		if (bts == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > bts.length - off) {
			throw new IndexOutOfBoundsException();
		}
		// This is tested before get, because ByteBuffer.get throws for a start index at or past
		// its length and the stream must return -1 there.
		if (pos >= byteSequence.length()) {
			return -1;
		}
		int res = byteSequence.get(pos, len, bts, off);
		pos += res;
		return res;
	}

	/** 
	 * Resets the position to the mark position, or 0 when no mark is present.
	 */
	@Override
	public synchronized void reset() {
		// mark starts at 0, so a reset before any mark rewinds to the start.
		pos = mark;
	}
}
