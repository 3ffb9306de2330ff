/*
 * Simulates one battle on flat byte tables shared with the CommandHandler canvas. Each update call
 * advances up to 100 unit slots, two sides of 50, through regeneration, weapon cycles, target
 * checks and cell-by-cell movement, then calls tick, which runs buildings, projectiles, map
 * effects and animations and advances canvas.turnTicks. Routes come from tracing three candidate
 * lines and walking detours around blocked stretches, and targets come from per-group 8x8 bucket
 * lists. Damage passes through applyModifiers into tickTimer or tickCounter, which can set
 * outcome. Most methods pass data through fields such as baseIndex, side, entity, bestIndex, bestX
 * and bestY, so callers set these first.
 */
import java.util.Random;
import java.util.Hashtable;
import javax.microedition.midlet.MIDlet;

/**
 * Unit state arrays together with the per-unit movement, routing, targeting and projectile logic.
 */
public final class PlayerUnit {
  byte mode;
  byte phase;
  byte subStep;
  short[] weights = new short[400];
  // per-team regeneration interval, indexed by [team][unit class]
  private byte[][] regenIntervals = new byte[2][2];
  private byte[] bitFlags = new byte[6];
  /**
   * Per branch, the sum of cellWeight over its cells while buildBranches lays it out. Once
   * extendBranches reaches a marked exit, a detour's entry instead holds the 0-based index of the
   * blocked stretch it reached.
   */
  private byte[] branchStarts = new byte[3];
  /**
   * Cell count of each branch path. buildBranches caps it at the 96-cell width of branchPaths, and
   * mergeBranches clamps merged paths to 50.
   */
  private byte[] branchLengths = new byte[3];
  /**
   * Three candidate paths, indexed [branch][0 for x, 1 for y][step].
   */
  private byte[][][] branchPaths = new byte[3][2][96];
  /**
   * Permutation of the branch ids: entry 0 names the current main path and entries 1 and 2 the two
   * detours, so swapping entries changes roles without copying any cells.
   */
  private byte[] branchOrder = new byte[3];
  /**
   * Up to ten blocked stretches of the main path. segments[0] holds the entry cell x, y and the
   * main-path index just before the stretch; segments[1] holds the exit cell x, y and its index.
   * segments[1][0] stays -1 while no exit has been found.
   */
  private byte[][][] segments = new byte[2][3][10];
  /**
   * Terrain values that buildBranches overwrote with exit marks, one per stretch; they are written
   * back after each trace.
   */
  private byte[] savedCells = new byte[10];
  /**
   * Reused by buildBranches: cursorX holds the previous cell's weight and cursorY the octant index
   * of the current leg.
   */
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
  private byte[] entryTargets = new byte[400];
  private byte[] tileCosts = new byte[400];
  private byte[] tileMarks = new byte[400];
  private byte[] tileLinks = new byte[400];
  byte[] cellKind = new byte[400];
  byte[] cellLevel = new byte[400];
  byte[] cellState = new byte[400];
  /**
   * Trail history per projectile slot, indexed [0 for x, 1 for y][age 0..3][slot]. It shifts one
   * step per tick for types whose levelData[59] entry is 2.
   */
  byte[][][] layers = new byte[2][4][400];
  /**
   * Start of the 400-slot projectile ring. Live entries run from headIndex for entryCount slots,
   * wrapping modulo 400.
   */
  private int headIndex;
  private int tailIndex;
  /**
   * Production queue of 60 entries. queueFlags holds the owning building's slot (0 means free),
   * queueX the item and queueY how many of it remain.
   */
  byte[] queueX = new byte[60];
  byte[] queueY = new byte[60];
  byte[] queueFlags = new byte[60];
  /**
   * Per-side value that getTileDelay returns for building tiles. It starts at 8, and research
   * cases 16 and 40 raise it to 9.
   */
  private byte[] moveRange = new byte[2];
  /**
   * Per-side amount that recalcRow adds to playerScores[side][3] for each finished building of
   * type 1 or 9. It starts at 6, and research raises it to 8.
   */
  private byte[] sightRange = new byte[2];
  /**
   * Three build-time factors per side, indexed by building category. attack divides by 10, so the
   * start value 10 leaves build time unchanged and 7 cuts it to 70 percent.
   */
  byte[] productionRates = new byte[6];
  /**
   * Per-side base income, paid every 128 ticks by each income building in tick.
   */
  private byte[] incomeRates = new byte[2];
  /**
   * Per-side cost factor: chooseRouteStep charges supplies times the item's frameOffsets value,
   * divided by 10.
   */
  byte[] supplies = new byte[2];
  /**
   * Per-side percentage of a killed unit's frameOffsets value that removeUnit credits to the
   * killer's stats[4].
   */
  private byte[] reserves = new byte[2];
  // set while a team still has a roster bonus to apply
  boolean[] pendingBonus = new boolean[2];
  /**
   * Fourteen bytes copied from levelData between levelIndex[104] and levelIndex[105]. attack and
   * processEvents use it to map an item or weight index to a unit kind.
   */
  byte[] levelHeader = new byte[14];
  byte[] levelRules;
  /**
   * Per-building-type sight radius for finished buildings, read by computeVisibility.
   */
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
  static byte visibleRows;
  /**
   * Walk paths per unit slot, indexed [0 for x, 1 for y][slot 0..100][step 0..49]. The 50-step
   * width is why every trace stops at 50 cells.
   */
  private byte[][][] unitPaths;
  byte[][] unitLists = new byte[6][100];
  int listSize;
  private byte hoverX;
  private byte hoverY;
  byte hoverState;
  private int turnCounter;
  private int eventCounter;
  /**
   * Seeded with 0 in initLevel, so every nextRandom call with a non-negative source replays the
   * same sequence in each battle.
   */
  private Random seededRandom;
  Random random;
  /**
   * Three entries per projectile type, picked by resolveUnitAction's hit kind 0, 1 or 2. Each
   * entry is an index into effectRanges.
   */
  private byte[] hitEffects = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
      12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2,
      2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
  /**
   * Chooses which paletteCache layer markBits writes. initLevel sets it to 1, the layer that
   * computeVisibility rebuilds on each pass and then ORs into layer 0.
   */
  private byte readyFlag;
  // head slot per group and 8x8 grid cell; bucketNext links the remaining slots of a cell
  private byte[][][] bucketHeads = new byte[5][8][8];
  /**
   * Per group, the next slot in the same bucket cell, with -1 ending the chain. Slots are relative
   * to the group's first id from levelData[levelIndex[10] + group].
   */
  private byte[][] bucketNext = new byte[5][50];
  /**
   * Loop counters held in fields and reused by several methods, so a loop that calls another
   * method must make sure the callee leaves its counter alone.
   */
  private int loopI;
  private int loopJ;
  private int originX;
  private int pathLength;
  private int originY;
  private int goalX;
  private int goalY;
  private int searchRadius;
  private boolean[] branchActive = new boolean[3];
  /**
   * Loop counter that findClosestBranch also uses to walk candidates; the best one is copied into
   * bestCandidate.
   */
  private int loopK;
  private int candidateDistance;
  private int bestDistance;
  /**
   * Encodes (step << 1) | detour, where detour 0 means branchOrder[1] and 1 means branchOrder[2].
   * The value -1 means no detour cell beat the stretch entry.
   */
  private int bestCandidate;
  private int candidateLimit;
  /**
   * Waypoints written by tracePath. route[0] holds x and route[1] holds y, because callers pass
   * the y coordinate first and buildBranches receives the pair swapped back.
   */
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
  /**
   * Indexed [unit type][animation state from the 1414 block]. update reads it for states below 10
   * to find the sprite frame whose length times that state.
   */
  private short[][] frameSequences = {{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
      {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
      {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
      {40, 32, 40}, {8, 0, 8}};
  private CommandHandler canvas;
  /**
   * Chain heads of live projectiles per visible cell, rebuilt each tick by rebuildGrid; -1 marks
   * an empty cell.
   */
  short[][] slots;
  private byte[] levelData;
  private short[] levelIndex;
  private short[] frameOffsets;
  private short[] frameLengths;
  /** Occupant of each map cell, indexed [y][x] */
  private short[][] cellGrid;
  /**
   * Per-map-cell head of the effect chain, -1 when the cell has no effect.
   */
  private byte[][] effectHeads;
  private byte[] effectNext;
  /**
   * Map effects in 90 slots. Rows 0 and 1 hold col and row, rows 2 and 3 sub-cell offsets, row 4 a
   * cycle counter (-1 means a free slot), row 5 the type and row 6 the frame.
   */
  private byte[][] effects;
  /**
   * Flat per-slot tables with one 101-entry block per field. Slot i's x is units[i], its y is
   * units[i+101] and its type is units[i+2323].
   */
  private byte[] units;
  /** Per-side counters; [side][0] is the number of live units */
  private short[][] stats;
  /** Unit lists per group; entry 50 holds the list length */
  private byte[][] groups;
  /**
   * Animation queue of 50 slots. Row 0 is the type, 1 the frame counter (-1 means free), 2 and 3
   * the column and row relative to the view, 4 and 5 offsets, and 6 the next slot in the same cell
   * (-1 ends the chain).
   */
  private byte[][] moves;
  /**
   * Head slot of the animation chain per relative cell, -1 when empty: 14 columns by rowCount + 2
   * rows.
   */
  private byte[][] orders;
  /**
   * Per-unit-type values, 5 rows of 19 copied from the level. Row 0 is the wait and walk-cycle
   * modulus, 1 the vision and search radius, 2 the damage reduction, 3 the reach compared with
   * cost. Row 4 is only changed by research here.
   */
  private byte[][] formations;
  /**
   * Per-weapon values, 3 rows of 25: row 0 is base damage, row 1 range, row 2 fire-cycle length.
   */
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

    /**
     * Next projectile slot in the same visible cell. Only slots that rebuildGrid linked this tick
     * hold valid links.
     */
    short[] chainNext = new short[400];
    /**
     * Current cell of each branch while it is walked: x at 2 * branch, y at 2 * branch + 1.
     */
    private byte[] cellCtx = new byte[6];
    private byte cellBlocked, dirIndex, count;
    /**
     * Straight and diagonal step counts of the current leg.
     */
    private byte[] stepCounts = new byte[2];
    /**
     * Sub-cell offsets per projectile slot, x in 1/30 of a cell and y in 1/20. After each move
     * updateUnits keeps x within -15..14 and y within -10..9.
     */
    byte[] offsetX = new byte[400];
    /**
     * Direction sector per projectile slot, chosen from the travel slope in addProjectile.
     */
    byte[] headings = new byte[400];
    /**
     * Scratch shared by the branch methods. direction is the turn sign in extendBranches and an
     * index or ratio elsewhere; bestValue is the detour being walked or an index shift.
     */
    private int direction, bestValue;
    private byte[][] moveBuf = new byte[2][50];
    private byte routeLength, routeCells, routeStep; // counters
    /**
     * When false, cellWeight treats enemy cells as free and traceRun does not add to newLength.
     * refineMove clears it around its first trace.
     */
    private boolean active = true;
    /**
     * Sum of main-path lengths added by traceRun while active is true. refineMove zeroes it before
     * its second trace and compares it with the first trace.
     */
    private byte newLength;

    // grid dimensions (columns, rows)
    byte width;
    byte height;
    byte depth;
    short[] unitShorts = new short[400];
    private byte[][][] teamTables = new byte[3][2][96];
    private byte modeByte;
    private byte phaseByte;
    private byte markerByte;
    byte[] tileBytes = new byte[400];
    byte[] statBytes = new byte[14];
    long niceVersion;
    long niceLeft;
    private int selectedTarget;
    /**
     * Side being processed (0 or 1); cellWeight, isThreatened and the movement methods read it.
     */
    private int side;
   /** Slot of the unit being updated; the field offsets into state are added to it. */
    private int baseIndex;
    /**
     * Weapon slot index in the per-unit loops of update and resolveSlot.
     */
    private int slotIndex;
    /**
     * Distance at which a unit stops moving: its type's formations[3] reach while it holds a
     * target, otherwise 0.
     */
    private int rangeLimit;
    /**
     * Table distance from the current unit to its destination, from computeCost(0).
     */
    private int cost;
    int stepCount;
    private byte[][][] patternTable = new byte[5][8][8];
    private int workIndex;
    private int workStart;
    private int workEnd;
    private boolean[] stateFlags = new boolean[3];
    private int teamCursor;
    int targetTeam;
    /**
     * Priority slot (0 body, 1 to 3 weapons) that advanceSlot is filling; findTarget reads it to
     * apply the turn limit.
     */
    private int directionIndex;
    private byte[][] cellFlags;

    byte mapType;
    private byte[][][] layouts = new byte[3][2][96];
    private byte optionLevel;
    private byte optionSpeed;
    private byte optionMode;
    private byte optionMap;
    private byte[] scratch = new byte[400];
    byte[] terrain = new byte[400];
    boolean[] playerReady = new boolean[2];
    /**
     * One bit per finished research item. tick sets the bit, and clears the bit of the item in
     * progress when its research building is destroyed.
     */
    long researchMask;
    long unlockMask;
    private int effectState;
   /**
    * Battle end state:
    * 0 = battle goes on
    * 1 = the side other than the active player has no units left
    * 2 = the active player's side has no units left
    */
    byte outcome;
    private int timer;
    /**
     * Side and slot of the building handled in tick and updateSlots. tick keeps baseIndex equal to
     * entity, so helpers that read baseIndex see the same building.
     */
    private int player;
    private int entity;
    private int slot;
    static byte currentLevel;
    byte[][] history = new byte[6][100];
    /**
     * Defeat rule for the non-active side, set by event 24. -1 means none. 0 means no units and
     * stats[1] at most 7. 1 means no building of a category divisible by 3. Above 50, the rule
     * fails when any of the first rule - 50 building slots is empty. Event value 2 ends the battle
     * at once.
     */
    private byte enemyDefeatRule;
    /**
     * The same rules for the active player's side, set by event 25.
     */
    private byte playerDefeatRule;
    byte stage;
    private Random aiRandom;
    private byte[][][] patterns = new byte[5][8][8];
    private boolean[] slotActive = new boolean[3];
    int selection;
    private int spawnX;
    private int spawnY;
    /**
     * Group that applyMove is searching: the enemy's units first, then the group two higher for
     * its buildings.
     */
    private int searchGroup;
    int searchSide;
    private int targetId;
    private byte[][] tiles;
    private byte[][] paths;
    static byte[] sharedData;

    byte mapLayers;
    private byte[] cellX = new byte[400];
    private byte[] cellY = new byte[400];
    byte[] offsetY = new byte[400];
    private byte[] sources = new byte[400];
    private byte[] targetTags = new byte[400];
    private byte[] stepX = new byte[400];
    private byte[] stepY = new byte[400];
    byte[] ages = new byte[400];
    byte[] lifetimes = new byte[400];
    byte[] cachedFlags = new byte[400];
    byte[] entryTypes = new byte[400];
    /**
     * Number of live projectile entries in the ring starting at headIndex, at most 400.
     */
    private int entryCount;
    /**
     * Area-effect kind 0 to 2 waiting to be applied, or -1 for none. update resets it per unit and
     * updateSlots applies it.
     */
    private int difficulty;
    private int branchIndex;
    private int currentSlot;
    private int lastResult;
    private int branch;
    private int deltaY;
    private int counter;
    private byte[][] unitTables;

    /**
     * Top-left map cell of the visible window, which is 11 columns wide and viewRows tall.
     */
    byte viewCol;
    byte viewRow;

    // ---- Entity pool ----

    private byte altCost[]  = new byte[2];
    boolean flagArr[]     = new boolean[2];

    /**
     * Bits set by applyLevelFlags; markBit leaves checkValue alone for any bit already set here.
     */
    long bitsC;
    byte endState;
    /**
     * -1 when idle, otherwise the number of ticks since the active player's side last took damage.
     * tick stops it at 200, and the deadline notices in tickTimer and tickCounter fire only while
     * it is -1.
     */
    private int pendingFlag;
    byte viewRows;

    // ---- Scheduled events ----
    byte cellData[][] = new byte[6][100];
    int eventCount;

    private byte curSym;
    private byte eventTarget;
    byte eventArg;
    /**
     * Index of the next scheduled event; lastTick is the tick at which the previous one ran.
     */
    private int bitOff;
    private int lastTick;

    // ---- Lookup / effect tables ----

    private byte deathFrameCounts[] = { 16, 10, 10, 3, 2 };
    /**
     * Bounds of animation-type ranges: index z covers types from effectRanges[z] up to
     * effectRanges[z + 1] - 1.
     */
    private byte effectRanges[] = {
        11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59
    };
    /**
     * Per building type, an index into effectRanges for its destruction animation.
     */
    private byte destroyEffects[] = { 
        6, 6, 7, 6, 7, 
        8, 8, 8, 6, 6,
        6, 6, 7, 8, 8 };
    /**
     * Per area-effect kind, an index into effectRanges for its animation.
     */
    private byte areaEffects[] = { 1, 4, 0 };
    /**
     * Base frame per death kind; tickTimer adds a random pick below deathFrameCounts.
     */
    private short deathFrames[] = { 231, 249, 249, 259, 247 };

   /** X position of the free cell found by findFreeCell */
    private int foundX;
   /** Y position of the free cell found by findFreeCell */
    private int foundY;
    /**
     * Result of findTarget. bestIndex is a unit slot when positive, a building slot when negative,
     * or a special id above 100. bestX and bestY give the cell to aim at.
     */
    private int bestX;
    private int bestY;
    private int bestIndex;

    /**
     * First frame of each effect type; the gap to the next entry is that type's frame count.
     */
    private short effectFrames[] = { 1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811 };


   long bitsB;
   private int bestScore;
   private int dangerCount;
   private Random privateRandom;

    byte maxHP;
    private int currentCost;
    private byte lastRoll;
    private int cellCol;
    private int minRow;
    /**
     * Group that findTarget walks: 0 and 1 are the units of side 0 and side 1, 2 and 3 are their
     * buildings.
     */
    int aiRight;
    private int cursorIndex;
    int index;
    /**
     * Lowest ranked distance seen by findTarget; 127 means no candidate yet.
     */
    private int bestDist;
    private int dist;
    private int nearX;
    private int nearY;
    private int dx;
    private int dy;
    /**
     * Bucket column and row bounds set by setSearchArea, each within 0..7.
     */
    private int loX;
    private int hiX;
    private int loY;
    private int hiY;
    private int step;
    private int word;
    private int mask;
    private int delta;
    // Hidden literals that the other classes read; they stay empty here.
    static final byte[] headerKeyD = {}, headerKeyG = {}, headerKeyH = {}, headerKeyJ = {}, headerKeyK = {};
    static final byte[] codeTabA = {}, codeTabB = {}, shiftTable = {}, urlPrefixB = {};
    static final byte[] propName = {}, appPropName = {}, licenseKey = {};
    // The battle's end report: results waiting to be sent, and the target they go to.
    int pendingCount, pendingTarget;
    static byte[] headerKeyA;
    private static byte[] headerKeyC;
    private static byte[] headerKeyF;
    static byte[] headerKeyI;

  static {
    // Each static field in this block gets its byte values at class load, and other classes read
    // them.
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
   * Clears the per-battle fields and creates two fresh Random sources. initLevel later replaces
   * seededRandom with one seeded by 0.
   */
  private void resetState() {
    this.seededRandom = new Random();
    this.random = new Random();
    this.mode = 0;
    this.phase = 0;
    this.step = 0;
    this.subStep = 0;
    this.viewRows = (byte) CommandHandler.rowCount;
    // Difference of two row counts. With screenHeight 320 it is 319 / 20 - 289 / 20 = 15 - 14 = 1.
    visibleRows = (byte) ((GameState.screenHeight - 1) / 20 - (GameState.screenHeight - 15 - 15 - 1) / 20);
    // Has 101 slots so unit ids 1 to 100 index directly, each with 50 path steps.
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
   * Keeps references to the canvas's arrays, so writes through these fields change the canvas's
   * data, and the canvas's writes show up here.
   */
  public PlayerUnit(final CommandHandler canvas) {
    this.canvas = canvas;
    resetState();
    this.slots = this.canvas.slots;
    this.levelData = this.canvas.scriptBytes;
    this.levelIndex = this.canvas.scriptOffsets;
    this.frameOffsets = this.canvas.frameOffsets;
    this.frameLengths = this.canvas.frameLengths;
    this.units = this.canvas.saveBuffer;
    this.stats = this.canvas.stats;
    this.groups = this.canvas.unitStats;
    this.moves = this.canvas.unitSlots;
    this.orders = this.canvas.orders;
    this.formations = this.canvas.formations;
    this.tactics = this.canvas.tactics;
    this.cellGrid = this.canvas.cells;
    this.effectHeads = this.canvas.visibility;
    this.effectNext = this.canvas.palette;
    this.effects = this.canvas.effects;
  }

  /**
   * Prepares a new battle. It empties the unit, building, projectile, animation and effect tables,
   * rebuilds the bucket lists, copies per-type, per-weapon and per-level values out of levelData,
   * and resets per-side rates and the event state.
   */
  final void initLevel() {
    // Any exception ends setup at that point and is swallowed, leaving the later tables as they
    // were.
    try {
      this.loopI = 1;
      // Clears slots 1 to 100 of the 5454 block, where 0 marks an empty building slot.
      while (this.loopI <= 100) {
        this.units[5454 + this.loopI] = 0;
        this.loopI++;
      }
      this.loopI = 1;
      // Empties unit slots 1 to 100. Hit points 0 mark a slot free for spawnUnit, and positions
      // and sub-cell offsets restart at 0.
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
      final short[] statRow = this.stats[0];
      // Both sides start stats[1] at 7, the level that defeat rule 0 compares against.
      this.stats[1][1] = 7;
      statRow[1] = 7;
      this.loopI = 0;
      // Entry 50 of each group list is its length, so setting it to zero empties the five lists.
      while (this.loopI <= 4) {
        this.groups[this.loopI][50] = 0;
        this.loopI++;
      }
      this.entryCount = 0;
      this.headIndex = 0;
      this.loopI = 0;
      // Frees all 400 projectile slots and clears their trails; entryTargets 0 marks a finished
      // entry.
      while (this.loopI < 400) {
        this.entryTargets[this.loopI] = 0;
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
        // Covers rowCount + 2 rows by 13 columns: the visible window plus one margin cell on each
        // side, as rebuildGrid uses it.
        while (this.loopJ < CommandHandler.rowCount + 2) {
          this.slots[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      // moves[1] = -1 frees an animation slot, and moves[6] = -1 ends its cell chain.
      while (this.loopI < 50) {
        final byte[] moves = this.moves[1];
        final int index = this.loopI;
        this.moves[6][this.loopI] = -1;
        moves[index] = -1;
        this.loopI++;
      }
      this.loopI = 0;
      // The 14 columns fit queueAction's window, which stores col - viewCol + 3 for col up to
      // viewCol + 10, so indices run 0 to 13.
      while (this.loopI < 14) {
        this.loopJ = 0;
        while (this.loopJ < CommandHandler.rowCount + 2) {
          this.orders[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      // effects[4] = -1 marks all 90 effect slots free.
      while (this.loopI < 90) {
        this.effects[4][this.loopI] = -1;
        this.loopI++;
      }
      this.loopI = 0;
      // Resets 128 by 128 cells of effect chain heads; -1 means no effect in the cell.
      while (this.loopI < 128) {
        this.loopJ = 0;
        while (this.loopJ < 128) {
          this.effectHeads[this.loopJ][this.loopI] = -1;
          this.loopJ++;
        }
        this.loopI++;
      }
      try {
        for (int group = 0; group < 5; group++) {
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              this.bucketHeads[group][row][col] = -1;
            }
          }
        }
        // chain each placed unit into a bucket of its coarse map cell (coordinates >> 4)
        for (int side = 0; side < 4; side++) {
          // Groups 0 and 1 read the unit x, y and hit-point blocks, and groups 2 and 3 read the
          // building blocks.
          final int xBase = (side < 2) ? 0 : 5252;
          final int yBase = (side < 2) ? 101 : 5353;
          final int stateBase = (side < 2) ? 1616 : 5454;
          // Each group's slot range runs from levelData[levelIndex[10] + side] to
          // levelData[levelIndex[11] + side].
          for (int unitIndex = this.levelData[this.levelIndex[10] + side]; unitIndex <= this.levelData[this.levelIndex[11] + side]; unitIndex++) {
            // (v + 1) & 0xFF > 1 skips both 0 and -1: v = 0 gives 1, v = -1 gives 0, and v = 5
            // gives 6.
            if ((this.units[stateBase + unitIndex] + 1 & 0xFF) > 1) {
              final int cellCol = this.units[xBase + unitIndex] >> 4;
              final int cellRow = this.units[yBase + unitIndex] >> 4;
              // Bucket slots are relative to the group's first id, the same numbering that
              // insertCell and removeCell use.
              final int slot = unitIndex - this.levelData[this.levelIndex[10] + side];
              this.bucketNext[side][slot] = this.bucketHeads[side][cellRow][cellCol];
              this.bucketHeads[side][cellRow][cellCol] = (byte) slot;
            }
          }
        }
      } catch (Exception ex) {}
      this.loopI = 0;
      while (this.loopI < 4) {
        this.loopJ = 0;
        while (this.loopJ < 128) {
          // Zeroes layer 0 of both sides' paletteCache: 4 words of 32 columns per row, for 128
          // rows.
          final int[] influenceRow = this.canvas.paletteCache[0][0][this.loopI];
          final int index = this.loopJ;
          this.canvas.paletteCache[1][0][this.loopI][this.loopJ] = 0;
          influenceRow[index] = 0;
          this.loopJ++;
        }
        this.loopI++;
      }
      // From here on markBits writes into layer 1, which computeVisibility ORs into layer 0.
      this.readyFlag = 1;
      this.loopI = 0;
      while (this.loopI < 5) {
        this.loopJ = 0;
        while (this.loopJ < 19) {
          // Row i of formations comes from levelIndex[37 + i], 19 values per row.
          this.formations[this.loopI][this.loopJ] = this.levelData[this.levelIndex[37 + this.loopI] + this.loopJ];
          this.loopJ++;
        }
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 3) {
        this.loopJ = 0;
        while (this.loopJ < 25) {
          // Row i of tactics comes from levelIndex[46 + i], 25 values per row.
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
        // Three production factors per side at 10, which attack divides by 10, so build times
        // start unscaled.
        this.productionRates[this.loopI * 3] = this.productionRates[this.loopI * 3 + 1] = this.productionRates[this.loopI * 3 + 2] = 10;
        this.incomeRates[this.loopI] = 100;
        this.supplies[this.loopI] = 10;
        this.reserves[this.loopI] = 20;
        this.loopJ = 0;
        while (this.loopJ < 2) {
          // Reads four bytes at levelIndex[16]: team t and class c sit at offset 2t + c.
          this.regenIntervals[this.loopI][this.loopJ] = this.levelData[this.levelIndex[16] + (this.loopI << 1) + this.loopJ];
          this.loopJ++;
        }
        // No roster bonus is pending at the start; applyPending acts only once this flag is set.
        this.pendingBonus[this.loopI] = false;
        this.loopI++;
      }
      this.loopI = 0;
      while (this.loopI < 60) {
        // Zero marks each of the 60 queue entries as free.
        this.queueFlags[this.loopI] = 0;
        this.loopI++;
      }
      this.bitsC = 0L;
      this.researchMask = 0L;
      // Start value of checkValue; markBit ORs further bits into it.
      this.checkValue = 276534690546109L;
      // Entry 10 of the type map at levelIndex[63] becomes -1; applyEvent case 36 later sets it to
      // 15.
      this.levelData[this.levelIndex[63] + 10] = -1;
      // -1 means no area effect waits for a unit.
      this.difficulty = -1;
      this.loopI = this.levelIndex[104];
      // Each of these copy loops takes levelIndex[k] up to levelIndex[k + 1], so the header, rules
      // and parameter slices must fit in 14, 20 and 15 bytes.
      while (this.loopI < this.levelIndex[105]) {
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
      // Retypes the level entries from 11 to 17 and from 7 to 18; applyEvent cases 12 and 6 map
      // them back.
      while (this.loopI < this.levelIndex[131]) {
        if (this.levelData[this.loopI] == 11) {
          this.levelData[this.loopI] = 17;
        }
        if (this.levelData[this.loopI] == 7) {
          this.levelData[this.loopI] = 18;
        }
        this.loopI++;
      }
      this.outcome = 0;
      this.turnPhase = 0;
      this.pendingFlag = -1;
      this.bitOff = 0;
      // Defeat rules stay off (-1) until events 24 and 25 set them.
      this.playerDefeatRule = -1;
      this.enemyDefeatRule = -1;
      this.lastTick = 0;
      this.eventCount = 0;
      this.seededRandom = new Random(0L);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Every call in this class passes a non-negative source, so all draws here come from
   * seededRandom. The value only chooses between the two generators.
   */
  final int nextRandom(final int source) {
    if (source >= 0) {
      return this.seededRandom.nextInt();
    }
    return this.random.nextInt();
  }

  /**
   * Traces one leg and appends it to the current unit's path at the given offset. buildBranches
   * lays out the three lines. For each blocked stretch, extendBranches walks two detours and
   * mergeBranches splices one in, or the leg is cut at the closest point. Returns the number of
   * cells written.
   */
  private byte traceRun(final int col, final int row, final int endCol, final int endRow, final int offset) {
    try {
      this.buildBranches(row, col, endRow, endCol);
      // branchIndex is the blocked stretch being handled; mergeBranches may move it past the
      // stretch its detour reached.
      this.branchIndex = 0;
      while (this.branchIndex < this.count) {
        this.extendBranches();
        // Neither detour reached an exit, so the leg ends at the stretch entry or at the detour
        // cell closest to the destination.
        if (!this.branchActive[0] && !this.branchActive[1]) {
          this.findClosestBranch();
          if (this.bestCandidate < 0) {
            // No detour cell is closer, so the main path is kept up to and including the entry
            // cell.
            this.branchLengths[this.branchOrder[0]] = (byte) (this.segments[0][2][this.branchIndex] + 1);
          } else {
            // For bestCandidate 7, bit 0 picks branchOrder[2], and 7 >> 1 = 3 gives a detour
            // length of 4 cells.
            this.branchLengths[this.branchOrder[(this.bestCandidate & 1) + 1]] = (byte) ((this.bestCandidate >> 1) + 1);
            // Marking the chosen detour active makes mergeBranches splice it. The flag is cleared
            // again so the caller sees a failed leg.
            this.branchActive[this.bestCandidate & 1] = true;
            this.mergeBranches(false);
            this.branchActive[this.bestCandidate & 1] = false;
          }
          break;
        }
        this.mergeBranches(true);
        // Stops once this leg plus the earlier legs fill the 50 path steps.
        if (this.branchLengths[this.branchOrder[0]] + offset >= 50) {
          break;
        }
        this.branchIndex++;
      }
      // Writes back the terrain cells that buildBranches marked as exits. Stretches without an
      // exit have segments[1][0] = -1 and are skipped.
      this.loopK = 0;
      while (this.loopK < this.count) {
        if (this.segments[1][0][this.loopK] >= 0) {
          this.canvas.mapTerrain[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
        }
        this.loopK++;
      }
      if (this.active && this.branchLengths[this.branchOrder[0]] > 0) {
        this.newLength += this.branchLengths[this.branchOrder[0]];
      }
      // Caps the copy so offset plus length stays within 50 steps; for example, offset 45 and
      // length 8 keep 5 cells.
      if (this.branchLengths[this.branchOrder[0]] + offset >= 50) {
        this.branchLengths[this.branchOrder[0]] = (byte) (50 - offset);
      }
      this.branchIndex = 0;
      while (this.branchIndex < this.branchLengths[this.branchOrder[0]]) {
        this.unitPaths[0][this.baseIndex][this.branchIndex + offset] = this.branchPaths[this.branchOrder[0]][0][this.branchIndex];
        this.unitPaths[1][this.baseIndex][this.branchIndex + offset] = this.branchPaths[this.branchOrder[0]][1][this.branchIndex];
        this.branchIndex++;
      }
      // The unit restarts at step 0 and frame counter 0 of its new path.
      this.units[1010 + this.baseIndex] = 0;
      this.units[1313 + this.baseIndex] = 0;
    } catch (Exception ex) {}
    // Returns the main length even when an exception cut the trace short.
    return this.branchLengths[this.branchOrder[0]];
  }

  /**
   * Builds coarse waypoints for a route: the start, then the middle cell of the better detour for
   * each blocked stretch, then the end. When a stretch has no way round, the closest reachable
   * cell is the last waypoint instead. Returns the index of the last waypoint, so route holds
   * pathLength + 1 points.
   */
  private byte tracePath(final int col, final int row, final int endCol, final int endRow) {
    try {
      this.route[0][0] = (byte) row;
      this.route[1][0] = (byte) col;
      this.pathLength = 1;
      this.buildBranches(row, col, endRow, endCol);
      this.branchIndex = 0;
      while (this.branchIndex < this.count) {
        this.extendBranches();
        if (!this.branchActive[0] && !this.branchActive[1]) {
          this.findClosestBranch();
          this.route[0][this.pathLength] = this.bestCandidate < 0 ? this.segments[0][0][this.branchIndex] : this.branchPaths[this.branchOrder[(this.bestCandidate & 1) + 1]][0][this.bestCandidate >> 1];
          this.route[1][this.pathLength] = this.bestCandidate < 0 ? this.segments[0][1][this.branchIndex] : this.branchPaths[this.branchOrder[(this.bestCandidate & 1) + 1]][1][this.bestCandidate >> 1];
          this.loopK = 0;
          while (this.loopK < this.count) {
            if (this.segments[1][0][this.loopK] >= 0) {
              this.canvas.mapTerrain[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
            }
            this.loopK++;
          }
          return (byte) this.pathLength;
        }
        // Takes detour 1 when detour 2 did not reach an exit, or when detour 1 did and is shorter;
        // otherwise takes detour 2.
        this.loopJ = this.branchActive[0] && this.branchLengths[this.branchOrder[1]] < this.branchLengths[this.branchOrder[2]] || !this.branchActive[1] ? 1 : 2;
        // The middle cell of the chosen detour becomes the next waypoint; for 8 cells that is
        // index 4.
        this.route[0][this.pathLength] = this.branchPaths[this.branchOrder[this.loopJ]][0][this.branchLengths[this.branchOrder[this.loopJ]] / 2];
        this.route[1][this.pathLength] = this.branchPaths[this.branchOrder[this.loopJ]][1][this.branchLengths[this.branchOrder[this.loopJ]] / 2];
        // Continues from the stretch the detour rejoined, so the stretches it bypassed are
        // skipped.
        this.branchIndex = this.branchStarts[this.branchOrder[this.loopJ]];
        this.pathLength++;
        this.branchIndex++;
      }
      this.bestDistance = 0;
      // All stretches are handled, so the destination is the last waypoint.
      this.route[0][this.pathLength] = (byte) endRow;
      this.route[1][this.pathLength] = (byte) endCol;
      this.loopK = 0;
      while (this.loopK < this.count) {
        if (this.segments[1][0][this.loopK] >= 0) {
          this.canvas.mapTerrain[this.segments[1][1][this.loopK]][this.segments[1][0][this.loopK]] = this.savedCells[this.loopK];
        }
        this.loopK++;
      }
    } catch (Exception ex) {}
    return (byte) this.pathLength;
  }

  // picks the branch point nearest to the current unit's target, if the segment end is too far
  private void findClosestBranch() {
    // bestDistance starts as the squared distance from the unit's destination to the stretch
    // entry. Detour cells are scanned only when this is above rangeLimit.
    this.bestDistance = (this.units[1717 + this.baseIndex] - this.segments[0][0][this.branchIndex]) * (this.units[1717 + this.baseIndex] - this.segments[0][0][this.branchIndex])
        + (this.units[1818 + this.baseIndex] - this.segments[0][1][this.branchIndex]) * (this.units[1818 + this.baseIndex] - this.segments[0][1][this.branchIndex]);
    this.bestCandidate = -1;
    if (this.bestDistance > this.rangeLimit) {
      // Twice the longer detour, because even and odd loopK values alternate between the two
      // detours.
      this.candidateLimit = this.branchLengths[this.branchOrder[this.branchLengths[this.branchOrder[1]] > this.branchLengths[this.branchOrder[2]] ? 1 : 2]] << 1;
      this.loopK = 0;
      while (this.loopK < this.candidateLimit) {
        // Skips steps beyond the shorter detour's length.
        if (this.branchLengths[this.branchOrder[(this.loopK & 1) + 1]] > this.loopK >> 1) {
          this.candidateDistance = (this.units[1717 + this.baseIndex] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1])
              * (this.units[1717 + this.baseIndex] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1]) + (this.units[1818 + this.baseIndex]
              - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]) * (this.units[1818 + this.baseIndex] - this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]);
          if (this.candidateDistance < this.bestDistance) {
            this.bestDistance = this.candidateDistance;
            this.bestCandidate = this.loopK;
            // Stops at the first improving cell whose table distance to the destination is within
            // rangeLimit.
            if (this.lookupPattern(this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][0][this.loopK >> 1], this.branchPaths[this.branchOrder[(this.loopK & 1) + 1]][1][this.loopK >> 1]) >> 3 <= this.rangeLimit) {
              return;
            }
          }
        }
        this.loopK++;
      }
    }
  }

    /**
     * Traces a full route for the current unit and returns the number of path cells written, where
     * the caller passes y before x for both ends. It also updates the no-progress counter in the
     * 1515 block.
     */
    private byte scoreMove(int startX, int startY, int endX, int endY) {
        routeCells = 0;
        // Types with bit 14, 15 or 16 (mask 114688) and units with flag 64 do not trace. A 127
        // target returns 0 at once; otherwise the unit's state is cleared when 4545 is 0.
        if (((1 << units[2323+baseIndex]) & 114688) != 0 || ((units[2828+baseIndex] & 64) != 0)) {
            if (units[1919+baseIndex] == 127) return 0;
            if (units[4545+baseIndex] == 0) clearState();            
        } else {
            routeLength = tracePath(startX, startY, endX, endY);
            // Each pair of consecutive waypoints is one leg, and routeLength legs end at the last
            // waypoint.
            for (routeStep = 0; routeStep < routeLength; routeStep++) {
                // routeCells is the number of cells written so far, passed along so each run continues
                // after the previous one.
                routeCells += traceRun(route[1][routeStep], route[0][routeStep], route[1][routeStep+1], route[0][routeStep+1], routeCells);
                // A leg that ended with both detour flags clear stops the route there.
                if (!branchActive[0] && !branchActive[1]) break;
            }
        }
        // With nothing traced and no target, the counter moves one step further from zero. From 0
        // it goes to -1, so five failures in a row reach -5.
        if (routeCells == 0 && units[1919+baseIndex] == 0) {
            units[1515+baseIndex] += units[1515+baseIndex] > 0 ? 1 : -1;
            if (units[1515+baseIndex] >= 5 || units[1515+baseIndex] <= -5) { // no progress 5 times in a row
                byte waypoint = units[3535+baseIndex]; // clearState drops the waypoint; it is put back for the re-route
                clearState();
                units[3535+baseIndex] = waypoint;
                if (units[3535+baseIndex] >= 0) updateTargetPosition();
            }
        }
        return routeCells;
    }

    /**
     * Drops the waypoint and target, makes the current cell the destination, and zeroes the
     * no-progress counter.
     */
    private void clearState() {
        units[1515+baseIndex] = 0;
        units[3535+baseIndex] = -1;
        units[1717+baseIndex] = units[0+baseIndex];
        units[1818+baseIndex] = units[101+baseIndex];
        units[1919+baseIndex] = 0;
    }

    /**
     * Routes the current unit and, for types with a positive reach, checks whether enemies sit on
     * the early part of the path. A first trace ignores enemies. If one lies within reach steps, a
     * second trace that counts enemies is compared with the first, and a long or capped detour
     * makes the unit target the enemy's cell instead.
     */
    private void refineMove(int startX, int startY, int endX, int endY) {
        // Types with no positive reach just trace and clear flag 32.
        if (formations[3][units[2323+baseIndex]] <= 0) {
            units[1111+baseIndex] = scoreMove(startX, startY, endX, endY);
            units[2828+baseIndex] &= -33; // clear flag 0x20
            return;
        }
        // With active false, cellWeight passes through enemies and the length stays out of
        // newLength.
        active = false; units[1111+baseIndex] = scoreMove(startX, startY, endX, endY); active = true;
        // Only the first min(reach, path length) steps are checked; reach 3 on a 10-cell path
        // checks steps 0 to 2.
        int min = Math.min(formations[3][units[2323+baseIndex]], units[1111+baseIndex]);
        byte idx;
        for (idx = 0; idx < min; idx++)
            if (cellGrid[unitPaths[1][baseIndex][idx]][unitPaths[0][baseIndex][idx]] >= 
                frameOffsets[frameLengths[2]+((side ^ 1) << 1)] && cellGrid[unitPaths[1][baseIndex][idx]][unitPaths[0][baseIndex][idx]] <= 
                    frameOffsets[frameLengths[2]+((side ^ 1) << 1)+1]) break; // would hit an enemy
        if (idx < min) {
            byte pickX = unitPaths[0][baseIndex][idx];
            byte pickY = unitPaths[1][baseIndex][idx];
            byte bestXLocal = pickX;
            // Remaining steps of the first trace, compared with newLength from the second.
            int oldLength = units[1111+baseIndex] - units[1010+baseIndex];
            byte lastX = unitPaths[0][baseIndex][units[1111+baseIndex]-1];
            byte lastY = unitPaths[1][baseIndex][units[1111+baseIndex]-1];
            newLength = 0;
            units[1111+baseIndex] = scoreMove(units[101+baseIndex], units[0+baseIndex], lastY, lastX);
            // Targets the blocking cell when the detour is more than 10 steps longer, when either
            // trace reached 50, or when the new one is shorter.
            if (newLength > oldLength+10 || newLength >= 50 || oldLength >= 50 || newLength < oldLength) {
                bestIndex = 126; bestX = bestXLocal; bestY = pickY;
                storeTarget(baseIndex, 0, false); 
            }
        }
        units[2828+baseIndex] &= -33; // clear flag 0x20
    }

    // Build three candidate branches using direct ratio-based pixel stepping
    private void buildBranches(int startX, int startY, int endX, int endY) {
        try {
            int dy = endY-startY; // determine octant
            int dx = endX-startX;
            cursorY = 0;
            if (dx > 0) cursorY += 4; else dx = -dx;
            if (dy > 0) cursorY += 2; else dy = -dy;
            // cursorY becomes an octant index from 0 to 7: 4 if dx > 0, 2 if dy > 0, 1 if |dx| >
            // |dy|. stepCounts[0] holds the straight step count and stepCounts[1] the diagonal step
            // count. For example, dx=5 and dy=2 give 3 straight and 2 diagonal steps.
            if (dx > dy) { cursorY++; stepCounts[0] = (byte)(dx - dy); stepCounts[1] = (byte)dy; }
            else { stepCounts[0] = (byte)(dy - dx); stepCounts[1] = (byte)dx; }
            for (branchIndex = 0; branchIndex < 3; ++branchIndex) { // initialize accumulators
                cellCtx[branchIndex*2] = (byte) startX;
                cellCtx[branchIndex*2+1] = (byte) startY;
            }
            for (branchIndex = 0; branchIndex < 3; branchIndex++) {
                branchLengths[branchIndex] = (byte) clamp(stepCounts[0]+stepCounts[1], 0, branchPaths[0][0].length);
                branchStarts[branchIndex] = 0;
            }
            for (branch = 0; branch < 2; branch++) { // branches 0 and 1: straight and diagonal runs in opposite order
                lastResult = 0;
                for (branchIndex = branch; branchIndex != 2-3*branch; branchIndex += 1-2*branch) {
                    for (currentSlot = 0; currentSlot < stepCounts[branchIndex] && lastResult < branchPaths[0][0].length; currentSlot++, lastResult++) {
                        cellCtx[branch*2] += levelData[levelIndex[0]+cursorY*4+branchIndex*2];
                        cellCtx[branch*2+1] += levelData[levelIndex[0]+cursorY*4+branchIndex*2+1];
                        branchPaths[branch][0][lastResult] = cellCtx[branch*2];
                        branchPaths[branch][1][lastResult] = cellCtx[branch*2+1];
                        branchStarts[branch] += cellGrid[cellCtx[2*branch+1]][cellCtx[2*branch]] == 0 ? 0 : cellWeight(cellCtx[2*branch], cellCtx[2*branch+1]);
                    }
                }
            }
            branch = 0; deltaY = 0;
            currentSlot = direction = stepCounts[1] > 0 ? stepCounts[0]*50/stepCounts[1] : 1000000; // ratio (Bresenham thresholds)
            for (branchIndex = 0; branchIndex < stepCounts[0]+stepCounts[1] && branchIndex < branchPaths[0][0].length; branchIndex++) { // branch 2
                if ((currentSlot >= 50 && branch < stepCounts[0]) || deltaY >= stepCounts[1]) { // straight step vector
                    cellCtx[4] += levelData[levelIndex[0]+cursorY*4]; cellCtx[5] += levelData[levelIndex[0]+cursorY*4+1];
                    branch++; currentSlot -= 50;
                } else { // diagonal step vector
                    cellCtx[4] += levelData[levelIndex[0]+cursorY*4+2]; cellCtx[5] += levelData[levelIndex[0]+cursorY*4+3];
                    deltaY++; currentSlot += direction;
                }
                branchPaths[2][0][branchIndex] = cellCtx[4];
                branchPaths[2][1][branchIndex] = cellCtx[5];
                branchStarts[2] += cellGrid[cellCtx[5]][cellCtx[4]] == 0 ? 0 : cellWeight(cellCtx[4], cellCtx[5]);
            }
            currentSlot = 1000; 
            for (branchIndex = 0; branchIndex < 3; branchIndex++) { // find lowest cost branch
                if (branchStarts[branchIndex] < currentSlot) { currentSlot = branchStarts[branchIndex]; branchOrder[0] = (byte) branchIndex; }
            }
            branchOrder[1] = (byte) ((branchOrder[0]+1)%3); // next
            branchOrder[2] = (byte) ((branchOrder[0]+2)%3); // next again
            cellBlocked = 0; count = 0; // find transitions
            if (branchStarts[branchOrder[0]] > 0) for (branchIndex = 0; branchIndex < branchLengths[branchOrder[0]]; branchIndex++) {
                cursorX = cellBlocked;
                byte cellX = branchPaths[branchOrder[0]][0][branchIndex];
                byte cellY = branchPaths[branchOrder[0]][1][branchIndex];
                cellBlocked = cellGrid[cellY][cellX] == 0 ? 0 : cellWeight(cellX, cellY);
                if (cursorX == 0 && cellBlocked != 0) { // entering a blocked stretch
                    if (count < 10) {
                        segments[0][0][count] = (byte) (branchIndex==0 ? startX : branchPaths[branchOrder[0]][0][branchIndex-1]);
                        segments[0][1][count] = (byte) (branchIndex==0 ? startY : branchPaths[branchOrder[0]][1][branchIndex-1]); 
                        segments[0][2][count] = (byte) (branchIndex-1);
                        segments[1][0][count] = -1;
                        count++;
                    }
                    else return;
                } else if (cursorX != 0 && cellBlocked == 0) { // leaving a blocked stretch
                    segments[1][0][count-1] = cellX;
                    segments[1][1][count-1] = cellY;
                    segments[1][2][count-1] = (byte) branchIndex;
                    savedCells[count - 1] = canvas.mapTerrain[cellY][cellX];
                    // As a byte, 256-count is -count, so stretch 1 marks its exit -1 and stretch
                    // 10 marks -10. extendBranches looks for these values, and savedCells keeps the
                    // overwritten terrain.
                    canvas.mapTerrain[cellY][cellX] = (byte) (256-count); // save the map value and mark the exit cell
                }
            }
        } catch (Exception e) {}
    }

    // Trace the two other branches around the obstacle from the blocked-stretch entry, turning in opposite directions
    private void extendBranches() {
        try {
            direction = 1; // turning direction, flipped for the second branch
            for (branch = 1; branch < 3; branch++) {
                bestValue = branchOrder[branch];
                branchLengths[bestValue] = 0;
                branchActive[branch-1] = false;
                dirIndex = levelData[levelIndex[2]+branchPaths[ branchOrder[0] ][0][ segments[0][2][branchIndex] +1 ] - segments[0][0][branchIndex] +
                    (branchPaths[ branchOrder[0] ][1][ segments[0][2][branchIndex] +1 ] - segments[0][1][branchIndex])*3 + 4]; // first step vector
                cellCtx[bestValue*2] = segments[0][0][branchIndex]; cellCtx[bestValue*2+1] = segments[0][1][branchIndex];
extending: for (currentSlot = 0; currentSlot < 50; currentSlot++) {
                    for (deltaY = 0; deltaY < 8; deltaY++) { // try up to 8 directions
                        // Direction indices wrap modulo 8. The x deltas start at levelIndex[1] and
                        // the y deltas 8 bytes later.
                        byte b1 = (byte) (cellCtx[bestValue*2] + levelData[levelIndex[1]+dirIndex]); // step vector
                        byte b2 = (byte) (cellCtx[bestValue*2+1] + levelData[levelIndex[1]+8+dirIndex]);
                        lastResult = b1 < width && b2 < height && b1 >= 0 && b2 >= 0 ? cellGrid[b2][b1] == 0 ? 0 : 
                                cellWeight(b1, b2) : 2; // indicates a border hit
                        if (lastResult == 2) {
                            currentSlot = 130; // x,y limit - end loops
                            break extending;
                        }
                        if (lastResult != 0) {
                            dirIndex = (byte) ((dirIndex + direction) & 7); // clockwise | counterclock
                            continue; // try other direction
                        }
                        if ((dirIndex & 1) > 0) { // diagonal direction
                            byte exitMark;
                            if ((exitMark = canvas.mapTerrain[cellCtx[bestValue * 2 + 1] + levelData[levelIndex[1] + 8 + ((dirIndex + direction) & 7)]]
                                  [cellCtx[bestValue * 2] + levelData[levelIndex[1] + ((dirIndex + direction) & 7)]]) < -branchIndex && exitMark >= -10) {
                                // From here on, branchStarts of a detour holds a candidate index,
                                // not a cost. mergeBranches reads it back that way.
                                branchStarts[bestValue] = (byte) -(exitMark+1);
                                branchActive[branch-1] = true;
                                currentSlot = 130; // end loops
                                break extending;
                            }
                            if (cellCtx[bestValue*2] + levelData[levelIndex[1]+((dirIndex + direction) & 7)] == segments[0][0][branchIndex] &&
                                    cellCtx[bestValue*2+1] + levelData[levelIndex[1]+8+((dirIndex + direction) & 7)] == segments[0][1][branchIndex]) {
                                currentSlot = 130; // back next to the entry cell - end loops
                                break extending;
                            }
                        }
                        cellCtx[bestValue*2] += levelData[levelIndex[1]+dirIndex];
                        cellCtx[bestValue*2+1] += levelData[levelIndex[1]+8+dirIndex];
                        break; // one step taken
                    }
                    if (deltaY >= 8 || (cellCtx[bestValue*2] == segments[0][0][branchIndex] && cellCtx[bestValue*2+1] == segments[0][1][branchIndex]))
                        { if(deltaY >=8) branchActive[2] = false; break; }
                    else {
                        byte b1;
                        if ((b1 = canvas.mapTerrain[cellCtx[bestValue*2+1]][cellCtx[bestValue*2]]) < -branchIndex && b1 >= -10) { 
                            branchStarts[bestValue] = (byte) -(b1+1); // reached a marked exit cell
                            branchActive[branch-1] = true;
                            break;
                        }
                        branchPaths[bestValue][0][currentSlot] = cellCtx[bestValue*2]; 
                        branchPaths[bestValue][1][currentSlot] = cellCtx[bestValue*2+1];
                        branchLengths[bestValue]++;
                        dirIndex = (byte) ((dirIndex - (direction << 1)) & 7);
                    }
                 }
                direction = -direction; // reverse direction
            }
        } catch (Exception e) {}
    }

    // Splice the chosen detour branch into the main branch
    private void mergeBranches(boolean keepTail) { 
        if (!branchActive[0] || (branchLengths[branchOrder[1]] > branchLengths[branchOrder[2]] && branchActive[1])) 
            { branch = branchOrder[1]; branchOrder[1] = branchOrder[2]; branchOrder[2] = (byte) branch; }
        for (branch = 0; branch <= segments[0][2][branchIndex]; branch++) {
            branchPaths[branchOrder[2]][0][branch] = branchPaths[branchOrder[0]][0][branch]; // from start to 1st vertex index
            branchPaths[branchOrder[2]][1][branch] = branchPaths[branchOrder[0]][1][branch]; // from start to 1st vertex index
        }
        branchLengths[branchOrder[2]] = (byte) (segments[0][2][branchIndex]+1);
        for (branch = 0; branch <= branchLengths[branchOrder[1]] && branch + branchLengths[branchOrder[2]] < 50; branch++) {
            branchPaths[branchOrder[2]][0][branch + branchLengths[branchOrder[2]]] = branchPaths[branchOrder[1]][0][branch];
            branchPaths[branchOrder[2]][1][branch + branchLengths[branchOrder[2]]] = branchPaths[branchOrder[1]][1][branch];
        }
        branchLengths[branchOrder[2]] = (byte) clamp((branchLengths[branchOrder[2]] + branchLengths[branchOrder[1]]), 0, 50);
        branch = branchOrder[0]; branchOrder[0] = branchOrder[2]; branchOrder[2] = (byte) branch;
        if (!keepTail || branchLengths[branchOrder[0]] >= 50) return;
        direction = segments[1][2][branchStarts[branchOrder[1]]];
        bestValue = (branchLengths[branchOrder[1]] - direction) + (segments[0][2][branchIndex]+1);
        for (branch = 0; branch <= branchLengths[branchOrder[2]] - direction && branch + branchLengths[branchOrder[0]] < 50; branch++) {
            branchPaths[branchOrder[0]][0][branch + branchLengths[branchOrder[0]]] = branchPaths[branchOrder[2]][0][branch + direction];
            branchPaths[branchOrder[0]][1][branch + branchLengths[branchOrder[0]]] = branchPaths[branchOrder[2]][1][branch + direction];
        }
        branchLengths[branchOrder[0]] = (byte) clamp((branchLengths[branchOrder[0]] + branchLengths[branchOrder[2]] - direction), 0, 50);
        branchIndex = branchStarts[branchOrder[1]];
        for (branch = branchIndex+1; branch < count; branch++) { // shift indices of the later candidates
            segments[0][2][branch] += bestValue; segments[1][2][branch] += bestValue; 
        }
    }

    /**
     * The result is 0 for a passable cell and 1 for a blocking one. branchStarts counts these
     * values.
     */
    private byte cellWeight(int x, int y) {
        if (cellGrid[y][x] == baseIndex) return 0; // 0 cost if this unit occupies
        if (((canvas.paletteCache[side][0][x >> 5][y] >> (x & 31)) & 1) == 0) return 0; // bit not set in the side's mask
        if (cellGrid[y][x] >= 121 && cellGrid[y][x] <= 123) return 0;
        if (!active && cellGrid[y][x] >= frameOffsets[frameLengths[2]+((side ^ 1) << 1)] && cellGrid[y][x] <= 
            frameOffsets[frameLengths[2]+((side ^ 1) << 1)+1]) return 0; // blocked by enemy
        if (cellGrid[y][x] > side*50 && cellGrid[y][x] <= (side+1)*50 && // a friendly unit
            isThreatened(cellGrid[y][x])) return 0;
        if (cellGrid[y][x] > (side ^ 1)*50 && cellGrid[y][x] <= ((side ^ 1)+1)*50) { // an enemy unit
            if (((1 << units[2323+cellGrid[y][x]]) & 16447) != 0 && ((1 << units[2323+baseIndex]) & 16256) != 0) return 0;
        }
        return 1;
    }
    
    private boolean isThreatened(int otherIndex) {
        if (((1 << units[otherIndex+2323]) & 114688) != 0 || ((units[otherIndex+2828] & 64) != 0)) return false;
        if ((units[2828+baseIndex] & 32) != 0 && units[0+baseIndex] - units[otherIndex+0] >= -1 && 
            units[0+baseIndex] - units[otherIndex+0] <= 1 && units[101+baseIndex] - units[otherIndex+101] >= -1 && 
            units[101+baseIndex] - units[otherIndex+101] <= 1) return false;
        int savedBase = baseIndex;
        baseIndex = otherIndex; // temp assignment
        int cost = computeCost(0);
        byte threshold = units[1919+baseIndex] != 0 ? formations[3][units[2323+baseIndex]] : 0;
        baseIndex = savedBase; // restore
        if (cost > threshold) return true; else return false;
    }
    
    private int lookupPattern(int dx, int dy) {
        int relX = units[1717+baseIndex] - dx;
        int relY = units[1818+baseIndex] - dy;
        return (relX >= -15 && relY >= -15 && relX <= 15 && relY <= 15) ? levelData[levelIndex[4]+(relY+15)*31+15+relX] & 255 : 255; // 255 when out of range
    }


    final void update() {
        if (GameUtil.versionCode >= 10016 && this.canvas.turnTicks % 100 == 99) {
            // drop grid references to units that are gone

            for (int row = 0; row < this.height; ++row) {
                for (int col = 0; col < this.width; ++col) {
                    if (this.cellGrid[row][col] > 0 && this.cellGrid[row][col] <= 100 && this.units[1616 + this.cellGrid[row][col]] == 0) {
                        this.cellGrid[row][col] = 0;
                    }
                }
            }
        }

        if (this.canvas.turnTicks % 30 == 0) {
            this.canvas.rowLen = 0;
        }

        if (this.canvas.turnTicks % 10 == 0) {
            this.processEvents();
        }

        if ((this.canvas.turnTicks & 3) == 0) {
            this.computeVisibility();
        }

        for (this.side = 0; this.side < 2; ++this.side) {
            short alive = 0;
            this.baseIndex = this.side * 50 + 1;

            while (true) {
                if (this.baseIndex > (this.side + 1) * 50) {
                    this.stats[this.side][0] = alive;
                    // Once the battle has an outcome, its report (request 38) goes with the next
                    // poll.
                    if (this.outcome != 0 && this.pendingCount == 0) {
                        this.pendingCount = 1;
                        this.pendingTarget = -1;
                    }
                    if (GameState.teamBases[this.side] == this.canvas.turnTicks) {
                        this.applyPending(this.side);
                        if (this.side == this.canvas.activePlayer) {
                            this.canvas.pendingTarget = null;
                            GameState.gold = -1;
                        }
                    }
                    break;
                }

                if (this.units[1616 + this.baseIndex] != 0) {
                    int frame = this.units[1414 + this.baseIndex] >= 10 ? 231 + this.units[1414 + this.baseIndex] - 10 : this.frameSequences[this.units[2323 + this.baseIndex]][this.units[1414 + this.baseIndex]] + ((0xf & 1 << this.units[2323 + this.baseIndex]) != 0 && this.units[1414 + this.baseIndex] == 0 && (this.units[2828 + this.baseIndex] & 7) != 0 ? 8 : 0);
                    // The frame is finished once its counter reaches the frame length,
                    // canvas.spriteTables[12][frame] - canvas.spriteTables[11][frame].
                    if (this.units[1313 + this.baseIndex] >= this.canvas.spriteTables[12][frame] - this.canvas.spriteTables[11][frame]) {
                        this.units[1313 + this.baseIndex] = 0;
                        if (this.units[1616 + this.baseIndex] <= 0) {
                            this.removeUnit(this.baseIndex, true);
                        } else if (this.units[1414 + this.baseIndex] == 3) {
                            this.clearUnitState(this.baseIndex);
                            if (this.units[4545 + this.baseIndex] > 0) {
                                this.units[1717 + this.baseIndex] = this.units[3535 + this.baseIndex];
                                this.units[1818 + this.baseIndex] = this.units[3636 + this.baseIndex];
                                this.units[4545 + this.baseIndex] = 0;
                            }

                            if ((114688 >> this.units[2323 + this.baseIndex] & 1) == 0) {
                                this.units[2828 + this.baseIndex] &= 127;
                            }
                        }
                    } else {
                        ++this.units[1313 + this.baseIndex];
                    }

                    if (this.units[1616 + this.baseIndex] != 0) {
                        ++alive;
                    }

                    if (this.units[1616 + this.baseIndex] > 0) {
                        int interval = this.regenIntervals[this.side][16447 >> this.units[2323 + this.baseIndex] & 1] * 20 / (20 + (GameState.teamBases[this.side] >= this.canvas.turnTicks ? GameState.teamRoster[this.side][8 + (16447 >> this.units[2323 + this.baseIndex] & 1 ^ 1)] : 0));
                        if (this.units[1616 + this.baseIndex] < this.levelData[this.levelIndex[53] + this.units[2323 + this.baseIndex]] && this.canvas.turnTicks % interval == this.baseIndex % interval) {
                            ++this.units[1616 + this.baseIndex];
                        }

                        this.difficulty = -1;
                        if (this.side != this.canvas.activePlayer) {
                            if (this.units[5151 + this.baseIndex] < 0) {
                                if ((this.canvas.paletteCache[this.canvas.activePlayer][1][this.units[0 + this.baseIndex] >> 5][this.units[101 + this.baseIndex]] >> (this.units[0 + this.baseIndex] & 31) & 1) != 0) {
                                    this.units[5151 + this.baseIndex] = 0;
                                }
                            } else if (this.units[5151 + this.baseIndex] <= this.canvas.spriteTables[6][289] - this.canvas.spriteTables[5][289]) {
                                ++this.units[5151 + this.baseIndex];
                            } else if ((this.canvas.paletteCache[this.canvas.activePlayer][1][this.units[0 + this.baseIndex] >> 5][this.units[101 + this.baseIndex]] >> (this.units[0 + this.baseIndex] & 31) & 1) == 0) {
                                ++this.units[5151 + this.baseIndex];
                            }
                        }

                        // advance the cycle counter of each weapon slot
                        for (this.slotIndex = 0; this.slotIndex < 3; ++this.slotIndex) {
                            // Weapon id for this slot comes from the type's three entries at
                            // levelIndex[44]; negative means an empty slot. The cycle advances while
                            // it is nonzero or while the slot's bit in 2828 is set, and wraps at
                            // tactics[2].
                            if (this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex] >= 0 && (this.units[2525 + this.slotIndex * 101 + this.baseIndex] > 0 || (this.units[2828 + this.baseIndex] & 1 << this.slotIndex) != 0)) {
                                this.units[2525 + this.slotIndex * 101 + this.baseIndex] = (byte) ((this.units[2525 + this.slotIndex * 101 + this.baseIndex] + 1) % this.tactics[2][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex]]);
                                if ((1011 & 1 << this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex]) != 0 && this.units[2525 + this.slotIndex * 101 + this.baseIndex] == this.levelData[this.levelIndex[57] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex]] && (nextRandom(40) & 1) == 0) {
                                    this.units[2525 + this.slotIndex * 101 + this.baseIndex] = 0;
                                }

                                if (this.units[2525 + this.slotIndex * 101 + this.baseIndex] == 0 && this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex] == 10) {
                                    this.units[2929 + this.baseIndex] = (byte) (this.units[2929 + this.baseIndex] & 127);
                                    this.units[2929 + this.baseIndex] = (byte) (this.units[2929 + this.baseIndex] | (nextRandom(41) & 1) << 7);
                                }
                            }
                        }

                        if ((this.units[2929 + this.baseIndex] & 64) != 0) {
                            this.resolveSlot();
                        } else {
                            if (this.units[202 + this.baseIndex] == 0 && this.units[303 + this.baseIndex] == 0) {
                                this.rangeLimit = this.units[1919 + this.baseIndex] != 0 ? (int) this.formations[3][this.units[2323 + this.baseIndex]] : 0;
                                this.cost = this.computeCost(0);
                            }

                            if (this.units[2424 + this.baseIndex] != 0 || !this.advanceSlot()) {
                                if (this.units[202 + this.baseIndex] != 0 || this.units[303 + this.baseIndex] != 0 || this.units[1010 + this.baseIndex] < this.units[1111 + this.baseIndex] && this.cost > this.rangeLimit) {
                                    this.units[1414 + this.baseIndex] = 1;
                                    if (this.units[202 + this.baseIndex] == 0 && this.units[303 + this.baseIndex] == 0) {
                                        if (!this.tryPlaceCell()) {
                                            this.updateSlots();
                                        }
                                    } else {
                                        this.stepUnitMovement();
                                        this.updateSlots();
                                    }
                                } else {
                                    this.units[1414 + this.baseIndex] = 0;
                                    this.units[1111 + this.baseIndex] = 0;
                                    this.updateSlots();
                                }
                            }
                        }
                    }
                }

                ++this.baseIndex;
            }
        }

        this.tick();
    }

    final void applyPending(int team) {
        if (this.pendingBonus[team]) {
            for (int kind = 0; kind < 2; ++kind) {
                if (GameState.teamRoster[team][kind + 6] > 0) {
                    for (int unitIndex = 1 + team * 50; unitIndex <= 50 + team * 50; ++unitIndex) {
                        if ((16447 >> this.units[unitIndex + 2323] & 1) == (kind ^ 1)) {
                            int facing = this.units[unitIndex + 404] & 1;
                            byte baseType = this.formations[0][this.units[unitIndex + 2323]];
                            this.units[unitIndex + 1212] = this.levelData[this.levelIndex[facing + 29 + (GameState.teamRoster[team][kind + 6] - 1 << 1)] + this.levelData[this.levelIndex[20 + (facing << 1)] + baseType] + this.units[unitIndex + 1212]];
                        }
                    }

                    for (int entry = this.levelIndex[33 + (team << 1) + kind]; entry < this.levelIndex[33 + (team << 1) + kind + 1]; ++entry) {
                        // formations[0] is also the modulus of the wait counter in tryPlaceCell, so
                        // this bonus lengthens that cycle.
                        this.formations[0][this.levelData[entry]] += GameState.teamRoster[team][kind + 6];
                    }
                }
            }

            this.pendingBonus[team] = false;
        }

    }

    private void resolveSlot() {
        if (this.units[1414 + this.baseIndex] == 0) {
            if (this.units[404 + this.baseIndex] != this.units[707 + this.baseIndex]) {
                this.updateUnitDirection(0);
            } else {
                this.units[1414 + this.baseIndex] = 3;
                this.units[1313 + this.baseIndex] = 0;
                if ((16447 >> this.units[2323 + this.baseIndex] & 1) == 0) {
                    this.units[707 + this.baseIndex] = this.units[404 + this.baseIndex] = 0;
                } else if ((114688 >> this.units[2323 + this.baseIndex] & 1) != 0) {
                    this.units[404 + this.baseIndex] = this.units[707 + this.baseIndex] = this.units[505 + this.baseIndex];
                }
            }
        }

        for (this.slotIndex = 1; this.slotIndex < 3; ++this.slotIndex) {
            if (this.levelData[this.levelIndex[42] + this.units[2323 + this.baseIndex] * 3 + this.slotIndex] >= 0 && this.units[404 + this.baseIndex] != this.units[404 + this.slotIndex * 101 + this.baseIndex]) {
                this.units[707 + this.slotIndex * 101 + this.baseIndex] = this.units[404 + this.baseIndex];
                this.updateUnitDirection(this.slotIndex);
            }
        }

    }

    private boolean advanceSlot() {
        boolean hit;
        int threshold;
        if ((this.units[2929 + this.baseIndex] & 32) != 0) {
            this.resetUnitFlags(false);
            return true;
        }

        if (this.units[1919 + this.baseIndex] != 0) {
            this.updateUnit(0);
        } else if (this.units[0 + this.baseIndex] == this.units[1717 + this.baseIndex] && this.units[101 + this.baseIndex] == this.units[1818 + this.baseIndex]) {
            this.units[1515 + this.baseIndex] = 0;
            if (this.units[3535 + this.baseIndex] >= 0) {
                this.updateTargetPosition();
            }
        }

        // slot 0 is the unit itself, slots 1..3 its weapons
        if (this.formations[3][this.units[2323 + this.baseIndex]] > 0) {
            this.directionIndex = 0;

            while (true) {
                if (this.directionIndex >= 4) {
                    break;
                }

                if ((this.directionIndex != 0 || this.units[1515 + this.baseIndex] <= 0 && (this.units[1919 + this.baseIndex] <= 0 || this.units[1919 + this.baseIndex] > 100 || this.cost > this.rangeLimit))
                        && (this.directionIndex <= 0 || this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.directionIndex - 1] != -1
                        && (this.units[1919 + this.baseIndex] == 0 || this.units[1919 + this.baseIndex] != this.units[1919 + this.directionIndex * 101 + this.baseIndex])
                        && (this.units[1919 + this.baseIndex] != 0 || this.units[1919 + this.directionIndex * 101 + this.baseIndex] <= 0))) {
                    if (this.directionIndex > 0 && this.units[1919 + this.baseIndex] != 0 && this.units[1919 + this.baseIndex] <= 100 && this.units[1919 + this.directionIndex * 101 + this.baseIndex] > 100) {
                        this.units[2828 + this.baseIndex] = (byte) (this.units[2828 + this.baseIndex] & ~(1 << this.directionIndex - 1));
                        this.units[1919 + this.directionIndex * 101 + this.baseIndex] = 0;
                    }

                    if (this.directionIndex <= 0 || this.units[1919 + this.baseIndex] == 0 || this.cost > this.tactics[1][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.directionIndex - 1]] || this.units[1414 + this.baseIndex] != 0 && !this.isWithinRange(this.computeDistance(0), this.directionIndex)) {
                        int passes = this.units[1919 + this.directionIndex * 101 + this.baseIndex] != 0 && this.units[1919 + this.directionIndex * 101 + this.baseIndex] <= 100 ? 2 : 4;
                        int moveCost = this.directionIndex == 0 && (114688 & 1 << this.units[2323 + this.baseIndex]) == 0 && (this.units[2828 + this.baseIndex] & 64) == 0 ? Math.max(this.formations[1][this.units[2323 + this.baseIndex]], this.formations[3][this.units[2323 + this.baseIndex]]) : this.directionIndex > 0 ? (int) this.tactics[1][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + this.directionIndex - 1]] : (int) this.formations[3][this.units[2323 + this.baseIndex]];
                        this.setSearchArea(this.units[0 + this.baseIndex], this.units[101 + this.baseIndex], moveCost);
                        this.teamCursor = this.side ^ 1;

                        while (true) {
                            if (this.teamCursor >= passes) {
                                break;
                            }

                            this.aiRight = this.teamCursor;
                            if (this.findTarget(this.units[0 + this.baseIndex], this.units[101 + this.baseIndex], 0, moveCost, this.formations[3][this.units[2323 + this.baseIndex]])) {
                                this.storeTarget(this.baseIndex, this.directionIndex, true);
                                break;
                            }

                            this.teamCursor += 2;
                        }
                    } else {
                        if (this.units[1919 + this.directionIndex * 101 + this.baseIndex] != this.units[1919 + this.baseIndex]) {
                            this.units[2828 + this.baseIndex] = (byte) (this.units[2828 + this.baseIndex] & ~(1 << this.directionIndex - 1));
                        }

                        this.units[1919 + this.directionIndex * 101 + this.baseIndex] = this.units[1919 + this.baseIndex];
                        this.units[3131 + this.directionIndex * 101 + this.baseIndex] = this.units[3131 + this.baseIndex];
                    }
                }

                ++this.directionIndex;
            }
        }

        if (this.units[1515 + this.baseIndex] == 0) {
            hit = false;
            threshold = (114688 & 1 << this.units[2323 + this.baseIndex]) != 0 ? this.formations[3][this.units[2323 + this.baseIndex]] : this.formations[1][this.units[2323 + this.baseIndex]];
            // A negative target id counts as a hit without searching. Otherwise the search uses a
            // radius of frameOffsets[4] around the destination.
            if (this.cost <= threshold && this.units[1919 + this.baseIndex] != 0 && this.units[1919 + this.baseIndex] <= 100) {
                if (this.levelData[this.levelIndex[63] + this.units[2323 + this.baseIndex]] >= 0 && this.frameOffsets[this.frameLengths[4] + this.units[2323 + this.baseIndex]] > 1) {
                    this.aiRight = this.side ^ 1;
                    if (this.units[1919 + this.baseIndex] < 0) {
                        hit = true;
                    } else if (this.findTarget(this.units[1717 + this.baseIndex], this.units[1818 + this.baseIndex], this.frameOffsets[this.frameLengths[4] + this.units[2323 + this.baseIndex]], 5, 0)) {
                        hit = true;
                    }

                    if (hit) {
                        this.units[2929 + this.baseIndex] = (byte) (this.units[2929 + this.baseIndex] | 32);
                    }
                }
            } else if ((114688 & 1 << this.units[2323 + this.baseIndex]) != 0 && (this.units[2828 + this.baseIndex] & 128) == 0) {
                this.units[2929 + this.baseIndex] = (byte) (this.units[2929 + this.baseIndex] | 32);
            }
        }

        if ((this.units[2929 + this.baseIndex] & 32) != 0) {
            this.resetUnitFlags(false);
            return true;
        }

        if (this.units[1010 + this.baseIndex] >= this.units[1111 + this.baseIndex] && (this.units[0 + this.baseIndex] != this.units[1717 + this.baseIndex] || this.units[101 + this.baseIndex] != this.units[1818 + this.baseIndex]) && this.cost > this.rangeLimit) {
            this.refineMove(this.units[101 + this.baseIndex], this.units[0 + this.baseIndex], this.units[1818 + this.baseIndex], this.units[1717 + this.baseIndex]);
        }

        return false;
    }

    private boolean tryPlaceCell() {
        short occupant;
        if ((occupant = this.cellGrid[this.unitPaths[1][this.baseIndex][this.units[1010 + this.baseIndex]]][this.unitPaths[0][this.baseIndex][this.units[1010 + this.baseIndex]]]) != 0 && (occupant < 121 || occupant > 123)) {
            if (occupant <= (this.side ^ 1) * 50 || occupant > ((this.side ^ 1) + 1) * 50 || (16447 & 1 << this.units[occupant + 2323]) == 0 || (16256 & 1 << this.units[2323 + this.baseIndex]) == 0 || (this.units[occupant + 2828] & 8) != 0) {
                short blocker = occupant;
                int replan;
                if ((replan = this.units[1919 + this.baseIndex] != 0 ? 1 : 0) == 0) {
                    int step = this.units[1010 + this.baseIndex];

                    while (true) {
                        if (step >= this.units[1111 + this.baseIndex]) {
                            break;
                        }

                        if (this.cellGrid[this.unitPaths[1][this.baseIndex][step]][this.unitPaths[0][this.baseIndex][step]] == 0 || this.cellWeight(this.unitPaths[0][this.baseIndex][step], this.unitPaths[1][this.baseIndex][step]) == 0) {
                            replan = 1;
                            break;
                        }

                        ++step;
                    }
                }

                if (replan == 0) {
                    replan = this.computeCost(0) > 5 ? 1 : 0;
                }

                waitBlock: {
                    if (replan != 0 && blocker > this.side * 50 && blocker <= (this.side + 1) * 50 && this.isThreatened(blocker)) {
                        if (this.units[1515 + this.baseIndex] < 5 && this.units[1515 + this.baseIndex] > -5) {
                            this.units[1515 + this.baseIndex] = (byte) (this.units[1515 + this.baseIndex] + (this.units[1515 + this.baseIndex] > 0 ? 1 : -1));
                            this.units[1313 + this.baseIndex] = 0;
                            break waitBlock;
                        }

                        this.units[2828 + this.baseIndex] = (byte) (this.units[2828 + this.baseIndex] | 32);
                        this.units[1515 + this.baseIndex] = (byte) (this.units[1515 + this.baseIndex] > 0 ? 1 : 0);
                    }

                    if (replan != 0) {
                        this.units[707 + this.baseIndex] = this.units[404 + this.baseIndex];
                        this.refineMove(this.units[101 + this.baseIndex], this.units[0 + this.baseIndex], this.units[1818 + this.baseIndex], this.units[1717 + this.baseIndex]);
                    } else {
                        this.units[1515 + this.baseIndex] = 0;
                        this.units[1717 + this.baseIndex] = this.units[0 + this.baseIndex];
                        this.units[1818 + this.baseIndex] = this.units[101 + this.baseIndex];
                        this.units[1919 + this.baseIndex] = 0;
                    }
                }

                // Blocked ticks always advance the wait counter, modulo the per-type value in
                // formations[0].
                this.units[2424 + this.baseIndex] = (byte) ((this.units[2424 + this.baseIndex] + 1) % this.formations[0][this.units[2323 + this.baseIndex]]);
                return true;
            }

            this.units[occupant + 2828] = (byte) (this.units[occupant + 2828] | 8);
            this.units[5050 + this.baseIndex] = this.units[occupant + 4949];
        }

        if (this.units[404 + this.baseIndex] == this.units[707 + this.baseIndex]) {
            this.units[707 + this.baseIndex] = this.levelData[this.levelIndex[3] + (this.unitPaths[0][this.baseIndex][this.units[1010 + this.baseIndex]] - this.units[0 + this.baseIndex] + 1) * 3 + this.unitPaths[1][this.baseIndex][this.units[1010 + this.baseIndex]] - this.units[101 + this.baseIndex] + 1];
        }

        if (this.units[404 + this.baseIndex] != this.units[707 + this.baseIndex]) {
            this.updateUnitDirection(0);
        }

        if (this.units[404 + this.baseIndex] == this.units[707 + this.baseIndex]) {
            this.units[707 + this.baseIndex] = this.levelData[this.levelIndex[3] + (this.unitPaths[0][this.baseIndex][this.units[1010 + this.baseIndex]] - this.units[0 + this.baseIndex] + 1) * 3 + this.unitPaths[1][this.baseIndex][this.units[1010 + this.baseIndex]] - this.units[101 + this.baseIndex] + 1];
        }

        if (this.units[404 + this.baseIndex] == this.units[707 + this.baseIndex]) {
            if (occupant == 0 || occupant >= 121 && occupant <= 123) {
                this.units[5050 + this.baseIndex] = (byte) occupant;
                this.cellGrid[this.unitPaths[1][this.baseIndex][this.units[1010 + this.baseIndex]]][this.unitPaths[0][this.baseIndex][this.units[1010 + this.baseIndex]]] = 127;
            }

            this.units[1010 + this.baseIndex]++;
            this.units[2828 + this.baseIndex] = (byte) (this.units[2828 + this.baseIndex] | 16);
            this.stepUnitMovement();
        }

        return false;
    }

    private void updateSlots() {
        // entity and player hold the same values as baseIndex and side: kept equal here.
        entity = baseIndex;
        slot = 0;
        while (slot < 3) {
            if (units[2020 + slot * 101 + entity] != 0 && units[2525 + slot * 101 + entity] == 0) {
                updateUnit(slot + 1);
            }
            if (units[2020 + slot * 101 + entity] != 0) {
                if ((slot > 0 || units[1414 + entity] == 0) && units[404 + slot * 101 + entity] != units[707 + slot * 101 + entity]) {
                    updateUnitDirection(slot);
                }
                /* fire the slot's weapon while its burst is running */
                if ((units[2828 + entity] & 1 << slot) != 0) {
                    byte weapon = levelData[levelIndex[44] + units[2323 + entity] * 3 + slot];
                    if (levelData[levelIndex[57] + weapon] == 0 && units[2525 + slot * 101 + entity] == levelData[levelIndex[56] + weapon] || levelData[levelIndex[57] + weapon]
                            != 0 && units[2525 + slot * 101 + entity] % levelData[levelIndex[56] + weapon] == 1
                            && units[2525 + slot * 101 + entity] < levelData[levelIndex[57] + weapon]
                            || weapon == 14 && units[2525 + slot * 101 + entity] == 2) {
                        addProjectile(units[0 + entity], units[101 + entity], units[202 + entity], units[303 + entity], units[2020 + slot * 101 + entity], entity, weapon,
                                units[3232 + slot * 101 + entity], 0, -1);
                    }
                }
            }
            if (slot > 0 && (114688 >> units[2323 + entity] & 1) == 0 && units[2020 + slot * 101 + entity] == 0
                    && (units[2828 + entity] & 1 << slot) == 0) {
                units[707 + slot * 101 + entity] = units[404 + entity];
                if (units[707 + slot * 101 + entity] != units[404 + slot * 101 + entity]) {
                    updateUnitDirection(slot);
                }
            }
            slot++;
        }
        if (units[202 + entity] == 0 && units[303 + entity] == 0) {
            // The frame cycles through formations for the unit type only while both 202 and 303
            // are zero; otherwise it is held at -1.
            units[2424 + entity] = (byte) ((units[2424 + entity] + 1) % formations[0][units[2323 + entity]]);
        } else {
            units[2424 + entity] = -1;
        }
        if (difficulty != -1) {
            units[4949 + entity] = 0;
            applyAreaEffect(units[0 + entity], units[101 + entity]);
        }
    }

    private void tick() {
        player = 0;
        side = player;
        while (player < 2) {
            // Example: rate 10 with an upgrade term of 50 gives 10*150/100 = 15, and a roster
            // bonus of 4 gives 15*24/20 = 18. The roster bonus counts only while teamBases[player]
            // is not below canvas.counter.
            int income = incomeRates[player] * (100 + GameState.playerStats[6] * GameState.dateBuffers[player][5] / 100) / 100
                    * (20 + (GameState.teamBases[player] >= canvas.turnTicks ? GameState.teamRoster[player][15] : (byte) 0)) / 20;
            this.entity = player * 50 + 1;
            this.baseIndex = this.entity;
            while (this.entity <= (player + 1) * 50) {
                if (units[5454 + this.entity] != 0) {
                    if (units[5454 + this.entity] == -1) {
                        units[6565 + this.entity]++;
                        if (units[6565 + this.entity] == 2) {
                            /* remove the destroyed building */
                            int index = this.entity;
                            int owner = (index - 1) / 50;
                            this.units[index + 5454] = 0;
                            if ((this.units[index + 5656] == 4 || this.units[index + 5656] == 12) && this.units[index + 6868] >= 0) {
                                this.researchMask &= ~(1L << this.units[6868 + this.entity]);
                            }
                            for (int row = this.units[index + 6464]; row < this.units[index + 6464] + this.canvas.spriteCommands[19][this.units[index + 5656]]; row++) {
                                for (int col = this.units[index + 6363]; col
                                        < this.units[index + 6363] + this.canvas.spriteCommands[18][this.units[index + 5656]]; col++) {
                                    this.cellGrid[row][col] = 0;
                                }
                            }
                            this.stats[owner][1]--;
                            this.recalcRow(owner);
                            this.canvas.hint = 4;
                            if (owner == this.canvas.activePlayer) {
                                this.stats[this.canvas.activePlayer][8]++;
                                this.stats[this.canvas.activePlayer ^ 1][6]++;
                            } else {
                                this.stats[this.canvas.activePlayer][6]++;
                                this.stats[this.canvas.activePlayer ^ 1][8]++;
                            }

                            /* update scores */
                            GameState.teamScores[owner ^ 1] += 200;
                            GameState.teamCounts[owner ^ 1] += 100;
                            this.canvas.score += 600;
                            GameState.teamScores[owner] -= 100;
                            this.canvas.score -= 200;
                            if ((this.canvas.flags3 & 2) != 0 && this.canvas.index == -1
                                    && this.canvas.score != CommandHandler.computeScore()) {
                                this.canvas.initSlot(0);
                            }

                            /* check the defeat rules of the side that lost the building */
                            if (this.outcome == 0) {
                                if (owner != this.canvas.activePlayer) {
                                    if (this.enemyDefeatRule == 0 && this.stats[owner][0] <= 0 && this.stats[owner][1] <= 7) {
                                        this.outcome = 1;
                                    }
                                    if (this.enemyDefeatRule == 1) {
                                        this.outcome = 1;
                                        for (int other = owner * 50 + 1; other <= (owner + 1) * 50; other++) {
                                            if ((this.units[other + 5454] + 1 & 0xff) > 1
                                                    && this.levelData[this.levelIndex[106] + this.units[other + 5656]] % 3 == 0) {
                                                this.outcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (this.enemyDefeatRule > 50) {
                                        for (int other = owner * 50 + 1; other <= owner * 50 + this.enemyDefeatRule - 50; other++) {
                                            if ((this.units[other + 5454] + 1 & 0xff) <= 1) {
                                                this.outcome = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (owner == this.canvas.activePlayer) {
                                    if (this.playerDefeatRule == 0 && this.stats[owner][0] <= 0 && this.stats[owner][1] <= 7) {
                                        this.outcome = 2;
                                    }
                                    if (this.playerDefeatRule == 1) {
                                        this.outcome = 2;
                                        for (int other = owner * 50 + 1; other <= (owner + 1) * 50; other++) {
                                            if ((this.units[other + 5454] + 1 & 0xff) > 1
                                                    && this.levelData[this.levelIndex[106] + this.units[other + 5656]] % 3 == 0) {
                                                this.outcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (this.playerDefeatRule > 50) {
                                        for (int other = owner * 50 + 1; other <= owner * 50 + this.playerDefeatRule - 50; other++) {
                                            if ((this.units[other + 5454] + 1 & 0xff) <= 1) {
                                                this.outcome = 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            spawnEntry(units[5252 + this.entity], units[5353 + this.entity], (byte) 0, (byte) 0,
                                    levelData[levelIndex[76] + units[5656 + this.entity]]);
                        }
                    } else if (!stepSlot()) {
                        byte weapon;
                        if ((weapon = levelData[levelIndex[71] + units[5656 + this.entity]]) >= 0) {
                            applyMove(weapon);
                        }
                        if (levelData[levelIndex[106] + units[5656 + this.entity]] % 3 > 0) {
                            attack();
                        }
                        if ((units[5656 + this.entity] == 4 || units[5656 + this.entity] == 12) && units[6868 + this.entity] >= 0) {
                            if ((canvas.turnTicks & 3) == 0) {
                                units[6565 + this.entity]++;
                            }
                            if (units[6565 + this.entity] >= units[6767 + this.entity] * 20
                                    / (20 + (GameState.teamBases[player] >= canvas.turnTicks ? GameState.teamRoster[player][12] : (byte) 0))) {
                                units[6565 + this.entity] = units[6868 + this.entity];
                                applyEvent(units[6868 + this.entity]);
                                researchMask |= 1L << units[6868 + this.entity];
                                units[6868 + this.entity] = -1;
                                if (-canvas.cursorIndex == this.entity) {
                                    canvas.previousFocus = canvas.focus;
                                    canvas.focus = canvas.findNextCell(canvas.focus, 1);
                                    if (canvas.focus < 0) {
                                        canvas.focus = canvas.previousFocus;
                                    }
                                    canvas.dirty = true;
                                }
                                if (player == canvas.activePlayer) {
                                    canvas.deadline = canvas.frameStartTime + 2000L;
                                    canvas.pendingState = 2;
                                }
                            }
                        }
                        /* periodic income */
                        if (levelData[levelIndex[106] + units[5656 + this.entity]] % 3 == 0 && (canvas.turnTicks & 0x7f) == 127) {
                            short previous = stats[player][4];
                            stats[player][4] = (short) clamp(stats[player][4] + income, 0, 30000);
                            int gained = stats[player][4] - previous;
                            canvas.score += gained << 1;
                            if ((canvas.flags3 & 2) != 0 && canvas.index == -1
                                    && canvas.score != CommandHandler.computeScore()) {
                                canvas.initSlot(4);
                            }
                            income = income * 7 / 10;
                            if (player == canvas.activePlayer) {
                                GameState.keyBuffer[7] = 0;
                            }
                        }
                    }
                }
                this.entity++;
                this.baseIndex = this.entity;
            }
            if (canvas.turnTicks % 10 == player) {
                recalcRow(player);
            }
            player++;
            side = player;
        }
        advanceQueue();
        advanceEntries();
        updateUnits(true);
        rebuildGrid();
        canvas.turnTicks++;
        if (pendingFlag >= 0) {
            pendingFlag++;
            if (pendingFlag >= 200) {
                pendingFlag = -1;
            }
        }
    }

    private boolean stepSlot() {
        if (units[5555 + entity] != 0 && (canvas.turnTicks & 0xf) == (entity & 0xf)) {
            bestIndex = units[5555 + entity];
            bestX = bestIndex > 0 ? units[0 + bestIndex] : units[5252 - bestIndex];
            bestY = bestIndex > 0 ? units[101 + bestIndex] : units[5353 - bestIndex];
            beginSearch(units[5252 + entity], units[5353 + entity], 7, player);
            units[5555 + entity] = 0;
        }
        if (units[7171 + entity] == 0) {
            units[5757 + entity] = 0;
            units[6969 + entity] = -1;
            return true;
        }
        /* still under construction */
        if ((units[6060 + entity] & 1) != 0) {
            if (canvas.turnTicks % 3 == entity % 3) {
                units[5454 + entity]++;
                if ((units[5454 + entity] & 0xff) >= (levelData[levelIndex[70] + units[5656 + entity]] & 0xff) * 100
                        / (100 + GameState.playerStats[2] * GameState.dateBuffers[player][3] / 100) * 20
                        / (20 + (GameState.teamBases[player] >= canvas.turnTicks ? GameState.teamRoster[player][13] : (byte) 0))) {
                    units[6060 + entity] &= 0xfe;
                    units[5454 + entity] = levelData[levelIndex[70] + units[5656 + entity]];
                    recalcRow(player);
                    if (player == canvas.activePlayer) {
                        canvas.deadline = canvas.frameStartTime + 2000L;
                        canvas.pendingState = 1;
                    }
                }
            }
            return true;
        }
        int interval = 300 / (20 + (GameState.teamBases[player] >= canvas.turnTicks ? GameState.teamRoster[player][14] : (byte) 0));
        if (canvas.turnTicks % interval == entity % interval && (units[5454 + entity] & 0xff) < (levelData[levelIndex[70] + units[5656 + entity]] & 0xff)) {
            units[5454 + entity]++;
        }
        return false;
    }

    private void applyMove(byte weapon) {
        if ((canvas.turnTicks + entity) % tactics[2][weapon] == 0) {
            /* keep the current target only while it is alive and in range */
            if (units[5757 + entity] != 0) {
                byte target;
                int healthBase = (target = units[5757 + this.entity]) > 0 ? 1616 : 5454;
                int groupBase = target > 0 ? 3030 : 5858;
                int targetIndex = Math.abs(target);
                if ((this.units[healthBase + targetIndex] + 1 & 0xff) > 1 && this.units[5959 + this.entity] == this.units[groupBase + targetIndex]) {
                    int dx = (this.units[5757 + this.entity] > 0 ? this.units[0 + this.units[5757 + this.entity]]
                            : this.units[5252 - this.units[5757 + this.entity]]) - this.units[5252 + this.entity];
                    int dy = (this.units[5757 + this.entity] > 0 ? this.units[101 + this.units[5757 + this.entity]]
                            : this.units[5353 - this.units[5757 + this.entity]]) - this.units[5353 + this.entity];
                    // distance comes from a table covering a 31x31 neighbourhood
                    if ((dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                            ? (this.levelData[this.levelIndex[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3 : 127) <= this.tactics[1][weapon]) {
                        this.units[7070 + this.entity] = (byte) this.computeCurrentCost();
                    } else {
                        this.units[5757 + this.entity] = 0;
                    }
                } else {
                    this.units[5757 + this.entity] = 0;
                }
            }
            /* look for a new target */
            if (units[5757 + entity] == 0) {
                byte range = tactics[1][weapon];
                this.setSearchArea(this.units[5252 + this.entity], this.units[5353 + this.entity], range);
                this.searchGroup = this.player ^ 1;
                while (this.searchGroup < 4) {
                    this.aiRight = this.searchGroup;
                    if (this.findTarget(this.units[5252 + this.entity], this.units[5353 + this.entity], -1, range, 0)) {
                        this.units[5757 + this.entity] = (byte) this.bestIndex;
                        this.units[5959 + this.entity] = this.bestIndex > 0 ? this.units[3030 + this.bestIndex] : this.units[5858 - this.bestIndex];
                        this.units[7070 + this.entity] = (byte) this.computeCurrentCost();
                        break;
                    }
                    this.searchGroup += 2;
                }
            }
        }
        if (units[6969 + entity] >= 0 || units[5757 + entity] != 0) {
            units[6969 + entity]++;
            if (units[6969 + entity] >= tactics[2][weapon]) {
                units[6969 + entity] = (byte) (units[5757 + entity] != 0 ? 0 : -1);
            }
        }
        if (units[5757 + entity] != 0 && units[6969 + entity] < levelData[levelIndex[57] + weapon]
                && units[6969 + entity] % levelData[levelIndex[56] + weapon] == (weapon == 9 ? 0 : 1)) {
            addProjectile(units[5252 + entity], units[5353 + entity], levelData[levelIndex[74] + (units[5656 + entity] << 1)],
                    levelData[levelIndex[74] + (units[5656 + entity] << 1) + 1], units[5757 + entity], -entity, weapon, units[5959 + entity],
                    units[5656 + entity] != 7 && units[5656 + entity] != 14 ? 0 : 15, -1);
        }
    }

    private void attack() {
        if (units[6868 + entity] >= 0) {
            byte category = levelData[levelIndex[106] + units[5656 + entity]];
            byte queued = levelData[levelIndex[107 + (category << 1)] + levelData[levelIndex[108 + (category << 1)] + GameState.codeBuffer[category]] + units[6868 + entity]];
            int buildTime = levelData[levelIndex[53] + levelHeader[queued]] * productionRates[levelData[levelIndex[106] + units[5656 + entity]]] / 10 * 20
                    / (20 + (GameState.teamBases[player] >= canvas.turnTicks ? GameState.teamRoster[player][10 + category % 3 - 1] : (byte) 0));
            if ((canvas.turnTicks & 1) == 0) {
                units[6565 + entity]++;
                if (stats[player][0] >= 50 && units[6565 + entity] >= buildTime) {
                    units[6565 + entity] = (byte) (buildTime - 1);
                }
            }
            boolean canPlace;
            if (GameUtil.versionCode >= 10016 && units[6565 + entity] >= buildTime && !(canPlace = findFreeCell(17,
                    units[6363 + entity] + canvas.spriteCommands[18][units[5656 + entity]] / 2,
                    units[6464 + entity] + canvas.spriteCommands[19][units[5656 + entity]] - 1))) {
                units[6565 + entity] = (byte) (buildTime - 1);
            }
            if (units[6565 + entity] >= buildTime) {
                boolean placed;
                int spawned;
                if ((placed = GameUtil.versionCode < 10016
                        ? findFreeCell(25, units[6363 + entity] + canvas.spriteCommands[18][units[5656 + entity]] / 2,
                        units[6464 + entity] + canvas.spriteCommands[19][units[5656 + entity]] - 1) : true)
                        && (spawned = spawnUnit(levelHeader[queued], foundX, foundY, player, units[6666 + entity], 0)) > 0 && (units[6161 + entity] < units[6363 + entity]
                        || units[6262 + entity] < units[6464 + entity]
                        || units[6161 + entity] >= units[6363 + entity] + canvas.spriteCommands[18][units[5656 + entity]]
                        || units[6262 + entity] >= units[6464 + entity] + canvas.spriteCommands[19][units[5656 + entity]])) {
                    units[spawned + 1717] = (byte) clamp(units[6161 + entity], 0, this.width - 1);
                    units[spawned + 1818] = (byte) clamp(units[6262 + entity], 0, height - 1);
                }
                chooseRouteStep();
                if (player == canvas.activePlayer) {
                    GameState.keyBuffer[6] = 0;
                    canvas.deadline = canvas.frameStartTime + 2000L;
                    canvas.pendingState = 0;
                }
            }
            return;
        }
        if (units[6767 + entity] >= 0) {
            chooseRouteStep();
        }
    }

    // Returns the first index of count consecutive free entries in queueFlags, or -1.
    final byte findFreeRun(int count) {
        byte start = -1;
        byte length;
        for (byte pos = 0; pos <= 60 - count; pos = (byte) ((byte) (pos + length) + 1)) {
            for (length = 0; length < count && queueFlags[pos + length] == 0; length++) {}
            if (length >= count) {
                start = pos;
                break;
            }
        }
        return start;
    }

    private void chooseRouteStep() {
        int value;
        byte pick = this.units[this.baseIndex + 6767];
        if (this.units[this.baseIndex + 6868] >= 0) {
            value = this.units[this.baseIndex + 6767];
            // A source's slots form one contiguous run in queueFlags, starting at 6767 and marked
            // with the source's baseIndex. The search moves to the entry after the current item
            // and wraps to the run start.
            while (value < 60 && this.queueFlags[value] == this.baseIndex) {
                if (this.queueX[value] == this.units[this.baseIndex + 6868]) {
                    pick = (byte) value;
                    break;
                }
                value++;
            }
            if (value < 60 && this.queueFlags[value] == this.baseIndex) {
                pick = (byte) (pick + 1);
                if (pick >= 60 || this.queueFlags[pick] != this.baseIndex) {
                    pick = this.units[this.baseIndex + 6767];
                }
            }
        }
        if (this.queueY[pick] == 0) {
            value = pick + 1;
            while (true) {
                if (value == pick) {
                    break;
                } else if (value < 60 && this.queueFlags[value] == this.baseIndex) {
                    if (this.queueY[value] > 0) {
                        break;
                    } else {
                        value++;
                    }
                } else {
                    value = this.units[this.baseIndex + 6767];
                    if (this.queueY[value] > 0) {
                        break;
                    }
                }
            }
            if (value == pick) {
                value = -1;
            }
            pick = (byte) value;
        }
        if (pick == (byte) -1) {
            this.branchIndex = this.units[this.baseIndex + 6767];
            while (this.branchIndex < 60 && this.queueFlags[this.branchIndex] == this.baseIndex) {
                this.queueFlags[this.branchIndex] = (byte) 0;
                this.branchIndex++;
            }
            this.units[this.baseIndex + 6868] = (byte) -1;
            this.units[this.baseIndex + 6767] = (byte) -1;
            return;
        }
        this.units[this.baseIndex + 6868] = this.queueX[pick];
        byte group = this.levelData[this.levelIndex[106] + this.units[this.baseIndex + 5656]];
        byte kind = this.levelData[this.levelIndex[107 + (group << 1)]
                + this.levelData[this.levelIndex[(group << 1) + 108] + GameState.codeBuffer[group]] + this.units[this.baseIndex + 6868]];
        // For example, supplies 12 with a bound of 50 gives a cost of 60.
        value = (this.supplies[this.side]
                * this.frameOffsets[this.frameLengths[5] + this.levelHeader[kind]]) / 10;
        if (this.stats[this.side][0] >= 50 || this.stats[this.side][4] < value) {
            this.units[this.baseIndex + 6868] = (byte) -1;
        } else {
            short[] stats = this.stats[this.side];
            stats[4] = (short) (stats[4] - value);
            this.canvas.score -= value << 1;
            if ((this.canvas.flags3 & 2) != 0 && this.canvas.index == -1
                    && this.canvas.score != CommandHandler.computeScore()) {
                this.canvas.initSlot(3);
            }
            byte[] costs = this.queueY;
            costs[pick] = (byte) (costs[pick] - 1);
            if (this.canvas.targetCode == 136
                    && (-this.canvas.targetSide) == this.baseIndex) {
                byte[] icons = GameState.iconBuffer;
                byte icon = this.queueX[pick];
                icons[icon] = (byte) Math.max(GameState.iconBuffer[icon] - 1, 0);
            }
        }
        this.units[this.baseIndex + 6565] = (byte) 0;
    }

    final void clearUnitState(int i) {
        this.units[i + 2323] = this.levelData[this.levelIndex[63] + this.units[i + 2323]];
        this.units[i + 2929] = (byte) (this.units[i + 2929] & 159);
        this.units[i + 1414] = (byte) 0;
        if (((1 << this.units[i + 2323]) & 16447) != 0 && ((1 << this.units[i + 2323]) & 114688) != 0) {
            this.units[i + 505] = this.units[i + 808] = this.units[i + 404];
            this.units[i + 707] = (byte) 0;
            this.units[i + 404] = (byte) 0;
        }
    }

    private void stepUnitMovement() {
        int dir = this.units[this.baseIndex + 404] & 1;
        byte b = this.formations[0][this.units[this.baseIndex + 2323]];
        this.units[this.baseIndex + 1212] = (byte) ((this.units[this.baseIndex + 1212] + 1) % this.levelData[this.levelIndex[dir + 23] + b]);
        this.units[this.baseIndex + 202] = this.levelData[this.levelIndex[17 + dir]
                + this.levelData[this.levelIndex[(dir << 1) + 20] + b]
                + (this.levelData[this.levelIndex[dir + 23] + b] + this.units[this.baseIndex + 1212]
                * this.levelData[this.levelIndex[1] + this.units[this.baseIndex + 404]])
                % this.levelData[this.levelIndex[dir + 23] + b]];
        this.units[this.baseIndex + 303] = this.levelData[this.levelIndex[(dir << 1) + 19]
                + this.levelData[this.levelIndex[(dir << 1) + 20] + b]
                + (this.levelData[this.levelIndex[dir + 23] + b] + this.units[this.baseIndex + 1212]
                * this.levelData[this.levelIndex[1] + 8 + this.units[this.baseIndex + 404]])
                % this.levelData[this.levelIndex[dir + 23] + b]];
        if (this.units[this.baseIndex + 1212] == ((this.levelData[this.levelIndex[dir + 23] + b] + 1) / 2)) {
            if ((this.levelData[this.levelIndex[dir + 23] + b] & 1) == 0) {
                if (this.levelData[this.levelIndex[1] + this.units[this.baseIndex + 404]] < 0) {
                    this.units[this.baseIndex + 202] = (byte) (this.units[this.baseIndex + 202] + 30);
                }
                if (this.levelData[this.levelIndex[1] + 8 + this.units[this.baseIndex + 404]] < 0) {
                    this.units[this.baseIndex + 303] = (byte) (this.units[this.baseIndex + 303] + 20);
                }
            }
            // True when the step stays inside the same 16x16 block of the map.
            boolean sameBlock = this.units[this.baseIndex + 0] >> 4 == (this.units[this.baseIndex + 0]
                    + this.levelData[this.levelIndex[1] + this.units[this.baseIndex + 404]]) >> 4
                    && this.units[this.baseIndex + 101] >> 4 == (this.units[this.baseIndex + 101]
                    + this.levelData[this.levelIndex[1] + 8 + this.units[this.baseIndex + 404]]) >> 4;
            this.cellGrid[this.units[this.baseIndex + 101]][this.units[this.baseIndex + 0]] = (this.units[this.baseIndex
                    + 2828] & 8) == 0 ? this.units[this.baseIndex + 4949] : Byte.MAX_VALUE;
            this.units[this.baseIndex + 4949] = this.units[this.baseIndex + 5050];
            if (!sameBlock) {
                removeCell(this.baseIndex);
            }
            byte[] units = this.units;
            int at = this.baseIndex;
            units[at + 0] = (byte) (units[at + 0] + this.levelData[this.levelIndex[1] + this.units[this.baseIndex + 404]]);
            byte[] unitsY = this.units;
            int atY = this.baseIndex;
            unitsY[atY + 101] = (byte) (unitsY[atY + 101] + this.levelData[this.levelIndex[1] + 8 + this.units[this.baseIndex + 404]]);
            if (!sameBlock) {
                insertCell(this.baseIndex);
            }
            short occupant = this.cellGrid[this.units[this.baseIndex + 101]][this.units[this.baseIndex + 0]];
            // occupant falls in the other side's unit range: 51..100 when side is 0, 1..50 when side is
            // 1.
            if (occupant > (this.side ^ 1) * 50 && occupant <= ((this.side ^ 1) + 1) * 50
                    && (16447 & (1 << this.units[occupant + 2323])) != 0
                    && (this.units[occupant + 2828] & 8) != 0) {
                this.units[occupant + 2828] = (byte) (this.units[occupant + 2828] & 247);
                tickTimer((byte) occupant, this.units[occupant + 1616], 4);
            } else if (!(occupant == 127 || this.canvas.frame2 != 0)) {
                this.canvas.frame2 = this.baseIndex;
                this.canvas.targetX = this.units[this.baseIndex + 0];
                this.canvas.height = this.units[this.baseIndex + 101];
            }
            this.cellGrid[this.units[this.baseIndex + 101]][this.units[this.baseIndex + 0]] = (byte) this.baseIndex;
            this.units[this.baseIndex + 2828] = (byte) (this.units[this.baseIndex + 2828] & 231);
        }
        if (this.side == 0 && this.units[this.baseIndex + 1212] == 0
                && this.units[this.baseIndex + 4949] >= 121
                && this.units[this.baseIndex + 4949] <= 123 && (this.units[this.baseIndex + 4949] != 123
                || (16447 & (1 << this.units[this.baseIndex + 2323])) == 0)) {
            this.difficulty = this.units[this.baseIndex + 4949] - 121;
        }
    }

    private void updateTargetPosition() {
        int gx = this.units[this.baseIndex + 3535] - this.units[this.baseIndex + 0];
        int gy = this.units[this.baseIndex + 3636] - this.units[this.baseIndex + 101];
        if (gx > 15 || gy > 15 || gx < -15 || gy < -15
                || ((this.levelData[this.levelIndex[4] + (((gy + 15) * 31) + (gx + 15))]) & 255) >> 3 > 5) {
            if (this.units[this.baseIndex + 1717] != this.units[this.baseIndex + 3535]
                    || this.units[this.baseIndex + 1818] != this.units[this.baseIndex + 3636]) {
                this.units[this.baseIndex + 1717] = (byte) clamp(this.units[this.baseIndex + 3535], 0, this.width - 1);
                this.units[this.baseIndex + 1818] = (byte) clamp(this.units[this.baseIndex + 3636], 0, this.height - 1);
                this.units[this.baseIndex + 707] = this.units[this.baseIndex + 404];
                this.units[this.baseIndex + 1111] = (byte) 0;
            }
        } else {
            this.units[this.baseIndex + 3535] = (byte) -1;
        }
    }

    private void updateUnitDirection(int i) {
        if (this.levelData[this.levelIndex[42] + (this.units[this.baseIndex + 2323] * 3) + i] <= 0) {
            this.units[this.baseIndex + 404 + (i * 101)] = this.units[this.baseIndex + 707 + (i * 101)];
        } else if ((this.canvas.turnTicks + this.baseIndex)
                % this.levelData[this.levelIndex[42] + (this.units[this.baseIndex + 2323] * 3) + i] == 0) {
            this.units[this.baseIndex + 404 + (i * 101)] = (byte) ((this.units[this.baseIndex + 404 + (i * 101)]
                    + this.levelData[this.levelIndex[43] + 7
                    + (this.units[this.baseIndex + 707 + (i * 101)] - this.units[this.baseIndex + 404 + (i * 101)])]) & 7);
        }
        if (i > 0 && (16447 & (1 << this.units[this.baseIndex + 2323])) != 0 && this.units[this.baseIndex + 1414] == 0
                && this.units[this.baseIndex + 2323] < 14) {
            this.units[this.baseIndex + 707] = this.units[this.baseIndex + 404] = this.units[this.baseIndex + 404 + (i * 101)];
        }
    }

    private void resetUnitFlags(boolean flag) {
        this.units[this.baseIndex + 2222] = (byte) 0;
        this.units[this.baseIndex + 2121] = (byte) 0;
        this.units[this.baseIndex + 2020] = (byte) 0;
        this.units[this.baseIndex + 1111] = (byte) 0;
        this.units[this.baseIndex + 1414] = (byte) 0;
        this.units[this.baseIndex + 2828] = (byte) (this.units[this.baseIndex + 2828] & 248);
        this.units[this.baseIndex + 2929] = (byte) (this.units[this.baseIndex + 2929] | 64);
        if ((16447 & (1 << this.units[this.baseIndex + 2323])) == 0) {
            this.units[this.baseIndex + 707] = (byte) 0;
        }
    }

    private void addProjectile(int x, int y, int subX, int subY, int target, int source, int type, byte targetTag,
            int extra, int spare) {
        if (target <= 100 && targetTag != (target > 0 ? this.units[target + 3030] : this.units[5858 - target])) {
            return;
        }
        int slot = (this.headIndex + this.entryCount) % 400;
        int dx = (target > 0
                ? (target > 100 ? this.units[source + 1717] : this.units[target + 0]) : this.units[5252 - target]) - x;
        int dy = (target > 0
                ? (target > 100 ? this.units[source + 1818] : this.units[target + 101]) : this.units[5353 - target]) - y;
        if (source > 0 && ((1 << this.units[source + 2323]) & 65536) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }
        this.lifetimes[slot] = (byte) (this.levelData[this.levelIndex[5] + (Math.abs(dy) * 21) + Math.abs(dx)]
                / this.levelData[this.levelIndex[49] + type]);
        int moveX = (dx * 30) + (target > 0
                ? (target > 100 ? 0 : (int) this.units[target + 202])
                : this.levelData[this.levelIndex[75] + (this.units[5656 - target] << 2)]
                + (x * 7 + y * 5 + source * 10)
                % this.levelData[this.levelIndex[75] + (this.units[5656 - target] << 2) + 2])
                - subX;
        int moveY = (dy * 20) + (target > 0
                ? (target > 100 ? 0 : (int) this.units[target + 303])
                : this.levelData[this.levelIndex[75] + (this.units[5656 - target] << 2) + 1]
                + (x * 10 + y * 7 + source * 5)
                % this.levelData[this.levelIndex[75] + (this.units[5656 - target] << 2) + 3])
                - subY;
        // Pick the direction sector whose slope bound is not below the travel slope.
        byte shape = this.levelData[this.levelIndex[62] + this.levelData[this.levelIndex[59] + type]];
        int slope = moveX != 0 ? moveY * 1000 / moveX : moveY * 10000;
        int sector = 0;
        int sectors = 16 >> shape;
        if (moveX >= 0) {
            for (; sector < sectors && slope > this.frameOffsets[this.frameLengths[shape + 0] + sector]; sector++) {
            }
        } else {
            for (sector = sectors; sector < sectors << 1
                    && slope > this.frameOffsets[this.frameLengths[shape + 0] + sector - sectors]; sector++) {
            }
        }
        this.headings[slot] = (byte) (sector & (sectors << 1) - 1);
        // This is the velocity per tick in sub-units (30 per cell in X, 20 in Y), spread over
        // lifetimes+1 ticks. For example, moveX 60 with lifetimes 5 gives 10 per tick.
        this.stepX[slot] = (byte) (moveX / (this.lifetimes[slot] + 1));
        this.stepY[slot] = (byte) (moveY / (this.lifetimes[slot] + 1));
        if (type == 10) {
            this.stepX[slot] = (byte) clamp(moveX / clamp((this.lifetimes[slot] + 1) & 254, 2, 6), -15, 15);
            this.stepY[slot] = (byte) clamp(moveY / clamp((this.lifetimes[slot] + 1) & 254, 2, 6), -10, 10);
            this.lifetimes[slot] = (byte) ((this.canvas.spriteTables[6][59] - this.canvas.spriteTables[5][59]) + 1);
        }
        this.entryTargets[slot] = (byte) target;
        this.targetTags[slot] = targetTag;
        this.sources[slot] = (byte) source;
        if (this.levelData[this.levelIndex[50] + type] != 0) {
            this.stepX[slot] -= this.levelData[this.levelIndex[50] + type]
                    - (nextRandom(20) & 65535) % (this.levelData[this.levelIndex[50] + type] << 1);
            this.stepY[slot] -= this.levelData[this.levelIndex[50] + type]
                    - (nextRandom(21) & 65535) % (this.levelData[this.levelIndex[50] + type] << 1);
        }
        this.cellX[slot] = (byte) x;
        this.cellY[slot] = (byte) y;
        this.offsetX[slot] = (byte) subX;
        this.offsetY[slot] = (byte) subY;
        this.entryTypes[slot] = (byte) type;
        this.cachedFlags[slot] = (byte) extra;
        this.ages[slot] = (byte) 0;
        if (this.levelData[this.levelIndex[59] + type] == 2) {
            for (int row = 0; row < 4; row++) {
                this.layers[0][row][slot] = this.layers[1][row][slot] = (byte) 0;
            }
        }
        this.entryCount++;
        if (this.entryCount > 400) {
            this.entryCount = 400;
            this.headIndex = (this.headIndex + 1) % 400;
        }
    }

    private void updateUnits(boolean md) {
        boolean gluState = true;
        this.lastResult = 0;
        this.branchIndex = 0;
        // lastResult counts only the unbroken run of finished entries at the head, because
        // gluState turns false at the first entry still in flight. Finished entries behind it stay
        // in place with entryTargets 0 and are skipped until the head reaches them.
        while (this.branchIndex < this.entryCount) {
            this.currentSlot = (this.headIndex + this.branchIndex) % 400;
            if (this.entryTargets[this.currentSlot] == 0) {
                if (gluState) {
                    this.lastResult++;
                }
            } else {
                GameState.maxMusicTracks = 3;
                this.ages[this.currentSlot]++;
                if (this.entryTypes[this.currentSlot] != 10 || this.ages[this.currentSlot] <= 6) {
                    this.offsetX[this.currentSlot] += this.stepX[this.currentSlot];
                    this.offsetY[this.currentSlot] += this.stepY[this.currentSlot];
                    if (this.levelData[this.levelIndex[59] + this.entryTypes[this.currentSlot]] == 2) {
                        for (int step = 3; step > 0; step--) {
                            this.layers[0][step][this.currentSlot] = this.layers[0][step - 1][this.currentSlot];
                            this.layers[1][step][this.currentSlot] = this.layers[1][step - 1][this.currentSlot];
                        }
                        this.layers[0][0][this.currentSlot] = (byte) (-this.stepX[this.currentSlot]);
                        this.layers[1][0][this.currentSlot] = (byte) (-this.stepY[this.currentSlot]);
                    }
                    if (this.levelData[this.levelIndex[50] + this.entryTypes[this.currentSlot]] != 0) {
                        this.offsetX[this.currentSlot] += nextRandom(50) & 1;
                        this.offsetY[this.currentSlot] += nextRandom(51) & 1;
                    }
                    this.branch = (this.offsetX[this.currentSlot] + 3000 + 15) / 30 - 100;
                    this.deltaY = (this.offsetY[this.currentSlot] + 2000 + 10) / 20 - 100;
                    this.cellX[this.currentSlot] += this.branch;
                    this.cellY[this.currentSlot] += this.deltaY;
                    this.offsetX[this.currentSlot] -= this.branch * 30;
                    this.offsetY[this.currentSlot] -= this.deltaY * 20;
                }
                if (this.cellX[this.currentSlot] >= 0 && this.cellY[this.currentSlot] >= 0
                        && this.cellX[this.currentSlot] < this.width && this.cellY[this.currentSlot] < this.height) {
                    if (this.entryTypes[this.currentSlot] == 10 && this.ages[this.currentSlot] <= 6
                            && (this.ages[this.currentSlot] & 1) == 0
                            && (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 0
                            || this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 100
                            || (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] - 1) / 50 != 0)) {
                        if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 0
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 100
                                && ((1 << this.units[this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] + 2323]) & 16447) != 0) {
                            applyModifiers(this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]],
                                    this.sources[this.currentSlot], this.entryTypes[this.currentSlot],
                                    this.units[1616 + this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]],
                                    this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                        } else if ((this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 0
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 100)
                                || ((-this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]) > 0
                                && (-this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]) <= 100)
                                || (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 1001
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 1200)) {
                            int delay = getTileDelay(
                                    this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]);
                            applyModifiers(this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]],
                                    this.sources[this.currentSlot], this.entryTypes[this.currentSlot],
                                    Math.max(Math.min(
                                            (this.tactics[0][this.entryTypes[this.currentSlot]] * (10 - delay)) / 10,
                                            this.tactics[0][this.entryTypes[this.currentSlot]] - delay), 1),
                                    this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                        }
                    }
                    // An entry expires once it has lived more than lifetimes ticks.
                    if (this.ages[this.currentSlot] > this.lifetimes[this.currentSlot]) {
                        if (gluState) {
                            this.lastResult++;
                        }
                        resolveUnitAction();
                    } else {
                        gluState = false;
                    }
                } else {
                    if (gluState) {
                        this.lastResult++;
                    }
                    this.entryTargets[this.currentSlot] = (byte) 0;
                }
            }
            this.branchIndex++;
        }
        this.headIndex = (this.headIndex + this.lastResult) % 400;
        this.entryCount -= this.lastResult;
    }

    private void resolveUnitAction() {
        if (this.entryTypes[this.currentSlot] != 10) {
            int hitKind;
            if (!(this.levelData[this.levelIndex[58] + this.entryTypes[this.currentSlot]] != (byte) 0 || this.entryTargets[this.currentSlot] <= 0 || this.entryTargets[this.currentSlot] > 100 || (this.units[this.entryTargets[this.currentSlot] + 1616] > 0 && Math.abs(((this.units[this.entryTargets[this.currentSlot] + 0] - this.cellX[this.currentSlot])
            * 30) + this.units[this.entryTargets[this.currentSlot] + 202]
            - this.offsetX[this.currentSlot]) <= this.levelData[this.levelIndex[67] + (this.units[this.entryTargets[this.currentSlot]
            + 2323] << 1)] && Math.abs(((this.units[this.entryTargets[this.currentSlot]
            + 101]
            - this.cellY[this.currentSlot]) * 20) + this.units[this.entryTargets[this.currentSlot]
            + 303]
            - this.offsetY[this.currentSlot]) <= this.levelData[this.levelIndex[67] + (this.units[this.entryTargets[this.currentSlot]
            + 2323] << 1) + 1]))) {
                hitKind = 1;
            } else if (this.entryTargets[this.currentSlot] >= (byte) 0 && this.entryTargets[this.currentSlot] <= 100
                    && (this.entryTargets[this.currentSlot] <= (byte) 0 || (16447
                    & (1 << this.units[this.entryTargets[this.currentSlot] + 2323])) != 0)) {
                hitKind = 2;
            } else {
                hitKind = 0;
            }
            // The effect is drawn from [effectRanges[z], effectRanges[z+1]), so z must not exceed 14. For
            // example, z=0 gives 11..14.
            int effect = (this.effectRanges[this.hitEffects[(this.entryTypes[this.currentSlot] * 3) + hitKind]]
                    + ((nextRandom(60) & 65535)
                    % (this.effectRanges[this.hitEffects[(this.entryTypes[this.currentSlot] * 3) + hitKind] + 1]
                    - this.effectRanges[this.hitEffects[(this.entryTypes[this.currentSlot] * 3) + hitKind]])));
            if (this.levelData[this.levelIndex[58] + this.entryTypes[this.currentSlot]] == (byte) 0) {
                if (this.entryTargets[this.currentSlot] > 100 || this.targetTags[this.currentSlot] == (this.entryTargets[this.currentSlot] > 0 ? this.units[this.entryTargets[this.currentSlot] + 3030] : this.units[5858 - this.entryTargets[this.currentSlot]])) {
                    if (effect < 45 || effect >= 51) {
                        queueAction(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot], effect);
                    } else {
                        queueAction(this.units[this.entryTargets[this.currentSlot] + 0], this.units[this.entryTargets[this.currentSlot] + 101],
                                this.units[this.entryTargets[this.currentSlot] + 202], this.units[this.entryTargets[this.currentSlot] + 303], effect);
                    }
                    int delay = getTileDelay(this.entryTargets[this.currentSlot]);
                    applyModifiers(this.entryTargets[this.currentSlot], this.sources[this.currentSlot], this.entryTypes[this.currentSlot],
                            Math.max(Math.min((this.tactics[0][this.entryTypes[this.currentSlot]] * (10 - delay)) / 10,
                                    this.tactics[0][this.entryTypes[this.currentSlot]] - delay), 1),
                            this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                }
            } else {
                if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 0 && (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] < 124 || this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] == 127)) {
                    updateEntry(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot]);
                }
                for (int row = Math.max(this.cellY[this.currentSlot] - 1, 0); row <= Math.min(this.cellY[this.currentSlot] + 1, this.height - 1); row++) {
                    for (int col = Math.max(this.cellX[this.currentSlot] - 1, 0); col <= Math.min(this.cellX[this.currentSlot] + 1, this.width - 1); col++) {
                        if ((this.cellGrid[row][col] > 0 && this.cellGrid[row][col] <= 100) || ((-this.cellGrid[row][col]) > 0 && (-this.cellGrid[row][col]) <= 100) || (this.cellGrid[row][col] >= 1001 && this.cellGrid[row][col] <= 1200)) {
                            int delay = getTileDelay(this.cellGrid[row][col]);
                            applyModifiers(this.cellGrid[row][col], this.sources[this.currentSlot], this.entryTypes[this.currentSlot],
                                    Math.max(Math.min((this.tactics[0][this.entryTypes[this.currentSlot]] * (10 - delay)) / 10,
                                            this.tactics[0][this.entryTypes[this.currentSlot]] - delay)
                                            * ((col == this.cellX[this.currentSlot] && row == this.cellY[this.currentSlot]) ? (byte) 12 : this.levelData[this.levelIndex[58] + this.entryTypes[this.currentSlot]]) / 12, 1),
                                    col, row);
                        }
                    }
                }
                if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 121 && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 123) {
                    this.difficulty = this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] - 121;
                    applyAreaEffect(this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                    this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] = (short) 0;
                }
                queueAction(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot], effect);
            }
        }
        this.entryTargets[this.currentSlot] = (byte) 0;
    }


    /**
     * Returns the reduction value for the occupant of a tile.
     *   tileValues > 100 → 0
     *   tileValues 1–100 → value from formations[2], plus a team bonus while the team's base value allows it
     *   tileValues ≤ 0   → value from moveRange[]
     */
    private int getTileDelay(int tileValues) {
        if (tileValues > 100) return 0;
        if (tileValues > 0) {
            int delay = formations[2][units[tileValues + 2323]];
            int player = (tileValues - 1) / 50;
            if (GameState.teamBases[player] >= canvas.turnTicks) {
                delay += GameState.teamRoster[player][4 + ((16447 >> units[tileValues + 2323]) & 1 ^ 1)];
            }
            return delay;
        }
        // Values -1 to -50 read moveRange[0] and -51 to -100 read moveRange[1]. A value of 0 also
        // maps to index 0, because the division truncates toward zero.
        return moveRange[(-tileValues - 1) / 50];
    }

    /**
     * Applies a hit of {@code rawDamage} coming from tile value {@code attacker} to the
     * tile value {@code target} at ({@code battleH}, {@code battleV}).
     * The amount is raised by the attacking side's bonuses and lowered by the hit side's ones.
     */
    private void applyModifiers(int target, int attacker, int terrainTileValues, int rawDamage,
                                      int battleH, int battleV) {
        int targetPlayer = -1, attackerPlayer = -1;
        if ((target > 0 && target <= 50) || (-target > 0 && -target <= 50)) {
            targetPlayer = 0;
        } else if ((target >= 51 && target <= 100) || (-target >= 51 && -target <= 100)) {
            targetPlayer = 1;
        }
        if ((attacker > 0 && attacker <= 50) || (-attacker > 0 && -attacker <= 50)) {
            attackerPlayer = 0;
        } else if ((attacker >= 51 && attacker <= 100) || (-attacker >= 51 && -attacker <= 100)) {
            attackerPlayer = 1;
        }

        int damage = rawDamage;
        if (attackerPlayer >= 0) {
            damage = damage * (100 + GameState.playerStats[0] * GameState.dateBuffers[attackerPlayer][1] / 100) / 100;
            // Role bits of the type raise the amount by the team's roster values
            if (GameState.teamBases[attackerPlayer] >= canvas.turnTicks) {
                for (int s = 0; s <= 3; s++) {
                    if (((levelData[levelIndex[45] + terrainTileValues] >> s) & 1) != 0) {
                        damage = damage * (20 + GameState.teamRoster[attackerPlayer][s]) / 20;
                    }
                }
            }
        }
        if (targetPlayer >= 0) {
            damage = Math.max(damage * 100 / (100 + GameState.playerStats[1] * GameState.dateBuffers[targetPlayer][2] / 100), 1);
            if (-target > 0) damage = Math.max(damage * 100 / (100 + GameState.playerStats[3] * GameState.dateBuffers[targetPlayer][3] / 100), 1);
        }
        if (target > 100) {
            // Only values 1001 to 1200 take capture damage; other values above 100 are ignored.
            // canvas.saveSlot[i] is used as a divisor and must be non-zero.
            if (cellGrid[battleV][battleH] < 1001 || cellGrid[battleV][battleH] > 1200) return;
            for (int i = 0; i < 2; i++) {
                // frameOffsets holds a lower and an upper bound per team, so i << 1 selects the
                // pair.
                if (cellGrid[battleV][battleH] >= frameOffsets[frameLengths[2] + (i << 1)]
                        && cellGrid[battleV][battleH] <= frameOffsets[frameLengths[2] + (i << 1) + 1]) {
                    if ((cellGrid[battleV][battleH] + damage / canvas.saveSlot[i] - 1001) % 100
                            < (cellGrid[battleV][battleH] - 1001) % 100) {
                        cellGrid[battleV][battleH] = 0;
                        spawnEntry((byte) battleH, (byte) battleV, (byte) 0, (byte) 0, (byte) 6);
                        // The visible window is 11 columns by viewRows rows, starting at (viewCol,
                        // viewRow).
                        if (battleH >= viewCol && battleV >= viewRow && battleH < viewCol + 11 && battleV < viewRow + viewRows)
                            canvas.hint = 4;
                        GameState.teamScores[i ^ 1] += 50;
                        GameState.teamScores[i] -= 50;
                    } else {
                        cellGrid[battleV][battleH] += damage / canvas.saveSlot[i];
                        if (canvas.gameMode == 1
                                && (damage / canvas.saveSlot[i] >= 20
                                || (cellGrid[battleV][battleH] - damage / canvas.saveSlot[i] - 1001) % 20
                                        > (cellGrid[battleV][battleH] - 1001) % 20)) {
                            canvas.redraw = 0;
                            canvas.placeSprite(GameState.flagsBuffer[cellGrid[battleV][battleH] / 1101]
                                    + (cellGrid[battleV][battleH] - 1001) % 100 / 20,
                                    (battleH - viewCol) * 30, (battleV - viewRow) * 20, 0, 0);
                        }
                    }
                }
            }
        } else if (target > 0) {
            tickTimer((byte) target, damage, levelData[levelIndex[59] + terrainTileValues]);
            if (terrainTileValues == 22 || (target - 1) / 50 == (Math.abs(attacker) - 1) / 50
                    || units[target + 1616] <= 0 || units[target + 1515] != 0 || units[target + 1919] != 0)
                return;
            bestIndex = attacker;
            bestX = bestIndex > 0 ? units[0 + bestIndex] : units[5252 - bestIndex];
            bestY = bestIndex > 0 ? units[101 + bestIndex] : units[5353 - bestIndex];
            storeTarget(target, 0, true);
        } else {
            tickCounter((byte) -target, damage);
            if (terrainTileValues == 22 || (-target - 1) / 50 == (Math.abs(attacker) - 1) / 50
                    || units[5555 - target] != 0) return;
            units[5555 - target] = (byte) attacker;
        }
    }

    /**
     * Lowers the counter of unit {@code unit} by {@code amount}. When it runs out,
     * the unit is reset, effects are placed at its position and it is removed from its cell.
     */
    private void tickTimer(byte unit, int amount, int kind) {
        if (units[unit + 1616] <= 0) return;
        if (amount > units[unit + 1616]) amount = units[unit + 1616]; // the byte would wrap positive
        units[unit + 1616] -= amount;
        if (units[unit + 1616] <= 0) {
            units[unit + 1616] = -1;
            // Types in mask 0x403f get a randomized value for their kind; all others get 2
            units[unit + 1414] = (byte) ((0x403f & 1 << units[unit + 2323]) != 0
                    ? deathFrames[kind] +
                            (nextRandom(31) & 0xffff) % deathFrameCounts[kind] +
                            10 - 231
                    : 2);
            units[unit + 1313] = 0;
            if ((0x403f & 1 << units[unit + 2323]) == 0) {
                queueAction(units[unit + 0 ], units[unit +  101], 
                        units[unit +  202], units[unit +  303], 11 + (nextRandom(32) & 0xffff)
                        % 4);
                queueAction(units[unit + 0 ], units[unit +  101], 
                        units[unit +  202], units[unit +  303], 27 + (nextRandom(33) & 0xffff)
                        % 5);
                // Map effect of type 6 at the unit's position
                spawnEntry(units[unit + 0 ], units[unit +  101], units[unit +  202], units[unit +  303], (byte)6);
            }
            removeCell(unit);
        }
        if ((unit - 1) / 50 == canvas.activePlayer) {
            if (pendingFlag < 0) {
                GameState.keyBuffer[9] = 0;
                canvas.deadline = canvas.frameStartTime + 2000L;
                canvas.pendingState = 3;
            }
            pendingFlag = 0;
        }
    }

    /**
     * Lowers the second counter of {@code unitId} by {@code step}. When it runs out,
     * the entry is removed and an effect is queued at its stored position.
     */
    final void tickCounter(byte unitId, int step) {
        if (((units[unitId + 5454]) + 1 & 0xff) <= 1) return;
        if (((units[unitId + 5454]) & 0xff) <= step) {
            units[unitId + 5454] = -1;
            units[unitId + 6565] = 0;
            removeCell(-unitId);
            // The animation type comes from the effectRanges span at the index given by
            // destroyEffects. For index 6 that is 32 plus ticks % 3, so 32 to 34.
            queueAction(units[unitId + 6363], units[unitId + 6464],
                    (byte) 0, (byte) 0, effectRanges[destroyEffects[units[unitId + 5656]]]
                    + canvas.turnTicks % (effectRanges[destroyEffects[units[unitId + 5656]] + 1]
                    - effectRanges[destroyEffects[units[unitId + 5656]]]));
            if ((unitId - 1) / 50 == canvas.activePlayer) {
                GameState.keyBuffer[9] = 0;
                pendingFlag = 0;
            }
        } else units[unitId + 5454] -= step;
        if ((unitId - 1) / 50 == canvas.activePlayer) {
            if (pendingFlag < 0) {
                GameState.keyBuffer[9] = 0;
                canvas.deadline = canvas.frameStartTime + 2000L;
                canvas.pendingState = 3;
            }
            pendingFlag = 0;
        }
    }

    /**
     * Rebuilds the grid-based spatial index from the entity ring buffer.
     * Two-pass rebuild: first clear all cells, then insert entries within
     * the visible rectangle (with 1-cell margin).
     */
    final void rebuildGrid() {
        for (branchIndex = 0; branchIndex < 13; branchIndex++) {
            for (currentSlot = 0; currentSlot < CommandHandler.rowCount + 2; currentSlot++) {
                slots[currentSlot][branchIndex] = -1;
            }
        }
        for (branchIndex = 0; branchIndex < entryCount; branchIndex++) {
            currentSlot = (headIndex + branchIndex) % 400;
            if (entryTargets[currentSlot] != 0 &&
                    cellX[currentSlot] >= viewCol - 1 && cellX[currentSlot] <= viewCol + 11 &&
                    cellY[currentSlot] >= viewRow - 1 && cellY[currentSlot] <= viewRow + viewRows) {
                // Column and row are shifted by one so the margin cell at viewCol - 1 or viewRow - 1
                // lands at index 0. The 13 columns cover 11 visible ones plus one on each side.
                // This needs viewRows to be at most rowCount.
                chainNext[currentSlot] = slots[cellY[currentSlot] - viewRow + 1][cellX[currentSlot] - viewCol + 1];
                slots[cellY[currentSlot] - viewRow + 1][cellX[currentSlot] - viewCol + 1] = (short) currentSlot;
            }
        }
    }

    /**
     * Adds a map effect at tile ({@code col}, {@code row}) of type {@code slot}.
     * The effect takes the first free slot and is linked into the tile's effect list.
     * When no slot is free, the off-screen effect with the highest type above 6 is
     * freed and the search resumes from it.
     */
    private void spawnEntry(byte col, byte row, byte dx,
            byte dy, byte slot) {
        byte highestImportance = 6, effectIndex = 0;

        // Slot 0 is never used, because 0 ends an effectNext chain.
        for (byte e = 1; e < 90; e++) {
            if (effects[4][e] < 0) {
                effects[0][e] = col;
                effects[1][e] = row;
                effects[2][e] = dx;
                effects[3][e] = dy;
                // Start frame derived from the current tick
                effects[4][e] = (byte) (canvas.turnTicks % 30);
                effects[5][e] = slot;
                // Types 6 and above start on a tick-derived frame within their effectFrames span,
                // while lower types start at frame 0. effectFrames has 11 entries, so the type must
                // stay at 9 or less.
                effects[6][e] = (byte) (slot < 6 ? 0 : canvas.turnTicks % (effectFrames[slot + 1] - effectFrames[slot]));
                effectNext[e] = effectHeads[row][col];
                effectHeads[row][col] = e;
                if (canvas.gameMode == 1 &&
                        col >= viewCol - 1 && row >= viewRow - 1 &&
                        col <= viewCol + 11 && row <= viewRow + viewRows) {
                    canvas.redraw = 0;
                    canvas
                            .placeEffect(effectFrames[slot] +
                                            effects[6][e],
                                    (col - canvas.lastUnitX) * 30 +
                                            dx - 90,
                                    (row - canvas.lastUnitY) * 20 +
                                            dy - 60);
                }
                break;
            }
            if (effects[5][e] > highestImportance &&
                    (effects[0][e] < viewCol ||
                            effects[0][e] > viewCol + 11 ||
                            effects[1][e] < viewRow ||
                            effects[1][e] > viewRow + viewRows)) {
                effectIndex = e;
                highestImportance = effects[5][e];
            }
            if (e == 89 && effectIndex != 0) {
                effects[4][effectIndex] = -1;
                if (effectHeads[effects[1][effectIndex]]
                        [effects[0][effectIndex]] != effectIndex) {
                    for (byte prev = effectHeads
                            [effects[1][effectIndex]]
                            [effects[0][effectIndex]];
                            effectNext[prev] != 0;
                            prev = effectNext[prev]) {
                        if (effectNext[prev] == effectIndex) {
                            effectNext[prev] = effectNext[effectIndex];
                            break;
                        }
                    }
                } else
                    effectHeads[effects[1][effectIndex]]
                            [effects[0][effectIndex]] =
                            effectNext[effectIndex];
                effectNext[effectIndex] = 0;
                e = (byte) (effectIndex - 1);
            }
        }
    }

    /**
     * Steps back the first effect of a tile, or spawns an effect of type 8 there
     * when the tile has none.
     */
    private void updateEntry(byte col, byte row, byte dx, byte dy) {
        if (effectHeads[row][col] < 0) {
            spawnEntry(col, row, dx, dy, (byte) 8);
            return;
        }
        if (effects[5][effectHeads[row][col]] >= 7) {
            effects[4][effectHeads[row][col]] -= 15;
            if (effects[4][effectHeads[row][col]] < 0) {
                if (effects[5][effectHeads[row][col]] > 7) {
                    effects[5][effectHeads[row][col]]--;
                    effects[4][effectHeads[row][col]] += 30;
                    if (canvas.gameMode == 1 && col >= viewCol - 1 &&
                            row >= viewRow - 1 && col <= viewCol + 11 &&
                            row <= viewRow + viewRows) {
                        canvas.redraw = 0;
                        canvas
                                .placeEffect(effectFrames[effects[5][effectHeads[row][col]]] +
                                                effects[6][effectHeads[row][col]],
                                        (col - canvas.lastUnitX) * 30 +
                                                dx - 90,
                                        (row - canvas.lastUnitY) * 20 +
                                                dy - 60);
                    }
                } else effects[4][effectHeads[row][col]] = 0;
            }
        }
    }

    /**
     * Queues an animation of the given type for the tile at world ({@code col}, {@code row}).
     * Uses the first free of the 50 slots in {@code moves}; drops it if all are busy.
     * Only tiles near the visible rectangle are tracked, stored relative to it.
     */
    private void queueAction(byte col, byte row,
            byte dx, byte dy, int type) {
        if (col < viewCol - 3 || row < viewRow - 2 || col >= viewCol + 11 || row >= viewRow + viewRows) return;
        for (byte slot = 0; slot < 50; slot++) {
            if (moves[1][slot] == -1) {
                moves[1][slot] = 0;
                moves[0][slot] = (byte) type;
                moves[2][slot] = (byte) (col - viewCol + 3);
                moves[3][slot] = (byte) (row - viewRow + 2);
                moves[4][slot] = (byte) (dx - 1 + (canvas.turnTicks & 0xffff) % 3);
                moves[5][slot] = (byte) (dy - 1 + ((canvas.turnTicks - 7) & 0xffff) % 3);
                moves[6][slot] = orders[moves[3][slot]][moves[2][slot]];
                orders[moves[3][slot]][moves[2][slot]] = slot;
                break;
            }
        }
    }

    /**
     * Advances the map effects whose slot matches the current tick.
     * Finished effects free their slot, others start their next cycle.
     */
    private void advanceEntries() {
        for (byte entry = 1; entry < 90; entry++) {
            if (effects[4][entry] < 0
                    || (entry & 0xf) != (canvas.turnTicks & 0xf) ||
                    ((effects[4][entry] + 1) % 30 == 0 &&
                            effects[0][entry] >= viewCol &&
                            effects[0][entry] < viewCol + 11 &&
                            effects[1][entry] >= viewRow &&
                            effects[1][entry] < viewRow + viewRows))
                continue;
            if (++effects[4][entry] < 30)
                continue;
            // Full cycle done: finished effects free their slot
            if ((effects[5][entry] < 6 &&
                    effects[6][entry] >= effectFrames[effects[5][entry] + 1] -
                            effectFrames[effects[5][entry]]) ||
                    effects[5][entry] == 9) {
                effects[4][entry] = -1;
                if (effectHeads[effects[1][entry]]
                        [effects[0][entry]] != entry) {
                    for (byte prev = effectHeads[effects[1][entry]]
                            [effects[0][entry]];
                            effectNext[prev] != 0;
                            prev = effectNext[prev]) {
                        if (effectNext[prev] == entry) {
                            effectNext[prev] = effectNext[entry];
                            break;
                        }
                    }
                } else
                    effectHeads[effects[1][entry]]
                            [effects[0][entry]] =
                            effectNext[entry];
                effectNext[entry] = 0;
            } else {
                // Restart the cycle: types below 6 step their frame, others move to the next type
                effects[4][entry] = 0;
                if (effects[5][entry] < 6)
                    effects[6][entry]++;
                else {
                    effects[5][entry]++;
                    effects[6][entry] = (byte) ((canvas.turnTicks & 0xffff) % (effectFrames[effects[5][entry] + 1] - effectFrames[effects[5][entry]]));
                }
            }
        }
    }

    /**
     * Advances all queued animations. When an animation has run through the frames of
     * its type, it is unlinked from its grid cell and the slot is freed.
     */
    private void advanceQueue() {
        for (byte slot = 0; slot < 50; slot++)
            if (moves[1][slot] != -1 &&
                    ++moves[1][slot] > canvas.spriteTables[6]
                    [moves[0][slot]] -
                    canvas.spriteTables[5]
                    [moves[0][slot]]) {
                moves[1][slot] = -1;
                if (orders[moves[3][slot]]
                        [moves[2][slot]] != slot) {
                    for (byte prev = orders
                            [moves[3][slot]]
                            [moves[2][slot]];
                            moves[6][prev] >= 0;
                            prev = moves[6][prev]) {
                        if (moves[6][prev] == slot) {
                            moves[6][prev] =
                                    moves[6][slot];
                            break;
                        }
                    }
                } else
                    orders[moves[3][slot]]
                            [moves[2][slot]] =
                            moves[6][slot];
                moves[6][slot] = -1;
            }
    }

    /**
     * Applies area damage centred on tile ({@code col}, {@code row}) with a distance
     * falloff taken from the lookup table, then queues an animation and updates the
     * tile's effect.
     */
    private void applyAreaEffect(byte col, byte row) {
        for (int dx =
             -levelData[levelIndex[80] + difficulty]; dx <=
                        levelData[levelIndex[80] + difficulty]; dx++)
            for (int dy =
                 -levelData[levelIndex[80] + difficulty]; dy <=
                            levelData[levelIndex[80] + difficulty]; dy++) {
                int x = col + dx;
                int y = row + dy;
                // Skip out-of-bounds tiles and tiles without a unit, base or capturable value
                if (x < 0 || y < 0 ||
                        x >= width || y >= height ||
                        !(cellGrid
                                [y][x] > 0 &&
                                cellGrid
                                        [y][x] <= 100 ||
                                -cellGrid
                                        [y][x] >
                                        0 &&
                                        -cellGrid
                                                [y][x] <=
                                                100 ||
                                cellGrid
                                        [y][x] >= 1001 &&
                                        cellGrid
                                                [y][x] <=
                                                1200))
                    continue;
                int delay = getTileDelay(cellGrid[y][x]);
                // Distance falloff from the table row for the current difficulty
                int dmg = levelData[levelIndex[79] + difficulty] * levelData[levelIndex[81 + difficulty] + Math.abs(dy) * (levelData[levelIndex[80] + difficulty] + 1) + Math.abs(dx)] / 12;
                applyModifiers(cellGrid[y][x], 0, 22,
                    Math.max(Math
                            .min(dmg *
                                            (10 -
                                                    delay) /
                                            10,
                                    dmg -
                                            delay),
                            1), x, y);
            }
        // areaEffects has three entries, so difficulty must be 0 to 2.
        queueAction(col, row, (byte) 0, (byte) 0, effectRanges[areaEffects[difficulty]] + (nextRandom(10) & 0xffff) % (effectRanges[areaEffects[difficulty] + 1] - effectRanges[areaEffects[difficulty]]));
        updateEntry(col, row, (byte) 0, (byte) 0);
    }


    /**
     * Processes the scheduled events whose time has come, one after the other,
     * each measured from the tick at which the previous one ran.
     */
    final void processEvents() {
        while (bitOff < eventCount &&
                canvas.turnTicks >= lastTick +
                        (cellData[4][bitOff] & 0xff) *
                                10) {
            switch (cellData[0][bitOff]) {
                case 29:
                    eventArg = cellData[3][bitOff];
                    if (canvas.hpValue < 0)
                        canvas.hpValue = 50;
                    else canvas.waitTicks = 50;
                    break;
                case 24:
                    enemyDefeatRule = cellData[3][bitOff];
                    if (enemyDefeatRule == 2) outcome = 1;
                    break;
                case 27:
                    int type = cellData[5][bitOff] < 3 ? 0 : 1;
                    int countIndex = cellData[3][bitOff] % 3;
                    int rangeIndex = (cellData[3][bitOff] %
                            30) / 3;
                    int sideCode = cellData[3][bitOff] / 30;
                    for (branchIndex =
                         sideCode / 2; branchIndex <
                                    2 - (sideCode & 1);
                            branchIndex++) {
                        int tableKey = 128 + (type << 2) +
                                (branchIndex << 1);
                        for (currentSlot = 0;
                                currentSlot <
                                        levelData[levelIndex[126 + branchIndex] +
                                                countIndex];
                                currentSlot++) {
                            findFreeCell(
                                    127, cellData[1][bitOff],
                                    cellData[2][bitOff]);
                            byte rolled = levelData[levelIndex[tableKey] +
                                            levelData[levelIndex[tableKey + 1] + rangeIndex] +
                                            (nextRandom(0) & 0xffff) %
                                                    (levelData[levelIndex[tableKey + 1] + rangeIndex + 1] -
                                                            levelData[levelIndex[tableKey + 1] + rangeIndex])];
                            // Highest allowed weight index not above the rolled value
                            int best = type * 7;
                            for (int tier = type * 3 + 1;
                                    tier <=
                                            type * 3 +
                                                    2; tier++)
                                for (int entry =
                                     levelData[levelIndex[108 + (tier << 1)] +
                                             GameState.codeBuffer[tier]];
                                            entry <
                                                    levelData[levelIndex[108 + (tier << 1)] +
                                                            GameState.codeBuffer[tier] +
                                                            1];
                                        entry++) {
                                    byte candidate;
                                    if ((candidate =
                                            levelData[levelIndex[107 + (tier << 1)] +
                                                    entry]) <=
                                            rolled &&
                                            best <
                                                    candidate)
                                        best = candidate;
                                }
                            spawnUnit(levelHeader[best],
                                    foundX, foundY, type,
                                    cellData[5][bitOff],
                                    0);
                        }
                    }
                    break;
                case 25:
                    playerDefeatRule = cellData[3][bitOff];
                    stats[0][4] += (short)
                            ((cellData
                                    [1][bitOff] &
                                    0xff) *
                                    10);
                    stats[1][4] += (short)
                            ((cellData
                                    [2][bitOff] &
                                    0xff) *
                                    10);
                    canvas.score += ((cellData
                                    [1][bitOff] &
                                    0xff) * 10 +
                            (cellData
                                    [2][bitOff] &
                                    0xff) * 10) << 1;
                    if ((canvas.flags3 &
                            2) != 0 && canvas.index == -1
                            && canvas.score != CommandHandler.computeScore())
                        canvas.initSlot(5);
                    break;
                default:
                    break;
            }
            bitOff++;
            lastTick = canvas.turnTicks;
        }
    }

    /**
     * Applies the configuration of level {@code levelId}: records it, sets flag bits in
     * {@code bitsC} and updates the code table.
     */
    final void applyLevelFlags(int levelId) {
        GameState.selectedItem = levelId;
switch (levelId) {
    case 20:
        break;
    case 21:
        bitsC |= 0x2000L;
        bitsC |= 0x4000L;
        bitsC |= 0x2000000000L;
        bitsC |= 0x4000000000L;
        break;
    case 22:
        bitsC |= 0x7080L;
        bitsC |= 0x7000000000L;
        break;
    case 23:
        bitsC |= 0x117f80L;
        bitsC |= 0x157f00000000L;
        GameState.codeBuffer[0] = 0;
        GameState.codeBuffer[3] = 0;
        GameState.codeBuffer[5] = 
        GameState.codeBuffer[2] = 0;
        return;
    default:
        return;
}
        // Levels 20 to 22 share the same code table entries
        GameState.codeBuffer[0] = 2;
        GameState.codeBuffer[3] = 3;
        GameState.codeBuffer[5] = 
        GameState.codeBuffer[2] = 1;
    }

   /** Places a new unit in the first free slot of the side; returns the slot or -1. */
   final int spawnUnit(byte kind, int x, int y, int side, int level, int extra) {
      if(this.stats[side][0] >= 50) return -1;

      for(byte slot = (byte)(side * 50 + 1); slot <= (side + 1) * 50; ++slot) {
         if(this.units[slot + 1616] == 0) {
            this.units[slot + 1717] = (byte)x;
            this.units[slot + 0] = (byte)x;
            this.units[slot + 1818] = (byte)y;
            this.units[slot + 101] = (byte)y;
            this.units[slot + 202] = 0;
            this.units[slot + 303] = 0;
            this.units[slot + 2323] = kind;
            this.units[slot + 1616] = this.levelData[this.levelIndex[53] + kind];
            byte facing = (byte)(nextRandom(0) & 7);
            this.units[slot + 909] = facing;
            this.units[slot + 808] = facing;
            this.units[slot + 707] = facing;
            this.units[slot + 606] = facing;
            this.units[slot + 505] = facing;
            this.units[slot + 404] = facing;
            this.units[slot + 1111] = 0;
            this.units[slot + 1212] = 0;
            this.units[slot + 1313] = 0;
            this.units[slot + 1414] = 0;
            this.units[slot + 3535] = -1;
            this.units[slot + 4545] = 0;
            this.units[slot + 2222] = 0;
            this.units[slot + 2121] = 0;
            this.units[slot + 2020] = 0;
            this.units[slot + 1919] = 0;
            this.units[slot + 5050] = 0;
            this.units[slot + 4949] = (byte)this.cellGrid[y][x];
            this.units[slot + 3030] = this.canvas.phaseCounter;
            ++this.canvas.phaseCounter;
            this.units[slot + 2424] = 0;
            this.units[slot + 1515] = 0;
            this.units[slot + 4848] = (byte)level;
            this.units[slot + 2727] = 0;
            this.units[slot + 2626] = 0;
            this.units[slot + 2525] = 0;
            this.units[slot + 5151] = -1;
            this.units[slot + 2828] = 0;
            this.units[slot + 2929] = 0;
            this.cellGrid[y][x] = (short)slot;
            ++this.stats[side][0];
            this.insertCell(slot);
            return slot;
         }
      }

      return -1;
   }

   /** Searches outward in a spiral for a free cell; the result goes to foundX and foundY. */
   private boolean findFreeCell(int maxRing, int startX, int startY) {
      byte ring = 0;
      byte step = 1;
      byte[] offset = new byte[2];

      while(ring < maxRing) {
         ++ring;

         for(byte axis = 0; axis < 2; ++axis) {
            for(byte i = 0; i < ring; ++i) {
               offset[axis] += step;
               if(startX + offset[0] >= 0 && startX + offset[0] < this.width && startY + offset[1] >= 0 && startY + offset[1] < this.height && (this.cellGrid[startY + offset[1]][startX + offset[0]] == 0 || this.cellGrid[startY + offset[1]][startX + offset[0]] >= 121 && this.cellGrid[startY + offset[1]][startX + offset[0]] <= 123)) {
                  this.foundX = startX + offset[0];
                  this.foundY = startY + offset[1];
                  return true;
               }
            }
         }

         step = (byte)(-step);
      }

      return false;
   }

   private void removeUnit(int unit, boolean silent) {
      int owner = (unit - 1) / 50;
      this.units[unit + 1616] = 0;
      if(this.cellGrid[this.units[unit + 101]][this.units[unit + 0]] == unit) {
         this.cellGrid[this.units[unit + 101]][this.units[unit + 0]] = (short)((this.units[unit + 2828] & 8) == 0?this.units[unit + 4949]:127);
      }

      if((this.units[unit + 2828] & 16) != 0) {
         short occupant;
         if((occupant = this.cellGrid[this.units[unit + 101] + this.levelData[this.levelIndex[1] + 8 + this.units[unit + 404]]][this.units[unit + 0] + this.levelData[this.levelIndex[1] + this.units[unit + 404]]]) == 127) {
            this.cellGrid[this.units[unit + 101] + this.levelData[this.levelIndex[1] + 8 + this.units[unit + 404]]][this.units[unit + 0] + this.levelData[this.levelIndex[1] + this.units[unit + 404]]] = (short)this.units[unit + 5050];
         } else if(occupant > (owner ^ 1) * 50 && occupant <= ((owner ^ 1) + 1) * 50) {
            this.units[occupant + 2828] = (byte)(this.units[occupant + 2828] & -9);
         }
      }

      --this.stats[owner][0];
      if(unit > this.canvas.activePlayer * 50 && unit <= (this.canvas.activePlayer + 1) * 50) {
         for(int list = 0; list <= 4; ++list) {
            if((this.units[unit + 2929] & 1 << list) != 0) {
               for(int pos = 0; pos < this.groups[list][50]; ++pos) {
                  if(this.groups[list][pos] == unit) {
                     while(pos < this.groups[list][50] - 1) {
                        this.groups[list][pos] = this.groups[list][pos + 1];
                        ++pos;
                     }

                     --this.groups[list][50];
                     if(list > 0) {
                        GameState.keyBuffer[list - 1] = 0;
                        if(this.canvas.animPhase == list && this.groups[list][50] <= 0) {
                           this.canvas.animPhase = 0;
                        }
                     }
                     break;
                  }
               }
            }
         }

         GameState.keyBuffer[4] = 0;
      }

      int gain = this.levelData[this.levelIndex[54] + this.units[unit + 2323]] * 3 * (Math.abs(this.units[unit + 0] - this.canvas.table[owner ^ 1][0][0]) + Math.abs(this.units[unit + 101] - this.canvas.table[owner ^ 1][0][1]) + Math.abs(this.units[unit + 0] - this.canvas.table[owner ^ 1][1][0]) + Math.abs(this.units[unit + 101] - this.canvas.table[owner ^ 1][1][1])) / (2 * (Math.abs(this.canvas.table[owner][0][0] - this.canvas.table[owner ^ 1][0][0]) + Math.abs(this.canvas.table[owner][0][1] - this.canvas.table[owner ^ 1][0][1])));
      GameState.teamScores[owner ^ 1] += gain;
      GameState.teamCounts[owner ^ 1] += gain / 2;
      this.canvas.score += gain + gain / 2 << 1;
      int loss = this.levelData[this.levelIndex[55] + this.units[unit + 2323]] * 3 * (Math.abs(this.units[unit + 0] - this.canvas.table[owner ^ 1][0][0]) + Math.abs(this.units[unit + 101] - this.canvas.table[owner ^ 1][0][1]) + Math.abs(this.units[unit + 0] - this.canvas.table[owner ^ 1][1][0]) + Math.abs(this.units[unit + 101] - this.canvas.table[owner ^ 1][1][1])) / (2 * (Math.abs(this.canvas.table[owner][0][0] - this.canvas.table[owner ^ 1][0][0]) + Math.abs(this.canvas.table[owner][0][1] - this.canvas.table[owner ^ 1][0][1])));
      GameState.teamScores[owner] -= loss;
      this.canvas.score -= loss << 1;
      if((this.canvas.flags3 & 2) != 0 && this.canvas.index == -1 && this.canvas.score != CommandHandler.computeScore()) {
         this.canvas.initSlot(1);
      }

      if(owner == this.canvas.activePlayer) {
         ++this.stats[this.canvas.activePlayer][7];
         this.stats[this.canvas.activePlayer][9] -= this.levelData[this.levelIndex[55] + this.units[unit + 2323]];
         ++this.stats[this.canvas.activePlayer ^ 1][5];
         this.stats[this.canvas.activePlayer ^ 1][9] += this.levelData[this.levelIndex[54] + this.units[unit + 2323]];
      } else {
         ++this.stats[this.canvas.activePlayer][5];
         this.stats[this.canvas.activePlayer][9] += this.levelData[this.levelIndex[54] + this.units[unit + 2323]];
         ++this.stats[this.canvas.activePlayer ^ 1][7];
         this.stats[this.canvas.activePlayer ^ 1][9] -= this.levelData[this.levelIndex[55] + this.units[unit + 2323]];
      }

      short before = this.stats[owner ^ 1][4];
      this.stats[owner ^ 1][4] = (short)clamp(this.stats[owner ^ 1][4] + this.frameOffsets[this.frameLengths[5] + this.units[unit + 2323]] * this.reserves[owner ^ 1] / 100, 0, 30000);
      int gained = this.stats[owner ^ 1][4] - before;
      this.canvas.score += gained << 1;
      if((this.canvas.flags3 & 2) != 0 && this.canvas.index == -1 && this.canvas.score != CommandHandler.computeScore()) {
         this.canvas.initSlot(2);
      }

      if(this.outcome == 0) {
         if(owner != this.canvas.activePlayer && this.enemyDefeatRule == 0 && this.stats[owner][0] <= 0 && this.stats[owner][1] <= 7) {
            this.outcome = 1;
         }

         if(owner == this.canvas.activePlayer && this.playerDefeatRule == 0 && this.stats[owner][0] <= 0 && this.stats[owner][1] <= 7) {
            this.outcome = 2;
         }
      }

   }

   private boolean updateUnit(int unit) {
      int direction = 0;
      if(unit > 0) {
         direction = this.computeDistance(unit);
      }

      byte target = this.units[1919 + unit * 101 + this.baseIndex];
      int xBase = target > 0?0:5252;
      int yBase = target > 0?101:5353;
      int liveBase = target > 0?1616:5454;
      int stampBase = target > 0?3030:5858;
      int targetIndex = Math.abs(target);
      int ownCost = this.lookupPattern(this.units[0 + this.baseIndex], this.units[101 + this.baseIndex]) >> 3;
      boolean ownInRange = ownCost <= this.formations[1][this.units[2323 + this.baseIndex]];
      int cost = this.computeCost(unit);
      boolean targetInRange = cost <= this.formations[1][this.units[2323 + this.baseIndex]];
      if(unit == 0 && targetInRange) {
         if(targetIndex <= 100 && xBase == 0) {
            this.units[1717 + this.baseIndex] = this.units[xBase + targetIndex];
            this.units[1818 + this.baseIndex] = this.units[yBase + targetIndex];
         }

         this.rangeLimit = this.formations[3][this.units[2323 + this.baseIndex]];
      }

      if(unit == 0 && targetInRange) {
         this.cost = cost;
      }

      if(this.units[1919 + this.baseIndex] == 127 && unit > 0 && cost > this.tactics[1][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + (unit - 1)]]) {
         this.units[2828 + this.baseIndex] &= ~(1 << unit - 1);
         this.units[1515 + this.baseIndex] = 0;
         this.units[1919 + this.baseIndex] = 0;
         this.units[1919 + unit * 101 + this.baseIndex] = 0;
         return false;
      }

      if(targetIndex == 126 && (unit > 0 && (cost > this.tactics[1][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + (unit - 1)]] || this.units[1414 + this.baseIndex] == 1 && !this.isWithinRange(direction,unit)) || this.cellGrid[this.units[1818 + this.baseIndex]][this.units[1717 + this.baseIndex]] < 1001 || this.cellGrid[this.units[1818 + this.baseIndex]][this.units[1717 + this.baseIndex]] > 1200) || targetIndex <= 100 && (((this.units[liveBase + targetIndex] + 1 & 255) <= 1 || this.units[3131 + unit * 101 + this.baseIndex] != this.units[stampBase + targetIndex]) && (targetInRange || this.units[1515 + this.baseIndex] <= 0) || ownInRange && !targetInRange || (unit > 0 || (114688 & 1 << this.units[2323 + this.baseIndex]) != 0 || (this.units[2828 + this.baseIndex] & 64) != 0) && (cost > (unit > 0?this.tactics[1][this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + (unit - 1)]]:this.formations[3][this.units[2323 + this.baseIndex]]) || cost <= (65536 >> this.units[2323 + this.baseIndex] & 1)) || unit > 0 && this.units[1414 + this.baseIndex] == 1 && !this.isWithinRange(direction,unit))) {
         if(unit > 0) {
            this.units[2828 + this.baseIndex] &= ~(1 << unit - 1);
         } else {
            this.units[1515 + this.baseIndex] = 0;
            this.units[1111 + this.baseIndex] = 0;
            this.units[1717 + this.baseIndex] = this.units[0 + this.baseIndex];
            this.units[1818 + this.baseIndex] = this.units[101 + this.baseIndex];
            this.cost = 0;
            this.rangeLimit = 0;
         }

         this.units[1919 + unit * 101 + this.baseIndex] = 0;
         return false;
      }

      if(unit != 0) {
         if((this.units[2828 + this.baseIndex] & 1 << unit - 1) == 0) {
            this.units[707 + (unit - 1) * 101 + this.baseIndex] = (byte)direction;
            if(this.units[404 + (unit - 1) * 101 + this.baseIndex] == this.units[707 + (unit - 1) * 101 + this.baseIndex]) {
               this.units[2828 + this.baseIndex] |= 1 << unit - 1;
            }
         } else {
            this.units[404 + (unit - 1) * 101 + this.baseIndex] = this.units[707 + (unit - 1) * 101 + this.baseIndex] = (byte)direction;
            if((16447 & 1 << this.units[2323 + this.baseIndex]) != 0 && this.units[1414 + this.baseIndex] == 0 && this.units[2323 + this.baseIndex] < 14) {
               this.units[707 + this.baseIndex] = this.units[404 + this.baseIndex] = (byte)direction;
            }
         }
      }

      return true;
   }

   private int computeCost(int idx) {
      byte target = this.units[1919 + idx * 101 + this.baseIndex];
      int dx = (idx != 0 && target <= 100?(target > 0?this.units[target + 0]:(this.levelData[this.levelIndex[59] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + idx - 1]] != 3?this.units[5252 - target]:this.clamp(this.units[0 + this.baseIndex],this.units[6363 - target],this.units[6363 - target] + this.canvas.spriteCommands[18][this.units[5656 - target]] - 1))):this.units[1717 + this.baseIndex]) - this.units[0 + this.baseIndex];
      int dy = (idx != 0 && target <= 100?(target > 0?this.units[target + 101]:(this.levelData[this.levelIndex[59] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + idx - 1]] != 3?this.units[5353 - target]:this.clamp(this.units[101 + this.baseIndex],this.units[6464 - target],this.units[6464 - target] + this.canvas.spriteCommands[19][this.units[5656 - target]] - 1))):this.units[1818 + this.baseIndex]) - this.units[101 + this.baseIndex];
      return dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15?(this.levelData[this.levelIndex[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3:127;
   }

   private int computeDistance(int idx) {
      byte target;
      int dx = ((target = this.units[1919 + idx * 101 + this.baseIndex]) > 100?this.units[1717 + this.baseIndex]:(target > 0?this.units[target + 0]:(idx != 0 && this.levelData[this.levelIndex[59] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + idx - 1]] == 3?this.clamp(this.units[0 + this.baseIndex],this.units[6363 - target],this.units[6363 - target] + this.canvas.spriteCommands[18][this.units[5656 - target]] - 1):this.units[5252 - target]))) - this.units[0 + this.baseIndex];
      int dy = (target > 100?this.units[1818 + this.baseIndex]:(target > 0?this.units[target + 101]:(idx != 0 && this.levelData[this.levelIndex[59] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + idx - 1]] == 3?this.clamp(this.units[101 + this.baseIndex],this.units[6464 - target],this.units[6464 - target] + this.canvas.spriteCommands[19][this.units[5656 - target]] - 1):this.units[5353 - target]))) - this.units[101 + this.baseIndex];
      return Math.abs(dx) <= 15 && Math.abs(dy) <= 15?this.levelData[this.levelIndex[4] + 31 * (dy + 15) + dx + 15] & 7:0;
   }

