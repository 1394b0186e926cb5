package com.norvabex.io;

/**
 * Identifiers of used preference keys.
 * <p>
 * Need to be as short as possible.
 * 
 * @threadsafe yes
 * @persistent yes, a value must never be change!
 */
public final class StateKey {
	/**
	 * Name.
	 */
	public static final String NAME = "nm";

	/**
	 * Version.
	 */
	public static final String VERSION = "ver";

	/**
	 * Unique access id.
	 */
	public static final String JSON_ID = "jid";

	/**
	 * Multiline description.
	 */
	public static final String DESCRIPTION = "dsc";

	/**
	 * URI infos.
	 */
	public static final String URI_INFOS = "io";
	/**
	 * Two-way sync operation.
	 */
	public static final String SYNC_2WAY_OP = "s2";

	/**
	 * Locale.
	 */
	public static final String LOCALE = "lcl";
	/**
	 * These strings are stored as keys, so values stay fixed; a new key needs a string not yet
	 * used here.
	 */
	public static final String CHARSET = "cst";

	public static final String CHANGE = "cng";

	public static final String ACTION = "act";
	public static final String NODE = "nd";
	public static final String TARGET = "tgt";
	/**
	 * Same string as TIME_CREATED, so the two keys can only be told apart by where they are
	 * stored.
	 */
	public static final String DATE_FILTER_TIME = "dt";
	public static final String CASE_SENSITIVE = "cs";
	public static final String REGEX_TYPE = "rex";

	public static final String PROPS = "ps";

	public static final String MINIMIZED = "mnd";
	public static final String MAXIMIZED = "mxd";
	public static final String FULL_SCREEN = "fs";
	/**
	 * Element.
	 */
	public static final String ELEMENT = "el";

	/**
	 * URI.
	 */
	public static final String URI = "uri";
	/**
	 * Absolute path.
	 */
	public static final String ABSOLUTE = "dag";

	/**
	 * @value a = Archive
	 * @value b = Binary
	 * @value d = Directory
	 * @value h = Web
	 * @value i = Image/media
	 * @value o = Office document
	 * @value iw = iWork
	 * @value p = PDF
	 * @value r = Rich text
	 * @value s = Script/Source
	 * @value t = Text/misc
	 * @value u = Unknown
	 * @value x = XML
	 * @value pr = preview media
	 */
	public static final String DOC_TYPE = "dtp";
	/**
	 * These are values stored under DOC_TYPE, not keys; "h" and "x" also appear as the keys HEIGHT
	 * and X without clashing.
	 */
	public static final String DOC_TYPE_ARCHIVE = "a";
	public static final String DOC_TYPE_FOLDER = "d";
	public static final String DOC_TYPE_HTML = "h";
	public static final String DOC_TYPE_IMAGE = "i";
	public static final String DOC_TYPE_OFFICE = "o";
	public static final String DOC_TYPE_IWORK = "iw";
	public static final String DOC_TYPE_PDF = "p";
	public static final String DOC_TYPE_RTF = "r";
	public static final String DOC_TYPE_SCRIPT = "s";
	public static final String DOC_TYPE_TEXT = "t";
	public static final String DOC_TYPE_UNKNOWN = "u";
	public static final String DOC_TYPE_XML = "x";
	public static final String DOC_TYPE_BINARY = "b";
	public static final String DOC_TYPE_PREVIEW = "pr";

	/**
	 * File extension.
	 */
	public static final String EXTENSION = "ext";

	/*
	 * Folder properties.
	 */
	public static final String HAS_OPEN_VIEW = "op";

	/**
	 * Subtype.
	 */
	public static final String SUBTYPE = "stp";
	/**
	 * Size of documents.
	 */
	public static final String SIZE = "sz";

	public static final String TIME_MODIFIED = "lm";
	/**
	 * Same string as DATE_FILTER_TIME.
	 */
	public static final String TIME_CREATED = "dt";
	/**
	 * Date of last access.
	 */
	public static final String TIME_OPENED = "lo";
	/**
	 * Date of last access (legacy key).
	 */
	public static final String TIME_OPENED_PRE_21 = "lat";

	/*
	 * Sync properties.
	 */
	public static final String TARGET_FOLDERS = "af";

	/*
	 * Relation properties.
	 */
	public static final String RELATION = "rel";

	/**
	 * Full-word keys like this one are stored as written too and must not be shortened.
	 */
	public static final String FILTERS = "filters";

	/**
	 * Files characteristics of a system.
	 */
	public static final String FILEINFO = "fi";
	public static final String ATTRIBUTE = "at";

	/**
	 * File owner user and group.
	 */
	public static final String OWNER_USER = "ou";
	public static final String OWNER_GROUP = "og";

	/*
	 * Application properties.
	 */
	/**
	 * Type.
	 */
	public static final String TYPE = "tp";
	public static final String UNIT = "unt";
	public static final String ENABLED = "on";
	public static final String CHILD_NODES = "cn";

	/**
	 * Role.
	 */
	public static final String ROLE = "rl";

	/**
	 * Default expression to use by the application.
	 */
	public static final String EXPRESSION = "ex";
	/**
	 * 1st level of a pair of expressions to use by the application.
	 */
	public static final String EXPRESSION2 = "sex";

	public static final String SCRIPTS = "scripts";
	public static final String ROLES = "roles";
	public static final String PREFS = "prefs";
	public static final String SESSIONS = "sessions";

	/*
	 * Trusted paths.
	 */
	public static final String TRUSTED_PATHS = "paths";
	public static final String TRUSTED_PATH_VALUE = "tpv";
	public static final String TRUSTED_PATH_KEY = "tpk";

	public static final String FAVORITE = "fav";

	/**
	 * Intro view.
	 */
	public static final String INTRO = "we";

	public static final String EMPTY_SCRIPT_EDITOR = "ese";
	public static final String SNAPSHOT = "snapshot";

	/*
	 * View content holders.
	 */
	public static final String EMPTY_COMP_EDITOR = "ee";
	public static final String EMPTY_COMP_VIEW = "ev";

	/*
	 * View functions.
	 */
	public static final String COMPARE_VIEW = "cmv";
	public static final String CONSOLE_VIEW = "cnv";

	/**
	 * Content type ids.
	 */
	public static final String CONTENT_TYPES = "contentTypes";

	// Line delimiter.
	public static final String DELIMITER = "lnd";

	public static final String WIDTH = "w";
	public static final String HEIGHT = "h";
	public static final String X = "x";
	public static final String Y = "y";

	public static final String WND = "wnd";

}
