package com.norvabex.io;

import com.norvabex.util.Checker;

import java.util.Arrays;
import java.util.EventObject;

import org.eclipse.core.runtime.IPath;

/**
 * Information about a state change of an {@link IStorage}.
 * 
 * @threadsafe yes
 * @persistent no
 */
public class StorageEvent extends EventObject {
	private static final long serialVersionUID = -3821388539165114406L;

	/**
	 * Type of an event about changed content.
	 */
	public static final int CHANGED = 1 << 1;

	/**
	 * Type of an event about removed content.
	 */
	public static final int REMOVED = 1 << 2;
	/**
	 * The type constants are single bits, so they can be or-ed: CHANGED | REMOVED is 6.
	 */
	public final int type;

	private final Object[] causes;

	/**
	 * @param causes a copy is stored
	 */
	public StorageEvent(Object affectedStorage, int type, Object[] causes) {
		super(affectedStorage);
		this.type = type;
		// Null causes throws NullPointerException; the clone is shallow, so the cause objects
		// themselves are shared.
		this.causes = causes.clone();
	}

	/**
	 * @return copies
	 * @warranty not null
	 */
	public Object[] getCauses() {
		return causes.clone();
	}

	/**
	 * Checks if one of the causes is an empty {@link IPath} or equals the
	 * given path.
	 * 
	 * @param pathToCheck not null
	 * @return false = no path cause is empty or equal to <code>pathToCheck</code>
	 */
	public boolean isForPath(IPath pathToCheck) {
		Checker.notNull(pathToCheck, "pathToCheck");

		for (Object cause : causes)
			if (cause instanceof IPath) {
				final IPath affectedPath = (IPath) cause;
				// An empty path matches every pathToCheck.
				if (affectedPath.isEmpty() || affectedPath.equals(pathToCheck))
					return true;
			}

		return false;
	}

	@Override
	public String toString() {
		return "type=" + type + ", causes=" + Arrays.toString(causes) + ", source=" + getSource();
	}

}
