package com.norvabex.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The capturing groups of a regular expression, numbered as
 * {@link java.util.regex.Matcher#group(int)} numbers them, with the regex text
 * of each.
 */
final class PrimaryPattern {
    private final String regex;
    /** The text inside the parentheses of each capturing group, by index - 1. */
    private final List<String> groups;

    static PrimaryPattern compile(String regex, int flags) throws PatternSyntaxException {
        final List<String> groups = new ArrayList<String>();
        // With LITERAL the whole regex is text, so there are no groups. A group still open at the
        // end is an error at the regex length.
        if ((flags & Pattern.LITERAL) == 0 && parse(regex, (flags & Pattern.COMMENTS) != 0, groups) > 0)
            throw new PatternSyntaxException("Unclosed group", regex, regex.length());
        // After the check above, every group has its text, so none is null.
        return new PrimaryPattern(regex, groups);
    }// compile

    /** @return the number of capturing groups that the start of a regex opens, closed or not */
    static int countGroups(String regexStart) {
        // Comments mode is taken as off. An unclosed group still counts, with null text, so a
        // start such as "(a(b" gives 2.
        final List<String> groups = new ArrayList<String>();
        parse(regexStart, false, groups);
        return groups.size();
    }

    /** @return the number of groups left open at the end */
    private static int parse(String regex, boolean comments, List<String> groups) {
        // open groups: start index of the group's text, and its index in groups or -1
        final List<int[]> open = new ArrayList<int[]>();
        final int length = regex.length();
        for (int i = 0; i < length; i++) {
            final char c = regex.charAt(i);
            if (c == '\\') {
                // \Q to \E is quoted text and is skipped whole. Without \E, the rest is quoted. i
                // lands on the 'E', and the loop steps past it.
                if (regex.startsWith("Q", i + 1)) {
                    final int end = regex.indexOf("\\E", i + 2);
                    i = (end < 0) ? length : end + 1;
                } else {
                    // Skips the escaped char, so \( and \) are not groups.
                    i++;
                }
            } else if (c == '[') {
                // Parentheses inside a class such as [()] are plain chars.
                i = skipClass(regex, i);
            } else if (c == '#' && comments) {
                final int end = regex.indexOf('\n', i);
                i = (end < 0) ? length : end;
            } else if (c == '(') {
                // Plain ( captures. Its text starts after the '('. The null placeholder keeps the
                // group's number until its ')' is seen.
                if (!regex.startsWith("?", i + 1)) {
                    open.add(new int[] { i + 1, groups.size() });
                    groups.add(null);
                } else if (regex.startsWith("?<", i + 1) && i + 3 < length
                        && Character.isLetter(regex.charAt(i + 3))) {
                    // (?<name> is told from (?<= and (?<! by the letter after '<'. The text starts
                    // after '>'.
                    final int end = regex.indexOf('>', i + 3);
                    if (end < 0)
                        throw new PatternSyntaxException("Unclosed group name", regex, i);
                    open.add(new int[] { end + 1, groups.size() });
                    groups.add(null);
                    i = end;
                } else {
                    // Non-capturing groups are pushed with -1, so their ')' closes them but is not
                    // recorded.
                    final int end = nonCapturingStart(regex, i + 2);
                    if (end < 0) { // inline flags (?i) only
                        final int close = regex.indexOf(')', i);
                        // x before the '-' turns comments on, after it off
                        final String flags = regex.substring(i + 2, close);
                        // Only the unscoped (?x) form changes the mode here. "(?x-i)" turns
                        // comments on and "(?i-x)" turns them off. (?x:...) leaves the mode as it
                        // was.
                        if (flags.indexOf('x') >= 0)
                            comments = flags.indexOf('-') < 0 || flags.indexOf('x') < flags.indexOf('-');
                        i = close;
                    } else {
                        open.add(new int[] { end, -1 });
                        // One before the text start, since the loop adds one.
                        i = end - 1;
                    }
                }
            } else if (c == ')') {
                if (open.isEmpty())
                    throw new PatternSyntaxException("Unmatched closing ')'", regex, i);
                // The innermost open group closes first. "((a)b)" gives group 1 "(a)b" and group 2
                // "a".
                final int[] group = open.remove(open.size() - 1);
                if (group[1] >= 0)
                    groups.set(group[1], regex.substring(group[0], i));
            }
        }
        return open.size();
    }// parse

    /**
     * @param i the index after "(?"
     * @return the start of the group's text, or -1 for inline flags that end in ')'
     */
    private static int nonCapturingStart(String regex, int i) {
        // Lookbehind (?<= and (?<!: the text starts after the two chars.
        if (regex.startsWith("<=", i) || regex.startsWith("<!", i))
            return i + 2;
        final char c = i < regex.length() ? regex.charAt(i) : ')';
        if (c == ':' || c == '=' || c == '!' || c == '>')
            return i + 1;
        // inline flags, e.g. (?i) or (?i-s:...)
        int j = i;
        // Flag letters with an optional '-', as in "i-s".
        while (j < regex.length() && (Character.isLetter(regex.charAt(j)) || regex.charAt(j) == '-'))
            j++;
        if (j < regex.length() && regex.charAt(j) == ':')
            return j + 1;
        if (j < regex.length() && regex.charAt(j) == ')')
            return -1;
        throw new PatternSyntaxException("Unknown group type", regex, i);
    }// nonCapturingStart

    /**
     * @param i the index of '['
     * @return the index of the closing ']'
     */
    private static int skipClass(String regex, int i) {
        // depth follows nested classes such as [a[bc]], so only the outer ']' ends the class.
        int depth = 0;
        final int length = regex.length();
        for (; i < length; i++) {
            final char c = regex.charAt(i);
            if (c == '\\') {
                // Skips the escaped char, so \] does not close the class.
                i++;
            } else if (c == '[') {
                depth++;
                // a ']' right after '[' or "[^" is a literal
                if (regex.startsWith("^", i + 1))
                    i++;
                // Keeps "[]a]" and "[^]a]" from closing at the first ']'.
                if (regex.startsWith("]", i + 1))
                    i++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }
        throw new PatternSyntaxException("Unclosed character class", regex, length);
    }// skipClass

    private PrimaryPattern(String regex, List<String> groups) {
        this.regex = regex;
        this.groups = groups;
    }

    /**
     * @return the regex text inside the parentheses of group {@code index}
     *         (1 for the first), or null when there is no such group
     */
    String getGroup(int index) {
        // 1-based: 0, the whole match, gives null, as does a number above the count.
        if (index < 1 || index > groups.size())
            return null;
        return groups.get(index - 1);
    }

    int getGroupCount() {
        return groups.size();
    }

    @Override
    public String toString() {
        // For example "'(a)(b)' groups=2, 1: 'a', 2: 'b'".
        final StringBuilder buf = new StringBuilder().append('\'').append(regex).append("' groups=").append(groups.size());
        for (int i = 0; i < groups.size(); i++)
            buf.append(", ").append(i + 1).append(": '").append(groups.get(i)).append('\'');
        return buf.toString();
    }
}// PrimaryPattern
