/*
 * Loads packed resources and turns them into drawable content. Each resource stream is indexed
 * into a table of chunk offsets, chunks are read on demand, and images stored in a compact chunk
 * format are rebuilt into PNG bytes for Image.createImage. Sections list which images each scene
 * needs: updateFlags marks them in a bitset and unloads the rest, countFlags counts what is still
 * missing, and processNext loads one missing image per call, so loading can be spread over many
 * calls. Sprites are drawn whole or as bit-packed source regions, and bit-packed frame parts and
 * widget parameter arrays are unpacked into ints and widgets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends BaseScreen implements Runnable {
	private static int[][] slots = new int[20][5];

	private static long startTime;

	/**
	 * Per resource, the stream position the loader believes it is at; loadChunk sets it to the
	 * header size and readChunk moves it to the end of each chunk it reads.
	 */
	private static int[] resourceSizes = new int[6];

	private static byte[][][] resourceData = new byte[6][][];

	/**
	 * Absolute stream offsets of chunk boundaries, so a table of n entries describes n - 1 chunks;
	 * readChunk drops the table after reading every chunk.
	 */
	private static int[][] chunkOffsets = new int[6][];

	private static InputStream[] resourceStreams = new InputStream[6];

	private static int[] defaultParams = { 32, 1, 101, 300, 1 };

	/**
	 * Bitset of image ids, 32 per int: id 37 lives in word 37 >> 5 = 1 at bit 37 & 31 = 5.
	 */
	private static int[] requiredBits;

	private static short checksum;

	/**
	 * checksum is the scan position in requiredBits, doneCount counts images loaded so far and
	 * lastIndex is the number still pending after countFlags.
	 */
	private static short doneCount;

	private static short lastIndex;

	private static int count;

	public static byte[][][] imageData;

	public static int[][] colorMap;

	private static short[][][] frameData;

	private static short[] commandTable;

	private static short[] bitLengths;

	private static boolean[][] flags;

	private static byte[] extraData;

	private static byte[][] sections;

	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26,
			10 };

	private static final int[] crcTable = new int[256];

	private static byte[][] fontWidths;

	private static int[][] fontOffsets;

	private static int[][] glyphMetrics;

	private static byte[][][] animationData;

	private static byte[] tempBuffer;

	private static int difficulty;

	private static MiniGameScene currentMap;

	public static Widget activeScreen;

	private static int[] heights;

	private static Hashtable[] caches;

	/**
	 * A nonzero value in bits 16 to 23 selects a composite sprite drawn from its region list;
	 * otherwise the whole image is drawn at x, y.
	 */
	public static void drawSprite(Graphics graphics, int spriteId, int x, int y) {
		if ((spriteId & 0xff0000) != 0) {
			drawRegions(graphics, getImage(spriteId), imageData[spriteId & 0xffff][getFrameNumber(spriteId)], x, y);
		} else {
			graphics.drawImage(getImage(spriteId), x, y, 20);
		}
	}

	public static String readString(int id) {
		byte[] bytes = getResourceEntry(3, id);
		return new String(bytes);
	}

	public static byte[] readBytes(int id) {
		return getResourceEntry(3, id);
	}

	/**
	 * Returns the third header value of the frame entry, or 0 when that frame entry is null.
	 */
	public static int getSpriteSize(int group, int frame) {
		if (frameData[group][frame] == null) {
			return 0;
		}
		return frameData[group][frame][2];
	}

	/**
	 * Always builds a new widget, because build only reuses an existing widget when one is passed
	 * in.
	 */
	public static Widget create(int[] params) {
		return build(null, params);
	}

	/**
	 * params holds type, x and y first and the paint style last, with type-specific values in
	 * between; when an existing widget is passed, its setters are used instead and a false return
	 * from them makes the result null.
	 */
	private static Widget build(Widget widget, int[] params) {
		int offset = 0;
		byte type = (byte) params[offset++];
		short x = (short) params[offset++];
		short y = (short) params[offset++];
		byte style = (byte) params[params.length - 1];
		boolean valid = true;
		switch (type) {
			case 0:
			case 1:
			case 7: {
				int bits = params[offset++];
				byte alpha;
				if ((alpha = (byte) params[offset++]) >= 0) {
					// Any nonnegative value sets the field in bits 16 to 23, so 0 still gives 1 <<
					// 16 and a later check of those bits sees it; for example 2 gives 3 << 16.
					bits |= alpha + 1 << 16;
				}
				byte mode;
				if (type == 0) {
					mode = -1;
				} else {
					mode = (byte) params[offset++];
				}
				if (type == 7) {
					bits |= params[offset++] << 24;
				}
				if (widget == null) {
					widget = Widget.createImageButtonAt(x, y, bits, mode);
				} else if (!widget.setImageSource(x, y, bits, mode)) {
					valid = false;
				}
				break;
			}
			case 2: {
				short w = (short) params[offset++];
				short h = (short) params[offset++];
				if (widget == null) {
					widget = Widget.createShape(x, y, w, h, 16711935);
				} else if (!widget.setBoundsAndColor(x, y, w, h, 16711935)) {
					valid = false;
				}
				break;
			}
			case 3: {
				short w = (short) params[offset++];
				short h = (short) params[offset++];
				byte first = (byte) params[offset++];
				byte second = (byte) params[offset++];
				if (widget == null) {
					widget = Widget.createScrollTextAt(x, y, w, h, -1, first, second);
				} else if (!widget.setRectAndStyle(x, y, w, h, -1, first, second)) {
					valid = false;
				}
				break;
			}
		}
		// The style is applied even when the result is then rejected as invalid.
		widget.paintMode = style;
		if (!valid) {
			return null;
		}
		return widget;
	}

	/**
	 * Parts start after three header values and vary in length, so earlier parts are skipped one
	 * by one: a part whose first value has 0x80 set takes three values, any other takes bitLengths
	 * of its top bits.
	 */
	public static int[] decodeFrame(int group, int frame, int part) {
		short extraValue = -1;
		int pos = 3;
		for (int n = 0; n < part; n++) {
			if ((frameData[group][frame][pos] & 0x80) != 0) {
				pos += 3;
			} else {
				int bits = frameData[group][frame][pos] >> 4;
				pos += bitLengths[bits];
			}
		}
		int type;
		short[] values;
		// A referenced part holds an index into commandTable in its first two values and a
		// replacement for the last field in its third; the table is walked entry by entry in the
		// same way to reach that index.
		if ((frameData[group][frame][pos] & 0x80) != 0) {
			int hi = frameData[group][frame][pos++] & ~0x80;
			int bitCount = 0;
			int target = hi << 8 | frameData[group][frame][pos] & 0xff;
			for (int k = 0; k < target; k++) {
				int bits = commandTable[bitCount] >> 4;
				bitCount += bitLengths[bits];
			}
			type = commandTable[bitCount] >> 4;
			values = new short[bitLengths[type]];
			System.arraycopy(commandTable, bitCount, values, 0, values.length);
			extraValue = frameData[group][frame][pos + 1];
		} else {
			type = frameData[group][frame][pos] >> 4;
			values = new short[bitLengths[type]];
			System.arraycopy(frameData[group][frame], pos, values, 0, values.length);
		}
		int typeCopy = type;
		short[] valuesCopy = values;
		int[] result = null;
		// Fields are read at consecutive bit offsets, starting with a 4-bit field; the layouts
		// total 48 or 56 bits, and the final field is always 6 bits wide.
		switch (typeCopy) {
			case 7: {
				result = new int[8];
				int offset = 0;
				result[offset++] = readBitsShorts(4, valuesCopy, 0);
				result[offset++] = readBitsShorts(9, valuesCopy, 4);
				result[offset++] = readBitsShorts(9, valuesCopy, 13);
				result[offset++] = readBitsShorts(9, valuesCopy, 22);
				result[offset++] = readBitsShorts(7, valuesCopy, 31);
				result[offset++] = readBitsShorts(8, valuesCopy, 38);
				result[offset++] = readBitsShorts(4, valuesCopy, 46);
				result[offset++] = readBitsShorts(6, valuesCopy, 50);
				break;
			}
			case 0: {
				result = new int[6];
				int offset = 0;
				result[offset++] = readBitsShorts(4, valuesCopy, 0);
				result[offset++] = readBitsShorts(10, valuesCopy, 4);
				result[offset++] = readBitsShorts(10, valuesCopy, 14);
				result[offset++] = readBitsShorts(10, valuesCopy, 24);
				result[offset++] = readBitsShorts(8, valuesCopy, 34);
				result[offset++] = readBitsShorts(6, valuesCopy, 42);
				break;
			}
			case 1: {
				result = new int[7];
				int offset = 0;
				result[offset++] = readBitsShorts(4, valuesCopy, 0);
				result[offset++] = readBitsShorts(10, valuesCopy, 4);
				result[offset++] = readBitsShorts(10, valuesCopy, 14);
				result[offset++] = readBitsShorts(10, valuesCopy, 24);
				result[offset++] = readBitsShorts(8, valuesCopy, 34);
				result[offset++] = readBitsShorts(8, valuesCopy, 42);
				result[offset++] = readBitsShorts(6, valuesCopy, 50);
				break;
			}
			case 2: {
				result = new int[6];
				int offset = 0;
				result[offset++] = readBitsShorts(4, valuesCopy, 0);
				result[offset++] = readBitsShorts(10, valuesCopy, 4);
				result[offset++] = readBitsShorts(10, valuesCopy, 14);
				result[offset++] = readBitsShorts(9, valuesCopy, 24);
				result[offset++] = readBitsShorts(9, valuesCopy, 33);
				result[offset++] = readBitsShorts(6, valuesCopy, 42);
				break;
			}
			case 3: {
				result = new int[8];
				int offset = 0;
				result[offset++] = readBitsShorts(4, valuesCopy, 0);
				result[offset++] = readBitsShorts(10, valuesCopy, 4);
				result[offset++] = readBitsShorts(10, valuesCopy, 14);
				result[offset++] = readBitsShorts(9, valuesCopy, 24);
				result[offset++] = readBitsShorts(9, valuesCopy, 33);
				result[offset++] = readBitsShorts(5, valuesCopy, 42);
				result[offset++] = readBitsShorts(3, valuesCopy, 47);
				result[offset++] = readBitsShorts(6, valuesCopy, 50);
				break;
			}
		}
		int[] output = result;
		// Only referenced parts set extraValue, letting one shared table entry be used with a
		// different last field.
		if (extraValue != -1) {
			output[output.length - 1] = extraValue;
		}
		return output;
	}

	/**
	 * Reads until the buffer is full; any exception ends the read and leaves the rest of the
	 * buffer unfilled.
	 */
	private static void readFully(InputStream stream, byte[] buffer) {
		try {
			for (int offset = 0; offset < buffer.length;) {
				offset += stream.read(buffer, offset, buffer.length - offset);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads a two-byte chunk count, low byte first, then four bytes per chunk; each offset is
	 * relative to the end of this header, so with 3 entries the header is 2 + 12 = 14 bytes and 14
	 * is added to each one.
	 */
	private static void loadChunk(int res) {
		boolean opened = false;
		try {
			if (resourceStreams[res] == null) {
				opened = true;
				openResource(res);
			}
			int lo = resourceStreams[res].read() & 0xff;
			int unusedCount = 0;
			int chunkCount = lo + ((resourceStreams[res].read() & 0xff) << 8);
			chunkOffsets[res] = new int[chunkCount];
			byte[] bs = new byte[chunkCount << 2];
			readFully(resourceStreams[res], bs);
			int base = 2 + (chunkCount << 2);
			for (int i = 0; i < chunkCount; i++) {
				chunkOffsets[res][i] = base + bytesToInt(bs, i << 2, false);
			}
			resourceSizes[res] = base;
		} catch (Exception e) {
		}
		// The stream is closed again only if it was opened here, so a stream the caller opened
		// stays open.
		if (opened) {
			closeResource(res);
		}
	}

	/**
	 * Index -1 reads every chunk in stream order and then drops the offset table; any other index
	 * reads only that chunk.
	 */
	private static void readChunk(byte type, int index) {
		if (resourceData[type] == null) {
			resourceData[type] = new byte[chunkOffsets[type].length - 1][];
		}
		boolean once = false;
		if (index == -1) {
			once = true;
			index = 0;
		}
		if (index < resourceData[type].length) {
			do {
				resourceData[type][index] = new byte[chunkOffsets[type][index + 1] - chunkOffsets[type][index]];
				// Skipping only moves forward, so when the tracked position is already past the
				// chunk start the stream is closed and reopened first.
				if (resourceSizes[type] > chunkOffsets[type][index]) {
					closeResource(type);
					openResource(type);
				}
				try {
					resourceStreams[type].skip((chunkOffsets[type][index]) - resourceSizes[type]);
					readFully(resourceStreams[type], resourceData[type][index]);
				} catch (IOException iOException) {
				}
				resourceSizes[type] = chunkOffsets[type][index + 1];
				index++;
			} while (index < resourceData[type].length && once);
		}
		if (once) {
			chunkOffsets[type] = null;
		}
	}

	/**
	 * The extra block starts with its length, low byte first, followed by that many bytes.
	 */
	private static void loadExtra() {
		openResource(4);
		try {
			short first = (short) resourceStreams[4].read();
			int unusedIndex = 0;
			extraData = new byte[(short) (first | (short) (resourceStreams[4].read() << 8))];
			readFully(resourceStreams[4], extraData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeResource(4);
	}

	/**
	 * The first byte of a section holds flags: with bit 7 set a two-byte link follows, bit 0 adds
	 * a counted byte list and bit 1 adds a two-byte count of three-byte records. Index 2 returns
	 * the flag byte, 3 the link, 0 the byte list and 1 the record values; a part that is absent
	 * gives an empty array.
	 */
	private static short[] readTable(int section, int index) {
		short first = (short) sections[section][0];
		if (index == 2) {
			return new short[] { first };
		}
		int pos = 1;
		if ((first & 0xffffff80) != 0) {
			if (index == 3) {
				short[] single;
				(single = new short[1])[0] = bytesToShort(sections[section], 1);
				return single;
			}
			pos += 2;
		}
		if ((first & 1) != 0) {
			byte listCount = sections[section][pos++];
			if (index == 0) {
				short[] list = new short[listCount];
				for (int i = 0; i < listCount; i++) {
					list[i] = (short) sections[section][i + pos];
				}
				return list;
			}
			pos += listCount;
		}
		if ((first & 2) != 0) {
			short length = bytesToShort(sections[section], pos);
			pos += 2;
			if (index == 1) {
				short[] list = new short[length];
				for (int i = 0; i < length; i++) {
					list[i] = bytesToShort(sections[section], i * 3 + pos);
					byte colorIndex;
					// A positive third byte replaces the record value with an entry of colorMap,
					// using the value as the row.
					if ((colorIndex = sections[section][i * 3 + pos + 2]) > 0) {
						list[i] = (short) colorMap[list[i]][colorIndex];
					}
				}
				return list;
			}
		}
		return new short[0];
	}

	/**
	 * Marks every image id listed by section 0, by section s and by each section reached through
	 * the link chain, then returns whether any marked image is not loaded yet.
	 */
	private static boolean updateFlags(short s) {
		boolean changed = false;
		boolean hasFlag = false;
		short[] header = readTable(s, 2);
		short[] secondList = null;
		short[] chain = null;
		// When bit 2 of the flags is set, images that are not needed stay loaded instead of being
		// unloaded.
		if ((header[0] & 4) != 0) {
			hasFlag = true;
		}
		for (int i = 0; i < requiredBits.length; i++) {
			requiredBits[i] = 0;
		}
		short[] firstList = readTable(0, 1);
		for (int i = 0; i < firstList.length; i++) {
			requiredBits[firstList[i] >> 5] |= 1 << (firstList[i] & 0x1f);
		}
		secondList = readTable(s, 1);
		for (int i = 0; i < secondList.length; i++) {
			requiredBits[secondList[i] >> 5] |= 1 << (secondList[i] & 0x1f);
		}
		chain = readTable(s, 3);
		for (; chain.length > 0; chain = readTable(chain[0], 3)) {
			secondList = readTable(chain[0], 1);
			for (int i = 0; i < secondList.length; i++) {
				requiredBits[secondList[i] >> 5] |= 1 << (secondList[i] & 0x1f);
			}
		}
		for (int i = 0; i < count; i++) {
			if (!hasFlag && isLoaded(i) && (requiredBits[i >> 5] & 1 << (i & 0x1f)) == 0) {
				unloadImage(i);
			} else if (!changed && !isLoaded(i) && (requiredBits[i >> 5] & 1 << (i & 0x1f)) != 0) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Must follow updateFlags: marked images that are already loaded are cleared from the bitset,
	 * so only pending ids stay set and processNext never scans past the last of them.
	 */
	private static void countFlags() {
		checksum = 0;
		doneCount = 0;
		lastIndex = 0;
		for (int i = 0; i < count; i++) {
			if ((requiredBits[i >> 5] & 1 << (i & 0x1f)) != 0) {
				if (!isLoaded(i)) {
					lastIndex++;
				} else {
					requiredBits[i >> 5] &= ~(1 << (i & 0x1f));
				}
			}
		}
	}

	/**
	 * Loads the next marked image from the scan position on each call and returns false once every
	 * pending image has been handled.
	 */
	private static boolean processNext() {
		if (doneCount == lastIndex) {
			return false;
		}
		for (; (requiredBits[checksum >> 5] & 1 << (checksum & 0x1f)) == 0; checksum++) {
		}
		if (!isLoaded(checksum)) {
			loadImage(checksum);
		}
		checksum++;
		doneCount++;
		return true;
	}

	/**
	 * The first byte is the region count; each 64-bit record holds five 10-bit values and a 4-bit
	 * transform code, and corners are inclusive, so x1 = 4 and x2 = 11 give a width of 8.
	 */
	public static void drawRegions(Graphics graphics, Image image, byte[] regions, int x, int y) {
		byte regionCount = regions[0];
		// region records start at bit 32
		int offset = 32;
		for (int r = 0; r < regionCount; r++) {
			int x1 = readBitsBytes(10, regions, offset);
			offset += 10;
			int y1 = readBitsBytes(10, regions, offset);
			offset += 10;
			int x2 = readBitsBytes(10, regions, offset);
			offset += 10;
			int y2 = readBitsBytes(10, regions, offset);
			offset += 10;
			int dx = readBitsBytes(10, regions, offset);
			offset += 10;
			int dy = readBitsBytes(10, regions, offset);
			offset += 10;
			int code = readBitsBytes(4, regions, offset);
			offset += 4;
			int transform = 0;
			// Maps the stored 4-bit code to the transform value passed to drawRegion; unknown
			// codes draw without a transform.
			switch (code) {
				case 1:
					transform = 1;
					break;
				case 3:
					transform = 0;
					break;
				case 4:
					transform = 6;
					break;
				case 6:
					transform = 7;
					break;
				case 9:
					transform = 3;
					break;
				case 11:
					transform = 2;
					break;
				case 12:
					transform = 4;
					break;
				case 14:
					transform = 5;
					break;
				default:
					transform = 0;
					break;
			}
			int mode = transform;
			graphics.drawRegion(image, x1, y1, x2 - x1 + 1, y2 - y1 + 1, mode, x + dx, y + dy, 20);
		}
	}

	/**
	 * Returns null when the PNG bytes cannot be built or the platform cannot decode them.
	 */
	private static Image decodeImage(byte[] data, int unused, int width, int height) {
		byte[] pngBytes;
		Image image = null;
		if ((pngBytes = buildPng(data, 0, width, height)) != null) {
			try {
				image = Image.createImage(pngBytes, 0, pngBytes.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * The third argument is used as the end of the source data and the fourth as the frame to
	 * keep. A first pass sizes the output and a second pass writes it; the result is null when the
	 * two passes disagree.
	 */
	private static byte[] buildPng(byte[] src, int unused, int width, int frameIndex) {
		int flags;
		int pos = 1;
		int headerLen = 5;
		int frameCount;
		if (((flags = src[0] & 0xff) & 8) != 0) {
			pos++;
			frameCount = src[1] & 0xff;
			headerLen++;
		} else {
			frameCount = 1;
			frameIndex = 0;
		}
		// image size follows the flag byte and the optional frame count
		int w = ((src[pos++] & 0xff) << 8) | (src[pos++] & 0xff);
		int h = ((src[pos++] & 0xff) << 8) | (src[pos++] & 0xff);
		int wCopy = w;
		// 45 covers the signature, the fixed 25-byte header chunk and the 12-byte trailing chunk.
		// Each source chunk is a 4-byte length plus its data: a kept chunk gains 8 bytes for its
		// type and checksum, and a dropped chunk removes len + 4.
		int total = width - headerLen + 45;
		int cursor = headerLen + 0;
		int bit = 0;
		int multi = 0;
		int end = width + 0;
		while (cursor < end) {
			if ((flags & 1 << bit) != 0) {
				int len = bytesToInt(src, cursor, true);
				if (bit != 4 && bit != 5 && (bit != 2 && bit != 3 || multi != frameIndex)) {
					total -= len + 4;
				} else {
					total += 8;
				}
				cursor += len + 4;
				if (bit == 2 || bit == 3) {
					multi++;
				}
			}
			// Kind 3 repeats once per frame, and the kind only advances after frameCount frame
			// chunks have been counted.
			if (bit != 3 || multi == frameCount) {
				bit++;
			}
		}
		byte[] out = new byte[total];
		int outPos = 0;
		int chunkType = 0;
		int lastChunk = 0;
		int lastKind = -1;
		int seenA = 0;
		int seenB = 0;
		int s2 = 0;
		int s3 = 0;
		while (headerLen < end) {
			int skip = 0;
			int chunkLen;
			if (outPos == 0) {
				chunkLen = 13;
				System.arraycopy(pngSignature, 0, out, 0, pngSignature.length);
				outPos += pngSignature.length;
				System.arraycopy(intToBytes(13), 0, out, outPos, 4);
				System.arraycopy(intToBytes(1229472850), 0, out, outPos + 4, 4);
				System.arraycopy(intToBytes(wCopy), 0, out, outPos + 8, 4);
				System.arraycopy(intToBytes(h), 0, out, outPos + 12, 4);
				outPos += 16;
				out[outPos] = 8;
				out[outPos + 1] = 3;
				out[outPos + 2] = 0;
				out[outPos + 3] = 0;
				out[outPos + 4] = 0;
				outPos += 5;
			} else {
				// The same kind-advance rule as the first pass keeps both passes walking the
				// source chunks in step.
				if (lastKind != 3 || seenA == frameCount) {
					do {
						lastKind++;
					} while ((flags & 1 << lastKind) == 0);
				}
				chunkLen = bytesToInt(src, headerLen, true);
				if (lastKind == 0) {
					chunkType = 1716473428;
					skip = 1;
				} else if (lastKind == 6) {
					chunkType = 1632452934;
					skip = 1;
				} else if (lastKind == 1) {
					chunkType = 1632452947;
					skip = 1;
				} else if (lastKind == 2 || lastKind == 3) {
					chunkType = 1347179589;
					// Of the frame chunks, only the one whose position equals the requested frame
					// is copied.
					if (frameIndex != seenA) {
						skip = 1;
					}
					seenA++;
				} else if (lastKind == 4) {
					chunkType = 1951551059;
				} else if (lastKind == 5) {
					chunkType = 1229209940;
				}
				if (skip == 0) {
					System.arraycopy(src, headerLen, out, outPos, 4);
					headerLen += 4;
					System.arraycopy(intToBytes(chunkType), 0, out, outPos + 4, 4);
					outPos += 8;
					System.arraycopy(src, headerLen, out, outPos, chunkLen);
					outPos += chunkLen;
					headerLen += chunkLen;
				} else {
					headerLen += chunkLen + 4;
				}
			}
			if (skip == 0) {
				// The checksum covers the type field and the data, which begin chunkLen + 4 bytes
				// before the current end.
				System.arraycopy(intToBytes(crc32(out, chunkLen + 4, (outPos - chunkLen) - 4)), 0, out, outPos, 4);
				outPos += 4;
			}
		}
		// A fixed empty trailing chunk with a constant in its checksum position ends every output.
		System.arraycopy(intToBytes(0), 0, out, outPos, 4);
		System.arraycopy(intToBytes(1229278788), 0, out, outPos + 4, 4);
		System.arraycopy(intToBytes(-1371381630), 0, out, outPos + 8, 4);
		outPos += 12;
		if (outPos != out.length) {
			return null;
		}
		return out;
	}

	/**
	 * Walks the same compact chunk list as buildPng and returns the offset of the length field of
	 * the first chunk of the given kind, or -1.
	 */
	private static int findChunk(byte[] data, int unused, int end, int type) {
		int headerLen = 5;
		int frameCount;
		int flags;
		if (((flags = data[0] & 0xff) & 8) != 0) {
			frameCount = data[1] & 0xff;
			headerLen++;
		} else {
			frameCount = 1;
		}
		int bit = 0;
		int multi = 0;
		int limit = 0 + end;
		while (headerLen < limit) {
			if ((flags & 1 << bit) != 0) {
				if (bit == type) {
					return headerLen;
				}
				headerLen += bytesToInt(data, headerLen, true) + 4;
				if (bit == 2 || bit == 3) {
					multi++;
				}
			}
			if (bit != 3 || multi == frameCount) {
				bit++;
			}
		}
		return -1;
	}

	private static int findChunkOfType(byte[] data, int chunkType) {
		// Walks PNG chunks after the signature, each taking its data length plus 12 bytes, and
		// returns the offset of the first whose type field matches.
		for (int length = pngSignature.length; length < data.length; length += bytesToInt(data, length, true) + 12) {
			int found = bytesToInt(data, length + 4, true);
			int unusedE = 0;
			if (found == chunkType) {
				return length;
			}
		}
		return -1;
	}

	private static int crc32(byte[] data, int length, int start) {
		int crc = -1;
		int end = length + start;
		for (; start < end; start++) {
			// Masking with 0xffffff after the shift keeps it unsigned, and the final XOR inverts
			// every bit of the register.
			crc = crcTable[(crc ^ data[start]) & 0xff] ^ (crc >> 8 & 0xffffff);
		}
		return crc ^ 0xffffffff;
	}

	private static boolean isFontLoaded(int slot) {
		if (fontWidths[slot] != null) {
			return true;
		}
		return false;
	}

	/**
	 * True when a non-space byte follows a space that came after an earlier non-space: "  ab c"
	 * gives true and " ab  " gives false.
	 */
	private static boolean hasMultipleWords(byte[] text) {
		boolean started = false;
		boolean spaceSeen = false;
		for (int i = 0; i < text.length; i++) {
			if (text[i] != 32) {
				if (!started) {
					started = true;
				} else if (spaceSeen) {
					return true;
				}
			} else if (started && !spaceSeen) {
				spaceSeen = true;
			}
		}
		return false;
	}

	/**
	 * Trims spaces at both ends and shrinks each inner run of spaces to one; for example "  a  b "
	 * becomes "a b", and an input of only spaces gives an empty array.
	 */
	private static byte[] collapseSpaces(byte[] text) {
		int start = 0;
		int end = text.length - 1;
		for (; start < text.length && text[start] == 32; start++) {
		}
		for (; end >= 0 && text[end] == 32; end--) {
		}
		if (end < start) {
			return new byte[0];
		}
		int doubles = 0;
		for (int i = start + 1; i < end; i++) {
			if (text[i] == 32 && text[i - 1] == 32) {
				doubles++;
			}
		}
		byte[] result = new byte[(end - start + 1) - doubles];
		int i = 0;
		for (; start <= end; start++) {
			// text[start - 1] is only read when text[start] is a space, and the first kept byte is
			// never a space, so the index stays in range.
			if (text[start] != 32 || text[start - 1] != 32) {
				result[i++] = text[start];
			}
		}
		return result;
	}

}
