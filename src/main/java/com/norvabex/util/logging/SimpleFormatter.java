/*
 * Turns each LogRecord into one line: an optional date and time, a four-character level tag, an
 * optional logger name (full or short, optionally fixed width), source class, method and thread
 * id, then ": ", the message and the line separator, followed by the stack trace of any attached
 * throwable. The Add set fixed at construction chooses the optional parts. format reuses one Date,
 * one argument array and one MessageFormat, which is why it is synchronized.
 */
package com.norvabex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formatter for log messages. See String: {@link #FORMAT} and {@link #levelToStr(Level)}.
 * 
 */
public final class SimpleFormatter extends Formatter {

    /**
     * Both subformats read argument 0, so one Date yields date and time to milliseconds, followed
     * by a space.
     */
    private static final String FORMAT = "{0,date,yyyy.MM.dd} {0,time,HH:mm:ss:SSS} ";

    private static final String lineSeparator = System.getProperty("line.separator");

    /** Padding string for log names. */
    private static final String SPACES;

    /**
     * Maps by intValue so custom levels fall into a band, and every tag is four characters so
     * columns line up. For example, FINER (400) gives "DBG ", CONFIG (700) gives "INFO", and
     * anything above SEVERE (1000) gives "OFF ".
     */
    private static final String levelToStr(Level level) {
        if (level.intValue() <= Level.FINE.intValue()) {
            return "DBG ";
        }
        if (level.intValue() <= Level.INFO.intValue()) {
            return "INFO";
        }
        if (level.intValue() <= Level.WARNING.intValue()) {
            return "WARN";
        }
        if (level.intValue() <= Level.SEVERE.intValue()) {
            return "ERR ";
        }
        return "OFF ";
    }

    private final EnumSet<Add> addMask;

    /**
     * This array, the date and the formatter below are reused on each call, so they are only
     * touched inside the synchronized format.
     */
    private final Object[] args = new Object[1];

    private final Date date = new Date();

    private final MessageFormat formatter;
    /** See {@link #SimpleFormatter(EnumSet, int)}. */
    private final int logNameLimit;

    /**
     * Default Constructor. Adds Time, LoggerName and ThreadId.
     */
    public SimpleFormatter() {
        // A limit of -1 turns off padding and truncation, so the full logger name appears as is.
        this(EnumSet.of(Add.TIME, Add.LOGGER_NAME, Add.THREAD_ID), -1);
    }

    /**
     * Customizable constructor.
     * 
     * @param logNameLimit Positive to use a fixed width of the logger name. Super long names are truncated. Short names are
     *            left aligned.
     */
    public SimpleFormatter(final EnumSet<Add> addMask, final int logNameLimit) throws IllegalArgumentException {
        super();
        // An empty mask is rejected because the constructor requires at least one detail.
        if (addMask == null || addMask.isEmpty()) {
            throw new IllegalArgumentException("Invalid mask " + addMask);
        }
        // ALL adds every detail, the whole logger name
        this.addMask = addMask.contains(Add.ALL) ? EnumSet.complementOf(EnumSet.of(Add.LOGGER_SHORT_NAME)) : addMask;
        this.logNameLimit = logNameLimit;
        formatter = new MessageFormat(FORMAT);
    }

    @Override
    public synchronized String format(final LogRecord record) {
        final StringBuilder sb = new StringBuilder();
        if (addMask.contains(Add.TIME)) {
            date.setTime(record.getMillis());
            args[0] = date;
            final StringBuffer text = new StringBuffer();
            formatter.format(args, text, null);
            sb.append(text);
        }
        // The level is always written, so without TIME the line starts with it.
        sb.append(levelToStr(record.getLevel()));
        if ((addMask.contains(Add.LOGGER_NAME) || addMask.contains(Add.LOGGER_SHORT_NAME)) && record.getLoggerName() != null) {
            sb.append(' ');
            String loggerName = record.getLoggerName();
            int length = loggerName.length();
            if (addMask.contains(Add.LOGGER_SHORT_NAME)) {
                // Keeps the part after the last dot, such as "LogUtil" from
                // "com.norvabex.util.logging.LogUtil"; names without a dot, or ending in one, stay
                // whole.
                int p = loggerName.lastIndexOf('.');
                if (p >= 0 && p < length - 1) {
                    loggerName = loggerName.substring(p + 1, length);
                    length = loggerName.length();
                }
            }
            if (logNameLimit > 0) {
                // Truncation keeps the tail of the name. With a limit of 20, "deltawalker.eclipse"
                // shortened to "eclipse" (7 characters) gets 13 spaces, while a 25-character name
                // loses its first 5.
                if (length > logNameLimit) {
                    loggerName = loggerName.substring(length - logNameLimit, length);
                } else {
                    // Padding is capped at the 64 characters of SPACES, so limits far above the
                    // name length pad less.
                    loggerName = loggerName + SPACES.substring(0, Math.min(SPACES.length(), logNameLimit - length));
                }
            }
            sb.append(loggerName);
        }
        if (addMask.contains(Add.CLASS_NAME) && record.getSourceClassName() != null) {
            sb.append(' ');
            sb.append(record.getSourceClassName());
        }
        if (addMask.contains(Add.METHOD_NAME) && record.getSourceMethodName() != null) {
            sb.append(" ");
            sb.append(record.getSourceMethodName());
        }
        if (addMask.contains(Add.THREAD_ID)) {
            sb.append(" [").append(record.getThreadID()).append("]");
        }
        sb.append(": ");
        // The inherited formatMessage localises the message and fills in its parameters before it
        // is appended.
        sb.append(formatMessage(record));
        sb.append(lineSeparator);
        // The stack trace follows the line separator; an error while printing it is dropped and
        // the line is returned without it.
        if (record.getThrown() != null) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (final Exception ex) {
                // ignore
            }
        }
        return sb.toString();
    }

    /** Include different details. */
    public static enum Add {
        /**
         * When a mask holds both LOGGER_NAME and LOGGER_SHORT_NAME, format writes the short name,
         * because that test is made first; this is why the constructor leaves LOGGER_SHORT_NAME
         * out when expanding ALL.
         */
        ALL, /** Need the source class. */
        CLASS_NAME, /** Name of the logger. */
        LOGGER_NAME, /** Name of the logger w/o package prefix. */
        LOGGER_SHORT_NAME, /** Method name. */
        METHOD_NAME, /** Thread id. */
        THREAD_ID, /** Date and time to ms. */
        TIME
    };

    static {
        // Sixty-four spaces bound the padding that format can add to a logger name.
        final char[] cs = new char[64];
        Arrays.fill(cs, ' ');
        SPACES = new String(cs);
    }

}
