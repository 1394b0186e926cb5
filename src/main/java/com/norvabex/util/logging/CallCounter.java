package com.norvabex.util.logging;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Simple counting utility. This class will log a message, built from prefix and a current call count, at regular intervals.
 */
public class CallCounter {

    private static final Logger DEF_LOG = LoggerFactory.getLogger(CallCounter.class);

    /** interval between log messages, default 1000. */
    private final long reportAt;
    private final Logger logger;
    private final String logMsg;
    private final boolean toCount;
    private final AtomicLong count = new AtomicLong();

    /**
     * 
     * @param reportEvery positive interval to report on, defaults to 1000
     * @param log default uses the {@code CallCounter} class named logger.
     * @param msg Message prefix for the log entries. Defaults to "Call ".
     */
    public CallCounter(long reportEvery, Logger log, String msg) {
        // A zero or negative interval falls back to 1000, so the modulo in increment() never
        // divides by zero.
        reportAt = reportEvery > 0 ? reportEvery : 1000;
        logger = log != null ? log : DEF_LOG;
        logMsg = (msg != null ? msg : "Call ");
        // toCount is fixed at construction, so if INFO is off then, increment() never counts, even
        // after INFO is later enabled.
        toCount = logger.isInfoEnabled();
    }

    /** Increment the call count and log message (possibly). Log level INFO.*/
    public void increment() {
        if (!toCount) return;
        // The atomic increment gives each concurrent caller a distinct count, so each multiple of
        // reportAt is logged once.
        final long c = count.incrementAndGet();
        if (c % reportAt == 0) {
            logger.info(logMsg + c);
        }
    }

}
