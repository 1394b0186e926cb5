/*
 * Tests storage listeners and path helpers. A listener on a folder pushes events onto a queue from
 * the watcher's thread, and await takes them off until a matching one arrives. Creating or writing
 * a file must give CHANGED, deleting it REMOVED, and nothing may arrive once the listener is
 * removed. The other test checks PathUtil conversions and how StorageEvent.isForPath matches
 * paths.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.util.PathUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchTest {
	@TempDir
	Path dir;

	/**
	 * A blocking queue hands events from the watcher's thread to the test thread.
	 */
	private final BlockingQueue<StorageEvent> events = new LinkedBlockingQueue<StorageEvent>();

	/** Waits for an event of the type that is for the path. */
	private StorageEvent await(int type, IPath path) throws InterruptedException {
		// Unrelated events, such as those of another type or path, are dropped. Each poll waits up
		// to 5 seconds, so it gives up only after 5 seconds with no event at all.
		for (StorageEvent event; (event = events.poll(5, TimeUnit.SECONDS)) != null;)
			if (event.type == type && event.isForPath(path))
				return event;
		// fail is generic, so its declared result satisfies the return type.
		return fail("no event " + type + " for " + path);
	}

	/** J13 */
	@Test
	void watchFolder() throws Exception {
		final IFileSystem fs = IO.fileSystem();
		assertTrue(fs.isStorageListenerSupported());
		final IStorageListener listener = events::add;
		fs.addStorageListener(dir.toFile(), listener);
		final Path file = dir.resolve("watched.txt");
		final IPath path = PathUtil.toEclipsePaths(Set.of(file))[0];

		Files.write(file, new byte[] { 1 });
		// Creating a file is reported as CHANGED; there is no separate event type for creation.
		final StorageEvent created = await(StorageEvent.CHANGED, path);
		// An event for watched.txt must not match a sibling path.
		assertFalse(created.isForPath(PathUtil.toEclipsePaths(Set.of(dir.resolve("other")))[0]));
		Files.write(file, new byte[] { 2 });
		await(StorageEvent.CHANGED, path);
		Files.delete(file);
		await(StorageEvent.REMOVED, path);

		fs.removeStorageListener(dir.toFile(), listener);
		events.clear();
		Files.write(file, new byte[] { 3 });
		// A quiet period of 500 ms is taken as evidence that no listener remains.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void pathsAndEvents() {
		// The ".." is resolved from the text alone, so the path need not exist.
		assertEquals(Path.of("/a/c").toAbsolutePath(), PathUtil.getCanonical("/a/b/../c"));
		assertEquals(new File("x").getAbsoluteFile().toPath(), PathUtil.canonize(Path.of("./x")));
		final IPath[] paths = PathUtil.toEclipsePaths(Set.of(Path.of("/a/b")));
		assertEquals("/a/b", paths[0].toString());
		// The payload mixes a non-path object with a path; isForPath skips the string and matches
		// the path.
		final StorageEvent event = new StorageEvent(this, StorageEvent.REMOVED, new Object[] { "not a path", paths[0] });
		assertTrue(event.isForPath(org.eclipse.core.runtime.Path.fromOSString("/a/b")));
		assertTrue(new StorageEvent(this, StorageEvent.CHANGED, new Object[] { org.eclipse.core.runtime.Path.EMPTY })
				.isForPath(paths[0])); // an empty path stands for any
		// Asking about a null path is an argument error.
		assertThrows(IllegalArgumentException.class, () -> event.isForPath(null));
	}
}
