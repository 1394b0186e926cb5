/*
 * Eclipse NLS fills the two modifier-key label fields from a bundle named after this class when
 * the class loads.
 */
package com.norvabex;

import org.eclipse.osgi.util.NLS;

public class NorvabexMessages extends NLS {

  private static final String BUNDLE_NAME = NorvabexMessages.class.getName();

  static {
    // Init. NLS bundle.
    NLS.initializeMessages(BUNDLE_NAME, NorvabexMessages.class);
  }

  public static String OSHelper_mod1Key;

  public static String OSHelper_mod1KeyOSX;


  private NorvabexMessages() {}
}
