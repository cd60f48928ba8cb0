/*
 * Keeps the game's shared state in static fields and provides helpers used across it. It manages a
 * pool of up to twenty value slots: openSlot reuses a freed slot below flagCount before growing
 * the pool, and getSlotFlags reads the slots' active flags back as one bitmask. It also provides
 * ASCII byte-string helpers and packs three message entries into one 216-byte record, which is
 * written over record 1 of recordStore. Entries of the five bundled resource files are cached in
 * resourceData; getResourceBytes opens a stream on demand, reads the file's index once, loads the
 * entry and closes the stream only if it opened it.
 */
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so all GameEngine instances share the same slots, caches and
 * streams.
 */
public final class GameEngine implements Runnable {
    public static long markTime = -1L;
    /**
     * Twenty slots of five ints each: [0] is -1 when free and 0 when in use, [1] the current
     * value, [2] a second value, [3] the value [1] is restored from, [4] the value set from the
     * last setSlot argument.
     */
    private static int[][] rectData = new int[20][5];
    /**
     * Per-slot flags; getSlotFlags packs them with bit i for slot i.
     */
    private static boolean[] activeFlags = new boolean[20];
    /**
     * Number of slots handed out so far; openSlot only scans below it and grows it by one when no
     * freed slot exists, and clearSlots never lowers it.
     */
    public static int flagCount;

    private static long startTime;

    private static long frameTime;

    private static int count;
    private static int count2;

    private static RecordStore recordStore;
    /**
     * Resource files indexed 0 to 4; resourceStreams, positions, resourceData, layers and counters
     * all use the same index.
     */
    private static final String[] resourcePaths  = {"/ani.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res"};
    private static int[] positions   = new int[5];
    /**
     * Per resource, loaded entries by entry number; a non-null entry is returned by
     * getResourceBytes without touching the stream again.
     */
    private static byte[][][] resourceData = new byte[5][][];
    private static int[][] layers  = new int[5][];
    private static InputStream[] resourceStreams = new InputStream[5];
    private static int[] counters   = new int[5];

    private static int[] headerValues = {15,27,141,1};

    private static int[] checkValues;
    private static short cursorX;
    private static short cursorY;
    private static short noteVelocity;
    private static int bufferPos;

    private static short[][] layoutData;
    private static int[][] layoutSizes;
    public static byte[][][] extras;
    public static int[][] extraSizes;
    private static short[][][] animFrames;
    private static short[] frameOffsets;
    private static short[] bitWidths;

    private static byte[] dataBuffer;
    private static byte[][] chunkData;

    private static final byte[] pngSignature;
    private static final int[] crcTable;

    /**
     * messageData, messageTexts, charIndexTable and entryFlags hold the three entries that
     * fillRecordBuffer packs for saving.
     */
    private static byte[][] messageData = new byte[3][];
    private static byte[][] messageTexts = new byte[3][];
    private static int[][] charIndexTable = new int[3][];
    private static boolean[] entryFlags = new boolean[3];

    private static int[][] cursorTable;
    private static byte[] cachedBuffer;
    private static int[] cachedIndex;
    private static boolean cacheInvalid;
    private static int currentLevel;

    private static int difficulty;
    private static int cacheIndex;
    private static int cameraOffset;

    private static int[] bitmapPages = {2, 3, 4, -1, 5, 16777219};
    private static byte[] fontIndex = {0, 1, 2, -1, 3, 1};
    private static Font font = Font.getFont(0, 0, 8);
    private static byte[] charWidths = {5, 5, 5, 5, 5, 5};
    private static byte[] charSpacing = {1, 1, 1, 1, 1, 1};

    private static int[] glyphHeights = new int[4];
    private static Hashtable[] charMaps = new Hashtable[4];
    private static byte[][][] charEntries = new byte[4][][];

    private static byte currentSong;
    private static byte currentTrack;
    private static byte[] menuState;
    private static int[][] groupItems;
    private static int index;
    private static int lastSceneId;
    private static int baseX;
    private static int baseY;

    private static byte subState;
    private static byte[][] savedPatterns;
    private static int[] cachedStats;
    private static byte[][][] navGraph;
    private static int currentPage;
    private static int effectId;
    private static Sprite activeSprite;

