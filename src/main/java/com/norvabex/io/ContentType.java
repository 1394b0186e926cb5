package com.norvabex.io;

public enum ContentType {
	/**
	 * Document archives
	 */
	ARCHIVE("structure", "a"),

	/**
	 * Bzip2 file
	 */
	ARCHIVE_BZ2("structure", "a"),

	/**
	 * Gz file
	 */
	ARCHIVE_GZ("structure", "a"), 

	/**
	 * Tar file
	 */
	ARCHIVE_TAR("structure", "a"),

	/**
	 * Zip file
	 */
	ARCHIVE_ZIP("structure", "a"),

	/**
	 * Unknown binary file
	 */
	BINARY("binary", "b"),

	/**
	 * Folder
	 */
	FOLDER("structure", "d"),

	/**
	 * All image types
	 */
	IMAGE("image/.*", "i"),

	/**
	 * Bitmap image
	 */
	IMAGE_BMP("image/bmp", "i"),

	/**
	 * GIF image
	 */
	IMAGE_GIF("image/gif", "i"),

	/**
	 * Icon file
	 */
	IMAGE_ICO("image/ico", "i"),

	/**
	 * JPEG 2000
	 */
	IMAGE_J2K("image/jpeq200", "i"),

	/**
	 * JPEG file
	 */
	IMAGE_JPEG("image/jpeq", "i"),

	/**
	 * PGM file
	 */
	IMAGE_PGM("image/pgm", "i"),

	/**
	 * PNG file
	 */
	IMAGE_PNG("image/png", "i"),

	/**
	 * Adobe Photoshop
	 */
	IMAGE_PSD("image/psd", "i"),

	/**
	 * TIFF file
	 */
	IMAGE_TIFF("image/tiff", "i"),

	/**
	 * Apple iWork document
	 */
	IWORK("iwork", "iw"),

	/**
	 * Office document
	 */
	OFFICE("office", "o"),

	/**
	 * MS Office 2007 document
	 */
	OFFICE2007("office", "o"),

	/**
	 * PDF document
	 */
	PDF("pdf", "p"),

	/**
	 * Special type for special cases, e.g. document previews.
	 */
	PREVIEW("", "pr"),

	/**
	 * Unformatted text file
	 */
	TEXT("text/plain", "t"),

	/**
	 * HTML file
	 */
	TEXT_HTML("text/html", "h"),

	/**
	 * RTF file
	 */
	TEXT_RTF("text/rtf", "r"),

	/**
	 * XML file
	 */
	TEXT_XML("text/xml", "x"),

	/**
	 * Unknown content
	 */
	UNKNOWN("unknown", "u");

	/**
	 * The predicates test jsKey, not the constant. All ARCHIVE_* count as archives, and OFFICE2007
	 * shares "o" with OFFICE.
	 */
	private final String jsKey;
	private final String text;

	private ContentType(String text, String jsKey) {
		this.text = text;
		this.jsKey = jsKey;
	}

	public String docTypeKey() {
		return jsKey;
	}

	public boolean isArchive() {
		return jsKey.equals("a");
	}

	public boolean isBinary() {
		// Image types also count as binary.
		return jsKey.equals("b") || jsKey.equals("i");
	}

	public boolean isCompoundDoc() {
		return jsKey.equals("o") || jsKey.equals("p") || jsKey.equals("r") || jsKey.equals("iw");
	}

	public boolean isImage() {
		return jsKey.equals("i");
	}

	/**
	 * Folders or archives
	 */
	public boolean isStructure() {
		return jsKey.equals("d") || jsKey.equals("a");
	}

	/**
	 * Either text only content or all text + compound documents
	 * 
	 * @param textOnly
	 *            if {@code true} then only text only formats are considered
	 */
	public boolean isText(boolean textOnly) {
		final boolean textType = jsKey.equals("t") || jsKey.equals("h") || jsKey.equals("x");
		// isText(true) on PDF is false, but isText(false) on PDF is true through isCompoundDoc.
		// TEXT is true either way.
		if (textOnly || textType) {
			return textType;
		}
		// "pr" counts as text only when textOnly is false.
		return jsKey.equals("pr") || isCompoundDoc();
	}

	public boolean isUnknown() {
		return this == UNKNOWN;
	}

	public boolean isVfs() {
		return isArchive() || isCompoundDoc();
	}

	@Override
	public String toString() {
		// Returns the text value, not the constant name. Several constants share "structure", so
		// it cannot be used with valueOf.
		return text;
	}
}