   private int computeCurrentCost() {
      int dx = (this.units[5757 + this.baseIndex] > 0?this.units[0 + this.units[5757 + this.baseIndex]]:this.units[5252 - this.units[5757 + this.baseIndex]]) - this.units[5252 + this.baseIndex];
      int dy = (this.units[5757 + this.baseIndex] > 0?this.units[101 + this.units[5757 + this.baseIndex]]:this.units[5353 - this.units[5757 + this.baseIndex]]) - this.units[5353 + this.baseIndex];
      return Math.abs(dx) <= 15 && Math.abs(dy) <= 15?this.levelData[this.levelIndex[4] + 31 * (dy + 15) + dx + 15] & 7:0;
   }

   /** Whether the turn between the given direction and the unit's facing, wrapping over 8 directions, is within the allowed limit. */
   private boolean isWithinRange(int facingA, int slot) {
      int low = Math.min(facingA, this.units[404 + this.baseIndex]);
      int high = Math.max(facingA, this.units[404 + this.baseIndex]);
      return Math.min(high - low, low + 8 - high) <= this.levelData[this.levelIndex[51] + this.levelData[this.levelIndex[44] + this.units[2323 + this.baseIndex] * 3 + (slot - 1)]];
   }

   final void recalcRow(int row) {
      short previous = 0;
      if(row == this.canvas.activePlayer) {
         previous = this.canvas.playerScores[row][3];
      }

      this.canvas.playerScores[row][3] = 0;
      this.canvas.playerScores[row][2] = 0;

      for(int slot = row * 50 + 1; slot <= (row + 1) * 50; ++slot) {
         if((this.units[slot + 5454] + 1 & 255) > 1) {
            if((this.units[slot + 5656] == 1 || this.units[slot + 5656] == 9) && (this.units[slot + 6060] & 1) == 0) {
               this.canvas.playerScores[row][3] += this.sightRange[row];
            }

            this.canvas.playerScores[row][2] += this.levelData[this.levelIndex[72] + this.units[slot + 5656]];
         }
      }

      if(row == this.canvas.activePlayer && previous < this.canvas.playerScores[row][3]) {
         GameState.keyBuffer[8] = 0;
      }

      int used = 0;

      for(int slot = row * 50 + 1; slot <= (row + 1) * 50; ++slot) {
         if((this.units[slot + 5454] + 1 & 255) > 1) {
            if(used + this.levelData[this.levelIndex[72] + this.units[slot + 5656]] <= this.canvas.playerScores[row][3]) {
               this.units[slot + 7171] = 1;
               used += this.levelData[this.levelIndex[72] + this.units[slot + 5656]];
            } else {
               this.units[slot + 7171] = 0;
            }
         }
      }

   }

