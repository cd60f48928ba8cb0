/*
 * Runs the game loop, keeps up to 15 sequence slots that step through frame data, and builds
 * menus. run() repeats until CMIDlet.state is 2. Each pass measures elapsed time, advances the
 * timer rows in slots and queues their events. When flags, a screen change or demo mode call for
 * work, it moves each slot to its next position, allocates a track for the new frame and rebuilds
 * the slot. Queued event 45 then commits a screen transition. Slot state is held in parallel
 * 15-entry arrays plus bitmasks that use one bit per slot index.
 */
import javax.microedition.lcdui.Canvas;

// main game loop: timers, slot sequences, random numbers and menu setup
public final class GameUtil extends BaseScreen implements Runnable {

	public static long savedTime = -1;
	/**
	 * Each row is a timer: [0] is accumulated time or -1 when stopped, [1] is the due time, [2] is
	 * the event queued when due, and [4] is the period, where 0 means one-shot. slotCount gives
	 * the number of rows in use.
	 */
	private static int[][] slots = new int[20][5];
	/**
	 * A true entry freezes the timer row with the same index.
	 */
	private static boolean[] keysHeld = new boolean[20];
	public static int slotCount;
	private static long lastTickTime;
	private static long startTime;
	private static int elapsed;
	private static int frameCount;
	private static byte phase;
	private static int[] values = new int[6];
	private static int[] table;
	private static short[][][] frameData;
	private static short[] bitLengths;
	private static short loadingBytes;
	private static byte[] extraData;
	private static byte[][] sections;
	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final int[] crcTable = new int[256];
	private static byte[][] fontHeights;
	private static int[][] fontOffsets;
	private static byte[][][] paletteData;
	private static byte[][][] animationData;
	private static byte[] tempBuffer;
	private static int[] indices;
	private static int selectedSlot;
	private static byte[] fieldBuilder;
	private static Widget mainTile;
	private static Widget cursorWidget;
	private static int row;
	private static int col;
	private static int scrollOffset;
	private static int openNameEntry;
	private static int[] branchIds;
	private static short lastAction;
	public static boolean demoMode;
	private static short moveKey;
	private static short backKey;
	public static boolean actionPending;
	public static int actionType;
	private static int[] activeFlags;
	private static int counterL;
	public static int[] keyStates;
	private static Widget[][][] widgetGrid;
	private static GameUtil self;
	private static short[] positions;
	private static short[] limits;
	private static byte[] lastTrack;
	private static short[] fallbackPositions;
	private static byte[] slotTypes;
	private static short[] cursorXs;
	private static short[] cursorYs;
	private static byte[] increments;
	/**
	 * A set bit makes that slot step backwards, subtracting its increment instead of adding it.
	 */
	private static short directionMask;
	/**
	 * A set bit keeps that slot out of stepping in run() and out of the test for slots still being
	 * awaited.
	 */
	private static short bitmask;
	private static short doneMask;
	private static short cancelMask;
	private static short activeMask;
	private static short currentMask;
	private static short awaitMask;
	/**
	 * Index 0 holds the entry count, and the entries from 1 onward hold actor indexes that
	 * findTile scans.
	 */
	private static byte[] blockCounts;
	private static byte[] blockIndexes;
	private static byte[] blockFlags;
	static int activeSlots;
	private static long seed;
	private static long seedMask;
	private static AudioHelper display;
	private static GameUtil instance;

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
	private static int getDelay(int slot) {
		if (slot < 0)
			return 0;
	
		return cursorXs[slot];
	}

	private static int getSpeed(int slot) {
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
			AudioHelper.clearLayer(i);
		}
	
		for (int i = 0; i < 15; i++) {
			slotTypes[i] = -10;
		}
	
