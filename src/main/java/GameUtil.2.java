/*
 * Loads packed game resources in stages and serves the images, animation frames and bitmap fonts
 * built from them. advance runs loading one kind at a time: kind 0 parses command and frame tables
 * and uses setFlag to mark which resources need palette transparency, kinds 2 and 3 read entries
 * in batches, and kind 2 passes each entry to decodeFrame. decodeFrame either decodes an Image
 * directly or keeps PNG bytes, and buildImage makes per-colour copies of those bytes with
 * reference counts that releaseImage lowers. Ids may carry a frame number in bits 16–23 and a
 * variant slot in the top byte. Lookups resolve these through colorMap, which buildColorMap fills.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameUtil extends BaseScreen implements Runnable
{
    ////////////////////////////////////////////////////////////////////
    //	Variables
    ////////////////////////////////////////////////////////////////////
    private static long 						startTime;
    /**
     * In buildColorMap, slot 2 holds how far resourceStreams[2] has been read, so a seek can skip
     * forward or reopen the stream to go back.
     */
    private static int[]						resourceSizes=new int[6];

    private static byte[][][]					resourceData=new byte[6][][];
    private static int[][]						chunkOffsets=new int[6][];
    private static InputStream[]				resourceStreams=new InputStream[6];

    /**
     * Progress per loading kind, checked against defaultParams by hasRemaining; advance returns
     * the updated value.
     */
    private static int[]						counts=new int[6];
    /**
     * Number of entries each loading kind must process, e.g. 101 for kind 2 and 300 for kind 3.
     */
    private static int[]						defaultParams=new int[]{32,1,101,300,1};
    /**
     * How many entries one advance call handles per kind, e.g. 5 for kind 2 and 10 for kind 3.
     */
    private static int[]						steps=new int[]		 {32,2,5,10,1};
    private static int[]						counts2;

    private static short						checksum;
    private static int							count;
    
    private static Image[]						images;
    public static byte[][][]					imageData;
    /**
     * Per resource id, an Object[2] holding PNG bytes and the head of a list of colour variants;
     * each list node is an Object[3] of Image, byte[]{colour, reference count} and next node.
     */
    private static Object[]						imageCache;
    /**
     * For resource i with variants, colorMap[i][s] is the alias id of variant s; slot 0 is never
     * filled, and aliases start at 101.
     */
    public static int[][]						colorMap;
    private static short[][][]					frameData;

	private static short[]						commandTable;
    /**
     * Byte length of each command type, indexed by the high nibble of a command's first byte.
     */
    private static short[]						bitLengths;
    /**
     * Per resource id, slot v+1 is set when a type 1 command named that resource with value v;
     * slot 0 stands for -1.
     */
    private static boolean[][]					flags;
    private static short						loadingBytes;
    private static byte[]						extraData;

	private static int[][]						fontOffsets;
    private static byte[]						tempBuffer;
    private static int							pendingSlot;
    public static Widget						activeScreen;
    private static int[]						codes2;
    private static byte[]						bufferA;
    private static int[]						heights;
    private static Hashtable[]					caches;
    private static byte[][][]					glyphData;
    ////////////////////////////////////////////////////////////////////
    //	Methods
    ////////////////////////////////////////////////////////////////////
    private static int advance( byte kind )
    {
		int i;
		short a;
		switch( kind )
		{
		case 0:
			try
			{
				// Command lengths come two per byte, high nibble first: an even j reads a new byte
				// and uses its upper four bits, and an odd j reuses that byte and takes the lower
				// four. A leading count of 3 therefore reads two bytes.
				if( ( bitLengths = new short[i = ( a = (short)resourceStreams[0].read() ) ] ) != null )
				{
					for( int j = 0 ; j < i ; j++ )
					{
						if( ( j&1 ) == 0 )
						{
							a = (short)resourceStreams[0].read();
						}

						bitLengths[j] = (short)( ( ( a>>( ( j&1 ) ==0 ? 4 : 0 ) )&0xf ) );
					}
				}

				int j;
				int saved;
				int index;
				short[] tmpBuf=new short[6000];
				// command count is stored little-endian
				if( ( i = ( resourceStreams[0].read()&0xff ) | ( ( resourceStreams[0].read()&0xff )<<8 ) ) > 0 )
				{
					int totalCount=0, totalLen=0;
					short src[][]=new short[i][];
					for( j = 0 ; j < i ; j++ )
					{
						// The high nibble of a command's first byte selects its type, and
						// bitLengths for that type gives the command's total byte count, first
						// byte included.
						index = ( ( a = (short)( ( resourceStreams[0] ).read() ))>>4 )&0xf;
						src[j] = new short[bitLengths[index]];
						totalLen += src[j].length;
						src[j][0] = a;
						for( int k = 1 ; k < src[j].length ; k++ )
						{
							a =(short) resourceStreams[0].read();
							src[j][k] = a;
						}

						switch( index )
						{
						case 1:
							// Type 1 commands carry a 10-bit resource id at bit 24 and an 8-bit
							// value at bit 34. Values above 128 become -1. setFlag records the
							// pair so that decodeFrame later keeps PNG bytes for that id.
							short _b1 = (short)readBitsShorts( 10, src[j], 24 );
							short b2=((a = (short)readBitsShorts( 8, src[j], 34 ))> 128 ? (short)-1 : a);
							setFlag( _b1, (int)b2 );
							break;
						default:
							break;
						}
					}

					// The per-command arrays are joined end to end. When the command count is 0
					// this step is skipped and commandTable keeps its earlier value.
					commandTable = new short[totalLen];
					for( j = 0 ; j < i ; j++ )
					{
						System.arraycopy( src[j], 0, commandTable, totalCount, src[j].length );
						totalCount += src[j].length;
					}
				}

				// Next come a count of frame groups and, for each group, a frame count; each frame
				// starts with a three-byte header whose last byte is its number of commands.
				frameData = new short[i = resourceStreams[0].read()][][];
				for( j = 0 ; j < i ; j++ )
				{
					int frames = resourceStreams[0].read();
					frameData[j] = new short[frames][];
					frameData[j][0] = commandTable;
					for( int k = 0 ; k < frames ; k++ )
					{
						short fHeader[] = new short[3];
						for( int q = 0 ; q < fHeader.length ; q++ )
						{
							fHeader[q] = (short)resourceStreams[0].read();
						}

						short numCmds = fHeader[fHeader.length - 1];

						index = 0;
						for( int q = 0 ; q < numCmds ; q++ )
						{
							tmpBuf[index++] = (short)( ( (short)( ( resourceStreams[0] )).read() ) );
							// A set high bit marks a three-byte entry that is copied as is, with
							// no type lookup.
							if( ( tmpBuf[index - 1]&0x80 ) != 0 )
							{
								tmpBuf[index++] = (short)( ( resourceStreams[0] ).read() );
								tmpBuf[index++] = (short)( ( resourceStreams[0] ).read() );
								continue;
							}

							// saved marks the entry's first byte, and shifting it left by 3 turns
							// it into a bit offset, so the type 1 fields are read at the same
							// relative positions as in the command table.
							saved = index - 1;
							int szCmd = ( tmpBuf[index - 1]>>4 )&0xf;
							int szExtra = bitLengths[szCmd] - 1;
							for( int r = 0 ; r < szExtra ; r++ )
							{
								tmpBuf[index++] = (short)( ( resourceStreams[0] ).read() );
							}

							switch( szCmd )
							{
							case 1:
								short _b1 = (short)readBitsShorts( 10, tmpBuf, ( saved<<3 ) + 24 );
								short b2=((a = (short)readBitsShorts( 8, tmpBuf, ( saved<<3 ) + 34 ))> 128 ? (short)-1 : a);
								setFlag( _b1, (int)b2 );
								break;
							default:
								break;
							}
						}
						
						// Each stored frame is its header followed by its command bytes, e.g. 3 +
						// 7 shorts for seven command bytes; tmpBuf holds at most 6000 bytes per
						// frame.
						short finalFrame[] = new short[index + fHeader.length];
						System.arraycopy( fHeader, 0, frameData[j][k] = finalFrame, 0, fHeader.length );
						System.arraycopy( tmpBuf, 0, frameData[j][k], fHeader.length, index );
					}
				}

				// Setting the counter to the total, followed by the shared increment at the end,
				// leaves counts[0] at 33, past defaultParams[0].
				counts[0] = defaultParams[0];
			}
			catch( IOException e )
			{
			}
			break;
		case 1:
			loadingBytes++;
			break;
		case 2:
			if( chunkOffsets[2] == null )
			{
				loadChunk( 2 );
			}
			// Each call handles at most steps[2] entries: it decodes the raw bytes of each entry
			// and then drops them from resourceData.
			for( i = 0 ; i < steps[2] && hasRemaining( 2 ) ; i++ )
			{
				readChunk( (byte)2, counts[2] );
				decodeFrame( counts[2] );
				resourceData[2][counts[2]] = null;
				counts[2]++;
			}
			// This decrement cancels the final increment, so the value returned is the number of
			// entries processed so far. Starting at 0 and reading five entries returns 5, and once
			// all 101 are done the value stays at 101.
			counts[2]--;
			break;
		case 3:
			if( chunkOffsets[3] == null )
			{
				loadChunk( 3 );
			}
			for( i = 0 ; i < steps[3] && hasRemaining( 3 ) ; i++ )
			{
				readChunk( (byte)3, counts[3] );
				counts[3]++;
			}
			counts[3]--;
			break;
		case 4:
			if( extraData == null )
			{
				loadExtra();
			}
			break;
		default:
			break;
		}

		return (++counts[kind]);
    }

    /**
     * True while the slot's counter is below its total in defaultParams.
     */
    private static boolean hasRemaining( int slot )
    {
		return ( counts[slot] < defaultParams[slot] );
    }

    /**
     * Scans the 101 entry headers in stream 2, gives each extra variant a new alias id counting up
     * from 101, and returns how many ids were assigned. Example: if entry 0 declares 3 variants
     * and entry 4 declares 2, colorMap[0] becomes {0,101,102}, colorMap[4] becomes {0,103}, and 3
     * is returned. Entries whose header lacks bit value 8 keep a null row.
     */
    private static int buildColorMap()
    {
		boolean opened = false;
		// The stream is closed at the end only if this method opened it, so a stream already open
		// for loading stays open.
		if( resourceStreams[2] == null )
		{
			openStream( 2 );
			opened = true;
		}

		if( chunkOffsets[2] == null )
		{
			loadChunk( 2 );
		}

		int aliasCount = 0;
		colorMap = new int[101][];
		try
		{
			for( int i = 0 ; i < 101 ; i++ )
			{
				int offset = chunkOffsets[2][i];
				if( resourceSizes[2] != offset )
				{
					// seek the stream to the entry, reopening it to move backwards
					try
					{
						if( resourceSizes[2] < offset )
						{
							resourceStreams[2].skip( offset - resourceSizes[2] );
						}
						else
						{
							closeStream( 2 );
							openStream( 2 );
							resourceStreams[2].skip( offset );
						}
						resourceSizes[2] = offset;
					}
					catch( Exception e )
					{
					}
				}

				// Each byte read advances resourceSizes[2], so the next seek knows the current
				// position.
				int header = resourceStreams[2].read();
				resourceSizes[2]++;
				if( ( header&8 ) != 0 )
				{
					int aliases = resourceStreams[2].read();
					resourceSizes[2]++;
					colorMap[i] = new int[aliases];
					for( int j = 1 ; j < aliases ; j++ )
					{
						colorMap[i][j] = aliasCount + 101;
						aliasCount++;
					}
				}
			}
		}
		catch( IOException e )
		{
		}

		if( opened )
		{
			closeStream( 2 );
		}

		return aliasCount;
    }

    /**
     * Builds the usable form of one resource from its stream 2 entry: frame records first, then
     * either a decoded Image or PNG bytes kept for colour variants, then glyph tables if the
     * resource is a font. A frame number in bits 16–23 is ignored here; a variant slot in the top
     * byte selects an alias.
     */
    public static void decodeFrame( int index ) 
    {
		int originalIndex=index, subIndex;
		if( ( index&0xff0000 ) != 0 )
		{
			index = originalIndex  &~0xff0000;
		}

		if( ( index&0xff000000 ) != 0 )
		{
			subIndex = index >> 24;
			index &= 0xffffff;
		}
		else
		{
			subIndex = 0;
		}

		// Ids from 101 up are aliases from buildColorMap. The owning entry i and slot j are looked
		// up and the call is repeated with i | j << 24; e.g. alias 102 with colorMap[0] =
		// {0,101,102} becomes 0x02000000.
		if( index >= 101 )
		{
			int resultIndex=-1, workIndex=index;
			if( workIndex < 101 )
			{
				resultIndex = workIndex;
			}
			else
			{
				for( int i = 0 ; i < 101 ; i++ )
				{
					if( colorMap[i] != null && -1 < colorMap[i].length )
					{
						for( int j = 1 ; j < colorMap[i].length ; j++ )
						{
							if( colorMap[i][j] == workIndex )
							{
								resultIndex = i | j << 24;
								decodeFrame( resultIndex );
								return;
							}
						}
					}
				}
			}
			decodeFrame( resultIndex );
			return;
		}

		byte[] res=getResourceEntry( (byte)2, index ); 
		int currentOffset = Integer.MIN_VALUE;
		// Header bit value 2 marks frame data, which is split only once per id. Each record is 4
		// bytes plus 8 times its first byte, so a first byte of 2 gives a 20-byte record.
		if( ( ( ( res[0] & 0xff )&2 ) != 0 ) && imageData[index] == null )
		{
			// split the frame chunk into one record per frame
			int pos = findChunk( res, 0, res.length, 1 ) + 4;
			byte frameCount = res[pos++];
			byte[][] frames = new byte[frameCount][];
			for( int i = 0 ; i < frameCount ; i++ )
			{
				int frameLen = 4 + ( res[pos]<<3 );
				frames[i] = new byte[frameLen];
				for( int j = pos ; j < pos + frameLen ; j++ )
				{
					frames[i][j - pos] = res[j];
				}
				pos += frameLen;
			}
			imageData[index] = frames;
		}

		// A variant continues under its alias id and shares the base's frame records rather than
		// copying them.
		if( subIndex > 0 )
		{
			currentOffset = index;
			index = colorMap[index][subIndex];

			if( imageData[currentOffset] != null )
			{
				imageData[index] = imageData[currentOffset];
			}
		}

		currentOffset = index;
		boolean flag = false;
		if( flags[currentOffset] != null )
		{
			for( int i = 0 ; i < flags[currentOffset].length ; i++ )
			{
				if( flags[currentOffset][i] )
				{
					flag = true;
					break;
				}
			}
		}

		// Flagged ids keep PNG bytes so that buildImage can create tinted copies; all other ids
		// are decoded into an Image right away.
		if( flag )
		{
			byte[] pngHdr = buildPng( res, 0, res.length, subIndex );
			imageCache[index] = new Object[2];
			Object[] pDef = (Object[])imageCache[index];
			byte[] src = pngHdr;
			// number of palette entries: PLTE chunk length / 3
			int sAS = bytesToInt( src, findChunkOfType( pngHdr, 0x504c5445 ), true ) / 3;
			int pos;
			boolean hasTrns;
			// pos is the start of the chunk's length field. An existing tRNS chunk is treated as
			// one data byte, 13 bytes in all, and is replaced by a chunk of 12 + sAS bytes, so the
			// array grows by sAS - 1. Without such a chunk, a new one is inserted before IDAT. For
			// 16 palette entries the new chunk is 28 bytes.
			if( hasTrns = ( pos = findChunkOfType( src, 0x74524e53 ) ) >= 0 )
			{
				byte[] newArray = new byte[src.length + sAS - 1]; System.arraycopy( src, 0, newArray, 0, pos ); pngHdr = newArray; newArray = null;
				System.arraycopy( src, pos + 12 + 1, pngHdr, pos + 12 + sAS, src.length - ( pos + 12 + 1 ) );
			}
			else
			{
				pos = findChunkOfType( src, 0x49444154 );
				byte[] newArray = new byte[src.length + 12 + sAS]; System.arraycopy( src, 0, newArray, 0, pos ); pngHdr = newArray; newArray = null;
				System.arraycopy( src, pos, pngHdr, pos + 12 + sAS, src.length - pos );
			}
	
			System.arraycopy( intToBytes( sAS ), 0, pngHdr, pos, 4 );
			System.arraycopy( intToBytes( 0x74524e53 ), 0, pngHdr, pos + 4, 4 );
	
			// Entry 0 is fully transparent if the source had a tRNS chunk and opaque otherwise,
			// and all other entries start at 255. buildImage rewrites only nonzero bytes, so a
			// transparent entry 0 survives every tint.
			if( hasTrns )
			{
				pngHdr[pos + 8] = 0;
			}
			else
			{
				pngHdr[pos + 8] = (byte)255;
			}
	
			for( int i = 1 ; i < sAS ; i++ )
			{
				pngHdr[pos + 8 + i] = (byte)255;
			}
	
			// The CRC covers the chunk type and the sAS data bytes and is written directly after
			// the data.
			System.arraycopy( intToBytes( crc32( pngHdr, sAS + 4, pos + 4 ) ), 0, pngHdr, pos + 8 + sAS, 4 );
	
			pDef[0] = pngHdr;
		}
		else
		{
			images[index] = decodeImage( res, 0, res.length, subIndex );
		}

		// Header bit value 64 marks a font. Its slot is the position of the full original id in
		// codes2, and bufferA maps that slot to the index used in caches, glyphData and heights.
		if( ( ( res[0] & 0xff )&64 ) != 0 )
		{
			//	find the font slot of this resource
			int fontValue=0;
			for( ; fontValue < codes2.length ; fontValue++ )
			{
				if( originalIndex == codes2[fontValue] )
				{
					break;
				}
			}

			// findChunk returns the position of a chunk's length field, so the chunk data starts
			// four bytes later.
			int chunkPos = findChunk( res, 0, res.length, 6 );
			int fLen = bytesToInt( res, chunkPos, true );
			byte[] tempResBuffer = new byte[fLen];
			System.arraycopy( res, chunkPos + 4, tempResBuffer, 0, fLen );

			int workOffset;
			workOffset = 0;
			int gCount;
			// Glyph tables are built only once per font index; later decodes of the same font
			// reuse them.
			if( caches[bufferA[fontValue]] == null )
			{
				int i; int h;
				int adv; int xofs; int yofs;
				int unicode;
				// The first data byte is the glyph count, which also sizes the tables, and the
				// second is the font height.
				caches[bufferA[fontValue]] = new Hashtable
					( gCount = tempResBuffer[workOffset++] );
				glyphData[bufferA[fontValue]] = new byte[gCount][];
				heights[bufferA[fontValue]] = tempResBuffer[workOffset++];
				new StringBuffer().append( "font: " ).append( fontValue ).append( " height: " ).append( heights[bufferA[fontValue]] ).toString();
				for( i = 0 ; i < gCount ; i++ )
				{
					xofs = 0;
					yofs = 0;
					// first bit selects the long header with x/y offsets
					if( readBitsBytes( 1, tempResBuffer, workOffset << 3 ) > 0 )
					{
						// Long form, 3 bytes: a flag bit, a 7-bit advance, 5-bit x and y offsets
						// and a 6-bit height. The offsets are two's complement, so a read of 20
						// becomes -12.
						adv = readBitsBytes( 7, tempResBuffer, ( workOffset << 3 ) + 1 );
						if( ( xofs = readBitsBytes( 5, tempResBuffer, ( workOffset << 3 ) + 8 ) ) > 15 )
						{
							xofs -= 32;
						}
						if( ( yofs = readBitsBytes( 5, tempResBuffer, ( workOffset << 3 ) + 13 ) ) > 15 )
						{
							yofs -= 32;
						}
						h = readBitsBytes( 6, tempResBuffer, ( workOffset << 3 ) + 18 );
						workOffset += 3;
					}
					else
					{
						// Short form, 2 bytes: a flag bit, a 9-bit advance and a 6-bit height,
						// with both offsets zero.
						adv = readBitsBytes( 9, tempResBuffer, ( workOffset << 3 ) + 1 );
						h = readBitsBytes( 6, tempResBuffer, ( workOffset << 3 ) + 10 );
						workOffset += 2;
					}
					// Two bytes follow, high byte first; each negative byte is raised by 256
					// before they are combined, and the char cast keeps only the low 16 bits.
					unicode = ( tempResBuffer[workOffset] > 0 ? tempResBuffer[workOffset] << 8 : tempResBuffer[workOffset] + 256 << 8 )
							+ ( tempResBuffer[workOffset + 1] > 0 ? (int)tempResBuffer[workOffset + 1] : tempResBuffer[workOffset + 1] + 256 );
					workOffset += 2;
					caches[bufferA[fontValue]].put( new Character( (char)unicode ), new Integer( i ) );
					// Each glyph record holds 4 bytes of height, advance and offsets, followed by
					// 5 bitmap bytes per row of height.
					glyphData[bufferA[fontValue]][i] = new byte[h * 5 + 4];
					glyphData[bufferA[fontValue]][i][0] = (byte)h;
					glyphData[bufferA[fontValue]][i][1] = (byte)adv;
					glyphData[bufferA[fontValue]][i][2] = (byte)xofs; 
					glyphData[bufferA[fontValue]][i][3] = (byte)yofs;
					System.arraycopy( tempResBuffer, workOffset, glyphData[bufferA[fontValue]][i], 4, h * 5 );
					workOffset += h * 5;
				}
			}
		}
	}

    /**
     * Resolves the id like the other lookups, then drops its Image, its frame records and its PNG
     * bytes, which also drops every colour variant whatever its reference count.
     */
    public static void unloadImage( int resID )
	{
		if( ( resID & 0xff0000 ) != 0 )
			resID = resID & ~0xff0000;

		if( ( resID & ~0xffffff ) != 0 )
			resID = colorMap[resID & 0xffffff][resID >> 24];

		images[resID] = null;
		imageData[resID] = null;

		if( imageCache[resID] != null )
		{
			imageCache[resID] = null;
		}
	}
	
	
	/**
	 * Returns the decoded Image. For PNG-backed ids it returns the variant with colour byte -1,
	 * which counts as one more reference; ids with neither give null.
	 */
	public static Image getImage( int m )
	{
		if( ( m & 0xff0000 ) != 0 )
			m = m & ~0xff0000;

		if( ( m & ~0xffffff ) != 0 )
			m = colorMap[m & 0xffffff][m >> 24];

		if( images[m] == null )
		{
			Image image = buildImage( m, (byte)-1 );

			return image;
		}

		Image image = images[m];

		return image;
	}


	
	/**
	 * Returns the image of resource num with its tRNS alpha bytes set to color, building it at
	 * most once per colour; each repeat call raises its reference count. Colour 0 is refused
	 * because alpha bytes of 0 are the ones every tint leaves alone.
	 */
	public static Image buildImage( int num, byte color ) 
    {
        Image image;
        if( imageCache[num] == null || color == 0 ) 
        {
            return null;
        }
        
		Object[] alias = (Object[])imageCache[num];
		Object[] loc = null;
		byte[] buffer = (byte[])alias[0];
		if( alias[1] == null )
		{
			alias[1] = new Object[3];
			loc = (Object[])alias[1];
		}
		else
		{
			Object[] temp = (Object[])alias[1];
			// Walks the variant list; on a miss, a new node is added at the tail and filled in
			// below.
			while( loc  == null ) 
			{
				if( ((byte[])temp[1])[0] == color )
				{
					byte[] info = (byte[])temp[1];
					info[1]++;

					Image result = (Image)temp[0];

					return result;
				}
				else if( temp[2] == null )
				{
					temp[2] = new Object[3];
					loc = (Object[])temp[2];
				}
				else
				{
					temp = (Object[])temp[2];
				}
			}            
		}
		int pos = findChunkOfType( buffer, 0x74524e53 );
		int len = bytesToInt( buffer, pos, true ); byte[] tempBuffer;
		int offset = pos + 8;

		// The shared PNG bytes are edited in place, so each new tint overwrites the previous one,
		// while Images created earlier keep their own decoded pixels.
		for( int i = 0 ; i < len ; i++ )
		{
			if( buffer[offset + i] != 0 )
			{
				buffer[offset + i] = color;
			}
		}

		System.arraycopy( intToBytes
					(crc32( buffer, len + 4, pos + 4 )), 0, buffer,
							         offset + len, 4 );

		loc[0] = image = Image.createImage
					( buffer, 0, buffer.length);

		loc[1] = tempBuffer = new byte[2];
		tempBuffer[0] = color;
		tempBuffer[1] = 1;

		return image;
	}

   
	/**
	 * Drops one reference to the colour variant and unlinks its node once the count reaches zero.
	 */
	public static void releaseImage( int id, byte color )
	{
	    if( id < 0 || id >= imageCache.length || imageCache[id] == null || color == 0 )
	    {
	        return; 
	    }
	        
		Object[] t1 = (Object[])imageCache[id];
		if( t1[1] == null )
		{
			return;
		}
		else
		{
			Object[] t2 = t1;
			t1 = (Object[])t1[1];

			while( t1 != null )
			{
				byte[] info;
				if( ( info = (byte[])t1[1] )[0] == color )
				{
					info[1]--;

					if( info[1] == 0 )
					{
						break;
					}
					else
					{
						return;
					}
				}
				t2 = t1;
				t1 = (Object[])t1[2];
			}
			if( t1 == null )
			{
				return;
			}

			t1[1] = t1[0] = null;
			// The link to the next node is the last slot in both the Object[2] head and the
			// Object[3] nodes, so this one assignment unlinks a node from either.
			t2[t2.length - 1] = t1[2];
		}
	}
	
    /**
     * True when the id has either a decoded Image or PNG bytes.
     */
    private static boolean isLoaded( int id )
    {
        if( ( id & 0xff0000 ) != 0 )
            id = id & ~0xff0000;

        if( ( id & ~0xffffff ) != 0 )
            id = colorMap[id & 0xffffff][id >> 24];

        if( images[id] != null )
            return true;
        else if( imageCache[id] != null )
            return true;
        else
            return false;
    }

    /**
     * Frame ids return the width stored in their frame record. Other ids try the Image first, then
     * the first colour variant, then the PNG header, where the width sits at byte 16, after the
     * 8-byte signature and the IHDR length and type.
     */
    public static int getImageWidth( int index ) 
    {
		if( ( index & 0xff0000 ) != 0 )
		{
			return getGlyphAdvance( index & 0xffff, getFrameNumber( index ) );
		}

		if( ( index & ~0xffffff ) != 0 )
		{
			index = colorMap[index & 0xffffff][index >> 24];
		}

		if( images[index] != null )
		{
			return images[index].getWidth();
		}
		else if( imageCache[index] != null )
		{
			byte[] buffer;
			if( ( (Object[])imageCache[index] )[1] != null )
			{
				Image result = (Image)
							( (Object[])(
										(Object[])( (Object[])imageCache[index] )[1] ) )[0];

				return result.getWidth();
			}
			buffer = (byte[])( (Object[])imageCache[index] )[0];
			return bytesToInt( buffer, 16, true );
		}
		else
		{
			// With nothing loaded, the raw entry header is read: a flag byte, one alias-count byte
			// when bit value 8 is set, then a 16-bit big-endian width.
			byte[] res = getResourceEntry( (byte)2, index );
			int offset = 0;

			if( ( ( ( res[offset++] & 0xff )&8 ) != 0 ) )
			{
				offset++;
			}

			return ( ( ( res[offset++] & 0xff )<<8 ) | ( res[offset] & 0xff ) );
		}
    }

    /**
     * Mirrors getImageWidth; in the PNG header the height is at byte 20.
     */
    public static int getImageHeight( int id )
    {
        if( ( id & 0xff0000 ) != 0 )
            return getGlyphHeight( id & 0xffff, getFrameNumber( id ) );
        
        if( ( id & ~0xffffff ) != 0 )
            id = colorMap[id & 0xffffff][id >> 24];

        if( images[id] != null )
        {
            return images[id].getHeight();
        }
        else if( imageCache[id] != null )
        {
            if( ((Object[])imageCache[id])[1] != null )
            {
                return ( (Image)((Object[])((Object[])((Object[])imageCache[id])[1]))[0]).getHeight();
            }
            else
            {
				byte[] buffer = (byte[])((Object[])imageCache[id])[0];

				return bytesToInt(buffer, 20, true);
            }
        }
        else
        {
            byte[] res = getResourceEntry((byte)2, id);
            // The height follows the width, at offset 3, or at offset 4 when the alias-count byte
            // is present.
            int offset=0 + ((res[0] & 0xff &8) != 0 ? 4 : 3);

			return ( ( ( res[offset++] & 0xff )<<8 ) | ( res[offset] & 0xff ) );
        }
    }


	/**
	 * Combines byte 1 with the high nibble of byte 2 of a frame record into the 12-bit frame
	 * width; e.g. bytes 0x01, 0x2A give 0x12 = 18.
	 */
	public static int getGlyphAdvance( int id, int frame ) 
	{
		byte[] res = imageData[id][frame];
		return ( ( ( res[1] & 0xff )<<4 ) | ( ( res[2]&0xf0 )>>4 ) );

	}


	/**
	 * Combines the low nibble of byte 2 with byte 3 into a 12-bit height; e.g. bytes 0x2A, 0x05
	 * give 0xA05 = 2565.
	 */
	public static int getGlyphHeight( int id, int frame ) 
	{
		byte[] res =
				imageData[id][frame];
		return ( ( ( res[2] & 0xf )<<8 ) | ( res[3] & 0xff ) );   
	}


	public static int getLowWord( int value )
	{
		return ( value & 0xffff );
	}


	/**
	 * Frames are stored plus one, so a field of 0 gives -1, meaning no frame.
	 */
	public static int getFrameNumber( int value ) 
	{
		return ( ( ( (value >> 16) & 0xff ) ) - 1 );
	}


	public static int getHighByte( int value ) 
	{
		// The shift is signed, so a top byte of 0x80 or more gives a negative result.
		return value >> 24;
	}


	/**
	 * Stores frame + 1 in bits 16–23 so that frame 0 differs from no frame; packFrame(7, 2) is
	 * 0x30007. Only frames 0 to 254 fit, because 255 wraps to 0.
	 */
	public static int packFrame( int index, int frame ) 
	{
		return (index |
					( frame + 1)<<16 & 0xff0000);
	}


	/**
	 * Sets slot value + 1 in the id's flag array, so -1 uses slot 0. A new array has 1 slot for
	 * negative values, 16 for values below 16, and twice the value otherwise. A short array grows
	 * to twice value + 1, e.g. length 40 and value 50 grows to 102. Values below -1 count as -1.
	 */
	private static void setFlag( int index, int value ) 
	{
		if( flags[index] == null )
		{
			if( value < 0 )
			{
				flags[index] = new boolean[1];
			}
			else if( value < 16 )
			{
				flags[index] = new boolean[16];
			}
			else
			{
				flags[index] = new boolean[value << 1];
			}
		}
		if( value + 1 >= flags[index].length )
		{
			boolean[] temp = flags[index];
			flags[index] = new boolean[value + 1 << 1];
			System.arraycopy( temp, 0, flags[index], 0, temp.length );
		}

		if( value < -1 )
		{
			value = -1;
		}

		flags[index][value + 1] = true;
	}
}
