package com.norvabex.io;

import com.norvabex.internal.io.BaseFileSystem;

import java.io.IOException;

/**
 * <p>Extended unique reference to File.</p>
 *
 */
public class UrlEx {

	public final static UrlEx fromBookmark(final byte[] bookmark) throws IOException {
		return UrlEx.getFS().urlFromBookmark(bookmark);
	}
	
	public final static UrlEx fromPath(final String path) throws IOException {
		return UrlEx.getFS().urlFromPath(path);
	}
	
	/**
	 * Bookmarks and native URLs exist only when the active file system is the native
	 * implementation. Otherwise every caller of this method throws.
	 */
	private final static BaseFileSystem getFS() throws UnsupportedOperationException {
		IFileSystem fs = IO.fileSystem();
		if (!(fs instanceof BaseFileSystem)) {
			throw new UnsupportedOperationException("No native FS");
		}
		return (BaseFileSystem)fs;
	}

	// Private variables

	private String path;
	private long pointer;

	// Constructors

	/**
	 * Create reference to native file.
	 * @param path      Non-empty path
	 * @param pointer   Native pointer, must not be 0
	 * @throws IllegalArgumentException
	 */
	UrlEx(final String path, final long pointer) {
		super();
		// 0 is the released marker, so a live instance never holds it.
		if (0 == pointer) {
			throw new IllegalArgumentException("0 pointer");
		}
		if ((null == path) || (path.length() <= 0)) {
			throw new IllegalArgumentException("path: " + path);
		}
		this.path = path;
		this.pointer = pointer;
	}
	
	// Public methods

	/**
	 * <p>Allow secure access to directory identification by this Url.</p>
	 *
	 * <p>URL must "point" to directory!</p>
	 * @param autoRelease
	 * @return True if operation is allowed.
	 * @throws IllegalStateException
	 */
	public synchronized boolean allowSecureAccess(boolean autoRelease) {
		// Checked under the same lock as release(), so the pointer cannot be freed between the
		// check and the native call.
		checkReleased();
		return UrlEx.getFS().allowSecureAccess(this.pointer, autoRelease);
	}

	private void checkReleased() {
		if (this.pointer == 0) {
			throw new IllegalStateException("Released " + UrlEx.this);
		}
	}
	
	public String getPath() {
		return this.path;
	}

	/**
	 * <p>Release URL object.</p>
	 * @throws IllegalStateException
	 */
	public synchronized void release() {
		checkReleased();
		UrlEx.getFS().urlRelease(this.pointer);
		// Zeroed after the native release, so a second release() or any later call throws instead
		// of passing a freed pointer on.
		this.pointer = 0;
	}

	/**
	 * <p>Get bookmark identifier of this file.</p>
	 *
	 * @return bookmark data
	 * @throws IOException
	 * @throws IllegalStateException If released
	 * @throws UnsupportedOperationException On non-native file system
	 */
	public final synchronized byte[] toBookmark() throws IOException {
		checkReleased();
		return UrlEx.getFS().urlToBookmark(this.pointer);
	}

	@Override
	public synchronized String toString() {
		// Synchronized so that the printed state matches a concurrent release().
		return "'" + this.path + "' " + ((this.pointer == 0) ? "Released" : "@@" + this.pointer);
	}

}