		for (int i = 0; i < activeSlots; i++) {
			// A negative lastTrack entry, normally -10, holds no track to free.
			if (lastTrack[i] >= 0) {
				freeSlot(lastTrack[i]);
				lastTrack[i] = -10;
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

		AudioHelper.manager.update(true);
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
	
				if (lastTrack[i] >= 0) {
					freeSlot(lastTrack[i]);
				}
	
				// Clearing the slot's bit in every mask keeps stale state away from a later slot
				// that reuses this index.
				cancelMask &= ~(1 << i);
				doneMask &= ~(1 << i);
				bitmask &= ~(1 << i);
				currentMask &= ~(1 << i);
				awaitMask &= ~(1 << i);
				activeMask &= ~(1 << i);
	
				AudioHelper.clearLayer(i);
	
				AudioHelper.assignLayer(0, i);
			}
	
			activeSlots--;
	
			if (AudioHelper.clipped) {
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
					AudioHelper.setActive(false);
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

		if (lastTrack[slot] != -10) {
			freeSlot(lastTrack[slot]);
		}

		if ((awaitMask & (1 << slot)) != 0) {
			AudioHelper.setActive(true);
		}

		short value;
		if ((value = readFrameValue(slot, positions[slot])) > 0) {
			// The track is requested with id slot + 50, so slot 2 uses 52. It is muted at once and
			// the slot's queued flag is cleared.
			lastTrack[slot] = (byte) allocSlot(value, slot + 50, false);

			muteSlot(lastTrack[slot]);

			activeMask |= 1 << slot;

			setSlotQueued(slot, false);
		} else {
			lastTrack[slot] = -10;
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
	private static void setTileBounds(Widget tile, int l) {
		tile.setBounds(findFirstTile(l), findSecondTile(l));
	}

	private static void resetTileBounds(Widget tile, int l) {
		tile.setBounds(findFirstTile(l), findSecondTile(l));
	}

	// returns the (skip + 1)-th listed tile whose image matches the low and frame the high part of key
	private static Widget findTile(int slot, int key, int skip) {
		// skip counts matches down, so 0 returns the first match and 1 the second.
		for (int i = 0; i < blockIndexes[0]; i++) {
			Widget tile;
			if ((tile = AudioHelper.actors[slot][blockIndexes[i + 1]]).imageIndex == (key & 0xFFFF)
					&& tile.frameIndex == highPart(key) && --skip < 0) {
				return tile;
			}
		}
		return null;
	}

	public static void resetTimer() {
		// Until this runs seedMask is 0, so nextRandom keeps the seed at 0 and returns 0.
		seed = System.currentTimeMillis();
		seedMask = (1L << 48) - 1;
	}

	// branch-free absolute value
	public static int absoluteValue(int n) {
		// s = n >> 31 & 1 is 1 for negatives, and since + binds before ^ the expression is (n ^
		// -s) + s. Example: -5 gives (-5 ^ -1) + 1 = 4 + 1 = 5, while 5 gives (5 ^ 0) + 0 = 5.
		return (n ^ ~(n >> 31 & 1) + 1) + (n >> 31 & 1);
	}

	// 48-bit linear congruential generator
	public static int nextRandom() {
		// Uses the same multiplier and increment as java.util.Random, keeps the seed to 48 bits,
		// and returns bits 47 to 16.
		return (int) ((seed = ((seed * 25214903917L) + 11L) & seedMask) >>> 16);
	}

	public static int nextRandomBelow(int n) {
		// Masking the sign bit keeps the remainder in 0..n-1. n must be positive, and n of 0
		// throws ArithmeticException.
		return (nextRandom() & 0x7fffffff) % n;
	}

	public static boolean nextRandomBoolean() {
		if ((nextRandom() & 1) == 0) {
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
		positions = new short[15];
		limits = new short[15];
		lastTrack = new byte[15];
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
			lastTrack[i] = -10;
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
		display = CMIDlet.canvas;
		setScreen((short) 1, (short) 3);
	}

	public final void run() {
		while (CMIDlet.state != 2) {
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
						frameCount = elapsed;
					else
						frameCount = slots[i][4];
	
					if (slots[i][0] >= 0 && !keysHeld[i]) {
						slots[i][0] += frameCount;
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
	
				// While keyStates[83] is nonzero, event 83 is queued again on every tick.
				if (keyStates[83] != 0)
					addToQueue(83);
	
				boolean flag = false;
	
				for (int i = 0; i < activeFlags.length; i++) {
					if (activeFlags[i] != 0) {
						flag = true;
						break;
					}
				}
	
				if (flag || screenChanged || demoMode) {
					// A pending action runs only when paintMode is not 4 and no transition (45) is
					// queued. Type 0 saves state, type 1 records paintMode in moveKey and opens
					// screen 7, and any other type is just cleared.
					if (actionPending && paintMode != 4 && !isQueued(45)) {
						actionPending = false;
						switch (actionType) {
							case 0:
								saveState();
								break;
					
							case 1:
								moveKey = paintMode;
								setScreen((short) 7, (short) 2);
								stopRequested = false;
								break;
						}
					} else  {
						if (counterL > 0) {
							AudioHelper.tick();
							stepCounter();
						}
	
						if (activeMask != 0) {
							for (int i = 0; i < activeSlots; i++) {
								int s;
								if (i >= 0
										&& (bitmask & (1 << (s = i))) == 0) {
									// The slot steps once the event from trackEvent for its
									// current track is queued.
									if (lastTrack[s] != -10
											&& isQueued(trackEvent(lastTrack[s]))) {
										lastTrack[s] = -10;
	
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
													AudioHelper.setActive(false);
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
												AudioHelper.setActive(true);
											}
	
											short value;
											// The new position gets a track or none, in the same
											// way as in applySlotValue.
											if ((value = readFrameValue(i,
													positions[i])) > 0) {
												lastTrack[i] = (byte) allocSlot(value, i + 50, false);
	
												muteSlot(lastTrack[i]);
	
												activeMask |= (1 << i);
											} else {
												lastTrack[i] = -10;
	
												activeMask &= ~(1 << i);
											}
	
											buildSlot(i, positions[i]);
										}
									}
								}
							}
						}
	
						onActivate();
	
						// Event 50 is posted only when no transition is queued, and demoMode is
						// cleared either way.
						if (demoMode) {
							if (!isQueued(45)) {
								AudioHelper.manager.post((byte) 50);
							}
							demoMode = false;
						}
					}
	
					// Queued event 45 commits a transition. requestedScreen 2 leaves the target
					// unchanged, lastScreen keeps paintMode unless it is 4, and a reload uses the
					// previous screen's layer when the screen changed. Event 45 is removed last,
					// so the transition runs once.
					if (isQueued(45)) {
						if (stopRequested) {
							handleStop();
						} else if (AudioHelper.repaintNeeded) {
							((Canvas) display).repaint();
							((Canvas) display).serviceRepaints();
						}
						if (requestedScreen != 2) {
							previousScreen = super.targetScreen;
							super.targetScreen = requestedScreen;
							screenChanged = true;
						}
						if (paintMode != 4) {
							lastScreen = paintMode;
						}
	
						paintMode = super.targetScreen;
	
						Thread.yield();
	
						if (reloadPending) {
							if (requestedScreen != 2) {
								loadLayer(previousScreen);
							} else {
								loadLayer(paintMode);
							}
	
							enterMenu();
						}

						removeFromQueue(45);

					}
					clearSlotFlags();
					if (AudioHelper.repaintNeeded) {
						((Canvas) CMIDlet.canvas).repaint();
						((Canvas) CMIDlet.canvas).serviceRepaints();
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
		if (((flags = sectionFlags(layer, 2))[0] & 8) == 0) {
			freeAllSlots();
		}
		if ((flags[0] & 4) == 0) {
			AudioHelper.clearAll();
		}

		short entries[] = sectionFlags(layer, 0);

		for (int i = 0; i < entries.length; i++) {
			muteSlotByte((byte) entries[i]);
		}
	}

	/**
	 * Uses the pending target during a transition unless that target is 5. Screens 6, 7 and 5 map
	 * to backKey, moveKey and lastAction. Screens 1 to 4, 26 and 48 give -1 and all others give 0.
	 * Example: paintMode 7 with moveKey 3 gives -1.
	 */
	public final int getSoftKeyMode() {
		int index = paintMode;

		if (isQueued(45) && super.targetScreen != 5) {
			index = super.targetScreen;
		}

		if (index == 6) {
			index = backKey;
		} else if (index == 7) {
			index = moveKey;
		}

		if (index == 5) {
			index = lastAction;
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
					if (animationData[selectedSlot][i] == null) {
						fieldBuilder[i] = concatBytes((new StringBuffer())
								.append(i + 1).append(". ").toString().getBytes(),
								getText((byte) 3, 57));
					} else {
						fieldBuilder[i] = concatBytes((new StringBuffer()).append(i + 1)
									.append(". ").toString().getBytes(), paletteData[selectedSlot][i]);
					}
				}

				int field = addList(fieldBuilder);

				for (int i = 0; i < fieldBuilder.length; i++) {
					if (menu != 1 && (animationData[selectedSlot][i]) != null) {
						setItemText(field, i,
								convertText((animationData[selectedSlot][i])));
					} else {
						linkBranch(field, i, i);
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
					obj[j] = numberBytes(j + 1, 0);
				}
				int l = addList(obj);
				relinkBranch(branches[0], 1, l);
				for (int j = 0; j < obj.length; j++) {
					linkStep(l, j, j + 85);
				}
				linkBranch(branches[0], 2, 0);

				linkStep(branches[1], 0, 94);
				l = addList(obj);
				relinkBranch(branches[1], 1, l);
				for (int j = 0; j < obj.length; j++) {
					linkStep(l, j, j + 95);
				}
				linkBranch(branches[1], 2, 1);

				linkStep(branches[2], 0, 104);
				byte[][] obj2 = new byte[11][];
				for (int j = 0; j < obj2.length; j++) {
					if (j < 9)
						obj2[j] = numberBytes(j + 1, 0);
					else
						if (j == 9)
							obj2[j] = numberBytes(11, 0);
						else
							obj2[j] = numberBytes(22, 0);
				}
				l = addList(obj2);
				relinkBranch(branches[2], 1, l);
				for (int j = 0; j < obj2.length; j++) {
					linkStep(l, j, j + 105);
				}
				linkBranch(branches[2], 2, 2);

				byte[][] obj3 = new byte[31][];
				for (int j = 0; j < obj3.length; j++)
					obj3[j] = numberBytes(j + 1, 0);
				l = addList(obj3);
				relinkBranch(branches[3], 0, l);
				for (int j = 0; j < obj3.length; j++) {
					linkStep(l, j, j + 116);
				}

			}
			break;
		}
	}
}
