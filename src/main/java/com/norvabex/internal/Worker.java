/*
 * Pool thread that runs assignments from WorkerPoolImpl.getAssignment until that returns null. An
 * Exception from one assignment goes to its ISafeRunnable handler or to the log, and the loop goes
 * on.
 */
package com.norvabex.internal;

import com.norvabex.util.MemoryUtil;

import org.eclipse.core.runtime.ISafeRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(Worker.class);

	private final WorkerPoolImpl pool;

	private Runnable assignment;

	public Worker(WorkerPoolImpl pool) {
		super();
		this.pool = pool;
	}

	@Override
	public final void run() {
		try {
			MemoryUtil.dumpMemoryUsage(LOG, "Start Worker.run");
			while ((this.assignment = this.pool.getAssignment(this)) != null) {
				try {
					this.assignment.run();
				} catch (final Exception exception) {
					if (this.assignment instanceof ISafeRunnable) {
						final ISafeRunnable safeRunnable = (ISafeRunnable) this.assignment;
						safeRunnable.handleException(exception);
					} else {
						LOG.error("Assignment failed: " + this.assignment, exception);
					}
				} finally {
					this.assignment = null;
				}
			}
		} finally {
			this.assignment = null;
			// Also runs when an Error escapes the loop, so the slot is freed and queueAssignment
			// can start a replacement.
			this.pool.unregisterWorker(this);
			MemoryUtil.dumpMemoryUsage(LOG, "Finish Worker.run");
		}
	}

}
