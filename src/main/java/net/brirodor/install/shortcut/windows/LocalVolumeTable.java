/*
 * Reads and writes the local volume table of a shortcut's link info, which holds a drive type
 * code, a volume serial number and a volume label. readFrom checks the declared size and label
 * offsets against the caller's tableSize, skips any bytes between the header and the label, then
 * reads the label. computeSize and writeTo make the same choice between the 16-byte and the
 * 20-byte header: the wider one is used only when unicode is allowed and the label has
 * non-printable characters. The copy constructor, assign, equals and hashCode all work on the same
 * three fields.
 */
package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;

import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;

/**
 * A Java class to read and write a local volume table structure for ".lnk" files
 *
 */
final class LocalVolumeTable
        implements Assignable<LocalVolumeTable>, Duplicatable<LocalVolumeTable>
{
    // ======================================================================
    // Constants

    // Link Info Drive Type

    public static final int TYPE_UNKNOWN = 0;
    /**
     * These codes are stored in type as read. logDetails and dump show TYPE_UNKNOWN, and any value
     * outside 1 to 6, as "unknown". Neither setType nor readFrom rejects other values.
     */
    public static final int TYPE_NO_ROOT_DIR = 1;
    public static final int TYPE_REMOVABLE = 2;
    public static final int TYPE_FIXED = 3;
    public static final int TYPE_REMOTE = 4;
    public static final int TYPE_CD_ROM = 5;
    public static final int TYPE_RAM_DRIVE = 6;

    // ======================================================================
    // Class Variables

    private static final Logger LOG = Logger.getLogger(WindowsShortcut.class);

    // ======================================================================
    // Static Variables

    private static final int BASE_HEADER_SIZE = 16;
    /**
     * The base header is four 4-byte ints: size, type, serial number and label offset. The
     * extended form adds a second 4-byte offset, which makes 20. readFrom takes a first label
     * offset equal to 20 as the sign of the extended form.
     */
    private static final int EXTENDED_HEADER_SIZE = 20;

    // ======================================================================
    // Instance Variables

    private int type;
    /**
     * These three fields are the only state that is copied, compared, hashed, read and written.
     */
    private int serialNumber;
    private String label;

    // ======================================================================
    // Constructor minimum

    public LocalVolumeTable() {
    }

    // ======================================================================
    // Constructor

    public LocalVolumeTable(
            LocalVolumeTable original)
    {
        this();
        // Copies field by field. The label reference is shared, which is harmless because Java
        // strings are immutable.
        copyFields(original);
    }

    // ======================================================================
    // Duplicatable interface

    public LocalVolumeTable duplicate() {
        return DuplicateTool.checkDuplicated(
                this, new LocalVolumeTable(this));
    }

    // ======================================================================
    // Assignable interface

    public final void assign(
            LocalVolumeTable source)
    {
        // The class is final, so a non-null source always passes this check. A null source throws
        // NullPointerException from getClass.
        if (this.getClass() != source.getClass()) {
            throw new ClassCastException("cannot assign " + source.getClass() + " to " + this.getClass());
        }
        // Skipping self-assignment avoids needlessly copying fields onto themselves.
        if (source != this) {
            copyFrom(source);
        }
    }

    // ======================================================================
    // Other utilities

    protected void copyFrom(
            Object source)
    {
        copyFields((LocalVolumeTable) source);
    }

    // ======================================================================
    // Accessors

    public final int getType() {
        return type;
    }
    public final void setType(
            int type)
    {
        this.type = type;
    }

    public final int getSerialNumber() {
        return serialNumber;
    }
    public final void setSerialNumber(
            int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public final String getLabel() {
        return label;
    }
    public final void setLabel(
            String label)
    {
        this.label = label;
    }

    // ======================================================================
    // De-serialization

    public void readFrom(
            LittleEndianInputStream inputStream,
            int tableSize)
            throws IOException
    {
        // The minimum is 17 bytes: the 16-byte base header plus at least one label byte.
        final int minimumSize = BASE_HEADER_SIZE+1;

        final int size = inputStream.readLEInt();
        if (size < minimumSize) {
            throw new IOException("local volume table header too small (< "
                    +minimumSize+" bytes): " + size);
        }
        // tableSize is the caller's bound for the whole structure, so the declared size may not
        // exceed it.
        if (size > tableSize) {
            throw new IOException("local volume table too large: 0x"
                    + Integer.toHexString(size)
                    + " instead of the maximum possible 0x"
                    + Integer.toHexString(tableSize) + " bytes");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("structure size: 0x"
                +Integer.toHexString(size));
        }

        // The read order mirrors the write order in writeTo: size, type, serial number, then
        // offset(s).
        type = inputStream.readLEInt();
        serialNumber = inputStream.readLEInt();

        int volumeLabelOffset = inputStream.readLEInt();
        // The label may not start inside the 16-byte base header.
        if (volumeLabelOffset < BASE_HEADER_SIZE) {
            throw new IOException("volume label offset too small (< "
                    +BASE_HEADER_SIZE+" bytes): " + volumeLabelOffset);
        }
        if (volumeLabelOffset >= tableSize) {
            throw new IOException("volume label offset points beyond structure end: 0x"
                    + Integer.toHexString(volumeLabelOffset)
                    + " instead of the maximum possible 0x"
                    + Integer.toHexString(tableSize));
        }
        // With offset 20 the next int is the real label offset. writeTo emits 20 and then 20, so
        // readFrom reads no padding and the label comes next.
        final boolean hasExtendedFields = (volumeLabelOffset == EXTENDED_HEADER_SIZE);
        final int baseHeaderSize;
        if (hasExtendedFields) {
            baseHeaderSize = EXTENDED_HEADER_SIZE;
            volumeLabelOffset = inputStream.readLEInt();
            if (volumeLabelOffset >= tableSize) {
                throw new IOException("unicode volume label offset points beyond structure end: 0x"
                        + Integer.toHexString(volumeLabelOffset)
                        + " instead of the maximum possible 0x"
                        + Integer.toHexString(tableSize));
            }
        } else {
            baseHeaderSize = BASE_HEADER_SIZE;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("volume label offset: 0x"
                +Integer.toHexString(volumeLabelOffset));
        }

        // Offsets are counted from the start of the table. For example, an offset of 24 with a
        // 16-byte header skips 8 bytes. A difference of zero or less skips nothing.
        final int paddingSize = volumeLabelOffset - baseHeaderSize;
        if (paddingSize > 0) {
            LOG.warn("reading additional " + paddingSize
                                + " bytes at end of local volume table header"
                                + ": will be discarded");
            byte[] ignoredHeader = new byte[paddingSize];
            // readNBytes returns fewer bytes only when the stream ends early, and that case is
            // reported as truncation.
            final int readBytes = inputStream.readNBytes(ignoredHeader, 0, paddingSize);
            if (readBytes != paddingSize) {
                throw new IOException("truncated local volume table header"
                                    + ": missing " + (paddingSize - readBytes)
                                    + " bytes");
            }
        }

        // The label runs from its offset to tableSize rather than to the declared size. For
        // example, with tableSize 0x20 and offset 16 it reads 16 bytes. The flag selects how
        // ShortcutStrings decodes the bytes.
        label = ShortcutStrings.readStringOfLength(inputStream,
                tableSize - volumeLabelOffset, hasExtendedFields);

    }

    // ======================================================================
    // Serialization

    public int computeSize(
            boolean allowUnicode)
    {
        // This test must match the one in writeTo, otherwise the computed size would not match the
        // bytes actually written.
        final boolean hasExtendedFields = (allowUnicode
                && ShortcutStrings.hasNonPrintable(label));

        // The result is the header length (16, or 20 in the extended form) plus the label length
        // that ShortcutStrings reports for that form.
        return (hasExtendedFields ? EXTENDED_HEADER_SIZE : BASE_HEADER_SIZE)
                + ShortcutStrings.terminatedLength(label, hasExtendedFields);
    }

    public void writeTo(
            LittleEndianOutputStream outputStream,
            boolean allowUnicode)
            throws IOException
    {
        final boolean hasExtendedFields = (allowUnicode
                && ShortcutStrings.hasNonPrintable(label));

        byte[] labelBytes = ShortcutStrings.writeTerminatedString(
                label, hasExtendedFields);

        final int baseHeaderSize = hasExtendedFields ? EXTENDED_HEADER_SIZE : BASE_HEADER_SIZE;
        // The size counts every byte of the structure, including the size field itself.
        final int size = baseHeaderSize + labelBytes.length;

        if (LOG.isDebugEnabled()) {
            LOG.debug("structure size: 0x"
                +Integer.toHexString(size));
            LOG.debug("volume label offset: 0x"
                +Integer.toHexString(baseHeaderSize));
        }

        outputStream.writeLEInt(size);

        outputStream.writeLEInt(type);
        outputStream.writeLEInt(serialNumber);

        if (hasExtendedFields) {
            // Both offsets are 20 and the label follows the header directly. The first 20 marks
            // the extended form for readFrom, and the second gives the real label position.
            outputStream.writeLEInt(EXTENDED_HEADER_SIZE);
            outputStream.writeLEInt(EXTENDED_HEADER_SIZE);
        } else {
            // The single offset of 16 places the label right after the base header.
            outputStream.writeLEInt(BASE_HEADER_SIZE);
        }

        outputStream.write(labelBytes);
    }

    // ======================================================================
    // Logging

    public void logDetails() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("local volume table:");
            String typeText = "unknown";
            // There is no default case, so unmatched codes keep the "unknown" text.
            switch (type) {
                case TYPE_NO_ROOT_DIR: typeText = "no-root-dir"; break;
                case TYPE_REMOVABLE:   typeText = "removable";   break;
                case TYPE_FIXED:       typeText = "fixed";       break;
                case TYPE_REMOTE:      typeText = "remote";      break;
                case TYPE_CD_ROM:      typeText = "cd-rom";      break;
                case TYPE_RAM_DRIVE:   typeText = "ram-drive";   break;
            }
            LOG.debug("- Type:           0x"
                +Integer.toHexString(type)+": " + typeText);
            LOG.debug("- SerialNumber:   0x"
                +Integer.toHexString(serialNumber));
            LOG.debug("- Label:          '"+label+"'");
        }
    }

    public void dump(
            PrintWriter output)
    {
        // Unlike logDetails, dump always writes, whatever the log level, and passes the label
        // through ShortcutStrings.quote.
        output.println("local volume table:");
        String typeText = "unknown";
        switch (type) {
            case TYPE_NO_ROOT_DIR: typeText = "no-root-dir"; break;
            case TYPE_REMOVABLE:   typeText = "removable";   break;
            case TYPE_FIXED:       typeText = "fixed";       break;
            case TYPE_REMOTE:      typeText = "remote";      break;
            case TYPE_CD_ROM:      typeText = "cd-rom";      break;
            case TYPE_RAM_DRIVE:   typeText = "ram-drive";   break;
        }
        output.println("- Type:               0x"
            +Integer.toHexString(type)+": " + typeText);
        output.println("- SerialNumber:       0x"
            +Integer.toHexString(serialNumber));
        output.println("- VolumeLabel:        "
                +ShortcutStrings.quote(label));
    }
 
    // ======================================================================
    // 'equals()' implementation

    public final boolean equals(
            Object anObject)
    {
        if (anObject == this) {
            return true;
        }
        if (anObject == null
            || this.getClass() != anObject.getClass())
        {
            return false;
        }
        // The class check above ensures that the cast in fieldsEqual cannot fail.
        return fieldsEqual(anObject);
    }
    protected boolean fieldsEqual(
            Object anObject)
    {
        final LocalVolumeTable that = (LocalVolumeTable) anObject;
        // type, serialNumber and label are compared one by one through EqualTool.
        return EqualTool.equals(this.type, that.type)
            && EqualTool.equals(this.serialNumber, that.serialNumber)
            && EqualTool.equals(this.label, that.label)
            ;
    }

    // ======================================================================
    // 'hashCode()' implementation

    public final int hashCode() {
        // The class hash is mixed with the field hash, so objects that equals accepts, which have
        // the same class and equal fields, get equal hash codes.
        return HashTool.combine(this.getClass().hashCode(), hashFields());
    }
    protected int hashFields() {
        return HashTool.combine(new int[] {
            HashTool.compute(type),
            HashTool.compute(serialNumber),
            HashTool.compute(label)
            });
    }

    // ======================================================================
    // Copy utilities

    private void copyFields(
            LocalVolumeTable original)
    {
        // This is a plain field-by-field copy that assign and the copy constructor share. It
        // overwrites all three fields of this object.
        type = original.type;
        serialNumber = original.serialNumber;
        label = original.label;
    }
}
