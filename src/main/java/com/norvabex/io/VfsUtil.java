package com.norvabex.io;

import com.norvabex.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * Virtual File System (VFS) utility class defines URI-related constants and
 * provides scheme analyzing methods.
 * 
 ******************************************************************************/
public final class VfsUtil {

    /**
     * Separator between an archive scheme and its nested URI; appended to archive names to form
     * the "zip:"-style alternatives of ptnArchiveScheme.
     */
    public static final String      _COLON                = ":";
    public static final String      _SCHEMA_SUFFIX        = "://";

    public static final String      BZ2                   = "bz2";
    /**
     * Holds the same strings as GOOGLE and DROPBOX; the unmodifiable wrapper keeps callers from
     * changing what isCloudScheme accepts.
     */
    public static final Set<String> CLOUD_SCHEMES         = Collections
                                                                  .unmodifiableSet(new HashSet<String>(
                                                                          Arrays.asList("google", "dropbox")));
    public final static String      DROPBOX               = "dropbox";
    public final static String      DROPBOX_              = DROPBOX + _SCHEMA_SUFFIX;
    public static final String      EAR                   = "ear";
    public static final String      FILE                  = "file";
    public final static String      FILE_                 = FILE + _SCHEMA_SUFFIX;
    public static final String      FTP                   = "ftp";
    public final static String      FTP_                  = FTP + _SCHEMA_SUFFIX;
    public static final String      FTPS                  = "ftps";
    public final static String      FTPS_                 = FTPS + _SCHEMA_SUFFIX;
    public final static String      GOOGLE                = "google";
    public final static String      GOOGLE_               = GOOGLE + _SCHEMA_SUFFIX;
    public static final String      GZ                    = "gz";
    public static final String      HTTP                  = "http";
    public final static String      HTTP_                 = HTTP + _SCHEMA_SUFFIX;
    public static final String      HTTPS                 = "https";
    public final static String      HTTPS_                = HTTPS + _SCHEMA_SUFFIX;
    public static final String      JAR                   = "jar";
    public final static String      SFTP                  = "sftp";
    public final static String      SFTP_                 = SFTP + _SCHEMA_SUFFIX;
    public static final String      SMB                   = "smb";
    public final static String      SMB_                  = SMB + _SCHEMA_SUFFIX;
    public static final String      TAR                   = "tar";
    public final static String      TAR_                  = TAR + _SCHEMA_SUFFIX;
    public final static String      TAR__                 = TAR + _COLON;
    public static final String      TGZ                   = "tgz";
    public static final String      TBZ2                  = "tbz2";
    public final static String      TBZ2_                 = TBZ2 + _SCHEMA_SUFFIX;
    public static final String      TBZ2__                = TBZ2 + _COLON;
    public static final String      WAR                   = "war";
    public final static String      WEBDAV                = "webdav";
    public final static String      WEBDAV_               = WEBDAV + _SCHEMA_SUFFIX;
    public final static String      WEBDAVS               = "webdavs";
    public final static String      WEBDAVS_              = WEBDAVS + _SCHEMA_SUFFIX;
    public static final String      ZIP                   = "zip";

    public static char[]            RESERVED_CHARS        = new char[] { ';', '/', '?', ':', '@',
            '&', '=', '+', '$', ',', '[', ']' };

    /**
     * Each name is wrapped in \Q...\E so it matches literally. Because isArchiveExtension uses
     * matches(), the whole input must be one of the nine names: "TGZ" matches, but "tgz2" and
     * "a.zip" do not.
     */
    static Pattern                  ptnArchiveExtension   = Pattern
                                                                  .compile(
                                                                          "(\\Q"
                                                                                  + ZIP
                                                                                  + "\\E)|(\\Q"
                                                                                  + JAR
                                                                                  + "\\E)|(\\Q"
                                                                                  + EAR
                                                                                  + "\\E)|(\\Q"
                                                                                  + WAR
                                                                                  + "\\E)|(\\Q"
                                                                                  + TAR
                                                                                  + "\\E)|(\\Q"
                                                                                  + GZ
                                                                                  + "\\E)|(\\Q"
                                                                                  + TGZ
                                                                                  + "\\E)|(\\Q"
                                                                                  + BZ2
                                                                                  + "\\E)|(\\Q"
                                                                                  + TBZ2
                                                                                  + "\\E)",
                                                                          Pattern.CASE_INSENSITIVE
                                                                                  | Pattern.UNICODE_CASE);

