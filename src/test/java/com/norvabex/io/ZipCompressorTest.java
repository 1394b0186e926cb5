package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J26 */
class ZipCompressorTest {
	@TempDir
	Path dir;

	private Set<String> entries(File zip) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			final Set<String> names = new TreeSet<String>();
			// Names only; sets are compared, so entry order does not matter.
			file.stream().forEach(e -> names.add(e.getName()));
			return names;
		}
	}

	@Test
	void archives() throws IOException {
		final Path tree = Files.createDirectories(dir.resolve("tree/a/b"));
		Files.write(dir.resolve("tree/top.txt"), "top".getBytes("UTF-8"));
		Files.write(dir.resolve("tree/skip.log"), "log".getBytes("UTF-8"));
		Files.write(dir.resolve("tree/a/mid.txt"), "mid".getBytes("UTF-8"));
		Files.write(dir.resolve("tree/a/b/deep.txt"), "deep".getBytes("UTF-8"));
		final File zip = dir.resolve("out.zip").toFile();

		final ZipCompressor compressor = new ZipCompressor();
		compressor.setComment("made by a test");
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		final CountingMonitor monitor = new CountingMonitor(Long.MAX_VALUE);
		// This is dir/tree; names are relative to it, so the folder's own name appears in no
		// entry.
		compressor.compressFolder(tree.getParent().getParent().toFile(), zip, monitor);
		assertEquals(Set.of("a/b/deep.txt", "a/mid.txt", "skip.log", "top.txt"), entries(zip));
		// One monitor item per file: 4.
		assertEquals(4, monitor.items);
		try (ZipFile file = new ZipFile(zip)) {
			assertEquals("made by a test", file.getComment());
			assertEquals("deep", new String(file.getInputStream(file.getEntry("a/b/deep.txt")).readAllBytes(), "UTF-8"));
		}

		compressor.setFilter(f -> !f.getName().endsWith(".log"));
		compressor.setMaxLevel(0);
		compressor.setMethod(ZipOutputStream.DEFLATED);
		compressor.compressFolder(dir.resolve("tree").toFile(), zip, null);
		assertEquals(Set.of("a/mid.txt", "top.txt"), entries(zip));

		// Each call replaces the archive. The folder a contributes its contents without the a/
		// prefix; the missing path adds nothing and raises no error.
		compressor.compressPaths(new java.util.LinkedHashSet<File>(java.util.List.of(dir.resolve("tree/top.txt").toFile(),
				dir.resolve("tree/a").toFile(), dir.resolve("missing").toFile())), zip, null);
		assertEquals(Set.of("b/deep.txt", "mid.txt", "top.txt"), entries(zip));

		// the local header carries the file's time; a STORED entry gets its size and CRC-32
		Files.setLastModifiedTime(dir.resolve("tree/top.txt"), FileTime.fromMillis(1500000000000L));
		compressor.setMethod(ZipOutputStream.STORED);
		compressor.compressPaths(Set.of(dir.resolve("tree/top.txt").toFile()), zip, null);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			final ZipEntry entry = in.getNextEntry();
			// The time is a whole, even number of seconds, which the 2-second ZIP time field holds
			// exactly.
			assertEquals(1500000000000L, entry.getTime());
			assertEquals(ZipEntry.STORED, entry.getMethod());
			assertEquals("top", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	void checks() throws IOException {
		final ZipCompressor compressor = new ZipCompressor();
		final File zip = dir.resolve("out.zip").toFile();
		// Levels run 0 to 9; methods are STORED (0) and DEFLATED (8), so 5 is refused.
		assertThrows(IllegalArgumentException.class, () -> compressor.setLevel(10));
		assertThrows(IllegalArgumentException.class, () -> compressor.setMethod(5));
		// One character over the maximum is refused.
		assertThrows(IllegalArgumentException.class, () -> compressor.setComment("x".repeat(ZipCompressor.MAX_COMMENT_LENGTH + 1)));
		// An empty set is an argument error; a null target fails with NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> compressor.compressPaths(Collections.emptySet(), zip, null));
		assertThrows(NullPointerException.class, () -> compressor.compressPaths(Set.of(dir.toFile()), null, null));
		assertThrows(IOException.class, () -> compressor.compressFolder(dir.resolve("missing").toFile(), zip, null));

		// a file that cannot be read fails in strict mode and is left out otherwise
		Files.createDirectory(dir.resolve("in"));
		// The overridden listing names a file that does not exist, so its entry cannot be read.
		final File notAFile = new File(dir.toFile(), "in") {
			@Override
			public File[] listFiles(java.io.FileFilter filter) {
				return new File[] { new File(dir.toFile(), "missing") };
			}
		};
		compressor.setStrict(false);
		compressor.compressPaths(Set.of(notAFile), zip, null);
		assertEquals(Set.of(), entries(zip));
		compressor.setStrict(true);
		assertThrows(IOException.class, () -> compressor.compressPaths(Set.of(notAFile), zip, null));

		// the end of the archive is written last: a full disk fails the call
		final File small = Files.write(dir.resolve("small.txt"), "a".getBytes("UTF-8")).toFile();
		// /dev/full opens but fails every write for lack of space, so this check needs a system
		// that has it.
		assertThrows(IOException.class, () -> compressor.compressPaths(Set.of(small), new File("/dev/full"), null));
	}
}
