/*
 * Gives String-style searching, region matching and char-array copying for any CharSequence.
 * Character search and array copy use String methods directly when the input is a String and
 * otherwise step through charAt. Substring search and region matching convert both inputs with
 * toString, which copies non-String sequences.
 */
package com.norvabex;

/**
 * Helper for CharSequence.
 * 
 */
public class CharSequenceUtil {

  static int indexOf(final CharSequence src, final CharSequence search, final int fromIndex) {
    return src.toString().indexOf(search.toString(), fromIndex);
  }

  static int indexOf(final CharSequence src, final int ch, final int fromIndex) {
    if (src instanceof String) {
      return ((String) src).indexOf(ch, fromIndex);
    }

    final int count = src.length();
    // A negative fromIndex is raised to 0, as String.indexOf does; a fromIndex at or past the
    // length skips the loop and returns -1.
    int i0 = Math.max(fromIndex, 0);
    for (int i = i0; i < count; ++i) {
      if (src.charAt(i) == ch) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Helper.
   * 
   * @param src
   * @param search
   * @param fromIndex
   * @return index or -1
   */
  static int lastIndexOf(final CharSequence src, final CharSequence search, final int fromIndex) {
    return src.toString().lastIndexOf(search.toString(), fromIndex);
  }

  /**
   * Helper.
   * 
   * @param src
   * @param ch
   * @param fromIndex
   * @return index or -1
   */
  static int lastIndexOf(final CharSequence src, final int ch, final int fromIndex) {
    if (src instanceof String) {
      return ((String) src).lastIndexOf(ch, fromIndex);
    }

    final int count = src.length();
    // A negative start finds nothing; this also covers the empty sequence, where the clamped start
    // would be -1.
    if (fromIndex < 0) {
      return -1;
    }
    // A start past the end is lowered to the last index; for example, with length 5 and fromIndex
    // 9 the scan starts at 4.
    int i0 = Math.min(fromIndex, count - 1);
    for (int i = i0; 0 <= i; --i) {
      if (src.charAt(i) == ch) {
        return i;
      }
    }
    return -1;
  }

  static boolean regionMatches(final CharSequence src, final boolean ignoreCase,
      final int toffset, final CharSequence other, final int ooffset, final int len) {
    // With two Strings no toString conversion is needed.
    if ((src instanceof String) && (other instanceof String)) {
      return ((String) src).regionMatches(ignoreCase, toffset, (String) other, ooffset, len);
    }

    return src.toString().regionMatches(ignoreCase, toffset, other.toString(), ooffset, len);
  }

  /**
   * @param s
   * @param offset
   * @return null or a subsequence without trimming.
   */
  public static CharSequence subSequence(final CharSequence s, final int offset) {
    // An offset equal to the length yields an empty subsequence.
    return s == null ? null : s.subSequence(offset, s.length());
  }

  static char[] toCharArray(final CharSequence cs) {
    if (cs instanceof String) {
      return ((String) cs).toCharArray();
    } // else

    final int count = cs.length();
    final char[] result = new char[cs.length()];
    for (int i = 0; i < count; ++i) {
      result[i] = cs.charAt(i);
    }
    return result;
  }
}
