package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter stream to monitor progress reading from the underlying stream.
 * 
 * @threadsafe no
 * @persistent no
 */
public class ProgressMonitorInputStream extends FilterInputStream {

	private final ISyncProgressMonitor spm;
	private final String name;

	private long total = 0;

	/**
	 * Creates a monitor with the given name for the given underlying stream.
	 * 
	 * @param name null or empty string: use <code>in.toString()</code>
	 */
	public ProgressMonitorInputStream(String name, InputStream in, ISyncProgressMonitor spm) {
		// super(in) must come first, so the null check can only follow it.
		super(in);
		if (in == null)
			throw new NullPointerException("input stream");
		if (spm == null)
			throw new NullPointerException("monitor");

		this.name = StringUtil.isEmpty(name) ? in.toString() : name;
		this.spm = spm;
	}

	public long getTotalBytes() {
		return total;
	}

	@Override
	public int read() throws IOException {
		final int c = super.read();
		// End of stream (-1) is not reported.
		if (c >= 0)
			report(1);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int r = super.read(b, off, len);
		// Reads of zero or -1 report nothing, so the monitor only sees positive counts.
		if (r > 0)
			report(r);
		return r;
	}

	/**
	 * Adds the given num bytes to the read total and reports these to the monitor.
	 * 
	 * @param newBytes if &gt; 0
	 * @throws IOException if {@link ISyncProgressMonitor#bytesTransferred(long)} indicates to abort the operation
	 */
	protected void report(int newBytes) throws IOException {
		// The monitor is asked first, so the bytes of a cancelled read are neither added to total
		// nor returned to the caller.
		final boolean go = spm.bytesTransferred(newBytes);
		if (!go)
			throw new CancelTransferException("Cancel operation of " + toString());

		total += newBytes;
	}

	@Override
	public String toString() {
		return name;
	}

}
