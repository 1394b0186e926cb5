package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

/**
 * A user or group of the file system.
 * 
 * @threadsafe yes
 * @persistent no
 */
public class Principal implements IPrincipal {

	private final String name;
	private final Object id;

	public Principal(String name, Object id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		// For example "staff (20)".
		return name + " (" + id + ")";
	}
}
