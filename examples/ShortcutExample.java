import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brirodor.install.shortcut.Shortcut;
import net.brirodor.install.shortcut.ShortcutFactory;
import net.brirodor.install.shortcut.windows.WindowsShortcut;

/**
 * Example: creates a Windows shortcut to a target (a file, a folder or a URL), writes it, reads it
 * back and dumps it; with only a shortcut file, reads that file and dumps it.
 * Run after the build: {@code java -cp target/classes examples/ShortcutExample.java FILE.lnk [TARGET [DESCRIPTION]]}
 */
public final class ShortcutExample {

   //--------------------------------------------------------------------------
   /**
    * Start as command-line application.
    * @param args the shortcut file, then optionally the target and the description.
    * @exception java.io.IOException if the shortcut cannot be written or read.
    */
   public static void main (final String[] args) throws IOException {
      if (args.length < 1) {
         System.err.println("usage: ShortcutExample FILE.lnk [TARGET [DESCRIPTION]]");
         System.exit(2);
      }
      final ShortcutFactory factory = new ShortcutFactory();
      if (args.length > 1) {
         final Shortcut shortcut = factory.createShortcut(ShortcutFactory.TYPE_WINDOWS);
         // a relative target is resolved against the current directory
         shortcut.setTarget(args[1], System.getProperty("user.dir"));
         if (args.length > 2) {
            shortcut.setDescription(args[2]);
         }
         try (OutputStream out = new FileOutputStream(args[0])) {
            shortcut.writeTo(out);
         }
         System.out.println("wrote " + args[0]);
      }
      final Shortcut shortcut = factory.createShortcut(ShortcutFactory.TYPE_WINDOWS);
      try (InputStream in = new FileInputStream(args[0])) {
         shortcut.readFrom(in);
      }
      ((WindowsShortcut)shortcut).dump(System.out);
   }
}
