/*
 * Tests a pool of worker threads that runs queued Runnables. Latches hold tasks inside run until
 * the test releases them, and two shared counters record how many tasks run at once. One test
 * fills both workers and queues three more to check queue order, duplicate handling and the limit
 * on concurrent tasks. It then checks that a task which also implements ISafeRunnable gets its
 * exception in handleException. The other test shuts the pool down while a task runs, checks that
 * queued work is dropped, and restarts the pool.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ISafeRunnable;
import org.junit.jupiter.api.Test;

/** J3 */
class WorkerPoolTest {
	/**
	 * running counts tasks now inside run, and most keeps the highest value running has reached.
	 */
	private final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();

	private Runnable task(CountDownLatch started, CountDownLatch release, CountDownLatch done) {
		return () -> {
			// Math::max raises most only when the new count is larger, so the second task running
			// at once takes most from 1 to 2.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			started.countDown();
			try {
				// The timeout means a task returns after at most 5 seconds even if release is
				// never counted down.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			running.decrementAndGet();
			done.countDown();
		};
	}

	@Test
	void queueAndRun() throws Exception {
		final WorkerPool pool = new WorkerPool(2, 200);
		// started waits for the first two tasks, and done waits for all five.
		final CountDownLatch started = new CountDownLatch(2), release = new CountDownLatch(1), done = new CountDownLatch(5);
		pool.queueAssignment(task(started, release, done));
		pool.queueAssignment(task(started, release, done));
		// Both tasks now sit in release.await, so the next three stay queued where their order can
		// be read.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		final Runnable a = task(new CountDownLatch(1), release, done), b = task(new CountDownLatch(1), release, done),
				c = task(new CountDownLatch(1), release, done);
		pool.queueAssignment(a);
		pool.queueAssignment(b);
		// Trace: a and b give [a, b]; c with true goes in front, giving [c, a, b]; a again stays
		// put; b with true moves to the front, giving [b, c, a].
		pool.queueAssignment(c, true);
		pool.queueAssignment(a); // duplicate stays where it is
		pool.queueAssignment(b, true); // duplicate moves to the front
		assertArrayEquals(new Runnable[] { b, c, a }, pool.getAssignments());
		// Only queued tasks are counted, so the two running tasks are not among the 3.
		assertEquals(3, pool.getAssignmentCount());
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// A peak of 2 shows no more than two tasks ran at the same time.
		assertEquals(2, most.get());

		final CountDownLatch failed = new CountDownLatch(1);
		// Failing throws from run and also implements ISafeRunnable, and the test expects the pool
		// to pass the thrown exception to handleException.
		class Failing implements Runnable, ISafeRunnable {
			@Override
			public void run() {
				throw new IllegalStateException("fails");
			}

			@Override
			public void handleException(Throwable exception) {
				if (exception.getMessage().equals("fails"))
					failed.countDown();
			}
		}
		pool.queueAssignment(new Failing());
		assertTrue(failed.await(5, TimeUnit.SECONDS));
	}

	@Test
	void shutdownAndRestart() throws Exception {
		final WorkerPool pool = new WorkerPool(1, 200);
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1), done = new CountDownLatch(1);
		pool.queueAssignment(task(started, release, done));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		final CountDownLatch never = new CountDownLatch(1);
		pool.queueAssignment(never::countDown);
		// beginShutdown empties the queue, so the waiting task is dropped.
		pool.beginShutdown();
		assertEquals(0, pool.getAssignmentCount());
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// 300 ms is longer than the 200 passed to the constructor.
		Thread.sleep(300); // the worker ends
		// A count still at 1 shows the dropped task never ran.
		assertEquals(1, never.getCount());

		pool.restart();
		final CountDownLatch ran = new CountDownLatch(1);
		pool.queueAssignment(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// A null task is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> pool.queueAssignment(null));
	}
}
