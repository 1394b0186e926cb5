package com.norvabex.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An input stream coordinator built to allow multiple consumers to read
 * an input stream. The stream is only physically read a single time. Each
 * data chunk is streamed and cached to be forwarded to the different consumers.
 */
public final class CachedInputStreamSynchronizer implements Closeable {

	/**
	 * Each reader opens its own read-only handle on the cache file and so keeps its own position.
	 * pointerOrg is the shared count of bytes cached so far.
	 */
	private final class Stream extends InputStream {
		private long markPos = -1;
		private final RandomAccessFile rafCache;

		private Stream() throws FileNotFoundException {
			rafCache = new RandomAccessFile(cacheFile, "r");
			if (LOG.isInfoEnabled()) {
				info("Created");
			}
		}

		@Override
		public int available() throws IOException {
			checkState();
			// Obtain current pointer
			long cp = rafCache.getFilePointer();

			// Check how many available
			long availableTo = availableTo(cp);
			availableTo = Math.max(availableTo, 0);
			// The cached length is a long, but available must return a non-negative int, so the
			// value is clamped at both ends.
			return (int) Math.min(Integer.MAX_VALUE, availableTo);
		}

		@Override
		public void close() throws IOException {
			if (LOG.isInfoEnabled()) {
				info("-> Close");
			}
			// The stream deregisters before closing its file. If the synchronizer is closing
			// concurrently, it may close this stream as well.
			removeStream(this);
			rafCache.close();
		}

		private void debug(String message) {
			LOG.debug("STR " + this + " " + message);
		}

		private long getReadPointer() throws IOException {
			return rafCache.getFilePointer();
		}

		private void info(String message) {
			LOG.info("STR " + this + " " + message);
		}

		@Override
		public void mark(int readlimit) {
			try {
				markPos = getReadPointer();
			} catch (IOException e) {
				warn("Cannot mark", e);
				// -1 means no mark, and reset then leaves the position unchanged.
				markPos = -1;
			}
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public int read() throws IOException {
			byte[] buf = new byte[1];
			if (read(buf, 0, 1) < 0) {
				return -1;
			}

			return buf[0] & 255;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0; // reads nothing, as InputStream promises
			}
			long available = waitForData(len);
			if (available < 0) {
				return -1;
			}
			// The read is capped at the bytes already cached, so it never runs into the part of
			// the file still being written.
			int limit = (int) Math.min(len, available);

			// Read requested bytes from the cache file
			int read = rafCache.read(b, off, limit);
			if (LOG.isDebugEnabled()) {
				debug("Read " + read + ", requested=" + limit);
			}
			return read;

		}

		@Override
		public void reset() throws IOException {
			if (markPos != -1) {
				rafCache.seek(markPos);
			}
		}

		@Override
		public String toString() {
			String res = "@" + System.identityHashCode(this);
			res += " [" + CachedInputStreamSynchronizer.this + "]";
			return res;
		}

