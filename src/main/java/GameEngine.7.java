/*
 * Runs the game on its own thread. Each unpaused pass measures the elapsed milliseconds, advances
 * a 20-row timer table whose rows fire numbered events, and steps frame animations. It then
 * dispatches on the current state number to react to the events fired since the last pass. A state
 * change requested elsewhere is committed only when event 45 fires: the screen is painted, the old
 * state is left and the new one is set up. Static data ties the states together: dialog settings,
 * the menu path, three profile slots kept in a record store, and a text buffer handed from one
 * state to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
    /**
     * Offset applied to the next frame's start. A positive value is added to lastTime, so that
     * much less time counts as elapsed; a negative value makes the next delta zero. It is reset to
     * 0 on every unpaused pass, and starting at -1 makes the first measured delta zero.
     */
    public static long timeAdjust = -1L;
    /**
     * One row per timer. Column 0 is elapsed milliseconds, negative while stopped. Column 1 is the
     * threshold it fires at, column 2 the event number it fires, and column 4 the repeat period,
     * where 0 means fire once and stop.
     */
    private static int[][] timers = new int[20][5];
    /**
     * Rows flagged here keep their elapsed time but are not advanced.
     */
    private static boolean[] timerPaused = new boolean[20];
    /**
     * Number of timer rows the frame loop scans; rows at or past it are ignored.
     */
    public static int timerCount;
    private static long lastTime;
    private static long currentTime;
    /**
     * Absolute milliseconds between this pass and the previous one, so a clock stepping backwards
     * still gives a non-negative delta.
     */
    private static int frameDelta;
    /**
     * Per-timer step: frameDelta capped at that timer's period, so a repeating timer fires at most
     * once per pass.
     */
    private static int timerStep;
    private static RecordStore recordStore;
    private static int[] resourceIds = new int[5];
    private static byte[][][] resourceData = new byte[5][][];
    private static int[][] resourceOffsets = new int[5][];
    /**
     * The third entry, 141, is also the end bound used when entering state 15 drops entries of
     * pack 2.
     */
    private static int[] resourceSizes = {15, 27, 141, 1};
    private static int[] groupFlags;
    private static short loadStage;
    /**
     * State 2 shows loadedCount * 100 / loadTotal as a percentage, so loadTotal must be nonzero
     * once state 2 runs.
     */
    private static short loadedCount;
    private static short loadTotal;
    private static int groupCount;
    private static short[][] groupFrames;
    private static int[][] groupBounds;
    public static byte[][][] groupData;
    /**
     * Sized to 27 rows on entering state 2. Only rows 3 and 10 get a two-int entry there, with the
     * second int set to 27 and 28.
     */
    public static int[][] groupRefs;
    /**
     * Per group, its frame list. Length minus one is used as the last frame, as for the loading
     * bar in group 4 and the final frame of group 7.
     */
    private static short[][][] frameTables;
    private static final int[] layoutTable;
    /**
     * Three profile slots. Names hold up to 8 bytes and texts up to 60; dates are {day, month,
     * year} and flags a single boolean. All of them are read from the first record of the record
     * store, 72 bytes per slot.
     */
    private static byte[][] profileNames;
    private static byte[][] profileTexts;
    private static int[][] profileDates;
    private static boolean[] profileFlags;
    /**
     * profileStats[slot][2] must be nonzero before quiz mode 2 can start from state 15.
     */
    private static int[][] profileStats;
    /**
     * Bytes handed between states: the trimmed text typed in state 12 until state 14 stores it,
     * the slot name set before delete dialog 26, and in state 16 the word being revealed. Null
     * marks that nothing is pending.
     */
    private static byte[] textBuffer;
    /**
     * Date typed in state 13, which state 14 stores into the selected slot; cleared when entering
     * state 21.
     */
    private static int[] enteredDate;
    /**
     * Boolean toggled in state 14 by events 14 and 15 and stored as the slot's profile flag.
     */
    private static boolean flagChoice;
    /**
     * Profile slot, 0 to 2, that the profile states read and write.
     */
    private static int selectedProfile;
    /**
     * Quiz mode 0 to 3, chosen in state 15 or from a leaf of the tree in state 19. isTextMode
     * splits the modes into text reveals and date reveals.
     */
    private static int quizMode;
    /**
     * Zero-based position of the word of profile text being revealed in state 16. It is set to 0
     * on entry and rises by one per finished word.
     */
    private static int wordIndex;
    /**
     * Characters of the current word, or digits of the date, revealed so far.
     */
    private static int revealCount;
    private static int[] cachedIds;
    private static byte[] fontIndices;
    private static Font font;
    private static byte[] spaceWidths;
    private static byte[] charSpacing;
    /**
     * Per font and per glyph; index 1 is used as the glyph width when sizing a flying letter.
     */
    private static byte[][][] glyphMetrics;
    /**
     * Index into menuPath where state 15 records its selection.
     */
    private static byte menuDepth;
    private static byte menuSelection;
    /**
     * Selections along the menu path: slot 0 holds the main-menu choice and slot 2 the profile
     * slot. Slots 1 and 3 are reset to 0 before the profile screens are entered.
     */
    private static byte[] menuPath;
    /**
     * Item codes per menu. Row 0 is {4, 6, 7, 9, 8} for the main menu; row 2 is given four entries
     * with 25 last.
     */
    private static int[][] menuItems;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Sub-state of the current screen; each state gives the values its own meaning.
     */
    private static byte subState;
    /**
     * Choice tree. node[0] is {parent index, selected item}, with a negative parent at the root.
     * node[1] lists children, where a negative entry -k-1 stands for leaf k rather than a node;
     * node[1] is null for a node without items.
     */
    private static byte[][][] menuTree;
    /**
     * Index of the tree node whose items are currently listed.
     */
    private static int menuNode;
    /**
     * Leaf number picked in state 19, later mapped to a quiz mode.
     */
    private static int chosenLeaf;
    /**
     * List sprite whose selected index state 19 reads.
     */
    private static Sprite treeList;
    /**
     * Set on entering state 3, and by main-menu code 6 until state 9 is entered.
     */
    public static boolean loadingActive;
    /**
     * State to return to when a dialog is dismissed with event 66.
     */
    private static short dialogReturnState;
    /**
     * State a dialog leads to. When it equals dialogReturnState, the engine returns to that state
     * rather than changing to it.
     */
    private static short dialogNextState;
    private static byte dialogType;
    /**
     * If set, entering state 4 arms a one-shot 3000 timer firing event 68, which closes the
     * dialog.
     */
    private static boolean dialogAutoClose;
    private static int dialogMessage;
    /**
     * Timer row of the auto-close timer, or -1 if none runs.
     */
    private static int dialogTimer;
    private static int dialogStyle;
    /**
     * Event that closed the last dialog, 65 or 66, and -1 from the moment a dialog opens. States
     * read it together with dialogMessage.
     */
    private static int dialogResult;
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * When set, states check dialogMessage and dialogResult; the flag is cleared after the state
     * switch has run once.
     */
    private static boolean dialogClosed;
    private static int dialogOptions;
    /**
     * State to return to when help, state 6, is closed.
     */
    private static short helpReturnState;
    /**
     * State the pause screen, state 5, returns to. When quitting, its root decides whether the
     * choice tree is freed.
     */
    private static short pauseReturnState;
    /**
     * Handled on the next processed pass unless in state 3 or while event 45 is fired; it then
     * replaces that pass's state handling.
     */
    public static boolean pendingInterrupt;
    /**
     * 0 runs interruptGame and 1 opens help.
     */
    public static int interruptType;
    /**
     * Pause screen page: 0 is the list, 1 and 2 the two panels opened from it.
     */
    private static int pauseSubState;
    private static boolean resumeFromPause;
    /**
     * Rectangle in which revealed letters rise; a letter is removed once it has left it at the
     * top.
     */
    private static Rect textArea;
    /**
     * Timer row firing event 73, or -1. It paces the loading bar in state 2 and the reveal in
     * state 16.
     */
    private static int revealTimer;
    /**
     * Repeating timer on event 74 that runs while letters fly, or -1.
     */
    private static int effectTimer;
    /**
     * Layer that holds the flying letters in state 16 or the tree list in state 19.
     */
    private static int activeLayer;
    /**
     * Any nonzero entry makes the pass run state logic.
     */
    private static int[] pendingKeys;
    /**
     * When positive, the pass reloads images and resources before stepping animations.
     */
    private static int pendingReloads;
    public static Sprite[][] widgets;
    public static int[] events;
    private static GameEngine instance;
    /**
     * Animation slots: current frame, frame count, timer row (-10 when none), frame to loop back
     * to (-10 means play once and hide), group id and frame step.
     */
    private static short[] animFrame;
    private static short[] animLength;
    private static byte[] animTimers;
    private static short[] animLoopFrame;
    private static byte[] animIds;
    private static byte[] animStep;
    /**
     * Bit sets over animation slots, one bit per slot, so a short covers at most 16 slots. Reverse
     * plays backwards, paused skips stepping, finished marks play-once animations that ended,
     * active marks slots with a running frame timer, and blocking keeps input locked.
     */
    private static short animReverseMask;
    private static short animPausedMask;
    private static short animFinishedMask;
    private static short animActiveMask;
    private static short animBlockingMask;
    /**
     * Number of animation slots in use.
     */
    static int animCount;
    /**
     * State number the dispatch switch acts on during this pass.
     */
    protected short state;
    /**
     * State committed when event 45 last fired.
     */
    private short activeState;
    /**
     * State left by the last committed change; it is passed to leaveState and releaseState.
     */
    private short previousState;
    /**
     * State waiting to be committed; 1 means no change is pending.
     */
    private short requestedState;
    /**
     * Set when a change is committed and on entering state 2. While set, passes run state logic
     * even without pending keys.
     */
    private boolean stateDirty = false;
    /**
     * When set, committing also runs leaveState and the enter setup for the new state.
     */
    private boolean stateEntering;
    /**
     * When set, event 45 paints through paintScreen instead of a canvas repaint.
     */
    private boolean customRepaint;
    private static GameScreen screen;
    /**
     * Has two uses. In state 2 it flags that loading finished, so the next pass completes setup.
     * Afterwards, false means entering state 8 must refresh the profiles once.
     */
    private static boolean resourcesReady;
    /**
     * Editable text field of up to 8 characters, created on entering state 11 and swapped into the
     * profile list to type a slot name.
     */
    private static Sprite inputField;
    /**
     * Date fields of state 13. Confirming is enabled only when day and month are non-empty and
     * year has at least 4 characters.
     */
    private Sprite dayField;
    private Sprite monthField;
    private Sprite yearField;
    /**
     * Passes since the last reveal step; a step runs when it reaches 4.
     */
    private static int revealDelay;
    /**
     * Counts dialog openings, starting at -1 so the first dialog makes it 0.
     */
    private byte dialogCounter = -1;

    /**
     * Frame loop; it runs until CMIDlet.runState is 2 and then destroys the MIDlet.
     */
    public final void run() {
        while (CMIDlet.runState != 2) {
            Thread.yield();
            // Recorded even while paused; a paused pass does nothing else but yield.
            GameScreen.frameStart = System.currentTimeMillis();
            if (!GameScreen.paused) {
                lastTime = currentTime;
                currentTime = System.currentTimeMillis();
                // Example: lastTime 1000, currentTime 1040 and timeAdjust 15 give lastTime 1015
                // and a delta of 25. A negative adjust gives a delta of 0.
                if (timeAdjust > 0L) {
                    lastTime += timeAdjust;
                } else if (timeAdjust < 0L) {
                    lastTime = currentTime;
                }
                timeAdjust = 0L;
                frameDelta = (int) (currentTime - lastTime < 0L ? lastTime - currentTime : currentTime - lastTime);
                // Advance the running timers and fire their events when they expire
                for (int timer = 0; timer < timerCount; timer++) {
                    // Example: a period of 100 and a delta of 350 give a step of 100, so the timer
                    // fires once this pass and lags rather than firing three times. One-shot
                    // timers take the whole delta.
                    if (timers[timer][4] != 0 && frameDelta > timers[timer][4]) {
                        timerStep = timers[timer][4];
                    } else {
                        timerStep = frameDelta;
                    }
                    // Negative elapsed time marks a stopped or spent timer.
                    if (timers[timer][0] >= 0 && !timerPaused[timer]) {
                        timers[timer][0] += timerStep;
                        if (timers[timer][0] >= timers[timer][1]) {
                            // A repeating timer moves its threshold forward one period and keeps
                            // counting; a one-shot timer stops with elapsed set to -1. Example:
                            // threshold 3000, elapsed 2990 and delta 20 give 3010, so it fires
                            // and, with period 0, stops.
                            if (0 != timers[timer][4]) {
                                timers[timer][1] += timers[timer][4];
                            } else {
                                timers[timer][0] = -1;
                            }
                            fireEvent((byte) timers[timer][2]);
                        }
                    }
                }
                // Event 83 is fired again on every pass while its events slot is nonzero.
                if (events[83] != 0) {
                    fireEvent(83);
                }
                int keyIndex = 0;
                int hasKeys;
                while (true) {
                    if (keyIndex >= pendingKeys.length) {
                        hasKeys = 0;
                        break;
                    }
                    if (pendingKeys[keyIndex] != 0) {
                        hasKeys = 1;
                        break;
                    }
                    keyIndex++;
                }
                // State logic, animation steps and the commit on event 45 run only when a key is
                // pending, a change is dirty or a dialog has just closed. Otherwise the pass only
                // waits for the next frame.
                if (hasKeys != 0 || stateDirty || dialogClosed) {
                    // A pending interrupt takes this pass instead of the state logic, so
                    // animations and the state switch wait for the next pass.
                    if (pendingInterrupt && this.state != 3 && !eventFired(45)) {
                        pendingInterrupt = false;
                        switch (interruptType) {
                            case 0:
                                interruptGame();
                                break;
                            case 1:
                                {
                                    GameEngine engine = this;
                                    // Help comes back to this state through returnToState when it
                                    // is closed.
                                    helpReturnState = this.state;
                                    engine.changeState((short) 6, (short) 1);
                                    engine.customRepaint = false;
                                    break;
                                }
                            default:
                                break;
                        }
                    } else {
                        // Resources are reloaded before any animation or state code uses them.
                        if ((pendingReloads > 0 ? 1 : 0) != 0) {
                            CMIDlet.canvas.reloadImages();
                            reloadResources();
                        }
                        // Step the running animations whose frame timers have fired
                        if (animActiveMask != 0) {
                            for (int index = 0; index < animCount; index++) {
                                int anim = index;
                                // A slot steps only when it is not paused, owns a frame timer, and
                                // that timer's event has fired.
                                if (index >= 0 && (animPausedMask & 1 << anim) == 0 && animTimers[anim] != -10
                                        && eventFired(timerEvent(animTimers[anim]))) {
                                    // The spent timer is dropped first. A new one is armed below
                                    // only if the next frame has a positive duration.
                                    animTimers[anim] = -10;
                                    int slot = anim;
                                    short frame;
                                    if ((animReverseMask & 1 << slot) == 0) {
                                        frame = (short) (animFrame[slot] + animStep[slot]);
                                    } else {
                                        frame = (short) (animFrame[slot] - animStep[slot]);
                                    }
                                    int result;
                                    // Stepping past either end loops or ends the animation.
                                    // Example: 6 frames, step 1 and frame 5 give 6, which is out
                                    // of range. A loop frame of 2 restarts at 2, while a loop
                                    // frame of -10 finishes the animation.
                                    if (frame >= animLength[slot] || frame < 0) {
                                        if (animLoopFrame[slot] == -10) {
                                            byte animId = animIds[slot];
                                            int finishedSlot;
                                            // A play-once animation ends by hiding the slot of its
                                            // group id and marking that slot finished.
                                            setLayerHidden(finishedSlot = animSlot(animId), true);
                                            animFinishedMask |= 1 << finishedSlot;
                                            // The mask bit is cleared for good, but paused slots
                                            // are removed only from this local copy. A paused
                                            // blocking animation therefore does not keep input
                                            // locked. Event 64 then reports the end.
                                            short blocking = animBlockingMask &= ~(1 << finishedSlot);
                                            for (int other = 0; other < animCount; other++) {
                                                if ((animPausedMask & 1 << other) != 0) {
                                                    blocking &= ~(1 << other);
                                                }
                                            }
                                            if (blocking == 0) {
                                                GameScreen.setInputLocked(false);
                                            }
                                            fireEvent(64);
                                            // -10 makes the code below skip re-arming and frame
                                            // application for the finished slot.
                                            result = -10;
                                        } else {
                                            frame = animLoopFrame[slot];
                                            animFrame[slot] = frame;
                                            result = 0;
                                        }
                                    } else {
                                        animFrame[slot] = frame;
                                        result = 0;
                                    }
                                    if (result != -10) {
                                        // Input stays locked while a blocking animation steps.
                                        if ((animBlockingMask & 1 << anim) != 0) {
                                            GameScreen.setInputLocked(true);
                                        }
                                        short duration;
                                        // A positive duration arms a one-shot timer firing event
                                        // 50 plus the slot, so slot 3 fires event 53. A zero
                                        // duration leaves the frame shown and clears the slot's
                                        // active bit.
                                        if ((duration = frameDuration(anim, animFrame[anim])) > 0) {
                                            animTimers[anim] = (byte) createTimer(duration, 50 + anim, false);
                                            startTimer(animTimers[anim]);
                                            animActiveMask |= 1 << anim;
                                        } else {
                                            animTimers[anim] = -10;
                                            animActiveMask &= ~(1 << anim);
                                        }
                                        applyFrame(anim, animFrame[anim]);
                                    }
                                }
                            }
                        }
                        GameEngine engine = this;
                        // Label l3 lets state 11 leave the whole switch from inside its nested
                        // switch.
                        l3: switch (this.state) {
                            // Loading screen: shows progress and, once loading ends, reads the
                            // profiles from the record store.
                            case 2:
                                {
                                    int confirmed = 0;
                                    if (eventFired(73)) {
                                        confirmed = 1;
                                    }
                                    int progressSlot = animSlot(4);
                                    short shownFrame = animFrame[progressSlot];
                                    int percent;
                                    int barFrame;
                                    // Example: 12 of 40 loaded gives 30 percent, and with 11 bar
                                    // frames 30 * 10 / 100 gives frame 3. When that frame differs
                                    // from the shown one, the bar is advanced only on a pass where
                                    // event 73 fired. Other passes yield and skip the rest,
                                    // including the finish check.
                                    if ((barFrame = (percent = loadedCount * 100 / loadTotal) * (frameTables[4].length - 1) / 100) != shownFrame) {
                                        if (confirmed == 0) {
                                            Thread.yield();
                                            break;
                                        }
                                        setFrame(4, barFrame);
                                    }
                                    GameScreen.getWidget(4, 0).setText(new StringBuffer().append(percent).append(" %").toString().getBytes());
                                    // Finishing takes two passes: the pass that sees loading done
                                    // sets resourcesReady, and the next one runs the setup below.
                                    if (resourcesReady) {
                                        stopTimer(revealTimer);
                                        revealTimer = -1;
                                        initText();
                                        engine.completeLoading();
                                        initGroupText(7);
                                        initGroupText(8);
                                        initGroupText(9);
                                        try {
                                            // Opens the store, creating it if absent. An empty
                                            // store gets one 216-byte record from writeProfiles:
                                            // three slots of 72 bytes.
                                            if ((recordStore = RecordStore.openRecordStore("AMANumPow", true)).getNumRecords()
                                                    < 1) {
                                                byte[] data;
                                                writeProfiles(data = new byte[216]);
                                                recordStore.addRecord(data, 0, 216);
                                            } else {
                                                // Any exception while reading ends parsing silently;
                                                // slots read before it keep their values.
                                                try {
                                                    // Each profile takes 72 bytes: name (8), text (60), date (4)
                                                    byte[] record = recordStore.getRecord(1);
                                                    int pos = 0;
                                                    for (int slot = 0; slot < 3; slot++) {
                                                        // A zero first byte marks an empty slot, and its 72
                                                        // bytes are skipped.
                                                        if (record[pos] == 0) {
                                                            pos += 72;
                                                        } else {
                                                            byte[] name = new byte[8];
                                                            int nameLength = 0;
                                                            // Copies up to 8 name bytes, stopping at a zero,
                                                            // then moves to the end of the 8-byte field.
                                                            while (nameLength < 8 && record[pos] != 0) {
                                                                name[nameLength++] = record[pos++];
                                                            }
                                                            profileNames[slot] = new byte[nameLength];
                                                            System.arraycopy(name, 0, profileNames[slot], 0, nameLength);
                                                            pos += 8 - nameLength;
                                                            // With no text, the remaining 64 bytes (text plus
                                                            // date) are skipped and the slot is given no text or
                                                            // date.
                                                            if (record[pos] == 0) {
                                                                pos += 64;
                                                            } else {
                                                                byte[] text = new byte[60];
                                                                int textLength = 0;
                                                                while (textLength < 60 && record[pos] != 0) {
                                                                    text[textLength++] = record[pos++];
                                                                }
                                                                profileTexts[slot] = new byte[textLength];
                                                                System.arraycopy(text, 0, profileTexts[slot], 0, textLength);
                                                                pos += 60 - textLength;
                                                                int[] date;
                                                                (date = new int[3])[0] = record[pos++];
                                                                date[1] = record[pos++];
                                                                date[2] = (record[pos] & 0x7f) << 8 | record[pos + 1] & 0xff;
                                                                profileDates[slot] = date;
                                                                profileFlags[slot] = (record[pos] >> 7 & 1) != 0;
                                                                pos += 2;
                                                                // refreshProfile runs only for slots that have a
                                                                // text.
                                                                refreshProfile(slot);
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        } catch (Exception e) {}
                                        // Cleared so that entering state 8 refreshes the profiles
                                        // once.
                                        resourcesReady = false;
                                    } else if (!isLoading()) {
                                        resourcesReady = true;
                                    }
                                    new StringBuffer().append("").append(loadStage - 1).toString();
                                    break;
                                }
                            // Waits each pass until loading ends, then completes it, collects
                            // garbage and clears loadingActive.
                            case 3:
                                if (!isLoading()) {
                                    engine.completeLoading();
                                    System.gc();
                                    try {
                                        Thread.sleep(30L);
                                    } catch (InterruptedException e) {}
                                    loadingActive = false;
                                }
                                break;
                            // Dialog. Event 68 from the auto-close timer, or event 42 while that
                            // timer still runs, closes it with dialogResult left at the -1 set on
                            // entry. Event 65 or 66 records itself in dialogResult, and 66 also
                            // sends the dialog to its return state.
                            case 4:
                                {
                                    int handled = 0;
                                    if (eventFired(68) || dialogTimer >= 0 && eventFired(42)) {
                                        // The timer is stopped so it cannot fire a later 68.
                                        if (dialogTimer != -1) {
                                            stopTimer(dialogTimer);
                                            dialogTimer = -1;
                                        }
                                        switch (dialogType) {
                                            case 0:
                                                playSound(1);
                                                break;
                                            default:
                                                break;
                                        }
                                        handled = 1;
                                    }
                                    if (handled == 0) {
                                        if (eventFired(65)) {
                                            dialogResult = 65;
                                            switch (dialogType) {
                                                case 0:
                                                    switch (dialogMessage) {
                                                        case 21:
                                                        case 22:
                                                        case 26:
                                                            playSound(1);
                                                            handled = 1;
                                                            break;
                                                        default:
                                                            playSound(1);
                                                            handled = 1;
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    handled = 1;
                                                    break;
                                            }
                                        } else if (eventFired(66)) {
                                            dialogResult = 66;
                                            switch (dialogType) {
                                                case 0:
                                                    playSound(1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            handled = 1;
                                            dialogNextState = dialogReturnState;
                                        }
                                    }
                                    if (handled != 0) {
                                        // Reaching dialogReturnState goes through returnToState.
                                        // Any other next state is entered through changeState with
                                        // second argument 3.
                                        if (dialogNextState == dialogReturnState) {
                                            engine.returnToState(dialogNextState);
                                            break;
                                        }
                                        engine.changeState(dialogNextState, (short) 3);
                                    }
                                    break;
                                }
                            // Pause screen: event 66 closes whichever panel is open and shows and
                            // focuses the list again; event 65 acts on pauseSubState.
                            case 5:
                                if (eventFired(66)) {
                                    switch (pauseSubState) {
                                        case 1:
                                            GameScreen.getWidget(8, 1).setVisible(false);
                                            engine.setSubState((byte) 0);
                                            break;
                                        case 2:
                                            engine.setSubState((byte) 0);
                                            GameScreen.getWidget(8, 2).setVisible(false);
                                            break;
                                        default:
                                            break;
                                    }
                                    GameScreen.getWidget(8, 0).setFocused(true);
                                    GameScreen.getWidget(8, 0).setVisible(true);
                                    break;
                                }
                                if (eventFired(65)) {
                                    switch (pauseSubState) {
                                        case 0:
                                            {
                                                // List choice 0 resumes the paused state, 1 opens
                                                // panel 1 with its value reset to 0, and 2 opens
                                                // panel 2. In each case the list then loses focus.
                                                int choice = GameScreen.getWidget(8, 0).getSelectedIndex();
                                                switch (choice) {
                                                    case 0:
                                                        engine.returnToState(pauseReturnState);
                                                        break;
                                                    case 1:
                                                        {
                                                            GameScreen.getWidget(8, 1).setValue(0);
                                                            GameScreen.getWidget(8, 0).setVisible(false);
                                                            Sprite panel;
                                                            (panel = GameScreen.getWidget(8, 1)).setVisible(true);
                                                            panel.refresh();
                                                            engine.setSubState((byte) 1);
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            engine.setSubState((byte) 2);
                                                            GameScreen.getWidget(8, 0).setVisible(false);
                                                            Sprite panel;
                                                            (panel = GameScreen.getWidget(8, 2)).setVisible(true);
                                                            panel.refresh();
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                GameScreen.getWidget(8, 0).setFocused(false);
                                                break;
                                            }
                                        case 2:
                                            {
                                                // Confirming on panel 2 goes to state 15 and marks
                                                // resumeFromPause. If the paused state's root is 19
                                                // or 21, the choice tree is released first.
                                                short target = engine.rootState(pauseReturnState);
                                                if (target == 19 || target == 21) {
                                                    engine.releaseMenuTree();
                                                }
                                                resumeFromPause = true;
                                                engine.changeState((short) 15, (short) 3);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 6:
                                if (eventFired(65)) {
                                    playSound(1);
                                    engine.returnToState(helpReturnState);
                                }
                                break;
                            // Event 65 or 64 leads to the main menu with menuPath[0] reset to 0.
                            case 7:
                                if (!eventFired(65) && !eventFired(64)) {
                                    break;
                                }
                                menuPath[0] = 0;
                                engine.changeState((short) 8, (short) 3);
                                break;
                            // Main menu: a closed dialog is handled first. Confirming message 21
                            // sets runState to 2, which ends the frame loop; confirming 22 resets
                            // progress and reports with message 23.
                            case 8:
                                if (dialogClosed) {
                                    if (dialogMessage == 21 && dialogResult == 65) {
                                        CMIDlet.runState = 2;
                                        break;
                                    }
                                    if (dialogMessage == 22 && dialogResult == 65) {
                                        resetProgress();
                                        engine.showMessage((byte) 0, 23);
                                        engine.setDialogKeys(50, -1);
                                    }
                                    break;
                                }
                                if (eventFired(65)) {
                                    menuPath[0] = menuSelection;
                                    // The selection indexes menuItems[0]; for example, selection 3
                                    // gives code 9, which asks with message 22.
                                    switch (menuItems[0][menuSelection]) {
                                        case 4:
                                            menuPath[2] = 0;
                                            engine.changeState((short) 11, (short) 3);
                                            break;
                                        case 6:
                                            {
                                                // Codes 6 and 7 open the two info pages. Code 6 also
                                                // sets loadingActive and restarts the screen, and
                                                // entering state 9 clears the flag again.
                                                setOverlay(false, false);
                                                engine.changeState((short) 9, (short) 1);
                                                loadingActive = true;
                                                screen.restart();
                                                break;
                                            }
                                        case 7:
                                            {
                                                setOverlay(false, false);
                                                engine.changeState((short) 10, (short) 1);
                                                break;
                                            }
                                        case 8:
                                            engine.showMessage((byte) 0, 21);
                                            engine.setDialogKeys(45, 46);
                                            break;
                                        case 9:
                                            engine.showMessage((byte) 0, 22);
                                            engine.setDialogKeys(45, 46);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                engine.updateMenuSelection();
                                break;
                            case 9:
                                if (eventFired(66)) {
                                    playSound(1);
                                    leaveGame();
                                    engine.returnToState((short) 8);
                                }
                                break;
                            case 10:
                                if (eventFired(66)) {
                                    playSound(1);
                                    leaveGame();
                                    engine.returnToState((short) 8);
                                }
                                break;
                            // Profile list. Sub-state 0 browses, and 1 and 2 type a name (empty
                            // and non-empty field). Sub-state 4 is entered from the fourth entry
                            // and becomes 3 on a filled slot, where event 65 asks to delete that
                            // slot.
                            case 11:
                                // After delete dialog 26 is confirmed, the slot is deleted and
                                // saved, the list is rebuilt and message 27 opens with this state
                                // as return. break l3 skips the rest of the state for this pass.
                                if (dialogClosed) {
                                    switch (dialogMessage) {
                                        case 26:
                                            if (dialogResult == 65) {
                                                deleteProfile(selectedProfile);
                                                saveProfiles();
                                                engine.updateProfileList();
                                                engine.setSubState((byte) 0);
                                                refreshGroup(5);
                                                refreshGroup(6);
                                                engine.openDialog((byte) 0, 27, engine.state, true);
                                                break l3;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Event 42 keeps the sub-state in step with the name field. When
                                // the name becomes empty, a pending 65 is cleared so an empty name
                                // cannot be confirmed in the same pass.
                                if (eventFired(42)) {
                                    if (subState == 2 && inputField.length == 0) {
                                        engine.setSubState((byte) 1);
                                        clearEvent(65);
                                    } else if (subState == 1 && inputField.length != 0) {
                                        engine.setSubState((byte) 2);
                                    }
                                }
                                if (eventFired(65)) {
                                    switch (subState) {
                                        case 0:
                                            if (menuSelection == 3) {
                                                engine.setSubState((byte) 4);
                                                refreshGroup(6);
                                                break;
                                            }
                                            // An empty slot gets the shared input field placed
                                            // over widget 5 of group 6's layer, focused for typing
                                            // a name.
                                            if (!hasProfile(menuSelection)) {
                                                selectedProfile = menuSelection;
                                                Sprite template = GameScreen.getLayerWidget(animSlot(6), 5);
                                                Rect fieldRect = inputField.rect;
                                                Rect templateRect = template.rect;
                                                fieldRect.x = templateRect.x;
                                                fieldRect.y = templateRect.y;
                                                fieldRect.width = templateRect.width;
                                                fieldRect.height = templateRect.height;
                                                inputField.resetCursor();
                                                inputField.setFocused(true);
                                                GameScreen.replaceWidget(template, inputField, true);
                                                engine.setSubState((byte) 1);
                                                break;
                                            }
                                            selectedProfile = menuSelection;
                                            menuPath[2] = menuSelection;
                                            menuPath[1] = 0;
                                            // A slot with a name but no text goes through dialog
                                            // 28 to text entry in state 12. A complete slot goes
                                            // straight to the quiz menu, state 15.
                                            if (profileTexts[selectedProfile] == null) {
                                                rebuildProfileMenu();
                                                engine.openDialog((byte) 0, 28, (short) 12, false);
                                                engine.setDialogKeys(43, -1);
                                                break;
                                            }
                                            menuPath[3] = 0;
                                            engine.changeState((short) 15, (short) 3);
                                            break;
                                        case 2:
                                            {
                                                inputField.setFocused(false);
                                                engine.setSubState((byte) 0);
                                                // The typed name is stored and saved at once. The
                                                // slot's text is then asked for through dialog 28
                                                // and state 12.
                                                byte[] name = inputField.getText();
                                                int profile = selectedProfile;
                                                profileNames[profile] = name;
                                                saveProfiles();
                                                menuPath[2] = menuSelection;
                                                menuPath[1] = 0;
                                                rebuildProfileMenu();
                                                engine.openDialog((byte) 0, 28, (short) 12, false);
                                                engine.setDialogKeys(43, -1);
                                                break;
                                            }
                                        case 3:
                                            selectedProfile = menuSelection;
                                            // The slot's name is put in textBuffer before delete
                                            // dialog 26 opens.
                                            textBuffer = profileNames[selectedProfile];
                                            engine.showMessage((byte) 0, 26);
                                            engine.setDialogKeys(45, 46);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Event 66 leaves to the main menu from browsing, and from any
                                // other sub-state drops back to browsing.
                                if (eventFired(66)) {
                                    switch (subState) {
                                        case 0:
                                            engine.changeState((short) 8, (short) 3);
                                            break;
                                        case 1:
                                        case 2:
                                            engine.setSubState((byte) 0);
                                            inputField.setFocused(false);
                                            refreshGroup(6);
                                            break;
                                        case 3:
                                        case 4:
                                            engine.setSubState((byte) 0);
                                            refreshGroup(6);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Only events 12 and 13 move the selection, and never while a name
                                // is typed. The selection then toggles between sub-states 3 and 4
                                // as it lands on a filled slot or elsewhere.
                                if (!eventFired(12) && !eventFired(13)) {
                                    break;
                                }
                                if (subState != 2 && subState != 1) {
                                    engine.updateMenuSelection();
                                }
                                if (menuSelection < 3 && hasProfile(menuSelection)) {
                                    if (subState == 4) {
                                        engine.setSubState((byte) 3);
                                    }
                                    break;
                                }
                                if (subState == 3) {
                                    engine.setSubState((byte) 4);
                                }
                                break;
                            // Text entry. Event 42 allows confirming only when isValidText accepts
                            // the field, and otherwise clears a pending 65. Event 65 stores the
                            // trimmed text and goes on to the date; 66 returns to the profile
                            // list.
                            case 12:
                                if (eventFired(42)) {
                                    if (isValidText(inputField.getText())) {
                                        if (subState == 0) {
                                            engine.setSubState((byte) 1);
                                        }
                                    } else {
                                        if (subState == 1) {
                                            engine.setSubState((byte) 0);
                                        }
                                        if (eventFired(65)) {
                                            clearEvent(65);
                                        }
                                    }
                                }
                                if (eventFired(65)) {
                                    textBuffer = trimText(inputField.getText());
                                    inputField = null;
                                    engine.changeState((short) 13, (short) 1);
                                    break;
                                }
                                if (eventFired(66)) {
                                    inputField = null;
                                    engine.changeState((short) 11, (short) 3);
                                }
                                break;
                            // Date entry. Both 65 and 66 capture the three fields into
                            // enteredDate; 65 then validates the date and 66 returns to text
                            // entry.
                            case 13:
                                {
                                    if (eventFired(42)) {
                                        if (engine.dayField.length != 0 && engine.monthField.length != 0 && engine.yearField.length >= 4) {
                                            if (subState == 0) {
                                                engine.setSubState((byte) 1);
                                            }
                                        } else if (subState == 1) {
                                            engine.setSubState((byte) 0);
                                        }
                                    }
                                    if (!eventFired(65) && !eventFired(66)) {
                                        break;
                                    }
                                    int[] date;
                                    (date = new int[3])[0] = engine.dayField.getNumber();
                                    date[1] = engine.monthField.getNumber();
                                    date[2] = engine.yearField.getNumber();
                                    enteredDate = date;
                                    if (eventFired(65)) {
                                        int day = date[0];
                                        int month = date[1];
                                        // Examples: 31/4/2001 and 30/2/2004 fail, and 29/2/2001
                                        // fails since 2001 & 3 is 1, while 29/2/2004 passes. Leap
                                        // years are taken as years whose low two bits are zero.
                                        int year;
                                        // Accept only a real calendar date with a four-digit year
                                        if (((year = date[2]) >= 1000 && year <= 9999
                                                ? day > 0 && day <= 31 && month > 0 && month <= 12
                                                ? day == 31 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11) ? 0
                                                : month == 2 && (day == 30 || day == 29 && (year & 3) != 0) ? 0 : 1 : 0 : 0)
                                                != 0) {
                                            engine.changeState((short) 14, (short) 1);
                                            break;
                                        }
                                        // An invalid date shows message 35 and stays in this
                                        // state.
                                        engine.showMessage((byte) 0, 35);
                                        engine.setDialogKeys(50, -1);
                                        break;
                                    }
                                    engine.changeState((short) 12, (short) 1);
                                    break;
                                }
                            // Confirm screen. Event 65 saves text, date and flag to the selected
                            // slot and goes to the quiz menu; 66 goes back to the date. Events 15
                            // and 14 switch the flag only when it differs, swapping widget 0's
                            // value and which of widgets 1 and 2 is visible.
                            case 14:
                                if (eventFired(65)) {
                                    int profile = selectedProfile;
                                    profileTexts[profile] = textBuffer;
                                    profileDates[profile] = enteredDate;
                                    profileFlags[profile] = flagChoice;
                                    refreshProfile(profile);
                                    saveProfiles();
                                    rebuildProfileMenu();
                                    menuPath[3] = 0;
                                    engine.changeState((short) 15, (short) 3);
                                    break;
                                }
                                if (eventFired(66)) {
                                    engine.changeState((short) 13, (short) 1);
                                    break;
                                }
                                if (eventFired(15) && flagChoice) {
                                    flagChoice = false;
                                    GameScreen.getWidget(14, 0).setValue(37);
                                    GameScreen.getWidget(14, 1).setVisible(true);
                                    GameScreen.getWidget(14, 2).setVisible(false);
                                    break;
                                }
                                if (eventFired(14) && !flagChoice) {
                                    flagChoice = true;
                                    GameScreen.getWidget(14, 0).setValue(36);
                                    GameScreen.getWidget(14, 1).setVisible(false);
                                    GameScreen.getWidget(14, 2).setVisible(true);
                                }
                                break;
                            // Quiz menu: selections 0 to 3 set that quiz mode and start the reveal
                            // in state 16; selection 4 opens the choice tree in state 19.
                            case 15:
                                if (eventFired(65)) {
                                    menuPath[menuDepth] = menuSelection;
                                    switch (menuSelection) {
                                        case 0:
                                            quizMode = 0;
                                            engine.changeState((short) 16, (short) 3);
                                            break;
                                        case 1:
                                            quizMode = 1;
                                            engine.changeState((short) 16, (short) 3);
                                            break;
                                        case 2:
                                            // Mode 2 needs a nonzero third statistic for the slot;
                                            // otherwise message 119 is shown.
                                            if (profileStats[selectedProfile][2] == 0) {
                                                engine.showMessage((byte) 0, 119);
                                                engine.setDialogKeys(50, -1);
                                                break;
                                            }
                                            quizMode = 2;
                                            engine.changeState((short) 16, (short) 3);
                                            break;
                                        case 3:
                                            quizMode = 3;
                                            engine.changeState((short) 16, (short) 3);
                                            break;
                                        case 4:
                                            refreshProfiles();
                                            engine.changeState((short) 19, (short) 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (eventFired(66)) {
                                    engine.changeState((short) 11, (short) 3);
                                    break;
                                }
                                engine.updateMenuSelection();
                                break;
                            // Reveal. Event 65 skips to state 17 at any time, stopping both
                            // timers. Sub-state 1 picks the next word, and sub-state 2 reveals it
                            // one character or digit at a time.
                            case 16:
                                if (eventFired(65)) {
                                    textBuffer = null;
                                    if (revealTimer >= 0) {
                                        stopTimer(revealTimer);
                                        revealTimer = -1;
                                    }
                                    if (effectTimer >= 0) {
                                        stopTimer(effectTimer);
                                        effectTimer = -1;
                                    }
                                    engine.changeState((short) 17, (short) 3);
                                    break;
                                }
                                switch (subState) {
                                    case 1:
                                        revealCount = 0;
                                        if (isTextMode(quizMode)) {
                                            // Pick the current word out of the space-separated profile text
                                            byte[] text = profileTexts[selectedProfile];
                                            // Example: text "AB CD EF" with wordIndex 1. The space
                                            // at 2 makes spaces 1, so start is 3; the space at 5
                                            // makes spaces 2, so end is 5 and the word is "CD".
                                            // With wordIndex 3, only two spaces are found, so the
                                            // reveal ends.
                                            int spaces = 0;
                                            int start = 0;
                                            int end = text.length;
                                            for (int pos = 0; pos < text.length; pos++) {
                                                if (text[pos] == 32) {
                                                    spaces++;
                                                    if (spaces == wordIndex) {
                                                        start = pos + 1;
                                                    } else if (spaces > wordIndex) {
                                                        end = pos;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (spaces < wordIndex) {
                                                textBuffer = null;
                                                engine.changeState((short) 17, (short) 3);
                                                break;
                                            }
                                            textBuffer = new byte[end - start];
                                            System.arraycopy(text, start, textBuffer, 0, end - start);
                                            Sprite label;
                                            (label = GameScreen.getWidget(14, 0)).scrollOffset = 0;
                                            int width = textWidth(textBuffer, label.fontId);
                                            if (label.bounds != null && width > label.bounds.width) {
                                                width = label.bounds.width;
                                            }
                                            label.move(label.rect.width - width >> 1, 0);
                                            label.resize(width, -1);
                                            if (label.bounds != null && label.rect.x < label.bounds.x) {
                                                label.rect.x = label.bounds.x;
                                            }
                                            label.setValue(-1);
                                            engine.setSubState((byte) 2);
                                            break;
                                        }
                                        // Date modes have a single item. Once wordIndex reaches 1
                                        // the date has been shown, and the reveal ends.
                                        if (wordIndex == 1) {
                                            textBuffer = null;
                                            engine.changeState((short) 17, (short) 3);
                                            break;
                                        }
                                        engine.setSubState((byte) 2);
                                        break;
                                    case 2:
                                        {
                                            // The first step runs at once, while no reveal timer
                                            // exists; after that a step runs on every fourth pass.
                                            if (revealTimer < 0 || ++revealDelay >= 4) {
                                                // Done once every character of the word, or all 8
                                                // date digits, has been shown. Event 74 fires at
                                                // once if no flying letters remain.
                                                if (isTextMode(quizMode) && ++revealCount > textBuffer.length || !isTextMode(quizMode) && ++revealCount > 8) {
                                                    if (revealTimer >= 0) {
                                                        stopTimer(revealTimer);
                                                        revealTimer = -1;
                                                        revealDelay = 0;
                                                    }
                                                    if (GameScreen.layerSizes[activeLayer] == 0) {
                                                        fireEvent(74);
                                                    }
                                                } else {
                                                    // A space means no letter flies for this step.
                                                    char letter = ' ';
                                                    if (isTextMode(quizMode)) {
                                                        byte[] shown = new byte[revealCount];
                                                        System.arraycopy(textBuffer, 0, shown, 0, revealCount);
                                                        // Only the revealed prefix is shown. When it is
                                                        // wider than the label, leading bytes are dropped
                                                        // one at a time, so the newest characters stay
                                                        // visible.
                                                        Sprite label = GameScreen.getWidget(14, 0);
                                                        byte[] trimmed;
                                                        // Drop leading characters until the text fits the label
                                                        for (; textWidth(shown, label.fontId) > label.rect.width; shown = trimmed) {
                                                            int length = shown.length;
                                                            if (1 < shown.length && length <= shown.length && 1 < length) {
                                                                byte[] rest = new byte[length - 1];
                                                                System.arraycopy(shown, 1, rest, 0, length - 1);
                                                                trimmed = rest;
                                                            } else {
                                                                trimmed = null;
                                                            }
                                                        }
                                                        label.setText(shown);
                                                        // Mode 1 sends every revealed character flying; mode
                                                        // 2 sends only those isHighlighted accepts.
                                                        if (quizMode == 1) {
                                                            letter = charAt(textBuffer, revealCount - 1);
                                                        } else if (quizMode == 2 && isHighlighted(textBuffer, revealCount - 1)) {
                                                            letter = charAt(textBuffer, revealCount - 1);
                                                        }
                                                    } else if (revealCount <= 4) {
                                                        int isDay = 0;
                                                        int value;
                                                        if (revealCount <= 2) {
                                                            value = profileDates[selectedProfile][1];
                                                        } else {
                                                            value = profileDates[selectedProfile][0];
                                                            isDay = 1;
                                                        }
                                                        byte[] digits;
                                                        if (value < 10) {
                                                            digits = concat(charBytes('0'), toBytes(value));
                                                        } else {
                                                            digits = toBytes(value);
                                                        }
                                                        byte[] part = new byte[revealCount % 2 == 0 ? 2 : 1];
                                                        System.arraycopy(digits, 0, part, 0, part.length);
                                                        GameScreen.getWidget(14, (revealCount - 1) / 2).setText(part);
                                                        // Mode 0 sends every date digit flying; mode 3 sends
                                                        // only the day's digits.
                                                        if (quizMode == 0) {
                                                            letter = charAt(part, part.length - 1);
                                                        } else if (quizMode == 3 && isDay != 0) {
                                                            letter = charAt(part, part.length - 1);
                                                        }
                                                    } else {
                                                        // Example: year 1985 at step 6 shows "19".
                                                        byte[] part = new byte[revealCount - 4];
                                                        System.arraycopy(toBytes(profileDates[selectedProfile][2]), 0, part, 0, part.length);
                                                        GameScreen.getWidget(14, 2).setText(part);
                                                        if (quizMode == 0) {
                                                            letter = charAt(part, part.length - 1);
                                                        }
                                                    }
                                                    // The reveal timer on event 73 starts with the first
                                                    // step, which keeps later steps on the
                                                    // every-fourth-pass rule.
                                                    if (revealTimer < 0) {
                                                        startTimer(revealTimer = createTimer(1, 73, true));
                                                    }
                                                    revealDelay = 0;
                                                    if (letter != ' ') {
                                                        int glyph;
                                                        // Width comes from the glyph metrics of font 0 plus
                                                        // its spacing. A glyph that is not found counts as 5
                                                        // wide.
                                                        int letterWidth = (letter == ' ' ? spaceWidths[0]
                                                                : (glyph = glyphIndex(letter, 0)) == -1 ? (byte) 5 : glyphMetrics[fontIndices[0]][glyph][1])
                                                                + charSpacing[0];
                                                        Sprite flying;
                                                        (flying = Sprite.create(textArea.x + (textArea.width - letterWidth >> 1), textArea.bottom(), letterWidth, lineHeight(0),
                                                                charBytes(letter), (byte) 0, (byte) 0)).setClip(textArea, false);
                                                        // Its layer index is the layer's current size, the
                                                        // position it is added at.
                                                        flying.layerIndex = (byte) GameScreen.layerSizes[activeLayer];
                                                        GameScreen.addToLayer(activeLayer, flying);
                                                        // The repeating effect timer on event 74 starts with
                                                        // the first flying letter.
                                                        if (effectTimer < 0) {
                                                            startTimer(effectTimer = createTimer(1020, 74, true));
                                                        }
                                                    }
                                                }
                                            }
                                            // Move the flying letters up and remove those that left the text area
                                            int count = GameScreen.layerSizes[activeLayer];
                                            // Each pass moves every letter up 5 pixels. A letter
                                            // whose bottom reaches textArea's top is removed and
                                            // disposed, and index and count step back so the loop
                                            // looks at the same position again.
                                            for (int index = 0; index < count; index++) {
                                                Sprite flying;
                                                (flying = GameScreen.layers[activeLayer][index]).move(0, -5);
                                                if (flying.rect.bottom() <= textArea.y) {
                                                    GameScreen.removeWidget(flying);
                                                    flying.dispose();
                                                    index--;
                                                    count--;
                                                }
                                            }
                                            // When the last letter has left and the reveal is
                                            // complete, both timers stop and the next word is
                                            // picked.
                                            if (count == 0 && (isTextMode(quizMode) && revealCount > textBuffer.length || !isTextMode(quizMode) && revealCount > 8)) {
                                                if (effectTimer >= 0) {
                                                    stopTimer(effectTimer);
                                                    effectTimer = -1;
                                                }
                                                stopTimer(revealTimer);
                                                revealTimer = -1;
                                                wordIndex++;
                                                engine.setSubState((byte) 1);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            // Event 65 moves on to state 18.
                            case 17:
                                if (eventFired(65)) {
                                    engine.changeState((short) 18, (short) 3);
                                }
                                break;
                            // Event 65 first jumps group 0's animation to its last frame unless
                            // its slot is paused. With the slot paused, it returns to the quiz
                            // menu.
                            case 18:
                                if (eventFired(65)) {
                                    int slot;
                                    if (((slot = animSlot(0)) >= 0 && (animPausedMask & 1 << slot) != 0 ? 1 : 0) == 0) {
                                        setFrame(0, frameTables[0].length - 1);
                                        break;
                                    }
                                    engine.changeState((short) 15, (short) 3);
                                }
                                break;
                            // Choice tree. Event 65 on an item either descends into a child node,
                            // resetting that node's selection, or on a leaf entry -k-1 stores k
                            // and fires event 82. Event 66 climbs to the parent. Unhandled cases
                            // fall to the checks below.
                            case 19:
                                {
                                    int handled;
                                    if (eventFired(65)) {
                                        if (menuTree[menuNode][1] == null) {
                                            handled = 0;
                                        } else {
                                            Sprite list = treeList;
                                            menuTree[menuNode][0][1] = (byte) list.getSelectedIndex();
                                            byte child;
                                            // Example: an entry of -3 is leaf 2.
                                            if ((child = menuTree[menuNode][1][list.getSelectedIndex()]) < 0) {
                                                chosenLeaf = -child - 1;
                                                fireEvent(82);
                                                handled = 0;
                                            } else {
                                                menuNode = child;
                                                if (menuTree[child][1] != null) {
                                                    menuTree[child][0][1] = 0;
                                                }
                                                refreshGroup(animIds[activeLayer]);
                                                handled = 1;
                                            }
                                        }
                                    } else if (eventFired(66)) {
                                        // At the root the parent is negative, so 66 is left
                                        // unhandled and leaves the tree below.
                                        if (menuTree[menuNode][0][0] < 0) {
                                            handled = 0;
                                        } else {
                                            byte parent = menuTree[menuNode][0][0];
                                            menuNode = parent;
                                            refreshGroup(animIds[activeLayer]);
                                            handled = 1;
                                        }
                                    } else {
                                        handled = 1;
                                    }
                                    // Leaves 0 to 3 set that quiz mode, and the tree is released
                                    // before the answer screen, state 21, is entered. Event 66 at
                                    // the root releases the tree and returns to the quiz menu.
                                    if (handled == 0) {
                                        if (eventFired(82)) {
                                            switch (chosenLeaf) {
                                                case 0:
                                                    quizMode = 0;
                                                    break;
                                                case 1:
                                                    quizMode = 1;
                                                    break;
                                                case 2:
                                                    quizMode = 2;
                                                    break;
                                                case 3:
                                                    quizMode = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            engine.releaseMenuTree();
                                            engine.changeState((short) 21, (short) 1);
                                            break;
                                        }
                                        if (eventFired(66)) {
                                            engine.releaseMenuTree();
                                            engine.changeState((short) 15, (short) 3);
                                        }
                                    }
                                    break;
                                }
                            // Answer screen. In sub-states 1 and 2, the outcome of dialogs 41 and
                            // 42 is handled first. Confirming shows the input again; any other
                            // close releases the tree and returns to the quiz menu.
                            case 21:
                                switch (subState) {
                                    case 0:
                                        if (eventFired(65)) {}
                                        break;
                                    case 1:
                                    case 2:
                                        if (dialogClosed) {
                                            switch (dialogMessage) {
                                                case 41:
                                                case 42:
                                                    if (dialogResult == 65) {
                                                        refreshGroup(9);
                                                        engine.setSubState((byte) 2);
                                                        break;
                                                    }
                                                    engine.releaseMenuTree();
                                                    engine.changeState((short) 15, (short) 3);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (eventFired(65)) {
                                            // The typed number is compared with textNumber of the
                                            // text or dateNumber of the date, for the current quiz
                                            // mode. Both buffers are cleared before the result
                                            // dialog: 41 on a match, 42 otherwise.
                                            int answer = GameScreen.getWidget(9, 0).getNumber();
                                            int expected;
                                            if (isTextMode(quizMode)) {
                                                expected = textNumber(textBuffer, quizMode);
                                            } else {
                                                expected = dateNumber(enteredDate, quizMode);
                                            }
                                            textBuffer = null;
                                            enteredDate = null;
                                            if (answer == expected) {
                                                engine.showMessage((byte) 0, 41);
                                                engine.setDialogKeys(52, 53);
                                                break;
                                            }
                                            engine.showMessage((byte) 0, 42);
                                            engine.setDialogKeys(54, 53);
                                            break;
                                        }
                                        // Event 66 goes back to the choice tree.
                                        if (eventFired(66)) {
                                            textBuffer = null;
                                            enteredDate = null;
                                            engine.changeState((short) 19, (short) 1);
                                            break;
                                        }
                                        // Event 42 sets sub-state 2 when the answer field is empty
                                        // and 1 when it has content.
                                        if (eventFired(42)) {
                                            if (GameScreen.getWidget(9, 0).length == 0) {
                                                if (subState == 1) {
                                                    engine.setSubState((byte) 2);
                                                }
                                            } else if (subState == 2) {
                                                engine.setSubState((byte) 1);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Cleared after the state switch, so each state sees a closed dialog on
                        // one pass only.
                        if (dialogClosed) {
                            dialogClosed = false;
                        }
                    }
                    // Event 45 ends a processed pass. The screen is painted, a requested state is
                    // committed and, when entering, the old state is left and the new one set up.
                    if (eventFired(45)) {
                        if (customRepaint) {
                            paintScreen();
                        } else if (GameScreen.repaintNeeded) {
                            ((Canvas) screen).repaint();
                            ((Canvas) screen).serviceRepaints();
                        }
                        // requestedState 1 means nothing was requested. The active state then
                        // stays, and leaveState below gets the current state.
                        if (requestedState != 1) {
                            previousState = activeState;
                            activeState = requestedState;
                            stateDirty = true;
                        }
                        this.state = activeState;
                        Thread.yield();
                        if (stateEntering) {
                            if (requestedState != 1) {
                                leaveState(previousState);
                            } else {
                                leaveState(this.state);
                            }
                            GameEngine engine = this;
                            // Set up the state that has just been entered
                            switch (this.state) {
                                // Entering the loading screen. Group tables are allocated, and
                                // packs 0, 2 and 1 are opened, read and closed in that order. The
                                // main-menu codes are set, group 4 plays as the bar, and a
                                // repeating 100 timer on event 73 paces it.
                                case 2:
                                    {
                                        groupCount = 27;
                                        (groupRefs = new int[27][])[3] = new int[2];
                                        groupRefs[3][1] = 27;
                                        groupRefs[10] = new int[2];
                                        groupRefs[10][1] = 28;
                                        groupCount = 29;
                                        groupFlags = new int[1];
                                        groupFrames = new short[groupCount][];
                                        groupBounds = new int[groupCount][2];
                                        groupData = new byte[groupCount][][];
                                        openPack(0);
                                        loadPackImages((byte) 0);
                                        closePack(0);
                                        openPack(2);
                                        loadPackFonts((byte) 2);
                                        loadPackEntry((byte) 2, 2);
                                        loadPackEntry((byte) 2, 18);
                                        loadPackEntry((byte) 2, 20);
                                        loadPackEntry((byte) 2, 51);
                                        closePack(2);
                                        // The previous state's resources are released before
                                        // initState runs.
                                        releaseState(engine.previousState);
                                        initState();
                                        menuItems[0] = new int[]{4, 6, 7, 9, 8};
                                        openPack(1);
                                        loadTextGroup(7);
                                        loadTextGroup(8);
                                        loadTextGroup(9);
                                        closePack(1);
                                        showAnimation((byte) 4, 0, -10, true, false);
                                        startTimer(revealTimer = createTimer(100, 73, true));
                                        resourcesReady = false;
                                        // Marks the pass dirty, so state 2 keeps running on later
                                        // passes even without keys.
                                        engine.stateDirty = true;
                                        break;
                                    }
                                case 3:
                                    {
                                        loadingActive = true;
                                        releaseState(engine.previousState);
                                        initState();
                                        break;
                                    }
                                // Entering a dialog. The result is reset to -1, the layout is
                                // built, the overlay is used only for style 2, and the soft keys
                                // are set. Messages 23 and 27 show group 7 at its last frame;
                                // other messages play group 7.
                                case 4:
                                    engine.dialogCounter++;
                                    dialogResult = -1;
                                    engine.layoutDialog();
                                    if (dialogStyle == 2) {
                                        setOverlay(true, true);
                                    } else {
                                        setOverlay(false, false);
                                    }
                                    screen.setSoftKeyLabels(leftSoftKey, rightSoftKey);
                                    switch (dialogType) {
                                        case 0:
                                            switch (dialogMessage) {
                                                case 23:
                                                case 27:
                                                    {
                                                        showGroupAtFrame((byte) 7, frameTables[7].length - 1);
                                                        break;
                                                    }
                                                default:
                                                    {
                                                        showGroup((byte) 7, true);
                                                        break;
                                                    }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Auto-close dialogs arm a one-shot 3000 timer firing event
                                    // 68.
                                    if (dialogAutoClose) {
                                        startTimer(dialogTimer = createTimer(3000, 68, false));
                                    }
                                    break;
                                // Entering pause: group 8 at frame 0 with both panels hidden,
                                // panel 2 given value 120, the list reset, and input unlocked.
                                case 5:
                                    {
                                        setOverlay(true, true);
                                        showGroupAtFrame((byte) 8, 0);
                                        engine.setSubState((byte) 0);
                                        GameScreen.getWidget(8, 2).setValue(120);
                                        GameScreen.getWidget(8, 1).setVisible(false);
                                        GameScreen.getWidget(8, 2).setVisible(false);
                                        GameScreen.getWidget(8, 0).reset();
                                        GameScreen.setInputLocked(false);
                                        break;
                                    }
                                // Help shows group 7 at its last frame with a single soft key.
                                case 6:
                                    {
                                        setOverlay(true, true);
                                        showGroupAtFrame((byte) 7, frameTables[7].length - 1);
                                        screen.setSoftKeyLabels(18, -1);
                                        GameScreen.setInputLocked(false);
                                        break;
                                    }
                                // Loads text group 22 and shows group 12.
                                case 7:
                                    {
                                        loadTextGroup(22);
                                        engine.setSubState((byte) 0);
                                        addGroup((byte) 12);
                                        screen.setSoftKeyLabels(51, -1);
                                        break;
                                    }
                                // Profiles are refreshed only on the first entry after loading,
                                // while resourcesReady is still false.
                                case 8:
                                    if (!resourcesReady) {
                                        refreshProfiles();
                                        resourcesReady = true;
                                    }
                                    engine.buildMenu(0);
                                    screen.setSoftKeyLabels(47, -1);
                                    break;
                                case 9:
                                    engine.showInfoPage(0);
                                    screen.setSoftKeyLabels(-1, 44);
                                    loadingActive = false;
                                    break;
                                case 10:
                                    engine.showInfoPage(1);
                                    screen.setSoftKeyLabels(-1, 44);
                                    break;
                                // Profile list: an empty menuItems[2] is replaced by four entries
                                // with 25 last. A new editable 8-character text field is made for
                                // naming a slot.
                                case 11:
                                    engine.setSubState((byte) 0);
                                    if (menuItems[2].length == 0) {
                                        menuItems[2] = null;
                                        menuItems[2] = new int[4];
                                        menuItems[2][3] = 25;
                                    }
                                    engine.updateProfileList();
                                    engine.buildMenu(2);
                                    (inputField = Sprite.createTextField(new Rect(0, 0, 1, 1), (byte) 1, 8, new byte[0], 1, true, (byte) 1)).autoSize = false;
                                    inputField.setEditable(true);
                                    break;
                                // A null textBuffer means a fresh entry: layers are cleared, any
                                // old input field is disposed and group 14 is shown. Coming back
                                // from the date screen keeps the text and shows frame 0, with
                                // sub-state 1 if the text is still valid.
                                case 12:
                                    if (textBuffer == null) {
                                        resetGroups();
                                        GameScreen.clearLayers();
                                        if (inputField != null) {
                                            inputField.dispose();
                                            inputField = null;
                                        }
                                        addGroup((byte) 2);
                                        showGroup((byte) 14, true);
                                        engine.setSubState((byte) 0);
                                        break;
                                    }
                                    setFrame(14, 0);
                                    if (isValidText(textBuffer)) {
                                        engine.setSubState((byte) 1);
                                        break;
                                    }
                                    engine.setSubState((byte) 0);
                                    break;
                                // Sub-state 1 means the date fields are complete enough to
                                // confirm.
                                case 13:
                                    screen.setSoftKeyLabels(43, 44);
                                    setFrame(14, 1);
                                    if (engine.dayField.length != 0 && engine.monthField.length != 0 && engine.yearField.length >= 4) {
                                        engine.setSubState((byte) 1);
                                        break;
                                    }
                                    engine.setSubState((byte) 0);
                                    break;
                                case 14:
                                    screen.setSoftKeyLabels(43, 44);
                                    setFrame(14, 2);
                                    break;
                                // Quiz menu: entries 56 up to 140 of pack 2's data are set to
                                // null. 141 is also pack 2's entry count in resourceSizes.
                                case 15:
                                    engine.buildMenu(3);
                                    screen.setSoftKeyLabels(47, 44);
                                    for (int entry = 56; entry < 141; entry++) {
                                        resourceData[2][entry] = null;
                                    }
                                    break;
                                // Reveal: overlay group 10 is unhidden and group 1's layer becomes
                                // activeLayer for the flying letters. The first word is picked on
                                // the first pass, since sub-state 1 and wordIndex 0 are set here.
                                case 16:
                                    {
                                        screen.setSoftKeyLabels(51, -1);
                                        int overlay = addGroup((byte) 10);
                                        setLayerHidden(overlay, false);
                                        activeLayer = addGroup((byte) 1);
                                        addGroup((byte) 3);
                                        addGroup((byte) 14);
                                        engine.setSubState((byte) 1);
                                        wordIndex = 0;
                                        textBuffer = null;
                                        revealDelay = 0;
                                        break;
                                    }
                                case 17:
                                    {
                                        screen.setSoftKeyLabels(43, -1);
                                        addGroup((byte) 10);
                                        addGroup((byte) 3);
                                        showGroup((byte) 11, true);
                                        break;
                                    }
                                case 18:
                                    {
                                        engine.setSubState((byte) 0);
                                        addGroup((byte) 0);
                                        addGroup((byte) 3);
                                        break;
                                    }
                                // The tree is built only when none exists; later entries only add
                                // group 13 again.
                                case 19:
                                    {
                                        addGroup((byte) 10);
                                        addGroup((byte) 3);
                                        if (menuTree == null) {
                                            // Build the choice tree: root with three number branches and a day branch
                                            menuNode = 0;
                                            int root = engine.createTextNode(new int[]{11, 12, 13, 14});
                                            int[] branches = new int[4];
                                            int[] branchTexts = {16, 10, 17};
                                            // Each of the first three branches gets items {16, 10,
                                            // 17}: item 1 links a number list and item 2 becomes
                                            // leaf 0, 1 or 2, which state 19 maps to that quiz
                                            // mode. The fourth branch has one item leading to a
                                            // list of days.
                                            for (int branch = 0; branch < branches.length; branch++) {
                                                if (branch < 3) {
                                                    branches[branch] = engine.createTextNode(branchTexts);
                                                } else {
                                                    branches[branch] = engine.createTextNode(new int[]{10});
                                                }
                                                engine.linkChild(root, branch, branches[branch]);
                                            }
                                            engine.setItemText(branches[0], 0, 56);
                                            // The first two lists hold 1 to 9, with item texts 57
                                            // to 65 and 67 to 75.
                                            byte[][] numbers = new byte[9][];
                                            for (int number = 0; number < numbers.length; number++) {
                                                numbers[number] = toBytes(number + 1);
                                            }
                                            int firstList = engine.createLabelNode(numbers);
                                            engine.linkChild(branches[0], 1, firstList);
                                            for (int number = 0; number < numbers.length; number++) {
                                                engine.setItemText(firstList, number, 57 + number);
                                            }
                                            engine.setLeaf(branches[0], 2, 0);
                                            engine.setItemText(branches[1], 0, 66);
                                            int secondList = engine.createLabelNode(numbers);
                                            engine.linkChild(branches[1], 1, secondList);
                                            for (int number = 0; number < numbers.length; number++) {
                                                engine.setItemText(secondList, number, 67 + number);
                                            }
                                            engine.setLeaf(branches[1], 2, 1);
                                            engine.setItemText(branches[2], 0, 76);
                                            // The third list is 1 to 9 plus 11 and 22, eleven
                                            // entries with texts 77 to 87.
                                            byte[][] masterNumbers = new byte[11][];
                                            for (int number = 0; number < masterNumbers.length; number++) {
                                                if (number < 9) {
                                                    masterNumbers[number] = toBytes(number + 1);
                                                } else if (number == 9) {
                                                    masterNumbers[number] = toBytes(11);
                                                } else {
                                                    masterNumbers[number] = toBytes(22);
                                                }
                                            }
                                            int thirdList = engine.createLabelNode(masterNumbers);
                                            engine.linkChild(branches[2], 1, thirdList);
                                            for (int number = 0; number < masterNumbers.length; number++) {
                                                engine.setItemText(thirdList, number, 77 + number);
                                            }
                                            engine.setLeaf(branches[2], 2, 2);
                                            // Days 1 to 31 get texts 88 to 118.
                                            byte[][] days = new byte[31][];
                                            for (int number = 0; number < days.length; number++) {
                                                days[number] = toBytes(number + 1);
                                            }
                                            int dayList = engine.createLabelNode(days);
                                            engine.linkChild(branches[3], 0, dayList);
                                            for (int number = 0; number < days.length; number++) {
                                                engine.setItemText(dayList, number, 88 + number);
                                            }
                                            // Only the first build sets activeLayer to the tree's
                                            // layer.
                                            activeLayer = showGroup((byte) 13, true);
                                            break;
                                        }
                                        addGroup((byte) 13);
                                        break;
                                    }
                                // Answer screen: both buffers are cleared, group 9 is shown unless
                                // an animation with id 9 already exists, and sub-state 2 is set.
                                case 21:
                                    {
                                        addGroup((byte) 10);
                                        addGroup((byte) 3);
                                        enteredDate = null;
                                        textBuffer = null;
                                        int index = 0;
                                        int found;
                                        while (true) {
                                            if (index >= animCount) {
                                                found = 0;
                                                break;
                                            }
                                            if (animIds[index] == 9) {
                                                found = 1;
                                                break;
                                            }
                                            index++;
                                        }
                                        if (found == 0) {
                                            showGroup((byte) 9, true);
                                        }
                                        engine.setSubState((byte) 2);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        // Event 45 is cleared, so the commit runs once per firing.
                        clearEvent(45);
                    }
                    // updateFrame runs on every processed pass, and the canvas is repainted only
                    // when GameScreen marks it.
                    updateFrame();
                    if (GameScreen.repaintNeeded) {
                        ((Canvas) CMIDlet.canvas).repaint();
                        ((Canvas) CMIDlet.canvas).serviceRepaints();
                    }
                }
                // Waits until the screen reports the frame ready.
                while (!GameScreen.frameReady) {
                    Thread.yield();
                }
                // Below 10000 free bytes, a garbage collection and a 30 ms pause run.
                if (Runtime.getRuntime().freeMemory() < 10000L) {
                    System.gc();
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {}
                }
                GameScreen.waitFrame(20L);
            }
        }
        // Reached once runState is 2, for example after confirming message 21 on the main menu.
        CMIDlet.instance.destroyApp(false);
    }
}
