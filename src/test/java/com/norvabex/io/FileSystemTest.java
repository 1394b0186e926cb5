/*
 * Runs file system checks in a temporary directory, each on both the host's native Linux
 * implementation from IO.fileSystem() and DefaultFileSystem. The checks cover reading, setting and
 * listing file info, byte comparison, copying and moving with progress monitors, and deleting
 * trees. CountingMonitor counts bytes and items and cancels past a limit. Target is a non-local
 * destination that takes the bytes through ICopyFrom. Blocker keeps a directory from being deleted
 * on the first try, so each answer to that failure can be checked.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.interfaces.ICopyFrom;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.internal.io.AbstractFileSystem;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** J9-J12 on the host's file system and on DefaultFileSystem. */
class FileSystemTest {
	@TempDir
	Path dir;

	static Stream<AbstractFileSystem> fileSystems() {
		// The assertion binds these tests to a Linux host, where each parameterized test runs once
		// per implementation.
		assertInstanceOf(com.norvabex.internal.io.linux.FileSystem.class, IO.fileSystem());
		return Stream.of((AbstractFileSystem) IO.fileSystem(), DefaultFileSystem.getInstance());
	}

	private File write(String name, String content) throws IOException {
		return Files.write(dir.resolve(name), content.getBytes("UTF-8")).toFile();
	}

	/** J9 */
	@ParameterizedTest
	@MethodSource("fileSystems")
	void fileInfo(AbstractFileSystem fs) throws IOException {
		final File file = write("a.txt", "hello");
		Files.createDirectory(dir.resolve("sub"));

		final FileInfo info = fs.getFileInfo(file);
		assertEquals("a.txt", info.name());
		assertFalse(info.isDirectory());
		assertEquals(file.lastModified(), info.lastModifiedTime());
		assertTrue(info.toString().contains("size=5"), info.toString());
		assertTrue(fs.getFileInfo(dir.toFile()).isDirectory());
		// The root "/" has no file name, yet it must still be reported as a directory.
		assertTrue(fs.getFileInfo(new File("/")).isDirectory()); // a root has no file name

		// Bits 16, 17 and 19 give "rw-r-----"; 1600000000000L is the wanted modification time.
		final FileInfo wanted = new FileInfo("a.txt", 0x10000 | 0x20000 | 0x80000, 5, 1600000000000L);
		// The asserts below show that the flags 0x1 | 0x4 apply both the permissions and the
		// modification time.
		fs.setFileInfo(file, wanted, 0x1 | 0x4);
		final FileInfo set = fs.getFileInfo(file);
		assertTrue(set.equalsSettable(wanted), set.toString());
		assertEquals("rw-r-----", FileInfo.toStringAttributes(set.permissions()));
		assertEquals(1600000000000L, file.lastModified());

		final FileInfo[] list = fs.listFileInfos(dir.toFile(), 0, null, 0);
		// Listing order is not fixed, so the names are sorted before indexing.
		Arrays.sort(list, (a, b) -> a.name().compareTo(b.name()));
		assertEquals("a.txt", list[0].name());
		assertEquals("sub", list[1].name());
		assertTrue(list[1].isDirectory());

		// a name beyond U+FFFF crosses as its UTF-8 bytes
		final File smile = write("smile-\uD83D\uDE00.txt", "");
		// A name with a surrogate pair must come back unchanged from getFileInfo and from the
		// listing.
		assertEquals(smile.getName(), fs.getFileInfo(smile).name());
		assertTrue(Arrays.stream(fs.listFileInfos(dir.toFile(), 0, null, 0)).anyMatch(i -> i.name().equals(smile.getName())));

		assertEquals(DefaultFileSystem.getInstance().getSupportedAttributes(), fs.getSupportedAttributes());
		assertTrue(fs.isStorageListenerSupported());
		assertFalse(fs.isMoveToTrashSupported());
		assertFalse(fs.isContextMenuSupported());

		// StructFileInfo links each child to its parent, and its toString ends with the bracketed
		// names of its children.
		final StructFileInfo root = new StructFileInfo(fs.getFileInfo(dir.toFile()), null);
		root.addChild(new StructFileInfo(list[0], root));
		assertSame(root, root.getChildren().get(0).getParent());
		assertTrue(root.toString().endsWith("[a.txt]"), root.toString());
	}

