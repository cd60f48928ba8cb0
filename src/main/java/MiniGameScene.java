/*
 * Runs nine small games in one widget, chosen by the mode that each static factory stores: a
 * jumper falling past platform rows, a balance plank, a hidden-shape guessing duel on two grids,
 * an eight-button pick, a colour-group clearing board, two-digit number typing, six racing cars, a
 * pipe-tile swap puzzle and a signed-sum walk over a 5x5 table. A factory sizes that mode's fields
 * and registers its keys. start arms a timer or soft keys, and handleKey applies or records input.
 * update advances one tick and repaints what changed, paint draws the state, and release
 * unregisters the keys.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Modes 1, 2 and 7 keep smoothly moving quantities in fixed point. Values are stored shifted left
 * by 10 (times 1024) and read back with >> 10, so one pixel is 1024 units. The plank positions of
 * mode 2 carry a second factor of 1024 and are read with >> 20.
 */
public final class MiniGameScene extends Widget {
   private int mode;
   /**
    * Eleven row layouts for the falling game, one entry per platform column. -1 leaves the column
    * empty and any other value is the sprite drawn and collided there. Row 0 is entirely empty,
    * and platformSequence stores one index into this table per row.
    */
   private static final int[][] platformLayout = new int[][]{
      {-1, -1, -1, -1, -1},
      {-1, 131146, -1, -1, -1},
      {-1, -1, -1, 131146, -1},
      {-1, 131146, -1, 131146, -1},
      {196682, -1, 131146, -1, 262218},
      {196682, -1, 131146, -1, -1},
      {-1, -1, 131146, -1, 262218},
      {-1, -1, 131146, -1, -1},
      {196682, -1, -1, -1, -1},
      {-1, -1, -1, -1, 262218},
      {196682, -1, -1, -1, 262218}
   };
   /**
    * Left x of each of the five platform columns, set once in createPlatformGame. Both the
    * collision boxes in update and the drawing in paint read it, so the two always agree.
    */
   private int[] platformX = new int[5];
   /**
    * Layout index for each of the 70 platform rows from top to bottom. Row r is drawn and collided
    * at baseY + (r + 1) * rowStep.
    */
   private byte[] platformSequence = new byte[70];
   private int rowStep;
   private int baseY;
   private int scrollFloor;
   /**
    * jumperX and jumperY hold the top-left corner times 1024. jumperW and jumperH are plain
    * pixels, so the code shifts them left by 10 before mixing them with positions.
    */
   private int jumperX;
   private int jumperY;
   private int jumperW;
   private int jumperH;
   /**
    * velX and velY are per-tick velocities in 1/1024 pixels. accelX, gravityY and steerAccel are
    * added to them each tick, and steerInput is the key-driven push of plus or minus 614 set by
    * handleKey.
    */
   private int velX;
   private int velY;
   private int accelX;
   private int gravityY;
   private int steerAccel;
   private int steerInput;
   private int scrollThreshold;
   /**
    * Set when the jumper touches an obstacle other than sprite 131142. Gravity and steering then
    * stop acting until the jumper's head strikes the underside of a solid, and paint draws an
    * extra sprite over the jumper.
    */
   private boolean bounced;
   /**
    * Ten rising obstacle slots. Each slot holds x and y times 1024, width, height, spawn x times
    * 1024, the horizontal drift per tick, and the sprite id in [6]. -1 in [6] marks the slot free,
    * and enemies uses the same layout with two slots.
    */
   private int[][] obstacles = new int[10][7];
   private int[][] enemies = new int[2][7];
   private int frameCount;
   private int handleA = -1;
   private boolean gameOver;
   private int panelX;
   private int panelOffset;
   private int panelW;
   private int panelH;
   /**
    * tilt is the plank angle in degrees times 1024, and tiltVel is its change per tick. tiltAccum
    * is the torque summed from the objects during the current tick.
    */
   private int tilt = 0;
   private int tiltVel = 0;
   private int centerX;
   private int tiltAccum = 0;
   private int spawnInterval;
   /**
    * Up to five balancing objects, each an int[8]: x, y, position along the plank (read with >>
    * 20), velocity along the plank, horizontal fall velocity, and vertical fall velocity. [6] is
    * the on-plank flag (1 on, 0 falling), and [7] is the frame index within image set 51.
    */
   private int[][] targets = null;
   private int handleB = -1;
   private int[] targetWidths;
   /**
    * Value of GameUtil.progress at the last spawn attempt, compared against spawnInterval.
    */
   private int lastSpawnTime;
   private boolean turnLeft = false;
   private boolean turnRight = false;
   /**
    * cellSize and cellStride are static and set together by createBlockGame, so the most recently
    * built block game's sprite size governs every instance.
    */
   private static int cellSize;
   private static int cellStride;
   /**
    * Columns cut from each side in the rows nearest a grid's narrow end: 2 in the outermost row, 1
    * in the next, and none beyond.
    */
   private static final int[] edgeInset = new int[]{2, 1};
   /**
    * cellState is the primary grid where the hidden piece lies: 0 unknown, 1 guessed empty, 2
    * stamped or found. cellMarks is the other grid, holding the player's shape: 0 empty, 2 shape
    * cell, 1 missed guess, 3 hit guess.
    */
   private byte[][] cellState;
   private byte[][] cellMarks;
   private int gridCols;
   private int gridRows;
   private int boardX;
   private int boardY;
   private int auxX;
   private int auxY;
   private int cursorCol;
   private int cursorRow;
   private int spawnCol;
   private int spawnRow;
   private int pieceCol;
   private int pieceRow;
   private int stepCount;
   private int subTick;
   private int pieceImage;
   private int selX;
   private int selY;
   private int placedCount;
   private int totalCells;
   private int movingX;
   private int movingY;
   private int blockedCount;
   private int movingCells;
   private boolean[][] pieceShape;
   private boolean[][] movingShape;
   private int anchorCol;
   private int anchorRow;
   /**
    * Hunt state of the computer's guessing. There is one int per rotation, and bit k stays set
    * while aligning shape cell k with the anchor hit is still possible. Null means no hit is being
    * followed.
    */
   private int[] fitMask;
   private int maskSize;
   private boolean[][][] shapeVariants;
   /**
    * For each of the four rotations of the moving shape, the packed offset of every filled cell,
    * listed in row-major order.
    */
   private int[][] shapeOffsets;
   private int tickCounter;
   private int dropCount;
   private boolean flipFlag;
   private byte stage;
   /**
    * Eight buttons in two rows of four. Each holds [x, y, icon index (or -1 once pressed), type
    * digit].
    */
   private int[][][] buttonCells = new int[2][4][4];
   /**
    * iconIds and iconFonts are parallel tables indexed by icon: the frame id drawn on the button
    * and the font used for its digit.
    */
   private static final int[] iconIds = new int[]{65616, 131152, 196688, 262224, 327760, 393296, 458832, 524368, 589904, 655440};
   private static final int[] iconFonts = new int[]{11, 14, 16, 16, 14, 12, 15, 10, 11, 13};
   private int titleX;
   private int titleHeight;
   private int buttonH;
   private int buttonW;
   private int buttonGap;
   private int selRow;
   private int selCol;
   /**
    * elapsedTicks counts update ticks. resetTick is its value at the last shuffle, so their
    * difference times the automatic reshuffle.
    */
   private int elapsedTicks;
   private int resetTick;
   private boolean buttonLocked;
   private int lockTicks;
   private int targetIcon;
   private int labelX;
   private int labelY;
   private int pickedType;
   private int hintX;
   private int hintY;
   private int digitOffsetA;
   private int digitOffsetB;
   private int digitOffsetY;
   private int imageOffsetX;
   private int imageOffsetY;
   private int letterOffsetX;
   private int letterOffsetY;
   private int cellW;
   private int cellH;
   private int gapX;
   private int gapY;
   private int boardX0;
   private int boardY0;
   private int strideX;
   private int strideY;
   private int textOffA;
   private int textOffY;
   private int textOffB;
   private int textXA;
   private int textY;
   private int textXB;
   private int slideX;
   private int cursorX0;
   private int cursorY0;
   private byte puzzleRow;
   private byte puzzleCol;
   private byte slideSpeed;
   /**
    * puzzleState is 0 while waiting for input, 1 during a clear, and 2 once the board is finished.
    * stateTicks counts ticks of the current clear. settling and settled mark the sideways-slide
    * phase and its end.
    */
   private byte puzzleState;
   private int stateTicks;
   private int totalTicks;
   private boolean settling;
   private boolean settled;
   /**
    * The 6x6 clearing board. -1 is empty and other values are colours from 1 upward. While
    * setupClearBoard builds the board, cells hold piece ids from 10 instead.
    */
   private byte[][] grid = new byte[6][6];
   /**
    * Scratch copy of the board. countConnected writes -2 into every cell of a group it walks, and
    * during a clear the cells that must fall are parked here.
    */
   private byte[][] gridScratch = new byte[6][6];
   private static byte defaultRows = 2;
   private static byte defaultCols = 3;
   private byte pieceRows = defaultRows;
   private byte pieceCols = defaultCols;
   /**
    * Allocated at the default 2 x 3 size. setupClearBoard later lowers pieceRows and pieceCols and
    * then uses only the top-left part.
    */
   private byte[][] pieceGrid = new byte[pieceRows][pieceCols];
   private byte filledCount;
   private byte[][] adjacency;
   private byte[][] edgeList;
   private byte edgeCount;
   private byte[] colorOf;
   private byte nodeCount;
   private byte colorCount;
   private byte comboCount;
   /**
    * One entry per falling block: x, current y, start y, end y and colour.
    */
   private int[][] animRects;
   /**
    * Per column during the sideways slide: current x, target x, and the signed step per tick.
    */
   private int[][] slideCols = new int[6][3];
   private int[] cellBits;
   private int spriteW;
   private int spriteH;
   private int selectedCount = 0;
   private Widget hitEffect;
   /**
    * typedDigits is null, or holds one or two typed characters (digit + 48). typingStart is -1
    * until the second digit arrives.
    */
   private byte[] typedDigits = null;
   private long typingStart = -1L;
   private long frameCounter2 = 0L;
   /**
    * Frame at which each cell last became active. The first 13 entries are used, one per cell.
    */
   private long[] lastHit = new long[]{-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};
   /**
    * Frames between new cells. It stays between 20 and 40, growing when the screen is full and
    * shrinking when it is emptied.
    */
   private int typeDelay = 40;
   /**
    * Per car: x within the board, distance travelled in pixels, and the x and y offsets that
    * centre the car's frame of set 65 inside the set 61 image.
    */
   private int[][] carState;
   /**
    * carShift accumulates sub-pixel movement in 1/1024 pixels. carSpeed, carGoal and carStep are
    * the current speed, cruising speed and per-tick speed change. A carStep of 0 means the car has
    * stopped for good.
    */
   private int[] carShift;
   private int[] carSpeed;
   private int[] carGoal;
   private int[] carStep;
   private int[] carFlash;
   private int carBoardH;
   private int crashCount = 0;
   private int carLaneX;
   /**
    * Per cell of the 5x5 tile board: x, y, width, height and tile kind. The kind is also a row of
    * connectionTable.
    */
   private int[][][] boardCells = new int[5][5][5];
   /**
    * Per cell during the pipe test and the flow: 0 unvisited, 1 on the path exploreRegion kept, 2
    * already reached by the flow.
    */
   private int[][] visitFlags = new int[5][5];
   private int gridRow;
   private int gridCol;
   private int markRow;
   private int markCol;
   private boolean swapping;
   private int startCol;
   private int endCol;
   private int leftHintX;
   private int leftHintY;
   private int rightHintX;
   private int rightHintY;
   private boolean started;
   /**
    * Flow frontier: row and column of each cell filled in the last step. Only the first
    * pendingCount entries are valid.
    */
   private byte[][] pendingCells = new byte[25][2];
   private byte pendingCount;
   private boolean finished;
   /**
    * Dot size used by the closing animation after the flow ends; it goes negative while the dots
    * are hidden.
    */
   private int ringSize;
   private int ringStep;
   private int pulse;
   private int pulseTick;
   /**
    * Frame id for each tile kind. Kind 15 is open on no side and cannot be selected for a swap,
    * while kind 14 is open on all four sides.
    */
   private static final int[] tileIds = new int[]{65605, 131141, 196677, 262213, 327749, 393285, 458821, 524357, 589893, 655429, 720965, 786501, 852037, 917573, 131140, 65604};
   // Open sides of each tile: up, down, left, right
   private static final boolean[][] connectionTable = new boolean[][]{
      {true, true, false, false},
      {false, false, true, true},
      {false, true, false, true},
      {false, true, true, false},
      {true, false, true, false},
      {true, false, false, true},
      {true, false, true, true},
      {true, true, false, true},
      {false, true, true, true},
      {true, true, true, false},
      {false, true, false, false},
      {false, false, true, false},
      {true, false, false, false},
      {false, false, false, true},
      {true, true, true, true},
      {false, false, false, false}
   };
   /**
    * Board cells, as (row, column), that the first and second blank relocations in createTileGame
    * swap into.
    */
   private static final int[][] pieceOffsets = new int[][]{{2, 0}, {4, 2}};
   private int tableX;
   private int tableY;
   private int digitCellW;
   private int digitCellH;
   private int signW;
   private int signH;
   private int digitW;
   private int digitH;
   private int glyphSize = 8;
   /**
    * Last key received in mode 9, or -1. update consumes it once.
    */
   private byte lastKey = -1;
   private byte sum;
   /**
    * values holds each table cell's signed number, with 0 at the goal. hitCounts holds how many
    * times a cell has been added to the sum; a cell stops counting at three.
    */
   private byte[] values;
   private byte[] hitCounts;
   private byte cursorPos;
   private byte goalPos;
   private byte solvedCount = 0;

   private MiniGameScene(Rect bounds) {
      super(bounds);
   }

   /**
    * Builds the falling game. It lays out five platform columns and 70 rows of layouts below a
    * starting ledge, puts the jumper on that ledge, and places the landing panel one row below the
    * last platform row.
    */
   public static MiniGameScene createPlatformGame(Rect bounds, Rect board) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 1;
      // These eight keys are the ones the mode 1 branch of handleKey reacts to, and release
      // unregisters the same set.
      scene.registerKey((byte)4);
      scene.registerKey((byte)6);
      scene.registerKey((byte)25);
      scene.registerKey((byte)27);
      scene.registerKey((byte)14);
      scene.registerKey((byte)15);
      scene.registerKey((byte)35);
      scene.registerKey((byte)36);
      // baseY starts at the board's bottom edge. Every platform row, the ledge and the panel are
      // placed relative to it, so scrolling only has to lower baseY.
      scene.baseY = board.y + board.height;
      int edgeW = GameUtil.frameWidth(74, GameUtil.frameOf(262218));
      int blockW = GameUtil.frameWidth(74, GameUtil.frameOf(131146));
      // Column 0 sits at x 0 and column 4 sits flush with the right edge. Columns 1 to 3 divide
      // the width left free by one block. Example: bounds.x 0, width 176 and blockW 32 leave 144,
      // so columns 1, 2 and 3 start at 36, 72 and 108.
      scene.platformX[0] = 0;
      scene.platformX[1] = scene.bounds.x + (scene.bounds.width - blockW) / 4;
      scene.platformX[2] = scene.bounds.x + (scene.bounds.width - blockW) / 2;
      scene.platformX[3] = scene.bounds.x + scene.bounds.width - (scene.bounds.width - blockW) / 4 - blockW;
      scene.platformX[4] = scene.bounds.x + scene.bounds.width - edgeW;
      // Vertical pitch between platform rows: the block frame's height plus 25 pixels of gap.
      scene.rowStep = GameUtil.frameHeight(74, GameUtil.frameOf(196682)) + 25;
      // Because << binds after - in Java, the whole difference is scaled. The jumper's top lands
      // at baseY - 18 - height, so its feet rest on the ledge, whose top update places at baseY -
      // 18.
      scene.jumperY = scene.baseY - 18 - GameUtil.frameHeight(73, GameUtil.frameOf(65609)) << 10;
      // Centres the jumper on the ledge. The ledge's left edge is the right edge of bounds minus
      // the ledge width.
      scene.jumperX = scene.bounds.x + scene.bounds.width - GameUtil.frameWidth(74, GameUtil.frameOf(65610)) / 2
         - GameUtil.frameWidth(73, GameUtil.frameOf(65609)) / 2 << 10;
      scene.jumperW = GameUtil.frameWidth(73, GameUtil.frameOf(65609));
      scene.jumperH = GameUtil.frameHeight(73, GameUtil.frameOf(65609));
      scene.accelX = 0;
      scene.gravityY = 0;
      scene.velX = 0;
      scene.velY = 0;
      scene.steerInput = 0;
      // The jumper is kept no lower than 20 percent of the way down the view; any lower position
      // scrolls the world up.
      scene.scrollThreshold = scene.bounds.y + scene.bounds.height * 20 / 100;
      scene.bounced = false;
      scene.panelW = GameUtil.frameWidth(75, GameUtil.frameOf(65611));
      scene.panelH = GameUtil.frameHeight(75, GameUtil.frameOf(65611));
      scene.panelX = scene.bounds.x + (scene.bounds.width - scene.panelW) / 2;
      // Puts the panel 71 rows below baseY, one pitch under row 69, which is drawn at baseY + 70 *
      // rowStep.
      scene.panelOffset = 71 * scene.rowStep;
      // The lowest value baseY may scroll to. At that point the panel's top, baseY + panelOffset,
      // equals bounds.height - panelH plus rowStep minus the block height, which keeps the whole
      // panel in view.
      scene.scrollFloor = -scene.panelOffset + scene.bounds.height - scene.panelH + (scene.rowStep - GameUtil.frameHeight(74, GameUtil.frameOf(131146)));

      // Marks every obstacle and enemy slot free. The enemies are also parked at -1000 so they
      // start far outside the view.
      for (int i = 0; i < 10; i++) {
         scene.obstacles[i][6] = -1;
      }

      for (int i = 0; i < 2; i++) {
         scene.enemies[i][6] = -1;
      }

      for (int i = 0; i < 2; i++) {
         scene.enemies[i][0] = -1000;
         scene.enemies[i][1] = -1000;
      }

      scene.gameOver = false;
      // Fills slots 0 to 67 in groups of six: up to five random draws, then a closing slot. Every
      // full group gets exactly one layout 0, either drawn or forced into the sixth slot. The 68
      // slots end with two slots of a twelfth group, which may have none.
      int slot = 0;

      while (slot < 68) {
         // once an empty row is used, the rest of this group gets real platforms
         boolean emptyRowUsed = false;

         // col only counts the five draws; the slot < 68 test cuts the last group short.
         for (int col = 0; col < 5 && slot < 68; col++) {
            if (emptyRowUsed) {
               scene.platformSequence[slot] = (byte)(GameUtil.randomInt(platformLayout.length - 1) + 1);

               // Redraws until isValidSlot accepts the layout against the two rows above it.
               while (!scene.isValidSlot(slot)) {
                  scene.platformSequence[slot] = (byte)(GameUtil.randomInt(platformLayout.length - 1) + 1);
               }

               slot++;
            } else {
               scene.platformSequence[slot] = (byte)GameUtil.randomInt(platformLayout.length);

               while (!scene.isValidSlot(slot)) {
                  scene.platformSequence[slot] = (byte)GameUtil.randomInt(platformLayout.length);
               }

               if (scene.platformSequence[slot] == 0) {
                  emptyRowUsed = true;
               }

               slot++;
            }
         }

         if (slot < 68) {
            if (emptyRowUsed) {
               scene.platformSequence[slot] = (byte)(GameUtil.randomInt(platformLayout.length - 1) + 1);

               while (!scene.isValidSlot(slot)) {
                  scene.platformSequence[slot] = (byte)(GameUtil.randomInt(platformLayout.length - 1) + 1);
               }

               slot++;
               continue;
            }

            // Forced empty row closing a group that drew none. The slot before it is non-empty, so
            // it cannot repeat its neighbour.
            scene.platformSequence[slot++] = 0;
         }
      }

