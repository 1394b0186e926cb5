/*
 * Loads a native library through System.loadLibrary and turns an UnsatisfiedLinkError into a
 * logged FAILURE rather than a thrown error.
 */
package com.norvabex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryLoader {

  private static final Logger LOG = LoggerFactory.getLogger(LibraryLoader.class);

  /**
   * Loads the specified library.
   * 
   * @param name
   * @return result object
   */
  public static final LibLoadResult loadLibrary(final String name) {
    boolean loaded = false;
    try {
      System.loadLibrary(name);
      loaded = true;
    } catch (UnsatisfiedLinkError error) {
      // mapLibraryName gives the platform-specific file name.
      LOG.error("Couldn't load " + System.mapLibraryName(name) + " : " + error);
    }
    return loaded ? LibLoadResult.SUCCESS : LibLoadResult.FAILURE;
  }
}
