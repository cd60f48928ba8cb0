/*
 * Runs three features on top of BaseScreen's slot and queue helpers: a scrolling item list with a
 * cursor, a tree of text pages, and one timed scoring round. All state is static and shared
 * between calls. In the page tree, addFrame, linkBranch, relinkBranch and markBranchExit build
 * nodes in hints, stepHistory walks them on queued input, and createNode turns one node into a
 * label or list widget. setupLevelMode sets up a round, and updateState moves it through menuMode
 * 0 to 3, one step per call. setMenuAction both switches the mode and picks the soft keys.
 * initLevel must run before scrollToSelection or moveCursorUpDown, because it sets the set, item
 * and offsets they read.
 */
import javax.microedition.lcdui.Image;

public final class GameUtil extends BaseScreen implements Runnable{

    private static int[][] slots = new int[20][5];
    private static long timestamp;
    private static int cursor;
    private static int lastMove;
    private static byte modeFlag;
    private static int[] levelIds;
    private static short doneCount;
    private static short lastIndex;
    private static int counter;
    private static short[][][] frameData;
    private static short stepCount;
    private static final int[] lookupTable = new int[256];
    private static byte[][] fontWidths;
    private static byte[][] dataBlocks;
    private static int[][] grid;
    private static byte[][][] frameBytes;
    private static boolean dirtyFlag;
    private static int tickCount;
    private static Widget activeWidget;
    private static byte[] tempBytes;
    private static MiniGameScene currentMap;
    private static Widget leftButton;
    private static Widget mainTile;
    private static Widget leftSprite;
    public static Widget activeScreen;
    private static Widget cursorWidget;
    public static int amount;
    private static int frameCount;
    public static int targetScore;
    private static int columnCount; // time limit
    public static int elapsedTicks;
    private static int pendingNode;
    private static boolean reachedGoal;
    private static int cellCount;
    private static int delay;
    private static int[] intBuffer;
    private static byte[] byteBuffer;
    private static int[] jumpTable;
    /**
     * Index into codes and commandBuffer for the list shown by initLevel.
     */
    private static byte currentSet;
    /**
     * Selected row in codes[currentSet]; it always stays within 0 to length - 1 because
     * moveCursorUpDown wraps it.
     */
    private static byte currentItem;
    private static byte[] commandBuffer;
    /**
     * Rows per list set; updateMenuEnabled rewrites set 2, writing -1 where a slot is filled and
     * 34 where it is not.
     */
    private static int[][] codes;
    /**
     * Pixel step between list rows; it is added per item when placing the cursor and tested
     * against the viewport bottom when scrolling.
     */
    private static int originOffset;
    /**
     * Total vertical scroll applied to the list since initLevel reset it to 0.
     */
    private static int originY;
    /**
     * Horizontal offset that centers the cursor widget on the first list widget, computed in
     * initLevel.
     */
    private static int originX;
    /**
     * Vertical offset that centers the cursor widget on the first list widget, computed in
     * initLevel.
     */
    private static int cursorY;
    /**
     * Phase of the scoring round, read by updateState; on every screen except 6 it is written only
     * through setMenuAction.
     */
    public static byte menuMode;
    private static byte[][] customLabels;
    // node layout: [0] = {parent, selected}, [1] = child links, [2..] = entries
    private static byte[][][] hints;
    /**
     * Index in hints of the page currently shown.
     */
    private static int activeSlot;
    /**
     * Exit number decoded from a negative child link when stepHistory leaves the tree.
     */
    private static int branchTarget;
    /**
     * Widget for the current page; stepHistory replaces it when stepping back, and clearHistory
     * disposes it.
     */
    private static Widget currentBoard;
    /**
     * Widget for the page moving in or out next to currentBoard.
     */
    private static Widget cursorSprite;
    /**
     * Slot value that stepHistory applies to the animation slot when moving forward.
     */
    private static short moveKey;
    /**
     * Slot value that stepHistory applies to the animation slot when moving back.
     */
    private static short backKey;
    public static boolean running;
    private static int keyCode;
    public static boolean demoMode;
    private static int infoType;
    private static short returnScreen;
    private static short resultScreen;
    private static int hintTimer;
    private static int animFrames;
    private static Widget[][][] branchBoards;
    /**
     * Per-slot values indexed by slot id; stepHistory and popFrameTarget write them.
     */
    private static short[] slotValues;
    /**
     * Last x position placed per slot; scrollToSelection moves the cursor widgets by the
     * difference from it.
     */
    private static short[] slotX;
    private static short[] slotY;
    static int defaultSlot;
    private static AudioHelper canvas;
    private static Image emptyImage;

