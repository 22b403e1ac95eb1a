package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.brirodor.util.Logger;

/**
 * CLSID map, providing access to well-known IDs.
 */
final class ClsidMap {

   /**
    * Logger.
    */
   private static final Logger log = Logger.getLogger(WindowsShortcut.class);

   /**
    * Lazily initialized property set with constant mapping.
    */
   private static final Properties properties = new Properties();

   /**
    * "{20d04fe0-3aea-1069-a2d8-08002b30309d}" indicates "My Computer".
    */
   public static final String computerClsid = "20d04fe0-3aea-1069-a2d8-08002b30309d";

   /**
    * "{871C5380-42A0-1069-A2EA-08002B30309D}" indicates "My Network Places".
    */
   public static final String networkClsid = "871c5380-42a0-1069-a2ea-08002b30309d";

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private ClsidMap () {
      super();
   }

   //--------------------------------------------------------------------------
   /**
    * Lookup given ID. Returns original ID if not found.
    * @param id the ID to lookup.
    * @return the ID value.
    */
   public static String lookup (final String id) {
      // Locking the shared map makes concurrent callers wait for a single load. If the load fails
      // or yields nothing, the map stays empty and the next lookup tries again.
      synchronized (properties) {
         if (properties.size() == 0) {
            // The resource name is resolved relative to this class's package.
            try (InputStream stream = ClsidMap.class.getResourceAsStream("CLSID.properties")) {
               properties.load(stream);
            } catch (final IOException ex) {
               log.warn("couldn't load CLSID map: " + ex, ex);
            }
         }
         final String value = properties.getProperty(id);
         // Unknown IDs are passed through unchanged, so callers always get a non-null value for a
         // non-null ID.
         return (value != null ? value : id);
      }
   }
}
