package net.brirodor.util;

import java.util.Arrays;

/**
 * Hash code utilities.
 */
public final class HashTool {

   //--------------------------------------------------------------------------
   /**
    * Combine two hash values.
    * @param first the first hash value.
    * @param second the second hash value.
    * @return the combined hash value.
    */
   public static int combine (final int first, final int second) {
      return 31 * first + second;
   }

   //--------------------------------------------------------------------------
   /**
    * Combine hash values.
    * @param values the hash values to combine.
    * @return the combined hash value.
    */
   public static int combine (final int[] values) {
      return Arrays.hashCode(values);
   }

   //--------------------------------------------------------------------------
   /**
    * Compute hash value of a value that may be {@code null}; arrays are hashed by content.
    * @param value the value.
    * @return the hash value.
    */
   public static int compute (final Object value) {
      return Arrays.deepHashCode(new Object[] {value});
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private HashTool () {
      super();
   }
}
