/*
 * Local-disk file system that copies, moves, renames and deletes files with optional progress
 * monitors, compares two files byte by byte, reads and writes file metadata through NIO attribute
 * views, and forwards storage-change listeners to a Watcher. Copies take the FileChannel path when
 * both files are local and the stream path otherwise; moves try a same-type rename first and fall
 * back to copy plus delete. Recursive deletes return an IDeleteProgressMonitor Action, where null
 * means success and the monitor decides between RETRY and giving up. The only instance is built at
 * class load and is reached through getInstance; its one piece of state is the optional watcher.
 */
package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.ICopyFrom;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.io.IDeleteProgressMonitor.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.activation.FileTypeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFileSystem extends AbstractFileSystem {
	private static final Logger LOG = LoggerFactory.getLogger(DefaultFileSystem.class);
	/**
	 * Singleton built during class initialisation; the constructor is private, so getInstance is
	 * the only way to reach an instance.
	 */
	private static final DefaultFileSystem self = new DefaultFileSystem();

	private static final boolean USE_JDK7_FOR_ATTRIBUTES = true;
	/**
	 * Size of each of the two read buffers in compareByteByByte, so a comparison holds 128 KB of
	 * buffers at once.
	 */
	private static final int SIZE_BUF_COMPARE = 65536; // 64KB
	/**
	 * Attribute mask handed to the superclass constructor as the set of attributes this file
	 * system supports.
	 */
	private static final int SUPPORTED_ATTRIBUTES = 0x7ff0000;

	/**
	 * A relative path that exists still yields false; both conditions must hold.
	 */
	public static boolean absolutelyExists(final File file) {
		if (file.isAbsolute() && file.exists())
			return true;

		return false;
	}

	/**
	 * Same rule as the File overload, applied after wrapping the string in a File.
	 */
	public static boolean absolutelyExists(final String path) {
		final File file = new File(path);

		if (file.isAbsolute() && file.exists())
			return true;

		return false;
	}

	/**
	 * Copies data without file info, then stores a clone of the source info renamed to the
	 * destination name, and only after that deletes the source, so the source info is still
	 * readable when cloned. If the monitor is already canceled, deleteFile returns silently and
	 * the source stays. The returned value is the byte count from the copy.
	 */
	public static long copyDelete(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		final long size = copyFileImpl(srcFile, dstFile, false, monitor);
		dstFile.setFileInfo(srcFile.getFileInfo().cloneUsingNewName(dstFile.getName())); 
		deleteFile(srcFile, monitor);

		return size;
	}

	/**
	 * Both files must be non-null. A failure while copying file info is logged and swallowed, so
	 * the copied byte count is still returned.
	 */
	public static long copyFileImpl(final IFile srcFile, final IFile dstFile, final boolean copyFileInfo, final ISyncProgressMonitor monitor) throws IOException {
		if (srcFile == null)
			throw new NullPointerException("src");
		if (dstFile == null)
			throw new NullPointerException("dst");

		long size = 0;
		if (srcFile.isLocal() && dstFile.isLocal())
			size = copyUsingFileChannel(srcFile, dstFile, monitor);
		else
			size = copyUsingStream(srcFile, dstFile, monitor);

		if (copyFileInfo) {
			try {
				dstFile.setFileInfo(srcFile.getFileInfo());
			} catch (final Throwable cause) {
				LOG.error("Couldn't set FileInfo for " + dstFile, cause);
			}
		}

		return size;
	}

	private static long copyUsingStream(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		// The source stream is closed in the outer finally on every path, including when opening
		// or writing the destination throws.
		final InputStream srcStream = srcFile.createInputStream(false);
		try {
			// Destinations that implement ICopyFrom consume the stream themselves and get the
			// name, a content type guessed by the default FileTypeMap from the file name, and the
			// source's modified time; their return value is the byte count.
			if (dstFile instanceof ICopyFrom) {
				final ICopyFrom copySupport = (ICopyFrom) dstFile;
				final String fileName = srcFile.getName();

				return copySupport.copyFrom(srcStream, fileName, FileTypeMap.getDefaultFileTypeMap().getContentType(fileName), srcFile.getLastModifiedTime(), monitor);
			} else {
				final OutputStream dstStream = dstFile.createOutputStream(false);
				try {
					return StreamUtil.copyStream(srcStream, dstStream, 0, monitor);
				} finally {
					StreamUtil.closeSilently(dstStream);
				}
			}
		} finally {
			StreamUtil.closeSilently(srcStream);
		}
	}

	/**
	 * Copies the main data with the monitor and returns only its size; resource-fork bytes are
	 * copied without progress reporting and are not counted.
	 */
	private static long copyUsingFileChannel(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		final String srcAbsolutePath = srcFile.getPath();
		final String dstAbsolutePath = dstFile.getPath();
		final long size = copyUsingFileChannel(srcAbsolutePath, srcFile.size(), dstAbsolutePath, monitor);
		final long rsrcSize = srcFile.resourceForkSize();
		// A size of zero or less skips the resource-fork copy.
		if (rsrcSize > 0)
			copyUsingFileChannel(srcAbsolutePath + "/..namedfork/rsrc", rsrcSize, dstAbsolutePath + "/..namedfork/rsrc", null);

		return size;
	}

	/**
	 * The loop is bounded by the caller's srcSize, not by the file's current length, and asks
	 * transferTo for up to 4 MB per call. For a 10485760-byte file the calls move 4194304, 4194304
	 * and 2097152 bytes. The destination is opened with FileOutputStream, which truncates an
	 * existing file.
	 */
	public static final long copyUsingFileChannel(final String srcAbsolutePath, final long srcSize, final String dstAbsolutePath, final ISyncProgressMonitor monitor) throws IOException {
		final FileInputStream source = new FileInputStream(srcAbsolutePath);
		try {
			final FileChannel srcChannel = source.getChannel();
			final FileOutputStream dest = new FileOutputStream(dstAbsolutePath);
			try {
				final FileChannel dstChannel = dest.getChannel();
				long totalTransfered = 0;
				for (long bytesCopied = 0; bytesCopied < srcSize;) {
					final long size = 0x400000; // 4MB
					final long newbytesCopied = srcChannel.transferTo(bytesCopied, size, dstChannel);
					bytesCopied = bytesCopied + newbytesCopied;
					totalTransfered = totalTransfered + newbytesCopied;
					// If the monitor returns false, the partial total is returned at once and
					// itemTransferred is not reported.
					if (monitor != null && !monitor.bytesTransferred(newbytesCopied))
						return totalTransfered;
				}

				// itemTransferred is reported only after srcSize bytes have been transferred.
				if (monitor != null)
					monitor.itemTransferred();

				return totalTransfered;
			} finally {
				StreamUtil.closeSilently(dest);
			}
		} finally {
			StreamUtil.closeSilently(source);
		}
	}

	/**
	 * A canceled monitor makes this return without deleting. It throws only when delete fails and
	 * the file still exists, so a file that vanished in the meantime counts as deleted.
	 */
	public static final void deleteFile(final IFile file, final ISyncProgressMonitor monitor) throws IOException {
		if (monitor != null && monitor.isCanceled())
			return;

		if (!file.delete() && file.exists()) {
			final String errMsg = "Couldn't delete: " + file;
			LOG.error(errMsg);
			throw new IOException(errMsg);
		}
	}

	/**
	 * Directories that are not symbolic links are emptied recursively; a link to a directory is
	 * removed as a single entry and its target is left alone. Returns true only when the delete
	 * finished with a null Action.
	 */
	public static final boolean deletePath(final File file, final IDeleteProgressMonitor monitor) {
		final Action action;
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
			action = DefaultFileSystem.deleteRecursively(file, monitor);
		else
			action = DefaultFileSystem.deleteSingle(file, monitor);

		if (action == null)
			return true;

		return false;
	}

	private static final Action deleteRecursively(final File path, final IDeleteProgressMonitor monitor) {
		Action action = null;

		{
			int count = 0;
			File[] files;
			do {
				// listFiles returns null on error. If the path no longer exists, that counts as
				// success. Otherwise the monitor gets the attempt count 1, 2, … and RETRY lists
				// again, while no monitor means CANCEL.
				files = path.listFiles();
				if (files == null) {
					++count;
					LOG.warn("Failed to list contents of " + path);
					if (!path.exists())
						return null;

					if (monitor != null) {
						action = monitor.itemListFailed(path, count);
						// Monitors must never answer null, since null is reserved for success.
						if (action == null)
							throw new IllegalStateException("Should not return null");
					} else {
						action = Action.CANCEL;
					}
				}
			} while (files == null && action != null && action == Action.RETRY);

			// When listing was given up, the monitor's action is returned and nothing inside the
			// directory is touched.
			if (files == null)
				return action;

			assert(files != null);
			// Reset so that from here action only reflects children that failed.
			action = null;
			for (final File file : files) {
				final Action childAction;
				if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
					childAction = DefaultFileSystem.deleteRecursively(file, monitor);
				else
					childAction = DefaultFileSystem.deleteSingle(file, monitor);

				// A non-CANCEL failure is recorded and the remaining siblings are still processed,
				// with the last such action kept; CANCEL returns at once and leaves later siblings
				// in place.
				if (childAction != null) {
					action = childAction;
					if (childAction == Action.CANCEL)
						return childAction;
				}
			}
		}

		// The directory itself is removed only if every child succeeded; otherwise the child's
		// action is returned and the directory stays.
		if (action == null)
			return DefaultFileSystem.deleteSingle(path, monitor);
		else
			return action;
	}

	/**
	 * Retries while delete fails and the file still exists, asking the monitor each time with the
	 * attempt count. RETRY loops again; any other answer is returned, and no monitor means CANCEL.
	 * A file that disappears counts as deleted.
	 */
	private static final Action deleteSingle(final File file, final IDeleteProgressMonitor monitor) {
		Action action = null;

		{
			int count = 0;
			while (!file.delete() && file.exists()) {
				++count;
				LOG.warn("Cannot delete path: " + file);

				if (monitor != null) {
					action = monitor.itemDeleteFailed(file, count);
					if (action == null)
						throw new IllegalStateException("Should not return null");
				} else {
					action = Action.CANCEL;
				}

				if (action != Action.RETRY)
					return action;
			}
		}

		// After a successful delete, a monitor answering false from itemDeleted turns the result
		// into CANCEL so callers stop early.
		if (monitor != null) {
			action = null;
			if (!monitor.itemDeleted(file))
				action = Action.CANCEL;
		}

		return action;
	}

	public static final DefaultFileSystem getInstance() {
		return self;
	}

	/**
	 * A null from listFiles becomes an IOException; an empty directory yields an empty array.
	 * Entries keep the order listFiles gives.
	 */
	public static FileInfo[] listFileInfosDefault(final File path) throws IOException {
		final File[] files = path.listFiles();
		if (files == null)
			throw new IOException("Cannot list files for: " + path);

		final FileInfo[] infos = new FileInfo[files.length];
		for (int i=0; i<files.length; ++i)
			infos[i] = FileInfo.createFromPath(files[i]);

		return infos;
	}

	/**
	 * Copies with channels, then deletes the source through deleteFile, which skips the delete
	 * when the monitor is canceled.
	 */
	public static final long moveUsingFileChannel(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		final long size = copyUsingFileChannel(srcFile, dstFile, monitor);
		deleteFile(srcFile, monitor);
		return size;
	}

	public static long moveUsingFileStream(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		final long size = copyUsingStream(srcFile, dstFile, monitor);
		deleteFile(srcFile, monitor);
		return size;
	}

	/**
	 * Requires the destination to be an instance of the source's runtime class. An existing local
	 * destination is deleted first, then renameTo is called on the destination with the source
	 * URI. On success the monitor sees the whole size as one transfer. Any IOException falls back
	 * to a channel move when both files are local, or to a stream move otherwise.
	 */
	public static final <T extends IFile> void renameFile(final T srcFile, final T dstFile, final ISyncProgressMonitor monitor) throws IOException {
		// Cannot rename if different types
		if (!srcFile.getClass().isInstance(dstFile))
			throw new IOException("Cannot rename a resource as the source/destination resources are of different types: " + srcFile + " to " + dstFile);

		try {
			if (dstFile.exists() && dstFile.isLocal())
				IO.fileSystem().delete(new File(dstFile.getPath()), true);

			dstFile.renameTo(srcFile.getUri(), null, true);
			if (monitor != null) {
				monitor.bytesTransferred(dstFile.size());
				monitor.itemTransferred();
			}
		} catch (final IOException cause) {
			if (srcFile.isLocal() && dstFile.isLocal())
				moveUsingFileChannel(srcFile, dstFile, monitor);
			else
				moveUsingFileStream(srcFile, dstFile, monitor);
		}
	}

	/**
	 * Null when Watcher creation failed; the listener methods then do nothing.
	 */
	private final Watcher watcher;

	/**
	 * If the Watcher cannot be created, STORAGE_LISTENER is removed from the supported features,
	 * so isSupported reports the loss.
	 */
	private DefaultFileSystem() {
		super(EnumSet.of(Feature.DIR_LIST,
						 Feature.COPY,
						 Feature.MOVE,
						 Feature.COMPARE_BB,
						 Feature.GET_FILE_INFO,
						 Feature.SET_FILE_INFO,
						 Feature.STORAGE_LISTENER),
			  SUPPORTED_ATTRIBUTES);
		Watcher watcher = null;
		try {
			watcher = new Watcher();
		} catch (final IOException cause) {
			LOG.warn("Cannot create watcher", cause);
			disableSupportedFeature(Feature.STORAGE_LISTENER);
		}
	    this.watcher = watcher;
	}

	@Override
	public void addStorageListener(final File path, final IStorageListener listener) {
		// Registration failures are logged, not thrown, so callers are not told that the listener
		// is inactive.
		if (watcher != null) {
			try {
				watcher.registerPath(path.toPath(), listener);
			} catch (final IOException cause) {
				LOG.warn("Cannot register " + path, cause);
			}
		}
	}

	@Override
	public boolean compareByteByByte(final File path1, final File path2, final IProgressMonitor monitor) throws IOException {
		if (!isSupported(Feature.COMPARE_BB))
			throw new UnsupportedOperationException("compareByteByByte");

		if (path1 == null)
			throw new NullPointerException("path1");
		if (path2 == null)
			throw new NullPointerException("path2");

		if (path1.isDirectory() || path2.isDirectory())
			return false;

		final long length1 = path1.length();
		final long length2 = path2.length();

		if (length1 == 0 && !path1.exists())
			throw new FileNotFoundException("Path1 does not exist: " + path1);

		if (length2 == 0 && !path2.exists())
			throw new FileNotFoundException("Path2 does not exist: " + path2);

		if (length1 != length2)
			return false;

		final FileInputStream input1 = new FileInputStream(path1);
		try {
			final FileInputStream input2 = new FileInputStream(path2);
			try {
				int count;
				final byte[] buffer1 = new byte[SIZE_BUF_COMPARE];
				final byte[] buffer2 = new byte[SIZE_BUF_COMPARE];

				do {
					count = input1.read(buffer1);
					// End of the first file: the files are equal only if the second is also at
					// end.
					if (count <= 0)
						return input2.read() == -1;

					// FileInputStream.read may return fewer bytes than asked, so this keeps
					// reading until buffer2 holds exactly count bytes; an early end of the second
					// file means unequal.
					for (int i=0; i<count;) {
						final int len = input2.read(buffer2, i, count-i);
						if (len < 0)
							return false;

						i += len;
					}

					for (int i=0; i<count; ++i)
						if (buffer1[i] != buffer2[i])
							return false;
				} while (monitor == null || !monitor.isCanceled());

				// canceled before the end was reached
				return false;
			} finally {
				StreamUtil.closeSilently(input2);
			}
		} finally {
			StreamUtil.closeSilently(input1);
		}
	}

	@Override
	public long copyFile(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		return copyFileImpl(srcFile, dstFile, true, monitor);
	}

	@Override
	public long copyFile(final String srcAbsolutePath, final String dstAbsolutePath, final ISyncProgressMonitor monitor) throws IOException {
		final long srcSize = new File(srcAbsolutePath).length();
		return copyUsingFileChannel(srcAbsolutePath, srcSize, dstAbsolutePath, monitor);
	}

	@Override
	public boolean delete(final File file, final boolean force) {
		return file.delete();
	}

	@Override
	protected FileInfo getFileInfoImpl(final File path) throws NullPointerException, IOException {
		return getFileInfoJDK7(path);
	}

	@Override
	protected FileInfo[] listFileInfosImpl(final File path, final int depth, final IProgressMonitor monitor, final int flags) throws IOException {
		return listFileInfosDefault(path);
	}

	@Override
	public long moveFile(final IFile srcFile, final IFile dstFile, final ISyncProgressMonitor monitor) throws IOException {
		if (!isSupported(Feature.MOVE))
			throw new UnsupportedOperationException("moveFile");

		if (srcFile == null)
			throw new NullPointerException("srcFile");
		if (dstFile == null)
			throw new NullPointerException("dstFile");

		boolean renameAttempted = false;
		long size = 0;
		try {
			if (srcFile.getClass().isInstance(dstFile)) {
				renameAttempted = true;
				renameFile(srcFile, dstFile, monitor);
				size = dstFile.size();
			} else {
				size = copyDelete(srcFile, dstFile, monitor);
			}
		} catch (final IOException cause) {
			if (!renameAttempted)
				throw new IOException("Cannot move file: " + srcFile.getPath() + " to " + dstFile.getPath());

			size = copyDelete(srcFile, dstFile, monitor);
		}

		return size;
	}

	@Override
	protected void setFileInfoImpl(final File path, final FileInfo fileInfo, final int attributes) throws NullPointerException, IOException {
		setFileInfoJDK7(path, fileInfo, attributes);
	}

	/**
	 * Reads attributes without following links, using the richest attribute type the file's store
	 * supports; a missing file throws from readAttributes.
	 */
	private final FileInfo getFileInfoJDK7(final File file) throws IOException {
		final Path path = file.toPath();
		final BasicFileAttributes attributes = Files.readAttributes(path, getAttributesType(path), LinkOption.NOFOLLOW_LINKS); // throws exception

		String fileName = path.getFileName() != null ? path.getFileName().toString() : null;
		if (StringUtil.isEmpty(fileName))
			fileName = file.getPath(); // root paths i.e. C:\ and /user/

		long size = 0;
		int attributesBits = 0;
		// Directories keep size 0, so only regular files and links report a size.
		if (attributes.isDirectory()) {
			attributesBits |= 0x1; // directory
		} else {
			size = attributes.size();
		}

		// Times the store does not provide become 0 through timeToMs.
		final long lastModified = timeToMs(attributes.lastModifiedTime());
		final long created = timeToMs(attributes.creationTime());
		final long lastAccessed = timeToMs(attributes.lastAccessTime());

		if (attributes.isSymbolicLink())
			attributesBits |= 0x40; // link

		if (attributes instanceof DosFileAttributes) {
			final DosFileAttributes dosFileAttributes = (DosFileAttributes) attributes;
			if (dosFileAttributes.isHidden())
				attributesBits |= 0x20; // hidden

			if (dosFileAttributes.isSystem())
				attributesBits |= 0x80; // system file

			if (dosFileAttributes.isArchive())
				attributesBits |= 0x100; // archive
		}

		final UserPrincipal owner;
		final GroupPrincipal group;
		// Each POSIX permission sets one bit, from 0x10000 for owner read up to 0x1000000 for
		// others execute, each bit double the one before. For rw-r--r--,
		// 0x10000|0x20000|0x80000|0x400000 gives 0x4B0000.
		if (attributes instanceof PosixFileAttributes) {
			final PosixFileAttributes posixFileAttributes = (PosixFileAttributes) attributes;
			for (final PosixFilePermission permission : posixFileAttributes.permissions()) {
				int value = 0;
				switch (permission) {
					case OWNER_READ:
						value = 0x10000;
						break;
					case OWNER_WRITE:
						value = 0x20000;
						break;
					case OWNER_EXECUTE:
						value = 0x40000;
						break;
					case GROUP_READ:
						value = 0x80000;
						break;
					case GROUP_WRITE:
						value = 0x100000;
						break;
					case GROUP_EXECUTE:
						value = 0x200000;
						break;
					case OTHERS_READ:
						value = 0x400000;
						break;
					case OTHERS_WRITE:
						value = 0x800000;
						break;
					case OTHERS_EXECUTE:
						value = 0x1000000;
						break;
					default:
						LOG.warn("Unused permission " + permission + " for " + path);
						continue;
				}
				attributesBits |= value;
			}

			owner = posixFileAttributes.owner();
			group = posixFileAttributes.group();
		} else {
			owner = null;
			group = null;
		}

		// optimization for no additional information or if very little information
		final FileInfo fileInfo;
		// A zero creation and access time together with no owner and no group fall back to the
		// plain FileInfo.
		if (owner != null || group != null || created != 0 || lastAccessed != 0)
			fileInfo = new FileInfoEx(fileName, attributesBits, size, lastModified, lastAccessed, created, owner, group);
		else
			fileInfo = new FileInfo(fileName, attributesBits, size, lastModified);

		return fileInfo;
	}

	/**
	 * Applies only permissions (selector 0x1) and modified time (selector 0x4) through
	 * java.io.File setters, throwing IOException as soon as one setter reports failure.
	 */
	private void setFileInfoJDK6(final File path, final FileInfo fileInfo, final int attributes) throws NullPointerException, IOException {
		// Only interesting ones are RWX
		if ((attributes & 0x1) != 0) { // permissions
			if (!path.setReadable(fileInfo.hasPermission(0x10000), fileInfo.hasPermission(0x400000)))
				throw new IOException("Cannot set read permissions " + path);

			if (!path.setWritable(fileInfo.hasPermission(0x20000), fileInfo.hasPermission(0x800000)))
				throw new IOException("Cannot set write permissions " + path);

			if (!path.setExecutable(fileInfo.hasPermission(0x40000), fileInfo.hasPermission(0x1000000)))
				throw new IOException("Cannot set execute permissions " + path);
		}

		if ((attributes & 0x4) != 0) { // last modified time
			if (!path.setLastModified(fileInfo.lastModifiedTime()))
				throw new IOException("Cannot set last modified time of " + path);
		}
	}

	/**
	 * All requested times go into one setTimes call, where a null argument leaves that time
	 * unchanged. Access and creation times apply only to FileInfoEx. A permission or owner request
	 * on a store without a POSIX view throws after the times have already been written.
	 */
	private final void setFileInfoJDK7(final File file, final FileInfo fileInfo, final int attributes) throws IOException {
		final Path path = file.toPath();
		final BasicFileAttributeView attributeView = Files.getFileAttributeView(path, getAttributesView(path), LinkOption.NOFOLLOW_LINKS);

		FileTime lastModifiedTime = null;
		FileTime lastAccessTime = null;
		FileTime createdTime = null;
		if ((attributes & 0x4) != 0) { // last modified time
			lastModifiedTime = FileTime.fromMillis(fileInfo.lastModifiedTime());
		}

		if (fileInfo instanceof FileInfoEx) {
			final FileInfoEx fileInfoEx = (FileInfoEx) fileInfo;
			if ((attributes & 0x8) != 0) { // last accessed time
				lastAccessTime = FileTime.fromMillis(fileInfoEx.lastAccessedTime());
			}
			if ((attributes & 0x10) != 0) { // created time
				createdTime = FileTime.fromMillis(fileInfoEx.createdTime());
			}
		}

		if (lastModifiedTime != null || lastAccessTime != null || createdTime != null) {
			attributeView.setTimes(lastModifiedTime, lastAccessTime, createdTime);
		}

		if ((attributes & 0x1) != 0) { // permissions
			if (!(attributeView instanceof PosixFileAttributeView)) {
				throw new IOException("No supported set permissions of " + file);
			}

			// The set is rebuilt from the info's bits and replaces every existing permission;
			// 0x4B0000 gives OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ.
			final Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>(3);
			final int fileInfoAttributes = fileInfo.attributes();
			if ((fileInfoAttributes & 0x10000) != 0)
				permissions.add(PosixFilePermission.OWNER_READ);
			if ((fileInfoAttributes & 0x20000) != 0)
				permissions.add(PosixFilePermission.OWNER_WRITE);
			if ((fileInfoAttributes & 0x40000) != 0)
				permissions.add(PosixFilePermission.OWNER_EXECUTE);
			if ((fileInfoAttributes & 0x80000) != 0)
				permissions.add(PosixFilePermission.GROUP_READ);
			if ((fileInfoAttributes & 0x100000) != 0)
				permissions.add(PosixFilePermission.GROUP_WRITE);
			if ((fileInfoAttributes & 0x200000) != 0)
				permissions.add(PosixFilePermission.GROUP_EXECUTE);
			if ((fileInfoAttributes & 0x400000) != 0)
				permissions.add(PosixFilePermission.OTHERS_READ);
			if ((fileInfoAttributes & 0x800000) != 0)
				permissions.add(PosixFilePermission.OTHERS_WRITE);
			if ((fileInfoAttributes & 0x1000000) != 0)
				permissions.add(PosixFilePermission.OTHERS_EXECUTE);

			((PosixFileAttributeView)attributeView).setPermissions(permissions);
		}

		// Owner and group are applied only from a FileInfoEx; values that are not NIO principals
		// are logged and skipped instead of failing.
		if (fileInfo instanceof FileInfoEx && (attributes & 0x60) != 0) { // owner or group
			if (!(attributeView instanceof PosixFileAttributeView)) {
				throw new IOException("No supported set owner/group of " + file);
			}

			final FileInfoEx fileInfoEx = (FileInfoEx) fileInfo;
			if ((attributes & 0x20) != 0) { // owner
				final Object owner = fileInfoEx.getUid();
				if (owner instanceof UserPrincipal)
					((PosixFileAttributeView)attributeView).setOwner((UserPrincipal)owner);
				else
					LOG.warn("Cannot set owner of " + path + " because of unknown instance: " + owner);
			}

			if ((attributes & 0x40) != 0) { // group
				final Object group = fileInfoEx.getGid();
				if (group instanceof GroupPrincipal)
					((PosixFileAttributeView)attributeView).setGroup((GroupPrincipal)group);
				else
					LOG.warn("Cannot set group of " + path + " because of unknown instance: " + group);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private final Class<? extends BasicFileAttributeView> getAttributesView(final Path path) {
		Class<? extends BasicFileAttributeView> clazz;
		try {
			final FileStore fs = Files.getFileStore(path.getRoot());
			if (fs.supportsFileAttributeView(PosixFileAttributeView.class)) {
				clazz = PosixFileAttributeView.class;
			} else if (fs.supportsFileAttributeView(DosFileAttributeView.class)) {
				clazz = DosFileAttributeView.class;
			} else {
				LOG.warn("Unknown OS attributes support");
				clazz = BasicFileAttributeView.class; // doesn't contain lots of information
			}
		} catch (final IOException cause) {
			LOG.warn("Cannot get file store " + path, cause);
			clazz = BasicFileAttributeView.class;
		}

		return clazz;
	}

	@SuppressWarnings("unchecked")
	private final Class<? extends BasicFileAttributes> getAttributesType(final Path path) {
		Class<? extends BasicFileAttributes> clazz;
		try {
			// A path with no root, such as a relative one, looks up the file store of the path
			// itself.
			Path root = path.getRoot();
			if (root == null) {
				LOG.warn("Cannot get root of path " + path);
				root = path;
			}
			final FileStore fs = Files.getFileStore(root);
			if (fs.supportsFileAttributeView(PosixFileAttributeView.class)) {
				clazz = PosixFileAttributes.class;
			} else if (fs.supportsFileAttributeView(DosFileAttributeView.class)) {
				clazz = DosFileAttributes.class;
			} else {
				LOG.warn("Unknown OS attributes support");
				clazz = BasicFileAttributes.class; // doesn't contain lots of information
			}
		} catch (final IOException cause) {
			LOG.warn("Cannot get file store " + path, cause);
			clazz = BasicFileAttributes.class;
		}

		return clazz;
	}

	@Override
	public void removeStorageListener(final File path, final IStorageListener listener) {
		// Does nothing when the watcher could not be created.
		if (watcher != null)
			watcher.unregisterPath(path.toPath(), listener);
	}

	/**
	 * A missing time maps to 0, which getFileInfoJDK7 treats as having no value.
	 */
	private static final long timeToMs(final FileTime time) {
		return time != null ? time.toMillis() : 0;
	}
}
