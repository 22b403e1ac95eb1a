/*
 * Holds the location block of a shortcut and converts it to and from its little-endian byte form.
 * The flags word says whether a local volume table with a local base path, a network volume table,
 * or both are present; a common path suffix is always present. read takes the structure size,
 * header size, flags and section offsets, checks each offset against the header and structure
 * sizes, then reads the sections one after another, taking each section's length from the gap to
 * the next offset. write goes the other way: it serializes the strings first to learn their byte
 * lengths, stacks the sections after the header to get the offsets, then writes the header and
 * sections in the order read expects. The two volume tables are owned for the object's lifetime,
 * and copying assigns into them instead of replacing them.
 */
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
 * LinkInfo inside a short-cut file.
 */
final class LnkLocationInfo implements Assignable<LnkLocationInfo>, Duplicatable<LnkLocationInfo>
{
	/**
	 * Bit in flags that marks the local volume table and local base path as present; read, write
	 * and print only handle those two sections when it is set.
	 */
	public static final int LOCAL_VOLUME_FLAG = 0x01;	// 0x0000001
	/**
	 * Bit in flags that marks the network volume table as present; read and write skip that table
	 * when it is clear.
	 */
	public static final int NETWORK_VOLUME_FLAG = 0x02;

	/**
	 * Logs under the WindowsShortcut category, so this class's debug output appears together with
	 * the rest of the shortcut parsing.
	 */
	private static final Logger LOGGER = Logger.getLogger(WindowsShortcut.class);

	/**
	 * Seven 4-byte ints: structure size, header size, flags, and the offsets of the local volume
	 * table, local base path, network volume table and common path suffix, 28 bytes in all.
	 */
	private static final int MIN_HEADER_SIZE = 4 + 4 + 4 + 4 + 4 + 4 + 4;
	/**
	 * Two more 4-byte offsets, for the Unicode local base path and the Unicode common path suffix,
	 * give 36 bytes.
	 */
	private static final int UNICODE_HEADER_SIZE = MIN_HEADER_SIZE + 4 + 4;

	// - Start of Fields
	private int flags;
	/**
	 * Final and created in the constructor; copies and reads fill this same instance, so a
	 * reference obtained from the getter stays in step with this object.
	 */
	private final LocalVolumeTable localVolumeInfo;
	/**
	 * Stays null until read or set; read only fills it when the local volume flag is set.
	 */
	private String localBasePath;
	/**
	 * Like localVolumeInfo, this table is filled in place and never replaced.
	 */
	private final LnkNetworkVolumeTable networkVolumeInfo;
	/**
	 * Read always fills this, since the common path suffix offset is checked whether or not any
	 * flag is set.
	 */
	private String commonPathSuffix;
	// - End of Fields

	// constructors
	public LnkLocationInfo()
	{
		// Both tables must exist before copyFields runs, because copyFields assigns into them
		// rather than storing the other object's tables.
		localVolumeInfo = new LocalVolumeTable();
		networkVolumeInfo = new LnkNetworkVolumeTable();
		
	}
	
	/**
	 * Copies the flags and both strings by reference, and copies the two tables into this object's
	 * own instances through their assign.
	 */
	public LnkLocationInfo(LnkLocationInfo other)
	{
		this();
		copyFields(other);
	}
	
	@Override
	public LnkLocationInfo duplicate( )
	{
		// Builds the copy through the copy constructor and returns what
		// DuplicateTool.checkDuplicated gives back for the source and the copy.
		return DuplicateTool.checkDuplicated( this, new LnkLocationInfo(this) );
	}

	@Override
	public final void assign(LnkLocationInfo other)
	{
		// Requires the exact same class; a null argument fails here with a NullPointerException
		// before any field is touched.
		if ( this.getClass() != other.getClass() )
			throw new ClassCastException( "cannot assign " + other.getClass() + " to " + this.getClass() ) ;
		// Assigning an object to itself does nothing.
		if ( other != this )
		{
			copyFrom( other );
		}
	}
	
	/**
	 * Takes Object and casts; a non-LnkLocationInfo argument throws ClassCastException.
	 */
	protected void copyFrom( Object other )
	{
		copyFields( (LnkLocationInfo)other );
	}

	// getters and setters
	public final int getFlags( )
	{
		return this.flags;
	}