	/** J9, J10: an exception of the monitor stops the native listing and compare, and reaches the caller. */
	@Test
	void monitorException() throws IOException {
		final File a = write("a", "same"), b = write("b", "same");
		write("c", "c");
		// A one-element array lets the anonymous monitor change the count.
		final int[] calls = {0};
		final NullSyncProgressMonitor monitor = new NullSyncProgressMonitor() {
			@Override
			public boolean isCanceled() {
				calls[0]++;
				throw new IllegalStateException("monitor");
			}
		};
		assertThrows(IllegalStateException.class, () -> IO.fileSystem().listFileInfos(dir.toFile(), 0, monitor, 0));
		assertThrows(IllegalStateException.class, () -> IO.fileSystem().compareByteByByte(a, b, monitor));
		// Two calls in all: each operation stops at its first isCanceled call and passes the
		// exception up.
		assertEquals(2, calls[0]);
	}

	@ParameterizedTest
	@MethodSource("fileSystems")
	void fileInfoErrors(AbstractFileSystem fs) {
		final File missing = dir.resolve("missing").toFile();
		assertThrows(IOException.class, () -> fs.getFileInfo(missing));
		assertThrows(IOException.class, () -> fs.listFileInfos(missing, 0, null, 0));
		// Setting with flag 0x80 is rejected with IllegalArgumentException rather than an
		// IOException.
		assertThrows(IllegalArgumentException.class, () -> fs.setFileInfo(missing, new FileInfo("m", 0, 0, 0), 0x80));
	}

	/** J10 */
	@ParameterizedTest
	@MethodSource("fileSystems")
	void compareByteByByte(AbstractFileSystem fs) throws IOException {
		final File a = write("a", "same content"), b = write("b", "same content");
		assertTrue(fs.compareByteByByte(a, b, null));
		// Equal length with one byte changed, one extra byte, or a directory each gives false,
		// while a missing file throws.
		assertFalse(fs.compareByteByByte(a, write("c", "same kontent"), null));
		assertFalse(fs.compareByteByByte(a, write("d", "same content!"), null));
		assertFalse(fs.compareByteByByte(a, dir.toFile(), null));
		assertThrows(IOException.class, () -> fs.compareByteByByte(a, dir.resolve("missing").toFile(), null));
		// The monitor is canceled before the call, so files that are equal still compare false.
		assertFalse(fs.compareByteByByte(a, b, new CountingMonitor(0) {{ setCanceled(true); }}));
	}

