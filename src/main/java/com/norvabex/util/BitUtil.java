package com.norvabex.util;

/**
 * Utility functions for {@link Byte} and {@link Short} bits.
 */
public class BitUtil {
  public static final byte addBits(byte flags, byte mask) {
    // Both operands widen to int before the OR, and the cast keeps the low 8 bits, which hold the
    // result.
    return (byte) (flags | mask);
  }

  public static final short addBits(short flags, short mask) {
    return (short) (flags | mask);
  }

  /**
   * @return <code>true</code> only if all bits in <code>mask</code> are set in
   *         <code>flags</code>.
   */
  public static final boolean areBitsSet(byte flags, byte mask) {
    // An empty mask always counts as set. For example, flags 0b0110 with mask 0b0010 is true,
    // while mask 0b0011 is false.
    if ((flags & mask) == mask)
      return true;
    return false;
  }

  /**
   * @return <code>true</code> only if all bits in <code>mask</code> are set in
   *         <code>flags</code>.
   */
  public static final boolean areBitsSet(short flags, short mask) {
    if ((flags & mask) == mask)
      return true;
    return false;
  }

  public static final byte clearBits(byte flags, byte mask) {
    // ~mask on the widened value also sets the upper bits, and the cast discards them. For
    // example, clearBits(0b0111, 0b0010) gives 0b0101.
    return (byte) (flags & ~mask);
  }

  public static final short clearBits(short flags, short mask) {
    return (short) (flags & ~mask);
  }

  /**
   * Sets bits specified by <code>mask</code>.
   * 
   * @param set
   *          if <code>true</code> calls {@link #addBits(byte, byte)}, otherwise
   *          calls {@link #clearBits(byte, byte)}.
   */
  public static final byte setBits(byte flags, byte mask, boolean set) {
    return set ? addBits(flags, mask) : clearBits(flags, mask);
  }

  /**
   * Sets bits specified by <code>mask</code>.
   * 
   * @param set
   *          if <code>true</code> calls {@link #addBits(short, short)}, otherwise
   *          calls {@link #clearBits(short, short)}.
   */
  public static final short setBits(short flags, short mask, boolean set) {
    return set ? addBits(flags, mask) : clearBits(flags, mask);
  }
}
