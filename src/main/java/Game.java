/*
 * Holds the game's shared state as static fields of a MIDP Canvas that also implements Runnable.
 * It also holds fixed lookup tables and one mode-switching method. Nearly every field is static,
 * so all code that reads Game sees one copy no matter how many Game objects exist; cycleStart is
 * the only per-instance field. setMode records the requested mode in lastScreenId, does extra
 * teardown only for mode 16, and then marks loaded as true. Several tables are sized to match one
 * another, so their lengths have to be changed together.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets an instance be shown on a Display and painted, and implementing Runnable
 * means the class must provide run and can be passed to a Thread.
 */
public final class Game extends Canvas implements Runnable {

    static public int frameCount;

    static public int gameState;

    static public int lastScreenId;
    private static boolean loaded;
    private static boolean dirty2;
    private static int animFrame;
    private static int elapsedTicks;

    private static int menuScroll;

    /**
     * Only gameOver starts as true, because an initialiser in a multi-name declaration binds to
     * its own name alone; paused takes the boolean default false.
     */
    static boolean paused, gameOver = true;

    public static Sprite
            playerSprite, cameraSprite, bossSprite;

    private static String statusText;

    /**
     * selectedSlot and nextPhase start at -1, a value no array index can take, so they cannot
     * match a real slot or phase before being assigned; fadeStep and fadeTarget start at zero.
     */
    private static int selectedSlot = -1, nextPhase = -1, fadeStep, fadeTarget;
    public static int frameCounter2;

    private static int loadProgress;

    private static boolean dirty3;

    /**
     * As above, the initialiser covers only the second name: finished starts false and
     * firstBlockLoaded starts true.
     */
    private static boolean finished, firstBlockLoaded = true;

    /**
     * All three names carry their own initialiser, so every one of these flags starts true.
     */
    private static boolean effectsOn = true, drawHud = true, drawBorder = true;
    private static byte[] scratchBytes;
    private static int[] keyCodesA = {273, 66, 75, 73, 67, 70};
    /**
     * Only the array reference is final; the five elements can still be overwritten through
     * tileData[i].
     */
    public static final byte[] tileData = {4, 8, 12, 14, 16};
    public static byte[] actionKeys = {7, 11, 15, 19, 23, 27};
    private static int[] keyCodesB = {244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
    private static int[] helpIds = {'A', 274};
    private static int[] optionIds = {'m', 'h', 'J', 235, 'i', '?', 340};
    private static int[] jumpKeys = {235, 'i', '?'};
    private static int[] scrollKeys = {6, 7};
    private static int[] levelData2 = {' ', 297, '_', '0', '^', 'M'};
    private static int[] debugKeys = {'1', '2', '3'};
    /**
     * These fixed-size buffers hold nine counters here and twenty commands below, all zero-filled
     * when the class is initialised; an index past 8 or 19 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] counters = new int[9];
    public static int[] commands = new int[20];
    public static int cursor;
    public static int cameraX4;
    private static int commandCount, visibleCount;
    static TextDialog dialog;
    private static Image[][][] spriteFrames;
    private static int[][][] spriteOffsets;
    private static int[] levelData3 = null;
    private static byte[][] mapData2 = null;
    public static boolean soundEnabled;
    public static boolean hintsOn;
    public static boolean exitRequested2;
    public static boolean sfxOn;
    /**
     * Starts at -1 so it differs from every valid frame index until a first one is stored.
     */
    private static int lastFrameIndex = -1;
    public static boolean firstRun = true;
    private static boolean drawTopBar = false;
    /**
     * Every entry lies between 1 and 5, so no entry in this table has a length of zero.
     */
    private static byte[] frameLengths = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1, 1, 3, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1};
    private static int[] frameOffsets;
    public static int activeLevel;
    private static int animPhase = 0;
    public static int anchorY;
    /**
     * Has eleven entries, the same count as musicIds, routeA, routeC, routeD and the rows of
     * cheatCodes.
     */
    private static byte[] bgmTable = {0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};

    static Player player = null;
    static int levelIndex = 0;
    static byte[] levelData = null;
    static int cursorIndex = 0;
    static int selectedRow = 0;
    static int enemyCount = 0;
    static int bossPhase = 0;

