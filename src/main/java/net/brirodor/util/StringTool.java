package net.brirodor.util;

/**
 * String utilities.
 */
public final class StringTool {

   //--------------------------------------------------------------------------
   /**
    * Convert value to hex digits, padded with leading zeros.
    * @param value the value to convert.
    * @param digits the minimum number of digits.
    * @return the hex digits.
    */
   public static String toHexString (final long value, final int digits) {
      final StringBuilder result = new StringBuilder(Long.toHexString(value));
      while (result.length() < digits) {
         result.insert(0, '0');
      }
      return result.toString();
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private StringTool () {
      super();
   }
}