		/**
		 * Wait until at least 1 byte is available
		 * @param len
		 *            the maximum number of bytes to read.
		 * @return
		 *            the number of bytes available to read
		 */
		private long waitForData(int len) throws IOException {
			// Get current pointer
			long cur = getReadPointer();

			if (LOG.isDebugEnabled()) {
				debug("-> waitForData cur=" + cur);
			}
			long available = readRange(cur, len);
			if (LOG.isDebugEnabled()) {
				debug("<- waitForData available=" + available);
			}
			return available;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(CachedInputStreamSynchronizer.class);
	private final byte[] buffer;
	private final File cacheFile;
	private final RandomAccessFile cacheRAF;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Volatile because readRange reads it outside any lock.
	 */
	private volatile boolean eof = false;
	/**
	 * Set by the thread doing IO when the source fails. checkState then rethrows it to every
	 * stream.
	 */
	private IOException exception = null;
	private final List<Stream> listStream;
	/**
	 * Only the holder of this lock reads orgStream and writes the cache. Other readers wait on
	 * this object's monitor.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final InputStream orgStream;
	/**
	 * Bytes cached so far. It is updated and read under synchronized(this).
	 */
	private long pointerOrg = 0;
	private final ITempFileBoss tempFileBoss;

	public CachedInputStreamSynchronizer(final InputStream orgStream, final ITempFileBoss tempFileBoss,
			int bufferSize) throws IOException {
		assert orgStream != null;
		assert tempFileBoss != null;
		this.orgStream = orgStream;
		this.tempFileBoss = tempFileBoss;
		this.cacheFile = tempFileBoss.createTempFile();
		this.cacheRAF = new RandomAccessFile(cacheFile, "rw");
		this.listStream = new LinkedList<Stream>();
		// A non-positive size falls back to a 65536-byte buffer.
		if (bufferSize <= 0) {
			// Alloc 64k
			bufferSize = 1 << 16;
		}
		this.buffer = new byte[bufferSize];

		if (LOG.isInfoEnabled()) {

			info("Created inStream=" + orgStream + ", cacheFile=" + cacheFile);
		}
	}

	private long availableTo(long pos) {
		long available;
		synchronized (this) {
			available = pointerOrg - pos;
			if (LOG.isDebugEnabled()) {
				debug("availableTo " + pos + " pointer=" + pointerOrg);
			}
		}
		return available;
	}

	private void checkState() throws IOException {
		if (exception != null) {
			if (LOG.isInfoEnabled()) {
				info("Rethrow exception");
			}
			throw exception;
		}
		if (closed.get())
			throw new IOException("Closed " + this);
	}

	@Override
	public void close() throws IOException {
		if (LOG.isInfoEnabled()) {
			info("-> Close");
		}
		// Only close once
		if (closed.getAndSet(true)) {
			if (LOG.isInfoEnabled()) {
				warn("Already closed", null);
			}
			return;
		}

		List<Stream> listCopy;
		synchronized (listStream) {
			// Iterate over a copy, because each Stream.close calls removeStream and changes
			// listStream.
			listCopy = new ArrayList<Stream>(listStream);
		}
		StreamUtil.closeSilently(orgStream);
		StreamUtil.closeSilently(cacheRAF);
		for (Stream str : listCopy) {
			StreamUtil.closeSilently(str);
		}
		tempFileBoss.deleteTempFile(cacheFile);
		if (LOG.isInfoEnabled()) {
			info("<- Close");
		}
	}

	/**
	 * Create a new synchronized stream on top of this stream synchronizer.
	 * @return
	 *            the created {@link InputStream} object.
	 * @throws IOException
	 *            if the synchronizer is closed or has failed
	 */
	public InputStream createStream() throws IOException {
		checkState();
		Stream str = new Stream();
		synchronized (listStream) {
			listStream.add(str);
		}
		return str;
	}

	private void debug(String message) {
		LOG.debug("ACC " + this + " " + message);
	}

	public int getActiveStreamsCount() {
		synchronized (listStream) {
			return listStream.size();
		}
	}

	private void info(String message) {
		LOG.info("ACC " + this + " " + message);
	}

	/**
	 * Read into {@link #cacheFile} from original input stream until
	 * either new byte after {@code pos} has been read,
	 * EOF is reached, an exception is thrown or {@code pos} + {@code req}
	 * limit is hit.
	 * <p>
	 * If operation terminates without errors, a positive value is returned
	 * meaning that data could be read until {@code availableTo(pos)}. A
	 * value of -1 indicates that EOF has been reached and no more data
	 * will be read.
	 *
	 * @param pos
	 *            desired reading position
	 * @param req
	 *            requested number of bytes to read
	 * @return
	 *            Number of bytes available until EOF or a negative value if
	 *            EOF is reached.
	 */
	private long readRange(long pos, int req) throws IOException {
		assert req > 0;
		// Check if data has already been read
		long availableTo = availableTo(pos);
		// Fast path: data is already cached past pos, so no lock or IO is needed.
		if (availableTo > 0) {
			return availableTo;
		}
		// Prevent future IO if eof has already been reached
		if (eof) {
			// another reader may have cached the rest since availableTo was read
			availableTo = availableTo(pos);
			return availableTo > 0 ? availableTo : -1;
		}

		// Check if stream has reported an Exception or is closed
		checkState();

		// Outer loop handles the synchronization and caching to disk
		while (true) {
			// Try to lock
			if (lock.tryLock()) {
				// While holding the lock, perform all IO
				try {
					// another reader may have cached more before this one took the lock
					availableTo = availableTo(pos);
					while (availableTo <= 0) {

						// Read as much as possible from original stream
						int len = (int) Math.min(buffer.length, req - availableTo);

						len = orgStream.read(buffer, 0, len);
						// EOF reached?
						if (len < 0) {
							synchronized (this) {
								// Set under the monitor so a waiter sees eof together with the
								// final pointerOrg.
								eof = true;
								return -1;
							}
						}

						// Copy to cache
						cacheRAF.write(buffer, 0, len);

						synchronized (this) {
							if (LOG.isDebugEnabled()) {
								debug("Read+Write " + pos + "/" + req + ", count=" + len + ", pointer=" + pointerOrg
										+ ", new=" + (pointerOrg + len));
							}
							// Taken from the file after the write, so it always equals the total
							// bytes cached.
							pointerOrg = cacheRAF.getFilePointer();
							availableTo = pointerOrg - pos;
						}

					}
					return availableTo;
				} catch (IOException e) {
					if (LOG.isInfoEnabled()) {
						warn("Got exception: ", e);
					}
					// Recorded before rethrowing, so waiting readers fail in checkState instead of
					// waiting again.
					exception = e;
					throw e;
				} finally {
					lock.unlock();
					synchronized (this) {
						// Runs after unlock on success, EOF and failure alike, so waiters always
						// wake and re-check.
						notifyAll();
					}
				}
			}
			synchronized (this) {
				if (LOG.isDebugEnabled()) {
					debug("Wait for lock to " + pos + "/" + req);
				}
				try {
					// the holder notifies after its unlock: wait only while it holds the lock
					if (lock.isLocked()) {
						wait();
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException("on readRange " + this);
				}

				// Check if stream has reported an Exception or is closed
				checkState();

				availableTo = availableTo(pos);
				if (availableTo > 0) {
					if (LOG.isDebugEnabled()) {
						debug("Available after wait " + pos + "/" + req);
					}
					return availableTo;
				}

				// If data is still missing and eof is not set, the loop goes round to try the lock
				// again.
				if (eof) {
					return -1;
				}
			}
		}

	}

	private void removeStream(Stream cachedInputStream) {
		synchronized (listStream) {
			if (!listStream.remove(cachedInputStream)) {
				warn("Cannot find stream " + cachedInputStream, null);
			}
		}
	}

	@Override
	public String toString() {
		String res = "@" + System.identityHashCode(this);
		res += " ";
		res += closed.get() ? "Closed" : "Valid";
		return res;
	}

	private void warn(String message, Throwable t) {
		LOG.warn("ACC " + this + " " + message, t);
	}
}