    final void applyEvent(int eventMask) {
        switch (eventMask) {
            case 0:
                formations[2][1] += 2;
                formations[2][3] += 2;
                formations[2][5] += 2;
                markBit(1);
                return;
            case 1:
                regenIntervals[0][1] /= 3;
                return;
            case 2:
                tactics[2][1] -= 2;
                return;
            case 3:
                tactics[0][1] += 2;
                formations[4][1] += 2;
                return;
            case 4:
                tactics[0][16] += 4;
                formations[4][3] += 4;
                return;
            case 5:
                GameState.codeBuffer[1]++;
                markBit(6);
                return;
            case 6:
                levelHeader[3] = 7;
                // Retypes slots 1-100 from 18 to 7, then does the same in the levelData range
                // levelIndex[130] to levelIndex[131], so both agree with levelHeader[3].
                for (int i = 1; i <= 100; i++) {
                    if (units[i + 2323] == 18) {
                        units[i + 2323] = 7;
                    }
                }
                for (int i = levelIndex[130]; i < levelIndex[131]; i++) {
                    if (levelData[i] == 18) {
                        levelData[i] = 7;
                    }
                }
                return;
            case 7:
                tactics[0][11] += 5;
                tactics[0][13] += 8;
                formations[4][11] += 8;
                formations[4][17] += 8;
                formations[4][9] += 5;
                return;
            case 8:
                // This loop must run before the formations[0] decrements below, because each unit's
                // new 1212 value is looked up with its type's old formations[0] entry. The mask
                // 16447 has bits 0-5 and 14 set, so this pass covers slot 1-50 units whose type is
                // outside that set. Case 27 covers slots 51-100 with types inside it, and case 32
                // covers them with types outside it.
                for (int i = 1; i <= 50; i++) {
                    if (((1 << units[i + 2323]) & 16447) == 0) {
                        int side = units[i + 404] & 1;
                        int index = formations[0][units[i + 2323]];
                        int f = levelData[levelIndex[20 + (side << 1)] + index];
                        units[i + 1212] = levelData[levelIndex[25 + side] + f + units[i + 1212]];
                    }
                }
                formations[0][7]--;
                formations[0][18]--;
                formations[0][9]--;
                formations[0][11]--;
                formations[0][17]--;
                formations[0][13]--;
                formations[0][16]--;
                markBit(9);
                markBit(10);
                markBit(11);
                markBit(12);
                markBit(13);
                GameState.codeBuffer[2]++;
                return;
            case 9:
                formations[2][7] += 2;
                formations[2][18] += 2;
                formations[2][9] += 2;
                formations[2][11] += 2;
                formations[2][17] += 2;
                formations[2][13] += 2;
                formations[2][16] += 2;
                return;
            case 10:
                regenIntervals[0][0] /= 3;
                return;
            case 11:
                tactics[2][11] -= 2;
                tactics[2][13] -= 2;
                return;
            case 12:
                levelHeader[5] = 11;
                for (int i = 1; i <= 100; i++) {
                    if (units[i + 2323] == 17) {
                        units[i + 2323] = 11;
                    }
                }
                GameState.profileBuffer[5]++;
                for (int i = levelIndex[130]; i < levelIndex[131]; i++) {
                    if (levelData[i] == 17) {
                        levelData[i] = 11;
                    }
                }
                return;
            case 13:
                GameState.codeBuffer[2]++;
                markBit(14);
                return;
            case 14:
                tactics[0][21] += 10;
                tactics[1][21] += 2;
                formations[3][16] += 2;
                formations[4][13] += 5;
                return;
            case 15:
                sightRange[0] = 8;
                recalcRow(0);
                return;
            case 16:
                moveRange[0] = 9;
                return;
            case 17:
                canvas.saveSlot[0] += 2;
                GameState.authBuffer[15]++;
                GameState.flagsBuffer[0] = 20;
                levelRules[15] = 20;
                return;
            case 18:
                GameState.codeBuffer[0]++;
                return;
            case 19:
                productionRates[1] = 7;
                return;
            case 20:
                productionRates[2] = 7;
                return;
            case 21:
                incomeRates[0] = 120;
                return;
            case 22:
                reserves[0] = 30;
                return;
            case 23:
                GameState.versionBuffer[0] = 25;
                return;
            case 24:
                formations[2][0]++;
                formations[2][2]++;
                formations[2][4]++;
                formations[2][14]++;
                return;
            case 25:
                regenIntervals[1][1] /= 3;
                return;
            case 26:
                tactics[0][0]++;
                tactics[0][2]++;
                tactics[0][3]++;
                formations[4][0]++;
                formations[4][4]++;
                return;
            case 27:
                for (int i = 51; i <= 100; i++) {
                    if (((1 << units[i + 2323]) & 16447) != 0) {
                        int s = units[i + 404] & 1;
                        int t = formations[0][units[i + 2323]];
                        int f = levelData[levelIndex[20 + (s << 1)] + t];
                        units[i + 1212] = levelData[levelIndex[25 + s] + f + units[i + 1212]];
                    }
                }
                formations[0][0]--;
                formations[0][2]--;
                formations[0][4]--;
                formations[0][14]--;
                return;
            case 28:
                tactics[1][15]++;
                formations[3][2]++;
                formations[1][2]++;
                return;
            case 29:
                GameState.codeBuffer[4]++;
                markBit(30);
                return;
            case 30:
                tactics[0][3] += 2;
                tactics[1][3] += 2;
                formations[1][14] += 2;
                formations[3][14] += 2;
                formations[1][4] += 2;
                formations[4][4] += 2;
                return;
            case 31:
                tactics[0][4]++;
                tactics[0][5]++;
                formations[4][6]++;
                formations[4][8]++;
                return;
            case 32:
                for (int i = 51; i <= 100; i++) {
                    if (((1 << units[i + 2323]) & 16447) == 0) {
                        int side = units[i + 404] & 1;
                        int index = formations[0][units[i + 2323]];
                        int f = levelData[levelIndex[20 + (side << 1)] + index];
                        units[i + 1212] = levelData[levelIndex[25 + side] + f + units[i + 1212]];
                    }
                }
                formations[0][6]--;
                formations[0][8]--;
                formations[0][10]--;
                formations[0][15]--;
                formations[0][12]--;
                markBit(33);
                markBit(34);
                markBit(35);
                markBit(36);
                markBit(37);
                GameState.codeBuffer[5]++;
                return;
            case 33:
                formations[2][6]++;
                formations[2][8]++;
                formations[2][10]++;
                formations[2][15]++;
                formations[2][12]++;
                return;
            case 34:
                regenIntervals[1][0] /= 3;
                return;
            case 35:
                tactics[2][12] -= 2;
                tactics[2][14] -= 2;
                return;
            case 36:
                levelData[levelIndex[63] + 10] = 15;
                return;
            case 37:
                GameState.codeBuffer[5]++;
                markBit(38);
                return;
            case 38:
                tactics[0][20] += 2;
                tactics[1][20] += 2;
                formations[1][12] += 2;
                return;
            case 39:
                sightRange[1] = 8;
                recalcRow(1);
                return;
            case 40:
                moveRange[1] = 9;
                return;
            case 41:
                GameState.codeBuffer[3]++;
                markBit(42);
                return;
            case 42:
                GameState.codeBuffer[3]++;
                return;
            case 43:
                productionRates[4] = 7;
                return;
            case 44:
                productionRates[5] = 7;
                return;
            case 45:
                incomeRates[1] = 120;
                return;
            case 46:
                reserves[1] = 30;
                return;
            case 47:
                GameState.versionBuffer[1] = 25;
                return;
            default:
                return;
        }
    }

