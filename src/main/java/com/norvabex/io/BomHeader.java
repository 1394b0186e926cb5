package com.norvabex.io;

/**
 * Byte order marks of the Unicode encodings. UTF-32LE stands before UTF-16LE,
 * whose mark is the start of its own.
 */
public enum BomHeader {
	UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),
	UTF_32BE("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF),
	UTF_32LE("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00),
	UTF_16BE("UTF-16BE", 0xFE, 0xFF),
	UTF_16LE("UTF-16LE", 0xFF, 0xFE);

	private final String charset;
	private final byte[] bytes;

	/**
	 * Ints let marks such as 0xEF be written without casts. The cast keeps the low 8 bits, so 0xFF
	 * is stored as -1.
	 */
	private BomHeader(String charset, int... bytes) {
		this.charset = charset;
		this.bytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			this.bytes[i] = (byte) bytes[i];
	}

	/**
	 * @return null when no header has this ui charset
	 */
	public static BomHeader fromUiCharsetOpt(String uiCharset) {
		// Compares against the shown name (e.g. "UTF-16LE BOM"), not against charset().
		for (BomHeader b : values())
			if (b.uiCharset().equals(uiCharset))
				return b;
		return null;
	}

	/**
	 * @return whether the bytes start with this mark
	 */
	public boolean matches(byte[] start) {
		// A null array, or one shorter than this mark, never matches. So two bytes FF FE can never
		// match a four-byte mark.
		if (start == null || start.length < bytes.length)
			return false;
		for (int i = 0; i < bytes.length; i++)
			if (start[i] != bytes[i])
				return false;
		return true;
	}

	public byte[] getBytes() {
		// A copy, so callers cannot change the stored mark.
		return bytes.clone();
	}

	/**
	 * @return the Java charset name
	 */
	public String charset() {
		return charset;
	}

	/**
	 * @return the name shown to the user
	 */
	public String uiCharset() {
		return charset + " BOM";
	}
}
