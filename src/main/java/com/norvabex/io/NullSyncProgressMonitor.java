package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;

/**
 * Sync progress monitor without any function.
 * 
 * @threadsafe no
 * @persistent no
 */
public class NullSyncProgressMonitor implements ISyncProgressMonitor {

	/**
	 * The only state; once set, bytesTransferred returns false so transfers driven by this monitor
	 * stop.
	 */
	private boolean canceled;

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Set canceled true to indicate that the flow should stop
	 */
	public void setCanceled(boolean value) {
		canceled = value;
	}

	@Override
	public void beginTask(String name, long totalWork, int resolution) {
	}

	public void done() {
	}

	public void internalWorked(double work) {
	}

	public void setTaskName(String name) {
	}

	public void subTask(String name) {
	}

	@Override
	public void worked(int work) {
	}

	@Override
	public boolean bytesTransferred(long bytes) {
		return !canceled;
	}

	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void itemFailed(Throwable failure) {
	}

	@Override
	public void itemTransferred() {
	}

	@Override
	public AdvanceBy getAdvanceBy() {
		// Always null; callers of getAdvanceBy must cope with that.
		return null;
	}

	
}