    /**
     * The alternatives are the archive names followed by ':'. hasArchiveScheme accepts a hit only
     * at index 0.
     */
    static Pattern                  ptnArchiveScheme      = Pattern
                                                                  .compile(
                                                                          "(\\Q" + ZIP
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + JAR
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + EAR
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + WAR
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + TAR
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + GZ
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + TGZ
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + BZ2
                                                                                  + _COLON
                                                                                  + "\\E)|(\\Q"
                                                                                  + TBZ2
                                                                                  + _COLON
                                                                                  + "\\E)",
                                                                          Pattern.CASE_INSENSITIVE
                                                                                  | Pattern.UNICODE_CASE);

    /**
     * Matches the ten remote prefixes, each including "://". hasRemoteScheme uses find(), so a hit
     * anywhere in the text counts.
     */
    static Pattern                  ptnRemoteScheme       = Pattern
                                                                  .compile(
                                                                          "(\\Q"
                                                                                  + FTP_
                                                                                  + "\\E)|(\\Q"
                                                                                  + FTPS_
                                                                                  + "\\E)|(\\Q"
                                                                                  + SFTP_
                                                                                  + "\\E)|(\\Q"
                                                                                  + HTTP_
                                                                                  + "\\E)|(\\Q"
                                                                                  + HTTPS_
                                                                                  + "\\E)|(\\Q"
                                                                                  + WEBDAV_
                                                                                  + "\\E)|(\\Q"
                                                                                  + WEBDAVS_
                                                                                  + "\\E)|(\\Q"
                                                                                  + SMB_
                                                                                  + "\\E)|(\\Q"
                                                                                  + DROPBOX_
                                                                                  + "\\E)|(\\Q"
                                                                                  + GOOGLE_
                                                                                  + "\\E)",
                                                                          Pattern.CASE_INSENSITIVE
                                                                                  | Pattern.UNICODE_CASE);

    /***************************************************************************
     * Get default port for protocol scheme
     * 
     * @param scheme
     *            e.g.: {@link #HTTP} or {@link #HTTP_}
     * @param isSSL
     *            is SSL or TLS used
     * @return port number, -1 for unknown scheme
     **************************************************************************/
    public static int getDefaultPort(String scheme, boolean isSSL) {
        String scheme0 = scheme.toLowerCase();
        if (!scheme0.endsWith(_SCHEMA_SUFFIX)) {
            scheme0 += _SCHEMA_SUFFIX;
        }
        if (scheme0.equals(FTP_))
            return 21;

        // Only FTPS depends on isSSL: it gets 990 when isSSL is true and the plain FTP port 21
        // when it is false.
        if (scheme0.equals(FTPS_))
            return isSSL ? 990 : 21;

        if (scheme0.equals(SFTP_))
            return 22;

        if (scheme0.equals(HTTP_) || scheme0.equals(WEBDAV_))
            return 80;

        if (scheme0.equals(HTTPS_) || scheme0.equals(WEBDAVS_))
            return 443;

        if (scheme0.equals(SMB_))
            return 445;

        if (scheme0.equals(DROPBOX_) || scheme0.equals(GOOGLE_))
            return 443;

        // Archive schemes such as "zip" or "tar", like any unlisted scheme, fall through to -1.
        return -1;
    }

    /***************************************************************************
     * Extracts the <code>rootName</code>: the part before the last exclamation
     * mark ('!') separator. The extracted part and the separator are removed
     * from the builder.<br>
     * <br>
     * If no separator is found, the whole content is the result and the
     * builder is cleared.
     * 
     * @param rootName
     *            StringBuilder to be modified
     * @return extracted rootName
     **************************************************************************/
    public static String getRootName(StringBuilder rootName) {
        // Scans backwards from the last character, so the last '!' wins. The loop stops before
        // index 0 and leaves that index to the check below.
        int pos = rootName.length() - 1;
        while (pos > 0) {
            if (rootName.charAt(pos) == '!')
                break;
            pos--;
        }
        // No '!' was found when pos is -1 (empty builder) or 0 with a first character other than
        // '!'. Both cases become the full length, so the whole text is the result. For "abc", pos
        // ends at 3, the result is "abc" and the builder is cleared.
        if (pos < 0 || pos == 0 && rootName.charAt(pos) != '!') {
            pos = rootName.length();
        }

        String result = rootName.substring(0, pos); // from 0 to pos-1
        if (pos < rootName.length()) {
            rootName.delete(0, pos + 1); // delete all from 0 up to and
                                         // including the "!"
        }
        else {
            // Reached when pos equals the length, which covers the no-separator case and an empty
            // builder.
            rootName.setLength(0);
        }
        return result;
    }

