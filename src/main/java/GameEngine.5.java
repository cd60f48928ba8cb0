/*
 * Decodes the bit-packed records of one animation frame into sprites for a display slot, then runs
 * setup specific to the slot's action type. loadItems walks animFrames to find each record, or
 * follows a reference into the shared frameOffsets pool. It unpacks the record's fields with
 * readBitsShort and then rebuilds the existing sprite at that position in place, replaces it, or
 * appends a new one through GameScreen. While doing so it counts kind 3, 4 and 5 sprites in
 * itemsType3, itemsType4 and itemsType5, and the action-type switch reads those counts. It also
 * reads shared statics such as currentSong, difficulty, cachedBuffer, cachedIndex and navGraph,
 * and calls into childScene.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
  public static long lastTick = -1L;
  private static boolean[] activeFlags = new boolean[20];
  public static int flagCount;
  private static long markTime;
  private static long lastTime;
  private static int stateCounter;
  private static RecordStore recordStore;
  /**
   * Has five entries, the same length as the positions, resourceData and layers arrays.
   */
  private static final String[] resourcePaths = new String[] {
      "/ani.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res" };
  private static int[] positions = new int[5];
  private static byte[][][] resourceData = new byte[5][][];
  private static int[][] layers = new int[5][];
  private static int[] checkValues = new int[] { 0xf, 0x1b, 0x8d, 1 };
  private static int[] valueTable;
  private static short cursorX;
  public static int[][] colorMap;
  /**
   * Indexed by action type and then by frame; in a frame array, element 2 holds the record count
   * and the records start at element 3.
   */
  private static short[][][] animFrames;
  /**
   * Pool of records stored back to back; each record's first short shifted right by 4 gives its
   * kind, and bitWidths gives its length.
   */
  private static short[] frameOffsets;
  /**
   * Record length in shorts, indexed by kind (the record's first short shifted right by 4).
   */
  private static short[] bitWidths;
  private static final byte[] pngSignature;
  private static byte[][] messageData;
  private static int[][] charIndexTable;
  private static boolean[] entryFlags;
  /**
   * Indexed by currentLevel and then difficulty; the value picks an image in action type 0 and is
   * shown as text in action type 11.
   */
  private static int[][] cursorTable;
  /**
   * Built once in action type 9, frame 2, then reused as field text in action type 14 and as the
   * "$" replacement in action type 7.
   */
  private static byte[] cachedBuffer;
  /**
   * Three ints in the order day, month, year, filled once in action type 9; action type 14
   * prefills only the entries that are greater than zero.
   */
  private static int[] cachedIndex;
  private static boolean cacheInvalid;
  private static int currentLevel;
  private static int difficulty;
  private static int[] slotOffsets;
  private static byte currentSong;
  private static byte selectedItem;
  /**
   * Indexed by currentSong and then row; a negative entry takes its text from savedPatterns[row],
   * otherwise the entry is an id into resource 2.
   */
  private static int[][] groupItems;
  /**
   * Vertical pitch between list rows in action type 5, measured from the two separator sprites.
   */
  private static int index;
  private static byte subState;
  private static byte[][] savedPatterns;
  private static int[] cachedStats;
  /**
   * Indexed by navIndex: element 0 (index 1) is the row to select, element 1 is null for plain
   * text, and element 2 onward holds the text or the animation frames.
   */
  private static byte[][][] navGraph;
  private static int navIndex;
  private static Sprite activeSprite;
  private static int menuChoice;
  private static int textId;
  private static Rect inputState;
  private static int[] scratchValues;
  private static GameEngine childScene;
  private static short[] animDelays;
  private static short[] animPositions;
  private static byte[] actionTypes;
  /**
   * Element 0 of each of these three arrays is a count; entries 1..count hold the offsetX of the
   * sprites of the matching kind.
   */
  private static byte[] itemsType5;
  private static byte[] itemsType3;
  private static byte[] itemsType4;
  protected short baseIndex;
  private static GameScreen display;
  /**
   * Text field built by action type 14; action type 6 puts it back in place of the primary object.
   */
  private static Sprite activeWidget;
  /**
   * These three fields are set on childScene to the day, month and year fields by action type 14.
   */
  private Sprite boxOne;
  private Sprite bottomWidget;
  private Sprite boxThree;

  // Decodes the packed records of one frame into the slot's sprites, then sets up the
  // slot according to its action type.
  private static void loadItems(int slot, int frame) {
    // Zeroing element 0 empties each tally, because the pre-increment further down writes entries
    // starting at index 1.
    itemsType5[0] = 0;
    itemsType3[0] = 0;
    itemsType4[0] = 0;

    byte frameKind = actionTypes[slot];
    // A null frame entry means the frame has no records.
    short s0 = animFrames[frameKind][frame] == null ? (short) 0 : animFrames[frameKind][frame][2];

    int i3;
    for (i3 = 0; i3 < s0; i3++) {
      byte frameKind2 = actionTypes[slot];
      short s1 = -1;

      // Records differ in length, so finding record i3 means skipping every earlier one from
      // offset 3. A reference record (high bit set) takes 3 shorts; an inline record takes
      // bitWidths[first short >> 4] shorts. For example, if record 0 is a reference and record 1
      // is inline with a width of 4, record 2 starts at 3 + 3 + 4 = 10.
      int pos = 3;
      for (int i4 = 0; i4 < i3; i4++) {
        if ((animFrames[frameKind2][frame][pos] & 0x80) != 0) {
          pos += 3;
        } else {
          int kind = animFrames[frameKind2][frame][pos] >> 4;
          pos += bitWidths[kind];
        }
      }

      int s2;
      short[] raw;
      // A record with the high bit set refers to a shared record in frameOffsets.
      if ((animFrames[frameKind2][frame][pos] & 0x80) != 0) {
        // Builds the pool index from this short with bit 7 cleared, shifted above the low byte of
        // the next short; 0x81 followed by 0x05 gives 1 << 8 | 5 = 261 records to skip in
        // frameOffsets.
        int high = animFrames[frameKind2][frame][pos++] & ~0x80;
        int shared = 0;
        int size = high << 8 | animFrames[frameKind2][frame][pos] & 0xff;
        for (int i4 = 0; i4 < size; i4++) {
          int kind = frameOffsets[shared] >> 4;
          shared += bitWidths[kind];
        }
        s2 = frameOffsets[shared] >> 4;
        raw = new short[bitWidths[s2]];
        System.arraycopy(frameOffsets, shared, raw, 0, raw.length);
        // The third short of the reference is saved and later overwrites the record's last decoded
        // field, so a shared record can carry a different final value for each reference.
        s1 = animFrames[frameKind2][frame][pos + 1];
      } else {
        // An inline record is copied straight out of the frame array, using its own kind's width.
        s2 = animFrames[frameKind2][frame][pos] >> 4;
        raw = new short[bitWidths[s2]];
        System.arraycopy(animFrames[frameKind2][frame], pos, raw, 0, raw.length);
      }

      int[] flat;
      // Each kind has a fixed layout read as readBitsShort(width, raw, bitOffset). Every layout
      // starts with a 4-bit field that selects the sprite kind and ends with a 6-bit field that s1
      // may replace. Kinds 0 and 2 total 48 bits (4 + 10 + 10 + 9 + 9 + 6 for kind 2), and kinds
      // 1, 3 and 7 total 56 bits.
      switch (s2) {
        case 0:
          flat = new int[6];
          flat[0] = readBitsShort(4, raw, 0);
          flat[1] = readBitsShort(10, raw, 4);
          flat[2] = readBitsShort(10, raw, 14);
          flat[3] = readBitsShort(10, raw, 24);
          flat[4] = readBitsShort(8, raw, 34);
          flat[5] = readBitsShort(6, raw, 42);
          break;
        case 1:
          flat = new int[7];
          flat[0] = readBitsShort(4, raw, 0);
          flat[1] = readBitsShort(10, raw, 4);
          flat[2] = readBitsShort(10, raw, 14);
          flat[3] = readBitsShort(10, raw, 24);
          flat[4] = readBitsShort(8, raw, 34);
          flat[5] = readBitsShort(8, raw, 42);
          flat[6] = readBitsShort(6, raw, 50);
          break;
        case 2:
          flat = new int[6];
          flat[0] = readBitsShort(4, raw, 0);
          flat[1] = readBitsShort(10, raw, 4);
          flat[2] = readBitsShort(10, raw, 14);
          flat[3] = readBitsShort(9, raw, 24);
          flat[4] = readBitsShort(9, raw, 33);
          flat[5] = readBitsShort(6, raw, 42);
          break;
        case 3:
          flat = new int[8];
          flat[0] = readBitsShort(4, raw, 0);
          flat[1] = readBitsShort(10, raw, 4);
          flat[2] = readBitsShort(10, raw, 14);
          flat[3] = readBitsShort(9, raw, 24);
          flat[4] = readBitsShort(9, raw, 33);
          flat[5] = readBitsShort(5, raw, 42);
          flat[6] = readBitsShort(3, raw, 47);
          flat[7] = readBitsShort(6, raw, 50);
          break;
        case 7:
          flat = new int[8];
          flat[0] = readBitsShort(4, raw, 0);
          flat[1] = readBitsShort(9, raw, 4);
          flat[2] = readBitsShort(9, raw, 13);
          flat[3] = readBitsShort(9, raw, 22);
          flat[4] = readBitsShort(7, raw, 31);
          flat[5] = readBitsShort(8, raw, 38);
          flat[6] = readBitsShort(4, raw, 46);
          flat[7] = readBitsShort(6, raw, 50);
          break;
        default:
          flat = null;
          break;
      }

      if (s1 != -1) {
        flat[flat.length - 1] = s1;
      }

      Sprite t;
      // Records within the slot's current layer size map onto the sprite already at that position;
      // records beyond it produce a new sprite that is appended.
      if (i3 < GameScreen.layerSizes[slot]) {
        Sprite e = GameScreen.sprites[slot][i3];
        byte t0 = e.kind;
        int t1;
        // Maps flat[0] to the expected sprite kind (0 or 1 to 3, 2 to 4, 3 to 5); the existing
        // sprite is rebuilt in place only when its kind already matches.
        switch (flat[0]) {
          case 0:
          case 1:
            t1 = 3;
            break;
          case 2:
            t1 = 4;
            break;
          case 3:
            t1 = 5;
            break;
          default:
            t1 = -1;
            break;
        }
        if (t0 == t1) {
          // Bounds and clip are copied before buildTile changes e, so the dirty rectangle is the
          // old area, and it is added only if that area touches the 128×128 region and lies within
          // the old clip.
          Rect r = e.bounds.copy();
          boolean hasClip = e.hasClip;
          Rect clipCopy = null;
          if (hasClip) {
            clipCopy = e.clipRect.copy();
          }
          boolean updated = buildTile(e, flat) != null;
          if (updated && r.intersects(0, 0, 128, 128) && (!hasClip || r.intersect(clipCopy))) {
            GameScreen.addDirtyRect(r, (short) slot, (short) 20);
          }
          t = e;
          // A nonzero pair from getStartTick and getEndTick is used as an x,y offset for the
          // sprite's bounds.
          if (getStartTick(slot) != 0 || getEndTick(slot) != 0) {
            t.bounds.translate(getStartTick(slot), getEndTick(slot));
          }
          t.visible = true;
          if (updated) {
            t.repaintRegion((byte) s0);
          }
        } else {
          t = buildTile(null, flat);
          if (getStartTick(slot) != 0 || getEndTick(slot) != 0) {
            t.bounds.translate(getStartTick(slot), getEndTick(slot));
          }
          // On a kind mismatch, a newly built sprite takes the old one's place in the layer.
          GameScreen.replaceSprite(e, t, false);
        }
      } else {
        t = buildTile(null, flat);
        if (getStartTick(slot) != 0 || getEndTick(slot) != 0) {
          t.bounds.translate(getStartTick(slot), getEndTick(slot));
        }
        GameScreen.insertSprite(slot, t);
      }

      // Records this sprite's offsetX under its kind, so the action-type code can count kind-4
      // sprites through itemsType4[0].
      switch (t.kind) {
        case 3:
          itemsType3[++itemsType3[0]] = t.offsetX;
          break;
        case 4:
          itemsType4[++itemsType4[0]] = t.offsetX;
          break;
        case 5:
          itemsType5[++itemsType5[0]] = t.offsetX;
          break;
        default:
          break;
      }
    }

    // Here i3 equals the record count s0 and is passed with the slot to clearLayer.
    GameScreen.clearLayer(i3, slot);
    GameScreen.clearLayerCount(slot);

    switch (actionTypes[slot]) {
      case 0: {
        // Colours the kind-4 secondary objects: the first and second get their own values, and
        // every later one gets a shared third value.
        for (int i1 = 0; i1 < itemsType4[0]; i1++) {
          if (i1 == 0) {
            getSecondaryObject(slot, 0).color = -2987746;
          } else if (i1 == 1) {
            getSecondaryObject(slot, 1).color = -16777216;
          } else {
            getSecondaryObject(slot, i1).color = -256;
          }
        }
        // Runs only on the last frame, which is animDelays[slot] - 1.
        if (frame == animDelays[slot] - 1) {
          getSecondaryObject(slot, itemsType4[0] - 1).setShape((byte) 7);
          Sprite e = getPrimaryObject(slot, 0);
          // Image id = difficulty base + level - 1; for example, difficulty 0 and level 3 give 57
          // + 3 - 1 = 59, while difficulty 2 maps levels 11 and 22 to 86 and 87.
          int level = cursorTable[currentLevel][difficulty];
          int image;
          switch (difficulty) {
            case 0:
              image = 57 + level - 1;
              break;
            case 1:
              image = 67 + level - 1;
              break;
            case 2:
              image = level == 11 ? 86 : level == 22 ? 87 : 77 + level - 1;
              break;
            case 3:
              image = 88 + level - 1;
              break;
            default:
              image = -1;
              break;
          }
          e.setImageIndex(image);
          applyPair(e, slot);
          childScene.handleKey((byte) 1);
        }
        return;
      }
      case 2: {
        getSecondaryObject(slot, 0).setColors(-754688, -2084351, (byte) 1);
        return;
      }
      case 4: {
        // The slot is made active on the first frame only; the colour and registration steps below
        // run on every frame.
        if (frame == 0) {
          setActive(slot, true);
        }
        getSecondaryObject(slot, 0).color = -1;
        GameScreen.decrementLayerCount(slot, 1);
        GameScreen.registerSprite(getPrimaryObject(slot, 0));
        getPrimaryObject(slot, 1).setImageIndex(2);
        return;
      }
      case 5: {
        Sprite e = getSecondaryObject(slot, 0);
        Rect r = e.bounds;
        Sprite sep = findEntry(slot, 13, 0);
        Sprite sepBottom = findEntry(slot, 13, 1);
        Sprite tmpl = getPrimaryObject(slot, 0);
        // The row pitch is the distance between the tops of the two separator sprites.
        index = sepBottom.bounds.y - sep.bounds.y;
        int itemCount = groupItems[currentSong].length;
        // Cuts the height down to whole rows; for example, a height of 100 with a pitch of 18
        // becomes 90.
        r.height -= r.height % index;
        // When every row fits, the scroll arrows are hidden and the list is centred; a height of
        // 90 with 3 items at a pitch of 18 gives an offset of (90 - 54) / 2 = 18.
        if (itemCount <= r.height / index) {
          findEntry(slot, 196634, 0).setVisible(false);
          findEntry(slot, 262170, 0).setVisible(false);
          r.translate(0, (r.height - itemCount * index) / 2);
          sep.setLocation(0, (r.height - itemCount * index) / 2);
          sepBottom.setLocation(0, (r.height - itemCount * index) / 2);
          tmpl.setLocation(0, (r.height - itemCount * index) / 2);
        }
        // The box, separators and template are removed so they can be reinserted in row order,
        // with each text row followed by its separator in the layer.
        GameScreen.removeSprite(e);
        GameScreen.removeSprite(sep);
        GameScreen.removeSprite(sepBottom);
        GameScreen.removeSprite(tmpl);
        // Layer positions for the new rows start at the slot's current layer size and go up by two
        // per row.
        byte nextLayer = (byte) GameScreen.layerSizes[slot];
        for (int row = 0; row < itemCount; row++) {
          byte[] text = groupItems[currentSong][row] < 0
              ? savedPatterns[row]
              : getResourceBytes((byte) 2, groupItems[currentSong][row]);
          byte layer;
          // Row 0 reuses the template sprite; each later row is a new text box of the same size,
          // font and alignment, placed row × pitch below it.
          if (row == 0) {
            tmpl.setItemText(text);
            tmpl.setClip(r, false);
            layer = (byte) (nextLayer + 1);
            tmpl.pending = nextLayer;
            GameScreen.insertSprite(slot, tmpl);
          } else {
            Sprite t = Sprite.createTextBox(tmpl.bounds.x, tmpl.bounds.y + row * index,
                tmpl.bounds.width, tmpl.bounds.height, text, tmpl.itemFont,
                tmpl.textAlign);
            layer = (byte) (nextLayer + 1);
            t.pending = nextLayer;
            GameScreen.insertSprite(slot, t);
            t.setClip(r, false);
          }
          // Rows 0 and 1 reuse the two separator sprites; later rows get new image sprites with id
          // 13, the same id findEntry used to find the separators, spaced by the pitch.
          if (row == 0) {
            nextLayer = (byte) (layer + 1);
            sep.pending = layer;
            GameScreen.insertSprite(slot, sep);
            sep.setClip(r, false);
          } else if (row == 1) {
            nextLayer = (byte) (layer + 1);
            sepBottom.pending = layer;
            GameScreen.insertSprite(slot, sepBottom);
            sepBottom.setClip(r, false);
          } else {
            Sprite t = Sprite.createImage(sep.bounds.x, sep.bounds.y + row * index, 13);
            nextLayer = (byte) (layer + 1);
            t.pending = layer;
            GameScreen.insertSprite(slot, t);
            t.setClip(r, false);
          }
        }
        return;
      }
      case 6: {
        // Under baseIndex 11 with subState 1 or 2, the text field kept from action type 14 is
        // shown in place of the primary object; otherwise the selected item's text or image is
        // shown.
        if (childScene.baseIndex == 11 && (subState == 2 || subState == 1) && activeWidget != null) {
          GameScreen.replaceSprite(getPrimaryObject(slot, 0), activeWidget, true);
        } else if (groupItems[currentSong][selectedItem] < 0) {
          Sprite e = getPrimaryObject(slot, 0);
          e.setItemText(savedPatterns[selectedItem]);
          if (childScene.baseIndex == 11 && (subState == 3 || subState == 4)) {
            e.itemFont = 5;
          }
        } else {
          Sprite e = getPrimaryObject(slot, 0);
          e.setImageIndex(groupItems[currentSong][selectedItem]);
          if (childScene.baseIndex == 11 && (subState == 3 || subState == 4)) {
            e.itemFont = 5;
          }
        }
        if (childScene.baseIndex == 11 && (subState == 3 || subState == 4)) {
          findEntry(slot, 10, 0).setMode(16777226, false);
        }
        return;
      }
      case 7: {
        // Runs only on the last frame; baseIndex 6 gets a fixed image and returns before
        // menuChoice is applied.
        if (frame == animDelays[slot] - 1) {
          getSecondaryObject(slot, 0).setShape((byte) 7);
          Sprite e = getPrimaryObject(slot, 0);
          applyPair(e, slot);
          if (childScene.baseIndex == 6) {
            e.setImageIndex(20);
            return;
          }
          e.setImageIndex(menuChoice);
          switch (menuChoice) {
            case 26:
            case 27: {
              // For menuChoice 26 or 27, the "$" in the text is replaced with cachedBuffer.
              e.replaceText("$".getBytes(), cachedBuffer);
              break;
            }
            default:
              break;
          }
        }
        return;
      }
      case 8: {
        getSecondaryObject(slot, 0).setShape((byte) 7);
        Sprite title = getPrimaryObject(slot, 0);
        Sprite status = getPrimaryObject(slot, 1);
        Sprite options = getPrimaryObject(slot, 2);
        // Builds a list from cachedStats using the title's bounds and font, links it to the two
        // scroll arrows, and puts it in place of the title.
        Sprite t = Sprite.createListFromIds(title.bounds, cachedStats, title.itemFont);
        Sprite scrollUp = findEntry(slot, 196634, 0);
        Sprite scrollDn = findEntry(slot, 262170, 0);
        t.setScrollers(scrollUp, scrollDn);
        t.selectRow(0);
        applyPair(status, slot);
        applyPair(options, slot);
        GameScreen.replaceSprite(title, t, true);
        GameScreen.registerSprite(t);
        GameScreen.registerSprite(status);
        GameScreen.registerSprite(options);
        return;
      }
      case 9: {
        // On frame 0 this only sets a channel value, chosen by isFlagType(difficulty), and
        // returns.
        if (frame == 0) {
          if (isFlagType(difficulty)) {
            setChannelValue(slot, 2);
            return;
          }
          setChannelValue(slot, 3);
          return;
        }
        // Negative frames skip all of the setup below.
        if (frame >= 0) {
          setActive(slot, true);
          switch (frame) {
            case 0: {
              Sprite e = getPrimaryObject(slot, 0);
              switch (difficulty) {
                case 0:
                  e.setImageIndex(56);
                  break;
                case 1:
                  e.setImageIndex(66);
                  break;
                case 2:
                  e.setImageIndex(76);
                  break;
                default:
                  break;
              }
              applyPair(e, slot);
              break;
            }
            case 2: {
              Sprite e = getPrimaryObject(slot, 0);
              applyPair(e, slot);
              e.setImageIndex(difficulty == 2 ? 39 : 40);
              e.updateScrollers();
              // The text is built once, so every later frame shows the same string: a resource-2
              // entry at 121 + nextRandom(10), a space, then one at 131 + nextRandom(10).
              if (cachedBuffer == null) {
                int sIdx = 121 + nextRandom(10);
                int qIdx = 131 + nextRandom(10);
                byte[] first = concatBytes(getResourceBytes((byte) 2, sIdx), charToBytes(' '));
                cachedBuffer = concatBytes(first, getResourceBytes((byte) 2, qIdx));
              }
              getPrimaryObject(slot, 1).setItemText(cachedBuffer);
              break;
            }
            case 3: {
              Sprite e = getPrimaryObject(slot, 0);
              e.setImageIndex(38);
              applyPair(e, slot);
              e.updateScrollers();
              // Created only while cachedIndex is null, so the date stays the same across frames
              // and is reused by action type 14.
              if (cachedIndex == null) {
                // day, month, year
                int[] dateStore = new int[3];
                int month = nextRandom(12) + 1;
                dateStore[1] = month;
                dateStore[2] = nextRandom(200) + 1808;
                int maxDay;
                // Months 1, 3, 5, 7, 8, 10 and 12 get 31 days, months 4, 6, 9 and 11 get 30, and
                // month 2 gets 29 when the year's low two bits are zero, otherwise 28; for
                // example, 1812 gives 29 and 1813 gives 28.
                if (month != 1 && month != 3 && month != 5 && month != 7 && month != 8
                    && month != 10 && month != 12) {
                  if (month != 4 && month != 6 && month != 9 && month != 11) {
                    if ((dateStore[2] & 3) == 0) {
                      maxDay = 29;
                    } else {
                      maxDay = 28;
                    }
                  } else {
                    maxDay = 30;
                  }
                } else {
                  maxDay = 31;
                }
                dateStore[0] = nextRandom(maxDay) + 1;
                cachedIndex = dateStore;
              }
              getPrimaryObject(slot, 1).setImageIndex(33);
              getPrimaryObject(slot, 2).setImageIndex(32);
              // The month is written to item 4, the day to item 5 and the year to item 6, next to
              // their label images in items 1, 2 and 3.
              getPrimaryObject(slot, 4).setItemText(intToBytes(cachedIndex[1]));
              getPrimaryObject(slot, 5).setItemText(intToBytes(cachedIndex[0]));
              getPrimaryObject(slot, 3).setImageIndex(34);
              getPrimaryObject(slot, 6).setItemText(intToBytes(cachedIndex[2]));
              break;
            }
            default:
              break;
          }

          getSecondaryObject(slot, 0).setShape((byte) 7);
          getSecondaryObject(slot, 1).setShape((byte) 7);

          // Frames other than 0 replace secondary object 2 with a focused text field built with
          // the arguments 2, 2.
          if (frame != 0) {
            Sprite e = getSecondaryObject(slot, 2);
            Sprite t = Sprite.createTextField(e.bounds, (byte) 0, 2, 2, true, (byte) 1);
            t.setActive(true);
            GameScreen.replaceSprite(e, t, true);
            GameScreen.registerSprite(t);
          }
        }
        return;
      }
      case 10: {
        if (frame == 0) {
          setActive(slot, true);
          // On frame 0, the slot's animation position is set to three frames before its end.
          animPositions[slot] = (short) (animDelays[slot] - 3);
          Sprite e;
          if ((e = findEntry(slot, 65551, 0)) != null) {
            // Keeps a copy of the matching entry's bounds in inputState, but only when findEntry
            // finds it.
            inputState = new Rect(e.bounds);
          }
        }
        return;
      }
      case 11: {
        getSecondaryObject(slot, 0).setShape((byte) 7);
        // Fill colours are set only for the kind-4 objects that exist, as counted in
        // itemsType4[0].
        if (itemsType4[0] > 1) {
          getSecondaryObject(slot, 1).setFillColor(14709760);
          if (itemsType4[0] > 2) {
            getSecondaryObject(slot, 2).setFillColor(11688960);
          }
        }
        // From frame 15 on, the level from cursorTable is shown as text.
        if (frame >= 15) {
          getPrimaryObject(slot, 0).setItemText(intToBytes(cursorTable[currentLevel][difficulty]));
        }
        return;
      }
      case 12: {
        if (frame < 2) {
          Sprite e = getSecondaryObject(slot, 0);
          e.color = -16777216;
          e.setShape((byte) 4);
        }
        // On frame 65, and only when subState is 0, the key is forwarded to childScene and the
        // channel value is set.
        if (frame == 65 && subState == 0) {
          childScene.handleKey((byte) 1);
          setChannelValue(slot, 34);
        }
        return;
      }
      case 13: {
        getSecondaryObject(slot, 0).setShape((byte) 7);
        if (navGraph != null) {
          Sprite e = getPrimaryObject(slot, 0);
          // Any sprite from an earlier pass is disposed before a new one replaces it.
          if (activeSprite != null) {
            activeSprite.dispose();
            activeSprite = null;
          }
          Rect r = e.bounds;
          Sprite created;
          // A null element 1 means plain text from element 2; otherwise an animation is built from
          // as many arrays as element 1 holds, copied from element 2 onward.
          if (navGraph[navIndex][1] == null) {
            Sprite box = Sprite.createTextBox(r.x, r.y, r.width, r.height, navGraph[navIndex][2],
                (byte) 0, (byte) 1);
            if (slot >= 0) {
              Sprite up;
              // The arrows are flagged as scrollers when found, but they are attached only when
              // both are present.
              if ((up = GameScreen.lookupSprite(slot, 196634)) != null) up.isScroller = true;
              Sprite down;
              if ((down = GameScreen.lookupSprite(slot, 262170)) != null) down.isScroller = true;
              if (up != null && down != null) {
                box.setScrollers(up, down);
              }
            }
            box.animating = false;
            created = box;
          } else {
            byte[][] frames = new byte[navGraph[navIndex][1].length][];
            System.arraycopy(navGraph[navIndex], 2, frames, 0, frames.length);
            Sprite anim = Sprite.createAnimation(r, frames, (byte) 0);
            anim.selectRow((int) navGraph[navIndex][0][1]);
            anim.animating = false;
            if (slot >= 0) {
              Sprite up;
              if ((up = GameScreen.lookupSprite(slot, 196634)) != null) up.isScroller = true;
              Sprite down;
              if ((down = GameScreen.lookupSprite(slot, 262170)) != null) down.isScroller = true;
              if (up != null && down != null) {
                anim.setScrollers(up, down);
              }
            }
            created = anim;
          }
          activeSprite = created;
          Rect bounds = created.bounds;
          int x = e.bounds.x;
          int y = e.bounds.y;
          // Moves the new sprite to the placeholder's x and y, keeping its own width and height.
          bounds.x = x;
          bounds.y = y;
          if (navGraph[navIndex][1] == null) {
            // Plain text and animations set different soft-key pairs.
            CMIDlet.screen.setSoftKeys(-1, 44);
          } else {
            CMIDlet.screen.setSoftKeys(47, 44);
          }
          activeSprite.setClip(new Rect(activeSprite.bounds), false);
          GameScreen.replaceSprite(e, activeSprite, true);
          return;
        }
        // Without navGraph, the text comes from resource 2 at textId; for textId 1, "$" is
        // replaced by the MIDlet-Version property, or by resource 55 when that property is null.
        Sprite e = getPrimaryObject(slot, 0);
        byte[] text = getResourceBytes((byte) 2, textId);
        if (textId == 1) {
          String appProperty = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version");
          text = replaceBytes(text, "$".getBytes(),
              appProperty != null ? appProperty.getBytes() : getResourceBytes((byte) 2, 55));
        }
        e.setItemText(text);
        applyPair(e, slot);
        return;
      }
      case 14: {
        getSecondaryObject(slot, 0).setShape((byte) 7);

        // On frame 0, baseIndex 12 builds a text field preloaded with cachedBuffer and keeps it as
        // activeWidget; otherwise updateSlot moves the slot on with 3, 4 or 1, depending on
        // isFlagType and on baseIndex 16.
        if (frame == 0) {
          if (childScene.baseIndex == 12) {
            setActive(slot, true);
            getPrimaryObject(slot, 0).setImageIndex(29);
            Sprite e = getSecondaryObject(slot, 1);
            Sprite t = Sprite.createTextField(e.bounds, (byte) 0, 60, 21, true, (byte) 1);
            if (cachedBuffer != null) {
              t.setText(cachedBuffer);
            }
            t.setActive(true);
            GameScreen.replaceSprite(e, t, true);
            GameScreen.registerSprite(t);
            activeWidget = t;
            return;
          }
          if (isFlagType(difficulty)) {
            updateSlot(14, 3);
            return;
          }
          if (childScene.baseIndex == 16) {
            updateSlot(14, 4);
            return;
          }
          updateSlot(14, 1);
          return;
        }
        // Frames 1 and 4 fall through to the field layout below; frames 2 and 3 are handled here.
        if (frame != 1 && frame != 4) {
          if (frame == 2) {
            Sprite e = getPrimaryObject(slot, 0);
            // cacheInvalid chooses the image and which one of the two entries is visible.
            e.setImageIndex(cacheInvalid ? 36 : 37);
            GameScreen.registerSprite(e);
            getPrimaryObject(slot, 1).setImageIndex(31);
            Sprite y = findEntry(slot, 65562, 0);
            y.setVisible(!cacheInvalid);
            GameScreen.registerSprite(y);
            y = findEntry(slot, 131098, 0);
            y.setVisible(cacheInvalid);
            GameScreen.registerSprite(y);
            return;
          }
          if (frame == 3) {
            Sprite e = getPrimaryObject(slot, 0);
            GameScreen.registerSprite(e);
            e.setClip(new Rect(e.bounds), false);
            setActive(slot, true);
            childScene.handleKey((byte) 1);
          }
          break;
        }
        getPrimaryObject(slot, 0).setImageIndex(33);
        getPrimaryObject(slot, 1).setImageIndex(32);
        getPrimaryObject(slot, 2).setImageIndex(34);
        // Under baseIndex 13, the month, day and year placeholders become text fields, each
        // prefilled from cachedIndex only when its value is greater than zero.
        if (childScene.baseIndex == 13) {
          Sprite monthBox = getSecondaryObject(slot, 1);
          Sprite monthField = Sprite.createTextField(monthBox.bounds, (byte) 0, 2, 2, true, (byte) 0);
          int month;
          if (cachedIndex != null && (month = cachedIndex[1]) > 0) {
            monthField.setText(intToBytes(month));
          }
          activeWidget = monthField;
          GameScreen.replaceSprite(monthBox, monthField, true);

          Sprite dayBox = getSecondaryObject(slot, 2);
          Sprite dayField = Sprite.createTextField(dayBox.bounds, (byte) 0, 2, 2, true, (byte) 0);
          int day;
          if (cachedIndex != null && (day = cachedIndex[0]) > 0) {
            dayField.setText(intToBytes(day));
          }
          GameScreen.replaceSprite(dayBox, dayField, true);

          Sprite yearBox = getSecondaryObject(slot, 3);
          Sprite yearField = Sprite.createTextField(yearBox.bounds, (byte) 0, 4, 2, true, (byte) 0);
          int year;
          if (cachedIndex != null && (year = cachedIndex[2]) > 0) {
            yearField.setText(intToBytes(year));
          }
          GameScreen.replaceSprite(yearBox, yearField, true);

          // nextField chains month to day to year, and overflowField points back from year to day
          // to month.
          monthField.nextField = dayField;
          dayField.nextField = yearField;
          dayField.overflowField = monthField;
          yearField.overflowField = dayField;
          // Focus goes to the last field that already has text, checking year, then day, then
          // month.
          if (yearField.textLength > 0) {
            yearField.setActive(true);
          } else if (dayField.textLength > 0) {
            dayField.setActive(true);
          } else {
            monthField.setActive(true);
          }
          // Storing the fields on childScene lets that scene reach the day, month and year fields
          // after this method returns.
          childScene.boxOne = dayField;
          childScene.bottomWidget = monthField;
          childScene.boxThree = yearField;
          return;
        }
        // Under baseIndex 16, secondary objects 1 to 3 are each replaced with a registered text
        // box at the same bounds, and then the key is forwarded to childScene.
        if (childScene.baseIndex == 16) {
          setActive(slot, true);
          Sprite e = getSecondaryObject(slot, 1);
          Sprite t = Sprite.createTextBoxSized(e.bounds.x, e.bounds.y,
              e.bounds.width, e.bounds.height, -1, (byte) 0,
              (byte) 0);
          GameScreen.replaceSprite(e, t, true);
          GameScreen.registerSprite(t);
          e = getSecondaryObject(slot, 2);
          t = Sprite.createTextBoxSized(e.bounds.x, e.bounds.y,
              e.bounds.width, e.bounds.height, -1, (byte) 0,
              (byte) 0);
          GameScreen.replaceSprite(e, t, true);
          GameScreen.registerSprite(t);
          e = getSecondaryObject(slot, 3);
          t = Sprite.createTextBoxSized(e.bounds.x, e.bounds.y,
              e.bounds.width, e.bounds.height, -1, (byte) 0,
              (byte) 0);
          GameScreen.replaceSprite(e, t, true);
          GameScreen.registerSprite(t);
          childScene.handleKey((byte) 1);
          return;
        }
        break;
      }
      default:
        break;
    }
  }
}
