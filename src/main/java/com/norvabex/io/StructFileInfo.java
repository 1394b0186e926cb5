/*
 * Builds a tree of file entries in which each node wraps a FileInfo, keeps a parent only when that
 * parent is a directory, and holds a child list that is created on first use. Creating a node does
 * not add it to its parent's children, so callers must call addChild or setChildren themselves.
 */
package com.norvabex.io;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>File/directory info.</p>
 */
public class StructFileInfo {

	// Private variables
	private List<StructFileInfo> children;
	private final FileInfo fileInfo;
	private final StructFileInfo parent;

	// Constructors

	/**
	 * @param fileInfo
	 * @param parent null for roots
	 */
	public StructFileInfo(final FileInfo fileInfo, final StructFileInfo parent) {
		this.fileInfo = fileInfo;
		// A parent that is not a directory is dropped, so getParent returns null just as it does
		// for a root.
		if ((null != parent) && parent.isDirectory()) {
			this.parent = parent;
		}
		else {
			this.parent = null;
		}
	}

	// Public methods
	
	public synchronized void addChild(StructFileInfo sfi) {
		if (this.children == null) {
			this.children = new CopyOnWriteArrayList<>(); // iterated without the lock
		}
		this.children.add(sfi);
	}

	public FileInfo fileInfo() {
		return this.fileInfo;
	}

	/**
	 * Returns the live list, not a copy. Before any child is set it returns an immutable empty
	 * list, which later addChild calls do not fill.
	 */
	public synchronized List<StructFileInfo> getChildren() {
		return (this.children != null) ? this.children : Collections.emptyList();
	}
	
	public StructFileInfo getParent() {
		return this.parent;
	}

	public boolean isDirectory() {
		return this.fileInfo.isDirectory();
	}

	public String name() {
		return this.fileInfo.name();
	}

	public synchronized void setChildren(List<StructFileInfo> files) {
		if (this.children == null) {
			this.children = new CopyOnWriteArrayList<>();
		}
		this.children.clear();
		this.children.addAll(files);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(this.fileInfo.toString());
		if (this.parent != null) {
			buf.append(" parent=" + this.parent.name());
		}
		if ((this.children != null) && !this.children.isEmpty()) {
			buf.append(" [");
			for (StructFileInfo sfi : this.children) {
				buf.append(sfi.name());
				buf.append(", ");
			}
			// Removes the trailing ", " left after the last name, so children a and b turn "a, b,
			// " into "a, b".
			buf = new StringBuilder(buf.substring(0, buf.length() - 2));
			buf.append("]");
		}
		return buf.toString();
	}

}
