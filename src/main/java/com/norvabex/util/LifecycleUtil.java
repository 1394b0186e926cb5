package com.norvabex.util;

import java.util.Collection;

public class LifecycleUtil {
  /**
   * Disposes all elements of the specified {@link Collection}. Does nothing,
   * when collection is <code>null</code> or the elements are <code>null</code>.
   * 
   * @see IDisposable#dispose()
   * @see {@link #disposeAll(IDisposable[])}
   */
  public static final <T extends IDisposable> void disposeAll(
      Collection<T> collection) {
    if (collection == null)
      return;
    // null elements are skipped. An exception thrown by one dispose() stops the elements after it
    // from being disposed.
    for (IDisposable d : collection) {
      if (d != null)
        d.dispose();
    }
  }

  /**
   * Disposes all elements of the specified array. Does nothing, when array is
   * <code>null</code> or an element of the array is <code>null</code>.
   * 
   * @see IDisposable#dispose()
   * @see {@link #disposeAll(Collection)}
   */
  public static final <T extends IDisposable> void disposeAll(T[] disposables) {
    if (disposables == null)
      return;
    for (int i = 0; i < disposables.length; i++) {
      IDisposable d = disposables[i];
      if (d != null)
        d.dispose();
    }
  }

  /**
   * Equivalent to calling {@link Thread#sleep(long)}, but throws an
   * {@link IllegalStateException} on the {@link InterruptedException}.
   */
  public static final void sleepSilently(long millis) {
    // ensure not negative
    if (millis >= 0)
      try {
        // Negative values skip the sleep, so Thread.sleep never throws IllegalArgumentException
        // here.
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        // Thread.sleep has already cleared the interrupt flag, so the caller sees only this
        // unchecked exception.
        throw new IllegalStateException(e);
      }
  }

  /**
   * Prevents instantiation.
   */
  private LifecycleUtil() {
  }
}
