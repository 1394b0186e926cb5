/*
 * Runs queued Runnables on up to maxWorkers Worker threads. Pending assignments sit in a list
 * whose own monitor guards it and carries wait and notify; the workers array and count are guarded
 * by the pool's monitor. queueAssignment adds work and starts a Worker if below the limit; each
 * Worker calls getAssignment until it returns null, which happens on shutdown or after an idle
 * timeout. beginShutdown empties the queue and stays in effect until restart.
 */
package com.norvabex.internal;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerPoolImpl {
	private static final Logger LOG = LoggerFactory.getLogger(WorkerPoolImpl.class);

	/**
	 * Milliseconds for Object.wait; zero makes idle workers wait until notified instead of timing
	 * out.
	 */
	private final long workerIdleTimeout;

	private final List<Runnable> assignments = new ArrayList<Runnable>();

	private final Worker[] workers;
	/**
	 * Workers occupy slots 0 to workerCount-1; unregisterWorker keeps the array packed.
	 */
	private int workerCount;

	private boolean shutdownInProgress;

	public WorkerPoolImpl(final int maxWorkers, final long workerIdleTimeout) {
		super();

		this.workers = new Worker[maxWorkers];
		this.workerIdleTimeout = workerIdleTimeout;
	}

	public void beginShutdown() {
		this.shutdownInProgress = true;

		clearAssignments();
	}

	private void clearAssignments() {
		synchronized (this.assignments) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Clear all assignments. Size=" + this.assignments.size());
			}
			this.assignments.clear();
			// Wakes waiting workers; finding the list empty, each returns null from getAssignment.
			this.assignments.notifyAll();
		}
	}

	/**
	 * Blocking function that waits for an available assignment if necessary. If
	 * interrupts occur while waiting, waiting continues and the interrupt flag
	 * is restored afterwards.
	 * 
	 * @return Null, if the pool is shutting down, or no assignment arrives
	 *         within the idle timeout.
	 */
	public Runnable getAssignment(final Worker worker) {
		if (this.shutdownInProgress) {
			return null;
		}

		synchronized (this.assignments) {
			boolean wasInterrupted = false;
			try {
				while (this.assignments.size() == 0) {
					if (this.shutdownInProgress) {
						clearAssignments();
						return null;
					}
					try {
						if (LOG.isInfoEnabled()) {
							LOG.info("No assignments. Wait for " + this.workerIdleTimeout);
						}
						this.assignments.wait(this.workerIdleTimeout);
						// Any wake-up that finds the list empty, whether a timeout or
						// clearAssignments, retires this worker.
						if (this.assignments.size() == 0) {
							if (LOG.isInfoEnabled()) {
								LOG.info("No assignments. Exit");
							}
							// no longer counted before the lock is released: a new assignment starts a new worker
							unregisterWorker(worker);
							return null;
						}
					} catch (final InterruptedException e) {
						// An interrupt does not end waiting: the loop waits again, and the finally
						// sets the flag again.
						wasInterrupted = true;
					}
				}
			} finally {
				if (wasInterrupted) {
					Thread.currentThread().interrupt();
				}
			}
			final Runnable assignment = this.assignments.remove(0);
			if (LOG.isInfoEnabled()) {
				LOG.info("Get assignment " + assignment + ". Size=" + this.assignments.size());
			}
			return assignment;
		}
	}

	public int getAssignmentCount() {
		synchronized (this.assignments) {
			return this.assignments.size();
		}
	}

	public Runnable[] getAssignments(final boolean clearAssignments) {
		synchronized (this.assignments) {
			final Runnable[] result = this.assignments.toArray(new Runnable[this.assignments.size()]);
			if (LOG.isInfoEnabled()) {
				LOG.info("Get assignment list: " + result.length);
			}
			if (clearAssignments) {
				clearAssignments();
			}
			return result;
		}
	}

	public void queueAssignment(final Runnable assignment) {
		queueAssignment(assignment, false);
	}

	public void queueAssignment(final Runnable assignment, final boolean putInFront) {
		if (assignment == null) {
			throw new IllegalArgumentException("assignment");
		}

		synchronized (this.assignments) {
			// Compares with equals, so a Runnable already pending is not queued twice; putInFront
			// moves it to index 0 instead.
			final int index = this.assignments.indexOf(assignment);
			if (index == -1) {
				if (putInFront) {
					this.assignments.add(0, assignment);
				} else {
					this.assignments.add(assignment);
				}
				if (LOG.isInfoEnabled()) {
					LOG.info("Add Assignment " + assignment + " at " + (putInFront ? 0 : (this.assignments.size() - 1)));
				}
				this.assignments.notifyAll();
			} else {
				if (LOG.isInfoEnabled()) {
					LOG.info("Assignment already exist " + assignment + " at " + index + ". Size=" + this.assignments.size());
				}
				if (putInFront) {
					this.assignments.remove(index);
					this.assignments.add(0, assignment);
					if (LOG.isInfoEnabled()) {
						LOG.info("Add Assignment " + assignment + " at " + 0);
					}
					this.assignments.notifyAll();
				} else {
					return;
				}
			}
		}

		// Starts at most one worker per call, only below the limit: with maxWorkers 2 and three
		// quick calls, two workers start and the third assignment waits for one of them.
		synchronized (this) {
			if (this.workerCount < this.workers.length) {
				final Worker worker = new Worker(this);
				registerWorker(worker);
				worker.start();
			}
		}
	}

	private synchronized void registerWorker(final Worker worker) {
		if (this.workerCount >= this.workers.length) {
			throw new IllegalStateException();
		}

		this.workers[this.workerCount++] = worker;
	}

	public void restart() {
		clearAssignments();
		this.shutdownInProgress = false;
	}

	synchronized void unregisterWorker(final Worker worker) {
		for (int i = 0; i < this.workers.length; i++) {
			if (worker == this.workers[i]) {
				// Shifts later entries left: with [A, B, C] and count 3, removing A moves B and C
				// down and nulls slot 2. An absent worker changes nothing, so the second call from
				// Worker.run after a timeout has no effect.
				System.arraycopy(this.workers, i + 1, this.workers, i, (this.workerCount - i - 1));
				this.workers[--this.workerCount] = null;
				return;
			}
		}
	}
}
