package com.norvabex.io;

/** Counts the bytes and items it is told of, and cancels past a number of bytes. */
class CountingMonitor extends NullSyncProgressMonitor {
	long bytes;
	int items;
	private final long cancelAfter;

	CountingMonitor(long cancelAfter) {
		this.cancelAfter = cancelAfter;
	}

	@Override
	public boolean bytesTransferred(long count) {
		bytes += count;
		// The cancel flag is set once the total reaches cancelAfter, and the count is still passed
		// on: 0 or 1 cancel at the first report, Long.MAX_VALUE never does.
		if (bytes >= cancelAfter)
			setCanceled(true);
		return super.bytesTransferred(count);
	}

	@Override
	public void itemTransferred() {
		items++;
	}
}
