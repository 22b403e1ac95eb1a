package net.brirodor.install.shortcut.windows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import net.brirodor.util.LittleEndianOutputStream;

/**
 * Shell Items and Shell ID Lists. Encoded by each single element.
 * 
 * Each Item is written as its type byte followed by its body.
 */
abstract class ShellItem
{
	protected static final long MAX_BYTE = 255L;
	protected static final long MAX_SHORT = 0xffffL;
	protected static final long MAX_INT = 0xffffffffL;
	
	// - Start of Fields
	private final byte type;
	private final  String name;
	// - End of Fields

	protected ShellItem(byte type, String name)
	{
		this.type = type;
		this.name = name;
	}
	
	// getter
	public final byte getType()
	{
		return this.type;
	}

	public final String getName()
	{
		return this.name;
	}

	public final void writeItem(LittleEndianOutputStream lndos)
	throws IOException
	{
		lndos.write(this.type);
		writeBody(lndos);
	}
	
	protected abstract void writeBody(LittleEndianOutputStream lndos)
	throws IOException;
		
	public final byte[] toBytes( )
	throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LittleEndianOutputStream lndos = new LittleEndianOutputStream( bytes );
		this.writeItem( lndos );
		lndos.flush( );
		return bytes.toByteArray();
	}

	// dump/print

	public abstract void print(PrintWriter out);
}
