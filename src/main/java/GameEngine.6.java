/*
 * Holds a lazily created single engine, with most of its state in static arrays: up to five
 * animation slots in actionTypes plus per-channel short bitmasks whose bit i belongs to channel i.
 * reset clears every channel, removeTrack drops the highest one, and setChannelValue picks a frame
 * for a channel and opens or drops its sound slot from the frame's data word. Byte and bit readers
 * decode packed data, and a 48-bit generator supplies random numbers once seedRandom has run. The
 * constructor loads a length-prefixed data buffer from resource stream 3, splits it with
 * splitRecords and then enters state 7.
 */
import java.io.IOException;
import java.io.InputStream;

public final class GameEngine implements Runnable {

    private static boolean[] activeFlags = new boolean[20];
    private static long frameTime;
    protected short baseIndex;
    private short altKind;

    private short alt2Kind;
    private short posY;

    private boolean needsRedraw = false;
    private boolean fadeActive;

    private boolean dirty2;
    private static int count;

    private static int count2;

    private static InputStream[] resourceStreams = new InputStream[5];
    private static int[] checkValues = new int[]{0xf, 0x1b, 0x8d, 0x1};
    private static int bufferPos;

    private static short[][][] animFrames;

    private static byte[] dataBuffer;

    private static byte[][] messageData;

    private static byte[][] messageTexts;

    private static int[][] charIndexTable;

    private static int[] cachedIndex;
    private static int originX;

    private static int[] glyphHeights;

    private static int index;
    private static int baseX;
    private static int baseY;
    private static int[] cachedStats;

    private static int menuChoice;

    private static int pendingHintSound;
    private static boolean actionPending;
    private static int bitPosition;
    private static int bitLength;

    private static boolean dirty;

    private static int[] activeBits;

    private static short[] animTable;
    private static short[] animDelays;
    private static byte[] animFlags;
    private static byte[] actionTypes;
    private static short[] anchorX;
    private static short[] anchorY;
    private static short activeMask;
    private static short animFlagsC;
    private static short animFlagsD;
    private static short animFlagsE;
    private static short animFlagsF;
    private static short animFlagsG;


    private static byte[] itemsType3;
    static int channelCount;

    private static long randomState;
    private static long loadTime;
    private static GameScreen display;
    private static GameEngine instance;
    private static Sprite activeWidget;
    private static int battleRound;
    private int[][] eventStack = new int[3][];
    private byte activeSlot = -1;

    /**
     * Scans the five action slots in order, and -10 marks an empty slot that ends the search.
     * Returns -10 when nothing matches: with actionTypes {2, 7, -10, ...}, kind 7 gives 1, while
     * kind 9 stops at index 2 and gives -10.
     */
    static int findSlot(int kind) {
        for (int i = 0; i < 5; i++) {
            if (actionTypes[i] == kind) {
                return i;
            }
            if (actionTypes[i] == -10) {
                break;
            }
        }
        return -10;
    }

    /**
     * A negative slot, such as findSlot's -10, gives 0 instead of indexing anchorX.
     */
    private static int getStartTick(int slot) {
        if (slot < 0) {
            return 0;
        }
        return anchorX[slot];
    }

    /**
     * A negative slot gives 0 instead of indexing anchorY.
     */
    private static int getEndTick(int slot) {
        if (slot < 0) {
            return 0;
        }
        return anchorY[slot];
    }

    /**
     * Joins the first two bytes of the slot's frame entry little-endian, element 1 high and
     * element 0 low: 0x34 and 0x12 give 0x1234. The result is a short, so a high byte of 0x80 or
     * more makes it negative, and setChannelValue treats that as no slot to open.
     */
    private static short readWord(int slot, int frame) {
        byte actionType = actionTypes[slot];
        return (short) ((short) ((animFrames[actionType][frame][1] & 0xFF) << 8)
                | (short) (animFrames[actionType][frame][0] & 0xFF));
    }

    /**
     * Does nothing when no channels exist. Otherwise it nulls every sprite in each channel's
     * layer, calling clear only on active ones, empties all five action slots, frees each
     * channel's non-negative slot handle and zeroes every mask and anchor.
     */
    public static void reset() {
        if (channelCount <= 0) {
            return;
        }
        for (int i = 0; i < channelCount; i++) {
            for (int j = 0; j < GameScreen.layerSizes[i]; j++) {
                if (GameScreen.sprites[i][j] != null) {
                    if (GameScreen.sprites[i][j].active) {
                        GameScreen.sprites[i][j].clear();
                    }
                    GameScreen.sprites[i][j] = null;
                }
            }
            GameScreen.layerSizes[i] = 0;
        }
        for (int i = 0; i < channelCount; i++) {
            GameScreen.clearLayerCount(i);
        }
        for (int i = 0; i < 5; i++) {
            actionTypes[i] = -10;
        }
        for (int i = 0; i < channelCount; i++) {
            if (animFlags[i] >= 0) {
                freeSlot(animFlags[i]);
                animFlags[i] = -10;
            }
        }
        channelCount = 0;
        animFlagsF = 0;
        animFlagsG = 0;
        activeMask = 0;
        animFlagsC = 0;
        animFlagsD = 0;
        animFlagsE = 0;
        for (int i = 0; i < anchorX.length; i++) {
            anchorX[i] = 0;
            anchorY[i] = 0;
        }
    }