    // Sets the event's bit in bitsB unless bitsC already has it
    private void markBit(int eventMask) {
        if ((bitsC & (1L << eventMask)) == 0L) {
            checkValue |= 1L << eventMask;
        }
    }

    /**
     * Each call also advances canvas.animationStep, wrapping at 64. The shift is index % 24, so
     * index 25 shifts by 1. Bits pushed past bit 31 are lost.
     */
    final int decodeChar(String encoded, int index) {
        canvas.animationStep = (byte) ((canvas.animationStep + 1) & 63);
        return encoded.charAt(index) << (index % 24);
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value < max ? value : max;
    }

    /**
     * Stores this.bestIndex as the target of {@code unit} in priority slot prio. bestIndex, bestX and bestY
     * must come from a preceding findTarget.
     */
    private void storeTarget(int unit, int prio, boolean search) {
        // A type with no positive formations[3] entry records nothing. Only a prio-0 call with search
        // set starts a fresh search from the unit's position.
        if (formations[3][units[unit + 2323]] <= 0) {
            if (prio == 0 && search) {
                beginSearch(units[unit + 0], units[unit + 101], formations[1][units[unit + 2323]], (unit - 1) / 50);
            }
            return;
        }
        if (prio > 0 && units[1919 + prio * 101 + unit] != this.bestIndex) {
            units[unit + 2828] &= ~(1 << (prio - 1));
        }
        units[1919 + prio * 101 + unit] = (byte) this.bestIndex;
        if (this.bestIndex <= 100) {
            units[3131 + prio * 101 + unit] = this.bestIndex > 0 ? units[3030 + this.bestIndex] : units[5858 - this.bestIndex];
        }
        if (prio == 0) {
            units[unit + 1717] = (byte) this.bestX;
            units[unit + 1818] = (byte) this.bestY;
            units[unit + 1111] = 0;
            units[unit + 707] = units[unit + 404];
            // For the base unit, bestValue is its type's formations[3] entry while it holds a
            // prio-0 target, and 0 otherwise. currentCost is then recomputed.
            if (unit == this.baseIndex) {
                this.rangeLimit = units[1919 + this.baseIndex] != 0 ? (int) formations[3][units[2323 + this.baseIndex]] : 0;
                this.cost = computeCost(0);
            }
            if (search) {
                beginSearch(units[unit + 0], units[unit + 101], formations[1][units[unit + 2323]], (unit - 1) / 50);
            }
        }
    }

