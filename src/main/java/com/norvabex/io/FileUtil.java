package com.norvabex.io;

/**
 * File name helpers.
 */
public final class FileUtil {

	/**
	 * @return the extension of the last path segment without the dot, "" if none
	 */
	public static String getExtension(String uri) {
		// Either separator ends a segment. "a/b.tar.gz" gives "gz", ".bashrc" gives "bashrc", and
		// "a.b/c" gives "".
		final String name = uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')) + 1);
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * No instance.
	 */
	private FileUtil() {
	}
}