    public static boolean soundEnabled;

    private static short currentKind;
    private static short currentParam;
    private static byte currentArg;
    private static boolean flagActive;
    private static int menuChoice;
    private static int pendingHintSound;
    private static int pageMode;
    private static int lastKey;
    private static int auxValue;

    private static int bitPosition;
    private static boolean actionPending;
    private static int pendingIndex;

    private static short battleTimer;
    private static short cancelState;

    public static boolean paused;
    public static int backState;

    private static int bitLength;
    private static boolean dirty;
    private static Controller controller;
    private static int selectionStart;
    private static int selectionEnd;
    private static int selectionAnchor;
    private static int[] slotValues;
    private static int[] activeQueue;

    private static int pendingActions;
    private static int queueHead;

    public static Sprite[][] objectGrid;
    public static int[] objectCounts;
    private static int[][] objectTable;
    private static int[] objectFlags;
    private static Sprite[][][] objectLayers;

    private static int eventIndex;
    private static GameEngine activeEngine;

    private static short[] animTable;
    private static short[] animDelays;
    private static byte[] animFlags;
    private static short[] animPositions;
    private static byte[] actionTypes;
    private static short[] anchorX;
    private static short[] anchorY;
    private static byte[] animActive;
    private static short animFlagsA;
    private static short activeMask;
    private static short animFlagsC;
    private static short animFlagsD;
    private static short animFlagsE;
    private static short animFlagsF;
    private static short animFlagsG;
    private static byte[] workBytes;
    private static byte[] tempBytes;
    private static byte[] scratchBytes;
    static int frameCounter;

    private static long randomState;
    private static long loadTime;
    protected short baseIndex;
    private short altKind;
    private short alt2Kind;
    private short posY;
    private boolean started = false;
    private boolean running;
    private boolean halted;
    private static DisplayManager display;
    private static GameEngine instance;
    private static boolean initialized;
    private static Sprite activeWidget;
    private Sprite firstSprite;
    private Sprite secondSprite;
    private Sprite thirdSprite;

    private static int battleRound;
    private static int[] battleValues;
    private static int[] battleLimits;
    private static int[] battleScores;
    private static int battleMode = -1;
    private static int battleTarget;
    private int[][] eventStack = new int[3][];
    private byte activeSlot = -1;

