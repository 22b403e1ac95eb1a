package net.brirodor.install.shortcut.windows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.Logger;

/**
 * Builder for ID list.
 */
final class IdListBuilder {

   /**
    * Logger.
    */
   private static final Logger log = Logger.getLogger(WindowsShortcut.class);

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private IdListBuilder () {
      super();
   }

   //--------------------------------------------------------------------------
   /**
    * Parse sub-item.
    * @param itemBytes encoded sub-item, must not be {@code null}.
    * @return the parsed sub-item, or {@code null} if item type is not recognized.
    * @exception java.io.IOException if there are issues reading from the array.
    */
   public static ShellItem parseItem (final byte[] itemBytes) throws IOException {
      final ByteArrayInputStream byteStream = new ByteArrayInputStream(itemBytes);
      final LittleEndianInputStream stream = new LittleEndianInputStream(byteStream);
      // The first byte selects the item type. The rest of the stream goes to that type's reader.
      final byte itemType = stream.readByte();
      ShellItem result = null;
      switch (itemType) {
      case RootFolderItem.ROOT_TYPE:
         result = RootFolderItem.read(stream);
         break;
      case DriveItem.DRIVE_TYPE:
         result = DriveItem.read(stream);
         break;
      case ShellFileItem.directoryType:
      case ShellFileItem.fileType:
         result = ShellFileItem.read(itemType, stream);
         break;
      case LnkUrlLocation.URL_TYPE:
         result = LnkUrlLocation.readFrom(stream);
         break;
      // Unrecognized types yield null instead of an exception, so callers must handle a null item.
      default:
         break;
      }
      return result;
   }

   //--------------------------------------------------------------------------
   /**
    * Create sub-items for given URL.
    * @param url the URL to create sub-items for, may be {@code null}.
    * @return a sub-item array representing the URL, may be {@code null} if URL is {@code null}.
    */
   public static ShellItem[] fromUrl (final URL url) {
      final List<ShellItem> list = new ArrayList<ShellItem>();
      if (url != null) {
         // A URL becomes two items: the network-places root, then one item holding the full URL
         // text.
         list.add(new RootFolderItem(
            RootFolderItem.ALT_ROOT_SORT_INDEX,
            ClsidMap.networkClsid
         ));
         list.add(new LnkUrlLocation(url.toExternalForm()));
      }
      final int size = list.size();
      // An empty list gives null rather than an empty array.
      return (size == 0 ? null : list.toArray(new ShellItem[size]));
   }

   //--------------------------------------------------------------------------
   /**
    * Create sub-items for given file.
    * @param file the file to create sub-items for, may be {@code null}.
    * @return a sub-item array representing the file, may be {@code null} if {@code file} is {@code null}.
    */
   public static ShellItem[] fromFile (final File file) {
      final List<ShellItem> list = new ArrayList<ShellItem>();
      if (file != null) {
         // The absolute file is kept as a fallback if canonical resolution fails.
         File item = file.getAbsoluteFile();
         try {
            item = file.getCanonicalFile();
         } catch (final IOException ex) {
            // this is sub-optimal, but can be recovered
            log.warn("cannot resolve canonical file information: " + ex, ex);
         }
         File firstParent = null;
         // Walks up to the filesystem root, inserting each level at the front so the list runs
         // from the outermost directory down to the target. The parentless root becomes the drive
         // item instead. Example: C:\a\b.txt gives [My Computer root, drive "C:\", "a", "b.txt"].
         while (item != null) {
            final File parent = item.getParentFile();
            if (parent == null) {
               firstParent = item;
            } else {
               list.add(0, ShellFileItem.fromFile(item));
            }
            item = parent;
         }
         if (firstParent != null) {
            list.add(0, new DriveItem(firstParent.getAbsolutePath()));
            // Inserted after the drive so that it ends up first.
            list.add(0, new RootFolderItem(
               RootFolderItem.MY_COMPUTER_SORT_INDEX,
               ClsidMap.computerClsid
            ));
         }
      }
      final int size = list.size();
      return (size == 0 ? null : list.toArray(new ShellItem[size]));
   }

}
