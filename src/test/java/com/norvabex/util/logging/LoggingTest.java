/*
 * Checks the logging setup end to end and pins down SimpleFormatter and CallCounter output. The
 * first test needs the log directory to match the platform instance location and setupLogging to
 * write a default configuration file. It then checks that a level added to that file takes effect
 * on reload, and that an SLF4J warning and a platform error entry reach the dw.log files in the
 * expected layout.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.io.TextEncoding;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LoggingTest {
	private static final String TIME = "\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{3} ";

	/** J1 */
	@Test
	void logsToInstanceLocation() throws Exception {
		final File instance = new File(Platform.getInstanceLocation().getURL().getFile());
		assertEquals(instance.getCanonicalFile(), LogUtil.getLogDirectory().getCanonicalFile());
		final File config = LogUtil.configFile();
		// The file must not exist yet, so the text read below is the default that setupLogging
		// wrote.
		assertFalse(config.exists());
		LogUtil.setupLogging();
		final String written = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(written.contains("\n.level=WARNING\n") && written.contains("\ncom.norvabex.util.logging.ConsoleHandler.level=SEVERE\n"), written);
		// a package level reaches the loggers that exist below it
		Files.write(config.toPath(), (written + "com.norvabex.internal.level=INFO\n").getBytes("UTF-8"));
		final org.slf4j.Logger internal = LoggerFactory.getLogger("com.norvabex.internal.WorkerPoolImpl");
		// Without this reload the edited file is never read, and isInfoEnabled would stay false
		// under the WARNING root level.
		assertTrue(LogUtil.loadConfiguration());
		assertTrue(internal.isInfoEnabled());

		TextEncoding.fromCharset("norvabex-charset"); // warns through SLF4J
		Platform.getLog(Platform.getBundle("com.norvabex")).log(new Status(IStatus.ERROR, "com.norvabex", "host entry"));

		String log = "";
		// Polls every 50 ms for up to five seconds, rereading all dw.log files from scratch on
		// each pass so text is never counted twice.
		for (long end = System.currentTimeMillis() + 5000; !log.contains("host entry") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			log = ""; // the platform hands its entries on from another thread
			for (File file : LogUtil.getLogFiles())
				if (file.getName().startsWith("dw.log"))
					log += new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		// The logger name fills a fixed column: "TextEncoding" plus 9 spaces and "eclipse" plus 14
		// spaces both come to 21 characters.
		assertTrue(log.matches("(?s).*" + TIME + "WARN TextEncoding {9}\\[\\d+\\]: Unknown charset: norvabex-charset\n.*"), log);
		// An ERROR status is tagged ERR and carries the prefix org.eclipse.core.runtime, not the
		// status's own plugin id.
		assertTrue(log.matches("(?s).*" + TIME + "ERR  eclipse {14}\\[\\d+\\]: org\\.eclipse\\.core\\.runtime: host entry\n.*"), log);
	}

	/** J2 */
	@Test
	void formatsAndCounts() {
		final SimpleFormatter shortNames = new SimpleFormatter(EnumSet.of(SimpleFormatter.Add.LOGGER_SHORT_NAME), 8);
		final LogRecord record = new LogRecord(Level.FINE, "detail {0}");
		record.setParameters(new Object[] { 7 });
		record.setLoggerName("com.norvabex.io.VeryLongLoggerName");
		record.setThrown(new IOException("broken"));
		final String text = shortNames.format(record);
		// At width 8 a long name keeps its last 8 characters, so VeryLongLoggerName becomes
		// ggerName. FINE is tagged DBG, {0} becomes 7, and the stack trace follows.
		assertTrue(text.startsWith("DBG  ggerName: detail 7\njava.io.IOException: broken\n\tat "), text);
		record.setLoggerName("a.b.Short");
		record.setLevel(Level.SEVERE);
		record.setThrown(null);
		// A shorter name is padded to the width: Short plus 3 spaces makes 8.
		assertEquals("ERR  Short   : detail 7\n", shortNames.format(record));
		record.setLevel(Level.WARNING);
		assertTrue(new SimpleFormatter().format(record).matches(TIME + "WARN a\\.b\\.Short \\[\\d+\\]: detail 7\n"));
		assertThrows(IllegalArgumentException.class, () -> new SimpleFormatter(EnumSet.noneOf(SimpleFormatter.Add.class), 1));
		assertTrue(new SimpleFormatter(EnumSet.of(SimpleFormatter.Add.ALL), -1).format(record).matches(TIME + "WARN a\\.b\\.Short \\[\\d+\\]: detail 7\n"));

		final Logger jul = Logger.getLogger("norvabex.test.counter");
		final List<String> messages = new ArrayList<String>();
		jul.setLevel(Level.INFO);
		jul.addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		final CallCounter counter = new CallCounter(3, LoggerFactory.getLogger("norvabex.test.counter"), "Calls ");
		for (int i = 0; i < 7; i++)
			counter.increment();
		// With step 3 and seven increments, reports fire at 3 and 6, each with the prefix put
		// before the count.
		assertEquals(List.of("Calls 3", "Calls 6"), messages);
	}
}
