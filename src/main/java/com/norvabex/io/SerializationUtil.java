package com.norvabex.io;

import com.norvabex.ClassUtil;

import java.lang.reflect.Array;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Controlled execution of deserialization.
 * 
 * @threadsafe yes
 * @persistent no
 */
public final class SerializationUtil {

	/**
	 * Resolves the class name.
	 * <p>
	 * Used instead of Class.forName(String) to just be able to use public
	 * classes or the classes from the norvabex repository.
	 * 
	 * @param cause
	 *            null or the cause of a previous failed resolve attempt
	 * @throws ClassNotFoundException if unable to resolve the class
	 */
	public static Class resolveClass(String className, Throwable cause) throws ClassNotFoundException {
		// Array names resolve the element type recursively; the position of the last '[' plus one
		// gives the dimensions, e.g. "[[..." creates a 0x0 instance whose class is the 2-D array
		// type.
		String elementTypeName = ClassUtil.getElementTypeName(className);
		if (!elementTypeName.equals(className))
			return (Array.newInstance(resolveClass(elementTypeName, cause), new int[className.lastIndexOf('[') + 1])).getClass();

		// Only bundles named like a public parent package are tried, in order; the first that
		// loads the class wins.
		String[] parentPackages = HexStringUtil.getPublicParentPackageNames(className);
		for (int i = 0; i < parentPackages.length; i++)
		{
			Bundle bundle = Platform.getBundle(parentPackages[i]);
			if (bundle == null)
				continue;

			try {
				return bundle.loadClass(className);
			} catch (ClassNotFoundException e) {
			}
		}

		throw new ClassNotFoundException(className, cause);
	}

	/**
	 * No instance.
	 */
	private SerializationUtil() {
	}

}
