/*
 * A named principal whose identifier may be any object type.
 */
package com.norvabex.interfaces;

public interface IPrincipal {

	String getName();

	Object getId();

}
