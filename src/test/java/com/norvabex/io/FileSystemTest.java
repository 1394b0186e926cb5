package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.internal.io.AbstractFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** J9-J12 on the host's file system and on DefaultFileSystem. */
class FileSystemTest {
	@TempDir
	Path dir;

	static Stream<AbstractFileSystem> fileSystems() {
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

		final FileInfo wanted = new FileInfo("a.txt", 0x10000 | 0x20000 | 0x80000, 5, 1600000000000L);
		fs.setFileInfo(file, wanted, 0x1 | 0x4);
		final FileInfo set = fs.getFileInfo(file);
		assertTrue(set.equalsSettable(wanted), set.toString());
		assertEquals("rw-r-----", FileInfo.toStringAttributes(set.permissions()));
		assertEquals(1600000000000L, file.lastModified());

		final FileInfo[] list = fs.listFileInfos(dir.toFile(), 0, null, 0);
		Arrays.sort(list, (a, b) -> a.name().compareTo(b.name()));
		assertEquals("a.txt", list[0].name());
		assertEquals("sub", list[1].name());
		assertTrue(list[1].isDirectory());

		assertEquals(DefaultFileSystem.getInstance().getSupportedAttributes(), fs.getSupportedAttributes());
		assertTrue(fs.isStorageListenerSupported());
		assertFalse(fs.isMoveToTrashSupported());
		assertFalse(fs.isContextMenuSupported());

		final StructFileInfo root = new StructFileInfo(fs.getFileInfo(dir.toFile()), null);
		root.addChild(new StructFileInfo(list[0], root));
		assertSame(root, root.getChildren().get(0).getParent());
		assertTrue(root.toString().endsWith("[a.txt]"), root.toString());
	}

	@ParameterizedTest
	@MethodSource("fileSystems")
	void fileInfoErrors(AbstractFileSystem fs) {
		final File missing = dir.resolve("missing").toFile();
		assertThrows(IOException.class, () -> fs.getFileInfo(missing));
		assertThrows(IOException.class, () -> fs.listFileInfos(missing, 0, null, 0));
		assertThrows(IllegalArgumentException.class, () -> fs.setFileInfo(missing, new FileInfo("m", 0, 0, 0), 0x80));
	}
}
