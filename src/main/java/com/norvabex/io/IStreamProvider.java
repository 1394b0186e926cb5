package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstracts an {@link IStorage} to provide streams of some persistent content.
 * <p>
 * At most one of the provided streams may be open at a time.
 * 
 * @threadsafe yes
 * @persistent no
 */
public interface IStreamProvider {

	/**
	 * Creates a stream for writing content (create or update).
	 * 
	 * @param append appends or overwrites
	 * @warranty not null
	 * @throws IOException access error
	 */
	public OutputStream createOutputStream(boolean append) throws IOException;

	/**
	 * Creates a stream for reading content.
	 * 
	 * @param fullCache full cache enabled?
	 * @warranty not null
	 * @throws IOException access error
	 */
	public InputStream createInputStream(boolean fullCache) throws IOException;

}
