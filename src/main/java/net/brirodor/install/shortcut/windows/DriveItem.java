/*
 * Represents a drive entry in a shortcut's shell item list, holding the drive name as a
 * non-unicode terminated string. read builds an item from a name read off a little-endian stream,
 * and writeBody writes that same string form back, zero-padded to a fixed body size, so the two
 * mirror each other.
 */
package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;

import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;

final class DriveItem extends ShellItem
{
	public static final byte DRIVE_TYPE = 0x2f;
	
	private static final Logger LOGGER = Logger.getLogger(WindowsShortcut.class);

	private final String driveName;
	
	// constructor
	public DriveItem(String driveName)
	{
		super(DriveItem.DRIVE_TYPE, "Drive");
		this.driveName = driveName;
	}

	// getters
	public final String getDriveName()
	{
		return this.driveName;
	}

	// reading

	public static DriveItem read(LittleEndianInputStream is)
			throws IOException
	{
		String driveName = ShortcutStrings.readTerminatedString(is, false); // not unicode
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("  Drive:              " + driveName);
		}
		return new DriveItem(driveName);
	}

	@Override
	protected final void writeBody(LittleEndianOutputStream os)
			throws IOException
	{
		byte[] driveNameBytes = ShortcutStrings.writeTerminatedString(this.driveName, false); // not unicode
		os.write(driveNameBytes);
		// pad the body with zero bytes up to its fixed size
		final int bodySize = 22;
		// Writes one zero byte per missing position; a 4-byte encoded name gets 18 padding bytes,
		// while a name of 22 bytes or more gets none.
		for ( int index = driveNameBytes.length; index < bodySize; index++ )
		{
			os.writeByte( 0 );
		}
	}
	
	// dump/print
	
	@Override
	public final void print(PrintWriter out)
	{
		out.println("  Drive:              " + this.driveName);
	}
}
