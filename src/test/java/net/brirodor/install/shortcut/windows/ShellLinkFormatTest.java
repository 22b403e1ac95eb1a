package net.brirodor.install.shortcut.windows;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;

import net.brirodor.util.LittleEndianInputStream;

/**
 * Tests the rules of the Shell Link format that reading and writing shortcuts rest on.
 */
public class ShellLinkFormatTest {

   /**
    * ANSI strings with their terminator are padded to an even number of bytes; Unicode strings are not.
    * @throws IOException on failure.
    */
   @Test
   public void terminatedStringsStayInSync () throws IOException {
      // "test" plus terminator is 5 bytes, so one pad byte follows; reading 'X' next proves the
      // pad was consumed.
      final LittleEndianInputStream even = stream('t', 'e', 's', 't', 0, 0, 'X');
      assertEquals("test", ShortcutStrings.readTerminatedString(even, false));
      assertEquals('X', even.readByte());
      // "a.txt" plus terminator is already 6 bytes, so no pad byte may be skipped.
      final LittleEndianInputStream odd = stream('a', '.', 't', 'x', 't', 0, 'X');
      assertEquals("a.txt", ShortcutStrings.readTerminatedString(odd, false));
      assertEquals('X', odd.readByte());
      // UTF-16LE with a two-byte terminator and no padding after it.
      final LittleEndianInputStream unicode = stream('a', 0, 'b', 0, 0, 0, 'X');
      assertEquals("ab", ShortcutStrings.readTerminatedString(unicode, true));
      assertEquals('X', unicode.readByte());
   }

   /**
    * A string of fixed length ends at its first terminator, aligned for Unicode.
    * @throws IOException on failure.
    */
   @Test
   public void fixedLengthStringsEndAtTerminator () throws IOException {
      assertEquals("ab", ShortcutStrings.readStringOfLength(stream('a', 'b', 0, 'z', 'z'), 5, false));
      // Bytes 0,1 are one little-endian unit, U+0100, so its zero low byte must not end the
      // string; 0,0 does.
      assertEquals("\u0100", ShortcutStrings.readStringOfLength(stream(0, 1, 0, 0, 'z', 0), 6, true));
   }

   /**
    * DOS times of shell items have a resolution of two seconds and start in 1980.
    */
   @Test
   public void dosTimes () {
      final long written = Instant.parse("2008-09-12T20:27:17Z").toEpochMilli();
      // The odd second 17 does not survive: it reads back as 18.
      assertEquals(0xa369392c, ShellFileItem.toDosTime(written));
      assertEquals(Date.from(Instant.parse("2008-09-12T20:27:18Z")), ShellFileItem.dosTimeToDate(0xa369392c));
      // The Java epoch lies before 1980 and gives 1, which reads back as the start of 1980.
      assertEquals(1, ShellFileItem.toDosTime(0));
      assertEquals(Date.from(Instant.parse("1980-01-01T00:00:00Z")), ShellFileItem.dosTimeToDate(1));
   }

   /**
    * Header times count 100 ns ticks since 1601.
    */
   @Test
   public void windowsTimes () {
      // 11644473600 seconds from 1601 to 1970, times 10,000,000 ticks per second.
      assertEquals(116444736000000000L, LnkFileHeader.toWindowsTime(0));
      // The .101 shows milliseconds are kept when converting ticks back.
      assertEquals(Date.from(Instant.parse("2008-09-12T20:27:17.101Z")), LnkFileHeader.toJavaDate(0x01C91515F2EEE9D0L));
   }

   /**
    * Stream over bytes.
    * @param bytes the bytes.
    * @return the stream.
    */
   private static LittleEndianInputStream stream (final int... bytes) {
      final byte[] data = new byte[bytes.length];
      for (int index = 0; index < bytes.length; ++index) {
         // The cast lets char literals and zeros be mixed; each value keeps only its low 8 bits.
         data[index] = (byte)bytes[index];
      }
      return new LittleEndianInputStream(new ByteArrayInputStream(data));
   }
}
