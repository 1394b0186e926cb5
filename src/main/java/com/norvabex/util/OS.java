package com.norvabex.util;

import com.norvabex.Msg;

import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OS {
  private static final Logger LOG = LoggerFactory.getLogger(OS.class);

  /**
   * These flags are evaluated once when the class loads, and reading them needs the Eclipse
   * runtime Platform.
   */
  public static final boolean CARBON = "carbon".equals(Platform.getWS());
  public static final boolean COCOA = "cocoa".equals(Platform.getWS());
  public static final boolean GTK = "gtk".equals(Platform.getWS());
  public static final boolean LINUX = "linux".equals(Platform.getOS());
  public static final boolean OSX = "macosx".equals(Platform.getOS());
  public static final boolean WIN = "win32".equals(Platform.getOS());
  public static final boolean X86_64 = Platform.getOSArch()
      .equals("x86_64");

  public static final int JRE_VERSION;
  public static final double OSX7 = 10.7;

  public static final double WIN6 = 6.0;

  public static final double OS_VERSION;
  /** the major and minor number of the OS version, compared one by one: 10.10 is newer than 10.7 */
  private static final int[] OS_VERSION_NUMBERS;

  static {
    int version = 0;
    try {
      // the major version of "1.8.0_x" and of "17.0.2"
      final String[] parts = System.getProperty("java.version").split("[^0-9]+");
      // "1.8.0_x" takes the second part, giving 8, and "17.0.2" takes the first, giving 17. A
      // parse failure leaves 0.
      version = Integer.parseInt(parts[0].equals("1") ? parts[1] : parts[0]);
    } catch (Exception ex) {
      LOG.error("Cannot parse JRE version", ex);
    }
    JRE_VERSION = version;
  }

  static {
    double version = 0.0d;
    int[] numbers = { 0, 0 };
    try {
      String osVersion = System.getProperty("os.version");
      StringBuilder buff = new StringBuilder();
      // only digits and the first dot belong to the version number
      boolean dotAllowed = true;
      for (int i = 0; i < osVersion.length(); i++) {
        char c = osVersion.charAt(i);
        if (c < '0' || c > '9') {
          if (c != '.' || !dotAllowed)
            break;
          else
            dotAllowed = false;
        }
        buff.append(c);
      }
      // For example, "10.15.7" gives 10.15 and {10, 15}. If os.version is missing or has no
      // digits, the exception leaves 0.0 and {0, 0}.
      version = Double.parseDouble(buff.toString());
      numbers = versionNumbers(buff.toString());
    } catch (Exception ex) {
      LOG.error("Cannot parse OS version", ex);
    }
    OS_VERSION = version;
    OS_VERSION_NUMBERS = numbers;
  }

  /** @return the major and minor number of a version such as "10.10" */
  private static int[] versionNumbers(String version) {
    final String[] parts = version.split("\\.");
    // A version without a dot gets minor 0, so "11" becomes {11, 0}.
    return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
  }

  public static boolean isVersionEqualOrNewerThan(double version) {
    // Double.toString drops trailing zeros, so an argument of 10.10 is read as {10, 1}.
    final int[] wanted = versionNumbers(Double.toString(version));
    // The major number decides unless the two are equal, and then the minor number must be at
    // least the wanted one. For example, OS 10.15 against 10.7 is true, and 10.6 against 10.7 is
    // false.
    if (OS_VERSION_NUMBERS[0] != wanted[0] ? OS_VERSION_NUMBERS[0] > wanted[0] : OS_VERSION_NUMBERS[1] >= wanted[1])
      return true;
    return false;
  }

  /**
   * Return command key for the operating system. E.g. in Windows this is the
   * <code>Ctrl</code> key, in Mac this is the <code>CMD</code> key.
   */
  public static String mod1Key() {
    return OSX ? Msg.OSHelper_mod1KeyOSX : Msg.OSHelper_mod1Key;
  }

  /**
   * Returns an OS dependent suffix string OSGi resources.
   */
  public static String resourceSuffix() {
    if (WIN)
      return "win";
    if (OSX)
      return "osx";
    if (GTK)
      return "gtk";
    // Any other window system gets no suffix.
    return Const.EMPTY_STRING;
  }

  private OS() {
  }
}
