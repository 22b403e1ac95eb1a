package net.brirodor.util;

import java.io.File;
import java.nio.file.Path;

/**
 * File utilities.
 */
public final class FileTool {

   //--------------------------------------------------------------------------
   /**
    * Express path relative to a base directory.
    * @param path the path to express relative to the base directory.
    * @param baseDir the base directory.
    * @param stepOut if {@code true} a path outside the base directory is reached with "..",
    *        else it is returned unchanged.
    * @return the relative path, or the unchanged path if it cannot be made relative.
    */
   public static String makeRelative (final String path, final File baseDir, final boolean stepOut) {
      final Path base = baseDir.getAbsoluteFile().toPath().normalize();
      final Path target = new File(path).getAbsoluteFile().toPath().normalize();
      if (!base.getRoot().equals(target.getRoot()) || (!stepOut && !target.startsWith(base))) {
         return path;
      }
      return base.relativize(target).toString();
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private FileTool () {
      super();
   }
}
