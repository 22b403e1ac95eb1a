/*
 * Models one file or directory entry of a shortcut's shell item path. An entry is built from a
 * local File by fromFile or parsed from a little-endian stream by read, and writeBody serialises
 * it again. It holds a flag byte, a size, DOS-packed modified, created and accessed times,
 * attribute bits and a short name, plus a long name inside an extension block that read checks by
 * version and magic. The static helpers pack and unpack the 32-bit DOS time format in GMT with
 * two-second resolution, and print renders every field with decoded dates and attribute names.
 */
package net.brirodor.install.shortcut.windows;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.brirodor.util.DateTool;
import net.brirodor.util.FlagTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;
import net.brirodor.util.StringTool;

final class ShellFileItem extends ShellItem {
    public static final byte directoryType = (byte) 0x31;
    public static final byte fileType = (byte) 0x32;

    /**
     * Messages go to the WindowsShortcut logger, so enabling debug there also turns on the field
     * dumps in read and the epoch check in checkedDosEpochMillis.
     */
    private static final Logger log = Logger.getLogger(WindowsShortcut.class);
    
    /**
     * 1980-01-01 00:00:00 GMT<br>
     * this date is the windows-epoch (for dos dates)
     */
    private static final long dosEpochMillis = 315532800000L;
    private static final int minDosDate = 0x00000001;
    private static final short minimumVersion = 3;
    private static final int magic = 0xbeef0004;
    /**
     * Written as the extension block size field.
     */
    private static final short headerLength = 28;
    private static final short reserved = 0;
    /**
     * Written where read expects the long name's offset from the start of the extension block; 20
     * means the name follows the 20 fixed bytes directly.
     */
    private static final short blockSize = 20;

    private final byte flags;
    private final String shortName;
    private final String longName;
    private final short attributes;
    private final int createdTime;
    private final int accessedTime;
    private final int modifiedTime;
    private final int fileSize;
    private final short tailFlags;

    public static ShellFileItem fromFile(File f) {
        // Anything that is not a regular file, including a path that does not exist, is treated as
        // a directory and gets size 0.
        final boolean isDir = !f.isFile();
        final byte type = isDir ? directoryType : fileType;
        final byte flags = 0;
        final String shortName = f.getName();
        final String longName = f.getName();
        final short attr = (short) (isDir ? LnkFileHeader.ATTR_DIRECTORY : LnkFileHeader.ATTR_NORMAL);
        // All three timestamps reuse the last-modified time; a missing file reports 0, which lies
        // before the DOS epoch and so becomes minDosDate.
        final int time = toDosTime(f.lastModified());
        // The cast keeps only the low 32 bits of the length.
        final int size = isDir ? 0 : (int) f.length();
        final short tailFlags = 0x0018;
        
        return new ShellFileItem(type , flags, shortName, longName, attr, time, time, time, size, tailFlags);
    }
    
    private ShellFileItem(byte type, byte flags, String shortName, String longName, short attributes, int createdTime, int accessedTime, int modifiedTime, int fileSize, short tailFlags) {
        // The label depends only on the type byte; any type other than directoryType is labelled
        // File.
        super( type, (type == directoryType) ? "Directory" : "File" );
        this.flags = flags;
        this.shortName = shortName;
        this.longName = longName;
        this.attributes = attributes;
        this.createdTime = createdTime;
        this.accessedTime = accessedTime;
        this.modifiedTime = modifiedTime;
        this.fileSize = fileSize;
        this.tailFlags = tailFlags;
    }

    public final String getShortName() {
        return shortName;
    }

    public final String getLongName() {
        return longName;
    }