    static {
        int[] defaults = {15, 5, 10, 1};
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        crcTable = new int[256];
        // Each entry is built by shifting the byte value right eight times and XORing in the
        // polynomial whenever the bit shifted out was 1.
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (byte j = 0; j < 8; j++) {
                boolean bl1 = (crc & 1) == 1;
                crc >>= 1;
                // Clears the sign bit after the arithmetic shift so it behaves as an unsigned
                // shift; otherwise a set top bit would be copied down and give wrong table values.
                crc = 0x7FFFFFFF&crc;
                if (bl1) {
                    crc ^= 0xEDB88320;
                }
            }
            crcTable[i] = crc;
        }
        cursorTable = new int[3][];
        currentSong = 0;
        currentTrack = 0;
        menuState = new byte[5];
        groupItems = new int[][]{new int[0], {10}, new int[0], {11, 12, 13, 14, 15}, {9}, new int[0]};
        subState = -1;
        cachedStats = new int[]{18, 6, 19};
        soundEnabled = false;
        currentArg = -1;
        pendingHintSound = -1;
        pendingIndex = -1;
        paused = false;
        selectionStart = -1;
        selectionEnd = -1;
        selectionAnchor = -1;
        slotValues = new int[3];
        activeQueue = new int[22];
        pendingActions = 0;
        queueHead = 0;
        objectGrid = new Sprite[85][];
        objectCounts = new int[85];
        display = null;
        instance = null;
        activeWidget = null;
        battleTarget = -1;
    }

    public static void clearSlots() {
        // Marks all 20 slots free but leaves flagCount and the active flags as they were, so
        // openSlot will then reuse slots from index 0.
        for (int i = 0; i < 20; i++) {
            rectData[i][0] = -1;
        }
    }

    public static int openSlot(int a, int b, boolean flag) {
        int x = 0;
        int i = 0;
        // Takes the lowest freed slot below flagCount; for example, with flagCount 3 and slot 1
        // freed it returns 1 and flagCount stays 3.
        while (i < flagCount) {
            if (rectData[i][0] < 0) {
                x = i;
                break;
            }
            i++;
        }
        // No freed slot was found, so a new one is taken at the end of the pool.
        if (i == flagCount) {
            x = flagCount++;
        }
        // With flag set, the fifth column starts equal to a; otherwise it starts at 0.
        if (flag) {
            setSlot(x, a, b, a);
        } else {
            setSlot(x, a, b, 0);
        }
        return x;
    }

    private static int getSlotValue(int i) {
        // Returning -1 for a negative index matches the negative-index guards in the other slot
        // methods.
        if (i < 0) return -1;
        return rectData[i][2];
    }

    private static void setSlot(int i, int a, int b, int c) {
        if (i < 0) return;
        // Column 3 keeps a copy of a so restoreSlotState can later reset column 1 to it.
        rectData[i][0] = 0;
        rectData[i][1] = a;
        rectData[i][2] = b;
        rectData[i][3] = a;
        rectData[i][4] = c;
        activeFlags[i] = true;
    }

    public static void restoreSlot(int x) {
        restoreSlotState(x, false);
    }

    public static void restoreSlotState(int x, boolean flag) {
        if (x < 0) return;
        // Puts the current value back to the one stored by setSlot and marks the slot in use
        // again, even if it had been freed.
        rectData[x][1] = rectData[x][3];
        rectData[x][0] = 0;
        if (flag) {
            activeFlags[x] = false;
        }
    }

    public static void freeSlot(int n) {
        if (n < 0) return;
        // Only the state column changes, so the old values stay in place until setSlot overwrites
        // them; the active flag is left set.
        rectData[n][0] = -1;
        activeFlags[n] = true;
    }

    private static void freeAllSlots() {
        for (int i = 0; i < flagCount; i++) {
            rectData[i][0] = -1;
        }
    }

    // -1000 applies to every slot
    public static void clearFlag(int x) {
        if (x == -1000) {
            for (int i = 0; i < flagCount; i++) {
                activeFlags[i] = false;
            }
            return;
        }
        // Other negative values, such as the -1 returned by getSlotValue, are ignored.
        if (x < 0) return;
        activeFlags[x] = false;
    }

    public static void setFlag(int x) {
        if (x == -1000) {
            for (int i = 0; i < flagCount; i++) {
                activeFlags[i] = true;
            }
            return;
        }
        if (x < 0) return;
        activeFlags[x] = true;
    }

    public static int getSlotFlags() {
        // With slots 0 and 2 active the result is 5; twenty slots fit within the 32 bits of an
        // int.
        int result = 0;
        for (int i = 0; i < flagCount; i++) {
            if (activeFlags[i]) {
                result |= 1 << i;
            }
        }
        return result;
    }

    public static String bytesToString(byte[] bs) {
        return new String(bs);
    }

    public static char byteToChar(byte b) {
        // Maps the signed byte into 0 to 255, so -1 becomes char 255 rather than a negative value.
        return (char) (b >= 0 ? (int)b : 256 + b);
    }

    private static byte[] intToBytes(int n) {
        // 33 bytes is more than the ten digits and sign that an int needs.
        byte[] digits = new byte[33];
        int index = 33;
        boolean flag = n < 0;
        if (flag) {
            n = -n;
        }
        // The index == 33 test makes the loop run once for zero, giving "0". Digits are written
        // right to left, so -42 yields '4' and '2' and then the ASCII minus sign, three bytes in
        // all.
        while (n > 0 || index == 33) {
            int a = n % 10;
            n /= 10;
            index--;
            digits[index] = (byte) (a + '0');
        }
        if (flag) {
            index--;
            digits[index] = 45;
        }
        byte[] result = new byte[33 - index];
        System.arraycopy(digits, index, result, 0, result.length);
        return result;
    }

    private static byte[] charToBytes(char c) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) c;
        return bytes;
    }

    public static boolean arrayEquals(byte[] a, byte[] b) {
        // Lengths are checked first; bytes are then compared from the last one down.
        int i = a.length;
        if (i - b.length != 0) return false;
        while (--i >= 0) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] concatBytes(byte[] a, byte[] b) {
        // A copy is returned even when only one side is null, so the result never shares an array
        // with an argument; null is returned only when both are null.
        if (a == null && b == null) return null;
        if (a == null) {
            byte[] buf = new byte[b.length];
            System.arraycopy(b, 0, buf, 0, b.length);
            return buf;
        }
        if (b == null) {
            byte[] buf = new byte[a.length];
            System.arraycopy(a, 0, buf, 0, a.length);
            return buf;
        }
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // Replaces every occurrence of pattern in source with replacement
    public static byte[] replaceBytes(byte[] source, byte[] pattern, byte[] replacement) {
        if (source != null && pattern != null && replacement != null && pattern.length != 0) {
            int matched = 0;
            // Matches never overlap, so at most source.length / pattern.length of them, plus one
            // sentinel entry, fit in starts.
            int[] starts = new int[source.length / pattern.length + 1];
            int found = 0;
            for (int i = 0; i < source.length; i++) {
                if (source[i] == pattern[matched]) {
                    matched++;
                } else {
                    // On a mismatch the scan steps back to one past the start of the partial
                    // match, so a match beginning inside it is still found.
                    i -= matched;
                    matched = 0;
                }
                if (matched == pattern.length) {
                    // Stores where the match begins in the result, shifted left by the length lost
                    // to earlier replacements; with source abXab, pattern ab and replacement Z,
                    // the second match at 3 is stored as 2.
                    starts[found] = i - matched + 1 - found * (pattern.length - replacement.length);
                    matched = 0;
                    found++;
                }
            }
            // With no match, the source array itself is returned, not a copy.
            byte[] result = source;
            if (found > 0) {
                result = new byte[source.length - found * (pattern.length - replacement.length)];
                // Sentinel that lets the copy loop read starts[current] after the last match.
                starts[found] = result.length;
                int current = 0;
                // Each result byte comes either from the current replacement window or from
                // source, offset by the bytes removed so far; in the example, positions 0 to 2
                // take Z, source[2] which is X, and Z again, giving ZXZ.
                for (int i = 0; i < result.length; i++) {
                    if (i - starts[current] == replacement.length) {
                        current++;
                    }
                    if (i - starts[current] < replacement.length && i - starts[current] >= 0) {
                        result[i] = replacement[i - starts[current]];
                    } else {
                        result[i] = source[i + current * (pattern.length - replacement.length)];
                    }
                }
            }
            return result;
        }
        return source;
    }

    public static boolean isLowerCase(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    private static byte toLowerByte(byte b) {
        // Masking to 0 to 255 first keeps negative bytes from counting as letters; only ASCII A to
        // Z are changed.
        char c = (char) (b & 0xFF);
        if (c >= 'A' && c <= 'Z') {
            return (byte) (c + 32);
        }
        return b;
    }

    private static boolean isVowel(byte b) {
        byte lower = toLowerByte(b);
        // Compares against the five lowercase ASCII vowels after folding uppercase ones down.
        if (lower != 97 && lower != 101 && lower != 105 && lower != 111 && lower != 117) {
            return false;
        }
        return true;
    }

    public static boolean isAsciiLetter(byte b) {
        // ASCII a to z and A to Z only; bytes above 127 are negative as Java bytes and fall
        // outside both ranges.
        if (b >= 97 && b <= 122 || b >= 65 && b <= 90) {
            return true;
        }
        return false;
    }

    public static byte[] toUpperCase(byte[] a) {
        if (a == null) return null;
        // Writes into a new array, so the input is left unchanged.
        byte[] buf = new byte[a.length];
        int i = -1;
        while (++i < a.length) {
            byte b = a[i];
            char c = (char) (b & 0xFF);
            if (isLowerCase(c)) {
                if (c >= 'a' && c <= 'z') {
                    buf[i] = (byte) (c - 32);
                } else {
                    buf[i] = b;
                }
            } else {
                buf[i] = b;
            }
        }
        return buf;
    }

    private static void saveToRecord() {
        try {
            // 216 bytes is three entries of 72 bytes each.
            byte[] data = new byte[216];

            fillRecordBuffer(data);

            int n = 1;
            byte[] bytes = data;
            int off = 0;
            int len = 216;
            // Overwrites record 1 in place; any exception, including one from an absent store or
            // record, is swallowed and nothing is saved.
            recordStore.setRecord(n, bytes, off, len);
        } catch (Exception ignored) {
        }
    }

    // Each of the 3 entries takes 72 bytes: 8 name bytes, 60 text bytes, 2 bytes, a 16-bit value with the flag in its top bit
    private static void fillRecordBuffer(byte[] buf) {
        int offset = 0;
        for (int t = 0; t < 3; t++) {
            // A skipped entry writes only a zero first byte and advances a full 72 bytes, relying
            // on the new buffer already being zero.
            if (!hasPage(t)) {
                buf[offset] = 0;
                offset += 72;
                continue;
            }
            System.arraycopy(messageData[t], 0, buf, offset, messageData[t].length);
            offset += messageData[t].length;
            // Pads the name with zeros up to its 8-byte field.
            for (int a = messageData[t].length; a < 8; a++) {
                buf[offset++] = 0;
            }
            // A missing text zeroes its first byte and skips 64 bytes, covering the 60 text bytes
            // and the four trailing bytes.
            if (messageTexts[t] == null) {
                buf[offset] = 0;
                offset += 64;
                continue;
            }
            System.arraycopy(messageTexts[t], 0, buf, offset, messageTexts[t].length);
            offset += messageTexts[t].length;
            for (int a = messageTexts[t].length; a < 60; a++) {
                buf[offset++] = 0;
            }
            int[] arr = charIndexTable[t];
            // Only the low byte of arr[0] and of arr[1] is kept.
            buf[offset++] = (byte) arr[0];
            buf[offset++] = (byte) arr[1];
            byte[] sh = new byte[2];
            short val = (short) arr[2];
            // Written big-endian; for example, arr[2] of 300 with the flag set is stored as 0x81
            // then 0x2C.
            sh[0] = (byte) (val >> 8);
            sh[1] = (byte) val;
            System.arraycopy(sh, 0, buf, offset, 2);
            buf[offset] |= (entryFlags[t] ? 1 : 0) << 7;
            offset += 2;
        }
    }

    public static void closeStore() {
        if (recordStore == null) return;
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private static void openResource(int idx) {
        try {
            String activity = "";
            int a = idx;
            InputStream[] outer = resourceStreams;
            String[] res = resourcePaths;
            // Loads the file from the class path; the leading slash makes the path absolute.
            // getResourceAsStream returns null for a missing file, which leaves a null stream.
            InputStream stream = activity.getClass().getResourceAsStream(res[a]);
            InputStream t = stream;
            InputStream[] arr = outer;
            int i = a;
            arr[i] = t;
        } catch (Exception ignored) {
        }
        // The read position is reset to 0 even when opening failed.
        int n = idx;
        int[] arr = positions;
        int i = n;
        arr[i] = 0;
    }

    private static void closeResource(int idx) {
        try {
            if (resourceStreams[idx] != null) {
                resourceStreams[idx].close();
                // Nulling the slot lets getResourceBytes see that the stream is closed and reopen
                // it next time.
                resourceStreams[idx] = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeAllResources() {
        try {
            int j = 0;
            while (j < 5) {
                if (resourceStreams[j] != null) {
                    resourceStreams[j].close();
                    resourceStreams[j] = null;
                }
                j++;
            }
        } catch (Exception ignored) {
        }
    }

    private static byte[] getResourceBytes(byte idx, int entry) {
        // A cached entry is returned without opening or reading the file.
        if (resourceData[idx] != null && resourceData[idx][entry] != null) {
            return resourceData[idx][entry];
        }
        boolean opened = false;
        // Records whether this call opened the stream, so a stream already opened by a caller
        // stays open afterwards.
        if (resourceStreams[idx] == null) {
            openResource(idx);
            opened = true;
        }
        // The resource's entry index is read only on first use.
        if (layers[idx] == null) {
            readIndex(idx);
        }
        loadEntries(idx, entry);
        if (opened) {
            closeResource(idx);
        }
        return resourceData[idx][entry];
    }
}
