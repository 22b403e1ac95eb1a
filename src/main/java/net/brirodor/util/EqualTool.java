package net.brirodor.util;

import java.util.Objects;

/**
 * Equality utilities.
 */
public final class EqualTool {

   //--------------------------------------------------------------------------
   /**
    * Check two values for equality: {@code null} equals only {@code null}, arrays are compared by content.
    * @param first the first value, may be {@code null}.
    * @param second the second value, may be {@code null}.
    * @return {@code true} if the values are equal, else {@code false}.
    */
   public static boolean equals (final Object first, final Object second) {
      return Objects.deepEquals(first, second);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private EqualTool () {
      super();
   }
}
