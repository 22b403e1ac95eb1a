/*
 * Represents a root shell item: type byte 0x1f, then a one-byte sort index and a 16-byte GUID.
 * read turns the body bytes into a lowercase UUID string, and writeBody turns that string back
 * into bytes with the same mixed byte order; ShellItem.writeItem writes the type byte in front of
 * the body. isMyComputer and isAlternateRoot check both the sort index and the GUID, and
 * getGuidName caches its ClsidMap lookup.
 */
package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;

final class RootFolderItem extends ShellItem
{
	// - Class Fields
	
	/** rootFolder with GUID */
	public static final byte ROOT_TYPE = 0x1f;
	
	/* rootFolder (sort index), for My Computer: */
	public static final byte MY_COMPUTER_SORT_INDEX = 0x50;

	/* rootFolder (sort index), for ROOT folders: */
	public static final byte ALT_ROOT_SORT_INDEX = 0x68;
	
	/**
	 * Shares the WindowsShortcut log category.
	 */
	private static final Logger LOGGER = Logger.getLogger(WindowsShortcut.class);
	
	// - Start of Fields
	private final byte sortIndex;
	/**
	 * Kept as text; writeBody passes it to UUID.fromString, so it must be in standard UUID form.
	 */
	private final String guid;
	/**
	 * Filled lazily by getGuidName.
	 */
	private String cachedGuidName;
	// - End of Fields

	// constructor
	public RootFolderItem(byte sortIndex, String guid)
	{
		// The type byte is fixed to ROOT_TYPE, so every item of this class writes 0x1f ahead of
		// its body.
		super(RootFolderItem.ROOT_TYPE, "ROOT");
		this.sortIndex = sortIndex;
		this.guid = guid;
	}
	
	// getters and setters
	public final byte getSortIndex()
	{
		return this.sortIndex;
	}

	public final String getGuid()
	{
		return this.guid;
	}

	public final boolean isMyComputer()
	{
		// Both the sort index and the GUID have to match; String.equals is case-sensitive.
		return this.sortIndex == MY_COMPUTER_SORT_INDEX && ClsidMap.computerClsid.equals(this.guid);
	}

	public final boolean isAlternateRoot()
	{
		// Matches the alternate root sort index together with ClsidMap.networkClsid.
		return this.sortIndex == ALT_ROOT_SORT_INDEX && ClsidMap.networkClsid.equals(this.guid);
	}

	/**
	 * Synchronized so concurrent first calls do not race on the cache; a null lookup result is not
	 * cached and the lookup runs again on each call.
	 */
	public final synchronized String getGuidName()
	{
		if ( this.cachedGuidName == null )
		{
			this.cachedGuidName = ClsidMap.lookup(this.guid);
		}
		return this.cachedGuidName;
	}

	// reading

