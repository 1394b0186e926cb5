/*
 * Checks the utility classes one call at a time with hand-picked inputs: sorted set lists, string
 * and code point helpers, math, bit and array helpers, argument checkers, disposal and adapter
 * lookup.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.collection.ISortedSetList;
import com.norvabex.collection.SortedSetListFactory;
import com.norvabex.util.ArrayListUtil;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.BitUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.CodePointIterator;
import com.norvabex.util.IDisposable;
import com.norvabex.util.LifecycleUtil;
import com.norvabex.util.MemoryUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IAdaptable;
import org.junit.jupiter.api.Test;

class UtilTest {
	/** J4 */
	@Test
	void sortedSetLists() {
		// A set kept in natural order: the second fig is refused, iteration is alphabetical, and a
		// missing element gives index -1.
		final ISortedSetList<String> natural = SortedSetListFactory.mostMemoryOptimal(4);
		assertTrue(natural.addAll(List.of("pear", "apple", "fig")));
		assertFalse(natural.add("fig"));
		assertEquals(List.of("apple", "fig", "pear"), new ArrayList<>(natural));
		assertEquals(1, natural.indexOf("fig"));
		assertEquals(-1, natural.indexOf("kiwi"));
		assertThrows(UnsupportedOperationException.class, () -> ((List<String>) natural).add(0, "kiwi"));
		assertThrows(UnsupportedOperationException.class, () -> ((List<String>) natural).addAll(0, List.of("kiwi")));

		final ISortedSetList<String> byLength = SortedSetListFactory.mostMemoryOptimal(2, Comparator.comparingInt(String::length));
		// Length is the only key here, so dd counts as a duplicate of bb and is dropped, leaving
		// a, bb and ccc.
		byLength.addAll(List.of("ccc", "a", "bb", "dd"));
		assertEquals(List.of("a", "bb", "ccc"), new ArrayList<>(byLength));
		// xx is not in the list, yet its length equals that of bb, so the expected index is 1.
		assertEquals(1, byLength.indexOf("xx"));
		assertThrows(UnsupportedOperationException.class, () -> ((List<String>) byLength).set(0, "z"));
		assertThrows(IllegalArgumentException.class, () -> byLength.add(null));
	}

	/** J5 */
	@Test
	void textHelpers() {
		// The last flag decides whether null sorts after (true) or before (false) a string; the
		// third flag makes the comparison ignore case, and without it A (65) sorts before a (97).
		assertTrue(StringUtil.compare(null, "a", false, true) > 0);
		assertTrue(StringUtil.compare(null, "a", false, false) < 0);
		assertEquals(0, StringUtil.compare("ABC", "abc", true, true));
		assertTrue(StringUtil.compare("ABC", "abc", false, true) < 0);
		assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty("") && !StringUtil.isEmpty(" "));
		assertEquals("", StringUtil.makeSafe(null));
		assertEquals("a, b, 3", StringUtil.join(new Object[] { "a", "b", 3 }, ", "));
		// Indices 1 to 2 pick only b, so the end index is exclusive.
		assertEquals("b", StringUtil.join(new Object[] { "a", "b", 3 }, 1, 2, ", "));
		assertEquals("", StringUtil.join(new Object[0], ", "));
		// The inserted aa is not searched again, so one a becomes two instead of growing without
		// end; a null replacement deletes the match.
		assertEquals("xaax", StringUtil.replace("xax", "a", "aa"));
		assertEquals("xx", StringUtil.replace("xax", "a", null));
		assertNull(StringUtil.replace(null, "a", "b"));
		// Keeps 3 leading and 3 trailing characters around the dots, while short input comes back
		// unchanged.
		assertEquals("abc...xyz", StringUtil.ellipsize("abcdefghijklmnopqrstuvwxyz", 3, 3));
		assertEquals("short", StringUtil.ellipsize("short", 3, 3));
		assertTrue(StringUtil.startsWithIgnoreCase("Norvabex", "nOR"));
		assertFalse(StringUtil.startsWithIgnoreCase("No", "Norvabex"));
		assertEquals("0b0000000000000101", StringUtil.toBinStr((short) 5));
		assertEquals("0b1000000000000000", StringUtil.toBinStr((short) 0x8000));

		assertEquals("cdef", CharSequenceUtil.subSequence(new StringBuilder("abcdef"), 2).toString());
		assertNull(CharSequenceUtil.subSequence(null, 2));
		// The smiley is a surrogate pair at indices 1 and 2 but counts as one code point, so b is
		// reported at index 3.
		final CodePointIterator it = new CodePointIterator("a\uD83D\uDE00b");
		assertEquals('a', it.next());
		assertEquals(0x1F600, it.next());
		assertEquals(1, it.lastIndex());
		assertEquals('b', it.next());
		assertEquals(3, it.lastIndex());
		assertFalse(it.hasNext());
		assertThrows(java.util.NoSuchElementException.class, it::next);

		assertTrue(ObjectUtil.areEqual(null, null) && !ObjectUtil.areEqual("a", null));
		assertEquals("", ObjectUtil.asString(null));
		// Array descriptors lose every [ and the L...; wrapping, while a primitive element keeps
		// its letter, here I.
		assertEquals("java.lang.String", ClassUtil.getElementTypeName("[[Ljava.lang.String;"));
		assertEquals("I", ClassUtil.getElementTypeName("[I"));
		assertEquals("com.norvabex", ClassUtil.getPackageName(ClassUtil.class));
		assertEquals("ClassUtil", ClassUtil.getSimpleName(ClassUtil.class));
	}

	/** J7 */
	@Test
	void numberBitArrayHelpers() {
		assertEquals(-1, MathUtil.compare(1, 2));
		// 1.0 and 1.05 differ by 0.05, which is within the 0.1 tolerance; NaN and infinite
		// operands are rejected outright.
		assertTrue(MathUtil.isEqual(1.0, 1.05, 0.1));
		assertThrows(IllegalArgumentException.class, () -> MathUtil.isEqual(Double.NaN, 1, 0.1));
		assertThrows(IllegalArgumentException.class, () -> MathUtil.isEqual(1, Double.POSITIVE_INFINITY, 0.1));
		assertEquals(10.0, MathUtil.log2(1024), 1e-9);
		// 100 drops to the power of two below it, 64; the sign is kept for -100, and 0 stays 0.
		assertEquals(64, MathUtil.floorPow2(100));
		assertEquals(-64, MathUtil.floorPow2(-100));
		assertEquals(0, MathUtil.floorPow2(0));

		assertEquals((byte) 0x7, BitUtil.addBits((byte) 0x5, (byte) 0x2));
		assertTrue(BitUtil.areBitsSet((short) 0x7, (short) 0x5));
		assertFalse(BitUtil.areBitsSet((byte) 0x4, (byte) 0x5));
		// 0x7 with the 0x5 bits cleared leaves 0x2; above, 0x4 lacks the 0x1 bit of 0x5, so not
		// all of its bits are set.
		assertEquals((short) 0x2, BitUtil.setBits((short) 0x7, (short) 0x5, false));

		assertEquals(List.of(1, 2, 3), ArrayUtil.asSortedList(List.of(3, 1, 2)));
		assertArrayEquals(new String[] { "a", null }, ArrayUtil.copyOf(new String[] { "a" }, 2));
		// Elements compare by value across int and Integer arrays, and null counts as equal to an
		// empty array.
		assertTrue(ArrayUtil.equals(new int[] { 1, 2 }, new Integer[] { 1, 2 }));
		assertTrue(ArrayUtil.equals(null, new int[0]));
		assertEquals(2, ArrayUtil.indexOf(new Object[] { "a", null, "b" }, "b"));
		assertEquals(-1, ArrayUtil.indexOf(new Object[] { "a", "b" }, 1, 2, "a"));
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) ArrayUtil.join(int.class, new int[] { 1 }, new int[] { 2, 3 }));
		assertEquals(List.of(3, 2, 1), ArrayListUtil.createInstance(new Object[] { 1, 2, 3 }, true));
		final ArrayList<Object> list = ArrayListUtil.createInstance(new Object[] { 1, 4 });
		ArrayListUtil.addAll(list, 1, new Object[] { 2, 3 });
		assertEquals(List.of(1, 2, 3, 4), list);

		assertEquals("x", Checker.notEmpty("x", "s"));
		// The message is the given name followed by is empty; with neither an object nor a name,
		// the message is null object.
		assertEquals("s is empty", assertThrows(IllegalArgumentException.class, () -> Checker.notEmpty("", "s")).getMessage());
		assertEquals("null object", assertThrows(IllegalArgumentException.class, () -> Checker.notNull(null, null)).getMessage());
		assertThrows(IllegalArgumentException.class, () -> Checker.notEmpty(List.of(), "c"));
		assertThrows(IllegalArgumentException.class, () -> Checker.notEmpty(new String[0], "a"));
		assertThrows(IllegalArgumentException.class, () -> Checker.notEmpty(Map.of(), "m"));
		assertThrows(IllegalArgumentException.class, () -> Checker.notRoot(Path.of("/"), "p"));
		assertThrows(IllegalArgumentException.class, () -> Checker.notSame(Path.of("/a"), Path.of("/a")));

		final AtomicInteger disposed = new AtomicInteger();
		final IDisposable d = disposed::incrementAndGet;
		LifecycleUtil.disposeAll(List.of(d, d));
		LifecycleUtil.disposeAll(new IDisposable[] { d, null });
		// The list disposes d twice and the array once more, skipping its null, so the count is 3.
		assertEquals(3, disposed.get());
		assertTrue(MemoryUtil.getMemoryUsage(null).matches("Memory: Total=[\\d.,]+, Free=[\\d.,]+, Used=[\\d.,]+"));

		final IAdaptable adaptable = new IAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return adapter == Integer.class ? adapter.cast(42) : null;
			}
		};
		assertEquals(42, AdaptableUtil.getAdapter(adaptable, Integer.class));
		// An object asked for a type it already is comes back as itself; a plain String is not
		// adaptable and gives null.
		assertSame(adaptable, AdaptableUtil.getAdapter(adaptable, IAdaptable.class));
		assertNull(AdaptableUtil.getAdapter("s", Integer.class));
	}
}
