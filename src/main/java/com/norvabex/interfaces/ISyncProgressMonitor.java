/*
 * Eclipse progress monitor for transfers that advances by item count or by size, as AdvanceBy
 * says, and takes byte totals and per-item success or failure.
 */
package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISyncProgressMonitor extends IProgressMonitor {

	public enum AdvanceBy {
		COUNT, SIZE;
	}

	void beginTask(String name, long totalWork, int totalItems);

	boolean bytesTransferred(long totalBytes);

	AdvanceBy getAdvanceBy();

	void itemFailed(Throwable cause);

	void itemTransferred();
}
