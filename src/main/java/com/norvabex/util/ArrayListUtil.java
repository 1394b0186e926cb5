package com.norvabex.util;

import java.util.ArrayList;

public final class ArrayListUtil {
  /**
   * Uses {@link ArrayList#add(int, Object)} to add all elements of specified
   * array to the list starting with the specified index.
   */
  public static void addAll(ArrayList list, int index, Object[] arr) {
    addAll(list, index, arr, false);
  }

  /**
   * Uses {@link ArrayList#add(int, Object)} to add all elements of specified
   * array to the list starting with the specified index.
   * 
   * @param reverse
   *          if <code>true</code> adds all array elements in reverse order.
   */
  public static void addAll(ArrayList list, int index, Object[] arr,
      boolean reverse) {
    // Reserves room once, so a large array does not make the backing array grow several times
    // during the inserts.
    list.ensureCapacity(list.size() + arr.length);
    if (reverse) {
      for (int i = arr.length - 1; i >= 0; i--) {
        // index moves forward after each insert so later elements land after earlier ones:
        // inserting {a,b,c} reversed at 0 into [x] gives [c,b,a,x]. An empty array changes
        // nothing, and an index outside 0..size() makes ArrayList.add throw.
        list.add(index++, arr[i]);
      }
    } else {
      for (int i = 0; i < arr.length; i++) {
        // Each add shifts every element after the insertion point, so inserting k elements before
        // n existing ones moves those n elements k times.
        list.add(index++, arr[i]);
      }
    }
  }

  /**
   * Uses {@link ArrayList#add(int, Object)} to add all elements of specified
   * array to the list.
   */
  public static void addAll(ArrayList list, Object[] arr) {
    addAll(list, arr, false);
  }

  /**
   * Uses {@link ArrayList#add(int, Object)} to add all elements of specified
   * array to the list.
   * 
   * @param reverse
   *          if <code>true</code> adds all array elements in reverse order.
   */
  public static void addAll(ArrayList list, Object[] arr, boolean reverse) {
    // Appending at size() shifts no existing elements.
    addAll(list, list.size(), arr, reverse);
  }

  /**
   * Creates an instance of {@link ArrayList} initializing it with the elements
   * of specified array.
   */
  public static ArrayList createInstance(Object[] arr) {
    return createInstance(arr, false);
  }

  /**
   * Creates an instance of {@link ArrayList} initializing it with the elements
   * of specified array.
   * 
   * @param reverse
   *          if <code>true</code> adds all array elements in reverse order.
   */
  public static ArrayList createInstance(Object[] arr, boolean reverse) {
    // Sized to the array, so filling it never needs to grow the list.
    ArrayList list = new ArrayList(arr.length);
    addAll(list, arr, reverse);
    return list;
  }

  private ArrayListUtil() {
  }
}
