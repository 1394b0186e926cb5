/*
 * Turns shell-style wildcard expressions into java.util.regex text, and can rewrite lone '*'
 * wildcards to '**'. A list delimited by File.pathSeparator is split, and each part is trimmed and
 * converted on its own. Within one part, runs of '*' and each '?' become regex fragments, literal
 * runs are quoted with Pattern.quote, and a leading or trailing file separator becomes an anchor.
 * An expression with no separator at all may match after any leading directories and before any
 * trailing ones. Bit flags select capturing groups, "$N" placeholders, or single stars that stop
 * at separators.
 */
package com.norvabex.regex;

import com.norvabex.StringUtil;
import com.norvabex.util.CodePointIterator;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexUtil {
    private static final Logger LOG = LoggerFactory.getLogger(RegexUtil.class);

    /**
     * Matches a single '*' with a non-'*' character on each side, so stars at either end of the
     * text, or inside a run such as '**', are left alone.
     */
    private static final Pattern PORT_STAR_PATTERN = Pattern.compile("(?<=[^\\*])\\*(?=[^\\*])");

    /**
     * WRAP_WITH_GROUPS puts each star run and each '?' in a capturing group. REFERENCING_GROUPS
     * writes "$" plus the running group number for a star run; with WRAP_WITH_GROUPS this gives
     * the "($N)" form that SecondaryPatternParser reads. POSSIBLE_SEPARATOR makes a single '*'
     * stop at separators, while longer runs still cross them.
     */
    public static final int WRAP_WITH_GROUPS = 0x1;
    public static final int REFERENCING_GROUPS = 0x2;
    public static final int POSSIBLE_SEPARATOR = 0x4;

    static final String REGEX_NO_SEPARATOR;
    static final String REGEX_PREFIX;
    static final String REGEX_SUFFIX;

    public static final String REGEX_SEPARATOR;

    public static final String SUB_EXPRESSION_SEPARATOR = File.pathSeparator;

    static {
        REGEX_SEPARATOR = File.separator.equals("\\") ? "\\\\" : File.separator;

        REGEX_NO_SEPARATOR = new StringBuilder().append("[^").append(REGEX_SEPARATOR).append("]*").toString();

        REGEX_PREFIX = new StringBuilder().append("(?:.*").append(REGEX_SEPARATOR).append("|)").toString();
        REGEX_SUFFIX = new StringBuilder().append("(?:").append(REGEX_SEPARATOR).append(".*|)").toString();
    }


    /**
     * Appends the regex for a run of starCount stars; REFERENCING_GROUPS takes priority over
     * POSSIBLE_SEPARATOR, and the ".*" fallback covers everything else.
     */
    private static final void convertStar(final int starCount, StringBuilder sb, final int flags, final int groupIndex) {
        if ((flags & WRAP_WITH_GROUPS) != 0)
            sb.append('(');

        if ((flags & REFERENCING_GROUPS) != 0)
            sb.append('$').append(groupIndex);
        else if ((flags & POSSIBLE_SEPARATOR) != 0 && starCount == 1)
            sb.append(REGEX_NO_SEPARATOR);
        else
            sb.append(".*");

        if ((flags & WRAP_WITH_GROUPS) != 0)
            sb.append(')');
    }// convertStar

    public static String upgradeShellex(String shellex)
            throws PatternSyntaxException {
        // With more than one part, each part is trimmed before conversion; a single part is passed
        // on untrimmed, and an empty input yields one empty part, which is rejected.
        final String[] strs = shellex.split(SUB_EXPRESSION_SEPARATOR);
        if (strs.length > 1) {
            String[] arrstr = new String[strs.length];
            for (int i = 0; i < strs.length; i++) {
                arrstr[i] = upgradeShellexSingle(strs[i].trim());
            }
            return StringUtil.join(arrstr, SUB_EXPRESSION_SEPARATOR);
        } else {
            return upgradeShellexSingle(shellex);
        }
    }// upgradeShellex

    private static String upgradeShellexSingle(String shellex) {
        if (shellex == null)
            throw new NullPointerException("shellex");
        else if (shellex.length() <= 0)
            throw new PatternSyntaxException("Empty shell expression", shellex, -1);

        // An expression containing the file separator is returned unchanged.
        if (shellex.indexOf(File.separatorChar) >= 0) {
            // no upgrade for paths
            return shellex;
        } else {
            final Matcher matcher = PORT_STAR_PATTERN.matcher(shellex);
            StringBuffer sb = new StringBuffer(shellex.length() + 1);
            // Example: "a*b*c" becomes "a**b**c", while "*b" and "a**b" stay as they are.
            while (matcher.find()) {
                matcher.appendReplacement(sb, "**");
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
    }// upgradeShellexSingle

    public static String shell2regex(final String shellex, final int flags)
            throws NullPointerException, PatternSyntaxException {
        final String[] strs = shellex.split(SUB_EXPRESSION_SEPARATOR);
        if (strs.length > 1) {
            String[] arrstr = new String[strs.length];
            for (int i = 0; i < strs.length; i++) {
                arrstr[i] = shell2regexSingle(strs[i].trim(), flags);
            }
            // Each part becomes one parenthesised alternative; two parts give "(r1)|(r2)".
            return new StringBuilder().append('(').append(StringUtil.join(arrstr, ")|(")).append(')').toString();
        } else {
            return shell2regexSingle(shellex, flags);
        }
    }

    public static final String shell2regexSingle(final String shellex, int flags)
            throws NullPointerException, PatternSyntaxException {
        if (shellex == null)
            throw new NullPointerException("shellex");
        else if (shellex.length() <= 0)
            throw new PatternSyntaxException("Empty shell expression", shellex, -1);

        // compose regex
        final CodePointIterator it = new CodePointIterator(shellex);
        final StringBuilder sb = new StringBuilder(it.length());

        // compose literals
        final StringBuilder sbQuote = new StringBuilder(it.length());

        String regex;
        int groupIndex = 1, starCount = 0, cp;
        // atStart and atEnd record a leading or trailing separator; those characters are not
        // copied and are replaced by '^' and '$'. Any separator at all sets someSeparator, which
        // suppresses REGEX_PREFIX and REGEX_SUFFIX.
        boolean atStart = false, atEnd = false, isLiteral, someSeparator = false;
        while (it.hasNext()) {
            cp = it.next();
            regex = null;
            isLiteral = false;
            if (cp == File.separatorChar) {
                // path separator
                someSeparator = true;
                if (it.lastIndex() == 0) {
                    if (it.hasNext()) {
                        atStart = true;
                    } else {
                        // A lone separator leaves nothing to anchor, so it is rejected.
                        throw new PatternSyntaxException("Single separator only", shellex, 0);
                    }
                } else if (!it.hasNext()) {
                    atEnd = true;
                } else {
                    // A separator inside the expression is kept as literal text.
                    isLiteral = true;
                }
            } else {
                switch (cp) {
                    case '*':
                        ++starCount;
                        break;
                    case '?':
                        regex = ".";
                        break;
                    default:
                        isLiteral = true;
                        break;
                }// switch2
            }
            // convert star
            if (cp != '*' && starCount > 0) {
                // A star run is written only when a different character ends it, and before that
                // character's own output, so the order of the input is kept.
                convertStar(starCount, sb, flags, groupIndex++);
                starCount = 0;
            }

            if (isLiteral) {
                sbQuote.appendCodePoint(cp);
            } else {
                // reset Quote sequence
                if (sbQuote.length() > 0) {
                    // Literals are gathered and quoted as one block, which is flushed whenever a
                    // star, a '?' or a dropped separator arrives.
                    sb.append(Pattern.quote(sbQuote.toString()));
                    sbQuote.setLength(0);
                }

                if (regex != null) {
                    // complete regex
                    if ((flags & WRAP_WITH_GROUPS) != 0) {
                        sb.append("(").append(regex).append(")");
                        ++groupIndex;
                    } else {
                        sb.append(regex);
                    }
                }
            }
        }// iterate

        // These two cases never both hold, because reading a star already flushed the pending
        // literals.
        if (starCount > 0)
            convertStar(starCount, sb, flags, groupIndex++);
        else if (sbQuote.length() > 0)
            sb.append(Pattern.quote(sbQuote.toString()));

        if (!atStart) {
            if (!someSeparator)
                sb.insert(0, REGEX_PREFIX);
        } else {
            sb.insert(0, '^');
        }
        if (!atEnd) {
            if (!someSeparator)
                sb.append(REGEX_SUFFIX);
        } else {
            sb.append('$');
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append("Convert '").append(shellex).append("' -> '").append(sb).append('\'').toString());
        }
        return sb.toString();
    }// shell2regexSingle
}// RegexUtil
