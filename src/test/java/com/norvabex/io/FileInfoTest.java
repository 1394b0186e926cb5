/*
 * Checks FileInfo's attribute bits and the cloning of FileInfoEx. permissions() keeps only the
 * permission bits of the attribute word, and toStringAttributes renders bit 16+i as letter i of
 * "rwxrwxrwx". equalsSettable ignores the name, the third argument and the non-permission bits,
 * but not the fourth argument or the permission set.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FileInfoTest {
	@Test
	void permissionsAndClones() {
		final FileInfo info = new FileInfo("x", 0x1 | 0x40 | 0x1ff0000 | 0x2000000, 0, 7);
		assertTrue(info.isDirectory());
		assertEquals(0x1ff0000, info.permissions());
		assertEquals("rwxrwxrwx", FileInfo.toStringAttributes(info.permissions()));
		// Bits 16, 18, 21 and 23 set positions 0, 2, 5 and 7: r-x--x-w-.
		assertEquals("r-x--x-w-", FileInfo.toStringAttributes(0x10000 | 0x40000 | 0x200000 | 0x800000));
		// 0x1000000 is bit 24, the last x.
		assertTrue(info.hasPermission(0x1000000));
		assertFalse(new FileInfo("y", 0x10000, 0, 7).hasPermission(0x20000));
		assertTrue(info.equalsSettable(new FileInfo("other", 0x1ff0000, 9, 7)));
		assertFalse(info.equalsSettable(new FileInfo("x", 0x1ff0000, 0, 8)));
		assertFalse(info.equalsSettable(new FileInfo("x", 0x10000, 0, 7)));

		final FileInfoEx ex = new FileInfoEx("a", 0x10000, 3, 4, 5, 6, "u", "g");
		// The clone stays a FileInfoEx, and only its name changes.
		final FileInfoEx clone = (FileInfoEx) ex.cloneUsingNewName("b");
		assertEquals("b", clone.name());
		assertEquals(5, clone.lastAccessedTime());
		assertEquals(6, clone.createdTime());
		assertEquals("u", clone.getUid());
		assertEquals("g", clone.getGid());
		assertTrue(clone.equalsSettable(ex));
	}
}
