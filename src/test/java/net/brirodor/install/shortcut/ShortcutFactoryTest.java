package net.brirodor.install.shortcut;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.brirodor.install.shortcut.windows.WindowsShortcut;

/**
 * Tests creating shortcuts by type.
 */
public class ShortcutFactoryTest {

   /**
    * "Windows" gives a Windows shortcut.
    */
   @Test
   public void windowsTypeGivesWindowsShortcut () {
      assertTrue(new ShortcutFactory().createShortcut(ShortcutFactory.TYPE_WINDOWS) instanceof WindowsShortcut);
   }

   /**
    * Another type is refused.
    */
   @Test(expected = IllegalArgumentException.class)
   public void unknownTypeIsRefused () {
      // Any type name other than the Windows constant must throw; "Mac" stands for an unsupported
      // name.
      new ShortcutFactory().createShortcut("Mac");
   }
}
