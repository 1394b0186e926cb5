package com.norvabex.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Canonizes paths to ensure a unique system representation, which is the
 * absolute and normalized path.
 */
public final class PathUtil {
  private PathUtil() { }

  /**
   * Canonizes the path to an absolute, normalized path.
   * 
   * @throws IllegalArgumentException if the path is <code>null</code>
   */
  public static final Path canonize(Path path) {
    Checker.notNull(path, "path");
    // Normalizing after making the path absolute removes . and .. segments. Symlinks are not
    // resolved and the file need not exist.
    return path.toAbsolutePath().normalize();
  }

  /**
   * Convenience method that constructs a {@link Path} from
   * the specified String and then canonizes it.
   * @see #canonize(Path)
   * 
   * @param strPath the String to create a path from
   * @return an insured equal value for equal paths
   */
  public static final Path getCanonical(String strPath) {
    Checker.notNull(strPath, "strPath");
    // Paths.get throws InvalidPathException for strings the file system cannot parse.
    return canonize(Paths.get(strPath));
  }
  
  /**
   * Converts paths to Eclipse paths.
   * 
   * @see org.eclipse.core.runtime.Path
   */
  public static final IPath[] toEclipsePaths(Set<Path> paths) {
    Checker.notNull(paths, "paths");
    int index=0;
    // The array is sized from the set, and its order follows the set's iteration order.
    IPath[] eclipsePaths=new IPath[paths.size()];
    for (Path path : paths) {
      // A null element throws IllegalArgumentException, and the paths converted before it are
      // discarded.
      Checker.notNull(path, "path");
      // The path string uses the OS separator, which fromOSString expects.
      eclipsePaths[index++]=org.eclipse.core.runtime.Path.fromOSString(path.toString());
    }
    return eclipsePaths;
  }
}