    private static void removeTrack(int slot) {
        // With one channel or none left, a full reset does the work.
        if (1 >= channelCount) {
            reset();
            return;
        }
        // This loop runs once, for index channelCount - 1, so only the highest channel loses its
        // slot, masks, anchors and layer before the count drops.
        for (int i = channelCount - 1; i < channelCount; i++) {
            actionTypes[i] = -10;
            anchorX[i] = 0;
            anchorY[i] = 0;
            if (animFlags[i] >= 0) {
                freeSlot(animFlags[i]);
            }
            animFlagsD &= ~(1 << i);
            animFlagsC &= ~(1 << i);
            activeMask &= ~(1 << i);
            animFlagsF &= ~(1 << i);
            animFlagsG &= ~(1 << i);
            animFlagsE &= ~(1 << i);
            GameScreen.clearLayerCount(i);
            GameScreen.clearLayer(0, i);
        }
        channelCount--;
        // Input stays locked only while some remaining channel has its G bit set and its
        // activeMask bit clear.
        if (!GameScreen.inputLocked) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < channelCount; i++) {
            if ((animFlagsG & 1 << i) == 0 || (activeMask & 1 << i) != 0) {
                continue;
            }
            found = true;
            break;
        }
        if (!found) {
            GameScreen.setInputLocked(false);
        }
    }

    /**
     * Values outside 0 to animDelays[channel] - 1 are ignored. The old slot is freed first, and a
     * positive frame word opens a new one with id 0x32 + channel (channel 2 gives 0x34) and sets
     * the channel's E bit; a non-positive word stores -10 and clears the E bit.
     */
    private static void setChannelValue(int channel, int value) {
        if (value < 0 || value >= animDelays[channel]) {
            return;
        }
        animTable[channel] = (short) value;
        if (animFlags[channel] != -10) {
            freeSlot(animFlags[channel]);
        }
        if ((animFlagsG & 1 << channel) != 0) {
            GameScreen.setInputLocked(true);
        }
        short word = readWord(channel, animTable[channel]);
        if (word > 0) {
            animFlags[channel] = (byte) openSlot(word, 0x32 + channel, false);
            clearFlag(animFlags[channel]);
            animFlagsE |= 1 << channel;
            setActive(channel, false);
        } else {
            animFlags[channel] = -10;
            animFlagsE &= ~(1 << channel);
        }
        loadItems(channel, value);
    }

    /**
     * Maps an action kind to its slot through findSlot, and a kind with no slot changes nothing.
     */
    private static void updateSlot(int slot, int value) {
        int slotIndex;
        if ((slotIndex = findSlot(slot)) < 0) {
            return;
        }
        animTable[slotIndex] = (short) value;
        loadItems(slotIndex, value);
    }

    private static void refreshSlot(int slot) {
        int slotIndex = findSlot(slot);
        updateSlot(slot, animTable[slotIndex]);
    }

    /**
     * Both keys carry 0x1a in their low 16 bits, so both sprites must have imageId 0x1a; the two
     * lookups differ only in what getPage gives for each key.
     */
    private static void applyPair(Sprite sprite, int id) {
        sprite.setScrollers(findEntry(id, 0x30000 + 0x1a, 0), findEntry(id, 0x40000 + 0x1a, 0));
    }

    /**
     * itemsType3[0] holds the count and the entries after it are sprite indices in layer slot.
     * skip drops only on a match, so skip 1 returns the second matching sprite.
     */
    private static Sprite findEntry(int slot, int key, int skip) {
        for (int i = 0; i < itemsType3[0]; i++) {
            Sprite sprite;
            if ((sprite = GameScreen.sprites[slot][itemsType3[i + 1]]).imageId == (key & 0xFFFF) &&
                    sprite.frameIndex == getPage(key) &&
                    --skip < 0) {
                return sprite;
            }
        }
        return null;
    }

    public static void seedRandom() {
        // loadTime becomes the 48-bit mask that nextRandom applies to every step.
        randomState = System.currentTimeMillis();
        loadTime = 0xffffffffffffL;
    }

    // 48-bit linear congruential step, same constants as java.util.Random
    private static int nextRandom(int bound) {
        // After masking to 48 bits, bits 16 to 47 are taken, the sign bit is cleared and the
        // remainder by bound is returned, so bound must not be zero.
        return ((int) ((randomState =
                randomState * 0x5deece66dL + 11L & loadTime) >>> 16) & 0x7fffffff) % bound;
    }

    // Reads count bits MSB-first from a bit offset; fields wider than 9 bits are sign-magnitude
    private static int readBits(int count, byte[] data, int offset) {
        // Example: data {0xA0}, offset 0, count 3 reads bits 1, 0, 1 and gives 5; a 10-bit field
        // 0x201 has its top bit set and becomes -1.
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            if ((data[i >> 3] & (1 << 7 - (i & 7))) != 0) {
                value |= 1 << count - 1 - (i - offset);
            }
        }

        if (count > 9 && (value & 1 << count - 1) != 0) {
            value = -(value & ~(1 << count - 1));
        }
        return value;
    }

    /**
     * Same decoding as readBits, but each short element is treated as holding 8 bits, so only bits
     * 7 to 0 of each element are tested.
     */
    private static int readBitsShort(int count, short[] data, int offset) {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            if ((data[i >> 3] & (1 << 7 - (i & 7))) != 0) {
                value |= 1 << count - 1 - (i - offset);
            }
        }
        if (count > 9 && (value & 1 << count - 1) != 0) {
            value = -(value & ~(1 << count - 1));
        }
        return value;
    }

    /**
     * Bytes {1, 2, 3, 4} give 0x04030201 when bigEndian is false and 0x01020304 when it is true.
     */
    private static int readInt(byte[] data, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = offset; i < offset + 4; i++) {
            value += (data[i] & 0xff) << ((bigEndian ? offset + 3 - i : i - offset) << 3);
        }
        return value;
    }

    /**
     * Writes big-endian, so 0x01020304 gives {1, 2, 3, 4}, the layout readInt reads back with
     * bigEndian true.
     */
    private static byte[] intToBytes2(int value) {
        byte[] out = new byte[4];
        for (int i = 3; i >= 0; i--) {
            out[i] = (byte) (0xff & value);
            value >>= 8;
        }
        return out;
    }

    private static short readShort(byte[] data, int offset) {
        // Little-endian: {0x34, 0x12} gives 0x1234, with the high byte keeping its sign.
        return (short) ((short) (0xff & data[offset]) | (short) ((short) data[offset + 1] << 8));
    }

    private void resetState() {
        // Returns altKind to alt2Kind with posY 1, sets both fade and dirty flags, marks 45 active
        // and clears needsRedraw.
        altKind = alt2Kind;
        posY = 1;
        fadeActive = true;
        dirty2 = true;
        markActive(45);
        needsRedraw = false;
    }

    /**
     * Like resetState but with a caller-chosen kind and y, and needsRedraw is left as it is.
     */
    private void setState(short kind, short y) {
        this.altKind = kind;
        fadeActive = true;
        dirty2 = true;
        this.posY = y;
        markActive(45);
    }

    /**
     * Changes only the kind; posY stays, and fadeActive is cleared rather than set.
     */
    private void setPosition(short kind) {
        this.altKind = kind;
        fadeActive = false;
        dirty2 = true;
        markActive(45);
    }

    private final void handleStep() {
        // Dispatches on baseIndex, and kinds other than 4, 5, 6 and 11 do nothing.
        switch (baseIndex) {

            case 4: {
                popState();
                // When dirty is set the whole event stack is dropped; otherwise the top entry is
                // removed and the one below it restored.
                if (dirty) {
                    activeSlot = -1;
                } else {
                    activeSlot--;
                    if (activeSlot >= 0) {
                        restoreState();
                    }
                    // Shifts later entries down element by element into the existing arrays: if
                    // activeSlot becomes 0, eventStack[2] is copied into eventStack[1], but only
                    // when eventStack[2] is not null.
                    for (int i = activeSlot + 1; i < 2
                            && eventStack[i + 1] != null; i++) {
                        for (int j = 0; j < 3; j++) {
                            eventStack[i][j] = eventStack[i + 1][j];
                        }
                    }

                }
                while (dirty && battleRound > 0) {
                    popState();
                }
                dirty = false;
                actionPending = true;
                break;
            }
            case 5: {
                // Drops the highest animation channel before unwinding state, then releases every
                // key.
                removeTrack(1);
                popState();
                while (dirty && battleRound > 0) {
                    popState();
                    activeSlot = -1;
                }
                dirty = false;
                GameScreen.releaseAllKeys();
                break;
            }
            case 6: {
                popState();
                break;
            }
            case 11: {
                // activeWidget must be set when this kind runs, and the reference is dropped after
                // clearing.
                activeWidget.clear();
                activeWidget = null;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Creates the engine on first call, and each later call returns that same object.
     */
    public static GameEngine getInstance() {
        if (instance == null) {
            instance = new GameEngine();
        }
        return instance;
    }

    private GameEngine() {
        baseIndex = 0;
        // initState runs before any data is loaded, and the display is taken only after
        // splitRecords has split the loaded buffer.
        initState(this);
        openResource(3);
        try {
            //Load data
            dataBuffer = new byte[(short) ((short) resourceStreams[3].read()
                    | (short) (resourceStreams[3].read() << 8))];
            readFully(resourceStreams[3], dataBuffer);
        } catch (IOException ex) {
        }
        closeResource(3);
        splitRecords();
        display = CMIDlet.canvas;
        setState((short) 7, (short) 2);
    }

}
