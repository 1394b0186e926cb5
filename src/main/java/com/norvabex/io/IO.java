/*
 * Determines the operating system once at class load, from the running Eclipse platform or else
 * from the os.name property, then clears SUPPORT_EX_PERMISSION only for Windows and loads an
 * OS-specific IFileSystem by reflection, falling back to DefaultFileSystem when that class is
 * absent or fails to instantiate; fileSystem() returns this one instance.
 */
package com.norvabex.io;

import org.eclipse.core.runtime.Platform;

/**
 * Returns some IO related things.
 * 
 * @threadsafe yes
 * @persistent no
 */
public final class IO {
	static final boolean SUPPORT_EX_PERMISSION;
	
	static {
		final String os;
		if (Platform.isRunning())
			os = Platform.getOS();
		else {
			final String n = System.getProperty("os.name").toLowerCase();
			if (n.startsWith("win"))
				os = Platform.OS_WIN32;
			else if (n.startsWith("lin"))
				os = Platform.OS_LINUX;
			else if (n.startsWith("mac"))
				os = Platform.OS_MACOSX;
			else {
				System.err.println("Unknown OS: " + n);
				os = "unknown";
			}
		}
		
		SUPPORT_EX_PERMISSION = !os.equals(Platform.OS_WIN32);
		
		Class<?> fsClass = null;
		// For Linux this names com.norvabex.internal.io.linux.FileSystem; an unrecognised OS
		// yields the segment unknown.
		final String fsClassName = "com.norvabex.internal.io." + os + ".FileSystem";
		try {
			fsClass = Class.forName(fsClassName);
		} catch (ClassNotFoundException e) {
			System.err.println("No " + fsClassName + ", using DefaultFileSystem.");
		}
		
		IFileSystem fs = null;
		if (fsClass != null) {
			try {
				fs = (IFileSystem) fsClass.newInstance();
			} catch (Throwable t) {
				System.err.println(t);
			}
		}
		if (fs == null)
			fs = DefaultFileSystem.getInstance();
		
		fileSystem = fs;
	}

	private final static IFileSystem fileSystem;

	/**
	 * @warranty success
	 */
	public static IFileSystem fileSystem() {
		return fileSystem;
	}

	/**
	 * No instance.
	 */
	private IO() {
	}

}
