package net.brirodor.install.shortcut;

import net.brirodor.util.VersionInfoBase;

/**
 * Access to the Install shortcut version information.
 */
public final class VersionInfo extends VersionInfoBase {

   //--------------------------------------------------------------------------
   // Create Singleton Instance
   //--------------------------------------------------------------------------

   /**
    * Singleton instance.
    */
   public static final VersionInfo INSTANCE = new VersionInfo();

   //--------------------------------------------------------------------------
   /**
    * Start as command-line application.
    * @param args the command-line arguments.
    */
   public static void main (final String[] args) {
      INSTANCE.doMain(args);
   }

   //--------------------------------------------------------------------------
   // Create Singleton Instance
   //--------------------------------------------------------------------------

   /**
    * Private constructor.
    */
   private VersionInfo () {
      super("Sam Sample (private), Switzerland",
            "0.19.784",
            "alpha");
   }

}
