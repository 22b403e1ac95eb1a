package net.brirodor.util;

/**
 * ASCII utilities.
 */
public final class ASCIITool {

   //--------------------------------------------------------------------------
   /**
    * Check if every character is printable ASCII (0x20..0x7E).
    * @param text the text to check, must not be {@code null}.
    * @return {@code true} if all characters are printable ASCII, else {@code false}.
    */
   public static boolean isPrintable (final String text) {
      return text.chars().allMatch(c -> c >= 0x20 && c <= 0x7E);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private ASCIITool () {
      super();
   }
}