	/**
	 * write chooses which sections to emit from these bits alone, so the flags must match the
	 * fields that have been set.
	 */
	public final void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Returns the live table; changes made to it show up in the next write and in equals and
	 * hashCode.
	 */
	public final LocalVolumeTable getLocalVolumeInfo()
	{
		return localVolumeInfo;
	}

	public final String getLocalBasePath( )
	{
		return this.localBasePath;
	}

	public final void setLocalBasePath(String localBasePath)
	{
		this.localBasePath = localBasePath;
	}

	public final LnkNetworkVolumeTable getNetworkVolumeInfo( )
	{
		return this.networkVolumeInfo;
	}

	public final String getCommonPathSuffix( )
	{
		return this.commonPathSuffix;
	}

	public final void setCommonPathSuffix(String commonPathSuffix)
	{
		this.commonPathSuffix = commonPathSuffix;
	}

// compute/read

	public void read(LittleEndianInputStream is, boolean hasUnicodeExtensions)
			throws IOException
	{
		// The debug check is done once and reused for the many log calls below.
		boolean debug = LOGGER.isDebugEnabled();
		
		// structure

		int structureSize = is.readLEInt();

		if (debug)
		{
			LOGGER.debug("structure size: 0x" + Integer.toHexString(structureSize));
		}
		// A structure shorter than the seven-int header cannot hold the fixed fields.
		if (structureSize < MIN_HEADER_SIZE)
		{
			throw new IOException("location info header too small (< 28 bytes)");
		}
		// Sizes above 0xffff are rejected, so no section length derived from offsets can be larger
		// than that.
		if (structureSize > 0xffff)
		{
			throw new IOException("insanely large location info header: 0x" + Integer.toHexString(structureSize) + " bytes");
		}

		// header
		int headerSize = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("header size: 0x" + Integer.toHexString(headerSize));
		}
		// A header that extends past the structure would leave no room for the offsets checked
		// below.
		if (headerSize > structureSize)
		{
			throw new IOException("invalid structure header size: 0x" + Integer.toHexString(headerSize) + " instead of max possible 0x"
					+ Integer.toHexString(structureSize));
		}
		