    /**
     * The indicator is the type byte the caller has already consumed, and it becomes the item's
     * type.
     */
    public static ShellFileItem read(byte indicator, LittleEndianInputStream in) throws IOException {
        byte flags = in.readByte();

        int fileSize = in.readLEInt();
        int modifiedTime = in.readLEInt();
        short attributes = in.readLEShort();
        String shortName = ShortcutStrings.readTerminatedString(in, false);

        // extension block from here on:
        short extensionBlockSize = in.readLEShort();
        short extensionVersion = in.readLEShort();
        int readMagic = in.readLEInt();
        int createdTime = in.readLEInt();
        int accessedTime = in.readLEInt();

        short offsetUnicode = in.readLEShort();
        short tailFlags = in.readLEShort();

        if( log.isDebugEnabled() ) {
            log.debug("A:          "+StringTool.toHexString(0xFFL & flags, 1));
            log.debug("FileSize:   "+StringTool.toHexString(0xFFFFFFFFL & fileSize, 8));
            log.debug("Modified:   "+StringTool.toHexString(0xFFFFFFFFL & modifiedTime, 8)+ " = "+formatDosTime(modifiedTime));
            log.debug("Attributes: "+ StringTool.toHexString(0xFFFFL & attributes, 4) +" ="+ attributesToString(attributes));
            log.debug("ShortName:  "+ shortName);
            log.debug("StrctSiz:   "+ StringTool.toHexString(0xFFFFL & extensionBlockSize, 4));
            log.debug("Ver:        "+ StringTool.toHexString(0xFFFFL & extensionVersion, 4));
            log.debug("Magic:      "+ StringTool.toHexString(0xFFFFFFFFL & readMagic, 8));
            log.debug("Created:    "+StringTool.toHexString(0xFFFFFFFFL & createdTime, 8)+ " = "+formatDosTime(createdTime));
            log.debug("Accessed:   "+ StringTool.toHexString(0xFFFFFFFFL & accessedTime, 8) +" = "+formatDosTime(accessedTime));
            log.debug("StrOffs:    "+ StringTool.toHexString(0xFFFFFFFFL & offsetUnicode, 4));
            log.debug("InnerFlags: "+ StringTool.toHexString(0xFFFFL & tailFlags, 4));
        }
        // These checks run only after every fixed field has been read and logged, so the debug
        // output shows the rejected values; version 3 and above is accepted.
        if( extensionVersion < minimumVersion )
            throw new IOException("unsupported version in ShellItemPath: 0x"+ StringTool.toHexString(0xFFFFFFFFL & extensionVersion, 8));
        if( readMagic != magic )
            throw new IOException("unexpected magic in ShellItemPath: 0x"+ StringTool.toHexString(0xFFFFFFFFL & readMagic, 8));
        
        
        // bytes between the fields read so far and the unicode name are skipped
        int l = offsetUnicode - 18 - 2;
        // l counts the bytes between the 20 extension bytes already consumed (size, version,
        // magic, two times, the offset and the 2-byte field after it) and the long name, whose
        // start offsetUnicode gives relative to the extension block. For example, offsetUnicode 27
        // gives l = 7, consumed as one int, one short and one byte. An offset of 20 or less skips
        // nothing.
        while(l > 0) {
            int data1;
            short data2;
            byte data3;
            if( l >= 4) {
                data1 = in.readLEInt();
                l -= 4;
                if( log.isDebugEnabled() ) {
                    log.debug("Skip:       "+ StringTool.toHexString(0xFFFFFFFFL & data1, 8));
                }
            }
            else if( l >= 2) {
                data2 = in.readLEShort();
                l -= 2;
                if( log.isDebugEnabled() ) {
                    log.debug("Skip:       "+ StringTool.toHexString(0xFFFFL & data2, 4));
                }
            }
            else {
                data3 = in.readByte();
                l--;
                if( log.isDebugEnabled() ) {
                    log.debug("Skip:       "+ StringTool.toHexString(0xFFL & data3, 1));
                }
            }
        }

        String longName = ShortcutStrings.readTerminatedString(in, true);
        // The 2-byte field after the long name overwrites the value read before the skip, and this
        // later value is the one the item keeps.
        tailFlags = in.readLEShort();

        if( log.isDebugEnabled() ) {
            log.debug("LongName: "+ longName);
            log.debug("TailFlags: "+ StringTool.toHexString(0xFFFFL & tailFlags, 4));
        }

        return new ShellFileItem(indicator , flags, shortName, longName, attributes, createdTime, accessedTime, modifiedTime, fileSize, tailFlags);
    }
    
    @Override
    protected final void writeBody(LittleEndianOutputStream out) throws IOException {
        // Fields go out in the same order read consumes them.
        out.writeByte(flags);
        out.writeLEInt(fileSize);
        out.writeLEInt(modifiedTime);
        out.writeLEShort(attributes);
        
        byte[] b = ShortcutStrings.writeTerminatedString(shortName, false);
        out.write(b);
        // Even-length names get one extra zero byte after the terminated string: "readme" (6
        // chars) is padded, "app.exe" (7 chars) is not.
        if( (shortName.length() & 1) == 0 )
            out.writeByte(0);       // null-byte padding
        
        // extension block from here on:
        out.writeLEShort(headerLength);
        out.writeLEShort(minimumVersion);
        out.writeLEInt(magic);
        out.writeLEInt(createdTime);
        out.writeLEInt(accessedTime);

        // read takes this 20 as the name offset, leaving zero bytes to skip; the reserved zero
        // then lands where read takes its first tail-flags value.
        out.writeLEShort(blockSize);
        out.writeLEShort(reserved);
        
        b = ShortcutStrings.writeTerminatedString(longName, true);
        out.write(b);
        
        out.writeLEShort(tailFlags);
    }

    @Override
    public final void print(PrintWriter out) {
        // The first line shows the flag byte, under a label chosen from the type byte in the same
        // way the constructor chooses it.
        out.println( ( (getType() == directoryType) ? "  Directory:          " : "  File:               ") +StringTool.toHexString(0xFFL & flags, 2) );
        out.println("  - FileSize:         "+ StringTool.toHexString(0xFFFFFFFFL & fileSize, 8));
        out.println("  - Modified:         "+ StringTool.toHexString(0xFFFFFFFFL & modifiedTime, 8)+" = "+formatDosTime(modifiedTime));
        out.println("  - Attributes:       "+ StringTool.toHexString(0xFFFFL & attributes, 4) +" ="+ attributesToString(attributes));
        out.println("  - ShortName:        "+ shortName);
        out.println("  - Created:          "+ StringTool.toHexString(0xFFFFFFFFL & createdTime, 8)+" = "+formatDosTime(createdTime));
        out.println("  - Accessed:         "+ StringTool.toHexString(0xFFFFFFFFL & accessedTime, 8)+" = "+formatDosTime(accessedTime));
        out.println("  - LongName:         "+ longName);
        out.println("  - TailFlags:        "+ StringTool.toHexString(0xFFFFL & tailFlags, 4));
    }


