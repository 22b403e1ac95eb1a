package net.brirodor.install.shortcut.windows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.brirodor.install.shortcut.Shortcut;
import net.brirodor.install.shortcut.ShortcutFactory;
import net.brirodor.util.LittleEndianOutputStream;

/**
 * Tests the jobs of Windows shortcuts, as {@link ShortcutFactory} gives them.
 */
public class WindowsShortcutTest {

   /** URL used as target. */
   private static final String URL = "http://example.com/page";

   /** Folder for files the shortcuts point to. */
   @Rule
   public final TemporaryFolder folder = new TemporaryFolder();

   /**
    * A shortcut to a local file keeps its target and every field through a write and a read.
    * @throws IOException on failure.
    */
   @Test
   public void localFileRoundTrip () throws IOException {
      // The target file exists here, unlike in the test for a target not there yet.
      final File target = this.folder.newFile("app.exe");
      final Shortcut shortcut = create();
      shortcut.setTarget(target.getPath());
      shortcut.setWorkingDirectory(this.folder.getRoot().getPath());
      shortcut.setCommandLine("--verbose");
      shortcut.setIconFileName("icons.dll");
      shortcut.setIconIndex(3);
      shortcut.setDescription("The app");

      final Shortcut read = read(write(shortcut));
      assertEquals(target.getPath(), read.getTarget());
      assertEquals(this.folder.getRoot().getPath(), read.getWorkingDirectory());
      assertEquals("--verbose", read.getCommandLine());
      assertEquals("icons.dll", read.getIconFileName());
      assertEquals(3, read.getIconIndex());
      assertEquals("The app", read.getDescription());
   }

   /**
    * A relative target is resolved against the working directory, or the current one, and the relative
    * path is stored.
    * @throws IOException on failure.
    */
   @Test
   public void relativePathAgainstWorkingDirectory () throws IOException {
      // Canonical form, since a target resolved without a working directory is compared as a
      // canonical path below.
      final File workDir = this.folder.newFolder("work").getCanonicalFile();
      assertTrue(new File(workDir, "app.exe").createNewFile());
      final Shortcut inside = create();
      inside.setTarget("app.exe", workDir.getPath());
      assertEquals(new File(workDir, "app.exe").getPath(), inside.getTarget());
      // The stored relative path starts with ".\" and uses a backslash on every platform.
      assertTrue(dump(read(write(inside))).contains("- mRelativePath:      '.\\app.exe'"));

      final File outside = this.folder.newFile("tool.exe").getCanonicalFile();
      final Shortcut stepOut = create();
      stepOut.setTarget(outside.getPath(), workDir.getPath());
      // A target outside the working directory is stored stepping up with "..", joined with the
      // platform separator.
      assertTrue(dump(read(write(stepOut))).contains("- mRelativePath:      '.." + File.separator + "tool.exe'"));

      final Shortcut noWorkDir = create();
      noWorkDir.setTarget("app.exe");
      assertEquals(new File("app.exe").getCanonicalPath(), noWorkDir.getTarget());
   }

   /**
    * A target that does not exist yet is stamped with the current time, in Windows ticks.
    * @throws IOException on failure.
    */
   @Test
   public void targetNotThereYetIsStampedNow () throws IOException {
      final Shortcut shortcut = create();
      shortcut.setTarget(new File(this.folder.getRoot(), "later.exe").getPath());
      final byte[] bytes = write(shortcut);
      final ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      // Offsets 28, 36 and 44 hold three 8-byte little-endian tick counts; one minute of slack
      // allows for a slow run.
      for (int offset = 28; offset <= 44; offset += 8) { // creation, access and write time
         final long millis = LnkFileHeader.toJavaDate(header.getLong(offset)).getTime();
         assertTrue(Math.abs(millis - System.currentTimeMillis()) < 60000);
      }
   }

   /**
    * A shortcut to a URL gives the URL as target before and after a write and read.
    * @throws IOException on failure.
    */
   @Test
   public void urlTarget () throws IOException {
      final Shortcut shortcut = create();
      shortcut.setTarget(URL);
      assertEquals(URL, shortcut.getTarget());

      final Shortcut read = read(write(shortcut));
      assertEquals(URL, read.getTarget());
      final String dump = dump(read);
      // A URL target is stored under the network places root, not as a file path.
      assertTrue(dump, dump.contains("ROOT:               My Network Places"));
      assertTrue(dump, dump.contains("URL:                " + URL));
   }

