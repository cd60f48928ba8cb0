/*
 * Drives menu and screen state for a game. It grows a graph of resource byte tables whose rows are
 * joined by parent and child byte links. It lays out and scrolls a selectable list as the
 * selection moves, and maps each screen kind and sub-state to soft-key ids. pushState and popState
 * must be called in pairs: they save and restore the active queue, object grid and flag masks
 * around an overlay screen, with object snapshots kept for at most three nesting levels.
 * saveAndPushAction packs the current menu fields into eventStack for restoreState to unpack.
 */
import java.util.Hashtable;

public final class GameEngine implements Runnable {
    private static boolean[] activeFlags = new boolean[20];
    public static int flagCount;
    private static long frameTime;
    private static int count;
    private static short cursorX;
    private static short cursorY;
    private static short noteVelocity;
    private static int bufferPos;
    private static byte[][] messageData;
    private static boolean[] entryFlags;
    private static byte[] cachedBuffer;
    private static int[] pageIndices;
    private static int currentLevel;
    private static int difficulty;
    private static Hashtable[] charMaps;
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
    /**
     * Rows are appended by reallocating the outer array, so existing row indices never change;
     * each row keeps its parent link at element 0 and its child links at element 1.
     */
    private static byte[][][] navGraph;
    private static int currentPage;
    private static int effectId;
    private static Sprite activeSprite;
    private static short currentKind;
    private static short currentParam;
    private static byte currentArg;
    private static boolean flagActive;
    private static int menuChoice;
    private static int pageMode;
    private static int lastKey;
    private static int eventX;
    private static int eventY;
    private static int bitPosition;
    private static short cancelState;
    private static int bitLength;
    private static int[] activeQueue;
    private static int pendingActions;
    public static Sprite[][] objectGrid;
    public static int[] objectCounts;
    private static int[][] objectLinks;
    private static int[] objectStates;
    private static Sprite[][][] objectGroups;
    private static int eventIndex;
    private static short[] anchorX;
    private static short[] anchorY;
    private static short activeMask;
    private static short animFlagsF;
    static int channelCount;
    protected short baseIndex;
    private short altKind;
    private short alt2Kind;
    private static GameScreen display;
    private static int[] levelX;
    private static int[] levelY;
    private static int[] levelZ;
    private static int battleRound;
    /**
     * Holds the battleRound at which the black overlay was added, or -1 while no overlay is shown,
     * so only one overlay exists across nested pushes.
     */
    private static int battleMode = -1;
    /**
     * Three menu frames of three packed ints each; activeSlot is -1 until a frame is active, and a
     * new frame is written at activeSlot + 1, so activeSlot must stay below 2 when pushing.
     */
    private int[][] eventStack = new int[3][];
    private byte activeSlot = -1;
    private boolean dirty2;

    /**
     * Chunk 2 of the track supplies flag bits: with bit 8 clear all slots are freed, and with bit
     * 4 clear the screen is reset. Then every short in chunk 0 is added as an entry, truncated to
     * a byte. For example, flags[0] = 12 keeps both the slots and the screen.
     */
    private void prepareTrack(int trackId) {
        short[] flags;
        if (((flags = readChunkShorts(trackId, 2))[0] & 8) == 0) {
            freeAllSlots();
        }
        if ((flags[0] & 4) == 0) {
            GameScreen.reset();
        }
        short[] entries = readChunkShorts(trackId, 0);
        for (int i = 0; i < entries.length; i++) {
            addSimpleEntry((byte) entries[i]);
        }
    }

    /**
     * Returns the index of the new row. Its parent link starts at -1, and its child-link array has
     * one zero byte per given table. For example, with two rows present and three tables, the new
     * row is index 2 and has five elements.
     */
    private int addByteTable(byte[][] tables) {
        byte[][][] grown;
        if (navGraph == null) {
            grown = new byte[1][][];
        } else {
            grown = new byte[navGraph.length + 1][][];
            System.arraycopy(navGraph, 0, grown, 0, navGraph.length);
            navGraph = null;
        }
        int index = grown.length - 1;
        // Row layout: [0] = parent link, [1] = child links, [2..] = the given tables
        grown[index] = new byte[2 + tables.length][];
        grown[index][0] = new byte[]{-1, 0};
        grown[index][1] = new byte[tables.length];
        System.arraycopy(tables, 0, grown[index], 2, tables.length);
        navGraph = grown;
        return index;
    }

