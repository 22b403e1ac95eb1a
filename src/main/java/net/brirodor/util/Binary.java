package net.brirodor.util;

import java.util.Arrays;

/**
 * Immutable block of bytes, equal to another block with the same content.
 */
public final class Binary implements Duplicatable<Binary> {

   /**
    * The bytes.
    */
   private final byte[] bytes;

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param bytes the bytes to hold, which are copied, must not be {@code null}.
    */
   public Binary (final byte[] bytes) {
      super();
      this.bytes = bytes.clone();
   }

   //--------------------------------------------------------------------------
   /**
    * Get copy of the bytes.
    * @return the bytes.
    */
   public byte[] getBytes () {
      return this.bytes.clone();
   }

   //--------------------------------------------------------------------------
   /**
    * Get number of bytes.
    * @return the size in bytes.
    */
   public int getSize () {
      return this.bytes.length;
   }

   //--------------------------------------------------------------------------
   /**
    * Get bytes as hex digits.
    * @return the hex digits, two for each byte.
    */
   public String getBytesHex () {
      return HexTool.encode(this.bytes);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.util.Duplicatable#duplicate()
    */
   @Override
   public Binary duplicate () {
      return new Binary(this.bytes);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals (final Object other) {
      return (other instanceof Binary && Arrays.equals(this.bytes, ((Binary)other).bytes));
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode () {
      return Arrays.hashCode(this.bytes);
   }
}
