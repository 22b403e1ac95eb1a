package net.brirodor.install.shortcut.windows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import net.brirodor.util.ASCIITool;
import net.brirodor.util.HexTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.Logger;

/**
 * Utility class for reading and writing strings in shortcuts.
 */
final class ShortcutStrings {
   /**
    * Logger.
    */
   private static final Logger log = Logger.getLogger(WindowsShortcut.class);

   /** The ANSI character set. */
   private static final String ansiCharset = "ISO-8859-1";
   /** The Unicode character set. */
   private static final String unicodeCharset = "UTF-16LE";

   //--------------------------------------------------------------------------
   /**
    * Read counted character string - either ASCII (1 byte per character) or Unicode (2 bytes per character).
    * @param stream input stream to read data from, must not be {@code null}.
    * @param unicode if {@code true} reads Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return read character string.
    * @throws java.io.IOException if string cannot be read from stream.
    */
   public static String readString (final LittleEndianInputStream stream, final boolean unicode) throws IOException {
      final boolean debug = log.isDebugEnabled();
      // This is a character count, not a byte count.
      final int readStringLength = stream.readLEUnsignedShort();
      // The count must fit the 16-bit prefix it was read from.
      if (readStringLength < 0 || readStringLength > 0xFFFF) {
         throw new IOException("string size too large: 0x" + Integer.toHexString(readStringLength));
      }
      if (debug) {
         log.debug("string-length: 0x" + Integer.toHexString(readStringLength));
      }
      final String charset = (unicode ? unicodeCharset : ansiCharset);
      // For example, 5 Unicode characters need 10 bytes, while 5 ANSI characters need 5.
      final int size = readStringLength * (unicode ? 2 : 1);
      final byte[] bytes = new byte[size];
      // A short read means the stream ended early, which is reported below after the bytes have
      // been logged.
      final int readSize = stream.readNBytes(bytes, 0, size);
      if (debug) {
         log.debug("string-bytes:  0x" + HexTool.encode(bytes));
      }
      if (readSize != size) {
         throw new IOException("missing " + (size - readSize) + " bytes in string "
            + "which is supposed to contain " + size + " bytes for " + readStringLength + " "
            + charset + " characters");
      }
      final String result = new String(bytes, charset);
      if (debug) {
         log.debug("string: len=" + result.length() + ", str='" + result + "'");
      }
      return result;
   }