	/** J11 */
	@ParameterizedTest
	@MethodSource("fileSystems")
	void copyAndMove(AbstractFileSystem fs) throws IOException {
		final File src = write("src.txt", "0123456789");
		// Set through the native implementation, so both runs start from "rwx------" and the same
		// time.
		IO.fileSystem().setFileInfo(src, new FileInfo("src.txt", 0x10000 | 0x20000 | 0x40000, 10, 1500000000000L), 0x1 | 0x4);

		CountingMonitor monitor = new CountingMonitor(Long.MAX_VALUE);
		final File copy = dir.resolve("copy.txt").toFile();
		// copyFile returns the number of bytes copied, and the monitor is told 10 bytes and 1
		// item.
		assertEquals(10, fs.copyFile(src.getPath(), copy.getPath(), monitor));
		assertEquals(10, monitor.bytes);
		assertEquals(1, monitor.items);
		assertTrue(fs.compareByteByByte(src, copy, null));

		final File copy2 = dir.resolve("copy2.txt").toFile();
		assertEquals(10, fs.copyFile(new LocalFile(src), new LocalFile(copy2), null));
		assertTrue(fs.getFileInfo(copy2).equalsSettable(fs.getFileInfo(src)));

		monitor = new CountingMonitor(Long.MAX_VALUE);
		final File moved = dir.resolve("moved.txt").toFile();
		assertEquals(10, fs.moveFile(new LocalFile(copy2), new LocalFile(moved), monitor));
		assertFalse(copy2.exists());
		assertEquals(10, monitor.bytes);
		assertEquals("0123456789", new String(Files.readAllBytes(moved.toPath()), "UTF-8"));

		// between two IFile classes the destination gets the source's file info
		final File moved2 = dir.resolve("moved2.txt").toFile();
		// The anonymous subclass makes the source a different class from the destination.
		fs.moveFile(new LocalFile(moved) {}, new LocalFile(moved2), null);
		assertFalse(moved.exists());
		assertTrue(fs.getFileInfo(moved2).equalsSettable(fs.getFileInfo(src)));

		// Target reports isLocal false, and the test expects copyFile to hand it a stream through
		// copyFrom with the source's name as id.
		final Target target = new Target(dir.resolve("remote").toFile());
		fs.copyFile(new LocalFile(src), target, null);
		assertEquals("src.txt", target.id);
		assertEquals("0123456789", target.received.toString("UTF-8"));
		assertThrows(IOException.class, () -> fs.copyFile(dir.resolve("missing").toString(), copy.getPath(), null));
	}

	/** J11: a copy whose native part cannot be linked is made in Java */
	@Test
	void copyWithoutNative() throws IOException {
		final File src = write("src.txt", "0123456789"), copy = dir.resolve("copy.txt").toFile();
		// The native copy hook throws UnsatisfiedLinkError, and copyFile must still copy all 10
		// bytes.
		final AbstractFileSystem fs = new com.norvabex.internal.io.linux.FileSystem() {
			@Override
			protected long nCopyFileCallback(String srcPath, String dstPath, int optFlags, ISyncProgressMonitor monitor) {
				throw new UnsatisfiedLinkError("nCopyFileCallback");
			}
		};
		assertEquals(10, fs.copyFile(src.getPath(), copy.getPath(), null));
		assertTrue(fs.compareByteByByte(src, copy, null));
	}

	@ParameterizedTest
	@MethodSource("fileSystems")
	void cancelStopsCopy(AbstractFileSystem fs) throws IOException {
		// 9 << 20 is 9 MiB of zeros, and the monitor cancels after the first byte reported.
		final File big = Files.write(dir.resolve("big"), new byte[9 << 20]).toFile();
		final CountingMonitor monitor = new CountingMonitor(1);
		final long copied = fs.copyFile(big.getPath(), dir.resolve("big2").toString(), monitor);
		// The copy must stop partway, and the bytes reported must equal the returned count.
		assertTrue(copied > 0 && copied < big.length(), Long.toString(copied));
		assertEquals(copied, monitor.bytes);
	}

	/** A file elsewhere that takes the bytes itself. */
	static class Target extends LocalFile implements ICopyFrom {
		String id;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Target(File file) {
			super(file);
		}

		@Override
		public boolean isLocal() {
			return false;
		}

		@Override
		public long copyFrom(InputStream source, String id, String name, long length, ISyncProgressMonitor monitor) throws IOException {
			this.id = id;
			// transferTo returns the number of bytes it moved, which becomes copyFrom's result.
			return source.transferTo(received);
		}
	}

