package net.brirodor.util;

import java.util.HexFormat;

/**
 * Hex encoding utilities.
 */
public final class HexTool {

   //--------------------------------------------------------------------------
   /**
    * Encode bytes as hex digits without separators.
    * @param data the bytes to encode, must not be {@code null}.
    * @return the hex digits, two for each byte.
    */
   public static String encode (final byte[] data) {
      return HexFormat.of().formatHex(data);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private HexTool () {
      super();
   }
}
