package com.norvabex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Temporary file manager.</p>
 * 
 * <p>Container access must be protected by "files".</p>
 */
public final class TempFileBoss implements ITempFileBoss {

	/**
	 * <p>Timer task wrapper.</p>
	 */
	private final class CleanTask extends TimerTask {

		@Override
		public void run() {
			// cleared first, so that a file that fails again schedules the next cleanup
			synchronized (TempFileBoss.this) {
				// Cancelling the one-shot timer ends its daemon thread. The next failed delete
				// then creates a fresh timer.
				timer.cancel();
				timer = null;
			}
			try {
				LOG.info("-> Scheduled cleanup");
				// Retries only the entries flagged as failed, with a 20 ms pause between
				// deletions.
				cleanup(20);
			}
			catch (Exception ex) {
				LOG.error("Clean failed", ex);
			}
		}
	}

	/**
	 * <p>Fallback Temp File Boss used when the temp file manager cannot be created.</p>
	 */
	private static final class TempFileBossDummy implements ITempFileBoss {

		@Override
		public void cleanup(final long interval) {
			// Ignore
		}

		// Public methods

		@Override
		public File createTempFile() throws IOException {
			throw new IOException("Cannot create temp file");
		}

		@Override
		public boolean deleteTempFile(File file) throws NullPointerException {
			// Reports success so callers treat the file as gone. This fallback never creates any
			// file.
			return true;
		}

		@Override
		public void revalidate(final long interval) {
			// Ignore
		}

	}

	/**
	 * <p>File filter which accept files only (without directories).</p>
	 */
	private static final class FileOnlyFilter implements FileFilter {

		@Override
		public boolean accept(final File pathname) {
			return pathname.isFile();
		}
		
	}

	public static final String PROP_TEMP_DIR = "com.deltawalker.temp.dir";
	public static final String PROP_DELAY_FAIL = "com.deltawalker.temp.clean.delay";
	public static final String PROP_LIMIT = "com.deltawalker.temp.limit";

	private static final Logger LOG = LoggerFactory.getLogger("com.norvabex.io.TempFileBoss");

	private static final boolean TRACE = true;
	private static final ITempFileBoss self;
	private final File tempDir;
	private final String filePrefix;
	private final int limit;
	private final long delayAfterFail;
	private Timer timer = null;
	private final LinkedHashMap<File, Boolean> files; // value true = deletion failed; if container has more than 'limit' files - remove oldest file

	static {
		// Built once at class load. If the directory cannot be created, every getInstance()
		// returns the fallback, whose createTempFile always throws.
		ITempFileBoss bos;
		try {
			bos = new TempFileBoss();
		}
		catch (IOException ex) {
			LOG.error("Cannot create temp file manager", ex);
			bos = new TempFileBossDummy();
		}
		self = bos;
	}

