/*
 * Tests DualPattern, which pairs a primary regex with a secondary in which "($n)" stands for the
 * text the primary's group n captured. matches holds when the first string matches the primary and
 * the second matches the secondary with those references filled in. Also checks that
 * PrimaryPattern counts capturing groups exactly as java.util.regex does and returns each group's
 * source text.
 */
package com.norvabex.regex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class DualPatternTest {
	/** J30 */
	@Test
	void matchesThroughGroups() {
		// "report.txt" captures "report", so the secondary becomes report\.bak: "report.bak"
		// matches and "other.bak" does not.
		final DualPattern pattern = DualPattern.compile("(\\w+)\\.txt", "($1)\\.bak", 0);
		assertTrue(pattern.matches("report.txt", "report.bak"));
		assertFalse(pattern.matches("report.txt", "other.bak"));
		assertFalse(pattern.matches("report.doc", "report.bak"));
		// The second string must match the secondary, not the primary.
		assertFalse(pattern.matches("report.txt", "report.txt"));

		final DualPattern ignoreCase = DualPattern.compile("(?:img)_(\\d+)_([a-z]+)\\.jpg", "($1)-($2)\\.png", Pattern.CASE_INSENSITIVE);
		// CASE_INSENSITIVE covers the filled-in text as well, so captured "ab" matches "AB".
		assertTrue(ignoreCase.matches("IMG_12_ab.JPG", "12-AB.png"));
		assertFalse(ignoreCase.matches("img_12_ab.jpg", "13-ab.png"));

		// the secondary's groups are numbered by where they stand in it
		final DualPattern swapped = DualPattern.compile("(\\w+)-(\\w+)\\.txt", "($2)_($1)\\.txt", 0);
		// "ab-cd" gives $1 = ab and $2 = cd, so the secondary needs "cd_ab".
		assertTrue(swapped.matches("ab-cd.txt", "cd_ab.txt"));
		assertFalse(swapped.matches("ab-cd.txt", "ab_cd.txt"));
		assertTrue(DualPattern.compile("(\\w+)-(\\w+)\\.txt", "copy-($2)\\.txt", 0).matches("ab-cd.txt", "copy-cd.txt"));
		// "(old)" is a plain group of the secondary, not a reference.
		assertTrue(DualPattern.compile("(\\w+)\\.txt", "(old)_($1)\\.txt", 0).matches("a.txt", "old_a.txt"));
		assertTrue(DualPattern.compile("readme\\.txt", "readme\\.md", 0).matches("readme.txt", "readme.md")); // no reference
		// an escaped char is taken as it is, a backslash at the end and a parenthesis before a reference too
		assertTrue(DualPattern.compile("(\\w+)", "($1)\\\\", 0).matches("a", "a\\"));
		assertTrue(DualPattern.compile("(\\w+)\\.txt", "\\(($1)\\)\\.txt", 0).matches("a.txt", "(a).txt"));

		// The primary has one group, so $2 has nothing to refer to.
		assertThrows(PatternSyntaxException.class, () -> DualPattern.compile("(\\w+)", "($2)", 0));
		assertThrows(PatternSyntaxException.class, () -> DualPattern.compile("(a)", "(a)", 0));
		assertThrows(PatternSyntaxException.class, () -> DualPattern.compile("(a)", "($x)", 0));
		// A reference to group 0, the whole match, is refused.
		assertThrows(PatternSyntaxException.class, () -> DualPattern.compile("(a)", "($0)", 0));
	}

	@Test
	void primaryGroupsAsJavaCountsThem() {
		// The cases cover escaped parentheses, parentheses inside character classes and \Q...\E
		// quotes, named, non-capturing and lookaround groups, and inline flags. They include
		// comments mode switched by (?x), where "#" starts a comment only while x is on.
		final String[] regexes = { "a(b)c", "\\(x\\)(y)", "[(]([)])\\Q(\\E(z)", "(?:a)(?<name>b(c))(?=d)(?<!e)(?i)(f)(?s:g)",
				"[^]()](\\[)", "((a)|(b))*", "(?>x)(?!y)(?<=z)(w)", "(?i-x)(a)#(b)", "(?x)(a)(?-x)#(b)" };
		for (String regex : regexes)
			assertEquals(Pattern.compile(regex).matcher("").groupCount(), PrimaryPattern.compile(regex, 0).getGroupCount(), regex);

		final PrimaryPattern p = PrimaryPattern.compile("(?:a)(?<name>b(c))[(](d\\))", 0);
		// Groups are numbered by their opening parenthesis, and each returns its source text,
		// nested groups included.
		assertEquals("b(c)", p.getGroup(1));
		assertEquals("c", p.getGroup(2));
		assertEquals("d\\)", p.getGroup(3));
		// A group number past the count gives null.
		assertNull(p.getGroup(4));
		// With LITERAL, parentheses are plain text, so there are no groups.
		assertEquals(0, PrimaryPattern.compile("(a)(b)", Pattern.LITERAL).getGroupCount());
		// With COMMENTS, "# (b)" up to the newline is a comment, leaving one group.
		assertEquals(1, PrimaryPattern.compile("(a) # (b)\n", Pattern.COMMENTS).getGroupCount());
		assertThrows(PatternSyntaxException.class, () -> PrimaryPattern.compile("(a", 0));
	}
}