		// flags
		int flags = this.flags = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("flags: 0x" + Integer.toHexString(flags));
		}
		// Both presence bits are taken from the flags just read, and every later section decision
		// depends on them.
		boolean hasLocalVolume = FlagTool.isSet(flags, LnkLocationInfo.LOCAL_VOLUME_FLAG);
		boolean hasNetworkVolume = FlagTool.isSet(flags, LnkLocationInfo.NETWORK_VOLUME_FLAG);

		// local volume
		int localVolumeOffset = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("local-volume-info offset:  0x" + Integer.toHexString(localVolumeOffset));
		}

		int localBasePathOffset = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("local-base-path offset:    0x" + Integer.toHexString(localBasePathOffset));
		}

		if (hasLocalVolume)
		{
			// Offsets count from the start of the structure, so a table must begin at or after the
			// header end and before the structure end.
			if (localVolumeOffset < headerSize || localVolumeOffset >= structureSize)
			{
				throw new IOException("invalid offset for local volume info: 0x" + Integer.toHexString(localVolumeOffset)
						+ " is outside of range 0x" + Integer.toHexString(headerSize) + ".." + Integer.toHexString(structureSize));
			}
			// The local base path must come after the local volume table, because the table's
			// length is later taken as the gap between these two offsets.
			if (localBasePathOffset < localVolumeOffset || localBasePathOffset >= structureSize)
			{
				throw new IOException("invalid offset for local base path: 0x" + Integer.toHexString(localBasePathOffset)
						+ " is outside of range 0x" + Integer.toHexString(localVolumeOffset) + ".." + Integer.toHexString(structureSize));
			}
		}

		// network volume
		int networkVolumeOffset = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("remote-volume-info offset: 0x" + Integer.toHexString(networkVolumeOffset));
		}
		// The network offset is always read so the stream stays aligned, but it is only checked
		// when the network flag is set.
		if (hasNetworkVolume)
		{
			if (networkVolumeOffset < headerSize || networkVolumeOffset >= structureSize)
			{
				throw new IOException("invalid offset for network volume info: 0x" + Integer.toHexString(networkVolumeOffset)
						+ " is outside of range 0x" + Integer.toHexString(headerSize) + ".." + Integer.toHexString(structureSize));
			}
		}

		// common path suffix
		int commonPathSuffixOffset = is.readLEInt();
		if (debug)
		{
			LOGGER.debug("common-sufx-path offset:   0x" + Integer.toHexString(commonPathSuffixOffset));
		}
		// The common path suffix is checked unconditionally, so any structure must contain one.
		if ((commonPathSuffixOffset < headerSize ) || (commonPathSuffixOffset >= structureSize))
		{
			throw new IOException("invalid offset for common path suffix: 0x" + Integer.toHexString(commonPathSuffixOffset)
					+ " is outside of range 0x" + Integer.toHexString(headerSize) + ".." + Integer.toHexString(structureSize));
		}

		// unicode header extensions

		boolean hasUnicodeHeader = (headerSize >= UNICODE_HEADER_SIZE);
		int minHeaderSize; // lowest amount of header bytes consumed 28/36
		// A header of at least 36 bytes means the two Unicode offsets follow the seven fixed ints.
		if (hasUnicodeHeader)
		{
			minHeaderSize = UNICODE_HEADER_SIZE;
		}
		else
		{
			minHeaderSize = MIN_HEADER_SIZE;
		}

		//   unicode: localBasePath
		int localBasePathUnicodeOffset;
		// The Unicode offsets are only present in the stream with the larger header, so reading
		// them otherwise would consume section bytes.
		if (hasUnicodeHeader)
		{
			localBasePathUnicodeOffset = is.readLEInt();
		}
		else
		{
			// Zero is only a value for the debug log; nothing else uses it when there is no
			// Unicode header.
			localBasePathUnicodeOffset = 0;
		}
		if (debug)
		{
			LOGGER.debug("local-base-path-u offset:  0x" + Integer.toHexString(localBasePathUnicodeOffset));
		}
		// The Unicode local base path offset is checked only when it was actually read.
		if (hasUnicodeHeader)
		{
			//   local base path
			if ((localBasePathUnicodeOffset < headerSize ) || (localBasePathUnicodeOffset >= structureSize))
			{
				throw new IOException("invalid offset for local base path: 0x" + Integer.toHexString(localBasePathUnicodeOffset)
						+ " is outside of range 0x" + Integer.toHexString(headerSize) + ".." + Integer.toHexString(structureSize));
			}
		}

		//   unicode: commonPathSuffix
		int commonPathSuffixUnicodeOffset;
		if (hasUnicodeHeader)
		{
			commonPathSuffixUnicodeOffset = is.readLEInt();
		}
		else
		{
			commonPathSuffixUnicodeOffset = 0;
		}
		if (debug)
		{
			LOGGER.debug("common-sufx-path-u offset: 0x" + Integer.toHexString(commonPathSuffixUnicodeOffset));
		}
		// The Unicode suffix offset is checked with the same header-to-structure range.
		if (hasUnicodeHeader)
		{
			// + common path suffix
			if ((commonPathSuffixUnicodeOffset < headerSize ) || (commonPathSuffixUnicodeOffset >= structureSize))
			{
				throw new IOException("invalid offset for local base path: 0x" + Integer.toHexString(commonPathSuffixUnicodeOffset)
						+ " is outside of range 0x" + Integer.toHexString(headerSize) + ".." + Integer.toHexString(structureSize));
			}
		}

		// skip to end of header
		int delta = headerSize - minHeaderSize;
		// Header bytes past the known fields are skipped; a header size of 0x20 gives
		// minHeaderSize 28 and 4 discarded bytes, while 0x24 gives 36 and nothing to skip.
		if (delta > 0)
		{
			LOGGER.warn("reading additional " + (delta) + " bytes at end of location info header: will be discarded");
			// The bytes are read into a scratch array only to move the stream forward to the first
			// section.
			byte[] padding = new byte[delta];
			int found = is.readNBytes(padding, 0, delta);
			// readNBytes returns fewer bytes than asked when the stream ends, which here means the
			// structure is cut short.
			if (found != (delta))
			{
				throw new IOException("truncated location info structure: missing " + (delta - found) + " bytes");
			}
		}

		// read local volume info
		if (hasLocalVolume)
		{
			// The table length is the gap to the base path; offsets 0x1c and 0x2d give a 17-byte
			// table.
			int localVolumeSize = localBasePathOffset - localVolumeOffset;
			if (debug)
			{
				LOGGER.debug("reading local volume info:");
			}
			// Sections are read one after another without seeking, so the actual stream layout
			// must follow the order local table, base path, network table, suffix, Unicode
			// strings.
			this.localVolumeInfo.readFrom(is, localVolumeSize);
			if (debug)
			{
				this.localVolumeInfo.logDetails();
			}
		}

		// read local base path
		if (hasLocalVolume)
		{
			int localBasePathLength;
			// The base path ends where the next present section begins, which is the network table
			// if there is one, otherwise the common path suffix.
			if ( hasNetworkVolume )
			{
				localBasePathLength = networkVolumeOffset - localBasePathOffset;
			}
			else
			{
				localBasePathLength = commonPathSuffixOffset - localBasePathOffset;
			}
			if (debug)
			{
				LOGGER.debug("reading local base path:");
			}
			this.localBasePath = ShortcutStrings.readStringOfLength(is, localBasePathLength, false);
		}

		// read remote volume info
		if (hasNetworkVolume)
		{
			// The network table runs up to the common path suffix, which always follows it.
			int networkVolumeSize = commonPathSuffixOffset - networkVolumeOffset;
			if (debug)
			{
				LOGGER.debug("reading network volume info:");
			}
			this.networkVolumeInfo.readFrom(is, networkVolumeSize);
			if (debug)
			{
				this.networkVolumeInfo.logDebug();
			}
		}
		
		// read common path suffix

		// the Unicode strings, if present, start directly after it
		int endOfCommonPathSuffixOffset = hasUnicodeHeader ? localBasePathUnicodeOffset : structureSize;
		// The suffix ends at the Unicode base path when the larger header is present, otherwise at
		// the end of the structure; a suffix at 0x5e in a 0x60-byte structure gives 2 bytes.
		int commonPathSuffixLength = endOfCommonPathSuffixOffset - commonPathSuffixOffset;
		if (debug)
		{
			LOGGER.debug("reading common path suffix:");
		}
		this.commonPathSuffix = ShortcutStrings.readStringOfLength(is, commonPathSuffixLength, false);

		// unicode extensions

		if (hasUnicodeHeader)
		{
			// local base path
			int localBasePathUnicodeLength = commonPathSuffixUnicodeOffset - localBasePathUnicodeOffset;
			if (debug)
			{
				LOGGER.debug("reading local base path unicode:");
			}
			// The Unicode base path is read whenever the larger header is present, even with the
			// local flag clear, so the stream stays in step for the suffix after it.
			String localBasePathUnicode = ShortcutStrings.readStringOfLength(is, localBasePathUnicodeLength, true);
			// The Unicode form only replaces the narrow one when a local volume is present and the
			// two strings differ.
			if (hasLocalVolume && !EqualTool.equals(this.localBasePath, localBasePathUnicode)) // update with unicode if needed
			{
				this.localBasePath = chooseAlternative(this.localBasePath, localBasePathUnicode);
			}

			// common path suffix 
			int commonPathSuffixUnicodeLength = structureSize - commonPathSuffixUnicodeOffset;
			// The Unicode suffix is the last section and runs to the end of the structure.
			if (debug)
			{
				LOGGER.debug("reading common path suffix unicode:");
			}
			String commonPathSuffixUnicode = ShortcutStrings.readStringOfLength(is, commonPathSuffixUnicodeLength, true);
			// The suffix has no flag condition, so a differing Unicode suffix is always
			// considered.
			if (!EqualTool.equals(this.commonPathSuffix, commonPathSuffixUnicode)) // update with unicode if needed
			{
				this.commonPathSuffix = chooseAlternative(this.commonPathSuffix, commonPathSuffixUnicode);
			}
		}
	}

	/**
	 * compare two alternatives and return that with more characters (assuming
	 * the shorter one is either empty or a subset of that one)
	 */
	private static String chooseAlternative(String alt1, String alt2)
	{
		// scrap zero lengths, use longer
		String choice;
		// A null or empty string never wins over a non-empty one; when both are non-empty the
		// longer wins, so "C:\a" and "C:\ab" give "C:\ab".
		if (alt1 == null || alt1.length() == 0)
		{
			// zero or null is never choice
			choice = alt2;
		}
		else if (alt2 == null || alt2.length() == 0)
		{
			// zero or null is never choice
			choice = alt1;
		}
		else
		{
			// The comparison is strict, so equal lengths pick alt2, which read passes as the
			// Unicode form.
			if (alt1.length() > alt2.length())
			{
				choice = alt1;
			}
			else
			{
				choice = alt2;
			}
		}
		// output
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("- alternative 1: '" + alt1 + "'");
			LOGGER.debug("  alternative 2: '" + alt2 + "'");
			LOGGER.debug("  => choice:     '" + choice + "'");
		}
		// If both inputs are null or empty, alt2 is returned.
		return choice;
	}

