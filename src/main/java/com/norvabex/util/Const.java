package com.norvabex.util;

import org.eclipse.swt.graphics.Point;

public final class Const {
  public static final String NORVABEX = "Norvabex";

  /**
   * eclipse command line parameter for NLS options.
   */
  public static final String NL = "-nl";

  public static final char COLON = ':';

  /**
   * Default rounding for corners.
   */
  public static final Point ARC = new Point(5, 5);
  
  /**
   * Medium rounding for corners.
   */
  public static final Point ARC_M = new Point(8, 8);

  public static final char AT = '@';

  /**
   * use this constant to initialize empty byte array instead of creating one's
   * own.
   */
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * use this constant to initialize empty array instead of creating one's own.
   */
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  /**
   * use this constant to initialize empty {@link String} instead of creating
   * one's own.
   */
  public static final String EMPTY_STRING = "";

  public static final String FSLASH = "/";

  public static final char BSLASH = '\\';

  public static final char QUOTE = '"';

  /**
   * console option for minimum number of lines that will trigger console output
   * to be cleared.
   */
  public static final String CONSOLE_HIGH_WATER_MARK = "Console.highWaterMark"; //$NON-NLS-1$
  /**
   * console option for whether or not the console should clear itself when the
   * number of lines exceed the current high water mark.
   */
  public static final String CONSOLE_LIMIT_CONSOLE_OUTPUT = "Console.limitConsoleOutput"; //$NON-NLS-1$
  /**
   * console option for minimum number of lines that will be filled in the
   * console buffer.
   */
  public static final String CONSOLE_LOW_WATER_MARK = "Console.lowWaterMark"; //$NON-NLS-1$
  /**
   * console option for tab width (in number of space characters) for the
   * console.
   */
  public static final String CONSOLE_TAB_WIDTH = "Console.console_tab_width"; //$NON-NLS-1$
  /**
   * console option for console width.
   */
  public static final String CONSOLE_WIDTH = "Console.width"; //$NON-NLS-1$
  /**
   * console option for whether or not the console should wrap lines.
   */
  public static final String CONSOLE_WRAP = "Console.wrap"; //$NON-NLS-1$
  public static final String CONSOLE_SYS_IN_COLOR = "org.eclipse.debug.ui.inColor"; //$NON-NLS-1$
  public static final String CONSOLE_SYS_OUT_COLOR = "org.eclipse.debug.ui.outColor"; //$NON-NLS-1$
  public static final String CONSOLE_SYS_ERR_COLOR = "org.eclipse.debug.ui.errorColor"; //$NON-NLS-1$
  public static final String CONSOLE_BAKGROUND_COLOR = "org.eclipse.debug.ui.consoleBackground"; //$NON-NLS-1$
  
  public static final String CONSOLE_OPEN_ON_ERR = "DEBUG.consoleOpenOnErr";
  public static final String CONSOLE_OPEN_ON_OUT = "DEBUG.consoleOpenOnOut";

  public static final char PERIOD = '.';

  public static final String SPACE = " ";

  public static final String TAB = "\\t";

  public static final String ASTERISK = "* ";

  public static final String POUND = "#";

  public static final String EQUALS = "=";

  public static final String ELLIPSES = "...";

  /**
   * long keeps products such as 4 * GB from overflowing int. MB is 1,048,576 and GB is
   * 1,073,741,824.
   */
  public static final long KB = 1024L;
  public static final long MB = KB * KB;
  public static final long GB = MB * KB;

  /**
   * scroll bar increment.
   */
  public static final int SCROLL_BAR_INCREMENT = 3;

  /**
   * User's directory.
   */
  public static final String USER_DIR = System.getProperty("user.dir");
  /**
   * User's home.
   */
  public static final String USER_HOME = System.getProperty("user.home");

  public static final char PERCENT = '%';

  public static final String ICON_ROOT = "icons/";

  public static final String HTML_FILE_EXTENSION = "html";
  /**
   * Reading OS.WIN loads OS, and with it the Eclipse Platform, when Const loads. Windows uses ;
   * because : appears in drive letters.
   */
  public static final String PATTERN_SEPARATOR = OS.WIN ? ";" : ":";

  /**
   * encoding used to create {@link String} instances.
   */
  public static final String UTF8 = "UTF-8";

  /**
   * line separator of the system.
   */
  public static final String LINE_ENDING = System
      .getProperty("line.separator");
  
  /**
   * Command line option for the maximum memory of the JVM.
   */
  public static String XMX = "-Xmx";

  private Const() {
  }
}
