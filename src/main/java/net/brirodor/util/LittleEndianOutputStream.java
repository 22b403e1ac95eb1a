package net.brirodor.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output stream that also writes values in little-endian byte order.
 */
public final class LittleEndianOutputStream extends DataOutputStream {

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param stream the stream to write to.
    */
   public LittleEndianOutputStream (final OutputStream stream) {
      super(stream);
   }

   //--------------------------------------------------------------------------
   /**
    * Write little-endian 16-bit value.
    * @param value the value to write.
    * @exception java.io.IOException if the value cannot be written.
    */
   public void writeLEShort (final short value) throws IOException {
      this.writeShort(Short.reverseBytes(value));
   }

   //--------------------------------------------------------------------------
   /**
    * Write little-endian 32-bit value.
    * @param value the value to write.
    * @exception java.io.IOException if the value cannot be written.
    */
   public void writeLEInt (final int value) throws IOException {
      this.writeInt(Integer.reverseBytes(value));
   }

   //--------------------------------------------------------------------------
   /**
    * Write little-endian 64-bit value.
    * @param value the value to write.
    * @exception java.io.IOException if the value cannot be written.
    */
   public void writeLELong (final long value) throws IOException {
      this.writeLong(Long.reverseBytes(value));
   }
}
