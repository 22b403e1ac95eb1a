/*
 * Wraps one LnkFile, the in-memory content of a Windows shortcut, and exposes it through the
 * Shortcut interface. Most getters and setters pass straight through to that LnkFile or its
 * header. getTarget rebuilds a target string from whichever of link info, ID list or relative path
 * the header flags mark. setTarget does the reverse: it turns a URL or file path into shell items
 * through IdListBuilder and, for file targets under a My Computer root, also fills link info,
 * header attributes, times and a relative path. readFrom and writeTo wrap the streams for
 * little-endian access and check header validity after reading and before writing; equality,
 * hashing and copying all work on the LnkFile content.
 */
package net.brirodor.install.shortcut.windows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import net.brirodor.install.shortcut.Shortcut;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.FileTool;
import net.brirodor.util.FlagTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;
import net.brirodor.util.ReplacementException;
import net.brirodor.util.ReplacementMapper;

/**
 * Windows shortcut representation.
 */
public final class WindowsShortcut implements Shortcut {

   /** MIME type for Windows shortcuts. */
   public static final String MIME_TYPE = "application/x-ms-shortcut";

   /** File extension for Windows shortcuts (without dot). */
   public static final String FILE_EXTENSION = "lnk";

   /**
    * Logger.
    */
   private static final Logger logger = Logger.getLogger(WindowsShortcut.class);

   /** LNK file contents. */
   private final LnkFile linkData = new LnkFile();

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    */
   public WindowsShortcut () {
      // The linkData field initializer has already created an empty LnkFile, so a new shortcut
      // starts from that LnkFile's defaults.
      super();
   }

   //--------------------------------------------------------------------------
   /**
    * Constructor. Creates duplicate.
    * @param other the WindowsShortcut to copy data from, must not be {@code null}.
    */
   public WindowsShortcut (final WindowsShortcut other) {
      super();
      // Copies the other shortcut's LnkFile content into this instance's own LnkFile, so linkData
      // is never replaced; a null argument fails with a NullPointerException on other.linkData.
      this.copyFrom(other);
   }

   //--------------------------------------------------------------------------
   // Object Methods
   //--------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see net.brirodor.util.Duplicatable#duplicate()
    */
   @Override
   public WindowsShortcut duplicate () {
      // The copy is made through the copy constructor, and both the original and the copy are
      // handed to DuplicateTool.checkDuplicated, whose result is returned.
      return DuplicateTool.checkDuplicated(
         this,
         new WindowsShortcut(this));
   }