	public static RootFolderItem read(LittleEndianInputStream is)
	throws IOException
	{
		// sort index
		byte sortIndex = is.readByte( );
		// The GUID takes exactly 16 bytes right after the sort index.
		byte[] guidBuffer = new byte[16];
		is.readFully(guidBuffer);
		// The first three groups are little-endian, so bytes 3,2,1,0 then 5,4 then 7,6 form the
		// high long; bytes 00 01 02 03 04 05 06 07 give the text prefix 03020100-0504-0706.
		long guidMostSignificantBits = 0L
		| ((((long) guidBuffer[3]) & 0xffL) << 56) & 0xff00000000000000L
		| ((((long) guidBuffer[2]) & 0xffL) << 48) & 0x00ff000000000000L
		| ((((long) guidBuffer[1]) & 0xffL) << 40) & 0x0000ff0000000000L
		| ((((long) guidBuffer[0]) & 0xffL) << 32) & 0x000000ff00000000L
		| ((((long) guidBuffer[5]) & 0xffL) << 24) & 0x00000000ff000000L
		| ((((long) guidBuffer[4]) & 0xffL) << 16) & 0x0000000000ff0000L
		| ((((long) guidBuffer[7]) & 0xffL) << 8) & 0x000000000000ff00L
		| ((((long) guidBuffer[6]) & 0xffL)) & 0x00000000000000ffL;
		// The last eight bytes are stored in order, so bytes 08 through 0f become
		// 0809-0a0b0c0d0e0f.
		long guidLeastSignificantBits = 0L
		| ((((long) guidBuffer[8]) & 0xffL) << 56) & 0xff00000000000000L
		| ((((long) guidBuffer[9]) & 0xffL) << 48) & 0x00ff000000000000L
		| ((((long) guidBuffer[10]) & 0xffL) << 40) & 0x0000ff0000000000L
		| ((((long) guidBuffer[11]) & 0xffL) << 32) & 0x000000ff00000000L
		| ((((long) guidBuffer[12]) & 0xffL) << 24) & 0x00000000ff000000L
		| ((((long) guidBuffer[13]) & 0xffL) << 16) & 0x0000000000ff0000L
		| ((((long) guidBuffer[14]) & 0xffL) << 8) & 0x000000000000ff00L
		| ((((long) guidBuffer[15]) & 0xffL)) & 0x00000000000000ffL;
		UUID uuid = new UUID(guidMostSignificantBits, guidLeastSignificantBits);
		// Lowercasing gives one fixed case for the String.equals comparisons in isMyComputer and
		// isAlternateRoot.
		String guid = uuid.toString().toLowerCase();
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("ROOT:     " + ClsidMap.lookup(guid));
		}
		// No check is made on the sort index, so any value read is kept.
		return new RootFolderItem(sortIndex, guid);
	}

	@Override
	protected final void writeBody(LittleEndianOutputStream os)
			throws IOException
	{
		// sort index
		os.writeByte(this.sortIndex);
		// Reverses read: each long is split into bytes and placed at the same mixed positions that
		// read took them from.
		byte[] guidBuffer = new byte[16];
		{
			// uuid
			UUID uuid = UUID.fromString(this.guid);
			// UUID.fromString throws IllegalArgumentException if guid is not a valid UUID string.
			long guidMostSignificantBits = uuid.getMostSignificantBits();
			long guidLeastSignificantBits = uuid.getLeastSignificantBits();
			{
				// Bytes 0-3, 4-5 and 6-7 are written in reversed order within each group, undoing
				// the swaps in read.
				guidBuffer[3] = (byte) ((guidMostSignificantBits >> 56) & 0x00ffL);
				guidBuffer[2] = (byte) ((guidMostSignificantBits >> 48) & 0x00ffL);
				guidBuffer[1] = (byte) ((guidMostSignificantBits >> 40) & 0x00ffL);
				guidBuffer[0] = (byte) ((guidMostSignificantBits >> 32) & 0x00ffL);
				guidBuffer[5] = (byte) ((guidMostSignificantBits >> 24) & 0x00ffL);
				guidBuffer[4] = (byte) ((guidMostSignificantBits >> 16) & 0x00ffL);
				guidBuffer[7] = (byte) ((guidMostSignificantBits >> 8) & 0x00ffL);
				guidBuffer[6] = (byte) ((guidMostSignificantBits >> 0) & 0x00ffL);
			}
			{
				// The low long is written most significant byte first, in plain order.
				guidBuffer[8] = (byte) ((guidLeastSignificantBits >> 56) & 0x00ffL);
				guidBuffer[9] = (byte) ((guidLeastSignificantBits >> 48) & 0x00ffL);
				guidBuffer[10] = (byte) ((guidLeastSignificantBits >> 40) & 0x00ffL);
				guidBuffer[11] = (byte) ((guidLeastSignificantBits >> 32) & 0x00ffL);
				guidBuffer[12] = (byte) ((guidLeastSignificantBits >> 24) & 0x00ffL);
				guidBuffer[13] = (byte) ((guidLeastSignificantBits >> 16) & 0x00ffL);
				guidBuffer[14] = (byte) ((guidLeastSignificantBits >> 8) & 0x00ffL);
				guidBuffer[15] = (byte) ((guidLeastSignificantBits >> 0) & 0x00ffL);
			}
		}
		// Only the body is written here; writeItem has already written the type byte.
		os.write(guidBuffer);
	}

	// dump/print
	
	@Override
	public final void print(PrintWriter out)
	{
		// Shows the looked-up name; the sort index is not printed.
		out.println("  ROOT:               " + this.getGuidName());
	}
}
