/*
 * Drives the menu screens and the start-up load. Each screen has entry, input and exit handlers
 * that read queued events through isQueued, then switch screens, set a menu action code, or raise
 * an event with sendEvent and read its outcome later from menuId and keyCode. handleStop reads the
 * resource sets, sizes the per-entry tables, restores three save slots from a record store and
 * starts the loading bar. updateLoadProgress then advances the load on each call until processNext
 * runs out. The save-slot arrays are static and shared by the editor and selection handlers, which
 * call saveRecord after changing them.
 */
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen implements Runnable
{

	public static long				savedTime			= -1;

	/**
	 * Twenty flags, separate from the per-entry flags table that handleStop sizes from count.
	 */
	private static boolean[]		loadedFlags			= new boolean[20];
	private static long				startTime;
	private static int				cursor;
	private static int				lastMove;
	private static RecordStore		recordStore;

	private static byte				currentSet;
	/**
	 * Indexed by resource number, the same number passed to openResource, loadChunk and readChunk;
	 * updateLoadProgress drops the entries for resource 1 once loading completes.
	 */
	private static byte[][][]		resourceData		= new byte[6][][];
	private static int[][]			chunkOffsets		= new int[6][];
	private static InputStream[]	resourceStreams		= new InputStream[6];
	private static int[]			counts				= new int[6];
	private static int[]			counts2;
	private static short			checksum;
	private static short			doneCount;
	private static short			lastIndex;
	/**
	 * Number of entries in images, imageData, imageCache and flags; handleStop sets it to 101 plus
	 * checksumDigits() before allocating those arrays.
	 */
	private static int				count;
	private static Image[]			images;
	public static byte[][][]		imageData;
	private static Object[]			imageCache;
	private static short[][][]		frameData;
	private static boolean[][]		flags;
	private static short			cursor2;
	private static byte[]			extraData;
	private static final int[]		crcTable			= new int[256];

	/**
	 * Entries 0 to 2 are the three save slots restored from record 1 in handleStop; a non-null
	 * levelNames entry is what the record layout treats as an occupied slot.
	 */
	private static byte[][]			levelNames;
	private static byte[][]			playerNames;
	private static int[][]			levelInfo;
	private static boolean[]		levelLocked;
	private static int[][]			glyphMetrics;
	/**
	 * Nine 16-bit values per slot, sign-extended when read, so the bytes 0xFF 0xFE load as -2.
	 */
	private static int[][]			bestScores;
	/**
	 * Ten entries per slot: paletteData holds a name of up to 6 bytes, and animationData holds the
	 * 3 bytes stored after it.
	 */
	private static byte[][][]		paletteData;
	private static byte[][][]		animationData;
	/**
	 * Name of the slot being worked on: handleEditorInput sets it from levelNames, and
	 * handleDialogInput sets it from the collapsed text field. confirmSelection treats null as a
	 * new entry.
	 */
	private static byte[]			tempBuffer;

	private static int				currentMenu;
	private static int				difficulty;
	private static int				mapWidth;
	private static int				charIndex;
	private static MiniGameScene	currentMap;
	private static int				frameCount;
	private static int				columnCount;
	private static int				pendingNode;
	private static int				cellCount;
	private static int				delay;
	private static int[]			heights;
	private static Hashtable[]		caches;
	private static byte				cursorColumn;
	private static byte				currentItem;
	private static byte[]			cursorHistory;

	/**
	 * codes[0] lists the main-menu commands that handleGameKeys dispatches on, and codes[5] holds
	 * nine consecutive values from 0x9D; handlePause reads codes[2].length, so codes[2] must be
	 * non-null by then.
	 */
	private static int[][]			codes;
	private static int				originX;
	private static int				cursorX;
	public static byte				menuMode;
	private static short			lastKey;
	private static short			savedTop;
	private static byte				savedMode;
	private static boolean			savedFlag;
	private static int				menuId;
	private static int				pendingId;
	private static int				savedIndex;
	private static int				keyCode;
	private static int				pendingAnimA;
	private static int				pendingAnimB;
	public static boolean			demoMode;
	private static short			currentScreen;
	private static int				hintTimer;
	private static boolean			busy;
	/**
	 * Level shown in the picker, kept in 0..5 and displayed at slot position 4 + hintIndex, so it
	 * spans positions 4 to 9.
	 */
	private static int				hintIndex;
	/**
	 * Slot ids from allocSlot, with -1 meaning none; processInput and updateLoadProgress free them
	 * and reset them to -1, so nothing is freed twice.
	 */
	private static int				pendingSound;
	private static int				pendingEffect;
	private static Widget[][][]		branchBoards;
	private static short[]			levelOrderEntries;
	private static AudioHelper		canvas;
	private static boolean			loadDone;
	private static Widget			helpWidget;
	private Widget					firstSprite;
	private Widget					firstWidget;
	private Widget					thirdSprite;
	private static int				stackTop;
	/**
	 * Three saved frame rows; frameIndex is -1 when none is in use, tickScreen steps it forward
	 * and resumeScreen steps it back.
	 */
	private int[][]					frames				= new int[3][];
	private byte					frameIndex			= -1;
	private static Image			emptyImage;

	public final void processInput()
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
					// Config.selectedLevel and setLevelSelect before closing the picker.
					setLevelSelect(Config.selectedLevel = hintIndex);
					removeSlot(1);
					setMenuAction((byte) 0);
					AudioHelper.getWidget(24, 0).setFocus(true);
					break;
				case 0:
				{
					int cmd = AudioHelper.getWidget(24, 0).getSelectedLine();
					int targetScreen = 0;
					switch (cmd)
					{
						case 0:
							switchScreen(currentScreen);
							break;
						case 1:
							hintIndex = Config.selectedLevel;
							// Command 1 opens the picker at the current level, so for level 3 the
							// loop starts at position 7.
							startLoop((byte) 22, 4 + hintIndex);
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
					// releaseScreens, and all others go to screen 10. Setting busy makes onStop
					// and resumeScreen pop every pushed state rather than one.
					int sceneId = resolveState(currentScreen);
					int targetScene = 10;
					if (sceneId == 29 || sceneId == 24 || sceneId == 30 || sceneId == 28
							|| sceneId == 25 || sceneId == 27 || sceneId == 22 || sceneId == 26 || sceneId == 31)
					{
						targetScene = 23;
						releaseScreens();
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
					Config.selectedSlot = -1;
					switchScreen((short) targetScene, (short) 4);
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
		if (hintTimer == 2 && hintIndex != Config.selectedLevel)
			setMenuAction((byte) 1);
		if (hintTimer == 1 && hintIndex == Config.selectedLevel)
			setMenuAction((byte) 2);
	}

	public final void onStop()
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
		if (currentScreen != 4 && Config.selectedSlot != -1 && Config.hoverSlot == -1)
			Config.select(Config.selectedSlot, Config.hoverSlot);
		AudioHelper.stopAll();
	}

	public final void tickScreen()
	{
		frameIndex++;
		keyCode = -1;
		// Goes with resumeScreen, which steps frameIndex back and pops again. savedIndex 2 pushes
		// with both flags set, any other value with neither.
		popFrame();
		if (savedIndex == 2)
			pushState(true, true);
		else
			pushState(false, false);
		canvas.setCursorPos(pendingAnimA, pendingAnimB);

		switch (savedMode)
		{
			case 0:
				switch (menuId)
				{
					case 33:
					case 37:
						// Menus 33 and 37 start the sprite loop at its last frame, and every other
						// menu starts it at the default position.
						startSound((byte) 23, frameData[23].length - 1);
						break;
					default:
						startLoopDefault((byte) 23);
						break;
				}
				break;
		}

		// When savedFlag is set, a timer slot that raises event 68 is allocated; handleAction
		// treats that event like a key press and frees the slot.
		if (savedFlag)
			muteSlot(pendingId = allocSlot(3000, 68, false));
	}

	public final void handleAction()
	{
		boolean shouldReturn = false;

		// Event 42 counts only while the timer from tickScreen is still pending (pendingId >= 0).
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
					resetSelection2();
					break;
				default:
					shouldReturn = true;
					break;
			}
		}

		switch (savedMode)
		{
			case 0:
				// In mode 0 the screen closes by itself once event 64 arrives, sprite 23 is hidden
				// and its slot has finished.
				if (isQueued(64) && !isSpriteVisible(23) && isSlotDone((byte) 23))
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
								resetSelection2();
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
						resetSelection2();
						savedTop = lastKey;
						break;
					default:
						shouldReturn = true;
						savedTop = lastKey;
						break;
				}
			}
		}

		if (shouldReturn)
		{
			// Leaving through menus 45, 37 or 33, or through 36, 32 or 31 with the back key,
			// re-selects Config.pendingLevel when it is set.
			if ((menuId == 45 || menuId == 37 || menuId == 33
					|| ((menuId == 36 || menuId == 32 || menuId == 31) && keyCode == 66))
					&& Config.pendingLevel != -1)
				Config.select(Config.pendingLevel, -1);
			// Back (66) sets savedTop to lastKey, so it always takes the one-argument switch;
			// other exits go to savedTop with transition 4.
			if (savedTop == lastKey)
				switchScreen(savedTop);
			else
				switchScreen(savedTop, (short) 4);
		}
	}

	public final void resumeScreen()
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
				popFrame();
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
		demoMode = true;
	}

	public final void handleStop()
	{
		// Start-up order matters. Resource 2 is read first for checksumDigits, which sizes every
		// per-entry table; resources 0 and 1 fill the data those tables need; only then are Config
		// and the saved slots restored.
		AudioHelper.images.setActive(false);
		openResource(2);
		count = 101;
		count += checksumDigits();
		// One int per 32 entries, rounded up, so a count of 101 gives (101 >> 5) + 1 = 4 ints.
		counts2 = new int[(count >> 5) + 1];
		images = new Image[count];
		imageData = new byte[count][][];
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
		Config.reset();
		cursor2 = 0;
		closeResource(1);
		updateFlags(startMap);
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
				currentSet = 2;
				serializeState(data);
				recordStore.addRecord(data, 0, 547);
			}
			else
				try
				{
					// Record layout: selected level byte, then three 182-byte save slots
					byte[] data = recordStore.getRecord(1);
					int idx = 0;
					Config.selectedLevel = currentSet = data[idx++];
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
							levelNames[i] = new byte[len];
							System.arraycopy(nameBuf, 0, levelNames[i], 0, len);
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
								playerNames[i] = new byte[len];
								System.arraycopy(pStr, 0, playerNames[i], 0, len);
								idx += 60 - len;
								int[] stats = new int[3];
								stats[0] = data[idx++];
								stats[1] = data[idx++];
								// The word's top bit is the locked flag, and its low 15 bits are
								// stats[2]: the bytes 0x81 0x02 give stats[2] = 258 with
								// levelLocked true.
								stats[2] = ((data[idx] & 0x7F) << 8) | (data[idx + 1] & 0xff);
								levelInfo[i] = stats;
								levelLocked[i] = ((data[idx] >> 7) & 1) != 0;
								idx += 2;
								buildGlyphMetrics(i);
							}
							bestScores[i] = new int[9];
							for (int j = 0; j < 9; j++)
							{
								bestScores[i][j] = (short) (((data[idx] & 0xff) << 8) | (data[idx + 1] & 0xff));
								idx += 2;
							}
							paletteData[i] = new byte[10][];
							animationData[i] = new byte[10][];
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
									paletteData[i][j] = new byte[len];
									System.arraycopy(eBuf, 0, paletteData[i][j], 0, len);
									idx += 6 - len;
									animationData[i][j] = new byte[3];
									System.arraycopy(data, idx, animationData[i][j], 0, 3);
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
		int swapSlot = 0;
		openResource(2);
		decodeFrame(27);
		decodeFrame(40);
		decodeFrame(41);
		decodeFrame(42);
		// Starts the loading-bar loop and a timer that raises event 73; updateLoadProgress only
		// moves the bar on calls where that event is queued.
		startLoop((byte) 9, 0);
		muteSlot(pendingSound = allocSlot(100, 73, true));
		loadDone = false;
		visible = true;
	}

	public final void updateLoadProgress()
	{
		boolean loading = false;
		if (isQueued(73))
			loading = true;
		boolean needsRedraw = false;
		int slot = findSlot(9);
		short oldFrame = levelOrderEntries[slot];
		// Progress as a percentage of lastIndex, scaled to the bar's frames. For example,
		// doneCount 30, cursor2 20 and lastIndex 200 give 25 %, which is frame 25*8/100 = 2 on a
		// 9-frame bar.
		int pct = (doneCount + cursor2) * 100 / lastIndex;
		boolean reloadWidget = false;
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
			releaseAllSlots();
			release();
		}
		else
		{
			if (!processNext())
			{
				// A non-zero cursor2 when processNext runs out makes advance(1) continue the load
				// on later calls instead of finishing now.
				if (cursor2 != 0)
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

	public final void enterMenu()
	{
		showSlot((byte) 10);
		setSlotPosition(10, Config.selectedLevel);
		AudioHelper.images.setActive(true);
		canvas.setCursorPos(67, -1);
	}

	public final void handleSelection()
	{
		if (isQueued(65))
		{
			setLevelSelect(Config.selectedLevel);
			switchScreen((short) 8, (short) 4);
			return;
		}
		// The level stays in 0..5, and each step moves slot 10 to the new level.
		if (isQueued(14) && Config.selectedLevel > 0)
		{
			Config.selectedLevel--;
			setSlotPosition(10, Config.selectedLevel);
		}
		else if (isQueued(15) && Config.selectedLevel < 5)
		{
			Config.selectedLevel++;
			setSlotPosition(10, Config.selectedLevel);
		}
	}

	public final void exitToMain()
	{
		setMenuAction((byte) 0);
		showSlot((byte) 28);
		Config.select(0, 1);
		canvas.setCursorPos(76, -1);
	}

	public final void handleConfirm()
	{
		if (isQueued(65) || isQueued(64))
		{
			cursorHistory[0] = 0;
			Config.commit();
			switchScreen((short) 9, (short) 4);
		}
	}

	public final void showStatus()
	{
		initLevel(0);
		canvas.setCursorPos(0x47, -1);
	}

	public final void handleGameKeys()
	{
		if (demoMode && menuId == 31 && keyCode == 65)
		{
			CMIDlet.keysHeld = 2;
			return;
		}
		if (isQueued(65))
		{
			cursorHistory[0] = currentItem;
			// Dispatches on the command stored at the cursor, not on the cursor position, because
			// codes[0] may or may not hold command 10. Command 9 raises event 31 and stays on this
			// screen, and handleGameKeys reads its result at the top on a later call.
			switch (codes[0][currentItem])
			{
				case 5:
					cursorHistory[2] = 0;
					switchScreen((short) 14, (short) 4);
					return;
				case 6:
					cursorHistory[4] = 0;
					switchScreen((short) 13, (short) 2);
					return;
				case 7:
					pushState(false, false);
					switchScreen((short) 11, (short) 2);
					return;
				case 8:
					pushState(false, false);
					switchScreen((short) 12, (short) 2);
					return;
				case 9:
					sendEvent(31);
					setPendingAnim(69, 70);
					break;
				case 10:
					switchScreen((short) 48, (short) 4);
					return;
			}
		}
		else
			moveCursorUpDown();
	}

	public final void showMainMenu()
	{
		initLevel(4);
		canvas.setCursorPos(0x47, 0x44);
	}

	public final void handleNavKeys()
	{
		if (demoMode)
		{
			if (menuId == 32)
			{
				if (keyCode == 65)
				{
					// After event 32 comes back confirmed (keyCode 65), the glyph metrics of every
					// loaded slot are cleared and the record is saved before event 33 is raised.
					for (int i = 0; i < 3; i++)
						if (isLoaded2(i))
							clearGlyphMetrics(i);
					saveRecord();
					sendEvent(33);
					setPendingAnim(75, -1);
				}
				return;
			}
		}
		else
		{
			if (isQueued(65))
			{
				// Remembers the item under the cursor in cursorHistory at the current column.
				cursorHistory[cursorColumn] = currentItem;
				switch (currentItem)
				{
					case 0:
						pushState(false, false);
						switchScreen((short) 46, (short) 2);
						return;
					case 1:
						sendEvent(32);
						setPendingAnim(69, 70);
						break;
				}
				return;
			}
			if (isQueued(66))
				switchScreen((short) 9, (short) 2);
			else
				moveCursorUpDown();
		}
	}

	public final void initSelection()
	{
		startLoopDefault((byte) 22);
		setMenuAction((byte) 0);
		hintIndex = Config.selectedLevel;
	}

	public final void handleSlider()
	{
		// Event 64, with sprite 22 hidden and its slot finished, closes the picker and returns to
		// screen 13. Confirm or back first sets slot 22 to 3 and unpauses it.
		if (isQueued(64) && !isSpriteVisible(22) && isSlotDone((byte) 22))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 13);
		}
		else if (isQueued(65) || isQueued(66))
		{
			if (isQueued(65))
			{
				setLevelSelect(Config.selectedLevel = hintIndex);
				Config.commit();
				Config.select(1, -1);
			}
			setSlotValue(22, 3);
			setSlotPaused(findSlot(22), false);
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
		if (menuMode == 0 && hintIndex != Config.selectedLevel)
		{
			setMenuAction((byte) 1);
		}
		else if (menuMode == 1 && hintIndex == Config.selectedLevel)
			setMenuAction((byte) 0);
	}

	public final void showOptions()
	{
		setLevelIndex(1);
		canvas.setCursorPos(-1, 0x44);
	}

	public final void handleCancelKey()
	{
		if (isQueued(64) && isSlotDone((byte) 29))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 9);
		}
		else if (isQueued(66))
			restartLevel();
	}

	public final void showHelp()
	{
		setLevelIndex(0);
		canvas.setCursorPos(-1, 0x44);
	}

	public final void handleBackKey()
	{
		if (isQueued(64) && isSlotDone((byte) 29))
		{
			removeSlot(1);
			popState();
			switchScreen((short) 9);
		}
		else if (isQueued(66))
			restartLevel();
	}

	public final void handlePause()
	{
		setMenuAction((byte) 0);
		// An empty codes[2] is replaced by four entries, the last being 35, before
		// updateMenuEnabled reads it.
		if (codes[2].length == 0)
		{
			codes[2] = null;
			codes[2] = new int[4];
			codes[2][3] = 35;
		}
		updateMenuEnabled();
		initLevel(2);
		// The text field starts as a 1x1 placeholder and disabled; handleEditorInput copies a
		// title widget's bounds into it before showing it.
		helpWidget = Widget.createTextFieldWithText(new Rect(0, 0, 1, 1), (byte) 1, 10, new byte[0], 1,
				true, (byte) 1);
		helpWidget.enabled = false;
		helpWidget.enableUpperCase();
	}

	public final void handleEditorInput()
	{
		// Result of the delete prompt (event 36): when it is confirmed, the slot's glyph metrics
		// are cleared, the record is saved, slots 11 and 12 are refreshed and dialog 37 is shown.
		if (demoMode)
		{
			switch (menuId)
			{
				case 36:
					if (keyCode == 65)
					{
						clearGlyphMetrics(currentMenu);
						saveRecord();
						updateMenuEnabled();
						setMenuAction((byte) 0);
						refreshSlot(11);
						refreshSlot(12);
						showDialog(37, this.bounds, true);
						return;
					}
					break;
			}
		}

		// In modes 1 and 2 the text field is open: event 42 moves between 1 (empty) and 2 (has
		// text), and it drops a queued confirm while the name is empty.
		if (isQueued(42))
		{
			if (menuMode == 2 && helpWidget.textLength == 0)
			{
				setMenuAction((byte) 1);
				removeFromQueue(65);
			}
			else if (menuMode == 1 && helpWidget.textLength != 0)
				setMenuAction((byte) 2);
		}

		if (isQueued(65))
		{
			switch (menuMode)
			{
				case 3:
					currentMenu = currentItem;
					tempBuffer = levelNames[currentMenu];
					sendEvent(36);
					setPendingAnim(69, 70);
					break;
				case 0:
					// Item 3 is not a save slot, so choosing it only moves to mode 4.
					if (currentItem == 3)
					{
						setMenuAction((byte) 4);
						refreshSlot(12);
						return;
					}
					if (!isLoaded2(currentItem))
					{
						currentMenu = currentItem;
						// An empty slot gets the text field placed exactly over title widget 5 of
						// slot 12, which it then replaces.
						Widget titleW = AudioHelper.getSlotWidget(findSlot(12), 5);
						Rect fieldBounds = helpWidget.bounds;
						Rect titleBounds = titleW.bounds;
						fieldBounds.x = titleBounds.x;
						fieldBounds.y = titleBounds.y;
						fieldBounds.width = titleBounds.width;
						fieldBounds.height = titleBounds.height;
						helpWidget.clearText();
						helpWidget.setFocus(true);
						AudioHelper.moveWidget(titleW, helpWidget, true);
						setMenuAction((byte) 1);
						return;
					}
					currentMenu = currentItem;
					cursorHistory[2] = currentItem;
					cursorHistory[1] = 0;
					switchScreen((short) 10, (short) 4);
					return;
				case 2:
					helpWidget.setFocus(false);
					setMenuAction((byte) 0);
					byte[] inputName = helpWidget.getText();
					// Naming a slot starts it afresh, with new score, palette and animation
					// tables, and the result is saved at once.
					levelNames[currentMenu] = inputName;
					bestScores[currentMenu] = new int[9];
					paletteData[currentMenu] = new byte[10][];
					animationData[currentMenu] = new byte[10][];
					saveRecord();
					cursorHistory[2] = currentItem;
					cursorHistory[1] = 0;
					switchScreen((short) 10, (short) 4);
					return;
			}
		}
		else if (isQueued(66))
		{
			switch (menuMode)
			{
				case 0:
					switchScreen((short) 9, (short) 4);
					return;
				case 1:
				case 2:
					setMenuAction((byte) 0);
					helpWidget.setFocus(false);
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
			if (currentItem < 3 && isLoaded2(currentItem))
			{
				if (menuMode == 4)
					setMenuAction((byte) 3);
			}
			else if (menuMode == 3)
				setMenuAction((byte) 4);
		}
	}

	public final void releaseDialog()
	{
		helpWidget.release();
		helpWidget = null;
	}

	public final void confirmSelection()
	{
		// With no name in progress, the screen is reset for a new entry; with a name, action 1 is
		// chosen when hasMultipleWords accepts that name.
		if (tempBuffer == null)
		{
			releaseCursor();
			AudioHelper.reset();
			if (helpWidget != null)
			{
				helpWidget.release();
				helpWidget = null;
			}
			showSlot((byte) 5);
			startLoopDefault((byte) 30);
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

	public final void handleDialogInput()
	{
		if (isQueued(42))
		{
			// Action 1 follows whether hasMultipleWords accepts the current text; while it does
			// not, a queued confirm is dropped, so the screen cannot be left with that text.
			if (hasMultipleWords(helpWidget.getText()))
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
			tempBuffer = collapseSpaces(helpWidget.getText());
			helpWidget = null;
			switchScreen((short) 16, (short) 2);
		}
		else if (isQueued(66))
		{
			helpWidget = null;
			switchScreen((short) 10, (short) 4);
		}
	}

	public final void checkPlayerReady()
	{
		canvas.setCursorPos(67, 68);
		setSlotPosition(30, 12);
		// Action 1 is allowed only when both of the first two fields have text and the third has
		// at least 4 characters.
		if (firstSprite.textLength != 0 && firstWidget.textLength != 0 && thirdSprite.textLength >= 4)
			setMenuAction((byte) 1);
		else
			setMenuAction((byte) 0);
	}
}
