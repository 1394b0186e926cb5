package com.norvabex;

import org.eclipse.core.runtime.IAdaptable;

public final class AdaptableUtil {

  /**
   * Returns the object itself if it is an instance of the adapter class,
   * otherwise asks an {@link IAdaptable} for the adapter.
   */
  public static Object getAdapter(final Object adaptable, final Class<?> adapterClass) {
    // A direct instance wins over adaptation, so an IAdaptable that already has the adapter type
    // is returned unchanged.
    if (adapterClass.isInstance(adaptable)) {
      return adaptable;
    }
    if (adaptable instanceof IAdaptable) {
      return ((IAdaptable) adaptable).getAdapter(adapterClass);
    }
    // A null adaptable also ends here.
    return null;
  }


  private AdaptableUtil() {}
}