   //--------------------------------------------------------------------------
   // Assignable Implementation
   //--------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see net.brirodor.util.Assignable#assign(java.lang.Object)
    */
   @Override
   public final void assign (final Shortcut other) {
      // Requires the exact same runtime class; because WindowsShortcut is final, only another
      // WindowsShortcut passes, and a null argument throws a NullPointerException here.
      if (this.getClass() != other.getClass()) {
         throw new ClassCastException("cannot assign " + other.getClass() + " to " + this.getClass());
      }
      // Assigning a shortcut to itself does nothing instead of copying its LnkFile onto itself.
      if (other != this) {
         this.doAssign(other);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Implementation of assignment.
    * @param other the other Object to assign.
    */
   protected void doAssign (final Object other) {
      // The cast cannot fail when reached through assign, which has already checked the class.
      this.copyFrom((WindowsShortcut)other);
   }

   //--------------------------------------------------------------------------
   // Shortcut Implementation
   //--------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#isValid()
    */
   @Override
   public final boolean isValid () {
      // Validity is taken only from the header, and readFrom and writeTo both depend on this
      // check.
      return this.linkData.getHeader().isValid();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getTarget()
    */
   @Override
   public final String getTarget () {

      final StringBuilder result = new StringBuilder();
      int linkFlags = this.linkData.getHeader().getLinkFlags();

      // Link info takes priority over the ID list, and the ID list over the relative path; when
      // none of these three flags is set, the result is an empty string.
      if (FlagTool.isSet(linkFlags, LnkFileHeader.LINK_FLAG_HAS_LINK_INFO)) { // has link info

         final LnkLocationInfo linkInfo = this.linkData.getLinkInfo();

         final String localBasePath = linkInfo.getLocalBasePath();
         final String networkBasePath = linkInfo.getNetworkVolumeInfo().getShareName();
         final String deviceName = linkInfo.getNetworkVolumeInfo().getDeviceName();

         // device names like "J:" are used as base with a trailing backslash,
         // otherwise the network path is used
         final String networkBase = (deviceName != null && deviceName.endsWith(":") ? deviceName + "\\" : networkBasePath);

         // A local base path wins over the network base. Example: no local path, device "J:" and
         // suffix "docs\a.txt" give "J:\docs\a.txt", while local path "C:\dir" and suffix "f.txt"
         // give "C:\dir\f.txt".
         final String basePath = (localBasePath != null ? localBasePath : networkBase);
         final String commonPathSuffix = linkInfo.getCommonPathSuffix();

         final boolean hasBase = (basePath != null && basePath.length() > 0);
         final boolean hasSuffix = (commonPathSuffix != null && commonPathSuffix.length() > 0);

         if (hasBase) {
            result.append(basePath);
            // A backslash is inserted only between a non-empty base and a non-empty suffix, and
            // only if the base does not already end with one, so "J:\" never becomes "J:\\".
            if (hasSuffix && !basePath.endsWith("\\")) {
               result.append("\\");
            }
         }
         if (hasSuffix) {
            result.append(commonPathSuffix);
         }

      } else if (FlagTool.isSet(linkFlags, LnkFileHeader.LINK_FLAG_HAS_ITEM_ID_LIST)) { // has ID list

         result.append(this.linkData.getPath());

      } else if (FlagTool.isSet(linkFlags, LnkFileHeader.LINK_FLAG_HAS_RELATIVE_PATH)) { // has relative path

         result.append(this.linkData.getRelativePath());

      }

      return result.toString();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setTarget(java.lang.String)
    */
   @Override
   public final void setTarget (final String target) {
      // A null working directory makes relative paths resolve against the process's current
      // directory, through new File("").
      this.setTarget(target, null);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setTarget(java.lang.String, java.lang.String)
    */
   @Override
   public final void setTarget (final String target, final String workingDirectory) {

      // A null or empty target leaves the shortcut completely unchanged.
      if (target == null || target.length() == 0) {
         return;
      }

      // If the target rebuilt from the current data equals the new one, the method returns early,
      // so a different working directory is not applied either.
      final String oldTarget = this.getTarget();
      if (EqualTool.equals(oldTarget, target)) {
         return;
      }

      final LnkFileHeader fileHeader = this.linkData.getHeader();

      // we always show the shortcut in normal (not min/max) size
      fileHeader.setValid(true);
      // The header is marked valid here, which is what lets writeTo accept a shortcut built from
      // scratch.
      fileHeader.setShowCommand(LnkFileHeader.SHOW_NORMAL);

      int linkFlags = fileHeader.getLinkFlags();
      linkFlags |= LnkFileHeader.LINK_FLAG_IS_UNICODE; // unicode
      // The link-info flag is cleared first and set again only in the My Computer branch, so a URL
      // target never keeps stale link info flagged.
      linkFlags = FlagTool.clear(linkFlags, LnkFileHeader.LINK_FLAG_HAS_LINK_INFO); // has link info

      boolean isUrl = false;
      ShellItem[] shellItems = null;

      try { // try to interpret name as URL
         shellItems = IdListBuilder.fromUrl(new URL(target));
         isUrl = true;
      } catch (final MalformedURLException ex) {
         // is not a URL
      }

      File file = null;

      if (!isUrl) { // interpret as file system path

         String path = target;
         // Only paths containing "%" go through substitution: %NAME% references take environment
         // values and missing ones become empty. If substitution throws, the path keeps its
         // original text.
         if (path.contains("%")) {
            final ReplacementMapper mapper = new ReplacementMapper();
            mapper.setVariableReferenceStrings("%", "%");
            mapper.setBackWithEnvironmentVariables(true);
            mapper.setReplaceMissingVariablesWithEmpty(true);
            try {
               path = mapper.fill(path);
            } catch (final ReplacementException ex) {
               logger.warn("cannot fill in environment variables: " + ex, ex);
            }
         }

         file = new File(path);

         // A relative path is joined to the working directory and canonicalized. If
         // canonicalization fails, the joined but non-canonical file is used.
         if (!file.isAbsolute()) {
            File basePath = new File(workingDirectory != null ? workingDirectory : "").getAbsoluteFile();
            file = new File(basePath, path);
            try {
               file = file.getCanonicalFile();
            } catch (final IOException ex) {
               logger.warn("cannot resolve relative directory information: " + ex, ex);
            }
         }

         // The path yields a root folder item, a drive item and one item per path element below
         // the drive, in that order.
         shellItems = IdListBuilder.fromFile(file);

      }

      this.linkData.setShellItems(shellItems);
      this.linkData.clearExtraData();

      // Only the first shell item decides whether the file-system details below are filled in; a
      // URL target starts with a root item carrying the network CLSID.
      final ShellItem firstItem = (shellItems != null && shellItems.length > 0 ? shellItems[0] : null);
      final RootFolderItem rootFolderItem = (firstItem instanceof RootFolderItem ? (RootFolderItem)firstItem : null);

      final boolean isMyComputer = (rootFolderItem != null && rootFolderItem.isMyComputer());
      if (isMyComputer) {

         final LnkLocationInfo linkInfo = this.linkData.getLinkInfo();
         final LocalVolumeTable volumeInfo = linkInfo.getLocalVolumeInfo();

         linkInfo.setLocalBasePath(file.getPath());

         final boolean fileExists = (file.exists());
         final boolean isDirectory = (fileExists && file.isDirectory());
         linkFlags |= LnkFileHeader.LINK_FLAG_HAS_LINK_INFO; // has link info

         // A missing file gets the current time and an existing file its last-modified time; the
         // same value is stored as creation, access and write time.
         final long creationTime = LnkFileHeader.toWindowsTime(!fileExists ? (new Date()).getTime() : file.lastModified());
         // Directories and missing files record a size of 0.
         final long fileSize = (fileExists && !isDirectory ? file.length() : 0);
         int fileAttribs = 0;

         if (fileExists && !file.canWrite()) {
            fileAttribs |= LnkFileHeader.ATTR_READ_ONLY; // read-only
         }
         if (isDirectory) {
            fileAttribs |= LnkFileHeader.ATTR_DIRECTORY; // directory
         }
         // ATTR_NORMAL is used only when neither read-only nor directory applies.
         if (fileAttribs == 0) {
            fileAttribs |= LnkFileHeader.ATTR_NORMAL; // normal
         }

         fileHeader.setFileAttributes(fileAttribs);
         fileHeader.setCreationTime(creationTime);
         fileHeader.setAccessTime(creationTime);
         fileHeader.setWriteTime(creationTime);
         fileHeader.setFileSize((int)fileSize);

         final File parentFile = file.getParentFile();
         // A relative path is stored only when a working directory is given. Example: working
         // directory "C:\app" and file "C:\app\run.exe" give ".\run.exe", and other locations go
         // through FileTool.makeRelative.
         if (workingDirectory != null && parentFile != null) {
            final File baseDir = new File(workingDirectory).getAbsoluteFile();
            if (parentFile.equals(baseDir)) {
               this.linkData.setRelativePath(".\\" + file.getName());
            } else {
               final String newTarget = FileTool.makeRelative(file.getAbsolutePath(), baseDir, true);
               this.linkData.setRelativePath(newTarget);
            }
         }

         // The local volume flag is added to, not replacing, the existing location flags.
         linkInfo.setFlags(linkInfo.getFlags() | LnkLocationInfo.LOCAL_VOLUME_FLAG);

         // fixed volume information
         volumeInfo.setType(LocalVolumeTable.TYPE_FIXED);
         volumeInfo.setSerialNumber(0xb1afb1af);
         volumeInfo.setLabel("");

      }

      // The ID-list flag follows whether shell items exist. The accumulated flags are stored in
      // the header only here, so every bit change above reaches the header in this one write.
      linkFlags = FlagTool.set(linkFlags, LnkFileHeader.LINK_FLAG_HAS_ITEM_ID_LIST, (shellItems != null)); // has ID list
      fileHeader.setLinkFlags(linkFlags);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getWorkingDirectory()
    */
   @Override
   public final String getWorkingDirectory () {
      return this.linkData.getWorkingDir();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setWorkingDirectory(java.lang.String)
    */
   @Override
   public final void setWorkingDirectory (final String workingDirectory) {
      this.linkData.setWorkingDir(workingDirectory);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getCommandLine()
    */
   @Override
   public final String getCommandLine () {
      return this.linkData.getCommandLine();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setCommandLine(java.lang.String)
    */
   @Override
   public final void setCommandLine (final String commandLine) {
      this.linkData.setCommandLine(commandLine);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getIconFileName()
    */
   @Override
   public final String getIconFileName () {
      return this.linkData.getIconFileName();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setIconFileName(java.lang.String)
    */
   @Override
   public final void setIconFileName (final String fileName) {
      this.linkData.setIconFileName(fileName);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getIconIndex()
    */
   @Override
   public final int getIconIndex () {
      return this.linkData.getHeader().getIconNumber();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setIconIndex(int)
    */
   @Override
   public final void setIconIndex (final int index) {
      this.linkData.getHeader().setIconNumber(index);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#getDescription()
    */
   @Override
   public final String getDescription () {
      return this.linkData.getDescription();
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#setDescription(java.lang.String)
    */
   @Override
   public final void setDescription (final String description) {
      this.linkData.setDescription(description);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#readFrom(java.io.InputStream)
    */
   @Override
   public void readFrom (final InputStream stream) throws IOException {
      // The read content replaces linkData before the validity check, so after this exception the
      // object still holds the invalid data that was read.
      this.linkData.readFrom(new LittleEndianInputStream(stream));
      if (!this.isValid()) {
         throw new IOException("read data is not valid");
      }
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see net.brirodor.install.shortcut.Shortcut#writeTo(java.io.OutputStream)
    */
   @Override
   public void writeTo (final OutputStream stream) throws IOException {
      // Writing is refused unless the header is valid, for example after setTarget with a new
      // non-empty target or after a successful readFrom.
      if (!this.isValid()) {
         throw new IOException("refuse to write: current data is not valid");
      }
      this.linkData.writeTo(new LittleEndianOutputStream(stream));
   }

   //--------------------------------------------------------------------------
   // Methods
   //--------------------------------------------------------------------------

   /**
    * Dump content in human-readable way to stream.
    * @param out the stream to dump to.
    */
   public void dump (final PrintStream out) {
      // The writer uses the platform default charset and is flushed but not closed, so the
      // caller's stream stays open.
      final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
      this.dump(writer);
      writer.flush();
   }

   //--------------------------------------------------------------------------
   /**
    * Dump content in human-readable way to writer.
    * @param out the writer to dump to.
    */
   public void dump (final PrintWriter out) {
      // The derived target is printed first, followed by the LnkFile's own dump.
      out.println("shortcut target:      " + ShortcutStrings.quote(this.getTarget()));
      this.linkData.dump(out);
   }

   //--------------------------------------------------------------------------
   // Object Implementation
   //--------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public final boolean equals (final Object other) {
      if (other == this) { // shortcut
         return true;
      }
      // Exact class comparison keeps equals symmetric; subclasses cannot exist anyway because the
      // class is final.
      if (other == null || this.getClass() != other.getClass()) { // shortcut
         return false;
      }
      return this.isEqual(other);
   }

   //--------------------------------------------------------------------------
   /**
    * Equality method that test with equality by contents. It is executed after
    * several condition tests, e.g. for non-{@code null}, non-identity and identical
    * classes, so it is safe to cast the passed argument.
    * @param other the Object to compare to, not {@code null}.
    * @return true, if data equals.
    */
   protected boolean isEqual (final Object other) {
      final WindowsShortcut otherShortcut = (WindowsShortcut)other;
      // Two shortcuts are equal exactly when their LnkFile contents compare equal through
      // EqualTool.
      return EqualTool.equals(
         this.linkData, otherShortcut.linkData);
   }

   //--------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public final int hashCode () {
      // Combines the class hash with a content hash built from linkData, matching equals, which
      // also relies on the class and linkData.
      return HashTool.combine(this.getClass().hashCode(), this.computeHashCode());
   }

   //--------------------------------------------------------------------------
   /**
    * Generate a hash value based on content.
    * @return the computed hash value.
    */
   protected int computeHashCode () {
      return HashTool.combine(new int[] {
         HashTool.compute(this.linkData)});
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Copy content from other shortcut, which must not be {@code null}.
    * @param other the shortcut to copy from.
    */
   private void copyFrom (final WindowsShortcut other) {
      // Content is assigned into the existing LnkFile, so the final linkData field keeps its
      // identity.
      this.linkData.assign(other.linkData);
   }
}