   //--------------------------------------------------------------------------
   /**
    * Write counted string - either ASCII (1 byte per character) or Unicode (2 bytes per character).
    * @param data string to write to data stream, may be {@code null}.
    * @param unicode if {@code true} uses Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return byte array immediately ready written to stream.
    */
   public static byte[] writeString (final String data, final boolean unicode) {
      // The length is the number of UTF-16 chars. In ANSI each of these becomes one byte.
      final int length = (data == null ? 0 : data.length());
      final int size = length * (unicode ? 2 : 1);
      // The two-byte count prefix is always present. Null or empty data is written as just [0, 0].
      final byte[] bytes = new byte[size + 2];
      if (length > 0) {
         // The count is little-endian, e.g. length 0x0123 is stored as 0x23 0x01.
         bytes[0] = (byte)(length & 0xFF);
         bytes[1] = (byte)((length >> 8) & 0xFF);
         final String charset = (unicode ? unicodeCharset : ansiCharset);
         try {
            final byte[] data2 = data.getBytes(charset);
            // Copies at most size bytes so the copy stays within the buffer.
            System.arraycopy(data2, 0, bytes, 2, Math.min(size, data2.length));
         } catch (final UnsupportedEncodingException ex) {
            // Both charsets are required on every Java platform, so this is not expected in
            // practice.
            throw new RuntimeException("cannot encode to " + charset, ex);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("write-string:  0x" + HexTool.encode(bytes));
         log.debug("       -text:  '" + data + "'");
         log.debug("      -length: 0x" + Integer.toHexString(length));
      }
      return bytes;
   }

   //--------------------------------------------------------------------------
   /**
    * Read character string of fixed byte length - either 1-byte terminated or 2-byte terminated ASCII/Unicode string.
    * @param stream input stream to read data from, must not be {@code null}.
    * @param readStringLength number of bytes to read.
    * @param unicode if {@code true} reads Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return read character string.
    * @throws java.io.IOException if string cannot be read from stream.
    */
   public static String readStringOfLength (final LittleEndianInputStream stream, final int readStringLength, final boolean unicode) throws IOException {
      final boolean debug = log.isDebugEnabled();
      if (debug) {
         log.debug("string-length: 0x" + Integer.toHexString(readStringLength));
      }
      if (readStringLength < 0 || readStringLength > 0xFFFF) {
         throw new IOException("string size too large: 0x" + Integer.toHexString(readStringLength));
      }
      // Here the length is in bytes, not characters.
      final byte[] data = new byte[readStringLength];
      final int size = stream.readNBytes(data, 0, readStringLength);
      if (debug) {
         log.debug("string-bytes:  0x" + HexTool.encode(data));
      }
      if (size != data.length) {
         throw new IOException("missing " + (data.length - size) + " bytes in string");
      }
      final String charset = (unicode ? unicodeCharset : ansiCharset);
      // the string ends at the first terminator within the read bytes, else with them
      final int terminatorIndex = findTerminator(data, unicode);
      // A terminator at index 0 gives the empty string. Example: ANSI bytes 'A' 'B' 0 'X' read as
      // "AB".
      final String result = (terminatorIndex <= 0 ? "" : new String(data, 0, terminatorIndex, charset));
      if (debug) {
         final int charSize = (unicode ? 2 : 1);
         log.debug("string: len=" + terminatorIndex / charSize + ", str='" + result + "'");
      }
      return result;
   }

   //--------------------------------------------------------------------------
   /**
    * Read terminated character string - either 1-byte terminated or 2-byte terminated ASCII/Unicode string.
    * @param stream input stream to read data from, must not be {@code null}.
    * @param unicode if {@code true} reads Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return read character string.
    * @throws java.io.IOException if string cannot be read from stream.
    */
   public static String readTerminatedString (final LittleEndianInputStream stream, final boolean unicode) throws IOException {
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      final int size = (unicode ? 2 : 1);
      final byte[] zero = new byte[size];
      final byte[] bytes = new byte[size];
      boolean found = false;
      int stringLength = 0;
      // Reads one character unit per pass: 2 bytes for Unicode, 1 for ANSI. The terminator is not
      // added to the result.
      while (!found) {
         if (stream.read(bytes) == -1) {
            throw new IOException("missing terminating zero");
         }
         found = Arrays.equals(bytes, zero);
         if (!found) {
            buffer.write(bytes);
            ++stringLength;
         }
      }
      // Example: "AB" takes 3 bytes with its terminator, so one fill byte follows. "ABC" takes 4
      // bytes and is followed by none.
      if (!unicode && (stringLength & 0x1) == 0) {
         // ANSI strings including terminator are padded to an even number of bytes,
         // read the fill byte to stay in sync for next content
         stream.readByte();
      }
      final String charset = (unicode ? unicodeCharset : ansiCharset);
      return new String(buffer.toByteArray(), charset);
   }

   //--------------------------------------------------------------------------
   /**
    * Write terminated character string - either 1-byte terminated or 2-byte terminated ASCII/Unicode string.
    * @param data string to write to data stream, may be {@code null}.
    * @param unicode if {@code true} uses Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return byte array immediately ready written to stream.
    */
   public static byte[] writeTerminatedString (final String data, final boolean unicode) {
      // The new array is zero-filled, so the trailing terminator needs no explicit write.
      final int length = terminatedLength(data, unicode);
      final byte[] bytes = new byte[length];
      // Null or empty data leaves only the terminator bytes.
      if (length > (unicode ? 2 : 1)) {
         final String charset = (unicode ? unicodeCharset : ansiCharset);
         try {
            final byte[] data2 = data.getBytes(charset);
            System.arraycopy(data2, 0, bytes, 0, Math.min(length, data2.length));
         } catch (final UnsupportedEncodingException ex) {
            throw new RuntimeException("cannot encode to " + charset, ex);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("write-string:  0x" + HexTool.encode(bytes));
         log.debug("       -text:  '" + data + "'");
      }
      return bytes;
   }

   //--------------------------------------------------------------------------
   /**
    * Compute length of Unicode or ASCII string bytes when written with zero termination.
    * @param data string to compute length of, may be {@code null}.
    * @param unicode if {@code true} uses Unicode (2 bytes per character), else ASCII (1 byte per character).
    * @return length in bytes including terminating charset-dependent {@code (byte)0} bytes.
    */
   public static int terminatedLength (final String data, final boolean unicode) {
      final int length = (data == null ? 0 : data.length());
      final int size = (unicode ? 2 : 1);
      // Example: "abc" as Unicode needs 3 * 2 + 2 = 8 bytes. Null needs 2 bytes (Unicode) or 1
      // byte (ANSI).
      return length * size + size;
   }

   //--------------------------------------------------------------------------
   /**
    * Check if string contains characters that are not printable ASCII.
    * @param ansi the string to check.
    * @return {@code true} if string is non-{@code null} and length > 0 and is not printable ASCII.
    */
   public static boolean hasNonPrintable (final String ansi) {
      // Null and empty strings count as printable.
      return (ansi != null && ansi.length() > 0 && !ASCIITool.isPrintable(ansi));
   }

   //--------------------------------------------------------------------------
   /**
    * Convert string to human-readable output (surround string with single quotes, representing {@code null} as "null").
    * @param value the string to convert.
    * @return the converted value.
    */
   public static String quote (final String value) {
      return (value == null ? "null" : "'" + value + "'");
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private ShortcutStrings () {
      super();
   }

   //--------------------------------------------------------------------------
   /**
    * Find ZERO terminator: 2 ZERO-bytes at a 2-byte aligned index if {@code unicode} is {@code true},
    * else a single ZERO-byte.
    * @param data the data to search, must not be {@code null}.
    * @param unicode if {@code true} search 2-byte aligned with 2 terminating ZERO-bytes, else bytewise
    *        with 1 terminating ZERO-byte.
    * @return the index of the first terminator byte, or the length of the whole characters if not found.
    */
   private static int findTerminator (final byte[] data, final boolean unicode) {
      final int length = data.length;
      final int charSize = (unicode ? 2 : 1);
      // For Unicode the loop stops one byte early so that index + 1 stays in bounds. An odd
      // trailing byte never forms a character.
      final int maxIndex = (unicode ? length - 1 : length);
      final boolean singleByte = !unicode;
      // Unicode only checks even offsets, so a zero high byte followed by a zero low byte across
      // two characters is not taken for a terminator.
      for (int index = 0; index < maxIndex; index += charSize) {
         if (data[index] == 0 && (singleByte || data[index + 1] == 0)) {
            return index;
         }
      }
      // With no terminator, the whole length is used, rounded down to full characters. For
      // example, 7 Unicode bytes give 6.
      return length - length % charSize;
   }

}
