package net.brirodor.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities.
 */
public final class StreamTool {

   //--------------------------------------------------------------------------
   /**
    * Read from stream until the array is filled.
    * @param stream the stream to read from.
    * @param data the array to fill.
    * @exception java.io.EOFException if the stream ends before the array is filled.
    * @exception java.io.IOException if data cannot be read.
    */
   public static void readFully (final InputStream stream, final byte[] data) throws IOException {
      new DataInputStream(stream).readFully(data);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private StreamTool () {
      super();
   }
}
