/*
 * Implements several kinds of on-screen element in one class, chosen by the type field: text
 * lists, filled shapes, keypad text fields, wrapped scrolling text with inline images, a particle
 * effect, a bottom label bar, images, and two link menus built from application properties.
 * registerKey adds a widget to GameUtil.listeners for an event code, and handleKey reacts to those
 * codes. paint draws by type. repaint and repaintRect report the changed area to
 * AudioHelper.invalidate, cut to the 128x128 screen. Static setup in loadSlots and initOnce must
 * run before the menus are built, and release undoes the registrations, timer slots and images
 * each type took.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Widget {
   /**
    * Copied from the constructor argument, so moving the widget never changes the caller's Rect.
    * It stays null for a null argument, and repaint, paint and the layout code read it without a
    * check.
    */
   public Rect bounds;
   boolean visible;
   boolean dirty;
   /**
    * Passed as the last argument of AudioHelper.invalidate by repaint(paintMode) and repaintRect;
    * many calls pass the literal 50 instead. Factories and setBoundsAndColor reset it to 0.
    */
   byte paintMode = 0;
   byte actorIndex;
   /**
    * Second argument of every AudioHelper.invalidate call this widget makes; setActorPlace sets it
    * together with actorIndex.
    */
   byte actorSlot;
   byte style;
   /**
    * Kept equal to clipRect != null by setClipRect. When true, repaint, repaintRect and
    * paintClipped also cut to clipRect. setImageSource clears both whenever the image or position
    * changes.
    */
   boolean clipped;
   Rect clipRect;
   public boolean enabled;
   /**
    * Chooses the behaviour in every switch: 1 text list, 2 shape, 3 editable text field, 4 wrapped
    * scrolling text, 5 particles, 6 bottom bar, 7 image, 8 slot link menu, 9 multi-page link menu.
    * Only the factory methods set it.
    */
   private int type;
   private byte[][] lines;
   private int textX = 4;
   private int lineHeight = 6;
   private int firstLineY = 1;
   private int scrollY;
   private int visibleLines;
   /**
    * Type 1 scroll flags: updateArrows activates upButton from atTop and downButton from atBottom.
    * So atTop is true while lines are hidden above, and atBottom while lines are hidden below.
    */
   private boolean atTop;
   private boolean atBottom;
   private Widget upButton;
   private Widget downButton;
   /**
    * Index of the highlighted type 1 line; a negative value disables the frame in paint and the
    * scrolling in setSelectedLine.
    */
   private int selectedLine;
   public boolean focused = false;
   public byte font;
   int color;
   /**
    * -1 means a single colour drawn in fillStyle; any other value makes paint draw a vertical
    * gradient from color to color2 in bands gradientStep rows tall.
    */
   private int color2;
   private byte gradientDirection = 1;
   byte gradientStep = 3;
   private byte cornerRadius = 6;
   /**
    * Type 2 drawing form used when color2 is -1: 0 filled rectangle, 1 outline, 2 filled rounded,
    * 3 rounded outline, 4 diagonal hatching, 5 layered rounded frame, 6 two mirrored stepped
    * curves.
    */
   private byte fillStyle = 0;
   // characters cycled through by the keys 1..9, *, 0 and #
   private static final String[] KEYPAD_CHARS = {"1.,", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*",
         ".0", " #"};
   /**
    * Repeating slot allocated by setFocus(true) with allocSlot(512, 48, true); handleKey toggles
    * the cursor on each event 48. -1 means no slot, and stopTimers frees it.
    */
   private int timerId = -1;
   /**
    * One-shot slot allocated by updateCursorTimer with allocSlot(1000, 49, false); its event 49
    * ends multi-tap cycling through resetInput. Each keypress replaces it, so the pause restarts.
    */
   private int secondTimerId = -1;
   /**
    * Fixed-capacity buffer of the text field. Its length is the most bytes the field holds, and
    * only the first textLength bytes are meaningful.
    */
   private byte[] text;
   private byte textFont;
   private byte alignX;
   public boolean editing = false;
   private boolean cursorVisible = true;
   public int textLength;
   /**
    * Bit set read by handleKey: 0x1 allows lowercase letters, 0x2 digits, 0x4 space and 0x8 other
    * symbols. 0x10 capitalises the first letter of each word, and 0x20 refuses a '0' in the first
    * position.
    */
   private int inputMode = 1;
   /**
    * KEYPAD_CHARS index of the previous keypress, or -1 after resetInput; another press of the
    * same index cycles the last character instead of inserting one.
    */
   private int lastKey = -1;
   private int keyCode = -1;
   /**
    * Characters of the current key that inputMode allows, in KEYPAD_CHARS order; cycleIndex points
    * into it.
    */
   private String keyChars = "";
   private boolean showCursor = true;
   /**
    * Insertion point from 0 to textLength: new characters go before it, and event 19 deletes the
    * character before it.
    */
   int cursor = 0;
   private int cycleIndex = 0;
   /**
    * True once the pause event or a cursor move has closed cycling, so the next press of the same
    * key inserts a new character.
    */
   private boolean resetCycle = true;
   private boolean upperCase = false;
   public Widget nextField = null;
   public Widget prevField = null;
   /**
    * Start of the visible window [scrollStart, scrollEnd) of a text too wide for its box; paint
    * moves the window so the cursor stays within bounds.width.
    */
   private int scrollStart = 0;
   private int scrollEnd = 0;
   private int scrollPos = 0;
   private int scrollLimit = 0;
   /**
    * Type 4 text, a copy of the bytes given to setHtmlText; paint draws nothing while it is null.
    */
   byte[] htmlBytes;
   byte align;
   byte fontSize;
   private int lineHeightPx;
   private int scrollOffset;
   private int textId = -1;
   /**
    * Byte offsets from GameUtil.wrapLines: line i runs from lineStarts[i] to lineStarts[i + 1], so
    * the array holds one entry more than there are lines.
    */
   private int[] lineStarts;
   private boolean canScrollUp;
   private boolean canScrollDown;
   private Widget upArrow;
   private Widget downArrow;
   private int visibleCount;
   /**
    * Up to 10 inline images filled by wrapLines. As paint reads them, each entry holds an image
    * code, its line, the byte offset where it sits, its pixel advance and the number of text bytes
    * it replaces. Entries of one line are adjacent, and a null entry ends the list.
    */
   private int[][] lineSpans = null;
   /**
    * Type 4 focus state; setFocus returns early when asked for the value it already holds.
    */
   private boolean scrollEnabled = true;
   /**
    * False while the effect animates. handleKey sets it true when no particle spawned or stayed
    * alive, and paint draws nothing while it is true.
    */
   public boolean stopped;
   /**
    * Spawn countdown: startAnimation sets it to 1, and each tick lowers it. Spawning therefore
    * happens only on the first tick after that call; once the counter is below 0, particleLimit
    * becomes 0.
    */
   private int frameCounter;
   /**
    * Sum of gravity over all ticks; paint uses it as the phase of each particle's brightness
    * wobble.
    */
   private int frameStep;
   /**
    * Positions and velocities carry 10 fractional bits; paint shifts positions right by 10 and
    * adds the centre of bounds.
    */
   private int[] particleX;
   private int[] particleY;
   private int[] particleVx;
   private int[] particleVy;
   private int[] particleLife;
   private int[] particleColor;
   private boolean[] particleAlive;
   private int[] particleShape;
   private int paletteIndex;
   private int particleCount;
   /**
    * Most particles that may be spawned in one tick; setupParticles sets it to the slot count.
    */
   private int particleLimit;
   private int[] palette;
   private int paletteSize;
   /**
    * Scales motion and time: each tick adds gravity*v/1024 to a position and gravity to frameStep.
    * The default 184 moves a particle about 0.18 of its velocity per tick.
    */
   public int gravity;
   /**
    * Radius factor of the spawn position: a particle starts at spread*cos and spread*sin of its
    * angle, in 1/1024 pixels.
    */
   public int spread;
   /**
    * Spawn speed factor, multiplied by a random 0..1023; setupParticles sets it to half the width.
    */
   public int centerX;
   /**
    * Life multiplier per tick in 1/1024 units; 952 removes about 7 percent each tick.
    */
   private int decay;
   /**
    * Added to each live particle's vertical velocity every tick.
    */
   public int wind;
   /**
    * Initial life factor: life is speed*64 scaled by a random 256..1279 over 1024, so 18 gives 288
    * to 1438.
    */
   public int speed;
   // sine of 0..90 degrees, scaled by 1024
   private static final short[] SIN_TABLE = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282,
         299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616,
         630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868,
         878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
         1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
   /**
    * Text ids of the bar's left and right labels drawn by paint, with -1 hiding a side; the modes
    * are only stored and saved with them.
    */
   private int imageIdA;
   private int imageIdB;
   private int imageIdC;
   public byte imageModeA;
   public byte imageModeC;
   public byte imageModeB;
   private byte fontSelect;
   /**
    * Stack of up to 3 saved label states, six ints each, used by pushSoftKeys and popSoftKeys.
    */
   private int[][] savedStates;
   private int stateCount;
   private boolean overlay = true;
   /**
    * Bar background picture, fetched once from pictureId on the first paint that needs it and
    * reused after.
    */
   private Image pictureCache = null;
   private int pictureId = -1;
   /**
    * Image set index and frame drawn by type 7; frameIndex -1 draws the whole image.
    */
   public short imageIndex = -1;
   public short frameIndex;
   private Image image;
   /**
    * Passed to GameUtil.buildImage and releaseImage. 0 stops paint from drawing the image, and
    * releaseImage hands the image back only when the value is neither 0 nor -1.
    */
   private byte imageFlags = -1;
   private byte imageStyle = 0;
   /**
    * Indexes 0..2 of the slots whose application property is set, filled by loadSlots; selectedRow
    * of a type 8 widget indexes this array.
    */
   private static int[] slotIndexes;
   private static int slotCount;
   private int padding;
   private int gap;
   private int bigGap;
   private static String[] slotNames;
   /**
    * Link text chosen by event 65, or null after event 66 or a move; handleKey then queues event
    * 85 or 86.
    */
   public static String chosenLink;
   private int selectedColumn;
   private int selectedRow;
   private Widget view;
   private Rect contentRect;
   private Rect clipArea;
   private byte fontA = -1;
   private byte fontB = -1;
   private Widget[] arrows;
   private Widget title;
   private Widget header;
   /**
    * Type 8 timers: timerA is the one-shot pause posting 91, timerB the repeating step posting 90;
    * -1 means none.
    */
   private int timerA = -1;
   private int timerB = -1;
   /**
    * Direction of the type 8 text bounce: false moves the view up, true moves it back down.
    */
   private boolean scrolling;
   /**
    * Row 0 holds the text id and row 1 the image code of each of the three slots. Row 1 entries
    * from index 3 on are images that createSlotMenu decodes and release unloads.
    */
   private static int[][] linkResourceIds = {{250, 251, 252}, {10, 11, 12, 65536, 3, 33554435, 65541, 131077}};
   /**
    * String ids of the application property names read by loadSlots; only the first three are
    * used.
    */
   private static int[] slotKeys = {292, 293, 294, 295, 296, 297, 298, 299};
   private byte[] softKeyLeft;
   private byte[] softKeyRight;
   private int currentSlot;
   /**
    * True between a slot or page change request and the event 83 that carries it out. Meanwhile
    * type 8 ignores further 14 and 15 events, and both menu types paint a waiting text.
    */
   private boolean busy;
   /**
    * Set by event 66 on the type 8 first page; the next event 83 then queues event 86, and paint
    * shows only a plain fill.
    */
   private boolean done;
   private static String propertyPrefix;
   private static String keyPrefixA;
   private static String keyTypeA;
   private static String keyTypeB;
   private static String keyBase;
   private static String nameKey;
   private static String operatorKey;
   private static String replaceToken;
   private static String matchKey;
   private static String suffixCheck;
   private static String lineSeparator;
   private static String userName;
   private static String operatorValue;
   private static String suffix = "";
   private static boolean hasUser;
   /**
    * Link text per entry for the four page kinds (0 games, 1 and 2 lists, 3 operator page), filled
    * by initOnce and its loaders.
    */
   private static String[][] slotLabels = new String[4][];
   /**
    * Per group, row 0 holds text ids and row 1 image codes. Groups 0 to 2 describe list entries,
    * group 3 the logo of page kind 3, and group 4 the images loaded at startup.
    */
   private static int[][][] slotConstants = {{{250, 251, 252}, {10, 11, 12}}, {{270, 271, 272, 273}, {6, 7, 8, 9}},
         {{261, 262, 263, 264}, {13, 14, 15, 16}}, {{-1}, {16842756}},
         {{-1}, {65536, 65538, 131074, 65537, 131073, 16842753, 16908289}}};
   /**
    * For groups 0 to 2, the positions of entries that have a valid label, in their original order;
    * it stays null for a group whose gate property fails.
    */
   private static int[][] slotOrder;
   /**
    * Page kind for each page index in display order, holding only kinds that have content.
    */
   private static int[] screenKinds;
   private static String[] gameNames;
   private static String[] wnNames;
   private static String[] bsNames;
   /**
    * Entry counts: countA for group 0, countC for group 1 and countB for group 2.
    */
   private static int countA;
   private static int countB;
   private static int countC;
   /**
    * Stops reached with events 14 and 15: one per game entry plus one per other page. The side
    * arrows show only when it is above 1.
    */
   private static int slotTotal;
   /**
    * Pixels the side arrows move per event 87, and the x at which they turn back.
    */
   private static int stepX = 1;
   private static int limitX = 6;
   /**
    * Page index that setSlot switches to on the next event 83 while busy.
    */
   private int pendingColumn;
   private int rowB;
   private int rowA;
   /**
    * Type 9 timers: timerC repeats event 89 to blink the popup, and timerD repeats event 87 to
    * animate the side arrows.
    */
   private int timerC = -1;
   private int timerD = -1;
   private boolean showMenu;
   private Widget[][] buttonGrid;
   /**
    * Image codes of the side arrow widgets built at startup step 1, one row per side.
    */
   private int[][] sideArrowIds = {{16842753, 65537}, {16908289, 131073}};
   private Widget logo;
   private Widget footerLeft;
   private Widget footerRight;
   /**
    * True while the left arrows move right and the right arrows move left; it flips at 0 and at
    * limitX.
    */
   private boolean animDirection;
   private Widget popup;
   private Widget[] wnLabels;
   private Widget[] bsLabels;
   private Widget[] wnIcons;
   private Widget[] bsIcons;
   private int rowHeight;
   /**
    * True when the rows of the current list page are taller than listArea, so events 12 and 13
    * shift them and arrows are drawn.
    */
   private boolean scrollable;
   private Rect listArea;
   private Rect[] wnRows;
   private Rect[] bsRows;
   private byte titleFont = -1;
   private boolean loading;
   private static boolean initialized;
   /**
    * Next step run by advanceStartup; paint uses it, capped at 10, as progress.
    */
   private int startupStep;
   private int startupLimit = 10;
   private static boolean ready;
   /**
    * Area repainted on each event 89, the same box as the popup.
    */
   private Rect hitArea;
   private Widget tempPopup;

   /**
    * The widget owns its bounds and starts visible, enabled and dirty. type stays 0 until a
    * factory sets it, and type 0 has no behaviour in any switch.
    */
   public Widget(final Rect rect) {
      if (rect != null) {
         this.bounds = new Rect(rect);
      }
      else {
         this.bounds = null;
      }
      this.visible = true;
      this.dirty = true;
      this.enabled = true;
   }

   /**
    * Resolves each text id through GameUtil.getText into one line. setLines then lays them out and
    * takes focus, which registers events 12 and 13.
    */
   public static Widget createTextListFromIds(final Rect rect, final int[] array, final byte font) {
      final Widget widget = new Widget(rect);
      widget.type = 1;
      final int[] array2 = array;
      final Widget widget2 = widget;
      widget.font = font;
      widget2.style = 8;
      final byte[][] lines = new byte[array2.length][];
      for (int i = 0; i < array2.length; ++i) {
         lines[i] = GameUtil.getText(array2[i]);
      }
      widget2.setLines(lines);
      return widget;
   }

   /**
    * Like createTextListFromIds with the lines given directly. setLines keeps this array itself,
    * so later changes to it show on the next paint.
    */
   public static Widget createTextList(final Rect rect, final byte[][] array, final byte font) {
      final Widget widget = new Widget(rect);
      widget.type = 1;
      final byte[][] lines = array;
      final Widget widget2 = widget;
      widget.font = 0;
      widget2.style = 8;
      widget2.setLines(lines);
      return widget;
   }

   /**
    * setBoundsAndColor stores n5 as a solid colour with color2 -1, so paint uses fillStyle, which
    * starts at 0, a filled rectangle.
    */
   public static Widget createShape(final int n, final int n2, final int n3, final int n4, final int n5) {
      final Widget widget = new Widget(new Rect(n, n2, n3, n4));
      widget.type = 2;
      widget.style = 4;
      widget.setBoundsAndColor(n, n2, n3, n4, n5);
      return widget;
   }

   /**
    * The field starts empty and not editing. setFocus(true) must be called before it reacts to
    * keys, and capacity fixes how many bytes it can hold.
    */
   public static Widget createTextField(final Rect rect, final byte textFont, final int capacity, final int inputMode, final boolean b, final byte alignX) {
      final Widget widget = new Widget(rect);
      widget.type = 3;
      widget.inputMode = inputMode;
      widget.cursorVisible = true;
      widget.textLength = 0;
      widget.textFont = textFont;
      widget.text = new byte[capacity];
      widget.alignX = alignX;
      widget.style = 6;
      return widget;
   }

   public static Widget createTextFieldWithText(final Rect rect, final byte textFont, final int n, final byte[] array, final int inputMode, final boolean b, final byte alignX) {
      final Widget widget = new Widget(rect);
      widget.type = 3;
      final byte[] array2 = array;
      final Widget widget2 = widget;
      widget.inputMode = 1;
      widget2.cursorVisible = true;
      widget2.textLength = 0;
      widget2.alignX = 1;
      widget2.textFont = 1;
      widget2.text = new byte[10];
      widget2.style = 6;
      // The given text is copied only if it fits the 10-byte buffer; longer text leaves the field
      // empty. The cursor ends after the copied text.
      if (array2.length <= 10) {
         for (int i = 0; i < array2.length; ++i) {
            GameUtil.setChar(widget2.text, GameUtil.toUnsignedChar(array2[i]), i);
         }
         widget2.textLength = array2.length;
         widget2.cursor += widget2.textLength;
      }
      return widget;
   }

   public static Widget createScrollText(final int n, final int n2, final int n3, final int n4, final byte[] array, final byte fontSize, final byte align) {
      final Widget widget = new Widget(new Rect(n, n2, n3, n4));
      widget.type = 4;
      widget.style = 5;
      widget.fontSize = fontSize;
      // lineHeightPx must be set before setHtmlText, which divides bounds.height by it to count
      // visible lines.
      widget.lineHeightPx = GameUtil.fontHeight(widget.fontSize);
      widget.textId = -1;
      widget.align = align;
      widget.paintMode = 0;
      widget.setHtmlText(array);
      return widget;
   }

   public static Widget createScrollTextById(final int n, final int n2, final int n3, final int n4, final int textId, final byte fontSize, final byte align) {
      final Widget widget = new Widget(new Rect(n, n2, n3, n4));
      widget.type = 4;
      widget.style = 5;
      // A fresh widget has textId -1, so setRectAndStyle sees a change and loads the text whenever
      // the given id is not -1. With -1 no text is loaded, and paint draws nothing.
      widget.setRectAndStyle(n, n2, n3, n4, textId, fontSize, align);
      return widget;
   }

   public static Widget createParticles(final Rect rect) {
      final Widget widget = new Widget(rect);
      widget.type = 5;
      widget.initParticles(rect);
      return widget;
   }

   public void initParticles(final Rect rect) {
      // Always allocates 20 particle slots.
      this.setupParticles(20);
   }

   public static Widget createBar(final short n, final short n2, final short n3, final short n4) {
      // The bar occupies the strip at 0,118 of size 128x10, at the bottom of the 128x128 area that
      // repaint clips to.
      final Widget widget = new Widget(new Rect(0, 118, 128, 10));
      widget.type = 6;
      widget.fontSelect = 1;
      widget.style = 0;
      return widget;
   }

   public static Widget createImageButton(final int n, final int n2, final int n3) {
      final Widget widget = new Widget(new Rect(n, n2, 0, 0));
      widget.type = 7;
      widget.style = 3;
      widget.setImageSource(n, n2, 49, (byte)(-1));
      return widget;
   }

   public static Widget createImageButtonAt(final int n, final int n2, final int n3, final byte n4) {
      final Widget widget = new Widget(new Rect(n, n2, 0, 0));
      widget.type = 7;
      widget.style = 3;
      // n3 is a packed image code that setImageSource splits; it also replaces the zero size given
      // to the constructor with the image's size, and -1 gives a zero-size widget.
      widget.setImageSource(n, n2, n3, n4);
      return widget;
   }

   public static Widget createImageWidget(final int n, final int n2, final Image image, final byte flags) {
      // The widget takes the image's own size; callers such as setSlot move it into place with
      // bounds.setLocation afterwards.
      final Widget widget = new Widget(new Rect(0, n2, image.getWidth(), image.getHeight()));
      widget.type = 7;
      final Widget widget2 = widget;
      widget.imageIndex = -1;
      widget2.frameIndex = -1;
      widget2.imageStyle = 0;
      widget2.image = image;
      final Widget widget3 = widget2;
      if (widget2.imageFlags != -1) {
         if (widget3.imageFlags != 0 && widget3.image != null) {
            GameUtil.releaseImage(widget3.imageIndex, widget3.imageFlags);
         }
         widget3.imageFlags = -1;
         widget3.image = null;
         widget3.image = GameUtil.buildImage(widget3.imageIndex, (byte)(-1));
         widget3.dirty = true;
         widget3.repaint((byte)50);
      }
      widget2.paintMode = 0;
      widget2.style = 3;
      return widget;
   }

   static Widget createSlotMenu(final Rect rect) {
      final Widget widget = new Widget(rect);
      widget.type = 8;
      // Precondition: loadSlots has returned true, since selectedRow 0 indexes slotIndexes.
      // padding, gap and bigGap scale with height; for height 128 they are 1, 2 and 6.
      widget.padding = rect.height / 100;
      widget.gap = rect.height / 60;
      widget.bigGap = rect.height / 20;
      widget.fontA = 17;
      widget.fontB = 19;
      // Decodes the first slot's image and every decoration image; release unloads the same set.
      GameUtil.decodeFrame(Widget.linkResourceIds[1][Widget.slotIndexes[widget.selectedRow]]);
      for (int i = 3; i < Widget.linkResourceIds[1].length; ++i) {
         GameUtil.decodeFrame(Widget.linkResourceIds[1][i]);
      }
      widget.arrows = new Widget[2];
      widget.arrows[0] = createImageButtonAt(0, 0, 65541, (byte)(-1));
      widget.arrows[1] = createImageButtonAt(0, 0, 131077, (byte)(-1));
      widget.title = createImageButtonAt(0, 0, 65536, (byte)(-1));
      widget.selectedRow = 0;
      // setSlot(0) needs arrows already built, because it places them beside the header.
      widget.setSlot(0);
      widget.registerKeys();
      return widget;
   }

   static Widget createMoreGames(final Rect rect) {
      final Widget widget = new Widget(rect);
      widget.type = 9;
      widget.initMoreGames(rect);
      return widget;
   }

   void initMoreGames(final Rect rect) {
      // Precondition: initOnce has run. Only event 83 is registered here, and step 0 of
      // advanceStartup sets loading. Each later event 83 runs one more step, until step 10
      // switches to the normal events.
      this.padding = rect.height / 100;
      this.gap = rect.height / 60;
      this.registerKey((byte)83);
      this.advanceStartup();
   }

   public void handleKey(final byte b) {
      switch (this.type) {
         case 1: {
            // Event 12 moves the selection up and wraps: with 5 lines, 0 goes to 4.
            if (b == 12) {
               if (this.selectedLine == 0) {
                  this.setSelectedLine(this.lines.length - 1);
               }
               else {
                  this.setSelectedLine(this.selectedLine - 1);
               }
               this.repaint(this.paintMode);
               return;
            }
            // Event 13 moves the selection down and wraps from the last line back to 0.
            if (b == 13) {
               if (this.selectedLine == this.lines.length - 1) {
                  this.setSelectedLine(0);
               }
               else {
                  this.setSelectedLine(this.selectedLine + 1);
               }
               this.repaint(this.paintMode);
               return;
            }
            break;
         }
         case 2: {
            return;
         }
         case 3: {
            // While not editing, every event only hides the cursor and clears dirty.
            if (!this.editing) {
               this.showCursor = false;
               this.dirty = false;
               return;
            }
            // Event 70 toggles upper case unless words capitalise by themselves (0x10). It does
            // not return, but 70 then maps to keyCode -1 below, so nothing else happens.
            if (b == 70 && (this.inputMode & 0x10) == 0x0) {
               this.upperCase = !this.upperCase;
            }
            // Event 48 comes from the repeating timerId slot and blinks the cursor.
            if (b == 48) {
               this.showCursor = !this.showCursor;
               this.repaint((byte)50);
               return;
            }
            // Event 49 comes from the one-shot pause and closes the current multi-tap cycle.
            if (b == 49) {
               this.resetInput();
               return;
            }
            // Event 19 deletes the character before the cursor.
            if (b == 19) {
               this.dirty = true;
               if (this.cursor > 0) {
                  // Fields that accept neither letters nor digits ignore deletion.
                  if ((this.inputMode & 0x1) == 0x0 && (this.inputMode & 0x2) == 0x0) {
                     break;
                  }
                  // With 0x20 set, deleting the first character is refused when the second is '0',
                  // so a number never gains a leading zero.
                  if ((this.inputMode & 0x20) != 0x0 && this.cursor == 1 && this.textLength > 1 && this.text[1] == 48) {
                     return;
                  }
                  // Under 0x10, a character that follows a space was capitalised. If the space is
                  // about to be deleted, that character is lowered first.
                  if ((this.inputMode & 0x10) != 0x0 && GameUtil.charAt(this.text, this.cursor - 1) == ' ' && this.cursor < this.textLength) {
                     final char char1 = GameUtil.charAt(this.text, this.cursor);
                     GameUtil.setChar(this.text, Character.toLowerCase(char1), this.cursor);
                  }
                  // Shifts the tail left by one over the deleted byte: 'abc' with cursor 2 becomes
                  // 'ac' with cursor 1.
                  int n = this.cursor;
                  while (n != this.textLength) {
                     this.text[n - 1] = this.text[n++];
                  }
                  --this.cursor;
                  --this.textLength;
                  // After the shift, the character now at the cursor is capitalised again if it
                  // starts a word.
                  if ((this.inputMode & 0x10) != 0x0 && (this.cursor == 0 || GameUtil.charAt(this.text, this.cursor - 1) == ' ')) {
                     final char char2 = GameUtil.charAt(this.text, this.cursor);
                     GameUtil.setChar(this.text, Character.toUpperCase(char2), this.cursor);
                  }
                  this.resetInput();
                  return;
               }
               // At position 0, focus moves to prevField with its cursor at its end. The same
               // event is resent there, so it deletes that field's last character.
               this.resetInput();
               this.moveToPrevField();
               if (this.prevField != null) {
                  this.prevField.handleKey(b);
               }
               return;
            }
            // Event 14 moves the cursor left, or from position 0 to the end of prevField.
            if (b == 14) {
               if (this.cursor == 0) {
                  this.moveToPrevField();
                  return;
               }
               --this.cursor;
               this.resetInput();
               return;
            }
            // Event 15 moves right, or from the end to the start of nextField.
            if (b == 15) {
               if (this.cursor == this.textLength) {
                  this.moveToNextField();
                  return;
               }
               ++this.cursor;
               this.resetInput();
               return;
            }
            // map the key event to an index into KEYPAD_CHARS
            this.keyCode = -1;
            // Events 1 to 9 give indexes 0 to 8, event 0 gives 10 and event 11 gives 11; index 9
            // is never chosen here.
            switch (b) {
               case 0: {
                  this.keyCode = 10;
                  break;
               }
               case 1: {
                  this.keyCode = 0;
                  break;
               }
               case 2: {
                  this.keyCode = 1;
                  break;
               }
               case 3: {
                  this.keyCode = 2;
                  break;
               }
               case 4: {
                  this.keyCode = 3;
                  break;
               }
               case 5: {
                  this.keyCode = 4;
                  break;
               }
               case 6: {
                  this.keyCode = 5;
                  break;
               }
               case 7: {
                  this.keyCode = 6;
                  break;
               }
               case 8: {
                  this.keyCode = 7;
                  break;
               }
               case 9: {
                  this.keyCode = 8;
                  break;
               }
               case 11: {
                  this.keyCode = 11;
                  break;
               }
               default: {
                  this.keyCode = -1;
                  break;
               }
            }
            if (this.keyCode != -1) {
               // Same key again while cycling is open and the key offers several characters: the
               // last inserted character is replaced by the next one.
               if (this.keyCode == this.lastKey) {
                  if (this.keyChars.length() > 1) {
                     if (!this.resetCycle) {
                        // Wraps around the allowed characters: with 'abc', the presses give a, b,
                        // c, a.
                        this.cycleIndex = (this.cycleIndex + 1) % this.keyChars.length();
                        char charAt = this.keyChars.charAt(this.cycleIndex);
                        // Capitalises letters when upper case is on, or under 0x10 when the
                        // replaced character starts a word (cursor 1, or a space two back).
                        if ((this.upperCase || ((this.inputMode & 0x10) != 0x0 && (this.cursor == 1 || GameUtil.charAt(this.text, this.cursor - 2) == ' '))) && charAt >= 'a' && charAt <= 'z') {
                           charAt += (char)(65 - 97);
                        }
                        GameUtil.setChar(this.text, charAt, this.cursor - 1);
                        // Cycling to a space under 0x10 makes the following character start a
                        // word, so it is capitalised.
                        if (charAt == ' ' && (this.inputMode & 0x10) != 0x0 && this.cursor < this.textLength) {
                           final char char3 = GameUtil.charAt(this.text, this.cursor);
                           GameUtil.setChar(this.text, Character.toUpperCase(char3), this.cursor);
                        }
                        this.showCursor = false;
                        // Restarting the one-shot pause keeps the cycle open for another press.
                        this.updateCursorTimer();
                        this.repaint((byte)50);
                        return;
                     }
                     // The cycle was already closed, so it restarts at the first character and
                     // falls through to insert a new one. Keys with a single allowed character
                     // also fall through and insert a copy on each press.
                     this.cycleIndex = 0;
                  }
               }
               else {
                  // keep only the characters allowed by the input mode
                  final String keys = Widget.KEYPAD_CHARS[this.keyCode];
                  final int length = keys.length();
                  String string = "";
                  // With only 0x2 set, key index 1 ('abc2') yields '2'; with only 0x1 set it
                  // yields 'abc'.
                  for (int i = 0; i < length; ++i) {
                     final char char4 = keys.charAt(i);
                     if ((this.inputMode & 0x1) != 0x0 && GameUtil.isLowerAscii(char4)) {
                        string = new StringBuffer().append(string).append(char4).toString();
                     }
                     if (char4 == ' ' && (this.inputMode & 0x4) != 0x0) {
                        string = new StringBuffer().append(string).append(char4).toString();
                     }
                     if ((this.inputMode & 0x2) != 0x0 && char4 >= '0' && char4 <= '9') {
                        string = new StringBuffer().append(string).append(char4).toString();
                     }
                     if ((this.inputMode & 0x8) != 0x0 && !GameUtil.isAsciiLetter((byte)char4) && (char4 < '0' || char4 > '9')) {
                        string = new StringBuffer().append(string).append(char4).toString();
                     }
                  }
                  this.keyChars = string;
                  this.lastKey = this.keyCode;
                  this.cycleIndex = 0;
                  // The buffer is already full when a new key is pressed.
                  if (this.textLength == this.text.length) {
                     // Unless this is a one-byte field with usable characters, the key goes to
                     // nextField when the cursor is at the end; otherwise it is dropped.
                     if (this.text.length != 1 || this.keyChars.length() <= 0) {
                        if (this.cursor == this.textLength) {
                           this.moveToNextField();
                           if (this.nextField != null) {
                              this.nextField.handleKey(b);
                           }
                        }
                        return;
                     }
                     if ((this.inputMode & 0x20) != 0x0 && this.keyChars.charAt(0) == '0') {
                        return;
                     }
                     this.repaint(this.paintMode);
                     // A one-byte field overwrites: emptying it lets the insertion below replace
                     // its only character, so '5' followed by key 7 gives '7'.
                     this.cursor = 0;
                     --this.textLength;
                  }
               }
               // Inserts the first allowed character of the key at the cursor.
               if (this.textLength < this.text.length && this.keyChars.length() > 0) {
                  // 0x20 refuses '0' as the first character.
                  if ((this.inputMode & 0x20) != 0x0 && this.cursor == 0 && this.keyChars.charAt(0) == '0') {
                     return;
                  }
                  // Builds a new buffer: the bytes before the cursor, the new character, then the
                  // rest shifted right. The last byte of capacity is dropped, and it lies past
                  // textLength because the buffer was not full.
                  final byte[] array = new byte[this.text.length];
                  System.arraycopy(this.text, 0, array, 0, this.cursor);
                  char char6 = this.keyChars.charAt(0);
                  if (this.upperCase || ((this.inputMode & 0x10) != 0x0 && (this.cursor == 0 || GameUtil.charAt(this.text, this.cursor - 1) == ' '))) {
                     if (char6 >= 'a' && char6 <= 'z') {
                        char6 += (char)(65 - 97);
                     }
                     // Under 0x10, the character pushed after a new capital is lowered. This edits
                     // the old buffer before its tail is copied by the next arraycopy.
                     if ((this.inputMode & 0x10) != 0x0 && this.textLength > this.cursor) {
                        final char char7 = GameUtil.charAt(this.text, this.cursor);
                        GameUtil.setChar(this.text, Character.toLowerCase(char7), this.cursor);
                     }
                  }
                  GameUtil.setChar(array, char6, this.cursor);
                  System.arraycopy(this.text, this.cursor, array, this.cursor + 1, this.text.length - (this.cursor + 1));
                  ++this.textLength;
                  this.text = array;
                  // A new space makes the next character start a word, so it is capitalised.
                  if (char6 == ' ' && (this.inputMode & 0x10) != 0x0 && this.cursor + 1 < this.textLength) {
                     final char char8 = GameUtil.charAt(this.text, this.cursor + 1);
                     GameUtil.setChar(this.text, Character.toUpperCase(char8), this.cursor + 1);
                  }
                  this.updateCursorTimer();
                  // resetCycle false lets the next press of the same key cycle this character
                  // until the pause ends.
                  this.resetCycle = false;
                  GameUtil.resetSlot(this.timerId, true);
                  this.showCursor = false;
                  ++this.cursor;
                  // Filling the buffer hands focus to nextField at once.
                  if (this.textLength == this.text.length) {
                     this.moveToNextField();
                  }
                  this.repaint((byte)50);
                  return;
               }
               // Nothing could be inserted and the buffer is full, so the event goes to nextField.
               if (this.textLength == this.text.length) {
                  this.moveToNextField();
                  if (this.nextField != null) {
                     this.nextField.handleKey(b);
                     return;
                  }
               }
            }
            break;
         }
         case 4: {
            // Event 12 scrolls up one line, clamped at offset 0, where the first line sits at the
            // top.
            if (b == 12) {
               this.canScrollUp = true;
               this.canScrollDown = true;
               this.scrollOffset += 1 * this.lineHeightPx;
               if (this.scrollOffset >= 0) {
                  this.scrollOffset = 0;
                  this.canScrollUp = false;
               }
               this.updateArrows();
               this.repaint((byte)50);
               return;
            }
            // Event 13 scrolls down one line, clamped so the last line ends at the bottom: 10
            // lines of 10 pixels in a 50-pixel box stop at -50.
            if (b == 13) {
               this.canScrollUp = true;
               this.canScrollDown = true;
               this.scrollOffset -= 1 * this.lineHeightPx;
               if ((this.lineStarts.length - 1) * this.lineHeightPx + this.scrollOffset <= this.bounds.height) {
                  this.scrollOffset = this.bounds.height - (this.lineStarts.length - 1) * this.lineHeightPx;
                  this.canScrollDown = false;
               }
               this.updateArrows();
               this.repaint((byte)50);
               return;
            }
            break;
         }
         case 5: {
            // Each event 83 is one animation tick, registered by startAnimation.
            this.frameStep += this.gravity;
            int n2 = 0;
            if (this.frameCounter >= 0) {
               --this.frameCounter;
            }
            if (this.frameCounter < 0 && this.particleLimit > 0) {
               this.particleLimit = 0;
            }
            // stopped == false means the effect is animating. It is set to true here and cleared
            // again whenever any particle is spawned or still alive. If it stays true, every
            // particle has died, and the widget stops listening for event 83.
            if (!this.stopped) {
               this.stopped = true;
               for (int i = 0; i < this.particleCount; ++i) {
                  if (n2 < this.particleLimit && !this.particleAlive[i]) {
                     // Spawn: a random angle 0..359 and a random speed centerX*0..1023, split into
                     // x and y through the sine table; all values carry 10 fractional bits.
                     final int n4 = (GameUtil.random() & 0xFFFFFF) % 360;
                     final int n5 = this.centerX * (GameUtil.random() & 0xFFFFFF & 0x3FF);
                     this.particleX[i] = this.spread * sin(90 - n4);
                     this.particleY[i] = this.spread * sin(n4);
                     this.particleVx[i] = n5 * sin(90 - n4) >> 10;
                     this.particleVy[i] = n5 * sin(n4) >> 10;
                     this.particleLife[i] = (this.speed << 6) * (256 + (GameUtil.random() & 0xFFFFFF & 0x3FF)) >> 10;
                     // This value 0..15 is used by paint as the frequency of the particle's
                     // brightness wobble.
                     this.particleColor[i] = GameUtil.random() & 0xFFFFFF & 0xF;
                     // random%1536 >> 10 gives 0 for 0..1023 and 1 for 1024..1535, so shape 0 (a
                     // plus) is twice as likely as shape 1 (a cross).
                     this.particleShape[i] = (GameUtil.random() & 0xFFFFFF) % 1536 >> 10;
                     this.particleAlive[i] = true;
                     ++n2;
                     this.stopped = false;
                  }
                  else if (this.particleAlive[i]) {
                     this.stopped = false;
                     this.particleVy[i] += this.wind;
                     // Each tick damps velocity by 992/1024, about 3 percent.
                     this.particleVx[i] = this.particleVx[i] * 992 >> 10;
                     this.particleVy[i] = this.particleVy[i] * 992 >> 10;
                     this.particleX[i] += this.gravity * this.particleVx[i] >> 10;
                     this.particleY[i] += this.gravity * this.particleVy[i] >> 10;
                     // Life shrinks by decay/1024, and a particle dies once life drops below 512:
                     // at 952, a life of 1000 lasts 10 ticks.
                     this.particleLife[i] = this.particleLife[i] * this.decay >> 10;
                     if ((this.particleLife[i] & 0xFFFFFE00) == 0x0) {
                        this.particleAlive[i] = false;
                     }
                  }
               }
               if (!this.stopped) {
                  this.repaint(this.paintMode);
                  return;
               }
               // No particle is alive, so ticks stop; startAnimation registers for them again.
               this.unregisterKey((byte)83);
            }
            return;
         }
         case 6: {
            // Any event repaints the bar.
            this.repaint((byte)50);
            return;
         }
         case 7: {
            this.dirty = true;
            return;
         }
         case 8: {
            // Event 14 on the first page selects the previous slot, wrapping to the last; the
            // change completes on the next event 83.
            if (b == 14) {
               if (this.busy) {
                  return;
               }
               if (Widget.slotCount > 1 && this.selectedColumn == 0) {
                  --this.selectedRow;
                  if (this.selectedRow < 0) {
                     this.selectedRow = Widget.slotCount - 1;
                  }
                  this.registerKey((byte)83);
                  this.busy = true;
                  // Stops the text bounce and drops queued 90 and 91 events, so they cannot move
                  // the view that setSlot is about to replace.
                  this.stopTimers();
                  GameUtil.removeFromQueue(91);
                  GameUtil.removeFromQueue(90);
                  this.repaint(this.paintMode);
                  return;
               }
               break;
            }
            if (b == 15) {
               if (this.busy) {
                  return;
               }
               if (Widget.slotCount > 1 && this.selectedColumn == 0) {
                  ++this.selectedRow;
                  if (this.selectedRow >= Widget.slotCount) {
                     this.selectedRow = 0;
                  }
                  this.registerKey((byte)83);
                  this.busy = true;
                  this.stopTimers();
                  GameUtil.removeFromQueue(91);
                  GameUtil.removeFromQueue(90);
                  this.repaint(this.paintMode);
                  return;
               }
               break;
            }
            // Event 65 on the first page chooses the current slot's property value and queues
            // event 85.
            if (b == 65) {
               switch (this.selectedColumn) {
                  case 0: {
                     Widget.chosenLink = this.currentString();
                     GameUtil.addToQueue(85);
                     break;
                  }
                  default: {
                     break;
                  }
               }
               this.repaint(this.paintMode);
               return;
            }
            // Event 66 on the first page marks the menu done, and the next event 83 queues 86; on
            // the second page it returns to the first.
            if (b == 66) {
               Widget.chosenLink = null;
               switch (this.selectedColumn) {
                  case 0: {
                     this.done = true;
                     this.registerKey((byte)83);
                     break;
                  }
                  case 1: {
                     this.setSlot(0);
                     break;
                  }
                  default: {
                     break;
                  }
               }
               this.repaint(this.paintMode);
               return;
            }
            // Event 91 ends a pause: the one-shot slot is freed, the repeating slot posting 90
            // starts, and the bounce direction flips.
            if (b == 91) {
               GameUtil.freeSlot(this.timerA);
               this.timerA = -1;
               if (this.timerB < 0) {
                  this.timerB = GameUtil.allocSlot(128, 90, true);
                  GameUtil.startTimer(this.timerB);
               }
               this.scrolling = !this.scrolling;
               this.repaint(this.paintMode);
               return;
            }
            if (b == 90) {
               // Ends of travel: moving up stops once the view is fontHeight(fontB) above
               // clipArea, and moving down once it is back at clipArea.y. There a new one-shot
               // pause replaces the stepping slot.
               if ((!this.scrolling && this.clipArea.y - this.view.bounds.y >= GameUtil.fontHeight(this.fontB)) || (this.scrolling && this.clipArea.y - this.view.bounds.y <= 0)) {
                  if (this.timerA < 0) {
                     this.timerA = GameUtil.allocSlot(1024, 91, false);
                     GameUtil.startTimer(this.timerA);
                     GameUtil.freeSlot(this.timerB);
                     this.timerB = -1;
                  }
                  return;
               }
               // Otherwise each event 90 moves the text one pixel.
               if (this.scrolling) {
                  this.view.bounds.translate(0, 1);
               }
               else if (!this.scrolling) {
                  this.view.bounds.translate(0, -1);
               }
               this.repaint(this.paintMode);
               return;
            }
            // Completes a pending change. After done it queues 86; after a slot change it unloads
            // the old slot image and rebuilds the first page for the new selectedRow.
            if (b == 83) {
               this.unregisterKey((byte)83);
               if (this.done) {
                  GameUtil.addToQueue(86);
               }
               else if (this.busy) {
                  GameUtil.unloadGraphic(this.currentSlot);
                  this.setSlot(0);
                  this.busy = false;
               }
               this.repaint(this.paintMode);
               return;
            }
            break;
         }
         case 9: {
            // Event 65 chooses the link of the current page and row and queues 85; event 66 clears
            // it and queues 86.
            if (b == 65) {
               Widget.chosenLink = this.currentString();
               GameUtil.addToQueue(85);
               return;
            }
            if (b == 66) {
               Widget.chosenLink = null;
               GameUtil.addToQueue(86);
               return;
            }
            // Event 12 on a list page moves the highlight up. If the new row lies above listArea
            // and the list is taller than the area, every row shifts down by rowHeight; all rows
            // are repainted.
            if (b == 12) {
               Widget.chosenLink = null;
               switch (Widget.screenKinds[this.selectedColumn]) {
                  case 1: {
                     if (this.rowA > 0) {
                        --this.rowA;
                        final boolean shift = this.listArea.height < this.rowHeight * Widget.countC && this.bsRows[this.rowA].y < this.listArea.y;
                        for (int i = 0; i < Widget.countC; ++i) {
                           if (shift) {
                              this.bsRows[i].translate(0, this.rowHeight);
                           }
                           this.repaintRect(this.bsRows[i]);
                        }
                        return;
                     }
                     break;
                  }
                  case 2: {
                     if (this.rowB > 0) {
                        --this.rowB;
                        final boolean shift = this.listArea.height < this.rowHeight * Widget.countB && this.wnRows[this.rowB].y < this.listArea.y;
                        for (int j = 0; j < Widget.countB; ++j) {
                           if (shift) {
                              this.wnRows[j].translate(0, this.rowHeight);
                           }
                           this.repaintRect(this.wnRows[j]);
                        }
                     }
                     break;
                  }
                  default: {
                     break;
                  }
               }
               return;
            }
            // Event 13 mirrors this downward, shifting rows up when the new row starts at or below
            // the bottom of listArea.
            if (b == 13) {
               Widget.chosenLink = null;
               switch (Widget.screenKinds[this.selectedColumn]) {
                  case 1: {
                     if (this.rowA < Widget.countC - 1) {
                        ++this.rowA;
                        final boolean shift = this.listArea.height < this.rowHeight * Widget.countC && this.bsRows[this.rowA].y >= this.listArea.y + this.listArea.height;
                        for (int k = 0; k < Widget.countC; ++k) {
                           if (shift) {
                              this.bsRows[k].translate(0, -this.rowHeight);
                           }
                           this.repaintRect(this.bsRows[k]);
                        }
                        return;
                     }
                     break;
                  }
                  case 2: {
                     if (this.rowB < Widget.countB - 1) {
                        ++this.rowB;
                        final boolean shift = this.listArea.height < this.rowHeight * Widget.countB && this.wnRows[this.rowB].y >= this.listArea.y + this.listArea.height;
                        for (int l = 0; l < Widget.countB; ++l) {
                           if (shift) {
                              this.wnRows[l].translate(0, -this.rowHeight);
                           }
                           this.repaintRect(this.wnRows[l]);
                        }
                     }
                     break;
                  }
                  default: {
                     break;
                  }
               }
               return;
            }
            // Event 14 steps back through the game entries of page kind 0. Elsewhere it goes to
            // the previous page with selectedRow at the last game entry, and setSlot wraps page -1
            // to the last page. The switch happens on the next event 83.
            if (b == 14) {
               Widget.chosenLink = null;
               if (Widget.slotTotal > 1) {
                  if (Widget.screenKinds[this.selectedColumn] == 0 && this.selectedRow > 0) {
                     --this.selectedRow;
                     this.pendingColumn = this.selectedColumn;
                  }
                  else {
                     this.selectedRow = Widget.countA - 1;
                     this.pendingColumn = this.selectedColumn - 1;
                  }
                  this.registerKey((byte)83);
                  this.busy = true;
                  this.repaint(this.paintMode);
                  return;
               }
               break;
            }
            // Event 15 steps forward the same way, restarting at game entry 0 whenever it leaves a
            // page.
            if (b == 15) {
               Widget.chosenLink = null;
               if (Widget.slotTotal > 1) {
                  if (Widget.screenKinds[this.selectedColumn] == 0 && this.selectedRow < Widget.countA - 1) {
                     ++this.selectedRow;
                     this.pendingColumn = this.selectedColumn;
                  }
                  else {
                     this.selectedRow = 0;
                     this.pendingColumn = this.selectedColumn + 1;
                  }
                  this.registerKey((byte)83);
                  this.busy = true;
                  this.repaint(this.paintMode);
                  return;
               }
               break;
            }
            // Event 87, repeated by timerD, slides the side arrows between x 0 and limitX; the
            // direction flips at either end before the move.
            if (b == 87) {
               if ((this.animDirection && this.arrows[0].bounds.x >= Widget.limitX) || (!this.animDirection && this.arrows[0].bounds.x <= 0)) {
                  this.animDirection = !this.animDirection;
               }
               if (this.animDirection) {
                  for (int l = 0; l < 2; ++l) {
                     this.buttonGrid[0][l].bounds.translate(Widget.stepX, 0);
                     this.buttonGrid[1][l].bounds.translate(-Widget.stepX, 0);
                  }
               }
               else {
                  for (int n9 = 0; n9 < 2; ++n9) {
                     this.buttonGrid[0][n9].bounds.translate(-Widget.stepX, 0);
                     this.buttonGrid[1][n9].bounds.translate(Widget.stepX, 0);
                  }
               }
               // union of both animated arrows, widened by the step
               final Rect rect = new Rect(this.buttonGrid[0][0].bounds);
               // Grows the copy of the left arrow's bounds to also cover the right arrow. It then
               // widens the copy by stepX on both sides, so the pixels the arrows just left are
               // repainted too.
               final Rect other = this.buttonGrid[1][0].bounds;
               if (rect.y > other.y) {
                  rect.y = other.y;
               }
               if (rect.x > other.x) {
                  rect.x = other.x;
               }
               if (rect.bottom() < other.bottom()) {
                  final int bottom = other.bottom();
                  if (bottom >= rect.y) {
                     rect.height = bottom - rect.y;
                  }
               }
               if (rect.right() < other.right()) {
                  final int right = other.right();
                  if (right >= rect.x) {
                     rect.width = right - rect.x;
                  }
               }
               rect.grow(2 * Widget.stepX, 0);
               rect.translate(-Widget.stepX, 0);
               this.repaintRect(rect);
               return;
            }
            // Event 89, repeated by timerC, blinks the popup over hitArea.
            if (b == 89) {
               this.showMenu = !this.showMenu;
               this.repaintRect(this.hitArea);
               return;
            }
            if (b == 83) {
               // While loading, each event 83 runs the next startup step.
               if (this.loading && this.startupStep <= this.startupLimit) {
                  this.advanceStartup();
                  return;
               }
               // Pending page change: unloads the old page's images (the single slot image for
               // kind 0, the whole group otherwise), then builds the new page.
               if (this.busy) {
                  if (Widget.screenKinds[this.selectedColumn] == 0) {
                     GameUtil.unloadGraphic(this.currentSlot);
                  }
                  else {
                     unloadGroupImages(Widget.screenKinds[this.selectedColumn]);
                  }
                  this.unregisterKey((byte)83);
                  this.setSlot(this.pendingColumn);
                  this.busy = false;
                  this.repaint(this.paintMode);
               }
            }
            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * Repaints the old area before moving and the new one after, so both are redrawn.
    */
   public final void moveBy(final int n, final int n2) {
      this.repaint((byte)50);
      this.bounds.translate(n, n2);
      this.dirty = true;
      this.repaint((byte)50);
   }

   public final void moveTo(final int n, final int n2) {
      this.repaint((byte)50);
      this.bounds.setLocation(n, n2);
      this.dirty = true;
      this.repaint((byte)50);
   }

   public final void setWidth(final int n) {
      this.repaint((byte)50);
      this.bounds.setSize(n, -1);
      this.dirty = true;
      this.repaint(this.paintMode);
   }

   /**
    * Type 4 also shows or hides its arrow widgets and, through setFocus, registers or drops events
    * 12 and 13; other types only change visibility.
    */
   public final void setActive(final boolean b) {
      switch (this.type) {
         case 4: {
            this.setVisible(b);
            if (b) {
               this.updateArrows();
            }
            else {
               this.upArrow.setActive(false);
               this.downArrow.setActive(false);
            }
            this.setFocus(b);
            return;
         }
         default: {
            this.setVisible(b);
         }
      }
   }

   public final void setClipRect(final Rect clipRect) {
      this.clipRect = clipRect;
      this.clipped = (clipRect != null);
   }

   /**
    * Invalidates bounds cut to clipRect and the 128x128 screen, passing b as the mode. Nothing is
    * sent, and dirty is left unchanged, when no area remains.
    */
   public final void repaint(final byte b) {
      final Rect rect = new Rect(this.bounds);
      if (this.clipped && !rect.intersect(this.clipRect)) {
         return;
      }
      if (!rect.intersect(new Rect(0, 0, 128, 128))) {
         return;
      }
      this.dirty = true;
      AudioHelper.invalidate(rect, (short)this.actorSlot, (short)b);
   }

   /**
    * Invalidates only the part of rect inside bounds and clipRect, with paintMode; dirty is not
    * touched.
    */
   public final void repaintRect(final Rect rect) {
      final Rect rect2;
      if (!(rect2 = new Rect(rect)).intersect(this.bounds)) {
         return;
      }
      if (this.clipped && !rect2.intersect(this.clipRect)) {
         return;
      }
      AudioHelper.invalidate(rect2, (short)this.actorSlot, (short)this.paintMode);
   }

   public final void setActorPlace(final int index, final int slot) {
      this.actorIndex = (byte)index;
      this.actorSlot = (byte)slot;
      this.repaint(this.paintMode);
   }

   /**
    * Adds this widget to the listener array of event b, at most 20 per event and once each,
    * creating the array on first use. When the array is full, the call returns without
    * registering.
    */
   public final void registerKey(final byte b) {
      if (GameUtil.listenerCounts[b] == 20) {
         return;
      }
      if (GameUtil.listeners[b] == null) {
         GameUtil.listeners[b] = new Widget[20];
         GameUtil.listenerCounts[b] = 0;
      }
      for (int i = 0; i < GameUtil.listenerCounts[b]; ++i) {
         if (GameUtil.listeners[b][i] == this) {
            return;
         }
      }
      GameUtil.listeners[b][GameUtil.listenerCounts[b]] = this;
      ++GameUtil.listenerCounts[b];
   }

   /**
    * Removes this widget and shifts later entries left by one, so [A, B, C] without B becomes [A,
    * C]. A widget that is not registered changes nothing, and -1 is ignored.
    */
   public final void unregisterKey(final byte b) {
      if (b == -1) {
         return;
      }
      boolean b2 = false;
      for (int i = 0; i < GameUtil.listenerCounts[b]; ++i) {
         if (!b2) {
            if (GameUtil.listeners[b][i] == this) {
               b2 = true;
               if (i < GameUtil.listeners[b].length - 1) {
                  GameUtil.listeners[b][i] = GameUtil.listeners[b][i + 1];
               }
               else {
                  GameUtil.listeners[b][i] = null;
               }
            }
         }
         else if (i < GameUtil.listeners[b].length - 1) {
            GameUtil.listeners[b][i] = GameUtil.listeners[b][i + 1];
         }
         else {
            GameUtil.listeners[b][i] = null;
         }
      }
      if (b2) {
         --GameUtil.listenerCounts[b];
      }
   }

   public void paint(final Graphics graphics) {
      switch (this.type) {
         case 1: {
            // Lines are spaced fontHeight + lineHeight apart, starting at bounds.y + scrollY; the
            // clip hides those outside bounds.
            for (int i = 0; i < this.lines.length; ++i) {
               GameUtil.drawText(this.lines[i], this.bounds.x + this.textX, this.bounds.y + this.scrollY + i * (this.lineHeight + GameUtil.fontHeight(this.font)), graphics, this.font);
            }
            // The focused selection gets a frame 3 pixels left of the text and 1 above it, 4
            // pixels wider and 2 taller than the text.
            if (this.selectedLine >= 0 && this.focused) {
               graphics.setColor(0);
               graphics.drawRect(this.bounds.x + this.textX - 3, this.bounds.y + this.scrollY + this.selectedLine * (this.lineHeight + GameUtil.fontHeight(this.font)) - 1, GameUtil.textWidth(this.lines[this.selectedLine], this.font) + 4, GameUtil.fontHeight(this.font) + 2);
               return;
            }
            break;
         }
         case 2: {
            if (this.color2 == -1) {
               graphics.setColor(this.color);
               if (this.fillStyle == 4) {
                  final int right = this.bounds.right();
                  final int bottom = this.bounds.bottom();
                  // Diagonal lines every 2 pixels, each shifted right by the box height from top
                  // to bottom; starting height pixels left of x also fills the left corner.
                  for (int n = this.bounds.x - this.bounds.height; n < right; n += 2) {
                     graphics.drawLine(n, this.bounds.y, n + this.bounds.height, bottom);
                  }
                  return;
               }
               if (this.fillStyle == 2) {
                  graphics.fillRoundRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, this.cornerRadius, this.cornerRadius);
                  return;
               }
               if (this.fillStyle == 3) {
                  graphics.drawRoundRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1, this.cornerRadius, this.cornerRadius);
                  return;
               }
               if (this.fillStyle == 1) {
                  graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
                  return;
               }
               if (this.fillStyle == 0) {
                  graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                  return;
               }
               if (this.fillStyle == 5) {
                  graphics.setColor(16438401);
                  graphics.fillRoundRect(this.bounds.x + 3, this.bounds.y + 3, this.bounds.width - 6, this.bounds.height - 6, this.cornerRadius, this.cornerRadius);
                  graphics.setColor(13742967);
                  graphics.drawRoundRect(this.bounds.x + 2, this.bounds.y + 2, this.bounds.width - 5, this.bounds.height - 5, this.cornerRadius, this.cornerRadius);
                  graphics.setColor(0);
                  graphics.drawRoundRect(this.bounds.x + 1, this.bounds.y + 1, this.bounds.width - 3, this.bounds.height - 3, this.cornerRadius, this.cornerRadius);
                  graphics.setColor(10582822);
                  graphics.drawRoundRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1, this.cornerRadius, this.cornerRadius);
                  return;
               }
               if (this.fillStyle == 6) {
                  // two mirrored stepped curves growing from the bottom edge
                  int n3 = 2;
                  // Stepped curves: for height 60 the rises are 5, 7, 10, 14 and 19 pixels. The
                  // steps sit 25, 23, 20, 16 and 11 pixels in from each side and are 1 to 5 pixels
                  // wide, and the last step is a 6x2 block 4 pixels in at y + 4.
                  int n4 = 2;
                  int n5 = (this.bounds.height - 6) / 5 - 6 + 1;
                  int n6 = n5 + 20;
                  int n7 = this.bounds.y + this.bounds.height - 1;
                  graphics.setColor(this.color);
                  for (int n8 = 0; n8 < 6; ++n8) {
                     if (n8 == 5) {
                        graphics.fillRect(this.bounds.x + n6 - 1, n7, n8 + 1, 2);
                        graphics.fillRect(this.bounds.x + this.bounds.width - (n6 - 1) - (n8 + 1) - 1, n7, n8 + 1, 2);
                     }
                     else {
                        graphics.drawLine(this.bounds.x + n6, n7, this.bounds.x + n6 + n8, n7);
                        graphics.drawLine(this.bounds.x + this.bounds.width - (n6 + n8) - 1, n7, this.bounds.x + this.bounds.width - n6 - 1, n7);
                     }
                     n6 -= n3;
                     ++n3;
                     n7 -= n5;
                     n5 += n4;
                     ++n4;
                  }
                  return;
               }
               break;
            }
            if (this.gradientDirection == 1) {
               // Interpolates every byte from color to color2 by row: row j gets color + (color2 -
               // color) * j / height. Bands are gradientStep rows tall; for height 10 and step 3
               // they start at 0, 3, 6 and 9, the last one row tall.
               final int n9 = (this.color2 >> 24) - (this.color >> 24);
               final int n10 = (this.color2 >> 16 & 0xFF) - (this.color >> 16 & 0xFF);
               final int n11 = (this.color2 >> 8 & 0xFF) - (this.color >> 8 & 0xFF);
               final int n12 = (this.color2 & 0xFF) - (this.color & 0xFF);
               final int right = this.bounds.right();
               for (int j = 0; j < this.bounds.height; j += this.gradientStep) {
                  graphics.setColor((this.color >> 24) + n9 * j / this.bounds.height << 24 | (this.color >> 16 & 0xFF) + n10 * j / this.bounds.height << 16 | (this.color >> 8 & 0xFF) + n11 * j / this.bounds.height << 8 | (this.color & 0xFF) + n12 * j / this.bounds.height);
                  if (this.gradientStep == 1) {
                     graphics.drawLine(this.bounds.x, this.bounds.y + j, right, this.bounds.y + j);
                  }
                  else {
                     graphics.fillRect(this.bounds.x, this.bounds.y + j, this.bounds.width, (j + this.gradientStep > this.bounds.height) ? (this.bounds.height - j) : this.gradientStep);
                  }
               }
               return;
            }
            break;
         }
         case 3: {
            // Width from scrollStart to the cursor. The block below adjusts the window so the
            // cursor fits, keeping 2 pixels for the cursor bar.
            this.scrollPos = GameUtil.textWidth(this.text, this.scrollStart, this.cursor, this.textFont);
            // keep the cursor inside the visible part of the text
            adjust: {
               // The cursor fits. If it moved left of the window, or deletion left scrollEnd past
               // the text, the window is pulled back one byte and its end shrunk until it fits.
               if (this.scrollPos + 2 <= this.bounds.width && this.scrollEnd >= this.cursor) {
                  if (this.cursor < this.scrollStart || this.scrollEnd > this.textLength) {
                     if (this.scrollStart > 0) {
                        --this.scrollStart;
                     }
                     while (true) {
                        if (GameUtil.textWidth(this.text, this.scrollStart, this.scrollEnd, this.textFont) + 2 <= this.bounds.width && this.scrollEnd <= this.textLength) {
                           break adjust;
                        }
                        --this.scrollEnd;
                     }
                  }
                  // When the whole text fits, all of it is shown.
                  if (GameUtil.textWidth(this.text, 0, this.textLength, this.textFont) + 2 <= this.bounds.width) {
                     this.scrollStart = 0;
                     this.scrollEnd = this.textLength;
                  }
               }
               else {
                  // The cursor is past the right edge: the window ends at the cursor, and bytes
                  // are dropped from the left until it fits.
                  if (this.scrollEnd < this.textLength) {
                     this.scrollEnd = this.cursor;
                  }
                  while (GameUtil.textWidth(this.text, this.scrollStart, this.scrollEnd, this.textFont) + 2 > this.bounds.width) {
                     ++this.scrollStart;
                  }
               }
            }
            this.scrollLimit = GameUtil.textWidth(this.text, this.scrollStart, this.scrollEnd, this.textFont);
            // alignX 1 centres the visible part, other values draw from the left edge; the text is
            // always centred vertically.
            final int n13 = this.bounds.x + ((this.alignX == 1) ? (this.bounds.width - this.scrollLimit >> 1) : 0);
            final int n14 = n13 + GameUtil.textWidth(this.text, this.scrollStart, this.cursor, this.textFont);
            final int n15 = this.bounds.height - GameUtil.fontHeight(this.textFont) >> 1;
            GameUtil.drawText(this.text, this.scrollStart, this.scrollEnd, n13, this.bounds.y + n15, graphics, this.textFont);
            if (this.showCursor && this.cursorVisible && this.editing) {
               graphics.setColor(0);
               graphics.fillRect(n14, this.bounds.y + n15, 2, GameUtil.fontHeight(this.textFont));
            }
            this.dirty = false;
            return;
         }
         case 4: {
            if (this.htmlBytes == null) {
               return;
            }
            int offsetX = 0;
            final int firstLine = (this.scrollOffset >= 0) ? 0 : (-this.scrollOffset / this.lineHeightPx);
            final int endLine = firstLine + this.visibleCount;
            int line = firstLine - 1;
            while (++line < endLine) {
               // inline images of this line occupy the spans firstSpan..endSpan-1
               int firstSpan;
               for (firstSpan = 0; firstSpan < 10 && null != this.lineSpans[firstSpan] && line != this.lineSpans[firstSpan][1]; ++firstSpan) {}
               int endSpan;
               for (endSpan = firstSpan; endSpan < 10 && null != this.lineSpans[endSpan] && line == this.lineSpans[endSpan][1]; ++endSpan) {}
               int start = this.lineStarts[line];
               int end = this.lineStarts[line + 1];
               // Leading and trailing spaces are trimmed before measuring and drawing.
               for (; start < end && this.htmlBytes[start] == 32; ++start) {}
               for (; end > start && this.htmlBytes[end - 1] == 32; --end) {}
               // Centring adds each inline image's pixel advance to the text widths before halving
               // the spare width.
               if (this.align == 1) {
                  int pos = start;
                  int width = 0;
                  for (int s = firstSpan; s < endSpan; ++s) {
                     final int[] span = this.lineSpans[s];
                     width = width + GameUtil.textWidth(this.htmlBytes, pos, span[2], this.fontSize) + span[3];
                     pos = span[2] + span[4];
                  }
                  final int total = width + GameUtil.textWidth(this.htmlBytes, pos, end, this.fontSize);
                  offsetX = this.bounds.width - total >> 1;
               }
               else if (this.align == 0) {
                  offsetX = 0;
               }
               else if (this.align == 2) {
                  offsetX = this.bounds.width - GameUtil.textWidth(this.htmlBytes, start, end, this.fontSize);
               }
               int drawn = 0;
               // Draws the text up to each image, then the image frame, and continues after the
               // bytes the image replaces.
               for (int s = firstSpan; s < endSpan; ++s) {
                  final int[] span = this.lineSpans[s];
                  final int spanImage = GameUtil.setIndexOf(span[0]);
                  final int spanFrame = GameUtil.frameOf(span[0]);
                  GameUtil.drawText(this.htmlBytes, start, this.lineSpans[s][2], this.bounds.x + offsetX + drawn, this.bounds.y + this.scrollOffset + this.lineHeightPx * line, graphics, this.fontSize);
                  final int imageX = drawn + GameUtil.textWidth(this.htmlBytes, start, this.lineSpans[s][2], this.fontSize);
                  GameUtil.drawFrame(graphics, GameUtil.imageSet(spanImage), GameUtil.imageSets[spanImage][spanFrame], this.bounds.x + offsetX + imageX, this.bounds.y + this.scrollOffset + this.lineHeightPx * line);
                  drawn = imageX + span[3];
                  start = span[2] + span[4];
               }
               GameUtil.drawText(this.htmlBytes, start, end, this.bounds.x + offsetX + drawn, this.bounds.y + this.scrollOffset + this.lineHeightPx * line, graphics, this.fontSize);
            }
            return;
         }
         case 5: {
            if (!this.stopped) {
               // Particles are drawn relative to the centre of bounds.
               final int n66 = this.bounds.x + (this.bounds.width >> 1);
               final int n67 = this.bounds.y + (this.bounds.height >> 1);
               for (int n68 = 0; n68 < this.particleCount; ++n68) {
                  if (this.particleAlive[n68]) {
                     // Brightness wobbles between 0.5 and 2.5 times life, at a speed set by the
                     // particle's colour value.
                     final int n69 = this.particleLife[n68] * (1536 + sin(this.frameStep * this.particleColor[n68] >> 10)) >> 10;
                     final int n70 = n66 + (this.particleX[n68] >> 10);
                     final int n71 = n67 + (this.particleY[n68] >> 10);
                     // Bright particles add a plus or a cross with arms of (value - 512)/1024
                     // pixels. A value of 2048 gives arm 1 and palette entry 80 mod 30 = 20.
                     if (n69 > 1536) {
                        final int n72 = n69 - 512;
                        this.paletteIndex = n69 * 40 >> 10;
                        this.paletteIndex %= this.paletteSize;
                        graphics.setColor(this.palette[this.paletteIndex]);
                        final int n73 = n72 >> 10;
                        if (this.particleShape[n68] == 0) {
                           graphics.fillRect(n70 - n73, n71, n73 << 1, 1);
                           graphics.fillRect(n70, n71 - n73, 1, n73 << 1);
                        }
                        else {
                           graphics.drawLine(n70 - n73, n71 - n73, n70 + n73, n71 + n73);
                           graphics.drawLine(n70 + n73, n71 - n73, n70 - n73, n71 + n73);
                        }
                     }
                     // Every live particle also gets a centre pixel, coloured by entry value*100
                     // mod paletteSize.
                     this.paletteIndex = n69 * 100;
                     this.paletteIndex %= this.paletteSize;
                     graphics.setColor(this.palette[this.paletteIndex]);
                     graphics.fillRect(n70, n71, 1, 1);
                  }
               }
               return;
            }
            break;
         }
         case 6: {
            // While GameUtil reports images loading, the bar shows only text 4, centred between 0
            // and its right edge.
            if (GameUtil.imagesLoading) {
               graphics.setColor(0);
               graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
               final byte[] a2;
               GameUtil.drawText(a2 = GameUtil.prepareText(GameUtil.getText(4)), this.bounds.right() - GameUtil.textWidth(a2, this.fontSelect) >> 1, this.bounds.y + 1, graphics, this.fontSelect);
               return;
            }
            if (!this.visible) {
               return;
            }
            if (this.pictureId >= 0) {
               if (this.pictureCache == null) {
                  this.pictureCache = GameUtil.imageSet(this.pictureId);
               }
               // Anchor 3 is HCENTER | VCENTER, so the picture is centred on (64, 123), the middle
               // of the bar strip; the clip keeps it inside the strip.
               graphics.setClip(0, 118, 128, 10);
               graphics.drawRegion(this.pictureCache, 0, 0, this.pictureCache.getWidth(), this.pictureCache.getHeight(), 0, 64, 123, 3);
            }
            else {
               graphics.setColor(0);
               graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            // Labels are skipped when the overlay is off or soft keys are hidden, and a negative
            // id leaves that side empty.
            if (this.overlay && !GameUtil.softKeysHidden) {
               if (this.imageIdA >= 0) {
                  final byte[] a3 = GameUtil.prepareText(GameUtil.getText(this.imageIdA));
                  GameUtil.drawText(a3, this.bounds.x + 4, this.bounds.y + 1, graphics, this.fontSelect);
               }
               if (this.imageIdB >= 0) {
                  final byte[] a4 = GameUtil.prepareText(GameUtil.getText(this.imageIdB));
                  GameUtil.drawText(a4, this.bounds.right() - 4 - GameUtil.textWidth(a4, this.fontSelect), this.bounds.y + 1, graphics, this.fontSelect);
                  return;
               }
               break;
            }
            return;
         }
         case 7: {
            // imageFlags 0 hides the image, and an empty clip skips drawing.
            if (this.imageFlags == 0) {
               return;
            }
            if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
               return;
            }
            try {
               // A built image is used before the shared image set. frameIndex -1 draws the whole
               // image from its top-left corner (anchor 20); otherwise one frame is drawn.
               final Image image = (this.image != null) ? this.image : GameUtil.imageSet(this.imageIndex);
               if (this.frameIndex == -1 || this.imageIndex < 0) {
                  graphics.drawImage(image, this.bounds.x, this.bounds.y, 20);
               }
               else {
                  GameUtil.drawFrame(graphics, image, GameUtil.imageSets[this.imageIndex][this.frameIndex], this.bounds.x, this.bounds.y);
               }
            }
            catch (Exception ex) {}
            return;
         }
         case 8: {
            // After done, the menu paints only a plain fill.
            if (this.done) {
               graphics.setColor(0);
               graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
               return;
            }
            paintGradient(graphics, this.bounds, 7152643, 13321216);
            switch (this.selectedColumn) {
               case 0: {
                  if (Widget.slotCount > 1) {
                     this.arrows[0].paint(graphics);
                     this.arrows[1].paint(graphics);
                  }
                  this.header.paint(graphics);
                  break;
               }
               case 1: {
                  this.title.paint(graphics);
                  final Rect rect = new Rect(this.view.bounds);
                  // Draws padding nested frames, each 1 pixel larger on every side, behind the
                  // view box.
                  for (int n73 = 0; n73 < this.padding; ++n73) {
                     rect.grow(2, 2);
                     rect.translate(-1, -1);
                     graphics.setColor(16777215);
                     graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
                  }
                  graphics.setColor(7152643);
                  graphics.fillRect(this.view.bounds.x, this.view.bounds.y, this.view.bounds.width, this.view.bounds.height);
                  break;
               }
               default: {
                  break;
               }
            }
            // Saves the caller's clip, paints the view cut to clipArea, then restores the saved
            // clip, so bounced text stays inside its area.
            final Rect rect2 = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setClip(this.clipArea.x, this.clipArea.y, this.clipArea.width, this.clipArea.height);
            this.view.paint(graphics);
            graphics.setClip(rect2.x, rect2.y, rect2.width, rect2.height);
            // Footer strip one fontB line tall. While busy it shows waiting text 242 centred,
            // otherwise the two soft-key labels at its left and right.
            final Rect rect3 = new Rect(0, this.bounds.height - GameUtil.fontHeight(this.fontB), this.bounds.width, GameUtil.fontHeight(this.fontB));
            graphics.setColor(0);
            graphics.fillRect(rect3.x, rect3.y, rect3.width, rect3.height);
            if (this.busy) {
               final byte[] a5;
               GameUtil.drawText(a5 = GameUtil.getResourceEntry((byte)3, 242), (this.bounds.width - GameUtil.textWidth(a5, this.fontB)) / 2, rect3.y, graphics, this.fontB);
               return;
            }
            if (this.softKeyLeft != null) {
               GameUtil.drawText(this.softKeyLeft, 0, rect3.y, graphics, this.fontB);
            }
            if (this.softKeyRight != null) {
               GameUtil.drawText(this.softKeyRight, rect3.width - GameUtil.textWidth(this.softKeyRight, this.fontB), rect3.y, graphics, this.fontB);
            }
            return;
         }
         case 9: {
            if (this.loading) {
               graphics.setColor(0);
               graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
               if (this.fontA > 0) {
                  final byte[] a6 = GameUtil.getResourceEntry((byte)3, 241);
                  GameUtil.drawText(a6, (this.bounds.width - GameUtil.textWidth(a6, this.fontA)) / 2, this.bounds.height / 2 - GameUtil.fontHeight(this.fontA) - this.padding, graphics, this.fontA);
               }
               // progress bar of the startup steps
               final int n74 = this.bounds.height / 2;
               // The bar is 3/4 of the width, and the fill is (barWidth - 4) * step / 10 + 1, so
               // width 128 at step 5 fills 47 pixels.
               final int n75 = this.bounds.width * 3 / 4;
               int progress = this.startupStep;
               if (progress > 10) {
                  progress = 10;
               }
               final int n76 = (this.bounds.width - n75) / 2;
               graphics.setColor(16777215);
               graphics.drawRect(n76, n74, n75, 6);
               final int n77 = (n75 - 2 - 2) * progress / 10 + 1;
               graphics.setColor(16711680);
               graphics.fillRect(n76 + 1 + 1, n74 + 1 + 1, n77, 3);
               return;
            }
            // Each page paints its background and own parts, then the shared view, arrows and
            // footer images.
            graphics.setClip(0, 0, this.bounds.width, this.bounds.height);
            switch (Widget.screenKinds[this.selectedColumn]) {
               case 0: {
                  paintGradient(graphics, this.bounds, 201756, 35031);
                  this.header.paint(graphics);
                  if (this.showMenu) {
                     fillAndPaint(graphics, this.popup, 16711680);
                  }
                  break;
               }
               case 1: {
                  paintGradient(graphics, this.bounds, 201756, 35031);
                  // Arrows show only while rows lie beyond the highlighted one in that direction
                  // and the list scrolls.
                  if (this.scrollable && this.rowA > 0) {
                     this.drawArrowAbove(graphics, this.listArea);
                  }
                  if (this.scrollable && this.rowA < Widget.countC - 1) {
                     this.drawArrowBelow(graphics, this.listArea);
                  }
                  // Rows are clipped to listArea, so shifted rows outside it stay hidden.
                  final Rect rect4 = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                  graphics.setClip(this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);
                  for (int n78 = 0; n78 < Widget.countC; ++n78) {
                     this.drawRow(graphics, this.bsRows[n78], this.bsIcons[n78], this.bsLabels[n78], n78 == this.rowA);
                  }
                  graphics.setClip(rect4.x, rect4.y, rect4.width, rect4.height);
                  this.title.paint(graphics);
                  break;
               }
               case 2: {
                  paintGradient(graphics, this.bounds, 201756, 35031);
                  if (this.scrollable && this.rowB > 0) {
                     this.drawArrowAbove(graphics, this.listArea);
                  }
                  if (this.scrollable && this.rowB < Widget.countB - 1) {
                     this.drawArrowBelow(graphics, this.listArea);
                  }
                  final Rect rect5 = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                  graphics.setClip(this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);
                  for (int n79 = 0; n79 < Widget.countB; ++n79) {
                     this.drawRow(graphics, this.wnRows[n79], this.wnIcons[n79], this.wnLabels[n79], n79 == this.rowB);
                  }
                  graphics.setClip(rect5.x, rect5.y, rect5.width, rect5.height);
                  this.title.paint(graphics);
                  break;
               }
               case 3: {
                  paintGradient(graphics, this.bounds, 16756742, 16052737);
                  this.logo.paint(graphics);
                  this.title.paint(graphics);
                  if (this.showMenu) {
                     fillAndPaint(graphics, this.popup, 16711680);
                  }
                  break;
               }
               default: {
                  break;
               }
            }
            this.view.paint(graphics);
            if (Widget.slotTotal > 1) {
               this.arrows[0].paint(graphics);
               this.arrows[1].paint(graphics);
            }
            this.footerLeft.paint(graphics);
            this.footerRight.paint(graphics);
            // While busy, a new waiting popup with text 242 is built on every paint and drawn
            // centred.
            if (this.busy) {
               this.tempPopup = createScrollTextById(this.bounds.x, this.bounds.y + (this.bounds.height - 2 * GameUtil.fontHeight(this.fontA)) / 2, this.bounds.width, 2 * GameUtil.fontHeight(this.fontA), 242, this.fontA, (byte)1);
               fillAndPaint(graphics, this.tempPopup, 255);
            }
            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * Skips hidden widgets. It clips to rect within bounds, or to bounds alone, then to clipRect,
    * and draws nothing when that leaves no area.
    */
   public final void paintClipped(final Graphics graphics, final Rect rect) {
      if (!this.visible) {
         return;
      }
      if (rect == null) {
         this.bounds.applyClip(graphics);
      }
      else {
         if (!rect.intersect(this.bounds)) {
            return;
         }
         rect.applyClip(graphics);
      }
      if (this.clipped) {
         final Rect rect2 = this.clipRect;
         graphics.clipRect(rect2.x, rect2.y, rect2.width, rect2.height);
         if (graphics.getClipWidth() * graphics.getClipHeight() == 0) {
            return;
         }
      }
      this.paint(graphics);
   }

   /**
    * Undoes what each type set up: event registrations, timer slots, loaded images and references
    * to child widgets.
    */
   public void release() {
      switch (this.type) {
         case 1: {
            this.setFocus(false);
            this.lines = null;
            return;
         }
         case 2: {
            return;
         }
         case 3: {
            this.unregisterKeys();
            this.stopTimers();
            this.nextField = null;
            this.prevField = null;
            this.text = null;
            this.keyChars = null;
            return;
         }
         case 4: {
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            return;
         }
         case 5: {
            this.unregisterKey((byte)83);
            return;
         }
         case 6: {
            return;
         }
         case 7: {
            this.releaseImage();
            return;
         }
         case 8: {
            this.unregisterKeys();
            this.stopTimers();
            this.arrows = null;
            this.header = null;
            this.title = null;
            GameUtil.unloadGraphic(this.currentSlot);
            // Unloads the decoration images decoded by createSlotMenu.
            for (int i = 3; i < Widget.linkResourceIds[1].length; ++i) {
               GameUtil.unloadGraphic(Widget.linkResourceIds[1][i]);
            }
            return;
         }
         case 9: {
            this.unregisterKeys();
            this.arrows = null;
            this.buttonGrid = null;
            this.logo = null;
            this.title = null;
            this.footerLeft = null;
            this.footerRight = null;
            this.header = null;
            this.wnIcons = null;
            this.bsIcons = null;
            this.popup = null;
            this.view = null;
            this.wnLabels = null;
            this.bsLabels = null;
            this.stopTimers();
            break;
         }
         default: {
            break;
         }
      }
   }

   public final void setFocus(final boolean focused) {
      switch (this.type) {
         // Type 1 registers events 12 and 13 while focused; a call with the current value does
         // nothing.
         case 1: {
            if (this.focused == focused) {
               return;
            }
            this.focused = focused;
            if (focused) {
               this.registerKey((byte)12);
               this.registerKey((byte)13);
               return;
            }
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            return;
         }
         case 3: {
            // Type 3 focus starts editing: it registers the keys, shows the cursor and starts the
            // repeating blink slot if none exists. Losing focus drops the keys and frees both
            // slots.
            this.editing = focused;
            if (focused) {
               this.registerKeys();
               this.showCursor = true;
               if (this.timerId < 0) {
                  this.timerId = GameUtil.allocSlot(512, 48, true);
               }
               this.updateCursorTimer();
               GameUtil.startTimer(this.timerId);
            }
            else {
               this.showCursor = false;
               this.unregisterKeys();
               this.stopTimers();
            }
            this.repaint((byte)50);
            return;
         }
         case 4: {
            if (this.scrollEnabled == focused) {
               return;
            }
            this.scrollEnabled = focused;
            // Type 4 listens for scrolling only when the lines do not fit: height 50 with 10-pixel
            // lines fits 5, so 6 lines register events 12 and 13.
            if (focused && this.bounds.height / this.lineHeightPx < this.lineStarts.length - 1) {
               this.registerKey((byte)12);
               this.registerKey((byte)13);
               return;
            }
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            break;
         }
         default: {
            break;
         }
      }
   }

   private void setLines(final byte[][] lines) {
      this.lines = lines;
      // Lines that fit; the last one needs no gap after it, hence (height + gap) / (fontHeight +
      // gap). Height 60, gap 6 and font height 10 give 4.
      this.visibleLines = (this.bounds.height + this.lineHeight) / (GameUtil.fontHeight(this.font) + this.lineHeight);
      // Overflowing lists start at the top with only the down button active.
      if (this.visibleLines < lines.length) {
         this.scrollY = this.firstLineY;
         this.atBottom = true;
         this.atTop = false;
      }
      else {
         // A list that fits is centred: 3 lines of that size span 42 pixels, so in 60 pixels
         // scrollY is 9.
         final int total = this.lines.length * (GameUtil.fontHeight(this.font) + this.lineHeight) - this.lineHeight;
         this.scrollY = this.bounds.height - total >> 1;
         if (this.visibleLines > lines.length) {
            this.visibleLines = lines.length;
         }
      }
      this.updateArrows();
      // Always takes focus, registering events 12 and 13.
      this.setFocus(true);
   }

   public final void setLine(final int n, final byte[] array) {
      this.lines[n] = array;
      this.repaint(this.paintMode);
   }

   public final int getSelectedLine() {
      return this.selectedLine;
   }

   public final void setSelectedLine(final int selectedLine) {
      this.selectedLine = selectedLine;
      if (this.selectedLine < 0) {
         return;
      }
      // Scrolls only when not every line fits. A selection above the top becomes the first visible
      // line, one below the bottom the last, and the arrow flags follow.
      if (this.visibleLines < this.lines.length) {
         if (this.scrollY + this.selectedLine * (GameUtil.fontHeight(this.font) + this.lineHeight) < 0) {
            this.scrollY = this.firstLineY - this.selectedLine * (GameUtil.fontHeight(this.font) + this.lineHeight);
            this.atBottom = true;
            if (this.selectedLine == 0) {
               this.atTop = false;
            }
            this.updateArrows();
            return;
         }
         if (this.scrollY + this.selectedLine * (GameUtil.fontHeight(this.font) + this.lineHeight) + GameUtil.fontHeight(this.font) > this.bounds.height) {
            this.scrollY = this.firstLineY + (this.visibleLines - 1 - this.selectedLine) * (GameUtil.fontHeight(this.font) + this.lineHeight);
            this.atTop = true;
            if (this.selectedLine == this.lines.length - 1) {
               this.atBottom = false;
            }
            this.updateArrows();
         }
      }
   }

   public final Rect getLineBounds(final int n) {
      // Rectangle of line n's text as paint draws it, without the selection frame's margin.
      return new Rect(this.bounds.x + this.textX, this.bounds.y + this.scrollY + n * (GameUtil.fontHeight(this.font) + this.lineHeight), GameUtil.textWidth(this.lines[n], this.font), GameUtil.fontHeight(this.font));
   }

   public final void setScrollArrows(final Widget upButton, final Widget downButton) {
      // Types 1 and 4 store the arrow widgets and set their state at once; other types ignore
      // them.
      switch (this.type) {
         case 1: {
            this.upButton = upButton;
            this.downButton = downButton;
            this.updateArrows();
            return;
         }
         case 4: {
            this.upArrow = upButton;
            this.downArrow = downButton;
            this.updateArrows();
            break;
         }
         default: {
            break;
         }
      }
   }

   public final void updateArrows() {
      switch (this.type) {
         case 1: {
            if (this.upButton != null) {
               this.upButton.setActive(this.atTop);
            }
            if (this.downButton != null) {
               this.downButton.setActive(this.atBottom);
               return;
            }
            break;
         }
         case 4: {
            // Recomputes the type 4 flags from scrollOffset; before any text is wrapped, the
            // stored flags are applied.
            if (this.lineStarts != null) {
               this.canScrollUp = true;
               this.canScrollDown = true;
               if (this.scrollOffset >= 0) {
                  this.canScrollUp = false;
               }
               if ((this.lineStarts.length - 1) * this.lineHeightPx + this.scrollOffset <= this.bounds.height) {
                  this.canScrollDown = false;
               }
            }
            if (this.upArrow != null) {
               this.upArrow.setActive(this.canScrollUp);
            }
            if (this.downArrow != null) {
               this.downArrow.setActive(this.canScrollDown);
            }
            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * Returns true only when the bounds changed; the colour is always reset to a solid one.
    */
   public final boolean setBoundsAndColor(final int n, final int n2, final int n3, final int n4, final int n5) {
      boolean changed = false;
      this.paintMode = 0;
      if (this.bounds.x != n || this.bounds.y != n2 || this.bounds.width != n3 || this.bounds.height != n4) {
         this.bounds.setBounds(n, n2, n3, n4);
         changed = true;
      }
      this.setGradient(n5, -1, (byte)1);
      return changed;
   }

   public final void setGradient(final int color, final int color2, final byte gradientDirection) {
      // A color2 of -1 selects a solid fill; any other value makes paint draw the vertical
      // gradient.
      this.color = color;
      this.color2 = color2;
      this.gradientDirection = 1;
   }

   public final void setSolidColor(final int color) {
      // Sets a solid colour and repaints at once.
      this.color = color;
      this.color2 = -1;
      this.repaint((byte)50);
   }

   public final void setFillStyle(final byte fillStyle) {
      this.fillStyle = fillStyle;
   }

   public String toString() {
      return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(this.getClass()).append("; color1: ").append(this.color).append("; color2: ").append(this.color2).append("; direction: ").append(this.gradientDirection).append("; bounds: ").append(this.bounds).toString();
   }

   private void registerKeys() {
      switch (this.type) {
         case 3: {
            // Events 0 to 9 and 11 insert characters, 19, 14 and 15 edit and move, and 49, 70 and
            // 48 are the pause, case and blink events. unregisterKeys drops the same set.
            for (int i = 0; i <= 9; ++i) {
               this.registerKey((byte)i);
            }
            this.registerKey((byte)19);
            this.registerKey((byte)14);
            this.registerKey((byte)15);
            this.registerKey((byte)49);
            this.registerKey((byte)70);
            this.registerKey((byte)48);
            this.registerKey((byte)11);
            return;
         }
         case 8: {
            // Type 8 listens to choose, back, previous, next and its two bounce timer events;
            // unregisterKeys drops the same set.
            this.registerKey((byte)65);
            this.registerKey((byte)66);
            this.registerKey((byte)14);
            this.registerKey((byte)15);
            this.registerKey((byte)91);
            this.registerKey((byte)90);
            return;
         }
         case 9: {
            this.registerKey((byte)65);
            this.registerKey((byte)66);
            this.registerKey((byte)14);
            this.registerKey((byte)15);
            this.registerKey((byte)12);
            this.registerKey((byte)13);
            this.registerKey((byte)88);
            this.registerKey((byte)87);
            this.registerKey((byte)89);
            break;
         }
         default: {
            break;
         }
      }
   }

   private void unregisterKeys() {
      switch (this.type) {
         case 3: {
            for (int i = 0; i <= 9; ++i) {
               this.unregisterKey((byte)i);
            }
            this.unregisterKey((byte)19);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)49);
            this.unregisterKey((byte)70);
            this.unregisterKey((byte)48);
            this.unregisterKey((byte)11);
            return;
         }
         case 8: {
            this.unregisterKey((byte)65);
            this.unregisterKey((byte)66);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)91);
            this.unregisterKey((byte)90);
            return;
         }
         case 9: {
            this.unregisterKey((byte)65);
            this.unregisterKey((byte)66);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            this.unregisterKey((byte)88);
            this.unregisterKey((byte)87);
            this.unregisterKey((byte)89);
            break;
         }
         default: {
            break;
         }
      }
   }

   public final void setText(final byte[] array) {
      // Copies at most the buffer capacity and puts the cursor after the copied text; null empties
      // the field.
      this.textLength = ((array == null) ? 0 : ((array.length > this.text.length) ? this.text.length : array.length));
      if (array != null) {
         System.arraycopy(array, 0, this.text, 0, this.textLength);
      }
      this.cursor = this.textLength;
      this.scrollEnd = this.cursor;
      this.dirty = true;
   }

   public final byte[] getText() {
      final byte[] array = new byte[this.textLength];
      if (this.textLength > 0) {
         System.arraycopy(this.text, 0, array, 0, this.textLength);
      }
      return array;
   }

   public final int getTextNumber() {
      // Reads the text as a decimal number, most significant digit first: '305' gives 5 + 0*10 +
      // 3*100 = 305, and an empty field gives 0.
      int n = 0;
      for (int i = 0; i < this.textLength; ++i) {
         int n2 = this.text[this.textLength - i - 1] - 48;
         for (int j = 0; j < i; ++j) {
            n2 *= 10;
         }
         n += n2;
      }
      return n;
   }

   private void stopTimers() {
      // Frees the type's timer slots and marks each -1, so a later allocation starts fresh.
      switch (this.type) {
         case 3: {
            if (this.secondTimerId >= 0) {
               GameUtil.freeSlot(this.secondTimerId);
               this.secondTimerId = -1;
            }
            if (this.timerId >= 0) {
               GameUtil.freeSlot(this.timerId);
               this.timerId = -1;
               return;
            }
            break;
         }
         case 8: {
            if (this.timerA >= 0) {
               GameUtil.freeSlot(this.timerA);
               this.timerA = -1;
            }
            if (this.timerB >= 0) {
               GameUtil.freeSlot(this.timerB);
               this.timerB = -1;
               return;
            }
            break;
         }
         case 9: {
            if (this.timerC >= 0) {
               GameUtil.freeSlot(this.timerC);
               this.timerC = -1;
            }
            if (this.timerD >= 0) {
               GameUtil.freeSlot(this.timerD);
               this.timerD = -1;
            }
            break;
         }
         default: {
            break;
         }
      }
   }

   private void resetInput() {
      // Closes multi-tap cycling, shows the cursor again, and restarts both the blink and the
      // pause timers.
      this.resetCycle = true;
      this.keyCode = -1;
      this.lastKey = -1;
      this.showCursor = true;
      GameUtil.resetSlot(this.timerId, true);
      this.updateCursorTimer();
      this.repaint((byte)50);
   }

   private void updateCursorTimer() {
      // Frees any earlier pause slot before allocating a new one, so at most one event 49 is
      // pending.
      if (this.secondTimerId >= 0) {
         GameUtil.freeSlot(this.secondTimerId);
      }
      this.secondTimerId = GameUtil.allocSlot(1000, 49, false);
      GameUtil.startTimer(this.secondTimerId);
   }

   private void moveToPrevField() {
      // Focus passes with the cursor at the end of the previous field, and at the start of the
      // next one in moveToNextField.
      if (this.prevField != null) {
         this.setFocus(false);
         this.prevField.cursor = this.prevField.textLength;
         this.prevField.setFocus(true);
      }
   }

   private void moveToNextField() {
      if (this.nextField != null) {
         this.setFocus(false);
         this.nextField.cursor = 0;
         this.nextField.setFocus(true);
      }
   }

   public final void enableUpperCase() {
      this.upperCase = true;
   }

   public final void clearText() {
      // Empties the field without a repaint.
      this.textLength = 0;
      this.cursor = 0;
      this.scrollStart = 0;
      this.scrollEnd = 0;
      this.scrollPos = 0;
      this.scrollLimit = 0;
   }

   public final boolean setRectAndStyle(final int n, final int n2, final int n3, final int n4, final int n5, final byte fontSize, final byte align) {
      // b tracks size, style or text id changes, and b2 position or size changes. The text is
      // reloaded only when one of them changed and an id is given. The result, also stored in
      // dirty, says whether anything moved or reloaded.
      final boolean b = this.bounds.width != n3 || this.bounds.height != n4 || this.fontSize != fontSize || this.align != align || this.textId != n5;
      boolean b2 = false;
      if (this.bounds.x != n || this.bounds.y != n2 || this.bounds.width != n3 || this.bounds.height != n4) {
         b2 = true;
         this.bounds.setBounds(n, n2, n3, n4);
      }
      this.fontSize = fontSize;
      this.lineHeightPx = GameUtil.fontHeight(this.fontSize);
      this.align = align;
      if ((b || b2) && n5 != -1) {
         b2 = true;
         this.textId = n5;
         this.setImageId(n5);
      }
      this.paintMode = 0;
      this.dirty = b2;
      return b2;
   }

   public final void setImageId(final int textId) {
      // -1 sets an empty text; any other id is resolved through GameUtil.getText.
      this.textId = textId;
      if (textId == -1) {
         this.setHtmlText(new byte[0]);
         return;
      }
      this.setHtmlText(GameUtil.getText(textId));
   }

   public final void setHtmlText(final byte[] array) {
      boolean changed = false;
      this.canScrollDown = false;
      this.canScrollUp = false;
      final Rect oldBounds = this.bounds.copy();
      // The text is copied and rewrapped only when the bytes differ, and a rewrap returns to the
      // top.
      if (this.htmlBytes == null || !GameUtil.bytesEqual(this.htmlBytes, array)) {
         this.htmlBytes = new byte[array.length];
         this.scrollOffset = 0;
         System.arraycopy(array, 0, this.htmlBytes, 0, array.length);
         this.lineSpans = new int[10][];
         this.lineStarts = GameUtil.wrapLines(this.htmlBytes, this.lineSpans, this.bounds.width, this.fontSize);
         changed = true;
      }
      // Drops events 12 and 13 first, so they are registered again only when the text overflows.
      this.unregisterKey((byte)12);
      this.unregisterKey((byte)13);
      final int fit;
      // Overflow: the box is cut to whole lines and moved down by half of what was cut, so 55
      // pixels with 10-pixel lines becomes 50 pixels, 2 lower. A later call then finds used equal
      // to height and leaves the box alone.
      if ((fit = this.bounds.height / this.lineHeightPx) < this.lineStarts.length - 1) {
         this.visibleCount = fit;
         this.canScrollDown = true;
         final int used;
         // shrink the box to whole lines and center it
         if ((used = fit * this.lineHeightPx) != this.bounds.height) {
            this.bounds.translate(0, this.bounds.height - used >> 1);
            this.bounds.setSize(-1, used);
         }
         this.registerKey((byte)12);
         this.registerKey((byte)13);
         this.scrollEnabled = true;
      }
      else {
         // The text fits: all lines are shown centred, and the arrow widgets are hidden.
         this.visibleCount = this.lineStarts.length - 1;
         this.centerScroll();
         if (this.upArrow != null) {
            this.upArrow.visible = false;
         }
         if (this.downArrow != null) {
            this.downArrow.visible = false;
         }
      }
      this.updateArrows();
      // Repaints only if the text or the bounds changed.
      if (!changed && oldBounds.x == this.bounds.x && oldBounds.y == this.bounds.y && oldBounds.width == this.bounds.width && oldBounds.height == this.bounds.height) {
         return;
      }
      this.repaint((byte)50);
   }

   public final void setFontSize(final byte fontSize) {
      this.fontSize = fontSize;
      this.lineHeightPx = GameUtil.fontHeight(fontSize);
      this.repaint((byte)50);
   }

   private boolean hasOverflow() {
      // True when the wrapped lines are taller than the box; false before any text is wrapped.
      if (this.lineStarts == null) {
         return false;
      }
      if (this.bounds.height < (this.lineStarts.length - 1) * this.lineHeightPx) {
         return true;
      }
      return false;
   }

   private void centerScroll() {
      // Centres short text: 3 lines of 10 in a 50-pixel box give offset 10.
      if (!this.hasOverflow()) {
         this.scrollOffset = this.bounds.height - (this.lineStarts.length - 1) * this.lineHeightPx >> 1;
      }
   }

   final void scrollTo(final int n) {
      // Scrolls to n lines, negative n moving the text up as getScrollIndex reports it, so
      // scrollTo(getScrollIndex()) restores a position. Text that fits is recentred.
      this.scrollOffset = n * this.lineHeightPx;
      this.updateArrows();
      if (!this.hasOverflow()) {
         this.centerScroll();
      }
      this.repaintRect(this.bounds);
   }

   final int getScrollIndex() {
      return this.scrollOffset / this.lineHeightPx;
   }

   public final void replaceText(final byte[] array, final byte[] array2) {
      // Replaces bytes in the current text and rewraps it through setHtmlText.
      this.setHtmlText(GameUtil.replaceBytes(this.htmlBytes, array, array2));
   }

   final void setVisible(final boolean b) {
      // Showing asks for a full repaint; hiding repaints the old area before visible is cleared.
      if (b) {
         if (!this.visible) {
            this.dirty = true;
            AudioHelper.fullRepaint = true;
            this.visible = true;
         }
      }
      else if (this.visible) {
         this.repaint((byte)50);
         this.visible = false;
      }
   }

   public final void startAnimation() {
      // Restarts the effect: one spawning tick, then ticks from event 83 until every particle is
      // dead.
      this.frameCounter = 1;
      this.stopped = false;
      this.registerKey((byte)83);
   }

   /**
    * Allocates particleCount slots, all dead. particleLimit caps how many may be spawned per tick,
    * and particleCount also bounds the arrays. stopped starts true, so nothing animates until
    * startAnimation.
    */
   public final void setupParticles(final int particleCount) {
      this.stopped = true;
      this.frameCounter = -1;
      this.frameStep = 0;
      this.gravity = 184;
      // Spawn speed scales with half the widget width.
      this.centerX = this.bounds.width >> 1;
      this.decay = 952;
      this.particleLimit = particleCount;
      this.wind = 0;
      this.speed = 18;
      this.paletteIndex = 0;
      this.spread = 1;
      this.paletteSize = 30;
      this.particleCount = particleCount;
      this.particleX = new int[particleCount];
      this.particleY = new int[particleCount];
      this.particleVx = new int[particleCount];
      this.particleVy = new int[particleCount];
      this.particleColor = new int[particleCount];
      this.particleLife = new int[particleCount];
      this.particleAlive = new boolean[particleCount];
      this.particleShape = new int[particleCount];
      for (int i = 0; i < particleCount; ++i) {
         this.particleAlive[i] = false;
      }
      this.palette = new int[this.paletteSize];
      for (int j = 0; j < this.paletteSize; ++j) {
         // Entry j adds j*255/30 to bits 8 to 15 of a fixed base, so entry 15 adds 127 there.
         this.palette[j] = 16711680 + (j * 255 / this.paletteSize << 8);
      }
   }

   public final void setCyanPalette(final int n) {
      // Entry i holds 255 in bits 8 to 15 and 255 - i*255/size below them: entry 0 gives 65535 and
      // entry 15 gives 65408.
      for (int i = 0; i < this.paletteSize; ++i) {
         this.palette[i] = 255 << 8 | 255 + i * -255 / this.paletteSize;
      }
   }

   public static int sin(int n) {
      // Degrees in, sine times 1024 out, through the quarter table: sin(200) = -SIN_TABLE[20] =
      // -350, and sin(-30) becomes sin(330) = -SIN_TABLE[30] = -512.
      while (n < 0) {
         n += 360;
      }
      n %= 360;
      if (n >= 0 && n < 90) {
         return Widget.SIN_TABLE[n];
      }
      if (n >= 90 && n < 180) {
         return Widget.SIN_TABLE[180 - n];
      }
      if (n >= 180 && n < 270) {
         return -Widget.SIN_TABLE[n - 180];
      }
      return -Widget.SIN_TABLE[360 - n];
   }

   public static int cos(final int n) {
      // cos(n) = sin(90 - n), so cos(0) is 1024.
      return sin(90 - n);
   }

   public final void setSoftKeys(final int imageIdA, final byte imageModeA, final byte imageModeB, final int imageIdB, final byte imageModeC) {
      // Sets both labels and clears the third id, then repaints the bar.
      this.imageIdA = imageIdA;
      this.imageModeA = imageModeA;
      this.imageIdC = -1;
      this.imageModeB = imageModeB;
      this.imageIdB = imageIdB;
      this.imageModeC = imageModeC;
      this.repaint((byte)50);
   }

   public final void pushSoftKeys() {
      // Saves the current labels; only 3 levels are kept, and further pushes are ignored.
      if (this.savedStates == null) {
         this.savedStates = new int[3][];
         this.stateCount = 0;
      }
      if (this.stateCount >= 3) {
         return;
      }
      (this.savedStates[this.stateCount] = new int[6])[0] = this.imageIdA;
      this.savedStates[this.stateCount][1] = this.imageModeA;
      this.savedStates[this.stateCount][2] = this.imageIdC;
      this.savedStates[this.stateCount][3] = this.imageModeB;
      this.savedStates[this.stateCount][4] = this.imageIdB;
      this.savedStates[this.stateCount][5] = this.imageModeC;
      ++this.stateCount;
   }

   public final void popSoftKeys() {
      // Restores the latest pushed labels and frees that level; it does nothing when none are
      // saved.
      if (this.savedStates == null || this.stateCount - 1 < 0) {
         return;
      }
      this.imageIdA = this.savedStates[--this.stateCount][0];
      this.imageModeA = (byte)this.savedStates[this.stateCount][1];
      this.imageIdC = this.savedStates[this.stateCount][2];
      this.imageModeB = (byte)this.savedStates[this.stateCount][3];
      this.imageIdB = this.savedStates[this.stateCount][4];
      this.imageModeC = (byte)this.savedStates[this.stateCount][5];
      this.savedStates[this.stateCount] = null;
      this.repaint((byte)50);
   }

   public final void setOverlayVisible(final boolean overlay) {
      this.overlay = overlay;
      this.repaint((byte)50);
   }

   public final boolean setImageSource(final int n, final int n2, final int n3, final byte b) {
      // n3 is a packed image code that GameUtil splits into set index, frame and variant; a
      // variant above 0 maps the index through colorMap, and -1 means no image. Returns true when
      // the position or the image changed, and then drops any clip.
      boolean b2 = false;
      short index;
      short frame;
      byte variant;
      if (n3 == -1) {
         index = -1;
         frame = -1;
         variant = 0;
      }
      else {
         index = (short)GameUtil.setIndexOf(n3);
         frame = (short)GameUtil.frameOf(n3);
         if ((variant = (byte)GameUtil.variantOf(n3)) > 0) {
            index = (short)GameUtil.colorMap[index][variant];
         }
      }
      if (this.bounds.x != n || this.bounds.y != n2) {
         this.bounds.x = n;
         this.bounds.y = n2;
         b2 = true;
      }
      // Any image change releases the old image and builds a new one; the size of bounds is
      // recomputed only when the index or frame differ.
      if (index != this.imageIndex || frame != this.frameIndex || this.imageFlags != b || this.imageStyle != variant) {
         b2 = true;
         this.releaseImage();
         if (index != this.imageIndex || frame != this.frameIndex) {
            this.imageIndex = index;
            this.frameIndex = frame;
            if (this.frameIndex == -1) {
               this.bounds.width = ((this.imageIndex != -1) ? GameUtil.spriteWidth(this.imageIndex) : 0);
               this.bounds.height = ((this.imageIndex != -1) ? GameUtil.spriteHeight(this.imageIndex) : 0);
            }
            else {
               this.bounds.width = GameUtil.frameWidth(this.imageIndex, this.frameIndex);
               this.bounds.height = GameUtil.frameHeight(this.imageIndex, this.frameIndex);
            }
         }
         this.image = GameUtil.buildImage((int)this.imageIndex, b);
         this.imageFlags = b;
         this.imageStyle = variant;
      }
      if (b2) {
         this.clipped = false;
         this.clipRect = null;
      }
      return b2;
   }

   public final void setIconFor(final int n, final boolean b) {
      int index = GameUtil.setIndexOf(46);
      final int frame = GameUtil.frameOf(46);
      final int variant = GameUtil.variantOf(46);
      if (variant > 0 && index < 101) {
         index = GameUtil.colorMap[index][variant];
      }
      // Rebuilds only when the decoded index, frame or variant differ from the current ones, then
      // sizes bounds to the frame, or to the whole sprite when the frame is negative.
      if (this.imageIndex != index || this.frameIndex != frame || this.imageStyle != variant) {
         this.releaseImage();
         this.imageIndex = (short)index;
         this.frameIndex = (short)frame;
         this.imageStyle = (byte)variant;
         this.imageFlags = -1;
         this.image = GameUtil.imageSet(this.imageIndex);
         this.dirty = true;
         this.repaint((byte)50);
         if (this.frameIndex >= 0) {
            this.bounds.setSize(GameUtil.frameWidth(this.imageIndex, this.frameIndex), GameUtil.frameHeight(this.imageIndex, this.frameIndex));
            return;
         }
         this.bounds.setSize(GameUtil.spriteWidth(this.imageIndex), GameUtil.spriteHeight(this.imageIndex));
      }
   }

   private void releaseImage() {
      // Images built with flags 0 or -1 are not handed back to GameUtil.
      if (this.imageFlags != 0 && this.imageFlags != -1) {
         GameUtil.releaseImage(this.imageIndex, this.imageFlags);
      }
      this.image = null;
   }

   private void setSlot(final int n) {
      // Lays out one page. For type 8, page 0 shows the selected slot's image with its link text
      // below and arrows beside it, and page 1 shows the title over a centred box.
      switch (this.type) {
         case 8: {
            this.selectedColumn = n;
            this.header = null;
            switch (n) {
               case 0: {
                  this.currentSlot = Widget.linkResourceIds[1][Widget.slotIndexes[this.selectedRow]];
                  GameUtil.decodeFrame(this.currentSlot);
                  this.header = createImageWidget(0, 0, GameUtil.imageSet(this.currentSlot), (byte)(-1));
                  // The text column is as wide as the header image and starts below it: gap 2, a
                  // 40-pixel header and padding 1 put it at y 43.
                  final int c = this.header.bounds.width;
                  final int n2 = (this.bounds.width - c) / 2;
                  final int n3 = this.gap + this.header.bounds.height + this.padding;
                  final int n4 = this.bounds.height - GameUtil.fontHeight(this.fontB) - n3;
                  this.contentRect = new Rect(n2, n3, c, 2 * GameUtil.fontHeight(this.fontB));
                  final int n5 = Widget.linkResourceIds[0][Widget.slotIndexes[this.selectedRow]];
                  this.view = createScrollTextById(n2, n3, c, this.contentRect.height, n5, this.fontA, (byte)1);
                  final int n6 = (this.bounds.width - this.header.bounds.width) / 2;
                  // The arrows are centred on the header's height and placed against its left and
                  // right edges.
                  final int n7 = this.gap + (this.header.bounds.height - this.arrows[0].bounds.height) / 2;
                  this.arrows[0].bounds.setLocation(n6 - this.arrows[0].bounds.width, n7);
                  this.arrows[1].bounds.setLocation(n6 + this.header.bounds.width, n7);
                  this.header.bounds.setLocation(n6, this.gap);
                  final Rect footer = new Rect(0, this.bounds.height - GameUtil.fontHeight(this.fontB), this.bounds.width, GameUtil.fontHeight(this.fontB));
                  this.clipArea = new Rect(n2, n3, c, n4);
                  final Rect content = this.contentRect;
                  // the text runs into the footer: scroll it, otherwise center it
                  if (content.y + content.height > footer.y && content.y < footer.y + footer.height && content.x + content.width > footer.x && content.x < footer.x + footer.width) {
                     // A two-line text box that reaches into the footer starts the pause timer for
                     // the bounce; otherwise it is centred in clipArea.
                     this.timerA = GameUtil.allocSlot(1024, 91, false);
                     GameUtil.startTimer(this.timerA);
                  }
                  else {
                     this.view.bounds.translate(0, (this.clipArea.height - this.view.bounds.height) / 2);
                  }
                  // The footer's soft-key labels come from resource table 3.
                  this.softKeyLeft = GameUtil.getResourceEntry((byte)3, 246);
                  this.softKeyRight = GameUtil.getResourceEntry((byte)3, 245);
                  return;
               }
               case 1: {
                  // Page 1: the title sits at bigGap, over a clip box 3/4 of the width and 1/3 of
                  // the height, centred.
                  this.title.bounds.setLocation((this.bounds.width - this.title.bounds.width) / 2, this.bigGap);
                  final int n8 = this.bounds.width * 3 / 4;
                  final int n9 = this.bounds.height / 3;
                  final int n10 = (this.bounds.width - n8) / 2;
                  final int n11 = (this.bounds.height - n9) / 2;
                  this.clipArea = new Rect(n10, n11, n8, n9);
                  break;
               }
               default: {
                  break;
               }
            }
            return;
         }
         case 9: {
            // Type 9 drops the old page's widgets, then wraps the index both ways: -1 becomes the
            // last page and one past the end becomes 0.
            this.header = null;
            this.wnIcons = null;
            this.bsIcons = null;
            this.logo = null;
            this.selectedColumn = n;
            if (this.selectedColumn < 0) {
               this.selectedColumn = Widget.screenKinds.length - 1;
            }
            else if (this.selectedColumn >= Widget.screenKinds.length) {
               this.selectedColumn = 0;
            }
            switch (Widget.screenKinds[this.selectedColumn]) {
               case 0: {
                  // Kind 0: the game entry's image heads the page, the blinking popup sits
                  // centred, and the entry text fills the rest below the header.
                  this.currentSlot = Widget.slotConstants[0][1][Widget.slotOrder[0][this.selectedRow]];
                  GameUtil.decodeFrame(this.currentSlot);
                  this.header = createImageWidget(0, 0, GameUtil.imageSet(this.currentSlot), (byte)(-1));
                  this.header.bounds.setLocation((this.bounds.width - this.header.bounds.width) / 2, this.gap);
                  if (this.timerC < 0) {
                     this.timerC = GameUtil.allocSlot(500, 89, true);
                     GameUtil.startTimer(this.timerC);
                  }
                  final int n12 = (this.bounds.width << 1) / 3;
                  final int n13 = 2 * (GameUtil.fontHeight(this.fontA) + this.bounds.height / 100);
                  final int n14 = (this.bounds.width - n12) / 2;
                  final int n15 = (this.bounds.height - n13) / 2;
                  this.hitArea = new Rect(n14, n15, n12, n13);
                  this.popup = createScrollTextById(n14, n15, n12, n13, 249, this.titleFont, (byte)1);
                  final int n17 = this.header.bounds.width;
                  final int n18 = (this.bounds.width - n17) / 2;
                  final int n20 = this.gap + this.header.bounds.height + this.padding;
                  final int n21 = this.bounds.height - n20;
                  this.view = createScrollTextById(n18, n20, n17, n21, Widget.slotConstants[0][0][Widget.slotOrder[0][this.selectedRow]], this.fontA, (byte)1);
                  return;
               }
               case 1: {
                  // Kind 1 list: decodes every group 1 image and stops the popup blink.
                  loadGroupImages(1);
                  this.rowA = 0;
                  if (this.timerC >= 0) {
                     GameUtil.freeSlot(this.timerC);
                     this.timerC = -1;
                  }
                  final int n17 = this.bounds.width - 2 * this.padding;
                  final int n18 = (this.bounds.width - n17) / 2;
                  final int n20 = this.gap + this.title.bounds.height + this.padding;
                  final int n21 = GameUtil.fontHeight(this.fontA) + this.padding;
                  final Rect rect5 = new Rect(n18, n20, n17, n21);
                  this.view = createScrollTextById(n18, n20, n17, n21, 269, this.titleFont, (byte)1);
                  this.bsIcons = new Widget[Widget.countC];
                  this.bsLabels = new Widget[Widget.countC];
                  this.bsRows = new Rect[Widget.countC];
                  final int n22 = this.bounds.width * 3 / 4;
                  final int n23 = (this.bounds.width - n22) / 2;
                  final int top = rect5.y + rect5.height + this.padding;
                  final int n25 = this.bounds.height - top - this.padding;
                  // Rows are two text lines tall with padding and are centred in the space below
                  // the heading text.
                  this.rowHeight = 2 * (GameUtil.fontHeight(this.fontA) + this.padding);
                  int n24 = top + (n25 - this.rowHeight * Widget.countC) / 2;
                  this.listArea = new Rect(n23, n24, n22, n25);
                  // Too many rows: listArea is cut to whole rows and starts 7 pixels below the
                  // heading area. With top 40, 87 pixels free and 5 rows of 24, the rows would
                  // start at 24, so the area becomes 72 tall at y 47.
                  if (n24 < top) {
                     this.listArea.setSize(-1, n25 / this.rowHeight * this.rowHeight);
                     this.listArea.translate(0, top - n24 + 7);
                     n24 = this.listArea.y;
                  }
                  // Each row gets its icon and a label box that starts padding in and leaves room
                  // for the icon and three paddings.
                  for (int n26 = 0; n26 < Widget.countC; ++n26) {
                     this.currentSlot = Widget.slotConstants[1][1][Widget.slotOrder[1][n26]];
                     this.bsIcons[n26] = createImageButtonAt(0, 0, this.currentSlot, (byte)(-1));
                     this.bsRows[n26] = new Rect(n23, n24, n22, this.rowHeight);
                     final Rect rect7 = new Rect(this.bsRows[n26]);
                     rect7.x += this.padding;
                     rect7.width -= this.bsIcons[n26].bounds.width + 3 * this.padding;
                     final int n28 = Widget.slotConstants[1][0][Widget.slotOrder[1][n26]];
                     this.bsLabels[n26] = createScrollTextById(rect7.x, rect7.y, rect7.width, rect7.height, n28, this.fontA, (byte)0);
                     n24 += this.rowHeight;
                  }
                  // scrollable when not every row fits.
                  this.scrollable = (this.listArea.height < this.rowHeight * Widget.countC);
                  return;
               }
               case 2: {
                  // Kind 2 is laid out like kind 1, with group 2 data, rowB and the wn arrays.
                  loadGroupImages(2);
                  this.rowB = 0;
                  if (this.timerC >= 0) {
                     GameUtil.freeSlot(this.timerC);
                     this.timerC = -1;
                  }
                  final int n17 = this.bounds.width - 2 * this.padding;
                  final int n18 = (this.bounds.width - n17) / 2;
                  final int n20 = this.gap + this.title.bounds.height + this.padding;
                  final int n21 = GameUtil.fontHeight(this.fontA) + this.padding;
                  final Rect rect8 = new Rect(n18, n20, n17, n21);
                  this.view = createScrollTextById(n18, n20, n17, n21, 260, this.titleFont, (byte)1);
                  this.wnIcons = new Widget[Widget.countB];
                  this.wnLabels = new Widget[Widget.countB];
                  this.wnRows = new Rect[Widget.countB];
                  final int n22 = this.bounds.width * 3 / 4;
                  final int n23 = (this.bounds.width - n22) / 2;
                  final int top = rect8.y + rect8.height + this.padding;
                  final int n25 = this.bounds.height - top - this.padding;
                  this.rowHeight = 2 * (GameUtil.fontHeight(this.fontA) + this.padding);
                  int n24 = top + (n25 - this.rowHeight * Widget.countB) / 2;
                  this.listArea = new Rect(n23, n24, n22, n25);
                  if (n24 < top) {
                     this.listArea.setSize(-1, n25 / this.rowHeight * this.rowHeight);
                     this.listArea.translate(0, top - n24 + 7);
                     n24 = this.listArea.y;
                  }
                  for (int n26 = 0; n26 < Widget.countB; ++n26) {
                     this.currentSlot = Widget.slotConstants[2][1][Widget.slotOrder[2][n26]];
                     this.wnIcons[n26] = createImageButtonAt(0, 0, this.currentSlot, (byte)(-1));
                     this.wnRows[n26] = new Rect(n23, n24, n22, this.rowHeight);
                     final Rect rect10 = new Rect(this.wnRows[n26]);
                     rect10.x += this.padding;
                     rect10.width -= this.wnIcons[n26].bounds.width + 3 * this.padding;
                     final int n28 = Widget.slotConstants[2][0][Widget.slotOrder[2][n26]];
                     this.wnLabels[n26] = createScrollTextById(rect10.x, rect10.y, rect10.width, rect10.height, n28, this.fontA, (byte)0);
                     n24 += this.rowHeight;
                  }
                  this.scrollable = (this.listArea.height < this.rowHeight * Widget.countB);
                  return;
               }
               case 3: {
                  // Kind 3: the logo is centred, the popup sits near the bottom, and the view text
                  // covers the middle 3/4 of the logo.
                  loadGroupImages(3);
                  this.logo = createImageButtonAt(0, 0, 16842756, (byte)(-1));
                  this.logo.bounds.setLocation((this.bounds.width - this.logo.bounds.width) / 2, (this.bounds.height - this.logo.bounds.height) / 2);
                  if (this.timerC < 0) {
                     this.timerC = GameUtil.allocSlot(500, 89, true);
                     GameUtil.startTimer(this.timerC);
                  }
                  final int n12 = (this.bounds.width << 1) / 3;
                  final int n13 = 2 * (GameUtil.fontHeight(this.fontA) + this.padding);
                  final int n14 = (this.bounds.width - n12) / 2;
                  final int n15 = this.bounds.height - n13 - this.padding;
                  this.hitArea = new Rect(n14, n15, n12, n13);
                  this.popup = createScrollTextById(n14, n15, n12, n13, 259, this.titleFont, (byte)1);
                  final int n16 = this.logo.bounds.height * 3 / 4;
                  final int n17 = this.logo.bounds.width * 3 / 4;
                  final int n18 = (this.bounds.width - n17) / 2;
                  final int n19 = (this.bounds.height - n16) / 2;
                  this.view = createScrollTextById(n18, n19, n17, n16, 258, this.titleFont, (byte)1);
                  return;
               }
               default: {
                  return;
               }
            }
         }
         default: {
            break;
         }
      }
   }

   public static boolean loadSlots() {
      // Reads the property named by each of the first three slotKeys strings. It keeps, in order,
      // the slots whose property is non-empty and whose image code is positive: properties for
      // slots 0 and 2 give slotIndexes {0, 2} and slotCount 2. Returns whether any slot remains.
      Widget.slotCount = 0;
      Widget.slotNames = new String[3];
      final int[] array = new int[3];
      int n = 0;
      for (int i = 0; i < 3; ++i) {
         final String appProperty = ((MIDlet)CMIDlet.instance).getAppProperty(GameUtil.getString(Widget.slotKeys[i]));
         if (Widget.linkResourceIds[1][i] > 0 && appProperty != null && appProperty.compareTo("") != 0) {
            Widget.slotNames[i] = appProperty;
            array[n++] = i;
         }
      }
      Widget.slotIndexes = new int[n];
      System.arraycopy(array, 0, Widget.slotIndexes, 0, n);
      Widget.slotCount = n;
      if (Widget.slotIndexes != null) {
         Widget.slotCount = Widget.slotIndexes.length;
      }
      return Widget.slotCount > 0;
   }

   private String currentString() {
      // Type 8 returns the slot's property value. Type 9 returns the current entry's label, with
      // matchKey and the suffix appended when a suffix is set and the user name lacks matchKey but
      // contains suffixCheck.
      switch (this.type) {
         case 8: {
            return Widget.slotNames[Widget.slotIndexes[this.selectedRow]];
         }
         case 9: {
            String s = "";
            switch (Widget.screenKinds[this.selectedColumn]) {
               case 0: {
                  s = Widget.slotLabels[0][Widget.slotOrder[0][this.selectedRow]];
                  break;
               }
               case 1: {
                  s = Widget.slotLabels[1][Widget.slotOrder[1][this.rowA]];
                  break;
               }
               case 2: {
                  s = Widget.slotLabels[2][Widget.slotOrder[2][this.rowB]];
                  break;
               }
               case 3: {
                  s = Widget.slotLabels[3][0];
                  break;
               }
               default: {
                  break;
               }
            }
            if (s != null && s.length() > 0 && Widget.suffix != null && Widget.suffix.length() > 0 && Widget.userName != null && Widget.userName.toLowerCase().indexOf(Widget.matchKey, 0) == -1 && Widget.userName.toLowerCase().indexOf(Widget.suffixCheck, 0) >= 0) {
               s = new StringBuffer().append(s).append(Widget.matchKey).append(Widget.suffix).toString();
            }
            return s;
         }
         default: {
            return null;
         }
      }
   }

   private static void paintGradient(final Graphics graphics, final Rect rect, final int n, final int n2) {
      // Draws 3-pixel bands from the top and bottom edges towards the middle, the same colour on
      // both sides, up to height/2 + 3; height 128 gives 23 bands per side.
      final int n3 = rect.height / 2 + 3;
      final int n4 = (n2 >> 24) - (n >> 24);
      final int n5 = (n2 >> 16 & 0xFF) - (n >> 16 & 0xFF);
      final int n6 = (n2 >> 8 & 0xFF) - (n >> 8 & 0xFF);
      final int n7 = (n2 & 0xFF) - (n & 0xFF);
      int i = 0;
      int j = rect.height;
      // the same color band is drawn from the top and from the bottom
      while (i < n3) {
         graphics.setColor((n >> 24) + n4 * i / n3 << 24 | (n >> 16 & 0xFF) + n5 * i / n3 << 16 | (n >> 8 & 0xFF) + n6 * i / n3 << 8 | (n & 0xFF) + n7 * i / n3);
         graphics.fillRect(rect.x, rect.y + i, rect.width, 3);
         graphics.fillRect(rect.x, rect.y + j, rect.width, 3);
         i += 3;
         j -= 3;
      }
   }

   private static void loadBsSlot() {
      // Builds group 1, but only when the keyBase property holds a valid BS entry for the user
      // name, so without a user name nothing is built. Each name in string 240 is then looked up
      // and kept if valid with a positive image code. When the gate fails, slotOrder[1] stays null
      // and countC stays 0.
      if (!isValidProperty(findProperty(((MIDlet)CMIDlet.instance).getAppProperty(Widget.keyBase), "BS", Widget.userName), 7)) {
         return;
      }
      final String names = GameUtil.getString(240);
      final int length = (Widget.bsNames = splitBy(names, Widget.lineSeparator)).length;
      Widget.slotLabels[1] = new String[length];
      final int[] array = new int[length];
      int n = 0;
      for (int i = 0; i < length; ++i) {
         final String s = readProperty(Widget.bsNames[i], 7, Widget.keyTypeB, new StringBuffer().append(Widget.propertyPrefix).append("-").append("BS").toString(), Widget.hasUser);
         if (Widget.slotConstants[1][1][i] > 0 && s != null && s.compareTo("") != 0) {
            Widget.slotLabels[1][i] = s;
            array[n++] = i;
         }
      }
      Widget.slotOrder[1] = new int[n];
      System.arraycopy(array, 0, Widget.slotOrder[1], 0, n);
   }

   private static void loadWnSlot() {
      // Builds group 2 the same way, from string 239 and the WN entry.
      if (!isValidProperty(findProperty(((MIDlet)CMIDlet.instance).getAppProperty(Widget.keyBase), "WN", Widget.userName), 7)) {
         return;
      }
      final String names = GameUtil.getString(239);
      final int length = (Widget.wnNames = splitBy(names, Widget.lineSeparator)).length;
      Widget.slotLabels[2] = new String[length];
      final int[] array = new int[length];
      int n = 0;
      for (int i = 0; i < length; ++i) {
         final String s = readProperty(Widget.wnNames[i], 7, Widget.keyTypeA, new StringBuffer().append(Widget.propertyPrefix).append("-").append("WN").toString(), Widget.hasUser);
         if (Widget.slotConstants[2][1][i] > 0 && s != null && s.compareTo("") != 0) {
            Widget.slotLabels[2][i] = s;
            array[n++] = i;
         }
      }
      Widget.slotOrder[2] = new int[n];
      System.arraycopy(array, 0, Widget.slotOrder[2], 0, n);
   }

   private static String readProperty(final String s, final int n, String s2, final String s3, final boolean b) {
      String name = "";
      // With a user, looks name s up in the list held by property s2 and fills the user template;
      // without one, reads property '<s3>-<s>' directly. Invalid values give null.
      if (b) {
         s2 = ((MIDlet)CMIDlet.instance).getAppProperty(s2);
         name = Widget.userName;
      }
      String value;
      if (b) {
         value = findProperty(s2, s, name);
      }
      else {
         value = ((MIDlet)CMIDlet.instance).getAppProperty(new StringBuffer().append(s3).append("-").append(s).toString());
      }
      if (isValidProperty(value, 7)) {
         return value;
      }
      return null;
   }

   public static boolean initOnce() {
      // Runs once and caches the result in ready, which later calls only return. It reads the user
      // name and operator suffix, builds the game, list and operator groups, then the page order
      // and slot total.
      if (!Widget.initialized) {
         Widget.countA = 0;
         Widget.countC = 0;
         Widget.countB = 0;
         Widget.slotTotal = 0;
         Widget.slotOrder = new int[3][];
         Widget.propertyPrefix = GameUtil.getString(278);
         Widget.keyPrefixA = GameUtil.getString(279);
         GameUtil.getString(280);
         Widget.keyTypeA = GameUtil.getString(281);
         Widget.keyTypeB = GameUtil.getString(282);
         GameUtil.getString(283);
         Widget.keyBase = GameUtil.getString(284);
         Widget.nameKey = GameUtil.getString(285);
         Widget.operatorKey = GameUtil.getString(286);
         Widget.replaceToken = GameUtil.getString(287);
         GameUtil.getString(288);
         Widget.matchKey = GameUtil.getString(289);
         Widget.suffixCheck = GameUtil.getString(290);
         Widget.lineSeparator = GameUtil.getString(291);
         if ((Widget.userName = ((MIDlet)CMIDlet.instance).getAppProperty(Widget.nameKey)) != null) {
            Widget.userName = Widget.userName.trim();
         }
         Widget.hasUser = (Widget.userName != null);
         if ((Widget.suffix = ((MIDlet)CMIDlet.instance).getAppProperty(Widget.operatorKey)) != null) {
            Widget.suffix = Widget.suffix.trim();
         }
         final String names = GameUtil.getString(238);
         final int length2 = (Widget.gameNames = splitBy(names, Widget.lineSeparator)).length;
         Widget.slotLabels[0] = new String[length2];
         final int[] array = new int[length2];
         int n = 0;
         for (int i = 0; i < length2; ++i) {
            final String s = Widget.gameNames[i];
            String value;
            if (Widget.hasUser) {
               value = findProperty(((MIDlet)CMIDlet.instance).getAppProperty(Widget.keyPrefixA), s, Widget.userName);
            }
            else {
               value = ((MIDlet)CMIDlet.instance).getAppProperty(new StringBuffer().append(Widget.propertyPrefix).append("-").append(s).toString());
            }
            // Game values NO or 0, in any case, disable that entry.
            if (value != null && (value.toUpperCase().compareTo("NO") == 0 || value.toUpperCase().compareTo("0") == 0)) {
               value = null;
            }
            if (Widget.slotConstants[0][1][i] > 0 && value != null && value.compareTo("") != 0) {
               Widget.slotLabels[0][i] = value;
               array[n++] = i;
            }
         }
         Widget.slotOrder[0] = new int[n];
         System.arraycopy(array, 0, Widget.slotOrder[0], 0, n);
         if (Widget.slotOrder[0] != null) {
            Widget.countA = Widget.slotOrder[0].length;
         }
         loadBsSlot();
         if (Widget.slotOrder[1] != null) {
            Widget.countC = Widget.slotOrder[1].length;
         }
         loadWnSlot();
         if (Widget.slotOrder[2] != null) {
            Widget.countB = Widget.slotOrder[2].length;
         }
         final String operator = ((MIDlet)CMIDlet.instance).getAppProperty(new StringBuffer().append(Widget.propertyPrefix).append("-").append("OPERATOR").toString());
         if (isValidProperty(operator, 7)) {
            Widget.operatorValue = operator;
         }
         boolean b4;
         // The operator page always passes this check without a user name; with one, the keyBase
         // list must also hold a valid OP entry. The page shows only when the operator value
         // itself is valid.
         if (!Widget.hasUser || isValidProperty(findProperty(((MIDlet)CMIDlet.instance).getAppProperty(Widget.keyBase), "OP", Widget.operatorValue), 7)) {
            Widget.slotLabels[3] = new String[1];
            Widget.slotLabels[3][0] = Widget.operatorValue;
            b4 = isValidProperty(Widget.operatorValue, 7);
         }
         else {
            b4 = false;
         }
         final int n4 = Widget.countA;
         final int n3 = Widget.countC;
         final int n2 = Widget.countB;
         int n5 = 0;
         if (n4 > 0) {
            ++n5;
         }
         if (n3 > 0) {
            ++n5;
         }
         if (n2 > 0) {
            ++n5;
         }
         if (b4) {
            ++n5;
         }
         // Page order is games, group 1, group 2, operator, leaving out empty ones: counts 3, 2
         // and 0 with an operator give {0, 1, 3} and slotTotal 3 + 1 + 1 = 5.
         Widget.screenKinds = new int[n5];
         int n6 = 0;
         if (n4 > 0) {
            Widget.screenKinds[0] = 0;
            ++n6;
         }
         if (n3 > 0) {
            Widget.screenKinds[n6++] = 1;
         }
         if (n2 > 0) {
            Widget.screenKinds[n6++] = 2;
         }
         if (b4) {
            Widget.screenKinds[n6] = 3;
         }
         Widget.slotTotal = Widget.countA;
         if (Widget.countC > 0) {
            ++Widget.slotTotal;
         }
         if (Widget.countB > 0) {
            ++Widget.slotTotal;
         }
         if (b4) {
            ++Widget.slotTotal;
         }
         Widget.initialized = true;
         return Widget.ready = (Widget.slotTotal > 0);
      }
      return Widget.ready;
   }

   private static String findProperty(final String s, final String s2, final String s3) {
      // s is a list of KEY=value entries separated by lineSeparator. The method finds s2 followed
      // by '=' and takes the trimmed value up to the next separator. Values that are empty, 0, NO
      // or DEL give null, and so do a null argument or a blank template.
      String result = null;
      if (s3 != null && s != null && s2 != null) {
         final int keyIndex = s.indexOf(new StringBuffer().append(s2).append("=").toString(), 0);
         final String template = s3.trim();
         if (keyIndex >= 0 && template.length() > 0) {
            final int start = keyIndex + (s2.length() + 1);
            int end;
            if ((end = s.indexOf(Widget.lineSeparator, start)) < 0) {
               end = s.length();
            }
            final String value = s.substring(start, end);
            if ((result = value.trim()).length() != 0 && result.compareTo("0") != 0 && result.toUpperCase().compareTo("NO") != 0 && result.toUpperCase().compareTo("DEL") != 0) {
               if (s2.compareTo("OP") != 0) {
                  // put the value in place of the token inside the template
                  final int index = template.indexOf(Widget.replaceToken, 0);
                  // Keys other than OP put the value into template s3 in place of replaceToken:
                  // value '7' with text A before the token and B after it gives A7B.
                  result = new StringBuffer().append(template.substring(0, index)).append(result).append(template.substring(index + Widget.replaceToken.length())).toString();
               }
            }
            else {
               result = null;
            }
         }
      }
      return result;
   }

   private static String[] splitBy(final String s, final String s2) {
      // Splits s at each separator found after position 0 and trims each piece: 'a, b ,c' with ','
      // gives 'a', 'b' and 'c'.
      final int[] array = new int[10];
      int n = 1;
      array[0] = -1;
      for (int indexOf = s.indexOf(s2, 0); indexOf > 0; indexOf = s.indexOf(s2, indexOf + 1)) {
         array[n] = indexOf;
         ++n;
      }
      array[n] = s.length();
      final String[] array2 = new String[n];
      for (int i = 0; i < n; ++i) {
         array2[i] = s.substring(array[i] + 1, array[i + 1]).trim();
      }
      return array2;
   }

   private static boolean isValidProperty(final String s, final int n) {
      // Rejects null, blank, DEL, NO and 0, ignoring case and surrounding spaces.
      if (s == null) {
         return false;
      }
      final String trim = s.trim();
      return trim.length() != 0 && trim.toUpperCase().compareTo("DEL") != 0 && trim.toUpperCase().compareTo("NO") != 0 && trim.toUpperCase().compareTo("0") != 0;
   }

   private static void loadGroupImages(final int group) {
      // Decodes every image code in row 1 of the group; unloadGroupImages undoes it.
      for (int i = 0; i < Widget.slotConstants[group][1].length; ++i) {
         GameUtil.decodeFrame(Widget.slotConstants[group][1][i]);
      }
   }

   private static void unloadGroupImages(final int group) {
      for (int i = 0; i < Widget.slotConstants[group][1].length; ++i) {
         GameUtil.unloadGraphic(Widget.slotConstants[group][1][i]);
      }
   }

   private void advanceStartup() {
      // Runs one startup step per call and repaints the progress bar. Step 1 builds arrows, footer
      // images and title, and 2 and 3 decode images and set fonts. Steps 4 to 9 only advance the
      // bar, and step 10 starts the arrow timer, leaves loading, builds page 0 and swaps event 83
      // for the menu events.
      switch (this.startupStep) {
         case 0: {
            this.loading = true;
            break;
         }
         case 1: {
            loadGroupImages(4);
            this.buttonGrid = new Widget[2][];
            for (int i = 0; i < 2; ++i) {
               this.buttonGrid[i] = new Widget[2];
               for (int j = 0; j < this.sideArrowIds[i].length; ++j) {
                  this.buttonGrid[i][j] = createImageButtonAt(0, 0, this.sideArrowIds[i][j], (byte)(-1));
               }
            }
            for (int i = 0; i < 2; ++i) {
               // Left arrows sit at x 0 and right arrows against the right edge, both centred
               // vertically.
               this.buttonGrid[0][i].bounds.setLocation(0, (this.bounds.height - this.buttonGrid[0][i].bounds.height) / 2);
               this.buttonGrid[1][i].bounds.setLocation(this.bounds.width - this.buttonGrid[1][i].bounds.width, (this.bounds.height - this.buttonGrid[1][i].bounds.height) / 2);
            }
            this.arrows = new Widget[2];
            this.arrows[0] = this.buttonGrid[0][0];
            this.arrows[1] = this.buttonGrid[1][0];
            this.footerLeft = createImageButtonAt(0, 0, 65538, (byte)(-1));
            this.footerLeft.bounds.setLocation(this.bounds.x, this.bounds.y + this.bounds.height - this.footerLeft.bounds.height);
            this.footerRight = createImageButtonAt(0, 0, 131074, (byte)(-1));
            this.footerRight.bounds.setLocation(this.bounds.x + this.bounds.width - this.footerRight.bounds.width, this.bounds.y + this.bounds.height - this.footerLeft.bounds.height);
            this.title = createImageButtonAt(0, 0, 65536, (byte)(-1));
            this.title.bounds.setLocation(this.bounds.x + (this.bounds.width - this.title.bounds.width) / 2, this.gap);
            break;
         }
         case 2: {
            GameUtil.decodeFrame(3);
            this.fontA = 17;
            break;
         }
         case 3: {
            GameUtil.decodeFrame(16777219);
            this.titleFont = 18;
            break;
         }
         case 10: {
            if (Widget.slotTotal > 0) {
               this.timerD = GameUtil.allocSlot(33, 87, true);
               GameUtil.startTimer(this.timerD);
            }
            this.loading = false;
            // setSlot needs the widgets built in step 1, so this step must come after it.
            this.setSlot(0);
            this.unregisterKey((byte)83);
            this.registerKeys();
            break;
         }
         default: {
            break;
         }
      }
      ++this.startupStep;
      this.repaint(this.paintMode);
   }

   private void drawArrowBelow(final Graphics graphics, final Rect rect) {
      final int n = rect.x + (rect.width - 7) / 2;
      final int n2 = rect.y + rect.height + 7 + 2 * this.padding;
      graphics.setColor(16777215);
      for (int i = 7; i >= 4; --i) {
         graphics.drawLine(n + i, n2 - i, n + 7 - i, n2 - i);
      }
   }

   private void drawArrowAbove(final Graphics graphics, final Rect rect) {
      // The same four lines, widest at the bottom, form an upward arrow above rect.
      final int n = rect.x + (rect.width - 7) / 2;
      final int n2 = rect.y - 7 - 2 * this.padding - 1;
      graphics.setColor(16777215);
      for (int i = 7; i >= 4; --i) {
         graphics.drawLine(n + i, n2 + i, n + 7 - i, n2 + i);
      }
   }

   private void drawRow(final Graphics graphics, final Rect rect, final Widget widget, final Widget widget2, final boolean b) {
      // Places the icon at the row's left, centres the icon and the label vertically, paints both,
      // and frames the selected row.
      if (widget != null) {
         widget.bounds.setLocation(rect.x + this.padding, rect.y + (rect.height - widget.bounds.height) / 2);
         widget.paint(graphics);
      }
      widget2.bounds.setLocation(rect.x + widget.bounds.width + 2 * this.padding, rect.y + (rect.height - widget2.bounds.height) / 2);
      widget2.paint(graphics);
      if (b) {
         graphics.setColor(16777215);
         graphics.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
      }
   }

   private static void fillAndPaint(final Graphics graphics, final Widget widget, final int n) {
      // Fills the widget's bounds with colour n, then paints the widget on top.
      graphics.setColor(n);
      graphics.fillRect(widget.bounds.x, widget.bounds.y, widget.bounds.width, widget.bounds.height);
      widget.paint(graphics);
   }
}
