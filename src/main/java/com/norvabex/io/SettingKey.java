package com.norvabex.io;

/**
 * Identifiers of used settings.
 * <p>
 * Some of them are also directly linked to a command.
 * 
 * @threadsafe yes
 * @persistent yes, an element must never be moved, deleted or rename!
 */
public enum SettingKey {

	/**
	 * Follow symlinks and the target directories of junctions when searching.
	 */
	C_FOLLOW_SYMLINKS,

	/**
	 * Indicate a case insensitive comparison for text-contents.
	 */
	C_IGNORE_CHAR_CASE,

	/**
	 * Indicate ignore line endings comparison for text-contents.
	 */
	C_IGNORE_LINE_ENDINGS,

	/**
	 * Indicate ignore whitespace comparison for text-contents.
	 */
	C_IGNORE_WHITESPACE,

	/**
	 * Promote MRU files to the view title.
	 */
	C_LAUNCH_MRU,

	/**
	 * New keys go after the existing ones; no constant may be moved, renamed or removed, as the
	 * type is persistent.
	 */
	C_OPEN_REPORT_IN_BROWSER,

// D: directory compare

	/**
	 * Bytes tolerance for differences between source and target files.
	 */
	D_COMP_BBB_THRESHOLD,

	/**
	 * Indicate if {@link #D_COMP_BBB_THRESHOLD} is effective.
	 */
	D_COMP_BBB_THRESHOLD_ON,

	/**
	 * Indicate to compare directories by content.
	 */
	D_COMP_BY_CONTENT,

	/**
	 * Date time tolerance for differences between source and target files.
	 */
	D_COMP_DATE_THRESHOLD,

	/**
	 * Indicate if {@link #D_COMP_DATE_THRESHOLD} is effective.
	 */
	D_COMP_DATE_THRESHOLD_ON,

	D_COMP_IGNORE_DAYLIGHT_DIFFS,

	/**
	 * Ignore time zone differences if comparing by date.
	 */
	D_COMP_IGNORE_TIMEZONE_DIFFS,

	D_COMP_METHOD,

	/**
	 * Indicate to list folders in front of files.
	 */
	D_LIST_FOLDERS_FIRST,

}
