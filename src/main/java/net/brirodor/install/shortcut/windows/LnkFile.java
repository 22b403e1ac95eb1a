package net.brirodor.install.shortcut.windows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import net.brirodor.util.Assignable;
import net.brirodor.util.Binary;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.FlagTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;
import net.brirodor.util.StreamTool;
import net.brirodor.util.StringTool;

/**
 * A Windows shell link (.lnk) file with its header, shell item id list,
 * location info, strings and extra data blocks.
 */
final class LnkFile implements Assignable<LnkFile>, Duplicatable<LnkFile> {

    /** the logger */
    private static final Logger LOG = Logger.getLogger(WindowsShortcut.class);

    //
    // instances
    //

    /** the link file header */
    private final LnkFileHeader header = new LnkFileHeader();
    /** the id list of shell items */
    private final ArrayList<Binary> shellItems = new ArrayList<Binary>();
    /** the link location info */
    private final LnkLocationInfo linkInfo = new LnkLocationInfo();
    /** the description string */
    private String description;
    /** the relative path string */
    private String relativePath;
    /** the working directory string */
    private String workingDir;
    /** the command line arguments string */
    private String commandLine;
    /** the name of the file containing the icon */
    private String iconFileName;
    /** the list of extra data blocks */
    private final ArrayList<Binary> extraData = new ArrayList<Binary>();


    //
    // constructor
    //

    /**
     * Default Constructor
     */
    public LnkFile() {
    }

    /**
     * Copy Constructor
     *
     * @param oOther the item to copy
     */
    public LnkFile(final LnkFile oOther) {
        copyFields(oOther);
    }

    /**
     * Creates a duplicate of the object.
     *
     * @return the duplicate object (not {@code null})
     */
    @Override
    public LnkFile duplicate() {
        return DuplicateTool.checkDuplicated(this, new LnkFile(this));
    }

    /**
     * Assigns the field values of another instance to this one.
     *
     * @param oFrom the item to copy
     *
     * @throws ClassCastException if the classes of both instances differ
     */
    @Override
    public final void assign(final LnkFile oFrom) {
        // The classes must match exactly; being assignable to LnkFile is not enough.
        if (getClass() != oFrom.getClass()) {
            throw new ClassCastException("cannot assign " + oFrom.getClass() +
                                         " to " + getClass());
        }
        // Skipping self-assignment matters: copyFields clears this instance's lists before copying
        // from the source, so assigning an instance to itself would empty them.
        if (oFrom != this) {
            assignFrom(oFrom);
        }
    }

    /**
     * Called by {@link #assign} to actually assign the field values.
     *
     * @param oFrom the item to copy
     *
     * @see #assign
     */
    @SuppressWarnings({"CastToConcreteClass", "ObjectEquality"})
    protected void assignFrom(final Object oFrom) {
        copyFields((LnkFile)oFrom);
    }


    //
    // public methods
    //

    /**
     * Retrieves the header of the link file.
     *
     * @return the header
     */
    public final LnkFileHeader getHeader() {
        return header;
    }

    /**
     * Retrieves the link location info.
     *
     * @return the location info
     */
    public final LnkLocationInfo getLinkInfo() {
        return linkInfo;
    }

    /**
     * Retrieves the file description.
     *
     * @return the description (maybe {@code null})
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets the file description.
     *
     * @param description
     *      the description ({@code null} for none)
     */
    public final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Retrieves the file relative path.
     *
     * @return the relative path (maybe {@code null})
     */
    public final String getRelativePath() {
        return relativePath;
    }

