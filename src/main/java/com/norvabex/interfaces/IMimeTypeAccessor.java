/*
 * Gives access to a MIME type string whose lookup may throw IOException.
 */
package com.norvabex.interfaces;

import java.io.IOException;

public interface IMimeTypeAccessor {

	String mimeType() throws IOException;

}
