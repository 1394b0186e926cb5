package com.norvabex;

public final class ClassUtil {

  /**
   * Returns the element type name of the specified array type. If the specified
   * type name is not an array type name, this method returns the same type
   * name.
   * 
   * @param arrayTypeName
   * @return type name
   */
  public static String getElementTypeName(final String arrayTypeName) {
    // Non-array names come back unchanged. An empty name throws from charAt.
    if (arrayTypeName.charAt(0) != '[') {
      return arrayTypeName;
    }
    // Strips every leading bracket, e.g. "[[Ljava.lang.String;" gives "Ljava.lang.String;" and
    // then "java.lang.String". A primitive code such as "[I" stays "I".
    String result = arrayTypeName.replaceAll("^\\[*", ""); //$NON-NLS-1$ //$NON-NLS-2$
    final int resultLength = result.length();
    if (result.charAt(resultLength - 1) == ';' && result.charAt(0) == 'L') {
      result = result.substring(1, resultLength - 1);
    }
    return result;
  }


  /**
   * Returns the package name of the specified class.
   * 
   * @param clazz
   * @return package name
   */
  public static String getPackageName(final Class<?> clazz) {
    final String fullName = clazz.getName();
    final int trimAt = fullName.lastIndexOf('.');
    return -1 < trimAt ? fullName.substring(0, trimAt) : fullName;
  }


  /**
   * Returns the class name of the specified class without its package name.
   * 
   * @param clazz
   * @return class name
   */
  public static String getSimpleName(final Class<?> clazz) {
    final String fullName = clazz.getName();
    final int trimAt = fullName.lastIndexOf('.');
    // Nested classes keep their binary form, e.g. "Outer$Inner".
    return -1 < trimAt ? fullName.substring(trimAt + 1) : fullName;
  }


  private ClassUtil() {}
}
