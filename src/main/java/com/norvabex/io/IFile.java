package com.norvabex.io;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file handed to {@link IFileSystem#copyFile(IFile, IFile, com.norvabex.interfaces.ISyncProgressMonitor)}
 * and {@link IFileSystem#moveFile(IFile, IFile, com.norvabex.interfaces.ISyncProgressMonitor)}.
 * 
 * @threadsafe no
 * @persistent no
 */
public interface IFile extends IStreamProvider {

	/**
	 * Local files have a path in the host file system; the others are reached through getUri().
	 */
	public boolean isLocal();

	public String getPath();

	public String getName();

	public long size() throws IOException;

	/**
	 * Kept apart from size(), which does not include it.
	 */
	public long resourceForkSize() throws IOException;

	public boolean exists() throws IOException;

	public boolean delete() throws IOException;

	public long getLastModifiedTime() throws IOException;

	/**
	 * The settable part of the result is what setFileInfo writes back; FileInfo.equalsSettable
	 * compares only that part.
	 */
	public FileInfo getFileInfo() throws IOException;

	public void setFileInfo(FileInfo info) throws IOException;

	public URI getUri();

	/**
	 * Makes this file from the resource at {@code from}.
	 */
	public void renameTo(URI from, IProgressMonitor monitor, boolean overwrite) throws IOException;

}
