/*
 * Extends the base file information with access and creation times and with owner and group ids,
 * which are kept as opaque objects; every field is final and is set only in the constructor.
 */
package com.norvabex.io;

/**
 * {@link FileInfo} with access and creation times and the owner and group.
 * 
 * @threadsafe yes
 * @persistent no
 */
public class FileInfoEx extends FileInfo {

	private final long lastAccessed;
	private final long created;
	private final Object uid;
	private final Object gid;

	public FileInfoEx(String name, int attributes, long size, long lastModified, long lastAccessed, long created, Object uid, Object gid) {
		super(name, attributes, size, lastModified);
		this.lastAccessed = lastAccessed;
		this.created = created;
		this.uid = uid;
		this.gid = gid;
	}

	@Override
	public FileInfo cloneUsingNewName(String newName) {
		// Without this override the base version would return a plain FileInfo and drop the times
		// and ids; size is read straight from the package-visible base field, which has no getter.
		return new FileInfoEx(newName, attributes(), size, lastModifiedTime(), lastAccessed, created, uid, gid);
	}

	public long lastAccessedTime() {
		return lastAccessed;
	}

	public long createdTime() {
		return created;
	}

	public Object getUid() {
		return uid;
	}

	public Object getGid() {
		return gid;
	}

	@Override
	public String toString() {
		return new StringBuilder(super.toString()).append(" accessed=").append(lastAccessed).
				append(" created=").append(created).append(" uid=").append(uid).append(" gid=").append(gid).toString();
	}
}
