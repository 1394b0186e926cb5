/*
 * Routes file-system operations to a native library when the feature is in the native set, and
 * otherwise to DefaultFileSystem. The constructor first copies the supported features and applies
 * system-property overrides. It then loads the native library once per JVM, recording the outcome
 * in the shared static loadResult. When a native call throws UnsatisfiedLinkError, most methods
 * pass it to onNativeError, which logs it and removes the feature from the native set; later calls
 * then go straight to the default implementation. URL and bookmark methods take native handles as
 * long values and have no default fallback.
 */
package com.norvabex.internal.io;

import com.norvabex.LibLoadResult;
import com.norvabex.LibraryLoader;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.io.Principal;
import com.norvabex.io.UrlEx;
import com.norvabex.util.Checker;
import com.norvabex.util.OS;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFileSystem extends AbstractFileSystem
{
	/**
	 * Shared by every instance. It stays UNDEFINED until the first constructor runs, so only that
	 * constructor attempts the library load.
	 */
	static	private LibLoadResult			loadResult 	= LibLoadResult.UNDEFINED;
	static	private final Logger			LOG			= LoggerFactory.getLogger(BaseFileSystem.class);

	static	protected final 		int		OPT_DEFAULT = 0;
	static	protected final 		int		OPT_NO_REPLACE_EXISTING = 1;

//- Checkers

	static private final void checkPointer(long pointer)
	{
		// A zero handle is rejected before it reaches native code.
		if (pointer == 0)
		{
			throw new IllegalArgumentException("pointer");
		}
	}

	/**
	 * Returns a copy of the given set adjusted by system properties named
	 * "com.norvabex.io.native." plus each feature's key. Only the exact values "true" and "false"
	 * count; anything else is ignored. A warning is logged only when the set actually changes.
	 * Example: given {COPY} and a property for MOVE set to "true", the result is {COPY, MOVE} and
	 * "Enable MOVE" is logged.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static private final EnumSet<Feature> checkSupportedFeatures(EnumSet<Feature> supportedFeatures)
	{
		if (supportedFeatures == null)
		{
			throw new NullPointerException("supportedFeatures");
		}

		Properties		props = System.getProperties();

		// Working on a clone leaves the caller's set untouched.
		EnumSet<Feature>	features = supportedFeatures.clone();

		for (final Feature feature : Feature.values())
		{
			String	value	= props.getProperty("com.norvabex.io.native."+ feature.getPropertyKey());

			if (value != null && value.length() > 0)
			{
				if (value.equals("true"))
				{
					if (features.add(feature))
					{
						LOG.warn("Enable "+ feature);
					}
				}
				else if (value.equals("false") && features.remove(feature))
				{
					LOG.warn("Disable "+ feature);
				}
			}
		}

		return	features;
	}

	/**
	 * Builds the directory string handed to nListFileInfos. With a backslash separator "\*" is
	 * always appended, so "C:\dir" becomes "C:\dir\*". Otherwise a trailing slash is added only
	 * when missing, so "/tmp" becomes "/tmp/" and "/tmp/" is left as is.
	 */
	static private final String pathToString(File path)
	{
		String path_str	= path.getAbsolutePath();

		if (File.separatorChar == '\\')
		{
			path_str += "\\*";
		}
		else
		{
			if (path_str.isEmpty() || path_str.charAt(path_str.length() -1) != '/')
			{
				path_str += "/";
			}
		}

		return	path_str;
	}

	protected BaseFileSystem(EnumSet<Feature> supportedFeatures, int supportedAttributes) throws UnsatisfiedLinkError
	{
		// The feature set is final before the superclass stores it, so property overrides take
		// effect for the whole life of the instance.
		super(checkSupportedFeatures(supportedFeatures), supportedAttributes);

		if (loadResult == LibLoadResult.UNDEFINED)
		{
			loadResult = LibraryLoader.loadLibrary("norvabex");

			if (loadResult == LibLoadResult.SUCCESS)
			{
				// Set to FAILURE before nInitStatic runs, so if it throws, the exception leaves
				// the constructor and later constructors see FAILURE and do not retry.
				loadResult = LibLoadResult.FAILURE;

				nInitStatic();

				loadResult = LibLoadResult.SUCCESS;
			}
		}
		else
		{
			// Logged on every later construction, whatever the earlier result was.
			LOG.warn("loadLibrary already called with result: "+ loadResult);
		}
	}

// feature level

	public boolean allowSecureAccess(long url, boolean key)
	{
		// url is a native handle. UnsatisfiedLinkError is not caught in this method, so it reaches
		// the caller without disabling any feature.
		checkPointer(url);
		urlCheckSupported();

		boolean res;

		if ((res = nAllowSecureAccess(url, key)) == true)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info((key ? "Allow" : "Deny") +"SecureAccess URL succeeded: " + url);
			}
		}
		else{
			LOG.warn((key ? "Allow" : "Deny") + "SecureAccess URL failed: " + url);
			}

		return	res;
	}

	@Override
	public boolean compareByteByByte(File path1, File path2, IProgressMonitor monitor) throws IOException
	{
		if (!isSupported(Feature.COMPARE_BB))
		{
			throw new UnsupportedOperationException("compareByteByByte");
		}
		if (path1 == null)
		{
			throw new NullPointerException("path1");
		}
		if (path2 == null)
		{
			throw new NullPointerException("path2");
		}
		// Directories compare as unequal before any native or default comparison is tried.
		if (path1.isDirectory() || path2.isDirectory())
		{
			return	false;
		}

		if (isSupportedNative(Feature.COMPARE_BB))
		{
			try{
				return	nCompareByteByByte(path1.getPath(), path2.getPath(), monitor);
			}
			catch (IOException e){
				// Only the message is carried into the new exception, now extended with both
				// paths.
				throw new IOException(e.getMessage() +": '"+ path1 +" / '"+ path2 +'\'');
				}
			catch (UnsatisfiedLinkError e){
				// After the feature is disabled, execution falls through to the default comparison
				// below.
				onNativeError(e, Feature.COMPARE_BB);
				}
		}

		return	DefaultFileSystem.getInstance().compareByteByByte(path1, path2, monitor);
	}

	@Override
	public long copyFile(IFile src_file, IFile dst_file, ISyncProgressMonitor monitor) throws IOException
	{
		if (!isSupported(Feature.COPY))
		{
			throw new UnsupportedOperationException("copyFile");
		}
		if (src_file == null)
		{
			throw new NullPointerException("srcFile");
		}
		if (dst_file == null)
		{
			throw new NullPointerException("dstFile");
		}

		final String	src_path, dst_path;
		long			res = 0;

		// Native copying needs both files to be local; any other pair goes to the default
		// implementation.
		if (src_file.isLocal() && dst_file.isLocal() && isSupportedNative(Feature.COPY))
		{
			src_path	= src_file.getPath();
			dst_path	= dst_file.getPath();

			res	= copyFile(src_path, dst_path, monitor);

			// Only logs a difference in file info, and only on OSX; it never changes the copy
			// result.
			postProcessLocalFileInfo(false, src_file, src_path, dst_path);

			return	res;
		}

		return	DefaultFileSystem.getInstance().copyFile(src_file, dst_file, monitor);
	}

	@Override
	public long copyFile(String src_path, String dst_path, ISyncProgressMonitor monitor) throws IOException
	{
		// This overload does not check isSupportedNative itself; the IFile overload checks before
		// calling it.
		long	res = 0;

		try{
			if (monitor == null)
			{
				// A null monitor is replaced so the native call never receives null and
				// itemTransferred can always be called.
				monitor = new NullSyncProgressMonitor();
			}

			res	= nCopyFileCallback(src_path, dst_path, 0, monitor);

			// Called before the result is checked, so a copy that returns a negative count is
			// still reported as transferred.
			monitor.itemTransferred();

			if (res < 0)
			{
				String	msg = NLS.bind("Couldn''t copy '{0}' to '{1}'. Native copied: {2} bytes.",
								new String[] {
									src_path,
									dst_path,
									Long.toString(res)
								});
				// This exception is caught by the handler just below and wrapped again with a
				// "Reason:" prefix.
				throw new IOException(msg);
			}
		}
		catch (IOException e){
			String	msg = NLS.bind("Couldn''t copy ''{0}'' to ''{1}''. Reason: {2}",
							new String[] {
								src_path,
								dst_path,
								e.getMessage()
							});
			throw new IOException(msg);
			}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.COPY);
			// The fallback receives the same monitor, including a substituted one.
			res	= DefaultFileSystem.getInstance().copyFile(src_path, dst_path, monitor);
			}

		return	res;
	}

	@Override
	protected void createSymbolicLinkImpl(File link, String target, boolean isDirectory) throws IOException, UnsupportedOperationException
	{
		if (isSupportedNative(Feature.CREATE_SYM_LINK))
		{
			try{
				nCreateSymbolicLink(link.getPath(), target, isDirectory);
				return;
			}
			catch (IOException e){
				throw new IOException(NLS.bind("Couldn''t create symlink ''{0}'': {1}", link, e.getMessage()));
				}
			catch (UnsatisfiedLinkError e){
				// Falls through to the default symlink creation after the feature is disabled.
				onNativeError(e, Feature.CREATE_SYM_LINK);
			}
		}

		DefaultFileSystem.getInstance().createSymbolicLinkImpl(link, target, isDirectory);
	}

	@Override
	public final boolean delete(File path, boolean to_trash)
	{
		boolean deleted	= false;

		// Trash is tried only natively. If it fails or returns false, the path is deleted
		// permanently through DefaultFileSystem.deletePath.
		if (to_trash && isSupportedNative(Feature.MOVE_TO_TRASH))
		{
			try{
				deleted	= deleteToTrash(path);
			}
			catch (UnsatisfiedLinkError e){
				onNativeError(e, Feature.MOVE_TO_TRASH);
				}
		}

		if (!deleted)
		{
			deleted = DefaultFileSystem.deletePath(path, null);
		}

		return	deleted;
	}

	protected boolean deleteToTrash(File path)
	{
		// Subclasses that enable MOVE_TO_TRASH must override this. delete catches only
		// UnsatisfiedLinkError, so this exception would reach the caller of delete.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected final FileInfo getFileInfoImpl(File path) throws IOException
	{
		final FileInfo	fi;

		if (isSupportedNative(Feature.GET_FILE_INFO))
		{
			try{
				// Passes a mask with the seven low bits set (127 is 0x7F).
				int	opt_flags = 127;

				if ((fi = nGetFileInfo(path.getPath(), path.getName(), opt_flags)) == null)
				{
					// A null native result means the path is missing. The handler below wraps this
					// again, giving "'p': Path does not exist: 'p'" for a path p.
					throw new IOException(NLS.bind("Path does not exist: ''{0}''", path));
				}

				return	fi;
			}
			catch (IOException e){
				throw new IOException(NLS.bind("''{0}'': {1}", path, e.getMessage()));
				}
			catch (UnsatisfiedLinkError e){
				onNativeError(e, Feature.GET_FILE_INFO);
				}
		}

		return	DefaultFileSystem.getInstance().getFileInfo(path);
	}

	@Override
	protected final Principal getGroupImpl(Object id) throws IOException
	{
		if (!isSupportedNative(Feature.GET_GROUP))
		{
			throw new UnsupportedOperationException("Get group not supported");
		}

		// For a String id, gid stays 0 and the name is passed in id. A null id fails with
		// NullPointerException while the message is being built.
		int gid = 0;

		if (id instanceof Integer)
		{
			gid = ((Integer) id).intValue();
		}
		else if (!(id instanceof String))
		{
			throw new IllegalArgumentException("Invalid GID: "+ id +" ["+ id.getClass() +']');
		}

		try{
			return nGetGroup(id, gid);
		}
		catch (IOException e){
			throw new IOException(NLS.bind("Couldn''t obtain Group onwer name for ID={0}. Reason: {1}", id, e.getMessage()));
			}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.GET_GROUP);
			// Unlike file operations, there is no default fallback. The feature is disabled and
			// the call still fails.
			throw new IOException("No native API for getting Group name from ID", e);
			}
	}

	@Override
	protected final Principal getOwnerImpl(Object id) throws IOException
	{
		if (!isSupportedNative(Feature.GET_USER))
		{
			throw new UnsupportedOperationException("Get user not supported");
		}

		// Same rules as getGroupImpl: an Integer supplies uid, a String leaves it 0, and any other
		// type is rejected.
		int uid = 0;

		if (id instanceof Integer)
		{
			uid = ((Integer) id).intValue();
		}
		else if (!(id instanceof String))
		{
			throw new IllegalArgumentException("Invalid UID: "+ id +" ["+ id.getClass() +']');
		}

		try{
			return nGetUser(id, uid);
		}
		catch (IOException e){
			throw new IOException(NLS.bind("Couldn''t obtain Onwer name for ID={0}. Reason: {1}", id, e.getMessage()));
			}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.GET_USER);
			throw new IOException("No native API for getting Owner name from ID", e);
			}
	}

	@Override
	public final boolean isSupported(Feature feature)
	{
		// True when either side supports the feature, so a caller that passes this check may still
		// be served by the default implementation.
		return isSupportedNative(feature) || DefaultFileSystem.getInstance().isSupported(feature);
	}

	protected final boolean isSupportedNative(Feature feature)
	{
		// Reads the superclass feature set, which onNativeError shrinks, so a feature that failed
		// natively stays off for this instance.
		return super.isSupported(feature);
	}

	@Override
	protected final FileInfo[] listFileInfosImpl(File path, int level, IProgressMonitor monitor, int chunkSize) throws IOException
	{
		FileInfo[]	fi;

		if (isSupportedNative(Feature.DIR_LIST))
		{
			String	path_str = pathToString(path);
			fi = null;

			try{
				// A chunk size of 128 is substituted only when a monitor is given and the size is
				// not positive. Without a monitor, a non-positive size reaches the native call
				// unchanged.
				if (monitor != null && chunkSize <= 0)
				{
					chunkSize = 128;
				}

				// level is passed as the native flags argument.
				fi	= nListFileInfos(path_str, level, monitor, chunkSize);
			}
			catch (IOException e){
				throw new IOException(e.getMessage() +" for: "+ path);
				}
			catch (UnsatisfiedLinkError e){
				onNativeError(e, Feature.DIR_LIST);
				fi	= DefaultFileSystem.getInstance().listFileInfos(path, level, monitor, chunkSize);
				}

			// Also applies after the default fallback, so a null listing from either source
			// becomes an IOException.
			if (fi == null)
			{
				throw new IOException(NLS.bind("Couldn''t natively list files for ''{0}''", path));
			}
		}
		else{
			fi	= DefaultFileSystem.getInstance().listFileInfos(path, level, monitor, chunkSize);
			}

		return	fi;
	}

	@Override
	public long moveFile(IFile src_file, IFile dst_file, ISyncProgressMonitor monitor) throws IOException
	{
		if (!isSupported(Feature.MOVE))
		{
			throw new UnsupportedOperationException("moveFile");
		}
		if (src_file == null)
		{
			throw new NullPointerException("srcFile");
		}
		if (dst_file == null)
		{
			throw new NullPointerException("dstFile");
		}
		if (monitor == null)
		{
			monitor	= new NullSyncProgressMonitor();
		}

		// Local pairs try native move first. If native MOVE is absent but native COPY is present,
		// they try a rename and then copy plus delete. Every other case goes to the default move.
		if (src_file.isLocal() && dst_file.isLocal())
		{
			if (isSupportedNative(Feature.MOVE))
			{
				String src_path	= src_file.getPath();
				String dst_path	= dst_file.getPath();
				long	res;

				try{
					res = nMoveFileCallback(src_path, dst_path, 0, monitor);

					if (res < 0)
					{
						String	msg = NLS.bind("Couldn''t move '{0}' to '{1}'. Native moved: {2} bytes.",
										new String[] {
											src_path,
											dst_path,
											Long.toString(res)
										});
						// Caught by the handler below and rewrapped with a "Reason:" prefix.
						throw new IOException(msg);
					}

					postProcessLocalFileInfo(true, src_file, src_path, dst_path);

					return	res;
				}
				catch (IOException e){
					String	msg = NLS.bind("Couldn''t move ''{0}'' to ''{1}''. Reason: {2}",
									new String[] {
										src_path,
										dst_path,
										e.getMessage()
									});
					throw new IOException(msg);
					}
				catch (UnsatisfiedLinkError e){
					// After the feature is disabled, control skips the COPY branch and reaches the
					// default move at the end.
					onNativeError(e, Feature.MOVE);
					}
			}
			else if (isSupportedNative(Feature.COPY))
			{
				try{
					DefaultFileSystem.renameFile(src_file, dst_file, monitor);
					// After a rename, the byte count reported is the destination's size.
					return	dst_file.size();
				}
				catch (IOException ignore){
					// rename failed: fall back to copy and delete
					long cl = copyFile(src_file, dst_file, monitor);
					// The source is deleted only after copyFile returned without an exception.
					DefaultFileSystem.deleteFile(src_file, monitor);
					return	cl;
					}
			}
		}

		return	DefaultFileSystem.getInstance().moveFile(src_file, dst_file, monitor);
	}

