package net.brirodor.util;

/**
 * Bit flag utilities.
 */
public final class FlagTool {

   //--------------------------------------------------------------------------
   /**
    * Check if all bits of a flag are set.
    * @param value the value to check.
    * @param flag the flag bits.
    * @return {@code true} if all flag bits are set in value, else {@code false}.
    */
   public static boolean isSet (final int value, final int flag) {
      return (value & flag) == flag;
   }

   //--------------------------------------------------------------------------
   /**
    * Set flag bits.
    * @param value the value to set the bits in.
    * @param flag the flag bits.
    * @return the value with the flag bits set.
    */
   public static int set (final int value, final int flag) {
      return value | flag;
   }

   //--------------------------------------------------------------------------
   /**
    * Clear flag bits.
    * @param value the value to clear the bits in.
    * @param flag the flag bits.
    * @return the value with the flag bits cleared.
    */
   public static int clear (final int value, final int flag) {
      return value & ~flag;
   }

   //--------------------------------------------------------------------------
   /**
    * Set or clear flag bits.
    * @param value the value to change the bits in.
    * @param flag the flag bits.
    * @param on {@code true} to set the bits, {@code false} to clear them.
    * @return the changed value.
    */
   public static int set (final int value, final int flag, final boolean on) {
      return (on ? set(value, flag) : clear(value, flag));
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private FlagTool () {
      super();
   }
}
