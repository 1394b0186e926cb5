/*
 * Declares the host file system operations: listing and reading or setting file information,
 * links, deletion, copying, moving, byte comparison, thumbnails, context menus, users and groups.
 * Several operations come with an isXxxSupported query, and the ones that may be unavailable
 * declare UnsupportedOperationException, so callers can ask before calling. The Linux
 * implementation passes its feature set to its base class and leaves trash, context menus and
 * storage listeners out.
 */
package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * File system operations of the host, as returned by {@link IO#fileSystem()}.
 * 
 * @threadsafe yes
 * @persistent no
 */
public interface IFileSystem {

	public boolean isStorageListenerSupported();

	public void addStorageListener(File path, IStorageListener listener);

	public void removeStorageListener(File path, IStorageListener listener);

	public Menu attachContextMenu(Control control, Menu menu, Set<File> files)
			throws UnsupportedOperationException, IOException;

	public void createSymbolicLink(File linkPath, String targetPath, boolean overwrite)
			throws IOException, UnsupportedOperationException;

	public boolean delete(File path, boolean toTrash);

	public FileInfo getFileInfo(File path) throws IOException;

	public IPrincipal getGroup(Object id) throws IOException;

	public IPrincipal getUser(Object id) throws IOException;

	public int getSupportedAttributes();

	public Image getThumbnail(Device device, File path, int width, int height)
			throws IllegalArgumentException;

	public boolean isContextMenuSupported();

	public boolean isCreateSymbolicLinkSupported();

	public boolean isMoveToTrashSupported();

	public boolean isReadSymbolicLinkSupported();

	public boolean isUrlExSupported();

	public FileInfo[] listFileInfos(File path, int fileTypes, IProgressMonitor monitor, int attributes)
			throws IOException;

	public String readSymbolicLink(String linkPath) throws UnsupportedOperationException, IOException;

	public byte[] readSymbolicLinkData(String linkPath) throws UnsupportedOperationException, IOException;

	/**
	 * FileInfo.equalsSettable compares only the permission bits and the modification time, the
	 * fields its own documentation ties to this method.
	 */
	public void setFileInfo(File path, FileInfo info, int validMask) throws IOException;

	/**
	 * The example expects true for the two files written with identical bytes and false against
	 * the file with different content.
	 */
	public boolean compareByteByByte(File path1, File path2, IProgressMonitor monitor) throws IOException;

	public long copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor monitor) throws IOException;

	public long copyFile(String srcPath, String dstPath, ISyncProgressMonitor monitor) throws IOException;

	public long moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor monitor) throws IOException;

}
