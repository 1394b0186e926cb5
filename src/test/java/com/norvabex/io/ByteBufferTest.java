/*
 * Tests a byte buffer that takes appended bytes, and an input stream that reads from it. The
 * 13-byte UTF-8 text is appended in two parts to a buffer built with 4, so the test's reads,
 * decoding from an offset and range copies all span several 4-byte units. The second test checks
 * constructor and index errors.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ByteBufferTest {
	/** J18 */
	@Test
	void acrossBlocks() throws IOException {
		final ByteBuffer buffer = new ByteBuffer(4);
		final byte[] text = "h\u00e9llo w\u00f6rld".getBytes("UTF-8");
		buffer.append(text, 0, 5);
		buffer.append(text, 5, text.length - 5);
		assertEquals(text.length, buffer.length());
		// Index 7 is 'w' because é takes two bytes: h(0), é(1-2), l, l, o(3-5), space(6).
		assertEquals('w', buffer.get(7));
		assertEquals("h\u00e9llo w\u00f6rld", buffer.toString("UTF-8", 0));
		assertEquals("w\u00f6rld", buffer.toString("UTF-8", 7));

		final byte[] range = new byte[6];
		// Six bytes are asked for 3 before the end, so only the 3 that exist are copied, into
		// range[1..3].
		assertEquals(3, buffer.get(text.length - 3, 6, range, 1));
		assertEquals("rld", new String(range, 1, 3, "UTF-8"));

		final ByteSequenceInputStream in = new ByteSequenceInputStream(buffer);
		assertEquals('h', in.read());
		// The mark is set after the first byte, so reset goes back to text[1], the first byte of
		// é; & 0xff matches read's unsigned result.
		in.mark(0);
		final byte[] read = new byte[4];
		assertEquals(4, in.read(read, 0, 4));
		// After reading 1 + 4 of the 13 bytes, 8 remain.
		assertEquals(text.length - 5, in.available());
		in.reset();
		assertEquals(text[1] & 0xff, in.read());
		// Skipping past the end leaves read returning -1.
		in.skip(100);
		assertEquals(-1, in.read());
	}

	@Test
	void bounds() {
		final ByteBuffer buffer = new ByteBuffer(2, 5);
		assertThrows(IllegalArgumentException.class, () -> new ByteBuffer(0));
		assertEquals(0, buffer.length());
		buffer.append(new byte[] { 1, 2, 3 }, 0, 3);
		// Offset 1 with length 2 runs past the end of the 2-byte source array.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> buffer.append(new byte[2], 1, 2));
		// Index 3 equals the length, so it is out of range.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> buffer.get(3, 1, new byte[1], 0));
		// toByteArray(n) copies from index n on, so 4 lies beyond the 3 stored bytes, while 1
		// gives {2, 3}.
		assertThrows(IllegalArgumentException.class, () -> buffer.toByteArray(4));
		assertArrayEquals(new byte[] { 2, 3 }, buffer.toByteArray(1));
	}
}
