package com.norvabex.util;

import com.norvabex.ObjectUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Array utility functions.
 */
public final class ArrayUtil {
  /**
   * Constructs a list of generic type <code>T</code> and then sorts it.
   */
  public static <T extends Comparable<? super T>> List<T> asSortedList(
      Collection<T> c) {
    ArrayList<T> list = new ArrayList<T>(c);
    Collections.sort(list);
    return list;
  }

  /**
   * Same as {@link java.util.Arrays#copyOf(Object[], int)}.
   */
  public static <T> T[] copyOf(T[] original, int newLength) {
    // original.getClass() keeps the runtime component type, so copying a String[] returns a
    // String[] and not an Object[].
    return (T[]) copyOf(original, newLength, original.getClass());
  }

  /**
   * Same as {@link java.util.Arrays#copyOf(Object[], int, Class)}.
   */
  public static <T, U> T[] copyOf(U[] original, int newLength,
      Class<? extends T[]> newType) {
    // Object[] skips reflective creation. The casts to Object let the compiler compare the two
    // differently typed Class values.
    @SuppressWarnings("unchecked")
    T[] copy = ((Object) newType == (Object) Object[].class) ? (T[]) new Object[newLength]
        : (T[]) Array.newInstance(newType.getComponentType(), newLength);
    // Only the shorter length is copied: a longer result keeps null in the extra slots, and a
    // shorter one drops the tail.
    System.arraycopy(original, 0, copy, 0,
        Math.min(original.length, newLength));
    return copy;
  }

  /**
   * @return <code>true</code> only if <code>Object.equals()</code> returns
   *         <code>true</code> for all elements in both objects.
   */
  public static boolean equals(Object arr1, Object arr2) {
    // null counts as an empty array, so equals(null, new int[0]) is true. Array.get boxes
    // primitive elements, so int[] and long[] arrays also work, and a non-array argument throws
    // IllegalArgumentException.
    int len1 = arr1 == null ? 0 : Array.getLength(arr1);
    int len2 = arr2 == null ? 0 : Array.getLength(arr2);
    if (len1 != len2)
      return false;
    for (int i1 = 0; i1 < len1; i1++) {
      if (!ObjectUtil.areEqual(Array.get(arr1, i1), Array.get(arr2, i1)))
        return false;
    }
    return true;
  }

  /**
   * @return index of the first occurrence in the given array of an element with
   *         the specified value, using the <code>equals()</code> or
   *         <code>==</code> method to compare values.
   */
  public static int indexOf(Object[] array, int beginIndex, int endIndex,
      Object value) {
    // Searches from beginIndex inclusive to endIndex exclusive, and a null value matches a null
    // element. It returns -1 when the range is empty or has no match.
    for (int i = beginIndex; i < endIndex; i++) {
      if (ObjectUtil.areEqual(array[i], value))
        return i;
    }
    return -1;
  }

  /**
   * @return index of the first occurrence of an element with the specified value
   *         in the entire given array, using the <code>equals()</code> or
   *         <code>==</code> method to compare values.
   */
  public static int indexOf(Object[] array, Object value) {
    return indexOf(array, 0, array.length, value);
  }

  /**
   * Adds two arrays into a new one. Elements are not cloned, but copied by
   * reference.<br>
   * If either {@link Object} is <code>null</code>, it is treated as an array
   * with length 0 (zero).
   */
  public static Object join(Class<?> componentType, Object arr1, Object arr2) {
    // Example: join(String.class, {"a"}, null) returns a new String[] {"a"}. componentType must
    // accept every element, or System.arraycopy throws ArrayStoreException.
    int len1 = arr1 != null ? Array.getLength(arr1) : 0;
    int len2 = arr2 != null ? Array.getLength(arr2) : 0;
    final Object newArr = Array.newInstance(componentType, len1 + len2);
    // Copying is skipped for a zero length, so a null array is never passed to System.arraycopy.
    if (len1 > 0)
      System.arraycopy(arr1, 0, newArr, 0, len1);
    if (len2 > 0)
      System.arraycopy(arr2, 0, newArr, len1, len2);
    return newArr;
  }

  /**
   * Prints array elements with {@link System#out} to print each element on a new
   * line using the elements <code>toString()</code> method.
   * 
   * @param printToErrorStream
   *          if <code>true</code> prints to {@link System#err}.
   */
  public static void print(Object[] array, boolean printToErrorStream) {
    for (Object object : array) {
      if (printToErrorStream)
        System.err.println(object != null ? object.toString() : "null");
      else
        System.out.println(object != null ? object.toString() : "null");
    }
  }

  private ArrayUtil() {
  }
}
