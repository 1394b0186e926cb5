package com.norvabex.util;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Checker helps validating parameters in or before their first use.
 */
public final class Checker {
  private Checker() {
  }

  /**
   * {@link IllegalArgumentException} only if object is <code>null</code>.
   */
  public static <T> T notNull(T obj, String name)
      throws IllegalArgumentException {
    // The argument is returned so the check can wrap the value where it is first used. A null name
    // only changes the message.
    if (obj == null)
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null object");
    return obj;
  }

  /**
   * {@link IllegalArgumentException} only if string is <code>null</code> or
   * empty.
   */
  public static String notEmpty(String str, String name)
      throws IllegalArgumentException {
    // null is checked before empty, so the message tells which check failed, and isEmpty() is
    // never called on null.
    if (str == null)
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null string");
    if (str.isEmpty())
      throw new IllegalArgumentException(name != null ? name + " is empty"
          : "empty string");
    return str;
  }

  /**
   * {@link IllegalArgumentException} only if collection is <code>null</code> or
   * {@link Collection#isEmpty()}.
   */
  public static <E, C extends Collection<E>> C notEmpty(C c, String name)
      throws IllegalArgumentException {
    if (c == null)
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null collection");
    if (c.isEmpty())
      throw new IllegalArgumentException(name != null ? name + " is empty"
          : "empty collection");
    return c;
  }

  /**
   * {@link IllegalArgumentException} only if array is <code>null</code> or
   * <code>array.length==0</code>.
   */
  public static <T> T[] notEmpty(T[] arr, String name)
      throws IllegalArgumentException {
    if (arr == null)
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null collection");
    if (arr.length <= 0)
      throw new IllegalArgumentException(name != null ? name + " is empty"
          : "empty collection");
    return arr;
  }

  /**
   * {@link IllegalArgumentException} only if map is <code>null</code> or
   * {@link Map#isEmpty()}.
   */
  public static <K, V, M extends Map<K, V>> M notEmpty(M m, String name)
      throws IllegalArgumentException {
    if (m == null)
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null map");
    if (m.isEmpty())
      throw new IllegalArgumentException(name != null ? name + " is empty"
          : "empty map");
    return m;
  }

  /**
   * {@link IllegalArgumentException} only if path is <code>null</code> or the
   * number of elements in path is 0.
   */
  public static final Path notRoot(Path checkPath, String name) {
    if (checkPath == null) {
      throw new IllegalArgumentException(name != null ? name + " is null"
          : "null path");
    }
    // A root-only path such as / has no name elements and is rejected. This message carries the
    // path, not the name.
    if (checkPath.getNameCount() == 0) {
      throw new IllegalArgumentException("Root path: " + checkPath);
    }
    return checkPath;
  }

  /**
   * {@link IllegalArgumentException} only if the source path equals the
   * destination path.
   */
  public static final void notSame(Path srcPath, Path dstPath) {
    // The null checks come first, so a null path reports its argument name.
    notNull(srcPath, "srcPath");
    notNull(dstPath, "dstPath");
    // Path.equals compares without normalizing or touching the file system, so a/../b and b
    // differ. Canonize both paths with PathUtil if equal spellings should match.
    if (srcPath.equals(dstPath)) {
      throw new IllegalArgumentException("Source is " + srcPath
          + " same as destination" + dstPath);
    }
  }
}
