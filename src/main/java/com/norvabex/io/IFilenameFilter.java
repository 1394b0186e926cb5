package com.norvabex.io;

/**
 * Marks a filter of file names.
 */
public interface IFilenameFilter {
}
