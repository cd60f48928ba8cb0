/*
 * Static game helpers for a MIDP game, all sharing static state. Date and letter-checksum routines
 * reduce text and numbers to single digits that fill glyphMetrics. Bitmap-font code measures,
 * wraps and draws byte strings through per-font glyph tables, which must be filled before any text
 * call. A bit-set-backed event queue takes event numbers. A pool of 15 sound slots keeps its state
 * in parallel per-slot arrays plus one bit per slot in several short masks.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
  extends BaseScreen
  implements Runnable
{
  /**
   * One flag per track; setSlotQueued clears them when a slot stops being queued.
   */
  private static boolean[] soundActive = new boolean[20];
  public static int soundCount;
  private static long timerStart;
  private static long timerLast;
  private static int tickCount;
  private static RecordStore recordStore;
  private static byte loadStage;
  /**
   * Parallel to resourceSizes and resourceEntries: position n in each of the three arrays refers
   * to the same file.
   */
  private static final String[] resourceFiles = { "/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res" };
  private static int[] resourceSizes = new int[6];
  private static byte[][][] resourceEntries = new byte[6][][];
  private static int[] entryOffsets;
  private static short selectedIndex;
  private static short itemCount;
  public static byte[][][] animData;
  private static short[][][] soundFrames;
  private static short[] frameTable;
  private static short frameCount;
  private static final int[] byteTable = new int[256];
  private static byte[][] fontWidths;
  private static byte[][] fontHeights;
  private static int[][] fontOffsets;
  private static int[][] glyphMetrics;
  private static int[][] bestScores;
  private static byte[][][] paletteData;
  private static byte[][][] animationData;
  private static byte[] tempBuffer;
  private static int[] codeDigits;
  private static boolean setClipRequired;
  private static int offsetX;
  private static int offsetY;
  private static GameMap currentMap;
  private static Widget leftButton;
  private static Widget mainTile;
  private static Widget leftSprite;
  public static Widget currentScreen;
  private static Widget rightButton;
  private static int activeSound;
  /**
   * Per-font image code passed to getImage for the glyph sheet.
   */
  private static int[] codes2;
  /**
   * Maps a font number to its glyph set, the index used in bufferSet2, bufferSet3 and lineHeights.
   */
  private static byte[] bufferSet1;
  private static byte[] spaceWidths;
  private static byte[] charSpacing;
  private static int[] lineHeights;
  private static Hashtable[] bufferSet3;
  private static byte[][][] bufferSet2;
  public static byte displayMode;
  /**
   * Per-slot state for the 15 sound slots used by allocateSlot lives in nodeTimes through
   * increments; slotTypes holds -10 for a free slot.
   */
  private static Rect viewRect;
  /**
   * Bit set of queued events: event n lives in word n >> 5, bit n & 31.
   */
  private static int[] eventFlags;
  /**
   * Holds up to 30 distinct events; counterL is the count written and counterM the read cursor
   * used by nextQueued.
   */
  private static int[] eventQueue;
  private static int counterL;
  private static int counterM;
  public static Widget[][] screens;
  public static int[] keyStates;
  private static Widget[][][] widgetSets;
  private static GameUtil instance;
  private static short[] nodeTimes;
  private static short[] limits;
  private static byte[] lastTrack;
  private static short[] fallbackPositions;
  private static byte[] slotTypes;
  private static byte[] increments;
  /**
   * Each of these masks keeps one bit per sound slot, bit i for slot i.
   */
  private static short displayMask;
  private static short bitmask;
  private static short doneMask;
  private static short cancelMask;
  private static short awaitMask;
  private static short unlockMask;
  private static short currentMask;
  private static byte[] mapRow;
  private static byte[] mapColumn;
  static int bitCount;
  private static AudioHelper audio;
  private static Image backgroundImage;
  
  // date holds day, month and year
  private static final boolean questionsAnswered(int[] date)
  {
    // Day, month and year are read from positions 0, 1 and 2.
    int i = date[0];
    int j = date[1];
    int k = date[2];
    if ((k < 1000) || (k > 9999)) {
      return false;
    }
    if ((i <= 0) || (i > 31) || (j <= 0) || (j > 12)) {
      return false;
    }
    // The 31st is rejected in February and in the four 30-day months.
    if ((i == 31) && ((j == 2) || (j == 4) || (j == 6) || (j == 9) || (j == 11))) {
      return false;
    }
    // February 30 is always rejected; February 29 is rejected only when the year is not a multiple
    // of 4, so 2024 passes and 2023 fails.
    if ((j == 2) && ((i == 30) || (i == 29) && ((k & 0x3) != 0))) {
      return false;
    }
    return true;
  }
  
  /**
   * Fills the four metrics for one entry: 0 is the digital root of the first three fontOffsets
   * values, 1 the letter checksum of fontHeights, 2 the consonant checksum with 11 and 22 kept,
   * and 3 fontOffsets[index][0] unchanged.
   */
  private static final void buildGlyphMetrics(int index)
  {
    glyphMetrics[index] = new int[4];
    glyphMetrics[index][0] = digitSumByMode(fontOffsets[index], 0);
    glyphMetrics[index][2] = wrapTextByMode(fontHeights[index], 2);
    glyphMetrics[index][1] = wrapTextByMode(fontHeights[index], 1);
    glyphMetrics[index][3] = digitSumByMode(fontOffsets[index], 3);
  }
  
  private static final void clearGlyphMetrics(int index)
  {
    // Drops every per-index table together, so buildGlyphMetrics must not run again for this index
    // until its inputs are set anew.
    fontWidths[index] = null;
    fontHeights[index] = null;
    fontOffsets[index] = null;
    glyphMetrics[index] = null;
    bestScores[index] = null;
    paletteData[index] = null;
    animationData[index] = null;
  }
  
  private static final void clearTempBuffers()
  {
    tempBuffer = null;
    codeDigits = null;
    setClipRequired = true;
  }
  
  private static final boolean isSeekMode(int mode)
  {
    return (mode == 2) || (mode == 1);
  }
  
  private static final int wrapTextByMode(byte[] text, int mode)
  {
    // Any mode other than 1 or 2 returns -1.
    int i = -1;
    switch (mode)
    {
    case 1: 
      // Mode 1 uses only the letters and reduces fully, so 11 and 22 are folded too.
      i = checksumDigits(filterLetters(text), false);
      break;
    case 2: 
      // keeps the non-vowel letters; 'y' and 'w' are kept or dropped by their neighbours
      int j = 0;
      byte[] kept = new byte[text.length];
      int k = 0;
      for (int m = 0; m < text.length; m++) {
        if (!isVowelByte(text[m]))
        {
          if ((text[m] != 121) && (text[m] != 89))
          {
            if ((text[m] != 119) && (text[m] != 87))
            {
              // k is 1 right after a vowel or a dropped 'y' or 'w', and 0 after a kept letter;
              // spaces set it to 0 and are never copied.
              k = 0;
              if (text[m] != 32) {
                kept[(j++)] = text[m];
              }
            }
            else if ((m < text.length - 1) && (text[(m + 1)] != 32) || (k == 0))
            {
              kept[(j++)] = text[m];
              k = 0;
            }
            else
            {
              k = 1;
            }
          }
          else if ((m != 0) && (text[(m - 1)] != 32) && ((m >= text.length - 1) || (text[(m + 1)] == 32) || (k != 0)))
          {
            k = 1;
          }
          else
          {
            kept[(j++)] = text[m];
            k = 0;
          }
        }
        else
        {
          k = 1;
        }
      }
      byte[] result = new byte[j];
      System.arraycopy(kept, 0, result, 0, j);
      // Master numbers are kept here, so a sum of 29 returns 11 instead of 2.
      i = checksumDigits(result, true);
    }
    return i;
  }
  
  private static final int digitSumByMode(int[] values, int mode)
  {
    int i = -1;
    switch (mode)
    {
    case 0: 
      i = digitalRoot(values[0] + values[1] + values[2], false);
      break;
    case 3: 
      // Mode 3 passes the first value through; other modes return -1.
      i = values[0];
    }
    return i;
  }
  
  // sums the digits until one digit is left; 11 and 22 stay when keepMaster is set
  private static final int digitalRoot(int value, boolean keepMaster)
  {
    // Example: 1987 sums to 25, then to 7; with keepMaster, 29 sums to 11 and stops there.
    while ((value >= 10) && ((!keepMaster) || ((value != 11) && (value != 22)))) {
      for (int i = 0;; value /= 10) {
        if (value != 0)
        {
          i += value % 10;
        }
        else
        {
          value = i;
          break;
        }
      }
    }
    return value;
  }
  
  // letters count 1 to 9 in turn from 'a'
  private static final int checksumDigits(byte[] text, boolean keepMaster)
  {
    int i = 0;
    for (int j = 0; j < text.length; j++) {
      // The modulo wraps letter values, so "abc" scores 1+2+3 = 6 and 'j' scores 1 again.
      i += (toLowerByte(text[j]) - 97) % 9 + 1;
    }
    return digitalRoot(i, keepMaster);
  }
  
  /**
   * Copies only bytes that pass isAsciiLetter, in their order, and trims the array to that count.
   */
  private static final byte[] filterLetters(byte[] text)
  {
    int i = 0;
    byte[] letters = new byte[text.length];
    for (int j = 0; j < text.length; j++) {
      if (isAsciiLetter(text[j])) {
        letters[(i++)] = text[j];
      }
    }
    byte[] result = new byte[i];
    System.arraycopy(letters, 0, result, 0, i);
    return result;
  }
  
  /**
   * Returns a new array holding each input byte once; the input is left unchanged.
   */
  public static final byte[] shuffleBytes(byte[] data)
  {
    int i = -1;
    byte[] shuffled = new byte[data.length];
    boolean[] taken = new boolean[data.length];
    for (int j = 0; j < data.length; j++)
    {
      // k becomes -(r+1) for the value r returned, so the loop below stops on the untaken position
      // numbered r, counting from 0 among the untaken ones.
      int k = -nextRandomBelow(data.length - j) - 1;
      i = -1;
      while (k < 0)
      {
        // Example with length 3, position 0 taken and r = 1: i passes 0, counts 1 and 2, and lands
        // on 2.
        i++;
        if (!taken[i]) {
          k++;
        }
      }
      shuffled[i] = data[j];
      taken[i] = true;
    }
    return shuffled;
  }
  
  /**
   * Keeps the widget's bottom edge and shrinks its clip to the given percentage of the original
   * height.
   */
  private static final void adjustBounds(Widget widget, int percent, boolean refresh)
  {
    // When refresh is set, setSelectedLine is called with paintMode both before and after the clip
    // change.
    if (refresh) {
      widget.setSelectedLine(widget.paintMode);
    }
    Rect rect = new Rect(widget.bounds);
    // Example: y 10 and height 100 give bottom() 110; at 30 percent, i is 80, so the height
    // becomes 100 - 70 = 30 and y becomes 80.
    int i = rect.bottom() - rect.height * percent / 100;
    rect.height -= i - rect.y;
    rect.y = i;
    widget.setClipRect(rect);
    if (refresh) {
      widget.setSelectedLine(widget.paintMode);
    }
  }
  
  private static final byte[] buildTextBlock(byte[] values)
  {
    // Each value picks one of a run of entries in group 3: 1 to 25 gives the first, 26 to 50 the
    // second, and so on, so values {30, 1, 76} choose 217, 220 and 227.
    byte[] block = getResourceEntry((byte)3, 216 + (values[0] - 1) / 25);
    block = concatBytes(concatBytes(block, "\n\n".getBytes()), getResourceEntry((byte)3, 220 + (values[1] - 1) / 25));
    // The three entries are joined with a blank line between each pair.
    return concatBytes(concatBytes(block, "\n\n".getBytes()), getResourceEntry((byte)3, 224 + (values[2] - 1) / 25));
  }
  
  private static final void releaseScreens()
  {
    // The held sound slot is freed before the widget references are dropped; -1 marks that none is
    // held.
    if (activeSound >= 0)
    {
      freeSlot(activeSound);
      activeSound = -1;
    }
    currentMap = null;
    leftButton = null;
    mainTile = null;
    leftSprite = null;
    currentScreen = null;
    rightButton = null;
  }
  
  public static final int charIndex(char ch, int font)
  {
    Integer index;
    // Looks the character up in the table of the font's glyph set; -1 means the set has no glyph
    // for it.
    if ((index = (Integer)bufferSet3[bufferSet1[font]].get(new Character(ch))) == null) {
      return -1;
    }
    return index.intValue();
  }
  
  static int charWidth(char ch, int font)
  {
    if (ch == ' ') {
      return spaceWidths[font];
    }
    int i;
    if ((i = charIndex(ch, font)) == -1) {
      // Unknown characters count a fixed 5 pixels, the same as textWidth and drawText use.
      return 5;
    }
    return bufferSet2[bufferSet1[font]][i][1];
  }
  
  static int textWidth(byte[] text, int font)
  {
    return textWidth(text, 0, text.length, font);
  }
  
  /**
   * Measures bytes from start up to but not including end; spaces add only spaceWidths and
   * newlines add nothing.
   */
  static int textWidth(byte[] text, int start, int end, int font)
  {
    int i = 0;
    start--;
    while (++start < end)
    {
      char ch;
      if ((ch = charAt(text, start)) == ' ')
      {
        i += spaceWidths[font];
        continue;
      }
      int j;
      if ((j = charIndex(ch, font)) == -1)
      {
        if (ch != '\n')
        {
          i += 5;
          new StringBuffer().append("!!! Char not found: ").append(ch).append(" !!!").toString();
        }
        continue;
      }
      // Byte 1 of a glyph record is its advance, and negative values in bytes 2 and 3 pull the
      // next glyph closer.
      int k = i + bufferSet2[bufferSet1[font]][j][1];
      if (bufferSet2[bufferSet1[font]][j][2] < 0) {
        k += bufferSet2[bufferSet1[font]][j][2];
      }
      if (bufferSet2[bufferSet1[font]][j][3] < 0) {
        k += bufferSet2[bufferSet1[font]][j][3];
      }
      i = k + charSpacing[font];
    }
    // The spacing added after the last glyph is taken back, so an empty range returns minus the
    // font's spacing.
    return i - charSpacing[font];
  }
  
  static int lineHeight(int font)
  {
    return lineHeights[bufferSet1[font]];
  }
  
  // returns the line start offsets; icons written as ^id^ are stored as
  // [id, line, position, width, length in text]
  public static int[] wrapLines(byte[] text, int[][] icons, int maxWidth, int font)
  {
    int length = text.length;
    int lineCount = 0;
    int lastSpace = 0;
    int iconIndex = -1;
    // Worst case is one line per byte; the array is trimmed to lineCount at the end.
    int[] lineStarts = length < 3 ? new int[3] : new int[length];
    lineStarts[(lineCount++)] = 0;
    int pendingIcons = 0;
    int firstIcon = 0;
    int pos = -1;
    while (++pos < length)
    {
      char ch = charAt(text, pos);
      // At most 11 icons are parsed, numbered 0 to 10, so icons needs at least 11 rows.
      if (('^' == ch) && (iconIndex < 10))
      {
        pendingIcons++;
        iconIndex++;
        icons[iconIndex] = new int[5];
        // The length starts at 2 for the two carets and grows by one per digit, so "^12^" gives id
        // 12 and length 4.
        icons[iconIndex][4] = 2;
        icons[iconIndex][1] = lineCount - 1;
        icons[iconIndex][3] = 0;
        icons[iconIndex][2] = pos;
        icons[iconIndex][0] = 0;
        int k = pos;
        k++;
        char digit = charAt(text, k);
        do
        {
          icons[iconIndex][4]++;
          icons[iconIndex][0] = icons[iconIndex][0] * 10 + digit - 48;
          k++;
          digit = charAt(text, k);
        } while ('^' != digit);
        loadIcon(icons[iconIndex][0]);
        icons[iconIndex][3] = iconWidth(icons[iconIndex][0] & 0xFFFF, iconFrame(icons[iconIndex][0]));
        // Scanning resumes at the character after the closing caret.
        pos = k + 1;
        ch = charAt(text, pos);
      }
      if ((bufferSet1[font] == 3) || (bufferSet1[font] == 1) || (bufferSet1[font] == 2))
      {
        // Glyph sets 1, 2 and 3 are drawn upper case only, so the caller's text is overwritten in
        // place.
        ch = Character.toUpperCase(ch);
        text[pos] = (byte)ch;
      }
      if ((ch == '\n') || (ch == ' '))
      {
        // Line width is measured as the text between icons plus each icon's width, up to the
        // current space or newline.
        int k = lineStarts[(lineCount - 1)];
        int m = 0;
        for (int n = 0; n < pendingIcons; n++)
        {
          int[] icon = icons[(firstIcon + n)];
          m = m + textWidth(text, k, icon[2], font) + icon[3];
          k = icon[2] + icon[4];
        }
        if (m + textWidth(text, k, pos, font) > maxWidth)
        {
          if (0 != pendingIcons)
          {
            // When the last icon lies after the break point it moves to the next line: iconIndex
            // steps back so the rescan from lastSpace parses it again into the same row, now with
            // the new line number.
            if (lastSpace < icons[(firstIcon + pendingIcons - 1)][2])
            {
              firstIcon += pendingIcons - 1;
              iconIndex--;
            }
            else
            {
              firstIcon += pendingIcons;
            }
            pendingIcons = 0;
          }
          // Breaks at the last space when it lies on this line; the scan then restarts there.
          if (lastSpace > lineStarts[(lineCount - 1)])
          {
            lineStarts[(lineCount++)] = lastSpace;
            pos = lastSpace - 1;
          }
          else
          {
            // No space to break at: steps forward one character at a time until the width reaches
            // maxWidth, then starts the new line one character earlier.
            for (pos = lineStarts[(lineCount - 1)] + 1; textWidth(text, lineStarts[(lineCount - 1)], pos, font) < maxWidth; pos++) {}
            pos--;
            lineStarts[(lineCount++)] = pos;
            pos--;
          }
        }
        else if (ch == '\n')
        {
          // A newline that fits starts the next line at the newline itself, which drawText skips.
          lineStarts[(lineCount++)] = pos;
        }
        if (ch == ' ') {
          lastSpace = pos;
        }
      }
      if (pos == length - 1)
      {
        if (textWidth(text, lineStarts[(lineCount - 1)], length, font) > maxWidth)
        {
          if (lastSpace > lineStarts[(lineCount - 1)])
          {
            lineStarts[(lineCount++)] = lastSpace;
            pos = lastSpace - 1;
            continue;
          }
          for (pos = lineStarts[(lineCount - 1)] + 1; textWidth(text, lineStarts[(lineCount - 1)], pos, font) < maxWidth; pos++) {}
          pos--;
          lineStarts[(lineCount++)] = pos;
          pos--;
          continue;
        }
        // The final entry is always the text length, so line i runs from entry i up to entry i+1.
        lineStarts[(lineCount++)] = length;
      }
    }
    int[] result = new int[lineCount];
    System.arraycopy(lineStarts, 0, result, 0, lineCount);
    return result;
  }
  
  public static char charAt(byte[] text, int index)
  {
    if (text[index] < 0) {
      // Turns the signed byte into 0 to 255, so -23 becomes 233.
      return (char)(text[index] + 256);
    }
    return (char)text[index];
  }
  
  public static void setChar(byte[] text, char ch, int index)
  {
    // Only the low 8 bits of ch are stored.
    text[index] = (byte)ch;
  }
  
  public static void drawGlyphs(int glyph, int x, int y, Graphics graphics, int font)
  {
    // A missing glyph is shown as a 4-pixel wide bar of a fixed colour, one line high.
    if (glyph < 0)
    {
      graphics.setColor(16711680);
      graphics.fillRect(x, y, 4, lineHeight(font));
      return;
    }
    Image image = getImage(codes2[font]);
    // Byte 0 of the record gives the number of image parts that make up the glyph.
    for (int i = -1; ++i < bufferSet2[bufferSet1[font]][glyph][0];)
    {
      // Each part is packed in 40 bits, starting at bit 32: source x and y in 10 bits each, width
      // and height less one in 5 bits each, and x and y offsets in 5 bits each; 20 is the TOP |
      // LEFT anchor.
      int j = i * 40 + 32;
      graphics.drawRegion(image, readBits(10, bufferSet2[bufferSet1[font]][glyph], j), readBits(10, bufferSet2[bufferSet1[font]][glyph], j + 10), readBits(5, bufferSet2[bufferSet1[font]][glyph], j + 20) + 1, readBits(5, bufferSet2[bufferSet1[font]][glyph], j + 25) + 1, 0, x + readBits(5, bufferSet2[bufferSet1[font]][glyph], j + 30), y + readBits(5, bufferSet2[bufferSet1[font]][glyph], j + 35), 20);
    }
  }
  
  static void drawText(byte[] text, int x, int y, Graphics graphics, int font)
  {
    drawText(text, 0, text.length, x, y, graphics, font);
  }
  
  static void drawText(byte[] text, int start, int end, int x, int y, Graphics graphics, int font)
  {
    // Without a glyph image, the word "null" is drawn instead of the text.
    if (getImage(codes2[font]) == null)
    {
      graphics.drawString("null", x, y, 20);
      return;
    }
    int i = 0;
    int j = start - 1;
    while (++j < end)
    {
      char ch;
      if ((ch = charAt(text, j)) != '\n')
      {
        if (ch == ' ')
        {
          i += spaceWidths[font];
          continue;
        }
        int k;
        if ((k = charIndex(ch, font)) == -1)
        {
          drawGlyphs(k, x + i, y, graphics, font);
          i += 5;
          continue;
        }
        // A negative left offset pulls the glyph back, except for the first character of the
        // range.
        if ((bufferSet2[bufferSet1[font]][k][2] < 0) && (j != start)) {
          i += bufferSet2[bufferSet1[font]][k][2];
        }
        drawGlyphs(k, x + i, y, graphics, font);
        int m = i + bufferSet2[bufferSet1[font]][k][1];
        if (bufferSet2[bufferSet1[font]][k][3] < 0) {
          m += bufferSet2[bufferSet1[font]][k][3];
        }
        i = m + charSpacing[font];
      }
    }
  }
  
  public static final void addToQueue(int event)
  {
    // -1 is ignored, so callers can pass a lookup result without checking it.
    if (event == -1) {
      return;
    }
    // The flag is set even when the queue is full, so isQueued can be true for an event nextQueued
    // never returns.
    eventFlags[(event >> 5)] |= 1 << (event & 0x1F);
    // Duplicates are dropped, so each event sits in the queue at most once.
    if (counterL < 30)
    {
      for (int i = 0; i < counterL; i++) {
        if (eventQueue[i] == event) {
          return;
        }
      }
      eventQueue[(counterL++)] = event;
    }
  }
  
  public static final void removeFromQueue(int event)
  {
    if (!isQueued(event)) {
      return;
    }
    // Clears the flag, then shifts every entry after the match down one place.
    eventFlags[(event >> 5)] &= (1 << (event & 0x1F) ^ 0xFFFFFFFF);
    int i = counterL;
    for (int j = 0; j < counterL; j++)
    {
      if (eventQueue[j] == event)
      {
        i = j;
        counterL -= 1;
      }
      if (j >= i) {
        eventQueue[j] = eventQueue[(j + 1)];
      }
    }
  }
  
  public static final boolean isQueued(int event)
  {
    return (eventFlags[(event >> 5)] & 1 << (event & 0x1F)) != 0;
  }
  
  private static final void resetQueue()
  {
    counterL = 0;
    counterM = 0;
  }
  
  public static final void clearScreens()
  {
    for (byte b = 0; b < screens.length; b = (byte)(b + 1))
    {
      // keyStates[b] is used as the count of filled entries in screens[b].
      for (int i = 0; i < keyStates[b]; i++) {
        screens[b][i] = null;
      }
      keyStates[b] = 0;
    }
  }
  
  public static final Widget getScreen(byte group, int index)
  {
    return screens[group][index];
  }
  
  public static final int nextQueued()
  {
    // Read entries stay in the array; resetQueue rewinds both counters.
    if (counterM == counterL) {
      return -1;
    }
    return eventQueue[(counterM++)];
  }
  
  public static final boolean replaceQueued(int oldEvent, int newEvent)
  {
    if (isQueued(oldEvent))
    {
      removeFromQueue(oldEvent);
      addToQueue(newEvent);
      return true;
    }
    return false;
  }
  
  private static final void clearSlotFlags()
  {
    // Clears events 0 to 95 only; the queue itself is left as it is.
    for (int i = 0; i < 3; i++) {
      eventFlags[i] = 0;
    }
  }
  
  /**
   * These four wrappers differ only in their start position and in whether the slot loops.
   */
  private static final int startSoundDefault(byte type)
  {
    return allocateSlot(type, 0, -10, false);
  }
  
  private static final int startSound(byte type, int start)
  {
    return allocateSlot(type, start, -10, false);
  }
  
  private static final int startLoopDefault(byte type)
  {
    return allocateSlot(type, 0, -10, true);
  }
  
  private static final int startLoop(byte type, int start)
  {
    return allocateSlot(type, start, -10, true);
  }
  
  // takes the first free one of the 15 slots, -1 when all are in use
  private static final int allocateSlot(byte type, int start, int unused, boolean loop)
  {
    int i;
    for (i = 0; (i < 15) && (slotTypes[i] != -10); i++) {}
    if (i >= 15) {
      return -1;
    }
    // A new slot starts unqueued, shown as paused, not done and cancellable.
    increments[i] = 1;
    slotTypes[i] = type;
    limits[i] = ((short)soundFrames[type].length);
    nodeTimes[i] = ((short)start);
    fallbackPositions[i] = -10;
    displayMask &= (1 << i ^ 0xFFFFFFFF);
    bitmask &= (1 << i ^ 0xFFFFFFFF);
    doneMask &= (1 << i ^ 0xFFFFFFFF);
    cancelMask |= 1 << i;
    // Only types with more than one frame get a loop flag and a track; a single-frame type keeps
    // -10 in lastTrack.
    if (limits[i] > 1)
    {
      if (loop)
      {
        currentMask |= 1 << i;
        AudioHelper.setLoopActive(true);
      }
      else
      {
        currentMask &= (1 << i ^ 0xFFFFFFFF);
      }
      short frame;
      if ((frame = readFrameValue(i, start)) > 0)
      {
        // The track is made muted and waits in awaitMask until setSlotQueued unmutes it.
        lastTrack[i] = ((byte)allocSlot(frame, i + 50, false));
        muteSlot(lastTrack[i]);
        awaitMask |= 1 << i;
      }
      else
      {
        lastTrack[i] = -10;
      }
    }
    else
    {
      lastTrack[i] = -10;
    }
    bitCount += 1;
    buildSlot(i, nodeTimes[i]);
    return i;
  }
  
  public static final boolean isUnlocked(int slot)
  {
    return (unlockMask & 1 << slot) == 0;
  }
  
  private static final void setSlotQueued(int slot, boolean queued)
  {
    if (slot < 0) {
      return;
    }
    if (queued)
    {
      bitmask |= 1 << slot;
      if ((limits[slot] > 1) && (readFrameValue(slot, 0) > 0) && (lastTrack[slot] >= 0))
      {
        unmuteSlot(lastTrack[slot]);
        awaitMask &= (1 << slot ^ 0xFFFFFFFF);
      }
      // Checks whether any looping slot other than this one is still not queued; when none is,
      // looping is turned off.
      short loops = (short)(currentMask & (1 << slot ^ 0xFFFFFFFF));
      for (int j = 0; j < bitCount; j++) {
        if ((j != slot) && ((bitmask & 1 << j) != 0)) {
          loops &= (1 << j ^ 0xFFFFFFFF);
        }
      }
      if (loops == 0) {
        AudioHelper.setLoopActive(false);
      }
      // Posts event 63 each time a slot becomes queued.
      addToQueue(63);
    }
    else
    {
      bitmask &= (1 << slot ^ 0xFFFFFFFF);
      if (limits[slot] > 1)
      {
        if ((readFrameValue(slot, 0) > 0) && (lastTrack[slot] >= 0))
        {
          byte track;
          // -1000 clears every track's active flag; any other track number clears only its own.
          if ((track = lastTrack[slot]) == -1000) {
            for (int k = 0; k < soundCount; k++) {
              soundActive[k] = false;
            }
          } else if (track >= 0) {
            soundActive[track] = false;
          }
          resetSlot(lastTrack[slot], false);
          awaitMask |= 1 << slot;
        }
        // A looping slot that leaves the queue turns looping back on.
        if ((currentMask & 1 << slot) != 0) {
          AudioHelper.setLoopActive(true);
        }
      }
    }
  }
  
  private static final void setSlotPaused(int slot, boolean paused)
  {
    if (slot < 0) {
      return;
    }
    // A clear bit in displayMask means paused.
    if (paused) {
      displayMask &= (1 << slot ^ 0xFFFFFFFF);
    } else {
      displayMask |= 1 << slot;
    }
  }
  
  private static final boolean isSpriteVisible(int type)
  {
    int i;
    // A type that has no slot counts as visible.
    if ((i = findSlot(type)) < 0) {
      return true;
    }
    return (displayMask & 1 << i) == 0;
  }
  
  private static final boolean isSlotPaused(int slot)
  {
    return (displayMask & 1 << slot) == 0;
  }
  
  private static final Widget leftNeighbour(int row, int column)
  {
    // The table is read at column + 1, so a column of -1 reads entry 0.
    return AudioHelper.actors[row][mapRow[(column + 1)]];
  }
  
  private static final Widget rightNeighbour(int row, int column)
  {
    return AudioHelper.actors[row][mapColumn[(column + 1)]];
  }
}
