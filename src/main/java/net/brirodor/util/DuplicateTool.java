package net.brirodor.util;

/**
 * Duplication utilities.
 */
public final class DuplicateTool {

   //--------------------------------------------------------------------------
   /**
    * Check that a duplicate is another object of the same class that equals the original.
    * @param <T> the type of the objects.
    * @param original the original object, must not be {@code null}.
    * @param duplicate the duplicate to check.
    * @return the duplicate.
    * @exception java.lang.IllegalStateException if the duplicate is not an equal copy.
    */
   public static <T> T checkDuplicated (final T original, final T duplicate) {
      if (duplicate == original || duplicate == null
         || duplicate.getClass() != original.getClass() || !duplicate.equals(original)) {
         throw new IllegalStateException("duplicate of " + original.getClass().getName() + " is not an equal copy");
      }
      return duplicate;
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private DuplicateTool () {
      super();
   }
}
