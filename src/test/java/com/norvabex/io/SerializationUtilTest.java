/*
 * Checks that SerializationUtil.resolveClass finds library classes and array types from their JVM
 * binary names, and that it attaches a given earlier throwable as the cause of its
 * ClassNotFoundException. It also covers parent-package listing in HexStringUtil and extension
 * extraction in FileUtil.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J32 */
class SerializationUtilTest {
	@Test
	void resolvesThroughBundles() throws ClassNotFoundException {
		assertSame(FileInfo.class, SerializationUtil.resolveClass("com.norvabex.io.FileInfo", null));
		// Array classes use the JVM descriptor form "[L...;", with one bracket per dimension.
		assertSame(FileInfo[].class, SerializationUtil.resolveClass("[Lcom.norvabex.io.FileInfo;", null));
		assertSame(FileInfo[][].class, SerializationUtil.resolveClass("[[Lcom.norvabex.io.FileInfo;", null));
		final Throwable earlier = new IllegalStateException();
		// The throwable passed in becomes the cause of the ClassNotFoundException thrown.
		assertSame(earlier, assertThrows(ClassNotFoundException.class, () -> SerializationUtil.resolveClass("com.norvabex.NoSuchClass", earlier)).getCause());
		assertThrows(ClassNotFoundException.class, () -> SerializationUtil.resolveClass("java.lang.String", null)); // no bundle java.lang
		// Parent packages are listed from the nearest outward; a name without dots has none.
		assertArrayEquals(new String[] { "com.norvabex.io", "com.norvabex", "com" }, HexStringUtil.getPublicParentPackageNames("com.norvabex.io.FileInfo"));
		assertArrayEquals(new String[0], HexStringUtil.getPublicParentPackageNames("Plain"));
		// The extension is taken after the last dot of the last path segment, so the dot in
		// directory "a.b" is ignored.
		assertEquals("gz", FileUtil.getExtension("http://h/a.b/c.tar.gz"));
		// The only dot lies before the last slash, so the file has no extension.
		assertEquals("", FileUtil.getExtension("dir.d/file"));
	}
}
