/*
 * Model in a model-view-controller trio: a named object that can be disposed.
 */
package com.norvabex.interfaces;

public interface IMvcModel {
	
	public String getName();
	public void setName(String name);
	
	public void dispose();
}