   /**
    * A shortcut that Windows made is read, and written back to the same bytes.
    * @throws IOException on failure.
    */
   @Test
   public void shortcutMadeByWindows () throws IOException {
      final byte[] sample = sample();
      final Shortcut read = read(sample);
      assertEquals("C:\\test\\a.txt", read.getTarget());
      assertEquals("C:\\test", read.getWorkingDirectory());
      // Byte equality means writing must reproduce every field and every pad byte of a file
      // Windows made.
      assertArrayEquals(sample, write(read));
   }

   /**
    * A target on a network share is the device name or the share name, joined with the path suffix,
    * also where the suffix is kept in Unicode.
    * @throws IOException on failure.
    */
   @Test
   public void networkShareTarget () throws IOException {
      // With VALID_DEVICE set, the device name is joined with the suffix; without it, the share
      // name.
      assertEquals("J:\\dir\\file.txt", read(networkShortcut("J:", "dir\\file.txt")).getTarget());
      assertEquals("\\\\server\\share\\dir\\file.txt", read(networkShortcut(null, "dir\\file.txt")).getTarget());
      // The non-ASCII suffix has to come from the Unicode copy of the common path suffix.
      assertEquals("\\\\server\\share\\dir\\\u03a9.txt", read(networkShortcut(null, "dir\\\u03a9.txt")).getTarget());
   }

   /**
    * The dump names the target, the root, the drive, each folder and file item and the strings.
    * @throws IOException on failure.
    */
   @Test
   public void dumpNamesTargetItemsAndStrings () throws IOException {
      final String dump = dump(read(sample()));
      for (final String expected : new String[] {
         "shortcut target:      'C:\\test\\a.txt'",
         "ROOT:               My Computer",
         "Drive:              C:\\",
         "Directory:",
         "LongName:         test",
         "File:",
         "LongName:         a.txt",
         "- mRelativePath:      '.\\a.txt'",
         "- mWorkingDir:        'C:\\test'"}) {
         assertTrue(expected, dump.contains(expected));
      }
   }

   /**
    * Environment variable references are filled before the shell items are built; a reference
    * without its end is left as given.
    */
   @Test
   public void environmentVariablesInTarget () {
      // This test needs HOME in the environment and fails where it is not set.
      final String home = System.getenv("HOME");
      assertNotNull("HOME is not set", home);
      final Shortcut filled = create();
      filled.setTarget("%HOME%" + File.separator + "linked.txt");
      final Shortcut literal = create();
      literal.setTarget(home + File.separator + "linked.txt");
      final String items = shellItems(literal);
      assertTrue(items, items.contains("LongName:         linked.txt"));
      // Equal shell items show the reference is filled before the items are built, not only in the
      // returned target.
      assertEquals(items, shellItems(filled));
      assertEquals(literal.getTarget(), filled.getTarget());

      // The single percent sign has no closing one, so nothing is substituted.
      final String unfinished = new File(this.folder.getRoot(), "100%done.txt").getPath();
      final Shortcut kept = create();
      kept.setTarget(unfinished);
      assertEquals(unfinished, kept.getTarget());
      assertTrue(shellItems(kept).contains("LongName:         100%done.txt"));
   }

   /**
    * A duplicate is equal and separate; assign copies one shortcut into another.
    */
   @Test
   public void duplicateAndAssign () {
      final Shortcut original = create();
      original.setTarget(new File(this.folder.getRoot(), "app.exe").getPath());
      original.setDescription("The app");
      // Taken first so any change reaching the original through the copies shows up at the end.
      final String originalDump = dump(original);

      final Shortcut duplicate = original.duplicate();
      assertNotSame(original, duplicate);
      assertEquals(original, duplicate);
      final Shortcut assigned = create();
      assigned.assign(original);
      assertEquals(original, assigned);

      duplicate.setTarget(URL);
      assigned.setIconIndex(7);
      assigned.setDescription("changed");
      // Changes to the duplicate and to the assigned shortcut must leave the original as it was.
      assertEquals(originalDump, dump(original));
   }

   /**
    * Data that is not a whole shortcut is refused.
    */
   @Test
   public void readFromRefusesDataThatIsNotAShortcut () {
      final byte[] wrongClsid = sample();
      // Byte 4 lies in the class id that follows the 4-byte header size.
      wrongClsid[4] = 0;
      // Empty data, plain text and a wrong class id must all give the same message.
      for (final byte[] data : new byte[][] {new byte[0], "not a shortcut".getBytes(), wrongClsid}) {
         try {
            read(data);
            fail("read " + data.length + " bytes");
         } catch (final IOException ex) {
            assertEquals("read data is not valid", ex.getMessage());
         }
      }
      try {
         // Only an IOException is required for the cut data, not a particular message.
         read(Arrays.copyOf(sample(), 300));
         fail("read truncated shortcut");
      } catch (final IOException ex) {
         // expected
      }
   }

