package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.brirodor.util.Assignable;
import net.brirodor.util.DateTool;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.FlagTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.HexTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;

/**
 * This wrapper class contains the shortcut header data which is present in each
 * binary shortcut file (.lnk). It provides accessors for the raw header
 * fields. Windows time stamps can be converted into
 * <code>java.util.Date</code> values via {@link #toJavaDate(long)}.
 *
 * <p>
 * It is not intended to be directly reused by client programs.
 * </p>
 */

final class LnkFileHeader
	implements Assignable<LnkFileHeader>, Duplicatable<LnkFileHeader>
{
	//-------- CONSTANTS --------

	public static final int LINK_FLAG_HAS_ITEM_ID_LIST                  = 0x00000001;
	public static final int LINK_FLAG_HAS_LINK_INFO                     = 0x00000002;
	public static final int LINK_FLAG_HAS_NAME                          = 0x00000004;
	public static final int LINK_FLAG_HAS_RELATIVE_PATH                 = 0x00000008;
	public static final int LINK_FLAG_HAS_WORKING_DIR                   = 0x00000010;
	public static final int LINK_FLAG_HAS_ARGUMENTS                     = 0x00000020;
	public static final int LINK_FLAG_HAS_ICON_LOCATION                 = 0x00000040;
	public static final int LINK_FLAG_IS_UNICODE                        = 0x00000080;
	public static final int LINK_FLAG_FORCE_NO_LINK_INFO                = 0x00000100;
	public static final int LINK_FLAG_HAS_EXP_STRING                    = 0x00000200;
	public static final int LINK_FLAG_RUN_IN_SEPARATE_PROCESS           = 0x00000400;
	public static final int LINK_FLAG_UNUSED1                           = 0x00000800;
	public static final int LINK_FLAG_HAS_DARWIN_ID                     = 0x00001000;
	public static final int LINK_FLAG_RUN_AS_USER                       = 0x00002000;
	public static final int LINK_FLAG_HAS_EXP_ICON                      = 0x00004000;
	public static final int LINK_FLAG_NO_PIDL_ALIAS                     = 0x00008000;
	public static final int LINK_FLAG_FORCE_UNC_NAME                    = 0x00010000;
	public static final int LINK_FLAG_RUN_WITH_SHIM_LAYER               = 0x00020000;
	public static final int LINK_FLAG_FORCE_NO_LINKTRACK                = 0x00040000;
	public static final int LINK_FLAG_ENABLE_TARGET_METADATA            = 0x00080000;
	public static final int LINK_FLAG_DISABLE_LINK_PATH_TRACKING        = 0x00100000;
	public static final int LINK_FLAG_DISABLE_KNOWN_FOLDER_TRACKING     = 0x00200000;
	public static final int LINK_FLAG_DISABLE_KNOWN_FOLDER_ALIAS        = 0x00400000;
	public static final int LINK_FLAG_ALLOW_LINK_TO_LINK                = 0x00800000;
	public static final int LINK_FLAG_UNALIAS_ON_SAVE                   = 0x01000000;
	public static final int LINK_FLAG_PREFER_ENVIRONMENT_PATH           = 0x02000000;
	public static final int LINK_FLAG_KEEP_LOCAL_ID_LIST_FOR_UNC_TARGET = 0x04000000;

	/** File attribute: read only. */
	public static final int ATTR_READ_ONLY         = 0x00000001;

	/** File attribute: hidden. */
	public static final int ATTR_HIDDEN            = 0x00000002;

	/** File attribute: system. */
	public static final int ATTR_SYSTEM            = 0x00000004;

	/** File attribute: volume label. */
	public static final int ATTR_VOLUME_LABEL      = 0x00000008;

	/** File attribute: directory. */
	public static final int ATTR_DIRECTORY         = 0x00000010;

	/** File attribute: archive file. */
	public static final int ATTR_ARCHIVE           = 0x00000020;

	/** File attribute: device. */
	public static final int ATTR_DEVICE            = 0x00000040;

	/** File attribute: normal (no flags other bits). */
	public static final int ATTR_NORMAL            = 0x00000080;

	/** File attribute: temporary file. */
	public static final int ATTR_TEMPORARY         = 0x00000100;

	/** File attribute: sparse file. */
	public static final int ATTR_SPARSE_FILE       = 0x00000200;

	/** File attribute: reparse point data present. */
	public static final int ATTR_REPARSE_POINT     = 0x00000400;

	/** File attribute: compressed. */
	public static final int ATTR_COMPRESSED        = 0x00000800;

	/** File attribute: offline. */
	public static final int ATTR_OFFLINE           = 0x00001000;

	/** File attribute: not being indexed. */
	public static final int ATTR_NOT_CONTENT_INDEXED  = 0x00002000;

	/** File attribute: encrypted. */
	public static final int ATTR_ENCRYPTED         = 0x00004000;

	/**
	 * Possible values for show command (value for showWnd field).
	 *
	 * @see #setShowCommand(int)
	 */
	public static final int SHOW_NORMAL    = 1;

	/**
	 * Possible values for show command (value for showWnd field).
	 *
	 * @see #setShowCommand(int)
	 */
	public static final int SHOW_MINIMIZED = 2;

	/**
	 * Possible values for show command (value for showWnd field).
	 * @see #setShowCommand(int)
	 */
	public static final int SHOW_MAXIMIZED = 3;

	//-------- STATICS --------

	private static final Logger LOG =
		Logger.getLogger(WindowsShortcut.class);

	/**
	 * Magic header size at the beginning of a shortcut file.
	 */
	private static final byte[] HEADER_SIZE_MAGIC =
		new byte[]{0x4c, 0x00, 0x00, 0x00};

	/** CLSID identifying shell link files. */
	private static final String SHELL_LINK_CLSID =
		"{00021401-0000-0000-00C0-000000000046}";

	/** {@link #SHELL_LINK_CLSID SHELL_LINK_CLSID} as byte array. */
	private static final byte[] SHELL_LINK_CLSID_BYTES =
	{
		(byte)0x01, (byte)0x14, (byte)0x02, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0xC0, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x46
	};

	/**
	 * Offset between Windows and Java Date epochs in milliseconds:
	 * 01/01/1601 00:00:00 GMT - 01/01/1970 00:00:00 GMT
	 */
	private static final long WINDOWS_EPOCH_DIFF_MILLIS = 11644473600000L;

	/** Number of windows time stamp ticks per millisecond */
	private static final long TICKS_PER_MILLI = 10000L;

	//-------- VARIABLES --------

	/** Signals whether data are valid (i.e. shortcut file is not corrupted). */
	private boolean valid;

	/** Flags from Shortcut Header. */
	private int mnFlags;

	/** File attributes. */
	private int mnAttributes;

	/**
	 * Creation time of the linked file, encoded as a windows tick value.
	 */
	private long mnCreation;

	/**
	 * Time of the last access to the linked file, encoded as a windows
	 * tick value.
	 */
	private long mnAccessTime;

	/**
	 * Time of the last modification to the linked file, encoded as a
	 * windows tick value.
	 */
	private long mnLastModified;

	/** Size of the linked file in bytes. */
	private int mnFileLength;

	/** Index of the icon resource in the resource file. */
	private int mnIconNumber;

	private int mnShowWndValue;

	/** A hotkey in Windows. */
	private int mnHotKey;

	/** Reserved by standard. */
	private int mnReserved1;

	/** Reserved by standard. */
	private int mnReserved2;

	//-------- CONSTRUCTORS --------

	/** Create empty uninitialized header. */
	public LnkFileHeader()
	{
	}

	/**
	 * Copy constructor.
	 * Creates a new header data instance from the given prototype.
	 * @param prototype source data object.
	 */
	public LnkFileHeader(LnkFileHeader prototype)
	{
		// Copies every field, including the valid flag, so a copy of an unread header is also
		// invalid. A null prototype throws NullPointerException.
		copyFields(prototype);
	}

	//-------- TYPE-SPECIFIC DUPLICATION --------

	/**
	 * Creates an independent duplicate of this header object.
	 * @see net.brirodor.util.DuplicateTool
	 * @return duplicate of this instance.
	 */
	@Override
	public LnkFileHeader duplicate()
	{
		// The duplicate is built through the copy constructor. Every field added to this class
		// must also be added to copyFields, sameAs and computeHash, or duplicates, equality and
		// hashing drift apart.
		return DuplicateTool.checkDuplicated(this, new LnkFileHeader(this));
	}

	//-------- TYPE-SPECIFIC VALUE ASSIGNMENT --------

	/**
	 * Assigns the state of the given prototype to this instance.
	 * @param prototype the prototype to copy data from.
	 * @throws ClassCastException if the prototype's class differs from
	 * the class of this instance.
	 */
	@Override
	public final void assign(LnkFileHeader prototype)
	{
		// The class must match exactly, and a null prototype fails here with NullPointerException
		// before anything is copied.
		if (this.getClass() != prototype.getClass()) throw new ClassCastException(
			"cannot assign " + prototype.getClass() + " to " + this.getClass());
		// Assigning an instance to itself does nothing.
		if (prototype != this) copyFrom(prototype);
	}

	/**
	 * Performs value assignment (excluding check for same instance).
	 * @param prototype the prototype to copy data from.
	 */
	protected void copyFrom(Object prototype)
	{
		// The cast relies on assign having checked the class; a caller passing any other type gets
		// a ClassCastException.
		copyFields((LnkFileHeader)prototype);
	}

	//-------- PUBLIC INTERFACE --------

	/**
	 * Tells whether the shortcut file was read correctly, i.e. whether the
	 * header magic and the shell link CLSID were found.
	 *
	 * @return <code>true</code> if this header was read
	 * correctly, <code>false</code> otherwise.
	 */
	public final boolean isValid()
	{
		return valid;
	}

	/**
	 * Lets a header built in memory be marked valid. writeTo writes the fields whatever this flag
	 * says.
	 */
	public final void setValid(boolean value)
	{
		valid = value;
	}

	/**
	 * Returns the raw ShortcutHeader flags field.
	 * @return the flags from the shortcut header.
	 */
	public final int getLinkFlags() { return mnFlags; }

	/**
	 * Sets the raw ShortcutHeader flags field.
	 * @param value the flags for the shortcut header.
	 */
	public final void setLinkFlags(int value) { mnFlags = value; }

	/**
	 * Returns the raw ShortcutHeader file attribute field.
	 * @return the file attributes from the shortcut header.
	 */
	public final int getFileAttributes()
	{
		return mnAttributes;
	}

	/**
	 * Sets the raw ShortcutHeader file attribute field.
	 * @param value the file attributes for the shortcut header.
	 */
	public final void setFileAttributes(int value)
	{
		mnAttributes = value;
	}

	/**
	 * Returns the raw ShortcutHeader creation time field.
	 * @return the creation time attribute of the linked file, encoded
	 * as a windows tick value.
	 */
	public final long getCreationTime() { return mnCreation; }

	/**
	 * Sets the raw ShortcutHeader creation time field.
	 * @param value the new creation time to set, encoded as a windows tick value.
	 */
	public final void setCreationTime(long value) { mnCreation = value; }

	/**
	 * Returns the raw ShortcutHeader access time field.
	 * @return the access time attribute of the linked file, encoded
	 * as a windows tick value.
	 */
	public final long getAccessTime() { return mnAccessTime; }

	/**
	 * Sets the raw ShortcutHeader access time field.
	 * @param value the access time time to set, encoded as a windows tick value.
	 */
	public final void setAccessTime(long value) { mnAccessTime = value; }

	/**
	 * Returns the raw ShortcutHeader last modification time field.
	 * @return the modification time attribute of the linked file, encoded
	 * as a windows tick value.
	 */
	public final long getWriteTime()
	{
		return mnLastModified;
	}

	/**
	 * Sets the raw ShortcutHeader modification time field.
	 * @param value the modification time time to set, encoded as a windows tick value.
	 */
	public final void setWriteTime(long value)
	{
		mnLastModified = value;
	}

	/**
	 * Returns the file size field.
	 * @return the file size of the linked file, in bytes.
	 */
	public final int getFileSize()
	{
		return mnFileLength;
	}

	/**
	 * Sets the file size field.
	 * @param value the file size to set, in bytes.
	 */
	public final void setFileSize(int value)
	{
		mnFileLength = value;
	}

	/**
	 * Returns the icon index field.
	 * @return the index of the icon resource.
	 */
	public final int getIconNumber()
	{
		return mnIconNumber;
	}

	/**
	 * Sets the icon index field.
	 * @param value the index of the icon resource.
	 */
	public final void setIconNumber(int value)
	{
		mnIconNumber = value;
	}

	/**
	 * Returns the raw ShortcutHeader show command field,
	 * usually one of <code>SHOW_NORMAL</code>, <code>SHOW_MAXIMIZED</code> or
	 * <code>SHOW_MINIMIZED</code>.
	 * @return the raw windows show command.
	 * @see #SHOW_NORMAL
	 * @see #SHOW_MAXIMIZED
	 * @see #SHOW_MINIMIZED
	 */
	public final int getShowCommand()
	{
		return mnShowWndValue;
	}

	/**
	 * Sets the raw ShortcutHeader show command field,
	 * usually <code>SHOW_NORMAL</code>, <code>SHOW_MAXIMIZED</code> or
	 * <code>SHOW_MINIMIZED</code>.
	 * @param value the new raw windows show command value to set.
	 * @see #SHOW_NORMAL
	 * @see #SHOW_MAXIMIZED
	 * @see #SHOW_MINIMIZED
	 */
	public final void setShowCommand(int value)
	{
		mnShowWndValue = value;
	}

	/**
	 * Returns the shortcut's hotkey, if any.
	 * @return the hotkey assigned for this shortcut, in windows format.
	 */
	public final int getHotKey()
	{
		return mnHotKey;
	}

	/**
	 * Sets the shortcut's hotkey.
	 * @param value the new hotkey to assign, in windows format.
	 */
	public final void setHotKey(int value)
	{
		mnHotKey = value;
	}

	/**
	 * Returns the first internal reserved field.
	 * @return the value of the field.
	 */
	public final int getReserved1()
	{
		return mnReserved1;
	}

	/**
	 * Sets the first internal reserved field.
	 * @param value the new value for this field
	 */
	public final void setReserved1(int value)
	{
		mnReserved1 = value;
	}

	/**
	 * Returns the second internal reserved field.
	 * @return the value of the field.
	 */
	public final int getReserved2()
	{
		return mnReserved2;
	}

	/**
	 * Sets the second internal reserved field.
	 * @param value the new value for this field
	 */
	public final void setReserved2(int value)
	{
		mnReserved2 = value;
	}

	//-------- TYPE I/O --------

	/**
	 * Reads this header from the given data stream.
	 * If magic or CLSID do not match, the header stays invalid.
	 *
	 * @param stream
	 *            the stream to read from.
	 *
	 * @throws IOException
	 *             if the header cannot be completely read.
	 */
	public void readFrom(LittleEndianInputStream stream) throws IOException
	{
		// Cleared first so that an early return or an IOException part way through leaves the
		// header invalid. Fields from an earlier read are not cleared and may be partly
		// overwritten.
		valid = false;

		// Check magic file signature.
		byte[] magicData = new byte[HEADER_SIZE_MAGIC.length];
		// The byte count is checked as well as the content, so a stream shorter than four bytes is
		// reported as an invalid header rather than read past.
		if (stream.readNBytes(magicData, 0, magicData.length) != magicData.length
			|| !EqualTool.equals(HEADER_SIZE_MAGIC, magicData))
		{
			LOG.warn("not a valid lnk file: unexpected magic");
			if (LOG.isDebugEnabled())
			{
				LOG.debug("expected: 0x" + HexTool.encode(HEADER_SIZE_MAGIC));
				LOG.debug("read:     0x" + HexTool.encode(magicData));
			}
			// Returns without throwing; callers must test isValid() before using any field.
			return;
		}
		//--- Read CLSID (for shortcut file, must be {00021401-0000-0000-c000-000000000046})
		byte[] clsidData = new byte[SHELL_LINK_CLSID_BYTES.length];
		// Read only after the magic matched, so the stream is now 4 bytes in and will be 20 bytes
		// in after the CLSID.
		if (stream.readNBytes(clsidData, 0, clsidData.length) != clsidData.length
			|| !EqualTool.equals(SHELL_LINK_CLSID_BYTES, clsidData))
		{
			LOG.warn("not a valid lnk file: unexpected GUID");
			if (LOG.isDebugEnabled())
			{
				LOG.debug("expected: 0x" + HexTool.encode(SHELL_LINK_CLSID_BYTES));
				LOG.debug("read:     0x" + HexTool.encode(clsidData));
			}
			return;
		}

		// All LnkShortcut header fields are little endian.
		mnFlags = stream.readLEInt();
		mnAttributes = stream.readLEInt();
		mnCreation = stream.readLELong();
		mnAccessTime = stream.readLELong();
		mnLastModified = stream.readLELong();
		mnFileLength = stream.readLEInt();
		mnIconNumber = stream.readLEInt();
		mnShowWndValue = stream.readLEInt();
		mnHotKey = stream.readLEInt();
		mnReserved1 = stream.readLEInt();
		mnReserved2 = stream.readLEInt();

		// Set only after every field was read, so isValid() never reports a half-read header.
		valid = true;
	}

	/**
	 * Transforms from windows epoch to java epoch.
	 *
	 * @return The java epoch minus the windows epoch
	 */
	private  static long windowsEpochOffset()
	{
		// The calendar comparison runs only with debug logging on and only produces warnings. The
		// hard-coded constant is returned in every case.
		if (LOG.isDebugEnabled())
		{
			TimeZone tz = TimeZone.getTimeZone("GMT");
			Calendar calRealJavaEpoch = new GregorianCalendar(1970, 1, 1);
			Calendar calRealWinEpoch = new GregorianCalendar(1601, 1, 1);
			calRealJavaEpoch.setTimeZone(tz);
			calRealWinEpoch.setTimeZone(tz);

			long diffMillis =
				calRealJavaEpoch.getTimeInMillis()
				- calRealWinEpoch.getTimeInMillis();
			if (diffMillis != WINDOWS_EPOCH_DIFF_MILLIS)
			{
				LOG.warn(
					"windows to java date offset calculation mismatches hard-coded value:");
				LOG.warn("calculated: " + diffMillis);
				LOG.warn("hard-coded: " + WINDOWS_EPOCH_DIFF_MILLIS);
			}
		}

		return WINDOWS_EPOCH_DIFF_MILLIS;
	}

	/**
	 * Returns a windows-format datetime value as a java-format datetime
	 * value representation.
	 * @param time datetime value as a Windows format long.
	 * @return datetime value as a java Date.
	 */
	public static Date toJavaDate(long time)
	{
		// Windows ticks are 100 ns units (10000 per millisecond). Example: 116444736000000000 /
		// 10000 = 11644473600000, minus the offset gives 0, the Java epoch. A zero field gives
		// -11644473600000 ms, i.e. 1601. Sub-millisecond ticks are dropped by the integer
		// division.
		long jdateAsMillis = time / TICKS_PER_MILLI - windowsEpochOffset();
		return new Date(jdateAsMillis);
	}

	/**
	 * Returns a java-format datetime value as a windows-format datetime
	 * value representation.
	 * @param date datetime value in milliseconds since the java epoch.
	 * @return datetime value as a windows format long.
	 */
	public static long toWindowsTime(long date)
	{
		// Inverse of toJavaDate, without sub-millisecond precision. Example: 0 becomes (0 +
		// 11644473600000) * 10000 = 116444736000000000 ticks. Millisecond values above roughly
		// Long.MAX_VALUE / 10000 wrap when multiplied.
		long millis = date + windowsEpochOffset();
		return millis * TICKS_PER_MILLI;
	}

	/**
	 * Writes this header to the given stream.
	 *
	 * @param out
	 *            the stream to write to.
	 *
	 * @throws IOException
	 *             if the write fails.
	 */
	public void writeTo( LittleEndianOutputStream out )
		throws IOException
	{
		// Magic and CLSID are always written, so output starts with a correct signature even for a
		// header that was never read or is marked invalid. The whole header is 76 bytes.
		out.write( HEADER_SIZE_MAGIC );
		out.write( SHELL_LINK_CLSID_BYTES );

		out.writeLEInt(mnFlags);
		out.writeLEInt(mnAttributes );
		out.writeLELong(mnCreation );
		out.writeLELong(mnAccessTime );
		out.writeLELong(mnLastModified );
		out.writeLEInt(mnFileLength );
		out.writeLEInt(mnIconNumber );
		out.writeLEInt(mnShowWndValue );
		out.writeLEInt(mnHotKey );
		out.writeLEInt(mnReserved1 );
		out.writeLEInt(mnReserved2 );
	}

	/**
	 * Produces output only at debug level and decodes only the first eight link flags. printTo
	 * gives the same information regardless of log level.
	 */
	public void logHeader()
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("header data:");
			LOG.debug("- mnFlags:        0x" + Integer.toHexString(mnFlags));
			LOG.debug("  - has item ids: " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ITEM_ID_LIST));
			LOG.debug("  - is dir/file:  " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_LINK_INFO));
			LOG.debug("  - has descr:    " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_NAME));
			LOG.debug("  - has rel path: " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_RELATIVE_PATH));
			LOG.debug("  - has work dir: " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_WORKING_DIR));
			LOG.debug("  - has cmd line: " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ARGUMENTS));
			LOG.debug("  - has icon:     " +
				FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ICON_LOCATION));
			LOG.debug("  - is unicode:   " +
				FlagTool.isSet(mnFlags, LINK_FLAG_IS_UNICODE));
			LOG.debug("- mnAttributes:   0x" + Integer.toHexString(mnAttributes));
			LOG.debug("  - read only:    " +
				FlagTool.isSet(mnAttributes, ATTR_READ_ONLY));
			LOG.debug("  - hidden:       " +
				FlagTool.isSet(mnAttributes, ATTR_HIDDEN));
			LOG.debug("  - system:       " +
				FlagTool.isSet(mnAttributes, ATTR_SYSTEM));
			LOG.debug("  - directory:    " +
				FlagTool.isSet(mnAttributes, ATTR_DIRECTORY));
			LOG.debug("  - archive:      " +
				FlagTool.isSet(mnAttributes, ATTR_ARCHIVE));
			LOG.debug("  - normal:       " +
				FlagTool.isSet(mnAttributes, ATTR_NORMAL));
			LOG.debug("  - temporary:    " +
				FlagTool.isSet(mnAttributes, ATTR_TEMPORARY));
			LOG.debug("  - sparse file:  " +
				FlagTool.isSet(mnAttributes, ATTR_SPARSE_FILE ));
			LOG.debug("  - reparse pt:   " +
				FlagTool.isSet(mnAttributes, ATTR_REPARSE_POINT));
			LOG.debug("  - compressed:   " +
				FlagTool.isSet(mnAttributes, ATTR_COMPRESSED));
			LOG.debug("  - offline:      " +
				FlagTool.isSet(mnAttributes, ATTR_OFFLINE));
			LOG.debug("  - not indexed:  " +
				FlagTool.isSet(mnAttributes, ATTR_NOT_CONTENT_INDEXED));
			LOG.debug("  - encrypted:    " +
				FlagTool.isSet(mnAttributes, ATTR_ENCRYPTED));
			// Time fields go through toJavaDate, so an unset (zero) time shows as a 1601 date
			// rather than being omitted.
			String dtmPtrn = "yyyy-MM-dd HH:mm:ss.SSSZ";
			LOG.debug("- mnCreation:     0x" + Long.toHexString(mnCreation)
				+ " -> " + DateTool.format(dtmPtrn, toJavaDate(mnCreation)));
			LOG.debug("- mnAccessTime:   0x" + Long.toHexString(mnAccessTime)
				+ " -> " + DateTool.format(dtmPtrn, toJavaDate(mnAccessTime)));
			LOG.debug("- mnLastModified: 0x" + Long.toHexString(mnLastModified)
				+ " -> " + DateTool.format(dtmPtrn, toJavaDate(mnLastModified)));
			LOG.debug("- mnFileLength:   0x" + Integer.toHexString(mnFileLength));
			LOG.debug("- mnIconNumber:   0x" + Integer.toHexString(mnIconNumber));

			String showStr = null;
			// Values other than the three SHOW_* constants are labelled unknown, not rejected.
			switch (mnShowWndValue) {
				case SHOW_NORMAL: showStr = " -> normal (restored)";
					break;
				case SHOW_MAXIMIZED: showStr = " -> maximized";
					break;
				case SHOW_MINIMIZED: showStr = " -> minimized";
					break;
				default: showStr = " -> unknown";
			}
			LOG.debug("- mnShowWndValue: 0x" +
				Integer.toHexString(mnShowWndValue) + showStr);
			LOG.debug("- mnHotKey:       0x" + Integer.toHexString(mnHotKey));
			LOG.debug("- mnReserved1:    0x" + Integer.toHexString(mnReserved1));
			LOG.debug("- mnReserved2:    0x" + Integer.toHexString(mnReserved2));
		}
	}

	/**
	 * Always prints, independent of log level. Unlike logHeader, it also shows file size and icon
	 * index in decimal.
	 */
	public void printTo(PrintWriter out)
	{
		out.println("header data:");
		out.println("- mnFlags:            0x" + Integer.toHexString(mnFlags));
		out.println("  - has item ids:     " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ITEM_ID_LIST));
		out.println("  - has local info:   " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_LINK_INFO));
		out.println("  - has descr:        " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_NAME));
		out.println("  - has rel path:     " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_RELATIVE_PATH));
		out.println("  - has work dir:     " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_WORKING_DIR));
		out.println("  - has cmd line:     " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ARGUMENTS));
		out.println("  - has icon:         " +
			FlagTool.isSet(mnFlags, LINK_FLAG_HAS_ICON_LOCATION));
		out.println("  - is unicode:       " +
			FlagTool.isSet(mnFlags, LINK_FLAG_IS_UNICODE));
		out.println("- mnAttributes:       0x" + Integer.toHexString(mnAttributes));
		out.println("  - read only:        " +
			FlagTool.isSet(mnAttributes, ATTR_READ_ONLY));
		out.println("  - hidden:           " +
			FlagTool.isSet(mnAttributes, ATTR_HIDDEN));
		out.println("  - system:           " +
			FlagTool.isSet(mnAttributes, ATTR_SYSTEM));
		out.println("  - directory:        " +
			FlagTool.isSet(mnAttributes, ATTR_DIRECTORY));
		out.println("  - archive:          " +
			FlagTool.isSet(mnAttributes, ATTR_ARCHIVE));
		out.println("  - normal:           " +
			FlagTool.isSet(mnAttributes, ATTR_NORMAL));
		out.println("  - temporary:        " +
			FlagTool.isSet(mnAttributes, ATTR_TEMPORARY));
		out.println("  - sparse file:      " +
			FlagTool.isSet(mnAttributes, ATTR_SPARSE_FILE ));
		out.println("  - reparse pt:       " +
			FlagTool.isSet(mnAttributes, ATTR_REPARSE_POINT));
		out.println("  - compressed:       " +
			FlagTool.isSet(mnAttributes, ATTR_COMPRESSED));
		out.println("  - offline:          " +
			FlagTool.isSet(mnAttributes, ATTR_OFFLINE));
		out.println("  - not indexed:      " +
			FlagTool.isSet(mnAttributes, ATTR_NOT_CONTENT_INDEXED));
		out.println("  - encrypted:        " +
			FlagTool.isSet(mnAttributes, ATTR_ENCRYPTED));
		String dtmPtrn = "yyyy-MM-dd HH:mm:ss.SSSZ";
		out.println("- mnCreationTime:     0x" + Long.toHexString(mnCreation)
			+ " = " + DateTool.format(dtmPtrn, toJavaDate(mnCreation)));
		out.println("- mnAccessTime:       0x" + Long.toHexString(mnAccessTime)
			+ " = " + DateTool.format(dtmPtrn, toJavaDate(mnAccessTime)));
		out.println("- mnLastModifiedTime: 0x" + Long.toHexString(mnLastModified)
			+ " = " + DateTool.format(dtmPtrn, toJavaDate(mnLastModified)));
		out.println("- mnFileLength:       0x" + Integer.toHexString(mnFileLength)
			 + " = " + mnFileLength);
		out.println("- mnIconNumber:       0x" + Integer.toHexString(mnIconNumber)
			+ " = " + mnIconNumber);

		String showStr = null;
		switch (mnShowWndValue)
		{
		case SHOW_NORMAL:
			showStr = " -> normal (restored)";
			break;
		case SHOW_MAXIMIZED:
			showStr = " -> maximized";
			break;
		case SHOW_MINIMIZED:
			showStr = " -> minimized";
			break;
		default:
			showStr = " -> unknown";
		}

		out.println("- mnShowWndValue:     0x" +
			Integer.toHexString(mnShowWndValue) + showStr);
		out.println("- mnHotKey:           0x" + Integer.toHexString(mnHotKey));
		out.println("- mnReserved1:        0x" + Integer.toHexString(mnReserved1));
		out.println("- mnReserved2:        0x" + Integer.toHexString(mnReserved2));
	}

	//-------- TYPE SEMANTICS OVERRIDE --------

	/**
	 * Compares this item with the given one for equality.
	 * This final implementation implicitly yields <code>false</code>
	 * for <code>null</code> or for instances of exotic types.
	 * Equality requires that attribute types match exactly, so that
	 * instances of subclasses never take part in "regular" equality.
	 * @param alien the other object to compare.
	 * @return <code>true</code> if the other object is of the same type
	 * and is equivalent with this object; <code>false</code> otherwise.
	 */
	@Override
	public final boolean equals(final Object alien)
	{
		// Check reference identity before all else.
		if (alien == this) return true;

		// Null and type-mismatches are unequal.
		if (alien == null || this.getClass() != alien.getClass())
			return false;

		// Delegate attribute comparison to instance-specific comparator.
		// NOTE that this step is legal because the same-type requirement
		// "this.getClass() == alien.getClass()" assures that the called attribute
		// accessor methods return values of the same compile-time type.
		return sameAs(alien);
	}

	/**
	 * Worker routine for type-specific attribute comparison.
	 * Note that nullity and type equivalence are already checked in this
	 * situation.
	 * @param alien the other object to compare attributes.
	 * @return <code>true</code> if the other object has data equivalent to
	 * this instance.
	 */
	protected boolean sameAs(final Object alien)
	{
		final LnkFileHeader that = (LnkFileHeader)alien;
		// The valid flag takes part in equality. A hand-built header equals a read one with the
		// same fields only after setValid(true).
		return EqualTool.equals(this.valid, that.valid)
			&& EqualTool.equals(this.mnFlags, that.mnFlags)
			&& EqualTool.equals(this.mnAttributes, that.mnAttributes)
			&& EqualTool.equals(this.mnCreation, that.mnCreation)
			&& EqualTool.equals(this.mnAccessTime, that.mnAccessTime)
			&& EqualTool.equals(this.mnLastModified , that.mnLastModified)
			&& EqualTool.equals(this.mnFileLength , that.mnFileLength)
			&& EqualTool.equals(this.mnIconNumber, that.mnIconNumber)
			&& EqualTool.equals(this.mnShowWndValue, that.mnShowWndValue)
			&& EqualTool.equals(this.mnHotKey, that.mnHotKey)
			&& EqualTool.equals(this.mnReserved1, that.mnReserved1)
			&& EqualTool.equals(this.mnReserved2, that.mnReserved2);
	}

	/**
	 * Root hash code.
	 * This final implementation combines the hash of <code>getClass()</code>
	 * with {@link #computeHash computeHash()}, which computes the hash
	 * over the class-specific attributes.
	 * @return the hash code for this object.
	 */
	@Override
	public final int hashCode()
	{
		// Mixing in the class hash matches equals, which treats different classes as unequal.
		return HashTool.combine(getClass().hashCode(), computeHash());
	}

	/**
	 * Worker routine for type-specific attribute hash code computation.
	 * @return the hash code for the attributes of this class.
	 */
	protected int computeHash()
	{
		// Must cover exactly the fields compared in sameAs, or equal headers could hash
		// differently.
		return HashTool.combine(new int[]
		{
			HashTool.compute(valid),
			HashTool.compute(mnFlags),
			HashTool.compute(mnAttributes),
			HashTool.compute(mnCreation),
			HashTool.compute(mnAccessTime),
			HashTool.compute(mnLastModified),
			HashTool.compute(mnFileLength),
			HashTool.compute(mnIconNumber),
			HashTool.compute(mnShowWndValue ),
			HashTool.compute(mnHotKey),
			HashTool.compute(mnReserved1),
			HashTool.compute(mnReserved2)
		});
	}

	//-------- CLASS-SPECIFIC --------

	/**
	 * Copies all fields from the given prototype to this instance.
	 * @param prototype the source to copy the data from.
	 */
	private void copyFields(final LnkFileHeader prototype)
	{
		// Every persistent field is a primitive, so this copy shares no state with the prototype.
		valid = prototype.valid;
		mnFlags = prototype.mnFlags;
		mnAttributes = prototype.mnAttributes;
		mnCreation = prototype.mnCreation;
		mnAccessTime = prototype.mnAccessTime;
		mnLastModified = prototype.mnLastModified;
		mnFileLength = prototype.mnFileLength;
		mnIconNumber = prototype.mnIconNumber;
		mnShowWndValue = prototype.mnShowWndValue;
		mnHotKey = prototype.mnHotKey;
		mnReserved1 = prototype.mnReserved1;
		mnReserved2 = prototype.mnReserved2;
	}
}