    /**
     * Has twelve entries, matching the twelve rows of entityLinks.
     */
    private static byte[] jumpTable = {0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};

    /**
     * Twelve rows of eight bytes that differ only at index 5, which holds 1 in most rows and 0 in
     * rows 5, 6, 10 and 11.
     */
    private static byte[][] entityLinks =
            {{3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 0, -1, -1},
                    {3, 6, -1, -1, 0, 0, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 1, -1, -1},
                    {3, 6, -1, -1, 0, 0, -1, -1},
                    {3, 6, -1, -1, 0, 0, -1, -1}};

    /**
     * Holds -1 at indexes 4 and 9, the same indexes at which cheatCodes has zero-length rows.
     */
    private static byte[] routeA = {0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
    /**
     * musicIds, routeC and routeD have eleven entries each, so one index in the range 0 to 10
     * reaches all of them.
     */
    private static byte[] musicIds = {1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
    private static byte[] routeC = {0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
    private static byte[] routeD = {1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};

    /**
     * Eleven rows: rows 4 and 9 are zero-length and the rest hold twelve bytes each, so a reader
     * must check a row's length before indexing into it. Final fixes only the outer reference, not
     * the contents.
     */
    public static final byte[][] cheatCodes = {
            {0, 0, 0, 0, 1, 1, 3, 10, -1, 1, -1, 20},
            {0, 0, 6, 0, 1, 1, 9, 10, -1, 1, -1, 20},
            {0, 0, 30, 0, 1, 1, 51, 10, -1, 1, -1, 20},
            {0, 0, 39, 0, 1, 1, 42, 10, -1, 1, -1, 20},
            new byte[0],

            {0, 2, 12, 0, 1, 3, 15, 10, -1, 2, -1, 20},
            {0, 2, 18, 0, 1, 3, 21, 10, -1, 2, -1, 20},
            {0, 2, 33, 0, 1, 3, 36, 10, -1, 2, -1, 20},
            {0, 2, 45, 0, 1, 3, 48, 10, -1, 2, -1, 20},
            new byte[0],

            {0, 4, 27, 0, -1, 5, -1, 10, 2, 5, 24, 20}
    };
    /**
     * Eighteen rows of three bytes. The first byte takes only the values 4, 9, 29 and 31, and the
     * second counts up from zero within each group; for example, the rows starting with 9 run from
     * 0 to 5.
     */
    private static byte[][] bonusTable = {{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 2}, {4, 4, 2}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7}, {9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 14}, {29, 1, 15}, {31, 0, 16}, {31, 1, 17}};

    private static boolean drawBottomBar = false;
    private static boolean[] actionFlags = null;
    private static Sprite overlaySprite;
    private static Sprite effectSprite;
    private static byte[] keyBuffer = null;
    static int spawnCount = 0;
    private static Unit[] units;
    private static Unit[] pendingUnits;

    static boolean needsSave = false;
    static boolean netReady = false;
    private static long startTime = 0;
    private static long endTime = 0;
    private static long lastTickTime = 0;
    private static long lastFrameTime = 0;
    private static int comboCount2 = 0;
    static int bonusCount = 0;
    private static short[][] animFrames;
    private static short[][] animSequences;
    public static Stage player2;
    public static boolean cameraLocked;
    public static boolean hasDrawn;
    public static int lastKey = -1;
    public static byte[][][] mapData;
    public static short[] tileFlags;

    /**
     * Twenty-eight entries, sixteen on the first row and twelve on the second; the elements are
     * mutable even though the reference is final.
     */
    static final byte[] animationTable =
            {
                    10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1,
                    5, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 2
            };

    private static boolean dirty4 = false;
    public static boolean exitRequested3 = false;
    public static boolean active = false;
    /**
     * Its 256 slots cover every unsigned byte value, so an index computed as b & 0xFF always fits.
     */
    private static short[] blockHeights = new short[256];
    public static int cameraX5 = 0;
    public static int cameraY4 = 0;
    public static int bonusTimer2 = 0;
    public static int bonusX = 0;
    public static int bonus = 0;
    public static boolean autoSave = false;
    public static boolean scrollLocked;
    public static int scrollSpeed;
    private static boolean bossAlive = false;
    private static int letterboxHeight = 0;
    public static boolean overlayOn;

    private static int flashTimer, alphaLevel, alphaStep, tickRate = 0;

    private static int alpha = 60;
    public static int bonusValue = 0;

    private static Image backgroundImage = null, fgImage = null;
    public static int combo = 0;
    public static boolean cheatsEnabled = false;
    public static int distance = -1;
    public static boolean autoFire = false;
    public static int bonusCount2 = -1;
    /**
     * Ten masks. The entries at indexes 2, 4, 5, 6 and 8 have two bits set; for example, 0x404 is
     * 0x400 plus 0x4, so a test such as (x & mask) != 0 succeeds when either bit is present.
     */
    public static final int[] bitMasks =
            {0x1, 0x2, 0x404, 0x8, 0x1010, 0x4020, 0x2040, 0x80, 0x900, 0x200};
    private static int viewX, viewY, viewZoom;
    static int spawnX, spawnY;
    private static int exitX, exitY, exitWidth, exitHeight;
    public static int[] cameraRect = new int[4];
    public static int[] heroY = new int[4];
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static int heroLevel = 0;
    private static int heroState = 0;
    private static int heroDir = 0;
    public static int cameraMode = 0;
    private static int bulletCount = 0;
    public static int comboCount = 0,
            missCount = 0, ammo, bonusTimer, killCount;

    public static Unit activeSprite = null;
    public static Waypoint activeObject = null;

    private static int maxDistance = 2048;
    private static int boundsLeft = 0, boundsTop = 0, boundsRight = 0, bottomBound = 0;
    private static int scrollTimer = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int[] targetRect;
    private static byte[] pathBytes = null;
    private static boolean drawStatusBar = false;
    private static KeyInput chanceRoller = null;

    static boolean flagA = false, flagB = false, flagC = false, flagD = false, bannerDone = false,
            clipFlag = false, flagG = false;
    private static boolean drawPanelLeft = false, drawPanelRight = false,
            drawSlots = false;
    static boolean flagK = false;
    private static boolean drawDialogs = false;
    static boolean dirty = false;
    static boolean creditsOpen = false;

    private static int delay = -1;
    static int state = 0, lastX = 0, lastY = 0;
    private static int focus = 0;
    static int controlFlags = -1;
    private static Sprite currentScreen;
    static Unit targetUnit = null;
    static int comboTimer = 0, comboLimit = 15;
    /**
     * 524288 is 1 << 19, and the other six entries are single low bits.
     */
    private static int[] flagBits = {524288, 2, 4, 8, 128, 256, 512};

    private static int buttonState;
    private static boolean blinkAlert;
    private static boolean buttonReleased;
    private static int buttonCount;
    public static int menuLength;
    public static boolean[] enabledItems = new boolean[15];
    /**
     * Fifteen names, the same count as the slots in enabledItems, so adding a name needs a
     * matching slot there.
     */
    private static String[] optionNames =
            {"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission",
                    "Invincible", "Mission Complete", "Mission Failed",
                    "Add Enemy Pressing RS", "Super Attack", "Enable All Skills", "Unlock Levels",
                    "Unlimited coins", "Unlimited Energy"};
    static boolean flagG2;

    private static boolean isSaving = false;
    private static int menuX;
    private static int menuY;
    private static short[] menuItems;
    private static int hintIndex = -1;
    private static int[] actorFlagsA = null;
    private static int[] actorFlagsB = null;
    private static int hintTimer;
    public static int hintCount;
    private static boolean creditsShown;
    private static boolean isFading = false;
    public static Slot[] slots;
    public static Slot[] spareSlots;
    private static String titleText;
    public static int titleId;
    private static short[] textIds;
    public static boolean menuOpen;
    public static boolean confirmOpen;
    private static int splashX;
    private static int splashY;
    private static long splashStart;
    private static Image splashImage;
    private static int logoTimer;

    private static int logoY = 5000, idleTicks = 0, logoIndex = -1, logoFrame;
    private static int[] logoColors;

    static String playerLabel = null;

    public static int pageIndex = 0;
    public static int pageSize = 100;
    private static int pageCount = 50;
    private static boolean dirtyFlag = true;
    private static Image iconImage;
    private static int lastMenuIndex;
    private static int iconY = 0;
    static boolean iconVisible = true;
    static int iconFrame = 0;

    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    public static Graphics backBuffer = null;

    static boolean drawPending;
    static int pendingScreen;
    private static long pollNanos;
    private static long drawNanos;
    static boolean repaintQueued;

    // screen size
    static int screenWidth = 320;
    static int screenHeight = 240;

    private static Display display;

    private static boolean initialized;

    private static MIDlet midlet;

    private static int fpsTarget = 62;

    /**
     * The only non-static field, so each Game object keeps its own copy while all other state is
     * shared.
     */
    private long cycleStart;

    private static int lastMenuKey = -1;

    static int activeCount;

    private static long frameNanos;

    private static int keyMask;

    static int animTick;
    private static Game instance;
    private static byte[] bitSetBytes;
    private static byte[] outBuffer;
    private static int bufferPos;

    private static Hashtable keyCodeMap;

    private static Hashtable nameCache;

    private static int fontHeight = 25;
    static final int maxPercent = 256;
    private static Random random;
    static int cameraX3, cameraY3, cameraZ;
    private static int[] itemTypes;
    private static int[] colBuf;

    private static int[] angleTable;
    private static int angleScale = 256;

    // angles on a circle of angleScale steps
    static final int
            MAX_ACTORS = (90 * angleScale) / 360,
            angle180 = (180 * angleScale) / 360;
    private static int angle270 = (270 * angleScale) / 360;
    static final int angle360 = (360 * angleScale) / 360;

    /**
     * A two-by-two array, allocated once and shared by all callers.
     */
    static int[][] edgePoints = new int[2][2];

    private static InputStream resourceStream;

    private static String lastMessage;

    private static int resourceIndex;

    private static int resourceChunk;

    private static int[] offsetTable;

    private static InputStream currentStream;

    private static int resourceSource;
    private static byte[] cachedBytes;
    private static int pendingCount;

    private static int saveVersion;

    static int frameIndex;

    private static byte[][] entries;
    private static long lastVibrate;
    private static int actionIndex = 0;

    /**
     * UTF-8 is a charset that every Java platform must support, so decoding with this name does
     * not fail because the charset is unknown.
     */
    private static String encoding = "UTF-8";
    private static int[] blockIndex;
    private static byte[][] blockData;
    private static int[] blockCount;
    private static int[][] blockOffsets;
    private static String[][] blockStrings;

    private static RecordStore recordStore;
    private static int imageSlot;

    private static int[] imageKeys;
    private static int[][] frameIndex2;
    private static Image[] imageCache;

    /**
     * As a static final constant it holds the same value on every run; any code that tests it is
     * switched by editing this line.
     */
    static final boolean debugBuild = true;

    static int flags2 = 0;

    static boolean flipped;
    static int frameCounter;
    static int loadedCount;
    static int offsetX, offsetY, dstWidth, dstHeight;

    private static int dirtyBits = 0;
    private static int currentMode;

    private static int pointerX;
    private static int pointerY;
    private static boolean flagOne;
    private static boolean flagTwo;
    private static boolean draggedThisFrame;


    /**
     * Switches to the given mode. Mode 16 also releases every tracked unit of type 17 and clears
     * Unit.gameOver, and every call ends with loaded set to true.
     */
    public static void setMode(int mode) {
        // Stored before the switch, so every mode updates lastScreenId, including modes that have
        // no case below.
        lastScreenId = mode;

        switch (mode) {
            case 16:
                // The loop is bounded by Unit.unitCount2, not by the array length, so entries 0 to
                // unitCount2-1 must all be non-null or reading .type throws NullPointerException.
                // Example: with unitCount2 at 3 and types 17, 4 and 17, entries 0 and 2 are
                // released and entry 1 is left alone.
                for (int i = 0; i < Unit.unitCount2; i++) {
                    if (Unit.enemies[i].type == 17) {
                        Unit.enemies[i].release();
                    }
                }
                // Cleared only after the loop, so every release call above runs while
                // Unit.gameOver still holds its earlier value.
                Unit.gameOver = null;
                break;
        }
        // Reached on every path after any mode-specific work, so loaded is true whatever mode was
        // passed; nothing here sets it back to false.
        loaded = true;
    }
}
