import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Process-wide game state held in static fields. Nothing here is synchronized, so code on
 * different threads must order its own access.
 */
public class GameState {
   /**
    * The final arrays have fixed lengths. Only their contents can change, so writers must stay
    * within these sizes.
    */
   static final byte[] scratchBuffer = new byte[3000];
   static final short[] indexTable = new short[21];
   static final short[] widthTable = new short[20];
   static final byte[] flagTable = new byte[20];
   static final byte[] levelTable = new byte[20];
   static final short[] offsetTable = new short[20];
   /**
    * Holds 17 rows of 20 bytes, indexed as grid[row][col].
    */
   static final byte[][] grid = new byte[17][20];
   static final byte[] mapData = new byte[24000];
   static final short[] dataOffsets = new short[21];
   static final byte[] opcodeTableA = new byte[]{(byte)-1, (byte)10, (byte)20, (byte)40, (byte)-1, (byte)-1, (byte)41, (byte)41, (byte)43, (byte)-1, (byte)114, (byte)83, (byte)-1, (byte)-1, (byte)44, (byte)-1, (byte)16, (byte)83};
   static final byte[] opcodeTableB = new byte[]{(byte)-1, (byte)-1, (byte)108, (byte)-1, (byte)-1, (byte)110, (byte)41, (byte)43, (byte)112, (byte)109, (byte)109, (byte)91};
   static final byte[] opcodeTableC = new byte[]{(byte)83, (byte)41, (byte)41, (byte)41, (byte)41, (byte)43, (byte)43, (byte)43, (byte)43};
   static final byte[] opcodeTableD = new byte[]{(byte)-1, (byte)-1, (byte)71, (byte)83, (byte)113};
   static boolean isPaused;
   static boolean isLoading;
   static boolean isOnline;
   static int selectedIndex;
   static int lastSelection = -1;
   static final byte[] textBuffer = new byte[1000];
   static int currentPage;
   static int pageCount;
   static int currentState;
   static final byte[] saveBuffer = new byte[15000];
   static int saveSize;
   static int cursorX;
   static int cursorY;
   public static int maxUnits = 0;
   static byte[] stateBytes = null;
   static short[] stateOffsets = null;
   static byte[][] tileSet = null;
   static short[][] spriteFrames = null;
   static int[][] spriteOffsets = null;
   static byte[] paletteData = null;
   static byte[] musicData = null;
   static byte[] effectData = null;
   static int unitCount;
   static int mapHeight;
   static byte[][] tileFlags = null;
   static int[][] tileIndices = null;
   static byte[][] objectData = null;
   static short[][] objectPositions = null;
   static short[][] objectStates = null;
   static short[] unitHealth = null;
   static byte[] unitTypes = null;
   static short[] unitPositions = null;
   static byte[] unitOwners = null;
   static byte[] unitFlags = null;
   static final short[] playerStats = new short[7];
   static final int[] teamScores = new int[2];
   static final int[] teamCounts = new int[2];
   static final int[] teamBases = new int[2];
   static final byte[][] teamRoster = new byte[2][17];
   static int turnNumber;
   static int energy;
   static int gold;
   static int wood;
   static int food;
   static final byte[] inventory = new byte[25];
   static int inventoryCount;
   static final byte[] equipment = new byte[25];
   static int equipmentCount;
   static final byte[] questFlags = new byte[50];
   static int questCount;
   static byte weatherType;
   static final byte[] skillLevels = new byte[25];
   static int skillPoints;
   static final byte[] buildingLevels = new byte[30];
   static int buildingCount;
   static final byte[] armyCounts = new byte[30];
   static int armyTotal;
   static final byte[] armyTypes = new byte[30];
   static int armyCapacity;
   static final byte[] messageBuffer = new byte[120];
   static int messageCount;
   static byte[] mailData;
   static int mailCount;
   static int mailIndex;
   static int mailSlot;
   static byte diplomacyState;
   static byte allianceState;
   static long lastTickTime;
   static byte[][] chatLines;
   static byte[][] chatSenders;
   static byte[] chatBuffer;
   static int chatCount;
   static final byte[] costTable = new byte[]{(byte)1, (byte)2, (byte)5, (byte)10, (byte)0, (byte)0, (byte)0, (byte)0};
   static final short[] tradeValues = new short[50];
   static final String[][] labelTable = new String[3][50];
   public static final byte[] charMap = new byte[]{(byte)72, (byte)100, (byte)50, (byte)95, (byte)98, (byte)99, (byte)71, (byte)114, (byte)86, (byte)69, (byte)68, (byte)82, (byte)102, (byte)117, (byte)122, (byte)80, (byte)73, (byte)87, (byte)66, (byte)56, (byte)78, (byte)89, (byte)45, (byte)113, (byte)81, (byte)54, (byte)109, (byte)120, (byte)76, (byte)75, (byte)90, (byte)106, (byte)52, (byte)108, (byte)79, (byte)110, (byte)53, (byte)121, (byte)74, (byte)105, (byte)77, (byte)65, (byte)116, (byte)115, (byte)97, (byte)85, (byte)88, (byte)67, (byte)84, (byte)57, (byte)112, (byte)111, (byte)119, (byte)70, (byte)49, (byte)104, (byte)103, (byte)83, (byte)48, (byte)101, (byte)51, (byte)107, (byte)118, (byte)55};
   static int encodeIndex;
   static final byte[] letterBuffer = new byte[26];
   static int letterCount;
   static final byte[] wordBuffer = new byte[1000];
   static int wordCount;
   static final byte[] digitBuffer = new byte[6];
   static final short[] timers = new short[3];
   static int timerCount;
   static final byte[] hourBuffer = new byte[5];
   static final byte[][] dateBuffers = new byte[2][6];
   static final short[] durations = new short[3];
   static boolean isTimerActive;
   static int timerIndex;
   static long startTime;
   static int elapsedTime;
   static final byte[] nameBuffer = new byte[25];
   /**
    * Stored as bytes, so each entry must stay at or below 127; 100 is the largest used here.
    */
   static final byte[] speedSteps = new byte[]{(byte)10, (byte)25, (byte)50, (byte)100};
   static final byte[] zoomLevels = new byte[]{(byte)25, (byte)50, (byte)100};
   static final byte[] keyBuffer = new byte[16];
   static final byte[] codeBuffer = new byte[6];
   static int hoverIndex;
   static int selectedItem;
   static final int[] intervalSeconds = new int[]{30, 60, 120, 360, 720, 1440, 2880, 7200, 14400, 43200, 65535};
   static final byte[] iconBuffer = new byte[5];
   static Form inputForm;
   static Command okCommand;
   static Command cancelCommand;
   static TextField inputField;
   public static int loadedLevel = 0;
   public static byte[] levelData = null;
   public static short[] levelOffsets = null;
   public static int[] levelSizes = null;
   public static byte[] scriptData = null;
   public static byte[] graphicsData = null;
   public static int[] frameIndices = null;
   public static int[] frameWidths = null;
   public static int[] frameHeights = null;
   public static byte[][] animationData = null;
   public static int[][] animationFrames = null;
   public static int[] animationTimes = null;
   public static byte[] tileData = null;
   public static short[] tileIndexMap = null;
   public static byte[] pageBuffer = null;
   public static short[] colorMap = null;
   public static byte[] soundIndex = null;
   public static byte[] soundBuffer = null;
   public static byte[] musicIndex = null;
   public static short[] musicOffsets = null;
   public static short[] musicLengths = null;
   public static short[] musicTempos = null;
   public static short[] musicPitches = null;
   public static int[] soundLengths = null;
   public static short[][] soundTable = null;
   public static byte[] voiceData = null;
   public static short[] voiceOffsets = null;
   public static CommandHandler game;
   public static PlayerUnit random;
   public static TextPanel unitController;
   public static AudioController request;
   public static byte[] settingsData;
   public static String lastError;
   /**
    * Two rows of 7, the same length as playerStats.
    */
   public static final short[][] statTable = new short[][]{new short[7], new short[7]};
   public static final byte[] recordNames = new byte[50];
   public static final byte[] recordTimes = new byte[50];
   public static final byte[] recordScores = new byte[50];
   public static final byte[] recordLevels = new byte[50];
   public static final byte[] recordKills = new byte[50];
   public static final byte[] recordDeaths = new byte[50];
   public static final byte[] recordFlags = new byte[50];
   public static final byte[] recordTags = new byte[50];
   public static final byte[][] bitmapMatrix = new byte[128][128];
   protected static String currentLabel = null;
   protected static int[] pathNodes = null;
   protected static int pathLength;
   protected static int pathStep;
   protected static long deadlineTime;
   protected static int retryCount;
   protected static int retryLimit;
   protected static int pageIndex;
   protected static int pageSize;
   protected static int maxPages;
   protected static int totalPages;
   protected static boolean isDirty;
   protected static int cursorRow;
   protected static int cursorCol;
   protected static int viewOffset;
   protected static int viewHeight;
   protected static int scrollStep;
   protected static int maxScroll;
   protected static int selectedRow;
   protected static int selectedCol;
   protected static int hoverRow;
   protected static int hoverCol;
   protected static int dragStartX;
   protected static int dragStartY;
   protected static int dragEndX;
   protected static int dragEndY;
   protected static int toastTimer;
   protected static int toastDuration;
   protected static int animPhase;
   protected static int animSpeed;
   protected static int shakeAmount;
   protected static int shakeTimer;
   protected static int flashTimer;
   protected static int flashColor;
   protected static byte menuState;
   protected static int menuIndex;
   protected static int menuCount;
   protected static int submenuIndex;
   protected static int focusIndex;
   protected static int tabIndex;
   protected static int tabCount;
   protected static int buttonIndex;
   protected static int buttonCount;
   protected static String statusText = null;
   protected static String titleText = null;
   protected static int lastKey = -1;
   protected static boolean isPressed = false;
   protected static boolean isReleased = false;
   protected static int lastPointer = -1;
   protected static boolean isSoundOn = true;
   protected static byte musicVolume = 0;
   protected static Object loadedResource = null;
   protected static final int[] keyStates = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
   public static short[] cityData = null;
   public static short[] unitData = null;
   public static final byte[] profileBuffer = new byte[14];
   public static final byte[] authBuffer = new byte[20];
   public static final byte[] flagsBuffer = new byte[2];
   public static final byte[] versionBuffer = new byte[2];
   /**
    * Read afresh on every connection attempt, so assigning it affects only later connects.
    */
   public static String serverHost = "game-server.example";
   private static String serverDomain = "game-portal.example";
   public static boolean isFullscreen = false;
   public static boolean soundEnabled = false;
   public static boolean vibrationEnabled = false;
   public static boolean isTutorial = false;
   public static boolean isNetworkGame = false;
   public static long lastSaveTime = 0L;





