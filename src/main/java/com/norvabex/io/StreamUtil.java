package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for stream related functions.
 * 
 * @threadsafe yes
 * @persistent no
 */
public final class StreamUtil {

	private static final Logger LOG = LoggerFactory.getLogger(StreamUtil.class);

	/**
	 * Closes the given closeable if not null and logs an exception instead of
	 * throwing it.
	 */
	public final static void closeSilently(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (final IOException e) {
				if (LOG.isInfoEnabled())
					LOG.info("Cannot close " + closeable, e);
				else
					LOG.info("Cannot close " + closeable + ": " + e.getMessage());
			}
	}

	/**
	 * Copies the content of the input stream to the output stream.
	 * 
	 * @return bytes transferrred
	 * @throws IOException stream related
	 */
	public static long copyStream(InputStream in, OutputStream out, int bufferSize, ISyncProgressMonitor monitor)
			throws IOException {
		// A non-positive size falls back to 16384 bytes.
		if (bufferSize <= 0)
			bufferSize = 1 << 14; // 16k

		final byte[] buffer = new byte[bufferSize];
		long written = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			written += read;
			if (monitor != null)
				if (!monitor.bytesTransferred(read))
					return written;
		}

		if (monitor != null)
			monitor.itemTransferred();

		return written;
	}

	/**
	 * Extracts the beginning of a text file as string.
	 * 
	 * @param file does not be null
	 * @param maxChars reading aborts upon reaching this value if not EOF
	 * @param outBuf the read characters cumulate
	 * @return true=EOF
	 * @throws NullPointerException input argument
	 * @throws IOException file not found / read error
	 */
	public final static boolean readFromFile(File file, int maxChars, StringBuilder outBuf) throws IOException {
		if (file == null)
			throw new NullPointerException("file");
		if (outBuf == null)
			throw new NullPointerException("outBuf");

		// Returns true without opening the file, even when it is missing or not empty.
		if (maxChars <= 0)
			return true;

		final FileInputStream fileStream = new FileInputStream(file);
		try {
			final long len = file.length();
			final int start = outBuf.length();
			// The byte length caps the char count; in UTF-8 a file has no more chars than bytes,
			// so nothing is cut. The cast is safe because the minimum never exceeds maxChars.
			readFromStream(fileStream, (int) Math.min(len, maxChars), outBuf);
			// EOF is judged by re-encoding the new chars to UTF-8 and comparing with the file
			// length, e.g. a 10-byte ASCII file read with maxChars 4 gives 4 != 10, so false.
			return outBuf.substring(start).getBytes("UTF-8").length == len; // read to the end
		} finally {
			closeSilently(fileStream);
		}

	}

	/**
	 * @param stream does not be null
	 * @param maxChars reading aborts upon reaching this value if not EOF
	 * @param outBuf the read characters cumulate
	 * @return number of read chars
	 * @throws NullPointerException input argument
	 * @throws IOException read error
	 */
	public final static int readFromStream(InputStream stream, int maxChars, StringBuilder outBuf) throws IOException {
		if (stream == null)
			throw new NullPointerException("stream");
		if (outBuf == null)
			throw new NullPointerException("outBuf");

		// The buffer holds at most 65536 chars; larger limits take several reads.
		final int bufferSize = Math.min(maxChars, 65536);
		if (bufferSize <= 0)
			return 0;

		// The reader is not closed, so the caller's stream stays open; it may consume bytes past
		// the last returned char.
		final Reader in = new InputStreamReader(stream, "UTF-8");
		final char[] buffer = new char[bufferSize];
		int totalRead = 0, numRead;
		while (totalRead < maxChars) {
			final int needRead = Math.min(buffer.length, maxChars - totalRead);
			if ((numRead = in.read(buffer, 0, needRead)) < 0)
				break;

			totalRead += numRead;
			outBuf.append(buffer, 0, numRead);
		}

		return totalRead;
	}

	/**
	 * No instance.
	 */
	private StreamUtil() {
	}
}
