/*
 * Decides whether two strings correspond: the first must fully match a primary regex and the
 * second a secondary regex in which each "($N)" reference stands for primary group N and must
 * capture the same text. compile first checks the primary with java.util.regex and then builds a
 * PrimaryPattern from it. SecondaryPatternParser rewrites each reference into a group holding that
 * primary group's regex, and the result is compiled. The parser's GroupNode list pairs each
 * primary group number with the number its group got in the rewritten secondary, and matches walks
 * that list once both full matches succeed. All fields are final and set once by compile.
 */
package com.norvabex.regex;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DualPattern {
    private static final Logger LOG = LoggerFactory.getLogger(DualPattern.class);

    /**
     * Both regexes are compiled with this value, and matches reads CASE_INSENSITIVE from it to
     * decide how captured texts are compared.
     */
    private final int flags;
    private final Pattern primaryPattern;
    /**
     * The secondary regex as the caller wrote it, before references were rewritten;
     * secondaryPattern holds the rewritten form.
     */
    private final String secondaryRegex;
    private final Pattern secondaryPattern;
    /**
     * One GroupNode per reference, in the order the references appear in the secondary regex;
     * matches rejects any other Node kind.
     */
    private final List<Node> nodes;
    /**
     * Highest primary group number any reference uses, or -1 when the secondary regex has no
     * reference.
     */
    private final int maxGroupIndex;

    /**
     * Throws PatternSyntaxException in several cases: either regex fails to compile, a reference
     * is malformed or names a group beyond the primary's group count, or the rewritten secondary
     * equals the primary.
     */
    public static final DualPattern compile(String primaryRegex,
                                            String secondaryRegex,
                                            int flags)
            throws PatternSyntaxException {
        // 1 check primary regex. Use flags to reveal errors
        Pattern javaPattern = Pattern.compile(primaryRegex, flags);
        // Built only after the standard compile above, so a syntax error surfaces as the library's
        // own exception first; the parser reads group regexes and the group count from this
        // object.
        PrimaryPattern primaryPattern = PrimaryPattern.compile(primaryRegex, flags);

        if (LOG.isInfoEnabled())
            LOG.info(new StringBuilder().append("Compile Primary regex '").append(primaryRegex).append("':\n\t").append(primaryPattern).toString());

        // 2 parse
        int primaryNumberOfGroups = primaryPattern.getGroupCount();
        SecondaryPatternParser parser = new SecondaryPatternParser(secondaryRegex, primaryPattern);
        // parse must run before normalizedRegex, getMaxGroupIndex and nodes are read, since all
        // three report what it built.
        parser.parse();

        if (LOG.isInfoEnabled())
            LOG.info(new StringBuilder().append("Compile Secondary regex '").append(secondaryRegex).append("':\n\t").append(parser).toString());

        int maxGroupIndex;
        // 3 compile secondary
        Pattern sPattern = Pattern.compile(parser.normalizedRegex(), flags);
        // 4 create DualPattern
        maxGroupIndex = parser.getMaxGroupIndex();
        // A value of -1 means there are no references, so there is nothing to check. Example: a
        // primary with 2 groups and a reference "($3)" gives 2 < 3 and throws.
        if (maxGroupIndex >= 0) {
            if (primaryNumberOfGroups < maxGroupIndex) {
                throw new PatternSyntaxException(
                        new StringBuilder()
                                .append("Invalid number of groups")
                                .append(primaryNumberOfGroups)
                                .append("<")
                                .append(maxGroupIndex)
                                .append(". ")
                                .append("primary: '")
                                .append(primaryRegex)
                                .append("', secondary: '")
                                .append(secondaryRegex)
                                .toString(),
                        primaryRegex,
                        -1);
            }
        }
        // 4 Patterns should be different
        if (javaPattern.pattern().equals(sPattern.pattern()) && javaPattern.flags() == sPattern.flags()) {
            // Both patterns were compiled with the same flags value, so this rejects a rewritten
            // secondary whose text is identical to the primary; for example, "a*" given as both
            // regexes with no references.
            throw new PatternSyntaxException("Patterns are equals", new StringBuilder().append('\'').append(javaPattern).append("' '").append(sPattern).append('\'').toString(), -1);
        }
        // parser.nodes() is the parser's own list; the constructor wraps it read-only.
        final DualPattern dualPattern = new DualPattern(javaPattern, secondaryRegex, sPattern, flags, parser.nodes(), maxGroupIndex);
        if (LOG.isInfoEnabled())
            LOG.info(new StringBuilder().append("Creates dual pattern: ").append(dualPattern).toString());
        return dualPattern;
    }// compile

    /**
     * Reached only through compile; the asserts check the non-null arguments only when assertions
     * are enabled.
     */
    private DualPattern(Pattern primaryPattern, String secondaryRegex, Pattern secondaryPattern, int flags, List<Node> nodes, int maxGroupIndex) {
        assert primaryPattern != null;
        assert secondaryRegex != null;
        assert secondaryPattern != null;
        assert nodes != null;

        this.flags = flags;
        this.primaryPattern = primaryPattern;
        this.secondaryRegex = secondaryRegex;
        this.secondaryPattern = secondaryPattern;
        // An unmodifiable view, so this instance's users cannot change the reference list through
        // it.
        this.nodes = Collections.unmodifiableList(nodes);
        this.maxGroupIndex = maxGroupIndex;
    }// ctor

    /**
     * True when every bit of flag is set in flags; a flag of 0 therefore yields true.
     */
    private boolean hasFlags(int flag) {
        if (flag == (this.flags & flag))
            return true;
        else
            return false;
    }// hasFlags

    /**
     * Returns true only when str1 fully matches the primary, str2 fully matches the secondary, and
     * every reference's two captures agree; a null argument throws NullPointerException naming it.
     */
    public boolean matches(String str1, String str2)
            throws NullPointerException {
        if (str1 == null)
            throw new NullPointerException("str1");
        if (str2 == null)
            throw new NullPointerException("str2");

        boolean matches = false;
        Matcher matcher = primaryPattern.matcher(str1);
        if (matcher.matches()) {
            Matcher secondaryMatcher = secondaryPattern.matcher(str2);
            if (secondaryMatcher.matches()) {
                int groupCount = matcher.groupCount();
                // Checks the compiled primary's own group count before group(groupIndex) is called
                // below.
                if (groupCount < maxGroupIndex) {
                    throw new IllegalStateException(new StringBuilder().append("Invalid number of groups").append(groupCount).append("<").append(maxGroupIndex).append(". ").append(this).toString());
                }
                final boolean caseInsensitive = hasFlags(Pattern.CASE_INSENSITIVE);
                matches = true; // both match: only the references can tell them apart
                for (Node n : nodes) {
                    if (n instanceof GroupNode) {
                        final int groupIndex = ((GroupNode) n).groupIndex();
                        // secondaryIndex differs from groupIndex when other groups come before the
                        // reference. Example: if primary group 2 captured "Foo" and secondary
                        // group 1 captured "foo", they are equal only under CASE_INSENSITIVE.
                        String g1 = matcher.group(groupIndex);
                        String g2 = secondaryMatcher.group(((GroupNode) n).secondaryIndex());
                        if (g1 == null || g2 == null) { // a group that took no part
                            // Equal only when both are null; one null and one captured string is a
                            // mismatch.
                            matches = g1 == g2;
                        } else if (caseInsensitive) {
                            matches = g1.equalsIgnoreCase(g2);
                        } else {
                            matches = g1.equals(g2);
                        }
                        // Stops at the first disagreeing reference; with an empty list, matches
                        // keeps the true set above.
                        if (!matches)
                            break;
                    } else {
                        // Any Node that is not a GroupNode makes matches throw instead of being
                        // ignored.
                        throw new IllegalStateException();
                    }
                }
                if (LOG.isInfoEnabled()) {
                    if (matches)
                        LOG.info(new StringBuilder().append("Matches: ").append(str1).append("/").append(str2).append("\n\t ").append(this).toString());
                    else
                        LOG.info(new StringBuilder().append("No matches for groups: ").append(str1).append("/").append(str2).append("\n\t ").append(this).toString());
                }
            } else {
                if (LOG.isInfoEnabled())
                    LOG.info(new StringBuilder().append("No matches for 2: ").append(str1).append("/").append(str2).append("\n\t ").append(this).toString());
            }// 2
        } else {
            if (LOG.isInfoEnabled())
                LOG.info(new StringBuilder().append("No matches for 1: ").append(str1).append("/").append(str2).append("\n\t ").append(this).toString());
        }
        return matches;
    }// matches

    public String primaryRegex() {
        return primaryPattern.pattern();
    }

    public String secondaryRegex() {
        return secondaryRegex;
    }

    @Override
    public String toString() {
        // Shows the compiled patterns, so the secondary appears in rewritten form, followed by the
        // text as written.
        return new StringBuilder()
                .append("primary: '")
                .append(primaryPattern)
                .append("', secondary: '")
                .append(secondaryPattern)
                .append("' [")
                .append(secondaryRegex)
                .append(']')
                .toString();
    }// toString

}// DualPattern