    final void insertCell(int i) {
        try {
            int side;
            int cc;
            int cr;
            // A positive i is a unit of group 0 or 1, placed by units[i] and units[i+101]. A
            // negative i is entry -i of group 2 or 3, placed by the 5252 and 5353 blocks.
            // Coordinates are shifted right by 4, so each cell spans 16 units; x 37 falls in
            // column 2.
            if (i > 0) {
                side = (i - 1) / 50;
                cc = units[i + 0] >> 4;
                cr = units[i + 101] >> 4;
            } else {
                i = -i;
                side = ((i - 1) / 50) + 2;
                cc = units[i + 5252] >> 4;
                cr = units[i + 5353] >> 4;
            }
            // Ids are relative to the group's first index, so they run 0 to 49 in bucketNext.
            int firstId = levelData[levelIndex[10] + side];
            int id = i - firstId;
            byte[] next = bucketNext[side];
            byte[][] heads = bucketHeads[side];
            next[id] = heads[cr][cc];
            heads[cr][cc] = (byte) id;
        } catch (Exception e) {
        }
    }

    private void removeCell(int i) {
        int side;
        int cc;
        int cr;
        if (i > 0) {
            side = (i - 1) / 50;
            cc = units[i + 0] >> 4;
            cr = units[i + 101] >> 4;
        } else {
            i = -i;
            side = ((i - 1) / 50) + 2;
            cc = units[i + 5252] >> 4;
            cr = units[i + 5353] >> 4;
        }
        int firstId = levelData[levelIndex[10] + side];
        int id = i - firstId;
        byte[][] heads = bucketHeads[side];
        if (heads[cr][cc] != id) {
            for (byte node = heads[cr][cc]; node != -1; node = bucketNext[side][node]) {
                if (bucketNext[side][node] == id) {
                    bucketNext[side][node] = bucketNext[side][id];
                    break;
                }
            }
        } else {
            heads[cr][cc] = bucketNext[side][id];
        }
        bucketNext[side][id] = -1;
    }

