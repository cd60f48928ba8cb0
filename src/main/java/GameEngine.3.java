/*
 * Loads resource entries, rebuilds images and handles text pages, all through shared static
 * fields. readChunkShorts parses packed entry records. markReachable uses those records to fill
 * the counterArray bit set with the entries needed by an entry and its parent chain, unloading any
 * loaded entry that is not needed. countUnused and then repeated processNextUnused calls load the
 * missing entries one per call. decodeImage rebuilds an indexed-colour PNG from a compact chunk
 * layout with one chosen palette and returns pixel shorts, which drawSprites blits piece by piece
 * with clipping and transforms. The text helpers trim or test byte strings, and the per-page
 * tables are filled, tested and cleared together.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {
	private static long frameTime;
	private static int frameCount;
	private static int[][] slotTables = new int[5][];
	/**
	 * Bit set with one bit per entry index: entry i lives in word i >> 5 at bit i & 31, so it
	 * needs at least (bufferPos + 31) / 32 words.
	 */
	private static int[] counterArray;
	/**
	 * cursorX, cursorY and noteVelocity act as the incremental loader's state: scan position,
	 * entries loaded so far and entries left to load.
	 */
	private static short cursorX;
	private static short cursorY;
	private static short noteVelocity;
	/**
	 * Number of entries that markReachable and countUnused scan.
	 */
	private static int bufferPos;
	public static int[][] colorMap;
	private static byte[][] chunkData;
	private static final byte[] pngSignature;
	private static final int[] crcTable;
	private static byte[][] messageData;
	private static byte[][] messageTexts;
	private static int[][] charIndexTable;
	private static int[][] cursorTable;
	private static byte[] cachedBuffer;
	private static int[] cachedIndex;
	private static boolean cacheInvalid;
	private static int difficulty;
	private static int cacheIndex;
	private static int cameraOffset;
	private static int[] bitmapPages;
	private static Hashtable[] charMaps;
	private static byte currentSong;
	private static int index;
	private static int lastSceneId;
	private static int baseX;
	private static int baseY;

	// mode 2: flags, mode 3: parent entry, mode 0: byte list, mode 1: entry list
	private static short[] readChunkShorts(int entry, int mode) {
		// Byte 0 is a signed flag byte, so the 0xFF80 test below is true exactly when its top bit
		// is set, which means a 2-byte parent entry follows at offset 1.
		short flags = (short) chunkData[entry][0];
		if (mode == 2) {
			return new short[] { flags };
		}
		int pos = 1;
		if ((flags & 0xFF80) != 0) {
			if (mode == 3) {
				short[] res = new short[1];
				res[0] = readShort(chunkData[entry], 1);
				return res;
			}
			pos += 2;
		}
		if ((flags & 1) != 0) {
			// Optional list of single bytes, prefixed by a count byte; the values are
			// sign-extended into shorts.
			byte len = chunkData[entry][pos++];
			if (mode == 0) {
				short[] res = new short[len];
				for (int i = 0; i < len; i++) {
					res[i] = (short) chunkData[entry][i + pos];
				}
				return res;
			}
			pos += len;
		}
		if ((flags & 2) != 0) {
			// Optional list of 3-byte records, each a 2-byte value and an index byte; an index
			// above zero replaces the value with colorMap[value][index].
			short sublen = readShort(chunkData[entry], pos);
			pos += 2;
			if (mode == 1) {
				short[] res = new short[sublen];
				for (int i = 0; i < sublen; i++) {
					res[i] = readShort(chunkData[entry], pos + (i * 3));
					byte idx;
					if ((idx = chunkData[entry][pos + (i * 3) + 2]) > 0) {
						res[i] = (short) colorMap[res[i]][idx];
					}
				}
				return res;
			}
		}
		// Reached for any mode whose section is absent; mode 3 gets an empty array here when there
		// is no parent, which ends markReachable's parent loop.
		return new short[0];
	}

	private static boolean markReachable(short limit) {
		boolean needsRefresh = false;
		boolean bKeepAll = false;
		short[] hdrFlags = null;
		if (((hdrFlags = readChunkShorts(limit, 2))[0] & 4) != 0) {
			bKeepAll = true;
		}
		// Clears the bit set, then marks the lists of entry 0, the requested entry and each of its
		// ancestors; for example, value 70 sets bit 6 of word 2.
		for (int i = 0; i < counterArray.length; i++) {
			counterArray[i] = 0;
		}
		short[] shorts = readChunkShorts(0, 1);
		for (int i = 0; i < shorts.length; i++) {
			counterArray[shorts[i] >> 5] |= 1 << (shorts[i] & 31);
		}
		shorts = readChunkShorts(limit, 1);
		for (int i = 0; i < shorts.length; i++) {
			counterArray[shorts[i] >> 5] |= 1 << (shorts[i] & 31);
		}
		// follow the chain of parent entries
		while (true) {
			shorts = readChunkShorts(limit, 3);
			if (shorts.length <= 0) {
				break;
			}
			limit = shorts[0];
			shorts = readChunkShorts(limit, 1);
			for (int i = 0; i < shorts.length; i++) {
				counterArray[shorts[i] >> 5] |= 1 << (shorts[i] & 31);
			}
		}
		// A loaded entry that is not marked is unloaded unless the entry's flag bit 4 keeps
		// everything. Once one marked but unloaded entry is seen, the result is true and later
		// entries are only checked for unloading.
		for (int i = 0; i < bufferPos; i++) {
			if (!bKeepAll && isLoaded(i) && (counterArray[i >> 5] & (1 << (i & 31))) == 0) {
				unload(i);
			} else {
				if (needsRefresh) {
					continue;
				}
				if (!isLoaded(i) && (counterArray[i >> 5] & (1 << (i & 31))) != 0) {
					needsRefresh = true;
				}
			}
		}
		return needsRefresh;
	}

	private static void countUnused() {
		// Must run after markReachable. It removes already loaded entries from the bit set, so
		// only entries still to load stay marked, and counts them into noteVelocity.
		cursorX = cursorY = noteVelocity = 0;
		for (int i = 0; i < bufferPos; i++) {
			if ((counterArray[i >> 5] & (1 << (i & 31))) != 0) {
				if (!isLoaded(i)) {
					noteVelocity++;
				} else {
					counterArray[i >> 5] &= ~(1 << (i & 31));
				}
			}
		}
	}

	private static boolean processNextUnused() {
		// Loads one pending entry per call and returns false once all counted entries are done.
		// cursorX ends one past the last entry found. For example, with bits 3 and 7 set, the
		// first call loads 3, the second loads 7 and the third returns false.
		if (cursorY == noteVelocity) {
			return false;
		}
		do {
			cursorX++;
		} while ((counterArray[(cursorX - 1) >> 5] & (1 << ((cursorX - 1) & 31))) == 0);
		if (!isLoaded(cursorX - 1)) {
			loadEntry(cursorX - 1);
		}
		cursorY++;
		return true;
	}

	public static void drawSprites(Graphics g, short[] imgData, byte[] spriteData, int x, int y, int width,
			int height) {
		Rect clip = null;
		// Byte 0 gives the sprite count, and the records start at bit 32.
		int numSprites = spriteData[0];
		int readPtr = 32;
		DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
		clip = new Rect(g);
		for (int i = 0; i < numSprites; i++) {
			// each sprite record is 64 bits: six 10-bit values and a 4-bit transform
			int t0 = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int t1 = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int t2 = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int t3 = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int tx = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int ty = readBits(10, spriteData, readPtr);
			readPtr += 10;
			int trans = readBits(4, spriteData, readPtr);
			readPtr += 4;
			int transform;
			switch (trans) {
			case 0:
				transform = 0;
				break;
			case 1:
				transform = 16384;
				break;
			case 2:
			case 5:
			case 7:
			case 8:
			case 10:
			case 13:
			default:
				transform = 0;
				break;
			case 3:
				transform = 0;
				break;
			case 4:
				transform = 90;
				break;
			case 6:
				transform = 8282;
				break;
			case 9:
				transform = 24576;
				break;
			case 11:
				transform = 8192;
				break;
			case 12:
				transform = 8462;
				break;
			case 14:
				transform = 270;
			}
			int[] pxy = new int[2];
			// Re-reads the same 64-bit record at bit 32 + 64 * i to choose the placement case that
			// matches the transform picked above.
			int writePtr = 32 + (i << 6);
			int ox1 = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			int oy1 = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			int ox2 = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			int oy2 = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			int ox = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			int oy = readBits(10, spriteData, writePtr, false);
			writePtr += 10;
			trans = readBits(4, spriteData, writePtr, false);
			int orientation;
			switch (trans) {
			case 0:
				orientation = 0;
				break;
			case 1:
				orientation = 1;
				break;
			case 2:
			case 5:
			case 7:
			case 8:
			case 10:
			case 13:
			default:
				orientation = 0;
				break;
			case 3:
				orientation = 0;
				break;
			case 4:
				orientation = 6;
				break;
			case 6:
				orientation = 7;
				break;
			case 9:
				orientation = 3;
				break;
			case 11:
				orientation = 2;
				break;
			case 12:
				orientation = 4;
				break;
			case 14:
				orientation = 5;
			}
			// Places the image so that the chosen piece lands at (ox, oy) after flipping or
			// rotating. For example, in case 1 with height 20, oy2 5 and oy 30, the image top is
			// 30 - 20 + 5 + 1 = 16.
			switch (orientation) {
			case 0:
				pxy[0] = ox - ox1;
				pxy[1] = oy - oy1;
				break;
			case 1:
				pxy[0] = ox - ox1;
				pxy[1] = oy - height + oy2 + 1;
				break;
			case 2:
				pxy[0] = ox - width + ox2 + 1;
				pxy[1] = oy - oy1;
				break;
			case 3:
				pxy[0] = ox - width + ox2 + 1;
				pxy[1] = oy - height + oy2 + 1;
				break;
			case 4:
				pxy[0] = ox - oy1;
				pxy[1] = oy - ox1;
				break;
			case 5:
				pxy[0] = ox - height + oy2 + 1;
				pxy[1] = oy - ox1;
				break;
			case 6:
				pxy[0] = ox - oy1;
				pxy[1] = oy - width + ox2 + 1;
				break;
			case 7:
				pxy[0] = ox - height + oy2 + 1;
				pxy[1] = oy - width + ox2 + 1;
				break;
			default:
				pxy[0] = ox - ox1;
				pxy[1] = oy - oy1;
			}
			// rotated transforms swap the clip width and height
			if ((transform & 255) != 0) {
				g.clipRect(x + tx, y + ty, t3 - t1 + 1, t2 - t0 + 1);
			} else {
				g.clipRect(x + tx, y + ty, t2 - t0 + 1, t3 - t1 + 1);
			}
			// The format code matches the one decodeImage passes to getPixels, so the shorts it
			// returns can be drawn here directly.
			dg2.drawPixels(imgData, true, 0, width, x + pxy[0], y + pxy[1], width, height, transform, 4444);
			// Restores the clip saved in the Rect before the next sprite narrows it again.
			clip.applyClip(g);
		}
	}

	// Rebuilds a PNG from the packed chunk data, keeping the palette chosen by idx, and returns its pixels.
	private static short[] decodeImage(byte[] arr, int off, int len, int idx, int[] wh) {
		int pos = 0;
		int dataPos = 0;
		int type = 0;
		int paletteCounter = 0;
		int chunkType = -1;
		int headerLength = 5;
		pos++;
		int chunkFlags;
		int numChunks;
		// Flag bit 3 marks that chunk slot 3 is present and that byte 1 holds the palette count.
		// Without it there is one palette and idx is forced to 0.
		if (((chunkFlags = arr[0] & 0xff) & 8) != 0) {
			pos++;
			numChunks = arr[1] & 0xff;
			headerLength++;
		} else {
			numChunks = 1;
			idx = 0;
		}
		int width = ((arr[pos++] & 0xff) << 8) | (arr[pos++] & 0xff);
		int height = ((arr[pos++] & 0xff) << 8) | (arr[pos++] & 0xff);
		/*
		 * estimate the size of the rebuilt png
		 */
		int pngLength = len - headerLength + 45;
		int scanPos = headerLength;
		int chunkCounter = 0;
		int chunkSkipCounter = 0;
		while (scanPos < len) {
			if ((chunkFlags & (1 << chunkCounter)) != 0) {
				int chunkLength = readInt(arr, scanPos, true);
				if (chunkCounter != 4 && chunkCounter != 5
						&& ((chunkCounter != 2 && chunkCounter != 3) || chunkSkipCounter != idx)) {
					pngLength -= chunkLength + 4;
				} else {
					pngLength += 8;
				}
				scanPos += chunkLength + 4;
				if (chunkCounter == 2 || chunkCounter == 3) {
					chunkSkipCounter++;
				}
			}
			// Slot 3 is revisited until every palette has been counted, so several palettes stored
			// one after another are all consumed.
			if (chunkCounter == 3 && chunkSkipCounter != numChunks) {
				continue;
			}
			chunkCounter++;
		}
		byte[] png = new byte[pngLength];
		while (pos < len) {
			boolean skip = false;
			int chunkLength;
			// The first pass writes the signature and IHDR from the header instead of reading a
			// stored chunk.
			if (dataPos == 0) {
				chunkLength = 13;
				System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
				dataPos += pngSignature.length;
				// IHDR header
				System.arraycopy(intToBytes2(chunkLength), 0, png, dataPos, 4);
				System.arraycopy(intToBytes2(1229472850), 0, png, dataPos + 4, 4);
				System.arraycopy(intToBytes2(width), 0, png, dataPos + 8, 4);
				System.arraycopy(intToBytes2(height), 0, png, dataPos + 12, 4);
				dataPos += 16;
				// 8-bit indexed color
				png[dataPos] = 8;
				png[dataPos + 1] = 3;
				png[dataPos + 2] = 0;
				png[dataPos + 3] = 0;
				png[dataPos + 4] = 0;
				dataPos += 5;
			} else {
				// Moves to the next present slot unless it is still inside the run of palettes in
				// slot 3.
				if ((chunkType != 3) || paletteCounter == numChunks) {
					do {
						chunkType++;
					} while ((chunkFlags & (1 << chunkType)) == 0);
				}
				chunkLength = readInt(arr, pos, true);
				if (chunkType == 0) {
					type = 1716473428;
					skip = true;
				} else if (chunkType == 6) {
					type = 1632452934;
					skip = true;
				} else if (chunkType == 1) {
					type = 1632452947;
					skip = true;
				} else if (chunkType != 2 && chunkType != 3) {
					if (chunkType == 4) {
						// tRNS
						type = 1951551059;
					} else if (chunkType == 5) {
						// IDAT
						type = 1229209940;
					}
				} else {
					// PLTE, only the selected palette is kept
					type = 1347179589;
					if (idx != paletteCounter) {
						skip = true;
					}
					paletteCounter++;
				}
				// A kept chunk is written as its stored 4-byte length, a type word and its data.
				// Slots 0, 1, 6 and any palette other than idx are skipped without output.
				if (!skip) {
					System.arraycopy(arr, pos, png, dataPos, 4);
					pos += 4;
					System.arraycopy(intToBytes2(type), 0, png, dataPos + 4, 4);
					dataPos += 8;
					System.arraycopy(arr, pos, png, dataPos, chunkLength);
					dataPos += chunkLength;
					pos += chunkLength;
				} else {
					pos += 4 + chunkLength;
				}
			}
			if (!skip) {
				// Standard PNG CRC-32 over the type and data, starting just after the length
				// field. The 0xffffff mask makes the signed shift behave like an unsigned one, and
				// the result is complemented when written.
				int crc = -1, ooff = dataPos - chunkLength - 4;
				for (int crcPos = ooff, crcEnd = crcPos + chunkLength + 4; crcPos < crcEnd; crcPos++) {
					crc = crcTable[(crc ^ png[crcPos]) & 255] ^ (crc >> 8 & 0xffffff);
				}
				System.arraycopy(intToBytes2(~crc), 0, png, dataPos, 4);
				dataPos += 4;
			}
		}
		// IEND chunk
		System.arraycopy(intToBytes2(0), 0, png, dataPos, 4);
		System.arraycopy(intToBytes2(1229278788), 0, png, dataPos + 4, 4);
		System.arraycopy(intToBytes2(0xae426082), 0, png, dataPos + 8, 4);
		dataPos += 12;
		short[] s = null;
		// A mismatch with the size estimate means the layout was not read as expected, so the
		// method returns null.
		if (dataPos != png.length) {
			return s;
		}
		try {
			Image img = DirectUtils.createImage(png, 0, png.length);
			System.gc();
			DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
			wh[0] = img.getWidth();
			wh[1] = img.getHeight();
			// The array is sized with a spare row and column. An exception leaves s as it was,
			// which is null if image creation failed.
			s = new short[(img.getWidth() + 1) * (img.getHeight() + 1)];
			dg.getPixels(s, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight(), 4444);
		} catch (Exception e) {
		}
		return s;
	}

	private static int findChunk(byte[] png, int offset, int maxLength, int chunkId) {
		// Walks the stored chunks the same way as decodeImage's size estimate, starting after the
		// flag, width and height bytes plus the count byte when present. It returns the offset of
		// the length field of the first chunk in slot chunkId, or -1 if there is none.
		int pos = 5, chunkCounter = 0, chunkSkipCounter = 0;
		int chunkFlags;
		int numChunks;
		if (((chunkFlags = png[0] & 0xff) & 8) != 0) {
			numChunks = png[1] & 0xff;
			pos++;
		} else {
			numChunks = 1;
		}
		while (pos < maxLength) {
			if ((chunkFlags & (1 << chunkCounter)) != 0) {
				if (chunkCounter == chunkId) {
					return pos;
				}
				pos += readInt(png, pos, true) + 4;
				if (chunkCounter == 2 || chunkCounter == 3) {
					chunkSkipCounter++;
				}
			}
			if (chunkCounter == 3) {
				if (chunkSkipCounter != numChunks) {
					continue;
				}
			}
			chunkCounter++;
		}
		return -1;
	}

	private static int readBits(int len, byte[] array, int bitoff, boolean flag) {
		// Reads len bits most significant first, starting at bit bitoff, where bit 0 is the top
		// bit of byte 0. For example, byte 0xA0 read for 3 bits at offset 0 gives 5.
		int result = 0;
		int toff = bitoff;
		for (; bitoff < toff + len; bitoff++) {
			if (((array[bitoff / 8] & (1 << (7 - (bitoff % 8)))) != 0)) {
				result |= 1 << ((len - 1) - (bitoff - toff));
			}
		}
		return result;
	}

	private static void freeAllPages() {
		// Only slots 0 to 2 are checked, so messageData needs at least three entries.
		for (int i = 0; i < 3; i++) {
			if (hasPage(i)) {
				clearPage(i);
			}
		}
		saveToRecord();
	}

	private static boolean hasPage(int idx) {
		// Presence is judged by messageData alone; clearPage nulls all four per-page tables
		// together, which keeps this test valid for the others.
		if (messageData[idx] != null) {
			return true;
		}
		return false;
	}

	private static boolean hasMultipleWords(byte[] text) {
		// Returns true only when a non-space byte follows a space that came after an earlier
		// non-space. Leading and trailing spaces never count, so "ab c" gives true and " ab "
		// gives false.
		boolean foundWord = false;
		boolean foundSpace = false;
		for (int i = 0; i < text.length; i++) {
			if (text[i] != ' ') {
				if (!foundWord) {
					foundWord = true;
					continue;
				}
				if (foundSpace) {
					return true;
				}
				continue;
			}
			if (foundWord && !foundSpace) {
				foundSpace = true;
			}
		}
		return false;
	}

	/**
	 * Strips leading and trailing spaces and collapses runs of inner spaces to one. For example, "
	 * a  b " gives "a b", and input that is all spaces gives an empty array.
	 */
	private static byte[] trimSpaces(byte[] text) {
		int firstChar;
		int lastChar;
		for (firstChar = 0, lastChar = text.length - 1; firstChar < text.length && text[firstChar] == ' '; firstChar++) {
		}
		for (; lastChar >= 0 && text[lastChar] == ' '; lastChar--) {
		}
		if (lastChar < firstChar) {
			return new byte[0];
		}
		int numDupeSpaces = 0;
		// lastChar now holds the kept span's length minus one.
		lastChar -= firstChar;
		for (int i = firstChar + 1; i < firstChar + lastChar; i++) {
			if (text[i] == ' ' && text[i - 1] == ' ') {
				numDupeSpaces++;
			}
		}
		byte[] trimmedText;
		int i, j;
		for (trimmedText = new byte[lastChar + 1 - numDupeSpaces], i = firstChar, j = 0; i <= firstChar
				+ lastChar; i++) {
			// At i == firstChar the byte is never a space, so text[i - 1] is not evaluated there
			// even when firstChar is 0.
			if (text[i] != ' ' || text[i - 1] != ' ') {
				trimmedText[j++] = text[i];
			}
		}
		return trimmedText;
	}

	private static void loadPageBounds(int pageId) {
		// Needs charIndexTable and messageTexts to be set for pageId. Slots 0 and 3 come from the
		// index table and slots 1 and 2 from the text.
		cursorTable[pageId] = new int[4];
		cursorTable[pageId][0] = numerologyFromArray(charIndexTable[pageId], 0);
		cursorTable[pageId][2] = numerologyValue(messageTexts[pageId], 2);
		cursorTable[pageId][1] = numerologyValue(messageTexts[pageId], 1);
		cursorTable[pageId][3] = numerologyFromArray(charIndexTable[pageId], 3);
	}

	private static void clearPage(int pageId) {
		messageData[pageId] = null;
		messageTexts[pageId] = null;
		charIndexTable[pageId] = null;
		cursorTable[pageId] = null;
	}

	private static void resetCache() {
		// The invalid flag is set together with the cleared arrays.
		cachedBuffer = null;
		cachedIndex = null;
		cacheInvalid = true;
	}

	private static boolean isFlagType(int x) {
		return x == 2 || x == 1;
	}
}
