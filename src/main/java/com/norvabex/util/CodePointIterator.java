package com.norvabex.util;

import java.util.NoSuchElementException;

/**
 * Iterates over Unicode code points on the basis of a {@link String} instance.
 */
public final class CodePointIterator {
  private final String str;
  private final int length;
  private int nextIx;
  
  /**
   * index of last character returned by {@link #next()} or -1
   */
  private int lastIx;

  public CodePointIterator(String str) throws NullPointerException {
    if (str == null)
      throw new NullPointerException("str");
    this.str = str;
    this.length = str.length();
    // Sets both indexes, so a new iterator starts before the first char.
    reset();
  }

  public String getString() {
    return str;
  }

  /**
   * @return <code>true</code> while there are code points left to return.
   */
  public boolean hasNext() {
    // Indexes and length() count chars, not code points.
    if (nextIx < length)
      return true;
    return false;
  }

  /**
   * @return the index of the last character returned by {@link #next()} or -1.
   */
  public int lastIndex() {
    return lastIx;
  }

  /**
   * @return the number of characters in the wrapped string.
   */
  public int length() {
    return length;
  }

  /**
   * @return the next code point.
   * @throws NoSuchElementException
   *           if the string index is out of range
   */
  public int next() throws NoSuchElementException {
    if (nextIx >= length) {
      throw new NoSuchElementException(nextIx + ">=" + length);
    }
    // An unpaired surrogate comes back as its own char value and advances the index by 1.
    int cp = str.codePointAt(nextIx);
    lastIx = nextIx;
    // A supplementary code point is a surrogate pair, so the index moves by 2, and a string of one
    // pair has length 2 but yields one code point.
    nextIx += Character.charCount(cp); // advance the string index
    return cp;
  }

  /**
   * @return the index of the next element to be returned by {@link #next()}.
   */
  public int nextIndex() {
    return nextIx;
  }

  /**
   * resets this iterator starting over to the first character in the given
   * string.
   */
  public void reset() {
    lastIx = -1;
    nextIx = 0;
  }

  @Override
  public String toString() {
    return "string='" + str + '\'' + ", lastIndex=" + lastIx;
  }
}
