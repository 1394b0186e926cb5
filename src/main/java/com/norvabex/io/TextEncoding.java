package com.norvabex.io;

import com.norvabex.util.Checker;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Uniform storage for text file encoding and BOM.</p>
 *
 */
public final class TextEncoding {
	
	// Private constants

	private static final Logger LOG = LoggerFactory.getLogger(TextEncoding.class);
	/**
	 * One shared instance per BOM header, so fromBomHeader returns the same object for a given
	 * header.
	 */
	private static final Map<BomHeader, TextEncoding> MAP_WITH_BOM;
	/**
	 * Shared so that fromCharset can return it for any spelling of UTF-8 without allocating.
	 */
	private static final TextEncoding UTF8_NO_BOM = new TextEncoding(StandardCharsets.UTF_8.name(), null);
	
	// Private variables

	private final BomHeader bom;

	private final String charset;

	static {
		BomHeader[] heads = BomHeader.values();
		Map<BomHeader, TextEncoding> map = new LinkedHashMap<>(heads.length);
		for (BomHeader bhi : heads) {
			map.put(bhi, new TextEncoding(bhi.charset(), bhi));
		}
		MAP_WITH_BOM = Collections.unmodifiableMap(map);
	}

	/**
	 * <p>Create encoding instance.</p>
	 * @param bomHeader
	 * @return
	 */
	public final static TextEncoding fromBomHeader(final BomHeader bomHeader) {
		Checker.notNull(bomHeader, "bomHeader");
		final TextEncoding instance = MAP_WITH_BOM.get(bomHeader);
		if (instance == null) {
			throw new IllegalStateException(); // Paranoia check...
		}
		return instance;
	}

	/**
	 * @param charset Java compatible charset string 
	 * @return
	 */
	public static TextEncoding fromCharset(final String charset) {
		Checker.notEmpty(charset, "charset");
		String cs = charset;
		try {
			// Canonicalises aliases: "utf8" becomes "UTF-8", so equals() and the UTF-8 check below
			// match whatever the spelling. Unknown or malformed names are kept as given and only
			// logged.
			cs = Charset.forName(cs).name();
		}
		catch (UnsupportedCharsetException ex) {
			LOG.warn("Unknown charset: " + cs);
		}
		catch (Exception ex) {
			LOG.warn("Invalid charset: " + cs, ex);
		}
		TextEncoding te;
		// A UTF-8 charset always yields the instance without BOM. UTF-8 with BOM is reached only
		// through a BOM header.
		if (UTF8_NO_BOM.charset.equals(cs)) {
			te = UTF8_NO_BOM;
		}
		else {
			te = new TextEncoding(cs, null);
		}
		return te;
	}

	/**
	 * @param uiCharset Value of {@link BomHeader#uiCharset()} or Java-compliant charset name
	 * @return Parsed instance
	 */
	public static TextEncoding fromUiCharset(final String uiCharset) {
		Checker.notEmpty(uiCharset, "uiCharset");
		// A UI name that matches a BOM header takes precedence. Any other name is treated as a
		// plain charset without BOM.
		final BomHeader head = BomHeader.fromUiCharsetOpt(uiCharset);
		TextEncoding te;
		if (head != null) {
			te = TextEncoding.fromBomHeader(head);
		}
		else {
			te = TextEncoding.fromCharset(uiCharset);
		}
		return te;
	}

	/**
	 * <p>Return default encoding: UTF-8 (w/o BOM)</p>
	 * @return
	 */
	public final static TextEncoding getDefault() {
		return UTF8_NO_BOM;
	}

	// Constructors

	/**
	 * <p>Create encoding.</p>
	 * @param charset       Java compatible charset name
	 * @param bom can be null
	 */
	private TextEncoding(final String charset, final BomHeader bom) {
		super();
		this.charset = Checker.notEmpty(charset, "charset"); 
		this.bom = bom;
	}
	
	// Public methods

	/**
	 * @return can be null
	 */
	public final BomHeader bom() {
		return this.bom;
	}

	/**
	 * @return charset Java compatible charset name
	 */
	public final String charset() {
		return this.charset;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		TextEncoding that = (TextEncoding) obj;
		// bom is an enum, so identity comparison is enough. The same charset with and without a
		// BOM gives two unequal encodings.
		return Objects.equals(charset, that.charset) &&
				bom == that.bom;
	}

	@Override
	public int hashCode() {
		return Objects.hash(charset, bom);
	}

	@Override
	public String toString() {
		return this.charset + ((bom != null) ? (", BOM=" + bom) : "");
	}

	public final String uiCharset() {
		return (this.bom != null) ? this.bom.uiCharset() : this.charset;
	}

}