    /**
     * Sets the file relative path.
     *
     * @param relativePath
     *      the relative path ({@code null} for none)
     */
    public final void setRelativePath(final String relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * Retrieves the working directory
     *
     * @return the working directory (maybe {@code null})
     */
    public final String getWorkingDir() {
        return workingDir;
    }

    /**
     * Sets the working directory
     *
     * @param workingDir
     *      the working directory ({@code null} for none)
     */
    public final void setWorkingDir(final String workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Retrieves the command line.
     *
     * @return the command line (maybe {@code null})
     */
    public final String getCommandLine() {
        return commandLine;
    }

    /**
     * Sets the command line.
     *
     * @param commandLine
     *      the command line ({@code null} for none)
     */
    public final void setCommandLine(final String commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Retrieves the icon file name.
     *
     * @return the icon file name (maybe {@code null})
     */
    public final String getIconFileName() {
        return iconFileName;
    }

    /**
     * Sets the icon file name.
     *
     * @param iconFileName
     *      the icon file name ({@code null} for none)
     */
    public final void setIconFileName(final String iconFileName) {
        this.iconFileName = iconFileName;
    }

    /**
     * Retrieves the path to the file, built from the shell item id list.
     *
     * @return the path (maybe {@code null})
     */
    public final String getPath() {

        // assume that we have no path by default
        String path = null;
        if (shellItems.size() > 0) {
            final StringBuilder ioPathBuilder = new StringBuilder();

            boolean needsSeparator = false;
            // iFolder holds the shell item type expected next and starts at the root folder type.
            // The value -1, set after a drive, accepts any type.
            int iFolder = RootFolderItem.ROOT_TYPE;
            ShellFileItem oFileItem;
            for (Binary oBinary : shellItems) {
                try {
                    final ShellItem oShellItem =
                        IdListBuilder.parseItem(oBinary.getBytes());
                    if (oShellItem != null) {
                        final int iMsType = oShellItem.getType() & 0xFF;
                        // An item whose type is not the expected one ends the path.
                        if ((iFolder < 0) || (iMsType == iFolder)) {
                            switch (iFolder) {
                                case RootFolderItem.ROOT_TYPE:
                                    // should be root
                                    RootFolderItem oRootFolder =
                                        (RootFolderItem)oShellItem;
                                    // A computer root expects a drive next and a network root
                                    // expects a URL item. Any other root contributes only its GUID
                                    // name and ends the path.
                                    if (ClsidMap.computerClsid.
                                        equals(oRootFolder.getGuid())) {
                                        // it's a drive
                                        iFolder = DriveItem.DRIVE_TYPE;
                                        continue;
                                    } else if (ClsidMap.networkClsid.
                                        equals(oRootFolder.getGuid())) {
                                        // it's an url
                                        iFolder = LnkUrlLocation.URL_TYPE;
                                        continue;
                                    } else {
                                        // in any other case
                                        ioPathBuilder.append(oRootFolder.getGuidName());
                                    }
                                    break;
                                default:
                                    if (oShellItem instanceof ShellFileItem) {
                                        oFileItem =
                                            (ShellFileItem)oShellItem;
                                        // No separator goes between the drive name and the first
                                        // file item, only between consecutive file items.
                                        if (needsSeparator) {
                                            ioPathBuilder.append("\\");
                                        }
                                        ioPathBuilder.append(oFileItem.getLongName());
                                        needsSeparator = true;
                                        continue;
                                    } else if (oShellItem instanceof DriveItem)  {
                                        final DriveItem driveItem = (DriveItem)oShellItem;
                                        ioPathBuilder.append(driveItem.getDriveName());
                                        // After a drive, items of any type are accepted.
                                        iFolder = -1;
                                        continue;
                                    } else if (oShellItem instanceof LnkUrlLocation) {
                                        // it's a link to an web url
                                        final LnkUrlLocation urlLocation =
                                            (LnkUrlLocation)oShellItem;
                                        // A URL item completes the path, and the loop stops after
                                        // it.
                                        ioPathBuilder.append(urlLocation.getUrl());
                                    } else {
                                        // Items of other classes are skipped without ending the
                                        // path.
                                        continue;
                                    }
                            }
                        }
                    }
                } catch (IOException e) {
                    // An item that cannot be parsed ends the path, and whatever was built so far
                    // is still returned.
                    LOG.warn("invalid shell item: " + e, e);
                }
                // any item that does not extend the path ends it
                break;
            }
            // The path stays null when there are no items or none of them contributed text.
            if (ioPathBuilder.length() > 0) {
                path = ioPathBuilder.toString();
            }
        }
        return path;
    }

    /**
     * Sets the shell items from an array of them.
     *
     * @param oShellItems
     *      the shell items (may be {@code null})
     */
    public void setShellItems(final ShellItem[] oShellItems) {
        // The list is cleared first, so a null array leaves no items. Null entries are skipped.
        shellItems.clear();
        if (oShellItems != null) {
            try {
                for (ShellItem oItem : oShellItems) {
                    if (oItem != null) {
                        shellItems.add(new Binary(oItem.toBytes()));
                    }
                }
            } catch (IOException e) {
                // On a failure, the items converted before it stay in the list and the rest are
                // dropped.
                LOG.warn("could not write instance to byte array: " + e, e);
            }
        }
    }

    /**
     * Clears the extra data blocks.
     */
    public void clearExtraData() {
        extraData.clear();
    }

    /**
     * Reads the file from an input stream.
     *
     * @param oIn the input stream to use
     *
     * @throws IOException  if an I/O error occurred
     */
    public void readFrom(final LittleEndianInputStream oIn) throws IOException {

        // first, read the header
        header.readFrom(oIn);

        // only continue for valid headers
        if (header.isValid()) {

            // This is reached only for a valid header; otherwise every other field keeps the value
            // it had before the call.
            final boolean isDebug = LOG.isDebugEnabled();
            if (isDebug) {
                header.logHeader();
            }

            // Each optional section is present only if its flag is set. They must be read in this
            // fixed order because the stream has no markers between them.
            final int f = header.getLinkFlags();

            // read the shell item list
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_ITEM_ID_LIST)) {
                readShellItems(oIn);
            } else {
                // Cleared here so an earlier read leaves no items behind.
                shellItems.clear();
            }

            // remember this since it gets used multiple times
            final boolean isUnicode = FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_IS_UNICODE);

            // read the link location thing list
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_LINK_INFO)) {
                if (isDebug) {LOG.debug("location info:"); }
                linkInfo.read(oIn, isUnicode);
            }

