package com.norvabex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public final class StringUtil {

  /**
   * Compare two string values and treats possible null values.
   * 
   * @param string1
   * @param string2
   * @param ignoreCase
   *          If true case will be ignored otherwise not.
   * @param nullStringLast
   *          If true null string will be returned after none-null-strings.
   * @return a negative value if string1 is less, 0 if equal, a positive value
   *         if string1 is greater.
   */
  public static final int compare(final String string1, final String string2,
      final boolean ignoreCase, final boolean nullStringLast) {
    // The same reference, including both null, is equal before any null handling.
    if (string1 == string2) {
      return 0;
    }

    // With nullStringLast, a null first argument sorts after any non-null string.
    if (null == string1) {
      return nullStringLast ? 1 : -1;
    }

    if (null == string2) {
      return nullStringLast ? -1 : 1;
    }

    if (ignoreCase) {
      return string1.compareToIgnoreCase(string2);
    }

    return string1.compareTo(string2);
  }


  /**
   * Ellipsize string s so that it will fit into the specified width in pixels or
   * if <code>maxWidth</code> is -1, to
   * 90% of the available width in the control (excluding borders).
   * 
   * @param s
   * @param control
   * @param maxWidth
   * @return ellipsized string
   */
  public static String ellipsize(final String s, final Control control, final int maxWidth) {
    if (null == s) {
      return ""; //$NON-NLS-1$
    }

    // A GC is created for each call and disposed in finally, including on the early returns.
    final GC gc = new GC(control);
    try {
      int allowedWidth = -1;
      if (maxWidth != -1) {
        allowedWidth = maxWidth;
      } else {
        final Point pos = control.getSize();
        // Both borders are removed, then 90% is kept, e.g. width 200 with border 2 gives (200 - 4)
        // * 0.9 = 176.
        allowedWidth = (int) ((pos.x - 2 * control.getBorderWidth()) * 0.9);
      }
      final int origLen = s.length();
      String ellipsized = s;
      // Loops because the uniform-width estimate can undershoot. Each pass must shorten the text,
      // or the loop stops.
      while (true) {
        final Point currentSize = gc.textExtent(ellipsized);
        final int overlength = currentSize.x - allowedWidth;
        if (overlength <= 0) {
          return ellipsized;
        }
        final int currentLen = ellipsized.length();
        // Assumes evenly wide chars, e.g. 50 chars at 500 px, 100 px too wide gives ceil(100 * 50
        // / 500) = 10 to drop.
        final int lenToRemove = (int) Math.ceil(overlength * currentLen / (double) currentSize.x);
        if (origLen <= lenToRemove) {
          // there is some code wrong here. Emergency exit.
          return ellipsized;
        }
        // every pass keeps room for the "..." that it adds
        final int keptLen = Math.max(0, currentLen - lenToRemove - 3);
        // Always rebuilt from the full original, with about 30% of the kept chars before "..." and
        // 70% after, e.g. kept 37 gives 11 and 25.
        String tmp = ellipsize(s, (int) (0.3 * keptLen), (int) (0.7 * keptLen));
        if (currentLen <= tmp.length()) {
          // there is some code wrong here. Emergency exit.
          return ellipsized;
        }
        ellipsized = tmp;
      }
    } finally {
      gc.dispose();
    }
  }


  /**
   * Shows only the first and the last characters.
   * 
   * @param s
   *          A string to ellipsize.
   * @param firstCount
   *          Take first characters.
   * @param lastCount
   *          Take last characters.
   * @return A ellipsized string.
   */
  public static String ellipsize(final String s, final int firstCount, final int lastCount) {
    final int maxLen = firstCount + lastCount;
    final int length = s.length();
    // Strings no longer than firstCount + lastCount are returned as is, without dots.
    if (length <= maxLen) {
      return s;
    }
    StringBuilder builder = new StringBuilder();
    // The result has firstCount + 3 + lastCount chars, e.g. "abcdefghij" with 2 and 3 gives
    // "ab...hij".
    builder.append(s.substring(0, firstCount));
    builder.append("..."); //$NON-NLS-1$
    builder.append(s.substring(length - lastCount));
    return builder.toString();
  }


  /**
   * Test if specified string is empty (''). If <code>string</code> is
   * <code>null</code> this method returns <code>true</code>.
   * 
   * @param string
   * @return <code>true</code> if string is empty <b>or</b> null.
   */
  public static boolean isEmpty(final String string) {
    return string == null || string.isEmpty();
  }


  /**
   * Joins the specified objects by using the specified string.
   * 
   * @param objects
   * @param first
   * @param past
   * @param separator
   * @return joined objects string separated
   */
  public static String join(final Object[] objects, final int first, final int past,
      final String separator) {
    // past is exclusive, so join({a,b,c}, 0, 3, ",") gives "a,b,c". An empty or inverted range
    // gives "". Null elements append as "null".
    final StringBuffer result = new StringBuffer();
    // append all elements and separator leaving one element to avoid last
    // separation.
    for (int i = first; i < past - 1; ++i) {
      result.append(objects[i]).append(separator);
    }
    // append last element if there is one.
    if (past > first) {
      result.append(objects[past - 1]);
    }
    return result.toString();
  }


  /**
   * Joins the specified objects by using the specified string.
   * 
   * @param objects
   * @param separator
   * @return joined objects string separated
   */
  public static String join(final Object[] objects, final String separator) {
    return join(objects, 0, objects.length, separator);
  }


  /**
   * Converts a string by eliminating <code>null</code> values.
   * 
   * @param s
   * @return "" if the string is <code>null</code>; otherwise the string is
   *         returned.
   */
  public static String makeSafe(final String s) {
    return s != null ? s : ""; //$NON-NLS-1$
  }


  /**
   * Replace all occurrences of replace with substitute in string. If string or
   * replace is <code>null</code>, then return the unmodified string. A
   * <code>null</code> substitute removes the occurrences.
   * 
   * @param string
   * @param replace
   * @param substitute
   * @return string
   */
  public static String replace(final String string, final String replace, final String substitute) {
    if (string == null || replace == null || replace.isEmpty()) { // an empty one would match everywhere
      return string;
    }

    final StringBuilder sb = new StringBuilder(string);

    final int rl = replace.length();
    // Scanning resumes after the inserted text, so a substitute containing the pattern is never
    // rescanned; replacing "a" by "aa" in "aa" gives "aaaa".
    final int sl = substitute == null ? 0 : substitute.length();
    int from = 0;
    int i = 0;
    // Matches are taken left to right without overlap, e.g. "aa" in "aaa" with "b" gives "ba".
    while ((i = sb.indexOf(replace, from)) > -1) {
      sb.replace(i, i + rl, substitute == null ? "" : substitute); //$NON-NLS-1$
      from = i + sl;
    }
    return sb.toString();
  }


  /**
   * Two nulls count as a match. A single null never does.
   */
  private static boolean startsWith(final CharSequence str, final CharSequence prefix,
      final boolean ignoreCase) {
    if (str != null && prefix != null) {
      // A longer prefix cannot match, so this returns before any String conversion.
      if (prefix.length() > str.length()) {
        return false;
      }
      return CharSequenceUtil.regionMatches(str, ignoreCase, 0, prefix, 0, prefix.length());
    }
    return str == null && prefix == null;
  }


  /**
   * Determine if the given String starts with the given prefix. The checked is
   * case-insensitive.
   * 
   * @param str
   *          The String to check explicitly, to start with the prefix.
   * @param prefix
   *          The prefix to check explicitly, if the String starts with.
   * @return true - if the String starts with the given prefix; false - otherwise.
   */
  public static boolean startsWithIgnoreCase(final CharSequence str, final CharSequence prefix) {
    return startsWith(str, prefix, true);
  }


  /**
   * Converts the given value into a string in binary format.
   * 
   * @param value
   *          A value.
   * @return String .
   */
  public static final String toBinStr(short value) {
    // Masking to 16 bits stops a negative short from sign-extending; -1 gives "0b1111111111111111"
    // and 5 gives "0b0000000000000101".
    return String.format("0b%16s", Integer.toBinaryString(value & 0xffff)).replace(' ', '0'); //$NON-NLS-1$
  }


  /**
   * Private .ctor.
   */
  private StringUtil() {
    //
  }
}
