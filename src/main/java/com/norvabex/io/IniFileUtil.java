package com.norvabex.io;

import com.norvabex.util.Const;
import com.norvabex.util.OS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for simple .ini file parsing.
 * 
 * @threadsafe not thread safe
 * @persistent no
 */
public class IniFileUtil {

	private static final Logger LOG = LoggerFactory.getLogger(IniFileUtil.class);

	/**
	 * @throws NullPointerException if a file is null
	 * @throws IOException could not access source or destination file
	 */
	public static void copyFile(File srcFile, File dstFile) throws IOException {
		if (srcFile == null)
			throw new NullPointerException("srcFile");
		if (dstFile == null)
			throw new NullPointerException("dstFile");

		if (!dstFile.exists()) // precondition of streams
			dstFile.createNewFile();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);

			// Transfer bytes from in to out
			final byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	private static File createTempFile() throws IOException {
		return File.createTempFile("$_dw_ini_$", ".tmp");
	}

	/**
	 * Sets a name/value pair in the ini file. A first pass only records whether the section head
	 * and the name occur anywhere in the file, and writeNameValuePair rewrites the file from those
	 * two flags. A read failure leaves both flags false, so the pair is added rather than
	 * replaced.
	 */
	public static void setNameValuePair(File iniFile, String iniSection, String name, String value, String lineEnding) {
		if (iniSection == null)
			throw new NullPointerException("section");
		if (name == null)
			throw new NullPointerException("name");
		if (name.isEmpty())
			throw new IllegalArgumentException("name cannot be empty");

		if (LOG.isInfoEnabled())
			LOG.info(NLS.bind("Writing ''{0}'': ''{1}'' to ''{2}''", new String[]{name, value, iniFile.toString()}));

		boolean sectionfound = false;
		boolean namefound = false;

		// first, check if the section and the name are already present in the file
		String section = iniSection.replaceAll(" ", "");

		BufferedReader fIn = null;
		try {
			fIn = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)));
			String line;
			while ((line = fIn.readLine()) != null) {
				String cleanLine = line.replaceAll(" ", "").replaceAll("\\t", "");
				// If we have a section head (section), we want to exclude all whitespace to ensure consistent checks
				if (!section.isEmpty() && cleanLine.equalsIgnoreCase(section))
					sectionfound = true; // so, it is found
				// The name counts as found in any section, not only in the given one.
				if (startsWith(line, name, false))
					namefound = true;
			}
		} catch (final Throwable e) {
			LOG.error("Couldn't set name/value pair", e);
			// Nothing to do here really. We saw an exception while reading, so we may have not found a section or name
			// that was present. But that will cause us to add these now, so that's actually what we would want to do.
		} finally {
			StreamUtil.closeSilently(fIn);
		}

		writeNameValuePair(iniFile, section, name, value, sectionfound, namefound, lineEnding);
	}

	/**
	 * Returns the whole matching line, or with valueIsNextLine the line after it, which is null at
	 * end of file. Returns "" if nothing matched or reading failed. With a section given, only
	 * lines after its head are searched, including any later sections.
	 */
	public static String getValueForName(File iniFile, String iniSection, String name, boolean valueIsNextLine) {
		if (iniSection == null)
			throw new NullPointerException("section");
		if (name == null)
			throw new NullPointerException("name");
		if (name.isEmpty())
			throw new IllegalArgumentException("name cannot be empty");

		String section = iniSection.replaceAll(" ", "");
		boolean inSection = false;

		BufferedReader fIn = null;
		try {
			fIn = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)));
			String line;
			while ((line = fIn.readLine()) != null) {
				String cleanLine = line.replaceAll(" ", "").replaceAll("\\t", "");
				// as above, exclude all whitespace in section head if a section is given
				if (!section.isEmpty()) {
					// the name is looked for in the lines below the section head
					if (cleanLine.equalsIgnoreCase(section))
						inSection = true;
					else if (inSection && startsWith(line, name, false))
						return valueIsNextLine ? fIn.readLine() : line;

				}
				else if (startsWith(line, name, false))
					return valueIsNextLine ? fIn.readLine() : line;
			}
		} catch (final Throwable e) {
			LOG.error("Couldn't set name/value pair", e);
		} finally {
			StreamUtil.closeSilently(fIn);
		}

		return "";
	}

	/**
	 * Only the line loses spaces and tabs, not nameSpace, so a name "a b" never matches a line "a
	 * b=1". The match is a prefix, so name "Key" also matches "KeyX=2".
	 */
	private static boolean startsWith(String line, String nameSpace, boolean ignoreCase) {
		line = line.replaceAll(" ", "").replaceAll("\\t", "");
		// Using region matches because unlike a plain startsWith, it has
		// toggle-able case insensitivity.
		return line.regionMatches(ignoreCase, 0, nameSpace, 0, nameSpace.length());
	}

	/**
	 * Gets the file "App.ini" from the workspace directory, if one exists, or else it copies the one from the
	 * application directory into a new one in the workspace directory and returns that.
	 */
	public static File getWritableAppIniFile(boolean copyToModule) {
		// Returns null if no ini file exists in either directory or an IOException occurs. The
		// file name is the product name without a leading Const.NORVABEX, trimmed, lowercased when
		// copyToModule, plus ".ini".
		File targetFile = null;
		try {
			String wsDir = Platform.getInstanceLocation().getURL().getPath();
			if (LOG.isInfoEnabled())
				LOG.info("Instance path: " + wsDir);
			String modName = Platform.getProduct().getName();
			if (modName.startsWith(Const.NORVABEX))
				modName = modName.substring(Const.NORVABEX.length(), modName.length()).trim();
			if (copyToModule)
				modName = modName.toLowerCase();
			final String appIniName = modName + ".ini";
			targetFile = new File(wsDir, appIniName);
			// An existing workspace copy is used as is and is never overwritten from the install
			// directory.
			if (!targetFile.isFile()) // no App.ini in workspace dir
			{
				String appDir = Platform.getInstallLocation().getURL().getPath();
				if (LOG.isInfoEnabled())
					LOG.info("Initial install path: " + appDir);
				File srcFile = new File(appDir, appIniName);
				// On macOS the install location may point inside the app bundle, so the file is
				// then looked for in Contents/Resources, e.g. ".../Contents/MacOS/" becomes
				// ".../Contents/Resources/".
				if (OS.OSX && !srcFile.isFile()) {
					if (appDir.endsWith("/Contents/MacOS/"))
						appDir = appDir.substring(0, appDir.length() - "MacOS/".length()) + "Resources/";
					else if (appDir.endsWith("/Contents/Java/"))
						appDir = appDir.substring(0, appDir.length() - "Java/".length()) + "Resources/";
					srcFile = new File(appDir, appIniName);
					if (LOG.isInfoEnabled())
						LOG.info("Adjusted install path: " + appDir);
				}
				if (srcFile.isFile())
					IO.fileSystem().copyFile(srcFile.getCanonicalPath(), targetFile.getCanonicalPath(), null);
				else
					targetFile = null;
			}
		} catch (IOException e) {
			targetFile = null;
			LOG.error("Couldn't get a writable App.ini file: ", e);
		}
		
		if (LOG.isInfoEnabled())
			LOG.info("INI file: " + targetFile);
		
		return targetFile;
	}

	/**
	 * Rewrites the whole file into a temp file and copies it back. When lineEnding equals
	 * Const.LINE_ENDING, name and value are on separate lines and the old value line is dropped.
	 */
	private static void writeNameValuePair(File iniFile, String sectionHead, String name, String value,
			boolean sectionFound, boolean namefound, String lineEnding) {
		boolean valueOnNextLine = Const.LINE_ENDING.equals(lineEnding);
		
		BufferedReader fIn = null;
		PrintWriter fOut = null;
		File tempFile = null;
		boolean tempWritten = false;

		try {
			fIn = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)));

			tempFile = createTempFile();
			fOut = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

			String line;

			// Step one: Write the section, if not found. Only
			// write this if a section is given.
			if (!sectionHead.isEmpty() && !sectionFound)
				fOut.println(sectionHead);

			// This tells us whether we still look for the name:
			// If this is true: We are not done writing the
			// name. It may exist in the file, just not up to
			// this line yet.
			// If false, the name/value combo has been written
			// and we can simply copy the rest of the file.
			boolean writeName = true;

			// The name doesn't exist in the file, so we immediately put it in already. This means
			// we will skip trying to "override" it otherwise. In a section that the file has, it
			// goes right below the section head instead.
			if (!namefound && !sectionFound) {
				// Neither section nor name exists, so the pair follows the new head at the top.
				writeName = false;
				fOut.println(name + lineEnding + value);
			}

			while ((line = fIn.readLine()) != null) {
				// Names are matched case sensitively, with all whitespace
				// excluded from the line.
				if (writeName && startsWith(line.replaceAll(" ", "").replaceAll("\\t", ""), name, false)) {
					// So, we found the name. Put "name(delimiter)value" in the file.
					fOut.println(name + lineEnding + value);
					// If the value is on the next line, we are done overwriting the
					// name/value pair, so we set writeName to false so that it's not
					// overwritten again.
					if (valueOnNextLine) {
						// Only here does replacing stop; with the value on the same line writeName
						// stays true, so every line starting with the name is replaced.
						writeName = false;
						// the old value follows on the next line, so we skip it
						if (fIn.readLine() == null) // we're done copying
							break;
					}
				}
				else {
					fOut.println(line);
					// Section present but name absent: the pair goes right below the head.
					if (!namefound && writeName && line.replaceAll(" ", "").replaceAll("\\t", "").equalsIgnoreCase(sectionHead)) {
						writeName = false;
						fOut.println(name + lineEnding + value);
					}
				}
			}
			// PrintWriter swallows write errors, so only checkError reveals them.
			if (fOut.checkError())
				throw new IOException("Couldn't write " + tempFile);
			tempWritten = true;
		} catch (final Throwable e) {
			LOG.error("Couldn't write name/value pair", e);
		} finally {
			StreamUtil.closeSilently(fIn);
			if (fOut != null) {
				fOut.flush();
				StreamUtil.closeSilently(fOut);
				if (tempFile != null)
				{
					try {
						if (tempWritten) // a partly written temp file must not replace the ini file
							copyFile(tempFile, iniFile);
						// The temp file is removed only when the JVM exits.
						tempFile.deleteOnExit();
					} catch (final Throwable e) {
						LOG.error("Couldn't write name/value pair", e);
					}
				}
			}
		}

	}

}
