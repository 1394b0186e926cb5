/*
 * Rewrites a secondary regex by replacing each "($N)" reference with a capturing group holding the
 * regex of group N of a PrimaryPattern, and records a GroupNode for each. Callers construct it,
 * call parse, then read normalizedRegex, nodes and getMaxGroupIndex. parse resets all its state
 * first, so it can be repeated. Backslash escapes are copied untouched, so an escaped bracket
 * never starts a reference, and a '(' not followed by '$' is copied as it stands.
 */
package com.norvabex.regex;

import com.norvabex.util.CodePointIterator;
import com.norvabex.util.logging.ToString;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

final class SecondaryPatternParser {
    private final CodePointIterator it;
    private final List<Node> nodes;
    private final StringBuilder normalizedRegex;
    private final PrimaryPattern primaryPattern;

    /**
     * A null regex throws NullPointerException from length(); an empty one throws
     * IllegalArgumentException.
     */
    SecondaryPatternParser(String regex, PrimaryPattern primaryPattern)
            throws NullPointerException, IllegalArgumentException {
        if (primaryPattern == null)
            throw new NullPointerException("primaryPattern");
        else if (regex.length() <= 0)
            throw new IllegalArgumentException("Empty regex");

        this.primaryPattern = primaryPattern;
        it = new CodePointIterator(regex);
        nodes = new LinkedList<Node>();
        normalizedRegex = new StringBuilder(regex.length());
    }// ctor

    /**
     * Returns -1 when no reference was parsed; references to groups 1 and 3 give 3.
     */
    int getMaxGroupIndex() {
        int maxGroupIndex = -1;
        for (Node n : nodes) {
            if (n instanceof GroupNode) {
                maxGroupIndex = Math.max(maxGroupIndex, ((GroupNode) n).groupIndex());
            }
        }// for
        return maxGroupIndex;
    }// getMaxGroupIndex

    /**
     * Returns the live list that parse fills and clears, not a copy.
     */
    List<Node> nodes() {
        return nodes;
    }

    String normalizedRegex() {
        return normalizedRegex.toString();
    }


    final void parse() throws PatternSyntaxException {
        it.reset();
        nodes.clear();
        normalizedRegex.setLength(0);

        for (int cp; it.hasNext(); ) {
            cp = it.next();

            if (cp == '\\') {
                // A trailing backslash has nothing to escape and is rejected at its own index.
                if (!it.hasNext())
                    throw new PatternSyntaxException("Single escape char at the end", it.getString(), it.lastIndex());
                normalizedRegex.appendCodePoint(cp);
                normalizedRegex.appendCodePoint(it.next()); // the escaped char, taken as it is
                continue;
            }
            if (cp == '(') {
                parseGroup();
                continue;
            }
            normalizedRegex.appendCodePoint(cp);
        }// iterate

    }// parse

    private final void parseGroup()
            throws PatternSyntaxException {
        // startIndex is the index of the '(' just read, and it is stored as the node's position.
        int startIndex = it.lastIndex(), firstChar = it.next();
        if (firstChar == '$') {
            // skip digits up to the closing bracket
            int cp;
            // digitStart points at '$' and digitEnd moves to the last digit read, so equal values
            // mean no digits were found.
            int digitStart = it.lastIndex(), digitEnd = digitStart;
            while (it.hasNext()) {
                cp = it.next();
                if (Character.isDigit(cp)) {
                    digitEnd = it.lastIndex();
                } else if (cp == ')') {
                    break;
                } else {
                    throw new PatternSyntaxException(new StringBuilder().append("Invalid group indicator ").append(cp).toString(), it.getString(), it.lastIndex());
                }
            }
            if (digitStart >= digitEnd)
                throw new PatternSyntaxException("Invalid group index", it.getString(), digitEnd);
            // extract index
            String strGroupIndex = it.getString().substring(digitStart + 1, digitEnd + 1);
            int groupIndex;
            try {
                // A digit run too long for an int raises NumberFormatException, which is reported
                // as a syntax error at the first digit.
                groupIndex = Integer.parseInt(strGroupIndex);
            } catch (NumberFormatException ex) {
                throw new PatternSyntaxException(new StringBuilder().append("Invalid group index ").append(strGroupIndex).toString(), it.getString(), digitStart + 1);
            }
            // Rejects "($0)" as a group index.
            if (groupIndex <= 0)
                throw new PatternSyntaxException(new StringBuilder().append("Non-positive group index ").append(groupIndex).toString(), it.getString(), digitStart + 1);
            // create node and regex
            GroupNode node = new GroupNode(startIndex, groupIndex, PrimaryPattern.countGroups(normalizedRegex.toString()) + 1);
            nodes.add(node);
            final String groupRegex = primaryPattern.getGroup(groupIndex);
            normalizedRegex.append("(").append(groupRegex).append(")");
            return;
        } else {
            // failback
            normalizedRegex.append('(');
            normalizedRegex.appendCodePoint(firstChar);
            return;
        }
    }// parseGroup


    @Override
    public String toString() {
        return new ToString().append("normalized", normalizedRegex).more().append(", nodes", nodes).toString();
    }
}// SecondaryPatternParser
