/*
 * Tests stream utilities. CachedInputStreamSynchronizer lets several streams each read one source
 * in full, backed by a DW_ cache file from TempFileBoss, and the test checks the file is removed
 * on close. ProgressMonitorInputStream and StreamUtil.copyStream report bytes to a monitor and
 * stop on cancel. StreamUtil.readFromFile reads up to a limit counted in characters and reports
 * whether it reached the end.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {
	@TempDir
	Path dir;

	/**
	 * Adding i >> 8 shifts the pattern every 256 bytes, so a misplaced block shows up: i = 256
	 * gives 7936 + 1, stored as 1, whereas i = 0 gives 0.
	 */
	private static byte[] data(int length) {
		final byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 31 + (i >> 8));
		return data;
	}

	/** J17 */
	@Test
	void oneStreamManyReaders() throws Exception {
		final byte[] data = data(200000);
		final CachedInputStreamSynchronizer sync = new CachedInputStreamSynchronizer(new ByteArrayInputStream(data),
				TempFileBoss.getInstance(), 4096);
		final List<InputStream> streams = new ArrayList<InputStream>();
		for (int i = 0; i < 3; i++)
			streams.add(sync.createStream());
		// The count covers every stream created and not yet closed.
		assertEquals(3, sync.getActiveStreamsCount());
		final ExecutorService readers = Executors.newFixedThreadPool(3);
		try {
			final List<Future<byte[]>> results = new ArrayList<Future<byte[]>>();
			for (InputStream stream : streams)
				results.add(readers.submit(() -> {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] chunk = new byte[1000];
					// The three readers run at the same time on one source, and each must still
					// get every byte.
					for (int n; (n = stream.read(chunk, 0, chunk.length)) >= 0;)
						out.write(chunk, 0, n);
					return out.toByteArray();
				}));
			for (Future<byte[]> result : results)
				assertArrayEquals(data, result.get(20, TimeUnit.SECONDS));
		} finally {
			readers.shutdownNow();
		}

		// A stream created after the source is used up still starts at byte 0, so it is served
		// from the cache.
		final InputStream late = sync.createStream();
		assertEquals(data[0] & 0xff, late.read());
		late.mark(0);
		final byte[] two = new byte[2];
		assertEquals(2, late.read(two, 0, 2));
		// reset returns to the mark, set after the first byte, so the next read gives data[1]
		// again.
		late.reset();
		assertEquals(data[1] & 0xff, late.read());
		// Only the two bytes data[0] and data[1] have moved this stream forward.
		assertEquals(data.length - 2, late.available());
		// The three readers plus the late stream make four, so closing one leaves three, even
		// though the readers have already reached end of data.
		streams.get(0).close();
		assertEquals(3, sync.getActiveStreamsCount());

		final FilenameFilter cacheFiles = (folder, name) -> name.startsWith("DW_");
		// Exactly one cache file is expected, which assumes no other DW_ file is in the default
		// temp directory.
		assertEquals(1, TempFileBoss.getDefaultTempDir().list(cacheFiles).length);
		sync.close();
		assertEquals(0, sync.getActiveStreamsCount());
		// After close, the count drops to 0, new streams are refused and the cache file is
		// deleted.
		assertThrows(IOException.class, sync::createStream);
		assertEquals(0, TempFileBoss.getDefaultTempDir().list(cacheFiles).length);

		// a read of no bytes answers 0 at once while the source has more
		try (CachedInputStreamSynchronizer fresh = new CachedInputStreamSynchronizer(new ByteArrayInputStream(data),
				TempFileBoss.getInstance(), 0)) {
			// The preemptive timeout turns a read that blocks into a test failure instead of a
			// hang.
			assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> fresh.createStream().read(two, 0, 0)));
		}
	}

	/** J20 */
	@Test
	void progressStreams() throws IOException {
		final byte[] data = data(50000);
		final CountingMonitor monitor = new CountingMonitor(Long.MAX_VALUE);
		final ProgressMonitorInputStream in = new ProgressMonitorInputStream("data", new ByteArrayInputStream(data), monitor);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 50000 bytes pass through the progress stream in 1000-byte chunks, and the monitor
		// must see all of them.
		assertEquals(data.length, StreamUtil.copyStream(in, out, 1000, null));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(data.length, in.getTotalBytes());
		assertEquals(data.length, monitor.bytes);
		assertEquals("data", in.toString());

		final CountingMonitor copyMonitor = new CountingMonitor(Long.MAX_VALUE);
		// The copy is expected to report a single item to the monitor for the whole copy.
		assertEquals(data.length, StreamUtil.copyStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 0, copyMonitor));
		assertEquals(1, copyMonitor.items);
		// With 10000-byte chunks and a limit of 25000, the copy is expected to stop after the
		// chunk that crosses the limit: 10000, 20000, 30000.
		assertEquals(30000, StreamUtil.copyStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 10000, new CountingMonitor(25000)));

		final NullSyncProgressMonitor cancel = new NullSyncProgressMonitor();
		final ProgressMonitorInputStream canceled = new ProgressMonitorInputStream(null, new ByteArrayInputStream(data), cancel);
		assertEquals(data[0] & 0xff, canceled.read());
		cancel.setCanceled(true);
		// The first read succeeded before cancel; after it, both read forms throw
		// CancelTransferException.
		assertThrows(CancelTransferException.class, canceled::read);
		assertThrows(CancelTransferException.class, () -> canceled.read(new byte[10], 0, 10));
		// A null source or a null monitor is rejected when the stream is built.
		assertThrows(NullPointerException.class, () -> new ProgressMonitorInputStream("x", null, cancel));
		assertThrows(NullPointerException.class, () -> new ProgressMonitorInputStream("x", new ByteArrayInputStream(data), null));

		final File text = Files.write(dir.resolve("text"), "h\u00e9llo world".getBytes("UTF-8")).toFile();
		final StringBuilder buf = new StringBuilder();
		assertFalse(StreamUtil.readFromFile(text, 5, buf)); // not to the end
		assertEquals("h\u00e9llo", buf.toString());
		final File ascii = Files.write(dir.resolve("ascii"), "abc".getBytes("UTF-8")).toFile();
		assertTrue(StreamUtil.readFromFile(ascii, 100, new StringBuilder()));
		// Limits of 100 and 0 are both expected to report that a 3-byte file was read to the end.
		assertTrue(StreamUtil.readFromFile(ascii, 0, new StringBuilder()));
		final File multiByte = Files.write(dir.resolve("multi"), "Gr\u00fc\u00dfe aus K\u00f6ln".getBytes("UTF-8")).toFile();
		assertTrue(StreamUtil.readFromFile(multiByte, 100, buf)); // 14 characters, 17 bytes, read to the end
		// buf has been appended to by the earlier calls; reading 0 from a stream must return 0.
		assertEquals(0, StreamUtil.readFromStream(new ByteArrayInputStream(data), 0, buf));
	}
}
