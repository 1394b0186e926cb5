/*
 * Checks the debug text ToString builds for collections, maps, byte dumps, nested arrays, AWT
 * geometry, indentation and identity ids.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J31 */
class ToStringTest {
	@Test
	void debugStrings() throws Exception {
		assertEquals("list=\n\t1\n\t2", new ToString().append("list", List.of(1, 2)).toString());
		// Points join on one line with commas, whereas plain elements above go one per tabbed
		// line.
		assertEquals("pts=1x2,3x4", new ToString().append("pts", List.of(new Point(1, 2), new Point(3, 4))).toString());
		assertEquals("none=[empty], nil=[null]",
				new ToString().append("none", List.of()).append(", nil", (java.util.Collection<?>) null).toString());
		final Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("a", 1);
		map.put("b", 2);
		assertEquals("m=\n\ta=1\n\tb=2", new ToString().append("m", map).toString());
		// Each dump row holds 16 bytes of "XX ". A short row is padded by 13*3+1 = 40 spaces
		// before the text column, where the newline shows as a dot.
		assertEquals("b=\n41 42 0A " + " ".repeat(40) + "AB.", new ToString().append("b", "AB\n".getBytes("UTF-8")).toString());
		final byte[] row = new byte[17];
		// 17 bytes spill into a second row padded by 15*3+1 = 46 spaces. A null name drops the
		// name= prefix.
		assertEquals("\n" + "00 ".repeat(16) + " " + ".".repeat(16) + "\n00 " + " ".repeat(46) + ".",
				new ToString().append(null, row).toString());
		assertEquals("e=<empty>", new ToString().append("e", new byte[0]).toString());
		assertEquals("arr=\n\tx\n\t1x1,2x2", new ToString().append("arr", new Object[] { "x", new Point[] { new Point(1, 1), new Point(2, 2) } }).toString());
		assertEquals("r=1x2/3x4", new ToString().append("r", new Rectangle(1, 2, 3, 4)).toString());
		assertEquals("s= [->0.0x0.0, 1.0x2.0]", new ToString().append("s", new Line2D.Float(0, 0, 1, 2), false).toString());
		assertEquals("c= [->0.0x0.0, ?1.0x1.0]", new ToString().append("c", new QuadCurve2D.Float(0, 0, 1, 1, 2, 0), false).toString());
		assertEquals("a=0x0/2x2", new ToString().append("a", new Area(new Rectangle(0, 0, 2, 2))).toString());
		// The trailing true starts each entry on a new line; more() adds a tab, and less() removes
		// it.
		assertEquals("\t\n\tx=1\n\t\tok=true\n\tid=null",
				new ToString(0, 1).append("x", 1, true).more().append("ok", true, true).less().appendID("id", null, true).toString());
		assertTrue(new ToString().appendID("o", this).toString().matches("o=@[0-9a-f]+"));
	}
}
