package net.brirodor.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data input stream that also reads values in little-endian byte order.
 */
public final class LittleEndianInputStream extends DataInputStream {

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param stream the stream to read from.
    */
   public LittleEndianInputStream (final InputStream stream) {
      super(stream);
   }

   //--------------------------------------------------------------------------
   /**
    * Read little-endian 16-bit value.
    * @return the read value.
    * @exception java.io.IOException if the value cannot be read.
    */
   public short readLEShort () throws IOException {
      return Short.reverseBytes(this.readShort());
   }

   //--------------------------------------------------------------------------
   /**
    * Read little-endian unsigned 16-bit value.
    * @return the read value (0..0xFFFF).
    * @exception java.io.IOException if the value cannot be read.
    */
   public int readLEUnsignedShort () throws IOException {
      return this.readLEShort() & 0xFFFF;
   }

   //--------------------------------------------------------------------------
   /**
    * Read little-endian 32-bit value.
    * @return the read value.
    * @exception java.io.IOException if the value cannot be read.
    */
   public int readLEInt () throws IOException {
      return Integer.reverseBytes(this.readInt());
   }

   //--------------------------------------------------------------------------
   /**
    * Read little-endian 64-bit value.
    * @return the read value.
    * @exception java.io.IOException if the value cannot be read.
    */
   public long readLELong () throws IOException {
      return Long.reverseBytes(this.readLong());
   }
}
