package com.norvabex;

public final class MathUtil {

	/**
	 * ln 2 is computed once, so log2 only divides by it.
	 */
	private static final double LN_OF_2 = Math.log(2);


	/**
	 * Compares two integer values such as value1 < value2 returns -1,
	 * value1 > value2 returns 1 and equal values return 0.
	 * 
	 * @param value1
	 * @param value2
	 * @return comparison result
	 */
	public static final int compare(final int value1, final int value2) {
		// Uses comparisons rather than subtraction, so extremes like MIN_VALUE against MAX_VALUE
		// cannot overflow.
		if (value1 < value2) {
			return -1;
		}

		if (value1 > value2) {
			return 1;
		}

		return 0;
	}


	/**
	 * Determines whether the specified value is determined by checking if value
	 * is NaN or infinite.
	 * 
	 * @param value
	 * @return true if value is determined, otherwise false.
	 */
	public static final boolean isDetermined(final double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}


	/**
	 * Compares values value1 and value2 with an accuracy of the specified term.
	 * 
	 * @param value1
	 * @param value2
	 * @param accuracy
	 * @return true if value1 is equal to value2 within the specified accuracy.
	 */
	public static final boolean isEqual(final double value1, final double value2,
			final double accuracy) throws IllegalArgumentException {
		// All three inputs must be finite. NaN or infinity throws instead of quietly comparing.
		if (!MathUtil.isDetermined(value1)) {
			throw new IllegalArgumentException("value1 " + value1);
		}

		if (!MathUtil.isDetermined(value2)) {
			throw new IllegalArgumentException("value2 " + value2);
		}

		if (!MathUtil.isDetermined(accuracy)) {
			throw new IllegalArgumentException("accuracy " + accuracy);
		}

		// The test is strict, so a zero accuracy never reports equality: |1.0 - 1.0| < 0 is false.
		return Math.abs(value1 - value2) < accuracy;
	}


	/**
	 * Returns the log2 of the specified value. Conversion of log_b(v) = ln(v) /
	 * ln(b).
	 * 
	 * @param value
	 * @return log2 value
	 */
	public static final double log2(final double value) {
		// For example, log2(8) = 3. Zero gives negative infinity and negatives give NaN.
		return Math.log(value) / MathUtil.LN_OF_2;
	}


	/**
	 * Returns
	 * 
	 * <pre>
	 * 0, iff number == 0
	 * 2^floor(ld(|number|)), iff 0 < number
	 * -(2^floor(ld(|number|))), iff number < 0
	 * </pre>
	 * 
	 * where ld(|x|)= log2(absolute value of x).
	 * 
	 * @param number
	 * @return Pow2 as signed integer
	 */
	public static final int floorPow2(final int number) {
		if (0 == number) {
			return 0;
		}

		final boolean isNegative = number < 0;
		// MIN_VALUE negates to itself, has no leading zeros, and shifts to MIN_VALUE, which is
		// -(2^31) as required.
		final int radicand = isNegative ? -number : number;
		// Keeps only the highest set bit, e.g. 12 has 28 leading zeros, so 1 << 3 = 8.
		final int result = 1 << (31 - Integer.numberOfLeadingZeros(radicand));
		return isNegative ? -result : result;
	}


	/**
	 * Private .ctor.
	 */
	private MathUtil() {
		// hidden
	}
}