    private void beginSearch(byte x, byte y, int range, int searchType) {
        setSearchArea(x, y, range);
        this.aiRight = searchType;
        findTarget(x, y, 1, range, 0);
    }

    final void setSearchArea(byte x, byte y, int r) {
        this.bestDist = 127;
        this.loX = clamp((x - r) >> 4, 0, 7);
        this.hiX = clamp((x + r) >> 4, 0, 7);
        this.loY = clamp((y - r) >> 4, 0, 7);
        this.hiY = clamp((y + r) >> 4, 0, 7);
    }

    final boolean findTarget(byte startX, byte startY, int flag, int maxRange, int search) {
        byte prio;
        int marker;
        int xArray = this.aiRight < 2 ? 0 : 5252;
        int yArray = this.aiRight < 2 ? 101 : 5353;
        int healthBase = this.aiRight < 2 ? 1616 : 5454;
        byte bestPrio = -1;
        if (flag != 1) {
            this.bestIndex = 0;
        }
        this.cellCol = this.loX;
        while (cellCol <= this.hiX) {
            this.minRow = this.loY;
            while (minRow <= this.hiY) {
                this.cursorIndex = bucketHeads[this.aiRight][minRow][cellCol];
                while (cursorIndex >= 0) {
                    this.index = cursorIndex + levelData[levelIndex[10] + aiRight];
                    if (this.aiRight >= 2) {
                        byte kind = units[5656 + index];
                        this.nearX = clamp(startX, units[6363 + index], units[6363 + index] + canvas.spriteCommands[18][kind] - 1);
                    } else {
                        this.nearX = units[xArray + index];
                    }
                    if (this.aiRight >= 2) {
                        byte kind = units[5656 + index];
                        this.nearY = clamp(startY, units[6464 + index], units[6464 + index] + canvas.spriteCommands[19][kind] - 1);
                    } else {
                        this.nearY = units[yArray + index];
                    }
                    if (flag == 1) {
                        marker = aiRight & 1;
                    } else {
                        marker = (aiRight & 1) ^ 1;
                    }
                    int visible = (canvas.paletteCache[marker][1][nearX >> 5][nearY] >> (nearX & 31)) & 1;
                    if (visible != 0) {
                        this.dx = nearX - startX;
                        this.dy = nearY - startY;
                        this.dist = (levelData[levelIndex[4] + (((dy >= -15 && dy <= 15) ? dy + 15 : 0) * 31) + ((dx < -15 || dx > 15) ? 0 : dx + 15)] & 255) >> 3;
                        if (flag > 0) {
                            if (flag == 1) {
                                if (this.dist <= maxRange && units[1515 + index] <= 0 && units[1919 + index] == 0 && (units[2929 + index] & 96) == 0) {
                                    // flag 1 never resets bestIndex, bestX or bestY, so
                                    // storeTarget uses the values held when this search began. It
                                    // is passed false because true would start a nested search
                                    // that overwrites cellCol, minRow, cursorIndex and index
                                    // partway through the walk.
                                    storeTarget(index, 0, false);
                                }
                            } else if (this.dist <= maxRange) {
                                this.bestIndex += units[1616 + index];
                                if (bestIndex >= flag) {
                                    return true;
                                }
                            }
                        } else if ((units[healthBase + index] + 1 & 255) > 1 && this.dist <= maxRange && (flag < 0 || directionIndex == 0 || units[baseIndex + 1414] == 0 || isWithinRange(levelData[levelIndex[4] + ((dy + 15) * 31) + dx + 15] & 7, directionIndex))) {
                            this.dist = (this.dist + maxRange) - 1;
                            this.dist %= maxRange + 1;
                            if (this.aiRight < 2) {
                                prio = levelData[levelIndex[53] + units[2323 + index]];
                            } else {
                                prio = levelData[levelIndex[71] + units[5656 + index]] >= 0 ? (byte) 1 : (byte) 0;
                            }
                            if (prio > bestPrio || (this.dist < this.bestDist && prio == bestPrio)) {
                                this.bestDist = this.dist;
                                bestPrio = prio;
                                if (this.aiRight < 2 || search <= 1) {
                                    this.bestX = nearX;
                                } else {
                                    this.bestX = units[xArray + index];
                                }
                                if (this.aiRight < 2 || search <= 1) {
                                    this.bestY = nearY;
                                } else {
                                    this.bestY = units[index + yArray];
                                }
                                this.bestIndex = index * (1 - (this.aiRight & 254));
                            }
                        }
                    }
                    cursorIndex = bucketNext[this.aiRight][cursorIndex];
                }
                this.minRow++;
            }
            this.cellCol++;
        }
        if (flag <= 1 && bestDist < 127) {
            return true;
        }
        return false;
    }