   // Statics the canvas reads, under the names it uses (through GameState and the holder
   // names below). Arrays with a size known from their readers are allocated here; the others
   // are allocated by the code that fills them.
   static int sizeClass;
   static int screenHeight;
   static int maxMusicTracks;
   static int defaultStep;
   static int seedValue;
   static int bonusPackState;
   static int fontCount;
   static String splash;
   static String[] pendingOptions;
   static String[] optionsBackup;
   // Input box text and the menu state of the canvas.
   static byte[] textBuf = new byte[120];
   static byte[] textTemplate = new byte[120];
   static int textLen;
   static int selStart;
   static int selEnd;
   static int wrapStart;
   static byte[] inputBytes;
   static int inputLength;
   // Menu item bits: word id >> 5, bit id & 31; applyAction clears and sets them per screen.
   static final int[] flagsArr = {-1, -1, -1, -1, -1, -1};
   static int gameStage;
   static boolean menuOpen;
   static boolean needsReload;
   static int lastSelected;
   static int hintIndex;
   static boolean introSeen;
   static boolean showIntro;
   static boolean isTrial;
   static int pendingMode;
   static int altMode;
   static boolean keyReady;
   static int[] levelStats = new int[6];
   static int[] counts;
   static int[] ownerFlags;
   static int curSet;
   static int curIndex;
   static int currentTarget;
   static int selectedIdx;
   static int[] itemIds;
   static short[] itemStarts;
   static byte[] itemNames;
   static short[] targetCounts;
   static int[] keyCodes;
   static int pendingState;
   static boolean listMode;
   static boolean editMode;
   static boolean extendedMode;
   static int listOffset;
   // The dialog on screen 125.
   static String dialogMessage;
   static String dialogTitle;
   static int dialogReturnState;
   static int dialogType;
   static boolean dialogChoice;
   static boolean dialogButtons;
   static boolean dialogSingle;
   static int savedWantsRestart;
   static byte[] firstLimits;
   static byte[] secondLimits;
   static int[] selectedUnit;
   // Records of the server reply (CH3/CH4 readers).
   static byte[] battleState;
   static int stateLength;
   static int step;
   static int activeSide;
   static int[] sideOrder = new int[2];
   static int[][] playerIds;
   static byte[] sideNames;
   static short[] sideNameIndex;
   static byte[] raceNames;
   static short[] raceIndex;
   static byte[][] sideUnitNames;
   static short[][] sideUnitIndex;
   static int[][] sideCounts;
   static byte[][] sideStats;
   static short[] sideTurnLength;
   static byte[][] itemStats;
   static int[] itemValues;
   static int[] itemRates;
   static int[] itemLevels;
   static int[][] itemPoints;
   static short[][] itemBonuses;
   static int[] itemFlags;
   static byte[] nameTexts;
   static short[] nameIndex;
   static byte[] itemTexts;
   static short[] itemTextIndex;
   static byte[] itemCurses;
   static byte[] itemCurseTexts;
   static short[] itemCurseIndex;
   static byte[] unitTypeText;
   static int unitTypeLength;
   static byte[] unitNoteText;
   static int unitNoteLength;
   // The game types of the last code-20 reply; the new game's request sends one as optionCodes.
   static short[] tableIds = new short[50];
   static byte[] packet = new byte[1024];
   static int readPos;
   static int lastSeq;
   static int listCursor;
   static int pendingEvent;
   static boolean eventPending;
   static final byte[] headerFlags = new byte[6];
   static final short[] headerValues = new short[3];
   static final short[] limits = new short[3];
   static byte[] options;
   static int optionCount;
   static byte[] extras;
   static int extraCount;
   static byte headerMode;
   static byte[] entries;
   static int entryCount;
   // The own profile as showItem(-1) reads it: the fields of the profile record (code 4).
   static byte[] carriedStats = headerFlags;
   static short[] carriedPoints = headerValues;
   static short[] carriedBonuses = limits;
   static byte[] carriedName = options = new byte[127];
   static int carriedNameLength;
   static byte[] carriedText = extras = new byte[127];
   static int carriedTextLength;
   static byte carriedCurse;
   static byte[] carriedCurseText = entries = new byte[127];
   static int carriedCurseLength;
   static int statusCode;
   static short[] statusValues;
   static int selected;
   // List entries (CH5 decoders).
   static int currentEntry;
   static int[] entryIds;
   static byte[] entryType;
   static byte[] entryKind;
   static byte[] entryState;
   static byte[] entryMode;
   static byte[] entryRank;
   static byte[] entryTier;
   static int[] entryPrimary;
   static int[] entrySecondary;
   static int[] entryTertiary;
   static int[] entryLimits;
   static int[] entryStamp;
   static int[] entryOwner;
   static short[] entryCost;
   static short[] entryMin;
   static short[] entryMax;
   static short[] entryLevel;
   static byte[][] entryFlags;
   static byte[][] entryAttributes;
   static int[][] entryTotals;
   static short[][] entryCounts;
   static int[][] entryRanges;
   static short[][] entryCoords;
   static byte[] titleBytes;
   static short[] titleStarts;
   static byte[] nameBytes;
   static short[] nameStarts;
   static byte[] infoBytes;
   static short[] infoStarts;
   static byte[] noteBytes;
   static short[] noteStarts;
   static byte[] descBytes;
   static short[] descStarts;
   static byte[] tagBytes;
   static short[] tagStarts;
   static byte[][] optionBytes;
   static short[][] optionStarts;
   static byte[] members;
   static int memberCount;
   static byte[] extraItemIds;
   static int extraItemCount;
   static boolean linked;
   static short[] settings;
   // Chat and news log (CH6 readers) and the list arrays that allocateArrays sizes.
   static int slotCount;
   static byte[][] tileBytes;
   static short[][] tileOffsets;
   static int[][] intValues;
   static byte[] recordKinds;
   static byte[] levels;
   static byte[] flagsB;
   static int scrollIndex;
   static int viewA;
   static int viewB;
   static int viewC;
   static int fieldA;
   static int countA;
   static byte[] recordBytes;
   static long unitStats;
   static byte[] stringBytes;
   static short[] stringOffsets;
   static short[] wordA;
   static short[] wordB;
   static byte[] byteA;
   static byte[] byteB;
   static byte[][] attrs;
   static short[] descOffsets;
   static byte[] actionBytes;
   static short[] actionOffsets;
   static byte[] unitBaseIds;
   static byte[] unitLevels;
   static int[] unitHpArr;
   static int[] unitAtkArr;
   static int[] unitDefArr;
   static byte[][] unitStatFlags;
   static int[][] unitPosArr;
   static int[] unitLayoutArr;
   static byte[] rowBytes;
   static short[] rowOffsets;
   static byte[] sideA;
   static byte[] sideB;
   static byte[] cellBytes;
   static short[] cellOffsets;
   static short[] cellA;
   static short[] cellB;
   static short[] cellC;
   static int[] randIdx;
   static short[][] pendingTable;
   static byte[] extraBytes;
   static short[] extraOffsets;
   static int[] slotValues;
   static byte[][] slotFlags;
   static int[][] slotStats;
   static byte[][] fieldBytes;
   static short[][] fieldOffsets;
   static short[][] slotCounts;
   static short[] slotTotals;
   static byte[] slotTypes;
   static byte[] slotStates;
   // Saved settings (CH6 saveState/loadState).
   static byte savedFlag;
   static byte[] keyBuf = new byte[16];
   static byte muted;
   static byte[] saveBuf = new byte[16];
   static byte codeLength;
   static byte[] codes = new byte[127];
   static byte[] firstOptions = {0, 1, 2};
   static byte[] secondOptions = {0, 1};
   // Request writer (CH6/CH7).
   static byte[] bytes = new byte[4096];
   static int byteCount;
   static byte[] responseBytes;
   static int responseLength;
   static int score;
   static int selectedCode;
   static int mode;
   static byte[] mapType;
   static int[] tileRanges;
   static int[] roundState = new int[1];
   // The turn the game waits for is the turn it reports under tag 50.
   static int[] expectedSeq = roundState;
   static long deadline;
   static int pendingId;
   static int goldBase;
   static int healthBase;
   static int extraValue;
   static int buildCount;
   static int gridRow;
   static int gridCol;
   // This side's orders for the next turn as request 30 sends them: u16 length, side, op bytes.
   static byte[] queue = new byte[512];
   // The account's key and name as requests 1 and 2 send them: typed at the prompt or loaded
   // from the records by loadStrings.
   static byte[] textBytes = new byte[120];
   static int textLength;
   static int rowCount;
   static byte[] rowValues = new byte[120];
   // The list kind sent under tag 13, per list row and per screen: kind 0 unless a reply sets one.
   static byte[] unitIds = new byte[128];
   static byte[] zValues;
   static int zStart;
   static int zEnd;
   static int[] unitCodes;
   static int[][] unitValues;
   static byte[][] unitRanks;
   static short[] optionCodes = tableIds;
   static byte[] kinds = new byte[128];
   static int[] itemPrices;
   static int[] entityIds;
   static short[] noteOffsets;
   static int[] itemSlotCounts;
}

// Other names that the pieces use for this static holder: they reach the same statics.
class Main extends GameState {}
class Globals extends GameState {}
class Game extends GameState {}
class GameData extends GameState {}
class Config extends GameState {}
class Settings extends GameState {}
class Resources extends GameState {}
class Layout extends GameState {}
