/*
 * Loads, caches and decodes packed game resources from five numbered stream slots. readIndex reads
 * a slot's table of entry offsets into layers, and loadEntries uses seek and readFully to pull raw
 * entry bytes into resourceData, so an index must exist before entries are loaded. loadEntry turns
 * a slot-1 record into a shape in layoutData, part data in extras and, for font records, glyph
 * tables in charMaps and charEntries. Ids pack a page in bits 16-23 and a variant in bits 24 and
 * up, and colorMap maps a base id and variant to another slot. All state is static and shared by
 * every method.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;

public final class GameEngine implements Runnable
{
    private static long frameTime;
    private static int byACache;
    /**
     * Current read offset of each stream slot; seek compares against it to decide between skipping
     * forward and reopening.
     */
    private static int[] positions = new int[5];
    private static byte[][][] resourceData = new byte[5][][];
    /**
     * Absolute entry offsets per slot from readIndex; entry n spans layers[b][n] up to
     * layers[b][n+1].
     */
    private static int[][] layers = new int[5][];
    private static InputStream[] resourceStreams = new InputStream[5];
    private static int[] counters = new int[5];
    private static int[] checkValues = { 15, 27, 141, 1 };
    private static int loadCounter;
    private static short[][] layoutData;
    private static int[][] layoutSizes;
    public static byte[][][] extras;
    /**
     * Row per base id; colorMap[base][v] gives the slot used for variant v of that base.
     */
    public static int[][] colorMap;
    private static short[][][] animFrames;
    private static short[] frameOffsets;
    private static short[] bitWidths;
    private static byte[] dataChunk;
    private static byte[][] chunkTypes;
    private static int[] cachedIndex;
    private static int cacheIndex;
    private static int cameraOffset;
    private static int[] bitmapPages;
    private static byte[] fontIndex;
    private static Font font;
    private static int[] glyphHeights;
    private static Hashtable[] charMaps;
    private static byte[][][] charEntries;
    private static int index;

    /**
     * Parses stream slot 0: a nibble-packed width table, then offset groups flattened into
     * frameOffsets, then animations whose frames are a three-value header followed by
     * variable-length parts. On success counters[0] is reset to checkValues[0] before the
     * increment, so the result is 16; after an IOException it is the previous counter plus one.
     */
    private static int readFrames(final byte n) {
        try {
            final int count = resourceStreams[0].read();
            int packed = count;
            // Example: count 3 reads two more bytes; the first gives widths 0 and 1 from its high
            // and low nibbles, the second gives width 2 from its high nibble.
            bitWidths = new short[count];
            for (int i = 0; i < count; ++i) {
                if ((i & 0x1) == 0x0) {
                    packed = resourceStreams[0].read();
                }
                // two 4-bit widths per byte, high nibble first
                bitWidths[i] = (short)(packed >> (((i & 0x1) == 0x0) ? 4 : 0) & 0xF);
            }
            // Scratch buffer that holds the parts of one frame before they are copied into a
            // right-sized array.
            final short[] array = new short[6000];
            final int low = resourceStreams[0].read() & 0xFF;
            final int offsetCount;
            // The group count is 16 bits with the low byte first, e.g. bytes 0x05, 0x01 give 261.
            if ((offsetCount = low | (resourceStreams[0].read() & 0xFF) << 8) > 0) {
                int copied = 0;
                int total = 0;
                final short[][] groups = new short[offsetCount][];
                for (int j = 0; j < offsetCount; ++j) {
                    final short first;
                    // The first byte's high nibble picks the group's total length from bitWidths,
                    // and that length counts the first byte itself.
                    final int widthIndex = (first = (short)resourceStreams[0].read()) >> 4 & 0xF;
                    groups[j] = new short[bitWidths[widthIndex]];
                    total += groups[j].length;
                    groups[j][0] = first;
                    for (int i = 1; i < groups[j].length; ++i) {
                        groups[j][i] = (short)resourceStreams[0].read();
                    }
                }
                // Groups are packed back to back in read order, so frameOffsets.length equals the
                // sum of all group lengths.
                frameOffsets = new short[total];
                for (int j = 0; j < offsetCount; ++j) {
                    System.arraycopy(groups[j], 0, frameOffsets, copied, groups[j].length);
                    copied += groups[j].length;
                }
            }
            final int animCount;
            animFrames = new short[animCount = resourceStreams[0].read()][][];
            for (int k = 0; k < animCount; ++k) {
                final int frameCount = resourceStreams[0].read();
                animFrames[k] = new short[frameCount][];
                animFrames[k][0] = frameOffsets;
                for (int l = 0; l < frameCount; ++l) {
                    final short[] header = new short[3];
                    for (int m = 0; m < header.length; ++m) {
                        header[m] = (short)resourceStreams[0].read();
                    }
                    // the last header value is the number of parts in the frame
                    final short partCount = header[header.length - 1];
                    int length = 0;
                    for (int p = 0; p < partCount; ++p) {
                        array[length++] = (short)resourceStreams[0].read();
                        // A part whose first byte has bit 0x80 set always carries exactly two more
                        // bytes; otherwise its high nibble (0 to 7) picks a width from bitWidths,
                        // and the part reads that width minus one more bytes.
                        if ((array[length - 1] & 0x80) != 0x0) {
                            array[length++] = (short)resourceStreams[0].read();
                            array[length++] = (short)resourceStreams[0].read();
                        }
                        else {
                            final int widthIndex = array[length - 1] >> 4 & 0xF;
                            final int extra = bitWidths[widthIndex] - 1;
                            for (int q = 0; q < extra; ++q) {
                                array[length++] = (short)resourceStreams[0].read();
                            }
                        }
                    }
                    // Stored frame layout: the three header values first, then every part byte in
                    // order.
                    animFrames[k][l] = new short[length + header.length];
                    System.arraycopy(header, 0, animFrames[k][l], 0, header.length);
                    System.arraycopy(array, 0, animFrames[k][l], header.length, length);
                }
            }
            counters[0] = checkValues[0];
        }
        catch (IOException ex) {}
        return ++counters[0];
    }
    
    /**
     * Strips the page bits, splits off the variant, and maps any id of 27 or more back to a base
     * id and variant by searching colorMap, then re-enters with the packed form. It then fetches
     * the slot-1 record and builds extras once per id, stores the decoded shape under the
     * variant's slot, and builds a font's glyph table when flag 0x40 is set.
     */
    private static void loadEntry(int id) {
        final int originalId = id;
        if ((id & 0xFF0000) != 0x0) {
            id &= ~0xFF0000;
        }
        int variant = 0;
        if ((id & ~0xFFFFFF) != 0x0) {
            variant = id >> 24;
            id &= 0xFFFFFF;
        }
        if (id >= 27) {
            // alias id: find the base entry and variant that map to it
            final int target = id;
            int resolved;
            if (id < 27) {
                resolved = target;
            }
            else {
                // Only base ids 0 to 26 are searched, and index 0 of each row is skipped, so a
                // match always yields a variant of 1 or more; if nothing matches the call recurses
                // with -1.
                for (int base = 0; base < 27; ++base) {
                    if (colorMap[base] != null && -1 < colorMap[base].length) {
                        for (int v = 1; v < colorMap[base].length; ++v) {
                            if (colorMap[base][v] == target) {
                                resolved = base | v << 24;
                                loadEntry(resolved);
                                return;
                            }
                        }
                    }
                }
                resolved = -1;
            }
            loadEntry(resolved);
            return;
        }
        final byte[] record = getResourceBytes((byte)1, id);
        // Drops the raw copy held in the slot-1 cache once the record has been fetched.
        resourceData[1][id] = null;
        if ((record[0] & 0x2) != 0x0 && extras[id] == null) {
            byte[][] parts;
            if ((record[0] & 0x2) == 0x0) {
                parts = null;
            }
            else {
                // The part list starts four bytes after the position of chunk type 1 with a count
                // byte. Each part is 4 + 8 * its first byte long and includes that byte, e.g. a
                // first byte of 2 gives a 20-byte part.
                int pos = findChunk(record, 0, record.length, 1) + 4;
                final byte count;
                final byte[][] found = new byte[count = record[pos++]][];
                for (int i = 0; i < count; ++i) {
                    final int size = 4 + (record[pos] << 3);
                    found[i] = new byte[size];
                    for (int m = pos; m < pos + size; ++m) {
                        found[i][m - pos] = record[m];
                    }
                    pos += size;
                }
                parts = found;
            }
            extras[id] = parts;
        }
        // A variant is stored under colorMap[id][variant] and shares the base id's extras array by
        // reference, so both slots see the same parts.
        if (variant > 0) {
            final int baseId = id;
            id = colorMap[id][variant];
            if (extras[baseId] != null) {
                extras[id] = extras[baseId];
            }
        }
        layoutData[id] = decodeShape(record, 0, record.length, variant, layoutSizes[id]);
        if ((record[0] & 0x40) != 0x0) {
            int page;
            // Leaves page at the index where bitmapPages holds the id as passed in, page and
            // variant bits included; fontIndex[page] then picks the shared font slot.
            for (page = 0; page < bitmapPages.length && originalId != bitmapPages[page]; ++page) {}
            final int chunk = findChunk(record, 0, record.length, 6);
            final int size;
            // The chunk begins with a four-byte size read by readInt, and the font bytes follow
            // it.
            final byte[] fontData = new byte[size = readInt(record, chunk, true)];
            System.arraycopy(record, chunk + 4, fontData, 0, size);
            // Each font slot is decoded only once, so pages that map to the same fontIndex reuse
            // its tables.
            if (charMaps[fontIndex[page]] == null) {
                int pos = 0;
                // Font header: byte 0 is the unsigned glyph count and byte 1 the glyph height.
                final int glyphCount = fontData[0] & 0xff;
                ++pos;
                charMaps[fontIndex[page]] = new Hashtable(glyphCount);
                charEntries[fontIndex[page]] = new byte[glyphCount][];
                glyphHeights[fontIndex[page]] = fontData[1];
                ++pos;
                for (int glyph = 0; glyph < glyphCount; ++glyph) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int advance;
                    int rows;
                    // glyph header: 3 bytes with offsets, 2 bytes without
                    if (readBits(1, fontData, pos << 3) > 0) {
                        advance = readBits(7, fontData, (pos << 3) + 1);
                        // The 5-bit offsets are two's complement, so raw values 16 to 31 become
                        // -16 to -1, e.g. 30 becomes -2.
                        if ((offsetX = readBits(5, fontData, (pos << 3) + 8)) > 15) {
                            offsetX -= 32;
                        }
                        if ((offsetY = readBits(5, fontData, (pos << 3) + 13)) > 15) {
                            offsetY -= 32;
                        }
                        rows = readBits(6, fontData, (pos << 3) + 18);
                        pos += 3;
                    }
                    else {
                        // Without offsets the advance gets 9 bits, and the row count follows at
                        // bit 10 instead of bit 18.
                        advance = readBits(9, fontData, (pos << 3) + 1);
                        rows = readBits(6, fontData, (pos << 3) + 10);
                        pos += 2;
                    }
                    // Forms a big-endian 16-bit character code from bytes read as unsigned. A zero
                    // high byte adds 65536, and the char cast removes it again, e.g. 0x00, 0x41
                    // gives 65601 and then 0x41.
                    final int code = ((fontData[pos] > 0) ? (fontData[pos] << 8) : (fontData[pos] + 256 << 8))
                            + ((fontData[pos + 1] >= 0) ? fontData[pos + 1] : (fontData[pos + 1] + 256));
                    pos += 2;
                    charMaps[fontIndex[page]].put(new Character((char)code), new Integer(glyph));
                    // Each glyph row is 5 bytes, and the stored entry holds rows, advance, offsetX
                    // and offsetY, then rows * 5 bitmap bytes.
                    final int dataSize = rows * 5;
                    charEntries[fontIndex[page]][glyph] = new byte[dataSize + 4];
                    charEntries[fontIndex[page]][glyph][0] = (byte)rows;
                    charEntries[fontIndex[page]][glyph][1] = (byte)advance;
                    charEntries[fontIndex[page]][glyph][2] = (byte)offsetX;
                    charEntries[fontIndex[page]][glyph][3] = (byte)offsetY;
                    System.arraycopy(fontData, pos, charEntries[fontIndex[page]][glyph], 4, dataSize);
                    pos += rows * 5;
                }
            }
        }
    }
    
    /**
     * Resolves the id the same way getShape does and clears its shape and parts. A variant's
     * shared extras array stays referenced by the other slot that holds it.
     */
    private static void unload(int n) {
        if ((n & 0xFF0000) != 0x0) {
            n &= ~0xFF0000;
        }
        if ((n & ~0xFFFFFF) != 0x0) {
            n = colorMap[n & 0xFFFFFF][n >> 24];
        }
        layoutData[n] = null;
        extras[n] = null;
    }
    
    /**
     * Ignores page bits and maps a variant through colorMap; returns null until loadEntry has
     * filled the slot.
     */
    public static short[] getShape(int n) {
        if ((n & 0xFF0000) != 0x0) {
            n &= ~0xFF0000;
        }
        if ((n & ~0xFFFFFF) != 0x0) {
            n = colorMap[n & 0xFFFFFF][n >> 24];
        }
        return layoutData[n];
    }
    
    private static boolean isLoaded(int n) {
        if ((n & 0xFF0000) != 0x0) {
            n &= ~0xFF0000;
        }
        if ((n & ~0xFFFFFF) != 0x0) {
            n = colorMap[n & 0xFFFFFF][n >> 24];
        }
        return layoutData[n] != null;
    }
    
    /**
     * An id with page bits reads the advance of part page of extras[index], without mapping a
     * variant. A loaded shape uses its cached layout size; otherwise the width is read big-endian
     * from the raw record at bytes 1-2, or 2-3 when byte 0 has flag 0x8.
     */
    public static int getWidth(int value) {
        if ((value & 0xFF0000) != 0x0) {
            return getAdvance(value & 0xFFFF, getPage(value));
        }
        if ((value & ~0xFFFFFF) != 0x0) {
            value = colorMap[value & 0xFFFFFF][value >> 24];
        }
        if (layoutData[value] != null) {
            return layoutSizes[value][0];
        }
        final byte[] resourceBytes = getResourceBytes((byte)1, value);
        int n = ((resourceBytes[0] & 0xFF & 0x8) != 0x0) ? 2 : 1;
        return (resourceBytes[n++] & 0xFF) << 8 | (resourceBytes[n] & 0xFF);
    }
    
    /**
     * Same lookup order as getWidth, but reads the span for paged ids and bytes 3-4 or 4-5 of the
     * raw record.
     */
    public static int getHeight(int value) {
        if ((value & 0xFF0000) != 0x0) {
            return getSpan(value & 0xFFFF, getPage(value));
        }
        if ((value & ~0xFFFFFF) != 0x0) {
            value = colorMap[value & 0xFFFFFF][value >> 24];
        }
        if (layoutData[value] != null) {
            return layoutSizes[value][1];
        }
        final byte[] resourceBytes = getResourceBytes((byte)1, value);
        int n = ((resourceBytes[0] & 0xFF & 0x8) != 0x0) ? 4 : 3;
        return (resourceBytes[n++] & 0xFF) << 8 | (resourceBytes[n] & 0xFF);
    }
    
    /**
     * Builds a 12-bit value from byte 1 and the high nibble of byte 2, e.g. 0x01 and 0x2A give
     * 0x012, which is 18.
     */
    public static int getAdvance(final int n, final int n2) {
        final byte[] array = extras[n][n2];
        return (array[1] & 0xFF) << 4 | (array[2] & 0xF0) >> 4;
    }
    
    /**
     * Builds a 12-bit value from the low nibble of byte 2 and byte 3, e.g. 0x2A and 0x05 give
     * 0xA05.
     */
    public static int getSpan(final int n, final int n2) {
        final byte[] array = extras[n][n2];
        return (array[2] & 0xF) << 8 | (array[3] & 0xFF);
    }
    
    public static int getIndex(final int n) {
        return n & 0xFFFF;
    }
    
    /**
     * Pages are stored plus one so that page 0 still sets bits 16-23, e.g. 0x030005 gives page 2,
     * and an id without page bits gives -1.
     */
    public static int getPage(final int n) {
        return ((n & 0xFF0000) >> 16) - 1;
    }
    
    /**
     * The shift keeps the sign, so an id with bit 31 set gives a negative result.
     */
    public static int getFlags(final int n) {
        return n >> 24;
    }
    
    public static byte[] readRecord(final int n) {
        return getResourceBytes((byte)2, n);
    }
    
    /**
     * Loads every slot-2 entry into memory. It opens the stream and reads the index only when they
     * are absent, and closes the stream only if this call opened it.
     */
    private static void preloadRecords() {
        boolean opened = false;
        if (resourceStreams[2] == null) {
            openResource(2);
            opened = true;
        }
        if (layers[2] == null) {
            readIndex((byte)2);
        }
        loadEntries((byte)2, -1);
        layers[2] = null;
        if (opened) {
            closeResource(2);
        }
    }
    
    /**
     * Reads a tile description laid out as type, x, y, type-specific values, then a pending value
     * in the last element. It either creates a Sprite or reconfigures the one passed in, and
     * returns null when the reconfiguring call reports failure.
     */
    private static Sprite buildTile(Sprite sprite, final int[] array) {
        final byte type = (byte)array[0];
        final short x = (short)array[1];
        final short y = (short)array[2];
        final byte pending = (byte)array[array.length - 1];
        boolean ok = true;
        switch (type) {
            case 0:
            case 1:
            case 7: {
                int imageId = array[3];
                final byte page;
                if ((page = (byte)array[4]) >= 0) {
                    // Stores page + 1 in bits 16-23, which getPage undoes; a negative page leaves
                    // the id without page bits.
                    imageId |= page + 1 << 16;
                }
                final byte flags;
                // Type 0 always uses flags -1; types 1 and 7 read flags from element 5, and type 7
                // also packs element 6 as the variant into bits 24 and up.
                if (type == 0) {
                    flags = -1;
                }
                else {
                    flags = (byte)array[5];
                }
                if (type == 7) {
                    imageId |= array[6] << 24;
                }
                if (sprite == null) {
                    sprite = Sprite.createImageWithFlags(x, y, imageId, flags);
                    break;
                }
                if (!sprite.setImageSource(x, y, imageId, flags)) {
                    ok = false;
                }
                break;
            }
            case 2: {
                final short width = (short)array[3];
                final short height = (short)array[4];
                if (sprite == null) {
                    sprite = Sprite.createShape(x, y, width, height, 16711935);
                    break;
                }
                if (!sprite.setBounds(x, y, width, height, 16711935)) {
                    ok = false;
                }
                break;
            }
            case 3: {
                final short width = (short)array[3];
                final short height = (short)array[4];
                final byte b2 = (byte)array[5];
                final byte b3 = (byte)array[6];
                if (sprite == null) {
                    sprite = Sprite.createTextBoxSized(x, y, width, height, -1, b2, b3);
                    break;
                }
                if (!sprite.setBoundsAndStyle(x, y, width, height, -1, b2, b3)) {
                    ok = false;
                }
                break;
            }
            default:
                break;
        }
        sprite.pending = pending;
        if (!ok) {
            return null;
        }
        return sprite;
    }
    
    /**
     * Repeats read calls until the array is full; any exception ends the loop quietly and leaves
     * the rest of the array as it was.
     */
    private static void readFully(final InputStream inputStream, final byte[] array) {
        try {
            for (int i = 0; i < array.length; i += inputStream.read(array, i, array.length - i)) {}
        }
        catch (Exception ex) {}
    }
    
    /**
     * A forward move skips from the tracked offset; a backward move reopens the stream and skips
     * from offset 0, because the stream cannot go back. positions is updated only when no
     * exception occurs.
     */
    private static void seek(final byte b, final int n) {
        if (positions[b] == n) {
            return;
        }
        try {
            if (positions[b] < n) {
                resourceStreams[b].skip(n - positions[b]);
            }
            else {
                closeResource(b);
                openResource(b);
                resourceStreams[b].skip(n);
            }
            positions[b] = n;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the index: a two-byte count with the low byte first, then count four-byte offsets. The
     * stream is closed afterwards only if this call opened it, and layers keeps the offsets after
     * the close.
     */
    private static void readIndex(final byte b) {
        boolean opened = false;
        try {
            if (resourceStreams[b] == null) {
                opened = true;
                openResource(b);
            }
            seek(b, 0);
            final int low = resourceStreams[b].read() & 0xFF;
            final int count = low + ((resourceStreams[b].read() & 0xFF) << 8);
            layers[b] = new int[count];
            final byte[] array = new byte[count << 2];
            readFully(resourceStreams[b], array);
            // entry offsets are relative to the end of the index table
            final int base = 2 + (count << 2);
            for (int i = 0; i < count; ++i) {
                layers[b][i] = base + readInt(array, i << 2, false);
            }
            positions[b] = base;
        }
        catch (Exception ex) {}
        if (opened) {
            closeResource(b);
        }
    }
    
    /**
     * Loads entry n of slot b, or every entry when n is -1; entries already in memory are not read
     * again. The cache has one slot fewer than the index, because the last offset only marks where
     * the final entry ends.
     */
    private static void loadEntries(final byte b, int n) {
        if (resourceData[b] == null) {
            resourceData[b] = new byte[layers[b].length - 1][];
        }
        // -1 loads every entry and then drops the index
        boolean all = false;
        if (n == -1) {
            all = true;
            n = 0;
        }
        if (n < resourceData[b].length) {
            do {
                if (resourceData[b][n] == null) {
                    resourceData[b][n] = new byte[layers[b][n + 1] - layers[b][n]];
                    seek(b, layers[b][n]);
                    try {
                        readFully(resourceStreams[b], resourceData[b][n]);
                    }
                    catch (Exception ex) {}
                    // After a full read the stream sits at the end of the entry, so the next
                    // sequential entry needs no skip.
                    positions[b] = layers[b][n + 1];
                }
                ++n;
            } while (n < resourceData[b].length && all);
        }
        if (all) {
            layers[b] = null;
        }
    }
    
    /**
     * Cuts dataChunk into one byte array per record, each including its flags byte, and then
     * releases dataChunk. A record is a flags byte, plus 2 bytes if bit 7 is set, plus a length
     * byte and that many bytes if bit 0 is set, plus a short count and 3 bytes per entry if bit 1
     * is set.
     */
    private static void splitRecords() {
        int pos = 0;
        final short count = readShort(dataChunk, 0);
        pos += 2;
        chunkTypes = new byte[count][];
        for (int j = 0; j < count; ++j) {
            final int start = pos;
            final byte flags;
            if (((flags = dataChunk[pos++]) & ~0x7F) != 0x0) {
                pos += 2;
            }
            if ((flags & 0x1) != 0x0) {
                final byte length = dataChunk[pos++];
                pos += length;
            }
            if ((flags & 0x2) != 0x0) {
                final short entries = readShort(dataChunk, pos);
                pos += 2;
                pos += entries * 3;
            }
            // Example: flags 0x03 with a length of 4 and 2 entries gives 1 + 1 + 4 + 2 + 6 = 14
            // bytes.
            final int size = pos - start;
            chunkTypes[j] = new byte[size];
            System.arraycopy(dataChunk, start, chunkTypes[j], 0, size);
        }
        dataChunk = null;
        System.gc();
    }
}