// native methods

	private native boolean nAllowSecureAccess(long url, boolean key);
	/**
	 * These are bound to the library loaded in the constructor. If the library did not load,
	 * calling them raises UnsatisfiedLinkError, which most callers pass to onNativeError.
	 */
	protected final native boolean nCompareByteByByte(String path1, String path2, IProgressMonitor monitor) throws IOException;
	protected native long nCopyFileCallback(String src_path, String dst_path, int opt_flags, ISyncProgressMonitor monitor) throws IOException;
	private native void nCreateSymbolicLink(String path, String target, boolean isdir) throws IOException;
	protected final native FileInfo nGetFileInfo(String path, String filter, int opt_flags) throws IOException;
	/** id: Integer or String */
	private native Principal nGetGroup(Object id, int gid) throws IOException;
	/** id: Integer or String */
	private native Principal nGetUser(Object id, int uid) throws IOException;
	/**
	 * Called once, from the constructor that performs the library load.
	 */
	protected native void nInitStatic() throws IllegalStateException;
	protected native FileInfo[] nListFileInfos(String path, int flags, IProgressMonitor monitor, int chunk_size) throws IOException;
	protected native long nMoveFileCallback(String src_path, String dst_path, int opt_flags, ISyncProgressMonitor monitor);
	private native String nReadSymbolicLink(String path) throws IOException;
	protected final native void nSetFileInfo(String path, int opt_flags, long last_modified, long last_accessed, long creation, int permissions) throws IOException;
	private native void nUrlDeleteBookmark(long url);
	private native UrlEx nUrlFromBookmark(byte[] bookmark) throws IOException;
	private native UrlEx nUrlFromPath(String path) throws IOException;
	private native void nUrlRelease(long url);
	private native byte[] nUrlToBookmark(long url) throws IOException;

	protected final void onNativeError(Error err, Feature feature)
	{
		// Logged at error level with the feature name, so each disabled feature leaves one trace.
		LOG.error(String.valueOf(feature), err);

		// Removes the feature from this instance's native set; isSupported may still be true
		// through the default implementation.
		super.disableSupportedFeature(feature);
	}

	@Override
	public String readSymbolicLink(String path) throws UnsupportedOperationException, IOException
	{
		if (!isSupportedNative(Feature.READ_SYM_LINK))
		{
			return	DefaultFileSystem.getInstance().readSymbolicLink(path);
		}

		String target = null;

		try{
			if ((target = nReadSymbolicLink(path)) == null)
			{
				// A null target is turned into an IOException, which the handler below extends
				// with the path.
				throw new IOException("null target "+ path);
			}

			if (LOG.isInfoEnabled())
			{
				LOG.info("readLink of '"+ path +"' target: '"+ target +'\'');
			}
			return	target;
		}
		catch (IOException e){
			throw new IOException(e.getMessage() +": '"+ path +"': ");
			}
		catch (UnsatisfiedLinkError e){
			// Falls through to the default readSymbolicLink after the feature is disabled.
			onNativeError(e, Feature.READ_SYM_LINK);
			}

		return	DefaultFileSystem.getInstance().readSymbolicLink(path);
	}

	@Override
	protected final void setFileInfoImpl(File path, FileInfo fi, int opt_fields) throws IOException
	{
		if (!isSupportedNative(Feature.SET_FILE_INFO))
		{
			DefaultFileSystem.getInstance().setFileInfo(path, fi, opt_fields);
			return;
		}

		// These times stay 0 unless fi is a FileInfoEx.
		long last_accessed = 0, creation = 0;

		if (fi instanceof FileInfoEx)
		{
			final FileInfoEx fiex	= (FileInfoEx) fi;

			last_accessed		= fiex.lastAccessedTime();
			creation			= fiex.createdTime();
		}
		else{
			// no access / creation times available: clear those fields from the mask
			opt_fields &= ~0x18;
			}

		try{
			// When info logging is on, the file info is read before and after the native call to
			// check the outcome. Those checks only log warnings, but an IOException from either
			// read still fails the call.
			boolean	check_info	= LOG.isInfoEnabled();
			FileInfo orig_info	= check_info ? IO.fileSystem().getFileInfo(path) : null;

			// fi.attributes() is passed as the native permissions argument.
			nSetFileInfo(path.getPath(), opt_fields, fi.lastModifiedTime(), last_accessed, creation, fi.attributes());

			if (check_info)
			{
				final FileInfo new_info	= IO.fileSystem().getFileInfo(path);

				// Bit 4 marks a requested modified time: the new value is compared with the
				// request. Without that bit, the time must match the original. Example: mask 0x1D
				// on a plain FileInfo becomes 0x05, so both the time and the permissions are
				// checked against fi.
				if ((opt_fields & 4) != 0)
				{
					if (new_info.lastModifiedTime() != fi.lastModifiedTime())
					{
						LOG.warn("SetFileInfo desired date differs from set '"+ path +"': "+ fi.lastModifiedTime() +" != "+ new_info.lastModifiedTime());
					}
				}
				else if (new_info.lastModifiedTime() != orig_info.lastModifiedTime())
				{
					LOG.warn("SetFileInfo date was changed '"+ path +"': "+ orig_info.lastModifiedTime() +" != "+ new_info.lastModifiedTime()
							+" on mask="+ opt_fields);
				}

				// Bit 1 plays the same role for permissions.
				if ((opt_fields & 1) != 0)
				{
					if (new_info.permissions() != fi.permissions())
					{
						LOG.warn("SetFileInfo desired permissions differs from set '"+ path +"': "+ FileInfo.toStringAttributes(fi.permissions()) +" != "+ FileInfo.toStringAttributes(new_info.permissions()));
					}
				}
				else if (new_info.permissions() != orig_info.permissions())
				{
					LOG.warn("SetFileInfo permissions were changed '"+ path +"': "+ FileInfo.toStringAttributes(orig_info.permissions()) +" != "+ FileInfo.toStringAttributes(new_info.permissions())
							+" on mask="+ opt_fields);
				}
			}

			return;
		}
		catch (IOException e){
			throw new IOException(e.getMessage() +": '"+ path +'\'');
			}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.SET_FILE_INFO);
			}

		DefaultFileSystem.getInstance().setFileInfo(path, fi, opt_fields);
	}

	private final void urlCheckSupported()
	{
		// URL features exist only natively; there is no default fallback.
		if (!isSupportedNative(Feature.URL_EX))
		{
			throw new UnsupportedOperationException("UrlEx not supported");
		}
	}

	public void urlDeleteBookmark(long url)
	{
		checkPointer(url);
		urlCheckSupported();

		// UnsatisfiedLinkError is not caught here.
		nUrlDeleteBookmark(url);

		if (LOG.isInfoEnabled())
		{
			LOG.info("Delete bookmark: "+ url);
		}
	}

	public UrlEx urlFromBookmark(byte[] bookmark) throws IOException
	{
		if (bookmark == null)
		{
			throw new IllegalArgumentException("null bookmark");
		}
		// Rejects empty arrays before the feature check, so bad input fails even where URL_EX is
		// unsupported.
		if (bookmark.length <= 0)
		{
			throw new IllegalArgumentException("empty bookmark");
		}

		urlCheckSupported();

		UrlEx url;

		try{
			url = nUrlFromBookmark(bookmark);

			if (LOG.isInfoEnabled())
			{
				LOG.info("Creates URL from bookmark: "+ url);
			}
		}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.URL_EX);
			// The feature is disabled, and this call also fails instead of falling back.
			throw new UnsupportedOperationException();
			}

		if (url == null)
		{
			// Only the byte length is logged, never the bookmark content.
			throw new IOException("Cannot create URL from bookmark: "+ bookmark.length);
		}

		return	url;
	}

	public final UrlEx urlFromPath(String url_str) throws IOException
	{
		if (url_str == null || url_str.isEmpty())
		{
			throw new IllegalArgumentException("'path' cannot be null nor empty");
		}

		urlCheckSupported();

		UrlEx url;

		try{
			url = nUrlFromPath(url_str);

			if (LOG.isInfoEnabled())
			{
				LOG.info("Creates URL from str: "+ url_str);
			}
		}
		catch (IOException e){
			// The native message is extended with the path string.
			throw new IOException(e.getMessage() +": '"+ url_str +'\'');
			}
		catch (UnsatisfiedLinkError e){
			onNativeError(e, Feature.URL_EX);
			throw new UnsupportedOperationException();
			}

		if (url == null)
		{
			throw new IOException("Cannot create URL from string: "+ url_str);
		}

		return	url;
	}

	public void urlRelease(long url)
	{
		checkPointer(url);
		urlCheckSupported();

		// UnsatisfiedLinkError is not caught here either.
		nUrlRelease(url);

		if (LOG.isInfoEnabled())
		{
			LOG.info("Release URL: "+ url);
		}
	}

	public byte[] urlToBookmark(long url) throws IOException
	{
		checkPointer(url);
		urlCheckSupported();

		byte[]	bookmark;

		// A null or empty native result is an IOException.
		if ((bookmark = nUrlToBookmark(url)) == null || bookmark.length <= 0)
		{
			throw new IOException("Cannot create bookmark from URL: "+ url);
		}

		if (LOG.isInfoEnabled())
		{
			LOG.info("Creates URL bookmark: "+ bookmark.length);
		}

		return	bookmark;
	}

	@Override
	public final void addStorageListener(File path, IStorageListener listener)
	{
		// Only the path is checked; the listener is passed on as given.
		Checker.notNull(path, "file");

		if (isSupportedNative(Feature.STORAGE_LISTENER))
		{
			addStorageListenerImpl(path, listener);
		}
		else{
			DefaultFileSystem.getInstance().addStorageListener(path, listener);
			}
	}

	@Override
	public final void removeStorageListener(File path, IStorageListener listener)
	{
		Checker.notNull(path, "file");

		if (isSupportedNative(Feature.STORAGE_LISTENER))
		{
			removeStorageListenerImpl(path, listener);
		}
		else{
			DefaultFileSystem.getInstance().removeStorageListener(path, listener);
			}
	}

	/**
	 * Subclasses that enable STORAGE_LISTENER must override both add and remove.
	 */
	protected void addStorageListenerImpl(File path, IStorageListener listener)
	{
		throw new UnsupportedOperationException("No native storage implemented");
	}

	protected void removeStorageListenerImpl(File path, IStorageListener listener)
	{
		throw new UnsupportedOperationException("No native storage implemented");
	}

// helper

	private void postProcessLocalFileInfo(boolean isMove, final IFile src_file, final String src_path, final String dst_path)
	{
		// Runs only on OSX. Any Throwable is logged and not rethrown, so the copy or move result
		// still stands.
		if (OS.OSX)
		{
// Warn when the target's settable file info differs from the source's
			try{
				final FileInfo dst_info = IO.fileSystem().getFileInfo(new File(dst_path));
				final FileInfo src_info = src_file.getFileInfo();

				// Only the settable fields are compared, and a difference is logged, never
				// corrected.
				if (!dst_info.equalsSettable(src_info))
				{
					LOG.warn(NLS.bind("{0}: : source: ''{1}'' ({2}) != target: ''{3}'' ({4})",
								new String[] {
									isMove ? "MOVE" : "COPY",
									src_path, src_info.toString(),
									dst_path, dst_info.toString()
								}));
				}
			}
			catch (Throwable th){
				LOG.warn("Alternative file info copy failed:", th);
				}
		}
	}
}
