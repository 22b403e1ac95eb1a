package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;

import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.FlagTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;

/**
 * Network volume table, part of the link information section
 * of a lnk file. Holds the network share name and, optionally,
 * the device name and the network provider type.
 */

final class LnkNetworkVolumeTable
	implements Assignable<LnkNetworkVolumeTable> , Duplicatable<LnkNetworkVolumeTable>
{
	//-------- CONSTANTS --------

	public static final int VALID_DEVICE                      = 0x00000001;
	public static final int VALID_NET_TYPE                    = 0x00000002;

	//-------- STATICS --------

	private static final Logger LOG = Logger.getLogger(WindowsShortcut.class);

	/** Size of the volume label table header in bytes. */
	private static final int HEADER_SIZE = 20;

	//-------- VARIABLES --------

	private int flags;
	/**
	 * Meaningful only when VALID_NET_TYPE is set; writeTo writes 0 in its place otherwise.
	 */
	private int netProviderType;

	/**
	 * Always read from the stream; its length is bounded by the device name offset or by maxSize.
	 */
	private String shareName;
	/**
	 * Null whenever VALID_DEVICE is clear after readFrom.
	 */
	private String deviceName;

	//-------- CONSTRUCTORS --------


	/**
	 * Create uninitialized network volume table.
	 */
	public LnkNetworkVolumeTable()
	{
	}

	/**
	 * Copy constructor. Creates a new table from the given prototype.
	 * @param prototype the source table to take data from.
	 */
	public LnkNetworkVolumeTable(LnkNetworkVolumeTable prototype)
	{
		// Strings are shared with the prototype by reference; they are immutable, so the copy is
		// still independent.
		copyFields(prototype);
	}

	//-------- TYPE-SPECIFIC DUPLICATION --------


	/**
	 * Creates a new instance duplicating this instance.
	 * @return duplicate of this instance.
	 * @see net.brirodor.util.DuplicateTool
	 */
	@Override
	public LnkNetworkVolumeTable duplicate()
	{
		return DuplicateTool.checkDuplicated(this, new LnkNetworkVolumeTable(this));
	}

	//-------- TYPE-SPECIFIC VALUE ASSIGNMENT --------

	/**
	 * Assigns the state of the given prototype to this instance.
	 * @param prototype the prototype to copy data from.
	 * @throws ClassCastException if the prototype's class differs from
	 * the class of this instance.
	 */
	@Override
	public final void assign(LnkNetworkVolumeTable prototype)
	{
		if (this.getClass() != prototype.getClass()) throw new ClassCastException(
			"cannot assign " + prototype.getClass() + " to " + this.getClass());
		if (prototype != this) copyFrom(prototype);
	}

	/**
	 * Performs value assignment (excluding check for same instance).
	 * @param prototype the prototype to copy data from.
	 */
	protected void copyFrom(Object prototype)
	{
		copyFields((LnkNetworkVolumeTable)prototype);
	}

	//-------- PUBLIC INTERFACE --------

	public final int getFlags()
	{
		return flags;
	}

	public final void setFlags(int value)
	{
		flags = value;
	}

	public final int getNetProviderType()
	{
		return netProviderType;
	}

	public final void setNetProviderType(int value)
	{
		netProviderType = value;
	}

	public final String getShareName()
	{
		return shareName;
	}

	public final void setShareName(String value)
	{
		shareName = value;
	}

	public final String getDeviceName()
	{
		return deviceName;
	}

	public final void setDeviceName(String value)
	{
		deviceName = value;
	}

	//-------- TYPE I/O --------


	/**
	 * Reads this structure from the given data stream.
	 *
	 * @param in stream to read data from.
	 * @param maxSize absolute maximum size of the net volume label table
	 * in bytes, guaranteed by external information. Used to check
	 * the consistency of this volume label table.
	 * @throws IOException if the volume label table can't be read.
	 */
	public void readFrom(LittleEndianInputStream in, int maxSize) throws IOException
	{
		int numBytes = HEADER_SIZE + 1;

		int nvtSize = in.readLEInt();
		// The size counts the 20-byte header itself (five 4-byte ints) plus at least one byte for
		// the share name terminator.
		if (nvtSize < HEADER_SIZE + 1)
		{
			throw new IOException(
				"network volume table header too small (< " +
				(HEADER_SIZE + 1) + " bytes): " + nvtSize);
		}
		// All offsets below are relative to the start of this table and are bounded by the
		// caller's maxSize, not by the size field just read.
		if (nvtSize > maxSize)
		{
			throw new IOException(
				"network volume table too large: 0x" + Integer.toHexString(nvtSize) +
				" instead of the maximum possible 0x" + Integer.toHexString(maxSize) + " bytes");
		}

		this.flags = in.readLEInt();
		int nameOffset = in.readLEInt();
		int devNameOffset = in.readLEInt();
		this.netProviderType = in.readLEInt();

		// Check for consistency of name offsets against maximum size of
		// this volume label table.
		if (nameOffset < HEADER_SIZE)
		{
			throw new IOException(
				"network share name offset too small (< " + HEADER_SIZE +
				" bytes): " + nameOffset);
		}
		// A name offset at or past maxSize would leave no room for even a terminator.
		if (nameOffset >= maxSize)
		{
			throw new IOException("network share name offset points beyond" +
				" structure end: 0x" + Integer.toHexString(nameOffset) +
				" instead of the maximum possible 0x" + Integer.toHexString(maxSize));
		}
		// The device name offset is checked and used only when VALID_DEVICE is set; otherwise its
		// value is ignored.
		boolean hasDeviceName = FlagTool.isSet(flags, VALID_DEVICE);
		if (hasDeviceName)
		{
			// The device name must follow the share name, because the share name length is taken
			// as the distance between the two offsets.
			if (devNameOffset < nameOffset)
			{
				throw new IOException(
					"device name offset too small (< " + nameOffset +
					" bytes): " + devNameOffset);
			}
			if (devNameOffset >= maxSize)
			{
				throw new IOException("device name offset points beyond" +
					" structure end: 0x" + Integer.toHexString(devNameOffset) +
					" instead of the maximum possible 0x" + Integer.toHexString(maxSize));
			}
		}

		// Bytes between the 20-byte header and the share name are read and thrown away. Example:
		// nameOffset 24 skips 4 bytes. writeTo never reproduces them, since it always puts the
		// name at offset 20.
		int skip = nameOffset - HEADER_SIZE;
		if (skip > 0)
		{
			LOG.warn("reading additional " + skip + " bytes at end of " +
				"network volume table header: will be discarded");
			byte[] skipped = new byte[skip];
			int readBytes = in.readNBytes(skipped, 0, skip);
			if (readBytes != skip)
			{
				throw new IOException(
					"truncated network volume table header: missing " + (skip - readBytes) + " bytes");
			}
		}

		// Example: nameOffset 20 and devNameOffset 32 allow 12 bytes for the share name. Without a
		// device name, the share name may run up to maxSize.
		this.shareName = ShortcutStrings.readStringOfLength(
			in, (hasDeviceName ? devNameOffset : maxSize) - nameOffset, false);

		// deviceName is reset to null when the flag is clear, so re-reading into an instance
		// clears an old value.
		if (hasDeviceName)
		{
			this.deviceName =
				ShortcutStrings.readStringOfLength(in, maxSize - devNameOffset, false);
		}
		else this.deviceName = null;
	}

	/**
	 * Returns the size of this object in a serialized representation,
	 * e.g. in a windows file.
	 * @return the size of the object in bytes.
	 */
	public int sizeInBytes()
	{
		// Must equal the number of bytes writeTo emits. Both count the device name bytes whatever
		// VALID_DEVICE says.
		return HEADER_SIZE + ShortcutStrings.terminatedLength(shareName, false) +
			ShortcutStrings.terminatedLength(deviceName, false);
	}


	/**
	 * Writes the volume label table to a specified stream.
	 * @param out stream to write data to.
	 * @throws IOException on write errors.
	 */
	public void writeTo(LittleEndianOutputStream out) throws IOException
	{
		// Both strings are encoded up front because the size and the device name offset depend on
		// their encoded lengths.
		byte[] sn = ShortcutStrings.writeTerminatedString(shareName, false);
		byte[] dn = ShortcutStrings.writeTerminatedString(deviceName, false);
		boolean hasDevName = FlagTool.isSet(flags, VALID_DEVICE);
		boolean hasNetType = FlagTool.isSet(flags, VALID_NET_TYPE);

		// Calculate offsets.
		int size = HEADER_SIZE + sn.length + dn.length;
		int nameOffset = HEADER_SIZE;
		int devNameOffset = 0;
		// Example: a 12-byte share name puts the device name at 20 + 12 = 32. The offset stays 0
		// when VALID_DEVICE is clear.
		if (hasDevName) devNameOffset = HEADER_SIZE + sn.length;

		out.writeLEInt(size);
		out.writeLEInt(flags);
		out.writeLEInt(nameOffset);
		out.writeLEInt(devNameOffset);
		// The provider type is written as 0 unless VALID_NET_TYPE is set, so a value set without
		// the flag is not written.
		out.writeLEInt((hasNetType ? netProviderType : 0));
		out.write(sn);
		out.write(dn);
	}

	/**
	 * Logs the contents of this table at debug level.
	 */
	public void logDebug()
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("network volume table:");
			LOG.debug("- Flags:            0x" + Integer.toHexString(flags));
			LOG.debug("- NetProviderType:  0x" + Integer.toHexString(netProviderType));
			LOG.debug("- NetShareName:     '" + shareName + "'");
			LOG.debug("- DeviceName:       '" + deviceName + "'");
		}
	}

	/**
	 * Writes the contents of this instance to a PrintWriter.
	 * @param out the writer to print to.
	 */
	public void printTo(PrintWriter out)
	{
		out.println("network volume table:");
		out.println("- Flags:              0x" + Integer.toHexString(flags));
		boolean hasDevName = FlagTool.isSet(flags, VALID_DEVICE);
		boolean hasNetType = FlagTool.isSet(flags, VALID_NET_TYPE);
		out.println("  - valid device:     " + hasDevName);
		out.println("  - valid net type:   " + hasNetType);
		// Unlike logDebug, fields whose flag is clear are left out of this output.
		if (hasNetType)
			out.println("- NetProviderType:    0x" + Integer.toHexString(netProviderType));
		out.println("- NetShareName:       " + ShortcutStrings.quote(shareName));
		if (hasDevName)
			out.println("- DeviceName:         " + ShortcutStrings.quote(deviceName));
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
		final LnkNetworkVolumeTable that = (LnkNetworkVolumeTable)alien;
		return EqualTool.equals(this.flags, that.flags)
			&& EqualTool.equals(this.netProviderType, that.netProviderType)
			&& EqualTool.equals(this.shareName, that.shareName)
			&& EqualTool.equals(this.deviceName, that.deviceName);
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
		return HashTool.combine(getClass().hashCode(), computeHash());
	}

	/**
	 * Worker routine for type-specific attribute hash code computation.
	 * @return the hash code for the attributes of this class.
	 */
	protected int computeHash()
	{
		return HashTool.combine(new int[]
		{
			HashTool.compute(flags),
			HashTool.compute(netProviderType),
			HashTool.compute(shareName),
			HashTool.compute(deviceName)
		});
	}

	//-------- CLASS-SPECIFIC --------

	/**
	 * Copies all fields from the given prototype to this instance.
	 * @param prototype the source to copy the data from.
	 */
	private void copyFields(final LnkNetworkVolumeTable prototype)
	{
		this.flags = prototype.flags;
		this.netProviderType = prototype.netProviderType;
		this.shareName = prototype.shareName;
		this.deviceName = prototype.deviceName;
	}
}
