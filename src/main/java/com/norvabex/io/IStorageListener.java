package com.norvabex.io;

/**
 * Listens to changes in an {@link IStorage}.
 * 
 * @threadsafe yes
 * @persistent no
 */
public interface IStorageListener {

	/**
	 * Called if the contents of an {@link IStorage} or part of it have changed.
	 * <p>
	 * This method should not cause any side effects. Some implementations may
	 * call it before the change is complete.
	 * 
	 * @warranty not null
	 */
	public abstract void storageChanged(StorageEvent event);

}
