package com.norvabex.io;

import com.norvabex.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Identifiable access scheme to VFS implementation.</p>
 *
 */
public enum VfsService {
	
	// Public constants
	
	DROPBOX("dropbox", Msg.VfsService_scheme_dropbox),
	FTP("ftp", Msg.VfsService_scheme_ftp),
	FTPS("ftps", Msg.VfsService_scheme_ftps),
	GOOGLE("google", Msg.VfsService_scheme_googleDrive),
	HTTP("http", Msg.VfsService_scheme_http),
	HTTPS("https", Msg.VfsService_scheme_https),
	SFTP("sftp", Msg.VfsService_scheme_sftp),
	WEBDAV("webdav", Msg.VfsService_scheme_webdav),
	WEBDAVS("webdavs", Msg.VfsService_scheme_webdavs);

	// Private constants

	private final static Set<String> CLOUD_SCHEMES;
	
	static {
		// Set for faster operations
		Set<String> set = new HashSet<>(Arrays.asList(GOOGLE.scheme(), DROPBOX.scheme()));
		// Only Google and Dropbox count as cloud schemes. A new cloud service must be added here
		// as well as to the constants.
		CLOUD_SCHEMES = Collections.unmodifiableSet(set);
	}

	// Private variables

	/** Just scheme of service URL, eg: google, http, dropbox etc. */
	private final String scheme;
	
	/** Full service identifier, scheme followed by <code>://</code> */
	private final String fullScheme;
	
	/** Display name for menu */
	private final String displayName;
	
	public static int count() {
		// values() copies the constant array on each call.
		return values().length;
	}
	
	// Constructors

	/**
	 * <p>Create instance.</p>
	 * @param scheme	Simple scheme, required
	 * @param displayName	Menu caption
	 */
	private VfsService(final String scheme, final String displayName) {
		this.scheme = scheme;
		this.displayName = displayName;
		this.fullScheme = this.scheme + "://";
	}

	// Public methods
	
	/**
	 * <p>All URI schemes with "cloud" nature.</p>
	 * @return Unmodifiable set
	 */
	public Set<String> cloudSchemes() {
		// Every constant returns the same set; the instance does not affect the result.
		return CLOUD_SCHEMES;
	}
	
	/**
	 * @return the name
	 */
	public String displayName() {
		return this.displayName;
	}
	
	/**
	 * @return the fullScheme
	 */
	public String fullScheme() {
		return this.fullScheme;
	}

	/**
	 * @return the scheme
	 */
	public String scheme() {
		return this.scheme;
	}

}