    /***************************************************************************
     * Return scheme of URI if no scheme returns empty string
     * 
     * @param uri
     * @return scheme ("http","family" if URI = http://family.zip!/index.html)
     **************************************************************************/
    public static String getScheme(String uri) {

        // This value is returned when the text has no "://". For example, "jar:file:/a.jar" yields
        // it because that separator has only one slash.
        String scheme = "";
        int k = uri.indexOf(_SCHEMA_SUFFIX);

        if (k > -1) {
            String root = uri.substring(0, k);
            k = root.indexOf(_COLON);
            scheme = (k == -1) ? root : root.substring(0, k);
        }
        return scheme.toLowerCase();
    }

    /***************************************************************************
     * Return true if URI ends with archive extension
     * 
     * @param uri
     **************************************************************************/
    public static boolean hasArchiveExtension(String uri) {

        // The extension comes from FileUtil.getExtension and must equal one archive name as a
        // whole, ignoring case.
        String filename = FileUtil.getExtension(uri);
        return isArchiveExtension(filename);
    }

    /***************************************************************************
     * Return true if the text uri starts with archive scheme
     * 
     * @param uri
     **************************************************************************/
    public static boolean hasArchiveScheme(String uri) {

        // Text that StringUtil.isEmpty reports as empty is answered false before the matcher runs.
        if (StringUtil.isEmpty(uri)) {
            return false;
        }
        Matcher matcher = ptnArchiveScheme.matcher(uri);
        if (matcher.find()) {
            if (matcher.start() == 0) {
                return true;
            }
        }
        return false;
    }

    /***************************************************************************
     * Return true if URI has compound scheme
     * 
     * @param uri
     **************************************************************************/
    public static boolean hasCompositeScheme(String uri) {
        uri = uri.replace('\\', '/');
        int k = uri.indexOf(_SCHEMA_SUFFIX);

        if (k > -1) {
            String root = uri.substring(0, k);
            k = root.indexOf(_COLON);
            return k > -1;
        }

        return false;
    }

    /***************************************************************************
     * Return true if uri string contains any remote scheme
     * 
     * @param uri
     **************************************************************************/
    public static boolean hasRemoteScheme(String uri) {

        if (StringUtil.isEmpty(uri)) {
            return false;
        }
        Matcher matcher = ptnRemoteScheme.matcher(uri);
        return matcher.find();
    }

    /***************************************************************************
     * Return true if URI has any scheme for archive or remote scheme
     * 
     * @param uri
     **************************************************************************/
    public static boolean hasVfsScheme(String uri) {

        // The remote check runs first; the archive check is evaluated only when no remote prefix
        // is found.
        return hasRemoteScheme(uri) || hasArchiveScheme(uri);
    }

    /***************************************************************************
     * Return true if file extension is an archive extension (case-insensitive)
     * 
     * @param filename
     **************************************************************************/
    public static boolean isArchiveExtension(String filename) {

        if (StringUtil.isEmpty(filename)) {
            return false;
        }
        // matches() needs the whole text to be an archive name, with case ignored and no leading
        // dot, so ".zip" returns false.
        Matcher matcher = ptnArchiveExtension.matcher(filename);
        return matcher.matches();
    }

    /***************************************************************************
     * Return true if scheme is cloud scheme name
     * 
     * @param scheme
     **************************************************************************/
    public static final boolean isCloudScheme(String scheme) {
        // Rejects input that StringUtil.isEmpty reports as empty with an exception, where the
        // other predicates here return false.
        if (StringUtil.isEmpty(scheme)) {
            throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }
        // The set lookup is exact and case-sensitive: "google" is a cloud scheme, "Google" is not.
        return CLOUD_SCHEMES.contains(scheme);
    }

    /***************************************************************************
     * Return true if URI has a VFS scheme or an archive extension
     * 
     * @param uri
     **************************************************************************/
    public static boolean isVfsUri(String uri) {

        // Text with no scheme at all can still qualify through its extension alone.
        return hasVfsScheme(uri) || hasArchiveExtension(uri);
    }

    private VfsUtil() {
        // no instances
    }
}
