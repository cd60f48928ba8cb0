/*
 * Provides static game services: a resource table, a bitmap font renderer, numerology digit sums,
 * a bitset with an insertion-ordered queue of active ids, and a pool of five animation channels.
 * Text is measured by measureRange, which looks each character up through indexOfChar and
 * charEntries. wrapLines uses those widths to choose break offsets, and drawTextRange walks the
 * same metrics, handing each glyph to drawCharGlyph to blit from a packed bitmap page. Every field
 * is static and shared, so the font tables must be filled before text is measured or drawn.
 * initState must run before any channel is claimed through addEntryFull.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameEngine implements Runnable
{
	// Runtime resource paths
	private static final String[] resourcePaths={"/ani.res","/gfx.res","/txt.res","/fsm.res","/map.res"};
	/**
	 * One slot per entry of resourcePaths, five in all; resourceStreams uses the same indexing.
	 */
	private static byte[][][] resData=new byte[5][][];
	private static InputStream[] resourceStreams=new InputStream[5];
	
	/**
	 * Indexed by effect id; addEntryFull stores animFrames[effect].length as the channel's frame
	 * count in animDelays.
	 */
	private static short[][][] animFrames;
	private static short[] frameOffsets;
	private static short[] bitWidths;
	
	// Font engine
	private static int[][] charIndexTable;
	/**
	 * Indexed by font slot; getShape and getWidth turn the entry into pixel data and the row
	 * stride used by drawCharGlyph.
	 */
	private static int[] bitmapPages;
	/**
	 * Maps a font slot to the shared index into charMaps, charEntries and glyphHeights; slot 3
	 * skips these tables and uses the system font.
	 */
	private static byte[] fontIndex;
	private static Font font;
	/**
	 * Advance added for a space, per font slot.
	 */
	private static byte[] charWidths;
	/**
	 * Gap added after every glyph; measureRange subtracts one trailing gap from its total.
	 */
	private static byte[] charSpacing;
	private static int[] glyphHeights;
	private static Hashtable[] charMaps;
	/**
	 * charEntries[font][glyph]: byte 0 counts rectangles, byte 1 is the advance, negative bytes 2
	 * and 3 pull the width in, and from bit 32 on come 40-bit rectangle records.
	 */
	private static byte[][][] charEntries;
	private static int currentPage;
	
	// Misc
	private static int pCount;
	private static int stepCount;
	private static Rect inputState;
	/**
	 * pendingActions counts the ids in activeQueue; queueHead is the next position pollQueue
	 * reads.
	 */
	private static int pendingActions;
	private static int queueHead;
	
	// Number of channel slots
	private final static int MAX_LEVELS=5;

	// Rendering
	private static Sprite activeSprite;

	public static boolean soundEnabled;
	
	// Map/level data
	public static Sprite[][] objectGrid;
	/**
	 * Number of filled slots per group; clearObjects nulls only that many entries of objectGrid.
	 */
	public static int[] objectCounts;
	private static Sprite[][][] objectGroups;
	private static GameEngine childScene;
	private static short[] animTable;
	private static short[] animDelays;
	/**
	 * Per channel, the slot returned by openSlot, or ROLE_NONE when the channel has none.
	 */
	private static byte[] animFlags;
	private static short[] animPositions;
	/**
	 * Effect id per channel; ROLE_NONE marks the slot as free for addEntryFull.
	 */
	private static byte[] actionTypes;
	private static short[] anchorX;
	private static short[] anchorY;
	private static byte[] animActive;
	/**
	 * Each of these masks holds one bit per channel: activeMask marks running channels, animFlagsG
	 * channels that lock input, animFlagsF blocked channels tested by isNotBlocked.
	 */
	private static short animFlagsA;
	private static short activeMask;
	private static short animFlagsC;
	private static short animFlagsD;
	private static short animFlagsE;
	private static short animFlagsF;
	private static short animFlagsG;
	/**
	 * Sized 21 and read at itemIndex+1, so element 0 is never used as an item entry.
	 */
	private static byte[] itemsType5;
	private static byte[] itemsType3;
	private static byte[] itemsType4;
	static int channelCount;	
	
	// Marks a free channel slot.
	private final static byte ROLE_NONE=-10;
	
	// Flags cleared when a channel is deactivated.
	private static boolean[] activeFlags=new boolean[20];
	/**
	 * Number of activeFlags entries to clear when every flag is reset.
	 */
	public static int flagCount;
	private static long frameTime;
	private static int count;
	private static short cursorX,cursorY;
	private final static byte[] pngSignature;
	private final static int[] crcTable;
	/**
	 * Bitset with word id>>5 and bit id&31; clearFlags clears three words, covering ids 0 to 95.
	 */
	private static int[] activeBits;
	private static int[] activeQueue;
	protected short baseIndex;
	private static GameScreen display;
	
	
	// ---- Numerology helpers --------------------------
	
	private static int numerologyValue(byte[] strBuff,int type)
	{
		// Type 1 sums every ASCII letter, type 2 only consonants with master numbers kept; any
		// other type returns -1.
		int mstr=-1;
		switch(type)
		{
			case 1:
				int index=0;
				byte[] mBuf=new byte[strBuff.length];
				for(int i=0;i<strBuff.length;i++){
					if(isAsciiLetter(strBuff[i])){
						mBuf[index++]=strBuff[i];
					}
				}
				byte[] new_mBuf=new byte[index];
				System.arraycopy(mBuf, 0, new_mBuf, 0, index);
				strBuff=new_mBuf;
				mstr=numerologyOfWord(strBuff,false);
			break;
			case 2:
				index=0;
				mBuf=new byte[strBuff.length];
				boolean prevCons=false;
				for(int i=0;i<strBuff.length;i++){
					// prevCons is set after a letter counted as a vowel. Y counts as a vowel when
					// it does not start a word and either ends a word or follows a vowel; W counts
					// only when it ends a word after a vowel. For "Mary" only M and R are kept:
					// 4+9=13, which reduces to 4.
					if(isVowel(strBuff[i])){ prevCons=true; }
					else if(strBuff[i]=='y'||strBuff[i]=='Y'){
						if(i!=0&&strBuff[i-1]!=' '&&(i>=strBuff.length-1||strBuff[i+1]==' '||prevCons)){ prevCons=true; }
						else{ mBuf[index++]=strBuff[i]; prevCons=false; }
					}
					else if(strBuff[i]=='w'||strBuff[i]=='W'){
						if((i<strBuff.length-1&&strBuff[i+1]!=' '||!prevCons)){ mBuf[index++]=strBuff[i]; prevCons=false; }
						else{ prevCons=true; }
					}
					else{
						prevCons=false;
						if(isAsciiLetter(strBuff[i]))mBuf[index++]=strBuff[i];
					}
				}
				new_mBuf=new byte[index];
				System.arraycopy(mBuf, 0, new_mBuf, 0, index);
				strBuff=new_mBuf;
				mstr=numerologyOfWord(strBuff,true);
			break;
		}
		return mstr;
	}
	
	private static int numerologyFromArray(int[] data,int type)
	{
		int mstr=-1;
		switch(type)
		{
			case 0:
				// Example: {12,5,1990} sums to 2007, which reduces to 9; type 3 returns data[0]
				// unchanged.
				mstr=reduceDigits(data[0]+data[1]+data[2],false);
			break;
			case 3:
				mstr=data[0];
			break;
		}
		return mstr;
	}
	
	private static int reduceDigits(int v,boolean mMaster)
	{
		// Repeats the digit sum until one digit remains, or with mMaster until 11 or 22. For 29:
		// 2+9=11, kept with mMaster, otherwise reduced to 2. Negative input is returned unchanged.
		for(;v>=10&&(!mMaster||(v!=11&&v!=22));)
		{
			int mstr=0;
			for(;v!=0;v/=10) mstr+=v%10;
			v=mstr;
		}
		return v;
	}
	
	private static int numerologyOfWord(byte[] mBuff,boolean mMaster)
	{
		int mstr=0;
		for(int i=0;i<mBuff.length;i++)
		{
			byte c=toLowerByte(mBuff[i]);
			int b=0;
			// (c-'a')%9+1 gives a..i the values 1..9, j the value 1 again, z the value 8; callers
			// pass only ASCII letters.
			mstr+=(c-(int)'a')%9+1;
		}
		return reduceDigits(mstr,mMaster);
	}
	
	/**
	 * Replays the vowel rules of numerologyValue type 2 up to pos and returns true only if that
	 * character is a letter counted as a consonant; a space, a vowel or a pos past the end gives
	 * false.
	 */
	private static boolean isWordEndAt(byte[] mBuff,int pos)
	{
		boolean vowel=false;
		for(int i=0;i<mBuff.length;i++)
		{
			if(isVowel(mBuff[i])){ vowel=true; }else if(mBuff[i]=='y'||mBuff[i]=='Y'){ if(i!=0&&mBuff[i-1]!=' '&&(i>=mBuff.length-1||mBuff[i+1]==' '||vowel)){ vowel=true; }else{ vowel=false; } }else if(mBuff[i]=='w'||mBuff[i]=='W'){ if((i<mBuff.length-1&&mBuff[i+1]!=' '||!vowel)){ vowel=false; }else{ vowel=true; } }else vowel=false;
			if(i==pos){ if(mBuff[i]!=' '){ return !vowel; } break; }
		}
		return false;
	}

	private static int indexOfChar(char ch, int fontIndex)
	{
		// Returns the glyph index mapped for ch, or -1 when the font's table has no entry for it.
		byte indexOfHashtable=GameEngine.fontIndex[fontIndex];		
		Integer value;
		if((value=(Integer)charMaps[indexOfHashtable].get(new Character(ch)))==null)
			return -1;
		return value.intValue();
	}
	
	static int measureString(byte[] string,int indexOfString)
	{
		return measureRange(string, 0, string.length, indexOfString);
	}
	
	static int measureRange(byte[] string, int offset, int limit, int indexOfString)
	{
		int stringWidth=0;
		if(indexOfString==3) 
			return font.substringWidth(GameEngine.bytesToString(string), offset, limit-offset );
		
		// Visits offsets offset to limit-1.
		for(int i=offset-1; ++i<limit; )
		{
			char c=readCharAt( string, i );
			if ( c==' ' ) {
				stringWidth += charWidths[ indexOfString ];
				continue;
			}
			
			int index;
			if((index=indexOfChar(c,indexOfString)) == -1) {
				if(c!='\n')
					stringWidth+=5; // unknown characters take a fixed width
				continue;
			}
			// A glyph adds its advance, any negative byte 2 and byte 3, and the spacing. For
			// example, advance 6, byte 2 of -1 and spacing 1 add 6.
			stringWidth +=charEntries[fontIndex[indexOfString]][index][1];
			if(charEntries[fontIndex[indexOfString]][index][2]<0)
				stringWidth+=charEntries[fontIndex[indexOfString]][index][2];
			if(charEntries[fontIndex[indexOfString]][index][3]<0)
				stringWidth+=charEntries[fontIndex[indexOfString]][index][3];
			stringWidth+=charSpacing[indexOfString];
		}
		// An empty range yields -charSpacing.
		return stringWidth-charSpacing[indexOfString];
	}

	static int getFontHeight(int index)
	{
		if (index==3) return font.getHeight();
		return glyphHeights[fontIndex[index]];
	}
	
	public static char readCharAt(byte[] string,int position)
	{
		// Bytes are signed, so adding 256 maps -128..-1 to 128..255 and every byte reads as a char
		// from 0 to 255.
		if(string[position] < 0 ) 
			return (char)( string[position] + 256 );
		return (char) string[position];
	}

	public static void writeCharAt( byte[] array, char ch, int position ) {		
		// Keeps only the low 8 bits of ch.
		array[position]=(byte)ch;
	}		
	
	/**
	 * Returns break offsets, where line k spans lines[k] to lines[k+1]. For fonts mapped to tables
	 * 1 or 2, the bytes of string are uppercased in place.
	 */
	public static int[] wrapLines( byte[] string, int width, int indexOfString ) {
		int len=string.length;
		int index=0;
		// Room for one break per character plus the leading 0, and at least 3.
		int[] lines=len<3?new int[3]:new int[len];
		int lastWhiteSpace=0;
		
		// start
		lines[ index++ ]=0;				
				
		char c;
		for ( int i=-1; ++i<len; ) {
			c=readCharAt( string, i );
			
			if ( fontIndex[ indexOfString ]==1 || fontIndex[ indexOfString ]==2 ){ // small letters			
				c=Character.toUpperCase( c );
				writeCharAt( string, c, i );
			}			
			
			// a space or line feed is a possible break point
			if ( c=='\n' || c==' ' ) {
				// When the text since the last break overflows at a space or newline, it breaks at
				// the last space. Rewinding i makes the scan resume from that space.
				if ( measureRange( string, lines[ index-1 ], i, indexOfString ) > width ) {
					if ( lastWhiteSpace > lines[ index-1 ] ) { // avoid endless loop
						lines[ index++ ]=lastWhiteSpace;
						i=lastWhiteSpace-1;
					}
					else {						
						// With no space to fall back on, it finds the first offset whose width
						// reaches the limit and breaks one character before it. i-=2 makes the
						// loop's ++i resume at the break.
						for ( i=lines[ index-1 ] + 1; ; i++ ) 
							if ( measureRange( string, lines[ index-1 ], i, indexOfString ) >= width ) break;

						lines[ index++ ]=i-1;
						i-=2; 
					}				
				} else if ( c=='\n' ) {
					// A newline that still fits forces a break at its own offset.
					lines[ index++ ]=i;
				}
				if ( c==' ' ) lastWhiteSpace=i;
			}
			// there can be one more line if the last word trespassed the limit
			if ( i==len-1 ) {
				if ( measureRange( string, lines[ index-1 ], len, indexOfString ) > width ) {
					if ( lastWhiteSpace > lines[ index-1 ] ) { // avoid endless loop
						lines[ index++ ]=lastWhiteSpace;
						i=lastWhiteSpace-1;
					}
					else {						
						for ( i=lines[ index-1 ] + 1; ; i++ ) 
							if ( measureRange( string, lines[ index-1 ], i, indexOfString ) >= width ) break;

						lines[ index++ ]=i-1;
						i-=2;
					}
				} else lines[ index++ ]=len;
			}
		}		
		//-- make it the size we need
		int[] properSizeLines=new int[index];
		System.arraycopy( lines, 0, properSizeLines, 0, index );
		return properSizeLines;
	}

	// TEXT RENDERING BEGIN	
	private static void drawCharGlyph(int index,int x,int y,Graphics g, int indexOfString)
	{
		// An unmapped character is drawn as a red bar 4 pixels wide and one font height tall.
		if(index<0) {
			g.setColor(0xff0000);
			g.fillRect(x, y, 4, getFontHeight(indexOfString));
			return;
		}

		short[] imageData=getShape(bitmapPages[indexOfString]);
		int offs=0;
		for(int j=-1;++j<charEntries[fontIndex[indexOfString]][index][0];){
			// Each 40-bit record holds 10-bit source x and y, 5-bit width-1 and height-1, then
			// 5-bit destination x and y offsets. The source offset is sx+sy*pageWidth, drawn with
			// the 4444 pixel format and no transform.
			offs=32+j*40; // offsets
			
			DirectUtils.getDirectGraphics(g).drawPixels(
					imageData,
					true,
					readBits(10,charEntries[fontIndex[indexOfString]][index],offs)+readBits(10,charEntries[fontIndex[indexOfString]][index],offs+10)*getWidth(bitmapPages[indexOfString]),
					getWidth(bitmapPages[indexOfString]),
					x+readBits(5,charEntries[fontIndex[indexOfString]][index],offs+30), y+readBits(5,charEntries[fontIndex[indexOfString]][index],offs+35),
					readBits(5,charEntries[fontIndex[indexOfString]][index],offs+20)+1, readBits(5,charEntries[fontIndex[indexOfString]][index],offs+25)+1,
					0,4444);
		}
	}

	static void drawText(byte[] string,int x,int y,Graphics g,int indexOfString)
	{
		drawTextRange(string, 0, string.length, x, y, g, indexOfString);
	}

	static void drawTextRange(byte[] string, int offset, int limit, int x, int y, Graphics g, int indexOfString)
	{
		// Slot 3 draws with the system font anchored at TOP|LEFT (20).
		if(indexOfString==3) {
			g.setColor(-13274215);
			g.setFont(GameEngine.font);
			g.drawString(new String(string, offset, limit - offset), x, y, 20);
			return;
		}

		// Without a loaded bitmap page the literal text "null" is drawn.
		if(getShape(bitmapPages[indexOfString])==null)
		{
			g.drawString("null",x,y,20);
			return;
		}

		int stringWidth=0;
		for(int i=offset-1; ++i<limit; ) {
			char c;
			if((c=readCharAt(string,i))=='\n') continue;
			
			if(c==' ') {
				stringWidth+=charWidths[indexOfString];
				continue;
			}

			int index;
			if((index=indexOfChar(c,indexOfString)) == -1){
				drawCharGlyph(index, x+stringWidth, y, g, indexOfString);
				stringWidth+=5; // unknown characters are drawn as a marker with a fixed width
				continue;
			}
			
			// A negative byte 2 shifts the glyph left, except for the first character of the
			// range.
			if(charEntries[fontIndex[indexOfString]][index][2]<0&&i!=offset)
				stringWidth+=charEntries[fontIndex[indexOfString]][index][2];

			drawCharGlyph(index, x+stringWidth, y, g, indexOfString);

			stringWidth+=charEntries[fontIndex[indexOfString]][index][1];
			if(charEntries[fontIndex[indexOfString]][index][3]<0)
				stringWidth+=charEntries[fontIndex[indexOfString]][index][3];

			stringWidth+=charSpacing[indexOfString];
		}
	}

	public static void markActive(int ltem)
	{
		if(ltem==-1) return;
		// The bit is always set, but the id joins the queue only if it is absent and fewer than 22
		// ids are pending.
		activeBits[ltem>>5]|=1<<(ltem&31);
		if(pendingActions<22){
			for(int i=0;i<pendingActions;i++)
				if(activeQueue[i]==ltem) return;
			activeQueue[pendingActions++]=ltem;
		}
	}
	
	private static void unmarkActive(int ltem)
	{
		if( !isActive( ltem ) ) return;
		// The bit is cleared, then the queue entries after the id move down one place.
		activeBits[ltem>>5]&=~(1<<(ltem&31));
		int shiftPos=pendingActions;
		for(int i=0;i<pendingActions;i++){
			if(activeQueue[i]==ltem){ shiftPos=i; pendingActions--;}
			if( i >= shiftPos )
				activeQueue[i]=activeQueue[i+1];
		}
	}
	
	public static boolean isActive(int stem)
	{
		if((activeBits[stem>>5]&(1<<(stem&31)))!=0) return true;
		return false;
	}
	
	private static void resetQueue(){ queueHead=pendingActions=0; }
	
	// Empties every object group and resets its count.
	public static void clearObjects(){
		for(byte g=0;g<objectGrid.length;g++){
			for(int k=0;k<objectCounts[g];k++)
				objectGrid[g][k]=null;
			objectCounts[g]=0;
		}
	}

	// Look up the Sprite assigned to slot index 'ltem' in group 'stem'.
	public static Sprite getObject(byte stem, int ltem){ return objectGrid[stem][ltem]; }
	
	/**
	 * Returns queued ids in insertion order and -1 once all are read; entries stay until
	 * resetQueue rewinds both counters.
	 */
	public static int pollQueue(){
		if(queueHead==pendingActions) return -1;
		return activeQueue[queueHead++];
	}
	
	public static boolean replaceActive(int stemA,int stemB)
	{
		// stemB is marked only when stemA was set; it joins the end of the queue.
		if(isActive(stemA)){ unmarkActive(stemA); markActive(stemB); return true; }
		return false;
	}
	
	private static void clearFlags(){ for(int i=0;i<3;i++) activeBits[i]=0; }

	private static void initState(GameEngine scene)
	{
		childScene=scene;
		animTable=new short[MAX_LEVELS];
		animDelays=new short[MAX_LEVELS];
		animFlags=new byte[MAX_LEVELS];
		animPositions=new short[MAX_LEVELS];
		actionTypes=new byte[MAX_LEVELS];
		anchorX=new short[MAX_LEVELS];
		anchorY=new short[MAX_LEVELS];
		animActive=new byte[MAX_LEVELS];
		itemsType5=new byte[21];
		itemsType3=new byte[21];
		itemsType4=new byte[21];
		itemsType5[0]=0;
		itemsType3[0]=0;
		itemsType4[0]=0;
		animFlagsA=animFlagsF=animFlagsG=0;
		activeMask=animFlagsC=animFlagsD=animFlagsE=0;
		// ROLE_NONE in both arrays frees all five channels.
		for(int i=0;i<MAX_LEVELS;i++){ actionTypes[i]=ROLE_NONE; animFlags[i]=ROLE_NONE; }
		channelCount=0;
	}

	// Queue a channel without locking input.
	private static int addSimpleEntry(byte effect){ return addEntryFull(effect,0,-10,false,false); }
	private static int addEntryAt(byte effect,int frame){ return addEntryFull(effect,frame,-10,false,false); }
	

	/**
	 * Queues a channel that locks input while it runs.
	 * @param effect the id of the channel to be added
	 * @param svltem ignored
	 * */
	private static int addEntry(byte effect,boolean svltem){ return addEntryFull(effect,0,-10,true,false); }
	
	// Claims a free channel slot for the given animation; returns the slot or -1.
	private static int addEntryFull(byte effect,int svltem,int delay,boolean linkScript,boolean post)
	{
		int i;
		// try to get a free slot
		for(i=0;i<MAX_LEVELS&&actionTypes[i]!=ROLE_NONE;i++);
		
		if(i>=MAX_LEVELS) return -1; // no free slot, just do nothing
		
		animActive[i]=1;
		actionTypes[i]=effect;
		animDelays[i]=(short)animFrames[effect].length;
		animTable[i]=(short)svltem;
		animPositions[i]=-10;
		
		animFlagsA&=~(1<<i);
		activeMask&=~(1<<i);
		
		animFlagsC&=~(1<<i);
		animFlagsD|=1<<i;
		
		// A single-frame channel never locks input or opens a slot.
		if(animDelays[i]>1)
		{
			if(linkScript){ animFlagsG|=1<<i; GameScreen.setInputLocked(true); } else animFlagsG&=~(1<<i);
			
			short mstr;
			if((mstr=readWord(i,svltem))>0)
			{
				// The slot is opened with id 50+i, so each channel uses a distinct id.
				animFlags[i]=(byte)openSlot(mstr,50+i,false);
				clearFlag(animFlags[i]);
				animFlagsE|=1<<i;
			}
			else animFlags[i]=ROLE_NONE;
		}
		else { animFlags[i]=ROLE_NONE; }
		
		// channelCount bounds the loop in setActive.
		channelCount++;
		
		loadItems(i,animTable[i]);
		
		return i;
	}

	public static boolean isNotBlocked(int position) 
	{
		if((animFlagsF&(1<<position))==0) return true;
		return false;
	}

	private static void setActive(int stem,boolean activateEffects)
	{
		if(stem<0) return;
		if(activateEffects)
		{
			// Starting a channel marks it running and sets its slot flag if one was opened.
			activeMask|=1<<stem;
			
			if(animDelays[stem]>1&&readWord(stem,0)>0&&animFlags[stem]>=0)
			{ setFlag(animFlags[stem]); animFlagsE&=~(1<<stem); }
			

			// Collects the channels that lock input and are not running, other than stem. If none
			// remain, input is unlocked, and id 63 is then queued.
			short mstr=(short)(animFlagsG&~(1<<stem));

			for(int i=0;i<channelCount;i++) if(i!=stem&&(activeMask&(1<<i))!=0) mstr&=~(1<<i);

			if(mstr==0) GameScreen.setInputLocked(false);
			markActive(63);
		}
		else
		{
			// Stopping a channel clears its bit and its flag, restores the slot state, and
			// re-locks input if the channel locks input.
			activeMask&=~(1<<stem);
			
			if(animDelays[stem]>1)
			{
				if(readWord(stem, 0)>0&&animFlags[stem]>=0)
				{
					byte mstr;
					if((mstr=animFlags[stem])==-1000)
						for(int i=0;i<flagCount;i++) activeFlags[i]=false;
					else if(mstr>=0) activeFlags[mstr]=false;
					restoreSlotState(animFlags[stem],false);
					animFlagsE|=1<<stem;
				}
				if((animFlagsG&(1<<stem))!=0) GameScreen.setInputLocked(true);
			}
		}
	}
	
	private static Sprite getPrimaryObject(int position, int itemIndex)
	{
		// Reads the item table at itemIndex+1 to pick the sprite column in GameScreen.sprites.
		int index=GameEngine.itemsType5[itemIndex+1];
		
		return GameScreen.sprites[position][index];
	}
	
	private static Sprite getSecondaryObject(int position, int itemIndex)
	{
		int index=GameEngine.itemsType4[itemIndex+1];
		return GameScreen.sprites[position][index];
	}
}
