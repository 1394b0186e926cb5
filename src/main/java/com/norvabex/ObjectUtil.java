package com.norvabex;

public final class ObjectUtil {

	/**
	 * Returns whether the specified objects value1 and value2 are equals. The
	 * objects are equal, if they are both null or if they fulfill
	 * <code>value1.equals(value2)</code>.
	 * 
	 * @param value1
	 * @param value2
	 * @return true if objects are equals.
	 */
	public static boolean areEqual(final Object value1, final Object value2) {
		// Calls value1's equals, so an asymmetric equals can answer differently when the arguments
		// are swapped.
		return value1 == null ? value2 == null : value1.equals(value2);
	}


	/**
	 * Returns the string value of the specified object.
	 * 
	 * @param object
	 *            An object.
	 * @return object or empty string if object is null.
	 */
	public static String asString(final Object object) {
		// Null becomes the empty string, so null and an object printing as "" look alike.
		return object != null ? object.toString() : ""; //$NON-NLS-1$
	}


	private ObjectUtil() {}
}
