package com.norvabex.internal.io.linux;

import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.DefaultFileSystem;

import java.util.EnumSet;

/**
 * The native file system of Linux, found by {@link com.norvabex.io.IO} by its
 * name. Its natives live in libnorvabex.so; move to trash, the context menu and
 * storage listeners stay with {@link DefaultFileSystem}.
 */
public class FileSystem extends BaseFileSystem {

	/**
	 * Trash, context menu and storage listeners are not in this set; the class comment leaves them
	 * to DefaultFileSystem. The attribute mask is taken from DefaultFileSystem, so both report the
	 * same bits.
	 */
	public FileSystem() {
		super(EnumSet.of(Feature.COMPARE_BB,
						 Feature.COPY,
						 Feature.CREATE_SYM_LINK,
						 Feature.DIR_LIST,
						 Feature.GET_FILE_INFO,
						 Feature.GET_GROUP,
						 Feature.GET_USER,
						 Feature.MOVE,
						 Feature.READ_SYM_LINK,
						 Feature.SET_FILE_INFO,
						 Feature.URL_EX),
			  DefaultFileSystem.getInstance().getSupportedAttributes());
	}
}
