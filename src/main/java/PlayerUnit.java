import java.util.Random;

/**
 * Per-level game state. Most tile and cell tables have 400 entries addressed by one flat index.
 * The unit tables are shared with the canvas, so writes here are seen there.
 */
public final class PlayerUnit {
  byte mode;
  byte phase;
  byte step;
  byte subStep;
  short[] weights = new short[400];
  private byte[][] startPositions = new byte[2][2];
  private byte[] bitFlags = new byte[6];
  private byte[] branchStarts = new byte[3];
  private byte[] branchLengths = new byte[3];
  private byte[][][] branchPaths = new byte[3][2][96];
  private byte[] branchOrder = new byte[3];
  private byte[][][] segments = new byte[2][3][10];
  private byte[] savedCells = new byte[10];
  private byte cursorX;
  private byte cursorY;
  private byte targetX;
  private byte targetY;
  private byte segmentCount;
  private byte[] sideFlags = new byte[2];
  private byte[] tileTypes = new byte[400];
  private byte[] tileOwners = new byte[400];
  byte[] tileUnits = new byte[400];
  byte[] tileHealth = new byte[400];
  private byte[] tileFlags = new byte[400];
  private byte[] tileVisits = new byte[400];
  private byte[] tileCosts = new byte[400];
  private byte[] tileMarks = new byte[400];
  private byte[] tileLinks = new byte[400];
  byte[] cellX = new byte[400];
  byte[] cellY = new byte[400];
  byte[] cellKind = new byte[400];
  byte[] cellLevel = new byte[400];
  byte[] cellState = new byte[400];
  byte[][][] layers = new byte[2][4][400];
  private int headIndex;
  private int tailIndex;
  byte[] queueX = new byte[60];
  byte[] queueY = new byte[60];
  byte[] queueFlags = new byte[60];
  private byte[] moveRange = new byte[2];
  private byte[] sightRange = new byte[2];
  byte[] resources = new byte[6];
  private byte[] morale = new byte[2];
  byte[] supplies = new byte[2];
  private byte[] reserves = new byte[2];
  boolean[] defeated = new boolean[2];
  byte[] levelHeader = new byte[14];
  byte[] levelRules;
  byte[] levelParams;
  long startTime;
  long checkValue;
  long lastTime;
  private int selectedIndex;
  byte turnSide;
  byte turnPhase;
  private int selectedUnit;
  private int moveCount;
  private int currentUnit;
  private int attackCount;
  private int reachLimit;
  private int idleCount;
  byte rows;
  static byte visibleRows;
  private byte[][][] unitPaths;
  byte[][] unitLists = new byte[6][100];
  int listSize;
  private byte hoverX;
  private byte hoverY;
  byte hoverState;
  private int turnCounter;
  private int eventCounter;
  private Random seededRandom;
  Random random;
  private byte[] unitCosts = {16, 10, 10, 3, 2};
  private byte[] levelThresholds = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
  private byte[] tileShapes = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
      12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2,
      2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
  private byte[] shapeWidths = {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
  private byte[] directionOrder = {1, 4, 0};
  private short[] spriteOffsets = {231, 249, 249, 259, 247};
  private byte readyFlag;
  private byte[][][] bucketHeads = new byte[5][8][8];
  private byte[][] bucketNext = new byte[5][50];
  private int loopI;
  private int loopJ;
  private int originX;
  private int pathLength;
  private int originY;
  private int goalX;
  private int goalY;
  private int searchRadius;
  private boolean[] branchActive = new boolean[3];
  private int loopK;
  private int candidateDistance;
  private int bestDistance;
  private int bestCandidate;
  private int candidateLimit;
  private byte[][] route = new byte[2][50];
  private byte routeX;
  private byte routeY;
  private byte routeDir;
  private boolean trackSteps = true;
  private byte stepTotal;
  private int scrollX;
  private int scrollY;
  private int viewX;
  private int viewY;
  private int frameCount;
  int score;
  private int bonusScore;
  private int killCount;
  private int lossCount;
  private int turnLimit;
  private int waveCount;
  private int spawnTimer;
  private int spawnDelay;
  private int aiTimer;
  private int aiDelay;
  private int animTimer;
  private int animFrame;
  private int blinkTimer;
  private int shakeTimer;
  private int messageTimer;
  private int messageIndex;
  private int menuIndex;
  private int menuOffset;
  private int dialogIndex;
  private int dialogOffset;
  private int hintIndex;
  private short[][] frameSequences = {{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
      {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
      {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
      {40, 32, 40}, {8, 0, 8}};
  private short[] textOffsets = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
  private ArtOfWarCanvas canvas;
  GameScreen screen;
  short[][] slots;
  private byte[] levelData;
  private short[] levelIndex;
  private short[] frameOffsets;
  private short[] frameLengths;
  private short[][] animations;
  private byte[][] visibility;
  private byte[] palette;
  private byte[][] effects;
  private byte[] units;
  private short[][] stats;
  private byte[][] groups;
  private byte[][] moves;
  private byte[][] orders;
  private byte[][] formations;
  private byte[][] tactics;
  static byte[] vendorProperty;
  static byte[] editionVersionProperty;
  private static byte[] editionSdkProperty;
  static byte[] platformProperty;
  static byte[] versionProperty;
  private static byte[] cldcProperty;
  static byte[] jarSizeProperty;
  static byte[] jarUrlProperty;
  static byte[] midpProperty;
  static byte[] manifestPath;
  static byte[] fileScheme;
  static byte[] codeTable;
  static byte[] flagLetters;
  static byte[] httpScheme;
  static byte[] httpsScheme;

  static {
    byte[] heapSizeProperty = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
    vendorProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
    editionVersionProperty = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
    editionSdkProperty = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
    platformProperty = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111,
        114, 109};
    versionProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
    cldcProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
    jarSizeProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
    jarUrlProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
    midpProperty = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
    manifestPath = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
    fileScheme = new byte[]{102, 105, 108, 101, 58, 47, 47};
    byte[] maskTable = {63, 3, 63, 15, 31};
    byte[] contentTypeHeader = {67, 111, 110, 116, 101, 110, 116, 45, 84, 121, 112, 101};
    byte[] octetStreamType = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 111, 99, 116, 101, 116, 45, 115, 116, 114,
        101, 97, 109};
    codeTable = new byte[]{15, 18, 81, 9, 14, 21, 34, 30, 97, 17};
    flagLetters = new byte[]{65, 67, 68, 70, 78};
    byte[] skippedLabel = {115, 107, 105, 112, 112, 101, 100};
    byte[] extraTable = {33, 15, 10, 84, 18};
    httpScheme = new byte[]{104, 116, 116, 112, 58, 47, 47};
    httpsScheme = new byte[]{104, 116, 116, 112, 115, 58, 47, 47};
    new Random(System.currentTimeMillis());
  }

  /**
   * Recreates both generators unseeded. initLevel later reseeds seededRandom with 0, so only the
   * level setup decides the deterministic sequence.
   */
  private void resetState() {
    this.seededRandom = new Random();
    this.random = new Random();
    this.mode = 0;
    this.phase = 0;
    this.step = 0;
    this.subStep = 0;
    this.rows = ArtOfWarCanvas.rowCount;
    // Integer division makes this the count of 20-pixel rows lost to the two 15-pixel bands. For
    // heights of 31 or more it is always 1 or 2. Example: height 240 gives 239/20 - 209/20 = 11 -
    // 10 = 1; height 208 gives 10 - 8 = 2.
    visibleRows = (byte) ((ArtOfWarCanvas.screenHeight - 1) / 20 - (ArtOfWarCanvas.screenHeight - 15 - 15 - 1) / 20);
    // Coordinate plane (2) by unit (indices 1..100 are used) by step (50). traceRun never writes
    // past step 49.
    this.unitPaths = new byte[2][101][50];
    this.levelRules = new byte[20];
    this.levelParams = new byte[15];
    this.readyFlag = 0;
    this.cursorX = 0;
    this.cursorY = 0;
    this.targetX = 0;
    this.targetY = 0;
    this.segmentCount = 0;
    this.headIndex = 0;
    this.tailIndex = 0;
    this.startTime = 0L;
    this.checkValue = 0L;
    this.lastTime = 0L;
    this.selectedIndex = 0;
    this.turnSide = 0;
    this.turnPhase = 0;
    this.selectedUnit = 0;
    this.moveCount = 0;
    this.currentUnit = 0;
    this.attackCount = 0;
    this.reachLimit = 0;
    this.idleCount = 0;
    this.listSize = 0;
    this.hoverX = 0;
    this.hoverY = 0;
    this.hoverState = 0;
  }

  /**
   * resetState runs first; the shared tables are then taken from the canvas as references, not
   * copies made here.
   */
  public PlayerUnit(final ArtOfWarCanvas canvas) {
    this.canvas = canvas;
    resetState();
    this.slots = this.canvas.slots;
    this.levelData = this.canvas.levelData;
    this.levelIndex = this.canvas.levelIndex;
    this.frameOffsets = this.canvas.frameOffsets;
    this.frameLengths = this.canvas.frameLengths;
    this.units = this.canvas.units;
    this.stats = this.canvas.stats;
    this.groups = this.canvas.groups;
    this.moves = this.canvas.moves;
    this.orders = this.canvas.orders;
    this.formations = this.canvas.formations;
    this.tactics = this.canvas.tactics;
    this.animations = this.canvas.animations;
    this.visibility = this.canvas.visibility;
    this.palette = this.canvas.palette;
    this.effects = this.canvas.effects;
  }

  /**
   * Everything runs inside one try. An exception aborts the rest silently, so later steps (turn
   * reset, reseeding) keep their previous values.
   */
  final void initLevel() {
    try {
      this.loopI = 1;
      while (this.loopI <= 100) {
        // Unit tables are blocks of 101 entries. Only indices 1..100 are cleared, so entry 0 of
        // each block is never touched here.
        this.units[5454 + this.loopI] = 0;
        this.loopI++;
      }
      this.loopI = 1;
      while (this.loopI <= 100) {
        this.units[1616 + this.loopI] = 0;
        this.units[0 + this.loopI] = 0;
        this.units[101 + this.loopI] = 0;
        this.units[202 + this.loopI] = 0;
        this.units[303 + this.loopI] = 0;
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 2) {
        this.loopJ = 0;
        while (this.loopJ < 10) {
          this.stats[this.loopI][this.loopJ] = 0;
          this.loopJ++;
        }
        this.loopI++;
      }
      // Both sides' stat slot 1 starts at 7 after the zeroing above. The zeroing must come first.
      final short[] statRow = this.stats[0];
      this.stats[1][1] = 7;
      statRow[1] = 7;
      this.loopI = 0;
      while (this.loopI <= 4) {
        this.groups[this.loopI][50] = 0;
        this.loopI++;
      }
      this.tailIndex = 0;
      this.headIndex = 0;
      this.loopI = 0;
      while (this.loopI < 400) {
        this.tileVisits[this.loopI] = 0;
        this.loopJ = 0;
        while (this.loopJ < 4) {
          final byte[] blocks = this.layers[0][this.loopJ];
          final int index = this.loopI;
          this.layers[1][this.loopJ][this.loopI] = 0;
          blocks[index] = 0;
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 13) {
        this.loopJ = 0;
        while (this.loopJ < ArtOfWarCanvas.rowCount + 2) {
          this.slots[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 50) {
        final byte[] moves = this.moves[1];
        final int index = this.loopI;
        this.moves[6][this.loopI] = -1;
        moves[index] = -1;
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 14) {
        this.loopJ = 0;
        while (this.loopJ < ArtOfWarCanvas.rowCount + 2) {
          this.orders[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 90) {
        this.effects[4][this.loopI] = -1;
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 128) {
        this.loopJ = 0;
        while (this.loopJ < 128) {
          this.visibility[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      // Bucketing has its own catch. A bad unit stops only the bucketing, and the rest of
      // initLevel still runs.
      final PlayerUnit mediaPlayer = this;
      try {
        for (int group = 0; group < 5; group++) {
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              mediaPlayer.bucketHeads[group][row][col] = -1;
            }
          }
        }
        // chain each placed unit into a bucket of its coarse map cell (coordinates >> 4)
        for (int side = 0; side < 4; side++) {
          // Sides 0-1 read x/y/state from blocks 0/101/1616, and sides 2-3 from 5252/5353/5454.
          final int xBase = (side < 2) ? 0 : 5252;
          final int yBase = (side < 2) ? 101 : 5353;
          final int stateBase = (side < 2) ? 1616 : 5454;
          for (int unitIndex = mediaPlayer.levelData[mediaPlayer.levelIndex[10] + side]; unitIndex <= mediaPlayer.levelData[mediaPlayer.levelIndex[11] + side]; unitIndex++) {
            // Skips state 0 and state -1. Example: -1 + 1 = 0 and 0 + 1 = 1, neither above 1.
            // Every other value is placed.
            if ((mediaPlayer.units[stateBase + unitIndex] + 1 & 0xFF) > 1) {
              // Shifting by 4 gives 16-unit cells, so only coordinates 0..127 fit the 8x8 grid. A
              // coordinate of 128 or a negative one throws and ends bucketing.
              final int cellCol = mediaPlayer.units[xBase + unitIndex] >> 4;
              final int cellRow = mediaPlayer.units[yBase + unitIndex] >> 4;
              // Slot is relative to the side's first unit and must stay below 50, the bucketNext
              // width.
              final int slot = unitIndex - mediaPlayer.levelData[mediaPlayer.levelIndex[10] + side];
              // Pushes at the head, so each cell's chain runs from the highest slot down and ends
              // at -1.
              mediaPlayer.bucketNext[side][slot] = mediaPlayer.bucketHeads[side][cellRow][cellCol];
              mediaPlayer.bucketHeads[side][cellRow][cellCol] = (byte) slot;
            }
          }
        }
      } catch (Exception ex) {}
      this.loopI = 0;
      while (this.loopI < 4) {
        this.loopJ = 0;
        while (this.loopJ < 128) {
          final int[] influenceRow = this.canvas.influence[0][0][this.loopI];
          final int index = this.loopJ;
          this.canvas.influence[1][0][this.loopI][this.loopJ] = 0;
          influenceRow[index] = 0;
          this.loopJ++;
        }
        this.loopI++;
      }
      // Raised only after the buckets are rebuilt.
      this.readyFlag = 1;
      this.loopI = 0;
      while (this.loopI < 5) {
        this.loopJ = 0;
        while (this.loopJ < 19) {
          // Five formation rows of 19 bytes come from level sections 37..41.
          this.formations[this.loopI][this.loopJ] = this.levelData[this.levelIndex[37 + this.loopI] + this.loopJ];
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 3) {
        this.loopJ = 0;
        while (this.loopJ < 25) {
          // Three tactic rows of 25 bytes come from level sections 46..48.
          this.tactics[this.loopI][this.loopJ] = this.levelData[this.levelIndex[46 + this.loopI] + this.loopJ];
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 2) {
        this.canvas.sideStates[this.loopI] = 2;
        this.sightRange[this.loopI] = 6;
        this.moveRange[this.loopI] = 8;
        // Three resource entries per side: side 0 uses 0..2, side 1 uses 3..5.
        this.resources[this.loopI * 3] = this.resources[this.loopI * 3 + 1] = this.resources[this.loopI * 3 + 2] = 10;
        this.morale[this.loopI] = 100;
        this.supplies[this.loopI] = 10;
        this.reserves[this.loopI] = 20;
        this.loopJ = 0;
        while (this.loopJ < 2) {
          // Two bytes per side from section 16. Side 1 reads offsets 2 and 3.
          this.startPositions[this.loopI][this.loopJ] = this.levelData[this.levelIndex[16] + (this.loopI << 1) + this.loopJ];
          this.loopJ++;
        }
        this.defeated[this.loopI] = false;
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 60) {
        this.queueFlags[this.loopI] = 0;
        this.loopI++;
      }
      this.lastTime = 0L;
      this.startTime = 0L;
      this.checkValue = 276534690546109L;
      this.levelData[this.levelIndex[63] + 10] = -1;
      this.selectedIndex = -1;
      this.loopI = this.levelIndex[104];
      while (this.loopI < this.levelIndex[105]) {
        // Header, rules and params hold 14, 20 and 15 bytes. A longer section throws and skips the
        // turn reset and reseeding below.
        this.levelHeader[this.loopI - this.levelIndex[104]] = this.levelData[this.loopI];
        this.loopI++;
      }
      this.loopI = this.levelIndex[105];
      while (this.loopI < this.levelIndex[106]) {
        this.levelRules[this.loopI - this.levelIndex[105]] = this.levelData[this.loopI];
        this.loopI++;
      }
      this.loopI = this.levelIndex[73];
      while (this.loopI < this.levelIndex[74]) {
        this.levelParams[this.loopI - this.levelIndex[73]] = this.levelData[this.loopI];
        this.loopI++;
      }
      this.loopI = this.levelIndex[130];
      while (this.loopI < this.levelIndex[131]) {
        // Rewrites the shared level data in place. A second call finds no 11 or 7 left, so
        // repeating it changes nothing.
        if (this.levelData[this.loopI] == 11) {
          this.levelData[this.loopI] = 17;
        }
        if (this.levelData[this.loopI] == 7) {
          this.levelData[this.loopI] = 18;
        }
        this.loopI++;
      }
      this.turnSide = 0;
      this.turnPhase = 0;
      this.selectedUnit = -1;
      this.turnCounter = 0;
      this.hoverY = -1;
      this.hoverX = -1;
      this.eventCounter = 0;
      this.canvas.eventCount = 0;
      // A fixed seed makes every level start replay the same nextRandom(non-negative) sequence.
      this.seededRandom = new Random(0L);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Only the sign of source matters. Non-negative values draw from the level-seeded generator and
   * negative values from the unseeded one.
   */
  final int nextRandom(final int source) {
    if (source >= 0) {
      return this.seededRandom.nextInt();
    }
    return this.random.nextInt();
  }

  /**
   * Note the argument swap: buildBranches takes row before col. The chosen path is copied into
   * unitPaths for currentUnit starting at step offset.
   */
  private byte traceRun(final int col, final int row, final int endCol, final int endRow, final int offset) {
    try {
      this.buildBranches(row, col, endRow, endCol);
      this.loopI = 0;
      while (this.loopI < this.segmentCount) {
        this.extendBranches();
        if (!this.branchActive[0] && !this.branchActive[1]) {
          this.findClosestBranch();
          if (this.bestCandidate < 0) {
            this.branchLengths[this.branchOrder[0]] = (byte) (this.segments[0][2][this.loopI] + 1);
          } else {
            // The candidate packs two values. The low bit picks branch order 1 or 2, and the rest
            // is the step index. Example: 7 selects order 2, step 3, length 4.
            this.branchLengths[this.branchOrder[(this.bestCandidate & 1) + 1]] = (byte) ((this.bestCandidate >> 1) + 1);
            this.branchActive[this.bestCandidate & 1] = true;
            this.mergeBranches(false);
            this.branchActive[this.bestCandidate & 1] = false;
          }
          break;
        }
        this.mergeBranches(true);
        // Stops extending once the path would fill all 50 steps.
        if (this.branchLengths[this.branchOrder[0]] + offset >= 50) {
          break;
        }
        this.loopI++;
      }
      this.loopK = 0;
      while (this.loopK < this.segmentCount) {
        if (this.segments[1][0][this.loopK] >= 0) {
          // Puts back the cell values saved for each segment that recorded a non-negative
          // position. This runs on every normal exit from the loop.
          this.canvas.cells[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
        }
        this.loopK++;
      }
      // Adds the uncapped length. It must stay before the cap below, or stepTotal would count the
      // trimmed length.
      if (this.trackSteps && this.branchLengths[this.branchOrder[0]] > 0) {
        this.stepTotal += this.branchLengths[this.branchOrder[0]];
      }
      if (this.branchLengths[this.branchOrder[0]] + offset >= 50) {
        // Example: offset 45 with length 8 is cut to 5, ending at step 49.
        this.branchLengths[this.branchOrder[0]] = (byte) (50 - offset);
      }
      this.loopI = 0;
      while (this.loopI < this.branchLengths[this.branchOrder[0]]) {
        this.unitPaths[0][this.currentUnit][this.loopI + offset] = this.branchPaths[this.branchOrder[0]][0][this.loopI];
        this.unitPaths[1][this.currentUnit][this.loopI + offset] = this.branchPaths[this.branchOrder[0]][1][this.loopI];
        this.loopI++;
      }
      this.units[1010 + this.currentUnit] = 0;
      this.units[1313 + this.currentUnit] = 0;
    } catch (Exception ex) {}
    return this.branchLengths[this.branchOrder[0]];
  }

  /**
   * Builds waypoints into route, with route[0] holding rows and route[1] columns. The start goes
   * at index 0 and the end at the returned index. That index is not counted, so the result is the
   * number of points before the end.
   */
  private byte tracePath(final int col, final int row, final int endCol, final int endRow) {
    try {
      this.route[0][0] = (byte) row;
      this.route[1][0] = (byte) col;
      this.pathLength = 1;
      this.buildBranches(row, col, endRow, endCol);
      this.loopI = 0;
      while (this.loopI < this.segmentCount) {
        this.extendBranches();
        if (!this.branchActive[0] && !this.branchActive[1]) {
          this.findClosestBranch();
          // With no candidate, the segment end is used; otherwise the chosen branch step is used.
          this.route[0][this.pathLength] = this.bestCandidate < 0 ? this.segments[0][0][this.loopI] : this.branchPaths[this.branchOrder[(this.bestCandidate & 1) + 1]][0][this.bestCandidate >> 1];
          this.route[1][this.pathLength] = this.bestCandidate < 0 ? this.segments[0][1][this.loopI] : this.branchPaths[this.branchOrder[(this.bestCandidate & 1) + 1]][1][this.bestCandidate >> 1];
          this.loopK = 0;
          while (this.loopK < this.segmentCount) {
            if (this.segments[1][0][this.loopK] >= 0) {
              this.canvas.cells[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
            }
            this.loopK++;
          }
          return (byte) this.pathLength;
        }
        // Takes branch 1 when branch 1 is inactive, or when branch 0 is active and branch 1 is
        // shorter. Otherwise it takes branch 2.
        this.loopJ = this.branchActive[0] && this.branchLengths[this.branchOrder[1]] < this.branchLengths[this.branchOrder[2]] || !this.branchActive[1] ? 1 : 2;
        // Uses the midpoint step of the chosen branch as the waypoint.
        this.route[0][this.pathLength] = this.branchPaths[this.branchOrder[this.loopJ]][0][this.branchLengths[this.branchOrder[this.loopJ]] / 2];
        this.route[1][this.pathLength] = this.branchPaths[this.branchOrder[this.loopJ]][1][this.branchLengths[this.branchOrder[this.loopJ]] / 2];
        // Jumps to that branch's start segment. The increment below then moves past it.
        this.loopI = this.branchStarts[this.branchOrder[this.loopJ]];
        this.pathLength++;
        this.loopI++;
      }
      this.bestDistance = 0;
      this.route[0][this.pathLength] = (byte) endRow;
      this.route[1][this.pathLength] = (byte) endCol;
      this.loopK = 0;
      while (this.loopK < this.segmentCount) {
        if (this.segments[1][0][this.loopK] >= 0) {
          this.canvas.cells[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
        }
        this.loopK++;
      }
    } catch (Exception ex) {}
    return (byte) this.pathLength;
  }

  // picks the branch point nearest to the current unit's target, if the segment end is too far
  private void findClosestBranch() {
    this.bestDistance = (this.units[1717 + this.currentUnit] - this.segments[0][0][this.loopI]) * (this.units[1717 + this.currentUnit] - this.segments[0][0][this.loopI])
        + (this.units[1818 + this.currentUnit] - this.segments[0][1][this.loopI]) * (this.units[1818 + this.currentUnit] - this.segments[0][1][this.loopI]);
    // -1 means no branch step beats the segment end.
    this.bestCandidate = -1;
    if (this.bestDistance > this.reachLimit) {
      // Twice the longer branch's length, because candidates alternate: even values are branch
      // order 1 and odd values branch order 2, at step value >> 1.
      this.candidateLimit = this.branchLengths[this.branchOrder[this.branchLengths[this.branchOrder[1]] > this.branchLengths[this.branchOrder[2]] ? 1 : 2]] << 1;
      this.loopK = 0;
      while (this.loopK < this.candidateLimit) {
        // Skips steps past the end of the shorter branch.
        if (this.branchLengths[this.branchOrder[(this.loopK & 1) + 1]] > this.loopK >> 1) {
          this.candidateDistance = (this.units[1717 + this.currentUnit] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1])
              * (this.units[1717 + this.currentUnit] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1]) + (this.units[1818 + this.currentUnit]
              - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]) * (this.units[1818 + this.currentUnit] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]);
          if (this.candidateDistance < this.bestDistance) {
            this.bestDistance = this.candidateDistance;
            this.bestCandidate = this.loopK;
            // Stops at the first improving step whose lookupPattern value, shifted right by 3, is
            // within reachLimit.
            if (this.lookupPattern(this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1], this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]) >> 3 <= this.reachLimit) {
              return;
            }
          }
        }
        this.loopK++;
      }
    }
  }
}
