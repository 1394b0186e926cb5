/*
 * Checks BOM detection and the encoding types built on it. For each BomHeader it encodes a BOM
 * character plus "abc" in that header's charset. It expects the detector to return that header and
 * its bytes, the text after the BOM to decode back to "abc", and the UI charset name to lead back
 * to the same header through TextEncoding and BomHeader. Single cases and TextEncoding lookups by
 * name follow.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class BomTest {
	/** J21 */
	@Test
	void detectsEachBom() throws Exception {
		for (BomHeader bom : BomHeader.values()) {
			// U+FEFF encoded in the header's own charset yields that charset's BOM bytes ahead of
			// the text.
			final byte[] text = "\uFEFFabc".getBytes(bom.charset());
			assertSame(bom, BomDetector.getBomHeader(text), bom.name());
			assertArrayEquals(bom.getBytes(), BomDetector.findMatchingBOM(text));
			assertEquals("abc", new String(text, bom.getBytes().length, text.length - bom.getBytes().length, Charset.forName(bom.charset())));

			final TextEncoding encoding = TextEncoding.fromUiCharset(bom.uiCharset());
			assertSame(bom, encoding.bom());
			assertEquals(bom.charset(), encoding.charset());
			assertEquals(bom.uiCharset(), encoding.uiCharset());
			assertSame(bom, BomHeader.fromUiCharsetOpt(bom.uiCharset()));
		}
		// FF FE followed by two zero bytes is the start of both the UTF-16LE and UTF-32LE BOMs,
		// and the detector must choose the longer UTF-32LE one; FF FE followed by 'a' gives
		// UTF-16LE.
		assertSame(BomHeader.UTF_32LE, BomDetector.getBomHeader(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0, 'a', 0, 0, 0 }));
		assertSame(BomHeader.UTF_16LE, BomDetector.getBomHeader(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 }));
		assertNull(BomDetector.getBomHeader("plain text".getBytes("UTF-8")));
		// Two bytes that only begin a BOM give no match.
		assertNull(BomDetector.findMatchingBOM(new byte[] { (byte) 0xEF, (byte) 0xBB }));
		assertThrows(NullPointerException.class, () -> BomDetector.findMatchingBOM(null));
	}

	@Test
	void encodings() {
		assertNull(BomHeader.fromUiCharsetOpt("UTF-8"));
		final TextEncoding plain = TextEncoding.fromUiCharset("utf8");
		// Plain UTF-8 without a BOM is the default encoding, and it is not equal to the encoding
		// that carries the UTF-8 BOM.
		assertSame(TextEncoding.getDefault(), plain);
		assertNull(plain.bom());
		assertEquals("UTF-8", plain.uiCharset());
		assertNotEquals(plain, TextEncoding.fromBomHeader(BomHeader.UTF_8));
		// An alias resolves to the canonical charset name, while an unknown name is kept as given
		// rather than rejected.
		assertEquals("ISO-8859-1", TextEncoding.fromCharset("latin1").charset());
		assertEquals("no-such-charset", TextEncoding.fromCharset("no-such-charset").charset());
	}
}