// compute/write

	public void write(LittleEndianOutputStream out, boolean hasUnicodeExtensions)
			throws IOException
	{
		// pre-compute some things, calculate local offsets
		int flags = this.flags;
		// The same two flag bits drive section selection here as in read, so a round trip emits
		// the same sections.
		boolean hasLocalVolume = FlagTool.isSet(flags, LnkLocationInfo.LOCAL_VOLUME_FLAG);
		boolean hasNetworkVolume = FlagTool.isSet(flags, LnkLocationInfo.NETWORK_VOLUME_FLAG);

		// enable unicode-extension
		boolean storeUnicode = hasUnicodeExtensions
				&& (ShortcutStrings.hasNonPrintable(this.localBasePath) || ShortcutStrings.hasNonPrintable(this.commonPathSuffix));

		// section: base-path + suffix

		// serialize localBasePath
		if (hasLocalVolume && LOGGER.isDebugEnabled())
		{
			LOGGER.debug("writing local base path:");
		}
		// No bytes are produced without a local volume, which makes its size 0 below and leaves it
		// out of the layout.
		byte[] localBasePathBytes = hasLocalVolume ? ShortcutStrings.writeTerminatedString(this.localBasePath, false) : null;

		// serialize commonPathSuffix
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("writing common path suffix:");
		}
		// The suffix is always serialized, matching read, which always expects one.
		byte[] commonPathSuffixBytes = ShortcutStrings.writeTerminatedString(this.commonPathSuffix, false);

		// section: base-path-unicode + suffix-unicode
		if (storeUnicode && hasLocalVolume && LOGGER.isDebugEnabled())
		{
			LOGGER.debug("writing local base path unicode:");
		}
		// serialize local base path unicode
		byte[] localBasePathUnicodeBytes = storeUnicode && hasLocalVolume ? ShortcutStrings.writeTerminatedString(this.localBasePath, true) : null;
		
		// serialize common path suffix unicode
		if (storeUnicode && LOGGER.isDebugEnabled())
		{
			LOGGER.debug("writing common path suffix unicode:");
		}
		// Unicode forms are produced only when storeUnicode is true, and the base path form only
		// with a local volume.
		byte[] commonPathSuffixUnicodeBytes = storeUnicode ? ShortcutStrings.writeTerminatedString(this.commonPathSuffix, true) : null;

		// compute sizes and offsets
		int localVolumeSize = hasLocalVolume ? this.localVolumeInfo.computeSize(storeUnicode) : 0;
		int networkVolumeInfoSize = hasNetworkVolume ? this.networkVolumeInfo.sizeInBytes() : 0;
		int localBasePathSize = localBasePathBytes != null ? localBasePathBytes.length : 0;
		int commonPathSuffixSize = commonPathSuffixBytes != null ? commonPathSuffixBytes.length : 0;
		int localBasePathUnicodeSize = localBasePathUnicodeBytes != null ? localBasePathUnicodeBytes.length : 0;
		int commonPathSuffixUnicodeSize = commonPathSuffixUnicodeBytes != null ? commonPathSuffixUnicodeBytes.length : 0;

		// The 36-byte header is used only when Unicode strings are stored; otherwise the two
		// Unicode offsets are left out of the stream.
		int headerSize = storeUnicode ? UNICODE_HEADER_SIZE : MIN_HEADER_SIZE;
		// The structure is the header plus every section, absent ones counting 0; a local-only
		// layout with a 17-byte table, 10-byte base path and 1-byte suffix gives 28 + 17 + 10 + 1
		// = 56.
		int structureSize = headerSize + localVolumeSize + localBasePathSize + localBasePathUnicodeSize + networkVolumeInfoSize + commonPathSuffixSize
				+ commonPathSuffixUnicodeSize;

		// Absent sections get offset 0; read ignores those offsets when the matching flag is
		// clear.
		int localVolumeOffset = hasLocalVolume ? headerSize : 0;
		int localBasePathOffset = hasLocalVolume ? localVolumeOffset + localVolumeSize : 0;

		// start of next section
		int subsequentSizeOffset = hasLocalVolume ? localBasePathOffset + localBasePathSize : headerSize;

		// The network table follows the local sections, or the header directly when there is no
		// local volume.
		int networkVolumeInfoOffset = hasNetworkVolume ? subsequentSizeOffset : 0;
		// The suffix comes right after the network table, or takes its place when there is none.
		int commonPathSuffixOffset = hasNetworkVolume ? networkVolumeInfoOffset + networkVolumeInfoSize : subsequentSizeOffset;
		// The Unicode offsets are always computed but only written when storeUnicode is true; the
		// base path offset doubles as the end of the narrow suffix, which is how read sizes it.
		int localBasePathUnicodeOffset = commonPathSuffixOffset + commonPathSuffixSize;
		int commonPathSuffixUnicodeOffset = localBasePathUnicodeOffset + localBasePathUnicodeSize;

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("structure size: 0x" + Integer.toHexString(structureSize));
			LOGGER.debug("header size: 0x" + Integer.toHexString(headerSize));
			LOGGER.debug("local-volume-info offset:  0x" + Integer.toHexString(localVolumeOffset));
			LOGGER.debug("local-base-path offset:    0x" + Integer.toHexString(localBasePathOffset));
			LOGGER.debug("remote-volume-info offset: 0x" + Integer.toHexString(networkVolumeInfoOffset));
			LOGGER.debug("common-sufx-path offset:   0x" + Integer.toHexString(commonPathSuffixOffset));
			if (storeUnicode)
			{
				LOGGER.debug("local-base-path-u offset:  0x" + Integer.toHexString(localBasePathUnicodeOffset));
				LOGGER.debug("common-sufx-path-u offset: 0x" + Integer.toHexString(commonPathSuffixUnicodeOffset));
			}
			LOGGER.debug("local-volume-info size:    0x" + Integer.toHexString(localVolumeSize));
			LOGGER.debug("local-base-path size:      0x" + Integer.toHexString(localBasePathSize));
			LOGGER.debug("remote-volume-info size:   0x" + Integer.toHexString(networkVolumeInfoSize));
			LOGGER.debug("common-sufx-path size:     0x" + Integer.toHexString(commonPathSuffixSize));
			if (storeUnicode)
			{
				LOGGER.debug("local-base-path-u size:    0x" + Integer.toHexString(localBasePathUnicodeSize));
				LOGGER.debug("common-sufx-path-u size:   0x" + Integer.toHexString(commonPathSuffixUnicodeSize));
			}
		}

		// serialize headers
		{
			// The header is written in the same field order that read consumes it.
			out.writeLEInt(structureSize);
			out.writeLEInt(headerSize);

			out.writeLEInt(flags);

			out.writeLEInt(localVolumeOffset);
			out.writeLEInt(localBasePathOffset);
			out.writeLEInt(networkVolumeInfoOffset);
			out.writeLEInt(commonPathSuffixOffset);

			if (storeUnicode)
			{
				out.writeLEInt(localBasePathUnicodeOffset);
				out.writeLEInt(commonPathSuffixUnicodeOffset);
			}
		}

		if (hasLocalVolume)
		{
			// serialize local volume info
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("writing local volume info:");
			}
			// The local volume table and base path are written back to back, matching
			// localBasePathOffset = localVolumeOffset + localVolumeSize.
			this.localVolumeInfo.writeTo(out, storeUnicode);

			// serialize localBasePath
			out.write(localBasePathBytes);
		}

		if (hasNetworkVolume)
		{
			// serialize network volume info
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("writing network volume info:");
			}
			// The table's writeTo output has to match its sizeInBytes, or the suffix offset in the
			// header would point into the wrong bytes.
			this.networkVolumeInfo.writeTo(out);
		}

		// serialize common path suffix
		out.write(commonPathSuffixBytes);

		// The Unicode strings go last, in the order their offsets were stacked.
		if (storeUnicode)
		{
			// serialize localBasePathUnicode
			if (hasLocalVolume)
			{
				// The Unicode base path bytes exist only with a local volume, which this check
				// ensures before writing them.
				out.write(localBasePathUnicodeBytes);
			}

			// serialize commonPathSuffixUnicode
			out.write(commonPathSuffixUnicodeBytes);
		}
	}

