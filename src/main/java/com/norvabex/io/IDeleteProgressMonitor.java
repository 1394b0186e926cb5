package com.norvabex.io;

import java.io.File;

/**
 * Answers the failures of {@link DefaultFileSystem#deletePath(File, IDeleteProgressMonitor)}.
 */
public interface IDeleteProgressMonitor {

	/**
	 * The answer to a path that failed to list or delete.
	 */
	public enum Action {
		RETRY, CANCEL, SKIP;
	}

	/**
	 * @param attempt the number of failed attempts so far
	 * @warranty not null
	 */
	public Action itemListFailed(File path, int attempt);

	/**
	 * @param attempt the number of failed attempts so far
	 * @warranty not null
	 */
	public Action itemDeleteFailed(File path, int attempt);

	/**
	 * @return false to cancel
	 */
	public boolean itemDeleted(File path);

}
