/*
 * Keeps a pool of 20 timer slots with per-slot pause flags, byte-string helpers for decimal
 * text, letter case and substring replacement, storage of three save slots in one record-store
 * record, and on-demand reading of entries from six bundled resource files. Slots are handed out
 * by allocSlot, which reuses the first free entry below slotCount before growing it; freeSlot,
 * resetSlot, startTimer and pauseTimer change the state and flags pausedTimerMask reads. Saving
 * runs storeSoundLevel, then saveRecord, then serializeState, which packs the per-profile name, score and
 * result arrays into a fixed 547-byte image. getResourceEntry caches each entry in resourceData
 * and opens a stream only for as long as a read needs it. A CRC-32 lookup table is built once when
 * the class loads.
 */
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends BaseScreen implements Runnable {
    public static long savedTime = -1L;
    // per slot: 0 elapsed time (-1 free), 1 due time, 2 event id, 3 due time reset value, 4 period
    private static int[][] slots = new int[20][5];
    /**
     * Per-slot pause flag: set by initSlot, freeSlot and pauseTimer, cleared by startTimer and by
     * resetSlot when startNow is true, and read by pausedTimerMask.
     */
    private static boolean[] timerPaused = new boolean[20];
    /**
     * High-water mark of slots ever handed out; it only grows in allocSlot, and every scan over
     * slots stops here rather than at 20.
     */
    public static int slotCount;
    private static long lastTickTime;
    private static long startTime;
    private static int elapsed;
	private static int timerStep;
    private static RecordStore recordStore;
	private static byte storedSoundLevel;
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
	private static int[][] chunkOffsets = new int[6][];
	/**
	 * An open stream per resource, or null; closeResource sets it back to null so the next read
	 * opens the file again.
	 */
	private static InputStream[] resourceStreams = new InputStream[6];
	private static int[] counts = new int[6];
	private static int[] defaultParams = new int[]{32, 1, 'e', 300, 1};
	private static int[] steps = new int[]{32, 2, 5, 10, 1};
	private static int[] requiredBits;
	private static short nextImageId;
	private static short doneCount;
	private static short lastIndex;
	private static int count;
	private static Image[] images;
	public static byte[][][] imageSets;
	private static Object[] imageCache;
	public static int[][] colorMap;
	private static short[][][] frameData;
	private static short[] commandTable;
	private static short[] bitLengths;
	private static boolean[][] flags;
	private static short extraLoadSteps;
	private static byte[] extraData;
	private static byte[][] sections;
	private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
	/**
	 * Filled once by the static block below, one 32-bit entry per byte value.
	 */
	private static final int[] crcTable = new int[256];
	/**
	 * This and the arrays below up to resultScores hold one entry per save slot; serializeState
	 * writes them out in this order.
	 */
	private static byte[][] profileNames = new byte[3][];
	private static byte[][] fullNames = new byte[3][];
	private static int[][] birthDates = new int[3][];
	private static boolean[] profileFlags = new boolean[3];
	private static int[][] profileNumbers = new int[3][];
	private static int[][] bestScores = new int[3][];
	private static byte[][][] resultNames = new byte[3][][];
	private static byte[][][] resultScores = new byte[3][][];
    private static byte[] tempBuffer;
    private static int[] codeDigits;
	private static boolean flagChoice;
	private static int currentProfile;
	private static int numberKind;
	private static Widget activeWidget;
	private static int wordIndex;
	private static int charIndex;
	private static byte[] answer;
    private static MiniGameScene currentMap;
    private static Widget scoreBar;
    private static Widget timeBar;
    private static Widget timeText;
	public static Widget gameLabel;
	private static Widget cursorWidget;
    public static int amount;
    private static int gameType;
    public static int targetScore;
    private static int timeLimit;
    public static int progress;
    private static int tickTimer = -1;
    private static boolean reachedGoal;
    private static int blinkTimer = -1;
    private static int blinkCount;
	private static int[] fontImageIds = new int[]{26, 28, 29, 27, 88, 30, 16777246, 16777244, 31, 16777245, 33554462, 50331678, 67108894, 83886110, 100663326, 117440542, 134217758, 3, 16777219, 33554435};
	private static byte[] fontGlyphSets = new byte[]{0, 1, 2, 3, 4, 5, 5, 1, 6, 2, 5, 5, 5, 5, 5, 5, 5, 7, 7, 7};
	private static byte[] spaceWidths = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	private static byte[] charSpacing = new byte[]{1, 0, 1, 1, 1, 1, 1, 0, 0, -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1};
	private static int[] lineHeights = new int[8];
	private static Hashtable[] charMaps = new Hashtable[8];
	private static byte[][][] glyphRecords = new byte[8][][];
	private static byte listSet = 0;
	private static byte currentItem = 0;
	private static byte[] cursorHistory = new byte[7];
	private static int[][] codes = new int[][] {new int[0], {14, 20, 13}, new int[0], {16, 17, 18, 19, 21}, {11, 12}, new int[0], {22, 23}};
	private static int originOffset;
	private static int originY;
	private static int originX;
	private static int cursorY;
    public static byte menuMode = -1;
	private static byte[][] menuData;
	private static int[] pauseMenuItems = new int[]{26, 11, 7, 27};
	private static byte[][][] hints;
	private static int activeSlot;
	private static int branchTarget;
	private static Widget currentBoard;
	private static Widget slidingPage;
	private static short slideInStep;
	private static short slideBackStep;
	public static boolean imagesLoading = false;
	private static short dialogOpener;
	private static short dialogNextScreen;
	private static byte savedMode = -1;
	private static boolean savedFlag;
	private static int menuId;
	private static int pendingId = -1;
	private static int savedIndex;
	private static int keyCode;
	private static int dialogLeftKey;
	private static int dialogRightKey;
	public static boolean dialogClosed = false;
	private static int infoType = -1;
	private static short interruptReturnScreen;
	private static short pauseReturnScreen;
	/** Hides the soft-key labels of the bar; nothing sets it yet. */
	public static boolean softKeysHidden;
	public static boolean actionPending = false;
	public static int actionType;
	private static int hintTimer;
	private static boolean busy;
	private static int hintIndex;
	private static Rect currentFrame;
	private static int pendingSound = -1;
	private static int pendingEffect = -1;
	private static int animFrames = -1;
	private static int resultScroll;
	private static int queueLength;
	private static int[] eventFlags = new int[3];
	private static int[] eventQueue = new int[30];
	private static int queueReadIndex;
	public static Widget[][] listeners = new Widget[92][];
	public static int[] listenerCounts = new int[92];
	private static int[][] savedCounters;
	private static int[] savedGenerations;
	private static Widget[][][] branchBoards;
	private static int stackDepth;
	private static GameUtil self;
	private static short[] positions;
	private static short[] limits;
	private static byte[] stepTimers;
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
	static int activeSlots;
	private static long seed;
	private static long seedMask;
    private static AudioHelper canvas;
    private static GameUtil instance;
	private static boolean loadDone;
    private static Widget inputField;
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
     * Marks all 20 entries free without changing slotCount or the pause flags.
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
     * becomes 4. repeating decides whether field 4, the period, gets value or 0.
     */
    public static int allocSlot(int value, int eventId, boolean repeating) {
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
        if (repeating) {
            initSlot(found, value, eventId, value);
        } else {
            initSlot(found, value, eventId, 0);
        }
        return found;
    }

    /**
     * A negative slot gives -1, so callers can pass an unallocated handle without a check.
     */
    private static int getTimerEvent(int slot) {
        if (slot < 0) {
            return -1;
        }
        return slots[slot][2];
    }

    /**
     * Sets the state to 0 (in use) and stores value as both the due time and its reset value, so
     * resetSlot can later restore it. The timer starts paused.
     */
    private static void initSlot(int slot, int value, int eventId, int period) {
        if (slot < 0) {
            return;
        }
        slots[slot][0] = 0;
        slots[slot][1] = value;
        slots[slot][2] = eventId;
        slots[slot][3] = value;
        slots[slot][4] = period;
        timerPaused[slot] = true;
    }

    /**
     * Restores the due time from its reset value and marks the slot in use again; the event and
     * period are kept. A true startNow clears the slot's pause flag.
     */
    public static void resetSlot(int slot, boolean startNow) {
        if (slot < 0) {
            return;
        }
        slots[slot][1] = slots[slot][3];
        slots[slot][0] = 0;
        if (startNow) {
            timerPaused[slot] = false;
        }
    }

    /**
     * Marks the entry free for reuse by allocSlot; the pause flag is set back to true so a later
     * owner starts paused.
     */
    public static void freeSlot(int slot) {
        if (slot < 0) {
            return;
        }
        slots[slot][0] = -1;
        timerPaused[slot] = true;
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
    public static void startTimer(int slot) {
        if (slot == -1000) {
            for (int i = 0; i < slotCount; i++) {
                timerPaused[i] = false;
            }
            return;
        }
        if (slot < 0) {
            return;
        }
        timerPaused[slot] = false;
    }

    public static void pauseTimer(int slot) {
        if (slot == -1000) {
            for (int i = 0; i < slotCount; i++) {
                timerPaused[i] = true;
            }
            return;
        }
        if (slot < 0) {
            return;
        }
        timerPaused[slot] = true;
    }

    /**
     * Bit i is set when slot i is paused; with slots 0 and 2 paused the result is 5. All 20
     * slots fit in an int.
     */
    public static int pausedTimerMask() {
        int mask = 0;
        for (int i = 0; i < slotCount; i++) {
            if (timerPaused[i]) {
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

    public static byte[] numberText(int value) {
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
    static byte[] charToBytes(char c) {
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
                    i -= matched;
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
    public static byte[] prepareText(byte[] bytes) {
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
     * Stores the sound level and writes the whole record right away.
     */
    private static void storeSoundLevel(int level) {
        storedSoundLevel = (byte) level;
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

    // layout: 1 byte sound level, then 182 bytes for each of the 3 save slots
    private static void serializeState(byte[] data) {
        // Skips byte 0, which holds storedSoundLevel. Each save slot takes 182 bytes: 10 of name,
        // 64 of full name and date, 18 of scores and 10 results of 9 bytes: 1 + 3 × 182 = 547.
        int pos = 0;
        pos++;
        data[0] = storedSoundLevel;
        for (int i = 0; i < 3; i++) {
            if (!hasProfile(i)) {
                // A slot that is not loaded writes only a zero in its first byte; the rest stays
                // zero because saveRecord passes a fresh array.
                data[pos] = 0;
                pos += 182;
            } else {
                System.arraycopy(profileNames[i], 0, data, pos, profileNames[i].length);
                pos += profileNames[i].length;
                // Pads the widths up to 10 bytes so the fields after them stay at fixed offsets;
                // an array longer than 10 would shift them.
                for (int length = profileNames[i].length; length < 10; length++) {
                    data[pos++] = 0;
                }
                if (fullNames[i] == null) {
                    data[pos] = 0;
                    // 64 covers the 60 height bytes, the two one-byte offsets and the two-byte
                    // third offset.
                    pos += 64;
                } else {
                    System.arraycopy(fullNames[i], 0, data, pos, fullNames[i].length);
                    pos += fullNames[i].length;
                    for (int length = fullNames[i].length; length < 60; length++) {
                        data[pos++] = 0;
                    }
                    int[] offsets = birthDates[i];
                    data[pos++] = (byte) offsets[0];
                    data[pos++] = (byte) offsets[1];
                    System.arraycopy(shortToBytes((short) offsets[2]), 0, data, pos, 2);
                    // The profile flag is stored in the top bit of the first byte of the two-byte
                    // year, so that value shares the byte with it.
                    data[pos] |= (profileFlags[i] ? 1 : 0) << 7;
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
                    if (resultScores[i][j] == null) {
                        data[pos] = 0;
                        pos += 9;
                    } else {
                        System.arraycopy(resultNames[i][j], 0, data, pos, resultNames[i][j].length);
                        pos += resultNames[i][j].length;
                        for (int length = resultNames[i][j].length; length < 6; length++) {
                            data[pos++] = 0;
                        }
                        System.arraycopy(resultScores[i][j], 0, data, pos, 3);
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
        if (chunkOffsets[resource] == null) {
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


    /*
     * Loads packed game resources in stages and serves the images, animation frames and bitmap fonts
     * built from them. advance runs loading one kind at a time: kind 0 parses command and frame tables
     * and uses setFlag to mark which resources need palette transparency, kinds 2 and 3 read entries
     * in batches, and kind 2 passes each entry to decodeFrame. decodeFrame either decodes an Image
     * directly or keeps PNG bytes, and buildImage makes per-colour copies of those bytes with
     * reference counts that releaseImage lowers. Ids may carry a frame number in bits 16–23 and a
     * variant slot in the top byte. Lookups resolve these through colorMap, which buildColorMap fills.
     */



    


    private static int							pendingSlot;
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
			extraLoadSteps++;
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
			openResource( 2 );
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
							closeResource( 2 );
							openResource( 2 );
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
			closeResource( 2 );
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
		if( ( ( ( res[0] & 0xff )&2 ) != 0 ) && imageSets[index] == null )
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
			imageSets[index] = frames;
		}

		// A variant continues under its alias id and shares the base's frame records rather than
		// copying them.
		if( subIndex > 0 )
		{
			currentOffset = index;
			index = colorMap[index][subIndex];

			if( imageSets[currentOffset] != null )
			{
				imageSets[index] = imageSets[currentOffset];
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
		// fontImageIds, and fontGlyphSets maps that slot to the index used in charMaps, glyphRecords
		// and lineHeights.
		if( ( ( res[0] & 0xff )&64 ) != 0 )
		{
			//	find the font slot of this resource
			int fontValue=0;
			for( ; fontValue < fontImageIds.length ; fontValue++ )
			{
				if( originalIndex == fontImageIds[fontValue] )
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
			if( charMaps[fontGlyphSets[fontValue]] == null )
			{
				int i; int h;
				int adv; int xofs; int yofs;
				int unicode;
				// The first data byte is the glyph count, which also sizes the tables, and the
				// second is the font height.
				charMaps[fontGlyphSets[fontValue]] = new Hashtable
					( gCount = tempResBuffer[workOffset++] & 0xff );
				glyphRecords[fontGlyphSets[fontValue]] = new byte[gCount][];
				lineHeights[fontGlyphSets[fontValue]] = tempResBuffer[workOffset++];
				new StringBuffer().append( "font: " ).append( fontValue ).append( " height: " ).append( lineHeights[fontGlyphSets[fontValue]] ).toString();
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
					unicode = ( tempResBuffer[workOffset] >= 0 ? tempResBuffer[workOffset] << 8 : tempResBuffer[workOffset] + 256 << 8 )
							+ ( tempResBuffer[workOffset + 1] >= 0 ? (int)tempResBuffer[workOffset + 1] : tempResBuffer[workOffset + 1] + 256 );
					workOffset += 2;
					charMaps[fontGlyphSets[fontValue]].put( new Character( (char)unicode ), new Integer( i ) );
					// Each glyph record holds 4 bytes of height, advance and offsets, followed by
					// 5 bitmap bytes per row of height.
					glyphRecords[fontGlyphSets[fontValue]][i] = new byte[h * 5 + 4];
					glyphRecords[fontGlyphSets[fontValue]][i][0] = (byte)h;
					glyphRecords[fontGlyphSets[fontValue]][i][1] = (byte)adv;
					glyphRecords[fontGlyphSets[fontValue]][i][2] = (byte)xofs; 
					glyphRecords[fontGlyphSets[fontValue]][i][3] = (byte)yofs;
					System.arraycopy( tempResBuffer, workOffset, glyphRecords[fontGlyphSets[fontValue]][i], 4, h * 5 );
					workOffset += h * 5;
				}
			}
		}
	}

    /**
     * Resolves the id like the other lookups, then drops its Image, its frame records and its PNG
     * bytes, which also drops every colour variant whatever its reference count.
     */
    public static void unloadGraphic( int resID )
	{
		if( ( resID & 0xff0000 ) != 0 )
			resID = resID & ~0xff0000;

		if( ( resID & ~0xffffff ) != 0 )
			resID = colorMap[resID & 0xffffff][resID >> 24];

		images[resID] = null;
		imageSets[resID] = null;

		if( imageCache[resID] != null )
		{
			imageCache[resID] = null;
		}
	}
	
	
	/**
	 * Returns the decoded Image. For PNG-backed ids it returns the variant with colour byte -1,
	 * which counts as one more reference; ids with neither give null.
	 */
	public static Image imageSet( int m )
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
    public static int spriteWidth( int index ) 
    {
		if( ( index & 0xff0000 ) != 0 )
		{
			return frameWidth( index & 0xffff, frameOf( index ) );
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
    public static int spriteHeight( int id )
    {
        if( ( id & 0xff0000 ) != 0 )
            return frameHeight( id & 0xffff, frameOf( id ) );
        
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
	public static int frameWidth( int id, int frame ) 
	{
		byte[] res = imageSets[id][frame];
		return ( ( ( res[1] & 0xff )<<4 ) | ( ( res[2]&0xf0 )>>4 ) );

	}


	/**
	 * Combines the low nibble of byte 2 with byte 3 into a 12-bit height; e.g. bytes 0x2A, 0x05
	 * give 0xA05 = 2565.
	 */
	public static int frameHeight( int id, int frame ) 
	{
		byte[] res =
				imageSets[id][frame];
		return ( ( ( res[2] & 0xf )<<8 ) | ( res[3] & 0xff ) );   
	}


	public static int setIndexOf( int value )
	{
		return ( value & 0xffff );
	}


	/**
	 * Frames are stored plus one, so a field of 0 gives -1, meaning no frame.
	 */
	public static int frameOf( int value ) 
	{
		return ( ( ( (value >> 16) & 0xff ) ) - 1 );
	}


	public static int variantOf( int value ) 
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

	/**
	 * A nonzero value in bits 16 to 23 selects a composite sprite drawn from its region list;
	 * otherwise the whole image is drawn at x, y.
	 */
	public static void drawSprite(Graphics graphics, int spriteId, int x, int y) {
		if ((spriteId & 0xff0000) != 0) {
			drawFrame(graphics, imageSet(spriteId), imageSets[spriteId & 0xffff][frameOf(spriteId)], x, y);
		} else {
			graphics.drawImage(imageSet(spriteId), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static String getString(int id) {
		byte[] bytes = getResourceEntry((byte) 3, id);
		return new String(bytes);
	}

	public static byte[] getText(int id) {
		return getResourceEntry((byte) 3, id);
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
		return buildItem(null, params);
	}

	/**
	 * params holds type, x and y first and the paint style last, with type-specific values in
	 * between; when an existing widget is passed, its setters are used instead and a false return
	 * from them makes the result null.
	 */
	private static Widget buildItem(Widget widget, int[] params) {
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
					widget = Widget.createScrollTextById(x, y, w, h, -1, first, second);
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
			int tablePos = 0;
			int target = hi << 8 | frameData[group][frame][pos] & 0xff;
			for (int k = 0; k < target; k++) {
				int bits = commandTable[tablePos] >> 4;
				tablePos += bitLengths[bits];
			}
			type = commandTable[tablePos] >> 4;
			values = new short[bitLengths[type]];
			System.arraycopy(commandTable, tablePos, values, 0, values.length);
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
				unloadGraphic(i);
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
		nextImageId = 0;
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
		for (; (requiredBits[nextImageId >> 5] & 1 << (nextImageId & 0x1f)) == 0; nextImageId++) {
		}
		if (!isLoaded(nextImageId)) {
			decodeFrame(nextImageId);
		}
		nextImageId++;
		doneCount++;
		return true;
	}

	/**
	 * The first byte is the region count; each 64-bit record holds five 10-bit values and a 4-bit
	 * transform code, and corners are inclusive, so x1 = 4 and x2 = 11 give a width of 8.
	 */
	public static void drawFrame(Graphics graphics, Image image, byte[] regions, int x, int y) {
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
			graphics.drawRegion(image, x1, y1, x2 - x1 + 1, y2 - y1 + 1, mode, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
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
		int lastKind = -1;
		int seenA = 0;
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

	private static boolean hasProfile(int slot) {
		if (profileNames[slot] != null) {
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


    /*
     * Static game helpers for a MIDP game, all sharing static state. Date and letter-checksum routines
     * reduce text and numbers to single digits that fill profileNumbers. Bitmap-font code measures,
     * wraps and draws byte strings through per-font glyph tables, which must be filled before any text
     * call. A bit-set-backed event queue takes event numbers. A pool of 15 sequence slots keeps its state
     * in parallel per-slot arrays plus one bit per slot in several short masks.
     */
  private static long timerStart;
  private static long timerLast;
  private static int tickCount;
  private static byte loadStage;
  private static int[] entryOffsets;
  private static short selectedIndex;
  private static short itemCount;
  private static short[] frameTable;
  private static boolean setClipRequired;
  private static int offsetX;
  private static int offsetY;
  private static int activeSound;
  public static byte displayMode;
  /**
   * Per-slot state for the 15 sequence slots used by allocateSlot lives in positions through
   * increments; slotTypes holds -10 for a free slot.
   */
  private static Rect viewRect;
  private static Image backgroundImage;
  
  // date holds day, month and year
  private static final boolean isValidDate(int[] date)
  {
    // Day, month and year are read from positions 0, 1 and 2.
    int i = date[0];
    int j = date[1];
    int k = date[2];
    if ((k < 1000) || (k > 9999)) {
      return false;
    }
    if ((i <= 0) || (i > 31) || (j <= 0) || (j > 12)) {
      return false;
    }
    // The 31st is rejected in February and in the four 30-day months.
    if ((i == 31) && ((j == 2) || (j == 4) || (j == 6) || (j == 9) || (j == 11))) {
      return false;
    }
    // February 30 is always rejected; February 29 is rejected only when the year is not a multiple
    // of 4, so 2024 passes and 2023 fails.
    if ((j == 2) && ((i == 30) || (i == 29) && ((k & 0x3) != 0))) {
      return false;
    }
    return true;
  }
  
  /**
   * Fills the four numbers of one profile: 0 is the digital root of the first three birthDates
   * values, 1 the letter number of fullNames, 2 the consonant number with 11 and 22 kept,
   * and 3 birthDates[index][0] unchanged.
   */
  private static final void computeProfileNumbers(int index)
  {
    profileNumbers[index] = new int[4];
    profileNumbers[index][0] = digitSumByMode(birthDates[index], 0);
    profileNumbers[index][2] = nameNumber(fullNames[index], 2);
    profileNumbers[index][1] = nameNumber(fullNames[index], 1);
    profileNumbers[index][3] = digitSumByMode(birthDates[index], 3);
  }
  
  private static final void deleteProfile(int index)
  {
    // Drops every per-index table together, so computeProfileNumbers must not run again for this index
    // until its inputs are set anew.
    profileNames[index] = null;
    fullNames[index] = null;
    birthDates[index] = null;
    profileNumbers[index] = null;
    bestScores[index] = null;
    resultNames[index] = null;
    resultScores[index] = null;
  }
  
  private static final void clearTempBuffers()
  {
    tempBuffer = null;
    codeDigits = null;
    setClipRequired = true;
  }
  
  private static final boolean isNameNumber(int mode)
  {
    return (mode == 2) || (mode == 1);
  }
  
  private static final int nameNumber(byte[] text, int mode)
  {
    // Any mode other than 1 or 2 returns -1.
    int i = -1;
    switch (mode)
    {
    case 1: 
      // Mode 1 uses only the letters and reduces fully, so 11 and 22 are folded too.
      i = reduceLetters(filterLetters(text), false);
      break;
    case 2: 
      // keeps the non-vowel letters; 'y' and 'w' are kept or dropped by their neighbours
      int j = 0;
      byte[] kept = new byte[text.length];
      int k = 0;
      for (int m = 0; m < text.length; m++) {
        if (!isVowelByte(text[m]))
        {
          if ((text[m] != 121) && (text[m] != 89))
          {
            if ((text[m] != 119) && (text[m] != 87))
            {
              // k is 1 right after a vowel or a dropped 'y' or 'w', and 0 after a kept letter;
              // spaces set it to 0 and are never copied.
              k = 0;
              if (text[m] != 32) {
                kept[(j++)] = text[m];
              }
            }
            else if ((m < text.length - 1) && (text[(m + 1)] != 32) || (k == 0))
            {
              kept[(j++)] = text[m];
              k = 0;
            }
            else
            {
              k = 1;
            }
          }
          else if ((m != 0) && (text[(m - 1)] != 32) && ((m >= text.length - 1) || (text[(m + 1)] == 32) || (k != 0)))
          {
            k = 1;
          }
          else
          {
            kept[(j++)] = text[m];
            k = 0;
          }
        }
        else
        {
          k = 1;
        }
      }
      byte[] result = new byte[j];
      System.arraycopy(kept, 0, result, 0, j);
      // Master numbers are kept here, so a sum of 29 returns 11 instead of 2.
      i = reduceLetters(result, true);
    }
    return i;
  }
  
  private static final int digitSumByMode(int[] values, int mode)
  {
    int i = -1;
    switch (mode)
    {
    case 0: 
      i = digitalRoot(values[0] + values[1] + values[2], false);
      break;
    case 3: 
      // Mode 3 passes the first value through; other modes return -1.
      i = values[0];
    }
    return i;
  }
  
  // sums the digits until one digit is left; 11 and 22 stay when keepMaster is set
  private static final int digitalRoot(int value, boolean keepMaster)
  {
    // Example: 1987 sums to 25, then to 7; with keepMaster, 29 sums to 11 and stops there.
    while ((value >= 10) && ((!keepMaster) || ((value != 11) && (value != 22)))) {
      for (int i = 0;; value /= 10) {
        if (value != 0)
        {
          i += value % 10;
        }
        else
        {
          value = i;
          break;
        }
      }
    }
    return value;
  }
  
  // letters count 1 to 9 in turn from 'a'
  private static final int reduceLetters(byte[] text, boolean keepMaster)
  {
    int i = 0;
    for (int j = 0; j < text.length; j++) {
      // The modulo wraps letter values, so "abc" scores 1+2+3 = 6 and 'j' scores 1 again.
      i += (toLowerByte(text[j]) - 97) % 9 + 1;
    }
    return digitalRoot(i, keepMaster);
  }
  
  /**
   * Copies only bytes that pass isAsciiLetter, in their order, and trims the array to that count.
   */
  private static final byte[] filterLetters(byte[] text)
  {
    int i = 0;
    byte[] letters = new byte[text.length];
    for (int j = 0; j < text.length; j++) {
      if (isAsciiLetter(text[j])) {
        letters[(i++)] = text[j];
      }
    }
    byte[] result = new byte[i];
    System.arraycopy(letters, 0, result, 0, i);
    return result;
  }
  
  /**
   * Returns a new array holding each input byte once; the input is left unchanged.
   */
  public static final byte[] shuffle(byte[] data)
  {
    int i = -1;
    byte[] shuffled = new byte[data.length];
    boolean[] taken = new boolean[data.length];
    for (int j = 0; j < data.length; j++)
    {
      // k becomes -(r+1) for the value r returned, so the loop below stops on the untaken position
      // numbered r, counting from 0 among the untaken ones.
      int k = -randomInt(data.length - j) - 1;
      i = -1;
      while (k < 0)
      {
        // Example with length 3, position 0 taken and r = 1: i passes 0, counts 1 and 2, and lands
        // on 2.
        i++;
        if (!taken[i]) {
          k++;
        }
      }
      shuffled[i] = data[j];
      taken[i] = true;
    }
    return shuffled;
  }
  
  /**
   * Keeps the widget's bottom edge and shrinks its clip to the given percentage of the original
   * height.
   */
  private static final void showValue(Widget widget, int percent, boolean refresh)
  {
    // When refresh is set, setSelectedLine is called with paintMode both before and after the clip
    // change.
    if (refresh) {
      widget.repaint(widget.paintMode);
    }
    Rect rect = new Rect(widget.bounds);
    // Example: y 10 and height 100 give bottom() 110; at 30 percent, i is 80, so the height
    // becomes 100 - 70 = 30 and y becomes 80.
    int i = rect.bottom() - rect.height * percent / 100;
    rect.height -= i - rect.y;
    rect.y = i;
    widget.setClipRect(rect);
    if (refresh) {
      widget.repaint(widget.paintMode);
    }
  }
  
  private static final byte[] buildTextBlock(byte[] values)
  {
    // Each value picks one of a run of entries in group 3: 1 to 25 gives the first, 26 to 50 the
    // second, and so on, so values {30, 1, 76} choose 217, 220 and 227.
    byte[] block = getResourceEntry((byte)3, 216 + (values[0] - 1) / 25);
    block = concatBytes(concatBytes(block, "\n\n".getBytes()), getResourceEntry((byte)3, 220 + (values[1] - 1) / 25));
    // The three entries are joined with a blank line between each pair.
    return concatBytes(concatBytes(block, "\n\n".getBytes()), getResourceEntry((byte)3, 224 + (values[2] - 1) / 25));
  }
  
  private static final void releaseGameWidgets()
  {
    // The held timer slot is freed before the widget references are dropped; -1 marks that none is
    // held.
    if (activeSound >= 0)
    {
      freeSlot(activeSound);
      activeSound = -1;
    }
    currentMap = null;
    scoreBar = null;
    timeBar = null;
    timeText = null;
    gameLabel = null;
    cursorWidget = null;
  }
  
  public static final int charIndex(char ch, int font)
  {
    Integer index;
    // Looks the character up in the table of the font's glyph set; -1 means the set has no glyph
    // for it.
    if ((index = (Integer)charMaps[fontGlyphSets[font]].get(new Character(ch))) == null) {
      return -1;
    }
    return index.intValue();
  }
  
  static int charWidth(char ch, int font)
  {
    if (ch == ' ') {
      return spaceWidths[font];
    }
    int i;
    if ((i = charIndex(ch, font)) == -1) {
      // Unknown characters count a fixed 5 pixels, the same as textWidth and drawText use.
      return 5;
    }
    return glyphRecords[fontGlyphSets[font]][i][1];
  }
  
  static int textWidth(byte[] text, int font)
  {
    return textWidth(text, 0, text.length, font);
  }
  
  /**
   * Measures bytes from start up to but not including end; spaces add only spaceWidths and
   * newlines add nothing.
   */
  static int textWidth(byte[] text, int start, int end, int font)
  {
    int i = 0;
    start--;
    while (++start < end)
    {
      char ch;
      if ((ch = charAt(text, start)) == ' ')
      {
        i += spaceWidths[font];
        continue;
      }
      int j;
      if ((j = charIndex(ch, font)) == -1)
      {
        if (ch != '\n')
        {
          i += 5;
          new StringBuffer().append("!!! Char not found: ").append(ch).append(" !!!").toString();
        }
        continue;
      }
      // Byte 1 of a glyph record is its advance, and negative values in bytes 2 and 3 pull the
      // next glyph closer.
      int k = i + glyphRecords[fontGlyphSets[font]][j][1];
      if (glyphRecords[fontGlyphSets[font]][j][2] < 0) {
        k += glyphRecords[fontGlyphSets[font]][j][2];
      }
      if (glyphRecords[fontGlyphSets[font]][j][3] < 0) {
        k += glyphRecords[fontGlyphSets[font]][j][3];
      }
      i = k + charSpacing[font];
    }
    // The spacing added after the last glyph is taken back, so an empty range returns minus the
    // font's spacing.
    return i - charSpacing[font];
  }
  
  static int fontHeight(int font)
  {
    return lineHeights[fontGlyphSets[font]];
  }
  
  // returns the line start offsets; icons written as ^id^ are stored as
  // [id, line, position, width, length in text]
  public static int[] wrapLines(byte[] text, int[][] icons, int maxWidth, int font)
  {
    int length = text.length;
    int lineCount = 0;
    int lastSpace = 0;
    int iconIndex = -1;
    // Worst case is one line per byte; the array is trimmed to lineCount at the end.
    int[] lineStarts = length < 3 ? new int[3] : new int[length];
    lineStarts[(lineCount++)] = 0;
    int pendingIcons = 0;
    int firstIcon = 0;
    int pos = -1;
    while (++pos < length)
    {
      char ch = charAt(text, pos);
      // At most 11 icons are parsed, numbered 0 to 10, so icons needs at least 11 rows.
      if (('^' == ch) && (iconIndex < 10))
      {
        pendingIcons++;
        iconIndex++;
        icons[iconIndex] = new int[5];
        // The length starts at 2 for the two carets and grows by one per digit, so "^12^" gives id
        // 12 and length 4.
        icons[iconIndex][4] = 2;
        icons[iconIndex][1] = lineCount - 1;
        icons[iconIndex][3] = 0;
        icons[iconIndex][2] = pos;
        icons[iconIndex][0] = 0;
        int k = pos;
        k++;
        char digit = charAt(text, k);
        do
        {
          icons[iconIndex][4]++;
          icons[iconIndex][0] = icons[iconIndex][0] * 10 + digit - 48;
          k++;
          digit = charAt(text, k);
        } while ('^' != digit);
        decodeFrame(icons[iconIndex][0]);
        icons[iconIndex][3] = frameWidth(icons[iconIndex][0] & 0xFFFF, frameOf(icons[iconIndex][0]));
        // Scanning resumes at the closing caret, so the character after it is read by the next pass.
        pos = k;
        ch = charAt(text, pos);
      }
      if ((fontGlyphSets[font] == 3) || (fontGlyphSets[font] == 1) || (fontGlyphSets[font] == 2))
      {
        // Glyph sets 1, 2 and 3 are drawn upper case only, so the caller's text is overwritten in
        // place.
        ch = Character.toUpperCase(ch);
        text[pos] = (byte)ch;
      }
      if ((ch == '\n') || (ch == ' '))
      {
        // Line width is measured as the text between icons plus each icon's width, up to the
        // current space or newline.
        int k = lineStarts[(lineCount - 1)];
        int m = 0;
        for (int n = 0; n < pendingIcons; n++)
        {
          int[] icon = icons[(firstIcon + n)];
          m = m + textWidth(text, k, icon[2], font) + icon[3];
          k = icon[2] + icon[4];
        }
        if (m + textWidth(text, k, pos, font) > maxWidth)
        {
          if (0 != pendingIcons)
          {
            // When the last icon lies after the break point it moves to the next line: iconIndex
            // steps back so the rescan from lastSpace parses it again into the same row, now with
            // the new line number.
            if (lastSpace < icons[(firstIcon + pendingIcons - 1)][2])
            {
              firstIcon += pendingIcons - 1;
              iconIndex--;
            }
            else
            {
              firstIcon += pendingIcons;
            }
            pendingIcons = 0;
          }
          // Breaks at the last space when it lies on this line; the scan then restarts there.
          if (lastSpace > lineStarts[(lineCount - 1)])
          {
            lineStarts[(lineCount++)] = lastSpace;
            pos = lastSpace - 1;
          }
          else
          {
            // No space to break at: steps forward one character at a time until the width reaches
            // maxWidth, then starts the new line one character earlier.
            for (pos = lineStarts[(lineCount - 1)] + 1; textWidth(text, lineStarts[(lineCount - 1)], pos, font) < maxWidth; pos++) {}
            pos--;
            lineStarts[(lineCount++)] = pos;
            pos--;
          }
        }
        else if (ch == '\n')
        {
          // A newline that fits starts the next line at the newline itself, which drawText skips.
          lineStarts[(lineCount++)] = pos;
        }
        if (ch == ' ') {
          lastSpace = pos;
        }
      }
      if (pos == length - 1)
      {
        if (textWidth(text, lineStarts[(lineCount - 1)], length, font) > maxWidth)
        {
          if (lastSpace > lineStarts[(lineCount - 1)])
          {
            lineStarts[(lineCount++)] = lastSpace;
            pos = lastSpace - 1;
            continue;
          }
          for (pos = lineStarts[(lineCount - 1)] + 1; textWidth(text, lineStarts[(lineCount - 1)], pos, font) < maxWidth; pos++) {}
          pos--;
          lineStarts[(lineCount++)] = pos;
          pos--;
          continue;
        }
        // The final entry is always the text length, so line i runs from entry i up to entry i+1.
        lineStarts[(lineCount++)] = length;
      }
    }
    int[] result = new int[lineCount];
    System.arraycopy(lineStarts, 0, result, 0, lineCount);
    return result;
  }
  
  public static char charAt(byte[] text, int index)
  {
    if (text[index] < 0) {
      // Turns the signed byte into 0 to 255, so -23 becomes 233.
      return (char)(text[index] + 256);
    }
    return (char)text[index];
  }
  
  public static void setChar(byte[] text, char ch, int index)
  {
    // Only the low 8 bits of ch are stored.
    text[index] = (byte)ch;
  }
  
  public static void drawGlyphs(int glyph, int x, int y, Graphics graphics, int font)
  {
    // A missing glyph is shown as a 4-pixel wide bar of a fixed colour, one line high.
    if (glyph < 0)
    {
      graphics.setColor(16711680);
      graphics.fillRect(x, y, 4, fontHeight(font));
      return;
    }
    Image image = imageSet(fontImageIds[font]);
    // Byte 0 of the record gives the number of image parts that make up the glyph.
    for (int i = -1; ++i < glyphRecords[fontGlyphSets[font]][glyph][0];)
    {
      // Each part is packed in 40 bits, starting at bit 32: source x and y in 10 bits each, width
      // and height less one in 5 bits each, and x and y offsets in 5 bits each; 20 is the TOP |
      // LEFT anchor.
      int j = i * 40 + 32;
      graphics.drawRegion(image, readBitsBytes(10, glyphRecords[fontGlyphSets[font]][glyph], j), readBitsBytes(10, glyphRecords[fontGlyphSets[font]][glyph], j + 10), readBitsBytes(5, glyphRecords[fontGlyphSets[font]][glyph], j + 20) + 1, readBitsBytes(5, glyphRecords[fontGlyphSets[font]][glyph], j + 25) + 1, 0, x + readBitsBytes(5, glyphRecords[fontGlyphSets[font]][glyph], j + 30), y + readBitsBytes(5, glyphRecords[fontGlyphSets[font]][glyph], j + 35), Graphics.TOP | Graphics.LEFT);
    }
  }
  
  static void drawText(byte[] text, int x, int y, Graphics graphics, int font)
  {
    drawText(text, 0, text.length, x, y, graphics, font);
  }
  
  static void drawText(byte[] text, int start, int end, int x, int y, Graphics graphics, int font)
  {
    // Without a glyph image, the word "null" is drawn instead of the text.
    if (imageSet(fontImageIds[font]) == null)
    {
      graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int i = 0;
    int j = start - 1;
    while (++j < end)
    {
      char ch;
      if ((ch = charAt(text, j)) != '\n')
      {
        if (ch == ' ')
        {
          i += spaceWidths[font];
          continue;
        }
        int k;
        if ((k = charIndex(ch, font)) == -1)
        {
          drawGlyphs(k, x + i, y, graphics, font);
          i += 5;
          continue;
        }
        // A negative left offset pulls the glyph back, except for the first character of the
        // range.
        if ((glyphRecords[fontGlyphSets[font]][k][2] < 0) && (j != start)) {
          i += glyphRecords[fontGlyphSets[font]][k][2];
        }
        drawGlyphs(k, x + i, y, graphics, font);
        int m = i + glyphRecords[fontGlyphSets[font]][k][1];
        if (glyphRecords[fontGlyphSets[font]][k][3] < 0) {
          m += glyphRecords[fontGlyphSets[font]][k][3];
        }
        i = m + charSpacing[font];
      }
    }
  }
  
  public static final void addToQueue(int event)
  {
    // -1 is ignored, so callers can pass a lookup result without checking it.
    if (event == -1) {
      return;
    }
    // The flag is set even when the queue is full, so isQueued can be true for an event nextQueued
    // never returns.
    eventFlags[(event >> 5)] |= 1 << (event & 0x1F);
    // Duplicates are dropped, so each event sits in the queue at most once.
    if (queueLength < 30)
    {
      for (int i = 0; i < queueLength; i++) {
        if (eventQueue[i] == event) {
          return;
        }
      }
      eventQueue[(queueLength++)] = event;
    }
  }
  
  public static final void removeFromQueue(int event)
  {
    if (!isQueued(event)) {
      return;
    }
    // Clears the flag, then shifts every entry after the match down one place.
    eventFlags[(event >> 5)] &= (1 << (event & 0x1F) ^ 0xFFFFFFFF);
    int i = queueLength;
    for (int j = 0; j < queueLength; j++)
    {
      if (eventQueue[j] == event)
      {
        i = j;
        queueLength -= 1;
      }
      if (j >= i) {
        eventQueue[j] = eventQueue[(j + 1)];
      }
    }
  }
  
  public static final boolean isQueued(int event)
  {
    return (eventFlags[(event >> 5)] & 1 << (event & 0x1F)) != 0;
  }
  
  private static final void resetQueue()
  {
    queueLength = 0;
    queueReadIndex = 0;
  }
  
  public static final void clearListeners()
  {
    for (byte b = 0; b < listeners.length; b = (byte)(b + 1))
    {
      // listenerCounts[b] is the count of filled entries in listeners[b].
      for (int i = 0; i < listenerCounts[b]; i++) {
        listeners[b][i] = null;
      }
      listenerCounts[b] = 0;
    }
  }
  
  public static final Widget getListener(byte event, int index)
  {
    return listeners[event][index];
  }
  
  public static final int nextQueued()
  {
    // Read entries stay in the array; resetQueue rewinds both counters.
    if (queueReadIndex == queueLength) {
      return -1;
    }
    return eventQueue[(queueReadIndex++)];
  }
  
  public static final boolean replaceQueued(int oldEvent, int newEvent)
  {
    if (isQueued(oldEvent))
    {
      removeFromQueue(oldEvent);
      addToQueue(newEvent);
      return true;
    }
    return false;
  }
  
  private static final void clearEventFlags()
  {
    // Clears events 0 to 95 only; the queue itself is left as it is.
    for (int i = 0; i < 3; i++) {
      eventFlags[i] = 0;
    }
  }
  
  /**
   * These four wrappers differ only in their start position and in whether the slot locks input.
   */
  private static final int startSequence(byte type)
  {
    return allocateSlot(type, 0, -10, false);
  }
  
  private static final int startSequenceAt(byte type, int start)
  {
    return allocateSlot(type, start, -10, false);
  }
  
  private static final int startLockingSequence(byte type)
  {
    return allocateSlot(type, 0, -10, true);
  }
  
  private static final int startLockingSequenceAt(byte type, int start)
  {
    return allocateSlot(type, start, -10, true);
  }
  
  // takes the first free one of the 15 slots, -1 when all are in use
  private static final int allocateSlot(byte type, int start, int unused, boolean lockInput)
  {
    int i;
    for (i = 0; (i < 15) && (slotTypes[i] != -10); i++) {}
    if (i >= 15) {
      return -1;
    }
    // A new slot starts unqueued, stepping forward, not done and cancellable.
    increments[i] = 1;
    slotTypes[i] = type;
    limits[i] = ((short)frameData[type].length);
    positions[i] = ((short)start);
    fallbackPositions[i] = -10;
    directionMask &= (1 << i ^ 0xFFFFFFFF);
    bitmask &= (1 << i ^ 0xFFFFFFFF);
    doneMask &= (1 << i ^ 0xFFFFFFFF);
    cancelMask |= 1 << i;
    // Only types with more than one frame get an input lock and a step timer; a single-frame type
    // keeps -10 in stepTimers.
    if (limits[i] > 1)
    {
      if (lockInput)
      {
        awaitMask |= 1 << i;
        AudioHelper.setInputLocked(true);
      }
      else
      {
        awaitMask &= (1 << i ^ 0xFFFFFFFF);
      }
      short frame;
      if ((frame = readFrameValue(i, start)) > 0)
      {
        // The step timer queues event 50 + i when the step is due; setSlotQueued pauses it.
        stepTimers[i] = ((byte)allocSlot(frame, i + 50, false));
        startTimer(stepTimers[i]);
        activeMask |= 1 << i;
      }
      else
      {
        stepTimers[i] = -10;
      }
    }
    else
    {
      stepTimers[i] = -10;
    }
    activeSlots += 1;
    buildSlot(i, positions[i]);
    return i;
  }
  
  public static final boolean isAboveOverlay(int slot)
  {
    return (currentMask & 1 << slot) == 0;
  }
  
  private static final void setSlotQueued(int slot, boolean queued)
  {
    if (slot < 0) {
      return;
    }
    if (queued)
    {
      bitmask |= 1 << slot;
      if ((limits[slot] > 1) && (readFrameValue(slot, 0) > 0) && (stepTimers[slot] >= 0))
      {
        pauseTimer(stepTimers[slot]);
        activeMask &= (1 << slot ^ 0xFFFFFFFF);
      }
      // Checks whether any input-locking slot other than this one is still not queued; when none
      // is, the input lock is released.
      short loops = (short)(awaitMask & (1 << slot ^ 0xFFFFFFFF));
      for (int j = 0; j < activeSlots; j++) {
        if ((j != slot) && ((bitmask & 1 << j) != 0)) {
          loops &= (1 << j ^ 0xFFFFFFFF);
        }
      }
      if (loops == 0) {
        AudioHelper.setInputLocked(false);
      }
      // Posts event 63 each time a slot becomes queued.
      addToQueue(63);
    }
    else
    {
      bitmask &= (1 << slot ^ 0xFFFFFFFF);
      if (limits[slot] > 1)
      {
        if ((readFrameValue(slot, 0) > 0) && (stepTimers[slot] >= 0))
        {
          byte track;
          // -1000 starts every timer; any other timer number starts only its own.
          if ((track = stepTimers[slot]) == -1000) {
            for (int k = 0; k < slotCount; k++) {
              timerPaused[k] = false;
            }
          } else if (track >= 0) {
            timerPaused[track] = false;
          }
          resetSlot(stepTimers[slot], false);
          activeMask |= 1 << slot;
        }
        // An input-locking slot that leaves the queue locks input again.
        if ((awaitMask & 1 << slot) != 0) {
          AudioHelper.setInputLocked(true);
        }
      }
    }
  }
  
  private static final void setSlotForward(int slot, boolean forward)
  {
    if (slot < 0) {
      return;
    }
    // A clear bit in directionMask means forward.
    if (forward) {
      directionMask &= (1 << slot ^ 0xFFFFFFFF);
    } else {
      directionMask |= 1 << slot;
    }
  }
  
  private static final boolean isSequenceForward(int type)
  {
    int i;
    // A type that has no slot counts as forward.
    if ((i = findSlot(type)) < 0) {
      return true;
    }
    return (directionMask & 1 << i) == 0;
  }
  
  private static final boolean isSlotForward(int slot)
  {
    return (directionMask & 1 << slot) == 0;
  }
  
  private static final Widget leftNeighbour(int slot, int index)
  {
    // The table is read at index + 1, so an index of -1 reads entry 0.
    return AudioHelper.actors[slot][blockCounts[(index + 1)]];
  }
  
  private static final Widget rightNeighbour(int slot, int index)
  {
    return AudioHelper.actors[slot][blockFlags[(index + 1)]];
  }

  private static short[] slotValues;
  private static byte[][] customLabels;
  /**
   * Set only by type 30 step 12 on screen 16. They hold the day field (firstSprite), the month
   * field (firstWidget) and the year field (thirdSprite).
   */
  private Widget firstSprite;
  private Widget firstWidget;
  private Widget thirdSprite;

  /*
   * Builds the widgets of a slot for the given step and applies the setup of the slot's type.
   */
  private static void buildSlot(int slot, int sub) {
    int count, order;
    Widget item;

    // Clears the counts in element 0 so each build tallies only its own widgets. Without this, the
    // counts would keep growing across calls and write past the end of the arrays.
    blockIndexes[0] = blockFlags[0] = blockCounts[0] = 0;
    // count is the number of frame entries that getSpriteSize reports for this slot type and step.
    // Each entry is decoded into arr, and arr[0] gives its kind.
    count = getSpriteSize(slotTypes[slot], sub);
    for (order = 0; order < count; order++) {
      int[] arr = decodeFrame(slotTypes[slot], sub, order);
      // Positions below the slot's current actor count reuse or replace an existing actor.
      // Positions past it append a new actor with setActor.
      if (order < AudioHelper.actorCount[slot]) {
        Widget previous = AudioHelper.actors[slot][order];
        byte type = previous.style;
        int expected;
        // Maps the entry kind to the widget style that can be reused. Kinds 0 and 1 map to style
        // 3, kind 2 to style 4 and kind 3 to style 5, and any other kind gives -1. For example,
        // with arr[0] = 2 the old actor is kept only if its style is 4.
        switch (arr[0]) {
          case 0:
          case 1:
            expected = 3;
            break;
          case 2:
            expected = 4;
            break;
          case 3:
            expected = 5;
            break;
          default:
            expected = -1;
            break;
        }
        if (type == expected) {
          // The old bounds and clip are read before buildItem(previous, arr) updates the widget,
          // so the area the widget occupied before the rebuild is what gets tested below.
          Rect rect = previous.bounds.copy();
          boolean clip = previous.clipped;
          Rect clipRect = null;
          if (clip) {
            clipRect = previous.clipRect.copy();
          }
          boolean rebuilt = buildItem(previous, arr) != null;
          // Effect 75 plays only when buildItem returned non-null, the old area overlaps the 128
          // by 128 screen, and, if the widget was clipped, the area also intersects its clip.
          if (rebuilt && rect.intersects(0, 0, 128, 128) && (!clip || rect.intersect(clipRect))) {
            AudioHelper.invalidate(rect, (short) slot, (short) 75);
          }
          item = previous;
          // Applies the slot's per-step offsets from slotOffsetX and slotOffsetY. The move is skipped
          // when both are zero; the same shift is repeated in the other two branches.
          if (slotOffsetX(slot) != 0 || slotOffsetY(slot) != 0) {
            item.bounds.translate(slotOffsetX(slot), slotOffsetY(slot));
          }
          item.visible = true;
          if (rebuilt) {
            item.repaint((byte) count);
          }
        } else {
          // The style does not match, so a fresh widget is built and passed to AudioHelper.attach
          // together with the old actor instead of being appended.
          item = buildItem(null, arr);
          if (slotOffsetX(slot) != 0 || slotOffsetY(slot) != 0) {
            item.bounds.translate(slotOffsetX(slot), slotOffsetY(slot));
          }
          AudioHelper.attach(previous, item, false);
        }
      } else {
        item = buildItem(null, arr);
        if (slotOffsetX(slot) != 0 || slotOffsetY(slot) != 0) {
          item.bounds.translate(slotOffsetX(slot), slotOffsetY(slot));
        }
        AudioHelper.setActor(slot, item);
      }
      // Records the image position of each style 3, 4 or 5 widget in its tally. The pre-increment
      // leaves the count in element 0: two style 3 widgets give blockCounts[0] = 2, with their
      // imageXY at [1] and [2].
      switch (item.style) {
        case 3:
          blockIndexes[++blockIndexes[0]] = item.actorIndex;
          break;
        case 4:
          blockFlags[++blockFlags[0]] = item.actorIndex;
          break;
        case 5:
          blockCounts[++blockCounts[0]] = item.actorIndex;
          break;
        default:
          break;
      }
    }
    // After the loop, order equals count, so the slot's actor count is set to the number of frame
    // entries just processed.
    AudioHelper.truncateActors(order, slot);
    AudioHelper.clearRegistered(slot);
    switch (slotTypes[slot]) {
      case 0: {
        // Type 0 adds a full-screen menu when loadSlots succeeds, or otherwise a menu list when
        // initOnce succeeds. If both return false, nothing is added.
        if (Widget.loadSlots()) {
          AudioHelper.setActor(slot, Widget.createSlotMenu(new Rect(0, 0, 128, 128)));
          break;
        }
        if (Widget.initOnce()) {
          AudioHelper.setActor(slot, Widget.createMoreGames(new Rect(0, 0, 128, 128)));
        }
        break;
      }
      case 2: {
        // Only the slot's last step (limits[slot] - 1) sets the result image and calls
        // setMenuAction.
        if (sub == limits[slot] - 1) {
          item = leftNeighbour(slot, 0);
          int value = profileNumbers[currentProfile][numberKind];
          int textId;
          // The text id is the number plus a base for the numberKind, minus one. For
          // example, numberKind 1 with value 3 gives 3 + 95 - 1 = 97. At numberKind 2, values 11
          // and 22 are mapped to 114 and 115 instead of 115 and 126. Any other numberKind gives
          // -1.
          switch (numberKind) {
            case 0:
              textId = value + 85 - 1;
              break;
            case 1:
              textId = value + 95 - 1;
              break;
            case 2:
              textId = value == 11 ? 114 : value == 22 ? 115 : value + 105 - 1;
              break;
            case 3:
              textId = value + 116 - 1;
              break;
            default:
              textId = -1;
              break;
          }
          item.setImageId(textId);
          setScrollArrows(item, slot);
          self.setMenuAction((byte) 1);
        }
        // Colours each style 4 tile counted in blockFlags[0]: the first gets one colour, the
        // second black, and the rest another colour.
        for (int i = 0; i < blockFlags[0]; i++) {
          if (i == 0) {
            rightNeighbour(slot, 0).color = 13789470;
          } else if (i == 1) {
            rightNeighbour(slot, 1).color = 0;
          } else {
            rightNeighbour(slot, i).color = 16776960;
          }
        }
        break;
      }
      case 3: {
        // Type 3 runs a long sequence of steps. Each branch ends with break, so only the first
        // test that matches sub applies, and the order of the range tests matters.
        if (sub == 4) {
          if (self.screenId == 45) {
            applySlotValue(slot, 51);
          }
          break;
        }
        if (sub == 5) {
          // Steps that add input fields or new content call setSlotQueued(slot, true). Steps that
          // only change the header image do not.
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(51);
          leftNeighbour(slot, 1).setImageId(54);
          leftNeighbour(slot, 2).setImageId(55);
          Widget field = rightNeighbour(slot, 0);
          // Two entry fields are placed over the first two frame tiles, and only the first gets
          // focus. The next two tiles get fill style 5.
          item = Widget.createTextField(field.bounds, (byte) 0, 30, 21, true, (byte) 0);
          AudioHelper.attach(field, item, true);
          item.setFocus(true);
          AudioHelper.addActor(item);
          field = rightNeighbour(slot, 1);
          item = Widget.createTextField(field.bounds, (byte) 0, 30, 21, true, (byte) 0);
          AudioHelper.attach(field, item, true);
          AudioHelper.addActor(item);
          rightNeighbour(slot, 2).setFillStyle((byte) 5);
          rightNeighbour(slot, 3).setFillStyle((byte) 5);
          break;
        }
        if (sub > 5 && sub < 14) {
          leftNeighbour(slot, 0).setImageId(48);
          break;
        }
        if (sub == 14) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(48);
          // Step 14 writes answer[0] followed by '%' and adds its value tile starting at 0. Step
          // 15 then shows the actual answer[0] on that tile.
          leftNeighbour(slot, 1).setHtmlText(
              concatBytes(formatDecimal(answer[0], 0), charToBytes('%')));
          item = findTile(slot, 262168, 0);
          showValue(item, 0, false);
          AudioHelper.addActor(item);
          break;
        }
        if (sub == 15) {
          leftNeighbour(slot, 0).setImageId(48);
          showValue(findTile(slot, 262168, 0), answer[0], false);
          break;
        }
        if (sub > 15 && sub < 18) {
          leftNeighbour(slot, 0).setImageId(48);
          break;
        }
        if (sub == 18) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(52);
          leftNeighbour(slot, 1).setImageId(54);
          leftNeighbour(slot, 2).setImageId(55);
          leftNeighbour(slot, 3).setImageId(43);
          leftNeighbour(slot, 4).setImageId(42);
          leftNeighbour(slot, 5).setImageId(44);
          Widget field = rightNeighbour(slot, 0);
          item = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
          AudioHelper.attach(field, item, true);
          item.setFocus(true);
          AudioHelper.addActor(item);
          field = rightNeighbour(slot, 1);
          Widget nt = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
          AudioHelper.attach(field, nt, true);
          AudioHelper.addActor(nt);
          field = rightNeighbour(slot, 2);
          Widget nt2 = Widget.createTextField(field.bounds, (byte) 0, 4, 2, true, (byte) 0);
          AudioHelper.attach(field, nt2, true);
          AudioHelper.addActor(nt2);
          // The first three fields are linked through nextField and prevField so focus can move
          // among them. The second three form a separate chain that is not linked to the first.
          item.nextField = nt;
          nt.nextField = nt2;
          nt.prevField = item;
          nt2.prevField = nt;

          field = rightNeighbour(slot, 3);
          Widget nt3 = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
          AudioHelper.attach(field, nt3, true);
          AudioHelper.addActor(nt3);
          field = rightNeighbour(slot, 4);
          Widget nt4 = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
          AudioHelper.attach(field, nt4, true);
          AudioHelper.addActor(nt4);
          field = rightNeighbour(slot, 5);
          Widget nt5 = Widget.createTextField(field.bounds, (byte) 0, 4, 2, true, (byte) 0);
          AudioHelper.attach(field, nt5, true);
          AudioHelper.addActor(nt5);
          nt3.nextField = nt4;
          nt4.nextField = nt5;
          nt4.prevField = nt3;
          nt5.prevField = nt4;

          rightNeighbour(slot, 6).setFillStyle((byte) 5);
          rightNeighbour(slot, 7).setFillStyle((byte) 5);
          break;
        }
        if (sub == 19) {
          leftNeighbour(slot, 0).setImageId(49);
          showValue(findTile(slot, 262168, 0), answer[0], false);
          break;
        }
        if (sub > 19 && sub < 27) {
          leftNeighbour(slot, 0).setImageId(49);
          break;
        }
        if (sub == 27) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(49);
          leftNeighbour(slot, 1).setHtmlText(
              concatBytes(formatDecimal(answer[1], 0), charToBytes('%')));
          showValue(findTile(slot, 262168, 0), answer[0], false);
          item = findTile(slot, 327704, 0);
          showValue(item, 0, false);
          AudioHelper.addActor(item);
          break;
        }
        if (sub == 28) {
          leftNeighbour(slot, 0).setImageId(49);
          showValue(findTile(slot, 262168, 0), answer[0], false);
          showValue(findTile(slot, 327704, 0), answer[1], false);
          break;
        }
        if (sub > 28 && sub < 31) {
          leftNeighbour(slot, 0).setImageId(49);
          break;
        }
        if (sub == 31) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(53);
          leftNeighbour(slot, 1).setImageId(54);
          leftNeighbour(slot, 2).setImageId(55);
          Widget field = rightNeighbour(slot, 0);
          item = Widget.createTextField(field.bounds, (byte) 0, 4, 34, true, (byte) 0);
          AudioHelper.attach(field, item, true);
          item.setFocus(true);
          AudioHelper.addActor(item);
          field = rightNeighbour(slot, 1);
          item = Widget.createTextField(field.bounds, (byte) 0, 4, 34, true, (byte) 0);
          AudioHelper.attach(field, item, true);
          AudioHelper.addActor(item);
          rightNeighbour(slot, 2).setFillStyle((byte) 5);
          rightNeighbour(slot, 3).setFillStyle((byte) 5);
          break;
        }
        if (sub == 32) {
          leftNeighbour(slot, 0).setImageId(50);
          showValue(findTile(slot, 262168, 0), answer[0], false);
          showValue(findTile(slot, 327704, 0), answer[1], false);
          break;
        }
        if (sub > 32 && sub < 40) {
          leftNeighbour(slot, 0).setImageId(50);
          break;
        }
        // Step 40 introduces the third value tile for answer[2] in the same way.
        if (sub == 40) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(50);
          leftNeighbour(slot, 1).setHtmlText(
              concatBytes(formatDecimal(answer[2], 0), charToBytes('%')));
          showValue(findTile(slot, 262168, 0), answer[0], false);
          showValue(findTile(slot, 327704, 0), answer[1], false);
          item = findTile(slot, 393240, 0);
          showValue(item, 0, false);
          AudioHelper.addActor(item);
          break;
        }
        if (sub > 40 && sub < 45) {
          leftNeighbour(slot, 0).setImageId(20);
          // Steps 41 to 44 shrink all three values by (45 - sub) / 4, multiplying before the
          // integer division. Step 41 shows the full value and step 44 a quarter; answer[0] = 80
          // at step 43 gives 80 * 2 / 4 = 40.
          showValue(findTile(slot, 262168, 0), answer[0] * (45 - sub) / 4, true);
          showValue(findTile(slot, 327704, 0), answer[1] * (45 - sub) / 4, true);
          showValue(findTile(slot, 393240, 0), answer[2] * (45 - sub) / 4, true);
          break;
        }
        if (sub == 45) {
          leftNeighbour(slot, 0).setImageId(20);
          break;
        }
        if (sub == 46) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(20);
          leftNeighbour(slot, 1).setHtmlText(
              concatBytes(formatDecimal(amount, 0), charToBytes('%')));
          item = findTile(slot, 393240, 0);
          showValue(item, 0, false);
          AudioHelper.addActor(item);
          break;
        }
        if (sub == 47) {
          setSlotQueued(slot, true);
          leftNeighbour(slot, 0).setImageId(20);
          leftNeighbour(slot, 1).setHtmlText(
              concatBytes(formatDecimal(amount, 0), charToBytes('%')));
          item = leftNeighbour(slot, 2);
          item.setHtmlText(buildTextBlock(answer));
          setScrollArrows(item, slot);
          AudioHelper.addActor(item);
          break;
        }
        if (sub > 47 && sub < 51) {
          leftNeighbour(slot, 0).setImageId(20);
          leftNeighbour(slot, 1).setHtmlText(buildTextBlock(answer));
          // Steps 48 to 50 rebuild the text block and scroll it to the saved resultScroll.
          leftNeighbour(slot, 1).scrollTo(resultScroll);
          break;
        }
        // Runs at step 51 and at the last step. Step 51 creates currentBoard if it is missing and
        // releases slidingPage. The last step releases the board and puts slidingPage in its
        // place, so both must be non-null by then. If the last step is 51, the step-51 path is
        // taken.
        if (sub == 51 || sub == limits[slot] - 1) {
          setSlotQueued(slot, true);
          item = rightNeighbour(slot, 0);
          if (sub == 51) {
            if (currentBoard == null) {
              currentBoard = createNode(activeSlot, item.bounds, slot);
            }
            if (slidingPage != null) {
              slidingPage.release();
              slidingPage = null;
            }
          } else {
            currentBoard.release();
            currentBoard = null;
            currentBoard = slidingPage;
            slidingPage = null;
          }
          currentBoard.bounds.setLocation(item.bounds.x, item.bounds.y);
          AudioHelper.attach(item, currentBoard, true);
          // With no second hint entry, the board keeps its tile bounds and the left soft key label
          // is -1. Otherwise the board is reset and added as an actor, and the left label is 71.
          // On screen 45 the left label is 71 only when the selected line has a child option.
          if (hints[activeSlot][1] == null) {
            setScrollArrows(currentBoard, slot);
            CMIDlet.canvas.setSoftKeys(-1, 68);
          } else {
            Widget board = currentBoard;
            attachScrollArrows(board, slot);
            AudioHelper.addActor(currentBoard);
            if (self.screenId != 45 || hasChildOption(board.getSelectedLine())) {
              CMIDlet.canvas.setSoftKeys(71, 68);
            } else {
              CMIDlet.canvas.setSoftKeys(-1, 68);
            }
          }
          // The board is clipped to its own current bounds so its content does not draw outside
          // the frame tile.
          currentBoard.setClipRect(new Rect(currentBoard.bounds));
          break;
        }
        // Intermediate steps only move the board and cursor onto the two frame tiles. This relies
        // on both having been set at step 51.
        if (sub > 51 && sub < limits[slot] - 1) {
          item = rightNeighbour(slot, 0);
          currentBoard.bounds.setLocation(item.bounds.x, item.bounds.y);
          AudioHelper.attach(item, currentBoard, true);
          Widget nt = rightNeighbour(slot, 1);
          slidingPage.bounds.setLocation(nt.bounds.x, nt.bounds.y);
          AudioHelper.attach(nt, slidingPage, true);
        }
        break;
      }
      case 8: {
        setSlotQueued(slot, true);
        // Type 8 colours the frame, deactivates the cursor tile and keeps it in cursorWidget.
        rightNeighbour(slot, 0).color = 14575375;
        item = findTile(slot, 262181, 0);
        item.setActive(false);
        cursorWidget = item;
        int index = 0;
        // At step 0, the left and right tiles are clipped to their original bounds and then
        // shifted out by one width each. At step 1 only the left tile is shifted, and a counter
        // text starting at 0 is shown.
        if (sub == 0) {
          item = findTile(slot, 327717, 0);
          item.setClipRect(new Rect(item.bounds));
          item.bounds.x -= item.bounds.width;
          scoreBar = item;

          item = findTile(slot, 393253, 0);
          item.setClipRect(new Rect(item.bounds));
          item.bounds.x += item.bounds.width;
          timeBar = item;
          index = 1;
        } else if (sub == 1) {
          item = findTile(slot, 327717, 0);
          item.setClipRect(new Rect(item.bounds));
          item.bounds.x -= item.bounds.width;
          scoreBar = item;
          timeText = leftNeighbour(slot, 0);
          timeText.setHtmlText(formatDecimal(0, 0));
          index = 1;
        }
        // The particles go over frame tile 1 at steps 0 and 1, and over tile 0 at later steps.
        Widget target = rightNeighbour(slot, index);
        activeWidget = Widget.createParticles(target.bounds);
        AudioHelper.attach(target, activeWidget, true);
        break;
      }
      case 9: {
        if (sub == 0) {
          setSlotQueued(slot, true);
        }
        rightNeighbour(slot, 0).color = 16777215;
        AudioHelper.unregisterAll(slot);

        AudioHelper.addActor(leftNeighbour(slot, 0));
        leftNeighbour(slot, 1).setImageId(2);
        break;
      }
      case 10: {
        if (sub == 0) {
          setSlotQueued(slot, true);
        }
        leftNeighbour(slot, 0).setImageId(3);
        rightNeighbour(slot, 0).color = 16777215;
        break;
      }
      case 11: {
        item = rightNeighbour(slot, 0);
        Rect area = item.bounds;
        Widget nt2 = findTile(slot, 49, 0);
        Widget nt3 = findTile(slot, 49, 1);
        Widget nt4 = leftNeighbour(slot, 0);
        // The row pitch is the vertical gap between the two template tiles. The list height is
        // trimmed to a whole number of rows: a height of 100 with a pitch of 24 becomes 96, which
        // holds 4 rows.
        originOffset = nt3.bounds.y - nt2.bounds.y;
        int length = codes[listSet].length;
        area.height -= area.height % originOffset;
        // When every code fits, the two scroll tiles are deactivated and the list is centred. For
        // example, 3 rows at pitch 24 in 96 pixels shift down by (96 - 72) / 2 = 12.
        if (length <= area.height / originOffset) {
          findTile(slot, 196708, 0).setActive(false);
          findTile(slot, 262244, 0).setActive(false);
          area.translate(0, (area.height - length * originOffset) / 2);

          nt2.moveBy(0, (area.height - length * originOffset) / 2);
          nt3.moveBy(0, (area.height - length * originOffset) / 2);
          nt4.moveBy(0, (area.height - length * originOffset) / 2);
        }
        // The templates are removed from the actor list and then re-added row by row, so the
        // actors end up in row order.
        AudioHelper.removeActor(item);
        AudioHelper.removeActor(nt2);
        AudioHelper.removeActor(nt3);
        AudioHelper.removeActor(nt4);
        byte nt5 = (byte) AudioHelper.actorCount[slot];
        for (order = 0; order < length; order++) {
          // A negative code means the row uses customLabels at the same index. Any other code is
          // looked up as a resource text entry.
          byte[] slog = codes[listSet][order] < 0 ? customLabels[order]
              : getResourceEntry((byte) 3, codes[listSet][order]);
          byte nt6;
          if (order == 0) {
            nt4.setHtmlText(slog);
            nt4.setClipRect(area);
            // Each row gives its text widget the paint mode nt5 and its image the next value, then
            // moves past both. Starting from actor count 6, row 0 uses 6 and 7 and row 1 uses 8
            // and 9.
            nt6 = (byte) (nt5 + 1);
            nt4.paintMode = nt5;
            AudioHelper.setActor(slot, nt4);
          } else {
            Widget item2 = Widget.createScrollText(nt4.bounds.x,
                nt4.bounds.y + order * originOffset, nt4.bounds.width,
                nt4.bounds.height, slog, nt4.fontSize, nt4.align);
            nt6 = (byte) (nt5 + 1);
            item2.paintMode = nt5;
            AudioHelper.setActor(slot, item2);
            item2.setClipRect(area);
          }

          if (order == 0) {
            nt5 = (byte) (nt6 + 1);
            nt2.paintMode = nt6;
            AudioHelper.setActor(slot, nt2);
            nt2.setClipRect(area);
          } else if (order == 1) {
            nt5 = (byte) (nt6 + 1);
            nt3.paintMode = nt6;
            AudioHelper.setActor(slot, nt3);
            nt3.setClipRect(area);
          } else {
            // Rows after the first two clone the image template at y + order * pitch; rows after
            // the first clone the text template the same way.
            Widget item2 = Widget.createImageButton(
                nt2.bounds.x, nt2.bounds.y + order * originOffset, 49);
            nt5 = (byte) (nt6 + 1);
            item2.paintMode = nt6;
            AudioHelper.setActor(slot, item2);
            item2.setClipRect(area);
          }
        }
        break;
      }
      case 12: {
        // On screen 14 in menu mode 1 or 2, the saved highlight widget is shown. Otherwise the
        // current item's custom label or image is used, with font size 7 in menu modes 3 and 4.
        if (self.screenId == 14 && (menuMode == 2 || menuMode == 1) && inputField != null) {
          AudioHelper.attach(leftNeighbour(slot, 0), inputField, true);
        } else if (codes[listSet][currentItem] < 0) {
          item = leftNeighbour(slot, 0);
          item.setHtmlText(customLabels[currentItem]);
          if (self.screenId == 14 && (menuMode == 3 || menuMode == 4)) {
            item.setFontSize((byte) 7);
          }
        } else {
          item = leftNeighbour(slot, 0);
          item.setImageId(codes[listSet][currentItem]);
          if (self.screenId == 14 && (menuMode == 3 || menuMode == 4)) {
            item.setFontSize((byte) 7);
          }
        }
        if (self.screenId == 14 && (menuMode == 3 || menuMode == 4)) {
          findTile(slot, 45, 0).setIconFor(46, false);
        }
        break;
      }
      case 13: {
        item = rightNeighbour(slot, 1);
        // Types 13 to 21 each build a different mini-game scene into currentMap from the bounds of
        // their frame tiles, and attach it in place of a tile.
        currentMap = MiniGameScene.createPlatformGame(item.bounds, rightNeighbour(slot, 2).bounds);
        AudioHelper.removeActor(rightNeighbour(slot, 2));
        AudioHelper.attach(item, currentMap, true);
        rightNeighbour(slot, 0).setSolidColor(42419);
        break;
      }
      case 14: {
        Widget nt = rightNeighbour(slot, 0);
        Widget nt2 = rightNeighbour(slot, 1);
        Widget nt3 = rightNeighbour(slot, 2);
        // The scene rectangle starts at the middle tile and is as tall as the three tiles
        // combined. The two outer tiles get mirrored gradients, and the first is filled solid.
        currentMap = MiniGameScene.createPlankGame(
            new Rect(nt2.bounds.x, nt2.bounds.y,
                nt2.bounds.width,
                nt2.bounds.height + nt.bounds.height + nt3.bounds.height));
        nt2.setGradient(16773995, 16761918, (byte) 1);
        nt2.gradientStep = 1;

        nt3.setGradient(16761918, 16773995, (byte) 1);
        nt3.gradientStep = 1;
        nt.setSolidColor(16761918);

        AudioHelper.addWidget(slot, currentMap, true);
        break;
      }
      case 15: {
        rightNeighbour(slot, 0).color = 1203474;
        Widget nt2 = rightNeighbour(slot, 1);
        Widget nt3 = rightNeighbour(slot, 2);
        currentMap = MiniGameScene.createBlockGame(nt2.bounds, nt3.bounds);
        AudioHelper.attach(nt2, currentMap, true);
        AudioHelper.removeActor(nt3);
        break;
      }
      case 16: {
        gameLabel = leftNeighbour(slot, 0);
        gameLabel.setHtmlText(formatDecimal(0, 0));
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createRaceGame(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 17: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createMatchGame(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 18: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createStyledGame(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 19: {
        gameLabel = leftNeighbour(slot, 0);
        gameLabel.setFontSize((byte) 5);
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createDialGame(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 20: {
        // The loop reads the widget at index 1 and removes it, 25 times, so it collects the bounds
        // of whichever widget sits at index 1 after each removal. The widget left at index 1
        // afterwards is filled black.
        Rect[] nt4 = new Rect[25];
        for (order = 0; order < 25; order++) {
          nt4[order] = rightNeighbour(slot, 1).bounds;
          AudioHelper.removeActor(rightNeighbour(slot, 1));
        }
        rightNeighbour(slot, 1).setSolidColor(0);
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createTileGame(item.bounds, nt4);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 21: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createDrillGame(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 22: {
        // At step 4, when the slot runs forward and its bit is clear in bitmask, a value of 4 + level
        // is applied (only if level is not zero) and the slot is queued. For slot 3 the bit tested
        // is 8.
        if (sub == 4 && isSlotForward(slot) && (bitmask & 1 << slot) == 0) {
          if (Config.soundLevel != 0) {
            applySlotValue(slot, 4 + Config.soundLevel);
          }
          setSlotQueued(slot, true);
        }
        if (sub > 4) {
          for (order = 0; order < blockFlags[0]; order++) {
            rightNeighbour(slot, order).color = 16773015;
          }
        }
        break;
      }
      case 23: {
        // At the last step, screen 7 always shows text 30. Other screens show text menuId.
        if (sub == limits[slot] - 1) {
          item = leftNeighbour(slot, 0);
          setScrollArrows(item, slot);
          if (self.screenId == 7) {
            item.setImageId(30);
            break;
          }
          item.setImageId(menuId);
          // For ids 167 to 172, outside sub-screens 26 and 30, text entry 174 is appended after a
          // blank line, with '$' replaced by amount and '#' by the stored best. The best is
          // updated after it is shown: with amount 50 and best 40, the text shows 40 and then 50
          // is stored.
          if (menuId >= 167 && menuId < 173 && self.lastScreen != 30 && self.lastScreen != 26) {
            byte[] slog = concatBytes(item.htmlBytes, "\n\n".getBytes());
            byte[] sx2 = replaceBytes(getResourceEntry((byte) 3, 174), charToBytes('$'),
                formatDecimal(amount, 0));
            item.setHtmlText(concatBytes(slog, replaceBytes(sx2, charToBytes('#'),
                formatDecimal(bestScores[currentProfile][gameType], 0))));
            if (amount > bestScores[currentProfile][gameType]) {
              bestScores[currentProfile][gameType] = amount;
            }
          }
          switch (menuId) {
            // Ids 36 and 37 replace '$' in the text with tempBuffer.
            case 36:
            case 37: {
              item.replaceText("$".getBytes(), tempBuffer);
              break;
            }
            default:
              break;
          }
        }
        break;
      }
      case 24: {
        Widget nt = leftNeighbour(slot, 0);
        Widget nt2 = leftNeighbour(slot, 1);
        Widget nt3 = leftNeighbour(slot, 2);
        Widget nt4 = Widget.createTextListFromIds(nt.bounds, pauseMenuItems, nt.fontSize);
        attachScrollArrows(nt4, slot);
        nt4.setSelectedLine(0);
        setScrollArrows(nt2, slot);
        setScrollArrows(nt3, slot);
        AudioHelper.attach(nt, nt4, true);
        AudioHelper.addActor(nt4);
        AudioHelper.addActor(nt2);
        AudioHelper.addActor(nt3);
        break;
      }
      case 25: {
        // At step 9, a forward slot passes 12 or 13 to applySlotValue, depending on whether the
        // numberKind is a name number.
        if (sub == 9 && isSlotForward(slot)) {
          if (isNameNumber(numberKind)) {
            applySlotValue(slot, 12);
          } else {
            applySlotValue(slot, 13);
          }
          break;
        }
        if (sub >= 10) {
          setSlotQueued(slot, true);
          switch (sub) {
            case 10: {
              item = leftNeighbour(slot, 0);
              switch (numberKind) {
                case 0:
                  item.setImageId(84);
                  break;
                case 1:
                  item.setImageId(94);
                  break;
                case 2:
                  item.setImageId(104);
                  break;
                default:
                  break;
              }
              setScrollArrows(item, slot);
              break;
            }
            case 12: {
              item = leftNeighbour(slot, 0);
              setScrollArrows(item, slot);
              item.setImageId(numberKind == 2 ? 61 : 62);
              item.scrollTo(0);

              if (tempBuffer == null) {
                // Picks a random entry from 196 to 205 and another from 206 to 215, and joins them
                // with a space. The result is cached in tempBuffer so later steps show the same
                // text.
                int i1 = 196 + randomInt(10);
                int i2 = 206 + randomInt(10);
                byte[] snd = concatBytes(getResourceEntry((byte) 3, i1), charToBytes(' '));
                tempBuffer = concatBytes(snd, getResourceEntry((byte) 3, i2));
              }
              leftNeighbour(slot, 1).setHtmlText(tempBuffer);
              break;
            }
            case 13: {
              item = leftNeighbour(slot, 0);
              item.setImageId(60);
              setScrollArrows(item, slot);
              item.scrollTo(0);

              // Creates the date only once. The year falls between 1808 and 2007 and the day is
              // limited by the month's length. February has 29 days when the year is a multiple of
              // 4 (1812 gives 29, 1813 gives 28).
              if (codeDigits == null) {
                // day, month, year
                int[] date = new int[3];
                int month = randomInt(12) + 1;
                date[1] = month;
                date[2] = randomInt(200) + 1808;
                int days;
                if (month == 1 || month == 3 || month == 5 || month == 7
                    || month == 8 || month == 10 || month == 12) {
                  days = 31;
                } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                  days = 30;
                } else if ((date[2] & 0x3) == 0) {
                  days = 29;
                } else {
                  days = 28;
                }
                date[0] = randomInt(days) + 1;
                codeDigits = date;
              }
              leftNeighbour(slot, 1).setImageId(43);
              leftNeighbour(slot, 2).setImageId(42);
              // The date is shown as month, then day, then year.
              leftNeighbour(slot, 4).setHtmlText(formatDecimal(codeDigits[1], 2));
              leftNeighbour(slot, 5).setHtmlText(formatDecimal(codeDigits[0], 2));
              leftNeighbour(slot, 3).setImageId(44);
              leftNeighbour(slot, 6).setHtmlText(formatDecimal(codeDigits[2], 0));
              break;
            }
            default:
              break;
          }
          // Every step from 11 on gets a focused entry field over the first frame tile; step 10
          // does not.
          if (sub != 10) {
            Widget field = rightNeighbour(slot, 0);
            item = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 1);
            item.setFocus(true);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
          }
        }
        break;
      }
      case 26: {
        if (sub == 0) {
          setSlotQueued(slot, true);
          // At step 0, the slot's fallback position is set to three steps before its end, and
          // currentFrame records the frame tile's bounds when that tile exists.
          fallbackPositions[slot] = (short) (limits[slot] - 3);
          item = findTile(slot, 65622, 0);
          if (item != null) {
            currentFrame = new Rect(item.bounds);
          }
        }
        break;
      }
      case 27: {
        // From step 15 on, the first tile shows the number for the current profile and
        // numberKind.
        if (sub >= 15) {
          item = leftNeighbour(slot, 0);
          item.setHtmlText(formatDecimal(profileNumbers[currentProfile][numberKind], 0));
        }
        break;
      }
      case 28: {
        rightNeighbour(slot, 0).color = 14825984;
        // Steps 0 and 1 show tile 1 as a black fill, and step 0 also hides tile 93. Later steps
        // colour every counted style 4 tile from index 1 onward.
        if (sub < 2) {
          item = rightNeighbour(slot, 1);
          item.color = 0;
          item.setFillStyle((byte) 4);
          if (sub == 0) {
            findTile(slot, 93, 0).visible = false;
          }
        } else {
          for (order = 1; order < blockFlags[0]; order++) {
            rightNeighbour(slot, order).color = 16566280;
          }
        }
        // Step 65 in menu mode 0 sets menu action 1 and applies value 34.
        if (sub == 65 && menuMode == 0) {
          self.setMenuAction((byte) 1);
          applySlotValue(slot, 34);
        }
        break;
      }
      case 29: {
        // Type 29 uses the same board and cursor handover as type 3, with step 11 in place of step
        // 51. Intermediate steps only reposition the two widgets.
        if (sub != 11 && sub != limits[slot] - 1) {
          if (sub > 11 && sub < limits[slot] - 1) {
            item = rightNeighbour(slot, 0);
            currentBoard.bounds.setLocation(item.bounds.x, item.bounds.y);
            AudioHelper.attach(item, currentBoard, true);
            Widget nt = rightNeighbour(slot, 1);
            slidingPage.bounds.setLocation(nt.bounds.x, nt.bounds.y);
            AudioHelper.attach(nt, slidingPage, true);
          }
          break;
        }
        setSlotQueued(slot, true);
        item = leftNeighbour(slot, 0);
        // When hints are loaded, the board is shown. Otherwise the first tile shows info text
        // entry infoType.
        if (hints != null) {
          if (sub == 11) {
            if (currentBoard == null) {
              currentBoard = createNode(activeSlot, item.bounds, slot);
            }
            if (slidingPage != null) {
              slidingPage.release();
              slidingPage = null;
            }
          } else {
            currentBoard.release();
            currentBoard = null;
            currentBoard = slidingPage;
            slidingPage = null;
          }
          currentBoard.bounds.setLocation(item.bounds.x, item.bounds.y);
          if (hints[activeSlot][1] == null) {
            setScrollArrows(currentBoard, slot);
            CMIDlet.canvas.setSoftKeys(-1, 68);
          } else {
            attachScrollArrows(currentBoard, slot);
            // Unlike type 3, the left label here is 71 whenever a second hint entry exists,
            // whatever the screen.
            CMIDlet.canvas.setSoftKeys(71, 68);
          }
          currentBoard.setClipRect(new Rect(currentBoard.bounds));
          AudioHelper.attach(item, currentBoard, true);
          break;
        }
        setScrollArrows(item, slot);
        byte[] sx = getResourceEntry((byte) 3, infoType);
        if (infoType == 1) {
          // getAppProperty returns null when the property is absent. In that case text entry 83 is
          // used instead of the version when replacing '$'.
          String versionStr = CMIDlet.instance.getAppProperty("MIDlet-Version");
          sx = replaceBytes(sx, "$".getBytes(),
              versionStr != null ? versionStr.getBytes() : getResourceEntry((byte) 3, 83));
        }
        item.setHtmlText(sx);
        break;
      }
      case 30: {
        // At step 11, screen 15 shows a name field prefilled from tempBuffer and keeps it in
        // inputField. Other screens jump to step 14 for a name number, or to step 12 otherwise.
        if (sub == 11) {
          if (self.screenId == 15) {
            setSlotQueued(slot, true);
            leftNeighbour(slot, 0).setImageId(39);
            Widget field = rightNeighbour(slot, 0);
            Widget nt2 = Widget.createTextField(field.bounds, (byte) 0, 60, 21, true, (byte) 1);
            if (tempBuffer != null) {
              nt2.setText(tempBuffer);
            }
            nt2.setFocus(true);
            AudioHelper.attach(field, nt2, true);
            AudioHelper.addActor(nt2);
            inputField = nt2;
            break;
          }
          if (isNameNumber(numberKind)) {
            setSlotPosition(30, 14);
            break;
          }
          setSlotPosition(30, 12);
          break;
        }
        if (sub == 12) {
          leftNeighbour(slot, 0).setImageId(43);
          leftNeighbour(slot, 1).setImageId(42);
          leftNeighbour(slot, 2).setImageId(44);
          // On screen 16, three date fields are chained and prefilled from codeDigits. Focus goes
          // to the last filled field: if only the month is set, the month field gets focus; if the
          // year is set, the year field does.
          if (self.screenId == 16) {
            Widget field = rightNeighbour(slot, 0);
            Widget nt2 = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
            if (codeDigits != null && codeDigits[1] > 0) {
              nt2.setText(formatDecimal(codeDigits[1], 0));
            }
            inputField = nt2;
            AudioHelper.attach(field, nt2, true);

            field = rightNeighbour(slot, 1);
            Widget nt3 = Widget.createTextField(field.bounds, (byte) 0, 2, 2, true, (byte) 0);
            if (codeDigits != null && codeDigits[0] > 0) {
              nt3.setText(formatDecimal(codeDigits[0], 0));
            }
            AudioHelper.attach(field, nt3, true);

            field = rightNeighbour(slot, 2);
            Widget nt4 = Widget.createTextField(field.bounds, (byte) 0, 4, 2, true, (byte) 0);
            if (codeDigits != null && codeDigits[2] > 0) {
              nt4.setText(formatDecimal(codeDigits[2], 0));
            }
            AudioHelper.attach(field, nt4, true);
            nt2.nextField = nt3;
            nt3.nextField = nt4;
            nt3.prevField = nt2;
            nt4.prevField = nt3;
            if (nt4.textLength > 0) {
              nt4.setFocus(true);
            } else if (nt3.textLength > 0) {
              nt3.setFocus(true);
            } else {
              nt2.setFocus(true);
            }
            self.firstSprite = nt3;
            self.firstWidget = nt2;
            self.thirdSprite = nt4;
            break;
          }
        } else if (sub == 13) {
          // flagChoice selects image 46 or 47 and chooses which of the two tiles is active; exactly
          // one of them is active.
          item = leftNeighbour(slot, 0);
          item.setImageId(flagChoice ? 46 : 47);
          AudioHelper.addActor(item);
          leftNeighbour(slot, 1).setImageId(41);
          item = findTile(slot, 65636, 0);
          item.setActive(!flagChoice);
          AudioHelper.addActor(item);
          item = findTile(slot, 131172, 0);
          item.setActive(flagChoice);
          AudioHelper.addActor(item);
        }
        break;
      }
      case 31: {
        // Step 11 jumps to step 14 for a name number and to step 15 otherwise. On screen 19, step 15
        // adds three empty scroll text boxes. Step 14 clips and adds the first tile.
        if (sub == 11) {
          if (isNameNumber(numberKind)) {
            setSlotPosition(31, 14);
          } else {
            setSlotPosition(31, 15);
          }
        } else if (sub == 15) {
          leftNeighbour(slot, 0).setImageId(43);
          leftNeighbour(slot, 1).setImageId(42);
          leftNeighbour(slot, 2).setImageId(44);
          if (self.screenId == 19) {
            setSlotQueued(slot, true);
            Widget field = rightNeighbour(slot, 0);
            item = Widget.createScrollTextById(
                field.bounds.x, field.bounds.y, field.bounds.width,
                field.bounds.height, -1, (byte) 0, (byte) 0);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
            field = rightNeighbour(slot, 1);
            item = Widget.createScrollTextById(
                field.bounds.x, field.bounds.y, field.bounds.width,
                field.bounds.height, -1, (byte) 0, (byte) 0);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
            field = rightNeighbour(slot, 2);
            item = Widget.createScrollTextById(
                field.bounds.x, field.bounds.y, field.bounds.width,
                field.bounds.height, -1, (byte) 0, (byte) 0);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
            self.setMenuAction((byte) 1);
          }
        } else if (sub == 14) {
          item = leftNeighbour(slot, 0);
          AudioHelper.addActor(item);
          item.setClipRect(new Rect(item.bounds));
          setSlotQueued(slot, true);
          self.setMenuAction((byte) 1);
        }
        break;
      }
      default:
        break;
    }
  }

    /*
     * Runs the game loop, keeps up to 15 sequence slots that step through frame data, and builds
     * menus. run() repeats until CMIDlet.appState is 2. Each pass measures elapsed time, advances the
     * timer rows in slots and queues their events. When flags, a screen change or a closed dialog call for
     * work, it moves each slot to its next position, allocates a track for the new frame and rebuilds
     * the slot. Queued event 45 then commits a screen transition. Slot state is held in parallel
     * 15-entry arrays plus bitmasks that use one bit per slot index.
     */

    // main game loop: timers, slot sequences, random numbers and menu setup

	private static byte phase;
	private static int[] values = new int[6];
	private static int[] table;
	private static int[] indices;
	private static byte[] fieldBuilder;
	private static int row;
	private static int col;
	private static int scrollOffset;
	private static int openNameEntry;
	private static int[] branchIds;

	/**
	 * Scans slotTypes in order and returns the index holding type l. It stops at the first free
	 * marker -10 and returns -10 when nothing matches. Example: for types {3, 7, -10, ...},
	 * findSlot(7) is 1 and findSlot(9) is -10.
	 */
	static int findSlot(int l) {
		for (int index = 0; index < 15; index++) {
			if (slotTypes[index] == l) {
				return index;
			}
			if (slotTypes[index] == -10) {
				return -10;
			}
		}
		return -10;
	}

	/**
	 * A negative slot, such as -10 from findSlot, yields 0 instead of indexing the array.
	 */
	private static int slotOffsetX(int slot) {
		if (slot < 0)
			return 0;
	
		return cursorXs[slot];
	}

	private static int slotOffsetY(int slot) {
		if (slot < 0)
			return 0;
	
		return cursorYs[slot];
	}

	/**
	 * Joins two bytes of frameData[type][index] into a 16-bit value, with element 1 as the high
	 * byte and element 0 as the low byte. Example: {0x34, 0x12} gives 0x1234, which is 4660. A
	 * high byte of 0x80 or more makes the result negative, and callers allocate only for values
	 * above 0.
	 */
	private static short readFrameValue(int slot, int index) {
		byte type = slotTypes[slot];

		return (short) ((short) ((frameData[type][index][1] & 0xff) << 8) | (short) ((frameData[type][index][0]) & 0xff));
	}

	/**
	 * Releases and nulls every actor, clears the layers, marks all 15 slots free, frees held
	 * tracks, zeroes the masks and cursors, and then calls manager.update(true). Nothing happens
	 * when no slot is active.
	 */
	public static void reset() {
		if (activeSlots <= 0)
			return;
	
		for (int i = 0; i < activeSlots; i++) {
			for (int j = 0; j < AudioHelper.actorCount[i]; j++) {
				if (AudioHelper.actors[i][j] != null) {
					if (AudioHelper.actors[i][j].enabled) {
						AudioHelper.actors[i][j].release();
					}
					AudioHelper.actors[i][j] = null;
				}
			}
			AudioHelper.actorCount[i] = 0;
		}
	
		for (int i = 0; i < activeSlots; i++) {
			AudioHelper.clearRegistered(i);
		}
	
		for (int i = 0; i < 15; i++) {
			slotTypes[i] = -10;
		}
	
		for (int i = 0; i < activeSlots; i++) {
			// A negative stepTimers entry, normally -10, holds no timer to free.
			if (stepTimers[i] >= 0) {
				freeSlot(stepTimers[i]);
				stepTimers[i] = -10;
			}
		}
	
		activeSlots = 0;
		currentMask = 0;
		awaitMask = 0;
		bitmask = 0;
		doneMask = 0;
		cancelMask = 0;
		activeMask = 0;
	
		for (int i = 0; i < cursorXs.length; i++) {
			cursorXs[i] = 0;
			cursorYs[i] = 0;
		}

		AudioHelper.softKeyBar.setOverlayVisible(true);
	}

	/**
	 * With at most one active slot this performs a full reset. Otherwise it clears only the
	 * highest slot, activeSlots - 1, and then decrements the count.
	 */
	private static void removeSlot(int n) {
		if (1 >= activeSlots) {
			reset();
		} else {
			for (int i = activeSlots - 1; i < activeSlots; i++) {
				slotTypes[i] = -10;
				cursorXs[i] = 0;
				cursorYs[i] = 0;
	
				if (stepTimers[i] >= 0) {
					freeSlot(stepTimers[i]);
				}
	
				// Clearing the slot's bit in every mask keeps stale state away from a later slot
				// that reuses this index.
				cancelMask &= ~(1 << i);
				doneMask &= ~(1 << i);
				bitmask &= ~(1 << i);
				currentMask &= ~(1 << i);
				awaitMask &= ~(1 << i);
				activeMask &= ~(1 << i);
	
				AudioHelper.clearRegistered(i);
	
				AudioHelper.truncateActors(0, i);
			}
	
			activeSlots--;
	
			if (AudioHelper.inputLocked) {
				boolean found = false;
	
				for (int i = 0; i < activeSlots; i++) {
					// This is the same test that run() uses: a slot keeps AudioHelper active only
					// if its await bit is set and its bitmask bit is clear.
					if ((awaitMask & (1 << i)) != 0 && (bitmask & (1 << i)) == 0) {
						found = true;
						break;
					}
				}
	
				if (!found) {
					AudioHelper.setInputLocked(false);
				}
			}
		}
	}

	/**
	 * A type with no slot counts as done.
	 */
	private static boolean isSlotDone(byte l) {
		int index;
		if ((index = findSlot(l)) < 0)
			return true;
	
		if ((doneMask & (1 << index)) != 0)
			return true;
	
		return false;
	}

	private static void setSlotValue(int l, int n) {
		int index;
		if ((index = findSlot(l)) < 0)
			return;
	
		applySlotValue(index, n);
	}

	private static void applySlotValue(int slot, int n) {
		// An out-of-range n, negative or at least limits[slot], changes nothing at all.
		if (n < 0 || n >= limits[slot]) {
			return;
		}

		positions[slot] = (short) n;

		if (stepTimers[slot] != -10) {
			freeSlot(stepTimers[slot]);
		}

		if ((awaitMask & (1 << slot)) != 0) {
			AudioHelper.setInputLocked(true);
		}

		short value;
		if ((value = readFrameValue(slot, positions[slot])) > 0) {
			// The step timer queues event slot + 50, so slot 2 uses 52. It is started at once and
			// the slot's queued flag is cleared.
			stepTimers[slot] = (byte) allocSlot(value, slot + 50, false);

			startTimer(stepTimers[slot]);

			activeMask |= 1 << slot;

			setSlotQueued(slot, false);
		} else {
			stepTimers[slot] = -10;
			activeMask &= ~(1 << slot);
		}

		buildSlot(slot, n);
	}

	/**
	 * Unlike applySlotValue, this skips the range check and leaves tracks untouched, so only the
	 * position and the rebuilt slot change.
	 */
	private static void setSlotPosition(int l, int n) {
		int index;
		if ((index = findSlot(l)) < 0)
			return;
	
		positions[index] = (short) n;
	
		buildSlot(index, n);
	}

	private static void refreshSlot(int l) {
		int index = findSlot(l);
		setSlotPosition(l, positions[index]);
	}

	private static Widget findFirstTile(int l) {
		int n = 196708;
		return findTile(l, n, 0);
	}

	private static Widget findSecondTile(int l) {
		int n = 262244;
		return findTile(l, n, 0);
	}

	/**
	 * Either bound may be null when no tile in the actor slot matches its key.
	 */
	private static void setScrollArrows(Widget tile, int slot) {
		tile.setScrollArrows(findFirstTile(slot), findSecondTile(slot));
	}

	private static void attachScrollArrows(Widget tile, int slot) {
		tile.setScrollArrows(findFirstTile(slot), findSecondTile(slot));
	}

	// returns the (skip + 1)-th listed tile whose image matches the low and frame the high part of key
	private static Widget findTile(int slot, int key, int skip) {
		// skip counts matches down, so 0 returns the first match and 1 the second.
		for (int i = 0; i < blockIndexes[0]; i++) {
			Widget tile;
			if ((tile = AudioHelper.actors[slot][blockIndexes[i + 1]]).imageIndex == (key & 0xFFFF)
					&& tile.frameIndex == frameOf(key) && --skip < 0) {
				return tile;
			}
		}
		return null;
	}

	public static void seedRandom() {
		// Until this runs seedMask is 0, so random keeps the seed at 0 and returns 0.
		seed = System.currentTimeMillis();
		seedMask = (1L << 48) - 1;
	}

	// branch-free absolute value
	public static int abs(int n) {
		// s = n >> 31 & 1 is 1 for negatives, and since + binds before ^ the expression is (n ^
		// -s) + s. Example: -5 gives (-5 ^ -1) + 1 = 4 + 1 = 5, while 5 gives (5 ^ 0) + 0 = 5.
		return (n ^ ~(n >> 31 & 1) + 1) + (n >> 31 & 1);
	}

	// 48-bit linear congruential generator
	public static int random() {
		// Uses the same multiplier and increment as java.util.Random, keeps the seed to 48 bits,
		// and returns bits 47 to 16.
		return (int) ((seed = ((seed * 25214903917L) + 11L) & seedMask) >>> 16);
	}

	public static int randomInt(int n) {
		// Masking the sign bit keeps the remainder in 0..n-1. n must be positive, and n of 0
		// throws ArithmeticException.
		return (random() & 0x7fffffff) % n;
	}

	public static boolean randomBool() {
		if ((random() & 1) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads count bits most significant first, starting at bit offset, with bit j at position 7 -
	 * (j & 7) of data[j >> 3]. Fields wider than 9 bits use their top bit as a sign. Example: the
	 * 10 bits 1000000101 read as 517, the top bit 512 is set, so the result is -5.
	 */
	private static int readBitsBytes(int count, byte data[], int offset) {
		int i = 0;
		for (int j = offset; j < offset + count; j++)
			if ((data[j >> 3] & 1 << 7 - (j & 7)) != 0)
				i |= 1 << count - 1 - (j - offset);

		if (count > 9 && (i & 1 << count - 1) != 0)
			i = -(i & ~(1 << count - 1));
		return i;
	}

	/**
	 * Uses the same layout as readBitsBytes, with each element supplying only its low 8 bits.
	 */
	private static int readBitsShorts(int count, short data[], int offset) {
		int i = 0;
		for (int j = offset; j < offset + count; j++)
			if ((data[j >> 3] & 1 << 7 - (j & 7)) != 0)
				i |= 1 << count - 1 - (j - offset);

		if (count > 9 && (i & 1 << count - 1) != 0)
			i = -(i & ~(1 << count - 1));
		return i;
	}

	/**
	 * reversed false reads little-endian and true reads big-endian. Example: bytes {1, 2, 3, 4}
	 * give 0x04030201 or 0x01020304. The shifted bytes never overlap, so += acts as OR.
	 */
	private static int bytesToInt(byte[] data, int offset, boolean reversed) {
		int temp = 0;
		for (int i = offset; i < offset + 4; i++)
			temp += (data[i] & 0xff) << ((reversed ? offset + 3 - i : i - offset) << 3);
	
		return temp;
	}

	/**
	 * Writes big-endian, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	private static byte[] intToBytes(int n) {
		byte data[] = new byte[4];
		for (int i = 3; i >= 0; i--) {
			data[i] = (byte) (n & 0xff);
			n >>= 8;
		}
		return data;
	}

	private static byte[] shortToBytes(short n) {
		byte data[] = new byte[2];
		data[0] = (byte) (n >> 8);
		data[1] = (byte) n;

		return data;
	}

	/**
	 * Reads data[offset] as the low byte and data[offset + 1] as the high byte.
	 */
	private static short bytesToShort(byte data[], int offset) {
		return (short) ((short) (data[offset] & 0xff) | ((short) data[offset + 1] << 8));
	}

	/**
	 * The first call runs the constructor, which loads and splits the data and sets the first
	 * screen. Later calls return the same object.
	 */
	public static GameUtil getInstance() {
		if (instance == null) {
			instance = new GameUtil();
		}
		return instance;
	}

	private GameUtil() {
		self = this;
		seedRandom();
		positions = new short[15];
		limits = new short[15];
		stepTimers = new byte[15];
		fallbackPositions = new short[15];
		slotTypes = new byte[15];
		cursorXs = new short[15];
		cursorYs = new short[15];
		increments = new byte[15];
		blockCounts = new byte[76];
		blockIndexes = new byte[76];
		blockFlags = new byte[76];
		blockCounts[0] = 0;
		blockIndexes[0] = 0;
		blockFlags[0] = 0;
		directionMask = 0;
		bitmask = 0;
		currentMask = 0;
		awaitMask = 0;
		doneMask = 0;
		cancelMask = 0;
		activeMask = 0;
		for (int i = 0; i < 15; i++) {
			slotTypes[i] = -10;
			stepTimers[i] = -10;
		}
		activeSlots = 0;
		loadExtra();
		// The loaded data starts with a two-byte section count.
		int i = 0;
		short j = bytesToShort(extraData, i);
		i += 2;
		sections = (new byte[j][]);
		// split the loaded data into sections, each sized by its flag byte
		for (int k = 0; k < j; k++) {
			int l = i;
			byte byte1;
			// Each section starts with a flag byte. Bit 0x80 adds 2 bytes, bit 1 adds a length
			// byte plus that many bytes, and bit 2 adds a 2-byte count plus count * 3 bytes.
			// Example: flag 0x03 with length 4 and count 2 gives 1 + 1 + 4 + 2 + 6 = 14 bytes.
			if (((byte1 = extraData[i++]) & 0x80) != 0)
				i += 2;
			if ((byte1 & 1) != 0) {
				byte byte2 = extraData[i++];
				i += byte2;
			}
			if ((byte1 & 2) != 0) {
				short word1 = bytesToShort(extraData, i);
				i += 2;
				i += word1 * 3;
			}
			int i1 = i - l;
			sections[k] = new byte[i1];
			System.arraycopy(extraData, l, sections[k], 0, i1);
		}
		// Once every section is copied the whole buffer is dropped, so only the sections stay in
		// memory.
		extraData = null;
		System.gc();
		canvas = CMIDlet.canvas;
		setScreen((short) 1, (short) 3);
	}

	public final void run() {
		while (CMIDlet.appState != 2) {
			Thread.yield();
			AudioHelper.lastFrameTime = System.currentTimeMillis();
			if (!AudioHelper.paused) {
				// The first tick (savedTime -1) gives an elapsed time of 0. A positive savedTime
				// is added to the previous tick, and the absolute difference keeps elapsed
				// non-negative.
				lastTickTime = startTime;
				startTime = System.currentTimeMillis();
				if (savedTime > 0L)
					lastTickTime += savedTime;
				else
					if (savedTime < 0L)
						lastTickTime = startTime;
				savedTime = 0L;
				elapsed = (int) ((startTime - lastTickTime < 0L) ? (lastTickTime - startTime)
						: (startTime - lastTickTime));
	
				// advance the timers; a timer with a period is rescheduled, others stop
				for (int i = 0; i < slotCount; i++) {
					// A periodic timer advances by at most one period per tick. Example: with
					// period 100 and elapsed 250, it advances 100.
					if (slots[i][4] == 0 || elapsed <= slots[i][4])
						timerStep = elapsed;
					else
						timerStep = slots[i][4];
	
					if (slots[i][0] >= 0 && !timerPaused[i]) {
						slots[i][0] += timerStep;
						if (slots[i][0] >= slots[i][1]) {
							// A periodic timer moves its due time on by one period, while a
							// one-shot sets [0] to -1, which stops it.
							if (slots[i][4] != 0)
								slots[i][1] += slots[i][4];
							else
								slots[i][0] = -1;
	
							addToQueue((byte) slots[i][2]);
						}
					}
				}
	
				// While listenerCounts[83] is nonzero, event 83 is queued again on every tick.
				if (listenerCounts[83] != 0)
					addToQueue(83);
	
				boolean flag = false;
	
				for (int i = 0; i < eventFlags.length; i++) {
					if (eventFlags[i] != 0) {
						flag = true;
						break;
					}
				}
	
				if (flag || updateEveryPass || dialogClosed) {
					// A pending action runs only when screenId is not 4 and no transition (45) is
					// queued. Type 0 saves state, type 1 records screenId in interruptReturnScreen and opens
					// screen 7, and any other type is just cleared.
					if (actionPending && screenId != 4 && !isQueued(45)) {
						actionPending = false;
						switch (actionType) {
							case 0:
								saveAndPause();
								break;
					
							case 1:
								interruptReturnScreen = screenId;
								setScreen((short) 7, (short) 2);
								stopRequested = false;
								break;
						}
					} else  {
						if (queueLength > 0) {
							AudioHelper.tick();
							resetQueue();
						}
	
						if (activeMask != 0) {
							for (int i = 0; i < activeSlots; i++) {
								int s;
								if (i >= 0
										&& (bitmask & (1 << (s = i))) == 0) {
									// The slot steps once the event from getTimerEvent for its
									// step timer is queued.
									if (stepTimers[s] != -10
											&& isQueued(getTimerEvent(stepTimers[s]))) {
										stepTimers[s] = -10;
	
										short next;
										int slot;
	
										if ((directionMask & (1 << s)) == 0) {
											next = (short) (positions[s] + increments[s]);
										} else {
											next = (short) (positions[s] - increments[s]);
										}
	
										// past either end: stop the sequence or jump to its loop position
										if (next >= limits[s] || next < 0) {
											if (fallbackPositions[s] == -10) {
												setSlotQueued(slot = findSlot(slotTypes[s]),
														true);
	
												doneMask |= (1 << slot);
	
												awaitMask &= ~(1 << slot);
	
												short result = awaitMask;
	
												for (int k = 0; k < activeSlots; k++) {
													if ((bitmask & (1 << k)) != 0) {
														result &= ~(1 << k);
													}
												}
	
												if (result == 0) {
													AudioHelper.setInputLocked(false);
												}
	
												addToQueue(64);
	
												next = -10;
											} else {
												next = fallbackPositions[s];
												positions[s] = next;
											}
	
										} else {
											positions[s] = next;
										}
	
										if (next != -10) {
											if ((awaitMask & (1 << i)) != 0) {
												AudioHelper.setInputLocked(true);
											}
	
											short value;
											// The new position gets a track or none, in the same
											// way as in applySlotValue.
											if ((value = readFrameValue(i,
													positions[i])) > 0) {
												stepTimers[i] = (byte) allocSlot(value, i + 50, false);
	
												startTimer(stepTimers[i]);
	
												activeMask |= (1 << i);
											} else {
												stepTimers[i] = -10;
	
												activeMask &= ~(1 << i);
											}
	
											buildSlot(i, positions[i]);
										}
									}
								}
							}
						}
	
						updateScreen();
	
						// Event 50 is posted only when no transition is queued, and dialogClosed is
						// cleared either way.
						if (dialogClosed) {
							if (!isQueued(45)) {
								AudioHelper.softKeyBar.repaint((byte) 50);
							}
							dialogClosed = false;
						}
					}
	
					// Queued event 45 commits a transition. viaScreen 2 leaves the target
					// unchanged, lastScreen keeps paintMode unless it is 4, and a reload uses the
					// previous screen's layer when the screen changed. Event 45 is removed last,
					// so the transition runs once.
					if (isQueued(45)) {
						if (stopRequested) {
							leaveScreen();
						} else if (AudioHelper.repaintNeeded) {
							canvas.repaint();
							canvas.serviceRepaints();
						}
						if (viaScreen != 2) {
							finalScreen = super.targetScreen;
							super.targetScreen = viaScreen;
							updateEveryPass = true;
						}
						if (screenId != 4) {
							lastScreen = screenId;
						}
	
						screenId = super.targetScreen;
	
						Thread.yield();
	
						if (reloadPending) {
							if (viaScreen != 2) {
								loadLayer(finalScreen);
							} else {
								loadLayer(screenId);
							}
	
							enterScreen();
						}

						removeFromQueue(45);

					}
					clearEventFlags();
					if (AudioHelper.repaintNeeded) {
						CMIDlet.canvas.repaint();
						CMIDlet.canvas.serviceRepaints();
					}
				}
	
				// The loop waits here until AudioHelper reports ready.
				while (!AudioHelper.ready) {
					Thread.yield();
				}
	
				// Below 50000 free bytes, the loop requests a collection and pauses for 30 ms.
				if (Runtime.getRuntime().freeMemory() < 50000L) {
					System.gc();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
	
				AudioHelper.delay(20L);
			}
		}
		// This is reached only after CMIDlet.state becomes 2.
		CMIDlet.instance.destroyApp(false);
	}

	/**
	 * Bit 8 of the first kind-2 flag keeps the slots, and bit 4 keeps whatever clearAll would
	 * remove. Each kind-0 entry is then passed to muteSlotByte.
	 */
	private static void loadLayer(int layer) {
		short[] flags;
		if (((flags = readTable(layer, 2))[0] & 8) == 0) {
			freeAllSlots();
		}
		if ((flags[0] & 4) == 0) {
			AudioHelper.reset();
		}

		short entries[] = readTable(layer, 0);

		for (int i = 0; i < entries.length; i++) {
			startSequence((byte) entries[i]);
		}
	}

	/**
	 * Uses the pending target during a transition unless that target is 5. Screens 6, 7 and 5 map
	 * to pauseReturnScreen, interruptReturnScreen and dialogOpener. Screens 1 to 4, 26 and 48 give
	 * -1 and all others give 0. Example: screenId 7 with interruptReturnScreen 3 gives -1.
	 */
	public final int getInterruptMode() {
		int index = screenId;

		if (isQueued(45) && super.targetScreen != 5) {
			index = super.targetScreen;
		}

		if (index == 6) {
			index = pauseReturnScreen;
		} else if (index == 7) {
			index = interruptReturnScreen;
		}

		if (index == 5) {
			index = dialogOpener;
		}

		byte mode;
		switch (index) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 26:
			case 48:
				mode = -1;
				break;

			default:
				mode = 0;
				break;
		}

		return mode;
	}

	private void buildMenu(int menu) {
		switch (menu) {
			case 2:
			case 1:
				byte[][] fieldBuilder = new byte[10][];
				for (int i = 0; i < fieldBuilder.length; i++) {
					// Each of the 10 entries is prefixed with "n. " and shows either the default
					// text or the stored name. Menu 2 sets item text on filled entries, and every
					// other entry links to branch i.
					if (resultScores[currentProfile][i] == null) {
						fieldBuilder[i] = concatBytes((new StringBuffer())
								.append(i + 1).append(". ").toString().getBytes(),
								getResourceEntry((byte) 3, 57));
					} else {
						fieldBuilder[i] = concatBytes((new StringBuffer()).append(i + 1)
									.append(". ").toString().getBytes(), resultNames[currentProfile][i]);
					}
				}

				int field = addList(fieldBuilder);

				for (int i = 0; i < fieldBuilder.length; i++) {
					if (menu != 1 && (resultScores[currentProfile][i]) != null) {
						addLeaf(field, i,
								buildTextBlock((resultScores[currentProfile][i])));
					} else {
						markBranchExit(field, i, i);
					}
				}
			break;
			case 0:
			{
				int i = addIntSequence(new int[] {16, 17, 18, 19});
				int[] branches = new int[4];
				int[] choices = new int[] { 24, 14, 25 };

				for (int j = 0; j < branches.length; j++) {
					// Branches 0 to 2 get the three choices {24, 14, 25}, and branch 3 gets only
					// {14}.
					branches[j] = choices.length > j ? addIntSequence(choices) : addIntSequence(new int[] {14});
					relinkBranch(i, j, branches[j]);
				}

				// Step ids run in contiguous blocks: 84, then 85 to 93, 94, 95 to 103, 104, 105 to
				// 115 and 116 to 146. The branch 2 list has 11 items (1 to 9, 11 and 22), and the
				// branch 3 list has 31 items.
				linkStep(branches[0], 0, 84);
				
				byte[][] obj = new byte[9][];
				for (int j = 0; j < obj.length; j++) {
					obj[j] = formatDecimal(j + 1, 0);
				}
				int l = addList(obj);
				relinkBranch(branches[0], 1, l);
				for (int j = 0; j < obj.length; j++) {
					linkStep(l, j, j + 85);
				}
				markBranchExit(branches[0], 2, 0);

				linkStep(branches[1], 0, 94);
				l = addList(obj);
				relinkBranch(branches[1], 1, l);
				for (int j = 0; j < obj.length; j++) {
					linkStep(l, j, j + 95);
				}
				markBranchExit(branches[1], 2, 1);

				linkStep(branches[2], 0, 104);
				byte[][] obj2 = new byte[11][];
				for (int j = 0; j < obj2.length; j++) {
					if (j < 9)
						obj2[j] = formatDecimal(j + 1, 0);
					else
						if (j == 9)
							obj2[j] = formatDecimal(11, 0);
						else
							obj2[j] = formatDecimal(22, 0);
				}
				l = addList(obj2);
				relinkBranch(branches[2], 1, l);
				for (int j = 0; j < obj2.length; j++) {
					linkStep(l, j, j + 105);
				}
				markBranchExit(branches[2], 2, 2);

				byte[][] obj3 = new byte[31][];
				for (int j = 0; j < obj3.length; j++)
					obj3[j] = formatDecimal(j + 1, 0);
				l = addList(obj3);
				relinkBranch(branches[3], 0, l);
				for (int j = 0; j < obj3.length; j++) {
					linkStep(l, j, j + 116);
				}

			}
			break;
		}
	}

    /*
     * Runs three features on top of BaseScreen's slot and queue helpers: a scrolling item list with a
     * cursor, a tree of text pages, and one timed scoring round. All state is static and shared
     * between calls. In the page tree, addList, addLeaf, relinkBranch and markBranchExit build
     * nodes in hints, stepHistory walks them on queued input, and createNode turns one node into a
     * label or list widget. startGameRound sets up a round, and updateState moves it through menuMode
     * 0 to 3, one step per call. setMenuAction both switches the mode and picks the soft keys.
     * openMenuList must run before scrollToSelection or moveCursorUpDown, because it sets the set, item
     * and offsets they read.
     */

    private static long timestamp;
    private static int[] levelIds;
    private static int counter;
    private static byte[][][] frameBytes;
    private static byte[] tempBytes;
    private static int[] intBuffer;
    private static byte[] byteBuffer;
    private static int[] jumpTable;

    /**
     * Appends a page node with one entry per element of arrayBytes and returns its index. For
     * example, if hints holds 2 nodes, the new one is 2. The parent byte is -1, so stepping back
     * from this node leaves the tree. The selection starts at 0. Every child link starts at 0
     * until addLeaf, relinkBranch or markBranchExit sets it. The array grows by exactly one
     * slot per call, and the old node references are carried over.
     */
    private static int addList(byte[][] arrayBytes)
    {
        byte[][][] hints2;
        if(hints == null)
        {
            hints2 = new byte[1][][];
        } else
        {
            hints2 = new byte[hints.length + 1][][];
            System.arraycopy(hints, 0, hints2, 0, hints.length);
            hints = null;
        }
        int id2 = hints2.length - 1;
        hints2[id2] = new byte[arrayBytes.length + 2][];
        hints2[id2][0] = new byte[2];
        hints2[id2][0][0] = -1;
        hints2[id2][0][1] = 0;
        hints2[id2][1] = new byte[arrayBytes.length];
        // Entries go in from index 2, after the header and link arrays; the byte arrays are
        // shared, not duplicated.
        System.arraycopy(arrayBytes, 0, hints2[id2], 2, arrayBytes.length);
        hints = hints2;
        return id2;
    }

    /**
     * Looks up each text id as a type 3 resource entry and builds one page from them, in the same
     * order. The position of an id in textIds therefore becomes the child index that links refer
     * to.
     */
    private int addIntSequence(int[] textIds)
    {
        byte[][] tmp = new byte[textIds.length][];
        for(int i = 0; i < tmp.length; i++)
        {
            tmp[i] = getResourceEntry((byte)3, textIds[i]);
        }
        return addList(tmp);
    }

    /**
     * Adds a one-text leaf page as child number childIndex of node parent and returns the leaf's
     * index.
     */
    private int linkStep(int parent, int childIndex, int textId)
    {
        return addLeaf(parent, childIndex, getResourceEntry((byte)3, textId));
    }

    /**
     * Adds a leaf node and returns its index. Its header holds only the parent byte, with no
     * selection byte. Its link array is null, so hasChildren is false and createNode draws it as a
     * label. hints must already contain parent, and that node's link array must be longer than
     * childIndex; otherwise the array accesses throw.
     */
    private static int addLeaf(int parent, int childIndex, byte[] text)
    {
        byte[][][] hints2 = new byte[hints.length + 1][][];
        System.arraycopy(hints, 0, hints2, 0, hints.length);
        hints = null;
        int id2 = hints2.length - 1;
        hints2[id2] = new byte[3][];
        hints2[id2][0] = new byte[1];
        hints2[id2][0][0] = (byte)parent;
        hints2[id2][1] = null;
        hints2[id2][2] = text;
        hints2[parent][1][childIndex] = (byte)id2;
        hints = hints2;
        return id2;
    }

    /**
     * Links an existing node as child childIndex of parent and makes parent its parent. A node linked
     * twice therefore returns, on back, to whichever parent linked it last.
     */
    private static void relinkBranch(int parent, int childIndex, int id)
    {
        hints[id][0][0] = (byte)parent;
        hints[parent][1][childIndex] = (byte)id;
    }

    // exits are stored as negative links: -exitId - 1
    private static void markBranchExit(int parent, int childIndex, int exitId)
    {
        // For example, exitId 0 is stored as -1 and exitId 3 as -4; stepHistory reverses this with
        // -link - 1.
        hints[parent][1][childIndex] = (byte)(-exitId - 1);
    }

    /**
     * Opens list set `set` at the item last stored for it in cursorHistory, and places the cursor
     * there.
     */
    private void openMenuList(int set)
    {
        listSet = (byte)set;
        currentItem = cursorHistory[set];
        // Reset before scrollToSelection, because it adds each scroll to originY.
        originY = 0;
        startSequence((byte)5);
        int slot1 = startSequence((byte)11);
        int slot2 = startSequence((byte)12);
        Widget widget1 = AudioHelper.getElement(slot1, 5);
        Widget widget2 = AudioHelper.getElement(slot2, 5);
        // Centers widget2 on widget1, then subtracts widget2's own position. For example, widget1
        // at x 20 and width 100, with widget2 at x 5 and width 120, gives 20 - (20 >> 1) - 5 = 5.
        // Shift binds looser than minus, so the width difference is halved as a whole.
        originX = widget1.bounds.x - (widget2.bounds.width - widget1.bounds.width >> 1) - widget2.bounds.x;
        cursorY = widget1.bounds.y - (widget2.bounds.height - widget1.bounds.height >> 1) - widget2.bounds.y;
        scrollToSelection();
        Config.play(1, -1);
    }

    // scrolls the list so the selected item is visible and moves the cursor onto it
    private static void scrollToSelection()
    {
        int slot;
        // Widget for the current row in the list slot.
        Widget widget = AudioHelper.getItem(slot = findSlot(11), 49, currentItem);
        int dy = 0;
        if(widget.bounds.y < widget.clipRect.y)
        {
            dy = widget.clipRect.y - widget.bounds.y;
        } else
        if(widget.bounds.y + originOffset > widget.clipRect.bottom())
        {
            dy = widget.clipRect.bottom() - widget.bounds.y - originOffset;
        }
        if(dy != 0)
        {
            // Shifts every list widget from the slot's first index up to the first null or the end
            // of the array.
            for(int i = AudioHelper.getElement(slot, 5).actorIndex; i < AudioHelper.actors[slot].length && AudioHelper.actors[slot][i] != null; i++)
            {
                AudioHelper.actors[slot][i].moveBy(0, dy);
            }
            originY += dy;
        }
        int x = originX;
        // Cursor y is the centering offset, plus the scroll so far, plus one step per row. For
        // example, 4 + (-10) + 3 * 20 = 54.
        int y = cursorY + originY + currentItem * originOffset;
        int cursorSlot;
        // With no cursor slot open, only the recorded position of defaultSlot is updated and no
        // widget moves. Otherwise each widget moves by the change since the last recorded
        // position, so slotX and slotY must always match where the widgets actually are.
        if((cursorSlot = findSlot(12)) < 0)
        {
            cursorSlot = activeSlots;
        } else
        {
            for(int i = 0; i < AudioHelper.actorCount[cursorSlot]; i++)
            {
                AudioHelper.actors[cursorSlot][i].moveBy(x - cursorXs[cursorSlot], y - cursorYs[cursorSlot]);
            }
        }
        cursorXs[cursorSlot] = (short)x;
        cursorYs[cursorSlot] = (short)y;
        setSlotValue(12, 0);
    }

    /**
     * Queue 12 moves the selection up and queue 13 moves it down; if both are queued, 12 wins.
     * Both directions wrap: in a 4-row set, going up from row 0 lands on row 3. The list scrolls
     * only when one of them fired.
     */
    private static void moveCursorUpDown()
    {
        if(isQueued(12) || isQueued(13))
        {
            if(isQueued(12))
            {
                currentItem--;
                if(currentItem < 0)
                {
                    currentItem = (byte)(codes[listSet].length - 1);
                }
            } else
            {
                currentItem++;
                if(currentItem >= codes[listSet].length)
                {
                    currentItem = 0;
                }
            }
            scrollToSelection();
        }
    }

    /**
     * For each of the first three entries of set 2, a filled slot marks the row -1 and takes its
     * label from profileNames. An empty slot marks the row 34. customLabels is allocated on first
     * need.
     */
    private static void updateProfileRows()
    {
        for(int i = 0; i < 3; i++)
        {
            if(hasProfile(i))
            {
                if(customLabels == null)
                {
                    customLabels = new byte[3][];
                } else
                if(customLabels[i] != null)
                {
                    customLabels[i] = null;
                }
                codes[2][i] = -1;
                customLabels[i] = profileNames[i];
            } else
            {
                codes[2][i] = 34;
            }
        }

    }

    /**
     * Stores num in infoType, then starts loop 29.
     */
    private static void openInfoPage(int num)
    {
        infoType = num;
        startLockingSequence((byte)29);
    }

    /**
     * Plays slot 29 backwards from step 10, closing the panel, then drops the whole page tree.
     */
    private void closePagePanel()
    {
        int slot = findSlot(29);
        setSlotForward(slot, false);
        applySlotValue(slot, 10);
        clearHistory();
    }

    /**
     * Discards every node and both page widgets, so the next tree is built from index 0 again.
     */
    private static void clearHistory()
    {
        hints = null;
        activeSlot = 0;
        if(currentBoard != null)
        {
            currentBoard.release();
            currentBoard = null;
        }
        if(slidingPage != null)
        {
            slidingPage.release();
            slidingPage = null;
        }
    }

    /**
     * Resets to node 0 and calls buildMenu, then records the two slot values stepHistory needs and
     * the slot it animates. The caller must build the tree so that node 0 exists before
     * stepHistory runs.
     */
    private void openPageTree(int hintId, byte loopId, short slideStartStep, short slideEndStep)
    {
        activeSlot = 0;
        buildMenu(hintId);
        slideInStep = slideStartStep;
        slideBackStep = slideEndStep;
        animFrames = startLockingSequence(loopId);
    }

    /**
     * Handles one navigation step. Queue 65 goes into the selected child, and queue 66 goes back
     * to the parent. It returns false when the step cannot be taken or leaves the tree, and true
     * otherwise. That includes the case where neither queue is set, and a back step from the root
     * that restarts the level.
     */
    private boolean stepHistory()
    {
        if(isQueued(65))
        {
            if(hints[activeSlot][1] == null)
            {
                return false;
            }
            Widget frame = currentBoard;
            // Remembers the selection on the node being left, so that a later back step shows the
            // same row.
            hints[activeSlot][0][1] = (byte)frame.getSelectedLine();
            int frameId = hints[activeSlot][1][frame.getSelectedLine()];
            // A negative link is an exit: it stores the decoded exit number and queues 82 instead
            // of opening a page.
            if(frameId < 0)
            {
                branchTarget = -frameId - 1;
                addToQueue(82);
                return false;
            }
            activeSlot = frameId;
            // Only list nodes have a selection byte; a leaf's header is one byte long, so writing
            // there would throw.
            if(hints[frameId][1] != null)
            {
                hints[frameId][0][1] = 0;
            }
            // The new page is created one width to the right of the current one and clipped to its
            // viewport, ready to slide in.
            Rect rect = new Rect(currentBoard.bounds);
            rect.x += rect.width;
            slidingPage = createNode(frameId, rect, animFrames);
            slidingPage.setClipRect(currentBoard.clipRect);
            positions[animFrames] = slideInStep;
            setSlotForward(animFrames, true);
            setSlotQueued(animFrames, false);
        } else
        if(isQueued(66))
        {
            // A negative parent marks a root created by addList. Screen 45 refuses the back step;
            // every other screen restarts the level.
            if(hints[activeSlot][0][0] < 0)
            {
                if(screenId != 45)
                {
                    closePagePanel();
                    return true;
                } else
                {
                    return false;
                }
            }
            activeSlot = hints[activeSlot][0][0];
            // The page being left becomes slidingPage, and the parent is created one width to its
            // left.
            slidingPage = currentBoard;
            Rect rect = new Rect(slidingPage.bounds);
            rect.x -= rect.width;
            currentBoard = createNode(activeSlot, rect, animFrames);
            currentBoard.setClipRect(slidingPage.clipRect);
            positions[animFrames] = slideBackStep;
            setSlotForward(animFrames, false);
            setSlotQueued(animFrames, false);
        }
        return true;
    }

    private static boolean hasChildren()
    {
        if(hints[activeSlot][1] != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True only if the current node is a list and the link at index leads to a node rather than an
     * exit.
     */
    private static boolean hasChildOption(int index)
    {
        if(!hasChildren())
        {
            return false;
        }
        if(hints[activeSlot][1][index] >= 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Builds a widget for node frameId in rect. A leaf becomes a label of its single entry. A list
     * gets one row per child link, copied from index 2, with the stored selection restored. If
     * rowId is not negative, both arrow widgets are looked up in that slot and attached only if
     * both exist. The widget is created disabled.
     */
    private static Widget createNode(int frameId, Rect rect, int rowId)
    {
        if(hints[frameId][1] == null)
        {
            Widget widget = Widget.createScrollText(rect.x, rect.y, rect.width, rect.height, hints[frameId][2], (byte)0, (byte)1);
            if(rowId >= 0)
            {
                Widget upArrow = AudioHelper.findById(rowId, 196708);
                Widget downArrow = AudioHelper.findById(rowId, 262244);
                if(upArrow != null && downArrow != null)
                {
                    widget.setScrollArrows(upArrow, downArrow);
                }
            }
            widget.enabled = false;
            return widget;
        }
        byte rows[][] = new byte[hints[frameId][1].length][];
        System.arraycopy(hints[frameId], 2, rows, 0, rows.length);
        Widget widget = Widget.createTextList(rect, rows, (byte)0);
        widget.setSelectedLine(hints[frameId][0][1]);
        widget.enabled = false;
        if(rowId >= 0)
        {
            Widget upArrow = AudioHelper.findById(rowId, 196708);
            Widget downArrow = AudioHelper.findById(rowId, 262244);
            if(upArrow != null && downArrow != null)
            {
                widget.setScrollArrows(upArrow, downArrow);
            }
        }
        return widget;
    }

    /**
     * Starts a round of type gameId, which selects the layout started and the target score.
     * Cases 4, 5 and 8 replace the default limit of 999. For any other id nothing is started and
     * targetScore keeps its previous value. The starting phase is 1 when prevScreenId equals
     * screenId, and 0 otherwise.
     */
    private void startGameRound(int gameId)
    {
        Config.stop();
        Config.currentTrack = -1;
        gameType = gameId;
        amount = 0;
        progress = 0;
        gameType = gameId;
        reachedGoal = false;
        timeLimit = 999;
        switch(gameId)
        {
        default:
            break;

        case 0: // '\0'
            startSequence((byte)14);
            startSequenceAt((byte)8, 1);
            targetScore = 300;
            break;

        case 1: // '\001'
            startSequence((byte)18);
            startSequenceAt((byte)8, 1);
            targetScore = 300;
            break;

        case 2: // '\002'
            startSequence((byte)16);
            startSequenceAt((byte)8, 1);
            targetScore = 210;
            break;

        case 3: // '\003'
            startSequence((byte)20);
            targetScore = 0;
            break;

        case 4: // '\004'
            startSequence((byte)19);
            startSequenceAt((byte)8, 0);
            targetScore = 300;
            timeLimit = 90;
            break;

        case 5: // '\005'
            startSequence((byte)17);
            startSequenceAt((byte)8, 0);
            targetScore = 250;
            timeLimit = 90;
            break;

        case 6: // '\006'
            startSequence((byte)13);
            startSequenceAt((byte)8, 1);
            targetScore = 250;
            break;

        case 7: // '\007'
            startSequence((byte)15);
            targetScore = 0;
            break;

        case 8: // '\b'
            startSequence((byte)21);
            startSequenceAt((byte)8, 0);
            targetScore = 150;
            timeLimit = 150;
            break;
        }
        if(lastScreen == screenId)
        {
            setMenuAction((byte)1);
        } else
        {
            setMenuAction((byte)0);
        }
        AudioHelper.invalidate();
        updateEveryPass = true;
    }

    /**
     * Advances the round by one step of its phase. Phase 0 opens a dialog chosen by gameType, or
     * skips straight to phase 1. Phase 1 either starts the map or allocates slot 166. Phase 2 runs
     * play. Phase 3 judges the result.
     */
    private void updateState()
    {
        int clampedAmount;
        switch(menuMode)
        {
        case 0: // '\0'
            if(dialogClosed)
            {
                setMenuAction((byte)1);
            } else
            {
                int v1;
                switch(gameType)
                {
                case 0: // '\0'
                    v1 = 185;
                    break;
                case 1: // '\001'
                    v1 = 186;
                    break;
                case 2: // '\002'
                    v1 = 187;
                    break;
                case 3: // '\003'
                    v1 = 188;
                    break;
                case 4: // '\004'
                    v1 = 189;
                    break;
                case 5: // '\005'
                    v1 = 195;
                    break;
                case 6: // '\006'
                    v1 = 190;
                    break;
                case 7: // '\007'
                    v1 = 192;
                    break;
                case 8: // '\b'
                    v1 = 191;
                    break;
                default:
                    v1 = -1;
                    break;
                }
                // -1 covers every gameType outside 0 to 8; those skip the event and go to phase
                // 1.
                if(v1 != -1)
                {
                    openDialog(v1);
                    setDialogSoftKeys(75, -1);
                } else
                {
                    setMenuAction((byte)1);
                    openDialog(166, screenId, true);
                }
            }
            return;

        case 1: // '\001'
            if(dialogClosed)
            {
                setMenuAction((byte)2);
                canvas.setSoftKeys(-1, 79);
                // The slot id is kept in tickTimer and started at once, before the map starts.
                tickTimer = allocSlot(1000, 75, true);
                startTimer(tickTimer);
                currentMap.start();
            } else
            {
                openDialog(166, screenId, true);
            }
            return;

        case 2: // '\002'
            if(!dialogClosed)
            {
                if(isQueued(75))
                {
                    // One tick is counted per call on which queue 75 is set; the map is updated on
                    // every call either way.
                    progress++;
                }
                currentMap.update();
                if(isQueued(75) || isQueued(76) || isQueued(84))
                {
                    if(scoreBar != null)
                    {
                        if(isQueued(75))
                        {
                            int mainX;
                            if(timeText != null)
                            {
                                timeText.setHtmlText(formatDecimal(progress, 0));
                            } else
                            if(timeBar != null)
                            {
                                // The limit bar moves left in proportion to the elapsed time. For
                                // example, with viewport x 0, width 120, 30 ticks and a limit of
                                // 90: 120 - 40 = 80.
                                mainX = timeBar.clipRect.right() - (timeBar.clipRect.width * progress) / timeLimit;
                                timeBar.moveTo(mainX, timeBar.bounds.y);
                            }
                            if(progress >= timeLimit)
                            {
                                // Queue 77 is raised here and checked further down in the same
                                // call, so the round moves to phase 3 on the tick that reaches the
                                // limit.
                                addToQueue(77);
                            }
                        }
                        if(isQueued(76))
                        {
                            // reachedGoal makes the effect, the cursor hiding and the slot 300
                            // allocation happen only once per round. It also restarts the blink
                            // counter.
                            if(amount >= targetScore && !reachedGoal)
                            {
                                activeWidget.speed = 50;
                                activeWidget.setupParticles(200);
                                activeWidget.setCyanPalette(0xffff);
                                activeWidget.spread = 30;
                                activeWidget.gravity = 1000;
                                activeWidget.startAnimation();
                                blinkCount = 0;
                                cursorWidget.setVisible(false);
                                blinkTimer = allocSlot(300, 84, true);
                                startTimer(blinkTimer);
                                reachedGoal = true;
                            }
                            // The score bar is capped at full. For example, with width 100, a
                            // target of 300 and an amount of 150, width is 50 and the bar sits 50
                            // pixels left of its viewport.
                            clampedAmount = amount;
                            if(amount > targetScore)
                            {
                                clampedAmount = targetScore;
                            }
                            int left;
                            int width;
                            left = scoreBar.clipRect.x;
                            width = (scoreBar.clipRect.width * clampedAmount) / targetScore;
                            scoreBar.moveTo(left - scoreBar.clipRect.width + width, scoreBar.bounds.y);
                            if(gameType == 2)
                            {
                                gameLabel.setHtmlText(formatDecimal(amount, 0));
                            }
                        }
                        if(isQueued(84))
                        {
                            // blink the cursor a few times, then stop its timer
                            if(cursorWidget.visible)
                            {
                                cursorWidget.setVisible(false);
                            } else
                            {
                                cursorWidget.setVisible(true);
                                // blinkCount counts only the moments the cursor reappears; after the
                                // fifth one the blink slot is freed, leaving the cursor visible.
                                blinkCount++;
                                if(blinkCount == 5)
                                {
                                    freeSlot(blinkTimer);
                                    blinkTimer = -1;
                                }
                            }
                        }
                    }
                }
                if(isQueued(77))
                {
                    setMenuAction((byte)3);
                } else
                if(isQueued(66))
                {
                    openDialog(183);
                    setDialogSoftKeys(69, 70);
                }
            } else
            if(keyCode == 65)
            {
                updateEveryPass = false;
                releaseGameWidgets();
                setScreen((short)23, (short)4);
            }
            return;
        case 3: // '\003'
            if(!dialogClosed)
            {
                // Judging waits until the goal effect, if any, has finished.
                if(activeWidget != null && !activeWidget.stopped)
                {
                    return;
                }
                boolean succeeded = false;
                if(amount >= targetScore)
                {
                    succeeded = true;
                }
                releaseGameWidgets();
                if(succeeded)
                {
                    // Success and failure each send an event offset by nextRandomBelow(6) from
                    // their own base, 167 or 177. Both then call setDialogSoftKeys(77, 78).
                    openDialog(167 + randomInt(6));
                    setDialogSoftKeys(77, 78);
                } else
                {
                    openDialog(177 + randomInt(6));
                    setDialogSoftKeys(77, 78);
                }
            } else
            {
                updateEveryPass = false;
                if(keyCode == 65)
                {
                    setScreen(screenId, (short)2);
                } else
                {
                    setScreen((short)23, (short)4);
                }
            }
            return;
        default:
            return;
        }
    }

    /**
     * Plays slot 23, if it is open, backwards from one step before its position, closing the dialog.
     */
    private static void closeDialog()
    {
        int id2 = 0;
        id2 = findSlot(23);
        if(id2 >= 0)
        {
            setSlotForward(id2, false);
            applySlotValue(id2, positions[id2] - 1);
        }
    }

    /**
     * Sets the phase and the soft keys that go with it. On screen 6 the type goes into hintTimer
     * instead, and menuMode is left as it was. Screens not listed change menuMode only. Types a
     * screen does not list leave the keys unchanged.
     */
    private void setMenuAction(byte type)
    {
        if(screenId == 6)
        {
            hintTimer = type;
            switch(type)
            {
            case 0:
                canvas.setSoftKeys(71, -1);
                break;

            case 1:
                canvas.setSoftKeys(81, 68);
                break;

            case 2:
                canvas.setSoftKeys(-1, 68);
                break;

            case 3:
                canvas.setSoftKeys(-1, 68);
                break;

            case 4:
                canvas.setSoftKeys(69, 70);
                break;
            }
        } else
        {
            menuMode = type;
            switch(screenId)
            {
            default:
                break;

            case 14: // '\016'
            {
                switch(type)
                {
                case 0:
                    canvas.setSoftKeys(71, 68);
                    break;

                case 1:
                    canvas.setSoftKeys(-1, 72);
                    break;

                case 2:
                    canvas.setSoftKeys(71, 72);
                    break;

                case 3:
                    canvas.setSoftKeys(73, 72);
                    break;

                case 4:
                    canvas.setSoftKeys(-1, 72);
                    break;
                }
                break;
            }

            case 15: // '\017'
            case 16: // '\020'
            {
                if(type == 0)
                {
                    canvas.setSoftKeys(-1, 68);
                }
                if(type == 1)
                {
                    canvas.setSoftKeys(67, 68);
                }
                break;
            }

            case 21: // '\025'
            {
                if(type == 0)
                {
                    canvas.setSoftKeys(76, -1);
                }
                if(type == 1)
                {
                    canvas.setSoftKeys(67, -1);
                }
                break;
            }

            case 33: // '!'
            case 35: // '#'
            case 37: // '%'
            {
                // menuMode was just set to type, so these tests act the same as testing type.
                if(menuMode == 0)
                {
                    canvas.setSoftKeys(-1, 68);
                }
                if(menuMode == 1)
                {
                    canvas.setSoftKeys(67, 68);
                }
                break;
            }

            case 40: // '('
            {
                switch(type)
                {
                case 1: // '\001'
                case 2: // '\002'
                    Widget widget = AudioHelper.getWidget(3, 0);
                    if(widget.focused)
                    {
                        // number the selected line and open an editor behind the number
                        int index = widget.getSelectedLine();
                        // Replaces the focused row's text with its 1-based number, for example "3.
                        // " for index 2. An editor is then placed right after that number.
                        byte ins[] = (new StringBuffer()).append(index + 1).append(". ").toString().getBytes();
                        widget.setLine(index, ins);
                        widget.setActive(false);
                        Rect editRect = widget.getLineBounds(index);
                        editRect.x += textWidth(ins, widget.font);
                        // Twice the prefix width is taken off, so the editor also leaves a
                        // prefix-wide margin on the right.
                        editRect.width = widget.bounds.width - 2 * textWidth(ins, widget.font);
                        Widget edit = Widget.createTextField(editRect, widget.font, 6, 7, true, (byte)0);
                        edit.cursor = 0;
                        edit.setActive(true);
                        AudioHelper.addWidget(findSlot(3), edit, true);
                        AudioHelper.setFocus(edit);
                    }
                    if(type == 2)
                    {
                        AudioHelper.invalidate();
                    } else
                    {
                        canvas.setSoftKeys(75, -1);
                    }
                    break;
                }
                break;
            }

            case 43: // '+'
            {
                switch(menuMode)
                {
                case 0: // '\0'
                case 1: // '\001'
                    canvas.setSoftKeys(75, 68);
                    break;

                case 2: // '\002'
                    canvas.setSoftKeys(-1, 68);
                    break;
                }
                break;
            }

            case 45: // '-'
            {
                if(menuMode == 0)
                {
                    canvas.setSoftKeys(-1, 68);
                }
                if(menuMode == 1)
                {
                    canvas.setSoftKeys(71, 68);
                }
                break;
            }

            case 46: // '.'
            {
                if(type == 0)
                {
                    canvas.setSoftKeys(-1, 68);
                }
                if(type == 1)
                {
                    canvas.setSoftKeys(81, 68);
                }
                break;
            }
            }
        }
    }

    /**
     * Sets imagesLoading, and opens resource 2 only if updateFlags finds images finalScreen lacks.
     */
    public final void enterLoader()
    {
        imagesLoading = true;
        boolean updated = updateFlags(finalScreen);
        countFlags();
        AudioHelper.fullRepaint = true;
        if(updated)
        {
            openResource(2);
        }
    }

    /**
     * When processNext returns false, finishes and clears imagesLoading. If lastIndex is positive, it
     * also collects garbage and pauses for 30 ms before closing resource 2. If the pause is
     * interrupted, the trace is printed and closing goes ahead.
     */
    public final void updateLoader()
    {
        if(!processNext())
        {
            finish();
            imagesLoading = false;
            if(lastIndex > 0)
            {
                System.gc();
                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                closeResource(2);
            }
        }
    }

    public final void enterInterruptNotice()
    {
        pushState(true, true);
        Config.stop();
        if(interruptReturnScreen == 48)
        {
            AudioHelper.softKeyBar.setActive(true);
        }
        // Starts layout 23 at the index of its last frame entry.
        startSequenceAt((byte)23, frameData[23].length - 1);
        canvas.setSoftKeys(26, -1);
    }

    public final void updateInterruptNotice()
    {
        if(!isQueued(65))
        {
            return;
        }
        // Text input is switched on only for returnScreen 48, so it is switched off only for that
        // screen as well.
        if(interruptReturnScreen == 48)
        {
            AudioHelper.softKeyBar.setActive(false);
        }
        removeSlot(1);
        switchScreen(interruptReturnScreen);
    }

    /**
     * After popState, a slot that was selected with nothing hovered gets its selection restored,
     * except when returnScreen is 4.
     */
    public final void leaveInterruptNotice()
    {
        popState();
        if(interruptReturnScreen != 4 && Config.currentTrack != -1 && Config.currentLoops == -1)
        {
            Config.play(Config.currentTrack, Config.currentLoops);
        }
    }

    public final void enterPauseMenu()
    {
        pushState(true, true);
        Config.stop();
        startSequenceAt((byte)24, 0);
        setMenuAction((byte)0);
        Widget widget = AudioHelper.getWidget(24, 1);
        int imgId;
        // The image ids match those updateState sends for each gameType. A state that is not
        // listed gets image 0.
        switch(resolveState(pauseReturnScreen))
        {
        case 22: // '\026'
            imgId = 187;
            break;

        case 24: // '\030'
            imgId = 185;
            break;

        case 25: // '\031'
            imgId = 186;
            break;

        case 26: // '\032'
            imgId = 188;
            break;

        case 27: // '\033'
            imgId = 189;
            break;

        case 28: // '\034'
            imgId = 195;
            break;

        case 29: // '\035'
            imgId = 190;
            break;

        case 30: // '\036'
            imgId = 192;
            break;

        case 31: // '\037'
            imgId = 191;
            break;

        default:
            imgId = 0;
            break;
        }
        widget.setImageId(imgId);
        AudioHelper.getWidget(24, 2).setImageId(184);
        AudioHelper.getWidget(24, 1).setVisible(false);
        AudioHelper.getWidget(24, 2).setVisible(false);
        AudioHelper.getWidget(24, 0).setFocus(true);
    }

    /*
     * Drives the menu screens and the start-up load. Each screen has entry, input and exit handlers
     * that read queued events through isQueued, then switch screens, set a menu action code, or raise
     * a dialog with openDialog and read its outcome later from menuId and keyCode. enterStartupLoad reads the
     * resource sets, sizes the per-entry tables, restores three save slots from a record store and
     * starts the loading bar. updateStartupLoad then advances the load on each call until processNext
     * runs out. The save-slot arrays are static and shared by the editor and selection handlers, which
     * call saveRecord after changing them.
     */






	private static int				cursorX;

	public final void updatePauseMenu()
	{
		// hintTimer selects the sub-state: 0 is the command list of widget 24/0, 1 and 2 are the
		// level picker, and 3 and 4 are the panels opened from commands 2 and 3. Event 66 closes
		// the open sub-state and returns focus to the list.
		if (isQueued(66))
		{
			switch (hintTimer)
			{
				case 1:
				case 2:
					removeSlot(1);
					setMenuAction((byte) 0);
					break;
				case 3:
					AudioHelper.getWidget(24, 1).setActive(false);
					setMenuAction((byte) 0);
					break;
				case 4:
					setMenuAction((byte) 0);
					AudioHelper.getWidget(24, 2).setActive(false);
					break;
			}

			AudioHelper.getWidget(24, 0).setFocus(true);
			AudioHelper.getWidget(24, 0).setActive(true);
		}
		else if (isQueued(65))
		{
			switch (hintTimer)
			{
				case 1:
					// Confirming in picker state 1 commits the picked level to both
					// Config.soundLevel and storeSoundLevel before closing the picker.
					storeSoundLevel(Config.soundLevel = hintIndex);
					removeSlot(1);
					setMenuAction((byte) 0);
					AudioHelper.getWidget(24, 0).setFocus(true);
					break;
				case 0:
				{
					int cmd = AudioHelper.getWidget(24, 0).getSelectedLine();
					switch (cmd)
					{
						case 0:
							switchScreen(pauseReturnScreen);
							break;
						case 1:
							hintIndex = Config.soundLevel;
							// Command 1 opens the picker at the current level, so for level 3 the
							// loop starts at position 7.
							startLockingSequenceAt((byte) 22, 4 + hintIndex);
							setSlotQueued(findSlot(22), true);
							setMenuAction((byte) 2);
							break;
						case 2:
						{
							AudioHelper.getWidget(24, 0).setActive(false);
							Widget w = AudioHelper.getWidget(24, 1);
							w.setActive(true);
							w.scrollTo(0);
							setMenuAction((byte) 3);
							break;
						}
						case 3:
						{
							setMenuAction((byte) 4);
							AudioHelper.getWidget(24, 0).setActive(false);
							Widget w = AudioHelper.getWidget(24, 2);
							w.setActive(true);
							w.scrollTo(0);
							break;
						}
					}
					AudioHelper.getWidget(24, 0).setFocus(false);
					break;
				}
				case 4:
				{
					// Quitting from panel 4: scene ids 22 and 24 to 31 go to screen 23 after
					// releaseGameWidgets, and all others go to screen 10. Setting busy makes leavePauseMenu
					// and leaveDialog pop every pushed state rather than one.
					int sceneId = resolveState(pauseReturnScreen);
					int targetScene = 10;
					if (sceneId == 29 || sceneId == 24 || sceneId == 30 || sceneId == 28
							|| sceneId == 25 || sceneId == 27 || sceneId == 22 || sceneId == 26 || sceneId == 31)
					{
						targetScene = 23;
						releaseGameWidgets();
					}
					if (sceneId == 41 || sceneId == 40 || sceneId == 45 || sceneId == 43)
						clearHistory();
					if (pendingSound >= 0)
					{
						freeSlot(pendingSound);
						pendingSound = -1;
					}
					if (pendingEffect >= 0)
					{
						freeSlot(pendingEffect);
						pendingEffect = -1;
					}
					busy = true;
					Config.currentTrack = -1;
					setScreen((short) targetScene, (short) 4);
					break;
				}
			}
		}
		else if (isQueued(14))
		{
			if (hintTimer == 2 || hintTimer == 1)
			{
				if (hintIndex > 0)
				{
					hintIndex--;
					setSlotPosition(22, 4 + hintIndex);
				}
			}
		}
		else if (isQueued(15))
		{
			if (hintTimer == 2 || hintTimer == 1)
			{
				if (hintIndex < 5)
				{
					hintIndex++;
					setSlotPosition(22, 4 + hintIndex);
				}
			}
		}

		// Keeps the picker's action code in step with the selection: it becomes 1 once hintIndex
		// moves away from the committed level, and 2 when it is back on it.
		if (hintTimer == 2 && hintIndex != Config.soundLevel)
			setMenuAction((byte) 1);
		if (hintTimer == 1 && hintIndex == Config.soundLevel)
			setMenuAction((byte) 2);
	}

	public final void leavePauseMenu()
	{
		removeSlot(1);
		// Pops this screen's own state, then, if a quit set busy, unwinds the whole stack until
		// stackTop reaches 0.
		popState();
		while (busy && stackTop > 0)
		{
			popState();
			frameIndex = -1;
		}
		busy = false;
		if (pauseReturnScreen != 4 && Config.currentTrack != -1 && Config.currentLoops == -1)
			Config.play(Config.currentTrack, Config.currentLoops);
		AudioHelper.clearKeys();
	}

	public final void enterDialog()
	{
		frameIndex++;
		keyCode = -1;
		// Goes with leaveDialog, which steps frameIndex back and pops again. savedIndex 2 pushes
		// with both flags set, any other value with neither.
		loadDialogFrame();
		if (savedIndex == 2)
			pushState(true, true);
		else
			pushState(false, false);
		canvas.setSoftKeys(dialogLeftKey, dialogRightKey);

		switch (savedMode)
		{
			case 0:
				switch (menuId)
				{
					case 33:
					case 37:
						// Menus 33 and 37 start the sprite loop at its last frame, and every other
						// menu starts it at the default position.
						startSequenceAt((byte) 23, frameData[23].length - 1);
						break;
					default:
						startLockingSequence((byte) 23);
						break;
				}
				break;
		}

		// When savedFlag is set, a timer slot that raises event 68 is allocated; updateDialog
		// treats that event like a key press and frees the slot.
		if (savedFlag)
			startTimer(pendingId = allocSlot(3000, 68, false));
	}

	public final void updateDialog()
	{
		boolean shouldReturn = false;

		// Event 42 counts only while the timer from enterDialog is still pending (pendingId >= 0).
		// In mode 0 the timeout only resets the selection, and in other modes it leaves the
		// screen.
		if (isQueued(68) || (pendingId >= 0 && isQueued(42)))
		{
			if (pendingId != -1)
			{
				freeSlot(pendingId);
				pendingId = -1;
			}
			switch (savedMode)
			{
				case 0:
					closeDialog();
					break;
				default:
					shouldReturn = true;
					break;
			}
		}

		switch (savedMode)
		{
			case 0:
				// In mode 0 the screen closes by itself once event 64 arrives and slot 23 has
				// played backwards to its end.
				if (isQueued(64) && !isSequenceForward(23) && isSlotDone((byte) 23))
				{
					removeSlot(1);
					shouldReturn = true;
				}
				break;
		}

		if (!shouldReturn)
		{
			if (isQueued(65))
			{
				keyCode = 65;
				switch (savedMode)
				{
					case 0:
						switch (menuId)
						{
							case 31:
							case 32:
							case 36:
								removeSlot(1);
								shouldReturn = true;
								break;
							default:
								closeDialog();
								break;
						}
						break;
					default:
						shouldReturn = true;
						break;
				}
			}
			else if (isQueued(66))
			{
				keyCode = 66;
				switch (savedMode)
				{
					case 0:
						closeDialog();
						dialogNextScreen = dialogOpener;
						break;
					default:
						shouldReturn = true;
						dialogNextScreen = dialogOpener;
						break;
				}
			}
		}

		if (shouldReturn)
		{
			// Leaving through menus 45, 37 or 33, or through 36, 32 or 31 with the back key,
			// re-selects Config.trackAfterDialog when it is set.
			if ((menuId == 45 || menuId == 37 || menuId == 33
					|| ((menuId == 36 || menuId == 32 || menuId == 31) && keyCode == 66))
					&& Config.trackAfterDialog != -1)
				Config.play(Config.trackAfterDialog, -1);
			// Back (66) sets dialogNextScreen to dialogOpener, so it always takes the one-argument switch;
			// other exits go to dialogNextScreen with transition 4.
			if (dialogNextScreen == dialogOpener)
				switchScreen(dialogNextScreen);
			else
				setScreen(dialogNextScreen, (short) 4);
		}
	}

	public final void leaveDialog()
	{
		popState();
		if (busy)
		{
			frameIndex = -1;
		}
		else
		{
			frameIndex--;
			if (frameIndex >= 0)
				loadDialogFrame();
			// Closes the gap left by the popped frame by moving later rows down: if frameIndex
			// drops from 1 to 0, the three values of frames[2] are copied into frames[1]. The loop
			// stops at a null row.
			for (int i = frameIndex + 1; i < 2 && frames[i + 1] != null; i++)
				for (int j = 0; j < 3; j++)
					frames[i][j] = frames[i + 1][j];
		}
		while (busy && stackTop > 0)
			popState();
		busy = false;
		dialogClosed = true;
	}

	public final void enterStartupLoad()
	{
		// Start-up order matters. Resource 2 is read first for buildColorMap, which sizes every
		// per-entry table; resources 0 and 1 fill the data those tables need; only then are Config
		// and the saved slots restored.
		AudioHelper.softKeyBar.setActive(false);
		openResource(2);
		count = 101;
		count += buildColorMap();
		// One int per 32 entries, rounded up, so a count of 101 gives (101 >> 5) + 1 = 4 ints.
		requiredBits = new int[(count >> 5) + 1];
		images = new Image[count];
		imageSets = new byte[count][][];
		imageCache = new Object[count];
		flags = new boolean[count][];
		closeResource(2);
		openResource(0);
		advance((byte) 0);
		closeResource(0);
		openResource(1);
		if (chunkOffsets[1] == null)
			loadChunk(1);
		// Reads chunks 0 to 3 of resource 1, loading the offset table first if it is not there
		// yet.
		for (int i = 0; i < 4; i++)
			readChunk((byte) 1, i);
		new Config();
		Config.stop();
		extraLoadSteps = 0;
		closeResource(1);
		updateFlags(finalScreen);
		countFlags();
		try
		{
			recordStore = RecordStore.openRecordStore("AMANumPow", true);
			// An empty store gets one 547-byte record: 1 level byte plus 3 slots of 182 bytes. Any
			// failure while opening or reading is swallowed, and loading continues with whatever
			// slots were restored.
			if (recordStore.getNumRecords() < 1)
			{
				byte[] data = new byte[547];
				Config.soundLevel = storedSoundLevel = 2;
				serializeState(data);
				recordStore.addRecord(data, 0, 547);
			}
			else
				try
				{
					// Record layout: selected level byte, then three 182-byte save slots
					byte[] data = recordStore.getRecord(1);
					int idx = 0;
					Config.soundLevel = storedSoundLevel = data[idx++];
					for (int i = 0; i < 3; i++)
					{
						// Each slot is 182 bytes: a 10-byte name, 64 bytes of player data, 18
						// bytes of scores, and ten 9-byte entries. A zero first byte marks an
						// empty slot, which is skipped whole.
						if (data[idx] == 0)
						{
							idx += 182;
						}
						else
						{
							byte[] nameBuf = new byte[10];
							int len = 0;
							// Strings are zero-terminated inside a fixed field. Copying stops at
							// the zero or at the field width, and idx then skips the rest of the
							// field, so the next field always starts at a fixed offset.
							while (len < 10 && data[idx] != 0)
								nameBuf[len++] = data[idx++];
							profileNames[i] = new byte[len];
							System.arraycopy(nameBuf, 0, profileNames[i], 0, len);
							idx += 10 - len;
							// 64 bytes of player data: a 60-byte name, two stat bytes, and a
							// 2-byte word. A zero first byte skips all 64 bytes and leaves this
							// slot's player arrays unset.
							if (data[idx] == 0)
							{
								idx += 64;
							}
							else
							{
								byte[] pStr = new byte[60];
								len = 0;
								while (len < 60 && data[idx] != 0)
									pStr[len++] = data[idx++];
								fullNames[i] = new byte[len];
								System.arraycopy(pStr, 0, fullNames[i], 0, len);
								idx += 60 - len;
								int[] stats = new int[3];
								stats[0] = data[idx++];
								stats[1] = data[idx++];
								// The word's top bit is the locked flag, and its low 15 bits are
								// stats[2]: the bytes 0x81 0x02 give stats[2] = 258 with
								// levelLocked true.
								stats[2] = ((data[idx] & 0x7F) << 8) | (data[idx + 1] & 0xff);
								birthDates[i] = stats;
								profileFlags[i] = ((data[idx] >> 7) & 1) != 0;
								idx += 2;
								computeProfileNumbers(i);
							}
							bestScores[i] = new int[9];
							for (int j = 0; j < 9; j++)
							{
								bestScores[i][j] = (short) (((data[idx] & 0xff) << 8) | (data[idx + 1] & 0xff));
								idx += 2;
							}
							resultNames[i] = new byte[10][];
							resultScores[i] = new byte[10][];
							for (int j = 0; j < 10; j++)
							{
								if (data[idx] == 0)
								{
									idx += 9;
								}
								else
								{
									byte[] eBuf = new byte[6];
									len = 0;
									while (len < 6 && data[idx] != 0)
										eBuf[len++] = data[idx++];
									resultNames[i][j] = new byte[len];
									System.arraycopy(eBuf, 0, resultNames[i][j], 0, len);
									idx += 6 - len;
									resultScores[i][j] = new byte[3];
									System.arraycopy(data, idx, resultScores[i][j], 0, 3);
									idx += 3;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
				}
		}
		catch (Exception e)
		{
		}
		// Builds the nine consecutive values from 0x9D up to 0xA5.
		codes[5] = new int[9];
		int jj = 0;
		for (int j = 0; j < 9; j++)
			codes[5][jj++] = 0x9D + j;
		openResource(2);
		decodeFrame(27);
		decodeFrame(40);
		decodeFrame(41);
		decodeFrame(42);
		// Starts the loading-bar loop and a timer that raises event 73; updateStartupLoad only
		// moves the bar on calls where that event is queued.
		startLockingSequenceAt((byte) 9, 0);
		startTimer(pendingSound = allocSlot(100, 73, true));
		loadDone = false;
		updateEveryPass = true;
	}

	public final void updateStartupLoad()
	{
		boolean loading = false;
		if (isQueued(73))
			loading = true;
		int slot = findSlot(9);
		short oldFrame = positions[slot];
		// Progress as a percentage of lastIndex, scaled to the bar's frames. For example,
		// doneCount 30, extraLoadSteps 20 and lastIndex 200 give 25 %, which is frame 25*8/100 = 2 on a
		// 9-frame bar.
		int pct = (doneCount + extraLoadSteps) * 100 / lastIndex;
		int newFrame;
		if ((newFrame = pct * (frameData[9].length - 1) / 100) != oldFrame)
		{
			// A bar step that arrives without event 73 yields and returns, so no loading work runs
			// on that call.
			if (!loading)
			{
				Thread.yield();
				return;
			}
			setSlotPosition(9, newFrame);
		}
		AudioHelper.getWidget(9, 0).setHtmlText(new StringBuffer().append(pct).append(" %").toString()
				.getBytes());
		// Completion is handled one call after loadDone is set, which lets the 100 % text be shown
		// before the slots are released.
		if (loadDone)
		{
			resourceData[1] = null;
			chunkOffsets[1] = null;
			freeSlot(pendingSound);
			pendingSound = -1;
			freeAllSlots();
			finish();
		}
		else
		{
			if (!processNext())
			{
				// A non-zero extraLoadSteps when processNext runs out makes advance(1) continue the load
				// on later calls instead of finishing now.
				if (extraLoadSteps != 0)
				{
					advance((byte) 1);
					return;
				}
				loadDone = true;
				openResource(3);
				loadChunk(3);
				readChunk((byte) 3, -1);
				closeResource(3);
				// Command 10 is added to the main menu only when loadSlots or initOnce returns
				// true. initOnce is called only when loadSlots returns false.
				if (!Widget.loadSlots() && !Widget.initOnce())
				{
					codes[0] = new int[] { 5, 6, 7, 8, 9 };
				}
				else
				{
					codes[0] = new int[] { 5, 6, 10, 7, 8, 9 };
				}
			}
		}
	}

	public final void enterStartSoundLevel()
	{
		startSequence((byte) 10);
		setSlotPosition(10, Config.soundLevel);
		AudioHelper.softKeyBar.setActive(true);
		canvas.setSoftKeys(67, -1);
	}

	public final void updateStartSoundLevel()
	{
		if (isQueued(65))
		{
			storeSoundLevel(Config.soundLevel);
			setScreen((short) 8, (short) 4);
			return;
		}
		// The level stays in 0..5, and each step moves slot 10 to the new level.
		if (isQueued(14) && Config.soundLevel > 0)
		{
			Config.soundLevel--;
			setSlotPosition(10, Config.soundLevel);
		}
		else if (isQueued(15) && Config.soundLevel < 5)
		{
			Config.soundLevel++;
			setSlotPosition(10, Config.soundLevel);
		}
	}

	public final void enterTitle()
	{
		setMenuAction((byte) 0);
		startSequence((byte) 28);
		Config.play(0, 1);
		canvas.setSoftKeys(76, -1);
	}

	public final void updateTitle()
	{
		if (isQueued(65) || isQueued(64))
		{
			cursorHistory[0] = 0;
			Config.applySoundLevel();
			setScreen((short) 9, (short) 4);
		}
	}

	public final void enterMainMenu()
	{
		openMenuList(0);
		canvas.setSoftKeys(0x47, -1);
	}

	public final void updateMainMenu()
	{
		if (dialogClosed && menuId == 31 && keyCode == 65)
		{
			CMIDlet.appState = 2;
			return;
		}
		if (isQueued(65))
		{
			cursorHistory[0] = currentItem;
			// Dispatches on the command stored at the cursor, not on the cursor position, because
			// codes[0] may or may not hold command 10. Command 9 raises event 31 and stays on this
			// screen, and updateMainMenu reads its result at the top on a later call.
			switch (codes[0][currentItem])
			{
				case 5:
					cursorHistory[2] = 0;
					setScreen((short) 14, (short) 4);
					return;
				case 6:
					cursorHistory[4] = 0;
					setScreen((short) 13, (short) 2);
					return;
				case 7:
					pushState(false, false);
					setScreen((short) 11, (short) 2);
					return;
				case 8:
					pushState(false, false);
					setScreen((short) 12, (short) 2);
					return;
				case 9:
					openDialog(31);
					setDialogSoftKeys(69, 70);
					break;
				case 10:
					setScreen((short) 48, (short) 4);
					return;
			}
		}
		else
			moveCursorUpDown();
	}

	public final void enterOptions()
	{
		openMenuList(4);
		canvas.setSoftKeys(0x47, 0x44);
	}

	public final void updateOptions()
	{
		if (dialogClosed)
		{
			if (menuId == 32)
			{
				if (keyCode == 65)
				{
					// After event 32 comes back confirmed (keyCode 65), the glyph metrics of every
					// loaded slot are cleared and the record is saved before event 33 is raised.
					for (int i = 0; i < 3; i++)
						if (hasProfile(i))
							deleteProfile(i);
					saveRecord();
					openDialog(33);
					setDialogSoftKeys(75, -1);
				}
				return;
			}
		}
		else
		{
			if (isQueued(65))
			{
				// Remembers the item under the cursor in cursorHistory at the current column.
				cursorHistory[listSet] = currentItem;
				switch (currentItem)
				{
					case 0:
						pushState(false, false);
						setScreen((short) 46, (short) 2);
						return;
					case 1:
						openDialog(32);
						setDialogSoftKeys(69, 70);
						break;
				}
				return;
			}
			if (isQueued(66))
				setScreen((short) 9, (short) 2);
			else
				moveCursorUpDown();
		}
	}

	public final void enterSoundLevel()
	{
		startLockingSequence((byte) 22);
		setMenuAction((byte) 0);
		hintIndex = Config.soundLevel;
	}

	public final void updateSoundLevel()
	{
		// Event 64, with slot 22 played backwards to its end, closes the picker and returns to
		// screen 13. Confirm or back first sets slot 22 to 3 and plays it backwards.
		if (isQueued(64) && !isSequenceForward(22) && isSlotDone((byte) 22))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 13);
		}
		else if (isQueued(65) || isQueued(66))
		{
			if (isQueued(65))
			{
				storeSoundLevel(Config.soundLevel = hintIndex);
				Config.applySoundLevel();
				Config.play(1, -1);
			}
			setSlotValue(22, 3);
			setSlotForward(findSlot(22), false);
		}
		else if (isQueued(14) && hintIndex > 0)
		{
			hintIndex--;
			setSlotPosition(22, 4 + hintIndex);
		}
		else if (isQueued(15) && hintIndex < 5)
		{
			hintIndex++;
			setSlotPosition(22, 4 + hintIndex);
		}
		if (menuMode == 0 && hintIndex != Config.soundLevel)
		{
			setMenuAction((byte) 1);
		}
		else if (menuMode == 1 && hintIndex == Config.soundLevel)
			setMenuAction((byte) 0);
	}

	public final void enterAbout()
	{
		openInfoPage(1);
		canvas.setSoftKeys(-1, 0x44);
	}

	public final void updateAbout()
	{
		if (isQueued(64) && isSlotDone((byte) 29))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 9);
		}
		else if (isQueued(66))
			closePagePanel();
	}

	public final void enterHelp()
	{
		openInfoPage(0);
		canvas.setSoftKeys(-1, 0x44);
	}

	public final void updateHelp()
	{
		if (isQueued(64) && isSlotDone((byte) 29))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 9);
		}
		else if (isQueued(66))
			closePagePanel();
	}

	public final void enterProfileList()
	{
		setMenuAction((byte) 0);
		// An empty codes[2] is replaced by four entries, the last being 35, before
		// updateProfileRows reads it.
		if (codes[2].length == 0)
		{
			codes[2] = null;
			codes[2] = new int[4];
			codes[2][3] = 35;
		}
		updateProfileRows();
		openMenuList(2);
		// The text field starts as a 1x1 placeholder and disabled; updateProfileList copies a
		// title widget's bounds into it before showing it.
		inputField = Widget.createTextFieldWithText(new Rect(0, 0, 1, 1), (byte) 1, 10, new byte[0], 1,
				true, (byte) 1);
		inputField.enabled = false;
		inputField.enableUpperCase();
	}

	public final void updateProfileList()
	{
		// Result of the delete prompt (event 36): when it is confirmed, the slot's glyph metrics
		// are cleared, the record is saved, slots 11 and 12 are refreshed and dialog 37 is shown.
		if (dialogClosed)
		{
			switch (menuId)
			{
				case 36:
					if (keyCode == 65)
					{
						deleteProfile(currentProfile);
						saveRecord();
						updateProfileRows();
						setMenuAction((byte) 0);
						refreshSlot(11);
						refreshSlot(12);
						openDialog(37, screenId, true);
						return;
					}
					break;
			}
		}

		// In modes 1 and 2 the text field is open: event 42 moves between 1 (empty) and 2 (has
		// text), and it drops a queued confirm while the name is empty.
		if (isQueued(42))
		{
			if (menuMode == 2 && inputField.textLength == 0)
			{
				setMenuAction((byte) 1);
				removeFromQueue(65);
			}
			else if (menuMode == 1 && inputField.textLength != 0)
				setMenuAction((byte) 2);
		}

		if (isQueued(65))
		{
			switch (menuMode)
			{
				case 3:
					currentProfile = currentItem;
					tempBuffer = profileNames[currentProfile];
					openDialog(36);
					setDialogSoftKeys(69, 70);
					break;
				case 0:
					// Item 3 is not a save slot, so choosing it only moves to mode 4.
					if (currentItem == 3)
					{
						setMenuAction((byte) 4);
						refreshSlot(12);
						return;
					}
					if (!hasProfile(currentItem))
					{
						currentProfile = currentItem;
						// An empty slot gets the text field placed exactly over title widget 5 of
						// slot 12, which it then replaces.
						Widget titleW = AudioHelper.getElement(findSlot(12), 5);
						Rect fieldBounds = inputField.bounds;
						Rect titleBounds = titleW.bounds;
						fieldBounds.x = titleBounds.x;
						fieldBounds.y = titleBounds.y;
						fieldBounds.width = titleBounds.width;
						fieldBounds.height = titleBounds.height;
						inputField.clearText();
						inputField.setFocus(true);
						AudioHelper.attach(titleW, inputField, true);
						setMenuAction((byte) 1);
						return;
					}
					currentProfile = currentItem;
					cursorHistory[2] = currentItem;
					cursorHistory[1] = 0;
					setScreen((short) 10, (short) 4);
					return;
				case 2:
					inputField.setFocus(false);
					setMenuAction((byte) 0);
					byte[] inputName = inputField.getText();
					// Naming a slot starts it afresh, with new score, palette and animation
					// tables, and the result is saved at once.
					profileNames[currentProfile] = inputName;
					bestScores[currentProfile] = new int[9];
					resultNames[currentProfile] = new byte[10][];
					resultScores[currentProfile] = new byte[10][];
					saveRecord();
					cursorHistory[2] = currentItem;
					cursorHistory[1] = 0;
					setScreen((short) 10, (short) 4);
					return;
			}
		}
		else if (isQueued(66))
		{
			switch (menuMode)
			{
				case 0:
					setScreen((short) 9, (short) 4);
					return;
				case 1:
				case 2:
					setMenuAction((byte) 0);
					inputField.setFocus(false);
					refreshSlot(12);
					return;
				case 3:
				case 4:
					setMenuAction((byte) 0);
					refreshSlot(12);
					break;
			}
		}
		else if (isQueued(12) || isQueued(13))
		{
			// The cursor does not move while a name is being typed. Outside typing, the mode
			// follows the item: 3 on a loaded slot among items 0 to 2, 4 anywhere else.
			if (menuMode != 2 && menuMode != 1)
				moveCursorUpDown();
			if (currentItem < 3 && hasProfile(currentItem))
			{
				if (menuMode == 4)
					setMenuAction((byte) 3);
			}
			else if (menuMode == 3)
				setMenuAction((byte) 4);
		}
	}

	public final void leaveProfileList()
	{
		inputField.release();
		inputField = null;
	}

	public final void enterFullName()
	{
		// With no name in progress, the screen is reset for a new entry; with a name, action 1 is
		// chosen when hasMultipleWords accepts that name.
		if (tempBuffer == null)
		{
			reset();
			AudioHelper.reset();
			if (inputField != null)
			{
				inputField.release();
				inputField = null;
			}
			startSequence((byte) 5);
			startLockingSequence((byte) 30);
		}
		else
		{
			setSlotPosition(30, 11);
			if (hasMultipleWords(tempBuffer))
			{
				setMenuAction((byte) 1);
				return;
			}
		}
		setMenuAction((byte) 0);
	}

	public final void updateFullName()
	{
		if (isQueued(42))
		{
			// Action 1 follows whether hasMultipleWords accepts the current text; while it does
			// not, a queued confirm is dropped, so the screen cannot be left with that text.
			if (hasMultipleWords(inputField.getText()))
			{
				if (menuMode == 0)
					setMenuAction((byte) 1);
			}
			else
			{
				if (menuMode == 1)
					setMenuAction((byte) 0);
				if (isQueued(65))
					removeFromQueue(65);
			}
		}
		if (isQueued(65))
		{
			tempBuffer = collapseSpaces(inputField.getText());
			inputField = null;
			setScreen((short) 16, (short) 2);
		}
		else if (isQueued(66))
		{
			inputField = null;
			setScreen((short) 10, (short) 4);
		}
	}

	public final void enterBirthDate()
	{
		canvas.setSoftKeys(67, 68);
		setSlotPosition(30, 12);
		// Action 1 is allowed only when both of the first two fields have text and the third has
		// at least 4 characters.
		if (firstSprite.textLength != 0 && firstWidget.textLength != 0 && thirdSprite.textLength >= 4)
			setMenuAction((byte) 1);
		else
			setMenuAction((byte) 0);
	}

  private static int finishEntry;

  public final void updateCompatDateBar()
  {
    if (isQueued(63))
    {
      if (menuMode == 0)
      {
        setMenuAction((byte)1);
        startTimer(pendingSound = allocSlot(10, 73, true));
      }
    }
    else if ((isQueued(73)) && (menuMode == 1))
    {
      // grow the bar upwards by 3 pixels per tick until it reaches the answered percentage
      Widget local1 = AudioHelper.getWidget(3, 0);
      int n3 = local1.clipRect.y - 3;

      // Target top edge for the answered share: with bounds bottom 100, height 50 and answer[1]
      // 40, n is 100 - 20 = 80.
      int n = local1.bounds.bottom() - local1.bounds.height * answer[1] / 100;
      // Clamps the step so the last tick lands exactly on the target.
      if (n3 < n)
        n3 = n;
      // Height grows by exactly the distance the top moved, so the bottom edge of the clip stays
      // fixed.
      local1.clipRect.height += local1.clipRect.y - n3;
      local1.clipRect.y = n3;
      local1.repaint(local1.paintMode);
      // Reaching the target ends the animation by releasing its slot; -1 marks that nothing is
      // running.
      if (n3 == n)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
    }
    // Both exits release a running slot first, so it is not left allocated after the screen
    // changes.
    if (isQueued(65))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)37, (short)2);
    }
    else if (isQueued(66))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)35, (short)2);
    }
  }

  public final void enterCompatNumbers()
  {
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 28);
    setMenuAction((byte)0);
  }

  public final void updateCompatNumbers()
  {
    if (isQueued(65))
    {
      int n = AudioHelper.getWidget(3, 0).getTextNumber();
      int n2 = AudioHelper.getWidget(3, 1).getTextNumber();
      // Adds the digitalRoot results of the two typed numbers; a sum of exactly 10 is kept, any
      // other sum is passed through digitalRoot again.
      int n3 = digitalRoot(n, false) + digitalRoot(n2, false);

      if (n3 != 10)
        n3 = digitalRoot(n3, false);
      // Stored as a percentage, and updateCompatNumberBar grows its bar toward it.
      answer[2] = (byte)(n3 * 10);
      setScreen((short)38, (short)2);
    }
    else if (isQueued(66))
    {
      int n = 0;

      setScreen((short)36, (short)2);
    }
    else if (isQueued(13))
    {
      // Events 13 and 12 move focus between the two fields; each only acts when focus is in the
      // field it leaves.
      if (AudioHelper.getWidget(3, 0).editing)
      {
        AudioHelper.getWidget(3, 0).setFocus(false);
        AudioHelper.getWidget(3, 1).setFocus(true);
        return;
      }
    }
    else if (isQueued(12))
    {
      if (AudioHelper.getWidget(3, 1).editing)
      {
        AudioHelper.getWidget(3, 1).setFocus(false);
        AudioHelper.getWidget(3, 0).setFocus(true);
        return;
      }
    }
    else if (isQueued(42))
    {
      // Event 42 keeps menuMode in step with the fields: mode 1 only while both fields hold text,
      // mode 0 as soon as either is empty.
      if (menuMode == 0)
      {
        if ((AudioHelper.getWidget(3, 0).textLength > 0) && (AudioHelper.getWidget(3, 1).textLength > 0))
          setMenuAction((byte)1);
      }
      else if ((menuMode == 1) && ((AudioHelper.getWidget(3, 0).textLength == 0) || (AudioHelper.getWidget(3, 1).textLength == 0)))
        setMenuAction((byte)0);
    }
  }

  public final void enterCompatNumberBar()
  {
    setMenuAction((byte)0);
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 32);
    canvas.setSoftKeys(67, 68);
  }

  public final void updateCompatNumberBar()
  {
    if (isQueued(63))
    {
      if (menuMode == 0)
      {
        setMenuAction((byte)1);
        startTimer(pendingSound = allocSlot(10, 73, true));
      }
    }
    else if ((isQueued(73)) && (menuMode == 1))
    {
      Widget local1 = AudioHelper.getWidget(3, 0);
      int n3 = local1.clipRect.y - 3;

      int n = local1.bounds.bottom() - local1.bounds.height * answer[2] / 100;
      if (n3 < n)
        n3 = n;
      local1.clipRect.height += local1.clipRect.y - n3;
      local1.clipRect.y = n3;
      local1.repaint(local1.paintMode);
      if (n3 == n)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
    }
    if (isQueued(65))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)39, (short)2);
    }
    else if (isQueued(66))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)37, (short)2);
    }
  }

  public final void enterCompatTotalBar()
  {
    setMenuAction((byte)0);
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 41);
    canvas.setSoftKeys(67, 68);
    // Integer mean of the three answers: 40, 70 and 90 give 200 / 3 = 66, which updateCompatTotalBar
    // uses as the bar target.
    amount = ((answer[0] + answer[1] + answer[2]) / 3);
  }

  public final void updateCompatTotalBar()
  {
    switch (menuMode)
    {
    case 0:
      if (isQueued(63))
      {
        setMenuAction((byte)1);
        startTimer(pendingSound = allocSlot(10, 73, true));
      }
      break;
    case 1:
      if (isQueued(73))
      {
        Widget local1 = AudioHelper.getWidget(3, 0);
        int n3 = local1.clipRect.y - 3;

        int n = local1.bounds.bottom() - local1.bounds.height * amount / 100;
        if (n3 < n)
          n3 = n;
        local1.clipRect.height += local1.clipRect.y - n3;
        local1.clipRect.y = n3;
        local1.repaint(local1.paintMode);
        if (n3 == n)
        {
          freeSlot(pendingSound);
          pendingSound = -1;
        }
      }
      break;
    }
    if (isQueued(65))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)44, (short)2);
    }
    else if (isQueued(66))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)38, (short)2);
    }
  }

  public final void enterCompatResult()
  {
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 47);
    canvas.setSoftKeys(67, -1);
  }

  public final void updateCompatResult()
  {
    // Right after a dialog closed, its answer keyCode is tested instead of the event queue.
    if (dialogClosed)
    {
      if (keyCode == 65)
      {
        setScreen((short)40, (short)2);
      }
      else if (keyCode == 66)
      {
        // Clears the answers before returning to screen 32, so a later pass starts without them.
        answer = null;
        setScreen((short)32, (short)4);
      }
    }
    else if (isQueued(65))
    {
      openDialog(56);
      setDialogSoftKeys(69, 70);
    }
    // Records the list's scroll position on every tick, whichever branch ran.
    resultScroll = AudioHelper.getWidget(3, 0).getScrollIndex();
  }

  public final void enterCompatSave()
  {
    setMenuAction((byte)0);
    buildMenu(1);
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 48);
    canvas.setSoftKeys(67, 68);
  }

  public final void updateCompatSave()
  {
    switch (menuMode)
    {
    case 0:
      if (dialogClosed)
      {
        if (keyCode == 65)
          setMenuAction((byte)2);
      }
      else if (isQueued(66))
      {
        clearHistory();
        int i = 0;
        setScreen((short)44, (short)2);
      }
      else if (!stepHistory())
      {
        if (isQueued(82))
        {
          // branchTarget picks the entry: an empty slot goes straight to name entry (mode 2), a
          // filled one raises event 58 first.
          int slot = branchTarget;
          if (resultScores[currentProfile][slot] == null)
            setMenuAction((byte)2);
          else
          {
            openDialog(58);
            setDialogSoftKeys(69, 70);
          }
        }
      }
      break;
    case 1:
      if (dialogClosed)
      {
        clearHistory();
        answer = null;
        setScreen((short)32, (short)4);
      }
      else if (isQueued(65))
      {
        Widget local1 = AudioHelper.getWidget(3, 1);
        byte[] arrayOfByte = local1.getText();
        Widget local2 = AudioHelper.getWidget(3, 0);

        // Saves the typed name and the answer array at the selected line of the selected slot,
        // then persists both with saveRecord before event 59.
        resultNames[currentProfile][local2.getSelectedLine()] = arrayOfByte;
        resultScores[currentProfile][local2.getSelectedLine()] = answer;
        saveRecord();
        openDialog(59);
        setDialogSoftKeys(75, -1);
      }
      else if ((isQueued(42)) && (AudioHelper.getWidget(3, 1).textLength == 0))
        setMenuAction((byte)2); 
      break;
    case 2:
      if ((isQueued(42)) && (AudioHelper.getWidget(3, 1).textLength > 0))
        setMenuAction((byte)1);
      break;
    }
  }

  public final void enterCompatBrowse()
  {
    Config.play(3, -1);
    startSequence((byte)5);
    // The last index passed to setupList is one less than the number of rows in levelData[3].
    openPageTree(2, (byte)3, (short)51, (short)(frameData[3].length - 1));
    // The starting mode depends on whether the first line has a child option.
    if (hasChildOption(0))
      setMenuAction((byte)1);
    else
      setMenuAction((byte)0);
  }

  public final void updateCompatBrowse()
  {
    // When stepHistory reports no step, only the back event is handled; otherwise menuMode follows
    // whether the selected line of a style 8 board has a child option.
    if (!stepHistory())
    {
      if (isQueued(66))
      {
        clearHistory();
        setScreen((short)32, (short)4);
      }
    }
    else if ((hasChildren()) && (currentBoard != null) && (((Widget)currentBoard).style == 8))
    {
      if (hasChildOption(currentBoard.getSelectedLine()))
      {
        if (menuMode == 0)
          setMenuAction((byte)1);
      }
      else if (menuMode == 1)
        setMenuAction((byte)0);
    }
  }

  /**
   * Screen 32, the start of the test: list set 6 (codes[6] = {22, 23}), which no other screen
   * opens. Same as enterOptions and enterGameMenu: Select and Back.
   */
  public final void enterCompatMenu()
  {
    openMenuList(6);
    canvas.setSoftKeys(71, 68);
  }

  /**
   * Dispatches on the command under the cursor, like updateMainMenu and updateGameMenu: 22 starts the
   * test (names, 33), 23 browses the saved results (45). Both go through loader 4, as 45, 44 and
   * 40 come back to 32 through it. Back goes to the profile hub 10.
   */
  public final void updateCompatMenu()
  {
    if (isQueued(65))
    {
      // Remembers the chosen row, so coming back from 33, 40, 44 or 45 puts the cursor on it.
      cursorHistory[listSet] = currentItem;
      switch (codes[listSet][currentItem])
      {
      case 22:
        setScreen((short)33, (short)4);
        break;
      case 23:
        setScreen((short)45, (short)4);
        break;
      }
    }
    else
    {
      if (isQueued(66))
      {
        setScreen((short)10, (short)4);
        return;
      }
      moveCursorUpDown();
    }
  }

  /**
   * Screen 33: layout 3 from its first step; step 5 places the two 30-character name fields,
   * the first one focused. Mode 0 (keys -1, 68) until both fields hold text.
   */
  public final void enterCompatNames()
  {
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 0);
    setMenuAction((byte)0);
  }

  public final void updateCompatNames()
  {
    // Confirm counts only in mode 1, so an empty field keeps OK from going on even when the
    // hidden left soft key or fire is pressed.
    if ((isQueued(65)) && (menuMode == 1))
    {
      // Each name gives its name number (the letter checksum of profileNumbers[p][1], one digit 1..9).
      // As in updateCompatNumbers, the two are added, a sum of exactly 10 is kept and any other sum is
      // reduced by digitalRoot again: "Anna" (1+5+5+1 = 12, so 3) and "Ben" (2+5+5 = 12, so 3)
      // give 6, stored as 60 %.
      int n = nameNumber(AudioHelper.getWidget(3, 0).getText(), 1);
      int n2 = nameNumber(AudioHelper.getWidget(3, 1).getText(), 1);
      int n3 = n + n2;

      if (n3 != 10)
        n3 = digitalRoot(n3, false);
      // A new test gets its own array: 40 stores the array itself as a saved result, so it must
      // not be written again by a later test.
      answer = new byte[3];
      // Stored as a percentage, and updateCompatNameBar grows its bar toward it.
      answer[0] = (byte)(n3 * 10);
      setScreen((short)34, (short)2);
    }
    else if (isQueued(66))
      setScreen((short)32, (short)4);
    else
    {
      Widget first = AudioHelper.getWidget(3, 0);
      Widget second = AudioHelper.getWidget(3, 1);

      // Until layout 3 reaches step 5 the fields do not exist yet, and keys are only Back.
      if ((first == null) || (second == null))
        return;
      if (isQueued(13))
      {
        // Events 13 and 12 move focus between the two fields; each only acts when focus is in
        // the field it leaves. A text field shows its focus in editing.
        if (first.editing)
        {
          first.setFocus(false);
          second.setFocus(true);
        }
      }
      else if (isQueued(12))
      {
        if (second.editing)
        {
          second.setFocus(false);
          first.setFocus(true);
        }
      }
      else if (isQueued(42))
      {
        // Event 42 keeps menuMode in step with the fields: mode 1 only while both fields hold
        // text, mode 0 as soon as either is empty.
        if (menuMode == 0)
        {
          if ((first.textLength > 0) && (second.textLength > 0))
            setMenuAction((byte)1);
        }
        else if ((menuMode == 1) && ((first.textLength == 0) || (second.textLength == 0)))
          setMenuAction((byte)0);
      }
    }
  }

  /**
   * Screen 34, the bar of answer[0]: layout 3 from step 6; step 14 writes "answer[0] %" and adds
   * the bar tile at 0.
   */
  public final void enterCompatNameBar()
  {
    setMenuAction((byte)0);
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 6);
    canvas.setSoftKeys(67, 68);
  }

  public final void updateCompatNameBar()
  {
    if (isQueued(63))
    {
      if (menuMode == 0)
      {
        setMenuAction((byte)1);
        startTimer(pendingSound = allocSlot(10, 73, true));
      }
    }
    else if ((isQueued(73)) && (menuMode == 1))
    {
      // grow the bar upwards by 3 pixels per tick until it reaches answer[0]
      Widget local1 = AudioHelper.getWidget(3, 0);
      int n3 = local1.clipRect.y - 3;

      int n = local1.bounds.bottom() - local1.bounds.height * answer[0] / 100;
      if (n3 < n)
        n3 = n;
      local1.clipRect.height += local1.clipRect.y - n3;
      local1.clipRect.y = n3;
      local1.repaint(local1.paintMode);
      if (n3 == n)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
    }
    // Both exits release a running timer first, so it is not left allocated after the screen
    // changes.
    if (isQueued(65))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)35, (short)2);
    }
    else if (isQueued(66))
    {
      if (pendingSound >= 0)
      {
        freeSlot(pendingSound);
        pendingSound = -1;
      }
      setScreen((short)33, (short)2);
    }
  }

  /**
   * Screen 35: layout 3 from step 15; step 18 places two chains of month (2), day (2) and year
   * (4) fields, registered as (3,0)..(3,2) for the first person and (3,3)..(3,5) for the second,
   * with the first field focused. Mode 0 (keys -1, 68) until all six fields hold text.
   */
  public final void enterCompatDates()
  {
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 15);
    setMenuAction((byte)0);
  }

  public final void updateCompatDates()
  {
    // As on 33, confirm counts only in mode 1, so an empty field keeps OK from going on.
    if ((isQueued(65)) && (menuMode == 1))
    {
      // Each date gives its date number, the digital root of month + day + year (profileNumbers[0]
      // of a profile; the order of the fields does not matter for the sum). As in updateCompatNumbers,
      // the two are added, a sum of exactly 10 is kept and any other sum is reduced again:
      // 12/24/1980 (2016, so 9) and 3/5/1985 (1993, so 4) give 13, so 4, stored as 40 %.
      int n = AudioHelper.getWidget(3, 0).getTextNumber() + AudioHelper.getWidget(3, 1).getTextNumber()
          + AudioHelper.getWidget(3, 2).getTextNumber();
      int n2 = AudioHelper.getWidget(3, 3).getTextNumber() + AudioHelper.getWidget(3, 4).getTextNumber()
          + AudioHelper.getWidget(3, 5).getTextNumber();
      int n3 = digitalRoot(n, false) + digitalRoot(n2, false);

      if (n3 != 10)
        n3 = digitalRoot(n3, false);
      // Stored as a percentage, and the bar of screen 36 (updateCompatDateBar) grows toward it.
      answer[1] = (byte)(n3 * 10);
      setScreen((short)36, (short)2);
    }
    else if (isQueued(66))
      setScreen((short)34, (short)2);
    // Until layout 3 reaches step 18 the fields do not exist yet, and keys are only Back.
    else if (AudioHelper.getWidget(3, 5) != null)
    {
      if (isQueued(13))
      {
        // Left, right and full fields move along one person's chain inside the fields; events 13
        // and 12 move focus between the two chains, to the field of the same column.
        for (int i = 0; i < 3; i++)
          if (AudioHelper.getWidget(3, i).editing)
          {
            AudioHelper.getWidget(3, i).setFocus(false);
            AudioHelper.getWidget(3, i + 3).setFocus(true);
            return;
          }
      }
      else if (isQueued(12))
      {
        for (int i = 3; i < 6; i++)
          if (AudioHelper.getWidget(3, i).editing)
          {
            AudioHelper.getWidget(3, i).setFocus(false);
            AudioHelper.getWidget(3, i - 3).setFocus(true);
            return;
          }
      }
      else if (isQueued(42))
      {
        // Event 42 keeps menuMode in step with the fields: mode 1 only while all six fields hold
        // text, mode 0 as soon as any is empty.
        boolean filled = true;

        for (int i = 0; i < 6; i++)
          if (AudioHelper.getWidget(3, i).textLength == 0)
            filled = false;
        if (menuMode == 0)
        {
          if (filled)
            setMenuAction((byte)1);
        }
        else if ((menuMode == 1) && (!filled))
          setMenuAction((byte)0);
      }
    }
  }

  /**
   * Screen 36, the bar of answer[1]: layout 3 from step 19; step 27 writes "answer[1] %" and adds
   * the bar tile at 0. Its update is updateCompatDateBar.
   */
  public final void enterCompatDateBar()
  {
    setMenuAction((byte)0);
    startSequence((byte)5);
    startLockingSequenceAt((byte)3, 19);
    canvas.setSoftKeys(67, 68);
  }

	// ---- screen 10: profile hub (list set 1 = commands 14, 20, 13)

	public final void enterProfileMenu()
	{
		openMenuList(1);
		canvas.setSoftKeys(71, 68);
	}

	public final void updateProfileMenu()
	{
		if (isQueued(65))
		{
			cursorHistory[listSet] = currentItem;
			switch (codes[1][currentItem])
			{
				case 14:
					// A profile with no full name yet enters it first (15 -> 16 -> 17); otherwise
					// the numerology menu. The buffers may hold a deleted name or a quiz question.
					if (fullNames[currentProfile] == null)
					{
						clearTempBuffers();
						setScreen((short) 15, (short) 4);
						return;
					}
					cursorHistory[3] = 0;
					setScreen((short) 18, (short) 4);
					return;
				case 20:
					setScreen((short) 32, (short) 4);
					return;
				case 13:
					cursorHistory[5] = 0;
					setScreen((short) 23, (short) 4);
					return;
			}
		}
		else if (isQueued(66))
			setScreen((short) 14, (short) 4);
		else
			moveCursorUpDown();
	}

	// ---- screen 16: birth date (update)

	public final void updateBirthDate()
	{
		// Mode 1 only while day and month hold text and the year has 4 digits.
		if (isQueued(42))
		{
			if (firstSprite.textLength != 0 && firstWidget.textLength != 0 && thirdSprite.textLength >= 4)
			{
				if (menuMode == 0)
					setMenuAction((byte) 1);
			}
			else if (menuMode == 1)
				setMenuAction((byte) 0);
		}
		if (!isQueued(65) && !isQueued(66))
			return;
		// Both keys keep the date {day, month, year}, so going back to 15 and on again keeps it.
		codeDigits = new int[] { firstSprite.getTextNumber(), firstWidget.getTextNumber(),
				thirdSprite.getTextNumber() };
		if (isQueued(65))
		{
			if (isValidDate(codeDigits))
			{
				setScreen((short) 17, (short) 2);
				return;
			}
			// An invalid date shows the error message and stays on 16.
			openDialog(45);
			setDialogSoftKeys(75, -1);
			return;
		}
		setScreen((short) 15, (short) 2);
	}

	// ---- screen 17: flag and commit

	public final void enterFlagChoice()
	{
		canvas.setSoftKeys(67, 68);
		setSlotPosition(30, 13);
	}

	public final void updateFlagChoice()
	{
		if (isQueued(65))
		{
			// Only this confirm writes full name, date and flag into the profile and saves it.
			fullNames[currentProfile] = tempBuffer;
			birthDates[currentProfile] = codeDigits;
			profileFlags[currentProfile] = flagChoice;
			computeProfileNumbers(currentProfile);
			saveRecord();
			cursorHistory[3] = 0;
			setScreen((short) 18, (short) 4);
		}
		else if (isQueued(66))
			setScreen((short) 16, (short) 2);
		// Left sets the flag and right clears it; layout 30 step 13 redraws the choice.
		else if (isQueued(15) && flagChoice)
		{
			flagChoice = false;
			refreshSlot(30);
		}
		else if (isQueued(14) && !flagChoice)
		{
			flagChoice = true;
			refreshSlot(30);
		}
	}

	// ---- screen 18: numerology menu (list set 3 = commands 16, 17, 18, 19, 21)

	public final void enterNumerologyMenu()
	{
		openMenuList(3);
		canvas.setSoftKeys(71, 68);
	}

	public final void updateNumerologyMenu()
	{
		if (isQueued(65))
		{
			cursorHistory[listSet] = currentItem;
			int command = codes[3][currentItem];
			if (command == 21)
			{
				setScreen((short) 41, (short) 4);
				return;
			}
			// Commands 16 to 19 are the kinds 0 to 3 (date, name, consonant, birthday). A name
			// without consonants has consonant number 0, which has no meaning: message instead.
			if (command == 18 && profileNumbers[currentProfile][2] == 0)
			{
				openDialog(147);
				setDialogSoftKeys(75, -1);
				return;
			}
			numberKind = command - 16;
			setScreen((short) 19, (short) 4);
		}
		else if (isQueued(66))
			setScreen((short) 10, (short) 4);
		else
			moveCursorUpDown();
	}

	// ---- screen 19: reveal of the name words or the date digits

	public final void enterReveal()
	{
		canvas.setSoftKeys(76, -1);
		// Layout 31 sets mode 1 once its label (name) or three boxes (date) exist; until then
		// nothing is revealed. wordIndex is the word shown, charIndex the characters shown.
		setMenuAction((byte) 0);
		wordIndex = 0;
		tempBuffer = null;
		startSequence((byte) 26);
		startSequence((byte) 31);
	}

	public final void updateReveal()
	{
		// 65 skips the rest of the reveal.
		boolean done = isQueued(65);
		if (!done && menuMode == 1)
		{
			// Next word: the repeating 73 timer paces the characters for the whole reveal.
			if (pendingSound < 0)
				startTimer(pendingSound = allocSlot(80, 73, true));
			charIndex = 0;
			if (isNameNumber(numberKind))
			{
				// Word n of the full name is the text after the n-th space up to the next one.
				byte[] text = fullNames[currentProfile];
				int spaces = 0;
				int start = 0;
				int end = text.length;
				for (int pos = 0; pos < text.length; pos++)
				{
					if (text[pos] == 32)
					{
						spaces++;
						if (spaces == wordIndex)
							start = pos + 1;
						else if (spaces > wordIndex)
						{
							end = pos;
							break;
						}
					}
				}
				if (spaces < wordIndex)
					done = true;
				else
				{
					tempBuffer = new byte[end - start];
					System.arraycopy(text, start, tempBuffer, 0, end - start);
					// The label is centred on the word's width, capped at its clip.
					Widget label = AudioHelper.getWidget(31, 0);
					int width = textWidth(tempBuffer, label.fontSize);
					if (label.clipRect != null && width > label.clipRect.width)
						width = label.clipRect.width;
					label.moveBy(label.bounds.width - width >> 1, 0);
					label.setWidth(width);
					if (label.clipRect != null && label.bounds.x < label.clipRect.x)
						label.bounds.x = label.clipRect.x;
					label.setImageId(-1);
					setMenuAction((byte) 2);
				}
			}
			// The date is one pass of 8 digits.
			else if (wordIndex == 1)
				done = true;
			else
				setMenuAction((byte) 2);
		}
		else if (!done && menuMode == 2 && isQueued(73))
		{
			// One more character per tick: the word, or month 1-2, day 3-4 and year 5-8.
			charIndex++;
			if (charIndex > (isNameNumber(numberKind) ? tempBuffer.length : 8))
			{
				wordIndex++;
				setMenuAction((byte) 1);
			}
			else if (isNameNumber(numberKind))
			{
				// Leading characters are dropped until the shown part fits the label.
				Widget label = AudioHelper.getWidget(31, 0);
				int start = 0;
				while (start < charIndex - 1
						&& textWidth(tempBuffer, start, charIndex, label.fontSize) > label.bounds.width)
					start++;
				byte[] shown = new byte[charIndex - start];
				System.arraycopy(tempBuffer, start, shown, 0, shown.length);
				label.setHtmlText(shown);
			}
			else
			{
				int[] date = birthDates[currentProfile];
				byte[] digits = charIndex <= 4 ? formatDecimal(date[charIndex <= 2 ? 1 : 0], 2)
						: formatDecimal(date[2], 0);
				byte[] part = new byte[charIndex <= 4 ? 2 - charIndex % 2 : charIndex - 4];
				System.arraycopy(digits, 0, part, 0, part.length);
				AudioHelper.getWidget(31, charIndex <= 4 ? (charIndex - 1) / 2 : 2).setHtmlText(part);
			}
		}
		if (done)
		{
			if (pendingSound >= 0)
			{
				freeSlot(pendingSound);
				pendingSound = -1;
			}
			tempBuffer = null;
			setScreen((short) 20, (short) 4);
		}
	}

	// ---- screen 20: the number

	public final void enterNumber()
	{
		canvas.setSoftKeys(67, -1);
		startSequence((byte) 26);
		// Layout 27 shows profileNumbers[currentProfile][numberKind].
		startLockingSequence((byte) 27);
	}

	public final void updateNumber()
	{
		if (isQueued(65))
			setScreen((short) 21, (short) 4);
	}

	// ---- screen 21: the meaning

	public final void enterMeaning()
	{
		// Mode 0 (76, -1); layout 2 sets mode 1 (67, -1) when it shows the text at its last step.
		setMenuAction((byte) 0);
		startSequence((byte) 2);
	}

	public final void updateMeaning()
	{
		if (isQueued(65))
		{
			// The first 65 jumps the layout to its end; once the text is shown 65 goes back.
			if (menuMode == 0)
				setSlotPosition(2, frameData[2].length - 1);
			else
				setScreen((short) 18, (short) 4);
		}
	}

	// ---- screen 41: meanings tree

	public final void enterMeaningsTree()
	{
		startSequence((byte) 26);
		// Pages slide in from step 11 of layout 29 and back from its last step.
		openPageTree(0, (byte) 29, (short) 11, (short) (frameData[29].length - 1));
	}

	public final void updateMeaningsTree()
	{
		// Back at the root ran closePagePanel, which dropped the tree and closes layout 29; leave
		// when it is done.
		if (hints == null)
		{
			if (isQueued(64) && isSlotDone((byte) 29))
				setScreen((short) 18, (short) 4);
			return;
		}
		// An exit (kinds 0 to 2) releases the tree and starts that kind's quiz.
		if (!stepHistory() && isQueued(82))
		{
			numberKind = branchTarget;
			clearHistory();
			setScreen((short) 43, (short) 2);
		}
	}

	// ---- screen 43: quiz

	public final void enterQuiz()
	{
		startSequence((byte) 26);
		// Layout 25 makes a new name or date when the buffers are empty.
		clearTempBuffers();
		if (findSlot(25) < 0)
			startLockingSequence((byte) 25);
		setMenuAction((byte) 2);
	}

	public final void updateQuiz()
	{
		// Closing "right" or "wrong" with 65 asks another question; anything else leaves.
		if (dialogClosed)
		{
			if (menuId == 63 || menuId == 64)
			{
				if (keyCode == 65)
				{
					refreshSlot(25);
					setMenuAction((byte) 2);
				}
				else
				{
					clearHistory();
					setScreen((short) 18, (short) 4);
				}
			}
			return;
		}
		if (isQueued(65) && menuMode == 1)
		{
			// The right answer is computed before the buffers are cleared.
			int typed = AudioHelper.getWidget(25, 0).getTextNumber();
			int expected = isNameNumber(numberKind) ? nameNumber(tempBuffer, numberKind)
					: digitSumByMode(codeDigits, numberKind);
			clearTempBuffers();
			if (typed == expected)
			{
				openDialog(63);
				setDialogSoftKeys(77, 78);
			}
			else
			{
				openDialog(64);
				setDialogSoftKeys(79, 78);
			}
		}
		else if (isQueued(66))
		{
			clearTempBuffers();
			setScreen((short) 41, (short) 2);
		}
		else if (isQueued(42))
		{
			// Mode 2: empty answer field, mode 1: something typed.
			if (AudioHelper.getWidget(25, 0).textLength == 0)
			{
				if (menuMode == 1)
					setMenuAction((byte) 2);
			}
			else if (menuMode == 2)
				setMenuAction((byte) 1);
		}
	}

  public final void enterGameMenu()
  {
    openMenuList(5);
    canvas.setSoftKeys(71, 68);
  }

  public final void updateGameMenu()
  {
    if (isQueued(65))
    {
      // Sound is stopped and currentId reset before the menu switch, so a sound id does not carry
      // over into the next screen.
      Config.stop();
      Config.currentTrack = -1;
      // Remembers the chosen item for this column, then maps the option code to a screen; codes
      // outside 157 to 165 leave the screen unchanged.
      cursorHistory[listSet] = currentItem;
      switch (codes[listSet][currentItem])
      {
      case 159:
        setScreen((short)22, (short)4);
        break;
      case 160:
        setScreen((short)26, (short)4);
        break;
      case 161:
        setScreen((short)27, (short)4);
        break;
      case 162:
        setScreen((short)28, (short)4);
        break;
      case 163:
        setScreen((short)29, (short)4);
        break;
      case 164:
        setScreen((short)30, (short)4);
        break;
      case 165:
        setScreen((short)31, (short)4);
        break;
      case 157:
        setScreen((short)24, (short)4);
        break;
      case 158:
        setScreen((short)25, (short)4);
      }
    }
    else
    {
      if (isQueued(66))
      {
        setScreen((short)10, (short)4);
        return;
      }
      // With neither select nor back queued, the key only moves the cursor.
      moveCursorUpDown();
    }
  }

  /**
   * Each enterGameN passes its own index to startGameRound, and the matching updateGameN calls
   * updateState; the pairs differ only in that index.
   */
  public final void enterGame0() {
    startGameRound(0);
  }

  public final void updateGame0()
  {
    updateState();
  }

  public final void enterGame1()
  {
    startGameRound(1);
  }

  public final void updateGame1()
  {
    updateState();
  }

  public final void enterGame2()
  {
    startGameRound(2);
  }

  public final void updateGame2()
  {
    updateState();
  }

  public final void enterGame3()
  {
    startGameRound(3);
  }

  public final void updateGame3()
  {
    updateState();
  }

  public final void enterGame4()
  {
    startGameRound(4);
  }

  public final void updateGame4()
  {
    updateState();
  }

  public final void enterGame5()
  {
    startGameRound(5);
  }

  public final void updateGame5()
  {
    updateState();
  }

  public final void enterGame6()
  {
    startGameRound(6);
  }

  public final void updateGame6()
  {
    updateState();
  }

  public final void enterGame7()
  {
    startGameRound(7);
  }

  public final void updateGame7()
  {
    updateState();
  }

  public final void enterGame8()
  {
    startGameRound(8);
  }

  public final void updateGame8()
  {
    updateState();
  }

  public final void enterOperatorLinks()
  {
    startSequence((byte)0);
    canvas.setSoftKeys(0, 0);
    // Hides the soft-key bar; updateOperatorLinks shows it again on event 86.
    AudioHelper.softKeyBar.setActive(false);
  }

  public final void updateOperatorLinks()
  {
    if (isQueued(86))
    {
      AudioHelper.reset();
      AudioHelper.softKeyBar.setActive(true);
      setScreen((short)9, (short)4);
    }
    else if (isQueued(85))
    {
      try
      {
        Config.stop();

        String str = null;

        // The link string comes from Widget.chosenLink after loadSlots succeeds, or after initOnce
        // if it does not.
        if (Widget.loadSlots())
          str = Widget.chosenLink;
        else if (Widget.initOnce())
          str = Widget.chosenLink;
        // platformRequest is only made for a non-null, non-empty string.
        if ((str != null) && (str.compareTo("") != 0))
          CMIDlet.instance.platformRequest(str);
      }
      catch (Exception localException)
      {
        // A failure is only printed, and the current screen stays as it was.
        localException.printStackTrace();
      }
    }
  }

  private static void pushState(boolean paramBoolean1, boolean paramBoolean2)
  {
    // The three-level arrays are created on first use.
    if (maskStack == null)
    {
      maskStack = new int[3];
      ignoreMasks = new int[3];
      savedMaskStack = new int[3];
      stackTop = 0;
    }
    AudioHelper.softKeyBar.pushSoftKeys();
    if (savedCounters == null)
    {
      savedCounters = new int[3][];
      branchBoards = new Widget[3][][];
      savedGenerations = new int[3];
      stackDepth = 0;
    }
    // Only three snapshots are kept; a deeper push still clears screens and queue, but records
    // nothing for popState to restore.
    if (stackDepth < 3)
    {
      savedCounters[stackDepth] = new int[eventQueue.length];
      System.arraycopy(eventQueue, 0, savedCounters[stackDepth], 0, eventQueue.length);
      savedGenerations[stackDepth] = queueLength;
      branchBoards[stackDepth] = new Widget[listeners.length][];
      for (int i = 0; i < listeners.length; i++)
        if (listeners[i] != null)
        {
          // Copies only the first listenerCounts[i] widgets of each non-null row, which is the count
          // popState writes back.
          branchBoards[stackDepth][i] = new Widget[listenerCounts[i]];
          System.arraycopy(listeners[i], 0, branchBoards[stackDepth][i], 0, branchBoards[stackDepth][i].length);
        }
      stackDepth += 1;
    }
    clearListeners();
    clearEventFlags();
    resetQueue();
    savedMaskStack[stackTop] = currentMask;
    // With paramBoolean2 the mask is cursorX and each clear bit marks that slot queued; otherwise
    // every bit is set, e.g. bitCount 4 gives 15, and nothing is queued.
    if (paramBoolean2)
    {
      maskStack[stackTop] = bitmask;
      for (int i = 0; i < activeSlots; i++)
        if ((maskStack[stackTop] & 1 << i) == 0)
          setSlotQueued(i, true);
    }
    else
    {
      maskStack[stackTop] = ((1 << activeSlots) - 1);
    }
    // A grayscale capture of the current screen is added as an overlay only when none is pending.
    if ((paramBoolean1) && (pendingTop < 0))
    {
      Widget[] arrayOfWidget = captureScreenshot(1);
      for (int i = 0; i < arrayOfWidget.length; i++)
        AudioHelper.addOverlay(arrayOfWidget[i]);
      AudioHelper.topLayer = (activeSlots - 1);
      pendingTop = stackTop;
      currentMask = (short)((1 << activeSlots) - 1);
    }
    // popState resumes exactly the slots whose bit is clear in this mask.
    ignoreMasks[stackTop] = pausedTimerMask();
    // paramBoolean2 pauses through pauseTimer(-1000); otherwise each slot whose timer event lies
    // outside 50 to 61 is paused one by one.
    if (paramBoolean2)
      pauseTimer(-1000);
    else
      for (int i = 0; i < slotCount; i++)
      {
        int position = getTimerEvent(i);
        if ((position < 50) || (position >= 62))
          pauseTimer(i);
      }
    stackTop += 1;
  }

  private static void popState()
  {
    // Popping an empty stack does nothing.
    if (stackTop <= 0)
      return;
    // The overlay is removed only when unwinding the level that added it.
    if (--stackTop == pendingTop)
    {
      for (int i = 0; i < 1; i++)
        AudioHelper.removeOverlay();
      pendingTop = -1;
      System.gc();
    }
    // Clears the queued flags that pushState set from the same mask.
    for (int i = 0; i < activeSlots; i++)
      if ((maskStack[stackTop] & 1 << i) == 0)
        setSlotQueued(i, false);
    currentMask = (short)savedMaskStack[stackTop];
    AudioHelper.softKeyBar.popSoftKeys();
    clearListeners();
    clearEventFlags();
    resetQueue();
    // Restores the latest snapshot after the listeners are cleared: queue counters, queueLength and
    // each saved screen slot row with its count.
    if (stackDepth - 1 >= 0)
    {
      stackDepth -= 1;
      System.arraycopy(savedCounters[stackDepth], 0, eventQueue, 0, eventQueue.length);
      savedCounters[stackDepth] = null;
      queueLength = savedGenerations[stackDepth];
      for (int i = 0; i < branchBoards[stackDepth].length; i++)
        if (branchBoards[stackDepth][i] != null)
        {
          listenerCounts[i] = branchBoards[stackDepth][i].length;
          System.arraycopy(branchBoards[stackDepth][i], 0, listeners[i], 0, branchBoards[stackDepth][i].length);
        }
      branchBoards[stackDepth] = null;
    }
    for (int i = 0; i < slotCount; i++)
      if ((ignoreMasks[stackTop] & 1 << i) == 0)
        startTimer(i);
  }

  private void openDialog(int actionId)
  {
    // The current screenId becomes the return key of the new frame.
    pushFrame((byte)0, actionId, screenId, false, 0);
  }

  private void openDialog(int messageId, short nextScreen, boolean autoClose)
  {
    pushFrame((byte)0, messageId, nextScreen, autoClose, 0);
  }

  private void pushFrame(byte paramByte1, int paramInt, short paramShort1, boolean paramBoolean, int paramInt2)
  {
    // each frame packs: [0] id, [1] two shorts (high/low), [2] mode byte, flag bit 7, index in low 7 bits
    if (this.frameIndex >= 0)
    {
      this.frames[this.frameIndex] = new int[3];
      this.frames[this.frameIndex][0] = menuId;

      int i = 0;

      i |= (dialogOpener & 0xFFFF) << 16;
      i |= dialogNextScreen & 0xFFFF;
      this.frames[this.frameIndex][1] = i;
      int j = 0;

      j |= (0xFF00 & savedMode << 8);
      j |= ((savedFlag) ? 1 : 0) << 7;
      j |= 127 & savedIndex;
      this.frames[this.frameIndex][2] = j;
    }
    this.frames[(this.frameIndex + 1)] = new int[3];
    this.frames[(this.frameIndex + 1)][0] = paramInt;

    int k = 0;

    // High half is the current screen, low half the caller's key: screen 44 with key 44 packs to
    // 0x002C002C.
    k |= (screenId & 0xFFFF) << 16;
    k |= paramShort1 & 0xFFFF;
    this.frames[(this.frameIndex + 1)][1] = k;

    int m = 0;

    // The new frame carries only the flag in bit 7; its mode byte and index start at zero.
    m |= ((paramBoolean) ? 1 : 0) << 7;
    this.frames[(this.frameIndex + 1)][2] = m;
    // The dialog's soft keys are cleared before switching to screen 5.
    dialogLeftKey = -1;
    dialogRightKey = -1;
    setScreen((short)5, (short)2);
    // stopRequested is cleared only when screenId is not 5 after setScreen returns.
    if (screenId != 5)
      stopRequested = false;
  }

  private static void setDialogSoftKeys(int left, int right)
  {
    dialogLeftKey = left;
    dialogRightKey = right;
  }

  private void loadDialogFrame()
  {
    // Unpacks the layout written by pushFrame; the short casts sign-extend both halves.
    menuId = frames[frameIndex][0];
    int i = frames[frameIndex][1];

    dialogOpener = (short)(i >> 16);
    dialogNextScreen = (short)i;
    i = frames[frameIndex][2];
    // For a packed value of 0x0385 this gives savedMode 3, savedFlag true and savedIndex 5.
    savedMode = (byte)(i >> 8);
    savedFlag = (i >> 7 & 1) == 1;
    savedIndex = (i & 0x7F);
  }

  public final void saveAndPause()
  {
    saveRecord();
    // pauseReturnScreen holds the screen that was active before switching to screen 6.
    pauseReturnScreen = screenId;
    setScreen((short)6, (short)2);
    stopRequested = false;
  }

  private short resolveState(short paramShort) {
    // A queued event 45 redirects to targetScreen unless that is 5. The result is then resolved in
    // order: 4 becomes finalScreen, then 5 becomes dialogOpener. So a targetScreen of 4 ends up
    // as finalScreen.
    if ((isQueued(45)) && (targetScreen != 5)) {
      paramShort = targetScreen;
    }
    if (paramShort == 4) {
      paramShort = finalScreen;
    }
    if (paramShort == 5) {
      paramShort = dialogOpener;
    }
    return paramShort;
  }

  public final int interruptKind()
  {
    short s;
    // Returns -1 for resolved screens 6, 7 and 3, and 1 for the listed ids, with 48 reaching the
    // trailing return. Every other id returns 0.
    if ((s = resolveState(screenId)) == 6)
      return -1;
    if (s == 7)
      return -1;
    if (s == 3)
      return -1;
    switch (s)
    {
    default:
      return 0;
    case 1:
      return 1;
    case 8:
      return 1;
    case 9:
      return 1;
    case 10:
      return 1;
    case 11:
      return 1;
    case 12:
      return 1;
    case 13:
      return 1;
    case 14:
      return 1;
    case 15:
      return 1;
    case 16:
      return 1;
    case 17:
      return 1;
    case 18:
      return 1;
    case 23:
      return 1;
    case 32:
      return 1;
    case 46:
      return 1;
    case 48:
    }
    return 1;
  }

  public final boolean pausesOnInterrupt()
  {
    if (interruptKind() == 0)
      return true;
    return false;
  }

  // paints the current screen into an offscreen image and turns it into grayscale widgets
  private static Widget[] captureScreenshot(int n) {
    // Captures into a fixed 128 by 118 image.
    Widget[] widgets = new Widget[1];

    int top = 0;
    int i = 118;
    int j = 128;
    emptyImage = Image.createImage(j, i);
    int k = 5000;
    // Waits for paintDone, but gives up after 5000 yields so the capture cannot hang.
    while ((!AudioHelper.ready) && (--k >= 0)) {
      Thread.yield();
    }
    AudioHelper.prepareCapture();
    CMIDlet.canvas.paint(emptyImage.getGraphics());
    for (int part = 0; part < 1; part++) {
      if (part == 0) {
        i = 118 - top;
      }
      int[] arrayOfInt = new int[j * i];
      emptyImage.getRGB(arrayOfInt, 0, j, 0, top, j, i);
      for (int p = 0; p < arrayOfInt.length; p++) {
        // Weighted luminance of 0.3, 0.59 and 0.11 in integer steps. Pure white gives 76 + 150 +
        // 28 = 254, so the value stays below 256 and the modulo leaves it unchanged.
        int gray = (arrayOfInt[p] >> 16 & 0xFF) * 3 / 10 + (arrayOfInt[p] >> 8 & 0xFF) * 59 / 100 + (arrayOfInt[p] & 0xFF) * 11 / 100;
        int level = gray % 256;
        // Writes the gray level to all three channels with full alpha.
        arrayOfInt[p] = 0xFF000000 | level << 16 | level << 8 | level;
      }
      Image localImage = Image.createRGBImage(arrayOfInt, j, i, false);
      // Collects garbage and sleeps between the large allocations.
      System.gc();
      try {
        Thread.sleep(15L);
      } catch (InterruptedException localInterruptedException) {
        localInterruptedException.printStackTrace();
      }
      // The widget is placed at y = top, which is 0 for the single part.
      widgets[part] = Widget.createImageWidget(0, (short)top, localImage, (byte)-1);
      System.gc();
      try {
        Thread.sleep(15L);
      } catch (InterruptedException localInterruptedException) {
        localInterruptedException.printStackTrace();
      }
      top += i;
    }
    // Drops the offscreen image once its pixels have been copied.
    emptyImage = null;
    System.gc();
    try {
      Thread.sleep(20L);
    } catch (InterruptedException localInterruptedException) {
      localInterruptedException.printStackTrace();
    }
    return widgets;
  }

  public static void saveOnExit() {
    // Only persists the record; no screen or stack state is touched.
    saveRecord();
  }

  public final boolean allowsSwitch() {
    // Returns false for the listed screens. Screens 40, 43 and 14 return false only while menuMode
    // is 1 or 2; case 14 breaks out to the trailing switch, which applies that same rule.
    switch (screenId)
    {
    default:
      return true;
    case 33:
    case 15:
    case 22:
    case 16:
    case 35:
    case 37:
    case 27:
      return false;
    case 40:
      switch (menuMode)
      {
      case 0:
      default:
        return true;
      case 1:
      case 2:
      }
      return false;
    case 43:
      switch (menuMode)
      {
      case 0:
      default:
        return true;
      case 1:
      case 2:
      }
      return false;
    case 14: } switch (menuMode)
    {
    default:
      return true;
    case 1:
    case 2:
    }

    return false;
  }
}