    /**
     * Appends a page node with one entry per element of arrayBytes and returns its index. For
     * example, if hints holds 2 nodes, the new one is 2. The parent byte is -1, so stepping back
     * from this node leaves the tree. The selection starts at 0. Every child link starts at 0
     * until linkBranch, relinkBranch or markBranchExit sets it. The array grows by exactly one
     * slot per call, and the old node references are carried over.
     */
    private static int addFrame(byte[][] arrayBytes)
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
    private int addTextFrame(int[] textIds)
    {
        byte[][] tmp = new byte[textIds.length][];
        for(int i = 0; i < tmp.length; i++)
        {
            tmp[i] = getResourceEntry((byte)3, textIds[i]);
        }
        return addFrame(tmp);
    }

    /**
     * Adds a one-text leaf page as child number repeat of node call_arrayId and returns the leaf's
     * index.
     */
    private int addTextBranch(int call_arrayId, int repeat, int textId)
    {
        return linkBranch(call_arrayId, repeat, getResourceEntry((byte)3, textId));
    }

    /**
     * Adds a leaf node and returns its index. Its header holds only the parent byte, with no
     * selection byte. Its link array is null, so hasChildren is false and createNode draws it as a
     * label. hints must already contain callId, and that node's link array must be longer than
     * repeat; otherwise the array accesses throw.
     */
    private static int linkBranch(int callId, int repeat, byte[] arrayBytes)
    {
        byte[][][] hints2 = new byte[hints.length + 1][][];
        System.arraycopy(hints, 0, hints2, 0, hints.length);
        hints = null;
        int id2 = hints2.length - 1;
        hints2[id2] = new byte[3][];
        hints2[id2][0] = new byte[1];
        hints2[id2][0][0] = (byte)callId;
        hints2[id2][1] = null;
        hints2[id2][2] = arrayBytes;
        hints2[callId][1][repeat] = (byte)id2;
        hints = hints2;
        return id2;
    }

    /**
     * Links an existing node as child repeat of callId and makes callId its parent. A node linked
     * twice therefore returns, on back, to whichever parent linked it last.
     */
    private static void relinkBranch(int callId, int repeat, int id)
    {
        hints[id][0][0] = (byte)callId;
        hints[callId][1][repeat] = (byte)id;
    }

    // exits are stored as negative links: -exitId - 1
    private static void markBranchExit(int callId, int repeat, int exitId)
    {
        // For example, exitId 0 is stored as -1 and exitId 3 as -4; stepHistory reverses this with
        // -link - 1.
        hints[callId][1][repeat] = (byte)(-exitId - 1);
    }

    /**
     * Opens list set `set` at the item last stored for it in commandBuffer, and places the cursor
     * there.
     */
    private void initLevel(int set)
    {
        currentSet = (byte)set;
        currentItem = commandBuffer[set];
        // Reset before scrollToSelection, because it adds each scroll to originY.
        originY = 0;
        startSoundDefault((byte)5);
        int slot1 = startSoundDefault((byte)11);
        int slot2 = startSoundDefault((byte)12);
        Widget widget1 = AudioHelper.getElement(slot1, 5);
        Widget widget2 = AudioHelper.getElement(slot2, 5);
        // Centers widget2 on widget1, then subtracts widget2's own position. For example, widget1
        // at x 20 and width 100, with widget2 at x 5 and width 120, gives 20 - (20 >> 1) - 5 = 5.
        // Shift binds looser than minus, so the width difference is halved as a whole.
        originX = widget1.bounds.x - (widget2.bounds.width - widget1.bounds.width >> 1) - widget2.bounds.x;
        cursorY = widget1.bounds.y - (widget2.bounds.height - widget1.bounds.height >> 1) - widget2.bounds.y;
        scrollToSelection();
        Selection.updateSelection(1, -1);
    }

