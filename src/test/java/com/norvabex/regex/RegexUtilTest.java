/*
 * Tests how RegexUtil turns shell patterns into regexes, how upgradeShellex doubles stars, and how
 * converted patterns combine in a DualPattern. A converted pattern is wrapped so it matches at any
 * depth of a slash-separated path, with literal text quoted by \Q...\E.
 */
package com.norvabex.regex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

/** J29 */
class RegexUtilTest {
	/**
	 * PREFIX lets a match begin at the start or after any slash, and SUFFIX lets any further path
	 * follow.
	 */
	private static final String PREFIX = "(?:.*/|)", SUFFIX = "(?:/.*|)";

	@Test
	void shellToRegex() {
		assertEquals(PREFIX + ".*\\Q.txt\\E" + SUFFIX, RegexUtil.shell2regexSingle("*.txt", 0));
		// POSSIBLE_SEPARATOR keeps a single star from crossing "/", while a double star still
		// does.
		assertEquals(PREFIX + "[^/]*\\Q.txt\\E" + SUFFIX, RegexUtil.shell2regexSingle("*.txt", RegexUtil.POSSIBLE_SEPARATOR));
		assertEquals(PREFIX + ".*\\Q.txt\\E" + SUFFIX, RegexUtil.shell2regexSingle("**.txt", RegexUtil.POSSIBLE_SEPARATOR));
		// WRAP_WITH_GROUPS makes "?" a group (.) and "*" a group (.*).
		assertEquals(PREFIX + "\\Qa\\E(.)\\Qc\\E(.*)" + SUFFIX, RegexUtil.shell2regexSingle("a?c*", RegexUtil.WRAP_WITH_GROUPS));
		// With REFERENCING_GROUPS, each star refers to the group at its own position: the first
		// star is ($1), "?" is group 2 and stays (.), and the second star is ($3).
		assertEquals(PREFIX + "($1)\\Q-\\E(.)($3)" + SUFFIX,
				RegexUtil.shell2regexSingle("*-?*", RegexUtil.WRAP_WITH_GROUPS | RegexUtil.REFERENCING_GROUPS));
		// A leading slash anchors at the start with ^ and drops PREFIX, and a trailing slash
		// anchors at the end with $ and drops SUFFIX.
		assertEquals("^\\Qsrc/\\E.*", RegexUtil.shell2regexSingle("/src/*", 0));
		assertEquals("\\Qbuild\\E$", RegexUtil.shell2regexSingle("build/", 0));
		// ": " separates alternatives, each wrapped in its own group and joined by "|".
		assertEquals("(" + PREFIX + ".*\\Q.a\\E" + SUFFIX + ")|(" + PREFIX + "\\Qb\\E" + SUFFIX + ")", RegexUtil.shell2regex("*.a: b", 0));
		// A pattern of only "/" and an empty list both fail as regex syntax errors.
		assertThrows(PatternSyntaxException.class, () -> RegexUtil.shell2regexSingle("/", 0));
		assertThrows(PatternSyntaxException.class, () -> RegexUtil.shell2regex("", 0));
		assertThrows(NullPointerException.class, () -> RegexUtil.shell2regexSingle(null, 0));

		// A star with text on both sides is doubled; a leading star is not, nor is one in a
		// pattern that contains a slash.
		assertEquals("a**b.c**d", RegexUtil.upgradeShellex("a*b.c*d"));
		assertEquals("*a", RegexUtil.upgradeShellex("*a"));
		assertEquals("a**b**c", RegexUtil.upgradeShellex("a*b*c")); // a star one character after another
		assertEquals("dir/a*b", RegexUtil.upgradeShellex("dir/a*b"));
		// Each alternative is upgraded on its own, and the space after the colon is dropped.
		assertEquals("x**y:p**q", RegexUtil.upgradeShellex("x*y: p*q"));
		assertThrows(PatternSyntaxException.class, () -> RegexUtil.upgradeShellex(""));

		// a primary and a secondary shell pattern as a dual pattern: each star of the second refers to its own group
		final DualPattern dual = DualPattern.compile(RegexUtil.shell2regex("*_*.txt", RegexUtil.WRAP_WITH_GROUPS),
				RegexUtil.shell2regex("*_*.bak", RegexUtil.WRAP_WITH_GROUPS | RegexUtil.REFERENCING_GROUPS), 0);
		// The secondary's stars refer to the primary's groups in turn, so "a_b.txt" requires
		// "a_b.bak", and "a_c.bak" fails on the second star.
		assertTrue(dual.matches("a_b.txt", "a_b.bak"));
		assertFalse(dual.matches("a_b.txt", "a_c.bak"));
	}
}
