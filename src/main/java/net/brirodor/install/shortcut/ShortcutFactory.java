package net.brirodor.install.shortcut;

import net.brirodor.install.shortcut.windows.WindowsShortcut;

/**
 * Factory for creating shortcuts by type.
 */
public final class ShortcutFactory {

   /** Windows shortcut type name. */
   public static final String TYPE_WINDOWS = "Windows";

   //--------------------------------------------------------------------------
   /**
    * Create shortcut of given type.
    * @param type type name of shortcut to create.
    * @return the created shortcut.
    * @exception java.lang.IllegalArgumentException if type is unknown/invalid.
    */
   public Shortcut createShortcut (final String type) throws IllegalArgumentException {
      if (TYPE_WINDOWS.equals(type)) {
         return new WindowsShortcut();
      } else {
         throw new IllegalArgumentException("unsupported shortcut type: '" + type + "'");
      }
   }
}
