/*
 * Builds a one-line heap report in megabytes after requesting garbage collection; the dump method
 * does nothing.
 */
package com.norvabex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUtil {
  private static final float MB = 1024 * 1024F;

  private static final Logger LOG = LoggerFactory
      .getLogger(MemoryUtil.class);
  private static final boolean DUMP = false;

  /**
   * Memory usage dumping is disabled; does nothing.
   */
  public static final void dumpMemoryUsage(Logger logger, String message) {
  }

  public static final String getMemoryUsage(String message) {
    if (message == null)
      message = "Memory";
    // Requests collection and yields first so the free figure is more likely to exclude garbage,
    // though the JVM may ignore the request.
    System.gc();
    Thread.yield();
    Runtime runtime = Runtime.getRuntime();
    long freeMem = runtime.freeMemory();
    long totalMem = runtime.totalMemory();
    // For example, 256 MiB total and 64 MiB free give Total=256.000, Free=64.000, Used=192.000.
    return String.format("%s: Total=%.3f, Free=%.3f, Used=%.3f", message,
        totalMem / MB, freeMem / MB, (totalMem - freeMem) / MB);
  }
}
