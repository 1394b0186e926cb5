/*
 * Declares copying an input stream, with its id, name and length, under a progress monitor.
 */
package com.norvabex.interfaces;

import java.io.IOException;
import java.io.InputStream;

public interface ICopyFrom {

	long copyFrom(InputStream source, String id, String name, long length,
			ISyncProgressMonitor monitor) throws IOException;

}
