/*
 * Configures java.util.logging for the application and links it to Eclipse and SLF4J. The static
 * block fixes LOG_DIR and CONFIG_DIR once, from the Eclipse instance location or the working
 * directory. setupLogging runs once: loadProperties feeds dw_log.properties (written first if
 * missing) into the LogManager, Eclipse log entries are hooked, setupHandlers replaces the root
 * handlers with a console handler and a rotating file handler, and a default uncaught exception
 * handler is set. loadConfiguration can be called again later; it repeats the load and handler
 * setup and then creates missing intermediate loggers for configured levels. Both entry points are
 * synchronized on the class.
 */
package com.norvabex.util.logging;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.slf4j.LoggerFactory;

/**
 * General logging utility.
 * 
 * <p>
 * Loads the <em>java.util.logging</em> configuration from <code>dw_log.properties</code> in the application instance
 * location, creating a default file if it is missing. Installs a console handler and a rotating file handler on the root
 * logger, redirects <em>Eclipse</em> log entries to <em>SLF4J</em> and installs a default uncaught exception handler.
 * Errors go to the console; no exceptions are thrown.
 * 
 */
public final class LogUtil {

    /** Name of the SLF4J logger for Eclipse log entries and uncaught exceptions. */
    private static final String NAME_LOGGER_SYSTEM = "deltawalker.eclipse";

    /** With this mask, the formatter prefixes messages with time, level, the short logger name padded or truncated to
     * 20 chars and the thread id. */
    private static final EnumSet<SimpleFormatter.Add> ADD_MASK = EnumSet.of(SimpleFormatter.Add.TIME,
            SimpleFormatter.Add.LOGGER_SHORT_NAME, SimpleFormatter.Add.THREAD_ID);

    /**
     * Directory of dw_log.properties; the static block always sets it to the same directory as
     * LOG_DIR.
     */
    private static final File CONFIG_DIR;

    private static final String CONFIG_FILE_NAME = "dw_log.properties";

    /**
     * Written by createDefaultConfigFile when the file is missing. The handler keys use the full
     * handler class names because setupHandlers looks up each handler's level as its class name
     * plus ".level", so this text gives the file handler INFO and the console handler SEVERE under
     * a WARNING root.
     */
    private static final String DEF_CONFIG_FILE_CONTENT = "############################################################"
            + "\n"
            + "# Logging Configuration File"
            + "\n"
            + "#"
            + "\n"
            + "############################################################"
            + "\n"
            + ""
            + "\n"
            + "############################################################"
            + "\n"
            + "# Global properties"
            + "\n"
            + "############################################################"
            + "\n"
            + ""
            + "\n"
            + "# Default global logging level."
            + "\n"
            + "# This specifies which kinds of events are logged across"
            + "\n"
            + "# all loggers. For any given facility this global level"
            + "\n"
            + "# can be overriden by a facility specific level"
            + "\n"
            + "#.level=INFO"
            + "\n"
            + ".level=WARNING"
            + "\n"
            + ""
            + "\n"
            + "############################################################"
            + "\n"
            + "# Handler specific properties."
            + "\n"
            + "# Describes specific configuration info for Handlers."
            + "\n"
            + "############################################################"
            + "\n"
            + "com.norvabex.util.logging.FileHandler.level=INFO"
            + "\n"
            + "com.norvabex.util.logging.ConsoleHandler.level=SEVERE"
            + "\n"
            + ""
            + "\n"
            + ""
            + "\n"
            + "############################################################"
            + "\n"
            + "# Facility specific properties."
            + "\n"
            + "# Provides extra control for each logger."
            + "\n"
            + "############################################################" + "\n"
            + ""
            + "\n"
            + "# For example, set the com.xyz.foo logger to only log SEVERE"
            + "\n"
            + "# messages:"
            + "\n" + "#com.xyz.foo.level=SEVERE" + "\n";

    /** Eclipse log file, relative to the log directory. */
    public static final String ECLIPSE_LOG_FILE_SEGMENT = ".metadata/.log";

    /**
     * Guards setupLogging so later calls return at once; loadConfiguration does not check it.
     */
    private static boolean initialized = false;

    /**
     * Used both to recognise level keys in fixAllLoggers and to build level keys in
     * getLevelProperty.
     */
    private static final String LEVEL_SUFFIX = ".level";

    /**
     * Holds both dw.log and its rotated files; getLogFiles also looks for the Eclipse log beneath
     * it.
     */
    private static final File LOG_DIR;

    /**
     * The file handler gets no %g in this pattern, so with MAX_FILES above one java.util.logging
     * appends the generation, giving dw.log.0 and dw.log.1, which LogFilenameFilter accepts.
     */
    private static final String LOG_FILE_NAME = "dw.log";

    private static final int MAX_FILES = 2;

    private static final boolean TRACE = false;