    final void computeVisibility() {
        this.side = 0;
        while (side < 2) {
            for (int f = 0; f < 4; f++) {
                for (int col = 0; col < 128; col++) {
                    canvas.paletteCache[side][1][f][col] = GameState.teamBases[side] >= canvas.turnTicks && GameState.teamRoster[side][16] != 0 ? -1 : 0;
                }
            }
            if (GameState.teamBases[side] < canvas.turnTicks || GameState.teamRoster[side][16] == 0) {
                for (int i = (side * 50) + 1; i <= (side + 1) * 50; i++) {
                    if (units[i + 1616] != 0) {
                        markSpan(units[i + 0], units[i + 101], formations[1][units[i + 2323]]);
                    }
                }
                for (int enemy = (side ^ 1) * 50; enemy <= ((side ^ 1) + 1) * 50; enemy++) {
                    if (units[enemy + 1616] != 0 && (units[enemy + 2828] & 7) != 0) {
                        markSpan(units[enemy + 0], units[enemy + 101], 0);
                    }
                }
                for (int building = (side * 50) + 1; building <= (side + 1) * 50; building++) {
                    if (units[building + 5454] != 0) {
                        if ((units[building + 6060] & 1) == 0) {
                            markSpan(units[building + 5252], units[building + 5353], levelParams[units[building + 5656]]);
                        } else {
                            markColumn(units[building + 6363], units[building + 6464], canvas.spriteCommands[18][units[building + 5656]], canvas.spriteCommands[19][units[building + 5656]]);
                        }
                    }
                }
                for (int enemyBuilding = (side ^ 1) * 50; enemyBuilding <= ((side ^ 1) + 1) * 50; enemyBuilding++) {
                    if (units[enemyBuilding + 5454] != 0 && units[enemyBuilding + 5757] != 0) {
                        markColumn(units[enemyBuilding + 6363], units[enemyBuilding + 6464], canvas.spriteCommands[18][units[enemyBuilding + 5656]], canvas.spriteCommands[19][units[enemyBuilding + 5656]]);
                    }
                }
            }
            for (int word = 0; word < 4; word++) {
                for (int row = 0; row < 128; row++) {
                    canvas.paletteCache[side][0][word][row] |= canvas.paletteCache[side][1][word][row];
                }
            }
            side++;
        }
    }

