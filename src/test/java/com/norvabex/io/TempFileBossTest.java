/*
 * Tests TempFileBoss. The shared instance creates DW_*.dat files in the default temp directory and
 * deletes them. A custom instance empties its folder when built and keeps at most its limit of
 * files by deleting the oldest. It empties the folder again on revalidate and refuses a second
 * instance on the same folder.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempFileBossTest {
	@TempDir
	Path dir;

	/** J16 */
	@Test
	void createAndDelete() throws Exception {
		final ITempFileBoss boss = TempFileBoss.getInstance();
		assertSame(boss, TempFileBoss.getInstance());
		final File file = boss.createTempFile();
		assertTrue(file.isFile());
		assertEquals(TempFileBoss.getDefaultTempDir(), file.getParentFile());
		assertTrue(file.getName().startsWith("DW_") && file.getName().endsWith(".dat"));
		// Deletion reports success, and the file is gone afterwards; a null file throws
		// NullPointerException.
		assertTrue(boss.deleteTempFile(file));
		assertFalse(file.exists());
		assertThrows(NullPointerException.class, () -> boss.deleteTempFile(null));
	}

	@Test
	void limitAndRevalidate() throws Exception {
		final Path stray = Files.createFile(dir.resolve("stray"));
		final TempFileBoss boss = new TempFileBoss(dir.toFile(), "TST", 10, 1000);
		// The stray file existed before construction and is gone after it.
		assertFalse(Files.exists(stray)); // made clean on start
		final File first = boss.createTempFile();
		for (int i = 0; i < 10; i++)
			assertTrue(boss.createTempFile().exists());
		assertFalse(first.exists()); // the oldest goes past the limit
		// Eleven files were created with a limit of 10; the first was removed and ten remain.
		assertEquals(10, dir.toFile().list().length);

		Files.createFile(dir.resolve("stray"));
		boss.revalidate(0);
		// revalidate(0) removes both the new stray file and all ten tracked files.
		assertEquals(0, dir.toFile().list().length);
		boss.cleanup(0);
		// Even after cleanup, a second instance on the same folder is refused, though it has a
		// different prefix.
		assertThrows(IllegalArgumentException.class, () -> new TempFileBoss(dir.toFile(), "X", 10, 1000));
	}
}
