/*
 * Runs VersionInfo.main with standard output sent to an in-memory buffer, then checks that the
 * printed line starts with the package name and holds the version and the stage.
 */
package net.brirodor.install;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Tests the version program.
 */
public class VersionInfoTest {

   /**
    * The version program prints the component, its version and its stage.
    */
   @Test
   public void mainPrintsVersionAndStage () {
      // Kept so the finally block can restore standard output even if main throws; otherwise later
      // tests would print into the buffer.
      final PrintStream standardOut = System.out;
      final ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         VersionInfo.main(new String[0]);
      } finally {
         System.setOut(standardOut);
      }
      final String line = printed.toString();
      assertTrue(line, line.startsWith("net.brirodor.install "));
      assertTrue(line, line.contains("0.19.784") && line.contains("alpha"));
   }
}