    /**
     * Each value is loaded as a type-2 resource, and the whole set becomes one new graph row.
     */
    private int addIntTable(int[] values) {
        byte[][] bs = new byte[values.length][];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = getResourceBytes((byte) 2, values[i]);
        }
        return addByteTable(bs);
    }

    /**
     * Appends a three-element row with the resource bytes as its only table and no child array,
     * records row as its parent, and stores the new index in the parent's child slot at column.
     * Indices are stored as bytes, so they must stay at or below 127 to read back as positive
     * links.
     */
    private int linkTable(int row, int column, int resource) {
        byte[] bytes = getResourceBytes((byte) 2, resource);
        int slot = column;
        int current = row;
        Object holder = null;
        byte[][][] grown = new byte[navGraph.length + 1][][];
        System.arraycopy(navGraph, 0, grown, 0, navGraph.length);
        navGraph = null;
        int newIndex = grown.length - 1;
        grown[newIndex] = new byte[3][];
        grown[newIndex][0] = new byte[]{(byte) current};
        grown[newIndex][1] = null;
        grown[newIndex][2] = bytes;
        grown[current][1][slot] = (byte) newIndex;
        navGraph = grown;
        return newIndex;
    }

    /**
     * Links two existing rows in both directions; column must lie within the child array that row
     * already has.
     */
    private void setTableLink(int row, int column, int linkIndex) {
        navGraph[linkIndex][0][0] = (byte) row;
        navGraph[row][1][column] = (byte) linkIndex;
    }

    /**
     * Decodes as -value - 1, so endIndex 0 is stored as -1 and endIndex 3 as -4; any negative
     * child byte is an end marker, never a row index.
     */
    private void setTableEnd(int row, int column, int endIndex) {
        // End markers are stored as negative values
        navGraph[row][1][column] = (byte) (-endIndex - 1);
    }

    /**
     * Selects a song and restores its saved list position, clears the scroll offset, then adds
     * entries 2, 5 and 6, using the marker sprites of the last two to find the list origin.
     */
    private void initTrack(int track) {
        currentSong = (byte) track;
        currentTrack = menuState[track];
        lastSceneId = 0;
        addSimpleEntry((byte) 2);
        int startMarker = addSimpleEntry((byte) 5);
        int endMarker = addSimpleEntry((byte) 6);
        Sprite startSprite = GameScreen.findMarker(startMarker, 5);
        Sprite endSprite = GameScreen.findMarker(endMarker, 5);
        // The subtraction binds tighter than the shift, so the width difference is halved. With
        // start x = 10 and width 20, and end x = 0 and width 30: 10 - (10 >> 1) - 0 = 5, which
        // centres the end sprite on the start sprite.
        baseX = startSprite.bounds.x - (endSprite.bounds.width - startSprite.bounds.width >> 1) - endSprite.bounds.x;
        baseY = startSprite.bounds.y - (endSprite.bounds.height - startSprite.bounds.height >> 1) - endSprite.bounds.y;
        refreshLayout();
    }

    /**
     * Treats index as the row height. The selected row's sprite in the slot-5 layer decides the
     * scroll, every sprite from the marker's offsetX onward is shifted, and the running total is
     * kept in lastSceneId. The slot-6 sprites are then moved to baseX and baseY plus the scroll
     * plus the row offset.
     */
    private void refreshLayout() {
        int layer;
        Sprite sprite = GameScreen.findSprite(layer = findSlot(5), 13, currentTrack);
        int shift = 0;
        // Scroll the list so the selected entry stays inside the clip area
        if (sprite.bounds.y < sprite.clipRect.y) {
            shift = sprite.clipRect.y - sprite.bounds.y;
        } else if (sprite.bounds.y + index > sprite.clipRect.getBottom()) {
            // For example, with clip bottom 100, sprite y 90 and index 16, 106 overshoots, so
            // shift = 100 - 90 - 16 = -6 and the list moves up 6.
            shift = sprite.clipRect.getBottom() - sprite.bounds.y - index;
        }
        if (shift != 0) {
            for (int first = GameScreen.findMarker(layer, 5).offsetX; first < GameScreen.sprites[layer].length && GameScreen.sprites[layer][first] != null; first++) {
                GameScreen.sprites[layer][first].setLocation(0, shift);
            }
            lastSceneId += shift;
        }
        int x = baseX;
        int y = baseY + lastSceneId + currentTrack * index;
        int column;
        // Without a slot-6 layer the anchor is still recorded, but at index channelCount.
        if ((column = findSlot(6)) < 0) {
            column = channelCount;
        } else {
            for (int i = 0; i < GameScreen.layerSizes[column]; i++) {
                // Sprites are moved by the difference from the previous anchor, so the anchors
                // must always hold the last absolute position written below.
                GameScreen.sprites[column][i].setLocation(x - anchorX[column], y - anchorY[column]);
            }
        }
        anchorX[column] = (short) x;
        anchorY[column] = (short) y;
        int slot;
        if ((slot = findSlot(6)) >= 0) {
            setChannelValue(slot, 0);
        }
    }

    /**
     * Input 12 moves up and 13 moves down, both wrapping around. With three items, pressing 12 at
     * row 0 selects row 2. The layout is only redrawn when one of the two inputs is active.
     */
    private void moveSelection() {
        if (isActive(12) || isActive(13)) {
            if (isActive(12)) {
                if (--currentTrack < 0) {
                    currentTrack = (byte) (groupItems[currentSong].length - 1);
                }
            } else if (++currentTrack >= groupItems[currentSong].length) {
                currentTrack = 0;
            }
            refreshLayout();
        }
    }

    /**
     * For each of three pages, a present page has its messageData reference kept in savedPatterns
     * and its groupItems[2] entry set to -1; an absent page gets 24.
     */
    private void updateFlags() {
        for (int i = 0; i < 3; i++) {
            if (hasPage(i)) {
                if (savedPatterns == null) {
                    savedPatterns = new byte[3][];
                } else if (savedPatterns[i] != null) {
                    savedPatterns[i] = null;
                }
                groupItems[2][i] = -1;
                savedPatterns[i] = messageData[i];
            } else {
                groupItems[2][i] = 24;
            }
        }
    }

    private void setMode(int mode) {
        bitPosition = mode;
        addEntry((byte) 13, true);
    }

    /**
     * The sprite is cleared before its reference is dropped, so its contents are released as well
     * as forgotten.
     */
    private void reset2() {
        navGraph = null;
        currentPage = 0;
        if (activeSprite != null) {
            activeSprite.clear();
            activeSprite = null;
        }
    }

    /**
     * For screen kind 5 the key goes to bitLength; for any other kind it goes to subState, which
     * allowsInput later reads. Keys without a case leave the soft keys as they were.
     */
    private void handleKey(byte key) {
        if (baseIndex == 5) {
            bitLength = key;
            switch (key) {
                case 0:
                    display.setSoftKeys(47, -1);
                    return;
                case 1:
                    display.setSoftKeys(-1, 44);
                    return;
                case 2:
                    display.setSoftKeys(45, 46);
                    break;
                default:
                    break;
            }
            return;
        }
        subState = key;
        switch (baseIndex) {
            case 11:
                switch (key) {
                    case 0:
                        display.setSoftKeys(47, 44);
                        return;
                    case 1:
                        display.setSoftKeys(-1, 48);
                        return;
                    case 2:
                        display.setSoftKeys(47, 48);
                        return;
                    case 3:
                        display.setSoftKeys(49, 48);
                        return;
                    case 4:
                        display.setSoftKeys(-1, 48);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
            case 13:
                switch (key) {
                    case 0:
                        display.setSoftKeys(-1, 44);
                        break;
                    case 1:
                        display.setSoftKeys(43, 44);
                        return;
                    default:
                        break;
                }
                return;
            case 18:
                switch (key) {
                    case 0:
                        display.setSoftKeys(51, -1);
                        return;
                    case 1:
                        display.setSoftKeys(43, -1);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (subState) {
                    case 0:
                    case 1:
                        display.setSoftKeys(50, 44);
                        return;
                    case 2:
                        display.setSoftKeys(-1, 44);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Lazily allocates the per-level arrays. It snapshots the queue and the grid, then clears them
     * and records activeMask and animFlagsF for this round. With hideAll, every channel whose mask
     * bit is clear is activated. It then records the slot flags and sets either flag -1000 or the
     * flags of every slot whose value lies outside 50 to 54; for example, a value of 52 is left
     * alone while 49 or 55 is set.
     */
    private static void pushState(boolean overlay, boolean hideAll) {
        if (levelX == null) {
            levelX = new int[3];
            levelY = new int[3];
            levelZ = new int[3];
            battleRound = 0;
        }
        display.pushState();
        if (objectLinks == null) {
            objectLinks = new int[3][];
            objectGroups = new Sprite[3][][];
            objectStates = new int[3];
            eventIndex = 0;
        }
        if (eventIndex < 3) {
            objectLinks[eventIndex] = new int[activeQueue.length];
            System.arraycopy(activeQueue, 0, objectLinks[eventIndex], 0, activeQueue.length);
            objectStates[eventIndex] = pendingActions;
            objectGroups[eventIndex] = new Sprite[objectGrid.length][];
            for (int i = 0; i < objectGrid.length; i++) {
                if (objectGrid[i] != null) {
                    objectGroups[eventIndex][i] = new Sprite[objectCounts[i]];
                    // Only objectCounts[i] entries are copied, so each snapshot row's length
                    // equals the live count, which popState uses to restore that count.
                    System.arraycopy(objectGrid[i], 0, objectGroups[eventIndex][i], 0, objectGroups[eventIndex][i].length);
                }
            }
            eventIndex++;
        }
        clearObjects();
        clearFlags();
        resetQueue();
        levelX[battleRound] = activeMask;
        levelZ[battleRound] = animFlagsF;
        if (hideAll) {
            for (int i = 0; i < channelCount; i++) {
                if ((levelX[battleRound] & 1 << i) == 0) {
                    setActive(i, true);
                }
            }
        }
        // The overlay is added only when none exists yet, and the focus moves to the top layer so
        // it draws above the saved screen.
        if (overlay && battleMode < 0) {
            int unusedIndex = 0;
            Sprite sprite;
            // Full-screen black overlay
            (sprite = Sprite.createShape(0, 0, 128, 128, -16777216)).setShape((byte) 4);
            Sprite[] created = {sprite};
            for (int i = 0; i < created.length; i++) {
                GameScreen.addSprite(created[i]);
            }
            GameScreen.focusLayer = channelCount - 1;
            battleMode = battleRound;
        }
        levelY[battleRound] = getSlotFlags();
        if (hideAll) {
            setFlag(-1000);
        } else {
            for (int i = 0; i < flagCount; i++) {
                int slotValue;
                if ((slotValue = getSlotValue(i)) < 50 || slotValue >= 55) {
                    setFlag(i);
                }
            }
        }
        battleRound++;
    }

    /**
     * Undoes pushState in reverse order. An extra call at round 0 does nothing. Leaving the round
     * that added the overlay removes its one sprite and clears battleMode.
     */
    private static void popState() {
        if (battleRound <= 0) {
            return;
        }
        if (--battleRound == battleMode) {
            for (int i = 0; i < 1; i++) {
                GameScreen.removeLastSprite();
            }
            battleMode = -1;
            System.gc();
        }
        // Deactivates exactly the channels that pushState could have activated, namely those whose
        // saved mask bit is clear.
        for (int i = 0; i < channelCount; i++) {
            if ((levelX[battleRound] & 1 << i) == 0) {
                setActive(i, false);
            }
        }
        animFlagsF = (short) levelZ[battleRound];
        display.popState();
        clearObjects();
        clearFlags();
        resetQueue();
        // A snapshot is restored only if one was taken, since levels beyond three are not saved.
        // Each grid row is copied back in place, so it must still have room for the saved count.
        if (eventIndex - 1 >= 0) {
            eventIndex--;
            System.arraycopy(objectLinks[eventIndex], 0, activeQueue, 0, activeQueue.length);
            objectLinks[eventIndex] = null;
            pendingActions = objectStates[eventIndex];
            for (int i = 0; i < objectGroups[eventIndex].length; i++) {
                if (objectGroups[eventIndex][i] != null) {
                    objectCounts[i] = objectGroups[eventIndex][i].length;
                    System.arraycopy(objectGroups[eventIndex][i], 0, objectGrid[i], 0, objectGroups[eventIndex][i].length);
                }
            }
            objectGroups[eventIndex] = null;
        }
        // Flags that were clear when the level was pushed are cleared again, undoing the flags
        // pushState set.
        for (int i = 0; i < flagCount; i++) {
            if ((levelY[battleRound] & 1 << i) == 0) {
                clearFlag(i);
            }
        }
    }

    /**
     * Pushes a non-flagged frame whose state is the current screen kind.
     */
    private void queueAction(byte type, int target) {
        saveAndPushAction((byte) 0, target, baseIndex, false, 0);
    }

    private void pushAction(byte type, int target, short state, boolean flag) {
        saveAndPushAction((byte) 0, target, state, flag, 0);
    }

    /**
     * First saves the menu fields into the active frame, then writes a new frame one slot higher;
     * it does not change activeSlot itself. It ends by entering state 4 and clearing dirty2 unless
     * the screen kind is 4.
     */
    private void saveAndPushAction(byte type, int target, short state, boolean flag, int extra) {
        GameEngine engine = this;
        if (engine.activeSlot >= 0) {
            engine.eventStack[engine.activeSlot] = new int[3];
            engine.eventStack[engine.activeSlot][0] = menuChoice;
            int pad = 0;
            // Kind in the high 16 bits, parameter in the low 16 bits
            int packedKind = 0 | (currentKind & 0xffff) << 16 | currentParam & 0xffff;
            engine.eventStack[engine.activeSlot][1] = packedKind;
            // Argument in bits 8-15, flag in bit 7, page mode in bits 0-6
            int packedArgs = 0 | 0xff00 & currentArg << 8 | (flagActive ? 1 : 0) << 7 | 0x7f & pageMode;
            engine.eventStack[engine.activeSlot][2] = packedArgs;
        }
        eventStack[activeSlot + 1] = new int[3];
        eventStack[activeSlot + 1][0] = target;
        int packed = 0 | (baseIndex & 0xffff) << 16 | state & 0xffff;
        eventStack[activeSlot + 1][1] = packed;
        eventStack[activeSlot + 1][2] = 0 | (flag ? 1 : 0) << 7;
        // Coordinates reset to -1 on every push, so setOffset must be called after pushing to give
        // the new frame a position.
        eventX = -1;
        eventY = -1;
        setState((short) 4, (short) 1);
        if (baseIndex != 4) {
            dirty2 = false;
        }
    }

    private void setOffset(int x, int y) {
        eventX = x;
        eventY = y;
    }

    /**
     * Reverses the packing in saveAndPushAction: the casts take the high and low 16 bits for kind
     * and parameter, and bits 8 to 15 for the argument. For example, 0x285 gives arg 2, flag true
     * and pageMode 5.
     */
    private void restoreState() {
        menuChoice = eventStack[activeSlot][0];
        int packed;
        currentKind = (short) ((packed = eventStack[activeSlot][1]) >> 16);
        currentParam = (short) packed;
        int args;
        currentArg = (byte) ((args = eventStack[activeSlot][2]) >> 8);
        flagActive = (args >> 7 & 1) == 1;
        pageMode = args & 0x7f;
    }

    /**
     * Remembers the current screen kind in cancelState before switching to state 5.
     */
    public final void markState() {
        GameEngine engine = this;
        cancelState = baseIndex;
        engine.setState((short) 5, (short) 1);
        engine.dirty2 = false;
    }

    /**
     * The substitutions apply in order, so they chain. With 45 active and altKind 3 the result
     * becomes alt2Kind, and if alt2Kind is 4 the result becomes currentKind.
     */
    private short resolveKind(short kind) {
        if (isActive(45)) {
            kind = altKind;
        }
        if (kind == 3) {
            kind = alt2Kind;
        }
        if (kind == 4) {
            kind = currentKind;
        }
        return kind;
    }

    /**
     * Returns -1 for resolved kinds 2, 5 and 6, 1 for kinds 7 through 15, and 0 for any other
     * kind.
     */
    public final int classifyKind() {
        short kind;
        if ((kind = resolveKind(baseIndex)) != 5 && kind != 6 && kind != 2) {
            switch (kind) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return 1;
                default:
                    return 0;
            }
        }
        return -1;
    }

    public final boolean isKindNeutral() {
        if (classifyKind() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Screens 12 and 13 never allow input; screens 11 and 21 block it only while subState is 1 or
     * 2, as set by handleKey.
     */
    public final boolean allowsInput() {
        switch (baseIndex) {
            case 11:
                switch (subState) {
                    case 1:
                    case 2:
                        return false;
                    default:
                        return true;
                }
            case 12:
            case 13:
                return false;
            case 21:
                switch (subState) {
                    case 1:
                    case 2:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }
}
