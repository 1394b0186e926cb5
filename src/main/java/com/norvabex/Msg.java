/*
 * Eclipse NLS fills these public static strings from a bundle when the class loads; they are
 * modifier-key labels and file-system scheme names.
 */
package com.norvabex;

import org.eclipse.osgi.util.NLS;

public class Msg extends NLS {

  /**
   * The bundle is found by this class's qualified name, so its properties file sits beside the
   * class.
   */
  private static final String BUNDLE_NAME = Msg.class.getName();

  static {
    // Init. NLS bundle.
    NLS.initializeMessages(BUNDLE_NAME, Msg.class);
  }

  public static String OSHelper_mod1Key;

  public static String OSHelper_mod1KeyOSX;

  public static String VfsService_scheme_ftp;

  public static String VfsService_scheme_ftps;

  public static String VfsService_scheme_http;

  public static String VfsService_scheme_https;

  public static String VfsService_scheme_sftp;

  public static String VfsService_scheme_webdav;

  public static String VfsService_scheme_webdavs;

  public static String VfsService_scheme_dropbox;

  public static String VfsService_scheme_googleDrive;


  private Msg() {}
}