            // read the description
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_NAME)) {
                if (isDebug) {LOG.debug("reading description:"); }
                description = ShortcutStrings.readString(oIn, isUnicode);
            } else {
                description = null;
            }

            // read the relative path
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_RELATIVE_PATH)) {
                if (isDebug) {LOG.debug("reading relative path:"); }
                relativePath = ShortcutStrings.readString(oIn, isUnicode);
            } else {
                relativePath = null;
            }

            // read the working directory
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_WORKING_DIR)) {
                if (isDebug) {LOG.debug("reading work dir:"); }
                workingDir = ShortcutStrings.readString(oIn, isUnicode);
            } else {
                workingDir = null;
            }

            // read the command line arguments
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_ARGUMENTS)) {
                if (isDebug) {LOG.debug("reading cmd line:"); }
                commandLine = ShortcutStrings.readString(oIn, isUnicode);
            } else {
                commandLine = null;
            }

            // read the icon file name
            if (FlagTool.isSet(f, LnkFileHeader.LINK_FLAG_HAS_ICON_LOCATION)) {
                if (isDebug) {LOG.debug("reading icon file name:"); }
                iconFileName = ShortcutStrings.readString(oIn, isUnicode);
            } else {
                iconFileName = null;
            }

            // finally, read the extra data items
            extraData.clear();
            boolean bLastBlock = false;
            while (!bLastBlock) {
                final int iDataSize = oIn.readLEInt();
                // The block size counts its own 4-byte field. Negative values and values above
                // 0xFFFFFF are rejected before anything is allocated.
                if ((iDataSize < 0) || (iDataSize > 0xFFFFFF)) {
                    throw new IOException("insanely large extra data at end: 0x" +
                                          Integer.toHexString(iDataSize));
                }
                if (isDebug) {
                    LOG.debug("extra data size:  0x" +
                              Integer.toHexString(iDataSize)); }
                // A size of 0 is the terminating block that writeTo emits. Sizes 1 to 4 carry no
                // data and are also taken as the end.
                if (iDataSize <= 4) {
                    bLastBlock = true;
                } else {
                    // read the item for real
                    final byte[] aData = new byte[iDataSize-4];
                    StreamTool.readFully(oIn, aData);
                    final Binary oDataItem = new Binary(aData);
                    extraData.add(oDataItem);
                    if (isDebug) {
                        LOG.debug("extra data block: 0x" + oDataItem.getBytesHex());
                        LOG.debug("                  [[" + new String(oDataItem.getBytes(), "US-ASCII") + "]]");
                    }
                }
            }
        }
    }

    /**
     * Writes the file to an output stream.
     *
     * @param oOut the output stream to use
     *
     * @throws IOException  if an I/O error occurred
     */
    public void writeTo(final LittleEndianOutputStream oOut)
        throws IOException {

        // first, update our flags
        updateFlags();

        // then write the header
        header.writeTo(oOut);

        // The list is written only when it is not empty, matching the flag updateFlags has just
        // set.
        if (shellItems.size() > 0) {
            writeShellItems(oOut);
        }

        // The Unicode flag selects the encoding for the link info and for every string.
        final boolean isUnicode = FlagTool.isSet(header.getLinkFlags(), LnkFileHeader.LINK_FLAG_IS_UNICODE);

        final boolean isDebug = LOG.isDebugEnabled();
        // HAS_LINK_INFO is not derived by updateFlags, so linkInfo is written only if the header
        // already carries that flag.
        if (FlagTool.isSet(header.getLinkFlags(), LnkFileHeader.LINK_FLAG_HAS_LINK_INFO)) {
            if (isDebug) {LOG.debug("writing location info:"); }
            linkInfo.write(oOut, isUnicode);
        }

        // write the strings
        if (description != null) {
            // The strings must follow in the order readFrom reads them: description, relative
            // path, working directory, arguments, then icon file.
            if (isDebug) {LOG.debug("writing description:"); }
            oOut.write(ShortcutStrings.writeString(description, isUnicode));
        }
        if (relativePath != null) {
            if (isDebug) {LOG.debug("writing relative path:"); }
            oOut.write(ShortcutStrings.writeString(relativePath, isUnicode));
        }
        if (workingDir != null) {
            if (isDebug) {LOG.debug("writing working directory:"); }
            oOut.write(ShortcutStrings.writeString(workingDir, isUnicode));
        }
        if (commandLine != null) {
            if (isDebug) {LOG.debug("writing command line:"); }
            oOut.write(ShortcutStrings.writeString(commandLine, isUnicode));
        }
        if (iconFileName != null) {
            if (isDebug) {LOG.debug("writing icon file name:"); }
            oOut.write(ShortcutStrings.writeString(iconFileName, isUnicode));
        }

        // write the extra data blocks
        if (extraData.size() > 0) {
            for (Binary oData : extraData) {
                // This matches readFrom: the stored size counts the 4-byte size field, so 8 data
                // bytes are written as 0x0C.
                final int iDataSize = 4+oData.getSize();
                if (isDebug) {
                    LOG.debug("writing extra data:  0x" +
                              Integer.toHexString(iDataSize) + " bytes"); }
                oOut.writeLEInt(iDataSize);
                oOut.write(oData.getBytes());
            }
        }

        // finally, write the 'no more blocks' block
        oOut.writeLEInt(0);
    }


    //
    // private methods
    //

    /**
     * Updates the header's flags based on the state of the object.
     */
    private void updateFlags() {
        // set or clear the shell item list flag
        int f = header.getLinkFlags();
        // The item-id-list flag has to mirror whether writeTo emits the list, which it does only
        // when shellItems is not empty.
        if (shellItems.size() == 0) {
            f = FlagTool.clear(f, LnkFileHeader.LINK_FLAG_HAS_ITEM_ID_LIST);
        } else {
            f = FlagTool.set(f ,LnkFileHeader.LINK_FLAG_HAS_ITEM_ID_LIST);
        }

        // set the other flags based on the data
        f = FlagTool.set(f, LnkFileHeader.LINK_FLAG_HAS_NAME, (description != null));
        // Each string flag is set exactly when writeTo writes that string, so the flags tell
        // readFrom which strings follow.
        f = FlagTool.set(f, LnkFileHeader.LINK_FLAG_HAS_RELATIVE_PATH, (relativePath != null));
        f = FlagTool.set(f, LnkFileHeader.LINK_FLAG_HAS_WORKING_DIR, (workingDir != null));
        f = FlagTool.set(f, LnkFileHeader.LINK_FLAG_HAS_ARGUMENTS, (commandLine != null));
        f = FlagTool.set(f, LnkFileHeader.LINK_FLAG_HAS_ICON_LOCATION, (iconFileName != null));

        // write back the computed flags
        header.setLinkFlags(f);

        // also compute the location flags locally
        f = linkInfo.getFlags();
        // The location flags follow the local base path and the network share name, and other bits
        // of the location flags are kept. HAS_LINK_INFO and IS_UNICODE are not touched here; they
        // keep the header's current value.
        f = FlagTool.set(f, LnkLocationInfo.LOCAL_VOLUME_FLAG, (linkInfo.getLocalBasePath() != null));
        f = FlagTool.set(f, LnkLocationInfo.NETWORK_VOLUME_FLAG, (linkInfo.getNetworkVolumeInfo().
        												getShareName() != null));
        linkInfo.setFlags(f);
    }

    /**
     * Reads the shell items from the input stream.
     *
     * @param oIn
     *      the stream to read from
     *
     * @throws IOException if an I/O error occurred
     */
    private void readShellItems(final LittleEndianInputStream oIn)
        throws IOException {

        shellItems.clear();

        final boolean isDebug = LOG.isDebugEnabled();
        // The list size counts every item's own 2-byte size field plus the 2-byte terminator, but
        // not this size field itself. For example, items of 10 and 20 data bytes give 2+12+22 =
        // 36. Because it is read unsigned, it never exceeds 0xffff.
        final int iInitialSize = oIn.readLEUnsignedShort();
        if (isDebug) {LOG.debug("shell item list size: " + iInitialSize); }
        if (iInitialSize < 2) {
            throw new EOFException();
        } else if (iInitialSize > 0xffff) {
            throw new IOException("shell item id list is larger than 64k");
        }

        // loop
        int iRemaining = iInitialSize;
        // Each item's size includes its own size field, so only size-2 data bytes follow it. With
        // the 36 above, iRemaining goes 36, 24, 2, 0, and the zero-size terminator ends the loop.
        while (iRemaining > 0) {
            final int iItemSize = oIn.readLEUnsignedShort();
            if (isDebug) {LOG.debug("- shell item size: " + iItemSize); }
            if (iItemSize < 0) {
                throw new EOFException();
            } else if (iItemSize > iRemaining) {
                throw new IOException("shell item exceeds shell item list");
            } else if ((iItemSize != 0) && (iItemSize < 2)) {
                throw new IOException("shell item has invalid size: " + iItemSize);
            }

            // A zero size marks the terminator, which uses only its 2-byte field.
            if (iItemSize == 0) {
                // the terminating zero-size item
                iRemaining -= 2;
            } else {
                iRemaining -= iItemSize;
            }

            // An item that uses up the whole remaining count leaves no room for the terminator and
            // is rejected below, so a list always ends with a zero-size item.
            if (iRemaining > 0) {
                final byte[] aItemData = new byte[iItemSize-2];
                final int iReadCount = oIn.readNBytes(aItemData, 0, aItemData.length);
                if (iReadCount < aItemData.length) {
                    throw new EOFException();
                }

                final Binary oItemData = new Binary(aItemData);
                if (isDebug) {
                    LOG.debug("  shell item data: 0x" + oItemData.getBytesHex());
                    if (!dumpShellItem(
                            aItemData,"                   ")) {
                        // Items of unknown type are logged as raw ASCII instead.
                        LOG.debug("                   [[" + new String(aItemData, "US-ASCII") + "]]");
                    }
                }

                // remember the item
                shellItems.add(oItemData);
            } else if (iItemSize != 0) {
                throw new IOException("trailing shell item has size larger" +
                                      " than zero: " + iItemSize);
            }
        }
        // Reached when a zero-size item is read with one byte left, which the size checks above
        // let through.
        if (iRemaining < 0) {
            throw new IOException("shell items read more data than in list");
        }
    }

    /**
     * Dumps the fields of a shell item to the debug log.
     *
     * @param aData
     *      the raw data of the shell item
     * @param sLinePrefix
     *      the prefix of each logged line
     *
     * @return
     *      {@code true} if the item type is known and was dumped
     */
    private static boolean dumpShellItem(final byte[] aData,
        final String sLinePrefix) {
    	// Returns false only for an unknown type. A read error is logged and still returns true,
    	// so the caller then prints no ASCII fallback.
    	boolean retval = true;

    	try {
    		final ByteArrayInputStream oIn = new ByteArrayInputStream(aData);
    		final LittleEndianInputStream lin = new LittleEndianInputStream(oIn);

    		// read the type
    		final byte typ = lin.readByte();
    		switch (typ) {
    		case RootFolderItem.ROOT_TYPE:

    			// root folder item with its class id
    			final byte subType = lin.readByte();
    			// The GUID follows the type and subtype bytes, so it takes the rest of the data;
    			// only its first 16 bytes are used below.
    			final byte oGuid[] = new byte[aData.length-2];
    			lin.readFully(oGuid);
    			// The first 8 bytes are stored as little-endian fields of 4, 2 and 2 bytes and are
    			// reversed per field. For example, bytes 00 01 02 03 04 05 06 07 give
    			// 0x0302010005040706.
    			final long mostSigBits =
    				((long)(oGuid[3] & 0xFF) << 56) & 0xFF00000000000000L |
    				((long)(oGuid[2] & 0xFF) << 48) & 0x00FF000000000000L |
    				((long)(oGuid[1] & 0xFF) << 40) & 0x0000FF0000000000L |
    				((long)(oGuid[0] & 0xFF) << 32) & 0x000000FF00000000L |
    				((long)(oGuid[5] & 0xFF) << 24) & 0x00000000FF000000L |
    				((long)(oGuid[4] & 0xFF) << 16) & 0x0000000000FF0000L |
    				((long)(oGuid[7] & 0xFF) <<  8) & 0x000000000000FF00L |
    				((long)(oGuid[6] & 0xFF) <<  0) & 0x00000000000000FFL;

    			// The last 8 bytes are taken in stored order.
    			final long leastSigBits =
    				((long)(oGuid[8] & 0xFF) << 56) & 0xFF00000000000000L |
    				((long)(oGuid[9] & 0xFF) << 48) & 0x00FF000000000000L |
    				((long)(oGuid[10] & 0xFF) << 40) & 0x0000FF0000000000L |
    				((long)(oGuid[11] & 0xFF) << 32) & 0x000000FF00000000L |
    				((long)(oGuid[12] & 0xFF) << 24) & 0x00000000FF000000L |
    				((long)(oGuid[13] & 0xFF) << 16) & 0x0000000000FF0000L |
    				((long)(oGuid[14] & 0xFF) <<  8) & 0x000000000000FF00L |
    				((long)(oGuid[15] & 0xFF) <<  0) & 0x00000000000000FFL;

    			final UUID uuid = new UUID(mostSigBits, leastSigBits);
    			// The lower-case UUID text is the lookup key for the class id name.
    			final String clsidName = ClsidMap.lookup(uuid.toString().toLowerCase());
    			LOG.debug(sLinePrefix + "ROOT:     " + clsidName);
    			LOG.debug(sLinePrefix + "SubType   " + StringTool.toHexString(subType & 0xFF, 1));
    			break;
    		case DriveItem.DRIVE_TYPE:
    			final String drive = ShortcutStrings.readTerminatedString(lin, false);
    			LOG.debug(sLinePrefix + "Drive:    " + drive);
    			break;
    		case LnkUrlLocation.URL_TYPE:
    			final int fieldA = lin.readByte();
    			LOG.debug(sLinePrefix + "A:        " + StringTool.toHexString(fieldA & 0xFF, 1));
    			final int fieldB = lin.readLEInt();
    			LOG.debug(sLinePrefix + "B:        " + StringTool.toHexString(fieldB & 0xffffffffL, 8));
    			final String url = ShortcutStrings.readTerminatedString(lin, true);
    			LOG.debug(sLinePrefix + "URL:      " + url);
    			final int fieldC = lin.readLEShort();
    			LOG.debug(sLinePrefix + "C:        " + StringTool.toHexString(fieldC & 0xFFFF, 4));
    			break;
    		case ShellFileItem.directoryType:
    		case ShellFileItem.fileType:
    			// type 0x31 is a directory entry
    			// type 0x32 is a file entry
    			String sPref = sLinePrefix + (((typ == ShellFileItem.directoryType) ? "DirName: " : "FileName:"));
    			final int flags = lin.readByte();
    			LOG.debug(sLinePrefix + "A:        " + StringTool.toHexString(flags & 0xFF, 1));
    			final long fileSize = lin.readLEInt();
    			LOG.debug(sLinePrefix + "FileSize: " + StringTool.toHexString(fileSize & 0xFFFFFFFFL, 8));
    			final int modifiedTime = lin.readLEInt();
    			LOG.debug(sLinePrefix + "Modified: " + StringTool.toHexString(modifiedTime & 0xffffffffL, 8) + " = "+ ShellFileItem.formatDosTime(modifiedTime));
    			final short attr = lin.readLEShort();
    			LOG.debug(sLinePrefix + "Attribs:  " + StringTool.toHexString(attr & 0xffff, 4) + " ="+ ShellFileItem.attributesToString(attr));
    			final String filename = ShortcutStrings.readTerminatedString(lin, false);
    			LOG.debug(sPref + " " + filename);
    			final int strctsiz = lin.readLEShort();
    			LOG.debug(sLinePrefix + "StrctSiz: " + StringTool.toHexString(strctsiz & 0xFFFF, 4));
    			final int ver = lin.readLEShort();
    			LOG.debug(sLinePrefix + "Ver:      " + StringTool.toHexString(ver & 0xFFFF, 4));
    			final long magic = lin.readLEInt();
    			LOG.debug(sLinePrefix + "Magic:    " + StringTool.toHexString(magic & 0xffffffffL, 8));
    			final int createdTime = lin.readLEInt();
    			final int accessedTime = lin.readLEInt();
    			LOG.debug(sLinePrefix + "Created:  " + StringTool.toHexString(createdTime & 0xffffffffL, 8) + " = "+ ShellFileItem.formatDosTime(createdTime));
    			LOG.debug(sLinePrefix + "Accessed: " + StringTool.toHexString(accessedTime & 0xffffffffL, 8) + " = "+ ShellFileItem.formatDosTime(accessedTime));
    			final int strOffs = lin.readLEShort();
    			LOG.debug(sLinePrefix + "StrOffs:  " + StringTool.toHexString(strOffs & 0xffffffffL, 4));
    			final int I = lin.readLEShort();
    			LOG.debug(sLinePrefix + "I:        " + StringTool.toHexString(I & 0xFFFF, 4));
    			int sizer = 18;
    			// Version 0x08 reads a fixed run of fields here instead of skipping up to strOffs.
    			if (ver == 0x08) {
    				final int J = lin.readLEShort();
    				LOG.debug(sLinePrefix + "J:        " + StringTool.toHexString(J & 0xFFFF, 4));
    				final long K = lin.readLEInt() & 0xFFFFFFFFL;
    				LOG.debug(sLinePrefix + "K:        " + StringTool.toHexString(K & 0xFFFFFFFFL, 8));
    				final long L = lin.readLEInt() & 0xFFFFFFFFL;
    				LOG.debug(sLinePrefix + "L:        " + StringTool.toHexString(L & 0xFFFFFFFFL, 8));
    				final long M = lin.readLEInt() & 0xFFFFFFFFL;
    				LOG.debug(sLinePrefix + "M:        " + StringTool.toHexString(M & 0xFFFFFFFFL, 8));
    				final long N = lin.readLEInt() & 0xFFFFFFFFL;
    				LOG.debug(sLinePrefix + "N:        " + StringTool.toHexString(N & 0xFFFFFFFFL, 8));
    				final long O = lin.readLEInt() & 0xFFFFFFFFL;
    				LOG.debug(sLinePrefix + "O:        " + StringTool.toHexString(O & 0xFFFFFFFFL, 8));
    			} else {
    				final String fill = sLinePrefix + "skip:     ";
    				// Bytes up to strOffs are skipped in 4-, 2- and 1-byte steps, starting from
    				// strOffs-20. For example, strOffs 0x1A skips one int and one short (6 bytes),
    				// while strOffs 20 or less skips nothing.
    				int curr = strOffs-sizer-2;
    				while(curr>0)  {
    					if(curr>=4) {
    						final long bj = lin.readLEInt() & 0xFFFFFFFFL;
    						LOG.debug(fill + StringTool.toHexString(bj & 0xFFFFFFFFL, 8));
    						curr -= 4;
    					} else if(curr>=2) {
    						final long bj = lin.readLEShort() & 0xFFFF;
    						LOG.debug(fill + StringTool.toHexString(bj & 0xFFFF, 4));
    						curr -= 2;
    					} else {
    						final long bj = lin.readByte() & 0xFF;
    						LOG.debug(fill + StringTool.toHexString(bj & 0xFF, 1));
    						curr -= 1;
    					}
    				}
    			}
    			final String longName = ShortcutStrings.readTerminatedString(lin, true);
    			LOG.debug(sPref + " " + longName);
    			final long P = lin.readLEShort() & 0xFFFF;
    			LOG.debug(sLinePrefix + "P:        " + StringTool.toHexString(P & 0xFFFF, 4));

    			break;
    		default:
    			retval = false;
    			break;
    		}
    	} catch (final IOException e) {
    		LOG.warn("error reading shell item: " + e, e);
    	}
    	return retval;
    }

    /**
     * Writes the shell items to an output stream.
     *
     * @param oOut
     *      the stream to write to
     *
     * @throws IOException if an I/O error occurred
     */
    private void writeShellItems(final LittleEndianOutputStream oOut)
        throws IOException {

        // compute the size of the data
        int overAllSize = 2;
        // overAllSize starts at 2 for the terminator written last. Each item adds its data plus
        // its 2-byte size field, which is exactly what readShellItems counts down.
        for (Binary oBinary : shellItems) {
            overAllSize += 2+oBinary.getSize();
        }

        // Totals from 0x7FFF up are refused, so the total, and every item size (which cannot
        // exceed it), stays positive when cast to short.
        if (overAllSize >= 0x7FFF) {
            throw new IOException("shell item list is larger than 64k");
        }

        // write the size
        oOut.writeLEShort((short)overAllSize);

        // write each item separately
        for (Binary oBinary : shellItems) {
            // The item size counts its own 2-byte field, so 16 data bytes are written as 18.
            oOut.writeLEShort((short)(oBinary.getSize()+2));
            oOut.write(oBinary.getBytes());
        }

        // finally, write the 'no more items' marker
        oOut.writeLEShort((short)0);
    }


    //
    // printing
    //

    /**
     * Prints the object values to an output stream.
     *
     * @param oOut the stream to print to
     */
    public void dump(final PrintWriter oOut) {

        header.printTo(oOut);
        // Shell items are also parsed and printed field by field; extra data blocks are shown only
        // as hex.
        printBinaries(shellItems, true, "shell item list:      ", "item",
                      oOut);
        // Whether the location info is printed follows the header flag, the same rule writeTo
        // uses.
        if (FlagTool.isSet(header.getLinkFlags(), LnkFileHeader.LINK_FLAG_HAS_LINK_INFO)) {
            linkInfo.print(oOut);
        } else {
            oOut.println("location info:        not present");
        }
        oOut.println("names:");
        oOut.println("- mDescription:       " +
        							ShortcutStrings.quote(description));
        oOut.println("- mRelativePath:      " +
					 			ShortcutStrings.quote(relativePath));
        oOut.println("- mWorkingDir:        " +
        							ShortcutStrings.quote(workingDir));
        oOut.println("- mCommandLine:       " +
        							ShortcutStrings.quote(commandLine));
        oOut.println("- mIconFileName:      " +
        							ShortcutStrings.quote(iconFileName));
        printBinaries(extraData, false, "extra data:           ", "block", oOut);
    }

    /**
     * Prints a list of binaries to an output stream.
     *
     * @param oList
     *      the list to print
     * @param bProcessIdItems
     *      {@code true} if the lists contains items of an Id List
     * @param sDesc
     *      the description of the list
     * @param sBinDesc
     *      the description of the individual items
     * @param oOut
     *      the stream to print to
     */
    private static void printBinaries(final ArrayList<Binary> oList,
                                      final boolean bProcessIdItems,
                                      final String sDesc,
                                      final String sBinDesc,
                                      final PrintWriter oOut) {
        oOut.print(sDesc);
        if (oList.size() > 0) {
            oOut.println(oList.size() + " " + sBinDesc + "(s)");
            final String sEntrySpace = "                      ";
            final int iEntrySpaceLen = sEntrySpace.length();
            int iShellItemIdx = 0;
            for (Binary oDataItem : oList) {
                String sPrefix = "- " + sBinDesc + " " + iShellItemIdx + ": ";
                // Prefixes are padded to the 22-column width of sEntrySpace so the sizes line up.
                // For example, "- item 0: " has 10 characters and gets 12 spaces; a prefix of 22
                // characters or more gets none.
                final int iSpaceLen = iEntrySpaceLen - sPrefix.length();
                final String sSpace =
                                    (iSpaceLen > 0)
                                    ? sEntrySpace.substring(iEntrySpaceLen-iSpaceLen)
                                    : "";
                int iBinarySize = oDataItem.getSize();
                oOut.println(sPrefix + sSpace + iBinarySize +
                             " (0x" + Integer.toHexString(iBinarySize) + ") bytes");
                oOut.println("  data:               0x" +
                             oDataItem.getBytesHex());
                boolean bDataPrinted = false;
                if (bProcessIdItems) {
                    try {
                        final ShellItem oShellItem =
                            IdListBuilder.parseItem(oDataItem.getBytes());
                        if (oShellItem != null) {
                            oShellItem.print(oOut);
                            bDataPrinted = true;
                        }
                    } catch (IOException e) {
                        LOG.warn("invalid shell item: " + e, e);
                    }
                }
                // The raw ASCII line appears only for items not printed as shell items, and only
                // when debug logging is on.
                if (!bDataPrinted && LOG.isDebugEnabled()) {
                    try {
                        oOut.println("                      [[" + new String(oDataItem.getBytes(), "US-ASCII") + "]]");
                    }
                    catch (UnsupportedEncodingException oEx) {
                        LOG.warn("cannot encode bytes to ASCII: " + oEx, oEx);
                        // The index still advances on this path, so the numbering stays in step.
                        ++iShellItemIdx;
                        continue;
                    }
                }
                ++iShellItemIdx;
            }
        } else {
            oOut.println("not present");
        }
    }


    //
    // equals & hashCode
    //

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public final boolean equals(final Object oObj) {
        if (oObj == this) {
            // really simple
            return true;
        } else if ((oObj == null) ||
            (getClass() != oObj.getClass())) {
            // no instance or mismatched classes
            return false;
        }
        return fieldsEqual(oObj);
    }

    /**
     * Called by {@link #equals} to actually compare the field values.
     *
     * @param oOther the instance to compare to
     *
     * @return
     *      {@code true} if the passed object has the same value as this instance
     *
     * @see #equals
     */
    protected boolean fieldsEqual(final Object oOther) {
        // equals has already matched the exact class, so the cast holds when called from there.
        final LnkFile that = (LnkFile)oOther;

        return (EqualTool.equals(header,  that.header) &&
                EqualTool.equals(shellItems, that.shellItems) &&
                EqualTool.equals(linkInfo, that.linkInfo) &&
                EqualTool.equals(description, that.description) &&
                EqualTool.equals(relativePath,  that.relativePath) &&
                EqualTool.equals(workingDir, that.workingDir) &&
                EqualTool.equals(commandLine, that.commandLine) &&
                EqualTool.equals(iconFileName, that.iconFileName) &&
                EqualTool.equals(extraData, that.extraData));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        // The class hash is mixed with the same fields that fieldsEqual compares, so equal
        // instances hash alike.
        return HashTool.combine(getClass().hashCode(), computeHash());
    }

    /**
     * Called by {@link #hashCode} to compute the hash value.
     *
     * @return
     *      the hash value
     *
     * @see #hashCode
     */
    protected int computeHash() {
        return
            HashTool.combine(new int[] {
                HashTool.compute(header),
                HashTool.compute(shellItems),
                HashTool.compute(linkInfo),
                HashTool.compute(description),
                HashTool.compute(relativePath),
                HashTool.compute(workingDir),
                HashTool.compute(commandLine),
                HashTool.compute(iconFileName),
                HashTool.compute(extraData)});
    }


    //
    // private methods
    //

    /**
     * Copies the field values of an instance.
     *
     * @param oFrom the instance to copy from
     */
    private void copyFields(final LnkFile oFrom) {
        // header and linkInfo are final, so their state is assigned in place. The strings are
        // immutable and shared, and the lists are rebuilt from duplicate() of each source element.
        header.assign(oFrom.header);
        shellItems.clear();
        for (int i=0; i<oFrom.shellItems.size(); ++i) {
            shellItems.add(oFrom.shellItems.get(i).duplicate());
        }
        linkInfo.assign(oFrom.linkInfo);
        description = oFrom.description;
        relativePath = oFrom.relativePath;
        workingDir = oFrom.workingDir;
        commandLine = oFrom.commandLine;
        iconFileName = oFrom.iconFileName;
        extraData.clear();
        for (int i=0; i<oFrom.extraData.size(); ++i) {
            extraData.add(oFrom.extraData.get(i).duplicate());
        }
    }
}