    // scrolls the list so the selected item is visible and moves the cursor onto it
    private static void scrollToSelection()
    {
        int slot;
        // Widget for the current row in the list slot.
        Widget widget = AudioHelper.getItem(slot = findSlot(11), 49, currentItem);
        int dy = 0;
        if(widget.bounds.y < widget.viewport.y)
        {
            dy = widget.viewport.y - widget.bounds.y;
        } else
        if(widget.bounds.y + originOffset > widget.viewport.bottom())
        {
            dy = widget.viewport.bottom() - widget.bounds.y - originOffset;
        }
        if(dy != 0)
        {
            // Shifts every list widget from the slot's first index up to the first null or the end
            // of the array.
            for(int i = AudioHelper.getElement(slot, 5).firstIndex; i < AudioHelper.slotWidgets[slot].length && AudioHelper.slotWidgets[slot][i] != null; i++)
            {
                AudioHelper.slotWidgets[slot][i].moveBy(0, dy);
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
            cursorSlot = defaultSlot;
        } else
        {
            for(int i = 0; i < AudioHelper.slotWidgetCounts[cursorSlot]; i++)
            {
                AudioHelper.slotWidgets[cursorSlot][i].moveBy(x - slotX[cursorSlot], y - slotY[cursorSlot]);
            }
        }
        slotX[cursorSlot] = (short)x;
        slotY[cursorSlot] = (short)y;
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
                    currentItem = (byte)(codes[currentSet].length - 1);
                }
            } else
            {
                currentItem++;
                if(currentItem >= codes[currentSet].length)
                {
                    currentItem = 0;
                }
            }
            scrollToSelection();
        }
    }

    /**
     * For each of the first three entries of set 2, a filled slot marks the row -1 and takes its
     * label from fontWidths. An empty slot marks the row 34. customLabels is allocated on first
     * need.
     */
    private static void updateMenuEnabled()
    {
        for(int i = 0; i < 3; i++)
        {
            if(isSlotFilled(i))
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
                customLabels[i] = fontWidths[i];
            } else
            {
                codes[2][i] = 34;
            }
        }

    }

    /**
     * Stores num in infoType, then starts loop 29.
     */
    private static void setLevelIndex(int num)
    {
        infoType = num;
        startLoopDefault((byte)29);
    }

    /**
     * Unpauses slot 29, sets its value to 10, then drops the whole page tree.
     */
    private void restartLevel()
    {
        int slot = findSlot(29);
        setSlotPaused(slot, false);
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
            currentBoard.dispose();
            currentBoard = null;
        }
        if(cursorSprite != null)
        {
            cursorSprite.dispose();
            cursorSprite = null;
        }
    }

    /**
     * Resets to node 0 and calls buildMenu, then records the two slot values stepHistory needs and
     * the slot it animates. The caller must build the tree so that node 0 exists before
     * stepHistory runs.
     */
    private void startAnimation(int hintId, byte loopId, short cursorX1, short cursorY1)
    {
        activeSlot = 0;
        buildMenu(hintId);
        moveKey = cursorX1;
        backKey = cursorY1;
        animFrames = startLoopDefault(loopId);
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
            hints[activeSlot][0][1] = (byte)frame.selectedIndex();
            int frameId = hints[activeSlot][1][frame.selectedIndex()];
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
            cursorSprite = createNode(frameId, rect, animFrames);
            cursorSprite.setClip(currentBoard.viewport);
            slotValues[animFrames] = moveKey;
            setSlotPaused(animFrames, true);
            setSlotQueued(animFrames, false);
        } else
        if(isQueued(66))
        {
            // A negative parent marks a root created by addFrame. Screen 45 refuses the back step;
            // every other screen restarts the level.
            if(hints[activeSlot][0][0] < 0)
            {
                if(screenId != 45)
                {
                    restartLevel();
                    return true;
                } else
                {
                    return false;
                }
            }
            activeSlot = hints[activeSlot][0][0];
            // The page being left becomes cursorSprite, and the parent is created one width to its
            // left.
            cursorSprite = currentBoard;
            Rect rect = new Rect(cursorSprite.bounds);
            rect.x -= rect.width;
            currentBoard = createNode(activeSlot, rect, animFrames);
            currentBoard.setClip(cursorSprite.viewport);
            slotValues[animFrames] = backKey;
            setSlotPaused(animFrames, false);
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
            Widget widget = Widget.createLabel(rect.x, rect.y, rect.width, rect.height, hints[frameId][2], (byte)0, (byte)1);
            if(rowId >= 0)
            {
                Widget widget2 = AudioHelper.findById(rowId, 196708);
                Widget widget3 = AudioHelper.findById(rowId, 262244);
                if(widget2 != null && widget3 != null)
                {
                    widget.setArrows(widget2, widget3);
                }
            }
            widget.enabled = false;
            return widget;
        }
        byte fontColor[][] = new byte[hints[frameId][1].length][];
        System.arraycopy(hints[frameId], 2, fontColor, 0, fontColor.length);
        Widget widget = Widget.createList(rect, fontColor, (byte)0);
        widget.select(hints[frameId][0][1]);
        widget.enabled = false;
        if(rowId >= 0)
        {
            Widget widget2 = AudioHelper.findById(rowId, 196708);
            Widget widget3 = AudioHelper.findById(rowId, 262244);
            if(widget2 != null && widget3 != null)
            {
                widget.setArrows(widget2, widget3);
            }
        }
        return widget;
    }

    /**
     * Starts a round of type contactId, which selects the layout started and the target score.
     * Cases 4, 5 and 8 replace the default limit of 999. For any other id nothing is started and
     * targetScore keeps its previous value. The starting phase is 1 when prevScreenId equals
     * screenId, and 0 otherwise.
     */
    private void setupLevelMode(int contactId)
    {
        Selection.reset();
        Selection.selectedSlot = -1;
        frameCount = contactId;
        amount = 0;
        elapsedTicks = 0;
        frameCount = contactId;
        reachedGoal = false;
        columnCount = 999;
        switch(contactId)
        {
        default:
            break;

        case 0: // '\0'
            startSoundDefault((byte)14);
            startSound((byte)8, 1);
            targetScore = 300;
            break;

        case 1: // '\001'
            startSoundDefault((byte)18);
            startSound((byte)8, 1);
            targetScore = 300;
            break;

        case 2: // '\002'
            startSoundDefault((byte)16);
            startSound((byte)8, 1);
            targetScore = 210;
            break;

        case 3: // '\003'
            startSoundDefault((byte)20);
            targetScore = 0;
            break;

        case 4: // '\004'
            startSoundDefault((byte)19);
            startSound((byte)8, 0);
            targetScore = 300;
            columnCount = 90;
            break;

        case 5: // '\005'
            startSoundDefault((byte)17);
            startSound((byte)8, 0);
            targetScore = 250;
            columnCount = 90;
            break;

        case 6: // '\006'
            startSoundDefault((byte)13);
            startSound((byte)8, 1);
            targetScore = 250;
            break;

        case 7: // '\007'
            startSoundDefault((byte)15);
            targetScore = 0;
            break;

        case 8: // '\b'
            startSoundDefault((byte)21);
            startSound((byte)8, 0);
            targetScore = 150;
            columnCount = 150;
            break;
        }
        if(prevScreenId == screenId)
        {
            setMenuAction((byte)1);
        } else
        {
            setMenuAction((byte)0);
        }
        AudioHelper.invalidate();
        screenActive = true;
    }

    /**
     * Advances the round by one step of its phase. Phase 0 sends an event chosen by frameCount, or
     * skips straight to phase 1. Phase 1 either starts the map or allocates slot 166. Phase 2 runs
     * play. Phase 3 judges the result.
     */
    private void updateState()
    {
        int clampedAmount;
        switch(menuMode)
        {
        case 0: // '\0'
            if(demoMode)
            {
                setMenuAction((byte)1);
            } else
            {
                int v1;
                switch(frameCount)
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
                // -1 covers every frameCount outside 0 to 8; those skip the event and go to phase
                // 1.
                if(v1 != -1)
                {
                    sendEvent(v1);
                    setPendingAnim(75, -1);
                } else
                {
                    setMenuAction((byte)1);
                    allocSlot(166, screenId, true);
                }
            }
            return;

        case 1: // '\001'
            if(demoMode)
            {
                setMenuAction((byte)2);
                canvas.setSoftKeys(-1, 79);
                // The slot id is kept in pendingNode and activated at once, before the map starts.
                pendingNode = allocSlot(1000, 75, true);
                activateSlot(pendingNode);
                currentMap.start();
            } else
            {
                allocSlot(166, screenId, true);
            }
            return;

        case 2: // '\002'
            if(!demoMode)
            {
                if(isQueued(75))
                {
                    // One tick is counted per call on which queue 75 is set; the map is updated on
                    // every call either way.
                    elapsedTicks++;
                }
                currentMap.update();
                if(isQueued(75) || isQueued(76) || isQueued(84))
                {
                    if(leftButton != null)
                    {
                        if(isQueued(75))
                        {
                            int mainX;
                            if(leftSprite != null)
                            {
                                leftSprite.setText(formatDecimal(elapsedTicks, 0));
                            } else
                            if(mainTile != null)
                            {
                                // The limit bar moves left in proportion to the elapsed time. For
                                // example, with viewport x 0, width 120, 30 ticks and a limit of
                                // 90: 120 - 40 = 80.
                                mainX = mainTile.viewport.right() - (mainTile.viewport.width * elapsedTicks) / columnCount;
                                mainTile.setPosition(mainX, mainTile.bounds.y);
                            }
                            if(elapsedTicks >= columnCount)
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
                                activeWidget.effectStep = 50;
                                activeWidget.setEffectDuration(200);
                                activeWidget.setEffectColor(0xffff);
                                activeWidget.effectSize = 30;
                                activeWidget.effectTime = 1000;
                                activeWidget.startEffect();
                                delay = 0;
                                cursorWidget.setVisible(false);
                                cellCount = allocSlot(300, 84, true);
                                activateSlot(cellCount);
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
                            left = leftButton.viewport.x;
                            width = (leftButton.viewport.width * clampedAmount) / targetScore;
                            leftButton.setPosition(left - leftButton.viewport.width + width, leftButton.bounds.y);
                            if(frameCount == 2)
                            {
                                activeScreen.setText(formatDecimal(amount, 0));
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
                                // delay counts only the moments the cursor reappears; after the
                                // fifth one the blink slot is freed, leaving the cursor visible.
                                delay++;
                                if(delay == 5)
                                {
                                    freeSlot(cellCount);
                                    cellCount = -1;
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
                    sendEvent(183);
                    setPendingAnim(69, 70);
                }
            } else
            if(keyCode == 65)
            {
                screenActive = false;
                releaseScreens();
                switchScreen((short)23, (short)4);
            }
            return;
        case 3: // '\003'
            if(!demoMode)
            {
                // Judging waits until the goal effect, if any, has finished.
                if(activeWidget != null && !activeWidget.effectDone)
                {
                    return;
                }
                boolean succeeded = false;
                if(amount >= targetScore)
                {
                    succeeded = true;
                }
                releaseScreens();
                if(succeeded)
                {
                    // Success and failure each send an event offset by nextRandomBelow(6) from
                    // their own base, 167 or 177. Both then call setPendingAnim(77, 78).
                    sendEvent(167 + nextRandomBelow(6));
                    setPendingAnim(77, 78);
                } else
                {
                    sendEvent(177 + nextRandomBelow(6));
                    setPendingAnim(77, 78);
                }
            } else
            {
                screenActive = false;
                if(keyCode == 65)
                {
                    switchScreen(screenId, (short)2);
                } else
                {
                    switchScreen((short)23, (short)4);
                }
            }
            return;
        default:
            return;
        }
    }

    /**
     * Unpauses slot 23, if it is open, and sets its value to one less than before.
     */
    private static void popFrameTarget()
    {
        int id2 = 0;
        id2 = findSlot(23);
        if(id2 >= 0)
        {
            setSlotPaused(id2, false);
            applySlotValue(id2, slotValues[id2] - 1);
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
                    Widget widget = AudioHelper.getSlotWidget(3, 0);
                    if(widget.focused)
                    {
                        // number the selected line and open an editor behind the number
                        int index = widget.selectedIndex();
                        // Replaces the focused row's text with its 1-based number, for example "3.
                        // " for index 2. An editor is then placed right after that number.
                        byte ins[] = (new StringBuffer()).append(index + 1).append(". ").toString().getBytes();
                        widget.setItemText(index, ins);
                        widget.setActive(false);
                        Rect editRect = widget.getItemBounds(index);
                        editRect.x += textWidth(ins, widget.font);
                        // Twice the prefix width is taken off, so the editor also leaves a
                        // prefix-wide margin on the right.
                        editRect.width = widget.bounds.width - 2 * textWidth(ins, widget.font);
                        Widget edit = Widget.createEditor(editRect, widget.font, 6, 7, true, (byte)0);
                        edit.cursorPos = 0;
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
     * Sets running, and opens resource 2 only if updateFlags reports a change to sharedFlags.
     */
    public final void startGame()
    {
        running = true;
        boolean updated = updateFlags(sharedFlags);
        countFlags();
        AudioHelper.fullRedraw = true;
        if(updated)
        {
            openResource(2);
        }
    }

    /**
     * When processNext returns false, finishes and clears running. If lastIndex is positive, it
     * also collects garbage and pauses for 30 ms before closing resource 2. If the pause is
     * interrupted, the trace is printed and closing goes ahead.
     */
    public final void stepGame()
    {
        if(!processNext())
        {
            finish();
            running = false;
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

    public final void openEntryScreen()
    {
        resetScreen(true, true);
        Selection.reset();
        if(returnScreen == 48)
        {
            AudioHelper.textInput.setEnabled(true);
        }
        // Starts layout 23 at the index of its last frame entry.
        startSound((byte)23, frameData[23].length - 1);
        canvas.setSoftKeys(26, -1);
    }

    public final void confirmEntry()
    {
        if(!isQueued(65))
        {
            return;
        }
        // Text input is switched on only for returnScreen 48, so it is switched off only for that
        // screen as well.
        if(returnScreen == 48)
        {
            AudioHelper.textInput.setEnabled(false);
        }
        removeSlot(1);
        freeSlot(returnScreen);
    }

    /**
     * After popState, a slot that was selected with nothing hovered gets its selection restored,
     * except when returnScreen is 4.
     */
    public final void resumeScreen()
    {
        popState();
        if(returnScreen != 4 && Selection.selectedSlot != -1 && Selection.hoverSlot == -1)
        {
            Selection.updateSelection(Selection.selectedSlot, Selection.hoverSlot);
        }
    }

    public final void showResultScreen()
    {
        resetScreen(true, true);
        Selection.reset();
        startSound((byte)24, 0);
        setMenuAction((byte)0);
        Widget widget = AudioHelper.getSlotWidget(24, 1);
        int imgId;
        // The image ids match those updateState sends for each frameCount. A state that is not
        // listed gets image 0.
        switch(resolveState(resultScreen))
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
        AudioHelper.getSlotWidget(24, 2).setImageId(184);
        AudioHelper.getSlotWidget(24, 1).setVisible(false);
        AudioHelper.getSlotWidget(24, 2).setVisible(false);
        AudioHelper.getSlotWidget(24, 0).activate();
    }
}