// dump/print

	public void logDetails( )
	{
		// Unlike print, this logs both tables whatever the flags say.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("location info:");
			LOGGER.debug("- mnFlags:        0x" + Integer.toHexString(this.flags));
			LOGGER.debug("  - avail local:  " + FlagTool.isSet(this.flags, LnkLocationInfo.LOCAL_VOLUME_FLAG));
			LOGGER.debug("  - avail on net: " + FlagTool.isSet(this.flags, LnkLocationInfo.NETWORK_VOLUME_FLAG));
			LOGGER.debug("- LocalBaseName:  '" + this.localBasePath + "'");
			LOGGER.debug("- CommonPathSuffix:     '" + this.commonPathSuffix + "'");
			this.localVolumeInfo.logDetails();
			this.networkVolumeInfo.logDebug();
		}
	}

	/**
	 * Writes a readable summary for display; unlike the binary layout, both strings are printed
	 * whatever the flags say.
	 */
	public void print(PrintWriter out)
	{
		out.println("location info:");
		out.println("- mnFlags:            0x" + Integer.toHexString(this.flags));
		boolean localVolume = FlagTool.isSet(this.flags, LnkLocationInfo.LOCAL_VOLUME_FLAG);
		boolean networkVolume = FlagTool.isSet(this.flags, NETWORK_VOLUME_FLAG);
		out.println("  - avail local:      " + localVolume);
		out.println("  - avail on net:     " + networkVolume);
		if (localVolume)
		{
			// Tables are printed only when their flag is set, while both strings are always
			// printed through ShortcutStrings.quote.
			this.localVolumeInfo.dump(out);
		}
		if (networkVolume)
		{
			this.networkVolumeInfo.printTo(out);
		}
		out.println("- LocalBaseName:      " + ShortcutStrings.quote(localBasePath));
		out.println("- CommonPathSuffix:   " + ShortcutStrings.quote(commonPathSuffix));
	}

	// boiler-plate

	@Override
	public final boolean equals(Object other)
	{
		// Identity gives a quick true before any field comparison.
		if (other == this)
		{
			return true;
		}
		// Only objects of exactly the same class are compared field by field.
		if (other == null || this.getClass() != other.getClass())
		{
			return false;
		}
		return contentEquals( other );
	}

	/**
	 * All five fields are compared, including tables and strings whose flag is clear, so leftover
	 * data in an unused section still affects equality.
	 */
	protected boolean contentEquals( Object other )
	{
		LnkLocationInfo cmp = (LnkLocationInfo) other;
		return EqualTool.equals(this.flags, cmp.flags) 
		&& EqualTool.equals(this.localVolumeInfo, cmp.localVolumeInfo) 
		&& EqualTool.equals(this.localBasePath, cmp.localBasePath) 
		&& EqualTool.equals(this.networkVolumeInfo, cmp.networkVolumeInfo) 
		&& EqualTool.equals(this.commonPathSuffix, cmp.commonPathSuffix);

	}

	@Override
	public final int hashCode( )
	{
		// Mixes the class hash with a hash of the same five fields that contentEquals compares, so
		// objects that are equal get equal hash codes.
		return HashTool.combine(this.getClass().hashCode(), computeHash());
	}
	
	protected int computeHash()
	{
		return HashTool.combine(new int[] { HashTool.compute(this.flags), 
		HashTool.compute(this.localVolumeInfo), 
		HashTool.compute(this.localBasePath), 
		HashTool.compute(this.networkVolumeInfo), 
		HashTool.compute(this.commonPathSuffix)
		});
	}
	
	// private operations
	
	private void copyFields( LnkLocationInfo other )
	{
		// The tables are final, so their contents are assigned in place; the strings are plain
		// references.
		this.flags = other.flags;
		this.localVolumeInfo.assign( other.localVolumeInfo );
		this.localBasePath = other.localBasePath;
		this.networkVolumeInfo.assign( other.networkVolumeInfo );
		this.commonPathSuffix = other.commonPathSuffix;
	}
}
