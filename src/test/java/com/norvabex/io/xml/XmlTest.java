/*
 * Tests XmlTransformer and XmlWriter. Canonicalization sorts attributes, writes empty elements as
 * start and end tags, drops the declaration and keeps comments. Prettifying keeps attribute order,
 * adds an empty xml:base and indents by two spaces with CRLF line ends. XmlWriter built with false
 * and 0 writes compact output with no declaration, while true and 2 writes a declaration and
 * indents.
 */
package com.norvabex.io.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import nu.xom.ParsingException;

import org.junit.jupiter.api.Test;

/** J27 */
class XmlTest {
	@Test
	void transform() throws Exception {
		final String xml = "<?xml version=\"1.0\"?><r b=\"2\"   a='1'><c/><!-- note --><d>t</d></r>";
		assertEquals("<r a=\"1\" b=\"2\"><c></c><!-- note --><d>t</d></r>", XmlTransformer.transform(xml, XmlTransformer.Op.CANONICALIZE));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<r xml:base=\"\" b=\"2\" a=\"1\">\r\n  <c/>\r\n  <!-- note -->\r\n  <d>t</d>\r\n</r>\r\n",
				XmlTransformer.transform(xml, XmlTransformer.Op.PRETTIFY));
		// Mismatched tags fail with XOM's ParsingException.
		assertThrows(ParsingException.class, () -> XmlTransformer.transform("<r><c></r>", XmlTransformer.Op.PRETTIFY));
	}

	@Test
	void write() throws Exception {
		final StringWriter out = new StringWriter();
		final XmlWriter writer = new XmlWriter(out, false, 0);
		writer.startDocument();
		writer.startElementAttr("list", "name", "n", "size", "2");
		// Text is escaped, so "&" becomes "&amp;".
		writer.addElement("item", "a & b");
		writer.textElement("item", "id", "7", "x");
		writer.emptyElementAttr("end", "at", "1", "of", "2");
		// Null characters add nothing to the output.
		writer.characters(null);
		writer.endElement("list");
		writer.endDocument();
		assertEquals("<list name=\"n\" size=\"2\"><item>a &amp; b</item><item id=\"7\">x</item><end at=\"1\" of=\"2\"/></list>", out.toString());

		final StringWriter pretty = new StringWriter();
		final XmlWriter indented = new XmlWriter(pretty, true, 2);
		indented.startDocument();
		indented.startElement("r");
		indented.emptyElementAttr("e", "k", "v");
		indented.endElement("r");
		indented.endDocument();
		// The regex allows an optional standalone attribute and any whitespace between lines,
		// checking only the indentation of the child element.
		assertTrue(pretty.toString().matches("<\\?xml version=\"1.0\" encoding=\"UTF-8\"( standalone=\"no\")?\\?>\\s*<r>\\s*\n  <e k=\"v\"/>\\s*\n</r>\\s*"), pretty.toString());
	}
}
