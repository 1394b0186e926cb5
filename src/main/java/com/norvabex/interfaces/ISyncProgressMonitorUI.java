/*
 * Eclipse progress monitor fed with transfer totals, remaining items and size, speed, and
 * remaining time in seconds.
 */
package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISyncProgressMonitorUI extends IProgressMonitor {

	void setTotalItems(int items);

	void setTotalSize(long size);

	void setRemainingItems(int items);

	void setRemainingSize(long size);

	void setSpeed(long speed);

	void setRemainingTime(long seconds);
}
