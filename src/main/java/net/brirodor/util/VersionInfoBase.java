package net.brirodor.util;

/**
 * Base of the version information singletons of a component; the component is the package of the
 * concrete class.
 */
public abstract class VersionInfoBase {

   /**
    * The vendor.
    */
   private final String vendor;

   /**
    * The version.
    */
   private final String version;

   /**
    * The release stage, e.g. "alpha".
    */
   private final String stage;

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param vendor the vendor.
    * @param version the version.
    * @param stage the release stage.
    */
   protected VersionInfoBase (final String vendor, final String version, final String stage) {
      super();
      this.vendor = vendor;
      this.version = version;
      this.stage = stage;
   }

   //--------------------------------------------------------------------------
   /**
    * Run as command-line application: print the version information to standard output.
    * @param args the command-line arguments (not used).
    */
   protected void doMain (final String[] args) {
      System.out.println(this.getClass().getPackage().getName() + " version " + this.version
         + " (" + this.stage + ") by " + this.vendor);
   }
}
