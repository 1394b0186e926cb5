/*
 * Base of the items SecondaryPatternParser records, holding a non-negative position in the
 * secondary regex; two nodes are equal only when they are of the same class and at the same
 * position.
 */
package com.norvabex.regex;

abstract class Node {
    private final int position;

    Node(int position) {
        if (position < 0)
            throw new IllegalArgumentException(new StringBuilder().append("position ").append(position).toString());
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Node that = (Node) o;

        if (position != that.position)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The position alone serves as the hash, consistent with equals.
        return position;
    }

    public final int position() {
        return position;
    }

    @Override
    public String toString() {
        return new StringBuilder().append('[').append(position).append(']').toString();
    }
}