	/**
	 * <p>Create directory.</p>
	 * @param dir
	 * @throws IOException
	 */
	private static final void createDir(final File dir) throws IOException {
		// mkdirs() returns false when the directory already exists, so the isDirectory() check
		// keeps that case from failing.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create directory " + dir);
		}
	}

	/**
	 * <p>Return default temporary directory for DeltaWalker.</p>
	 * @return
	 */
	public static final File getDefaultTempDir() {
		File defaultDir;
		String dirStr = System.getProperty(PROP_TEMP_DIR);
		// A property value is used as given. Only the system temp root gets a fixed subdirectory
		// appended.
		if (dirStr == null) {
			dirStr = System.getProperty("java.io.tmpdir");
			File tempRoot = new File(dirStr);
			defaultDir = new File(tempRoot, "DeltaWalker");
			LOG.info("Use default temporary directory: " + dirStr);
		} else {
			LOG.info("Use predefined temporary directory: " + dirStr);
			defaultDir = new File(dirStr);
		}
		return defaultDir;
	}

	/**
	 * <p>Get instance of temporary file manager.</p>
	 * @return
	 */
	public static final ITempFileBoss getInstance() {
		return self;
	}

	/**
	 * <p>Extract int property or return default values.</p>
	 * @param propName
	 * @param defVal
	 * @return
	 */
	private static final int getIntProp(final String propName, final int defVal) {
		assert propName != null;
		final String propStr = System.getProperty(propName);
		int val = defVal;
		if (propStr != null) {
			try {
				// A malformed value is logged and the default is kept, so a bad property never
				// stops start-up.
				val = Integer.parseInt(propStr);
			}
			catch (NumberFormatException ex) {
				LOG.error("Invalid property " + propName + "=" + propStr, ex);
			}
		}
		return val;
	}

	// Constructors

	private TempFileBoss() throws IOException {
		// Defaults are a limit of 100 files and a retry delay of 20000 ms.
		this(getDefaultTempDir(),
				"DW_",
				getIntProp(PROP_LIMIT, 100),
				getIntProp(PROP_DELAY_FAIL, 20000));		
	}

	/**
	 * @param tempDir
	 * @param prefix  3 to 16 characters
	 * @param limit   limit gathered temp files before cleanup is performed
	 * @param delayAfterFail must be positive
	 * @throws IOException
	 */
	TempFileBoss(final File tempDir, final String prefix, final int limit, final long delayAfterFail)
			throws IOException {
		assert tempDir != null;
		assert prefix != null;
		int minPrefix = 3;
		int maxPrefix = 16;
		if ((prefix.length() < minPrefix) || (prefix.length() > maxPrefix)) {
			throw new IllegalArgumentException("Invalid prefix: " + prefix);
		}
		assert limit >= 10;
		assert delayAfterFail > 0;
		createDir(tempDir);
		this.tempDir = tempDir;
		this.filePrefix = prefix;
		this.limit = limit;
		this.delayAfterFail = delayAfterFail;
		// The map keeps insertion order, so its first entries are the oldest files. The eviction
		// in createTempFile relies on that.
		this.files = new LinkedHashMap<>(limit);
		this.revalidate(0); // do NOT cleanup in long pause on startup!
	}

	// Public methods

	@Override
	public void cleanup(final long pauseMs) {
		final ArrayList<File> copy;
		// Takes a snapshot of the failed entries under the lock, then deletes outside it. That way
		// the pauses between deletions do not hold the lock against createTempFile.
		synchronized (this.files) {
			copy = new ArrayList<>(this.files.size());
			for (Map.Entry<File, Boolean> me : this.files.entrySet()) {
				if (me.getValue()) {
					copy.add(me.getKey());
				}
			}
		}

		if (TempFileBoss.TRACE) {
			LOG.info("Cleanup files=" + copy.size());
		}
		if (!copy.isEmpty()) {
			for (File file : copy) {
				deleteTempFile(file);
				if (pauseMs > 0) {
					try {
						Thread.sleep(pauseMs);
					}
					catch (InterruptedException ex) {
						LOG.error("Cleanup interrupted", ex);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public File createTempFile() throws IOException {
		File file = File.createTempFile(this.filePrefix, ".dat", this.tempDir);
		if (TempFileBoss.TRACE) {
			LOG.info("Create temp file: " + file);
		}
		File toDelete = null;
		synchronized (this.files) {
			// An existing entry keeps its current flag instead of being reset to false.
			Boolean old = this.files.get(file);
			if (old == null) {
				this.files.put(file, false);
			} else {
				LOG.warn("Already registered: " + file);
			}
			// Evicts at most one file per call: the oldest entry not flagged as failed. Failed
			// entries wait for the scheduled retry.
			if (this.files.size() > this.limit) {
				// we have more temp file then allowed limit -> delete oldest file not marked as failed
				for (Map.Entry<File, Boolean> me : this.files.entrySet()) {
					if (!me.getValue()) {
						toDelete = me.getKey();
						break;
					}
				}
			}
		}
		// delete outside synch.
		if (toDelete != null) {
			deleteTempFile(toDelete);
		}
		return file;
	}

	/**
	 * @param file	File to delete
	 * @return		True if file is effectively deleted.
	 * @throws NullPointerException
	 */
	@Override
	public boolean deleteTempFile(final File file) {
		if (file == null) {
			throw new NullPointerException("file");
		}
		boolean deleted = true;
		// delete() also returns false for a file that is already gone. The exists() check counts
		// that case as deleted.
		if (!file.delete() && file.exists()) {
			// file could be not deleted immediately if it is still opened in other stream
			// -> schedule cleanup action according to provided delay
			LOG.warn("Cannot delete temp file: " + file);
			deleted = false;
			// mark as failed in map so that scheduled cleanup retries it
			file.deleteOnExit(); // to ensure that it will be deleted or on exit...
			synchronized (this.files) {
				this.files.put(file, true);
			}
			// Guarded by this, not by files, because this is the monitor CleanTask uses to clear
			// the timer.
			synchronized (this) {
				// lazy creation - if there are no failures, there will be no timer
				if (this.timer == null) {
					// One-shot timer: while one is pending, further failures only add flags, and
					// that pending run picks them up.
					this.timer = new Timer("Temp file cleaner", true);
					TimerTask tt = new CleanTask();
					LOG.info("Schedule cleanup after " + this.delayAfterFail + " ms");
					this.timer.schedule(tt, this.delayAfterFail);
				}
			}
		}
		else { // file deleted from disk
			if (TempFileBoss.TRACE) {
				LOG.info("Deleted temp file: " + file);
			}
			synchronized (this.files) {
				if (this.files.remove(file) == null) {
					LOG.warn("Not registered: " + file);
				}
			}
		}
		return deleted;
	}

	@Override
	public void revalidate(final long pauseMs) {
		// The filter skips subdirectories. listFiles returns null if the directory cannot be read,
		// and then the map is left untouched.
		File[] files = this.tempDir.listFiles(new FileOnlyFilter());
		if ((files != null) && (files.length > 0)) {
			if (TempFileBoss.TRACE) {
				LOG.info("Startup cleanup files=" + files.length);
			}
			synchronized (this.files) {
				// Replaces all registrations with the files on disk, each flagged as failed, so
				// cleanup() tries to delete every one.
				this.files.clear();
				for (File file : files) {
					this.files.put(file, true);
				}
			}
			cleanup(pauseMs);
		}
	}

}
