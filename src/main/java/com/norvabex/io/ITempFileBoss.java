package com.norvabex.io;

import java.io.File;
import java.io.IOException;

/**
 * Creates and deletes temporary files.
 * 
 * @threadsafe yes
 * @persistent no
 */
public interface ITempFileBoss {

	/**
	 * Deletes temporary files which are older than <code>age</code>.
	 * 
	 * @threadsafe full life cycle
	 */
	public abstract void cleanup(long age);

	/**
	 * Creates a unique temporary file, and resets its timeout.
	 * 
	 * @threadsafe full life cycle lock
	 * @throws IOException failed to create
	 */
	public abstract File createTempFile() throws IOException;

	/**
	 * @throws NullPointerException message = file to delete
	 * @threadsafe full life cycle lock
	 */
	public abstract boolean deleteTempFile(File file) throws NullPointerException;

	/**
	 * Resets the timeout start used by the next {@link #cleanup(long)}.
	 * <p>
	 * This method must not resurrect a temporary file which has just been
	 * deleted (its timeout start may be set to a new value, though).
	 * 
	 * @threadsafe full life cycle lock
	 */
	public abstract void revalidate(long timeoutStart);

}
