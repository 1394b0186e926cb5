package com.norvabex.util;

import java.io.InputStream;

/**
 * Loads resources as {@link InputStream}.
 */
public class ResourceUtil {

  /**
   * Loads the resource into an {@link InputStream} by the class loader of this class, of the specified class or the system class loader.
   * @param name path and file name of resource
   * @param c the specified class
   */
  public static InputStream loadResourceAsStream(String name, Class c) {
    InputStream is = null;
    //Class loader of this class
    is = ResourceUtil.class.getResourceAsStream(name);
    if (is == null) {
      //Class loader of the specified class
      is = c.getClassLoader().getResourceAsStream(name);
      if (is == null) {
        is = ClassLoader.getSystemResourceAsStream(name);
      }
    }
    
    // Returns null when no loader finds the resource. The caller owns the stream and must close
    // it.
    return is;
  }
}
