/*
 * Checks, inside the running Eclipse host, the platform and product facts of a Linux GTK machine,
 * and the width-based ellipsizing of text for an SWT label.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.io.VfsService;
import com.norvabex.util.OS;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class HostTest {
	/** J8 */
	@Test
	void platformFacts() {
		assertTrue(Platform.isRunning());
		assertEquals("linux", Platform.getOS());
		assertEquals("NorvabexTest", Platform.getProduct().getName());
		assertTrue(OS.LINUX && OS.GTK);
		assertFalse(OS.OSX || OS.WIN || OS.COCOA);
		assertEquals("Ctrl", OS.mod1Key());
		assertEquals("gtk", OS.resourceSuffix());
		assertEquals(Runtime.version().feature(), OS.JRE_VERSION);
		// the minor number counts as a number: 6.18 is newer than 6.9
		final String[] version = System.getProperty("os.version").split("\\D+");
		// For os.version 6.8.0 the split gives 6, 8 and 0, so the call asks about 6.9 and must
		// answer false; 6.18 gives 18 >= 9 and so must answer true.
		assertEquals(Integer.parseInt(version[1]) >= 9, OS.isVersionEqualOrNewerThan(Integer.parseInt(version[0]) + 0.9));
		assertEquals("Google Drive", VfsService.GOOGLE.displayName());
		assertEquals("WebDAVS", VfsService.WEBDAVS.displayName());
		assertEquals("Ctrl", NorvabexMessages.OSHelper_mod1Key);
		assertEquals("Cmd", Msg.OSHelper_mod1KeyOSX);
	}

	/** J6 */
	@Test
	void ellipsizeToControl() {
		final Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		try {
			final Label label = new Label(shell, SWT.NONE);
			final String text = "The quick brown fox jumps over the lazy dog, again and again and again";
			// The sentence is wider than 150 pixels, so the result has to be cut down to fit.
			final String result = StringUtil.ellipsize(text, label, 150);
			final GC gc = new GC(label);
			try {
				assertTrue(gc.textExtent(result).x <= 150, result);
				assertTrue(gc.textExtent(text).x > 150);
				// a width just under the text's: the few characters that go make room for the dots
				final int under = gc.textExtent(text).x - 3;
				final String near = StringUtil.ellipsize(text, label, under);
				assertTrue(gc.textExtent(near).x <= under && near.contains("..."), near);
				// a width of only the dots: every character goes
				final int dotsWidth = gc.textExtent("...").x;
				final String narrow = StringUtil.ellipsize(text, label, dotsWidth);
				assertTrue(gc.textExtent(narrow).x <= dotsWidth && narrow.contains("..."), narrow);
			} finally {
				gc.dispose();
			}
			// The dots replace a middle part: what stands before them must be a prefix of the
			// text, and what follows must be a suffix.
			final int dots = result.indexOf("...");
			assertTrue(dots > 0 && text.startsWith(result.substring(0, dots)), result);
			assertTrue(text.endsWith(result.substring(dots + 3)), result);
			assertEquals("short", StringUtil.ellipsize("short", label, 150));
			// Text that already fits comes back unchanged, and null turns into an empty string.
			assertEquals("", StringUtil.ellipsize(null, label, 150));
		} finally {
			// The shell is disposed in finally so that a failed assert does not leave a window
			// open; the GC was disposed before it, inside.
			shell.dispose();
		}
	}
}