    /** converts a dos-date to a java date, the resolution is 2 seconds! */
    public static Date dosTimeToDate(int dosTime) {
        // Decoded normally, value 1 has a month field of 0, which the lenient calendar turns into
        // a day in 1979; the sentinel is therefore mapped straight to the epoch instead.
        if( dosTime == minDosDate )
            return new Date(checkedDosEpochMillis());
        // Date bits sit in the low half (day in bits 0-4, month in 5-8, years since 1980 in 9-15)
        // and time bits in the high half (two-second units in 16-20, minute in 21-26, hour in
        // 27-31).
        int year   = ((dosTime >> 9) & 0x7f) + 1980;
        int month  = ((dosTime >> 5) & 0xf) - 1;
        int day    = ((dosTime >> 0) & 0x1f);
        int hour   = ((dosTime >> 27) & 0x1f);
        int minute = ((dosTime >> 21) & 0x3f);
        int second = ((dosTime >> 16) & 0x1f) * 2;
        // Every field from year to millisecond is set explicitly, so nothing of the current time
        // left by getInstance survives.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone( TimeZone.getTimeZone("GMT") );
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0); // milli precision is lost!
        return calendar.getTime();
    }
    
    /** converts millis to dos-format, the resolution is 2 seconds! */
    public static int toDosTime(long millis) {
        // Instants before 1980-01-01 GMT cannot be encoded and collapse to minDosDate.
        if( millis < checkedDosEpochMillis() )
            return minDosDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone( TimeZone.getTimeZone("GMT") );
        calendar.setTime(new Date(millis));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        
        // Example: 1980-01-01 00:00:00 GMT packs to 0x00000021, since month 1 shifted by 5 gives
        // 0x20 and day 1 adds 1.
        int i = 0;
        // Each mask cuts its value to the field's bit width, so years from 2108 onward wrap back
        // to 1980.
        i |= ((year - 1980) & 0x7f) << 9;
        i |= (month & 0xf) << 5;
        i |= (day & 0x1f) << 0;
        i |= (hour & 0x1f) << 27;
        i |= (minute & 0x3f) << 21;
        // Seconds round up to the next even value: 13:45:59 stores 30, which dosTimeToDate turns
        // back into 60 seconds, and the lenient calendar rolls that to 13:46:00.
        i |= ((second+1)/2 & 0x1f) << 16;
        
        return i;
    }

    /**
     * returns the hard-coded dos epoch; in debug mode it is checked against
     * the value calculated from the gregorian date.
     */
    private static long checkedDosEpochMillis() {
        // A mismatch only logs a warning; the hard-coded constant is returned either way, so
        // results never depend on the log level.
        if( log.isDebugEnabled() ) {
            TimeZone GMT = TimeZone.getTimeZone("GMT");
            Calendar dosEpoch = new GregorianCalendar(1980, 0, 1);
            dosEpoch.setTimeZone(GMT);
            long calculated = dosEpoch.getTimeInMillis();
            if( calculated != dosEpochMillis ) {
                log.warn("windows to java date base calculation mismatches hard-coded value:");
                log.warn("calculated: "+ calculated);
                log.warn("hard-coded: "+ dosEpochMillis);
            }
        }
        return dosEpochMillis;
    }

    static String formatDosTime(int dosTime) {
        String format = "yyyy-MM-dd HH:mm:ss.SSS";
        // The millisecond part of the output is always zero because dosTimeToDate clears it.
        return DateTool.format(format, dosTimeToDate(dosTime));
    }

    static String attributesToString(short attr) {
        // Each set bit adds its name with a leading space, which is why callers put no space after
        // "="; the final word is always Directory or File, depending only on bit 0x0010.
        StringBuilder sb = new StringBuilder();
        if( FlagTool.isSet(attr, 0x0080) )
            sb.append(" Normal");
        if( FlagTool.isSet(attr, 0x0001) )
            sb.append(" ReadOnly");
        if( FlagTool.isSet(attr, 0x0002) )
            sb.append(" Hidden");
        if( FlagTool.isSet(attr, 0x0004) )
            sb.append(" System");
        if( FlagTool.isSet(attr, 0x0040) )
            sb.append(" Archive");
        if( FlagTool.isSet(attr, 0x2000) )
            sb.append(" NotIndexed");
        if( FlagTool.isSet(attr, 0x0400) )
            sb.append(" Linked");
        if( FlagTool.isSet(attr, 0x0800) )
            sb.append(" Compressed");
        if( FlagTool.isSet(attr, 0x4000) )
            sb.append(" Encrypted");
        if( FlagTool.isSet(attr, 0x0010) )
            sb.append(" Directory");
        else
            sb.append(" File");
        return sb.toString();
    }
}