   /**
    * A shortcut without target is not written; setting no target changes nothing.
    */
   @Test
   public void noTarget () {
      final Shortcut shortcut = create();
      shortcut.setTarget(null);
      shortcut.setTarget("");
      // Null and empty targets leave the shortcut equal to a new one.
      assertEquals(create(), shortcut);
      try {
         // Writing needs a target, so it must fail here.
         write(shortcut);
         fail("wrote shortcut without target");
      } catch (final IOException ex) {
         // expected
      }
   }

   /**
    * A path that is not printable ASCII is kept through the Unicode strings of the location info.
    * @throws IOException on failure.
    */
   @Test
   public void nonAsciiTarget () throws IOException {
      // Omega is outside printable ASCII, so only the Unicode strings can keep it.
      final String target = new File(this.folder.getRoot(), "\u03a9mega.txt").getPath();
      final Shortcut shortcut = create();
      shortcut.setTarget(target);
      assertEquals(target, read(write(shortcut)).getTarget());
   }

   //--------------------------------------------------------------------------
   // Helpers
   //--------------------------------------------------------------------------

   /**
    * Create a Windows shortcut as the factory gives it.
    * @return the shortcut.
    */
   private static Shortcut create () {
      return new ShortcutFactory().createShortcut(ShortcutFactory.TYPE_WINDOWS);
   }

   /**
    * Write shortcut to bytes.
    * @param shortcut the shortcut.
    * @return the bytes.
    * @throws IOException on failure.
    */
   private static byte[] write (final Shortcut shortcut) throws IOException {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      shortcut.writeTo(bytes);
      return bytes.toByteArray();
   }

   /**
    * Read shortcut from bytes.
    * @param bytes the bytes.
    * @return the shortcut.
    * @throws IOException on failure.
    */
   private static Shortcut read (final byte[] bytes) throws IOException {
      final Shortcut shortcut = create();
      shortcut.readFrom(new ByteArrayInputStream(bytes));
      return shortcut;
   }

   /**
    * Dump shortcut.
    * @param shortcut the shortcut.
    * @return the dump.
    */
   private static String dump (final Shortcut shortcut) {
      final StringWriter text = new StringWriter();
      ((WindowsShortcut)shortcut).dump(new PrintWriter(text));
      return text.toString();
   }

   /**
    * Dump the shell item list of a shortcut.
    * @param shortcut the shortcut.
    * @return the shell item part of the dump.
    */
   private static String shellItems (final Shortcut shortcut) {
      final String dump = dump(shortcut);
      // Relies on the dump printing the shell item list before the location info.
      return dump.substring(dump.indexOf("shell item list:"), dump.indexOf("location info:"));
   }

   /**
    * Read the sample shortcut that Windows made.
    * @return its bytes.
    */
   private static byte[] sample () {
      // The resource is loaded from the package of this class.
      try (InputStream in = WindowsShortcutTest.class.getResourceAsStream("shortcut-to-a-file.lnk")) {
         return in.readAllBytes();
      } catch (final IOException ex) {
         // Unchecked, so tests that do not declare IOException can use this helper.
         throw new IllegalStateException(ex);
      }
   }

   /**
    * Build a Unicode shortcut to a path on the share \\server\share with the package's own classes.
    * @param deviceName the device name, or {@code null} for none.
    * @param suffix the path on the share.
    * @return the written shortcut.
    * @throws IOException on failure.
    */
   private static byte[] networkShortcut (final String deviceName, final String suffix) throws IOException {
      final LnkFile file = new LnkFile();
      // Without these flags the link info would not be written, nor the strings in Unicode.
      file.getHeader().setLinkFlags(LnkFileHeader.LINK_FLAG_HAS_LINK_INFO | LnkFileHeader.LINK_FLAG_IS_UNICODE);
      final LnkNetworkVolumeTable volume = file.getLinkInfo().getNetworkVolumeInfo();
      volume.setShareName("\\\\server\\share");
      if (deviceName != null) {
         // The device name is only used when this flag is set.
         volume.setFlags(LnkNetworkVolumeTable.VALID_DEVICE);
         volume.setDeviceName(deviceName);
      }
      file.getLinkInfo().setCommonPathSuffix(suffix);
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      file.writeTo(new LittleEndianOutputStream(bytes));
      return bytes.toByteArray();
   }
}
