package com.norvabex;

import com.norvabex.internal.WorkerPoolImpl;

/**
 * Workes like a task scheduler with a limited number of worker threads. 
 */
public class WorkerPool {

	
	/** Timespan in [ms] interval for checking worker. */
	private static final long DEFAULT_WORKER_IDLE_TIMEOUT = 30000;
	
	/** Implementation of the pool. */
	private final WorkerPoolImpl impl;
	
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Default constructaor. The worker will have a idle timeout of {@value #DEFAULT_WORKER_IDLE_TIMEOUT} [msec].
	 * @param processorCount
	 */
	public WorkerPool(final int processorCount) {
		// A worker is signalled after 30 s idle and, still idle a step later, ends, so it is gone
		// after about 60 s.
		this(processorCount, DEFAULT_WORKER_IDLE_TIMEOUT);
	}

	
	/**
	 * Single constructor.
	 * 
	 * @param processorCount
	 * @param workerIdleTimeout A timespan in [ms] to signal a worker that he will be
	 * destroyed if there is no new assignment. After he has been signaled and there is still no new assignment 
	 * in the next timeout step he will be death.   
	 */
	public WorkerPool(final int processorCount, final long workerIdleTimeout) {
		// All behaviour lives in the implementation. This class only forwards calls to it.
		impl = new WorkerPoolImpl(processorCount, workerIdleTimeout);
	}
	
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Signals all workers to commit suicide after they have worked off. 
	 */
	public void beginShutdown() {
		// Workers finish their queued work before ending rather than being stopped mid-assignment.
		impl.beginShutdown();
	}

	
	/**
	 * @return The number of assignments in queue.
	 */
	public int getAssignmentCount() {
		return impl.getAssignmentCount();
	}
	
	/**
	 * Get a copy of pending assignments.
	 * 
	 * @return An array with runnable objects.
	 */
	public Runnable[] getAssignments() {
		// Same as calling getAssignments(false). The caller receives a copy, not the live queue.
		return getAssignments(false);
	}
	
	/**
	 * Get a copy of pending assignments.
	 * 
	 * @return An array with runnable objects.
	 */
	public Runnable[] getAssignments(boolean includeAll) {
		return impl.getAssignments(includeAll);
	}

	/**
	 * Appends an assignment at the end of the queue.
	 * 
	 * @param assignment
	 */
	public void queueAssignment(final Runnable assignment) {
		// Queues at the back, so assignments run in arrival order unless one is put in front.
		queueAssignment(assignment, false);
	}

	/**
	 * Appends an assignment at the end or front of the queue. 
	 * 
	 * @param assignment
	 * @param front
	 */
	public void queueAssignment(final Runnable assignment, boolean front) {
		// With front set to true, the assignment goes ahead of every pending one.
		impl.queueAssignment(assignment, front);
	}

	/**
	 * Builds a new array of workers if the old one is disposed.
	 */
	public void restart() {
		// A new worker array is built only if the previous one was disposed.
		impl.restart();
	}
}
