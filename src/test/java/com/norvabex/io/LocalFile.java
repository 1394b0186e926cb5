/*
 * Adapts a java.io.File to the library's IFile interface. Streams, name, size, existence, deletion
 * and timestamps go straight to the File, while file info is read and written through the shared
 * IO.fileSystem(). It always reports itself as local with a resource fork of size 0, and renameTo
 * moves the file named by a URI onto this file's path.
 */
package com.norvabex.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/** An {@link IFile} on the local disk, as the library's callers hand one in. */
class LocalFile implements IFile {
	final File file;

	LocalFile(File file) {
		this.file = file;
	}

	@Override
	public OutputStream createOutputStream(boolean append) throws IOException {
		return new FileOutputStream(file, append);
	}

	@Override
	public InputStream createInputStream(boolean fullCache) throws IOException {
		// Each call opens a new FileInputStream on the same file.
		return new FileInputStream(file);
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public long size() {
		return file.length();
	}

	@Override
	public long resourceForkSize() {
		return 0;
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public long getLastModifiedTime() {
		return file.lastModified();
	}

	@Override
	public FileInfo getFileInfo() throws IOException {
		// File info comes from the shared file system, so the platform implementation fills it.
		return IO.fileSystem().getFileInfo(file);
	}

	@Override
	public void setFileInfo(FileInfo info) throws IOException {
		IO.fileSystem().setFileInfo(file, info, 0x1 | 0x4);
	}

	@Override
	public URI getUri() {
		return file.toURI();
	}

	@Override
	public void renameTo(URI from, IProgressMonitor monitor, boolean overwrite) throws IOException {
		// java.io.File.renameTo reports failure only by returning false, so that result is turned
		// into an IOException naming both the source and the target.
		if (!new File(from).renameTo(file))
			throw new IOException("Cannot rename " + from + " to " + file);
	}
}
