/*
 * Records one "($N)" reference found in the secondary regex: its position there, the primary group
 * number N, and the number of the group it became in the rewritten secondary.
 */
package com.norvabex.regex;

final class GroupNode extends Node {
    private final int groupIndex;
    /** The number of the group that the reference is written as in the normalized secondary regex. */
    private final int secondaryIndex;

    GroupNode(int position, int groupIndex, int secondaryIndex)
            throws IllegalArgumentException {
        super(position);
        // Group 0 is the whole match, not a valid reference, so zero and negatives are rejected;
        // secondaryIndex is not checked.
        if (groupIndex <= 0)
            throw new IllegalArgumentException(new StringBuilder().append("Invalid group index ").append(groupIndex).toString());
        this.groupIndex = groupIndex;
        this.secondaryIndex = secondaryIndex;
    }// ctor

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!super.equals(o))
            return false;

        // The cast runs only after Node.equals has confirmed both objects have the same runtime
        // class. Equality and hashCode use position and groupIndex but not secondaryIndex.
        GroupNode that = (GroupNode) o;

        if (groupIndex != that.groupIndex)
            return false;

        return true;
    }// equals

    public int groupIndex() {
        return groupIndex;
    }

    public int secondaryIndex() {
        return secondaryIndex;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + groupIndex;
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Reference group=").append(groupIndex).append(" ").append(super.toString()).toString();
    }// toString
}// GroupNode
