/*
 * Runs a series of screen states: each enterState method sets the sound, loop and soft keys, and
 * each updateStep method polls queued events with isQueued and moves on with setScreen. Several
 * steps grow a bar widget by moving its clip top 3 pixels per tick toward a percentage taken from
 * answer or amount. They free the slot kept in pendingSound once the target is reached or the
 * screen is left. pushFrame and popFrame pack and unpack return context in frames. pushState and
 * popState save and restore queue counters, screen slot rows and masks, and must be called in
 * pairs because all of this lives in shared static fields.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseScreen
  implements Runnable
{
  public static long savedTime = -1L;
  public static int slotCount;
  private static long startTime;
  private static RecordStore recordStore;
  private static byte currentSet;
  private static int[] counts = new int[6];

  private static int[] counts2;
  private static short[][][] levelData;
  private static byte[][] levelNames;
  private static byte[][][] entryNames;
  private static byte[][][] entryValues;
  private static int selectedSlot;
  /**
   * Indexes 0 to 2 hold percentages that the bar steps read as a share of the bar height;
   * updateStepSix also stores this array itself as a saved entry.
   */
  private static byte[] answer;
  private static Widget leftButton;
  private static Widget leftSprite;
  public static int amount;
  private static int openNameEntry;
  private static int finishEntry;
  private static int[] codes2;
  private static byte[] bufferA;
  private static byte[] bufferB;
  private static byte cursorColumn;
  private static byte currentItem;
  private static byte[] commandBuffer;
  private static int[][] menuOptions;
  private static int originY;
  private static int originX;
  public static byte menuMode;
  private static int branchTarget;
  private static Widget currentBoard;
  private static short lastAction;
  private static short nextAction;
  private static byte savedMode;
  private static boolean hasPendingAction;
  private static int menuId;
  private static int pendingId;
  private static int savedIndex;
  private static int keyCode;
  private static int pendingAnimA;
  private static int pendingAnimB;
  public static boolean demoMode;
  private static int infoType;
  private static short backKey;
  private static int hintTimer;
  private static int hintIndex;
  private static Rect currentFrame;
  private static int pendingSound;
  private static int counterK;
  private static int[] queue;
  private static int counterL;
  public static Widget[][] screenSlots;
  public static int[] keyStates;
  private static int[][] savedCounters;
  private static int[] savedGenerations;
  private static Widget[][][] branchBoards;
  private static int stackDepth;
  private static short cursorX;
  private static short currentMask;
  static int bitCount;
  private static AudioHelper canvas;
  private static int repeatCount;
  private static int[] maskStack;
  private static int[] ignoreMasks;
  private static int[] savedMaskStack;
  private static int stackTop;
  /**
   * pushState adds the grayscale overlay only while this is negative, and records here the level
   * that added it so popState knows when to remove it.
   */
  private static int pendingTop;
  /**
   * Up to three packed frames, each an int[3] written by pushFrame and read by popFrame.
   */
  private int[][] frames = new int[3][];
  /**
   * A value of -1 means there is no current frame to refresh before a new one is written.
   */
  private byte frameIndex = -1;
  private static Image emptyImage;

  public final void updateStepOne()
  {
    if (isQueued(63))
    {
      if (menuMode == 0)
      {
        setMenuAction((byte)1);
        resumeSlot(pendingSound = allocSlot(10, 73, true));
      }
    }
    else if ((isQueued(73)) && (menuMode == 1))
    {
      // grow the bar upwards by 3 pixels per tick until it reaches the answered percentage
      Widget local1 = AudioHelper.getWidget(3, 0);
      int n3 = local1.clipRect.top - 3;

      // Target top edge for the answered share: with bounds bottom 100, height 50 and answer[1]
      // 40, n is 100 - 20 = 80.
      int n = local1.bounds.bottom() - local1.bounds.height * answer[1] / 100;
      // Clamps the step so the last tick lands exactly on the target.
      if (n3 < n)
        n3 = n;
      // Height grows by exactly the distance the top moved, so the bottom edge of the clip stays
      // fixed.
      local1.clipRect.height += local1.clipRect.top - n3;
      local1.clipRect.top = n3;
      local1.applyClip(local1.paintMode);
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

  public final void enterStateOne()
  {
    startSoundDefault((byte)5);
    startLoop((byte)3, 28);
    setMenuAction((byte)0);
  }

  public final void updateStepTwo()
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
      // Stored as a percentage, and updateStepThree grows its bar toward it.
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
      if (AudioHelper.getWidget(3, 0).focused)
      {
        AudioHelper.getWidget(3, 0).setFocus(false);
        AudioHelper.getWidget(3, 1).setFocus(true);
        return;
      }
    }
    else if (isQueued(12))
    {
      if (AudioHelper.getWidget(3, 1).focused)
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

  public final void enterStateTwo()
  {
    setMenuAction((byte)0);
    startSoundDefault((byte)5);
    startLoop((byte)3, 32);
    canvas.setSoftKeys(67, 68);
  }

  public final void updateStepThree()
  {
    if (isQueued(63))
    {
      if (menuMode == 0)
      {
        setMenuAction((byte)1);
        resumeSlot(pendingSound = allocSlot(10, 73, true));
      }
    }
    else if ((isQueued(73)) && (menuMode == 1))
    {
      Widget local1 = AudioHelper.getWidget(3, 0);
      int n3 = local1.clipRect.top - 3;

      int n = local1.bounds.bottom() - local1.bounds.height * answer[2] / 100;
      if (n3 < n)
        n3 = n;
      local1.clipRect.height += local1.clipRect.top - n3;
      local1.clipRect.top = n3;
      local1.applyClip(local1.paintMode);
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

  public final void enterStateThree()
  {
    setMenuAction((byte)0);
    startSoundDefault((byte)5);
    startLoop((byte)3, 41);
    canvas.setSoftKeys(67, 68);
    // Integer mean of the three answers: 40, 70 and 90 give 200 / 3 = 66, which updateStepFour
    // uses as the bar target.
    amount = ((answer[0] + answer[1] + answer[2]) / 3);
  }

  public final void updateStepFour()
  {
    switch (menuMode)
    {
    case 0:
      if (isQueued(63))
      {
        setMenuAction((byte)1);
        resumeSlot(pendingSound = allocSlot(10, 73, true));
      }
      break;
    case 1:
      if (isQueued(73))
      {
        Widget local1 = AudioHelper.getWidget(3, 0);
        int n3 = local1.clipRect.top - 3;

        int n = local1.bounds.bottom() - local1.bounds.height * amount / 100;
        if (n3 < n)
          n3 = n;
        local1.clipRect.height += local1.clipRect.top - n3;
        local1.clipRect.top = n3;
        local1.applyClip(local1.paintMode);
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

  public final void enterStateFive()
  {
    startSoundDefault((byte)5);
    startLoop((byte)3, 47);
    canvas.setSoftKeys(67, -1);
  }

  public final void updateStepFive()
  {
    // In demo mode the raw keyCode is tested instead of the event queue.
    if (demoMode)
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
      sendEvent(56);
      setPendingAnim(69, 70);
    }
    // Records the list's scroll position on every tick, whichever branch ran.
    counterK = AudioHelper.getWidget(3, 0).getScrollIndex();
  }

  public final void enterStateFour()
  {
    setMenuAction((byte)0);
    buildMenu(1);
    startSoundDefault((byte)5);
    startLoop((byte)3, 48);
    canvas.setSoftKeys(67, 68);
  }

  public final void updateStepSix()
  {
    switch (menuMode)
    {
    case 0:
      if (demoMode)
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
          if (entryValues[selectedSlot][slot] == null)
            setMenuAction((byte)2);
          else
          {
            sendEvent(58);
            setPendingAnim(69, 70);
          }
        }
      }
      break;
    case 1:
      if (demoMode)
      {
        clearHistory();
        answer = null;
        setScreen((short)32, (short)4);
      }
      else if (isQueued(65))
      {
        Widget local1 = AudioHelper.getWidget(3, 1);
        Object obj = null;
        byte[] arrayOfByte = local1.getText();
        Widget local2 = AudioHelper.getWidget(3, 0);

        // Saves the typed name and the answer array at the selected line of the selected slot,
        // then persists both with saveRecord before event 59.
        entryNames[selectedSlot][local2.getSelectedLine()] = arrayOfByte;
        entryValues[selectedSlot][local2.getSelectedLine()] = answer;
        saveRecord();
        sendEvent(59);
        setPendingAnim(75, -1);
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

  public final void enterStateSix()
  {
    SoundPlayer.play(3, -1);
    startSoundDefault((byte)5);
    // The last index passed to setupList is one less than the number of rows in levelData[3].
    setupList(2, (byte)3, (short)51, (short)(levelData[3].length - 1));
    // The starting mode depends on whether the first line has a child option.
    if (hasChildOption(0))
      setMenuAction((byte)1);
    else
      setMenuAction((byte)0);
  }

  public final void updateStepSeven()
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

  public final void onCancel2()
  {
    initLevel(5);
    canvas.setSoftKeys(71, 68);
  }

  public final void onSelect()
  {
    if (isQueued(65))
    {
      // Sound is stopped and currentId reset before the menu switch, so a sound id does not carry
      // over into the next screen.
      SoundPlayer.stop();
      SoundPlayer.currentId = -1;
      // Remembers the chosen item for this column, then maps the option code to a screen; codes
      // outside 157 to 165 leave the screen unchanged.
      commandBuffer[cursorColumn] = currentItem;
      switch (menuOptions[cursorColumn][currentItem])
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
   * Each selectSlotN passes its own index to setupLevelMode, and the matching afterSelectN calls
   * updateState; the pairs differ only in that index.
   */
  public final void selectSlot0() {
    setupLevelMode(0);
  }

  public final void afterSelect0()
  {
    updateState();
  }

  public final void selectSlot1()
  {
    setupLevelMode(1);
  }

  public final void afterSelect1()
  {
    updateState();
  }

  public final void selectSlot2()
  {
    setupLevelMode(2);
  }

  public final void afterSelect2()
  {
    updateState();
  }

  public final void selectSlot3()
  {
    setupLevelMode(3);
  }

  public final void afterSelect3()
  {
    updateState();
  }

  public final void selectSlot4()
  {
    setupLevelMode(4);
  }

  public final void afterSelect4()
  {
    updateState();
  }

  public final void selectSlot5()
  {
    setupLevelMode(5);
  }

  public final void afterSelect5()
  {
    updateState();
  }

  public final void selectSlot6()
  {
    setupLevelMode(6);
  }

  public final void afterSelect6()
  {
    updateState();
  }

  public final void selectSlot7()
  {
    setupLevelMode(7);
  }

  public final void afterSelect7()
  {
    updateState();
  }

  public final void selectSlot8()
  {
    setupLevelMode(8);
  }

  public final void afterSelect8()
  {
    updateState();
  }

  public final void onBack()
  {
    startSoundDefault((byte)0);
    canvas.setSoftKeys(0, 0);
    // Hides the layer manager; onPlatformLink shows it again on event 86.
    AudioHelper.layerManager.setVisible(false);
  }

  public final void onPlatformLink()
  {
    if (isQueued(86))
    {
      AudioHelper.reset();
      AudioHelper.layerManager.setVisible(true);
      setScreen((short)9, (short)4);
    }
    else if (isQueued(85))
    {
      try
      {
        SoundPlayer.stop();

        String str = null;

        // The link string comes from Widget.clipboard after loadSlots succeeds, or after initOnce
        // if it does not.
        if (Widget.loadSlots())
          str = Widget.clipboard;
        else if (Widget.initOnce())
          str = Widget.clipboard;
        // platformRequest is only made for a non-null, non-empty string.
        if ((str != null) && (str.compareTo("") != 0))
          ((MIDlet)CMIDlet.instance).platformRequest(str);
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
    AudioHelper.layerManager.push();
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
      savedCounters[stackDepth] = new int[queue.length];
      System.arraycopy(queue, 0, savedCounters[stackDepth], 0, queue.length);
      savedGenerations[stackDepth] = counterL;
      branchBoards[stackDepth] = new Widget[screenSlots.length][];
      for (int i = 0; i < screenSlots.length; i++)
        if (screenSlots[i] != null)
        {
          // Copies only the first keyStates[i] widgets of each non-null row, which is the count
          // popState writes back.
          branchBoards[stackDepth][i] = new Widget[keyStates[i]];
          System.arraycopy(screenSlots[i], 0, branchBoards[stackDepth][i], 0, branchBoards[stackDepth][i].length);
        }
      stackDepth += 1;
    }
    clearScreens();
    clearSlotFlags();
    resetQueue();
    savedMaskStack[stackTop] = currentMask;
    // With paramBoolean2 the mask is cursorX and each clear bit marks that slot queued; otherwise
    // every bit is set, e.g. bitCount 4 gives 15, and nothing is queued.
    if (paramBoolean2)
    {
      maskStack[stackTop] = cursorX;
      for (int i = 0; i < bitCount; i++)
        if ((maskStack[stackTop] & 1 << i) == 0)
          setSlotQueued(i, true);
    }
    else
    {
      maskStack[stackTop] = ((1 << bitCount) - 1);
    }
    // A grayscale capture of the current screen is added as an overlay only when none is pending.
    if ((paramBoolean1) && (pendingTop < 0))
    {
      Widget[] arrayOfWidget = captureScreenshot(1);
      for (int i = 0; i < arrayOfWidget.length; i++)
        AudioHelper.addOverlay(arrayOfWidget[i]);
      AudioHelper.topLayer = (bitCount - 1);
      pendingTop = stackTop;
      currentMask = (short)((1 << bitCount) - 1);
    }
    // popState resumes exactly the slots whose bit is clear in this mask.
    ignoreMasks[stackTop] = slotEnabledMask();
    // paramBoolean2 pauses through pauseSlot(-1000); otherwise each slot whose position lies
    // outside 50 to 61 is paused one by one.
    if (paramBoolean2)
      pauseSlot(-1000);
    else
      for (int i = 0; i < slotCount; i++)
      {
        int position = getSlotPosition(i);
        if ((position < 50) || (position >= 62))
          pauseSlot(i);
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
    for (int i = 0; i < bitCount; i++)
      if ((maskStack[stackTop] & 1 << i) == 0)
        setSlotQueued(i, false);
    currentMask = (short)savedMaskStack[stackTop];
    AudioHelper.layerManager.pop();
    clearScreens();
    clearSlotFlags();
    resetQueue();
    // Restores the latest snapshot after the screens are cleared: queue counters, counterL and
    // each saved screen slot row with its count.
    if (stackDepth - 1 >= 0)
    {
      stackDepth -= 1;
      System.arraycopy(savedCounters[stackDepth], 0, queue, 0, queue.length);
      savedCounters[stackDepth] = null;
      counterL = savedGenerations[stackDepth];
      for (int i = 0; i < branchBoards[stackDepth].length; i++)
        if (branchBoards[stackDepth][i] != null)
        {
          keyStates[i] = branchBoards[stackDepth][i].length;
          System.arraycopy(branchBoards[stackDepth][i], 0, screenSlots[i], 0, branchBoards[stackDepth][i].length);
        }
      branchBoards[stackDepth] = null;
    }
    for (int i = 0; i < slotCount; i++)
      if ((ignoreMasks[stackTop] & 1 << i) == 0)
        resumeSlot(i);
  }

  private void sendEvent(int actionId)
  {
    // The current screenId becomes the return key of the new frame.
    pushFrame((byte)0, actionId, screenId, false, 0);
  }

  private void enqueueAction(int actionId, short keyCode, boolean e)
  {
    pushFrame((byte)0, actionId, keyCode, e, 0);
  }

  private void pushFrame(byte paramByte1, int paramInt, short paramShort1, boolean paramBoolean, int paramInt2)
  {
    // each frame packs: [0] id, [1] two shorts (high/low), [2] mode byte, flag bit 7, index in low 7 bits
    if (this.frameIndex >= 0)
    {
      this.frames[this.frameIndex] = new int[3];
      this.frames[this.frameIndex][0] = menuId;

      int i = 0;

      i |= (lastAction & 0xFFFF) << 16;
      i |= nextAction & 0xFFFF;
      this.frames[this.frameIndex][1] = i;
      int j = 0;

      j |= (0xFF00 & savedMode << 8);
      j |= ((hasPendingAction) ? 1 : 0) << 7;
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
    // Pending animations are cleared before switching to screen 5.
    pendingAnimA = -1;
    pendingAnimB = -1;
    setScreen((short)5, (short)2);
    // clipped is cleared only when screenId is not 5 after setScreen returns.
    if (screenId != 5)
      clipped = false;
  }

  private static void setPendingAnim(int animId, int menuId)
  {
    pendingAnimA = animId;
    pendingAnimB = menuId;
  }

  private void popFrame()
  {
    // Unpacks the layout written by pushFrame; the short casts sign-extend both halves.
    menuId = frames[frameIndex][0];
    int i = frames[frameIndex][1];

    lastAction = (short)(i >> 16);
    nextAction = (short)i;
    i = frames[frameIndex][2];
    // For a packed value of 0x0385 this gives savedMode 3, hasPendingAction true and savedIndex 5.
    savedMode = (byte)(i >> 8);
    hasPendingAction = (i >> 7 & 1) == 1;
    savedIndex = (i & 0x7F);
  }

  public final void saveState()
  {
    Object obj = null;

    saveRecord();
    // backKey holds the screen that was active before switching to screen 6.
    backKey = screenId;
    setScreen((short)6, (short)2);
    clipped = false;
  }

  private short resolveState(short paramShort) {
    // A queued event 45 redirects to targetScreen unless that is 5. The result is then resolved in
    // order: 4 becomes previousScreen, then 5 becomes lastAction. So a targetScreen of 4 ends up
    // as previousScreen.
    if ((isQueued(45)) && (targetScreen != 5)) {
      paramShort = (short)targetScreen;
    }
    if (paramShort == 4) {
      paramShort = (short)previousScreen;
    }
    if (paramShort == 5) {
      paramShort = (short)lastAction;
    }
    return paramShort;
  }

  public final int classifyState()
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

  public final boolean isKindZero()
  {
    if (classifyState() == 0)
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
    while ((!AudioHelper.paintDone) && (--k >= 0)) {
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
        int shade = 0;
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

  public static void reset2() {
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
