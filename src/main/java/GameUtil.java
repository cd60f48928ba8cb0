/*
 * Keeps a pool of 20 counter slots with per-slot enable flags, byte-string helpers for decimal
 * text, letter case and substring replacement, storage of three save slots in one record-store
 * record, and on-demand reading of entries from six bundled resource files. Slots are handed out
 * by allocSlot, which reuses the first free entry below slotCount before growing it; freeSlot,
 * resetSlot and the mute calls change the state and flags that slotEnabledMask reads back. Saving
 * runs setSaveSlot, then saveRecord, then serializeState, which packs the per-slot font, score and
 * animation arrays into a fixed 547-byte image. getResourceEntry caches each entry in resourceData
 * and opens a stream only for as long as a read needs it. A CRC-32 lookup table is built once when
 * the class loads.
 */
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameUtil extends BaseScreen implements Runnable {
    public static long lastStamp = -1L;
    // per slot: 0 state (-1 free), 1 counter, 2 position, 3 counter reset value, 4 extra value
    private static int[][] slots = new int[20][5];
    /**
     * Per-slot enable flag: set by initSlot, freeSlot and unmuteSlot, cleared by muteSlot and by
     * resetSlot when keepFlag is true, and read by slotEnabledMask.
     */
    private static boolean[] loadedFlags = new boolean[20];
    /**
     * High-water mark of slots ever handed out; it only grows in allocSlot, and every scan over
     * slots stops here rather than at 20.
     */
    public static int slotCount;
    private static long lastTickTime;
    private static long startTime;
    private static int cursor;
	private static int lastMove;
    private static RecordStore recordStore;
	private static byte currentSet;
	/**
	 * The position in this list is the resource id that indexes resourceSizes, resourceData,
	 * resourceOffsets and resourceStreams.
	 */
	private static final String[] resourceFiles = {"/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res"};
	private static int[] resourceSizes = new int[6];
	/**
	 * Per resource, a cache of entries already read; a non-null entry is returned by
	 * getResourceEntry without touching the stream.
	 */
	private static byte[][][] resourceData = new byte[6][][];
	/**
	 * Stays null for a resource until loadChunk has run; getResourceEntry uses that null to decide
	 * whether loadChunk must run first.
	 */
	private static int[][] resourceOffsets = new int[6][];
	/**
	 * An open stream per resource, or null; closeResource sets it back to null so the next read
	 * opens the file again.
	 */
	private static InputStream[] resourceStreams = new InputStream[6];
	private static int[] counts = new int[6];
	private static int[] defaultParams = new int[]{32, 1, 'e', 300, 1};
	private static int[] steps = new int[]{32, 2, 5, 10, 1};
	private static int[] counts2;
	private static short checksum;
	private static short doneCount;
	private static short lastIndex;
	private static int count;
	private static Image[] images;
	public static byte[][][] imageData;
	private static Object[] imageCache;
	public static int[][] colorMap;
	private static short[][][] frameData;
	private static short[] commandTable;
	private static short[] bitLengths;
	private static boolean[][] flags;
	private static short cursor2;
	private static byte[] extraData;
	private static byte[][] sections;
	private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
	/**
	 * Filled once by the static block below, one 32-bit entry per byte value.
	 */
	private static final int[] crcTable = new int[256];
	/**
	 * This and the arrays below up to animationData hold one entry per save slot; serializeState
	 * writes them out in this order.
	 */
	private static byte[][] fontWidths = new byte[3][];
	private static byte[][] fontHeights = new byte[3][];
	private static int[][] fontOffsets = new int[3][];
	private static boolean[] lineDone = new boolean[3];
	private static int[][] glyphMetrics = new int[3][];
	private static int[][] bestScores = new int[3][];
	private static byte[][][] paletteData = new byte[3][][];
	private static byte[][][] animationData = new byte[3][][];
    private static byte[] tempBuffer;
    private static int[] codeDigits;
	private static boolean dirtyFlag;
	private static int currentMenu;
	private static int difficulty;
	private static Widget activeWidget;
	private static int mapWidth;
	private static int charIndex;
	private static byte[] answer;
    private static MiniGameScene currentMap;
    private static Widget leftButton;
    private static Widget mainTile;
    private static Widget leftSprite;
	public static Widget activeScreen;
	private static Widget cursorWidget;
    public static int amount;
    private static int frameCount;
    public static int targetScore;
    private static int columnCount;
    public static int elapsedTicks;
    private static int pendingNode = -1;
    private static boolean reachedGoal;
    private static int cellCount = -1;
    private static int delay;
	private static int[] codes2 = new int[]{26, 28, 29, 27, 88, 30, 16777246, 16777244, 31, 16777245, 33554462, 50331678, 67108894, 83886110, 100663326, 117440542, 134217758, 3, 16777219, 33554435};
	private static byte[] bufferA = new byte[]{0, 1, 2, 3, 4, 5, 5, 1, 6, 2, 5, 5, 5, 5, 5, 5, 5, 7, 7, 7};
	private static byte[] bufferB = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	private static byte[] letterSpacings = new byte[]{1, 0, 1, 1, 1, 1, 1, 0, 0, -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1};
	private static int[] heights = new int[8];
	private static Hashtable[] caches = new Hashtable[8];
	private static byte[][][] glyphData = new byte[8][][];
	private static byte currentSet2 = 0;
	private static byte currentItem = 0;
	private static byte[] cursorHistory = new byte[7];
	private static int[][] codes = new int[][] {new int[0], {14, 20, 13}, new int[0], {16, 17, 18, 19, 21}, {11, 12}, new int[0], {22, 23}};
	private static int counterS;
	private static int counterT;
	private static int counterU;
	private static int counterV;
    public static byte menuMode = -1;
	private static byte[][] menuData;
	private static int[] delayValues = new int[]{26, 11, 7, 27};
	private static byte[][][] hints;
	private static int activeSlot;
	private static int branchTarget;
	private static Widget currentBoard;
	private static Widget cursorSprite;
	private static short moveSpeedA;
	private static short moveSpeedB;
	public static boolean running = false;
	private static short lastKey;
	private static short savedTop;
	private static byte savedMode = -1;
	private static boolean savedFlag;
	private static int keyCode2;
	private static int zoneIndex = -1;
	private static int savedIndex;
	private static int keyCode;
	private static int pendingAnimA;
	private static int pendingAnimB;
	public static boolean demoMode = false;
	private static int infoType = -1;
	private static short moveKey;
	private static short backKey;
	public static boolean actionPending = false;
	public static int actionType;
	private static int hintTimer;
	private static boolean busy;
	private static int hintIndex;
	private static Rect currentFrame;
	private static int pendingSound = -1;
	private static int pendingEffect = -1;
	private static int animFrames = -1;
	private static int counterK;
	private static int counterL;
	private static int[] activeFlags = new int[3];
	private static int[] queue = new int[30];
	private static int counterM;
	public static Widget[][] screenSlots = new Widget[92][];
	public static int[] keyStates = new int[92];
	private static int[][] savedCounters;
	private static int[] savedGenerations;
	private static Widget[][][] branchBoards;
	private static int stackDepth;
	private static GameUtil self;
	private static short[] nodeTimes;
	private static short[] limits;
	private static byte[] lastTrack;
	private static short[] fallbackPositions;
	private static byte[] slotTypes;
	private static short[] cursorXs;
	private static short[] cursorYs;
	private static byte[] increments;
	private static short directionMask;
    private static short bitmask;
	private static short doneMask;
	private static short cancelMask;
	private static short activeMask;
    private static short currentMask;
	private static short awaitMask;
	private static byte[] blockCounts;
	private static byte[] blockIndexes;
	private static byte[] blockFlags;
	static int bitCount;
	private static long seed;
	private static long seedMask;
    private static AudioHelper canvas;
    private static GameUtil lastFile;
	private static boolean loadFailed;
    private static Widget highlightWidget;
	private Widget buttonA;
	private Widget buttonB;
	private Widget buttonC;
	private static int repeatCount;
	private static int[] maskStack;
	private static int[] ignoreMasks;
	private static int[] savedMaskStack;
	private static int stackTop;
	private static int pendingTop = -1;
	private int[][] frames = new int[3][];
	private byte frameIndex = -1;
	private static Image emptyImage;

    static {
        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (byte bit = 0; bit < 8; bit++) {
                int carry = (crc & 1) == 1 ? 1 : 0;
                // Masking with 0x7fffffff clears the sign bit that the arithmetic shift copies, so
                // the step acts as an unsigned shift by one.
                crc = crc >> 1 & 0x7fffffff;
                if (carry != 0) {
                    crc ^= 0xedb88320;
                }
            }
            crcTable[n] = crc;
        }
    }

    /**
     * Marks all 20 entries free without changing slotCount or the enable flags.
     */
    public static void clearSlots() {
        for (int i = 0; i < 20; i++) {
            slots[i][0] = -1;
        }
    }

    /**
     * Scans only below slotCount for an entry whose state is negative; when none is free, the loop
     * ends with i equal to slotCount and a new entry is taken by growing slotCount. For example,
     * with slotCount 3 and entry 1 free it returns 1; with none free it returns 3 and slotCount
     * becomes 4. useStart decides whether field 4 gets value or 0.
     */
    public static int allocSlot(int value, int start, boolean useStart) {
        int found = 0;
        int i;
        for (i = 0; i < slotCount; i++) {
            if (slots[i][0] < 0) {
                found = i;
                break;
            }
        }
        if (i == slotCount) {
            found = slotCount++;
        }
        if (useStart) {
            initSlot(found, value, start, value);
        } else {
            initSlot(found, value, start, 0);
        }
        return found;
    }

    /**
     * A negative slot gives -1, so callers can pass an unallocated handle without a check.
     */
    private static int getSlotPosition(int slot) {
        if (slot < 0) {
            return -1;
        }
        return slots[slot][2];
    }

    /**
     * Sets the state to 0 (in use) and stores value as both the counter and its reset value, so
     * resetSlot can later restore it.
     */
    private static void initSlot(int slot, int value, int start, int end) {
        if (slot < 0) {
            return;
        }
        slots[slot][0] = 0;
        slots[slot][1] = value;
        slots[slot][2] = start;
        slots[slot][3] = value;
        slots[slot][4] = end;
        loadedFlags[slot] = true;
    }

    /**
     * Restores the counter from its reset value and marks the slot in use again; the position and
     * field 4 are kept. A true keepFlag clears the slot's enable flag.
     */
    public static void resetSlot(int slot, boolean keepFlag) {
        if (slot < 0) {
            return;
        }
        slots[slot][1] = slots[slot][3];
        slots[slot][0] = 0;
        if (keepFlag) {
            loadedFlags[slot] = false;
        }
    }

    /**
     * Marks the entry free for reuse by allocSlot; the enable flag is set back to true so a later
     * owner starts enabled.
     */
    public static void freeSlot(int slot) {
        if (slot < 0) {
            return;
        }
        slots[slot][0] = -1;
        loadedFlags[slot] = true;
    }

    private static void freeAllSlots() {
        for (int i = 0; i < slotCount; i++) {
            slots[i][0] = -1;
        }
    }

    /**
     * The value -1000 applies the change to every slot below slotCount; any other negative value
     * does nothing.
     */
    public static void muteSlot(int slot) {
        if (slot == -1000) {
            for (int i = 0; i < slotCount; i++) {
                loadedFlags[i] = false;
            }
            return;
        }
        if (slot < 0) {
            return;
        }
        loadedFlags[slot] = false;
    }

    public static void unmuteSlot(int slot) {
        if (slot == -1000) {
            for (int i = 0; i < slotCount; i++) {
                loadedFlags[i] = true;
            }
            return;
        }
        if (slot < 0) {
            return;
        }
        loadedFlags[slot] = true;
    }

    /**
     * Bit i is set when slot i is enabled; with slots 0 and 2 enabled the result is 5. All 20
     * slots fit in an int.
     */
    public static int slotEnabledMask() {
        int mask = 0;
        for (int i = 0; i < slotCount; i++) {
            if (loadedFlags[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    public static char toUnsignedChar(byte value) {
        return (char) (value >= 0 ? (int) value : value + 256);
    }

    public static byte[] toDecimalBytes(int value) {
        return formatDecimal(value, 0);
    }

    /**
     * Digits are written from the right end of a 33-byte buffer. The pos == 33 test makes zero
     * still produce one "0" digit. Zero padding comes before the sign, so the sign lands left of
     * the padding: -7 with minWidth 3 gives "7", then "007", then "-007". Only the used tail is
     * copied out.
     */
    private static byte[] formatDecimal(int value, int minWidth) {
        byte[] buf = new byte[33];
        int pos = 33;
        int negative;
        if ((negative = value < 0 ? 1 : 0) != 0) {
            value = -value;
        }
        while (value > 0 || pos == 33) {
            int digit = value % 10;
            value /= 10;
            pos--;
            buf[pos] = (byte) (digit + 48);
        }
        while (33 - pos < minWidth) {
            pos--;
            buf[pos] = 48;
        }
        if (negative != 0) {
            pos--;
            buf[pos] = 45;
        }
        byte[] result = new byte[33 - pos];
        System.arraycopy(buf, pos, result, 0, result.length);
        return result;
    }

    /**
     * Keeps only the low 8 bits of the char.
     */
    private static byte[] charToBytes(char c) {
        return new byte[]{(byte) c};
    }

    /**
     * Compares lengths first, then the bytes from the end backwards; both arrays must be non-null.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        int length;
        if ((length = a.length) - b.length != 0) {
            return false;
        }
        while (--length >= 0) {
            if (a[length] != b[length]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null only when both inputs are null; otherwise it always returns a new array, even
     * when one side is null.
     */
    private static byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return null;
        }
        if (a == null) {
            byte[] copy = new byte[b.length];
            System.arraycopy(b, 0, copy, 0, b.length);
            return copy;
        }
        if (b == null) {
            byte[] copy = new byte[a.length];
            System.arraycopy(a, 0, copy, 0, a.length);
            return copy;
        }
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * Returns source itself, not a copy, when any argument is null, when target is empty, or when
     * there is no match. Matches do not overlap.
     */
    public static byte[] replaceBytes(byte[] source, byte[] target, byte[] replacement) {
        if (source != null && target != null && replacement != null && target.length != 0) {
            int matched = 0;
            // One more cell than the largest possible match count, so a sentinel fits after the
            // last match.
            int[] matchEnds = new int[source.length / target.length + 1];
            int matches = 0;
            for (int i = 0; i < source.length; i++) {
                if (source[i] == target[matched]) {
                    matched++;
                } else {
                    matched = 0;
                }
                if (matched == target.length) {
                    // Stores where this match starts in the output: the source start, moved left
                    // by the size change of each earlier replacement. For source "abcab", target
                    // "ab" and replacement "x", the matches start at 0 and 3, and are stored as 0
                    // and 2.
                    matchEnds[matches] = i - matched + 1 - matches * (target.length - replacement.length);
                    matched = 0;
                    matches++;
                }
            }
            byte[] result = source;
            if (matches > 0) {
                result = new byte[source.length - matches * (target.length - replacement.length)];
                // The sentinel equal to the output length keeps m from moving past the last real
                // match in the copy loop.
                matchEnds[matches] = result.length;
                int m = 0;
                for (int i = 0; i < result.length; i++) {
                    // Once i moves past the end of the current replacement, the next match start
                    // applies.
                    if (i - matchEnds[m] == replacement.length) {
                        m++;
                    }
                    if (i - matchEnds[m] < replacement.length && i - matchEnds[m] >= 0) {
                        result[i] = replacement[i - matchEnds[m]];
                    } else {
                        // Outside a replacement, the source byte is found by undoing the m size
                        // changes so far; in the example, output 1 reads source 2, giving "xcx".
                        result[i] = source[i + m * (target.length - replacement.length)];
                    }
                }
            }
            return result;
        }
        return source;
    }

    public static boolean isLowerAscii(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    /**
     * Only A..Z are changed; every other byte, including values above 127, is returned as it is.
     */
    private static byte toLowerByte(byte value) {
        char c = (char) (value & 0xff);
        char lower = c;
        if ((c >= 'A' && c <= 'Z' ? 1 : 0) != 0 && lower >= 'A' && lower <= 'Z') {
            return (byte) (lower + 32);
        }
        return value;
    }

    /**
     * Tests the lowered byte against a, e, i, o and u, so upper-case vowels count too.
     */
    private static boolean isVowelByte(byte value) {
        byte lower;
        if ((lower = toLowerByte(value)) != 97 && lower != 101 && lower != 105 && lower != 111 && lower != 117) {
            return false;
        }
        return true;
    }

    public static boolean isAsciiLetter(byte b) {
        if (b >= 97 && b <= 122 || b >= 65 && b <= 90) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new array, leaving the input unchanged; only a..z are shifted by 32 and null gives
     * null.
     */
    public static byte[] toUpperBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] result = new byte[bytes.length];
        int i = -1;
        while (true) {
            i++;
            if (i >= bytes.length) {
                break;
            }
            byte original;
            char c;
            result[i] = isLowerAscii(c = (char) ((original = bytes[i]) & 0xff)) && c >= 'a' && c <= 'z' ? (byte) (c - 32) : original;
        }
        return result;
    }

    /**
     * Changes the current save slot and writes the whole record right away.
     */
    private static void setSaveSlot(int slot) {
        currentSet = (byte) slot;
        saveRecord();
    }

    /**
     * Always writes the full 547-byte image to record 1; any exception ends the write and is not
     * reported to the caller.
     */
    private static void saveRecord() {
        try {
            byte[] data;
            serializeState(data = new byte[547]);
            recordStore.setRecord(1, data, 0, 547);
        } catch (Exception e) {
            return;
        }
    }

    // layout: 1 byte current slot, then 182 bytes for each of the 3 save slots
    private static void serializeState(byte[] data) {
        // Skips byte 0, which holds currentSet. Each save slot takes 182 bytes: 10 of widths, 64
        // of heights and offsets, 18 of scores and 10 entries of 9 bytes, so 1 + 3 × 182 = 547.
        int pos = 0;
        pos++;
        data[0] = currentSet;
        for (int i = 0; i < 3; i++) {
            if (!isLoaded2(i)) {
                // A slot that is not loaded writes only a zero in its first byte; the rest stays
                // zero because saveRecord passes a fresh array.
                data[pos] = 0;
                pos += 182;
            } else {
                System.arraycopy(fontWidths[i], 0, data, pos, fontWidths[i].length);
                pos += fontWidths[i].length;
                // Pads the widths up to 10 bytes so the fields after them stay at fixed offsets;
                // an array longer than 10 would shift them.
                for (int length = fontWidths[i].length; length < 10; length++) {
                    data[pos++] = 0;
                }
                if (fontHeights[i] == null) {
                    data[pos] = 0;
                    // 64 covers the 60 height bytes, the two one-byte offsets and the two-byte
                    // third offset.
                    pos += 64;
                } else {
                    System.arraycopy(fontHeights[i], 0, data, pos, fontHeights[i].length);
                    pos += fontHeights[i].length;
                    for (int length = fontHeights[i].length; length < 60; length++) {
                        data[pos++] = 0;
                    }
                    int[] offsets = fontOffsets[i];
                    data[pos++] = (byte) offsets[0];
                    data[pos++] = (byte) offsets[1];
                    System.arraycopy(shortToBytes((short) offsets[2]), 0, data, pos, 2);
                    // The lineDone flag is stored in the top bit of the first byte of the two-byte
                    // offset, so that value shares the byte with it.
                    data[pos] |= (lineDone[i] ? 1 : 0) << 7;
                    pos += 2;
                }
                // Nine best scores, each cut to a short and written as 2 bytes.
                for (int j = 0; j < 9; j++) {
                    System.arraycopy(shortToBytes((short) bestScores[i][j]), 0, data, pos, 2);
                    pos += 2;
                }
                for (int j = 0; j < 10; j++) {
                    // An entry without animation data writes a zero marker and skips its 9 bytes;
                    // otherwise it writes palette bytes padded to 6, then the first 3 animation
                    // bytes.
                    if (animationData[i][j] == null) {
                        data[pos] = 0;
                        pos += 9;
                    } else {
                        System.arraycopy(paletteData[i][j], 0, data, pos, paletteData[i][j].length);
                        pos += paletteData[i][j].length;
                        for (int length = paletteData[i][j].length; length < 6; length++) {
                            data[pos++] = 0;
                        }
                        System.arraycopy(animationData[i][j], 0, data, pos, 3);
                        pos += 3;
                    }
                }
            }
        }
    }

    /**
     * Close failures are ignored, and recordStore keeps its reference after closing.
     */
    public static void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                return;
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Opens the bundled file through the String class, so the path is taken from the root of the
     * application's resources. The size counter is reset whether or not the open succeeds.
     */
    private static void openResource(int resource) {
        try {
            resourceStreams[resource] = "".getClass().getResourceAsStream(resourceFiles[resource]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resourceSizes[resource] = 0;
    }

    private static void closeResource(int resource) {
        try {
            if (resourceStreams[resource] != null) {
                resourceStreams[resource].close();
                resourceStreams[resource] = null;
            }
        } catch (Exception e) {
        }
    }

    private static void closeAllResources() {
        try {
            for (int i = 0; i < 6; i++) {
                if (resourceStreams[i] != null) {
                    resourceStreams[i].close();
                    resourceStreams[i] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * An entry already in resourceData is returned at once. Otherwise the stream is opened only if
     * it is not already open, and then closed again afterwards, so a stream the caller opened
     * stays open.
     */
    public static byte[] getResourceEntry(byte resource, int index) {
        if (resourceData[resource] != null && resourceData[resource][index] != null) {
            return resourceData[resource][index];
        }
        int opened = 0;
        if (resourceStreams[resource] == null) {
            openResource(resource);
            opened = 1;
        }
        if (resourceOffsets[resource] == null) {
            // Runs only until the offset table for this resource exists, so it happens once per
            // resource.
            loadChunk(resource);
        }
        readChunk(resource, index);
        if (opened != 0) {
            closeResource(resource);
        }
        // Returns whatever readChunk left in the cache for this index.
        return resourceData[resource][index];
    }

}