    private void markSpan(int x, int y, int radius) {
        this.step = 0;
        while (step <= radius << 1) {
            if (y - radius + step >= 0) {
                if (y - radius + step >= height) {
                    return;
                }
                this.delta = Math.min(levelData[levelIndex[6] + 15 - radius + step] - levelData[levelIndex[7] + radius], (radius << 1) + 1);
                markBits(x - (delta >> 1), y - radius + step, delta);
            }
            step++;
        }
    }

    private void markColumn(int x, int y, int width, int count) {
        this.step = 0;
        while (step < count) {
            if (y + step >= 0) {
                if (y + step >= height) {
                    return;
                }
                markBits(x, y + step, width);
            }
            step++;
        }
    }

    // Sets `width` bits starting at column x in row y, split over four 32-bit words
    private void markBits(int x, int y, int width) {
        // Writes into layer readyFlag of this.side. A width of 32 wraps to 1 << 0, so m is 0 and
        // nothing is marked. For example, x 30 with width 5 gives word 0 the mask m << 30 (columns
        // 30-31) and word 1 the mask 31 >> 2 = 7 (columns 32-34). With a negative x, only the
        // columns at 0 or above are kept.
        int m = (1 << width) - 1;
        this.word = 0;
        while (word < 4) {
            this.mask = 0;
            if (x >= word << 5) {
                if (x < (word + 1) << 5) {
                    this.mask = m << (x - (word << 5));
                }
            } else if (x + width >= word << 5) {
                this.mask = m >> ((word << 5) - x);
            }
            if (mask != 0) {
                canvas.paletteCache[side][readyFlag][word][y] |= mask;
            }
            word++;
        }
    }

    final short getTable(int col, int row) {
        return frameSequences[col][row];
    }

    final short getPrime(int i) {
        return effectFrames[i];
    }

    public static final int getSeed() {
        return GameUtil.randomInRange(21693, 35335);
    }

    static int verifyLicense(MIDlet midlet, Hashtable hashtable, String keyPrefix, int mode) {
        int seed = getSeed();
        String encKey = null;
        try {
            String version = new String(headerKeyA);
            String expected = midlet.getAppProperty(version);
            encKey = (String) GameUtil.settings.get(keyPrefix);
            String decoded = new String(GameUtil.hexToBytes(encKey, mode, false));
            if (expected.equals(decoded)) {
                hashtable.put(version, seed + "");
                String pro = new String(headerKeyF);
                expected = midlet.getAppProperty(pro);
                if (expected.equals("1.1")) {
                    hashtable.put(version, "1.1");
                } else {
                    hashtable.put(version, "1.0");
                }
                pro = new String(headerKeyI);
                expected = midlet.getAppProperty(pro);
                if (expected.equals("1.0")) {
                    hashtable.put(version, "1.0");
                } else {
                    hashtable.put(version, "2.0");
                }
            } else {
                String altKey = new String(headerKeyC);
                expected = midlet.getAppProperty(altKey);
                if (expected.equals(decoded)) {
                    hashtable.put(version, (-seed) + "");
                }
            }
        } catch (Exception e) {
            if (encKey == null) {
                int negated = -seed;
                hashtable.put(new String(headerKeyA), negated + "");
                return negated;
            }
        }
        return seed;
    }
}
