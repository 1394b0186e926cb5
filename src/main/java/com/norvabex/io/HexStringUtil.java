package com.norvabex.io;

/**
 * Class name helpers.
 */
public final class HexStringUtil {

	/**
	 * @return the enclosing package names of the class, longest first
	 */
	public static String[] getPublicParentPackageNames(String className) {
		final java.util.List<String> names = new java.util.ArrayList<String>();
		// Stops before index 0. "a.b.C" gives {"a.b", "a"}, and a name with no dot gives an empty
		// array.
		for (int i = className.lastIndexOf('.'); i > 0; i = className.lastIndexOf('.', i - 1))
			names.add(className.substring(0, i));
		return names.toArray(new String[names.size()]);
	}

	/**
	 * No instance.
	 */
	private HexStringUtil() {
	}
}
