/*
 * Exercises the library's own PipedInputStream and PipedOutputStream, not the java.io classes. One
 * test sends 5000 bytes through a 16-byte pipe buffer from a writer thread and checks that they
 * arrive complete and in order. It also checks that the reader sees end of stream only after the
 * writer closes. The other test covers the connection rules: use while unconnected, a second
 * writer on one reader, reconnecting a writer, and writing after the reader has closed.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PipeTest {
	/** J19 */
	@Test
	void bytesCrossThreadsInOrder() throws Exception {
		// A buffer of 16 against 5000 bytes forces the writer to fill the pipe and wait for the
		// reader many times.
		final PipedInputStream in = new PipedInputStream(16);
		final PipedOutputStream out = new PipedOutputStream(in);
		final byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		final Thread writer = new Thread(() -> {
			try {
				out.write(data[0]);
				out.write(data, 1, data.length - 1);
				out.flush();
				out.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// read() returns 0 to 255, so the expected byte is masked with 0xff to compare signed
		// bytes correctly.
		assertEquals(data[0] & 0xff, in.read());
		received.write(data[0]);
		final byte[] chunk = new byte[100];
		// The loop ends only at -1, which the reader gets after the writer's close.
		for (int n; (n = in.read(chunk, 0, chunk.length)) >= 0;)
			received.write(chunk, 0, n);
		writer.join();
		assertArrayEquals(data, received.toByteArray());
		assertEquals(0, in.available());
		assertEquals(-1, in.read());
	}

	@Test
	void connection() throws IOException {
		assertThrows(IOException.class, () -> new PipedOutputStream().write(1));
		assertThrows(IOException.class, () -> new PipedInputStream().read());
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream(in);
		// An input that already has a writer refuses a second one.
		assertThrows(IOException.class, () -> new PipedOutputStream(in));
		assertThrows(IOException.class, () -> out.connect(new PipedInputStream()));
		out.write(new byte[] { 1, 2, 3 }, 0, 3);
		assertEquals(3, in.available());
		in.close();
		// Once the reading end is closed, further writes fail.
		assertThrows(IOException.class, () -> out.write(4));
	}
}
