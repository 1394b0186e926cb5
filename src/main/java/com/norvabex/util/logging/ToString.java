/*
 * Builds indented, human-readable text for debug logging by appending labelled values into one
 * StringBuilder and returning itself for chaining. Each append overload first calls
 * addDescription, which can start a new tab-indented line and writes "label=". It then renders its
 * value: AWT geometry, color spaces, buffers, sample models, rasters as hex pixels, byte arrays as
 * a hex dump, DOM trees, collections, arrays and maps. Nested output raises the indent with more()
 * before its elements and lowers it with less() afterwards, so those calls must stay paired.
 * toString returns everything appended so far.
 */
package com.norvabex.util.logging;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ToString {
	/**
	 * Spaces between the hex column and the character column of the byte dump. A full row already
	 * ends in a space after its last byte, so one more space gives this gap of two.
	 */
	private static final int GAP = 2;
	/**
	 * Source of indent characters. Every write takes at most 32 of them, so deeper indent levels
	 * still print 32 tabs.
	 */
	private static final char[] TABS = new char[32];
	static {
		Arrays.fill(TABS, '\t');
	}

	/**
	 * Marker for elements that checkAddNL treats like Point. Lists whose first element implements
	 * it are written inline and comma separated instead of one element per line.
	 */
	public interface IToStringSimple {
	}

	/**
	 * Padding source for short dump rows. The widest pad is (16 - 1) * 3 + 1 = 46, which fits in
	 * these 48 spaces.
	 */
	private final static char[] SPACES = new char[48];
	static {
		Arrays.fill(SPACES, ' ');
	}

	/**
	 * Bytes per hex dump row. Each byte takes three characters in the hex column and one in the
	 * character column.
	 */
	private static final int COLS_BYTE = 16;

	// Elements are put on separate lines unless the first one is a simple value
	private static final boolean checkAddNL(Collection rects) {
		// A null or empty collection returns true. Only the first element is inspected, so mixed
		// contents follow whatever that element is.
		boolean addNewLine = true;
		if ((rects != null) && (rects.size() > 0)) {
			addNewLine = checkAddNL(rects.iterator().next());
		}
		return addNewLine;
	}

	private static final boolean checkAddNL(Object o) {
		return !((o instanceof Point) || (o instanceof IToStringSimple));
	}

	/**
	 * Same rule as the collection version: null or empty arrays give true, otherwise only element
	 * 0 decides.
	 */
	private static final boolean checkAddNL(Object rects[]) {
		boolean addNewLine = true;
		if ((rects != null) && (rects.length > 0)) {
			addNewLine = checkAddNL(rects[0]);
		}
		return addNewLine;
	}

	/**
	 * Maps DataBuffer type constants to names. A value outside the known constants shows its
	 * number, e.g. 42 gives "Unknown [42]".
	 */
	private static final String toStringDataType(int dataType) {
		String typeStr;
		switch (dataType) {
		case DataBuffer.TYPE_BYTE:
			typeStr = "Byte";
			break;
		case DataBuffer.TYPE_DOUBLE:
			typeStr = "Double";
			break;
		case DataBuffer.TYPE_FLOAT:
			typeStr = "Float";
			break;
		case DataBuffer.TYPE_INT:
			typeStr = "Int";
			break;
		case DataBuffer.TYPE_SHORT:
			typeStr = "Short";
			break;
		case DataBuffer.TYPE_USHORT:
			typeStr = "UnsignedShort";
			break;
		case DataBuffer.TYPE_UNDEFINED:
			typeStr = "Undefined";
			break;
		default:
			typeStr = new StringBuilder("Unknown [").append(dataType)
					.append("]").toString();
		}
		return typeStr;
	}

	/**
	 * All output accumulates here. The reference is final and nothing clears it, so one instance
	 * only grows.
	 */
	private final StringBuilder buf;
	/**
	 * Number of tabs written after each newline. The constructor and less() keep it at zero or
	 * above.
	 */
	private int indent = 0;

	public ToString() {
		buf = new StringBuilder();
	}

	public ToString(int initialSize) {
		this(initialSize, 0);
	}

	/**
	 * A non-positive initialSize uses the default capacity and a negative indent becomes 0. A
	 * positive indent writes its tabs immediately, so the first line is indented even though no
	 * newline precedes it.
	 */
	public ToString(int initialSize, int indent) {
		buf = initialSize > 0 ? new StringBuilder(initialSize)
				: new StringBuilder();
		this.indent = indent >= 0 ? indent : 0;
		if (this.indent > 0) {
			buf.append(TABS, 0, Math.min(indent, TABS.length));
		}
	}

	/**
	 * A null label writes nothing besides the optional newline. Collection and array elements use
	 * this to appear without "label=".
	 */
	private void addDescription(String what, boolean addNewLine) {
		addIndent(addNewLine);
		if (what != null) {
			buf.append(what).append('=');
		}
	}

	/**
	 * With false this does nothing, which lets callers pass their addNewLine flag straight
	 * through.
	 */
	private ToString addIndent(boolean addNewLine) {
		if (addNewLine) {
			buf.append('\n');
			buf.append(TABS, 0, Math.min(indent, TABS.length));
		}
		return this;
	}

	public ToString append(int i) {
		buf.append(i);
		return this;
	}

	/**
	 * Appends the text raw, with no label, separator or newline.
	 */
	public ToString append(String what) {
		buf.append(what);
		return this;
	}

	/**
	 * Area is a Shape, so this resolves to the Shape overload, and rectangular areas print as
	 * their bounds.
	 */
	public ToString append(String what, Area area) {
		return append(what, area, false);
	}

	public ToString append(String what, boolean b) {
		return append(what, b, false);
	}

	public ToString append(String what, boolean b, boolean addNewLine) {
		addDescription(what, addNewLine);
		buf.append(b);
		return this;
	}

	public ToString append(String what, byte b[]) {
		return append(what, b, 0, b != null ? b.length : 0, false);
	}

	/**
	 * Writes a hex dump, one indented line per 16 bytes, with printable characters beside the hex.
	 * The empty check comes first, so length 0 prints "<empty>" even with a bad offset. A range
	 * running past the end is cut, e.g. length 10, offset 4, length 20 dumps 6 bytes. With offset
	 * equal to b.length and a positive length, the cut length is 0 and nothing follows the label.
	 */
	public ToString append(String what, byte b[], int offset, int length,
			boolean addNewLine) {
		addDescription(what, addNewLine);
		if (b != null) {
			if ((b.length == 0) || (length == 0)) {
				buf.append("<empty>");
			} else if ((offset < 0) || (length < 0) || (offset > b.length)) {
				buf.append("Invalid offset/length").append(offset).append('/')
						.append(length);
			} else {
				if (offset + length > b.length) {
					length = b.length - offset;
				}

				StringBuilder bytePart = new StringBuilder(3 * COLS_BYTE);
				StringBuilder charPart = new StringBuilder(COLS_BYTE);
				final int limit = offset + length;
				for (int i = offset; i < limit; i++) {
					byte currentByte = b[i];
					final boolean lastByte = (i >= limit - 1);

					// The byte is formatted unsigned, so -1 prints FF.
					bytePart.append(String.format("%1$02X", currentByte))
							.append(' ');
					// Only printable ASCII from space (0x20) to '~' (0x7E) is shown as itself;
					// every other byte shows as a dot.
					charPart.append(currentByte >= ' ' && currentByte <= '~' ? (char) currentByte
							: '.');

					// Column 0 means the row just filled. A row is flushed when it fills or when
					// the last byte is reached, e.g. 20 bytes give rows of 16 and 4.
					final int column = ((i - offset + 1) % COLS_BYTE);
					if ((column == 0) || lastByte) {
						addIndent(true);
						buf.append(bytePart);
						// pad a short last row so the character column stays aligned
						int s = column == 0 ? 1
								: (COLS_BYTE - column) * 3 + GAP - 1;
						buf.append(SPACES, 0, s);
						buf.append(charPart);
						// After a flushed row the builders are reset for the next one.
						if (!lastByte) {
							bytePart.setLength(0);
							charPart.setLength(0);
						}
					}
				}
			}
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, Collection<?> values) {
		return append(what, values, false, checkAddNL(values));
	}

	/**
	 * addLabel only decides whether the label starts a new line. addNewLine decides whether each
	 * element gets its own line or elements are joined with commas. Elements are written one
	 * indent level deeper, and null and empty collections print "[null]" and "[empty]".
	 */
	public ToString append(String what, Collection<?> values, boolean addLabel,
			boolean addNewLine) {
		addDescription(what, addLabel);
		if (values == null) {
			buf.append("[null]");
		} else {
			if (values.size() > 0) {
				Iterator<?> iter = values.iterator();
				more();
				while (iter.hasNext()) {
					// Elements go through appendInt, so nested collections and arrays recurse and
					// choose their own layout from their first element.
					appendInt(null, iter.next(), addNewLine);
					if (!addNewLine) {
						if (iter.hasNext()) {
							buf.append(',');
						}
					}
				}
				less();
			} else {
				buf.append("[empty]");
			}
		}
		return this;
	}

	public ToString append(String what, ColorSpace cs) {
		return append(what, cs, false);
	}

	/**
	 * Writes the class name, colour type, whether the space is sRGB and each component's min-max
	 * range. Each range is followed by a comma, including the last. An unrecognised type prints
	 * its number in brackets. For ICC color spaces, the profile summary follows through the
	 * ICC_Profile overload.
	 */
	public ToString append(String what, ColorSpace cs, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (cs != null) {
			buf.append(cs.getClass().getSimpleName());
			String typeStr;
			switch (cs.getType()) {
			case ColorSpace.TYPE_XYZ:
				typeStr = "XYZ";
				break;
			case ColorSpace.TYPE_GRAY:
				typeStr = "Gray";
				break;
			case ColorSpace.TYPE_YCbCr:
				typeStr = "YCbCr";
				break;
			case ColorSpace.TYPE_RGB:
				typeStr = "RGB";
				break;
			case ColorSpace.TYPE_CMY:
				typeStr = "CMY";
				break;
			case ColorSpace.TYPE_CMYK:
				typeStr = "CMYK";
				break;
			case ColorSpace.TYPE_HLS:
				typeStr = "HLS";
				break;
			case ColorSpace.TYPE_HSV:
				typeStr = "HSV";
				break;
			case ColorSpace.TYPE_Lab:
				typeStr = "Lab";
				break;
			case ColorSpace.TYPE_Luv:
				typeStr = "Luv";
				break;
			case ColorSpace.TYPE_Yxy:
				typeStr = "Yxy";
				break;
			default:
				typeStr = new StringBuilder("[").append(cs.getType())
						.append("]").toString();
			}
			buf.append(", Type=").append(typeStr);
			buf.append(", isCS_sRGB=").append(cs.isCS_sRGB());
			int np = cs.getNumComponents();
			buf.append(", Components:");
			for (int i = 0; i < np; i++) {
				buf.append(" ").append(i).append("=");
				buf.append(cs.getMinValue(i)).append('-');
				buf.append(cs.getMaxValue(i)).append(',');
			}
			if (cs instanceof ICC_ColorSpace) {
				append(", Profile=", ((ICC_ColorSpace) cs).getProfile(),
						addNewLine);
			}
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, DataBuffer db) {
		return append(what, db, false);
	}

	/**
	 * Summarises the buffer's layout without its contents. The type name comes from
	 * toStringDataType and the bank offsets are printed as an array.
	 */
	public ToString append(String what, DataBuffer db, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (db != null) {
			buf.append(db.getClass().getSimpleName());
			buf.append(", Type=").append(toStringDataType(db.getDataType()));
			buf.append(", NumBanks=").append(db.getNumBanks());
			buf.append(", Size=").append(db.getSize());
			buf.append(", Offset=").append(db.getOffset());
			buf.append(", Offsets=").append(Arrays.toString(db.getOffsets()));
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, ICC_Profile icc) {
		return append(what, icc, false);
	}

	/**
	 * Profile fields are printed as the raw ints returned by ICC_Profile, and the version is
	 * written as major.minor.
	 */
	public ToString append(String what, ICC_Profile icc, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (icc != null) {
			buf.append(icc.getClass().getSimpleName());
			buf.append(", Type=").append(icc.getColorSpaceType());
			buf.append(", PCSType=").append(icc.getPCSType());
			buf.append(", Class=").append(icc.getProfileClass());
			buf.append(", Version=").append(icc.getMajorVersion());
			buf.append(".").append(icc.getMinorVersion());
		} else {
			buf.append("null");
		}
		return this;
	}

	/**
	 * Each format name gets its own line numbered as index/count, e.g. "Format [0/2]=...". Its
	 * tree from getAsTree is then written one level deeper through appendNode.
	 */
	public ToString append(String what, IIOMetadata metadata) {
		addDescription(what, false);
		if (metadata != null) {
			String formatNames[] = metadata.getMetadataFormatNames();
			for (int i = 0; i < formatNames.length; i++) {
				String format = formatNames[i];
				addIndent(true);
				buf.append("Format [").append(i).append('/')
						.append(formatNames.length);
				buf.append("]=").append(format);
				Node root = metadata.getAsTree(format);
				more();
				appendNode(root);
				less();
			}
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, int i) {
		return append(what, i, false);
	}

	public ToString append(String what, int i, boolean addNewLine) {
		addDescription(what, addNewLine);
		buf.append(i);
		return this;
	}

	public ToString append(String what, Map m) {
		return append(what, m, false, true);
	}

	/**
	 * Each entry uses String.valueOf(key) as its label, so a null key prints "null=". The
	 * one-label overload puts every entry on its own line. Without per-entry lines, entries are
	 * comma separated.
	 */
	public ToString append(String what, Map m, boolean addNewLine,
			boolean addNewLineEntry) {
		addDescription(what, addNewLine);
		if (m == null) {
			buf.append("[null]");
		} else {
			if (m.size() > 0) {
				more();
				Iterator i = m.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry e = (Map.Entry) i.next();
					addDescription(String.valueOf(e.getKey()), addNewLineEntry);
					buf.append(e.getValue());
					if (!addNewLineEntry) {
						if (i.hasNext()) {
							buf.append(',');
						}
					}
				}
				less();
			} else {
				buf.append("[empty]");
			}
		}
		return this;
	}

	/**
	 * Unlike the metadata overload, the tree starts at the current indent level. appendNode still
	 * puts the root on a new line.
	 */
	public ToString append(String what, Node root) {
		addDescription(what, false);
		if (root != null) {
			appendNode(root);
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, Object o) {
		return append(what, o, false);
	}

	/**
	 * StringBuilder.append(Object) prints "null" for a null value.
	 */
	public ToString append(String what, Object o, boolean addNewLine) {
		addDescription(what, addNewLine);
		buf.append(o);
		return this;
	}

	public ToString append(String what, Object rects[]) {
		return append(what, rects, false, checkAddNL(rects));
	}

	/**
	 * A true addNewLine becomes the "\n" delimiter, which the next overload treats as one element
	 * per line rather than writing it literally.
	 */
	public ToString append(String what, Object rects[], boolean addLabel,
			boolean addNewLine) {
		return append(what, rects, addLabel, addNewLine ? "\n" : ",");
	}

	/**
	 * A null delimiter joins elements with nothing between them. Any other delimiter except "\n"
	 * is written between elements but not after the last one.
	 */
	public ToString append(String what, Object rects[], boolean addLabel,
			String delimiter) {
		addDescription(what, addLabel);
		if (rects == null) {
			buf.append("[null]");
		} else {
			if (rects.length > 0) {
				more();
				boolean addNewLine = delimiter != null
						&& delimiter.equals("\n");
				for (int i = 0; i < rects.length; i++) {
					appendInt(null, rects[i], addNewLine);
					if (!addNewLine && (delimiter != null)) {
						if (i < rects.length - 1) {
							buf.append(delimiter);
						}
					}
				}
				less();
			} else {
				buf.append("[empty]");
			}
		}
		return this;
	}

	public ToString append(String what, Point p) {
		return append(what, p, false);
	}

	/**
	 * Coordinates print as "XxY", e.g. (3, 4) gives "3x4".
	 */
	public ToString append(String what, Point p, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (p != null) {
			buf.append(p.x).append('x').append(p.y);
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, Raster r) {
		return append(what, r, false);
	}

	/**
	 * Prints at most the top-left 100 by 100 pixels, counted from getMinX/getMinY. Rows are on
	 * separate lines, with no newline after the last. Each pixel prints "0x" and then two hex
	 * digits per band, e.g. bands 255, 0, 16 give "0xFF0010". getPixel reuses the pixel array
	 * after the first call.
	 */
	public ToString append(String what, Raster r, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (r != null) {
			final int width = Math.min(r.getWidth(), 100);
			final int height = Math.min(r.getHeight(), 100);
			final int bands = r.getNumBands();
			int pixel[] = null;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixel = r.getPixel(r.getMinX() + x, r.getMinY() + y, pixel);
					buf.append("0x");
					for (int band = 0; band < bands; band++) {
						buf.append(String.format("%1$02X", pixel[band]));
					}
					buf.append(' ');
				}
				if (y < height - 1) {
					addIndent(true);
				}
			}
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, Rectangle rect) {
		return append(what, rect, false);
	}

	/**
	 * Prints origin then size, e.g. x=1, y=2, width=30, height=40 gives "1x2/30x40".
	 */
	public ToString append(String what, Rectangle rect, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (rect != null) {
			buf.append(rect.x).append('x').append(rect.y);
			buf.append('/').append(rect.width).append('x').append(rect.height);
		} else {
			buf.append("null");
		}
		return this;
	}

	public ToString append(String what, RenderedImage ri) {
		return append(what, ri, false, false);
	}

	/**
	 * Always starts with the identity hash from appendID. With appendData, getData's raster is
	 * dumped through the Raster overload with no newline, so its first row follows the ID
	 * directly. Otherwise the image's own toString follows a space.
	 */
	public ToString append(String what, RenderedImage ri, boolean addNewLine,
			boolean appendData) {
		appendID(what, ri, addNewLine);
		if (ri != null) {
			if (appendData) {
				append(null, ri.getData());
			} else {
				buf.append(' ').append(ri);
			}
		}
		return this;
	}

	public ToString append(String what, SampleModel sm) {
		return append(what, sm, false);
	}

	public ToString append(String what, SampleModel sm, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (sm != null) {
			buf.append(sm.getClass().getSimpleName());
			buf.append(", Type=").append(toStringDataType(sm.getDataType()));
			buf.append(", Size=").append(sm.getWidth());
			buf.append('x').append(sm.getHeight());
			buf.append(", SampleSize=").append(
					Arrays.toString(sm.getSampleSize()));
			buf.append(", NumBands=").append(sm.getNumBands());
			buf.append(", Elements=").append(sm.getNumDataElements());
		} else {
			buf.append("null");
		}
		return this;
	}

	/**
	 * Rectangular areas print as their bounds. Other shapes list each path segment's first
	 * coordinate pair inside brackets, unflattened and untransformed. "->" marks a move, "?" a
	 * curve and "|" a close. A close supplies no points, so its printed pair is what coords still
	 * holds from an earlier segment.
	 */
	public ToString append(String what, Shape shape, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (shape != null) {
			if ((shape instanceof Area) && ((Area) shape).isRectangular()) {
				append(null, shape.getBounds());
			} else {
				PathIterator it = shape.getPathIterator(null);
				float coords[] = new float[6];
				buf.append(" [");
				while (!it.isDone()) {
					switch (it.currentSegment(coords)) {
					case PathIterator.SEG_MOVETO:
						buf.append("->");
						break;
					case PathIterator.SEG_LINETO:
						break;
					case PathIterator.SEG_QUADTO:
					case PathIterator.SEG_CUBICTO:
						buf.append("?");
						break;
					case PathIterator.SEG_CLOSE:
						buf.append("|");
						break;
					default:
						assert false;
					}
					buf.append(coords[0]).append('x').append(coords[1]);
					it.next();
					if (!it.isDone()) {
						buf.append(", ");
					}
				}
				buf.append(']');
			}
		} else {
			buf.append("null");
		}
		return this;
	}

	/**
	 * Only the first attribute's line break depends on addNewLine; every later attribute starts
	 * its own line.
	 */
	private void appendAttributes(NamedNodeMap attr, boolean addNewLine) {
		final int attributes = attr.getLength();
		if (attributes > 0) {
			for (int i = 0; i < attributes; i++) {
				addIndent(i == 0 ? addNewLine : true);
				Node attribute = attr.item(i);
				buf.append(attribute.getNodeName());
				buf.append("=");
				buf.append(attribute.getNodeValue());
			}
		}
	}

	public ToString appendID(String what, Object object) {
		return appendID(what, object, false);
	}

	/**
	 * Writes "@" plus System.identityHashCode in hex, which names the instance without calling its
	 * toString.
	 */
	public ToString appendID(String what, Object object, boolean addNewLine) {
		addDescription(what, addNewLine);
		if (object != null) {
			buf.append('@').append(
					Integer.toHexString(System.identityHashCode(object)));
		} else {
			buf.append("null");
		}
		return this;
	}

	/**
	 * Points and rectangles print compactly, and collections and arrays recurse with their own
	 * layout check. Anything else uses its toString. For nested lists the flag becomes addLabel,
	 * so a nested list starts on a new line when its parent is one per line.
	 */
	private ToString appendInt(String what, Object object, boolean addNewLine) {
		if (object instanceof Point) {
			append(what, (Point) object, addNewLine);
		} else if (object instanceof Rectangle) {
			append(what, (Rectangle) object, addNewLine);
		} else if (object instanceof Collection) {
			Collection points = (Collection) object;
			append(what, points, addNewLine, checkAddNL(points));
		} else if (object instanceof Object[]) {
			Object points[] = (Object[]) object;
			append(what, points, addNewLine, checkAddNL(points));
		} else {
			addDescription(what, addNewLine);
			buf.append(object);
		}
		return this;
	}

	/**
	 * Walks the DOM depth first, one line per node: text nodes as quoted data, others by node
	 * name. Attributes and children are indented one level below their node, and recursion depth
	 * equals tree depth.
	 */
	private void appendNode(Node root) {
		addIndent(true);
		if (root.getNodeType() == Node.TEXT_NODE) {
			buf.append("\"").append(((Text) root).getData()).append("\"");
		} else {
			buf.append(root.getNodeName());
		}
		more();
		if (root.hasAttributes()) {
			appendAttributes(root.getAttributes(), true);
		}
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			appendNode(nodes.item(i));
		}
		less();
	}

	/**
	 * Stops at zero, so an extra less() cannot make the indent negative.
	 */
	public ToString less() {
		if (indent > 0) {
			indent--;
		}
		return this;
	}

	/**
	 * No upper bound here, but tab writes are capped at 32.
	 */
	public ToString more() {
		indent++;
		return this;
	}

	public String toString() {
		return buf.toString();
	}
}
