/*
 * Rebuilds the widgets of a numbered slot for one step of its sequence, and holds the shared
 * static state that later steps read back. buildSlot decodes each frame entry for the slot's type
 * and step. It reuses the actor already registered with AudioHelper at that position when its
 * style matches the entry's kind; otherwise it builds a new widget. While doing so it tallies the
 * image positions of style 3, 4 and 5 widgets. It then switches on slotTypes[slot] to add
 * type-specific content such as text fields, images, mini-game scenes and soft key labels. Some
 * values live across calls: currentBoard, cursorSprite, tempBuffer, codeDigits, currentMap and
 * bestScores. Earlier steps must therefore run before later ones, and self, slotTypes, limits and
 * the tally arrays must be set up before the first call.
 */
import java.io.InputStream;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends BaseScreen implements Runnable {
  public static long savedTime = -1L;
  /**
   * Sized for 20 slots, the same count as loadedFlags, so both are indexed by the same slot
   * number.
   */
  private static int[][] slots = new int[20][5];
  private static boolean[] loadedFlags = new boolean[20];
  public static int currentValue;
  private static long startTime;
  private static int slotCount;
  private static byte currentSet;
  /**
   * Resource file paths; resourceData and resourceStreams are sized from this array, so each holds
   * exactly one entry per path and stays in step if a path is added.
   */
  private static final String[] resourceFiles = { "/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res" };
  private static byte[][][] resourceData = new byte[resourceFiles.length][][];
  private static InputStream[] resourceStreams = new InputStream[resourceFiles.length];
  private static int[] defaultParams = { 32, 1, 101, 300, 1 };
  private static int[] counts2;
  private static short lastIndex;
  public static byte[][][] imageData;
  private static short[] slotValues;
  private static short cursor2;
  private static int[][] glyphMetrics;
  private static int[][] bestScores;
  /**
   * Built once by type 25 step 12 from two random text entries and kept until reset. Type 23
   * substitutes it for '$', and type 30 step 11 prefills a field with it.
   */
  private static byte[] tempBuffer;
  /**
   * Null until type 25 step 13 creates a random date, stored as {day, month, year}. Type 30 step
   * 12 then prefills its three fields from the positive entries.
   */
  private static int[] codeDigits;
  private static boolean dirtyFlag;
  private static int currentMenu;
  private static int difficulty;
  /**
   * Particle widget that type 8 creates and attaches over a frame tile.
   */
  private static Widget activeWidget;
  private static byte[] answer;
  /**
   * Mini-game scene that types 13 to 21 replace on each build; only the most recent scene is kept.
   */
  private static MiniGameScene currentMap;
  private static Widget leftButton;
  private static Widget mainTile;
  private static Widget leftSprite;
  public static Widget activeScreen;
  private static Widget cursorWidget;
  public static int amount;
  private static int frameCount;
  private static int[] codes2;
  private static byte currentSet2;
  private static byte currentItem;
  private static int[][] codes;
  private static int originX;
  public static byte menuMode;
  private static byte[][] customLabels;
  private static int[] delayValues;
  private static byte[][][] hints;
  private static int activeSlot;
  private static Widget currentBoard;
  /**
   * Second board widget used by types 3 and 29. It is dropped when the board is first created, and
   * it takes the place of currentBoard at the slot's last step.
   */
  private static Widget cursorSprite;
  private static short lastKey;
  private static int keyCode2;
  private static int infoType;
  private static Rect currentFrame;
  private static int counterK;
  /**
   * Instance that the static code uses for per-screen state, such as screenId, subScreenId and
   * setMenuAction. It must be non-null before buildSlot runs a type that touches it.
   */
  private static GameUtil self;
  private static short[] limits;
  private static short[] fallbackPositions;
  private static byte[] slotTypes;
  private static short bitmask;
  /**
   * Element 0 of each of these three tallies is a count, and entries from index 1 hold imageXY
   * values. blockCounts collects style 3 widgets, blockFlags style 4 and blockIndexes style 5.
   */
  private static byte[] blockIndexes;
  private static byte[] blockCounts;
  private static byte[] blockFlags;
  private static Widget highlightWidget;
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
    blockCounts[0] = blockFlags[0] = blockIndexes[0] = 0;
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
          if (rebuilt && rect.overlapsRect(0, 0, 128, 128) && (!clip || rect.intersects(clipRect))) {
            AudioHelper.playEffect(rect, (short) slot, (short) 75);
          }
          item = previous;
          // Applies the slot's per-step offsets from getDelay and getSpeed. The move is skipped
          // when both are zero; the same shift is repeated in the other two branches.
          if (getDelay(slot) != 0 || getSpeed(slot) != 0) {
            item.bounds.move(getDelay(slot), getSpeed(slot));
          }
          item.visible = true;
          if (rebuilt) {
            item.setCount((byte) count);
          }
        } else {
          // The style does not match, so a fresh widget is built and passed to AudioHelper.attach
          // together with the old actor instead of being appended.
          item = buildItem(null, arr);
          if (getDelay(slot) != 0 || getSpeed(slot) != 0) {
            item.bounds.move(getDelay(slot), getSpeed(slot));
          }
          AudioHelper.attach(previous, item, false);
        }
      } else {
        item = buildItem(null, arr);
        if (getDelay(slot) != 0 || getSpeed(slot) != 0) {
          item.bounds.move(getDelay(slot), getSpeed(slot));
        }
        AudioHelper.setActor(slot, item);
      }
      // Records the image position of each style 3, 4 or 5 widget in its tally. The pre-increment
      // leaves the count in element 0: two style 3 widgets give blockCounts[0] = 2, with their
      // imageXY at [1] and [2].
      switch (item.style) {
        case 3:
          blockCounts[++blockCounts[0]] = item.imageXY;
          break;
        case 4:
          blockFlags[++blockFlags[0]] = item.imageXY;
          break;
        case 5:
          blockIndexes[++blockIndexes[0]] = item.imageXY;
          break;
        default:
          break;
      }
    }
    // After the loop, order equals count, so the slot's actor count is set to the number of frame
    // entries just processed.
    AudioHelper.setCountFor(order, slot);
    AudioHelper.resetActors(slot);
    switch (slotTypes[slot]) {
      case 0: {
        // Type 0 adds a full-screen menu when loadSlots succeeds, or otherwise a menu list when
        // initOnce succeeds. If both return false, nothing is added.
        if (Widget.loadSlots()) {
          AudioHelper.setActor(slot, Widget.createMenu(new Rect(0, 0, 128, 128)));
          break;
        }
        if (Widget.initOnce()) {
          AudioHelper.setActor(slot, Widget.createMenuList(new Rect(0, 0, 128, 128)));
        }
        break;
      }
      case 2: {
        // Only the slot's last step (limits[slot] - 1) sets the result image and calls
        // setMenuAction.
        if (sub == limits[slot] - 1) {
          item = leftNeighbour(slot, 0);
          int value = glyphMetrics[currentMenu][difficulty];
          int textId;
          // The text id is the metric value plus a base for the difficulty, minus one. For
          // example, difficulty 1 with value 3 gives 3 + 95 - 1 = 97. At difficulty 2, values 11
          // and 22 are mapped to 114 and 115 instead of 115 and 126. Any other difficulty gives
          // -1.
          switch (difficulty) {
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
          setTileBounds(item, slot);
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
          setTileBounds(item, slot);
          AudioHelper.addActor(item);
          break;
        }
        if (sub > 47 && sub < 51) {
          leftNeighbour(slot, 0).setImageId(20);
          leftNeighbour(slot, 1).setHtmlText(buildTextBlock(answer));
          // Steps 48 to 50 rebuild the text block and scroll it to the saved counterK.
          leftNeighbour(slot, 1).scrollTo(counterK);
          break;
        }
        // Runs at step 51 and at the last step. Step 51 creates currentBoard if it is missing and
        // releases cursorSprite. The last step releases the board and puts cursorSprite in its
        // place, so both must be non-null by then. If the last step is 51, the step-51 path is
        // taken.
        if (sub == 51 || sub == limits[slot] - 1) {
          setSlotQueued(slot, true);
          item = rightNeighbour(slot, 0);
          if (sub == 51) {
            if (currentBoard == null) {
              currentBoard = createNode(activeSlot, item.bounds, slot);
            }
            if (cursorSprite != null) {
              cursorSprite.releaseNode();
              cursorSprite = null;
            }
          } else {
            currentBoard.releaseNode();
            currentBoard = null;
            currentBoard = cursorSprite;
            cursorSprite = null;
          }
          currentBoard.bounds.setPosition(item.bounds.x, item.bounds.y);
          AudioHelper.attach(item, currentBoard, true);
          // With no second hint entry, the board keeps its tile bounds and the left soft key label
          // is -1. Otherwise the board is reset and added as an actor, and the left label is 71.
          // On screen 45 the left label is 71 only when the selected line has a child option.
          if (hints[activeSlot][1] == null) {
            setTileBounds(currentBoard, slot);
            CMIDlet.softKeys.setLabels(-1, 68);
          } else {
            Widget board = currentBoard;
            resetTileBounds(board, slot);
            AudioHelper.addActor(currentBoard);
            if (self.screenId != 45 || hasChildOption(board.getSelectedLine())) {
              CMIDlet.softKeys.setLabels(71, 68);
            } else {
              CMIDlet.softKeys.setLabels(-1, 68);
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
          currentBoard.bounds.setPosition(item.bounds.x, item.bounds.y);
          AudioHelper.attach(item, currentBoard, true);
          Widget nt = rightNeighbour(slot, 1);
          cursorSprite.bounds.setPosition(nt.bounds.x, nt.bounds.y);
          AudioHelper.attach(nt, cursorSprite, true);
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
          leftButton = item;

          item = findTile(slot, 393253, 0);
          item.setClipRect(new Rect(item.bounds));
          item.bounds.x += item.bounds.width;
          mainTile = item;
          index = 1;
        } else if (sub == 1) {
          item = findTile(slot, 327717, 0);
          item.setClipRect(new Rect(item.bounds));
          item.bounds.x -= item.bounds.width;
          leftButton = item;
          leftSprite = leftNeighbour(slot, 0);
          leftSprite.setHtmlText(formatDecimal(0, 0));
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
        AudioHelper.sortActors(slot);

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
        originX = nt3.bounds.y - nt2.bounds.y;
        int length = codes[currentSet2].length;
        area.height -= area.height % originX;
        // When every code fits, the two scroll tiles are deactivated and the list is centred. For
        // example, 3 rows at pitch 24 in 96 pixels shift down by (96 - 72) / 2 = 12.
        if (length <= area.height / originX) {
          findTile(slot, 196708, 0).setActive(false);
          findTile(slot, 262244, 0).setActive(false);
          area.move(0, (area.height - length * originX) / 2);

          nt2.moveBy(0, (area.height - length * originX) / 2);
          nt3.moveBy(0, (area.height - length * originX) / 2);
          nt4.moveBy(0, (area.height - length * originX) / 2);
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
          byte[] slog = codes[currentSet2][order] < 0 ? customLabels[order]
              : getResourceEntry((byte) 3, codes[currentSet2][order]);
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
                nt4.bounds.y + order * originX, nt4.bounds.width,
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
                nt2.bounds.x, nt2.bounds.y + order * originX, 49);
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
        if (self.screenId == 14 && (menuMode == 2 || menuMode == 1) && highlightWidget != null) {
          AudioHelper.attach(leftNeighbour(slot, 0), highlightWidget, true);
        } else if (codes[currentSet2][currentItem] < 0) {
          item = leftNeighbour(slot, 0);
          item.setHtmlText(customLabels[currentItem]);
          if (self.screenId == 14 && (menuMode == 3 || menuMode == 4)) {
            item.setFontSize((byte) 7);
          }
        } else {
          item = leftNeighbour(slot, 0);
          item.setImageId(codes[currentSet2][currentItem]);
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
        currentMap = MiniGameScene.createBetween(item.bounds, rightNeighbour(slot, 2).bounds);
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
        currentMap = MiniGameScene.createFrom(
            new Rect(nt2.bounds.x, nt2.bounds.y,
                nt2.bounds.width,
                nt2.bounds.height + nt.bounds.height + nt3.bounds.height));
        nt2.setGradient(16773995, 16761918, (byte) 1);
        nt2.gradientStep = 1;

        nt3.setGradient(16761918, 16773995, (byte) 1);
        nt3.gradientStep = 1;
        nt.setSolidColor(16761918);

        AudioHelper.attachToSlot(slot, currentMap, true);
        break;
      }
      case 15: {
        rightNeighbour(slot, 0).color = 1203474;
        Widget nt2 = rightNeighbour(slot, 1);
        Widget nt3 = rightNeighbour(slot, 2);
        currentMap = MiniGameScene.createSpan(nt2.bounds, nt3.bounds);
        AudioHelper.attach(nt2, currentMap, true);
        AudioHelper.removeActor(nt3);
        break;
      }
      case 16: {
        activeScreen = leftNeighbour(slot, 0);
        activeScreen.setHtmlText(formatDecimal(0, 0));
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createPath(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 17: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createBox(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 18: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createCircle(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 19: {
        activeScreen = leftNeighbour(slot, 0);
        activeScreen.setFontSize((byte) 5);
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createRing(item.bounds);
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
        currentMap = MiniGameScene.createPolygon(item.bounds, nt4);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 21: {
        item = rightNeighbour(slot, 0);
        currentMap = MiniGameScene.createDot(item.bounds);
        AudioHelper.attach(item, currentMap, true);
        break;
      }
      case 22: {
        // At step 4, when the slot is paused and its bit is clear in bitmask, a value of 4 + level
        // is applied (only if level is not zero) and the slot is queued. For slot 3 the bit tested
        // is 8.
        if (sub == 4 && isSlotPaused(slot) && (bitmask & 1 << slot) == 0) {
          if (Config.level != 0) {
            applySlotValue(slot, 4 + Config.level);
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
        // At the last step, screen 7 always shows image 30. Other screens show image keyCode2.
        if (sub == limits[slot] - 1) {
          item = leftNeighbour(slot, 0);
          setTileBounds(item, slot);
          if (self.screenId == 7) {
            item.setImageId(30);
            break;
          }
          item.setImageId(keyCode2);
          // For ids 167 to 172, outside sub-screens 26 and 30, text entry 174 is appended after a
          // blank line, with '$' replaced by amount and '#' by the stored best. The best is
          // updated after it is shown: with amount 50 and best 40, the text shows 40 and then 50
          // is stored.
          if (keyCode2 >= 167 && keyCode2 < 173 && self.subScreenId != 30 && self.subScreenId != 26) {
            byte[] slog = concatBytes(item.htmlBytes, "\n\n".getBytes());
            byte[] sx2 = replaceBytes(getResourceEntry((byte) 3, 174), charToBytes('$'),
                formatDecimal(amount, 0));
            item.setHtmlText(concatBytes(slog, replaceBytes(sx2, charToBytes('#'),
                formatDecimal(bestScores[currentMenu][frameCount], 0))));
            if (amount > bestScores[currentMenu][frameCount]) {
              bestScores[currentMenu][frameCount] = amount;
            }
          }
          switch (keyCode2) {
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
        Widget nt4 = Widget.createTextListFromIds(nt.bounds, delayValues, nt.fontSize);
        resetTileBounds(nt4, slot);
        nt4.setSelectedLine(0);
        setTileBounds(nt2, slot);
        setTileBounds(nt3, slot);
        AudioHelper.attach(nt, nt4, true);
        AudioHelper.addActor(nt4);
        AudioHelper.addActor(nt2);
        AudioHelper.addActor(nt3);
        break;
      }
      case 25: {
        // At step 9, a paused slot passes 12 or 13 to applySlotValue, depending on whether the
        // difficulty is in seek mode.
        if (sub == 9 && isSlotPaused(slot)) {
          if (isSeekMode(difficulty)) {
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
              switch (difficulty) {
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
              setTileBounds(item, slot);
              break;
            }
            case 12: {
              item = leftNeighbour(slot, 0);
              setTileBounds(item, slot);
              item.setImageId(difficulty == 2 ? 61 : 62);
              item.scrollTo(0);

              if (tempBuffer == null) {
                // Picks a random entry from 196 to 205 and another from 206 to 215, and joins them
                // with a space. The result is cached in tempBuffer so later steps show the same
                // text.
                int i1 = 196 + nextRandomBelow(10);
                int i2 = 206 + nextRandomBelow(10);
                byte[] snd = concatBytes(getResourceEntry((byte) 3, i1), charToBytes(' '));
                tempBuffer = concatBytes(snd, getResourceEntry((byte) 3, i2));
              }
              leftNeighbour(slot, 1).setHtmlText(tempBuffer);
              break;
            }
            case 13: {
              item = leftNeighbour(slot, 0);
              item.setImageId(60);
              setTileBounds(item, slot);
              item.scrollTo(0);

              // Creates the date only once. The year falls between 1808 and 2007 and the day is
              // limited by the month's length. February has 29 days when the year is a multiple of
              // 4 (1812 gives 29, 1813 gives 28).
              if (codeDigits == null) {
                // day, month, year
                int[] date = new int[3];
                int month = nextRandomBelow(12) + 1;
                date[1] = month;
                date[2] = nextRandomBelow(200) + 1808;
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
                date[0] = nextRandomBelow(days) + 1;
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
        // From step 15 on, the first tile shows the metric value for the current menu and
        // difficulty.
        if (sub >= 15) {
          item = leftNeighbour(slot, 0);
          item.setHtmlText(formatDecimal(glyphMetrics[currentMenu][difficulty], 0));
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
            currentBoard.bounds.setPosition(item.bounds.x, item.bounds.y);
            AudioHelper.attach(item, currentBoard, true);
            Widget nt = rightNeighbour(slot, 1);
            cursorSprite.bounds.setPosition(nt.bounds.x, nt.bounds.y);
            AudioHelper.attach(nt, cursorSprite, true);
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
            if (cursorSprite != null) {
              cursorSprite.releaseNode();
              cursorSprite = null;
            }
          } else {
            currentBoard.releaseNode();
            currentBoard = null;
            currentBoard = cursorSprite;
            cursorSprite = null;
          }
          currentBoard.bounds.setPosition(item.bounds.x, item.bounds.y);
          if (hints[activeSlot][1] == null) {
            setTileBounds(currentBoard, slot);
            CMIDlet.softKeys.setLabels(-1, 68);
          } else {
            resetTileBounds(currentBoard, slot);
            // Unlike type 3, the left label here is 71 whenever a second hint entry exists,
            // whatever the screen.
            CMIDlet.softKeys.setLabels(71, 68);
          }
          currentBoard.setClipRect(new Rect(currentBoard.bounds));
          AudioHelper.attach(item, currentBoard, true);
          break;
        }
        setTileBounds(item, slot);
        byte[] sx = getResourceEntry((byte) 3, infoType);
        if (infoType == 1) {
          // getAppProperty returns null when the property is absent. In that case text entry 83 is
          // used instead of the version when replacing '$'.
          String versionStr = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version");
          sx = replaceBytes(sx, "$".getBytes(),
              versionStr != null ? versionStr.getBytes() : getResourceEntry((byte) 3, 83));
        }
        item.setHtmlText(sx);
        break;
      }
      case 30: {
        // At step 11, screen 15 shows a name field prefilled from tempBuffer and keeps it in
        // highlightWidget. Other screens jump to step 14 in seek mode, or to step 12 otherwise.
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
            highlightWidget = nt2;
            break;
          }
          if (isSeekMode(difficulty)) {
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
            highlightWidget = nt2;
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
          // dirtyFlag selects image 46 or 47 and chooses which of the two tiles is active; exactly
          // one of them is active.
          item = leftNeighbour(slot, 0);
          item.setImageId(dirtyFlag ? 46 : 47);
          AudioHelper.addActor(item);
          leftNeighbour(slot, 1).setImageId(41);
          item = findTile(slot, 65636, 0);
          item.setActive(!dirtyFlag);
          AudioHelper.addActor(item);
          item = findTile(slot, 131172, 0);
          item.setActive(dirtyFlag);
          AudioHelper.addActor(item);
        }
        break;
      }
      case 31: {
        // Step 11 jumps to step 14 in seek mode and to step 15 otherwise. On screen 19, step 15
        // adds three empty scroll text boxes. Step 14 clips and adds the first tile.
        if (sub == 11) {
          if (isSeekMode(difficulty)) {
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
            item = Widget.createScrollTextAt(
                field.bounds.x, field.bounds.y, field.bounds.width,
                field.bounds.height, -1, (byte) 0, (byte) 0);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
            field = rightNeighbour(slot, 1);
            item = Widget.createScrollTextAt(
                field.bounds.x, field.bounds.y, field.bounds.width,
                field.bounds.height, -1, (byte) 0, (byte) 0);
            AudioHelper.attach(field, item, true);
            AudioHelper.addActor(item);
            field = rightNeighbour(slot, 2);
            item = Widget.createScrollTextAt(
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
}