      // The last two rows are fixed: layout 10, with blocks at both outer columns, then layout 3,
      // with blocks in columns 1 and 3, just above the panel.
      scene.platformSequence[slot++] = (byte)(platformLayout.length - 1);
      scene.platformSequence[slot] = 3;
      return scene;
   }

   /**
    * Builds the balance game. It caches the width of every frame in image set 51, creates object 0
    * already resting at the plank's centre, and leaves four more slots for update to fill over
    * time.
    */
   public static MiniGameScene createPlankGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 2;
      scene.targetWidths = new int[GameUtil.imageSets[51].length];

      for (int i = 0; i < GameUtil.imageSets[51].length; i++) {
         scene.targetWidths[i] = GameUtil.frameWidth(51, i);
      }

      scene.centerX = bounds.x + bounds.width / 2;
      scene.targets = new int[5][];
      scene.targets[0] = new int[8];
      // Object 0 uses frame 0 and starts on the plank. Spawned objects take frames from 1 upward,
      // and object 0 leaving the bottom is what queues event 77 in update.
      scene.targets[0][6] = 1;
      scene.targets[0][7] = 0;
      scene.spawnInterval = 6;
      scene.registerKey((byte)14);
      scene.registerKey((byte)15);
      scene.registerKey((byte)35);
      scene.registerKey((byte)36);
      scene.lastSpawnTime = 0;
      return scene;
   }

   /**
    * Builds the hidden-shape duel. A random pattern (1 to 9) is hidden on a primary grid at
    * bounds, and the player places pattern 0 on a second grid of the same size at auxArea for the
    * computer to find. The widget's bounds stretch down to auxArea's bottom so one widget repaints
    * both grids.
    */
   public static MiniGameScene createBlockGame(Rect bounds, Rect auxArea) {
      MiniGameScene scene = new MiniGameScene(new Rect(bounds.x, bounds.y, bounds.width, auxArea.bottom() - bounds.y));
      scene.mode = 3;
      // Cells are spaced by the empty-cell sprite's width plus 2, and both grids use this static
      // size.
      cellStride = cellSize = GameUtil.spriteWidth(131127) + 2;
      scene.boardX = bounds.x;
      scene.boardY = bounds.y;
      scene.auxX = auxArea.x;
      scene.auxY = auxArea.y;
      // Grid size comes from the primary area only; the second grid is indexed with the same row
      // and column counts.
      scene.gridCols = bounds.width / cellStride;
      scene.gridRows = bounds.height / cellStride;
      scene.cellState = new byte[scene.gridRows][scene.gridCols];
      scene.cellMarks = new byte[scene.gridRows][scene.gridCols];
      scene.cursorCol = scene.gridCols / 2;
      scene.cursorRow = scene.gridRows / 2;
      // randomInt(9) + 1 picks one of patterns 1 to 9 for the hidden piece. totalCells is how many
      // hits end the player's search.
      scene.pieceShape = getShape(GameUtil.randomInt(9) + 1, 0);
      scene.totalCells = countCells(scene.pieceShape);
      scene.placedCount = 0;
      // Pattern 0 has 18 filled cells, so movingCells is 18, and each rotation's fitMask in update
      // needs 18 bits.
      scene.movingShape = getShape(0, 0);
      scene.movingCells = countCells(scene.movingShape);
      scene.blockedCount = 0;
      scene.shapeVariants = new boolean[4][][];
      scene.shapeOffsets = new int[4][];

      // Precomputes all four rotations of pattern 0 and their cell offsets, so the computer's
      // search in update never has to rotate shapes during play.
      for (int rotation = 0; rotation < 4; rotation++) {
         scene.shapeVariants[rotation] = getShape(0, rotation);
         scene.shapeOffsets[rotation] = new int[scene.movingCells];
         int count = 0;

         for (int row = 0; row < scene.shapeVariants[rotation].length; row++) {
            for (int col = 0; col < scene.shapeVariants[rotation][row].length; col++) {
               if (scene.shapeVariants[rotation][row][col]) {
                  // column in the high half, row in the low half
                  scene.shapeOffsets[rotation][count++] = col << 16 | row;
               }
            }
         }
      }

      // spawnCol -1 tells the first computer turn that there is no earlier guess. stage -1 keeps
      // update idle until start calls setState(4).
      scene.spawnCol = -1;
      scene.spawnRow = -1;
      scene.stage = -1;
      // Widens bounds by one pixel on every side after the grids are sized, so the grid dimensions
      // do not change.
      scene.bounds.x--;
      scene.bounds.width += 2;
      scene.bounds.y--;
      scene.bounds.height += 2;
      scene.registerKey((byte)14);
      scene.registerKey((byte)15);
      scene.registerKey((byte)12);
      scene.registerKey((byte)13);
      scene.registerKey((byte)65);
      scene.registerKey((byte)0);
      return scene;
   }

   /**
    * Builds the eight-button matching game; the layout is computed here and the contents are
    * shuffled by shuffleButtons.
    */
   public static MiniGameScene createMatchGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 4;
      scene.registerKey((byte)65);
      scene.registerKey((byte)14);
      scene.registerKey((byte)15);
      scene.registerKey((byte)12);
      scene.registerKey((byte)13);
      scene.elapsedTicks = 0;
      scene.buttonW = GameUtil.frameWidth(80, GameUtil.frameOf(65616));
      scene.buttonH = GameUtil.frameHeight(80, GameUtil.frameOf(65616));
      // Splits the width left after four buttons into five equal gaps: one before, three between
      // and one after. Example: width 176 and buttonW 36 give a gap of 6, so buttons start at x +
      // 6, 48, 90 and 132.
      scene.buttonGap = (scene.bounds.width - 4 * scene.buttonW) / 5;
      scene.titleX = scene.bounds.x + (scene.bounds.width - GameUtil.frameWidth(78, GameUtil.frameOf(65614))) / 2;
      scene.titleHeight = GameUtil.frameHeight(78, GameUtil.frameOf(65614));

      for (int row = 0; row < 2; row++) {
         for (int col = 0; col < 4; col++) {
            scene.buttonCells[row][col][0] = scene.bounds.x + scene.buttonGap + col * (scene.buttonGap + scene.buttonW);
            // Stacks the two rows against the bottom edge with one pixel between them: row 0 at
            // bottom - 2 * buttonH - 1 and row 1 at bottom - buttonH. Example: bottom 200 and
            // buttonH 20 give 159 and 180.
            scene.buttonCells[row][col][1] = scene.bounds.bottom() - (2 - row) * scene.buttonH - (2 - row - 1);
         }
      }

      scene.labelX = scene.bounds.x + (scene.bounds.width - scene.buttonW) / 2;
      scene.labelY = scene.bounds.y + scene.titleHeight;
      // Offsets that centre text and images inside a button. The digit offset has separate values
      // for the '0' and '1' glyph widths because paint uses the '1' offset for type 1 and the '0'
      // offset for every other type.
      scene.hintY = scene.labelY + (scene.buttonH - GameUtil.fontHeight(9)) / 2;
      scene.digitOffsetY = (scene.buttonH - GameUtil.fontHeight(5)) / 2;
      scene.digitOffsetA = (scene.buttonW - GameUtil.charWidth('0', 5)) / 2;
      scene.digitOffsetB = (scene.buttonW - GameUtil.charWidth('1', 5)) / 2;
      scene.imageOffsetX = (
         scene.buttonW
            - GameUtil.frameWidth(GameUtil.setIndexOf(262181), GameUtil.frameOf(262181))
      )
         / 2;
      scene.imageOffsetY = (
         scene.buttonH
            - GameUtil.frameHeight(GameUtil.setIndexOf(262181), GameUtil.frameOf(262181))
      )
         / 2;
      scene.letterOffsetX = (scene.buttonW - GameUtil.spriteWidth(50)) / 2;
      scene.letterOffsetY = (scene.buttonH - GameUtil.spriteHeight(50)) / 2;
      // Fills in the button contents, the asked type and the hint position. It reads buttonW and
      // labelX, so it must come after the layout above.
      scene.shuffleButtons();
      return scene;
   }

   public static MiniGameScene createStyledGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 5;
      scene.setupClearBoard(bounds);
      return scene;
   }

   /**
    * Generates a random 6x6 board for the clearing game and sets up its layout. Pieces of three or
    * more cells, with ids from 10, are first pushed in from the right along the bottom two rows.
    * Once one no longer fits, the rest of the board is filled by stacking pieces, then smaller
    * pieces, then leftover strips. Finally each piece becomes a colour chosen so that neighbouring
    * pieces mostly differ.
    */
   public final void setupClearBoard(Rect bounds) {
      this.cellW = GameUtil.frameWidth(67, GameUtil.frameOf(65603));
      this.cellH = GameUtil.frameHeight(67, GameUtil.frameOf(65603));
      // Seven gaps share the space left by six cells: one before each column and one after the
      // last. Example: width 176 and cellW 24 leave 32, so gapX is 4 and strideX is 28.
      this.gapX = (bounds.width - this.cellW * 6) / 7;
      this.gapY = (bounds.height - this.cellH * 6) / 7;
      this.boardX0 = bounds.x + this.gapX;
      this.boardY0 = bounds.y + this.gapY;
      this.strideX = this.gapX + this.cellW;
      this.strideY = this.gapY + this.cellH;
      this.textOffA = (this.cellW - GameUtil.charWidth('0', 6)) / 2;
      this.textOffB = (this.cellW - GameUtil.charWidth('1', 6)) / 2;
      this.textOffY = (this.cellH - GameUtil.fontHeight(6)) / 2;
      this.textXA = this.boardX0 + this.textOffA;
      this.textXB = this.boardX0 + this.textOffB;
      this.textY = this.boardY0 + this.textOffY;
      int cursorW = GameUtil.frameWidth(67, GameUtil.frameOf(131139));
      int cursorH = GameUtil.frameHeight(67, GameUtil.frameOf(131139));
      this.cursorX0 = this.boardX0 - (cursorW - this.cellW) / 2;
      this.cursorY0 = this.boardY0 - (cursorH - this.cellH) / 2;
      // Blocks fall and columns slide by 15 percent of a cell's height per tick. Example: cellH 24
      // gives 3 pixels.
      this.slideSpeed = (byte)(this.cellH * 15 / 100);
      this.slideX = 0;
      // The cursor starts at row 3, column 2.
      this.puzzleRow = 3;
      this.puzzleCol = 2;
      this.registerKey((byte)12);
      this.registerKey((byte)13);
      this.registerKey((byte)14);
      this.registerKey((byte)15);
      this.registerKey((byte)65);
      // Restores the 2 x 3 piece size, which the generation below shrinks.
      this.pieceRows = defaultRows;
      this.pieceCols = defaultCols;
      clear(this.grid);
      clear(this.gridScratch);
      // rowBase 4 makes the first pieces land in the bottom two rows. colOffset 3 makes the first
      // piece's columns end at column 5.
      byte rowBase = (byte)(6 - this.pieceRows);
      byte colOffset = (byte)(6 - this.pieceCols);
      byte pieceId = 10;
      this.fillPieces((byte)10);

      // Each pass either pushes the current piece into the bottom band and makes the next piece,
      // or, once a piece no longer fits there, fills the rest of the board, colours it and
      // returns.
      while (true) {
         boolean placed = true;

         // A piece row fits only if the matching grid row still has at least as many empty cells
         // as the piece row has filled ones.
         for (int row = 0; row < this.pieceRows; row++) {
            byte needed = 0;

            for (int col = 0; col < this.pieceCols; col++) {
               if (this.pieceGrid[row][col] != -1) {
                  needed++;
               }
            }

            for (int col = 0; col < 6; col++) {
               if (this.grid[rowBase + row][col] == -1) {
                  needed--;
               }
            }

            if (needed > 0) {
               placed = false;
               break;
            }
         }

         if (placed) {
            // maxFilled is the widest piece row. That many columns are shifted left and then taken
            // from the piece's right side.
            int maxFilled = 0;

            for (int row = 0; row < this.pieceRows; row++) {
               int filled = 0;

               for (int col = 0; col < this.pieceCols; col++) {
                  if (this.pieceGrid[row][col] != -1) {
                     filled++;
                  }
               }

               if (filled > maxFilled) {
                  maxFilled = filled;
               }
            }

            // Shifts the band's rows one column left, maxFilled times, across columns 0 to
            // colOffset + pieceCols - 1, which opens space at the right of that range.
            for (int n = 0; n < maxFilled; n++) {
               for (int row = rowBase; row < rowBase + this.pieceRows; row++) {
                  for (int col = 0; col < colOffset + this.pieceCols - 1; col++) {
                     this.grid[row][col] = this.grid[row][col + 1];
                  }
               }
            }

            // Copies the piece's rightmost maxFilled columns into the opened space. Example:
            // colOffset 3, pieceCols 3 and maxFilled 2 send piece columns 1 and 2 to grid columns
            // 4 and 5.
            for (int row = 0; row < this.pieceRows; row++) {
               for (int col = this.pieceCols - maxFilled; col < this.pieceCols; col++) {
                  this.grid[rowBase + row][colOffset + col] = this.pieceGrid[row][col];
               }
            }
         }

         // The piece no longer fits the band, so the rest of the board is filled upward instead.
         if (!placed) {
            this.packPieceLeft();
            // Packs the piece left and drops it at the bottom-left corner; tryPlace's result is
            // not used here.
            this.tryPlace(rowBase, (byte)0);
            byte nextId = (byte)(pieceId + 1);
            this.fillPieces(nextId);

            // Walks the columns from 6 - pieceCols down to 0. In each column, pieces are stacked
            // from the bottom row upward for as long as tryPlace succeeds, and each success takes
            // a new id.
            for (byte col = (byte)(6 - this.pieceCols); col >= 0; col--) {
               for (byte row = (byte)(6 - this.pieceRows); this.tryPlace(row, col); row--) {
                  nextId++;
                  this.fillPieces(nextId);
               }
            }

            this.packPieceLeft();
            boolean packAfter = true;

            // Shrinking phase. While both sides exceed 1, pieces are stacked at column 0, first
            // with packing after each new piece; then the larger side (columns on a tie) shrinks,
            // and the new size is tried without packing. 2 x 3 becomes 2 x 2, then 2 x 1, which
            // ends the loop. fillPieces is skipped at that size because it writes a cell two
            // columns from the right.
            while (this.pieceCols > 1 && this.pieceRows > 1) {
               for (byte row = (byte)(6 - this.pieceRows); this.tryPlace(row, (byte)0); row--) {
                  nextId++;
                  this.fillPieces(nextId);
                  if (packAfter) {
                     this.packPieceLeft();
                  }
               }

               if (packAfter) {
                  if (this.pieceCols >= this.pieceRows) {
                     this.pieceCols--;
                  } else {
                     this.pieceRows--;
                  }

                  if (this.pieceCols > 1 && this.pieceRows > 1) {
                     this.fillPieces(nextId);
                  }

                  packAfter = false;
                  continue;
               }

               packAfter = true;
            }

            // Last pass over the columns. Leftover empty cells in rows 0 to 4 become new pieces
            // when they form a strip of three or more, and any cell still empty takes the piece
            // below it.
            for (int col = 0; col < 6; col++) {
               byte emptyInCol = 0;

               for (int row = 4; row >= 0; row--) {
                  if (this.grid[row][col] == -1) {
                     emptyInCol++;
                  }
               }

               byte emptyInRow = 0;

               for (int c = col; c < 6 && this.grid[0][c] == -1; c++) {
                  emptyInRow++;
               }

               // Counts this column's empty cells in rows 0 to 4 plus the run of empties along row
               // 0 starting here. The -1 stops cell (0, col) being counted twice. Example: 2
               // empties in the column and a row-0 run of 2 give 3, so both strips become one
               // L-shaped piece.
               if (emptyInCol + emptyInRow - 1 >= 3) {
                  for (int row = 4; row >= 0; row--) {
                     if (this.grid[row][col] == -1) {
                        this.grid[row][col] = nextId;
                     }
                  }

                  for (int c = col + 1; c < 6 && this.grid[0][c] == -1; c++) {
                     this.grid[0][c] = nextId;
                  }

                  nextId++;
               } else if (emptyInCol >= 3) {
                  for (int row = 4; row >= 0; row--) {
                     if (this.grid[row][col] == -1) {
                        this.grid[row][col] = nextId;
                     }
                  }

                  nextId++;
               } else if (emptyInRow >= 3) {
                  for (int c = col; c < 6 && this.grid[0][c] == -1; c++) {
                     this.grid[0][c] = nextId;
                  }

                  nextId++;
               }

               // Rows are scanned bottom-up, so an empty cell copies the id just below it, and a
               // gap several cells tall takes that one id throughout.
               for (int row = 4; row >= 0; row--) {
                  if (this.grid[row][col] == -1) {
                     this.grid[row][col] = this.grid[row + 1][col];
                  }
               }
            }

            // Adjacency between pieces, indexed by id - 10, is set for every pair of side-by-side
            // or stacked cells. The diagonal entries come from pairs inside one piece and are
            // cleared just after.
            this.adjacency = new byte[nextId - 10][nextId - 10];

            for (int row = 0; row < 6; row++) {
               for (int col = 0; col < 6; col++) {
                  if (col < 5) {
                     this.adjacency[this.grid[row][col] - 10][this.grid[row][col + 1] - 10] = 1;
                  }

                  if (row < 5) {
                     this.adjacency[this.grid[row][col] - 10][this.grid[row + 1][col] - 10] = 1;
                  }

                  if (col > 0) {
                     this.adjacency[this.grid[row][col] - 10][this.grid[row][col - 1] - 10] = 1;
                  }

                  if (row > 0) {
                     this.adjacency[this.grid[row][col] - 10][this.grid[row - 1][col] - 10] = 1;
                  }
               }
            }

            for (int n = 0; n < nextId - 10; n++) {
               this.adjacency[n][n] = 0;
            }

            this.nodeCount = (byte)(nextId - 10);
            this.colorOf = new byte[this.nodeCount];
            // With more than five pieces, colours come from a two-colouring attempt plus repairs.
            // With five or fewer pieces, each piece simply gets its own colour.
            if (this.nodeCount > 5) {
               this.edgeList = new byte[this.nodeCount * this.nodeCount >> 1][2];
               this.edgeCount = 0;

               for (int n = 0; n < this.nodeCount; n++) {
                  this.colorOf[n] = -1;
               }

               this.colorCount = 2;
               // Starts the depth-first two-colouring at piece 0 with colour 0. Neighbours found
               // with the same colour are collected in edgeList.
               this.twoColorNodes((byte)0, (byte)0, (byte)1, (byte)0);

               // Repairs each recorded conflict. The edge's first piece takes the lowest colour
               // from 2 upward that none of its neighbours uses, or a brand-new colour if all
               // existing ones are taken.
               for (int edge = 0; edge < this.edgeCount; edge++) {
                  if (this.colorOf[this.edgeList[edge][0]] == this.colorOf[this.edgeList[edge][1]]) {
                     boolean recolored = false;

                     for (byte color = 2; color < this.colorCount; color++) {
                        boolean used = false;

                        for (int n = 0; n < this.nodeCount; n++) {
                           if (this.adjacency[this.edgeList[edge][0]][n] == 1 && this.colorOf[n] == color) {
                              used = true;
                              break;
                           }
                        }

                        if (!used) {
                           this.colorOf[this.edgeList[edge][0]] = color;
                           recolored = true;
                           break;
                        }
                     }

                     if (!recolored) {
                        this.colorOf[this.edgeList[edge][0]] = this.colorCount;
                        this.colorCount++;
                     }
                  }
               }

               // While fewer than five colours exist, a later piece that shares a colour with an
               // earlier one gets a fresh colour. This spreads the board over up to five colours.
               for (byte n = 0; n < this.nodeCount; n++) {
                  for (int other = n + 1; other < this.nodeCount; other++) {
                     if (this.colorOf[other] == this.colorOf[n] && this.colorCount < 5) {
                        this.colorOf[other] = this.colorCount;
                        this.colorCount++;
                     }
                  }

                  if (this.colorCount >= 5) {
                     break;
                  }
               }
            } else {
               this.colorCount = this.nodeCount;
               for (byte n = 0; n < this.nodeCount; n++) {
                  this.colorOf[n] = n;
               }
            }

            // Relabels colours through the array GameUtil.shuffle returns for 0 to colorCount - 1,
            // then adds 1 so colours never clash with -1 for empty. Example: {2, 0, 1} maps colour
            // 0 to 3, colour 1 to 1 and colour 2 to 2.
            byte[] order = new byte[this.colorCount];

            for (byte n = 0; n < order.length; n++) {
               order[n] = n;
            }

            byte[] shuffled = GameUtil.shuffle(order);

            for (int n = 0; n < this.colorOf.length; n++) {
               this.colorOf[n] = shuffled[this.colorOf[n]];
            }

            for (int n = 0; n < this.colorOf.length; n++) {
               this.colorOf[n]++;
            }

            for (int row = 0; row < 6; row++) {
               for (int col = 0; col < 6; col++) {
                  this.grid[row][col] = this.colorOf[this.grid[row][col] - 10];
               }
            }

            return;
         }

         // The piece went into the band: make the next piece and move the insertion end one column
         // left, cycling colOffset 3, 2, 1, 0 and back.
         pieceId++;
         this.fillPieces(pieceId);
         if (--colOffset < 0) {
            colOffset = (byte)(6 - this.pieceCols);
         }
      }
   }

   /**
    * Builds the typing game: 13 cells in three columns, each stored as one packed word, plus a
    * particle widget reused for every hit.
    */
   public static MiniGameScene createDialGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 6;
      scene.cellBits = new int[13];
      scene.spriteW = GameUtil.frameWidth(58, 0);
      scene.spriteH = GameUtil.frameHeight(58, 0);
      // Centres three columns: three sprites plus two 5-pixel gaps. Cell n sits in column n % 3
      // and row n / 3.
      int left = bounds.x + (bounds.width - scene.spriteW * 3 - 10) / 2;
      int top = bounds.y + (bounds.height - scene.spriteH * 3 - 2) / 2;

      // cell bits: flipped flag (31), x (20-30), y (8-19), value (1-7), active flag (0)
      for (int n = 0; n < 13; n++) {
         int x = left + (scene.spriteW + 5) * (n % 3);
         // Masking with 0x800fffff keeps the flip bit and the low 20 bits, so only the x field is
         // replaced. x has 11 bits, so values up to 2047 survive.
         scene.cellBits[n] = scene.cellBits[n] & 0x800fffff | x << 20 & 0x7ff00000;
         int y = top + (scene.spriteH + 1) * (n / 3);
         // Store y in bits 8 to 19; getCellY reads this field back as the cell's y.
         scene.cellBits[n] = scene.cellBits[n] & ~0xfff00 | y << 8 & 0xfff00;
      }

      scene.hitEffect = Widget.createParticles(new Rect(0, 0, scene.spriteW, scene.spriteH));
      scene.hitEffect.gravity = 50;
      int key = 0;

      // Registers keys 0 to 9. handleKey treats the key value itself as the typed digit.
      while (key <= 9) {
         scene.registerKey((byte)key++);
      }

      return scene;
   }

   /**
    * Builds the car race: six cars in shuffled lanes, each with a distinct cruising speed. All
    * start at distance 20 and stand still until start gives them a speed step.
    */
   public static MiniGameScene createRaceGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 7;
      scene.carShift = new int[6];
      scene.carSpeed = new int[6];
      scene.carGoal = new int[6];
      scene.carStep = new int[6];
      scene.carFlash = new int[6];
      scene.carState = new int[6][4];
      byte[] order = new byte[6];

      for (int i = 0; i < order.length; i++) {
         order[i] = (byte)i;
      }

      byte[] lanes = GameUtil.shuffle(order);
      // Six lanes share the width after a 5-pixel margin; a car in lane k sits at 5 + k * laneW.
      int laneW = (scene.bounds.width - 5) / 6;
      int carW = GameUtil.spriteWidth(61);
      scene.carBoardH = GameUtil.spriteHeight(61);

      for (int car = 0; car < 6; car++) {
         scene.carState[car][0] = 5 + lanes[car] * laneW;
         scene.carState[car][1] = 20;
         // Offsets that centre each car's own frame inside the shared car image; >> 1 halves the
         // size difference.
         scene.carState[car][2] = carW - GameUtil.frameWidth(65, car) >> 1;
         scene.carState[car][3] = scene.carBoardH - GameUtil.frameHeight(65, car) >> 1;
      }

      // Reshuffles the lane values to assign goals of 80 + 2 * g, so the six cruising speeds are
      // 80, 82 and so on up to 90, in some order.
      byte[] goals = GameUtil.shuffle(lanes);

      for (int car = 0; car < 6; car++) {
         scene.carGoal[car] = 80 + 2 * goals[car];
      }

      // Horizontal offset that centres image 64 over a car's image when paint draws the crash
      // flash.
      scene.carLaneX = GameUtil.spriteWidth(61) - GameUtil.spriteWidth(64) >> 1;

      // Key k, from 1 to 6, controls car k - 1.
      for (int car = 0; car < 6; car++) {
         scene.registerKey((byte)(car + 1));
      }

      return scene;
   }

   /**
    * Builds the pipe puzzle. A mix of 25 tile kinds is laid on the given cells, with the entry at
    * the top-left or top-right corner and the exit at the opposite bottom corner. Two checks then
    * move blank tiles away from those corners.
    */
   public static MiniGameScene createTileGame(Rect bounds, Rect[] cells) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 8;
      scene.registerKey((byte)12);
      scene.registerKey((byte)13);
      scene.registerKey((byte)14);
      scene.registerKey((byte)15);
      scene.registerKey((byte)65);
      // randomBool picks the entry corner. endCol is then the other side: 4 for entry 0 and 0 for
      // entry 4.
      if (GameUtil.randomBool()) {
         scene.startCol = 0;
      } else {
         scene.startCol = 4;
      }

      scene.endCol = 5 - scene.startCol - 1;
      // Tile mix: four of kind 0, three of kind 1, one each of kinds 2 to 5, two blanks (kind 15),
      // eleven random kinds, and a final kind 2 or 3 depending on the entry side. The index bumps
      // below fill slots 7 to 10 and leave index at 11.
      byte[] tiles = new byte[25];
      int index = 0;

      for (int n = 0; n < 4; n++) {
         tiles[index++] = 0;
      }

      for (int n = 4; n < 7; n++) {
         tiles[index++] = 1;
      }

      index++;
      tiles[7] = 2;
      index++;
      tiles[8] = 3;
      index++;
      tiles[9] = 4;
      index++;
      tiles[10] = 5;

      for (int n = 0; n < 2; n++) {
         tiles[index++] = 15;
      }

      // Slots 13 to 23 get random kinds bounded by tileIds.length - 1, so kind 15 stays out of the
      // draw.
      for (int n = 13; n < tiles.length - 1; n++) {
         tiles[n] = (byte)GameUtil.randomInt(tileIds.length - 1);
      }

      if (scene.startCol == 0) {
         tiles[tiles.length - 1] = 2;
      } else {
         tiles[tiles.length - 1] = 3;
      }

      // board is the array GameUtil.shuffle returns for the mix; row r, column c is index r * 5 +
      // c.
      byte[] board = GameUtil.shuffle(tiles);
      boolean swapped = false;
      int pos = 0;

      // Finds the first tile closed both upward and toward the entry side (left for entry 0, right
      // for entry 4) and swaps it into the exit cell, index 24 or 20. The exit thus starts closed
      // toward both of its board neighbours, so no path can reach it until that tile is swapped.
      while (!swapped) {
         if (scene.startCol == 0) {
            if (!connectionTable[board[pos]][2] && !connectionTable[board[pos]][0]) {
               byte tile = board[pos];
               board[pos] = board[board.length - 1];
               board[board.length - 1] = tile;
               swapped = true;
            }
         } else if (!connectionTable[board[pos]][3] && !connectionTable[board[pos]][0]) {
            byte tile = board[pos];
            board[pos] = board[board.length - 5];
            board[board.length - 5] = tile;
            swapped = true;
         }

         pos++;
      }

      // Two passes, each moving at most one blank. A blank on the entry or exit cell, or blanks on
      // both neighbours of one of them, is swapped with pieceOffsets[swaps]: (2, 0) for the first
      // swap made and (4, 2) for the second. When several checks match in one pass, the last match
      // wins.
      int swaps = 0;

      for (int pass = 0; pass < 2; pass++) {
         int blankRow = -1;
         int blankCol = -1;
         if (scene.startCol == 0) {
            if (board[0] == 15) {
               blankRow = 0;
               blankCol = 0;
            }

            if (board[board.length - 1] == 15) {
               blankRow = 4;
               blankCol = 4;
            }

            if (board[1] == 15 && board[5] == 15) {
               blankRow = 1;
               blankCol = 0;
            }

            if (board[board.length - 5 - 1] == 15 && board[board.length - 2] == 15) {
               blankRow = 3;
               blankCol = 4;
            }
         } else {
            if (board[4] == 15) {
               blankRow = 0;
               blankCol = 4;
            }

            if (board[board.length - 5] == 15) {
               blankRow = 4;
               blankCol = 0;
            }

            if (board[3] == 15 && board[9] == 15) {
               blankRow = 0;
               blankCol = 3;
            }

            if (board[board.length - 5 + 1] == 15 && board[board.length - 10] == 15) {
               blankRow = 4;
               blankCol = 1;
            }
         }

         if (blankRow != -1 && blankCol != -1) {
            byte tile = board[blankRow * 5 + blankCol];
            board[blankRow * 5 + blankCol] = board[pieceOffsets[swaps][0] * 5 + pieceOffsets[swaps][1]];
            board[pieceOffsets[swaps][0] * 5 + pieceOffsets[swaps][1]] = tile;
            swaps++;
         }
      }

      // Copies each cell's rectangle from cells, which are read in row-major order, together with
      // its tile kind.
      for (int row = 0; row < 5; row++) {
         for (int col = 0; col < 5; col++) {
            scene.boardCells[row][col][0] = cells[row * 5 + col].x;
            scene.boardCells[row][col][1] = cells[row * 5 + col].y;
            scene.boardCells[row][col][2] = cells[row * 5 + col].width;
            scene.boardCells[row][col][3] = cells[row * 5 + col].height;
            scene.boardCells[row][col][4] = board[row * 5 + col];
         }
      }

      scene.swapping = false;
      scene.started = false;
      scene.finished = false;
      // ringSize 4 is the starting dot size for the closing animation in update.
      scene.ringSize = 4;
      // The two hint images are centred on the entry cell in row 0 and the exit cell in row 4.
      scene.leftHintX = scene.boardCells[0][scene.startCol][0]
         + (scene.boardCells[0][scene.startCol][2] - GameUtil.frameWidth(68, GameUtil.frameOf(196676))) / 2;
      scene.leftHintY = scene.boardCells[0][scene.startCol][1]
         + (scene.boardCells[0][scene.startCol][3] - GameUtil.frameHeight(68, GameUtil.frameOf(196676))) / 2;
      scene.rightHintX = scene.boardCells[4][scene.endCol][0]
         + (scene.boardCells[4][scene.endCol][2] - GameUtil.frameWidth(68, GameUtil.frameOf(262212))) / 2;
      scene.rightHintY = scene.boardCells[4][scene.endCol][1]
         + (scene.boardCells[4][scene.endCol][3] - GameUtil.frameHeight(68, GameUtil.frameOf(262212))) / 2;
      return scene;
   }

   public static MiniGameScene createDrillGame(Rect bounds) {
      MiniGameScene scene = new MiniGameScene(bounds);
      scene.mode = 9;
      scene.setupSumTable(bounds);
      return scene;
   }

   /**
    * Lays out the 5x5 table and fills it with 25 signed values of size 1 to 9. The goal, set to 0,
    * goes somewhere in rows 2 to 4 and columns 2 to 4. The cursor starts on cell 0, and the sum
    * starts at that cell's value without counting a visit.
    */
   public final void setupSumTable(Rect bounds) {
      this.cursorPos = 0;
      this.digitCellW = GameUtil.frameWidth(83, 0);
      this.digitCellH = GameUtil.frameHeight(83, 0);
      this.signW = GameUtil.frameWidth(83, 2);
      this.signH = GameUtil.frameHeight(83, 2);
      this.digitW = GameUtil.frameWidth(83, 3);
      this.digitH = GameUtil.frameHeight(83, 3);
      // Centres five cells, each followed by a 1-pixel gap: ((width + 1) - 5 * (cellW + 1)) / 2.
      // Example: width 176 and cellW 30 give 11.
      this.tableX = bounds.x + (bounds.width + 1 - (this.digitCellW + 1) * 5 >> 1);
      // Leaves half the sign badge's height as headroom, because paint draws the badge straddling
      // the cursor cell's top-left corner; on row 0 the badge then starts exactly at bounds.y.
      this.tableY = bounds.y + this.signH / 2;
      this.hitCounts = new byte[25];
      this.values = new byte[25];
      int negatives = 0;
      int positives = 0;

      // Keeps the signs balanced. Once either count reaches 12 (half of 25, rounded down) the
      // other sign is forced, and because the negatives test comes first the table always ends
      // with 12 negative and 13 positive values before the goal is zeroed.
      for (int i = 0; i < this.values.length; i++) {
         this.values[i] = (byte)(GameUtil.randomInt(9) + 1);
         byte sign;
         if (negatives == this.values.length / 2) {
            sign = 1;
         } else if (positives == this.values.length / 2) {
            sign = 0;
         } else {
            sign = (byte)GameUtil.randomInt(2);
         }

         if (sign == 0) {
            this.values[i] = (byte)(-this.values[i]);
            negatives++;
         } else {
            positives++;
         }
      }

      // The goal row is 2 + randomInt(3) and the goal column is 2 + randomInt(3). Example: draws
      // of 1 and 2 give 5 * 3 + 2 + 2 = 19, which is row 3, column 4.
      this.goalPos = (byte)(5 * (GameUtil.randomInt(3) + 2) + 2 + GameUtil.randomInt(3));
      this.values[this.goalPos] = 0;
      this.sum = this.values[0];
      this.registerKey((byte)14);
      this.registerKey((byte)15);
      this.registerKey((byte)13);
      this.registerKey((byte)12);
   }

   /**
    * Called when the game starts; it starts the 50 ms timer, shows the left soft key or launches
    * the race.
    */
   public final void start() {
      switch (this.mode) {
         case 1:
            this.handleA = GameUtil.allocSlot(50, 73, true);
            GameUtil.startTimer(this.handleA);
            return;
         case 2:
            this.handleB = GameUtil.allocSlot(50, 73, true);
            GameUtil.startTimer(this.handleB);
            return;
         case 3:
            showLeftSoftKey(true);
            this.setState((byte)4);
            return;
         case 4:
            CMIDlet.canvas.setSoftKeys(71, 79);
            return;
         case 5:
            CMIDlet.canvas.setSoftKeys(71, 79);
            return;
         case 6:
            return;
         case 7:
            // Gives every car a speed step of 100. Until then countActive returns 0 and update
            // leaves all cars still.
            for (int car = 0; car < 6; car++) {
               this.carStep[car] = 100;
            }
            return;
         case 8:
            CMIDlet.canvas.setSoftKeys(71, 79);
            break;
         default:
            break;
      }
   }

   /**
    * Adds to GameUtil.amount and queues event 76, the same pair of steps mode 1 performs inline
    * whenever it changes the amount.
    */
   private static void addScore(int amount) {
      GameUtil.amount += amount;
      GameUtil.addToQueue(76);
   }

   /**
    * Advances the active mode by one tick. It repaints dirtyRect when a branch sets it; branches
    * that repaint single cells, or nothing, leave it null.
    */
   public final void update() {
      Rect dirtyRect = null;
      switch (this.mode) {
         case 1: {
            // Nothing moves unless timer event 73 is queued.
            if (!GameUtil.isQueued(73)) {
               dirtyRect = this.bounds;
               break;
            }

            // Position is integrated first, so the landing and exit tests below see this tick's
            // movement before any collision pushes it back.
            this.jumperX += this.velX;
            this.jumperY += this.velY;
            // Landing test: the jumper's bottom has reached the panel top, and its left edge lies
            // within one jumper width either side of the panel's centre. On success the jumper is
            // snapped, centred, onto the panel.
            if (this.jumperY >> 10 >= this.baseY + this.panelOffset - this.jumperH
               && this.jumperX >> 10 >= this.panelX + this.panelW / 2 - this.jumperW
               && this.jumperX >> 10 <= this.panelX + this.panelW / 2 + this.jumperW) {
               this.jumperY = this.baseY + this.panelOffset - this.jumperH / 2 << 10;
               this.jumperX = this.panelX + this.panelW / 2 - this.jumperW / 2 << 10;
               // Landing sets amount to 250, plus a bonus while GameUtil.progress is below 80: 10
               // at 70 or more, 25 from 60, and 35 below that. Example: progress 65 leaves 15,
               // giving 275.
               GameUtil.amount = 250;
               if (GameUtil.progress < 80) {
                  int remaining;
                  if ((remaining = 80 - GameUtil.progress) <= 10) {
                     GameUtil.amount += 10;
                  } else if (remaining <= 20) {
                     GameUtil.amount += 25;
                  } else {
                     GameUtil.amount += 35;
                  }
               }

               GameUtil.addToQueue(76);
               GameUtil.addToQueue(77);
               this.gameOver = true;
            }

            // Leaving the view below its bottom, or above its top by more than the jumper's
            // height, sets amount to 0 and ends the game the same way.
            if (this.jumperY >> 10 > this.bounds.y + this.bounds.height || this.jumperY >> 10 < this.bounds.y - this.jumperH) {
               GameUtil.amount = 0;
               GameUtil.addToQueue(76);
               GameUtil.addToQueue(77);
               this.gameOver = true;
            }

            // Obstacles rise 1.5 pixels (1536 units) per tick while drifting sideways, and free
            // their slot once they are wholly above the top.
            for (int i = 0; i < 10; i++) {
               if (this.obstacles[i][6] != -1) {
                  this.obstacles[i][0] += this.obstacles[i][5];
                  this.obstacles[i][1] -= 1536;
                  // Reverse an obstacle's horizontal drift when it strays more than 5 pixels, as
                  // measured by abs, from where it spawned.
                  if (GameUtil.abs((this.obstacles[i][0] >> 10) - (this.obstacles[i][4] >> 10)) > 5) {
                     this.obstacles[i][5] = -this.obstacles[i][5];
                  }

                  if (this.obstacles[i][1] >> 10 < this.bounds.y - this.obstacles[i][3]) {
                     this.obstacles[i][6] = -1;
                  }
               }
            }

            // Enemies rise about 0.3 pixels (307 units) per tick and turn back after 20 pixels of
            // drift. Each enemy that leaves the top is replaced at once through spawnEnemy.
            for (int i = 0; i < 2; i++) {
               if (this.enemies[i][6] != -1) {
                  this.enemies[i][0] += this.enemies[i][5];
                  this.enemies[i][1] -= 307;
                  if (GameUtil.abs((this.enemies[i][0] >> 10) - (this.enemies[i][4] >> 10)) > 20) {
                     this.enemies[i][5] = -this.enemies[i][5];
                  }

                  if (this.enemies[i][1] >> 10 < this.bounds.y - this.enemies[i][3]) {
                     this.enemies[i][6] = -1;
                     this.spawnEnemy();
                  }
               }
            }

            // After the game ends, only obstacles and enemies keep moving; the jumper's physics
            // stops here.
            if (this.gameOver) {
               dirtyRect = this.bounds;
               break;
            }

            // x and y are working copies: they are clamped to the sides and pushed out of solids,
            // then written back together.
            int x = this.jumperX;
            int y = this.jumperY;
            if (x < this.bounds.x << 10) {
               x = this.bounds.x << 10;
               this.velX = 0;
            }

            if (x > (this.bounds.x << 10) + (this.bounds.width << 10) - (this.jumperW << 10)) {
               x = (this.bounds.x << 10) + (this.bounds.width << 10) - (this.jumperW << 10);
               this.velX = 0;
            }

            // Above the ground line at baseY, the only solid is the start ledge. Below it,
            // collision uses just two platform rows around the jumper's top.
            int[][] solids;
            if (this.jumperY >> 10 < this.baseY) {
               solids = new int[1][];
               solids[0] = new int[4];
               solids[0][0] = this.bounds.x + this.bounds.width - GameUtil.frameWidth(74, GameUtil.frameOf(65610)) << 10;
               solids[0][1] = this.baseY - 18 << 10;
               solids[0][2] = GameUtil.frameWidth(74, GameUtil.frameOf(65610)) << 10;
               solids[0][3] = GameUtil.frameHeight(74, GameUtil.frameOf(65610)) << 10;
            } else {
               // Row r's top is at baseY + (r + 1) * rowStep, and Java division truncates toward
               // zero. Example with baseY 100 and rowStep 35: y 180 gives 45 / 35 = 1, testing
               // rows 1 and 2. y 120 gives 0, testing rows 0 and 1. y exactly 100 gives -1, so
               // only row 0 is tested.
               int rowIndex = ((y >> 10) - this.baseY - this.rowStep) / this.rowStep;
               // Counts the solids first so the array is sized exactly; the second loop then fills
               // it in the same order.
               int count = 0;

               for (int col = 0; col < 5; col++) {
                  if (rowIndex >= 0
                     && rowIndex < this.platformSequence.length
                     && platformLayout[this.platformSequence[rowIndex]][col] != -1) {
                     count++;
                  }

                  if (rowIndex >= -1
                     && rowIndex < this.platformSequence.length - 1
                     && platformLayout[this.platformSequence[rowIndex + 1]][col] != -1) {
                     count++;
                  }
               }

               solids = new int[count][];
               int n = 0;

               for (int col = 0; col < 5; col++) {
                  if (rowIndex >= 0
                     && rowIndex < this.platformSequence.length
                     && platformLayout[this.platformSequence[rowIndex]][col] != -1) {
                     solids[n] = new int[4];
                     solids[n][0] = this.platformX[col] << 10;
                     solids[n][1] = this.baseY + (rowIndex + 1) * this.rowStep << 10;
                     solids[n][2] = GameUtil.frameWidth(74, GameUtil.frameOf(platformLayout[this.platformSequence[rowIndex]][col])) << 10;
                     solids[n][3] = GameUtil.frameHeight(74, GameUtil.frameOf(platformLayout[this.platformSequence[rowIndex]][col])) << 10;
                     n++;
                  }

                  if (rowIndex >= -1
                     && rowIndex < this.platformSequence.length - 1
                     && platformLayout[this.platformSequence[rowIndex + 1]][col] != -1) {
                     solids[n] = new int[4];
                     solids[n][0] = this.platformX[col] << 10;
                     solids[n][1] = this.baseY + (rowIndex + 2) * this.rowStep << 10;
                     solids[n][2] = GameUtil.frameWidth(74, GameUtil.frameOf(platformLayout[this.platformSequence[rowIndex + 1]][col])) << 10;
                     solids[n][3] = GameUtil.frameHeight(74, GameUtil.frameOf(platformLayout[this.platformSequence[rowIndex + 1]][col])) << 10;
                     n++;
                  }
               }
            }

            // Resolves each overlap from the intersection rectangle. Its left and top are the
            // larger of the two boxes' lefts and tops, and its width and height are the overlap,
            // clipped at zero.
            for (int n = 0; n < solids.length; n++) {
               int overlapLeft;
               if (x < solids[n][0]) {
                  overlapLeft = solids[n][0];
               } else {
                  overlapLeft = x;
               }

               int overlapTop;
               if (y < solids[n][1]) {
                  overlapTop = solids[n][1];
               } else {
                  overlapTop = y;
               }

               int overlapW;
               if (x + (this.jumperW << 10) > solids[n][0] + solids[n][2]) {
                  overlapW = solids[n][0] + solids[n][2] - overlapLeft;
               } else {
                  overlapW = x + (this.jumperW << 10) - overlapLeft;
               }

               int overlapH;
               if (y + (this.jumperH << 10) > solids[n][1] + solids[n][3]) {
                  overlapH = solids[n][1] + solids[n][3] - overlapTop;
               } else {
                  overlapH = y + (this.jumperH << 10) - overlapTop;
               }

               if (overlapW < 0) {
                  overlapW = 0;
               }

               if (overlapH < 0) {
                  overlapH = 0;
               }

               if (overlapW * overlapH != 0) {
                  // The intersection's top equals the solid's top, so the jumper reaches into the
                  // solid from above. An overlap wider than it is tall lifts the jumper onto the
                  // top and stops its fall.
                  if (overlapTop == solids[n][1]) {
                     // The intersection starts at the solid's left edge, so the jumper hangs over
                     // that edge. When its centre is already past the edge and no key steers, it
                     // is nudged off at -1536 per tick.
                     if (overlapLeft == solids[n][0]) {
                        if (overlapW > overlapH) {
                           y -= overlapH;
                           this.velY = 0;
                           if (x + (this.jumperW << 10) / 2 < solids[n][0] && this.steerInput == 0) {
                              this.velX = -1536;
                           }
                        } else {
                           x -= overlapW;
                           this.velX = 0;
                        }
                     } else if (overlapW == this.jumperW << 10) {
                        y -= overlapH;
                        this.velY = 0;
                     } else if (overlapW > overlapH) {
                        y -= overlapH;
                        this.velY = 0;
                        if (x + (this.jumperW << 10) / 2 > solids[n][0] + solids[n][2] && this.steerInput == 0) {
                           this.velX = 1536;
                        }
                     } else {
                        x += overlapW;
                        this.velX = 0;
                     }
                  } else if (overlapH == this.jumperH << 10) {
                     if (overlapLeft == solids[n][0]) {
                        x -= overlapW;
                        this.velX = 0;
                     } else {
                        x += overlapW;
                        this.velX = 0;
                     }
                  } else if (overlapLeft == solids[n][0]) {
                     if (overlapW > overlapH) {
                        y += overlapH;
                        this.velY = 0;
                        this.bounced = false;
                     } else {
                        x -= overlapW;
                        this.velX = 0;
                     }
                  } else if (overlapW == this.jumperW << 10) {
                     y += overlapH;
                     this.velY = 0;
                     this.bounced = false;
                  } else if (overlapW > overlapH) {
                     y += overlapH;
                     this.velY = 0;
                     this.bounced = false;
                  } else {
                     x += overlapW;
                     this.velX = 0;
                  }
               }
            }

            // Obstacle contact is a circle test on centres: they touch when closer than half of
            // obstacle width plus jumper width. Example: widths 10 and 16 give (26 * 26) / 4 =
            // 169, so centres under 13 pixels apart touch.
            for (int i = 0; i < 10; i++) {
               if (this.obstacles[i][6] != -1) {
                  int dx = (this.obstacles[i][0] >> 10) + this.obstacles[i][2] / 2 - (x >> 10) - this.jumperW / 2;
                  int dy = (this.obstacles[i][1] >> 10) + this.obstacles[i][3] / 2 - (y >> 10) - this.jumperH / 2;
                  if (dx * dx + dy * dy < (this.obstacles[i][2] + this.jumperW) * (this.obstacles[i][2] + this.jumperW) / 4) {
                     // Sprite 131142 sets velY to -5120; any other sprite sets -2048, sets bounced
                     // and clears velX. While already bounced, contact changes nothing, yet the
                     // obstacle is still removed.
                     if (!this.bounced) {
                        if (this.obstacles[i][6] == 131142) {
                           this.velY = -5120;
                        } else {
                           this.velY = -2048;
                           this.bounced = true;
                           this.velX = 0;
                        }
                     }

                     this.obstacles[i][6] = -1;
                  }
               }
            }

            this.jumperY = y;
            this.jumperX = x;
            // Friction always opposes velX: 512 per tick above the ground line, 153 below it, and
            // 0 when the jumper is already still sideways.
            if (this.jumperY >> 10 < this.baseY) {
               if (this.velX < 0) {
                  this.steerAccel = 512;
               } else if (this.velX > 0) {
                  this.steerAccel = -512;
               } else {
                  this.steerAccel = 0;
               }
            } else if (this.velX < 0) {
               this.steerAccel = 153;
            } else if (this.velX > 0) {
               this.steerAccel = -153;
            } else {
               this.steerAccel = 0;
            }

            // Steering is ignored while bounced, but friction still applies.
            this.accelX = (this.bounced ? 0 : this.steerInput) + this.steerAccel;
            if (this.jumperY >> 10 < this.baseY) {
               this.gravityY = 2407;
            } else {
               this.gravityY = 716;
            }

            this.velX += this.accelX;
            if (!this.bounced) {
               this.velY += this.gravityY;
            }

            // If friction alone carried velX across zero this tick, velX stops at zero instead of
            // reversing.
            if (this.steerInput == 0 && (this.steerAccel < 0 && this.velX < 0 || this.steerAccel > 0 && this.velX > 0)) {
               this.velX = 0;
            }

            // Speed caps: sideways plus or minus 2048 everywhere, and falling 6144 above the
            // ground line but 1536 below it.
            if (this.jumperY >> 10 < this.baseY) {
               if (this.velX > 2048) {
                  this.velX = 2048;
               }

               if (this.velX < -2048) {
                  this.velX = -2048;
               }

               if (this.velY > 6144) {
                  this.velY = 6144;
               }
            } else {
               if (this.velX > 2048) {
                  this.velX = 2048;
               }

               if (this.velX < -2048) {
                  this.velX = -2048;
               }

               if (this.velY > 1536) {
                  this.velY = 1536;
               }
            }

            // Raises amount to the depth reached, scaled so that 70 rows would give 250 and capped
            // at 249. Example: rowStep 35 and 700 pixels below baseY give 20 rows, and 20 * 250 /
            // 70 = 71.
            int depthScore;
            if ((depthScore = ((this.jumperY >> 10) - this.baseY) / this.rowStep * 250 / 70) < 0) {
               depthScore = 0;
            }

            if (depthScore >= 250) {
               depthScore = 249;
            }

            if (depthScore > GameUtil.amount) {
               GameUtil.amount = depthScore;
               GameUtil.addToQueue(76);
            }

            // Scrolls when the jumper is below scrollThreshold: everything moves up by the excess,
            // but baseY never goes under scrollFloor. Example: threshold 40 and jumper at 55 shift
            // by 15, so baseY 100 becomes 85.
            if (this.jumperY >> 10 > this.scrollThreshold && this.baseY > this.scrollFloor) {
               int shift = (this.jumperY >> 10) - this.scrollThreshold;
               if (this.baseY - shift < this.scrollFloor) {
                  shift = this.baseY - this.scrollFloor;
               }

               this.baseY -= shift;
               this.jumperY -= shift << 10;

               for (int i = 0; i < 10; i++) {
                  if (this.obstacles[i][6] != -1) {
                     this.obstacles[i][1] -= shift << 10;
                  }
               }

               for (int i = 0; i < 2; i++) {
                  if (this.enemies[i][6] != -1) {
                     this.enemies[i][1] -= shift << 10;
                  }
               }
            }

            // The first enemy appears once baseY has scrolled to -50 or less. The second follows
            // when the first has risen to the view's middle or higher.
            if (this.baseY <= -50 && this.enemies[0][6] == -1) {
               this.spawnEnemy();
            }

            if (this.enemies[1][6] == -1 && this.enemies[0][6] != -1 && this.enemies[0][1] >> 10 <= this.bounds.y + this.bounds.height / 2) {
               this.spawnEnemy();
            }

            // Every 15th tick after baseY has passed 0, an obstacle spawns in the first free slot.
            // The loop leaves free at that slot's index, or at 10 when none is free.
            this.frameCount++;
            if (this.frameCount % 15 == 0 && this.baseY < 0) {
               int free = 0;

               for (int i = 0; i < 10; i++) {
                  if (this.obstacles[i][6] == -1) {
                     free = i;
                     break;
                  }

                  free++;
               }

               if (free != 10) {
                  int smallCount = 0;

                  for (int i = 0; i < 10; i++) {
                     if (this.obstacles[i][6] == 65606) {
                        smallCount++;
                     }
                  }

                  // The type choice keeps sprite 65606 present. With none on screen it is forced;
                  // with 1 to 6 it comes with a 1 in 4 chance; with more than 6, only 131142
                  // spawns.
                  if (smallCount == 0) {
                     this.obstacles[free][6] = 65606;
                  } else if (smallCount <= 6) {
                     this.obstacles[free][6] = GameUtil.randomInt(4) == 0 ? 65606 : 131142;
                  } else {
                     this.obstacles[free][6] = 131142;
                  }

                  // New obstacles start at the bottom edge at a random x, which is kept as the
                  // reference for the drift limit. They drift 512 to 1023 units per tick in a
                  // random direction.
                  this.obstacles[free][4] = this.bounds.x + GameUtil.randomInt(this.bounds.width) << 10;
                  this.obstacles[free][0] = this.obstacles[free][4];
                  this.obstacles[free][1] = this.bounds.y + this.bounds.height << 10;
                  this.obstacles[free][2] = GameUtil.frameWidth(70, GameUtil.frameOf(this.obstacles[free][6]));
                  this.obstacles[free][3] = GameUtil.frameHeight(70, GameUtil.frameOf(this.obstacles[free][6]));
                  this.obstacles[free][5] = 512 + GameUtil.randomInt(512);
                  this.obstacles[free][5] *= GameUtil.randomBool() ? 1 : -1;
               }
            }

            dirtyRect = this.bounds;
            break;
         }
         case 2: {
            if (!GameUtil.isQueued(73)) {
               dirtyRect = this.bounds;
               break;
            }

            // A held direction key pushes by 460 per tick. That push, plus the objects' torque and
            // the last velocity, is damped to 78 percent. Example: torque -200, push 460 and
            // velocity 100 give 360 * 78 / 100 = 280.
            int push = this.turnLeft ? 460 : (this.turnRight ? -460 : 0);
            this.tiltVel = (this.tiltAccum + push + this.tiltVel) * 78 / 100;
            this.tilt = this.tiltVel + this.tilt;
            // Tilt is clamped at plus or minus 30 degrees times 1024. Hitting either end also
            // zeroes velocity and torque.
            if (30720 < this.tilt) {
               this.tilt = 30720;
               this.tiltAccum = 0;
               this.tiltVel = 0;
            }

            if (-30720 > this.tilt) {
               this.tilt = -30720;
               this.tiltAccum = 0;
               this.tiltVel = 0;
            }

            // tiltAccum is rebuilt from the objects below on every tick, so it carries only this
            // tick's torque into the next.
            this.tiltAccum = 0;
            int angle = this.tilt >> 10;

            for (int t = 0; t < this.targets.length; t++) {
               if (null != this.targets[t]) {
                  if (1 == this.targets[t][6]) {
                     int force;
                     // Along-plank force comes from the sine of the tilt, cut to 204/1024 for
                     // object 0. It is doubled when it opposes the current velocity, so direction
                     // changes happen faster.
                     if ((force = Widget.sin(-(this.tilt >> 10)) * (0 == t ? 204 : 1024) >> 10) > 0 && this.targets[t][3] < 0
                        || force < 0 && this.targets[t][3] > 0) {
                        force <<= 1;
                     }

                     // Velocity keeps 96 percent each tick. The position then maps to x and y
                     // along the plank through the pivot at (centerX, 85), and >> 20 removes both
                     // scalings.
                     this.targets[t][3] = (force + this.targets[t][3]) * 96 / 100;
                     this.targets[t][2] = this.targets[t][3] + this.targets[t][2];
                     this.targets[t][0] = this.centerX + (this.targets[t][2] * Widget.cos(-angle) >> 20);
                     this.targets[t][1] = 85 + (this.targets[t][2] * Widget.sin(-angle) >> 20);
                     // Half the plank's 50-pixel horizontal reach at this tilt. While the object's
                     // x is inside it, the object adds torque in proportion to its position.
                     int halfSpan = 50 * Widget.cos(angle) >> 10;
                     if (this.targets[t][0] >= this.centerX - halfSpan && this.targets[t][0] <= this.centerX + halfSpan) {
                        this.tiltAccum -= 1 * this.targets[t][2] >> 10;
                     } else {
                        // Past either end, the object leaves the plank with a horizontal speed
                        // equal to its along-plank speed times the cosine.
                        this.targets[t][4] = this.targets[t][3] * Widget.cos(-(this.tilt >> 10));
                        this.targets[t][6] = 0;
                     }
                  } else {
                     // A falling object gains downward speed each tick and moves by its two fall
                     // velocities.
                     this.targets[t][5] = 1024 + this.targets[t][5];
                     this.targets[t][0] += this.targets[t][4] >> 20;
                     this.targets[t][5] = 1024 + this.targets[t][5];
                     this.targets[t][1] += this.targets[t][5] >> 10;
                     // surfaceY is the plank's height at the object's x: the line through the
                     // pivot at the tilt's slope.
                     int surfaceY = 85 + (this.targets[t][0] - this.centerX) * Widget.sin(-angle) / Widget.cos(-angle);
                     int halfSpan = 50 * Widget.cos(angle) >> 10;
                     // Landing back within the plank's span restores the on-plank state. The x
                     // mapping is inverted to recover the plank position, and an impact torque is
                     // added, scaled by fall speed times position over 353.
                     if (this.targets[t][1] >= surfaceY && this.targets[t][0] >= this.centerX - halfSpan && this.targets[t][0] <= this.centerX + halfSpan) {
                        this.targets[t][6] = 1;
                        this.targets[t][1] = surfaceY;
                        this.targets[t][2] = (this.targets[t][0] - this.centerX << 20) / Widget.cos(-angle);
                        this.tiltAccum -= this.targets[t][5] * this.targets[t][2] / 353 >> 10;
                        this.targets[t][5] = 0;
                     }
                  }

                  // An object whose frame is wholly below the view is removed. For object 0 this
                  // instead queues event 77 and stops processing the other objects.
                  if (this.targets[t][1] - this.targetWidths[this.targets[t][7]] > this.bounds.y + this.bounds.height) {
                     if (0 == t) {
                        GameUtil.addToQueue(77);
                        break;
                     }

                     this.targets[t] = null;
                  }
               }
            }

            // amount follows GameUtil.progress: 5 per unit up to 60, then 300 plus 2 per unit
            // above 60. Example: progress 40 gives 200, and 75 gives 330.
            if (GameUtil.progress < 60) {
               GameUtil.amount = GameUtil.progress * 5;
            } else {
               GameUtil.amount = 300 + (GameUtil.progress - 60 << 1);
            }

            GameUtil.addToQueue(76);
            // The spawn interval shrinks from 6 to 4 to 2 units of GameUtil.progress as progress
            // passes 30 and 60.
            if (GameUtil.progress < 30) {
               this.spawnInterval = 6;
            } else if (GameUtil.progress < 60) {
               this.spawnInterval = 4;
            } else {
               this.spawnInterval = 2;
            }

            // Spawns into the first empty slot when one exists. lastSpawnTime moves on either way,
            // so a full set of five simply skips that spawn.
            if (GameUtil.progress != this.lastSpawnTime && GameUtil.progress - this.lastSpawnTime >= this.spawnInterval) {
               int slot;
               for (slot = 0; slot < this.targets.length && null != this.targets[slot]; slot++) {
               }

               if (slot < 5) {
                  this.targets[slot] = new int[8];
                  this.targets[slot][6] = 0;
                  this.targets[slot][7] = GameUtil.randomInt(GameUtil.imageSets[51].length - 1) + 1;
                  this.targets[slot][1] = this.bounds.y;
                  // New objects drop from the top, at an x spread over the plank's width at 30
                  // degrees minus the object's width, centred on the pivot.
                  int spread = (100 * Widget.cos(30) >> 10) - this.targetWidths[this.targets[slot][7]];
                  this.targets[slot][0] = GameUtil.randomInt(spread) + this.centerX - spread / 2;
               }

               this.lastSpawnTime = GameUtil.progress;
            }

            dirtyRect = this.bounds;
            break;
         }
         case 3: {
            // Stage numbers: 0 the player aims, 1 the computer chooses, 2 and 3 animate a guess on
            // the primary and the second grid, 4 the player places the moving shape, 5 the hidden
            // piece blinks before hiding.
            if (this.stage != 2 && this.stage != 3) {
               if (this.stage == 1) {
                  boolean fresh = false;
                  pick: {
                     if (this.fitMask == null) {
                        // With no earlier guess, or after a miss, the computer picks a random cell
                        // of the second grid. The pick respects that grid's narrowed bottom rows
                        // and avoids cells already missed.
                        if (this.spawnCol < 0 || !this.isOccupied(this.spawnCol, this.spawnRow, false)) {
                           do {
                              this.spawnRow = GameUtil.randomInt(this.gridRows);
                              int inset = this.spawnRow >= this.gridRows - edgeInset.length ? edgeInset[this.gridRows - this.spawnRow - 1] : 0;
                              this.spawnCol = inset + GameUtil.randomInt(this.gridCols - (inset << 1));
                           } while (this.cellMarks[this.spawnRow][this.spawnCol] == 1);

                           break pick;
                        }

                        // The last guess hit, so hunting starts with that cell as the anchor.
                        // Every rotation and every shape cell is still allowed to sit on the
                        // anchor.
                        this.fitMask = new int[4];
                        this.anchorCol = this.spawnCol;
                        this.anchorRow = this.spawnRow;

                        for (int i = 0; i < this.fitMask.length; i++) {
                           this.fitMask[i] = (1 << this.movingCells) - 1;
                        }

                        // At most 4 * movingCells alignments survive, and each adds up to
                        // movingCells cells, which bounds the candidates array.
                        this.maskSize = this.movingCells << 2;
                        fresh = true;
                     }

                     int[] candidates = new int[this.maskSize * this.movingCells];
                     int candidateCount = 0;

                     for (int rotation = 0; rotation < 4; rotation++) {
                        if (this.fitMask[rotation] != 0) {
                           boolean[][] shape = this.shapeVariants[rotation];
                           int[] offsets = this.shapeOffsets[rotation];
                           int shapeRows = shape.length;
                           int shapeCols = shape[0].length;

                           for (int cell = 0; cell < offsets.length; cell++) {
                              // Bit cell of fitMask[rotation] stands for the alignment that puts
                              // that shape cell on the anchor, so the shape's origin is the anchor
                              // minus that cell's offset.
                              if ((this.fitMask[rotation] & 1 << cell) != 0) {
                                 int originCol = this.anchorCol - (offsets[cell] >> 16);
                                 int originRow = this.anchorRow - (offsets[cell] & 0xffff);
                                 // On the first hunting turn, alignments with any cell off the
                                 // grid or on an earlier miss are dropped.
                                 if (fresh) {
                                    for (int k = 0; k < this.movingCells; k++) {
                                       int col = (this.shapeOffsets[rotation][k] >> 16) + originCol;
                                       int row = (this.shapeOffsets[rotation][k] & 0xffff) + originRow;
                                       if (!this.canPlace(col, row, false) || this.cellMarks[row][col] == 1) {
                                          this.fitMask[rotation] &= ~(1 << cell);
                                          break;
                                       }
                                    }
                                 } else if (this.spawnCol >= originCol
                                    && this.spawnCol < originCol + shapeCols
                                    && this.spawnRow >= originRow
                                    && this.spawnRow < originRow + shapeRows) {
                                    // On later turns, an alignment whose area contains the last
                                    // guess is dropped when it disagrees with that guess: it
                                    // leaves a hit cell empty, or it fills a missed cell.
                                    if (this.isOccupied(this.spawnCol, this.spawnRow, false)) {
                                       if (!shape[this.spawnRow - originRow][this.spawnCol - originCol]) {
                                          this.fitMask[rotation] &= ~(1 << cell);
                                       }
                                    } else if (shape[this.spawnRow - originRow][this.spawnCol - originCol]) {
                                       this.fitMask[rotation] &= ~(1 << cell);
                                    }
                                 }

                                 // Each surviving alignment offers its on-grid cells that are not
                                 // already hit. Cells shared by many alignments appear many times,
                                 // so they are likelier to be chosen.
                                 if ((this.fitMask[rotation] & 1 << cell) != 0) {
                                    for (int k = 0; k < this.movingCells; k++) {
                                       int col = (this.shapeOffsets[rotation][k] >> 16) + originCol;
                                       int row = (this.shapeOffsets[rotation][k] & 0xffff) + originRow;
                                       if (this.canPlace(col, row, false) && this.cellMarks[row][col] != 3) {
                                          candidates[candidateCount++] = col << 16 | row;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }

                     int choice = GameUtil.randomInt(candidateCount);
                     this.spawnCol = candidates[choice] >> 16;
                     this.spawnRow = candidates[choice] & 0xffff;
                  }

                  // The chosen cell becomes the guess animated in stage 3.
                  this.setState((byte)3);
               } else if (this.stage == 5 && ++this.tickCounter == 6) {
                  this.tickCounter %= 6;
                  if (this.flipFlag) {
                     this.clearShape(this.pieceShape, this.selX, this.selY, this.cellState);
                     this.dropCount++;
                  } else {
                     this.stampPieceShape();
                  }

                  this.flipFlag = !this.flipFlag;
                  if (this.dropCount > 3) {
                     this.pieceShape = rotateShape(this.pieceShape, GameUtil.randomInt(4));
                     this.selX = GameUtil.randomInt(this.gridCols - this.pieceShape[0].length);
                     this.selY = GameUtil.randomInt(this.gridRows - this.pieceShape.length);

                     // Nudges the piece one column toward the middle until it lies inside the
                     // narrowed primary grid.
                     while (!this.canPlaceShape(this.pieceShape, this.selX, this.selY, true)) {
                        if (this.selX < this.gridCols - this.pieceShape[0].length >> 1) {
                           this.selX++;
                           continue;
                        }

                        this.selX--;
                     }

                     this.setState((byte)0);
                  }
               }
            } else if (++this.subTick == 3) {
               this.subTick = 0;
               this.stepCount++;
               int setIndex = GameUtil.setIndexOf(196662);
               int frame = GameUtil.frameOf(196662) + this.stepCount;
               if (this.stepCount < 6) {
                  this.pieceImage = GameUtil.packFrame(setIndex, frame);
               } else {
                  this.pieceImage = -1;
               }

               this.repaintCell(this.pieceCol, this.pieceRow, this.stage == 2);
               // At step 5 the guess resolves. On the primary grid, a covered cell becomes 2 and
               // counts toward totalCells, otherwise it becomes 1. On the second grid, a covered
               // cell becomes 3 and counts toward movingCells, otherwise it becomes 1.
               if (this.stepCount == 5) {
                  if (this.stage == 2) {
                     if (this.isOccupied(this.pieceCol, this.pieceRow, true)) {
                        this.placedCount++;
                        this.cellState[this.pieceRow][this.pieceCol] = 2;
                     } else {
                        this.cellState[this.pieceRow][this.pieceCol] = 1;
                     }
                  } else if (this.isOccupied(this.pieceCol, this.pieceRow, false)) {
                     this.blockedCount++;
                     this.cellMarks[this.pieceRow][this.pieceCol] = 3;
                  } else {
                     this.cellMarks[this.pieceRow][this.pieceCol] = 1;
                  }
               } else if (this.stepCount == 7) {
                  if (this.stage == 2) {
                     if (this.placedCount == this.totalCells) {
                        GameUtil.addToQueue(77);
                     } else {
                        this.setState((byte)1);
                     }
                  } else if (this.blockedCount == this.movingCells) {
                     GameUtil.amount--;
                     GameUtil.addToQueue(77);
                  } else {
                     this.setState((byte)0);
                  }
               }
            }

            // Cells repaint themselves through repaintCell, so no rectangle is needed here.
            dirtyRect = null;
            break;
         }
         case 4:
            // The buttons reshuffle after every 100 ticks unless a press result is showing, and
            // also 15 ticks after a press.
            this.elapsedTicks++;
            if (this.elapsedTicks - this.resetTick >= 100 && !this.buttonLocked) {
               this.shuffleButtons();
            }

            if (this.buttonLocked) {
               this.lockTicks--;
               if (this.lockTicks == 0) {
                  this.shuffleButtons();
                  this.buttonLocked = false;
               }
            }

            dirtyRect = this.bounds;
            break;
         case 5: {
            // Only a clear in progress animates. Ticks 0 to 14 blink the cursor, tick 15 removes
            // the group, then blocks fall, then columns slide.
            if (this.puzzleState == 1) {
               this.totalTicks++;
               this.stateTicks++;
               // Cells that countConnected marked -2 become empty on the board.
               if (this.stateTicks == 15) {
                  for (int row = 0; row < 6; row++) {
                     for (int col = 0; col < 6; col++) {
                        if (this.gridScratch[row][col] == -2) {
                           this.grid[row][col] = -1;
                        }
                     }
                  }

                  this.comboCount = 0;

                  for (int col = 0; col < 6; col++) {
                     int row = 5;
                     boolean hasCleared = false;

                     for (; row >= 0; row--) {
                        if (this.gridScratch[row][col] == -2) {
                           hasCleared = true;
                           break;
                        }
                     }

                     if (hasCleared) {
                        for (int r = row; r >= 0; r--) {
                           if (this.gridScratch[r][col] != -2) {
                              if (this.grid[r][col] != -1) {
                                 this.comboCount++;
                              }

                              this.gridScratch[r][col] = this.grid[r][col];
                              this.grid[r][col] = -1;
                           }
                        }
                     }
                  }

                  this.animRects = new int[this.comboCount][5];
                  byte index = 0;

                  for (int col = 0; col < 6; col++) {
                     byte drop = 0;

                     for (int row = 5; row >= 0; row--) {
                        if (this.gridScratch[row][col] > -1) {
                           this.animRects[index][0] = this.boardX0 + col * this.strideX;
                           this.animRects[index][1] = this.boardY0 + row * this.strideY;
                           this.animRects[index][2] = this.boardY0 + row * this.strideY;
                           this.animRects[index][3] = this.boardY0 + (row + drop) * this.strideY;
                           this.animRects[index][4] = this.gridScratch[row][col];
                           index++;
                        } else if (this.gridScratch[row][col] == -2) {
                           drop++;
                        }
                     }
                  }
               }

               if (this.stateTicks > 15 && !this.settling) {
                  boolean moving = false;

                  for (int i = 0; i < this.comboCount; i++) {
                     if (this.animRects[i][1] != this.animRects[i][3]) {
                        moving = true;
                        this.animRects[i][1] += this.slideSpeed;
                        if (this.animRects[i][1] > this.animRects[i][3]) {
                           this.animRects[i][1] = this.animRects[i][3];
                        }
                     }
                  }

                  if (!moving) {
                     this.settling = true;

                     for (int col = 0; col < 6; col++) {
                        int row = 5;
                        boolean hasCleared = false;

                        for (; row >= 0; row--) {
                           if (this.gridScratch[row][col] == -2) {
                              hasCleared = true;
                              break;
                           }
                        }

                        int drop = 0;
                        if (hasCleared) {
                           for (int r = row; r >= 0; r--) {
                              if (this.gridScratch[r][col] > -1) {
                                 this.grid[r + drop][col] = this.gridScratch[r][col];
                              } else {
                                 drop++;
                              }
                           }
                        }
                     }

                     int[][] gaps = new int[6][2];

                     for (int col = 0; col < 6; col++) {
                        this.slideCols[col][0] = this.slideX + this.boardX0 + col * this.strideX;
                        if (this.grid[5][col] == -1) {
                           for (int n = 0; n < col; n++) {
                              gaps[n][1]++;
                           }

                           for (int n = col; n < 6; n++) {
                              gaps[n][0]++;
                           }
                        }
                     }

                     for (int col = 0; col < 6; col++) {
                        this.slideCols[col][1] = (gaps[col][1] - gaps[col][0]) * this.strideX / 2 + this.boardX0 + col * this.strideX;
                        if (this.slideCols[col][1] > this.slideCols[col][0]) {
                           this.slideCols[col][2] = this.slideSpeed;
                        } else if (this.slideCols[col][1] < this.slideCols[col][0]) {
                           this.slideCols[col][2] = -this.slideSpeed;
                        } else {
                           this.slideCols[col][2] = 0;
                        }
                     }

                     boolean anyToSlide = false;

                     for (int col = 0; col < 6; col++) {
                        if (this.grid[5][col] != -1 && this.slideCols[col][1] != this.slideCols[col][0]) {
                           anyToSlide = true;
                           break;
                        }
                     }

                     if (!anyToSlide) {
                        this.settled = true;
                     }
                  }
               }

               if (this.settling && !this.settled) {
                  boolean moving = false;

                  for (int col = 0; col < 6; col++) {
                     if (this.slideCols[col][0] != this.slideCols[col][1] && this.grid[5][col] != -1) {
                        this.slideCols[col][0] += this.slideCols[col][2];
                        moving = true;
                     }

                     if (this.slideCols[col][2] < 0 && this.slideCols[col][0] < this.slideCols[col][1]) {
                        this.slideCols[col][0] = this.slideCols[col][1];
                     }

                     if (this.slideCols[col][2] > 0 && this.slideCols[col][0] > this.slideCols[col][1]) {
                        this.slideCols[col][0] = this.slideCols[col][1];
                     }
                  }

                  if (!moving) {
                     this.settled = true;
                  }
               }

               if (this.settled) {
                  this.puzzleState = 0;

                  for (int col = 0; col < 6; col++) {
                     if (this.grid[5][col] == -1) {
                        for (int row = 0; row < 6; row++) {
                           for (int c = col; c > 0; c--) {
                              this.grid[row][c] = this.grid[row][c - 1];
                           }
                        }

                        for (int row = 0; row < 6; row++) {
                           this.grid[row][0] = -1;
                        }
                     }
                  }

                  this.slideX = 0;
                  byte emptyCols = 0;

                  for (int col = 0; col < 6; col++) {
                     if (this.grid[5][col] == -1) {
                        emptyCols++;
                     }
                  }

                  this.slideX -= emptyCols * this.strideX / 2;
                  if (this.grid[this.puzzleRow][this.puzzleCol] == -1) {
                     byte row = this.puzzleRow;

                     while (true) {
                        if (row >= 6) {
                           this.puzzleRow = 5;

                           while (this.grid[this.puzzleRow][this.puzzleCol] == -1 && this.puzzleCol < 5) {
                              this.puzzleCol++;
                           }
                           break;
                        }

                        if (this.grid[row][this.puzzleCol] != -1) {
                           this.puzzleRow = row;
                           break;
                        }

                        row++;
                     }
                  }

                  boolean empty = true;

                  for (int row = 0; row < 6; row++) {
                     for (int col = 0; col < 6; col++) {
                        if (this.grid[row][col] != -1) {
                           empty = false;
                        }
                     }
                  }

                  if (empty) {
                     GameUtil.addToQueue(77);
                     this.puzzleState = 2;
                  } else {
                     for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 6; col++) {
                           this.gridScratch[row][col] = this.grid[row][col];
                        }
                     }

                     boolean movesLeft = false;

                     for (byte row = 0; row < 6; row++) {
                        for (byte col = 0; col < 6; col++) {
                           if (this.gridScratch[row][col] > -1 && this.countConnected(row, col) >= 3) {
                              movesLeft = true;
                           }
                        }
                     }

                     if (!movesLeft) {
                        GameUtil.addToQueue(77);
                        this.puzzleState = 2;
                     }
                  }
               }

               dirtyRect = this.bounds;
               break;
            }

            dirtyRect = null;
            break;
         }
         case 6: {
            Rect changed = null;

            for (int i = 0; i < 13; i++) {
               if (this.isActive(i) && this.frameCounter2 - this.lastHit[i] == this.typeDelay * 5) {
                  this.setActive(i, false);
                  changed = this.bounds;
               }
            }

            if (this.frameCounter2 % this.typeDelay == 0L) {
               boolean spawned;
               if (this.selectedCount == 5) {
                  spawned = false;
               } else {
                  int skip = GameUtil.randomInt(13 - this.selectedCount);
                  int cell = 0;

                  while (0 <= skip) {
                     if (!this.isActive(cell)) {
                        skip--;
                     }

                     cell++;
                  }

                  cell--;
                  this.setActive(cell, true);
                  boolean unique = true;
                  int value;

                  do {
                     value = GameUtil.randomInt(89) + 10;

                     for (int n = 0; n < 13 && (unique = !(this.isActive(n) && this.getValue(n) == value)); n++) {
                     }
                  } while (!unique);

                  this.cellBits[cell] = this.cellBits[cell] & ~0xfe | value << 1 & 0xfe;
                  this.lastHit[cell] = this.frameCounter2;
                  if (this.typedDigits != null && 1 == this.typedDigits.length && this.getValue(cell) / 10 == this.typedDigits[0] - 48) {
                     this.setFlipped(cell, true);
                  }

                  spawned = true;
               }

               if (spawned) {
                  changed = this.bounds;
               }

               if (5 == this.selectedCount && 40 > this.typeDelay) {
                  this.typeDelay += 10;
               }
            }

            if (-1L == this.typingStart && null != this.typedDigits && 2 == this.typedDigits.length) {
               this.typingStart = this.frameCounter2;
            }

            if (-1L != this.typingStart && 10L == this.frameCounter2 - this.typingStart) {
               GameUtil.gameLabel.setImageId(-1);
               GameUtil.gameLabel.repaint(GameUtil.gameLabel.paintMode);
               this.typedDigits = null;
               this.typingStart = -1L;
            }

            this.frameCounter2 += 1L;
            dirtyRect = this.hitEffect.dirty ? this.bounds : changed;
            break;
         }
         case 7: {
            boolean moved = false;

            for (int car = 0; car < 6; car++) {
               if (this.carStep[car] != 0) {
                  if (this.carSpeed[car] == this.carGoal[car]) {
                     this.carShift[car] += this.carSpeed[car];
                  } else {
                     int previousSpeed = this.carSpeed[car];
                     this.carSpeed[car] += this.carStep[car];
                     if (this.carSpeed[car] <= this.carGoal[car] && this.carStep[car] == -600) {
                        this.carStep[car] = 100;
                        this.carSpeed[car] = this.carGoal[car];
                     } else if (this.carSpeed[car] > this.carGoal[car] && this.carStep[car] == 100) {
                        this.carSpeed[car] = this.carGoal[car];
                     }

                     this.carShift[car] += this.carSpeed[car] + previousSpeed >> 1;
                  }

                  if (this.carShift[car] > 0 && (this.carShift[car] & ~0x3ff) != 0
                     || this.carShift[car] < 0 && ~(this.carShift[car] & 0x3ff) != 0) {
                     this.carState[car][1] += this.carShift[car] >> 10;
                     this.carShift[car] &= 0x3ff;
                     if (this.carState[car][1] <= 0) {
                        this.carFlash[car] = 6;
                        this.carState[car][1] = 0;
                        this.carShift[car] = 0;
                        this.carSpeed[car] = 4500;
                        this.carStep[car] = -600;
                        this.crashCount++;
                        if (this.crashCount == 3) {
                           this.crashCount = 0;
                           int idle = 6 - this.countActive();
                           int other = -1;
                           if (idle > 0) {
                              int pick = GameUtil.randomInt(idle);

                              for (int n = 0; n < 6; n++) {
                                 if (this.carStep[n] == 0 && --pick < 0) {
                                    other = n;
                                    break;
                                 }
                              }
                           } else {
                              int pick;
                              if ((pick = GameUtil.randomInt(5)) >= car) {
                                 pick++;
                              }

                              other = pick;
                           }

                           int[] state = this.carState[car];
                           this.carState[car] = this.carState[other];
                           this.carState[other] = state;
                           int shift = this.carShift[car];
                           this.carShift[car] = this.carShift[other];
                           this.carShift[other] = shift;
                           int speed = this.carSpeed[car];
                           this.carSpeed[car] = this.carSpeed[other];
                           this.carSpeed[other] = speed;
                           int goal = this.carGoal[car];
                           this.carGoal[car] = this.carGoal[other];
                           this.carGoal[other] = goal;
                           int step = this.carStep[car];
                           this.carStep[car] = this.carStep[other];
                           this.carStep[other] = step;
                           int flash = this.carFlash[car];
                           this.carFlash[car] = this.carFlash[other];
                           this.carFlash[other] = flash;
                        }
                     } else if (this.carState[car][1] >= this.bounds.height - 3) {
                        this.carStep[car] = 0;
                        if (this.countActive() <= 2) {
                           GameUtil.addToQueue(77);
                        }
                     }

                     moved = true;
                  }
               }
            }

            // On each tick event 75, score by cars still running, two fewer early in the race.
            if (GameUtil.isQueued(75)) {
               int active = this.countActive();
               if (GameUtil.progress <= 40) {
                  addScore(active - 2);
               } else {
                  addScore(active);
               }
            }

            dirtyRect = moved ? this.bounds : null;
            break;
         }
         case 8:
            if (this.swapping) {
               this.pulseTick++;
               if (this.pulseTick % 3 == 0) {
                  this.pulseTick = 0;
                  this.pulse = (this.pulse + 1) % 12;
                  dirtyRect = this.bounds;
                  break;
               }
            }

            if (this.started && !this.finished) {
               this.pulseTick++;
               if (this.pulseTick % 10 == 0) {
                  this.pulseTick = 0;
                  byte[][] next = new byte[25][2];
                  byte count = 0;

                  for (int i = 0; i < this.pendingCount; i++) {
                     if (this.pendingCells[i][0] > 0
                        && this.visitFlags[this.pendingCells[i][0] - 1][this.pendingCells[i][1]] == 1
                        && connectionTable[this.boardCells[this.pendingCells[i][0] - 1][this.pendingCells[i][1]][4]][1]
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1]][4]][0]) {
                        next[count][0] = (byte)(this.pendingCells[i][0] - 1);
                        next[count][1] = this.pendingCells[i][1];
                        count++;
                        this.visitFlags[this.pendingCells[i][0] - 1][this.pendingCells[i][1]] = 2;
                     }

                     if (this.pendingCells[i][0] < 4
                        && this.visitFlags[this.pendingCells[i][0] + 1][this.pendingCells[i][1]] == 1
                        && connectionTable[this.boardCells[this.pendingCells[i][0] + 1][this.pendingCells[i][1]][4]][0]
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1]][4]][1]) {
                        next[count][0] = (byte)(this.pendingCells[i][0] + 1);
                        next[count][1] = this.pendingCells[i][1];
                        count++;
                        this.visitFlags[this.pendingCells[i][0] + 1][this.pendingCells[i][1]] = 2;
                     }

                     if (this.pendingCells[i][1] > 0
                        && this.visitFlags[this.pendingCells[i][0]][this.pendingCells[i][1] - 1] == 1
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1] - 1][4]][3]
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1]][4]][2]) {
                        next[count][0] = this.pendingCells[i][0];
                        next[count][1] = (byte)(this.pendingCells[i][1] - 1);
                        count++;
                        this.visitFlags[this.pendingCells[i][0]][this.pendingCells[i][1] - 1] = 2;
                     }

                     if (this.pendingCells[i][1] < 4
                        && this.visitFlags[this.pendingCells[i][0]][this.pendingCells[i][1] + 1] == 1
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1] + 1][4]][2]
                        && connectionTable[this.boardCells[this.pendingCells[i][0]][this.pendingCells[i][1]][4]][3]) {
                        next[count][0] = this.pendingCells[i][0];
                        next[count][1] = (byte)(this.pendingCells[i][1] + 1);
                        count++;
                        this.visitFlags[this.pendingCells[i][0]][this.pendingCells[i][1] + 1] = 2;
                     }
                  }

                  this.pendingCount = count;
                  this.pendingCells = next;
                  if (this.pendingCount == 0) {
                     this.finished = true;
                     this.ringStep = 0;
                  }

                  dirtyRect = this.bounds;
                  break;
               }
            }

            if (this.finished) {
               this.pulseTick++;
               if (this.pulseTick % 2 == 0) {
                  this.pulseTick = 0;
                  if (this.ringStep >= 10) {
                     this.ringSize += 2;
                  } else if (this.ringSize >= 0) {
                     this.ringSize -= 2;
                  } else {
                     this.ringStep++;
                  }

                  dirtyRect = this.bounds;
                  break;
               }
            }

            dirtyRect = null;
            break;
         case 9: {
            if (this.cursorPos == this.goalPos) {
               addScore(GameUtil.targetScore);
               GameUtil.addToQueue(77);
               dirtyRect = null;
               break;
            }

            if (this.solvedCount == 24 && this.sum != 0) {
               GameUtil.addToQueue(77);
               dirtyRect = null;
               break;
            }

            int step = 0;
            switch (this.lastKey) {
               case 12:
                  if (5 <= this.cursorPos) {
                     step = -5;
                  }
                  break;
               case 13:
                  if (20 > this.cursorPos) {
                     step = 5;
                  }
                  break;
               case 14:
                  if (0 != this.cursorPos % 5) {
                     step = -1;
                  }
                  break;
               case 15:
                  if (this.cursorPos != 5 * (this.cursorPos / 5 + 1) - 1) {
                     step = 1;
                  }
                  break;
               default:
                  break;
            }

            this.lastKey = -1;
            if (0 != step) {
               this.cursorPos += step;
               if (3 > this.hitCounts[this.cursorPos] && this.cursorPos != this.goalPos) {
                  this.hitCounts[this.cursorPos]++;
                  this.sum += this.values[this.cursorPos];
                  if (3 == this.hitCounts[this.cursorPos]) {
                     this.solvedCount++;
                     addScore(3);
                  }
               }

               // The goal may only be entered with a zero sum; otherwise the move is undone.
               if (this.cursorPos == this.goalPos && this.sum != 0) {
                  this.cursorPos -= step;
                  dirtyRect = null;
                  break;
               }

               if (-99 <= this.sum && 99 >= this.sum) {
                  int negatives = 0;
                  int positives = 0;

                  for (int i = 0; i < 25; i++) {
                     if (this.hitCounts[i] < 3) {
                        if (this.values[i] > 0) {
                           positives++;
                        } else if (this.values[i] < 0) {
                           negatives++;
                        }
                     }
                  }

                  if (this.sum > 0 && negatives == 0 || this.sum < 0 && positives == 0) {
                     GameUtil.addToQueue(77);
                  }

                  dirtyRect = this.bounds;
                  break;
               }

               GameUtil.addToQueue(77);
               dirtyRect = null;
               break;
            }

            dirtyRect = null;
            break;
         }
         default:
            dirtyRect = null;
            break;
      }

      if (dirtyRect != null) {
         this.repaintRect(dirtyRect);
      }
   }

   private boolean isValidSlot(int slot) {
      if (slot > 0 && this.platformSequence[slot] == this.platformSequence[slot - 1]) {
         return false;
      }

      if (slot > 1) {
         for (int col = 0; col < 5; col++) {
            if (platformLayout[this.platformSequence[slot]][col] != -1
               && platformLayout[this.platformSequence[slot]][col] == platformLayout[this.platformSequence[slot - 1]][col]
               && platformLayout[this.platformSequence[slot]][col] == platformLayout[this.platformSequence[slot - 2]][col]) {
               return false;
            }
         }
      }

      return true;
   }

   public final void paint(Graphics graphics) {
      switch (this.mode) {
         case 1:
            if (this.baseY > 0) {
               graphics.setColor(5885687);
               graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.baseY - this.bounds.y);
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(71),
                  GameUtil.imageSets[71][GameUtil.frameOf(131143)],
                  0,
                  this.baseY - GameUtil.frameHeight(71, GameUtil.frameOf(131143))
               );
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(74),
                  GameUtil.imageSets[74][GameUtil.frameOf(65610)],
                  this.bounds.x + this.bounds.width - GameUtil.frameWidth(74, GameUtil.frameOf(65610)),
                  this.baseY - 18
               );
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(71),
                  GameUtil.imageSets[71][GameUtil.frameOf(65607)],
                  this.bounds.x,
                  this.baseY - GameUtil.frameHeight(71, GameUtil.frameOf(65607))
               );
            }

            for (int i = 0; i < 2; i++) {
               if (this.enemies[i][6] != -1) {
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(72),
                     GameUtil.imageSets[72][GameUtil.frameOf(this.enemies[i][6])],
                     this.enemies[i][0] >> 10,
                     this.enemies[i][1] >> 10
                  );
               }
            }

            for (int row = 0; row < 70; row++) {
               for (int col = 0; col < this.platformX.length; col++) {
                  if (platformLayout[this.platformSequence[row]][col] != -1) {
                     GameUtil.drawFrame(
                        graphics,
                        GameUtil.imageSet(74),
                        GameUtil.imageSets[74][GameUtil.frameOf(platformLayout[this.platformSequence[row]][col])],
                        this.platformX[col],
                        this.baseY + (row + 1) * this.rowStep
                     );
                  }
               }
            }

            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(73),
               GameUtil.imageSets[73][GameUtil.frameOf(65609)],
               this.jumperX >> 10,
               this.jumperY >> 10
            );
            if (this.bounced) {
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(70),
                  GameUtil.imageSets[70][GameUtil.frameOf(65606)],
                  this.jumperX >> 10,
                  this.jumperY >> 10
               );
            }

            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(75),
               GameUtil.imageSets[75][GameUtil.frameOf(65611)],
               this.panelX,
               this.baseY + this.panelOffset
            );

            for (int i = 0; i < 10; i++) {
               if (this.obstacles[i][6] != -1) {
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(70),
                     GameUtil.imageSets[70][GameUtil.frameOf(this.obstacles[i][6])],
                     this.obstacles[i][0] >> 10,
                     this.obstacles[i][1] >> 10
                  );
               }
            }
            return;
         case 2: {
            Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setClip(this.bounds.x, this.bounds.y, 128, 128);
            this.repaintRect(new Rect(this.bounds.x, this.bounds.y, 128, 128));
            int angle = this.tilt >> 10;
            int halfW = 50 * Widget.cos(angle) >> 10;
            int halfH = 50 * Widget.sin(angle) >> 10;
            int thickness = 10240 / Widget.cos(angle);
            graphics.setColor(16750848);
            int arc = 0;
            int side = 1;
            int inset = 0;

            while (arc < 4) {
               if (arc == 2) {
                  graphics.setColor(13395456);
               }

               graphics.fillArc(
                  this.centerX - side * halfW - thickness / 2 + inset,
                  85 + side * halfH + inset,
                  thickness - (inset << 1),
                  thickness - (inset << 1),
                  180 - side * 90,
                  180
               );
               arc++;
               side = -side;
               inset = arc / 2 << 1;
            }

            graphics.setColor(16750848);

            for (int line = 0; line < thickness; line++) {
               if (line == 2) {
                  graphics.setColor(13395456);
               } else if (line == thickness - 2) {
                  graphics.setColor(16750848);
               }

               graphics.drawLine(this.centerX - halfW, halfH + 85 + line, this.centerX + halfW, 85 - halfH + line);
            }

            graphics.setColor(13395456);
            graphics.fillRect(this.centerX - 3, 88, 6, 30);
            int ring = 0;
            int color = 13395456;

            while (ring <= 2) {
               graphics.setColor(color);
               graphics.fillArc(this.centerX - 5 + ring, ring + 85, 10 - (ring << 1), 10 - (ring << 1), 0, 359);
               ring += 2;
               color = 16750848;
            }

            for (int i = 0; i < this.targets.length; i++) {
               if (null != this.targets[i]) {
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(51),
                     GameUtil.imageSets[51][this.targets[i][7]],
                     this.targets[i][0] - this.targetWidths[this.targets[i][7]] / 2,
                     this.targets[i][1] - this.targetWidths[this.targets[i][7]] + 1
                  );
               }
            }

            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
            return;
         }
         case 3: {
            Rect clip = new Rect(graphics);
            this.paintGrid(graphics, clip, true);
            this.paintGrid(graphics, clip, false);
            if (this.stage == 0) {
               int spriteWidth = GameUtil.spriteWidth(65590);
               int spriteHeight = GameUtil.spriteHeight(65590);
               GameUtil.drawSprite(
                  graphics,
                  65590,
                  this.boardX + this.cursorCol * cellStride + (cellSize - spriteWidth >> 1),
                  this.boardY + this.cursorRow * cellStride + (cellSize - spriteHeight >> 1)
               );
               return;
            }

            if ((this.stage == 2 || this.stage == 3) && this.pieceImage >= 0) {
               int originX = this.stage == 2 ? this.boardX : this.auxX;
               int originY = this.stage == 2 ? this.boardY : this.auxY;
               int spriteWidth = GameUtil.spriteWidth(this.pieceImage);
               int spriteHeight = GameUtil.spriteHeight(this.pieceImage);
               GameUtil.drawSprite(
                  graphics,
                  this.pieceImage,
                  originX + this.pieceCol * cellStride + (cellSize - spriteWidth >> 1),
                  originY + this.pieceRow * cellStride + (cellSize - spriteHeight >> 1)
               );
            }
            return;
         }
         case 4:
            for (int row = 0; row < 2; row++) {
               for (int col = 0; col < 4; col++) {
                  if (this.buttonCells[row][col][2] != -1) {
                     GameUtil.drawFrame(
                        graphics,
                        GameUtil.imageSet(80),
                        GameUtil.imageSets[80][GameUtil.frameOf(iconIds[this.buttonCells[row][col][2]])],
                        this.buttonCells[row][col][0],
                        this.buttonCells[row][col][1]
                     );
                     GameUtil.drawText(
                        GameUtil.numberText(GameUtil.abs(this.buttonCells[row][col][3])),
                        this.buttonCells[row][col][0] + (this.buttonCells[row][col][3] != 1 ? this.digitOffsetA : this.digitOffsetB),
                        this.buttonCells[row][col][1] + this.digitOffsetY,
                        graphics,
                        iconFonts[this.buttonCells[row][col][2]]
                     );
                  } else if (this.buttonCells[row][col][3] == this.pickedType) {
                     GameUtil.drawFrame(
                        graphics,
                        GameUtil.imageSet(GameUtil.setIndexOf(262181)),
                        GameUtil.imageSets[GameUtil.setIndexOf(262181)][GameUtil.frameOf(262181)],
                        this.buttonCells[row][col][0] + this.imageOffsetX,
                        this.buttonCells[row][col][1] + this.imageOffsetY
                     );
                  } else {
                     graphics.drawImage(
                        GameUtil.imageSet(50),
                        this.buttonCells[row][col][0] + this.letterOffsetX,
                        this.buttonCells[row][col][1] + this.letterOffsetY,
                        20
                     );
                  }

                  graphics.setColor(16774656);
                  graphics.drawRect(
                     this.buttonCells[this.selRow][this.selCol][0],
                     this.buttonCells[this.selRow][this.selCol][1],
                     this.buttonW - 1,
                     this.buttonH - 1
                  );
               }
            }

            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(78),
               GameUtil.imageSets[78][GameUtil.frameOf(65614)],
               this.titleX,
               this.bounds.y
            );
            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(80),
               GameUtil.imageSets[80][GameUtil.frameOf(this.targetIcon)],
               this.labelX,
               this.labelY
            );
            GameUtil.drawText(GameUtil.getText(228 + this.pickedType), this.hintX, this.hintY, graphics, 9);
            return;
         case 5:
            if (!this.settling || this.settled) {
               for (int row = 0; row < 6; row++) {
                  for (int col = 0; col < 6; col++) {
                     if (this.grid[row][col] != -1) {
                        GameUtil.drawFrame(
                           graphics,
                           GameUtil.imageSet(67),
                           GameUtil.imageSets[67][0],
                           this.slideX + this.boardX0 + col * this.strideX,
                           this.boardY0 + row * this.strideY
                        );
                        GameUtil.drawText(
                           GameUtil.numberText(this.grid[row][col]),
                           this.slideX + (this.grid[row][col] != 1 ? this.textXA : this.textXB) + col * this.strideX,
                           this.textY + row * this.strideY,
                           graphics,
                           6
                        );
                     }
                  }
               }
            }

            if (this.puzzleState == 0) {
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(67),
                  GameUtil.imageSets[67][1],
                  this.slideX + this.cursorX0 + this.puzzleCol * this.strideX,
                  this.cursorY0 + this.puzzleRow * this.strideY
               );
               return;
            }

            if (this.puzzleState == 1) {
               if (this.stateTicks < 15) {
                  if (this.stateTicks >= 5 && this.stateTicks < 10) {
                     GameUtil.drawFrame(
                        graphics,
                        GameUtil.imageSet(67),
                        GameUtil.imageSets[67][1],
                        this.slideX + this.cursorX0 + this.puzzleCol * this.strideX,
                        this.cursorY0 + this.puzzleRow * this.strideY
                     );
                     return;
                  }
                  break;
               }

               if (this.settling && !this.settled) {
                  for (int row = 0; row < 6; row++) {
                     for (int col = 0; col < 6; col++) {
                        if (this.grid[row][col] != -1) {
                           GameUtil.drawFrame(
                              graphics,
                              GameUtil.imageSet(67),
                              GameUtil.imageSets[67][0],
                              this.slideCols[col][0],
                              this.boardY0 + row * this.strideY
                           );
                           GameUtil.drawText(
                              GameUtil.numberText(this.grid[row][col]),
                              this.slideCols[col][0] - this.boardX0 + (this.grid[row][col] != 1 ? this.textXA : this.textXB),
                              this.textY + row * this.strideY,
                              graphics,
                              6
                           );
                        }
                     }
                  }
                  return;
               }

               for (int i = 0; i < this.comboCount; i++) {
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(67),
                     GameUtil.imageSets[67][0],
                     this.slideX + this.animRects[i][0],
                     this.animRects[i][1]
                  );
                  GameUtil.drawText(
                     GameUtil.numberText(this.animRects[i][4]),
                     this.slideX + (this.animRects[i][4] != 1 ? this.textOffA : this.textOffB) + this.animRects[i][0],
                     this.textOffY + this.animRects[i][1],
                     graphics,
                     6
                  );
               }
               return;
            }
            break;
         case 6:
            for (int i = 0; i < 13; i++) {
               if (this.isActive(i)) {
                  byte[] text = GameUtil.numberText(this.getValue(i));
                  int x = this.getX(i);
                  int y = this.getCellY(i);
                  int textLeft = x + (this.spriteW - GameUtil.textWidth(text, 5)) / 2;
                  int textTop = y + (this.spriteH - GameUtil.fontHeight(5)) / 2;
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(58),
                     GameUtil.imageSets[58][this.isFlipped(i) ? 1 : 0],
                     x,
                     y
                  );
                  GameUtil.drawText(text, textLeft, textTop, graphics, 5);
               }
            }

            if (!this.hitEffect.stopped) {
               this.hitEffect.paint(graphics);
               return;
            }
            break;
         case 7:
            for (int car = 0; car < 6; car++) {
               if (this.carFlash[car] > 0) {
                  this.carFlash[car]--;
                  graphics.setColor(14314024);
                  graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, 3);
                  graphics.drawImage(GameUtil.imageSet(64), this.bounds.x + this.carState[car][0] + this.carLaneX, this.bounds.y, 20);
               }

               graphics.drawImage(GameUtil.imageSet(61), this.bounds.x + this.carState[car][0], this.bounds.y + 3 + this.carState[car][1], 20);
               GameUtil.drawFrame(
                  graphics,
                  GameUtil.imageSet(65),
                  GameUtil.imageSets[65][car],
                  this.bounds.x + this.carState[car][0] + this.carState[car][2],
                  this.bounds.y + 3 + this.carState[car][1] + this.carState[car][3]
               );
            }
            return;
         case 8:
            for (int row = 0; row < 5; row++) {
               for (int col = 0; col < 5; col++) {
                  try {
                     GameUtil.drawFrame(
                        graphics,
                        GameUtil.imageSet(tileIds[this.boardCells[row][col][4]]),
                        GameUtil.imageSets[GameUtil.setIndexOf(tileIds[this.boardCells[row][col][4]])][GameUtil.frameOf(tileIds[this.boardCells[row][col][4]])],
                        this.boardCells[row][col][0],
                        this.boardCells[row][col][1]
                     );
                  } catch (Throwable e) {
                     e.printStackTrace();
                  }
               }
            }

            if (!this.started) {
               graphics.setColor(65280);
               graphics.drawRect(
                  this.boardCells[this.gridRow][this.gridCol][0],
                  this.boardCells[this.gridRow][this.gridCol][1],
                  this.boardCells[this.gridRow][this.gridCol][2] - 1,
                  this.boardCells[this.gridRow][this.gridCol][3] - 1
               );
               graphics.drawRect(
                  this.boardCells[this.gridRow][this.gridCol][0] + 1,
                  this.boardCells[this.gridRow][this.gridCol][1] + 1,
                  this.boardCells[this.gridRow][this.gridCol][2] - 3,
                  this.boardCells[this.gridRow][this.gridCol][3] - 3
               );
               if (this.swapping) {
                  int x = this.boardCells[this.markRow][this.markCol][0];
                  int y = this.boardCells[this.markRow][this.markCol][1];
                  int w = this.boardCells[this.markRow][this.markCol][2];
                  int h = this.boardCells[this.markRow][this.markCol][3];
                  Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                  graphics.setClip(x, y, w, h);
                  graphics.setColor(52219);
                  graphics.setStrokeStyle(1);
                  graphics.drawLine(x + this.pulse - 12, y, x + w, y);
                  graphics.drawLine(x + this.pulse - 12, y + 1, x + w, y + 1);
                  graphics.drawLine(x + w - 1, y + this.pulse - 12, x + w - 1, y + h);
                  graphics.drawLine(x + w - 2, y + this.pulse - 12, x + w - 2, y + h);
                  graphics.drawLine(x - this.pulse, y + h - 2, x + w + 12, y + h - 2);
                  graphics.drawLine(x - this.pulse, y + h - 1, x + w + 12, y + h - 1);
                  graphics.drawLine(x, y - this.pulse, x, y + h + 12);
                  graphics.drawLine(x + 1, y - this.pulse, x + 1, y + h + 12);
                  graphics.setStrokeStyle(0);
                  graphics.setClip(clip.x, clip.y, clip.width, clip.height);
               }
            }

            if (this.started && !this.finished) {
               graphics.setColor(14992554);

               for (int row = 0; row < 5; row++) {
                  for (int col = 0; col < 5; col++) {
                     if (this.visitFlags[row][col] == 2) {
                        graphics.fillArc(
                           this.boardCells[row][col][0] + (this.boardCells[row][col][2] - 6) / 2 - 1,
                           this.boardCells[row][col][1] + (this.boardCells[row][col][3] - 6) / 2 - 1,
                           8,
                           8,
                           0,
                           360
                        );
                     }
                  }
               }

               graphics.setColor(6047284);

               for (int row = 0; row < 5; row++) {
                  for (int col = 0; col < 5; col++) {
                     if (this.visitFlags[row][col] == 2) {
                        graphics.fillArc(
                           this.boardCells[row][col][0] + (this.boardCells[row][col][2] - 6) / 2,
                           this.boardCells[row][col][1] + (this.boardCells[row][col][3] - 6) / 2,
                           6,
                           6,
                           0,
                           360
                        );
                     }
                  }
               }
            }

            if (this.finished) {
               if (this.ringSize >= 6) {
                  this.ringSize = 6;
                  GameUtil.addToQueue(77);
               }

               graphics.setColor(14992554);

               for (int row = 0; row < 5; row++) {
                  for (int col = 0; col < 5; col++) {
                     if (this.visitFlags[row][col] == 2) {
                        graphics.fillArc(
                           this.boardCells[row][col][0] + (this.boardCells[row][col][2] - 6) / 2 - 1,
                           this.boardCells[row][col][1] + (this.boardCells[row][col][3] - 6) / 2 - 1,
                           8,
                           8,
                           0,
                           360
                        );
                     }
                  }
               }

               graphics.setColor(6047284);

               for (int row = 0; row < 5; row++) {
                  for (int col = 0; col < 5; col++) {
                     if (this.visitFlags[row][col] == 2) {
                        graphics.fillArc(
                           this.boardCells[row][col][0] + (this.boardCells[row][col][2] - 6) / 2 + (6 - this.ringSize) / 2,
                           this.boardCells[row][col][1] + (this.boardCells[row][col][3] - 6) / 2 + (6 - this.ringSize) / 2,
                           this.ringSize,
                           this.ringSize,
                           0,
                           360
                        );
                     }
                  }
               }
            }

            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(196676),
               GameUtil.imageSets[GameUtil.setIndexOf(196676)][GameUtil.frameOf(196676)],
               this.leftHintX,
               this.leftHintY
            );
            GameUtil.drawFrame(
               graphics,
               GameUtil.imageSet(262212),
               GameUtil.imageSets[GameUtil.setIndexOf(262212)][GameUtil.frameOf(262212)],
               this.rightHintX,
               this.rightHintY
            );
            return;
         case 9:
            for (int i = 0; i < 25; i++) {
               int x = this.tableX + (this.digitCellW + 1) * (i % 5);
               int y = this.tableY + (this.digitCellH + 1) * (i / 5);
               GameUtil.drawFrame(graphics, GameUtil.imageSet(83), GameUtil.imageSets[83][0], x, y);
               byte[] text;
               if (i == this.cursorPos) {
                  GameUtil.drawFrame(graphics, GameUtil.imageSet(83), GameUtil.imageSets[83][1], x, y);
                  int signX = x - this.signW / 2;
                  int signY = y - this.signH / 2;
                  GameUtil.drawFrame(graphics, GameUtil.imageSet(83), GameUtil.imageSets[83][2], signX, signY);
                  text = GameUtil.numberText(Math.abs(this.sum));
                  int sign = this.sum >= 0 ? 43 : 45;
                  GameUtil.drawText(
                     GameUtil.charToBytes((char)sign),
                     signX + (this.signW - GameUtil.charWidth((char)sign, this.glyphSize)) / 2,
                     signY + (this.signH - GameUtil.fontHeight(this.glyphSize)) / 2,
                     graphics,
                     this.glyphSize
                  );
               } else {
                  text = GameUtil.numberText(this.values[i]);
               }

               if (i == this.goalPos) {
                  GameUtil.drawFrame(
                     graphics,
                     GameUtil.imageSet(83),
                     GameUtil.imageSets[83][3],
                     x + (this.digitCellW - this.digitW) / 2,
                     y + (this.digitCellH - this.digitH) / 2
                  );
               } else if (3 > this.hitCounts[i] || i == this.cursorPos) {
                  GameUtil.drawText(
                     text,
                     x + (this.digitCellW - GameUtil.textWidth(text, this.glyphSize)) / 2,
                     y + (this.digitCellH - GameUtil.fontHeight(this.glyphSize)) / 2,
                     graphics,
                     this.glyphSize
                  );
               }
            }
            break;
         default:
            break;
      }
   }

   private void spawnEnemy() {
      int free = 0;

      for (int i = 0; i < 2; i++) {
         if (this.enemies[i][6] == -1) {
            free = i;
            break;
         }

         free++;
      }

      if (free == 2) {
         return;
      }

      this.enemies[free][6] = GameUtil.randomBool() ? 131144 : 65608;
      this.enemies[free][4] = this.bounds.x + this.bounds.width * 10 / 100 + GameUtil.randomInt(this.bounds.width * 60 / 100) << 10;
      this.enemies[free][0] = this.enemies[free][4];
      this.enemies[free][1] = this.bounds.y + this.bounds.height << 10;
      this.enemies[free][2] = GameUtil.frameWidth(72, GameUtil.frameOf(this.enemies[free][6]));
      this.enemies[free][3] = GameUtil.frameHeight(72, GameUtil.frameOf(this.enemies[free][6]));
      this.enemies[free][5] = 204 + GameUtil.randomInt(308);
      this.enemies[free][5] *= GameUtil.randomBool() ? 1 : -1;
   }

   public final void handleKey(byte key) {
      switch (this.mode) {
         case 1:
            switch (key) {
               case 4:
               case 14:
                  this.steerInput = -614;
                  return;
               case 6:
               case 15:
                  this.steerInput = 614;
                  return;
               case 25:
               case 35:
                  if (this.steerInput < 0) {
                     this.steerInput = 0;
                     return;
                  }
                  break;
               case 27:
               case 36:
                  if (this.steerInput > 0) {
                     this.steerInput = 0;
                  }
                  break;
               default:
                  break;
            }
            return;
         case 2:
            if (14 == key) {
               this.turnLeft = true;
               this.turnRight = false;
            }

            if (15 == key) {
               this.turnRight = true;
               this.turnLeft = false;
            }

            if (35 == key) {
               this.turnLeft = false;
            }

            if (36 == key) {
               this.turnRight = false;
               return;
            }
            break;
         case 3:
            if (this.stage == 4) {
               if (key != 14 && key != 15 && key != 12 && key != 13) {
                  if (key == 0) {
                     this.clearMovingShape();
                     int centerCol = this.movingX + (this.movingShape[0].length >> 1);
                     int centerRow = this.movingY + (this.movingShape.length >> 1);
                     this.movingShape = rotateShape(this.movingShape, 1);
                     int newX = centerCol - (this.movingShape[0].length >> 1);
                     int newY;
                     if ((newY = centerRow - (this.movingShape.length >> 1)) < 0) {
                        newY = 0;
                     } else if (newY > this.gridRows - this.movingShape.length) {
                        newY = this.gridRows - this.movingShape.length;
                     }

                     while (!this.canPlaceShape(this.movingShape, newX, newY, false)) {
                        if (newX < this.gridCols >> 1) {
                           newX++;
                           continue;
                        }

                        newX--;
                     }

                     this.movingX = newX;
                     this.movingY = newY;
                     this.stampMovingShape();
                     return;
                  }

                  if (key == 65) {
                     this.setState((byte)5);
                     return;
                  }
                  break;
               }

               int newX = this.movingX;
               int newY = this.movingY;
               if (key == 14) {
                  newX--;
               } else if (key == 15) {
                  newX++;
               } else if (key == 12) {
                  newY--;
               } else if (key == 13) {
                  newY++;
               }

               if (this.canPlaceShape(this.movingShape, newX, newY, false)) {
                  this.clearMovingShape();
                  this.movingX = newX;
                  this.movingY = newY;
                  this.stampMovingShape();
               }
               return;
            }

            if (this.stage == 0) {
               if (key != 14 && key != 15 && key != 12 && key != 13) {
                  if (key == 65) {
                     if (this.cellState[this.cursorRow][this.cursorCol] != 0) {
                        return;
                     }

                     this.setState((byte)2);
                     return;
                  }
                  break;
               }

               int col = this.cursorCol;
               int row = this.cursorRow;
               if (key == 14) {
                  col--;
               } else if (key == 15) {
                  col++;
               } else if (key == 12) {
                  row--;
               } else if (key == 13) {
                  row++;
               }

               if (this.canPlace(col, row, true)) {
                  this.repaintCell(this.cursorCol, this.cursorRow, true);
                  this.cursorCol = col;
                  this.cursorRow = row;
                  this.repaintCell(this.cursorCol, this.cursorRow, true);
                  if (this.cellState[this.cursorRow][this.cursorCol] == 0) {
                     showLeftSoftKey(true);
                     return;
                  }

                  showLeftSoftKey(false);
               }
               return;
            }
            break;
         case 4:
            if (GameUtil.menuMode != 2) {
               return;
            }

            if (!this.buttonLocked) {
               switch (key) {
                  case 12:
                     this.selRow = (this.selRow + 2 - 1) % 2;
                     break;
                  case 13:
                     this.selRow = (this.selRow + 1) % 2;
                     break;
                  case 14:
                     this.selCol = (this.selCol + 4 - 1) % 4;
                     break;
                  case 15:
                     this.selCol = (this.selCol + 1) % 4;
                     break;
                  case 65:
                     this.buttonCells[this.selRow][this.selCol][2] = -1;
                     this.buttonLocked = true;
                     this.lockTicks = 15;
                     if (this.buttonCells[this.selRow][this.selCol][3] == this.pickedType) {
                        addScore(9);
                     }
                     break;
                  default:
                     break;
               }
            }

            this.repaint(this.paintMode);
            return;
         case 5:
            if (this.puzzleState == 0 && GameUtil.menuMode == 2) {
               switch (key) {
                  case 12:
                     if (this.puzzleRow > 0 && this.grid[this.puzzleRow - 1][this.puzzleCol] != -1) {
                        this.puzzleRow--;
                     }
                     break;
                  case 13:
                     if (this.puzzleRow < 5 && this.grid[this.puzzleRow + 1][this.puzzleCol] != -1) {
                        this.puzzleRow++;
                     }
                     break;
                  case 14:
                     if (this.puzzleCol > 0 && this.grid[this.puzzleRow][this.puzzleCol - 1] != -1) {
                        this.puzzleCol--;
                     }
                     break;
                  case 15:
                     if (this.puzzleCol < 5 && this.grid[this.puzzleRow][this.puzzleCol + 1] != -1) {
                        this.puzzleCol++;
                     }
                     break;
                  case 65: {
                     clear(this.gridScratch);
                     byte count;
                     if ((count = this.countConnected(this.puzzleRow, this.puzzleCol)) >= 3) {
                        this.puzzleState = 1;
                        this.stateTicks = 0;
                        this.settling = false;
                        this.settled = false;
                        byte size = count;
                        int factor;
                        if (count < 8) {
                           factor = size + 9 - 3;
                        } else {
                           factor = 14;
                        }

                        addScore(size * factor);
                     }
                     break;
                  }
                  default:
                     break;
               }

               this.repaint(this.paintMode);
               return;
            }
            return;
         case 6:
            if (0 > key && 9 < key) {
               break;
            }

            if (null != this.typedDigits && 2 != this.typedDigits.length) {
               if (1 == this.typedDigits.length) {
                  this.typedDigits = new byte[]{this.typedDigits[0], (byte)(key + 48)};
               }
            } else {
               this.typedDigits = new byte[]{(byte)(key + 48)};
               this.typingStart = -1L;
            }

            for (int i = 0; i < 13; i++) {
               if (this.isActive(i)) {
                  int value = this.getValue(i);
                  if (1 == this.typedDigits.length && value / 10 == this.typedDigits[0] - 48) {
                     this.setFlipped(i, true);
                     this.dirty = true;
                  } else if (2 == this.typedDigits.length && value % 10 == this.typedDigits[1] - 48 && this.isFlipped(i)) {
                     this.hitEffect.bounds = new Rect(this.getX(i), this.getCellY(i), this.spriteW, this.spriteH);
                     this.hitEffect.setupParticles(100);
                     this.hitEffect.setCyanPalette(65535);
                     this.hitEffect.speed = 36;
                     this.hitEffect.centerX = this.spriteW / 5;
                     this.hitEffect.spread = this.spriteW >> 2;
                     this.hitEffect.startAnimation();
                     this.setActive(i, false);
                     addScore(9);
                     if (0 == this.selectedCount && 20 < this.typeDelay) {
                        this.typeDelay -= 10;
                     }
                  } else {
                     this.setFlipped(i, false);
                     this.dirty = true;
                  }
               }
            }

            GameUtil.gameLabel.setHtmlText(this.typedDigits);
            GameUtil.gameLabel.repaint(GameUtil.gameLabel.paintMode);
            GameUtil.gameLabel.dirty = true;
            return;
         case 7:
            if (key >= 1 && key < 7) {
               int car = key - 1;
               if (this.carStep[car] > 0 && this.carSpeed[car] > 0) {
                  this.carSpeed[car] = -20 * this.carStep[car];
                  this.carGoal[car] += 12;
               }
               return;
            }
            break;
         case 8:
            if (!this.started && GameUtil.menuMode == 2) {
               switch (key) {
                  case 12:
                     this.gridRow = (this.gridRow - 1 + 5) % 5;
                     break;
                  case 13:
                     this.gridRow = (this.gridRow + 1) % 5;
                     break;
                  case 14:
                     this.gridCol = (this.gridCol - 1 + 5) % 5;
                     break;
                  case 15:
                     this.gridCol = (this.gridCol + 1) % 5;
                     break;
                  case 65:
                     if (this.boardCells[this.gridRow][this.gridCol][4] != 15) {
                        if (!this.swapping) {
                           this.markRow = this.gridRow;
                           this.markCol = this.gridCol;
                        } else {
                           int tile = this.boardCells[this.gridRow][this.gridCol][4];
                           this.boardCells[this.gridRow][this.gridCol][4] = this.boardCells[this.markRow][this.markCol][4];
                           this.boardCells[this.markRow][this.markCol][4] = tile;
                           if (this.startCol == 0
                                 && (connectionTable[this.boardCells[0][this.startCol][4]][0] || connectionTable[this.boardCells[0][this.startCol][4]][2])
                              || this.startCol == 4
                                 && (connectionTable[this.boardCells[0][this.startCol][4]][0] || connectionTable[this.boardCells[0][this.startCol][4]][3])) {
                              for (int row = 0; row < 5; row++) {
                                 for (int col = 0; col < 5; col++) {
                                    this.visitFlags[row][col] = 0;
                                 }
                              }

                              if (this.exploreRegion(0, this.startCol) == 1) {
                                 for (int row = 0; row < 5; row++) {
                                    for (int col = 0; col < 5; col++) {
                                       if (this.visitFlags[row][col] == 1) {
                                          GameUtil.amount++;
                                       }
                                    }
                                 }

                                 GameUtil.amount *= 10;
                                 this.started = true;
                                 this.visitFlags[0][this.startCol] = 2;
                                 this.pendingCells[0][0] = 0;
                                 this.pendingCells[0][1] = (byte)this.startCol;
                                 this.pendingCount = 1;
                                 AudioHelper.invalidateAll();
                              }
                           }
                        }

                        this.swapping = !this.swapping;
                     }
                     break;
                  default:
                     break;
               }

               this.repaint(this.paintMode);
               return;
            }
            return;
         case 9:
            this.lastKey = key;
            break;
         default:
            break;
      }
   }

   /**
    * Undoes the key registration of each mode and stops its timer or particle effect.
    */
   public final void release() {
      switch (this.mode) {
         case 1:
            this.unregisterKey((byte)4);
            this.unregisterKey((byte)6);
            this.unregisterKey((byte)25);
            this.unregisterKey((byte)27);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)35);
            this.unregisterKey((byte)36);
            GameUtil.freeSlot(this.handleA);
            this.handleA = -1;
            return;
         case 2:
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)35);
            this.unregisterKey((byte)36);
            GameUtil.freeSlot(this.handleB);
            this.handleB = -1;
            return;
         case 3:
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            this.unregisterKey((byte)65);
            this.unregisterKey((byte)0);
            return;
         case 4:
            this.unregisterKey((byte)65);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            return;
         case 5:
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)65);
            return;
         case 6: {
            int key = 0;

            while (key <= 9) {
               this.unregisterKey((byte)key++);
            }

            if (this.hitEffect != null) {
               this.hitEffect.release();
               this.hitEffect = null;
               return;
            }
            break;
         }
         case 7:
            for (int car = 0; car < 6; car++) {
               this.unregisterKey((byte)(car + 1));
            }
            return;
         case 8:
            this.unregisterKey((byte)12);
            this.unregisterKey((byte)13);
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)65);
            return;
         case 9:
            this.unregisterKey((byte)14);
            this.unregisterKey((byte)15);
            this.unregisterKey((byte)13);
            this.unregisterKey((byte)12);
            break;
         default:
            break;
      }
   }

   /**
    * Shows or hides the left soft key (text 71) beside the right one (79).
    */
   private static void showLeftSoftKey(boolean visible) {
      CMIDlet.canvas.setSoftKeys(visible ? 71 : -1, 79);
   }

   private boolean canPlace(int col, int row, boolean primary) {
      if (row >= 0 && row < this.gridRows) {
         // the primary grid narrows at the top, the other one at the bottom
         int inset = primary
            ? (row < edgeInset.length ? edgeInset[row] : 0)
            : (row >= this.gridRows - edgeInset.length ? edgeInset[this.gridRows - row - 1] : 0);
         if (col >= inset && col < this.gridCols - inset) {
            return true;
         }

         return false;
      }

      return false;
   }

   private boolean isOccupied(int col, int row, boolean primary) {
      int originX = primary ? this.selX : this.movingX;
      int originY = primary ? this.selY : this.movingY;
      boolean[][] shape = primary ? this.pieceShape : this.movingShape;
      if (col >= originX
         && row >= originY
         && row < originY + shape.length
         && col < originX + shape[row - originY].length
         && shape[row - originY][col - originX]) {
         return true;
      }

      return false;
   }

   private boolean canPlaceShape(boolean[][] shape, int x, int y, boolean primary) {
      for (int row = 0; row < shape.length; row++) {
         for (int col = 0; col < shape[row].length; col++) {
            if (shape[row][col] && !this.canPlace(x + col, y + row, primary)) {
               return false;
            }
         }
      }

      return true;
   }

   private void stampMovingShape() {
      this.stampShape(this.movingShape, this.movingX, this.movingY, this.cellMarks);
   }

   private void stampPieceShape() {
      this.stampShape(this.pieceShape, this.selX, this.selY, this.cellState);
   }

   private void stampShape(boolean[][] shape, int x, int y, byte[][] cells) {
      int rows = shape.length;
      int cols = shape[0].length;

      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            if (shape[row][col]) {
               cells[y + row][x + col] = 2;
            }
         }
      }

      this.invalidateRegion(x, y, cols, rows, cells == this.cellState);
   }

   private void clearMovingShape() {
      this.clearShape(this.movingShape, this.movingX, this.movingY, this.cellMarks);
   }

   private void clearShape(boolean[][] shape, int x, int y, byte[][] cells) {
      int rows = shape.length;
      int cols = shape[0].length;

      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            if (shape[row][col]) {
               cells[y + row][x + col] = 0;
            }
         }
      }

      this.invalidateRegion(x, y, cols, rows, cells == this.cellState);
   }

   private void setState(byte newStage) {
      if (newStage != 2 && newStage != 3) {
         if (newStage == 4) {
            this.movingX = this.gridCols - this.movingShape[0].length >> 1;
            this.movingY = this.gridRows - this.movingShape.length >> 1;
            this.stampMovingShape();
            this.selX = this.gridCols - this.pieceShape[0].length >> 1;
            this.selY = this.gridRows - this.pieceShape.length >> 1;
            this.stampPieceShape();
         } else if (newStage == 5) {
            this.tickCounter = 0;
            this.dropCount = 0;
            this.flipFlag = true;
         } else if (newStage == 0) {
            this.repaintCell(this.cursorCol, this.cursorRow, true);
            if (this.cellState[this.cursorRow][this.cursorCol] == 0) {
               showLeftSoftKey(true);
            } else {
               showLeftSoftKey(false);
            }
         }
      } else {
         this.stepCount = 0;
         this.subTick = 0;
         if (newStage == 2) {
            this.pieceCol = this.cursorCol;
            this.pieceRow = this.cursorRow;
         } else {
            this.pieceCol = this.spawnCol;
            this.pieceRow = this.spawnRow;
         }

         this.pieceImage = 196662;
         this.repaintCell(this.pieceCol, this.pieceRow, true);
      }

      this.stage = newStage;
   }

   private void paintGrid(Graphics graphics, Rect clip, boolean primary) {
      int originX = primary ? this.boardX : this.auxX;
      int originY = primary ? this.boardY : this.auxY;
      byte[][] cells = primary ? this.cellState : this.cellMarks;
      int firstCol = (clip.x - originX) / cellStride;
      int firstRow = (clip.y - originY) / cellStride;
      int cols = (clip.right() - (originX + firstCol * cellStride) + cellStride - 1) / cellStride;
      int rows = (clip.bottom() - (originY + firstRow * cellStride) + cellStride - 1) / cellStride;
      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstCol + cols > this.gridCols) {
         cols = this.gridCols - firstCol;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      if (firstRow + rows > this.gridRows) {
         rows = this.gridRows - firstRow;
      }

      if (cols >= 0 && rows >= 0) {
         for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
               int sprite = -1;
               int col = firstCol + c;
               int row = firstRow + r;
               if (this.canPlace(col, row, primary)) {
                  switch (cells[row][col]) {
                     case 0:
                        sprite = 131127;
                        break;
                     case 2:
                        sprite = 65591;
                        break;
                     case 3:
                        sprite = 131126;
                        break;
                     default:
                        break;
                  }

                  if (sprite >= 0) {
                     int spriteWidth = GameUtil.spriteWidth(sprite);
                     int spriteHeight = GameUtil.spriteHeight(sprite);
                     GameUtil.drawSprite(
                        graphics,
                        sprite,
                        originX + col * cellStride + (cellSize - spriteWidth >> 1),
                        originY + row * cellStride + (cellSize - spriteHeight >> 1)
                     );
                  }
               }
            }
         }
      }
   }

   private void repaintCell(int col, int row, boolean primary) {
      this.invalidateRegion(col, row, 1, 1, primary);
   }

   private void invalidateRegion(int col, int row, int cols, int rows, boolean primary) {
      int originX = primary ? this.boardX : this.auxX;
      int originY = primary ? this.boardY : this.auxY;
      this.repaintRect(new Rect(originX + col * cellStride, originY + row * cellStride, cols * cellStride, rows * cellStride));
   }

   private static boolean[][] rotateShape(boolean[][] shape, int quarterTurns) {
      if (quarterTurns == 0) {
         return shape;
      }

      int rows = shape.length;
      int cols = shape[0].length;
      if (quarterTurns == 1 || quarterTurns == 3) {
         int swap = cols;
         cols = rows;
         rows = swap;
      }

      boolean[][] rotated = new boolean[rows][cols];

      for (int row = 0; row < shape.length; row++) {
         for (int col = 0; col < shape[row].length; col++) {
            switch (quarterTurns) {
               case 1:
                  rotated[col][cols - row - 1] = shape[row][col];
                  break;
               case 2:
                  rotated[rows - row - 1][cols - col - 1] = shape[row][col];
                  break;
               case 3:
                  rotated[rows - col - 1][row] = shape[row][col];
                  break;
               default:
                  break;
            }
         }
      }

      return rotated;
   }

   private static int countCells(boolean[][] shape) {
      int count = 0;

      for (int row = 0; row < shape.length; row++) {
         for (int col = 0; col < shape[row].length; col++) {
            if (shape[row][col]) {
               count++;
            }
         }
      }

      return count;
   }

   private static boolean[][] getShape(int index, int quarterTurns) {
      byte[][] pattern = null;
      switch (index) {
         case 0:
            pattern = new byte[][]{
               {0, 0, 0, 1, 0, 0, 0},
               {0, 0, 1, 1, 1, 0, 0},
               {0, 1, 1, 0, 1, 1, 0},
               {0, 1, 0, 0, 0, 1, 0},
               {0, 1, 0, 1, 0, 1, 0},
               {1, 1, 0, 1, 0, 1, 1}
            };
            break;
         case 1:
            pattern = new byte[][]{{1, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {1, 1, 1}};
            break;
         case 2:
            pattern = new byte[][]{{1, 1, 1, 1}, {0, 0, 0, 1}, {1, 1, 1, 1}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 1, 1, 1}};
            break;
         case 3:
            pattern = new byte[][]{{1, 1, 1, 1}, {0, 0, 0, 1}, {1, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {1, 1, 1, 1}};
            break;
         case 4:
            pattern = new byte[][]{{1, 0, 0, 1}, {1, 0, 0, 1}, {1, 0, 0, 1}, {1, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}};
            break;
         case 5:
            pattern = new byte[][]{{1, 1, 1, 1}, {1, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {1, 1, 1, 1}};
            break;
         case 6:
            pattern = new byte[][]{{1, 1, 1, 1}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 1, 1, 1}, {1, 0, 0, 1}, {1, 1, 1, 1}};
            break;
         case 7:
            pattern = new byte[][]{{1, 1, 1, 1}, {1, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}};
            break;
         case 8:
            pattern = new byte[][]{{1, 1, 1, 1}, {1, 0, 0, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 0, 0, 1}, {1, 1, 1, 1}};
            break;
         case 9:
            pattern = new byte[][]{{1, 1, 1, 1}, {1, 0, 0, 1}, {1, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}, {1, 1, 1, 1}};
            break;
         case 10:
            pattern = new byte[][]{
               {0, 0, 0, 0, 0, 1, 1, 0, 0},
               {0, 0, 0, 1, 1, 0, 0, 1, 0},
               {0, 1, 1, 0, 0, 0, 0, 0, 1},
               {1, 1, 1, 1, 1, 1, 1, 1, 1},
               {1, 0, 0, 0, 0, 0, 0, 0, 1},
               {1, 1, 1, 1, 1, 1, 1, 1, 1}
            };
            break;
         default:
            break;
      }

      if (pattern == null) {
         return null;
      }

      int rows = pattern.length;
      int cols = pattern[0].length;
      if (quarterTurns == 1 || quarterTurns == 3) {
         int swap = cols;
         cols = rows;
         rows = swap;
      }

      boolean[][] shape = new boolean[rows][cols];

      for (int row = 0; row < pattern.length; row++) {
         for (int col = 0; col < pattern[row].length; col++) {
            switch (quarterTurns) {
               case 0:
                  shape[row][col] = pattern[row][col] != 0;
                  break;
               case 1:
                  shape[col][cols - row - 1] = pattern[row][col] != 0;
                  break;
               case 2:
                  shape[rows - row - 1][cols - col - 1] = pattern[row][col] != 0;
                  break;
               case 3:
                  shape[rows - col - 1][row] = pattern[row][col] != 0;
                  break;
               default:
                  break;
            }
         }
      }

      return shape;
   }

   private void shuffleButtons() {
      this.selRow = 0;
      this.selCol = 0;
      byte[] order = new byte[10];

      for (byte n = 0; n < 10; n++) {
         order[n] = n;
      }

      byte[] types = GameUtil.shuffle(order);

      for (int row = 0; row < 2; row++) {
         for (int col = 0; col < 4; col++) {
            this.buttonCells[row][col][3] = types[(row << 2) + col];
         }
      }

      byte[] icons = GameUtil.shuffle(types);

      for (int row = 0; row < 2; row++) {
         for (int col = 0; col < 4; col++) {
            this.buttonCells[row][col][2] = icons[(row << 2) + col];
         }
      }

      this.pickedType = this.buttonCells[GameUtil.randomInt(2)][GameUtil.randomInt(4)][3];
      this.targetIcon = iconIds[icons[8]];
      this.hintX = this.labelX + (this.buttonW - GameUtil.textWidth(GameUtil.getText(228 + this.pickedType), 9)) / 2;
      this.resetTick = this.elapsedTicks;
   }

   // Two-colours the region graph depth-first, recording edges whose ends got the same colour
   private void twoColorNodes(byte node, byte color, byte otherColor, byte parent) {
      this.colorOf[node] = color;

      for (byte next = 0; next < this.nodeCount; next++) {
         if (next != parent && this.adjacency[node][next] == 1) {
            if (this.colorOf[next] != -1) {
               if (this.colorOf[next] == this.colorOf[node]) {
                  this.edgeList[this.edgeCount][0] = node;
                  this.edgeList[this.edgeCount][1] = next;
                  this.edgeCount++;
               }
            } else {
               this.twoColorNodes(next, otherColor, color, node);
            }
         }
      }
   }

   private static void clear(byte[][] cells) {
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 6; col++) {
            cells[row][col] = -1;
         }
      }
   }

   private void fillPieces(byte id) {
      this.filledCount = 0;

      for (int row = 0; row < this.pieceRows; row++) {
         for (int col = 0; col < this.pieceCols; col++) {
            if (GameUtil.randomBool()) {
               this.pieceGrid[row][col] = id;
               this.filledCount++;
            } else {
               this.pieceGrid[row][col] = -1;
            }
         }
      }

      for (int row = 0; row < this.pieceRows; row++) {
         for (int col = 0; col < this.pieceCols - 1; col++) {
            if (this.pieceGrid[row][col + 1] == -1) {
               for (int c = col + 1; c > 0; c--) {
                  this.pieceGrid[row][c] = this.pieceGrid[row][c - 1];
               }

               this.pieceGrid[row][0] = -1;
            }
         }
      }

      for (int col = 0; col < this.pieceCols; col++) {
         for (int row = 0; row < this.pieceRows - 1; row++) {
            if (this.pieceGrid[row + 1][col] == -1) {
               for (int r = row + 1; r > 0; r--) {
                  this.pieceGrid[r][col] = this.pieceGrid[r - 1][col];
               }

               this.pieceGrid[0][col] = -1;
            }
         }
      }

      this.pieceGrid[this.pieceRows - 1][this.pieceCols - 1] = id;
      this.pieceGrid[this.pieceRows - 2][this.pieceCols - 1] = id;
      this.pieceGrid[this.pieceRows - 1][this.pieceCols - 2] = id;
   }

   private void packPieceLeft() {
      for (int row = 0; row < this.pieceRows; row++) {
         for (int col = this.pieceCols - 1; col > 0; col--) {
            if (this.pieceGrid[row][col - 1] == -1) {
               for (int c = col - 1; c < this.pieceCols - 1; c++) {
                  this.pieceGrid[row][c] = this.pieceGrid[row][c + 1];
               }

               this.pieceGrid[row][this.pieceCols - 1] = -1;
            }
         }
      }
   }

   private boolean tryPlace(byte row, byte col) {
      byte[] heights = new byte[this.pieceCols];

      for (int c = 0; c < this.pieceCols; c++) {
         byte needed = 0;

         for (int r = 0; r < this.pieceRows; r++) {
            if (this.pieceGrid[r][c] != -1) {
               needed++;
            }
         }

         heights[c] = needed;

         for (int r = 0; r < 6; r++) {
            if (this.grid[r][col + c] == -1) {
               needed--;
            }
         }

         if (needed > 0) {
            return false;
         }
      }

      for (int c = col; c < col + this.pieceCols; c++) {
         for (int r = 0; r < row + this.pieceRows - heights[c - col]; r++) {
            this.grid[r][c] = this.grid[r + heights[c - col]][c];
         }
      }

      for (int r = 0; r < this.pieceRows; r++) {
         for (int c = 0; c < this.pieceCols; c++) {
            if (this.pieceGrid[r][c] != -1) {
               this.grid[row + r][col + c] = this.pieceGrid[r][c];
            }
         }
      }

      return true;
   }

   private byte countConnected(byte row, byte col) {
      byte count = 1;
      this.gridScratch[row][col] = -2;
      if (row > 0 && this.gridScratch[row - 1][col] != -2 && this.grid[row - 1][col] == this.grid[row][col]) {
         count = (byte)(1 + this.countConnected((byte)(row - 1), col));
      }

      if (row < 5 && this.gridScratch[row + 1][col] != -2 && this.grid[row + 1][col] == this.grid[row][col]) {
         count += this.countConnected((byte)(row + 1), col);
      }

      if (col > 0 && this.gridScratch[row][col - 1] != -2 && this.grid[row][col - 1] == this.grid[row][col]) {
         count += this.countConnected(row, (byte)(col - 1));
      }

      if (col < 5 && this.gridScratch[row][col + 1] != -2 && this.grid[row][col + 1] == this.grid[row][col]) {
         count += this.countConnected(row, (byte)(col + 1));
      }

      return count;
   }

   private boolean isActive(int cell) {
      if ((this.cellBits[cell] & 1) != 0) {
         return true;
      }

      return false;
   }

   private void setActive(int cell, boolean active) {
      if (active != this.isActive(cell)) {
         if (!active) {
            this.setFlipped(cell, false);
            this.selectedCount--;
         } else {
            this.selectedCount++;
         }

         this.cellBits[cell] = (this.cellBits[cell] | 1) & (active ? -1 : -2);
      }
   }

   private int getValue(int cell) {
      return (this.cellBits[cell] & 0xfe) >> 1;
   }

   private int getCellY(int cell) {
      return (this.cellBits[cell] & 0xfff00) >> 8;
   }

   private int getX(int cell) {
      return (this.cellBits[cell] & 0x7ff00000) >> 20;
   }

   private boolean isFlipped(int cell) {
      if ((this.cellBits[cell] & 0x80000000) >> 31 != 0) {
         return true;
      }

      return false;
   }

   private void setFlipped(int cell, boolean flipped) {
      this.cellBits[cell] = this.cellBits[cell] & 0x7fffffff | (flipped ? 1 : 0) << 31 & 0x80000000;
   }

   private int countActive() {
      int count = 0;

      for (int car = 0; car < 6; car++) {
         if (this.carStep[car] != 0) {
            count++;
         }
      }

      return count;
   }

   // Returns 1 if the pipe from this cell reaches the exit, -1 for a dead end
   private int exploreRegion(int row, int col) {
      int reached = 0;
      int deadEnds = 0;
      this.visitFlags[row][col] = 1;
      if (row == 4
         && col == this.endCol
         && (
            this.endCol == 0
                  && (connectionTable[this.boardCells[row][col][4]][1] || connectionTable[this.boardCells[row][col][4]][2])
               || this.endCol == 4
                  && (connectionTable[this.boardCells[row][col][4]][1] || connectionTable[this.boardCells[row][col][4]][3])
         )) {
         return 1;
      }

      if (connectionTable[this.boardCells[row][col][4]][0]) {
         if (row > 0 && connectionTable[this.boardCells[row - 1][col][4]][1]) {
            if (this.visitFlags[row - 1][col] != 1) {
               int result;
               if ((result = this.exploreRegion(row - 1, col)) >= 0) {
                  reached = result;
               } else {
                  deadEnds++;
               }
            }
         } else {
            deadEnds++;
         }
      }

      if (connectionTable[this.boardCells[row][col][4]][1]) {
         if (row < 4 && connectionTable[this.boardCells[row + 1][col][4]][0]) {
            if (this.visitFlags[row + 1][col] != 1) {
               int result;
               if ((result = this.exploreRegion(row + 1, col)) >= 0) {
                  reached += result;
               } else {
                  deadEnds++;
               }
            }
         } else {
            deadEnds++;
         }
      }

      if (connectionTable[this.boardCells[row][col][4]][2]) {
         if (col > 0 && connectionTable[this.boardCells[row][col - 1][4]][3]) {
            if (this.visitFlags[row][col - 1] != 1) {
               int result;
               if ((result = this.exploreRegion(row, col - 1)) >= 0) {
                  reached += result;
               } else {
                  deadEnds++;
               }
            }
         } else {
            deadEnds++;
         }
      }

      if (connectionTable[this.boardCells[row][col][4]][3]) {
         if (col < 4 && connectionTable[this.boardCells[row][col + 1][4]][2]) {
            if (this.visitFlags[row][col + 1] != 1) {
               int result;
               if ((result = this.exploreRegion(row, col + 1)) >= 0) {
                  reached += result;
               } else {
                  deadEnds++;
               }
            }
         } else {
            deadEnds++;
         }
      }

      int openings = 0;

      for (int side = 0; side <= 3; side++) {
         if (connectionTable[this.boardCells[row][col][4]][side]) {
            openings++;
         }
      }

      if (deadEnds >= openings - 1 && (row != 0 || col != this.startCol)) {
         this.visitFlags[row][col] = 0;
         return -1;
      }

      return reached;
   }
}