    static {
        File logdir = null;
        File cfgdir = null;
        // The instance location is only asked for when the Eclipse runtime is up; otherwise the
        // working-directory fallback below applies.
        if (Platform.isRunning()) {
            try {
                logdir = new File(Platform.getInstanceLocation().getURL().getFile());
                cfgdir = logdir;
                if (!logdir.isDirectory()) {
                    // mkdirs can return false when the directory appeared meanwhile, so
                    // isDirectory is checked again before reporting a failure.
                    if (!logdir.mkdirs() && !logdir.isDirectory()) {
                        System.err.println("Cannot create application config folder " + logdir);
                    }
                }
            } catch (Exception e) {
                // Any failure before logdir is assigned leaves both directories null, so the
                // fallback below covers them.
                e.printStackTrace();
            }
        }
        if (logdir == null) {
            logdir = new File(System.getProperty("user.dir"));
            System.err.println("Cannot get application location. Use current: " + logdir);
        }
        if (cfgdir == null) {
            cfgdir = logdir;
        }
        LOG_DIR = logdir;
        CONFIG_DIR = cfgdir;
    }

    /** Closes the given stream, ignoring errors. */
    static final void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
            }
        }
    }

    /** File for the logging properties configuration. */
    public static File configFile() {
        // Builds a new File on each call; the file may not exist yet.
        return new File(CONFIG_DIR, CONFIG_FILE_NAME);
    }

    /** Create a default configuration file. Errors are printed to the console. */
    private static final void createDefaultConfigFile(final File file) {
        try {
            // The outer catch reports a failure to open the file; the inner one reports a failure
            // while writing.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                osw.write(DEF_CONFIG_FILE_CONTENT);
                // Only fos is closed in the finally block, so this flush is what moves the
                // buffered text into the file.
                osw.flush();
            } catch (Exception e) {
                System.err.println("Write to file failed " + file + ": " + e);
            } finally {
                closeSilently(fos);
            }
        } catch (Exception e) {
            System.err.println("Cannot write to file " + file + ": " + e);
        }
    }

    /**
     * The console handler is always created; if the file handler cannot be created (for example,
     * an unwritable directory) the error is printed and only the console handler is returned. Both
     * share one formatter, whose format method is synchronized.
     */
    private static final Handler[] createHandlers(Properties props) {
        final Collection<Handler> ret = new LinkedList<Handler>();
        final SimpleFormatter fmt = new SimpleFormatter(ADD_MASK, 20);
        ret.add(new ConsoleHandler());
        try {
            // Both callers pass null props, so the limit comes from the LogManager's loaded
            // configuration; without the key it is 3 * 1024 * 1024 = 3145728 bytes per file.
            final int limit = getProperty(props, FileHandler.class.getName() + ".limit", 3 * 1024 * 1024);
            final File file = new File(LOG_DIR, LOG_FILE_NAME);
            ret.add(new FileHandler(file, limit, MAX_FILES));
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Handler h : ret) {
            h.setFormatter(fmt);
        }
        return ret.toArray(new Handler[ret.size()]);
    }

    /*
     * For every logger with a configured level that doesn't exist yet, create the parent loggers of its existing
     * descendant loggers up to that name.
     */

    private static void fixAllLoggers(final Properties props) {
        // Snapshot of existing logger names, without root and global, taken before any loggers are
        // created here.
        LogManager lm = LogManager.getLogManager();
        Set<String> allList = getAllLoggers(lm, false);
        for (Enumeration<?> names = props.propertyNames(); names.hasMoreElements();) {
            String key = (String) names.nextElement();
            if (!key.endsWith(LEVEL_SUFFIX)) continue;
            // For example, "com.a.b.level" gives the name "com.a.b".
            String name = key.substring(0, key.length() - LEVEL_SUFFIX.length());
            // Skips the root key ".level", handler keys such as "...FileHandler.level", and values
            // that are missing or fail to parse, since a null default makes getLevelProperty
            // return null then.
            if (name.length() <= 0 || name.endsWith("Handler") || getLevelProperty(props, name, null) == null) continue;
            Logger logger = lm.getLogger(name);
            // Only names with no logger yet are handled; creating the configured logger and the
            // ones between it and existing descendants lets those descendants inherit its
            // configured level through the parent chain.
            if (logger == null) {
                fixLoggers(name, allList);
            }
        }
    }

    /**
     * Strips the last segment of name repeatedly and creates each ancestor, stopping at remove.
     * For example, name "a.b.c.D" with remove "a.b" creates "a.b.c" and then "a.b".
     */
    private static final void fixLogger(String name, String remove) {
        while (name.length() > 0) {
            final int idx = name.lastIndexOf(".");
            // Also stops when no usable dot remains (none, leading or trailing), so the loop ends
            // even if remove is never met.
            if (idx <= 0 || idx >= name.length() - 1) break;
            name = name.substring(0, idx);
            // Creates the parent logger as a side effect.
            Logger.getLogger(name);
            if (name.equals(remove)) break;
        }
    }

    /**
     * For every known logger below propLoggerName, create its parent loggers up to propLoggerName and remove it from
     * allList.
     */
    private static final void fixLoggers(final String propLoggerName, final Set<String> allList) {
        // The trailing dot keeps "a.bc" from counting as below "a.b".
        final String chk = propLoggerName + ".";
        for (Iterator<String> it = allList.iterator(); it.hasNext();) {
            String name = it.next();
            if (name.startsWith(chk)) {
                fixLogger(name, propLoggerName);
                // Removing through the iterator avoids a ConcurrentModificationException; a logger
                // claimed by one configured name is not processed again for another.
                it.remove();
            }
        }
    }

    /**
     * The root logger's name is the empty string, which is why the check below tests for length
     * zero.
     */
    private static Set<String> getAllLoggers(final LogManager lm, boolean withRoot) {
        Enumeration<String> en = lm.getLoggerNames();
        Set<String> ret = new HashSet<String>();
        while (en.hasMoreElements()) {
            String name = en.nextElement();
            // Skip the root and global loggers unless asked for.
            if (!withRoot && (name.equals("global") || name.length() <= 0)) continue;
            ret.add(name);
        }
        return ret;
    }

    private static Level getLevelProperty(final Properties props, final String name, final Level def) {
        return getProperty(props, name + LEVEL_SUFFIX, def);
    }

    /**
     * Reads from props, or from the LogManager when props is null, and parses by the type of def:
     * a Level or null default parses a level name, an Integer or Long default parses a number. For
     * example, " 500000 " for a limit key trims to 500000. Parse failures print the key and value
     * and return def.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getProperty(final Properties props, final String key, final T def) {
        final String base;
        if (props == null) {
            base = LogManager.getLogManager().getProperty(key);
        } else {
            base = props.getProperty(key);
        }
        if (base == null) {
            return def;
        }
        try {
            Object val;
            if (def instanceof Level || def == null) { // a null default is a level's (fixAllLoggers)
                val = Level.parse(base.trim());
            } else if (def instanceof Integer) {
                val = Integer.parseInt(base.trim());
            } else if (def instanceof Long) {
                val = Long.parseLong(base.trim());
            } else {
                // Caught by the catch below, so an unsupported default type is reported and def is
                // returned.
                throw new IllegalStateException("Unexpected class " + def);
            }
            // The unchecked cast relies on the parsed type matching the type of def.
            return (T) val;
        } catch (Exception e) {
            System.err.println("Cannot parse \'" + key + "\'=" + base + ": " + e);
            return def;
        }
    }

    /** The directory of the log files. */
    public static final File getLogDirectory() {
        return LOG_DIR;
    }

    /**
     * Current log files, including rotated ones and the Eclipse log.
     */
    public static final Set<File> getLogFiles() {
        final Set<File> ret = new HashSet<File>(MAX_FILES);
        // listFiles returns null if the directory is missing or cannot be read, hence the check.
        final File[] lfps = LOG_DIR.listFiles(LogFilenameFilter.INSTANCE);
        if (lfps != null && lfps.length > 0) {
            Collections.addAll(ret, lfps);
        }
        // The Eclipse log is included only if it exists.
        final File lf = new File(LOG_DIR, ECLIPSE_LOG_FILE_SEGMENT);
        if (lf.exists()) {
            ret.add(lf);
        }
        return ret;
    }

    /**
     * 
     * Reload the configuration, creating a default file if it is missing, and apply it. Errors go to the console.
     * 
     * @return <em>true</em> if the configuration was loaded.
     * 
     * @see #setupLogging()
     */
    public static final synchronized boolean loadConfiguration() {
        // Reading into the LogManager resets it, which drops the handlers on all loggers, so
        // setupHandlers must follow to put the console and file handlers back on the root.
        final boolean loadRslt = loadProperties(null);
        if (loadRslt) {
            setupHandlers(null, loadRslt);
            final Properties props = new Properties();
            // Loads the same file again into a plain Properties so that fixAllLoggers can list its
            // keys.
            loadProperties(props);
            fixAllLoggers(props);
        }
        return loadRslt;
    }

    /** Load existing properties or create default file first. */
    private static final boolean loadProperties(Properties props) {
        // With null props the file goes into the LogManager; otherwise props is cleared and filled
        // from it. Returns false when the file is still missing after the default is written, or
        // when reading fails.
        final File file = configFile();
        if (!file.exists()) {
            if (!LOG_DIR.exists()) {
                // Creates only the last directory level, before the default file is written into
                // it.
                if (!LOG_DIR.mkdir()) {
                    System.err.println("Couldn't create " + LOG_DIR);
                }
            }
            createDefaultConfigFile(file);
        }
        if (file.exists()) {
            try {
                final FileInputStream fis = new FileInputStream(file);
                try {
                    if (props == null) {
                        LogManager.getLogManager().readConfiguration(fis);
                    } else {
                        props.clear();
                        props.load(fis);
                    }
                } finally {
                    closeSilently(fis);
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Apply handlers to root logger. Use the get or create method depending on the properties parameter.
     */
    private static final void setupHandlers(final Properties props, boolean loadRslt) {
        // Both callers pass null, so addToRoot is true: any root handlers are removed and fresh
        // ones are created and added. With non-null props and existing root handlers, those
        // handlers are kept and only their levels are reset.
        final boolean addToRoot = props == null;
        try {
            final Logger rootLogger = Logger.getLogger("");
            Handler[] rootHandlers = rootLogger.getHandlers();
            final Handler[] ourHandlers;
            if (addToRoot || rootHandlers == null || rootHandlers.length <= 0) {
                try {
                    if (rootHandlers != null && rootHandlers.length > 0) {
                        for (Handler handler : rootHandlers) {
                            rootLogger.removeHandler(handler);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ourHandlers = createHandlers(props);
            } else {
                ourHandlers = rootHandlers;
            }
            // A root without a level makes WARNING the default handler level without changing the
            // root. After a failed load, a root finer than WARNING is raised: for example, INFO
            // (800) is below WARNING (900), so the root is set to WARNING.
            Level rootLevel = rootLogger.getLevel();
            if (rootLevel == null) {
                rootLevel = Level.WARNING;
            } else if (!loadRslt) {
                if (rootLevel.intValue() < Level.WARNING.intValue()) {
                    rootLevel = Level.WARNING;
                    rootLogger.setLevel(rootLevel);
                }
            }
            for (Handler h : ourHandlers) {
                // Looks up "<handler class name>.level", defaulting to rootLevel; with the default
                // file the file handler gets INFO and the console handler SEVERE.
                final Level lvl = getLevelProperty(props, h.getClass().getName(), rootLevel);
                h.setLevel(lvl);
                if (addToRoot) {
                    rootLogger.addHandler(h);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-time setup: loads the configuration, links <em>Eclipse</em> log entries to <em>SLF4J</em>, installs the
     * handlers and the {@link UncaughtExceptionHandler}.
     * 
     * @see #loadConfiguration()
     */
    public static final synchronized void setupLogging() {
        if (initialized) return;
        // Set before any work, so a setup that fails part way is not retried by later calls.
        initialized = true;
        // loadRslt decides in setupHandlers whether the root level is raised to WARNING. Unlike
        // loadConfiguration, this path does not create intermediate loggers.
        final boolean loadRslt = loadProperties(null);
        if (Platform.isRunning()) {
            final org.slf4j.Logger logger = LoggerFactory.getLogger(NAME_LOGGER_SYSTEM);
            // Catch Eclipse log entries
            Platform.addLogListener(new HookLogListener(logger));
        }
        setupHandlers(null, loadRslt);
        // Install default exception handler
        UncaughtExceptionHandler.setupExceptionHandler();
    }

    private LogUtil() {
    }

    /**
     * Selects dw.log and its rotated generations for getLogFiles.
     */
    private static final class LogFilenameFilter implements FileFilter {

        static private final LogFilenameFilter INSTANCE = new LogFilenameFilter();

        /**
         * Matches "dw.log" and "dw.log.<digits>", such as dw.log.1, but not names like
         * dw.log.0.lck.
         */
        private final Pattern pattern = Pattern.compile("dw\\.log(\\.\\d+|)");

        /** {@inheritDoc} */
        @Override
        public boolean accept(File pathname) {
            // isFile excludes directories whose names happen to match.
            if (pathname.isFile() && pattern.matcher(pathname.getName()).matches()) {
                return true;
            }
            return false;
        }

    }

    /**
     * Becomes the JVM default handler, used for threads that have no uncaught exception handler of
     * their own.
     */
    private static final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        /** from {@link #NAME_LOGGER_SYSTEM}. */
        final private org.slf4j.Logger log = LoggerFactory.getLogger(NAME_LOGGER_SYSTEM);

        /**
         * Catch all unhandled exceptions and delegate to logging system.
         * 
         * @see UncaughtExceptionHandler#uncaughtException(Thread, Throwable)
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The thread's toString, with name, priority and group, goes into the message, and the
            // throwable is passed on for its stack trace.
            log.error("Unhandled exception in thread " + thread, ex);
        }

        /**
         * setDefaultUncaughtExceptionHandler can throw a SecurityException; any Throwable here is
         * printed and logging setup carries on.
         */
        private static final void setupExceptionHandler() {
            try {
                final Thread.UncaughtExceptionHandler ueh = new UncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(ueh);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
