package com.norvabex.io;

import java.io.File;

/**
 * Information of a file or directory, as {@link IFileSystem} reads and sets it.
 * <p>
 * Attribute bits: 0x1 directory, 0x20 hidden, 0x40 link, and the permissions
 * 0x10000 (owner read) up to 0x1000000 (others execute).
 * 
 * @threadsafe yes
 * @persistent no
 */
public class FileInfo {

	/** The permission bits of the attributes: owner, group and others rwx. */
	private static final int PERMISSIONS = 0x1ff0000;
	/**
	 * Bit i of the permissions is OWNER_READ << i, for i from 0 to 8.
	 */
	private static final int OWNER_READ = 0x10000;
	private static final int DIRECTORY = 0x1;

	private final String name;
	private final int attributes;
	/**
	 * Package visible, because there is no getter and FileInfoEx reads it when cloning.
	 */
	final long size;
	private final long lastModified;

	public static FileInfo createFromPath(File path) {
		final boolean directory = path.isDirectory();
		// Only the directory bit is set: no permission, hidden or link bits. A directory gets size
		// 0.
		return new FileInfo(path.getName(), directory ? DIRECTORY : 0, directory ? 0 : path.length(), path.lastModified());
	}

	/**
	 * @return the {@code rwxr-xr-x} form of the permission bits
	 */
	public static String toStringAttributes(int permissions) {
		final StringBuilder buf = new StringBuilder(9);
		// Bit i maps to "rwx".charAt(i % 3), lowest bit first. Example: 0x16F0000 has bits
		// 0,1,2,3,5,6,8 set and gives "rwxr-xr-x".
		for (int i = 0; i < 9; i++)
			buf.append((permissions & (OWNER_READ << i)) != 0 ? "rwx".charAt(i % 3) : '-');
		return buf.toString();
	}

	public FileInfo(String name, int attributes, long size, long lastModified) {
		this.name = name;
		this.attributes = attributes;
		this.size = size;
		this.lastModified = lastModified;
	}

	public FileInfo cloneUsingNewName(String newName) {
		return new FileInfo(newName, attributes, size, lastModified);
	}

	public String name() {
		return name;
	}

	public boolean isDirectory() {
		return (attributes & DIRECTORY) != 0;
	}

	public long lastModifiedTime() {
		return lastModified;
	}

	public int attributes() {
		return attributes;
	}

	public int permissions() {
		return attributes & PERMISSIONS;
	}

	/**
	 * True when any of the given bits is set, not only when all are.
	 */
	public boolean hasPermission(int bit) {
		return (attributes & bit) != 0;
	}

	/**
	 * @return whether the infos agree in what {@link IFileSystem#setFileInfo(File, FileInfo, int)} sets
	 */
	public boolean equalsSettable(FileInfo other) {
		// Name, size and the non-permission attribute bits are ignored. Null never agrees.
		return other != null && permissions() == other.permissions() && lastModified == other.lastModified;
	}

	@Override
	public String toString() {
		// Example: "docs dir rwxr-xr-x size=0 modified=...".
		return new StringBuilder(name).append(isDirectory() ? " dir " : " ").append(toStringAttributes(permissions())).
				append(" size=").append(size).append(" modified=").append(lastModified).toString();
	}
}