	/** J12 */
	@Test
	void deleteTree() throws IOException {
		Files.createDirectories(dir.resolve("tree/sub"));
		write("tree/sub/a", "a");
		write("tree/b", "b");
		// a link is deleted as itself, never followed
		final Path outside = Files.createDirectories(dir.resolve("outside"));
		write("outside/keep", "k");
		// The link points outside the tree, so following it would delete outside/keep.
		Files.createSymbolicLink(dir.resolve("tree/link"), outside);
		// For this tree DefaultFileSystem.delete returns false, while the native one removes all
		// of it.
		assertFalse(DefaultFileSystem.getInstance().delete(dir.resolve("tree").toFile(), false));
		assertTrue(IO.fileSystem().delete(dir.resolve("tree").toFile(), false));
		assertFalse(Files.exists(dir.resolve("tree")));
		// deletePath on a link removes only the link.
		assertTrue(DefaultFileSystem.deletePath(Files.createSymbolicLink(dir.resolve("top"), outside).toFile(), null));
		assertTrue(Files.exists(dir.resolve("outside/keep")));
	}

	@Test
	void deleteAnswers() throws IOException {
		for (IDeleteProgressMonitor.Action answer : IDeleteProgressMonitor.Action.values()) {
			final Path tree = Files.createDirectories(dir.resolve("tree" + answer + "/sub"));
			write("tree" + answer + "/sub/a", "a");
			write("tree" + answer + "/b", "b");
			// Trace for RETRY: deleting a adds sub/late, so sub fails at attempt 1, and RETRY
			// fails again at attempt 2; Blocker then removes late and answers RETRY, so the third
			// try succeeds, giving attempts [1, 2].
			final Blocker monitor = new Blocker(answer);
			final boolean deleted = DefaultFileSystem.deletePath(tree.getParent().toFile(), monitor);
			assertEquals(answer == IDeleteProgressMonitor.Action.RETRY, deleted, answer.name());
			assertEquals(answer == IDeleteProgressMonitor.Action.RETRY ? List.of(1, 2) : List.of(1), monitor.attempts);
			assertEquals(answer == IDeleteProgressMonitor.Action.RETRY, !Files.exists(tree), answer.name());
			// SKIP leaves sub in place but still deletes b.
			if (answer == IDeleteProgressMonitor.Action.SKIP) // goes on with the rest
				assertFalse(Files.exists(tree.resolveSibling("b")));
		}
		// itemDeleted returning false makes deletePath return false even for a plain file that was
		// deleted.
		assertFalse(DefaultFileSystem.deletePath(write("c", "c"), new Blocker(null) {
			@Override
			public boolean itemDeleted(File path) {
				return false;
			}
		}));

		// a listing that fails once and succeeds on RETRY goes on to delete
		final File listedLate = new File(Files.createDirectories(dir.resolve("late/sub")).getParent().toString()) {
			boolean failed;

			@Override
			public File[] listFiles() {
				if (failed)
					return super.listFiles();
				failed = true;
				return null;
			}
		};
		// itemListFailed answers RETRY, so the second listing succeeds and the tree is deleted.
		assertTrue(DefaultFileSystem.deletePath(listedLate, new Blocker(null) {
			@Override
			public Action itemListFailed(File path, int attempt) {
				return Action.RETRY;
			}
		}));
		assertFalse(listedLate.exists());
	}

	/** Makes "sub" undeletable by adding a file when its content is gone, and answers its failure. */
	static class Blocker implements IDeleteProgressMonitor {
		final Action answer;
		/**
		 * Records each attempt number passed to itemDeleteFailed.
		 */
		final List<Integer> attempts = new ArrayList<Integer>();

		Blocker(Action answer) {
			this.answer = answer;
		}

		@Override
		public Action itemListFailed(File path, int attempt) {
			return Action.CANCEL;
		}

		@Override
		public Action itemDeleteFailed(File path, int attempt) {
			attempts.add(attempt);
			// At attempt 2 the blocking file is removed, so the retry that follows succeeds.
			if (attempt == 2)
				new File(path, "late").delete();
			// The chosen answer is given only for the first failure, and RETRY for any later one.
			return attempt == 1 ? answer : Action.RETRY;
		}

		@Override
		public boolean itemDeleted(File path) {
			if (path.getName().equals("a"))
				try {
					// Creating late in a's parent keeps sub from being empty when its own deletion
					// comes.
					new File(path.getParentFile(), "late").createNewFile();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			return true;
		}
	}
}
