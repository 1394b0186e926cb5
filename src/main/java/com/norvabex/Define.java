/*
 * Compile-time build-variant flags, both false, and a fixed build timestamp string.
 */
package com.norvabex;

public class Define {

  final static public boolean MAS_BUILD = false;

  final static public boolean PRO_BUILD = false;

  final static public String DATE = "23:34:27 04.05.2020 PST"; //$NON-NLS-1$

}
