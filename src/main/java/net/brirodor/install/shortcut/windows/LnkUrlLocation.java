package net.brirodor.install.shortcut.windows;

import java.io.IOException;
import java.io.PrintWriter;

import net.brirodor.util.LittleEndianInputStream;
import net.brirodor.util.LittleEndianOutputStream;
import net.brirodor.util.Logger;
import net.brirodor.util.StringTool;

/**
 * Contains the url to a web page.
 * <p>
 * Client programs shouldn't use this class directly. Use
 * {@link WindowsShortcut} instead.
 * </p>
 */

final class LnkUrlLocation extends ShellItem
{
	//-------- STATICS --------

	/** Type code of a URL type item. */
	public static final byte URL_TYPE = 0x61;

	private static final Logger LOG =
		Logger.getLogger(WindowsShortcut.class);

	//-------- VARIABLES --------

	/** The URL to which the shortcut is pointing. */
	private final String url;

	//-------- CONSTRUCTORS --------


	/**
	 * Create an URL item from the given scalar properties.
	 * @param url the url of the web target.
	 */
	public LnkUrlLocation(String url)
	{
		// Tags the item with type code 0x61 so it is written as a URL item.
		super(URL_TYPE, "URL");
		this.url = url;
	}

	//-------- PUBLIC INTERFACE --------

	/**
	 * Returns the URL to which the shortcut points.
	 * @return the URL string.
	 */
	public final String getUrl()
	{
		return url;
	}

	//-------- TYPE I/O --------

	public static LnkUrlLocation readFrom(LittleEndianInputStream in) throws IOException
	{
		// Read file URL; the surrounding values are only logged.
		byte fieldA = in.readByte();
		// Layout is one byte, a 4-byte int, a terminated string read with the flag set to true,
		// then a 2-byte short. Only the URL is kept.
		int fieldB = in.readLEInt();
		String url = ShortcutStrings.readTerminatedString(in, true);
		short fieldC = in.readLEShort();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("A:        " + StringTool.toHexString(0xFFL & fieldA, 1));
			LOG.debug("B:        " + StringTool.toHexString(0xFFFFFFFFL & fieldB, 8));
			LOG.debug("URL:      " + url);
			LOG.debug("C:        " + StringTool.toHexString(0xFFFFL & fieldC, 4));
		}
		return new LnkUrlLocation(url);
	}

	@Override
	protected final void writeBody(LittleEndianOutputStream out) throws IOException
	{
		// Fixed values are written instead of the ones read, so reading and writing again does not
		// reproduce the original bytes around the URL.
		out.writeByte((byte) 0x80);
		out.writeLEInt(0x00);

		out.write(ShortcutStrings.writeTerminatedString(url, true));

		out.writeLEShort((short) 0x00);
	}

	//-------- FORMATTING OVERRIDE --------

	@Override
	public final void print(PrintWriter out)
	{
		out.println("  URL:                " + url);
	}
}
