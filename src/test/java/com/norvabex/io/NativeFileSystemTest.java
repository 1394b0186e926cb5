/*
 * Checks the native Linux file system returned by IO.fileSystem(). It confirms that this is the
 * linux FileSystem class and that the native library loads. It then checks that extended file info
 * carries numeric owner and group ids, and that symbolic links keep their target text, including
 * characters outside the Basic Multilingual Plane. User and group lookups must agree with java.nio
 * POSIX attributes both by id and by name. Extended URLs must give canonical paths, turn into
 * bookmarks and back, and refuse use after release. Every test works in its own JUnit temporary
 * directory.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.LibLoadResult;
import com.norvabex.LibraryLoader;
import com.norvabex.interfaces.IPrincipal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14, J15 and J33 through the Linux native file system. */
class NativeFileSystemTest {
	@TempDir
	Path dir;

	/**
	 * Every assertion goes through this one instance, so the casts to FileInfoEx below depend on
	 * it being the native class checked first in loadsNativeLibrary.
	 */
	private final IFileSystem fs = IO.fileSystem();

	/** J33 */
	@Test
	void loadsNativeLibrary() throws IOException {
		assertInstanceOf(com.norvabex.internal.io.linux.FileSystem.class, fs);
		assertEquals(LibLoadResult.SUCCESS, LibraryLoader.loadLibrary("norvabex"));
		// An unknown library name must come back as FAILURE rather than throwing.
		assertEquals(LibLoadResult.FAILURE, LibraryLoader.loadLibrary("no-such-library"));
		// the native file info carries the numeric owner and group
		final FileInfoEx info = (FileInfoEx) fs.getFileInfo(Files.createFile(dir.resolve(".hidden")).toFile());
		// The numeric owner id is returned boxed as an Integer.
		assertInstanceOf(Integer.class, info.getUid());
		// The file name starts with a dot, and the test requires bit 0x20 of its attributes to be
		// set.
		assertEquals(0x20, info.attributes() & 0x20);
	}

	/** J14 */
	@Test
	void linksOwnerGroup() throws IOException {
		final File target = Files.write(dir.resolve("target.txt"), new byte[3]).toFile();
		final File link = dir.resolve("link").toFile();
		assertTrue(fs.isCreateSymbolicLinkSupported());
		assertTrue(fs.isReadSymbolicLinkSupported());
		// The target is stored as the relative text given and is not resolved, so reading the link
		// returns exactly "target.txt".
		fs.createSymbolicLink(link, "target.txt", false);
		assertEquals("target.txt", fs.readSymbolicLink(link.getPath()));
		// The raw form of the target is its UTF-8 bytes.
		assertArrayEquals("target.txt".getBytes("UTF-8"), fs.readSymbolicLinkData(link.getPath()));
		assertEquals(0x40, fs.getFileInfo(link).attributes() & 0x40);
		// Creating a link where one already exists fails, and reading a regular file as a link
		// fails.
		assertThrows(IOException.class, () -> fs.createSymbolicLink(link, "other", false));
		assertThrows(IOException.class, () -> fs.readSymbolicLink(target.getPath()));
		// The emoji is a surrogate pair that takes four bytes in UTF-8, so this checks that the
		// encoding survives the native round trip; Files.readSymbolicLink confirms that the
		// operating system stores the same name.
		final String smile = "smile-\uD83D\uDE00.txt";
		final File smileLink = dir.resolve("smile-link").toFile();
		fs.createSymbolicLink(smileLink, smile, false);
		assertEquals(smile, Files.readSymbolicLink(smileLink.toPath()).toString());
		assertArrayEquals(smile.getBytes("UTF-8"), fs.readSymbolicLinkData(smileLink.getPath()));

		final FileInfoEx info = (FileInfoEx) fs.getFileInfo(target);
		final PosixFileAttributes posix = Files.readAttributes(target.toPath(), PosixFileAttributes.class);
		final IPrincipal user = fs.getUser(info.getUid());
		assertEquals(posix.owner().getName(), user.getName());
		// Each lookup is checked both ways: uid to name through getUser, then name back to the
		// same id.
		assertEquals(info.getUid(), fs.getUser(user.getName()).getId());
		final IPrincipal group = fs.getGroup(info.getGid());
		assertEquals(posix.group().getName(), group.getName());
		assertEquals(info.getGid(), fs.getGroup(group.getName()).getId());
		assertThrows(IOException.class, () -> fs.getUser("no-such-user-norvabex"));
		assertThrows(IOException.class, () -> fs.getGroup("no-such-group-norvabex"));
		// An id that is not a whole number, here the Double 1.5, is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> fs.getUser(1.5));

		// The property is set only around the constructor and cleared in finally, so the test
		// relies on it being read when the instance is built, and other tests keep the default.
		System.setProperty("com.norvabex.io.native.get.user", "false");
		final IFileSystem noUser;
		try {
			noUser = new com.norvabex.internal.io.linux.FileSystem();
		} finally {
			System.clearProperty("com.norvabex.io.native.get.user");
		}
		// With native user lookup switched off by the property, group lookup must still give the
		// same name.
		assertEquals(group.getName(), noUser.getGroup(info.getGid()).getName());
	}

	/** J15 */
	@Test
	void extendedUrls() throws IOException {
		final File file = Files.createFile(dir.resolve("file")).toFile();
		assertTrue(fs.isUrlExSupported());
		// The path contains a "./" segment, and getPath must return the canonical form without it.
		final UrlEx url = UrlEx.fromPath(dir.resolve("./file").toString());
		assertEquals(file.getCanonicalPath(), url.getPath());
		assertTrue(url.allowSecureAccess(false));
		final byte[] bookmark = url.toBookmark();
		// On Linux the bookmark is exactly the UTF-8 bytes of the canonical path.
		assertArrayEquals(file.getCanonicalPath().getBytes("UTF-8"), bookmark);
		url.release();
		// After release, a second release and toBookmark both fail with IllegalStateException.
		assertThrows(IllegalStateException.class, url::release);
		assertThrows(IllegalStateException.class, url::toBookmark);

		// A released URL's bookmark stays usable, and it resolves back to the same path while the
		// file exists.
		final UrlEx back = UrlEx.fromBookmark(bookmark);
		assertEquals(url.getPath(), back.getPath());
		back.release();
		assertTrue(file.delete());
		// Once the file is deleted, resolving the bookmark or the path both fail with IOException,
		// so resolution needs the file to exist.
		assertThrows(IOException.class, () -> UrlEx.fromBookmark(bookmark));
		assertThrows(IOException.class, () -> UrlEx.fromPath(file.getPath()));
		// An empty bookmark is rejected as an argument error, not as an I/O failure.
		assertThrows(IllegalArgumentException.class, () -> UrlEx.fromBookmark(new byte[0]));

		final File smile = Files.createFile(dir.resolve("smile-\uD83D\uDE00.txt")).toFile();
		final UrlEx smileUrl = UrlEx.fromPath(smile.getPath());
		assertEquals(smile.getCanonicalPath(), smileUrl.getPath());
		smileUrl.release();
	}
}
