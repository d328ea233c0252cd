/*
 * Holds the game's shared state as static fields of a MIDP Canvas that also implements Runnable.
 * It also holds fixed lookup tables and one mode-switching method. Nearly every field is static,
 * so all code that reads Game sees one copy no matter how many Game objects exist; cycleStart is
 * the only per-instance field. setMode records the requested mode in pendingState, does extra
 * teardown only for mode 16, and then marks modeChangePending as true. Several tables are sized to match one
 * another, so their lengths have to be changed together.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extending Canvas lets an instance be shown on a Display and painted, and implementing Runnable
 * means the class must provide run and can be passed to a Thread.
 */
public final class Game extends Canvas implements Runnable {

    /**
    * Used as a screen id: handlers compare it with 10, 21 and 23 to pick variants, and pass it to
    * setMode as the screen to go back to.
    */
    /**
    * Passed to setMode when a menu is backed out of, so it holds the mode to return to; the
    * constructor starts it at -1.
    */
    public static int returnState;

    /**
     * Chooses which case of runState handles every event; the branches change it only through
     * setMode.
     */
    public static int gameState;

    public static int pendingState;
    private static boolean modeChangePending;
    private static boolean stateEntryPending;
    /**
     * State 4 accepts its confirm key only once this is above 1, so a key still latched on entry
     * does not skip the screen at once.
     */
    private static int stateFrames;
    /**
     * State 1 leaves only after this passes 3000 and every loading step has run, whichever comes
     * last.
     */
    private static int stateTime;

    private static int menuScroll;

    /**
     * Only gameOver starts as true, because an initialiser in a multi-name declaration binds to
     * its own name alone; paused takes the boolean default false.
     */
    static boolean paused, gameOver = true;

    public static Sprite
            playerSprite, cameraSprite, bossSprite;

    private static String supportUrl;

    /**
     * leftSoftKey and rightSoftKey start at -1, a value no array index can take, so they cannot
     * match a real slot or phase before being assigned; loadPhase and loadTarget start at zero.
     */
    /**
     * Chooses what state 3 does: 0 and 1 give progress targets of 65 and 85, and 0 also keeps only
     * the bar entities. 2 gives a target of 4 and removes type-1 entities. 3 is set on leaving
     * state 3 or entering play, and it keeps the previous target.
     */
    /**
     * State the loader in state 3 switches to once loading is done; -1 means none is pending.
     */
    /**
     * Phase selector for runStep: 0 runs the start-up steps, 1 the level-load steps, 2 the
     * level-teardown steps; any other value makes a step do nothing but advance the counter.
     */
    /**
    * Set to 10 or 5, together with loadPhase, just before setMode(3), so the two always change as a
    * pair.
    */
    /**
    * The back key on the results screen only acts when this is not -1.
    */
    /**
    * Always set together with loadTarget just before setMode(3): (1, 10) when a level is started,
    * (2, 5) together with drawBottomBar when leaving to the menus.
    */
    /**
     * -1 draws no left soft key, -2 draws frame 2 of sprites[7], and any other value is a string
     * id passed to getText.
     */
    /**
     * -1 hides both the bottom-right layer and the right soft key; -3 selects soft-key frame 4,
     * anything else frame 5.
     */
    private static int leftSoftKey = -1, rightSoftKey = -1, loadPhase, loadTarget;
    /**
     * Step animTick for the one-asset-per-update loader in state 1, and the numerator of the
     * progress bar in state 3; both states reset it to 0.
     */
    /**
     * Number of the step runStep will perform next; runStep increments it after each step and also
     * rewrites it to jump ahead (step 3 of phase 1).
     */
    /**
    * Vertical position of the scrolling help text; it starts at screenHeight and counts down as
    * the text rises.
    */
    public static int stepCounter;

    /**
     * Denominator for the progress bar width in state 3, chosen from loadPhase on entry.
     */
    /**
     * Last step number of the current phase; once stepCounter reaches it, the next runStep
     * raises finished and stops advancing.
     */
    private static int loadSteps;

    /**
     * Raised on entering state 3 and dropped after the first update that sees finished, so the
     * automatic switch to loadTarget happens only once.
     */
    private static boolean autoSwitchPending;

    /**
     * As above, the initialiser covers only the second name: finished starts false and
     * slot18ImagesBuilt starts true.
     */
    /**
     * slot18ImagesBuilt, slot31ImagesBuilt, slot18ImagesRebuilt and slot29ImagesBuilt are one-shot guards so each group of
     * buildSpriteImages calls in phase 1 runs at most once, on the first step where its source
     * sprite slot is filled.
     */
    private static boolean finished, slot18ImagesBuilt = true;

    /**
     * All three names carry their own initialiser, so every one of these flags starts true.
     */
    private static boolean slot31ImagesBuilt = true, slot18ImagesRebuilt = true, drawBorder = true;
    private static byte[] scratchBytes;
    private static int[] mainMenuItems = {273, 66, 75, 73, 67, 70};
    /**
     * Only the array reference is final; the five elements can still be overwritten through
     * tileData[i].
     */
    public static final byte[] tileData = {4, 8, 12, 14, 16};
    public static byte[] actionKeys = {7, 11, 15, 19, 23, 27};
    private static int[] levelItems = {244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
    private static int[] playMenuItems = {'A', 274};
    private static int[] pauseMenuItems = {'m', 'h', 'J', 235, 'i', '?', 340};
    private static int[] introItems = {235, 'i', '?'};
    private static int[] yesNoItems = {6, 7};
    private static int[] optionsMenuItems = {' ', 297, '_', '0', '^', 'M'};
    private static int[] difficultyItems = {'1', '2', '3'};
    /**
     * These fixed-size buffers hold nine counters here and twenty commands below, all zero-filled
     * when the class is initialised; an index past 8 or 19 throws ArrayIndexOutOfBoundsException.
     */
    /**Saved menu cursor positions.*/
    private static int[] counters = new int[9];
    /**
	 * Each entry keeps an item id in its low 28 bits, and the top bit marks it as used; the array
	 * needs at least commandCount slots.
	 */
    /**
    * Each entry carries a command id in its low 28 bits; an entry with the top bit set is skipped
    * when the start position is chosen.
    */
    /**
    * Menu entries; the low 28 bits (mask 268435455) hold the item id that the handlers compare
    * against, and the upper bits are ignored there.
    */
    public static int[] commands = new int[20];
    /**
	 * Index of the selected entry in commands, or -1 when none is selected.
	 */
    /**
    * Index into commands; -1 means nothing is highlighted, and the draw steps then skip the label
    * of the active unit.
    */
    /**
     * Reset to -1 whenever the canvas is hidden, shown or resumed.
     */
    public static int cursor;
    /**
	 * First visible row of the command list; in state 19 it is instead a page offset of 0 or 6.
	 */
    // position of the active (=highlighted) element
    public static int firstVisibleRow;
    // first visible menu element (scroll offset)
    // menu element count
    private static int commandCount, visibleCount;
    static TextDialog dialog;
    /**
	 * Indexed by slot, then frame, then scale level 0..4; filled by buildSpriteImages.
	 */
    // how many menu items are displayed on the screen
    private static Image[][][] spriteFrames;
    /**
	 * Per slot and frame, ten values: an offset pair for each of the five scale levels, matching
	 * spriteFrames.
	 */
    private static int[][][] spriteOffsets;
    private static int[] framePixels = null;
    /**
	 * Cache of 18 script byte arrays, filled lazily by ensureCached.
	 */
    private static byte[][] scriptCache = null;
    // sound on/off (options)
    public static boolean soundEnabled;
    // vibration on/off (options)
    public static boolean vibrationEnabled;
    public static boolean quitRequested;
    public static boolean musicOptionOn;
    /**
     * Starts at -1 so it differs from every valid frame index until a first one is stored.
     */
    private static int lastSoundId = -1;
    public static boolean hasBlood = true;
    private static boolean drawTopBar = false;
    /**
     * Every entry lies between 1 and 5, so no entry in this table has a length of zero.
     */
    /**
     * Four bytes per sound id: byte 0 is its priority and byte 3 decides whether it may play.
     */
    private static byte[] soundTable = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1, 1, 3, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1};
    private static int[] frameOffsets;
    public static int activeLevel;
    private static int animPhase = 0;
    public static int anchorY;
    /**
     * Has eleven entries, the same count as levelDataEntries, tileGridEntries, mapDataEntries, textBlockIds and the rows of
     * levelLayers.
     */
    private static byte[] bgmTable = {0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};

    static PlayerCharacter player = null;
    /**
    * Current level, 0 to 10; it is clamped to 10 once the last level is cleared and picks a triple
    * of entries in scoreTargets when a level is scored.
    */
    static int levelIndex = 0;
    static byte[] levelData = null;
    static int cursorIndex = 0;
    static int selectedRow = 0;
    static int enemyCount = 0;
    static int bossPhase = 0;

    /**
     * Has twelve entries, matching the twelve rows of levelActorPairs.
     */
    /**
     * Maps a level index to its kind (1 to 4), which most level predicates test.
     */
    private static byte[] levelKinds = {0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};

    /**
     * Twelve rows of eight bytes that differ only at index 5, which holds 1 in most rows and 0 in
     * rows 5, 6, 10 and 11.
     */
    /**
     * Per-level row read at offsets 0 to 3 as two [actor slot, actor id] pairs; a slot of -1 means
     * that pair creates no actor.
     */
    private static byte[][] levelActorPairs =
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
     * Holds -1 at indexes 4 and 9, the same indexes at which levelLayers has zero-length rows.
     */
    /**
     * Per-level entry id in resource "/10" copied into tileGrid; a negative value skips the
     * read.
     */
    private static byte[] tileGridEntries = {0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
    /**
     * levelDataEntries, mapDataEntries and textBlockIds have eleven entries each, so one index in the range 0 to 10
     * reaches all of them.
     */
    /**
     * Per-level entry id in resource "/7" loaded into levelData; negative skips it. mapDataEntries below
     * does the same for the map data in "/8".
     */
    private static byte[] levelDataEntries = {1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
    private static byte[] mapDataEntries = {0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
    /**
     * Per-level value added to the "/EN" block index in phase 1 step 1, used only when the level
     * is neither kind three nor kind four.
     */
    private static byte[] textBlockIds = {1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};

    /**
     * Eleven rows: rows 4 and 9 are zero-length and the rest hold twelve bytes each, so a reader
     * must check a row's length before indexing into it. Final fixes only the outer reference, not
     * the contents.
     */
    /**
     * Per-level rows in groups of four bytes: actor slot (-1 marks an unused group), actor id, and
     * a base entry id whose +0, +1 and +2 entries in "/9" hold the layer's frames, offsets and
     * cells; the fourth byte is not read in this class.
     */
    public static final byte[][] levelLayers = {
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
    /**
     * Rows of [sprite slot, palette index, entry id in "/12"] used in phase 1 step 81 to add extra
     * palettes to already loaded sprites.
     */
    private static byte[][] extraPalettes = {{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 2}, {4, 4, 2}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7}, {9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 14}, {29, 1, 15}, {31, 0, 16}, {31, 1, 17}};

    private static boolean drawBottomBar = false;
    /**
	 * loadSprite does nothing for an index whose flag here is false.
	 */
    private static boolean[] spritesWanted = null;
    private static Sprite overlaySprite;
    private static Sprite effectSprite;
    private static byte[] redChannel = null;
    static int spawnCount = 0;
    private static Unit[] units;
    private static Unit[] pendingUnits;

    static boolean needsSave = false;
    static boolean netReady = false;
    /**
     * Subtracted from the wall clock with timeAway and scriptTime to give SettingsState.playTimeMs.
     */
    private static long playStartTime = 0;
    /**
     * Total time spent outside play, added on each return to state 10 from the stamp in
     * awayStart.
     */
    private static long timeAway = 0;
    /**
     * Wall-clock stamp taken when play is left or suspended, and 0 while play is running; only the
     * first stamp is kept until play is entered again.
     */
    private static long awayStart = 0;
    /**
     * Sum of frameDelta over the frames in which a script ran, so script time is left out of
     * SettingsState.playTimeMs.
     */
    private static long scriptTime = 0;
    /**
     * Frames counted toward progressTotal; the progress bar fills from progressFrames / progressTotal, and
     * both reset to zero once it overflows.
     */
    private static int progressFrames = 0;
    static int progressTotal = 0;
    /**
     * Seven slots filled from type-1004 records, each placed at the index given by the record's
     * fifth short; parsed together with animSequences only while either is still null.
     */
    private static short[][] animFrames;
    private static short[][] animSequences;
    /**
     * True only while a script is still running in a frame and has neither finished nor been
     * skipped; it allows the skip prompt screen and hides the arrow HUD of mode 9.
     */
    public static boolean scriptRunningThisFrame;
    public static boolean hasDrawn;
    /**
     * Script id to start once the running script has been cleared; -1 means nothing is queued.
     */
    public static int queuedScript = -1;
    /**
     * Indexed [row][sequence]; each sequence is a copy of its raw bytes plus two trailing bytes,
     * low then high, holding the offset of the instruction list from the sequence start.
     */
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
    /**
     * Sizes of the fade squares, indexed (row << 4) + col over a 16 by 16 grid of 20-pixel cells;
     * each counts from 0 to 20 in steps of 2.
     */
    private static short[] fadeSquareSizes = new short[256];
    /**
     * Countdown reduced by frameDelta every play update and held at 0.
     */
    public static int centreCountdown = 0;
    /**
     * Countdown that runs only while countdownRunning is set; crossing below zero raises timeUp and clamps
     * the value to 0.
     */
    public static int countdownTime = 0;
    public static int bonusClock = 0;
    public static int bonusX = 0;
    public static int bonusY = 0;
    public static boolean countdownRunning = false;
    public static boolean scrollLocked;
    public static int scrollSpeed;
    private static boolean letterboxOn = false;
    /**
     * Height in pixels of the black bars at top and bottom, moved 4 per frame toward 22 while
     * letterboxOn is set and toward 0 otherwise.
     */
    private static int letterboxHeight = 0;
    public static boolean overlayOn;

    private static int fadeColor, fadeTargetColor, fadeColorStep, blinkTicks = 0;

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
    /**
   * Key bitmasks: keyPressed and keyReleased fill the pending masks, and the main loop latches
   * them into keysHeld, keysPressed and keysReleased once per iteration.
   */
    private static int keysPressed, keysPressedPending, keysDownPending;
    static int keysReleased, keysReleasedPending;
    private static int lastKeysPressed, ticksSinceKeyPress, exitWidth, exitHeight;
    /**
    * View rectangle as {left, top, right, bottom} in 8.8 units, rewritten at the end of every
    * updateCamera that gets past the null-player check.
    */
    public static int[] cameraRect = new int[4];
    /**
    * Outer rectangle: the view grown by half a screen (160 px, 120 px) on every side. The next
    * frame reads it to test whether the partner has strayed.
    */
    public static int[] cameraOuterRect = new int[4];
    /**
    * Actual camera top-left in 8.8 units; cameraTop below is its vertical counterpart.
    */
    public static int cameraLeft = 0;
    public static int cameraTop = 0;
    public static int pairSpawnX = 0;
    /**
    * Camera target X (8.8); clamped so the view stays inside the world bounds.
    */
    private static int cameraTargetX = 0;
    /**
    * Camera target Y (8.8), clamped like cameraTargetX.
    */
    private static int cameraTargetY = 0;
    public static int cameraMode = 0;
    /**
    * Horizontal camera speed per frame. It is signed in the tracking branch, and easeCamera treats
    * it as a magnitude.
    */
    private static int cameraSpeedX = 0;
    /**
    * Vertical camera speed per frame, with the same double use as cameraSpeedX.
    */
    public static int cameraSpeedY = 0,
            pairSpawnDrift = 0, ammo, bonusTimer, killCount;

    public static Unit activeSprite = null;
    public static Waypoint activeObject = null;

    private static int maxDistance = 2048;
    private static int boundsLeft = 0, boundsTop = 0, boundsRight = 0, bottomBound = 0;
    /**
    * Frames of shake left; while it is positive, the offsets in shakeX and shakeY flip sign
    * every frame.
    */
    private static int shakeTimer = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int[] targetRect;
    private static byte[] pathBytes = null;
    /**
    * Set by the help screen when it fades out; the main menu's phase 0 clears it and calls
    * playMusic(0, false), so the hand-off happens once.
    */
    private static boolean drawStatusBar = false;
    /**
     * Its isKeyDown answer for each HUD button chooses between the pressed and released frame, and
     * isHeld holds back the warning icon.
     */
    /**
     * Polled twice per loop iteration, once before the debug-menu handling and once just before
     * the state update.
     */
    private static KeyInput keyInput = null;

    static boolean screenShown = false, flagB = false, flagC = false, flagD = false, bannerDone = false,
            clipFlag = false, flagG = false;
    private static boolean drawPanelLeft = false, drawPanelRight = false,
            drawSlots = false;
    static boolean hudScreenChanged = false;
    private static boolean drawDialogs = false;
    static boolean dirty = false;
    static boolean creditsOpen = false;

    /**
	 * Countdown shared by drawCornerIcons and drawSlotRow: a positive value drops by one per call,
	 * zero fires a one-shot step and is then parked at -1, and a negative value stays idle.
	 */
    private static int delay = -1;
    static int state = 0, focusX = 0, focusY = 0;
    private static int focus = 0;
    static int controlFlags = -1;
    /**
    * Unit that owns the dialog or screen now shown; null when none is.
    */
    static Unit currentScreen;
    static Unit targetUnit = null;
    /**
    * Current screen id; setScreenId changes it and raises hudScreenChanged.
    */
    static int hudScreen = 0, hudScreenSub = 15;
    /**
     * 524288 is 1 << 19, and the other six entries are single low bits.
     */
    private static int[] debugCodeKeys = {524288, 2, 4, 8, 128, 256, 512};

    private static int debugCodeStep;
    private static boolean anyDebugOption;
    private static boolean debugMenuOpen;
    private static int debugCursor;
    public static int menuLength;
    /**
     * Index 7 queues the switch to mode 16 through mode16Pending, and index 8 switches to mode 15;
     * 7 is checked first, and either is cleared once taken.
     */
    public static boolean[] debugOptions = new boolean[15];
    /**
     * Fifteen names, the same count as the slots in debugOptions, so adding a name needs a
     * matching slot there.
     */
    private static String[] debugOptionNames =
            {"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission",
                    "Invincible", "Mission Complete", "Mission Failed",
                    "Add Enemy Pressing RS", "Super Attack", "Enable All Skills", "Unlock Levels",
                    "Unlimited coins", "Unlimited Energy"};
    static boolean loopSuspended;

    private static boolean isSaving = false;
    private static int menuX;
    private static int menuY;
    private static short[] menuItems;
    private static int hintIndex = -1;
    private static int[] actorFlagsA = null;
    private static int[] fullImageActors = null;
    private static int hintTimer;
    public static int hintCount;
    /**
    * Records that the help screen opened while audio was ready in state 0; while it is set,
    * leaving the screen does not call stopPlayback.
    */
    private static boolean soundWasPlaying;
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

    /**
     * Id of a sound waiting to be started by the retry at the top of runState; -1 means
     * none.
     */
    /**
     * While below 32, the scroll-hint text is drawn; reaching 32 resets it to zero.
     */
    private static int pressMemory = 5000, idleTicks = 0, resumeSoundId = -1, logoFrame;
    private static int[] logoColors;

    static String bannerText = null;

    /**
     * Countdown value kept by updatePageTimer, always clamped to 0..pageSize after each call.
     */
    public static int pageIndex = 0;
    public static int pageSize = 100;
    /**
     * Start value that updatePageTimer restores after the timer has ended.
     */
    private static int pageCount = 50;
    static boolean dirtyFlag = true;
    private static Image iconImage;
    private static int loopState;
    /**
     * Current frame of story animation 68, advanced every third animTick and wrapped at that
     * animation's frame count.
     */
    private static int storyFrame = 0;
    static boolean iconVisible = true;
    static int iconFrame = 0;

    /**
    * Current drawing target; phase 0 code may point it at sceneImage's Graphics, and the repaint
    * branches point it back at bufferGraphics.
    */
    // public
    public static Graphics graphics = null;
    /**
    * The draw steps point graphics at this before drawing, so every screen renders into the same
    * target.
    */
    private static Graphics bufferGraphics = null;
    public static Graphics backBuffer = null;

    /**
     * Forces the splash to repaint in state 1, repaints the background in state 3, and opens the
     * pause menu during play unless pauseSuppressed is set.
     */
    static boolean drawPending;
    static int pendingScreen;
    private static long frameTime;
    private static long lastPaintTime;
    static boolean repaintQueued;

    // screen size
    /**
    * 320x240 is the size the handlers also hard-code in their clip and fill calls, so changing
    * these alone would not resize those areas.
    */
    /**
    * Defaults of 320x240 are used for full-screen clips, fills and text wrapping.
    */
    // package
    static int screenWidth = 320;
    static int screenHeight = 240;

    private static Display display;

    private static boolean paintLock;

    private static MIDlet midlet;

    private static int fpsTarget = 62;

    /**
     * The only non-static field, so each Game object keeps its own copy while all other state is
     * shared.
     */
    private long cycleStart;

    private static int fixedSleep = -1;

    /**
     * Per-frame step taken off every countdown and passed to script and sprite updates.
     */
    static int frameDelta;

    private static long prevFrameTime;

    private static int keyClock;

    /**
     * Frame count used both for animation frames, by taking it modulo a sequence length, and for
     * the retry deadline.
     */
    /**
    * Tick counter compared against revealTick to time the results screen's reveal.
    */
    static int animTick;
    // private
    private static Game instance;
    static byte[] keySnapshot;
    private static byte[] keyCounts;
    /**
     * While positive, every paint subtracts the frame time (unless it is Integer.MAX_VALUE) and
     * wipes both key arrays, so input is ignored until it runs out.
     */
    private static int keyBlockTime;

    /**
    * Maps digit, '#' and '*' character codes and the negative soft-key codes -6, -7 and -8 to
    * internal key numbers.
    */
    private static Hashtable keyCodeMap;

    /**
    * Maps key codes -1 to -5 onto 1 to 5.
    */
    private static Hashtable arrowKeyMap;

    /**
     * Length of both key arrays, one slot per key index.
     */
    private static int keySlotCount = 25;
    static final int maxPercent = 256;
    private static Random random;
    static int intersectX, bezierX, bezierY;
    private static int[] sineTable;
    private static int[] sqrtTable;

    private static int[] angleTable;
    private static int angleScale = 256;

    // angles on a circle of angleScale steps
    // 四分之一圆周
    // 半圆周
    static final int
            angle90 = (90 * angleScale) / 360,
            angle180 = (180 * angleScale) / 360;
    // 四分之三圆周
    private static int angle270 = (270 * angleScale) / 360;
    // 整圆周
    static final int angle360 = (360 * angleScale) / 360;

    /**
     * A two-by-two array, allocated once and shared by all callers.
     */
    /**
    * Holds the two end points written by clipSegment, so it must be at least 2 by 2 before that
    * call.
    */
    static int[][] edgePoints = new int[2][2];

    private static InputStream resourceStream;

    private static String openResourceName;

    private static int resourceIndex;

    /**
    * Byte size of the first resource file, taken before its header is read; seekChunk uses it as
    * the size of every chunk file.
    */
    private static int resourceChunk;

    /**
    * Start offset of each entry; entry n ends one byte before entry n+1 starts, so the last slot
    * acts only as an end marker.
    */
    private static int[] offsetTable;

    /**
     * Stream the read helpers read from; the "/0" load in phase 0 swaps it out and restores the
     * previous one afterwards so an already open resource is not lost.
     */
    private static InputStream currentStream;

    /**
    * Selects where openResourceStream loads from; ensureOpen sets it to 1, which loads through the
    * class's resource lookup.
    */
    private static int resourceSource;
    private static byte[] cachedBytes;
    private static int pendingCount;

    /**
    * Current byte position within the open chunk file, kept in step by every read so seekChunk can
    * skip forward without rereading.
    */
    private static int chunkPosition;

    static int frameIndex;

    /**
     * Length-prefixed entries read from resource "/0"; loaded only while null, so later start-ups
     * reuse them.
     */
    private static byte[][] entries;
    private static long lastVibrate;
    /**
     * Running count of bytes consumed by the stream readers below; readFully adds its requested
     * length whatever was actually read.
     */
    private static int bytesConsumed = 0;

    /**
     * UTF-8 is a charset that every Java platform must support, so decoding with this name does
     * not fail because the charset is unknown.
     */
    private static String encoding = "UTF-8";
    /**
     * Maps a caller-chosen slot (0..31) to the block index read from the data, or -1 when the slot
     * holds nothing.
     */
    private static int[] blockIndex;
    private static byte[][] blockData;
    private static int[] blockCount;
    /**
     * Per block, blockCount + 1 string start offsets into blockData; entry 0 stays 0 and the last
     * entry is the total byte length.
     */
    private static int[][] blockOffsets;
    /**
     * Decoded strings per block; once set, they replace blockData and blockOffsets for that block.
     */
    private static String[][] blockStrings;

    private static RecordStore recordStore;
    private static int imageSlot;

    /**
     * One-entry colour cache: imageKeys[0] is the colour whose 32x32 tile is held in
     * imageCache[0].
     */
    private static int[] imageKeys;
    private static int[][] tilePixels;
    private static Image[] imageCache;

    /**
     * As a static final constant it holds the same value on every run; any code that tests it is
     * switched by editing this line.
     */
    static final boolean debugBuild = true;

    /**
     * Bit 13 (0x2000) enables scaling in transformPixels, bits 9, 10, 12 and 14 (0x5600) enable
     * the pre-transform, and clearTransformFlag also clears bits 0..4 in dirtyBits.
     */
    static int transformFlags = 0;
    // transformPixels' settings: mirror mode, uniform scale (100 uses [3] and [4]), alpha (-1
    // keeps each pixel's own), horizontal and vertical scale; setScale sets all three scales.
    static int[] transformValues = {0, 100, -1, 100, 100};

    static boolean flipped;
    /**
     * srcWidth and srcHeight hold the source width and height after any quarter-turn swap;
     * dstWidth and dstHeight hold the scaled output size.
     */
    static int srcWidth;
    static int srcHeight;
    static int offsetX, offsetY, dstWidth, dstHeight;

    /**
    * Only bit 0x10 is set here, when the pause menu exits back to screen 10 with a non-negative
    * distance.
    */
    private static int dirtyBits = 0;
    /**
     * paint maps 1 to 4 and 2 to 0 before resolveMode runs.
     */
    private static int currentMode;

    private static int pointerX;
    private static int pointerY;
    private static boolean screenTapped;
    private static boolean releasePending;
    private static boolean draggedThisFrame;


    /**
     * Switches to the given mode. Mode 16 also releases every tracked unit of type 17 and clears
     * Unit.saveMarker, and every call ends with modeChangePending set to true.
     */
    public static void setMode(int mode) {
        // Stored before the switch, so every mode updates pendingState, including modes that have
        // no case below.
        pendingState = mode;

        switch (mode) {
            case 16:
                // The loop is bounded by Unit.count, not by the array length, so entries 0 to
                // Unit.count-1 must all be non-null or reading .type throws NullPointerException.
                // Example: with Unit.count at 3 and types 17, 4 and 17, entries 0 and 2 are
                // released and entry 1 is left alone.
                for (int i = 0; i < Unit.count; i++) {
                    if (Unit.units[i].type == 17) {
                        Unit.units[i].release();
                    }
                }
                // Cleared only after the loop, so every release call above runs while
                // Unit.saveMarker still holds its earlier value.
                Unit.saveMarker = null;
                break;
        }
        // Reached on every path after any mode-specific work, so modeChangePending is true whatever mode was
        // passed; nothing here sets it back to false.
        modeChangePending = true;
    }


    /*
     * Runs the game screen as a state machine. runState takes an event code and sends it to the
     * branch for gameState. In every branch, code 0 sets the state up, 1 advances it one frame, 2
     * paints it and 3 tears it down, while 4 and 5 only touch pause and timing bookkeeping. Startup
     * goes from state 0 to state 1, which loads assets one per update behind a splash, and then to
     * state 3, which builds a scene under a clipped progress bar and then enters loadTarget. State 10
     * is play: it keeps play time, runs scripts and dialogs, updates entities, recycles paired
     * background entities around the camera, and picks and draws the HUD. All of this is held in
     * static fields shared with the helper methods, so the order in which the branches write and read
     * them matters.
     */
    static boolean statusFlag;
    static boolean displayFlag;
    private static boolean drawOverlay;
    /**
	 * Per-index flag bytes read by isReady: 0 means ready, bits in mask 5 ask for a load and bits
	 * in mask 0xA ask for an unload.
	 */
    private static byte[] loadFlags;
    public static boolean quantLoadingProgress;
    public static boolean optionFlag;
    /**
     * Records whether Sprite.getLastSound() was 1 when the pause key was pressed; when play is entered
     * again with returnState 7, script 1 is restarted and the flag is cleared.
     */
    private static boolean resumePauseScript;
    /**
     * Indexed by sound id minus 9; each entry holds the animTick before which that slot stays
     * silent.
     */
    private static int[] cooldowns;
    /**
     * Play entry sets this to 16 so the first idle check, which increments before comparing with
     * 5, starts its script at once; it is then reset to 0, and while a script cannot continue it
     * stays at 0.
     */
    private static int idleCounter;
    static int subLevel;
    private static byte[][] levelMaps;
    private static boolean sceneFlag;
    private static Sprite mapBackSprite;
    private static Sprite mapFrontSprite;
    /**
     * Read as consecutive pairs: the even index is the member kept to the left or started from the
     * left, and the odd index is its mirror on the right. Every loop reads index n + 1 and the
     * sort reads n + 3, so the length must be even.
     */
    private static Unit[] enemies;
    /**
     * Paired like enemies, with the same even-length rule, but drifted slowly up or down instead
     * of across.
     */
    private static Unit[] ncpEnemies;
    static boolean extraUpdate;
    static boolean mode16Pending;
    public static ScriptRunner scriptRunner;
    public static short[] attributes;
    public static boolean bonusActive;
    public static boolean timeUp;
    public static int flashFrames;
    private static Image bufferImage;
    public static boolean canContinue;
    public static boolean followEnabled;
    public static int levelType;
    public static int score;
    public static int totalScore;
    /**
     * Rebuilt in phase 1 step 9: [0] and [1] copy layerInfo[0][5] and [6], [3] and [4] are those
     * divided by 20, [9] is their product, [5] and [6] start at 0, and [7] and [8] subtract 320
     * and 240.
     */
    /**
    * Map sizes: [0] and [1] are pixel width and height, [3] and [4] are tile columns and rows, and
    * [3] is also the row stride.
    */
    public static int[] mapSizes;
    static boolean pulseWeapon;
    static boolean actionPulse;
    static boolean pulseAmmo;
    static boolean pulseHealth;
    static boolean showWarning;
    static boolean pendingHudScreen;
    private static boolean hintPending;
    private static boolean tipPending;
    private static boolean notePending;
    static boolean scriptActive;
    private static boolean showPauseAnim;
    static boolean pulseGrenade;
    static boolean showIndicator;
    private static Sprite pauseSprite;
    /**
     * One bit per actor id; createActor forces addLayers for these actors unless skipDefaults.
     */
    private static int[] forcedLayerActors;
    private static int listCount;
    /**
     * Stops an interruption from opening the pause menu again and again; it is set by event 5 and
     * by opening pause, and cleared on entering states 0 and 10 and by event 4 in state 0.
     */
    private static boolean pauseSuppressed;
    public static Layer[] sprites;
    /**
    * Set whenever screen content changes; the draw steps repaint the whole scene while it or
    * drawPending is true.
    */
    public static boolean needsRepaint;
    /**
    * Background image; the draw phases lazily load it from Sprite.layerImages[0][0], and some phase 0
    * code draws straight into it through getGraphics().
    */
    private static Image sceneImage;
    /**
     * Value of animTick that must be passed before the pending sound in resumeSoundId is tried again.
     */
    private static int resumeDeadline;
    static boolean pulseReload;
    static boolean fullRedraw;
    static final int frameDelay = 62;
    static int[][] layoutTable;
    private static int[][] touchAreas;
    static int touchCount;

    /**
     * Handles one event for the current gameState. Codes 0 to 3 mean setup, update, paint and
     * teardown; 4 and 5 only stamp time or change pauseSuppressed. Every exception is caught at
     * the end, so a failure cuts the event short with no report.
     */
    private void runState(int i) {
        // a pending sound is started once the game state allows it
        if (i == 1 && resumeSoundId != -1 && animTick > resumeDeadline) {
            int pending;
            switch (resumeSoundId) {
                case 0:
                case 1:
                    pending = 1;
                    break;
                default:
                    pending = 0;
                    break;
            }
            // The pending id is dropped if it is not kept or if isSoundPlaying() is true. Otherwise
            // it is started only during play with returnState 10, and the next try waits 4 counts:
            // animTick 100 sets the deadline to 104, so the earliest retry is at animTick 105.
            if (pending == 0) {
                resumeSoundId = -1;
            } else if (isSoundPlaying()) {
                resumeSoundId = -1;
            } else if (returnState == 10 && gameState == 10) {
                resumeDeadline = animTick + 4;
                playMusic(resumeSoundId, true);
            }
        }
        try {
            switch (gameState) {
                case 0:
                    if (i == 0) {
                        encoding = "UTF-8";
                        sprites = new Layer[66];
                        markWantedSprites(null);
                        loadFlags = new byte[32];
                        soundEnabled = false;
                        quantLoadingProgress = false;
                        pauseSuppressed = false;
                        // hasBlood changes only when the property exists; if it is absent, the
                        // earlier value stays.
                        String ap;
                        if ((ap = midlet.getAppProperty("HAS-BLOOD")) != null)
                            hasBlood = ap.equals("1");
                        supportUrl = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT");
                        listCount = 0;
                    }
                    // State 0 has nothing to load, so its first update moves straight to the
                    // splash loader.
                    if (i == 1) setMode(1);
                    if (i == 2) {
                        // Paints the whole 320 by 240 screen with color 0 before anything else is
                        // drawn.
                        graphics.setColor(0);
                        setClipMirrored(graphics, 0, 0, 320, 240, true);
                        fillRectMirrored(graphics, 0, 0, 320, 240, true);
                    }
                    if (i == 4)
                        pauseSuppressed = false;
                    if (i == 5)
                        pauseSuppressed = true;
                    return;
                case 1:
                    if (i == 0) {
                        // Builds two 96-bit sets of sprite ids, one bit per id and 32 ids per int.
                        // For example, id 45 goes to word 1, bit 13, and id 65 goes to word 2, bit
                        // 1. Ids listed twice only set the same bit again.
                        Layer.resetAll();
                        Layer.selectBank(0);
                        short[] forcedLayerIds = {0, 1, 3, 6, 4, 5, 11, 13, 34, 45, 22, 26, 28, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 45, 46, 47, 48, 49, 50, 58};
                        forcedLayerActors = new int[3];
                        for (int j1 = 0; j1 < forcedLayerActors.length; j1++)
                            forcedLayerActors[j1] = 0;
                        // one bit per id, 32 ids per word
                        for (int j1 = 0; j1 < forcedLayerIds.length; j1++) {
                            int word = forcedLayerIds[j1] >> 5;
                            int bit = forcedLayerIds[j1] % 32;
                            forcedLayerActors[word] |= 1 << bit;
                        }
                        short[] fullImageIds = {8, 9, 12, 14, 17, 18, 21, 23, 24, 25, 29, 31, 35, 55, 0, 1, 2, 3, 4, 5, 65};
                        fullImageActors = new int[3];
                        for (int j1 = 0; j1 < fullImageActors.length; j1++)
                            fullImageActors[j1] = 0;
                        for (int j1 = 0; j1 < fullImageIds.length; j1++) {
                            int word = fullImageIds[j1] >> 5;
                            int bit = fullImageIds[j1] % 32;
                            fullImageActors[word] |= 1 << bit;
                        }
                        // Loads only the splash sprite during setup so that it can be painted
                        // while the other assets load on later updates.
                        openResource("/4");
                        sprites[2] = loadActorWithFlags(2, 1, true, true);
                        stepCounter = 0;
                        needsRepaint = true;
                    }
                    if (i == 1) {
                        // Loads one asset per update so the splash keeps refreshing. Steps 1 and
                        // 2, and every step after 7, only ask for a repaint once the timer passes
                        // 3000.
                        switch (++stepCounter) {
                            case 3:
                                sprites[0] = loadActorWithFlags(0, 1, false, false);
                                break;
                            case 4:
                                sprites[1] = loadActorWithFlags(1, 1, false, false);
                                break;
                            case 5:
                                loadSprite(15);
                                releaseResources();
                                openResource("/6");
                                initCache();
                                ensureCached(0);
                                releaseResources();
                                break;
                            case 6: {
                                // The palette read here is applied to sprites 0 and 1, so this
                                // step must come after steps 3 and 4 have loaded them.
                                openResource("/2");
                                short[] s = (short[]) readObject(0);
                                releaseResources();
                                sprites[1].setCharMap(s);
                                sprites[0].setCharMap(s);
                                break;
                            }
                            case 7:
                                openResource("/4");
                                sprites[3] = loadActorWithFlags(6, 0, false, false);
                                releaseResources();
                                break;
                            default:
                                if (stateTime > 3000)
                                    needsRepaint = true;
                                break;
                        }
                        // Both conditions must hold: with stepCounter at 8 but the timer at
                        // 2500, the splash stays until the timer passes 3000. ScriptRunner 0 then gives
                        // state 3 a progress target of 65.
                        if (stepCounter > 7 && stateTime > 3000) {
                            loadPhase = 0;
                            setMode(3);
                        }
                    }
                    // Repaints only when asked or after an interruption: it clears the screen and
                    // centres splash frame 0 at half the screen size, which is 160, 120 at the
                    // default size.
                    if (i == 2 && (needsRepaint || drawPending)) {
                        graphics.setColor(-16777216);
                        fillRectMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        sprites[2].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        needsRepaint = false;
                    }
                    if (i == 3) {
                        // Unit.graphics is handed the canvas graphics here, and the splash
                        // sprite is freed because nothing after this state paints it.
                        releaseResources();
                        stepCounter = 0;
                        Unit.canvasGraphics = graphics;
                        sprites[2].release();
                        sprites[2] = null;
                    }
                    return;
                case 2:
                    updateSoundPrompt(i);
                    return;
                case 3:
                    if (i == 0) {
                        setSoftKeys(-1, -1);
                        finished = false;
                        autoSwitchPending = true;
                        stepCounter = 0;
                        // For example, stage 0 with stepCounter at 13 gives a bar 320 * 13 / 65
                        // = 64 pixels wide.
                        switch (loadPhase) {
                            case 0:
                                loadSteps = 65;
                                break;
                            case 1:
                                loadSteps = 85;
                                break;
                            case 2:
                                loadSteps = 4;
                                break;
                            default:
                                break;
                        }
                        if (Sprite.isPlaying(0) && isMusicPlaying())
                            stopSound();
                        // Rebuilds the entity list from scene data 0 with Unit.loading raised,
                        // so entities made here are marked as part of the loading screen until
                        // teardown clears it.
                        Unit.clearGroup(1);
                        parseScript(scriptCache[0], 1);
                        Unit.loading = true;
                        // When play is not next and the stage is not 2, stage 0 keeps only
                        // entities drawn with sprite 15, which are the bar pieces, and paints
                        // background sprite 3. The other branch handles the way into play and
                        // stage 2.
                        if (loadTarget != 10 && loadPhase != 2) {
                            if (loadPhase == 0) {
                                for (int n = 0; n < Unit.count; n++) {
                                    Unit ent;
                                    if ((ent = Unit.units[n]).layer != sprites[15])
                                        ent.release();
                                }
                                sprites[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                            }
                        } else {
                            // ScriptRunner 2 removes every type-1 entity. Otherwise some type-1 entities
                            // get a level-dependent value added to params[11].
                            for (int n = 0; n < Unit.count; n++) {
                                Unit ent;
                                if ((ent = Unit.units[n]).type == 1) {
                                    if (loadPhase == 2) {
                                        ent.release();
                                    } else {
                                        switch (ent.stats[11]) {
                                            case 244:
                                            case 359:
                                                ent.stats[11] += levelIndex;
                                                break;
                                            case 370: {
                                                // The offset from randomRange is added, but a total of
                                                // exactly 378 is stepped down by one: an offset of 8
                                                // gives 377 instead of 378.
                                                int offset = randomRange(0, 11);
                                                if (ent.stats[11] + offset == 378)
                                                    offset--;
                                                ent.stats[11] += offset;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            needsRepaint = true;
                        }
                        // Draws the scene once at setup; graphics is set to null and then synced
                        // again, the same order the paint event uses after drawScene.
                        Unit.updateGroup(1);
                        Unit.drawMenuUnits(false);
                        graphics = null;
                        syncGraphics();
                        // Going into play on certain level types clears slot18ImagesBuilt, and on special
                        // levels it clears slot31ImagesBuilt, slot18ImagesRebuilt and drawOverlay.
                        if (loadTarget == 10 && isLevelFour() && isCurrentCategoryOne())
                            slot18ImagesBuilt = false;
                        if (loadTarget == 10 && isLevelOne() && isCurrentCategoryOne()) {
                            slot31ImagesBuilt = false;
                            slot18ImagesRebuilt = false;
                            drawOverlay = false;
                        }
                    }
                    if (i == 3) {
                        // Clears the loading mark and resets the key memory and stage, so the next
                        // load starts from stage 3 unless a caller sets it again.
                        Unit.loading = false;
                        Unit.clearGroup(2);
                        fixedSleep = -1;
                        loadPhase = 3;
                    }
                    if (i == 1) {
                        // The way into play needs the confirm key after loading ends. It then
                        // records the level slot in bit field 4 of the save and writes it: slot 2
                        // ORs in 4.
                        if (loadTarget == 10 && isKeyLatched(16416) && finished) {
                            clearKeys();
                            playSound(22);
                            setMode(loadTarget);
                            loadTarget = -1;
                            SettingsState.writeSetting(4, SettingsState.readSetting(4) | 1 << SettingsState.difficulty);
                            SettingsState.saveLevelProgress(true);
                        }
                        // runStep is called on every update; this state only reads finished and
                        // never sets it to true.
                        runStep();
                        // Any target but play is entered automatically once loading is done; play
                        // waits for the key above, and autoSwitchPending is dropped either way.
                        if (autoSwitchPending && finished) {
                            if (loadTarget != 10) {
                                setMode(loadTarget);
                                loadTarget = -1;
                            }
                            autoSwitchPending = false;
                        }
                    }
                    if (i == 2) {
                        if (loadTarget == 0 && drawPending)
                            sprites[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                        Unit.drawMenuUnits(false);
                        graphics = null;
                        syncGraphics();
                        needsRepaint = false;
                        // Only entities with flag 64 are drawn here. The bar is drawn clipped
                        // while loading; any other such entity asks for another repaint.
                        for (int n = 0; n < Unit.count; n++) {
                            Unit ent;
                            if ((ent = Unit.units[n]).hasFlag(64)) {
                                if (!finished && ent.layer == sprites[15] && ent.action == 2) {
                                    // progress bar: clip the bar sprite to the loaded share
                                    int clipWidth;
                                    // The width is clamped to the screen, so once stepCounter
                                    // passes loadSteps the bar stays full; 70 of 65 would give
                                    // 344, which becomes 320.
                                    if ((clipWidth = 320 * stepCounter / loadSteps) > 320)
                                        clipWidth = 320;
                                    setClipMirrored(graphics, 0, 0, clipWidth, 240, true);
                                    ent.draw();
                                    setClipMirrored(graphics, 0, 0, 320, 240, true);
                                } else {
                                    needsRepaint = true;
                                }
                            }
                        }
                        // Once play can start, the bottom 33 rows, from y 207 down, are drawn
                        // again from sprite 3 with palette 1 and the prompt is shown over them.
                        if (loadTarget == 10 && finished) {
                            setClipMirrored(graphics, 0, 207, 320, 33, true);
                            sprites[3].setPalette(1);
                            sprites[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                            setClipMirrored(graphics, 0, 0, 320, 240, true);
                        }
                        if (loadTarget == 10 && finished)
                            drawProgress(0, 3);
                        if (iconVisible)
                            iconVisible = false;
                    }
                    return;
                case 4:
                    // Shows scene data 2 and starts script 0, updating and painting its entities
                    // each frame.
                    if (i == 0) {
                        setSoftKeys(-1, -1);
                        // The loading screen or the sound prompt before it leaves its units.
                        Unit.clearGroup(1);
                        parseScript(scriptCache[2], 1);
                        playMusic(0, false);
                    }
                    if (i == 1) {
                        // The confirm key goes to the main menu; teardown frees scene data 2, so
                        // this screen cannot be shown again without reloading it.
                        if (isKeyLatched(16416) && stateFrames > 1) {
                            playSound(22);
                            setMode(5);
                        }
                        Unit.updateUnits(1);
                        needsRepaint = true;
                    }
                    if (i == 2)
                        Unit.drawGroup(1);
                    if (i == 3) {
                        Unit.clearGroup(1);
                        scriptCache[2] = null;
                    }
                    return;
                case 5:
                    handleMainMenu(i);
                    return;
                case 6:
                    handleOptionsMenu(i);
                    return;
                case 7:
                    handlePauseMenu(i);
                    return;
                case 10:
                    if (i == 0) {
                        // Entering play clears pauseSuppressed so an interruption can open the
                        // pause menu again.
                        pauseSuppressed = false;
                        resetSprites();
                        // Time away is added to the offset: a stamp of 10000 and a clock of 12500
                        // add 2500, so playTimeMs does not count the pause.
                        if (awayStart != 0L) {
                            timeAway += System.currentTimeMillis() - awayStart;
                            awayStart = 0L;
                        }
                        spritesWanted[3] = false;
                        sprites[3] = null;
                        Unit.clearGroup(1);
                        setSoftKeys(-1, -1);
                        // Stops effect channels 0 to 4 before the level restarts.
                        for (int channel = 0; channel < 5; channel++)
                            Sprite.stop(channel);
                        if (isCurrentCategoryOne())
                            sprites[17].drawAnimation(sceneImage.getGraphics(), 0, 0, 160, 120, 0, 0, 0);
                        // The pause screen darkens layer 0's buffer (sceneImage): the next scroll redraws it.
                        Sprite.resetLayer(0);
                        if (!dirty4 && isCurrentCategoryOne())
                            startFadeIn();
                        // Other levels open with the same block wipe, except on the way back from
                        // the pause menu, where the level is shown as it was left.
                        if (!isCurrentCategoryOne() && returnState != 7)
                            startFadeIn();
                        idleCounter = 16;
                        // Checks the idle script on entry. Only activeLevel 2 gives an id, and the
                        // first check always fires because idleCounter starts at 16.
                        if ((returnState == 3 || returnState == 23 && hintIndex == 106)
                                && (scriptRunner == null && dialog == null || !canContinue)) {
                            int scriptId = -1;
                            switch (activeLevel) {
                                case 2:
                                    scriptId = randomRange(2, 6);
                                    break;
                                default:
                                    break;
                            }
                            if ((!isCurrentKindTwo() || Unit.aliveCount == 0 || countdownTime >= 5000) && scriptId != -1) {
                                isSoundPlaying();
                                if (++idleCounter >= 5) {
                                    idleCounter = 0;
                                    playMusic(scriptId, false);
                                }
                            }
                        }
                        loadPhase = 3;
                        // The level is cleared on entry except when returnState is 7, which is also
                        // the only case in which a pause-time script is resumed.
                        if (returnState != 7)
                            stopAllPlayback();
                        if (resumePauseScript && returnState == 7) {
                            resumePauseScript = false;
                            playMusic(1, true);
                        }
                    }
                    if (i == 1) {
                        // Play time is wall time since playStartTime, minus time away and time
                        // spent in scripts.
                        SettingsState.playTimeMs = (int) (System.currentTimeMillis() - playStartTime - timeAway - scriptTime);
                        // The level timer counts down only while it is positive and fires once, on
                        // the step from 1 to 0; a timer at 0 stays idle.
                        if (Unit.timer > 0 && --Unit.timer <= 0) {
                            if (levelType == 5)
                                showDialog(0);
                            Unit.onTimerExpired();
                        }
                        // The labelled block lets a mode change or a cleared script skip the rest
                        // of the world update, while the HUD choice, focus and pause handling
                        // below still run.
                        frameUpdate: {
                            // Event 7 wins over event 8 in the same frame; it sets mode16Pending,
                            // which switches to mode 16 a few lines down in the same update.
                            if (debugOptions[7]) {
                                mode16Pending = true;
                                debugOptions[7] = false;
                            } else if (debugOptions[8]) {
                                debugOptions[8] = false;
                                setMode(15);
                                break frameUpdate;
                            }
                            if (mode16Pending) {
                                mode16Pending = false;
                                setMode(16);
                            } else if (isCurrentCategoryOne() && dirty4 && !active) {
                                updateCamera();
                            } else {
                                if (dialog != null) {
                                    dialog.update();
                                    // A skip needs the hold key or a tap while the script is
                                    // skippable and either auto-advances or has no open dialog.
                                    // Only the key plays sound slot 22, and the flag it sets is
                                    // acted on after the next script update.
                                    if ((isKeyJustPressed(65536) || isScreenTapped()) && scriptRunner != null
                                            && (scriptRunner.autoAdvance || !dialog.active) && scriptRunner.skippable) {
                                        if (isKeyJustPressed(65536))
                                            playSound(22);
                                        scriptRunner.unpause();
                                        scriptRunner.skipping = true;
                                        dialog.reset();
                                        dialog = null;
                                    }
                                    // A dialog that has become invisible is dropped so the HUD
                                    // check below stops treating it as open.
                                    if (dialog != null && !dialog.active)
                                        dialog = null;
                                }
                                scriptRunningThisFrame = false;
                                if (scriptRunner != null) {
                                    scriptActive = true;
                                    if (!canContinue)
                                        idleCounter = 0;
                                    if (scriptRunner.isRunning()) {
                                        scriptRunner.execute(frameDelta);
                                        scriptTime += frameDelta;
                                        // scriptRunner is checked again after update; if it is now
                                        // null, the rest of this frame's world update is skipped.
                                        if (scriptRunner == null)
                                            break frameUpdate;
                                        if (scriptRunner.isFinished()) {
                                            scriptRunner = null;
                                        } else if (scriptRunner.skipping) {
                                            // run the skipped script to its end without sound
                                            boolean soundWasEnabled = soundEnabled;
                                            soundEnabled = false;
                                            if (levelIndex == 0 && attributes[scriptRunner.scriptId] == 1) {
                                                queuedScript = 2848;
                                            } else {
                                                while (!scriptRunner.isFinished())
                                                    scriptRunner.execute(frameDelta);
                                            }
                                            soundEnabled = soundWasEnabled;
                                            scriptRunner = null;
                                            stopShake();
                                        } else {
                                            scriptRunningThisFrame = true;
                                            scriptActive = true;
                                        }
                                        // The queued script starts only after the running one has been
                                        // cleared, and then the queue is reset to -1.
                                        if (scriptRunner == null && queuedScript != -1) {
                                            runScript(queuedScript);
                                            queuedScript = -1;
                                        }
                                    }
                                }
                                updateCamera();
                                // For example, a countdown of 10 with frameDelta 16 drops to -6,
                                // which sets timeUp, clamps the countdown to 0 and gives the hero
                                // action 3 if PlayerCharacter.ready is set.
                                if (countdownTime > 0 && countdownRunning && (countdownTime -= frameDelta) < 0) {
                                    timeUp = true;
                                    countdownTime = 0;
                                    if (countdownRunning && PlayerCharacter.ready)
                                        player.changeAction(3);
                                }
                                if ((centreCountdown -= frameDelta) < 0)
                                    centreCountdown = 0;
                                Unit.prepareUpdate();
                                Unit.updateUnits(0);
                                if (isCurrentCategoryOne()) {
                                    // Three bubble passes order the pairs by how far the even
                                    // member is from the screen centre, cameraLeft + 40960, which is
                                    // half of the 81920 used as the right edge. Each swap moves
                                    // both members of a pair. With 8 entries, the passes compare
                                    // pairs starting at 0, 2, 4, then 0, 2, 4, then 0, 2.
                                    if (enemies != null) {
                                        // keep the pairs ordered by distance from the screen centre
                                        for (int pass = 0; pass < 3; pass++) {
                                            for (int n = 0; n < enemies.length - 2 - pass; n += 2) {
                                                if (Math.abs(enemies[n].posX - (cameraLeft + 40960))
                                                        > Math.abs(enemies[n + 2].posX - (cameraLeft + 40960))) {
                                                    Unit left = enemies[n];
                                                    enemies[n] = enemies[n + 2];
                                                    enemies[n + 2] = left;
                                                    Unit right = enemies[n + 1];
                                                    enemies[n + 1] = enemies[n + 3];
                                                    enemies[n + 3] = right;
                                                }
                                            }
                                        }
                                        // In this mode the pairs fall: a member that drops below
                                        // the view bottom plus its margin (13312 for kind 1, 11008
                                        // otherwise) is put back at the bottom edge, the left one
                                        // at x -29696 and the right one at 111616.
                                        if (isLevelFour()) {
                                            for (int n = 0; n < enemies.length; n += 2) {
                                                if (enemies[n].posY > Viewport.height + cameraTop + (enemies[n].action == 1 ? 13312 : 11008)) {
                                                    enemies[n].posX = -29696;
                                                    enemies[n].posY = cameraTop + Viewport.height;
                                                    enemies[n].startAnimation(randomRange(1, 3), -1);
                                                }
                                                // The left member always moves right by 64, and it
                                                // starts sinking by 32 once it reaches cameraLeft.
                                                if (enemies[n].posX >= cameraLeft) {
                                                    enemies[n].velX = 64;
                                                    enemies[n].velY = 32;
                                                } else {
                                                    enemies[n].velX = 64;
                                                    enemies[n].velY = 0;
                                                }
                                                enemies[n].move();
                                                if (enemies[n + 1].posY
                                                        > Viewport.height + cameraTop + (enemies[n + 1].action == 1 ? 13312 : 11008)) {
                                                    enemies[n + 1].posX = 111616;
                                                    enemies[n + 1].posY = cameraTop + Viewport.height;
                                                    enemies[n + 1].startAnimation(randomRange(1, 3), -1);
                                                }
                                                // The right member mirrors the left one: it moves
                                                // left by 64 and sinks once it is within cameraLeft +
                                                // 81920.
                                                if (enemies[n + 1].posX <= cameraLeft + 81920) {
                                                    enemies[n + 1].velX = -64;
                                                    enemies[n + 1].velY = 32;
                                                } else {
                                                    enemies[n + 1].velX = -64;
                                                    enemies[n + 1].velY = 0;
                                                }
                                                enemies[n + 1].move();
                                            }
                                        } else {
                                            // Otherwise the pairs rise and spread apart. A left
                                            // member past the left margin is put a quarter margin
                                            // left of centre, below the view: kind 1 gives 46080
                                            // >> 2 = 11520, so x is cameraLeft + 29440.
                                            for (int n = 0; n < enemies.length; n += 2) {
                                                if (enemies[n].posX < cameraLeft - (enemies[n].action == 1 ? 46080 : 40960)) {
                                                    enemies[n].posX = cameraLeft + 40960
                                                            - ((enemies[n].action == 1 ? 46080 : 40960) >> 2);
                                                    enemies[n].posY = cameraTop + Viewport.height + (enemies[n].action == 1 ? 13312 : 11008);
                                                    enemies[n].startAnimation(randomRange(1, 3), -1);
                                                }
                                                // A member still below the view bottom climbs by 32
                                                // per move as it slides out; once it is inside the
                                                // view, it only slides.
                                                if (enemies[n].posY > cameraTop + Viewport.height) {
                                                    enemies[n].velX = -64;
                                                    enemies[n].velY = -32;
                                                } else {
                                                    enemies[n].velX = -64;
                                                    enemies[n].velY = 0;
                                                }
                                                enemies[n].move();
                                                // The right member is recycled a quarter margin
                                                // right of centre when it passes the right edge plus
                                                // its margin, then slides right.
                                                if (enemies[n + 1].posX
                                                        > cameraLeft + 81920 + (enemies[n + 1].action == 1 ? 46080 : 40960)) {
                                                    enemies[n + 1].posX = cameraLeft + 40960
                                                            + ((enemies[n + 1].action == 1 ? 46080 : 40960) >> 2);
                                                    enemies[n + 1].posY = cameraTop + Viewport.height
                                                            + (enemies[n + 1].action == 1 ? 13312 : 11008);
                                                    enemies[n + 1].startAnimation(randomRange(1, 3), -1);
                                                }
                                                if (enemies[n + 1].posY > cameraTop + Viewport.height) {
                                                    enemies[n + 1].velX = 64;
                                                    enemies[n + 1].velY = -32;
                                                } else {
                                                    enemies[n + 1].velX = 64;
                                                    enemies[n + 1].velY = 0;
                                                }
                                                enemies[n + 1].move();
                                            }
                                        }
                                    }
                                    if (ncpEnemies != null) {
                                        // Same paired distance sort as above, with the same three
                                        // passes and even-index comparison.
                                        for (int pass = 0; pass < 3; pass++) {
                                            for (int n = 0; n < ncpEnemies.length - 2 - pass; n += 2) {
                                                if (Math.abs(ncpEnemies[n].posX - (cameraLeft + 40960))
                                                        > Math.abs(ncpEnemies[n + 2].posX - (cameraLeft + 40960))) {
                                                    Unit left = ncpEnemies[n];
                                                    ncpEnemies[n] = ncpEnemies[n + 2];
                                                    ncpEnemies[n + 2] = left;
                                                    Unit right = ncpEnemies[n + 1];
                                                    ncpEnemies[n + 1] = ncpEnemies[n + 3];
                                                    ncpEnemies[n + 3] = right;
                                                }
                                            }
                                        }
                                        // In this mode the pairs drift down by 16 and toward the
                                        // middle by 4. A member below the bottom plus its margin
                                        // (16896 for kind 0, 5632 otherwise) restarts at the top
                                        // edge, 20480 left or right of centre.
                                        if (isLevelFour()) {
                                            for (int n = 0; n < ncpEnemies.length; n += 2) {
                                                if (ncpEnemies[n].posY > Viewport.height + cameraTop + (ncpEnemies[n].action == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n].posX = cameraLeft + 40960 - 20480;
                                                    ncpEnemies[n].posY = cameraTop;
                                                    ncpEnemies[n].startAnimation(randomRange(0, 2), -1);
                                                }
                                                ncpEnemies[n].velX = 4;
                                                ncpEnemies[n].velY = 16;
                                                ncpEnemies[n].move();
                                                if (ncpEnemies[n + 1].posY > Viewport.height + cameraTop + (ncpEnemies[n + 1].action == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n + 1].posX = cameraLeft + 40960 + 20480;
                                                    ncpEnemies[n + 1].posY = cameraTop;
                                                    ncpEnemies[n + 1].startAnimation(randomRange(0, 2), -1);
                                                }
                                                ncpEnemies[n + 1].velX = -4;
                                                ncpEnemies[n + 1].velY = 16;
                                                ncpEnemies[n + 1].move();
                                            }
                                        } else {
                                            // Otherwise they rise by 16 and drift outward by 4. A
                                            // member above the top minus its margin restarts below
                                            // the view, 10240 left or right of centre.
                                            for (int n = 0; n < ncpEnemies.length; n += 2) {
                                                if (ncpEnemies[n].posY < cameraTop - (ncpEnemies[n].action == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n].posX = cameraLeft + 40960 - 10240;
                                                    ncpEnemies[n].posY = cameraTop + Viewport.height + (ncpEnemies[n].action == 0 ? 16896 : 5632);
                                                    ncpEnemies[n].startAnimation(randomRange(0, 2), -1);
                                                }
                                                ncpEnemies[n].velX = -4;
                                                ncpEnemies[n].velY = -16;
                                                ncpEnemies[n].move();
                                                if (ncpEnemies[n + 1].posY < cameraTop - (ncpEnemies[n + 1].action == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n + 1].posX = cameraLeft + 40960 + 10240;
                                                    ncpEnemies[n + 1].posY = cameraTop + Viewport.height + (ncpEnemies[n + 1].action == 0 ? 16896 : 5632);
                                                    ncpEnemies[n + 1].startAnimation(randomRange(0, 2), -1);
                                                }
                                                ncpEnemies[n + 1].velX = 4;
                                                ncpEnemies[n + 1].velY = -16;
                                                ncpEnemies[n + 1].move();
                                            }
                                        }
                                    }
                                }
                                // Post-update runs after the recycling so entity state is settled
                                // before effects and the optional second pass.
                                Unit.postUpdate();
                                if (isCurrentCategoryOne())
                                    Unit.updateEffects();
                                // extraUpdate asks for one more camera and entity pass in the same
                                // frame and is cleared first, so it runs only once.
                                if (extraUpdate) {
                                    extraUpdate = false;
                                    updateCamera();
                                    Unit.prepareUpdate();
                                    Unit.updateUnits(0);
                                }
                                Unit.finishFrame();
                                // Triggers run only while following is on and a trigger index is
                                // set.
                                if (followEnabled && Unit.triggerIndex >= 0)
                                    Unit.runTriggers();
                            }
                        }
                        // The checkpoint: taken while isReadyToSave holds (a script holds the hero).
                        if (isReadyToSave())
                            SettingsState.captureSnapshot();
                        // Chooses the HUD screen. An open dialog gives 6, hero states 69 and 70
                        // give 10, and a pending request gives 7 once. Mode 8 is left as it is,
                        // and a skippable script with a speaker and no tap gives the skip prompt
                        // 5. Otherwise the level's entry in levelKinds is used, set up for the
                        // facing direction, with level 10 in state 64 using 11 instead.
                        if (dialog != null && dialog.active) {
                            setScreenId(6);
                        } else if (player.state != 70 && player.state != 69) {
                            if (pendingHudScreen) {
                                setScreenId(7);
                                pendingHudScreen = false;
                            } else if (hudScreen != 8) {
                                if (scriptRunner != null && scriptRunningThisFrame && gameState == 10 && scriptRunner.skippable
                                        && Unit.speaker != null && !isScreenTapped()) {
                                    setScreenId(5);
                                } else {
                                    if (player.isDirectionSet())
                                        setScreen(levelKinds[levelIndex], 15);
                                    else
                                        setScreen(levelKinds[levelIndex], 16);
                                    if (player.state == 64 && levelIndex == 10)
                                        setScreenId(11);
                                    else
                                        setScreenId(levelKinds[levelIndex]);
                                }
                            }
                        } else {
                            setScreenId(10);
                        }
                        // The select key engages the focused entity only when it is ready, not in
                        // state 4, has no unfinished action, no dialog is open and it is
                        // selectable. A finished action is cancelled and the highlight and state
                        // are reset.
                        if (isKeyJustPressed(1) && Unit.focusUnit != null && Unit.focusUnit.isReady() && Unit.focusUnit.state != 4
                                && (Unit.focusUnit.script == null || Unit.focusUnit.script.isFinished()) && dialog == null
                                && Unit.focusUnit.selectable) {
                            if (Unit.focusUnit.selectable) {
                                if (!Unit.focusUnit.engaged && Unit.focusUnit.target == null) {
                                    if (Unit.focusUnit.script != null) {
                                        Unit.focusUnit.script.finish();
                                        Unit.focusUnit.script = null;
                                    }
                                    Unit.focusUnit.engaged = true;
                                    Unit.focusUnit.target = null;
                                    Unit.focusUnit.state = 0;
                                    Unit.focusUnit.highlighted = false;
                                }
                            } else if (Unit.focusUnit.script == null && !Unit.focusUnit.engaged) {
                                Unit.focusUnit.highlighted = !Unit.focusUnit.highlighted;
                                Unit.secondFocusUnit = null;
                            }
                        }
                        // open the pause menu on the soft key or after an interruption
                        if (isKeyJustPressed(32768) || drawPending && !pauseSuppressed) {
                            if (isKeyJustPressed(32768)) {
                                if (musicOptionOn && isSoundPlaying()) {
                                    if (Sprite.getLastSound() == 1)
                                        resumePauseScript = true;
                                    else
                                        resumePauseScript = false;
                                }
                                stopSound();
                                playSound(22);
                            }
                            pauseSuppressed = true;
                            counters[2] = 0;
                            setMode(7);
                        }
                    }
                    if (i == 2) {
                        // The scene is drawn first and the HUD for hudScreen is drawn over it, with
                        // updateColorFade last of all.
                        drawScene();
                        switch (hudScreen) {
                            // Modes 0, 3 and 4 draw the normal play buttons, and only while the
                            // hero is alive and the menu is closed or the scope is up.
                            case 0:
                            case 3:
                            case 4:
                                if ((!menuOpen || PlayerCharacter.scoped) && player.isAlive()) {
                                    if (!showPauseAnim && !showIndicator && player.counters[27] == 0)
                                        clearPending();
                                    // The fire button shows when there is something to fire, the
                                    // hero is not in states 1 or 60 and not blocked by value 27,
                                    // and mode 6 does not rule it out.
                                    if ((player.counters[54] > 0 || player.counters[55] > 0 || player.isReady())
                                            && player.state != 1 && player.state != 60 && player.counters[27] == 0
                                            && (controlFlags == 5 || currentScreen == null || PlayerCharacter.currentMode != 6 || !isFadeDone())
                                            && (PlayerCharacter.currentMode != 6 || Unit.findTarget(player) != null || currentScreen != null)) {
                                        // During a pulse, the button shows an animation frame
                                        // chosen as animTick modulo its length; otherwise it shows
                                        // the pressed or released frame from key 5.
                                        if (pulseAmmo || pulseReload || pulseWeapon || pulseGrenade)
                                            sprites[65].drawAnimation(graphics, getHudAnim(1),
                                                    animTick % sprites[65].getFrameCount(getHudAnim(1)),
                                                    getHudX(1), getHudY(1), 0, 0, 0);
                                        if (!pulseAmmo && !pulseReload && !pulseWeapon && !pulseGrenade)
                                            sprites[65].drawFrame(graphics, getHudFrame(1, keyInput.isKeyDown(5) ? 1 : 0),
                                                    getHudX(1), getHudY(1), 0, 0, 0);
                                        // The second button depends on params[6] of the current
                                        // screen entity: 239 and 241 give fixed frames, 240 gives
                                        // a button frame, and anything else falls back.
                                        if (currentScreen != null) {
                                            switch (currentScreen.stats[6]) {
                                                case 239:
                                                    sprites[65].drawFrame(graphics, 12, getHudX(3), getHudY(3), 0, 0, 0);
                                                    break;
                                                case 240:
                                                    sprites[65].drawFrame(graphics, getHudFrame(3, 0), getHudX(3), getHudY(3), 0, 0, 0);
                                                    break;
                                                case 241:
                                                    sprites[65].drawFrame(graphics, 38, getHudX(3), getHudY(3), 0, 0, 0);
                                                    break;
                                                default:
                                                    drawStatusRow();
                                                    break;
                                            }
                                        } else {
                                            drawStatusRow();
                                        }
                                        // Only these three pulses are cleared after drawing;
                                        // pulseReload and pulseGrenade are not cleared here.
                                        pulseAmmo = false;
                                        pulseWeapon = false;
                                        pulseHealth = false;
                                    }
                                    if (player.state != 60 && player.state != 46 && player.state != 64
                                            && player.counters[27] == 0 && PlayerCharacter.currentMode != 6) {
                                        // The direction button uses slot 5 when the hero is
                                        // flipped and slot 6 otherwise. A pulse alternates between
                                        // frames 0 and 1 on even and odd frameDelta.
                                        if (player.isDirectionSet() && player.state != 1) {
                                            if (actionPulse) {
                                                sprites[65].drawAnimation(graphics, getHudAnim(5), frameDelta % 2 == 0 ? 0 : 1,
                                                        getHudX(5), getHudY(5), 0, 0, 0);
                                                actionPulse = false;
                                            } else if (keyInput.isKeyDown(15)) {
                                                sprites[65].drawFrame(graphics, getHudFrame(5, 1), getHudX(5), getHudY(5), 0, 0, 0);
                                            } else {
                                                sprites[65].drawFrame(graphics, getHudFrame(5, 0), getHudX(5), getHudY(5), 0, 0, 0);
                                            }
                                        } else if (player.state != 1) {
                                            if (actionPulse) {
                                                sprites[65].drawAnimation(graphics, getHudAnim(6),
                                                        animTick % sprites[65].getFrameCount(getHudAnim(6)),
                                                        Unit.hudLayout[6][2], Unit.hudLayout[6][3], 0, 0, 0);
                                                actionPulse = false;
                                            } else if (keyInput.isKeyDown(16)) {
                                                sprites[65].drawFrame(graphics, getHudFrame(6, 1), Unit.hudLayout[6][2], Unit.hudLayout[6][3], 0, 0, 0);
                                            } else {
                                                sprites[65].drawFrame(graphics, getHudFrame(6, 0), Unit.hudLayout[6][2], Unit.hudLayout[6][3], 0, 0, 0);
                                            }
                                        }
                                    }
                                    if (levelIndex == 8 && player.state == 68)
                                        clearPending();
                                }
                                // The pause animation is advanced and drawn at slot 0 every paint
                                // while it is enabled.
                                if (showPauseAnim) {
                                    pauseSprite.update(frameDelta);
                                    pauseSprite.screenX = getHudX(0);
                                    pauseSprite.screenY = getHudY(0);
                                    pauseSprite.draw();
                                }
                                // With the menu open the overlay replaces these two buttons;
                                // otherwise they show only in the listed free hero states.
                                if (menuOpen) {
                                    drawSlotRow();
                                } else if (player.isAlive() && player.counters[42] != 0 && !PlayerCharacter.scoped && player.state != 1
                                        && player.state != 60 && player.state != 46 && player.state != 64
                                        && player.counters[27] == 0 && !player.isBusy() && PlayerCharacter.currentMode != 6) {
                                    if (keyInput.isKeyDown(11))
                                        sprites[65].drawFrame(graphics, getHudFrame(2, 1), Unit.hudLayout[2][2], Unit.hudLayout[2][3], 0, 0, 0);
                                    else
                                        sprites[65].drawFrame(graphics, getHudFrame(2, 0), Unit.hudLayout[2][2], Unit.hudLayout[2][3], 0, 0, 0);
                                    sprites[65].drawFrame(graphics, getHudFrame(4, 0), Unit.hudLayout[4][2], Unit.hudLayout[4][3], 0, 0, 0);
                                }
                                // While the scope is up, the animation moves to slot 2 and slot 4
                                // shows frame 33.
                                if (PlayerCharacter.scoped) {
                                    pauseSprite.update(frameDelta);
                                    pauseSprite.screenX = Unit.hudLayout[2][2];
                                    pauseSprite.screenY = Unit.hudLayout[2][3];
                                    pauseSprite.draw();
                                    sprites[65].drawFrame(graphics, 33, Unit.hudLayout[4][2], Unit.hudLayout[4][3], 0, 0, 0);
                                }
                                if (showIndicator && player.state != 72)
                                    drawCornerIcons();
                                // The warning flashes at slot 0 until the key has been held for
                                // the isHeld threshold.
                                if (showWarning && !keyInput.isHeld(10000))
                                    sprites[65].drawAnimation(graphics, 25, animTick % sprites[65].getFrameCount(25),
                                            Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
                                break;
                            case 1:
                            case 2:
                                if (player != null && player.isAlive()) {
                                    // In this mode nothing is drawn; pending prompts are cleared
                                    // and the action finished unless the hero is in state 0, 1 or
                                    // 5, and the break leaves the hudScreen switch.
                                    if (isLevelFour()) {
                                        switch (player.state) {
                                            case 0:
                                            case 1:
                                            case 5:
                                                break;
                                            default:
                                                clearPending();
                                                finishAction();
                                                break;
                                        }
                                        break;
                                    }
                                    switch (player.state) {
                                        case 0:
                                        case 15:
                                        case 16:
                                            break;
                                        case 1:
                                            // State 1 shows two animated side arrows. Because >>
                                            // binds looser than +, the y is the middle of the
                                            // frame: Y 40 and H 60 give 50.
                                            sprites[65].drawAnimation(graphics, 12, animTick % sprites[65].getFrameCount(12),
                                                    getHudWidth(12) >> 1, getHudY(12) + getHudHeight(12) >> 1, 0, 0, 0);
                                            sprites[65].drawAnimation(graphics, 13, animTick % sprites[65].getFrameCount(13),
                                                    320 - (getHudWidth(13) >> 1), getHudY(13) + getHudHeight(13) >> 1, 0, 0, 0);
                                            break;
                                        default:
                                            sprites[65].drawFrame(graphics, getHudFrame(1, keyInput.isKeyDown(5) ? 1 : 0),
                                                    getHudX(1), getHudY(1), 0, 0, 0);
                                            sprites[65].drawFrame(graphics, getHudFrame(3, 0), getHudX(3), getHudY(3), 0, 0, 0);
                                            drawCounterIcon();
                                            clearPending();
                                            break;
                                    }
                                }
                                break;
                            case 5:
                                drawTopRow();
                                break;
                            case 7:
                                drawDialogLayer();
                                break;
                            case 8:
                                drawSlotRow();
                                break;
                            case 9:
                                // Mode 9 draws four arrows that move 5 pixels when pressed, plus
                                // the left slots, and all of them are hidden while a script holds
                                // the camera.
                                if (scriptRunner == null && !scriptRunningThisFrame) {
                                    sprites[65].drawFrame(graphics, 26, getHudX(15) + (getHudWidth(15) >> 1) - 13,
                                            (getHudHeight(15) >> 1) + (keyInput.isKeyDown(2) ? 5 : 0), 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 27, getHudX(14) + (getHudWidth(14) >> 1) - 13,
                                            240 - (getHudHeight(14) >> 1) + (keyInput.isKeyDown(8) ? 5 : 0), 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 28, (getHudWidth(12) >> 1) + (keyInput.isKeyDown(4) ? 5 : 0) - 15,
                                            (getHudY(12) + getHudHeight(12) >> 1) + 15, 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 29, 320 - (getHudWidth(13) >> 1) + (keyInput.isKeyDown(6) ? 5 : 0),
                                            (getHudY(13) + getHudHeight(13) >> 1) + 15, 0, 0, 0);
                                    drawLeftPanel();
                                }
                                break;
                            case 10:
                                // Mode 10 draws the same four arrows with the right slots, only
                                // while the hero is alive.
                                if (player != null && player.isAlive()) {
                                    sprites[65].drawFrame(graphics, 26, getHudX(15) + (getHudWidth(15) >> 1) - 13,
                                            (getHudHeight(15) >> 1) + (keyInput.isKeyDown(2) ? 5 : 0), 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 27, getHudX(14) + (getHudWidth(14) >> 1) - 13,
                                            240 - (getHudHeight(14) >> 1) + (keyInput.isKeyDown(8) ? 5 : 0), 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 28, (getHudWidth(12) >> 1) + (keyInput.isKeyDown(4) ? 5 : 0) - 15,
                                            (getHudY(12) + getHudHeight(12) >> 1) + 15, 0, 0, 0);
                                    sprites[65].drawFrame(graphics, 29, 320 - (getHudWidth(13) >> 1) + (keyInput.isKeyDown(6) ? 5 : 0),
                                            (getHudY(13) + getHudHeight(13) >> 1) + 15, 0, 0, 0);
                                    drawRightPanel();
                                }
                                break;
                            case 11:
                                // Mode 11 shows only the up and down arrows, with no condition.
                                sprites[65].drawFrame(graphics, 26, getHudX(15) + (getHudWidth(15) >> 1) - 13,
                                        (getHudHeight(15) >> 1) + (keyInput.isKeyDown(2) ? 5 : 0), 0, 0, 0);
                                sprites[65].drawFrame(graphics, 27, getHudX(14) + (getHudWidth(14) >> 1) - 13,
                                        240 - (getHudHeight(14) >> 1) + (keyInput.isKeyDown(8) ? 5 : 0), 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        updateColorFade();
                    }
                    // Events 3 and 4 stamp the time only if it is 0, so the earliest departure
                    // counts; entering play again adds the gap to timeAway.
                    if (i == 4 && awayStart == 0L)
                        awayStart = System.currentTimeMillis();
                    if (i == 5)
                        pauseSuppressed = true;
                    if (i == 3 && awayStart == 0L)
                        awayStart = System.currentTimeMillis();
                    return;
                case 11:
                    handleLoadingScreen(i);
                    return;
                case 12:
                    handleHelpScreen(i);
                    return;
                case 13:
                    updateKeyPrompt(i);
                    return;
                case 15:
                    handleIntroScreen(i);
                    return;
                case 16:
                    updateResults(i);
                    return;
                case 18:
                    updateDifficultySelect(i);
                    return;
                case 19:
                    updateLevelSelect(i);
                    return;
                case 21:
                    updateMessageScreen(i);
                    return;
                case 22:
                    updatePlayMenu(i);
                    return;
                case 23:
                    updateConfirm(i);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /*
     * Runs a resource loader one step at a time for a canvas game and holds the static game state that
     * the loaded data fills. Each runStep call does the work for one step number of the phase chosen
     * by loadPhase: 0 for start-up, 1 for loading a level, 2 for tearing a level down. It then advances
     * stepCounter until that reaches loadSteps, when finished is raised. Most steps open a
     * resource with ensureOpen, pull entries with readData or readObject, and close it with
     * releaseResources, so reads only work between those calls. Per-level byte tables indexed by
     * levelIndex pick what to load; the results land in sprites, actors, mapData and mapSizes, which
     * createActor builds and resetLevel discards.
     */
    private static boolean slot29ImagesBuilt;
    private static int[] flagsA;
    public static boolean firstRunDone;
    static Unit entity;
    private static boolean skipIntro;
    public static boolean redrawNeeded;
    public static int keysHeld;
    /**
    * Tile values stored minus one, so a cleared tile (-1) reads back as 0.
    */
    private static byte[] tileGrid;
    /**
    * Read in triples per level when scoring: par time in seconds, then the defeat target, then the
    * pickup target.
    */
    private static short[] scoreTargets;
    /**
    * Bit field: bit 1 picks the alternate options layout and return screen, bit 2 is set by
    * command 273, and the main menu clears several low bits on entry.
    */
    public static int flags;
    public static Layer[] actors;
    public static boolean exitRequested;
    private long loopStartTime;

    /**
     * Sleeps the calling thread; an interrupt or any other exception is swallowed, so the call may
     * return early without notice.
     */
    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    /**
     * Only records the two soft keys in leftSoftKey and rightSoftKey; it moves nothing by itself.
     */
    private static void setSoftKeys(int rightKey, int leftKey) {
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
    }

    /**
     * True only when a player exists, the camera is locked, gameState is 10, the player was
     * interrupted, Unit.saveMarker is set and bit 2 of flags, as Unit.isBitSet reads it, is clear; a
     * null player short-circuits before any field is read.
     */
    static boolean isReadyToSave() {
        return player != null && scriptRunningThisFrame && gameState == 10
                && player.interrupted && Unit.saveMarker != null &&
                !Unit.isBitSet(flags, 2);
    }

    // Performs one loading step of the current phase, then advances the step counter
    private static void runStep() {
        // Any exception thrown inside a step is caught below, so a failing step is abandoned
        // partway but the step counter still advances.
        try {
            int keySet;
            if (loadPhase == 0) {
                // Steps 10 to 28 open "/6" and fill cache slots 0 to 18 one per step, e.g. step 17
                // caches slot 7; step 28 closes the resource.
                if (stepCounter >= 10 && stepCounter <= 28) {
                    if (stepCounter == 10) {
                        ensureOpen("/6");
                        initCache();
                        ensureCached(0);
                    } else if (stepCounter == 28) {
                        releaseResources();
                    } else {
                        ensureCached(stepCounter - 10);
                    }
                }
                // Steps 30 to 61 mark slots 0 to 31 loaded, one per step, after step 30 has sized
                // Sprite storage to 32; step 62 does nothing. The switch below runs only for steps
                // outside 30 to 62.
                if (stepCounter >= 30 && stepCounter <= 62) {
                    if (stepCounter == 30) {
                        String resName = "/0";
                        if (entries == null) {
                            InputStream previousStream = currentStream;
                            currentStream = openResourceStream(resName);
                            // The first byte gives the entry count, then each entry is a length
                            // byte followed by that many bytes.
                            entries = new byte[readByte()][];
                            for (int entIdx = 0; entIdx < entries.length; ++entIdx) {
                                int byteCount = readByte();
                                entries[entIdx] = new byte[byteCount];
                                readFully(entries[entIdx], 0, byteCount);
                            }
                            try { currentStream.close(); } catch (Exception ignored) {}
                            currentStream = previousStream;
                        }
                        Sprite.allocate(32);
                        cooldowns = new int[23];
                        markForLoad(0);
                        isReady(0);
                    } else if (stepCounter != 62) {
                        markForLoad(stepCounter - 30);
                        isReady(stepCounter - 30);
                    }
                } else {
                    switch (stepCounter) {
                        case 0:
                            exitRequested = true;
                            break;
                        case 1:
                            SettingsState.loadSettings();
                            SettingsState.loadLevelProgress();
                            break;
                        case 2:
                            ensureOpen("/1");
                            sineTable = (int[]) readObject(1);
                            sqrtTable = (int[]) readObject(0);
                            releaseResources();
                            break;
                        case 3:
                            loadBlock("/EN", 0);
                            break;
                        case 4:
                            ensureOpen("/4");
                            break;
                        case 5:
                            loadSprite(4);
                            break;
                        // Step 6 has no case, so it only advances the counter.
                        case 7:
                            loadSprite(14);
                            break;
                        case 8:
                            loadSprite(27);
                            loadSprite(7);
                            loadSprite(30);
                            loadSprite(62);
                            break;
                        case 9:
                            loadSprite(5);
                            releaseResources();
                            break;
                        case 63:
                            ensureOpen("/13");
                            byte[] imageData = readData(0);
                            Image.createImage(imageData, 0, imageData.length);
                            releaseResources();
                            HudRenderer.init(GloftMC4M.instance, instance, screenWidth, screenHeight);
                            break;
                        case 64:
                            // exitRequested is set at step 0 and cleared at step 1 when no settings
                            // were saved yet; a first start goes to the sound prompt (2), any later
                            // start to the title (4) with the sound settings it saved.
                            loadTarget = 4;
                            if (!exitRequested) {
                                loadTarget = 2;
                            }
                    }
                }
            } else if (loadPhase == 1) {
                // Steps 13 to 79 keep "/4" open: step 13 loads sprite 0, steps 14 to 78 load
                // sprites 1 to 65 (plus sprite 65 each time), and step 79 closes the resource.
                if (stepCounter >= 13 && stepCounter <= 79) {
                    if (stepCounter == 13) {
                        ensureOpen("/4");
                        // Category-one levels get fresh 34-slot frame and offset arrays before any
                        // sprite loads, and the slot-21 group's guard is cleared to fill them again.
                        if (isCategoryOne(levelIndex)) {
                            spriteFrames = new Image[34][][];
                            spriteOffsets = new int[34][][];
                            slot29ImagesBuilt = false;
                        }
                        loadSprite(0);
                    } else if (stepCounter == 79) {
                        releaseResources();
                    } else {
                        loadSprite(stepCounter - 13);
                        loadSprite(65);
                        if (isCategoryOne(levelIndex)) {
                            // These image groups depend on sprite slots 18, 31 and 29 being
                            // filled, which may happen on any of the steps, so each group is tried
                            // on every step until its guard flag is set.
                            if (sprites[18] != null && !slot18ImagesBuilt) {
                                buildSpriteImages(1, 18, 3, -1, -1, 5);
                                buildSpriteImages(2, 18, 6, -1, -1, 5);
                                buildSpriteImages(3, 18, 9, -1, -1, 5);
                                buildSpriteImages(4, 18, 10, -1, -1, 5);
                                buildSpriteImages(5, 18, 13, -1, -1, 5);
                                buildSpriteImages(6, 18, 14, -1, -1, 5);
                                buildSpriteImages(7, 18, 15, -1, -1, 5);
                                buildSpriteImages(8, 18, 16, -1, -1, 5);
                                buildSpriteImages(9, 18, 18, -1, -1, 5);
                                buildSpriteImages(10, 18, 19, -1, -1, 5);
                                buildSpriteImages(11, 18, 20, -1, -1, 5);
                                buildSpriteImages(12, 18, 28, -1, -1, 5);
                                buildSpriteImages(13, 18, 29, -1, -1, 5);
                                buildSpriteImages(14, 18, 32, -1, -1, 5);
                                slot18ImagesBuilt = true;
                            }
                            if (sprites[31] != null && !slot31ImagesBuilt) {
                                buildSpriteImages(17, 31, 10, -1, -1, 5);
                                buildSpriteImages(20, 31, 0, -1, -1, 5);
                                slot31ImagesBuilt = true;
                            }
                            if (sprites[18] != null && !slot18ImagesRebuilt) {
                                buildSpriteImages(1, 18, 3, -1, -1, 5);
                                buildSpriteImages(2, 18, 6, -1, -1, 5);
                                buildSpriteImages(3, 18, 9, -1, -1, 5);
                                buildSpriteImages(4, 18, 10, -1, -1, 5);
                                buildSpriteImages(5, 18, 13, -1, -1, 5);
                                buildSpriteImages(6, 18, 14, -1, -1, 5);
                                buildSpriteImages(7, 18, 15, -1, -1, 5);
                                buildSpriteImages(8, 18, 16, -1, -1, 5);
                                buildSpriteImages(9, 18, 18, -1, -1, 5);
                                buildSpriteImages(10, 18, 19, -1, -1, 5);
                                buildSpriteImages(11, 18, 20, -1, -1, 5);
                                buildSpriteImages(12, 18, 28, -1, -1, 5);
                                buildSpriteImages(13, 18, 29, -1, -1, 5);
                                buildSpriteImages(14, 18, 32, -1, -1, 5);
                                slot18ImagesRebuilt = true;
                            }
                            if (sprites[29] != null && !slot29ImagesBuilt) {
                                buildSpriteImages(21, 29, 0, -1, -1, 5);
                                slot29ImagesBuilt = true;
                            }
                        }
                    }
                } else {
                    byte animIndex;
                    int actorSlot;
                    switch (stepCounter) {
                        case 0:
                            clearLevelData();
                            spriteFrames = null;
                            // Frees every sprite slot among the 66 that isSpriteKept does not keep,
                            // so the next level starts with only the kept sprites.
                            for (int spriteIdx = 0; spriteIdx < 66; ++spriteIdx) {
                                if (!isSpriteKept(spriteIdx) && sprites[spriteIdx] != null) {
                                    sprites[spriteIdx].release();
                                    sprites[spriteIdx] = null;
                                }
                            }
                            if (levelIndex > 0) {
                                // Clears the bit of value 2 in flags for every level after the
                                // first.
                                flags &= -3;
                            }
                            if (levelIndex == 1) {
                                skipIntro = true;
                            }
                            resetSprites();
                            break;
                        case 1:
                            // Kind-three levels take block 10 and kind-four levels block 11; the
                            // kind-three test wins if both hold.
                            if (isKindThree(levelIndex)) {
                                loadBlock("/EN", 10);
                                break;
                            }
                            if (isCurrentKindFour()) {
                                loadBlock("/EN", 11);
                                break;
                            }
                            loadBlock("/EN", 0 + textBlockIds[levelIndex]);
                            break;
                        case 2:
                            ensureOpen("/5");
                            Unit.frameTable = (int[]) readObject(0);
                            scoreTargets = (short[]) readObject(1);
                            releaseResources();
                            break;
                        case 3:
                            if (actors == null) {
                                actors = new Layer[5];
                            }
                            if (isCategoryOne(levelIndex)) {
                                // Category-one levels jump to 9 here; the increment after the
                                // switch makes the next step 10, so steps 4 to 9 (actors, layers
                                // and the "/10" data) never run for them.
                                stepCounter = 9;
                                sceneImage = Image.createImage(240, 320);
                            } else {
                                ensureOpen("/11");
                                Layer actor;
                                if (levelActorPairs[levelIndex][0] != -1) {
                                    actor = createActor(levelActorPairs[levelIndex][1], 0, 0, 0, false, false, false, true);
                                    actors[levelActorPairs[levelIndex][0]] = actor;
                                }
                            }
                            break;
                        case 4:
                            // Uses the second [slot, actor id] pair of levelActorPairs with palette
                            // mask 1, still reading from "/11" opened in step 3.
                            actorSlot = levelActorPairs[levelIndex][2];
                            if (actorSlot != -1) {
                                actors[levelActorPairs[levelIndex][2]] = createActor(levelActorPairs[levelIndex][3], 1, 0, 0, true, true, false, true);
                            }
                            break;
                        case 5:
                            actorSlot = levelLayers[levelIndex][0];
                            if (actorSlot != -1) {
                                // Kind-four levels build with palette mask 2 and then switch to
                                // palette 1; other levels use mask 1 and keep the default palette.
                                if (isCurrentKindFour()) {
                                    actors[levelLayers[levelIndex][0]] = createActor(levelLayers[levelIndex][1], 2, 0, 0, true, true, false, true);
                                    actors[levelLayers[levelIndex][0]].setPalette(1);
                                } else {
                                    actors[levelLayers[levelIndex][0]] = createActor(levelLayers[levelIndex][1], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;
                        case 6:
                            actorSlot = levelLayers[levelIndex][4];
                            if (actorSlot != -1) {
                                if (isCurrentKindFour()) {
                                    actors[levelLayers[levelIndex][4]] = createActor(levelLayers[levelIndex][5], 2, 0, 0, true, true, false, true);
                                    actors[levelLayers[levelIndex][4]].setPalette(1);
                                } else {
                                    actors[levelLayers[levelIndex][4]] = createActor(levelLayers[levelIndex][5], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;
                        case 7:
                            if (levelIndex != 0 && levelIndex != 1) {
                                // Groups from offset 8 on are handled only here and only for
                                // levels other than 0 and 1; offsets 0 and 4 were done in steps 5
                                // and 6.
                                for (int extraIdx = 8; extraIdx < levelLayers[levelIndex].length; extraIdx += 4) {
                                    animIndex = levelLayers[levelIndex][extraIdx];
                                    if (animIndex != -1) {
                                        if (isCurrentKindFour()) {
                                            actors[animIndex] = createActor(levelLayers[levelIndex][extraIdx + 1], 2, 0, 0, true, true, false, true);
                                            actors[animIndex].setPalette(1);
                                            continue;
                                        }
                                        actors[animIndex] = createActor(levelLayers[levelIndex][extraIdx + 1], 1, 0, 0, true, true, false, true);
                                    }
                                }
                            }
                            releaseResources();
                            break;
                        case 8:
                            ensureOpen("/9");
                            Sprite.reset();
                            // Walks the same four-byte groups; for a base entry id of 10 it reads
                            // cells from entry 12, frames from 10 and offsets from 11. Layer slot
                            // 0 gets the main-layer loader.
                            for (int animIdx = 0; animIdx < levelLayers[levelIndex].length; animIdx += 4) {
                                animIndex = levelLayers[levelIndex][animIdx];
                                if (animIndex != -1) {
                                    byte[] dataCells = readData(levelLayers[levelIndex][animIdx + 2] + 2);
                                    byte[] dataFrames = readData(levelLayers[levelIndex][animIdx + 2]);
                                    byte[] dataOffsets = readData(levelLayers[levelIndex][animIdx + 2] + 1);
                                    Layer targetLayer = actors[levelLayers[levelIndex][animIdx]];
                                    if (animIndex == 0) {
                                        Sprite.loadMainLayer(animIndex, dataCells, dataFrames, dataOffsets, targetLayer);
                                    } else {
                                        Sprite.loadLayer(animIndex, dataCells, dataFrames, dataOffsets, targetLayer);
                                    }
                                    // Levels 0 and 1 stop after the second group (offset 4),
                                    // matching step 7, which creates no further actors for them.
                                    if ((levelIndex == 0 || levelIndex == 1) && animIdx == 4) break;
                                }
                            }
                            releaseResources();
                            // Taken after the layers are loaded so it holds the first image of
                            // layer 0.
                            sceneImage = Sprite.layerImages[0][0];
                            break;
                        case 9:
                            ensureOpen("/10");
                            byte entryId;
                            if ((entryId = tileGridEntries[levelIndex]) >= 0) {
                                tileGrid = readData(entryId);
                            }
                            releaseResources();
                            if (mapSizes != null) {
                                mapSizes = null;
                            }
                            mapSizes = new int[10];
                            // Worked example: if layerInfo gives 640 and 480, [3] and [4] become
                            // 32 and 24, [9] becomes 768, and [7] and [8] become 320 and 240.
                            mapSizes[0] = Sprite.layerInfo[0][5];
                            mapSizes[1] = Sprite.layerInfo[0][6];
                            mapSizes[3] = mapSizes[0] / 20;
                            mapSizes[4] = mapSizes[1] / 20;
                            mapSizes[9] = mapSizes[3] * mapSizes[4];
                            mapSizes[5] = 0;
                            mapSizes[6] = 0;
                            mapSizes[7] = mapSizes[0] - 320;
                            mapSizes[8] = mapSizes[1] - 240;
                            break;
                        case 10:
                            ensureOpen("/7");
                            byte routeEntry;
                            if ((routeEntry = levelDataEntries[levelIndex]) >= 0) {
                                levelData = readData(routeEntry);
                            }
                            byte[] dataPicked = readData(0);
                            if (animFrames == null || animSequences == null) {
                                keySet = 0;
                                animFrames = new short[7][];
                                int count = 0;
                                short[][] animCaps = new short[100][];
                                // Records are a length byte followed by that many shorts; type 1004 and 1006 are kept
                                while (keySet < dataPicked.length) {
                                    // The length byte is masked to 0..255; each short is read with
                                    // readShort, so keySet moves by two per short.
                                    int cellCount = dataPicked[keySet++] & 255;
                                    short[] cells = new short[cellCount];
                                    for (int cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
                                        cells[cellIdx] = readShort(dataPicked, keySet);
                                        keySet += 2;
                                    }
                                    int cellType;
                                    if ((cellType = cells[0]) == 1004) {
                                        // The fifth short picks the slot, so it must be 0 to 6; a
                                        // larger value throws and ends the step through the outer
                                        // catch.
                                        animFrames[cells[4]] = cells;
                                        continue;
                                    }
                                    if (cellType != 1006) continue;
                                    // animCaps holds at most 100 type-1006 records; only the
                                    // filled part is copied into animSequences below.
                                    animCaps[count++] = cells;
                                }
                                animSequences = new short[count][];
                                for (int animGroup = 0; animGroup < count; ++animGroup) {
                                    animSequences[animGroup] = animCaps[animGroup];
                                }
                            }
                            releaseResources();
                            break;
                        case 11:
                            ensureOpen("/8");
                            byte routeHit;
                            if ((routeHit = mapDataEntries[levelIndex]) >= 0) {
                                byte[] dataChosen = readData(routeHit);
                                int readPos = 0;
                                // Header: an unsigned row count, then per row a short attribute, a
                                // signed sequence count and two skipped bytes.
                                int rowCountLimit = 0xFF & dataChosen[readPos++];
                                mapData = new byte[rowCountLimit][][];
                                attributes = new short[rowCountLimit];
                                for (int rowIdx = 0; rowIdx < rowCountLimit; ++rowIdx) {
                                    attributes[rowIdx] = readShort(dataChosen, readPos);
                                    readPos += 2;
                                    int seqCount = dataChosen[readPos++];
                                    readPos += 2;
                                    mapData[rowIdx] = new byte[seqCount][];
                                    int[] seqOffsets = new int[seqCount];
                                    for (int seqIdx = 0; seqIdx < seqCount; ++seqIdx) {
                                        int seqStart = readPos;
                                        ++readPos;
                                        ++readPos;
                                        // The index works out to seqStart, so the first byte of
                                        // the sequence picks its header size: kinds 2 and 3 add
                                        // two bytes, e.g. kind 2 gives 2 + 2 header bytes plus the
                                        // 2-byte count, so the instruction list starts 6 bytes in.
                                        switch (dataChosen[readPos - 2 - 1 + 1]) {
                                            case 2:
                                                readPos += 2;
                                                break;
                                            case 3:
                                                readPos += 2;
                                        }
                                        int instructionCount = readShort(dataChosen, readPos);
                                        readPos += 2;
                                        int fillIdx = readPos;
                                        // Skip over each instruction to find where the sequence ends
                                        for (int instrIdx = 0; instrIdx < instructionCount; ++instrIdx) {
                                            readPos += 2;
                                            int instrLen = dataChosen[readPos++];
                                            for (int instrV = 0; instrV < instrLen; ++instrV) {
                                                int instrCode;
                                                // Codes of 100 and up take their operand length from
                                                // animationTable; lower codes use the fixed sizes
                                                // below, and codes not listed have no operand bytes.
                                                if ((instrCode = dataChosen[readPos++] & 255) >= 100) {
                                                    readPos += animationTable[instrCode - 100];
                                                    continue;
                                                }
                                                switch (instrCode) {
                                                    case 11:
                                                    case 12:
                                                    case 21:
                                                    case 31:
                                                    case 41:
                                                        readPos += 2;
                                                        readPos += 2;
                                                        break;
                                                    case 22:
                                                    case 42:
                                                        readPos += 3;
                                                        break;
                                                    case 23:
                                                    case 24:
                                                    case 43:
                                                    case 44:
                                                        readPos += 4;
                                                        break;
                                                    case 32:
                                                        readPos += 2;
                                                        break;
                                                    case 34:
                                                    case 35:
                                                    case 36:
                                                        // Codes 34, 35 and 36 skip 4, 6 and 8 bytes; codes
                                                        // 37, 38 and 39 below skip 2, 4 and 6.
                                                        readPos += ((instrCode - 34) % 3 + 1 << 1) + 2;
                                                        break;
                                                    case 37:
                                                    case 38:
                                                    case 39:
                                                        readPos += (instrCode - 34) % 3 + 1 << 1;
                                                }
                                            }
                                        }
                                        int segmentLen = readPos - seqStart;
                                        mapData[rowIdx][seqIdx] = new byte[segmentLen + 2];
                                        // Offset of the instruction list within the sequence, e.g.
                                        // 6 for the kind-2 case; it is stored after the copied
                                        // bytes as low byte then high byte, so the copy is two
                                        // bytes longer than the segment.
                                        seqOffsets[seqIdx] = fillIdx - seqStart;
                                        System.arraycopy(dataChosen, seqStart, mapData[rowIdx][seqIdx], 0, segmentLen);
                                        mapData[rowIdx][seqIdx][segmentLen] = (byte) seqOffsets[seqIdx];
                                        mapData[rowIdx][seqIdx][segmentLen + 1] = (byte) (seqOffsets[seqIdx] >> 8);
                                    }
                                }
                            }
                            releaseResources();
                            // Built only once per image pair; an existing backgroundImage keeps
                            // its colours even if hasBlood changes later.
                            if (isCategoryOne(levelIndex) && backgroundImage == null) {
                                int baseColor = 16711680;
                                if (!hasBlood) {
                                    baseColor = 10017639;
                                    // With alpha 85 each pixel's alpha byte is 255 * 85 / 100 =
                                    // 216 in integer math, combined with the colour in the low 24
                                    // bits.
                                    alpha = 85;
                                }
                                // Both buffers hold 1600 = 5 * 320 pixels: the first becomes a
                                // 5-wide, 320-high strip, the second a 320-wide, 5-high strip.
                                int[] topBuffer = new int[1600];
                                for (int topIdx = 0; topIdx < topBuffer.length; ++topIdx) {
                                    topBuffer[topIdx] = 255 * alpha / 100 << 24 | baseColor;
                                }
                                int topHeight = 320;
                                boolean processAlpha = true;
                                int topWidth = 5;
                                int[] topRgb = topBuffer;
                                backgroundImage = Image.createRGBImage(topBuffer, topWidth, topHeight, processAlpha);
                                int[] bottomBuffer = new int[1600];
                                for (int bottomIdx = 0; bottomIdx < bottomBuffer.length; ++bottomIdx) {
                                    bottomBuffer[bottomIdx] = 255 * alpha / 100 << 24 | baseColor;
                                }
                                boolean bottomAlpha = true;
                                int bottomHeight = 5;
                                int bottomWidth = 320;
                                fgImage = Image.createRGBImage(bottomBuffer, bottomWidth, bottomHeight, bottomAlpha);
                            }
                            break;
                        case 12:
                            markWantedSprites(levelData);
                            break;
                        case 80:
                            ensureOpen("/2");
                            short[] popupData = (short[]) readObject(0);
                            releaseResources();
                            // Requires sprite slot 63 to have been loaded in the earlier "/4"
                            // steps; a null slot throws and the step is abandoned.
                            sprites[63].setCharMap(popupData);
                            break;
                        case 81:
                            ensureOpen("/12");
                            for (int extraIdx = 0; extraIdx < extraPalettes.length; ++extraIdx) {
                                // Rows whose sprite slot is empty are skipped, and their palette
                                // entry is never read.
                                if (sprites[extraPalettes[extraIdx][0]] == null) continue;
                                sprites[extraPalettes[extraIdx][0]].addPalette(extraPalettes[extraIdx][1], readData(extraPalettes[extraIdx][2]));
                            }
                            releaseResources();
                            break;
                        case 82:
                            spawnEntities();
                            // Replaced on every level load, discarding any values from the
                            // previous level.
                            SettingsState.entityValues = new int[5800];
                            break;
                        case 83:
                            parseScript(levelData, 0);
                            parseScript(scriptCache[16], 3);
                            break;
                        case 84:
                            // Sets the bit of value 64 in flags before the level starts.
                            flags |= 64;
                            startLevel(false);
                            break;
                    }
                }
            } else if (loadPhase == 2) {
                switch (stepCounter) {
                    case 0:
                        Unit.releaseAll();
                        clearLevelData();
                        break;
                    case 1:
                        resetLevel();
                        break;
                    case 2:
                        // Same release pass as phase 1 step 0: every slot not kept by isSpriteKept
                        // is freed and nulled.
                        for (keySet = 0; keySet < 66; ++keySet) {
                            if (isSpriteKept(keySet)) continue;
                            if (sprites[keySet] != null) {
                                sprites[keySet].release();
                            }
                            sprites[keySet] = null;
                        }
                        resetSprites();
                        break;
                    case 3:
                        ensureOpen("/4");
                        // Sprite slot 3 is rebuilt from actor entry 6 with mask 0, so only a set
                        // bit for actor 6 in isBitSet would build its images.
                        sprites[3] = loadActorWithFlags(6, 0, false, false);
                        releaseResources();
                        counters[0] = 0;
                        counters[2] = 0;
                }
            }
        } catch (Exception e) {}
        // Once finished is set, further calls still run the current step's work but no longer move
        // the counter.
        if (!finished) {
            if (stepCounter >= loadSteps) {
                finished = true;
                return;
            }
            ++stepCounter;
        }
    }

    /**
     * Releases and nulls every actor layer, the five Sprite layers and the logo image, then
     * unloads units; it is phase 2 step 1, run before the sprite slots are released.
     */
    private static void resetLevel() {
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            Sprite.releaseLayer(i);
        }
        sceneImage = null;
        Unit.releaseAll();
    }

    /**
     * Reads from whatever resource is currently open; addLayers and flagB are passed on,
     * and defaults are applied because skipDefaults is false.
     */
    private static Layer loadActorWithFlags(int actorId, int mask, boolean addLayers, boolean flagB) {
        return createActor(actorId, mask, 0, 0, addLayers, flagB, false, false);
    }

    /**
     * Loads a Layer from entry actorId of the open resource and builds its images; only actorId,
     * mask, addLayers and skipDefaults affect the result, so callers must have called ensureOpen
     * first.
     */
    private static Layer createActor(int actorId, int mask, int extra1, int extra2, boolean addLayers, boolean flagB, boolean flagC, boolean skipDefaults) {
        Layer layer;
        // One bit per actor id in forcedLayerActors
        boolean flag = (forcedLayerActors[actorId >> 5] & 1 << actorId % 32) != 0;
        // With the actor's bit set and defaults applied, actors 9 and 23 end with addLayers equal
        // to hasBlood, and every other actor with addLayers true.
        if (flag && !skipDefaults) {
            if (9 == actorId || 23 == actorId) {
                addLayers = false;
            }
            if (hasBlood) {
                addLayers = true;
            } else if (9 != actorId && 23 != actorId) {
                addLayers = true;
            }
        }
        (layer = new Layer()).load(readData(actorId), 0);
        // Actor 7 gets its palette 0 remapped to 1 before any images are built, unless defaults
        // are skipped.
        if (actorId == 7 && !skipDefaults) {
            layer.remapPalette(0, 1);
        }
        if (isBitSet(actorId) && !skipDefaults) {
            layer.buildAllImages(0);
        } else {
            // Build images for every palette whose bit is set in the mask
            for (int i = 0; mask >> i != 0; ++i) {
                // Example: mask 2 skips bit 0, builds palette 1, and stops when 2 >> 2 is 0; mask
                // 0 builds nothing, and so does addLayers false.
                if ((mask >> i & 1) == 0 || !addLayers) continue;
                layer.buildPaletteImages(i, 0, -1, -1);
            }
        }
        return layer;
    }


    /*
     * Loads and recolours sprite layers on demand, parses level script records into units, and runs a
     * scrollable command list from key input. It also starts script runners for sounds and tracks, and
     * pre-renders five scaled copies of animation frames for drawing by percentage. All state is
     * static and shared. loadSprite fills sprites, and the bound helpers read sprites[14] and
     * sprites[65] directly, so those layers must already be loaded. setItems fills commands,
     * commandCount, cursor and firstVisibleRow, which handleKeys, markItem, isSelected and applyVariant then
     * read. parseScript with type 3 fills Unit.hudLayout records that the getHud* and item
     * helpers index into.
     */
	public static int target;
	public static int targetY2;
	public static int kills;
	public static boolean colorFadeActive;
	private static Sprite focusSprite;
	private static long fpsStamp;

	/**
	 * Loads layer index into sprites at most once, and only when spritesWanted allows it. Each index
	 * then gets its own treatment: a frame count for loadActorWithFlags, two boolean flags, colour
	 * replacements and animation ranges. Most layers have their pure black pixels replaced by
	 * Integer.MIN_VALUE, a value with only the top bit set.
	 */
	private static void loadSprite(int index) {
		if (sprites[index] != null || !spritesWanted[index]) {
			return;
		}
		// One 11000-byte scratch buffer is created on the first load and shared by all later
		// loads.
		if (Layer.scratch == null) {
			Layer.scratch = new byte[11000];
		}
		switch (index) {
			case 4:
			case 5:
			case 9:
			case 16:
			case 19:
			case 24:
			case 26:
			case 28:
			case 34:
			case 41:
			case 43:
			case 45:
			case 47:
			case 48:
			case 56:
			case 64: {
				// Index 48 loads with a second argument of 2 when isCurrentKindFour holds, and
				// with 1 otherwise.
				if (index == 48 && Game.isCurrentKindFour()) {
					sprites[index] = Game.loadActorWithFlags(index, 2, false, false);
				} else {
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				}
				// Index 5 maps its own RGB value; every other layer in this group maps black.
				if (index == 5) {
					Game.replaceColor(sprites[index], 17763, -1442822813);
				} else {
					Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				}
				switch (index) {
					case 4: {
						// When hasBlood is false, the pixel slots holding two marker colours are
						// zeroed in every frame and the bounds are reset to -1 extents.
						if (!hasBlood) {
							Game.clearColumnByColor(sprites[index], 16715533, 0);
							Game.clearColumnByColor(sprites[index], 15470592, 0);
							sprites[index].setBounds(0, 0, -1, -1);
						}
						sprites[index].setOffset(0, 114, -1);
						sprites[index].reset();
						sprites[index].setRange(0, sprites[index].frames - 1);
						break;
					}
					case 9: {
						if (!hasBlood) {
							Game.clearColumnByColor(sprites[index], 10485760, 0);
							Game.clearColumnByColor(sprites[index], 15728640, 0);
							sprites[index].setBounds(0, 0, -1, -1);
						}
						// In state seven, layer 9 keeps its current animation state instead of
						// being reset.
						if (Game.isLevelSeven()) break;
						sprites[index].reset();
						break;
					}
					case 13:
					case 24:
					case 41:
					case 47:
					case 56:
					case 64: {
						if (index == 13 && Game.isCategoryOne(levelIndex)) {
							sprites[index].setAnimRange(0, 1);
						} else if (index == 13 && Game.isLevelSeven()) {
							sprites[index].setAnimRange(0, 1);
						} else {
							sprites[index].setAnimRange(0, 1);
						}
						break;
					}
					case 19: {
						sprites[index].setAnimRange(0, 1);
						break;
					}
					case 34: {
						if (Game.isCategoryOne(levelIndex)) break;
						if (Game.isLevelSeven()) break;
						sprites[index].reset();
						break;
					}
					case 43: {
						sprites[index].reset();
						sprites[index].setRange(0, sprites[index].frames - 1);
						break;
					}
					// Layer 45 animates over frames 1..2 rather than 0..1.
					case 45: {
						sprites[index].setAnimRange(1, 2);
					}
				}
				break;
			}
			case 7:
			case 62: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].setAnimRange(0, 1);
				break;
			}
			case 8:
			case 21: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 10:
			case 25: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 12: {
				sprites[index] = Game.loadActorWithFlags(index, 3, true, true);
				break;
			}
			case 13: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].setAnimRange(0, 1);
				if (Game.isCategoryOne(levelIndex)) break;
				if (Game.isLevelSeven()) break;
				break;
			}
			case 14: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 17: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 18:
			case 22:
			case 31: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 20: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 23: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 27: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				// Only frame 0 of pixels[0] is scanned, and matches compare the full 32-bit value,
				// alpha included, unlike replaceColor, which masks to 24 bits.
				for (int i = 0; i < sprites[index].pixels[0][0].length; ++i) {
					switch (sprites[index].pixels[0][0][i]) {
						case -15856114: {
							sprites[index].pixels[0][0][i] = 2131627534;
							break;
						}
						case -16777216: {
							sprites[index].pixels[0][0][i] = -872415232;
						}
					}
				}
				break;
			}
			case 29: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].reset();
				sprites[index].setRange(0, sprites[index].frames - 1);
				// The last frame is given alpha 128 after the range covers all frames.
				sprites[index].setAlpha(sprites[index].frames - 1, 128);
				break;
			}
			case 30:
			case 42:
			case 59:
			case 63: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 32: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 33: {
				// The third flag is true on every level except level 0.
				sprites[index] = Game.loadActorWithFlags(index, 1, levelIndex != 0, false);
				break;
			}
			case 35:
			case 49:
			case 50:
			case 53:
			case 54: {
				// These five layers load with 2 on kind-four levels and with 1 otherwise, both
				// with true, true.
				if (Game.isCurrentKindFour()) {
					sprites[index] = Game.loadActorWithFlags(index, 2, true, true);
					break;
				}
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
			case 37: {
				if (Game.isCategoryOne(levelIndex)) {
					// If hasBlood is false, two colours become fully zero pixels whatever the
					// level category. If hasBlood is true, category-one levels load with false,
					// false flags and the rest load with true, true.
					if (!hasBlood) {
						sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
						int n = 13369344;
						Game.replaceColor(sprites[index], 13369344, 0);
						int n2 = 11927553;
						Game.replaceColor(sprites[index], 11927553, 0);
						break;
					}
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
					break;
				}
				if (!hasBlood) {
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
					int n = 13369344;
					Game.replaceColor(sprites[index], 13369344, 0);
					int n2 = 11927553;
					Game.replaceColor(sprites[index], 11927553, 0);
					break;
				}
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
			case 46: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 58: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, false);
				break;
			}
			case 61: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				// A second copy is loaded with the first flag true; it is used only to build
				// redChannel and is not stored.
				Layer layer = Game.loadActorWithFlags(index, 1, true, false);
				Image image = layer.getImage(0, layer.imageIndex, 0);
				int width = image.getWidth();
				int height = image.getHeight();
				Game.redChannel = new byte[width * height];
				int[] rgb = Layer.getBuffer(null);
				// The shared buffer is read in horizontal strips of slice rows, so rgb.length must
				// be at least width. For example, with a length of 4096, width 100 and height 90,
				// slice is 40 and the strips are 40, 40 and 10 rows.
				int slice = rgb.length / width;
				int src = 0;
				// read the image in strips that fit into the shared buffer, keeping the red channel
				for (int stripY = 0; stripY < height; stripY += slice) {
					int rows = height - stripY;
					if (rows > slice) {
						rows = slice;
					}
					int pixelCount = width * rows;
					image.getRGB(rgb, 0, width, 0, stripY, width, rows);
					for (int i = 0; i < pixelCount; ++i) {
						// redChannel ends up with one byte per pixel in row-major order, taken from
						// bits 16..23.
						Game.redChannel[src++] = (byte)(rgb[i] >> 16);
					}
				}
				break;
			}
			case 65: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				// focusSprite wraps layer 65 at position 0,0; the item-size helpers below also read
				// layer 65.
				Game.focusSprite = new Sprite(sprites[65], 0, 0);
				break;
			}
			default: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
		}
	}

	/**
	 * Goes through every frame of pixels[0], up to layer.frames. Any pixel whose low 24 bits equal
	 * from is replaced by the whole value to, so any alpha on the old pixel is ignored when
	 * matching and then lost. For example, with from set to 0, both 0xFF000000 and 0 match.
	 */
	private static void replaceColor(Layer layer, int from, int to) {
		int base = layer.frames;
		int[][] newImage = layer.pixels[0];
		for (int baseFrame = 0; baseFrame < base; ++baseFrame) {
			for (int pixel = 0; pixel < newImage[baseFrame].length; ++pixel) {
				if ((newImage[baseFrame][pixel] & 0xFFFFFF) != from) continue;
				newImage[baseFrame][pixel] = to;
			}
		}
	}

	/**
	 * Looks for the last pixel position in frame 0 whose RGB equals color, then sets that same
	 * flat position to 0 in every frame. If no pixel matches, the layer is left unchanged.
	 */
	private static void clearColumnByColor(Layer layer, int color, int index) {
		int base = layer.frames;
		int col = -1;
		for (int i = 0; i < layer.pixels[0][0].length; ++i) {
			if ((layer.pixels[0][0][i] & 0xFFFFFF) != color) continue;
			col = i;
		}
		if (col == -1) {
			return;
		}
		int[][] newImage = layer.pixels[0];
		for (int baseFrame = 0; baseFrame < base; ++baseFrame) {
			newImage[baseFrame][col] = 0;
		}
	}

	/**
	 * Returns true at once when the entry is 0 or the sound is muted. For mask 5 it returns
	 * true if the resource is already cached; otherwise it loads from "/3", clears bit 0 and
	 * returns false. For mask 0xA it returns true if the resource is not cached; otherwise it
	 * unloads it and returns true. Load and unload exceptions are ignored.
	 */
	private static boolean isReady(int index) {
		boolean missing = false;
		if (Game.loadFlags[index] == 0 || Game.isSoundMuted(index)) {
			return true;
		}
		if ((Game.loadFlags[index] & 5) != 0) {
			if (Sprite.isCached(index)) {
				return true;
			}
			try {
				Sprite.loadResource("/3", index, false);
				Game.loadFlags[index] = (byte)(Game.loadFlags[index] & -2);
			}
			catch (Exception e) {}
			missing = false;
		} else if ((Game.loadFlags[index] & 0xA) != 0) {
			if (!Sprite.isCached(index)) {
				return true;
			}
			try {
				Sprite.unload(index);
			}
			catch (Exception e) {}
			missing = true;
		}
		return missing;
	}

	/**
	 * Sets the flag to 1 only for indexes that are not cached; a 1 falls in the mask-5 branch, so
	 * the next isReady call tries a load.
	 */
	private static void markForLoad(int index) {
		if (Sprite.isCached(index)) {
			return;
		}
		Game.loadFlags[index] = 1;
	}

	/**
	 * Copies items into commands and works out a scroll offset that keeps counters[index] among
	 * the first visibleCount rows. For example, with 6 visible rows and position 9, firstVisibleRow
	 * becomes 4. A negative index starts at 0, and a position beyond commandCount falls back to 0.
	 */
	private static void setItems(int index, int[] items, int maxVisible) {
		Game.commandCount = items.length;
		for (int i = 0; i < Game.commandCount; ++i) {
			Game.commands[i] = items[i];
		}
		firstVisibleRow = 0;
		Game.visibleCount = maxVisible;
		Game.cursor = index < 0 ? 0 : Game.counters[index];
		if (Game.cursor > Game.commandCount) {
			Game.cursor = 0;
		}
		if (Game.cursor > Game.visibleCount - 1) {
			firstVisibleRow = Game.cursor - (Game.visibleCount - 1);
		}
		Game.cursor = -1;
	}

	public static boolean hasMarkedItem(int index) {
		for (int i = 0; i < Game.commandCount; ++i) {
			// An entry counts only if its id matches and its top bit is set.
			if ((Game.commands[i] & Game.ID_MASK) != index || (Game.commands[i] & Integer.MIN_VALUE) == 0) continue;
			return true;
		}
		return false;
	}

	public static boolean isSelected(int index) {
		int n;
		// No selection means nothing is selected.
		if (Game.cursor < 0) {
			return false;
		}
		if ((n = Game.commands[Game.cursor] & Game.ID_MASK) != index && (n != 273 || index != 103)) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the top bit on every entry whose id matches. When remove is true, from the first match
	 * onward each slot takes the value of the next one, which drops one entry, so commands needs a
	 * spare slot past commandCount. Afterwards the count and scroll offset are updated.
	 */
	private static void markItem(int index, boolean remove) {
		boolean removing = false;
		for (int i = 0; i < Game.commandCount; ++i) {
			if ((Game.commands[i] & Game.ID_MASK) == index) {
				Game.commands[i] = Game.commands[i] | Integer.MIN_VALUE;
				if (remove) {
					removing = true;
				}
			}
			if (removing) {
				Game.commands[i] = Game.commands[i + 1];
			}
		}
		if (removing) {
			--Game.commandCount;
			if (Game.cursor > Game.commandCount) {
				Game.cursor = 0;
			}
			if (Game.cursor > Game.visibleCount - 1) {
				firstVisibleRow = Game.cursor - (Game.visibleCount - 1);
			}
		}
	}

	/**
	 * The key masks move the cursor up or down, and state 5 also accepts a second pair of masks.
	 * Nothing happens when the list has 6 or fewer entries. The cursor wraps at both ends and
	 * skips entries whose top bit is set, so at least one unmarked entry must exist.
	 */
	private static void handleKeys() {
		int n = Game.cursor;
		if (Game.isKeyJustPressed(1028) || Game.gameState == 5 && Game.isKeyJustPressed(4112)) {
			if (Game.commandCount > 6) {
				Game.clearKeys();
				do {
					if (--Game.cursor >= 0) continue;
					Game.cursor = Game.commandCount - 1;
				} while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
				// State 19 treats the list as two pages of 6. Crossing a page edge switches
				// firstVisibleRow between 0 and 6, sets or clears the top bit of the last actionKeys byte
				// and hands actionKeys to rebindKeys. The cursor always returns to -1 in this state.
				if (Game.gameState == 19) {
					if (firstVisibleRow == 6) {
						firstVisibleRow = 0;
						Game.actionKeys[Game.actionKeys.length - 1] = (byte)(Game.actionKeys[Game.actionKeys.length - 1] & 127);
						Game.cursor = -1;
						Game.keyInput.rebindKeys(Game.actionKeys, 53);
					} else {
						Game.cursor = -1;
					}
				} else if (Game.gameState != 19) {
					// Other states scroll the view by one row, wrapping between 0 and commandCount
					// - visibleCount.
					if (firstVisibleRow > 0) {
						--firstVisibleRow;
					} else {
						firstVisibleRow = Game.commandCount - Game.visibleCount;
					}
				}
				Game.needsRepaint = true;
			}
		}
		if (Game.isKeyJustPressed(2304) || Game.gameState == 5 && Game.isKeyJustPressed(8256)) {
			if (Game.commandCount > 6) {
				Game.clearKeys();
				do {
					if (++Game.cursor < Game.commandCount) continue;
					Game.cursor = 0;
				} while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
				if (Game.gameState == 19) {
					if (firstVisibleRow == 0) {
						firstVisibleRow = 6;
						Game.actionKeys[Game.actionKeys.length - 1] = (byte)(Game.actionKeys[Game.actionKeys.length - 1] | 128);
						Game.cursor = -1;
						Game.keyInput.rebindKeys(Game.actionKeys, 53);
					} else {
						Game.cursor = -1;
					}
				} else if (Game.gameState != 19) {
					if (firstVisibleRow < Game.commandCount - Game.visibleCount) {
						++firstVisibleRow;
					} else {
						firstVisibleRow = 0;
					}
				}
				Game.needsRepaint = true;
			}
		}
		// Runs whenever the cursor moved; if audio is not ready, state is cleared and the thread
		// sleeps 10 ms before slot 21 is activated.
		if (Game.cursor != n) {
			if (!Game.isSoundPlaying()) {
				Game.stopAllPlayback();
				try {
					Thread.sleep(10L);
				}
				catch (Exception e) {}
			}
			Game.playSound(21);
		}
	}

	/**
	 * Each record is an unsigned count byte followed by that many shorts, the first of which picks
	 * the record kind. For example, the bytes 2,a,b,c,d give one record of two shorts. Any
	 * exception stops parsing and skips linkNodes, but updateGroup still runs for type.
	 */
	static void parseScript(byte[] data, int type) {
		try {
			int hudIndex = 0;
			int index = 0;
			while (index < data.length) {
				short[] record = new short[data[index++] & 255];
				int field = 0;
				while (field < record.length) {
					record[field] = readShort(data, index);
					++field;
					index += 2;
				}
				int kind = record[0];
				if (kind == 6 || kind == 28) {
					// A player record sets both Unit.player and Game.player, with flag 64 on
					// category-one levels and 192 elsewhere.
					Unit.player = Game.player = (PlayerCharacter)PlayerCharacter.spawnUnit(kind, type, record);
					if (Game.isCategoryOne(levelIndex)) {
						Game.player.addFlag(64);
					} else {
						Game.player.addFlag(192);
					}
				} else if (kind == 128) {
					Unit enemy = Enemy.spawnUnit(kind, type, record);
					// An enemy whose stats[12] is 0 becomes Unit.bossEnemy. Otherwise, if
					// stats[19] is not -1, the enemy gets a fresh ScriptRunner started at the slot
					// for that id.
					if (enemy.stats[12] == 0) {
						Unit.bossEnemy = (Enemy)enemy;
						Unit.bossEnemy.addFlag(128);
					} else if (enemy.stats[19] != -1) {
						enemy.script = null;
						enemy.script = new ScriptRunner();
						int slot = ScriptRunner.findSlot(enemy.stats[19]);
						enemy.script.start(slot);
						enemy.script.reset();
					}
				} else if (kind == 93) {
					Waypoint.applyRoute(record);
				} else if (type == 3) {
					// For type 3, records are stored in order in Unit.hudLayout instead of
					// spawning units.
					Unit.hudLayout[hudIndex++] = record;
				} else {
					Unit.spawnUnit(kind, type, record);
				}
			}
			Unit.linkNodes();
		}
		catch (Exception e) {
		}
		Unit.updateGroup(type);
		// Only type 0 initialises the first Unit.count units.
		if (type == 0) {
			for (int i = 0; i < Unit.count; ++i) {
				Unit.units[i].initBounds();
			}
		}
	}

	/**
	 * Raises to min first and then caps at max, so when min exceeds max the result is max; for
	 * example, clamp(15, 0, 10) gives 10.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static void runScript(int index) {
		Game.startScript(index, false);
	}

	/**
	 * A negative index is ignored. A running scriptRunner is finished and dropped before any new
	 * start. With bl false, index is an id mapped through findSlot; with bl true, it is already a
	 * slot. When drawBottomBar is set and the slot's attribute is 1, slot 3955's lookup is used
	 * instead. A new runner starts only if the final slot is at least 0.
	 */
	public static void startScript(int index, boolean bl) {
		if (index < 0) {
			return;
		}
		if (Game.scriptRunner != null) {
			Game.scriptRunner.finish();
			Game.scriptRunner = null;
		}
		if (!bl) {
			index = ScriptRunner.findSlot(index);
		}
		if (index >= 0 && Game.attributes[index] == 1 && Game.drawBottomBar) {
			index = ScriptRunner.findSlot(3955);
		}
		if (index >= 0) {
			PlayerCharacter.transitionSetIndexAlt = 0;
			Game.hasDrawn = false;
			Game.scriptRunner = new ScriptRunner();
			Game.scriptRunner.start(index);
			Game.scriptRunner.reset();
		}
	}

	/**
	 * For each frame of animIndex in layerIndex, or frame 0 alone when animIndex is -1, draws the
	 * frame over a magenta fill and reads it back into framePixels. It then builds five
	 * nearest-neighbour copies at 1/5 to 5/5 size. If any frame's area exceeds Config.bufferSize,
	 * it returns early and leaves the slot's earlier contents in place.
	 */
	private static void buildSpriteImages(int slot, int layerIndex, int animIndex, int arg4, int arg5, int arg6) {
		int[] bounds = new int[4];
		Layer[] layers = sprites;
		int count;
		if (animIndex == -1) {
			count = 1;
		} else {
			count = layers[layerIndex].getFrameCount(animIndex);
		}
		int[][] offsets = new int[count][];
		Image[][] scaled = new Image[count][];
		for (int i = 0; i < count; ++i) {
			int frame;
			if (animIndex == -1) {
				frame = 0;
			} else {
				frame = layers[layerIndex].frameIndexOf(animIndex, i);
			}
			layers[layerIndex].getFrameRect(bounds, frame);
			int left = bounds[0];
			int top = bounds[1];
			int rows = bounds[2] - left;
			int cols = bounds[3] - top;
			Game.framePixels = new int[Config.bufferSize];
			if (rows * cols > Game.framePixels.length) {
				return;
			}
			Image image = Image.createImage(cols, rows);
			Graphics offscreen = image.getGraphics();
			// getDisplayColor gives the colour the device actually shows for the fill, so the
			// background is still recognised after the device reduces colour depth.
			int keyColor = Game.shownColor(16711935) & 0xFFFFFF;
			offscreen.setColor(16711935);
			offscreen.fillRect(0, 0, cols, rows);
			layers[layerIndex].drawFrame(offscreen, frame, -left, 240 - bounds[3], 0, 0, 0);
			int width = image.getWidth();
			int height = image.getHeight();
			Game.getImageRgb(image, Game.framePixels, width, 0, 0, width, height);
			System.gc();
			offsets[i] = new int[10];
			scaled[i] = new Image[5];
			for (int level = 0; level < 5; ++level) {
				// scale factor in 1/256 units, from 1/5 up to 5/5
				int scale = (level + 1 << 8) / 5;
				// For example, level 2 has scale 768 / 5 = 153, and level 4 has 256, or full size.
				int scaledCols = Game.fixedToInt(cols * scale);
				int scaledRows = Game.fixedToInt(rows * scale);
				if (scaledCols < 1) {
					scaledCols = 1;
				}
				if (scaledRows < 1) {
					scaledRows = 1;
				}
				// The offsets are cast through byte, so scaled values outside -128..127 wrap.
				offsets[i][level << 1] = (byte) Game.fixedToInt(bounds[0] * scale);
				offsets[i][(level << 1) + 1] = (byte) Game.fixedToInt(-bounds[3] * scale);
				int[] pixels = new int[rows * cols];
				for (int y = 0; y < scaledRows; ++y) {
					for (int x = 0; x < scaledCols; ++x) {
						// Nearest-neighbour sampling: with cols 40 and scaledCols 16, x 5 reads
						// source column 12.
						int srcX = x * cols / scaledCols;
						int srcY = y * rows / scaledRows;
						int color = Game.framePixels[srcX + srcY * cols];
						// These checks chain: a pixel matching 8323199, black or the key colour
						// ends up as 16777215. That value has a zero top byte, so createRGBImage
						// with processAlpha true draws it transparent.
						if ((color & 0xFFFFFF) == 8323199) {
							color = 0;
						}
						if ((color & 0xFFFFFF) == 0) {
							color = keyColor;
						}
						if ((color & 0xFFFFFF) == keyColor) {
							color = 16777215;
						}
						pixels[x + y * scaledCols] = color;
					}
				}
				scaled[i][level] = Image.createRGBImage(pixels, scaledCols, scaledRows, true);
			}
		}
		// Both tables are replaced only after every frame has been built.
		Game.spriteOffsets[slot] = offsets;
		Game.spriteFrames[slot] = scaled;
		System.gc();
	}

	/**
	 * Picks the frame from stateFrames modulo the frame count and the scale level from percentage
	 * n2, capped at maxPercent. The level is levels * n2 / 100 - 1, clamped to 0..4; with 5
	 * levels, 50 gives level 1, 100 gives 4 and 10 gives 0. Returns the level used.
	 */
	static int drawAnimFrame(int n, int n2, int n3, int n4, int depth) {
		n4 = 240 - n4;
		int frameIndex = stateFrames % Game.spriteFrames[n].length;
		Image[] resX = Game.spriteFrames[n][frameIndex];
		int levels = resX.length;
		if (n2 > maxPercent) {
			n2 = maxPercent;
		}
		if ((n2 = levels * n2 / 100 - 1) >= 4) {
			n2 = 4;
		} else if (n2 < 0) {
			n2 = 0;
		}
		Image frameImage = resX[n2];
		n2 <<= 1;
		int resY = Game.spriteOffsets[n][frameIndex][n2];
		// The stored pair is added as the level's offsets: the first value goes to n3 and the
		// second to n4, which starts as 240 - n4.
		n4 += Game.spriteOffsets[n][frameIndex][n2 + 1];
		n3 += resY;
		Image image = frameImage;
		// Anchor 0x14 is TOP | LEFT, so n4 is the x position and n3 is the y position of the
		// top-left corner.
		Game.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Layer.flipTransforms[0], n4, n3, 0x14);
		return n2 >> 1;
	}

	static boolean isOptionEnabled() {
		// Returns true when bit difficulty of setting 4 is clear.
		return (SettingsState.readSetting(4) >> SettingsState.difficulty & 1) == 0;
	}

	private static void initCache() {
		Game.scriptCache = new byte[18][];
		int i = 0;
		while (i < 18) {
			Game.scriptCache[i] = null;
			++i;
		}
	}

	/**
	 * Each stage's bytes are fetched once and reused on later calls.
	 */
	private static void ensureCached(int n) {
		if (Game.scriptCache[n] != null) {
			return;
		}
		Game.scriptCache[n] = Game.readData(n);
	}

	/**
	 * Reloads group 1 from the cached script for stageIndex, so ensureCached must have run for it.
	 * Then each type-1 unit with stats[14] > 0 takes the next commands value in order, and every
	 * other type-1 unit gets mapState. For example, with two such units, they take commands[0] and
	 * commands[1].
	 */
	private static void applyVariant(int stageIndex, int mapState) {
		Unit.clearGroup(1);
		Game.parseScript(Game.scriptCache[stageIndex], 1);
		int commandCursor = 0;
		for (int i = 0; i < Unit.count; ++i) {
			Unit unit;
			if ((unit = Unit.units[i]).type != 1) continue;
			if (unit.stats[14] > 0) {
				unit.stats[11] = (short) Game.commands[commandCursor++];
				continue;
			}
			unit.stats[11] = (short)mapState;
		}
	}

	/**
	 * Fills a fresh 4-element array from getFrameBounds; each wrapper below returns one element of
	 * it.
	 */
	private static int[] getLayerBounds(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		int[] result = new int[4];
		sprites[layerIndex].getFrameBounds(frameIndex, 0, arg4, result, 0, arg5);
		return result;
	}

	static int getMinX() {
		return getLayerBounds(14, 4, 1, true)[0];
	}

	static int getMinY() {
		return getLayerBounds(14, 4, 1, true)[1];
	}

	static int getLayerFrameWidth(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		return getLayerBounds(layerIndex, frameIndex, arg4, arg5)[2];
	}

	static int getLayerFrameHeight(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		return getLayerBounds(layerIndex, frameIndex, arg4, arg5)[3];
	}

	/**
	 * These read fields 2..5 of the raw records that parseScript stored for type 3.
	 */
	static int getHudX(int index) {
		return Unit.hudLayout[index][2];
	}

	static int getHudY(int index) {
		return Unit.hudLayout[index][3];
	}

	static int getHudWidth(int index) {
		return Unit.hudLayout[index][4];
	}

	static int getHudHeight(int index) {
		return Unit.hudLayout[index][5];
	}

	static int getItemWidth(int index) {
		return getLayerBounds(65, getHudAnim(index), 0, false)[2];
	}

	static int getItemHeight(int index) {
		return getLayerBounds(65, getHudAnim(index), 0, false)[3];
	}

	/**
	 * Field 6 of a record is an animation index within layer 65.
	 */
	private static int getHudAnim(int index) {
		return Unit.hudLayout[index][6];
	}

	/**
	 * Looks up the record's animation in layer 65 and returns its frameIndex-th frame.
	 */
	static int getHudFrame(int hudIndex, int frameIndex) {
		return Game.sprites[65].frameIndexOf(getHudAnim(hudIndex), frameIndex);
	}

	/**
	 * Position values are read from stats[2] and stats[3] of the unit in Unit.units.
	 */
	static int getSlotX(int index) {
		return Unit.units[index].stats[2];
	}

	static int getSlotY(int index) {
		return Unit.units[index].stats[3];
	}

	/**
	 * The layer comes from the unit's stats[4] and the frame from its stats[6].
	 */
	private static int[] getEntityBounds(int index) {
		int[] result = new int[4];
		Unit unit = Unit.units[index];
		sprites[Unit.units[index].stats[4]].getFrameBounds(unit.stats[6], 0, 0, result, 0, true);
		return result;
	}

	static int getEntityWidth(int index) {
		return getEntityBounds(index)[2];
	}

	static int getEntityHeight(int index) {
		return getEntityBounds(index)[3];
	}


    /*
     * Holds the game's shared static state and the level routines around it. Sounds play on Sprite
     * channel 0, gated by the 4-byte-per-id records in soundTable, per-slot cooldowns and a priority
     * check. Level behaviour branches on levelIndex, either directly or through its kind in levelKinds.
     * markWantedSprites rebuilds spritesWanted, and clearLevelData drops level references. startLevel places the
     * camera around the player and resets counters, so player must be set first; spawnEntities creates
     * each level's units and sets PlayerCharacter.shieldDuration.
     */
    static int cameraDelta;
    private static Unit[] npcs;
    /**
    * Auto-scroll position in pixels for backgrounds of style 2; it wraps around the first layer's
    * width.
    */
    public static int autoScrollX;
    /**
    * Result of Layer.wrap for helpText; its first element times the line height gives the total
    * text height used for the scroll limit.
    */
    private static short[] wrappedLines;
    static boolean audioSuspended;

    /**
     * The sprite is reset to frame 0 before drawing, and the shared graphics field must already be
     * set because it starts null.
     */
    public static void drawText(int index, String text, int x, int y, int align) {
        sprites[index].setPalette(0);
        sprites[index].drawString(graphics, text, x, y, align);
    }

    /**
     * Uses the same test as isGameEnd: level index 10 counts as the end.
     */
    private static boolean isGameOver() {
        return levelIndex == 10;
    }

    /**
     * Any exception from the player query is reported as not ready instead of propagating.
     */
    static boolean isSoundPlaying() { try { return Sprite.isPlaying(0); } catch (Exception e) { return false; } }

    /**
     * id << 2 is the start of the id's record, so id 9 reads byte 39; a zero there makes
     * playSound and playMusic do nothing.
     */
    private static boolean isSoundMuted(int id) { return soundTable[(id = id << 2) + 3] == 0; }

    public static void playSound(int id) {
        if (soundEnabled && !isSoundMuted(id)) {
            // Ids below 9 give a negative slot and make the cooldowns lookup throw.
            int slot = id - 9;
            // A slot played at tick 100 is ignored until animTick reaches 106.
            if (animTick < cooldowns[slot]) return;
            byte priority = soundTable[id << 2];
            int current;
            // A sound already playing with a higher priority is not interrupted
            if ((current = Sprite.currentSound()) != -1)
                if (isSoundPlaying() && priority >= soundTable[current << 2]) return;
            // The priority byte is passed on as the priority argument of Sprite.play.
            startSound(id, 1, priority);
            cooldowns[slot] = animTick + 6;
        }
    }

    /**
     * Any current sound with id 0 to 8 is stopped and given 10 ms first; then, unless audio is
     * suspended, the new one is played, flushed and given 2 ms. Interrupted sleeps are ignored.
     */
    private static void startSound(int id, int loops, int priority) {
        if (isMusicPlaying()) {
            Sprite.stop(0);
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
        }
        if (!audioSuspended) {
            Sprite.play(0, id, loops, priority);
            Sprite.flush();
            try {
                Thread.sleep(2);
            } catch (Exception e) {}
        }
    }

    public static void playMusic(int id, boolean switchNow) {
        // Asking for the sound already playing is a no-op, so repeated calls don't restart it.
        if (isSoundPlaying() && Sprite.currentSound() == id) return;
        if (musicOptionOn)
            if (!isSoundMuted(id)) {
                // switchNow selects 0 as the second play argument, otherwise 1; the third is
                // always 0.
                startSound(id, !switchNow ? 1 : 0, 0);
                lastSoundId = id;
            }
    }

    public static void stopSound() {
        stopPlayback(0, true);
    }

    /**
     * Always stops channel 0 and forgets the last id; resumeSoundId is cleared only when music is
     * true.
     */
    private static void stopPlayback(int pri, boolean music) {
        Sprite.stop(0);
        Sprite.flush();
        lastSoundId = -1;
        if (music)
            resumeSoundId = -1;
    }

    private static void stopAllPlayback() {
        // Both branches can run, stopping the channel twice when both sound options are on.
        if (musicOptionOn)
            stopPlayback(0, false);
        if (soundEnabled)
            stopPlayback(0, true);
    }

    /**
     * Current sound ids 0 to 8 form their own group; -1, meaning nothing is playing, is excluded.
     */
    private static boolean isMusicPlaying() {
        int current;
        return (current = Sprite.currentSound()) >= 0 && current <= 8;
    }

    private static void vibrate(int millis) {
        // Vibrates at most once until frameTime passes the previous call's frameTime plus 200.
        if (vibrationEnabled && lastVibrate < frameTime) {
            display.vibrate(millis);
            lastVibrate = frameTime + 200L;
        }
    }

    /**
     * True on kind-1 levels except level 4.
     */
    static boolean canAct() {
        return isCategoryOne(levelIndex) && !isLevelFour();
    }

    private static boolean isCategoryOne(int n) {
        return levelKinds[n] == 1;
    }

    /**
     * Some predicates test levelIndex itself and others its kind, so changing the level order
     * affects only the first group.
     */
    static boolean isCurrentCategoryOne() { return isCategoryOne(levelIndex); } static boolean isGameEnd() { return levelIndex == 10; } static boolean isCurrentKindTwo() { return levelKinds[levelIndex] == 2; } static boolean isLevelSeven() { return levelIndex == 7; } static boolean isLevelFour() { return levelIndex == 4; } static boolean isLevelOne() { return levelIndex == 1; } static boolean isKindThree(int n) { return levelKinds[n] == 3; } static boolean isCurrentKindThree() { return levelKinds[levelIndex] == 3; } static boolean isCurrentKindFour() { return levelKinds[levelIndex] == 4; } static boolean isLevelEight() { return levelIndex == 8; } static boolean isLevelFourAlt() { return levelIndex == 4; }

    /**
     * Sprite indices that are wanted on every level.
     */
    private static boolean isSpriteKept(int index) {
        switch (index) {
            case 0:
            case 1:
            case 3:
            case 7:
            case 14:
            case 15:
            case 27:
            case 30:
            case 62:
                return true;
        }
        return false;
    }

    // Each table entry is a count byte followed by that many shorts; field 4 names a sprite to load
    private static void markWantedSprites(byte[] table) {
        // Allocated once and reused; each call overwrites all 66 flags.
        if (spritesWanted == null)
            spritesWanted = new boolean[66];
        // Defaults come first: fixed sprites, plus some that depend on the current level's index
        // or kind.
        for (int i = 0; i < 66; i++) {
            spritesWanted[i] = isSpriteKept(i);
            if (!spritesWanted[i]) {
                switch (i) {
                    case 5: case 11: case 13: case 34: case 37: case 39: case 42: case 63:
                    case 64:
                        spritesWanted[i] = true;
                        break;
                    case 19:
                        spritesWanted[i] = isCategoryOne(levelIndex);
                        break;
                    case 40:
                    case 41:
                        spritesWanted[i] = !isCategoryOne(levelIndex);
                        break;
                    case 46: case 61:
                        spritesWanted[i] = isLevelEight();
                        break;
                    case 56:
                        spritesWanted[i] = isCurrentKindFour();
                        break;
                }
            }
        }
        // A null table returns here, so the links from 33 to 46 and 47 and the forced flag 65 are
        // not applied.
        if (table == null) return;
        try {
            int i = 0;
            while (i < table.length) {
                // The count byte is read unsigned; a count of 3 consumes 6 following bytes as
                // three shorts.
                short[] entry = new short[(table[i++] & 255)];
                for (int j = 0; j < entry.length; j++) {
                    entry[j] = readShort(table, i);
                    i += 2;
                }

                // Entry types listed here never enable anything; any other type enables the sprite
                // named in its fifth short unless it is negative.
                switch (entry[0]) {
                    case 1:
                    case 7:
                    case 8:
                    case 11:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                    case 107:
                        break;

                    default:
                        // An entry with fewer than five shorts throws here, and the catch ends
                        // parsing while keeping every flag set so far.
                        if (entry[4] >= 0)
                            spritesWanted[entry[4]] = true;
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Sprite 33 also enables 46 and 47; 65 is always on after a non-null table.
        spritesWanted[46] |= spritesWanted[33];
        spritesWanted[47] |= spritesWanted[33];
        spritesWanted[65] = true;
    }

    private static void clearLevelData() {
        clearDirtyBit(0 + levelIndex + 1);
        // The player is released before its reference is dropped; the fields below are then nulled
        // so the next level starts empty.
        if (player != null)
            player.release();
        PlayerCharacter.started = false;
        PlayerCharacter.stopped = false;
        drawBottomBar = false;
        Unit.current = null;
        player = null;
        levelData = null;
        Unit.releaseAll();
        enemies = null;
        npcs = null;
        mapData = null;
        attributes = null;
        mapSizes = null;
        tileGrid = null;
        animFrames = null;
        animSequences = null;
        LevelAssets.primary = null;
        LevelAssets.secondary = null;
        LevelAssets.tertiary = null;
        backgroundImage = null;
        fgImage = null;
        SettingsState.entityValues = null;
        Unit.squad = null;
        Unit.reserveRoster = null;
        PlayerCharacter.ticks = 0;
        mapBackSprite = null;
        mapFrontSprite = null;
        // Music with an id of 0 to 8 is stopped along with the level.
        if (isMusicPlaying())
            stopPlayback(0, true);
    }

    static void restart() { startLevel(false); }

    /**
     * Reads player.posX directly, so player must be non-null; with keepScore, Unit.current must
     * also be set.
     */
    static void startLevel(boolean keepScore) {
        flags |= 1;
        // The level's route points fire their scripts in order, from the first one.
        followEnabled = true;
        if (isCurrentKindTwo())
            autoScrollX = 0;
        if (!keepScore) {
            Unit.triggerIndex = Waypoint.waypointCount > 0 ? 0 : -1;
            // The camera follows the hero again, whatever scene the last level left (category
            // one's mode 3).
            setCameraMode(0);
            pairSpawnDrift = 0;
            pairSpawnX = 0;
            // Level 4 starts with this fixed pairSpawnX while others start at 0.
            if (isLevelFour())
                pairSpawnX = 1563136;
            else
                pairSpawnDrift = 0;
        }
        // The camera origin is offset from the player; posX 50000 gives 9040. cameraTargetX and
        // cameraTargetY keep it so the updateCamera calls below can move the camera before it is
        // restored.
        cameraLeft = cameraTargetX = player.posX - 40960;
        cameraTop = cameraTargetY = player.posY - 30720;
        if (!isCategoryOne(levelIndex)) {
            updateCamera();
        } else if (isLevelFour()) {
            cameraDelta = -768;
        } else {
            cameraDelta = 768;
        }
        if (keepScore) {
            updateCamera();
            Unit.current.resetState();
        } else {
            Unit.updateUnits(0);
            Unit.updateUnits(0);
            updateCamera();
        }
        if (!isCategoryOne(levelIndex)) {
            updateCamera();
        }
        cameraLeft = cameraTargetX;
        cameraTop = cameraTargetY;
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        letterboxOn = false;
        stopFade();
        colorFadeActive = false;
        Unit.updateBuilders();
        // Timers are reset unless bit 4 of flags is set; bit 1 was set on entry.
        if ((flags & 4) == 0)
            resetTimers();
        SettingsState.resetSnapshotState();
        // Kind-3 levels also reset their cursor, boss phase and spawn table.
        if (isKindThree(levelIndex)) {
            cursorIndex = 0;
            bossPhase = 0;
            selectedRow = 0;
            Unit.findTargetAbove(cursorIndex);
            Unit.blocked = false;
            Unit.bonusGold = 0;
            enemyCount = 0;
            Unit.initSpawnTable();
        }
        Unit.cursorSprite = null;
        Unit.debugEnabled = false;
        Unit.autoAttack = false;
        Unit.squad = null;
        Unit.reserveRoster = null;
        dirty4 = false;
        exitRequested3 = false;
    }

    static void spawnEntities() {
        // Each level's row is read in groups of four bytes: byte 0 is the unit id, or -1 to skip,
        // and byte 3 goes into the fifth short.
        for (int i = 0; i < levelLayers[levelIndex].length; i += 4) {
            if (levelLayers[levelIndex][i] != -1) {
                byte id = levelLayers[levelIndex][i];
                // Units are keyed by id plus 8000, so id 5 becomes 8005.
                Unit.createUnit((id + 8000), new short[]{id, (short) (id + 8000), 0, 0, levelLayers[levelIndex][i + 3]});
            }
        }
        Unit.createUnit(17, new short[]{17, 6021, 0, 0, 14, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isCategoryOne(levelIndex)) {
            // Banner slot 0 comes from link byte 0; slot 1 comes from link byte 2 unless the level
            // is kind 4 or the end level.
            if (levelActorPairs[levelIndex][0] != -1)
                Unit.initBanners(actors[levelActorPairs[levelIndex][0]], 0);
            int i = 1;
            if (isCurrentKindFour())
                Unit.initBanners(sprites[56], i);
            else if (isGameEnd())
                Unit.initBanners(sprites[59], i);
            else if (levelActorPairs[levelIndex][2] != -1)
                Unit.initBanners(actors[levelActorPairs[levelIndex][2]], i);
        }
        if (isCurrentKindThree()) {
            Unit.createMainEntity();
        }
        // Kind-1 levels clear the enemy and NPC arrays and use a longer delay, halved on level 4.
        if (isCategoryOne(levelIndex)) {
            if (isLevelFour())
                PlayerCharacter.shieldDuration = 1000;
            else
                PlayerCharacter.shieldDuration = 2000;
            enemies = null;
            npcs = null;
            Unit.createMainEntity();
        } else {
            PlayerCharacter.shieldDuration = 250;
        }
        // Integer math shortens the delay by a fifth per difficulty step: 2000 at difficulty 2
        // becomes 1200, and difficulty 5 gives 0.
        PlayerCharacter.shieldDuration -= (PlayerCharacter.shieldDuration * SettingsState.difficulty) / 5;
        // Each level's entry in bgmTable becomes activeLevel.
        activeLevel = bgmTable[levelIndex];
    }


    /*
     * Draws one complete frame for a 320 by 240 canvas from static game state. drawScene layers its
     * output in a fixed order, each layer over the last: the logo scene with two lazily built groups
     * of six units, the unit queue, status and health bars, a letterbox, a map view with scroll
     * arrows, a block-wipe fade, the dialog, story art, a timed message, four clocks and two centred
     * banners. Most of that state lives in static fields that other code sets. Drawing also changes
     * that state: counters are stepped, timers below zero are clamped to zero, and a fade grows its
     * arrays.
     */
    /**
     * Every field is static, so all instances share one copy of the game state, and drawScene reads
     * and writes it directly.
     */
    public static Sprite cursorSprite;
    private static boolean fadeIn;
    public static boolean fadeOut;
    public static boolean fadeDone;
    public static int extraTimer;
    static int keyHoldTicks;
    public static int baseHeading;
    private static boolean inMenu;
    /**
     * Used as a set of message slots: [1] reveal length, [2] letters revealed, [3] countdown, [4]
     * opacity percent, [5] box mode, [6] and [7] position, [8] anchor, [9] skip enabled, [10] and
     * [11] box corner written back.
     */
    private static int[] bannerState;
    static int bannerTicks;
    static int tickCount;
    static int delayedActions;

    /**
     * Draws the whole frame onto graphics, with some layers on backBuffer. Later steps overwrite
     * earlier ones, so moving a block changes what ends up on top. Several steps also advance
     * state (idleTicks, storyFrame, the fade sizes, message counters, bannerTicks, bonusTimer), so
     * calling this more than once per frame speeds those animations up.
     */
    private void drawScene() {
        setClipMirrored(graphics, 0, 0, 320, 240, true);
        // Unit work is queued between clearQueue and runQueue(0)/endQueue below, so the unit
        // updates in the logo scene fall inside that window.
        Unit.clearQueue();

        if (isCategoryOne(levelIndex)) {
            drawImageMirrored(graphics, sceneImage, shakeX, shakeY, 20, false);
            // Built only while npcs is null. After that, the same six units are reused every
            // frame, and later changes to pairSpawnX or the camera don't move them until npcs is
            // nulled again.
            if (npcs == null) {
                npcs = new Unit[6];
                for (int slot = 0; slot < npcs.length; slot += 2) {
                    npcs[slot] = Unit.createEntity((pairSpawnX << 8) - 0x2100, 0, 24, -1, randomRange(0, 2), 20, -1);
                    npcs[slot + 1] = Unit.createEntity((pairSpawnX << 8) + 0x2100, 0, 24, -1, randomRange(0, 2), 20, -1);
                    npcs[slot + 1].type = 6900;
                    npcs[slot].type = 6900;
                    // Both units of a pair share one heading, and each pair turns 4388 further
                    // than the one before it.
                    npcs[slot].heading = npcs[slot + 1].heading = baseHeading + slot / 2 * 4388;
                    npcs[slot].release();
                    npcs[slot + 1].release();
                    Unit.collectFlagged();
                    npcs[slot].removeFlag(131072);
                    npcs[slot + 1].removeFlag(131072);
                    // Pairs sit to the left and right of cameraLeft + 40960 by 20480. Rows step down
                    // by 17152 per pair, and the left unit is set a further 8576 lower.
                    npcs[slot].posX = cameraLeft + 40960 - 20480;
                    npcs[slot].posY = cameraTop + (slot >> 1) * 17152 + 8576;
                    npcs[slot + 1].posX = cameraLeft + 40960 + 20480;
                    npcs[slot + 1].posY = cameraTop + (slot >> 1) * 17152;
                }
            }

            for (int slot = 0; slot < npcs.length; slot += 2) {
                // Each unit is clipped to the band above Viewport.viewTop + shakeY, so anything
                // below that line is cut off.
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + shakeY, true);
                npcs[slot].updateFrame();
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + shakeY, true);
                npcs[slot + 1].updateFrame();
            }

            setClipMirrored(graphics, 0, 0, 320, 240, true);

            if (enemies == null) {
                enemies = new Unit[6];
                for (int slot = 0; slot < enemies.length; slot += 2) {
                    enemies[slot] = Unit.createEntity((pairSpawnX << 8) - 0x2100, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemies[slot + 1] = Unit.createEntity((pairSpawnX << 8) + 0x2100, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemies[slot + 1].type = 6991;
                    enemies[slot].type = 6991;
                    enemies[slot].heading = enemies[slot + 1].heading = baseHeading + slot / 2 * 4388;
                    enemies[slot].release();
                    enemies[slot + 1].release();
                    Unit.collectFlagged();
                    enemies[slot].removeFlag(131072);
                    enemies[slot + 1].removeFlag(131072);
                    // Unlike the npcs, x does not follow cameraLeft. For slot 0 the left unit is at
                    // 40960 - 23552 = 17408 and the right at 40960 + 11776 = 52736; for slot 2
                    // they are at -6144 and 76288, fanning outward.
                    enemies[slot].posX = 40960 - ((slot >> 1) + 1) * 23552;
                    enemies[slot].posY = cameraTop + Viewport.viewHeight;
                    enemies[slot + 1].posX = 40960 + (slot >> 1) * 23552 + 11776;
                    enemies[slot + 1].posY = cameraTop + Viewport.viewHeight;
                }
            }

            for (int slot = 0; slot < enemies.length; slot += 2) {
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + shakeY, true);
                enemies[slot].updateFrame();
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + shakeY, true);
                enemies[slot + 1].updateFrame();
            }

            setClipMirrored(graphics, 0, 0, 320, 240, true);
        }

        Unit.runQueue(0);

        if (isKindThree(levelIndex) || isCurrentKindFour()) {
            Unit.drawEntities(graphics);
        }

        Unit.endQueue();

        // With no player this draws the blink and the flash, and hasBlood picks which of the two
        // flash values is used.
        if (player == null) {
            updateBlink();
            if (hasBlood) {
                drawFlash(16711680);
            } else {
                drawFlash(10017639);
            }
        }

        if (isCategoryOne(levelIndex)) {
            if (hasBlood) {
                drawFlash(16711680);
            } else {
                drawFlash(10017639);
            }
            updateBlink();

            // Progress bar that fills up over progressTotal frames
            if (progressTotal != 0) {
                ++progressFrames;
                int barHeight = sprites[42].frameHeight(sprites[42].frameIndexOf(188, 0));
                int barWidth = sprites[42].frameWidth(sprites[42].frameIndexOf(188, 0));
                int filled;
                // Example: barHeight 40, progressTotal 80 and progressFrames 20 give filled = 10. Once
                // filled goes past barHeight, both counters drop to zero and the bar disappears.
                if ((filled = barHeight * progressFrames / progressTotal) > barHeight) {
                    progressFrames = 0;
                    progressTotal = 0;
                } else {
                    sprites[42].drawAnimation(graphics, 188, 0, 10, 170, 0, 0, 0);
                    sprites[42].drawAnimation(graphics, 189, 0, 10, 170, 0, 0, 0);
                    int clipX = 9 - barWidth / 2;
                    // Frame 188 is drawn again inside a clip that is only filled rows tall, so
                    // just that part covers frame 189. The full-screen clip is restored afterward.
                    setClipMirrored(graphics, clipX, 170 - barHeight - 1, barWidth + 1, filled, true);
                    sprites[42].drawAnimation(graphics, 188, 0, 10, 170, 0, 0, 0);
                    setClipMirrored(graphics, 0, 0, 320, 240, true);
                }
            }
        }

        if (cheatsEnabled) {
            player.drawDebugBounds();
        }

        if (letterboxOn) {
            // Short-circuit order matters: the add runs only while below 22, and overshoot is
            // clamped. For example 20 + 4 = 24 becomes 22. The shrink branch below clamps at 0 the
            // same way.
            if (letterboxHeight < 22 && (letterboxHeight += 4) > 22) {
                letterboxHeight = 22;
            }
        } else if (letterboxHeight > 0 && (letterboxHeight -= 4) < 0) {
            letterboxHeight = 0;
        }

        if (letterboxHeight > 0) {
            graphics.setColor(0);
            fillRectMirrored(graphics, 0, 0, 320, letterboxHeight, true);
            fillRectMirrored(graphics, 0, 240 - letterboxHeight, 320, letterboxHeight, true);
        }

        // These states can draw the status bar twice in one frame, once here and once in the
        // !isLevelEight branch below.
        if (isCurrentKindFour() || isLevelSeven() || isGameEnd()) {
            Unit.drawStatusBar();
            Unit.drawLinks(graphics);
        }

        if (!isLevelEight()) {
            Unit.drawStatusBar();
        } else if (!inMenu) {
            Unit.drawHealthBar();
            Unit.drawSelectionBar();
        }

        // One tick a drawn frame: the map view's title and the hint below show while it is under 32.
        ++idleTicks;
        // State 69 is a map view. The tiled fill dims the scene, then two looping animations on
        // sprites[46] are drawn at the screen centre.
        if (player != null && player.state == 69) {
            Graphics target = graphics;
            cacheImage(1694509640);
            fillTiled(target, 0, 0, 320, 240);
            if (mapBackSprite == null) {
                mapBackSprite = new Sprite(sprites[46], 0, 0);
            } else if (mapBackSprite.image != sprites[46]) {
                mapBackSprite.setImage(sprites[46]);
            }

            mapBackSprite.setAnim(69, -1);
            mapBackSprite.setOffset(tickCount);
            mapBackSprite.screenX = 160;
            mapBackSprite.screenY = 120;
            mapBackSprite.draw();
            if (mapFrontSprite == null) {
                mapFrontSprite = new Sprite(sprites[46], 0, 0);
            }

            mapFrontSprite.setAnim(76, -1);
            mapFrontSprite.setOffset(tickCount);
            mapFrontSprite.screenX = 160;
            mapFrontSprite.screenY = 120;
            mapFrontSprite.draw();
            // The arrows and hint are hidden while a script is running, while an unlimited dialog
            // is open, or while cameraMode is 5.
            if ((scriptRunner == null || !scriptRunner.isRunning())
                    && (dialog == null || dialog != null && !dialog.isUnlimited())
                    && cameraMode != 5) {
                // Scroll arrows where the camera can still move
                if (cameraLeft > boundsLeft) {
                    mapBackSprite.image.drawAnimation(target, 72, 0, 160, 120, 0, 0, 0);
                }

                // The right and bottom arrows compare the far edge, camera position plus a fixed
                // span, against the bounds. The left and top arrows compare the camera position
                // itself.
                if (cameraLeft + 81920 < boundsRight) {
                    mapBackSprite.image.drawAnimation(target, 73, 0, 160, 120, 0, 0, 0);
                }

                if (cameraTop > boundsTop) {
                    mapBackSprite.image.drawAnimation(target, 70, 0, 160, 120, 0, 0, 0);
                }

                if (cameraTop + 61440 < bottomBound) {
                    mapBackSprite.image.drawAnimation(target, 71, 0, 160, 120, 0, 0, 0);
                }

                if (idleTicks < 32) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(target, getText(390), 160, 10, 17);
                } else {
                    idleTicks = 0;
                }
            }
        } else if (!canContinue) {
            Unit.updateHud();
            Unit.updateTargeting();
        }

        Graphics loadTarget = graphics;
        graphics.setColor(0);
        // Labelled block so each case can skip the rest of the fade with break. With neither fade
        // set and no square started yet, the whole screen is painted black.
        fade:
        {
            if (fadeIn) {
                if (fadeDone) {
                    break fade;
                }
            } else if (!fadeOut && fadeSquareSizes[0] == 0) {
                graphics.setColor(0);
                fillRectMirrored(graphics, 0, 0, 320, 240, true);
                break fade;
            }

            if (fadeOut) {
                // Once the final square is full, the fade-out holds as a solid black screen
                // instead of drawing 256 squares.
                if (fadeSquareSizes[fadeSquareSizes.length - 1] >= 20) {
                    graphics.setColor(0);
                    fillRectMirrored(graphics, 0, 0, 320, 240, true);
                    break fade;
                }
                if (fadeDone) {
                    break fade;
                }
            }

            loadTarget.setColor(0);
            // Fade out: squares grow until they cover the screen
            if (fadeOut) {
                if (fadeSquareSizes[0] == 0) {
                    fadeSquareSizes[0] = 1;
                }

                // extent is one more than the number of non-zero leading entries, which are row
                // 0's squares. Each frame therefore brings one more row and column into play, and
                // the wipe spreads diagonally from the top-left corner.
                int extent = 1;
                for (int row = 0; row < 16 && fadeSquareSizes[row] != 0; row++) {
                    extent++;
                }

                for (int row = 0; row < extent && row < 16; ++row) {
                    for (int col = 0; col < extent && col < 16; ++col) {
                        if (fadeSquareSizes[(row << 4) + col] < 20) {
                            // Precedence makes the offset (20 - h) >> 1, which centres a growing h
                            // by h square in its cell. For example h = 6 gives an inset of 7.
                            loadTarget.fillRect(col * 20 + (20 - fadeSquareSizes[(row << 4) + col] >> 1),
                                    row * 20 + (20 - fadeSquareSizes[(row << 4) + col] >> 1), fadeSquareSizes[(row << 4) + col],
                                    fadeSquareSizes[(row << 4) + col]);
                            // While isSaving is set, the squares are still drawn but stop growing,
                            // which freezes the wipe.
                            if (!isSaving) {
                                fadeSquareSizes[(row << 4) + col] += 2;
                            }
                        } else {
                            loadTarget.fillRect(col * 20, row * 20, 20, 20);
                        }
                    }
                }

                // fadeDone is raised only when the final entry reaches 20, and the diagonal wave
                // fills that cell last.
                if (fadeSquareSizes[fadeSquareSizes.length - 1] >= 20) {
                    fadeDone = true;
                }
            }

            // Fade in: squares shrink until the screen is uncovered
            if (fadeIn) {
                if (fadeSquareSizes[0] == 0) {
                    fadeSquareSizes[0] = 1;
                }

                int extent = 1;
                for (int row = 0; row < 16 && fadeSquareSizes[row] != 0; row++) {
                    extent++;
                }

                // Growth is limited to the extent square, but drawing covers all 256 cells. Cells
                // the wave has not reached stay at 0 and draw as full black 20 by 20 blocks.
                if (!isSaving) {
                    for (int row = 0; row < extent && row < 16; ++row) {
                        for (int col = 0; col < extent && col < 16; ++col) {
                            if (fadeSquareSizes[(row << 4) + col] < 20) {
                                fadeSquareSizes[(row << 4) + col] += 2;
                            }
                        }
                    }
                }

                for (int row = 0; row < 16; ++row) {
                    for (int col = 0; col < 16; ++col) {
                        if (fadeSquareSizes[(row << 4) + col] < 20) {
                            // The black square is 20 - h on a side and inset by h >> 1, so it
                            // shrinks toward the cell centre. At h = 20 it is skipped entirely.
                            loadTarget.fillRect(col * 20 + (fadeSquareSizes[(row << 4) + col] >> 1), row * 20 + (fadeSquareSizes[(row << 4) + col] >> 1),
                                    20 - fadeSquareSizes[(row << 4) + col], 20 - fadeSquareSizes[(row << 4) + col]);
                        }
                    }
                }

                if (fadeSquareSizes[fadeSquareSizes.length - 1] >= 20) {
                    fadeDone = true;
                }
            }
        }

        if (dialog != null) {
            dialog.draw();
        }

        if (player != null && player.isCutscene && !inMenu) {
            if (sprites[46] != null) {
                // Advances the story animation every third animTick, so it runs at one third of
                // the frame rate.
                if (animTick % 3 == 0) {
                    ++storyFrame;
                }

                int storyFrames = sprites[46].getFrameCount(68);
                if (storyFrame >= storyFrames) {
                    storyFrame = 0;
                }

                sprites[46].drawAnimation(backBuffer, 68, storyFrame, 160, 120, 0, 0, 0);
                // The four black fills on backBuffer mask the area around the story art, using the
                // offsets getLayerBounds returns for layer 61.
                int[] storyArtOffset = getLayerBounds(61, 0, 0, false);
                backBuffer.setColor(0);
                fillRectMirrored(backBuffer, 0, 0, 160 + storyArtOffset[0], 240, true);
                fillRectMirrored(backBuffer, 160 - storyArtOffset[0], 0, 160, 240, true);
                fillRectMirrored(backBuffer, 0, 0, 320, 120 + storyArtOffset[1], true);
                fillRectMirrored(backBuffer, 0, 120 - storyArtOffset[1], 320, 120, true);
                sprites[61].drawAnimation(backBuffer, 0, 0, 160, 120, 0, 0, 0);
            }

            // The hint and prompt are drawn only under the reverse of the conditions that hide the
            // map arrows, and only while idleTicks is below 32. Otherwise idleTicks is reset.
            if (scriptRunner != null && scriptRunner.isRunning() || dialog != null && (dialog == null || dialog.isUnlimited())
                    || cameraMode == 5 || idleTicks >= 32) {
                idleTicks = 0;
            } else {
                String hint = getText(391);
                short[] hintLines = sprites[1].wrap(getText(391), 240, false);
                sprites[1].drawText(backBuffer, hint, hintLines, 160, 40, 0, 4, 17, -1, false);
                sprites[1].setPalette(0);
                String prompt = getText(392);
                short[] promptLines = sprites[1].wrap(getText(392), 200, false);
                sprites[1].drawText(backBuffer, prompt, promptLines, 40, 165, 0, 4, 17, -1, false);
            }
        }

        Graphics messageTarget = graphics;
        // The message is shown only while the centreCountdown clock is not running. break message skips
        // the rest of this block, including the setAlpha reset at its end.
        message:
        {
            if (bannerText != null && centreCountdown <= 0) {
                ++bannerState[2];
                sprites[1].setText(bannerText, null);
                String shown;
                // While letters are still being revealed, and only when isCurrentKindThree holds,
                // one more letter is shown each frame, followed by a random character counting up
                // from 'A'.
                if (bannerState[2] < bannerState[1] && isCurrentKindThree()) {
                    // Typing effect: revealed part followed by a random letter
                    shown = bannerText.substring(0, bannerState[2]) + (char) (65 + randomRange(0, 25));
                } else {
                    shown = bannerText;
                    --bannerState[3];
                    boolean fading = false;
                    // The countdown in slot 3 ends the message. When slot 9 is 1, pressing or
                    // holding the 16416 key mask also starts the fade early.
                    if (bannerState[3] <= 0 || bannerState[9] == 1 && (isKeyJustPressed(16416) || isKeyDown(16416))) {
                        fading = true;
                        bannerState[3] = 0;
                    }

                    if (fading) {
                        if (bannerState[5] == 1) {
                            // Opacity falls 12 points per frame in box mode and 3 otherwise.
                            // Reaching 3 or less calls clearBanner. At 60, the alpha is 60 * 255 /
                            // 100 = 153.
                            bannerState[4] -= 12;
                        } else {
                            bannerState[4] -= 3;
                        }

                        if (bannerState[4] - 3 <= 0) {
                            clearBanner();
                            break message;
                        }

                        sprites[1].setAlpha(0, bannerState[4] * 255 / 100);
                    }
                }

                if (bannerState[5] == 1) {
                    wrappedLines = sprites[0].wrap(bannerText, 300, false);
                    int boxX = bannerState[6] - 3;
                    int boxY = bannerState[7] - 3;
                    int anchor;
                    // Mask 0x2b holds the MIDP RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2)
                    // anchor bits. They shift the box corner left by the text width and up by the
                    // height of wrappedLines[0] lines, either fully or by half.
                    if (((anchor = bannerState[8]) & 0x2b) != 0) {
                        if ((anchor & 8) != 0) {
                            boxX -= Layer.measuredWidth;
                        } else if ((anchor & 1) != 0) {
                            boxX -= Layer.measuredWidth >> 1;
                        }

                        if ((anchor & 0x20) != 0) {
                            boxY -= Layer.measuredHeight * wrappedLines[0];
                        } else if ((anchor & 2) != 0) {
                            boxY -= Layer.measuredHeight * wrappedLines[0] >> 1;
                        }
                    }

                    // The value for the tiled box scales with the opacity percent before being
                    // shifted into the top byte, so the box fades along with the text.
                    cacheImage(160 * bannerState[4] / 100 << 24);
                    fillTiled(messageTarget, boxX, boxY, Layer.measuredWidth + 6, Layer.measuredHeight * wrappedLines[0] + 6 + wrappedLines[0]);
                    bannerState[10] = boxX;
                    bannerState[11] = boxY;
                }

                // Near the start of the countdown, the text switches to palette 2 on odd counter
                // values, so it blinks every other frame.
                if (shown == bannerText && bannerState[3] > 40 - bannerState[1] - 12 && (bannerState[3] & 1) == 1) {
                    sprites[1].setPalette(2);
                } else {
                    sprites[1].setPalette(0);
                }

                // Text 300 or more pixels wide is wrapped to 300 and drawn whole. The typing
                // effect only applies on the single-line path.
                if (Layer.measuredWidth >= 300) {
                    wrappedLines = sprites[1].wrap(bannerText, 300, false);
                    sprites[1].drawText(messageTarget, bannerText, wrappedLines, bannerState[6], bannerState[7], 0, 999, bannerState[8], -1, false);
                } else {
                    sprites[1].drawString(messageTarget, shown, bannerState[6], bannerState[7], bannerState[8]);
                }

                sprites[1].setAlpha(0, 255);
            }
        }

        // Negative clock values are clamped to zero. The clock is drawn unless isCurrentKindFour
        // holds, and in that case only while countdownRunning and PlayerCharacter.cameraLocked are both
        // set.
        if (countdownTime <= 0) {
            countdownTime = 0;
        } else if (!isCurrentKindFour() || countdownRunning && PlayerCharacter.cameraLocked) {
            sprites[1].setPalette(0);
            int totalSeconds;
            int minutes;
            String minutesText;
            // The value counts thousandths. Example: 75230 gives 75 whole seconds, so minutes 1
            // becomes "01:", seconds 15 becomes "01:15." and 75230 / 10 % 100 = 23 gives
            // "01:15.23".
            if ((minutes = (totalSeconds = countdownTime / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = countdownTime / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            graphics.setColor(0);
            // Clears the area behind the time in black first, because the string is drawn without
            // a background.
            fillRectMirrored(graphics, 240, 55, 90, 30, true);
            sprites[1].drawString(graphics, timeText, 240, 55, 20);
        }

        // Same mm:ss.hh format, drawn in palette 2 at bonusX and bonusY. The palette goes back to 0
        // afterward so later text is unaffected.
        if (bonusClock <= 0) {
            bonusClock = 0;
        } else {
            sprites[1].setPalette(2);
            int totalSeconds;
            int minutes;
            String minutesText;
            if ((minutes = (totalSeconds = bonusClock / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = bonusClock / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            sprites[1].drawString(graphics, timeText, bonusX, bonusY, 20);
            sprites[1].setPalette(0);
        }

        if (centreCountdown <= 0) {
            centreCountdown = 0;
        } else {
            sprites[1].setPalette(0);
            int totalSeconds;
            int minutes;
            String minutesText;
            // Unlike the other clocks, this one drops the minutes under a minute and doesn't pad
            // seconds. 9000 shows "9", 65000 shows "01:5", and a whole minute such as 60000 shows
            // "01:0".
            if ((minutes = (totalSeconds = centreCountdown / 1000) / 60) <= 0) {
                minutesText = "";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String timeText;
            if ((seconds = totalSeconds % 60) <= 0) {
                timeText = minutesText + "0";
            } else if (seconds < 10) {
                timeText = minutesText + "" + Integer.toString(seconds) + "";
            } else {
                timeText = minutesText + Integer.toString(seconds) + "";
            }
            cacheImage(-1442840576);
            fillTiled(graphics, 0, 105, screenWidth, 30);
            sprites[1].drawString(graphics, timeText, 200, 115, 20);
        }

        // This clock goes to backBuffer, not graphics, at the same spot as the countdownTime clock.
        Graphics hudTarget = backBuffer;
        if (extraTimer <= 0) {
            extraTimer = 0;
        } else {
            sprites[1].setPalette(2);
            int totalSeconds;
            int minutes;
            String minutesText;
            if ((minutes = (totalSeconds = extraTimer / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = extraTimer / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            sprites[1].drawString(hudTarget, timeText, 240, 55, 20);
            sprites[1].setPalette(0);
        }

        if (bonusTimer > 0) {
            if (hasBlood) {
                if (player.isPlayerActive()) {
                    // Reassigning the static graphics to backBuffer lasts after this method
                    // returns, so later frames also draw there.
                    graphics = backBuffer;
                    drawOverlay(1493106688);
                } else {
                    drawOverlay(1493106688);
                }
            } else {
                if (player.isPlayerActive()) {
                    graphics = backBuffer;
                }
                drawOverlay(1486971924);
            }
            // bonusTimer counts frames and drops by one per drawn frame until it reaches zero.
            --bonusTimer;
        }

        if (iconVisible) {
            sprites[1].setPalette(0);
            String label = getText(383);
            sprites[1].setText(label, null);
            int iconWidth = sprites[39].frameWidth(5);
            int boxWidth = Layer.measuredWidth + iconWidth;
            int boxHeight = Layer.measuredHeight << 1;
            cacheImage(-1610612736);
            // The box is centred at (160, 120). Its width is the text plus icon plus 12 pixels,
            // and its height is two glyph lines plus 5.
            fillTiled(graphics, 160 - boxWidth / 2 - 6, 120 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            int iconX = 160 - boxWidth / 2 + sprites[39].frameWidth(5) / 2;
            sprites[39].drawFrameAligned(graphics, 5, iconX, 120, 6, 0, 0);
            sprites[1].drawString(graphics, label, 160 - boxWidth / 2 + iconWidth, 120, 6);
        }

        if (bannerTicks > 0) {
            --bannerTicks;
            sprites[1].setPalette(0);
            int frame = 5;
            // Current set indices 0 to 4 choose frames 5 to 9. Any other index falls back to frame
            // 5.
            if (PlayerCharacter.currentSetIndex >= 0 && PlayerCharacter.currentSetIndex <= 4) {
                frame = 5 + PlayerCharacter.currentSetIndex;
            }

            String label = getText(389);
            sprites[1].setText(label, null);
            int iconWidth = sprites[14].frameWidth(frame);
            int boxWidth = Layer.measuredWidth + iconWidth + 10;
            int boxHeight = Layer.measuredHeight + 3;
            int left = 160 - boxWidth / 2;
            cacheImage(-1610612736);
            // The shaded band spans the full width and is two boxHeight tall around the centre
            // line, while the icon and label are centred within it.
            fillTiled(graphics, 0, 120 - boxHeight, 320, boxHeight << 1);
            int iconX = left - sprites[14].offsetOf(frame);
            sprites[14].drawFrameAligned(graphics, frame, iconX, 87, 0, 0, 0);
            sprites[1].drawString(graphics, label, left + iconWidth + 10, 119, 6);
        } else {
            // Runs only once the count is zero or less, clamping a negative bannerTicks back to
            // zero.
            bannerTicks = 0;
        }
    }


    /*
     * Holds the game's shared static state and the helpers that act on it, on a canvas that also runs
     * as a Runnable. Key events OR bits from keyCodeToBit into several masks, and the isKey* queries
     * test those masks against caller-supplied bit masks. Colour fades, blinks and border flashes are
     * drawn over a 320x240 area through the static graphics field, so that field must be set before
     * the draw helpers run. Other methods switch play and pause flags, pick the camera target and
     * decay the combat value.
     */
  private static boolean suspended;
  private static boolean running;
  private static boolean repaintPending;
  public static int viewWidth;
  public static int viewHeight;
  public static boolean musicOn;
  public static boolean vibrationOn;
  public static int scrollX;
  public static int scrollY;
  static int animStartFrame;
  static int animEndFrame;
  static int animCount;
  private static byte[] collisionData;
  private static byte[] objectData;
  private static byte[] eventData;
  private static byte[][] levelChunks;
  private static Sprite arrowSprite;
  private static byte[] saveData;
  static int loadStep;
  public static int selectedItem;
  public static int combat;
  private static int balance;
  private static int pressAge;
  static int combatDecay;

  private static void resetTimers()
  {
    timeAway = 0L;
    awayStart = 0L;
    // Only playStartTime gets the current clock, and the other three times restart at zero.
    playStartTime = System.currentTimeMillis();
    scriptTime = 0L;
  }

  static boolean isActionLocked()
  {
    return Unit.isBitSet(flags, 2);
  }

  private static void clearFadeSquares()
  {
    for (int i = 0; i < fadeSquareSizes.length; i++)
      fadeSquareSizes[i] = 0;
  }

  /**
   * Always sets dirty and clears active. It returns early when scriptRunner exists, flag bit 2 is set
   * and scriptRunner.step is below 10, which leaves exitRequested and fadeSquareSizes as they were.
   */
  public static void startFadeIn()
  {
    dirty = true;
    active = false;
    // dirty, exitRequested and active here are the fade-in, fade-out and fade-done flags that
    // drawScene reads as fadeIn, fadeOut and fadeDone.
    fadeIn = true;
    fadeDone = false;
    if ((scriptRunner != null) && (Unit.isBitSet(flags, 2)) && (scriptRunner.step < 10))
      return;
    exitRequested = false;
    fadeOut = false;
    clearFadeSquares();
  }

  public static void startFadeOut() {
    dirty = false;
    exitRequested = true;
    active = false;
    fadeIn = false;
    fadeOut = true;
    fadeDone = false;
    clearFadeSquares();
  }

  public static void stopFade() {
    dirty = false;
    active = false;
    fadeIn = false;
    fadeDone = false;
    clearFadeSquares();
  }

  /**
   * Returns true at the first unit whose isDead() is true and isOffScreen(0) is false. With
   * skipSpecial, units in a special action are passed over too. No units means false.
   */
  public static boolean hasActiveUnit(boolean skipSpecial)
  {
    for (int i = 0; i < Unit.count; i++) {
      Unit sprite = Unit.units[i];
      if (skipSpecial) {
        if ((sprite.isDead()) && (!sprite.isSpecialAction()) && (!sprite.isOffScreen(0))) return true;
      }
      else if ((sprite.isDead()) && (!sprite.isOffScreen(0))) return true;
    }
    return false;
  }

  public static void decayCombat()
  {
    // Lowers combat by combatDecay and floors it at zero, so combat 5 with decay 3 gives 2, then 0
    // rather than -1.
    if ((combat -= combatDecay) < 0)
      combat = 0;
  }

  public static void beginFade()
  {
    // Repeated calls while letterboxOn is set change nothing, so balance resets only on the first
    // call.
    if (letterboxOn) return;
    letterboxOn = true;
    balance = 0;
  }
  public static void endFade()
  {
    letterboxOn = false;
  }

  static boolean isFadeDone() {
    // True when letterboxOn is set, or when levelIndex is 0 and scriptRunner's script state is 1. scriptRunner
    // is read only when letterboxOn is false.
    if ((!letterboxOn) && ((levelIndex != 0) || (attributes[scriptRunner.scriptId] != 1))) {
      return false;
    }
    return true;
  }

  public static Unit startColorFade(int fromColor, int toColor, int step, int kind)
  {
    // fadeColor holds the current colour, fadeTargetColor the target and fadeColorStep the per-call
    // change, all read by updateColorFade once colorFadeActive is set.
    fadeColor = fromColor;
    fadeTargetColor = toColor;
    fadeColorStep = step;
    Unit u = Unit.createEntity(0, 0, -1, -1, 0, kind, 100);
    u.opacity = 128;
    u.unitId = 6005;
    colorFadeActive = true;
    return u;
  }

  public static void stopColorFade() {
    colorFadeActive = false;
  }

  // Steps each ARGB channel of the current colour toward the target colour.
  public static void updateColorFade()
  {
    // Each channel moves fadeColorStep toward its target and snaps once the gap is below the step. For
    // R 0 to 255 with step 100 the values are 100, 200, then 255.
    if (colorFadeActive) {
      int color;
      if (fadeColor != fadeTargetColor) {
        // Unsigned shift keeps alpha in 0..255. A signed shift would make channels from 0x80
        // upward negative.
        int curA = fadeColor >>> 24;
        int curR = fadeColor >> 16 & 0xFF;
        int curG = fadeColor >> 8 & 0xFF;
        int curB = fadeColor & 0xFF;
        int targetA = fadeTargetColor >>> 24;
        int targetR = fadeTargetColor >> 16 & 0xFF;
        int targetG = fadeTargetColor >> 8 & 0xFF;
        int targetB = fadeTargetColor & 0xFF;
        int diff;
        if ((diff = targetA - curA) != 0)
          if (Math.abs(diff) < fadeColorStep)
            curA = targetA;
          else if (diff > 0)
            curA += fadeColorStep;
          else {
            curA -= fadeColorStep;
          }
        if ((diff = targetR - curR) != 0)
          if (Math.abs(diff) < fadeColorStep)
            curR = targetR;
          else if (diff > 0)
            curR += fadeColorStep;
          else {
            curR -= fadeColorStep;
          }
        if ((diff = targetG - curG) != 0)
          if (Math.abs(diff) < fadeColorStep)
            curG = targetG;
          else if (diff > 0)
            curG += fadeColorStep;
          else {
            curG -= fadeColorStep;
          }
        if ((diff = targetB - curB) != 0)
          if (Math.abs(diff) < fadeColorStep)
            curB = targetB;
          else if (diff > 0)
            curB += fadeColorStep;
          else {
            curB -= fadeColorStep;
          }
        fadeColor = ((curA << 24) | curR << 16 | curG << 8 | curB);
      }

      // Fill happens only while the current alpha is non-zero and the target alpha byte is 0xFF,
      // which a signed shift reads as -1. A current alpha of zero ends the fade.
      if ((fadeColor & 0xFF000000) != 0)
      {
        if (fadeTargetColor >> 24 == -1) {
          color = fadeColor;
          graphics.setColor(color);
          fillRectMirrored(graphics, 0, 0, 320, 240, true);
        }
      }
      else colorFadeActive = false;
    }
  }
  private static void updateBlink() {
    // After startBlink sets 5, calls decrement to 4, 3 (red fill), 2, 1 (white fill), 0, then -1.
    // Java's -1 % 4 is -1, so nothing draws there, and the next call returns at once.
    if (blinkTicks < 0) return;
    --blinkTicks;
    if (blinkTicks % 4 == 3) {
      // 16711680 is 0xFF0000, pure red. 16777215 is 0xFFFFFF, white.
      graphics.setColor(16711680);
      fillRectMirrored(graphics, 0, 0, 320, 240, true);
    }

    if (blinkTicks % 4 == 1) {
      graphics.setColor(16777215);
      fillRectMirrored(graphics, 0, 0, 320, 240, true);
    }
  }
  public static void startBlink() {
    blinkTicks = 5;
  }
  public static void triggerFlash() {
    // flashFrames counts the frames left for drawFlash here.
    flashFrames = 5;
  }

  public static void setFlashTimer(int frames) {
    flashFrames = frames;
  }
  public static void drawFlash(int color) {
    // Each active frame lowers alpha by 10 and wraps to 60 once it hits zero or less, so the cycle
    // is 50, 40, 30, 20, 10, 60.
    if (flashFrames > 0) {
      --flashFrames;
      if ((alpha -= 10) <= 0) alpha = 60; 
    }
    else return;

    if (isCategoryOne(levelIndex)) {
      if ((backgroundImage != null) && (fgImage != null)) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(backgroundImage, 235, 0, 0);
        graphics.drawImage(fgImage, 0, 0, 0);
        graphics.drawImage(fgImage, 0, 315, 0);
      }
    } else {
      // alpha is a percentage turned into the top colour byte. At alpha 50 that is 255*50/100 =
      // 127.
      int i = (255 * alpha / 100 << 24 | color);
      cacheImage(i);
      // Four 5-pixel strips frame the 320x240 screen: top, bottom, left and right.
      fillTiled(graphics, 5, 0, 310, 5);
      fillTiled(graphics, 5, 235, 310, 5);
      fillTiled(graphics, 0, 0, 5, 240);
      fillTiled(graphics, 315, 0, 5, 240);
    }
  }

  public static void resetMessages()
  {
    clearDirtyBit(0);
    cheatsEnabled = false;
    distance = -1;
    Unit.invincibleEnabled = false;
    combo = 0;
    clearSelection();
  }

  private static void drawImageStrip(Graphics g, int[] rgb, int x, int y, int width, int height, int transform, boolean useAlpha)
  {
    drawRgbTransformed(g, rgb, 0, x, y, width, height, transform, useAlpha, true, 0, -1, false);
  }

  public static void clearSelection() {
    bonusCount2 = -1;
    canContinue = false;
  }

  public static void resetMessageState() {
    distance = 0;
  }

  // Maps a key code to its bit in the key masks.
  private static int keyCodeToBit(int keyCode)
  {
    // Codes -1 to -8 map to bits 10 to 17, digit codes 48 to 57 to bits 0 to 9, 42 to bit 18, 35
    // to bit 19, and 1009 and 1010 to bits 20 and 21. Any other code yields 0 and sets no bit.
    switch (keyCode) {
    case -1:
      return 1024;
    case -2:
      return 2048;
    case -3:
      return 4096;
    case -4:
      return 8192;
    case -5:
      return 16384;
    case -6:
      return 32768;
    case -7:
      return 65536;
    case -8:
      return 131072;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 1009:
      return 1048576;
    case 1010:
      return 2097152;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode)
  {
    // keysDownPending holds the keys that are down and keysPressedPending the presses since the loop last latched;
    // the loop turns them into keysHeld and keysPressed.
    keysDownPending |= keyCodeToBit(keyCode);

    keysPressedPending |= keyCodeToBit(keyCode);
  }

  protected final void keyReleased(int keyCode)
  {
    // The loop takes the released keys in keysReleasedPending out of keysDownPending at its next latch.
    keysReleasedPending |= keyCodeToBit(keyCode);
  }

  public static boolean isKeyDown(int mask) { return (keysHeld & mask) != 0; }

  public static boolean areBothKeysReleased(int mask1, int mask2)
  {
    return ((keysReleased & mask1) != 0) && ((keysReleased & mask2) != 0);
  }

  public static boolean isKeyJustPressed(int mask)
  {
    return (keysPressed & mask) != 0;
  }

  public static boolean isKeyActive(int mask) {
    return ((keysPressed & mask) != 0) || ((keysReleased & mask) != 0);
  }

  public static boolean isKeyLatched(int mask)
  {
    // The press latched at the start of this frame: a menu acts once per press, not on every
    // frame the key stays down (a held select would run on through the next screens).
    return (keysPressed & mask) != 0;
  }

  public static boolean isDoubleTapped(int mask)
  {
    // Needs the mask bit in keysPressed, keysPressed equal to lastKeysPressed as a whole mask, and ticksSinceKeyPress under 5, so
    // a second held key stops the match.
    return ((keysPressed & mask) != 0) && (keysPressed == lastKeysPressed) && (ticksSinceKeyPress < 5);
  }

  public static boolean hasAnyKeyPressed()
  {
    return keysPressed != 0;
  }

  // A tap is a pointer release; the loop latches it for one iteration.
  static boolean isScreenTapped()
  {
    return screenTapped;
  }

  public static void clearKeys()
  {
    keysDownPending = 0;
    keysReleased = 0;
    keysPressed = 0;
    keysPressedPending = 0;
    // No key is held after this; ticksSinceKeyPress restarts at 1, not 0.
    keysHeld = 0;
    ticksSinceKeyPress = 1;
    keyClock = 0;
  }

  public static int toScreenX(int fixed)
  {
    // Inputs are fixed point with 8 fraction bits. 0x1200 >> 8 is 18 before the offset is taken
    // off.
    return (fixed >> 8) - Sprite.layerInfo[0][13];
  }

  public static int toScreenY(int fixed)
  {
    return (fixed >> 8) - Sprite.getScrollY();
  }

  static int cameraRelativeX(int cell)
  {
    return fixedToInt(cell) - fixedToInt(cameraLeft);
  }

  static int cameraRelativeY(int cell)
  {
    return fixedToInt(cell) - fixedToInt(cameraTop);
  }

  public static void setActiveSprite(Unit unit)
  {
    // A null unit is ignored and the camera keeps its old target. setActiveOverlay below does the
    // same, and also clears activeSprite so the waypoint wins.
    if (unit != null) {
      activeSprite = unit;
      cameraMode = 5;
      maxDistance = 3072;
    }
  }

  public static void setActiveOverlay(Waypoint waypoint)
  {
    if (waypoint != null) {
      activeSprite = null;
      activeObject = waypoint;
      cameraMode = 5;
      maxDistance = 3072;
    }
  }

  private static int stepToward(int i, int limit)
  {
    // Halves, then clamps to [-limit, limit]. For i 50 and limit 10 that is 25, clamped to 10.
    // Integer division rounds toward zero, so -7 gives -3.
    i /= 2;
    if (i > limit) {
      i = limit;
    } else if (i < -limit) {
      i = -limit;
    }
    return i;
  }


    /*
     * Keeps the shared game and camera state as static fields, with a camera update meant to run once
     * per frame. updateCamera first picks a target (cameraTargetX, cameraTargetY) for the current cameraMode and
     * clamps it to Unit.worldBounds. It then moves cameraLeft/cameraTop toward that target using the
     * speeds in cameraSpeedX and cameraSpeedY, adds any shake offset set by startShake, draws the
     * level's background layers and publishes cameraRect and cameraOuterRect. Tile helpers read and clear
     * tileGrid using the sizes in mapSizes. Pointer callbacks forward to keyInput, and the
     * screen methods drive the focusSprite animation, currentScreen and the screen id in hudScreen,
     * raising hudScreenChanged on change.
     */
   public static int[] animValues;
   public static int originX;
   public static int originY;
   public static int areaWidth;
   public static int areaHeight;
   public static int menuTop;
   public static boolean redrawMenu;
   static int blinkTimer;
   public static int scrollSpan;
   public static int scrollBaseY;
   public static Unit followUnit;
   public static Waypoint followPoint;
   private static int followSpeed;
   private static boolean overlayShown;
   private static boolean hudHidden;
   private static boolean menuPending;
   private static long pauseStart;
   static int previousTile;

   // Moves the camera toward its target for the current camera mode and updates the view rectangles.
   // Positions are 8.8 fixed point; the screen is 320x240 pixels (81920 x 61440).
   static void updateCamera() {
      // With no player nothing is updated, and cameraRect and cameraOuterRect keep last frame's values.
      if (player == null) {
         return;
      }

      if (Unit.secondFocusUnit != null && !Unit.secondFocusUnit.isAnimationDone()) {
         Unit.secondFocusUnit = null;
      }

      // Both focus units are released, losing flag 64, once they stop overlapping the
      // player. The rectangle tested is bounds while the player is active and wideBounds otherwise.
      if (player.isPlayerActive()) {
         if (Unit.focusUnit != null && !Unit.rectsOverlap(player.bounds, Unit.focusUnit.bounds)) {
            Unit.focusUnit.removeFlag(64);
            Unit.focusUnit = null;
         }

         if (Unit.secondFocusUnit != null && !Unit.rectsOverlap(player.bounds, Unit.secondFocusUnit.bounds)) {
            Unit.secondFocusUnit.removeFlag(64);
            Unit.secondFocusUnit = null;
         }
      }
      else {
         if (Unit.focusUnit != null && !Unit.rectsOverlap(player.wideBounds, Unit.focusUnit.bounds)) {
            Unit.focusUnit.removeFlag(64);
            Unit.focusUnit = null;
         }

         if (Unit.secondFocusUnit != null && !Unit.rectsOverlap(player.wideBounds, Unit.secondFocusUnit.bounds)) {
            Unit.secondFocusUnit.removeFlag(64);
            Unit.secondFocusUnit = null;
         }
      }

      // Levels of category one force the fixed mode 3. All others call Unit.updateLimits before
      // Unit.worldBounds is read further down.
      if (isCategoryOne(levelIndex)) {
         cameraMode = 3;
      }
      else {
         Unit.updateLimits();
      }

      // Shake alternates sign each frame. For example, startShake(3, 2, 4) yields x offsets -3,
      // +3, -3, +3 over four frames and then 0 once the timer is spent.
      if (shakeTimer > 0) {
         --shakeTimer;
         shakeX = -shakeX;
         shakeY = -shakeY;
      }
      else {
         shakeX = 0;
         shakeY = 0;
      }

      // When forceLead ends up true, the target is centred horizontally on targetX (targetX -
      // 40960, half the 320 px width).
      boolean forceLead = false;
      switch(cameraMode) {
      case 0: {
         int targetX = player.posX;
         int targetY = player.posY - player.heading;
         pickTarget: {
            // Leaving the labeled block with break pickTarget skips the burstCount check below; a
            // plain break still runs it.
            switch(player.state) {
            case 3:
               forceLead = true;
               break pickTarget;
            case 31:
            case 37:
               break;
            // In state 46 under isLevelSeven, a dead and frozen attackTarget centres the view.
            // Otherwise the leader's counters[6], compared against its posX ± 10240 (40 px),
            // places the player 280, 40 or 160 px from the left edge, panning at 2048 (8 px) a
            // frame.
            case 46:
               if (isLevelSeven()) {
                  if (player.attackTarget != null && player.attackTarget.isDead() && player.attackTarget.isFrozen()) {
                     forceLead = true;
                     break pickTarget;
                  }

                  if (player.leader != null) {
                     if (player.leader.counters[6] < player.leader.posX - 10240) {
                        cameraTargetX = player.posX - (280 << 8);
                        cameraSpeedX = 2048;
                        break pickTarget;
                     }

                     if (player.leader.counters[6] > player.leader.posX + 10240) {
                        cameraTargetX = player.posX - 10240;
                        cameraSpeedX = 2048;
                        break pickTarget;
                     }

                     cameraTargetX = player.posX - (160 << 8);
                     cameraSpeedX = 2048;
                     break pickTarget;
                  }
                  break;
               }

               forceLead = true;
               break;
            // If the partner lies outside cameraOuterRect shrunk by 2560 on each side, the target becomes
            // the midpoint of both units. For example, posX 10000 and 20000 give targetX 15000.
            default: {
               Unit partner;
               if ((partner = PlayerCharacter.cameraPartner) != null) {
                  int[] outer = cameraOuterRect;
                  if (!Unit.overlapsRect(partner.posX, partner.posY, outer[0] + 2560, outer[1] + 2560, outer[2] - 2560, outer[3] - 2560)) {
                     int sumX = targetX + partner.posX;
                     int sumY = targetY + partner.posY;
                     targetX = sumX >> 1;
                     targetY = sumY >> 1;
                     forceLead = true;
                  }
               }
               break pickTarget;
            }
            }

            // While the given key masks are held, burst counts 2 and 4 shift the target so the
            // player sits 280 px or 40 px from the left.
            switch(player.burstCount) {
            case 2:
               if (isKeyDown(4112)) {
                  cameraTargetX = player.posX - (280 << 8);
                  cameraSpeedX = 2048;
               }
               break;
            case 4:
               if (isKeyDown(8256)) {
                  cameraTargetX = player.posX - 10240;
                  cameraSpeedX = 2048;
               }
               break;
            default:
               break;
            }
         }

         forceLead |= player.isState(60);
         // leadX is how far from the left edge the player appears: 27306 (about 107 px, a third of
         // the width), or 54614 (about 213 px) when flipped. In kind-three rooms it is 80 px or
         // 260 px.
         int leadX = 27306;
         boolean flipped;
         if (flipped = player.isDirectionSet()) {
            leadX = 54614;
         }

         if (isCurrentKindThree()) {
            leadX = 20480;
            if (flipped) {
               leadX = 66560;
            }
         }

         // The player's angle, in pixels, can replace leadX when it lies between 20 px and leadX,
         // or between leadX and 300 px when flipped. For example, angle 50 gives 12800 and is used
         // when unflipped; angle 150 (38400) is not.
         if (!debugOptions[2]) {
            int angleLead = player.angle << 8;
            if (flipped) {
               if (angleLead > leadX && angleLead < 76800) {
                  leadX = angleLead;
               }
            }
            else if (angleLead > 5120 && angleLead < leadX) {
               leadX = angleLead;
            }
         }

         if (forceLead) {
            cameraTargetX = targetX - 40960;
            if (player.isState(60)) {
               cameraTargetX -= 8960;
            }
         }
         else if (isKindThree(levelIndex)) {
            // In kind-three levels a centred horizontal target (40960) is used unless the player
            // is in one of the listed states and counters[41] is 0 or 4. In that case the
            // directional leadX applies.
            if (player.previousState != 11 && !player.isState(37) && !player.isState(50) && !player.isState(11) && !player.isState(12)
                  || player.counters[41] != 0 && player.counters[41] != 4) {
               if (!isLevelSeven() || player.state != 46) {
                  setCameraTarget(targetX, targetY, 40960, 48768, true, false);
               }
            }
            else {
               setCameraTarget(targetX, targetY, leadX, 48768, true, false);
            }
         }
         else {
            setCameraTarget(targetX, targetY, leadX, 30720, true, false);
         }

         // setCameraTarget adds 10240 in place of scaling by 3/2 during game end. Here y - 58112 +
         // 10240 leaves the player about 187 px below the top of the view.
         if (!isKindThree(levelIndex) && isGameEnd()) {
            setCameraTarget(targetX, targetY, 40960, 58112, false, true);
            break;
         }

         // Outside game end this gives y - 30720 * 3 / 2 = y - 46080, so the player sits 180 px
         // below the top.
         setCameraTarget(targetX, targetY, 40960, 30720, false, true);
         break;
      }
      case 1: {
         Unit.updateFollow();
         Unit riding;
         // The ridden unit of type 48 is shifted by how far the camera moved from the old target.
         // This must happen before cameraTargetX and cameraTargetY are overwritten below.
         if (player != null && player.ridingUnit != null && (riding = player.ridingUnit).type == 48 && riding.counters[9] != 0) {
            riding.counters[3] += cameraLeft - cameraTargetX;
            riding.counters[4] += cameraTop - cameraTargetY;
         }

         cameraTargetX = cameraLeft;
         cameraTargetY = cameraTop;
         break;
      }
      // The camera is pinned at the origin, so scrollBaseY reduces to Viewport.originY.
      case 3:
         pairSpawnX += pairSpawnDrift;
         cameraTop = 0;
         cameraLeft = 0;
         scrollSpan = 160;
         scrollBaseY = (cameraTop >> 8) + Viewport.originY;
         break;
      // The camera stays where it is and is only clamped so the 320x240 view stays within the
      // world. Negative lower bounds are raised to 0.
      case 4: {
         if (player.ridingUnit != null) {
            player.ridingUnit.updatePosition();
         }

         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int maxX = right - 81920;
         int maxY = bottom - 61440;
         if (cameraLeft < minX) {
            cameraLeft = minX;
         }
         else if (cameraLeft > maxX) {
            cameraLeft = maxX;
         }

         if (cameraTop < minY) {
            cameraTop = minY;
            break;
         }

         if (cameraTop > maxY) {
            cameraTop = maxY;
         }
         break;
      }
      // Pans toward followUnit, or followPoint when there is no unit, and stays still when both
      // are null. It snaps onto the centred goal once both remaining distances are under
      // followSpeed.
      case 5: {
         int followX;
         int followY;
         if (followUnit != null) {
            followX = followUnit.posX;
            followY = followUnit.posY;
         }
         else {
            if (followPoint == null) {
               break;
            }

            followX = followPoint.x;
            followY = followPoint.y;
         }

         int goalX = followX - 40960;
         followY -= 30720;
         int distX = goalX - cameraLeft;
         int distY = followY - cameraTop;
         cameraLeft += stepToward(distX, followSpeed);
         cameraTop += stepToward(distY, followSpeed);
         if (Math.abs(goalX - cameraLeft) < followSpeed && Math.abs(followY - cameraTop) < followSpeed) {
            cameraLeft = goalX;
            cameraTop = followY;
         }

         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int maxX = right - 81920;
         int maxY = bottom - 61440;
         if (cameraLeft < minX) {
            cameraLeft = minX;
         }
         else if (cameraLeft > maxX) {
            cameraLeft = maxX;
         }

         if (cameraTop < minY) {
            cameraTop = minY;
            break;
         }

         if (cameraTop > maxY) {
            cameraTop = maxY;
         }
         break;
      }
      // Scrolls down by cameraSpeedY each frame with no clamping in this case; only the final check
      // against negative values applies.
      case 6:
         cameraTop += cameraSpeedY;
         break;
      // The player supplies the camera velocity, and the clamp compares the view's right and
      // bottom edges with the world's.
      case 7: {
         cameraSpeedX = player.cameraVelX;
         cameraSpeedY = player.cameraVelY;
         cameraLeft += cameraSpeedX;
         cameraTop += cameraSpeedY;
         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int viewRight = 81920 + cameraLeft;
         int viewBottom = 61440 + cameraTop;
         if (cameraLeft < minX) {
            cameraLeft = minX;
         }
         else if (viewRight > right) {
            cameraLeft = right - 81920;
         }

         if (cameraTop < minY) {
            cameraTop = minY;
            break;
         }

         if (viewBottom > bottom) {
            cameraTop = bottom - 61440;
         }
         break;
      }
      default:
         break;
      }

      // The target is clamped for every mode. The bounds are also saved in boundsLeft, boundsTop,
      // boundsRight and bottomBound.
      int minX = Math.max(Unit.worldBounds[0], 0);
      int right = Unit.worldBounds[2];
      int minY = Math.max(Unit.worldBounds[1], 0);
      int bottom = Unit.worldBounds[3];
      boundsLeft = minX;
      boundsTop = minY;
      boundsRight = right;
      bottomBound = bottom;
      int maxX = right - 81920;
      int maxY = bottom - 61440;
      if (cameraTargetX < minX) {
         cameraTargetX = minX;
      }
      else if (cameraTargetX > maxX) {
         cameraTargetX = maxX;
      }

      if (cameraTargetY < minY) {
         cameraTargetY = minY;
      }
      else if (cameraTargetY > maxY) {
         cameraTargetY = maxY;
      }

      // Second pass: move the real camera toward the clamped target.
      switch(cameraMode) {
      case 0:
         // A nonzero counters[27] sets the minimum for the horizontal speed, and the camera then
         // eases toward the target.
         if (player.counters[27] != 0) {
            if (cameraSpeedX < player.counters[27]) {
               cameraSpeedX = player.counters[27];
            }

            easeCamera();
            break;
         }

         if (player.linkedUnit == null && Unit.isControlled && !forceLead && !player.isVisible() && !player.hasShield() && !player.isAttacking()) {
            if (player.isHurt()) {
               easeCamera();
               break;
            }

            int dx = cameraTargetX - cameraLeft;
            int dy = cameraTargetY - cameraTop;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            int speedX = Math.abs(cameraSpeedX);
            // In state 0, a far target is closed by a fifth of the gap per frame (dx 10000 gives
            // 2000). Within 1280 (5 px) the step is raised to 256 (one pixel) whenever at least a
            // pixel remains.
            if (player.isState(0)) {
               if (absDx <= 1280) {
                  if ((speedX = Math.abs(cameraSpeedX = decelerate(cameraSpeedX, dx))) < 256 && absDx >= 256) {
                     speedX = Math.abs(cameraSpeedX = dx >= 0 ? 256 : -256);
                  }
               }
               else {
                  speedX = Math.abs(cameraSpeedX = dx / 5);
               }
            }
            else if (player.state == 46 && isLevelSeven()) {
               if (dx < 0) {
                  cameraSpeedX = -2048;
               }
               else if (dx > 0) {
                  cameraSpeedX = 2048;
               }
            }
            else {
               cameraSpeedX = accelerate(cameraSpeedX, dx);
            }

            int speedY;
            if (player.isState(0)) {
               if (absDy <= 1280) {
                  if ((speedY = Math.abs(cameraSpeedY = decelerate(cameraSpeedY, dy))) < 256 && absDy >= 256) {
                     cameraSpeedY = dy >= 0 ? 256 : -256;
                  }
               }
               else {
                  speedY = Math.abs(cameraSpeedY = dy / 5);
               }
            }
            else {
               speedY = Math.abs(cameraSpeedY = accelerate(cameraSpeedY, dy));
            }

            // The camera moves only while it is more than a step and more than a pixel away;
            // otherwise it snaps to the target and stops. It also stops when the player's velocity
            // opposes the camera speed, unless the player is waiting for input or in state 11, 0
            // or 46.
            if (absDx > speedX && absDx > 256) {
               if (!player.waitingForInput && !sameDirection(player.velX, cameraSpeedX) && player.state != 11 && player.state != 0 && player.state != 46) {
                  cameraSpeedX = 0;
               }
               else {
                  cameraLeft += cameraSpeedX;
               }
            }
            else {
               cameraLeft = cameraTargetX;
               cameraSpeedX = 0;
            }

            // The vertical axis follows the same rule against velY, without the state exceptions.
            if (absDy > speedY && absDy > 256) {
               if (!player.waitingForInput && !sameDirection(player.velY, cameraSpeedY)) {
                  cameraSpeedY = 0;
                  break;
               }

               cameraTop += cameraSpeedY;
               break;
            }

            cameraTop = cameraTargetY;
            cameraSpeedY = 0;
            break;
         }

         easeCamera();
         break;
      case 1:
         cameraLeft = cameraTargetX;
         cameraTop = cameraTargetY;
         break;
      default:
         break;
      }

      // This overrides every mode: both focus units are dropped and the camera sits exactly on the
      // target each frame.
      if (debugOptions[2]) {
         Unit.focusUnit = null;
         Unit.secondFocusUnit = null;
         cameraLeft = cameraTargetX;
         cameraTop = cameraTargetY;
      }

      // Shake offsets are in pixels, so they are shifted into 8.8 units.
      cameraLeft += shakeX << 8;
      cameraTop += shakeY << 8;
      // Unless isCurrentKindTwo holds, the camera never goes above or left of 0, even after the shake
      // offset.
      if (!isCurrentKindTwo()) {
         if (cameraLeft < 0) {
            cameraLeft = 0;
         }

         if (cameraTop < 0) {
            cameraTop = 0;
         }
      }

      int pixelX = fixedToInt(cameraLeft);
      int pixelY = fixedToInt(cameraTop);
      // Background style per level. Every fourth entry of levelLayers[levelIndex] names a layer to
      // draw, and -1 skips that layer. Levels 0 and 1 stop after the second layer (idx 4).
      switch(levelKinds[levelIndex]) {
      case 0:
      case 3:
      case 4:
         for(int idx = 0; idx < levelLayers[levelIndex].length; idx += 4) {
            byte layer;
            if ((layer = levelLayers[levelIndex][idx]) != -1) {
               Sprite.scrollLayer(layer, pixelX, pixelY);
            }

            if ((levelIndex == 0 || levelIndex == 1) && idx == 4) {
               break;
            }
         }
         break;
      // Auto-scrolls 24 px per frame and wraps by the first layer's Sprite.layerInfo[..][5] minus 320.
      // For example, 800 gives a wrap of 480, so 490 becomes 10.
      case 2: {
         autoScrollX += 24;
         byte first = levelLayers[levelIndex][0];
         int wrap = Sprite.layerInfo[first][5] - 320;
         if (autoScrollX > wrap) {
            autoScrollX -= wrap;
         }

         for(int idx = 0; idx < levelLayers[levelIndex].length; idx += 4) {
            byte layer;
            if ((layer = levelLayers[levelIndex][idx]) != -1) {
               Sprite.scrollLayer(layer, autoScrollX, pixelY);
            }

            if ((levelIndex == 0 || levelIndex == 1) && idx == 4) {
               break;
            }
         }
         break;
      }
      default:
         break;
      }

      // Both rectangles are built from the final camera position after shake and clamping.
      cameraRect[0] = cameraLeft;
      cameraRect[1] = cameraTop;
      cameraRect[2] = cameraLeft + 81920;
      cameraRect[3] = cameraTop + 61440;
      cameraOuterRect[0] = cameraLeft - 40960;
      cameraOuterRect[1] = cameraTop - 30720;
      cameraOuterRect[2] = cameraLeft + 81920 + 40960;
      cameraOuterRect[3] = cameraTop + 61440 + 30720;
   }

   /**
    * The new mode takes effect on the next updateCamera.
    */
   public static void setCameraMode(int mode) {
      if (cameraMode != mode) {
         cameraMode = mode;
      }

   }

   /**
    * Stops any shake at once rather than letting it run down.
    */
   public static void stopShake() {
      shakeTimer = 0;
      shakeX = 0;
      shakeY = 0;
   }

   /**
    * Offsets are in pixels and duration is in frames; the sign flips every frame while the effect
    * lasts.
    */
   public static void startShake(int offsetX, int offsetY, int duration) {
      shakeX = offsetX;
      shakeY = offsetY;
      shakeTimer = duration;
      vibrate(500);
   }

   static int getShakeTimer() {
      return shakeTimer;
   }

   /**
    * Only the axes flagged by setX and setY change. The Y lead is scaled by 3/2, or during game
    * end reduced to leadY - 10240. For example, y 50000 with lead 30720 gives 3920.
    */
   private static void setCameraTarget(int x, int y, int leadX, int leadY, boolean setX, boolean setY) {
      if (setX) {
         cameraTargetX = x - leadX;
      }

      if (setY) {
         if (isGameEnd()) {
            cameraTargetY = y - leadY + 10240;
         } else {
            cameraTargetY = y - leadY * 3 / 2;
         }
      }

   }

   /**
    * Ramps speed by 512 per frame toward the distance's sign, capped at ±3072, and restarts from 0
    * when the direction flips. For example, 2560 becomes 3072, and -1000 with a positive distance
    * becomes 512.
    */
   private static int accelerate(int speed, int distance) {
      if (!sameDirection(speed, distance)) {
         speed = 0;
      }

      if (distance >= 0) {
         speed += 512;
      } else {
         speed -= 512;
      }

      if (Math.abs(speed) > 3072) {
         if (speed >= 0) {
            speed = 3072;
         } else {
            speed = -3072;
         }
      }

      return speed;
   }

   /**
    * Callers raise a result below 256 to ±256 while the target is still at least a pixel away.
    */
   private static int decelerate(int speed, int distance) {
      if (!sameDirection(speed, distance)) {
         speed = 0;
      }

      if (distance >= 0) {
         speed -= 768;
      } else {
         speed += 768;
      }

      if (!sameDirection(speed, distance)) {
         speed = 0;
      }

      return speed;
   }

   /**
    * Speeds are treated as magnitudes here. With the player inside the view and no key, kind-three
    * room or isMoving holding, or with the camera already on target, both speeds drain by 768 to
    * 0. Otherwise X grows by 512 up to 3072 and Y by 256 up to 1536.
    */
   private static void easeCamera() {
      int dx = cameraTargetX - cameraLeft;
      int dy;
      int absDy = Math.abs(dy = cameraTargetY - cameraTop);
      if (player.counters[27] == 0 && player.bounds[0] > cameraRect[0] && player.bounds[2] < cameraRect[2] && player.bounds[1] > cameraRect[1]
            && player.bounds[3] < cameraRect[3] && (!isKeyDown(16350) && !isCurrentKindThree() && !player.isMoving() || dx == 0 && dy == 0)) {
         cameraSpeedX = Math.max(cameraSpeedX -= 768, 0);
         cameraSpeedY = Math.max(cameraSpeedY -= 768, 0);
      } else {
         cameraSpeedX = Math.min(cameraSpeedX += 512, 3072);
         cameraSpeedY = Math.min(cameraSpeedY += 256, 1536);
      }

      cameraLeft += stepToward(dx, cameraSpeedX);
      // The Y step goes in the sign of dy and snaps once within a step or a pixel. For example,
      // cameraSpeedY 1280 with dy -5000 moves up 1280.
      if (absDy > cameraSpeedY && absDy > 256) {
         cameraTop += dy > 0 ? cameraSpeedY : -cameraSpeedY;
      } else {
         cameraTop = cameraTargetY;
      }

   }

   public static int getCameraMode() {
      return cameraMode;
   }

   /**
    * Takes pixel coordinates on a 20 px grid and checks them against the pixel size. For example,
    * (45, 30) reads column 2, row 1. The result is 0 outside the map or on a cleared tile.
    */
   public static int tileValueAt(int x, int y) {
      if (x >= 0 && x < mapSizes[0] && y >= 0 && y < mapSizes[1]) {
         int column = x / 20;
         int row = y / 20;
         return tileGrid[column + row * mapSizes[3]] + 1;
      } else {
         return 0;
      }
   }

   /**
    * Same lookup by tile column and row, checked against the tile counts.
    */
   public static int tileValueAtIndex(int column, int row) {
      if (column >= 0 && column < mapSizes[3] && row >= 0 && row < mapSizes[4]) {
         return tileGrid[column + row * mapSizes[3]] + 1;
      } else {
         return 0;
      }
   }

   /**
    * Writes -1 so later lookups return 0; the third argument is ignored, and false means out of
    * range.
    */
   public static boolean clearTile(int column, int row, int unused) {
      if (column >= 0 && column < mapSizes[3] && row >= 0 && row < mapSizes[4]) {
         tileGrid[column + row * mapSizes[3]] = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Order: reset all layers, select group 0, then rewind each non-null sprite whose bit is set to
    * frame 0.
    */
   static void resetSprites() {
      Layer.resetAll();
      Layer.selectBank(0);

      for(int idx = 0; idx < sprites.length; ++idx) {
         if (sprites[idx] != null && isBitSet(idx)) {
            sprites[idx].reset();
            sprites[idx].setPalette(0);
         }
      }

   }

   /**
    * The coordinates are stored before rotatePointer. Outside gameState 13 the forwarded point is
    * pointerX/pointerY, so it differs from the raw one only if rotatePointer changed them.
    */
   protected final void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      rotatePointer();
      releasePending = true;
      if (gameState == 13) {
         keyInput.release(x, y);
      } else {
         keyInput.release(pointerX, pointerY);
      }
   }

   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      rotatePointer();
      screenTapped = true;
      if (gameState == 13) {
         keyInput.press(x, y);
      } else {
         keyInput.press(pointerX, pointerY);
      }

      // A press asks for a repaint except when returnState or gameState is 1; a release never does.
      if (returnState != 1 && gameState != 1) {
         needsRepaint = true;
      }

   }

   protected final void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
      rotatePointer();
      draggedThisFrame = true;
      if (gameState == 13) {
         keyInput.drag(x, y);
      } else {
         keyInput.drag(pointerX, pointerY);
      }

      if (returnState != 1 && gameState != 1) {
         needsRepaint = true;
      }

   }

   /**
    * hudScreenChanged is raised only on a real change, so repeated calls with the same id do nothing.
    */
   public static void setScreenId(int screenId) {
      if (hudScreen != screenId) {
         hudScreenChanged = true;
         hudScreen = screenId;
      }

   }

   /**
    * Acts only while the screen id is 7, and then only when subId differs from state.
    */
   public static void setSubScreenId(int subId) {
      if (hudScreen == 7 && (state != subId || hudScreen != 7)) {
         state = subId;
         hudScreenChanged = true;
      }

   }

   /**
    * A change is detected by subId alone; the same subId with a different screenId is ignored.
    */
   private static void setScreen(int screenId, int subId) {
      if (hudScreenSub != subId) {
         hudScreenChanged = true;
         hudScreen = screenId;
         hudScreenSub = subId;
      }

   }

   public static void markDirty() {
      clipFlag = true;
   }

   /**
    * The animation starts only if it is not already running, so repeated calls don't restart it.
    */
   public static void showMainMenu() {
      if (focusSprite.currentAnim != getHudAnim(2)) {
         focusSprite.setAnim(getHudAnim(2), -1);
      }

   }

   public static void showLoading() {
      showScreen(null, true, false);
   }

   /**
    * The whole call is a no-op while this animation plays, and a null screen keeps currentScreen.
    * markDirty sets dirty; otherwise controlFlags becomes 261 and screenShown is set.
    */
   public static void showScreen(Unit screen, boolean switchScreen, boolean markDirty) {
      if (focusSprite.currentAnim != getHudAnim(1)) {
         if (screen != null) {
            currentScreen = screen;
         }

         focusSprite.setAnim(getHudAnim(1), -1);
         if (markDirty) {
            dirty = markDirty;
         } else {
            controlFlags = 261;
            screenShown = true;
         }

         if (switchScreen) {
            setScreenId(8);
         }
      }

   }

   /**
    * The delay of 7 is set only when the game-over animation starts.
    */
   public static void showGameOver() {
      if (focusSprite.currentAnim != getHudAnim(18)) {
         focusSprite.setAnim(getHudAnim(18), -1);
         controlFlags = 517;
         screenShown = true;
         setScreenId(8);
         delay = 7;
      }

   }

   /**
    * Ignored when the screen is already current. With bit 128 set, low codes 0-4 and 6-9 play
    * animation code+26 directly (131 plays 29), 5 goes through showScreen and 10 or higher does
    * nothing. Without bit 128, the code becomes controlFlags.
    */
   public static void enterState(int code, Unit screen) {
      if (screen != currentScreen) {
         if ((code & 128) != 0) {
            switch(code & 127) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
               int animIndex = code & 127;
               drawDialogs = true;
               focusSprite.setAnim(animIndex + 26, -1);
               currentScreen = screen;
               break;
            case 5:
               showScreen(screen, false, true);
               break;
            case 10:
            default:
               break;
            }
         } else {
            showScreenById(code, true, screen);
         }

      }
   }

   public static void showDialog(int flags) {
      showScreenById(flags, true, null);
   }

   /**
    * Replays the dialog animation unless it is already shown with an owner. It picks a random
    * focus, stores the flags and switches to screen id 8.
    */
   private static void showScreenById(int flags, boolean unused, Unit screen) {
      if (focusSprite.currentAnim != getHudAnim(9) || currentScreen == null) {
         if (screen != null) {
            currentScreen = screen;
         }

         focusSprite.setAnim(getHudAnim(9), -1);
         focus = randomRange(0, 3);
         controlFlags = flags;
         screenShown = true;
         setScreenId(8);
      }
   }

   /**
    * Both paths set delay 5; the animation indices are used directly rather than through
    * getHudAnim.
    */
   public static void showConfirm(boolean confirmed) {
      if (confirmed) {
         delay = 5;
         focusSprite.setAnim(18, -1);
      } else {
         delay = 5;
         focusSprite.setAnim(19, -1);
      }

   }

   /**
    * Returns to the level's screen id from levelKinds, stops the animation and drops the owner.
    */
   public static void resetScreen() {
      screenShown = false;
      drawDialogs = false;
      dirty = false;
      setScreenId(levelKinds[levelIndex]);
      focusSprite.setAnim(-1, -1);
      currentScreen = null;
   }

   /**
    * Only the owning screen can close it. While the dialog animation plays, the confirm animation
    * starts and currentScreen stays set; otherwise the teardown matches resetScreen.
    */
   public static void hideIfActive(Unit screen) {
      if (screen != null && screen == currentScreen) {
         if (focusSprite.currentAnim == getHudAnim(9)) {
            showConfirm(true);
         } else {
            screenShown = false;
            drawDialogs = false;
            dirty = false;
            setScreenId(levelKinds[levelIndex]);
            currentScreen = null;
            focusSprite.setAnim(-1, -1);
         }

      }
   }


    /*
     * Draws the on-screen control overlay and a debug menu onto a Canvas. The overlay uses frames of
     * the shared sprites[65] layer, placed at Unit.hudLayout rows whose columns 2 and 3 serve as x
     * and y. Most helpers choose a pressed or a released frame by asking keyInput.isKeyDown with a
     * key index. Looping animations pick their frame as animTick modulo the animation's frame count.
     * Static state links the helpers: delay counts down across calls, dirty is cleared after each
     * draw, and markAllPanelsDirty sets the panel flags that drawDialogLayer then clears. removeItem
     * and indexOfId keep the commands list and the stats[12] indices of type 43 units in step.
     */
	private static final int WORLD_HEIGHT = 240; // Logical Screen Height
	private static final int WORLD_WIDTH = 320; // Logical Screen Width
	
	private static final int EXIT_HINT_Y = 220;
	
	/**
	 * Keeps the low 28 bits of a command word, so indexOfId ignores the top four bits when it
	 * compares ids.
	 */
	private static final int ID_MASK = 0xFFFFFFF;
	/**
	 * Values of focus: the slot that has focus is not drawn as a button by drawSlotRow, and its
	 * position becomes focusX/focusY, where focusSprite is rendered. The slots are drawn in this
	 * order, at Unit.hudLayout rows 9, 10 and 11.
	 */
	private static final int SLOT_FIRST = 0;
	private static final int SLOT_SECOND = 1;
	private static final int SLOT_THIRD = 2;
	/**
	 * Graphics.setColor uses only the low 24 bits, so -1 gives 0xFFFFFF, -256 gives 0xFFFF00 and
	 * -65536 gives 0xFF0000.
	 */
	private static final int WHITE = -1;
	private static final int YELLOW = -256;
	private static final int RED = -65536;
	public static int bulletX;
	public static int bulletY;
	private static Sprite bullet;
	private static boolean drawBackground;
	public static boolean debugDraw;
	public static int turnPhase;
	
	/**
	 * Draws the icons at Unit.hudLayout rows 2 and 4, or the animated icon at row 2, and steps the
	 * shared delay countdown.
	 */
	private static void drawCornerIcons() {
		if (delay > 0) {
			--delay;
		}

		// Static frames are used only when the selected unit's state is not 81 and dirty is clear.
		// Otherwise animation 37 loops, and while key 0 is down frame 0 of animation 16 is held
		// instead.
		if (Unit.selectedUnit.state != 81 && !dirty) {
			sprites[65].drawFrame(graphics, getHudFrame(1, keyInput.isKeyDown(0) ? 1 : 0), Unit.hudLayout[2][2], Unit.hudLayout[2][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, 37, Unit.hudLayout[4][2], Unit.hudLayout[4][3], 0, 0, 0);
		} else {
			sprites[65].drawAnimation(graphics, keyInput.isKeyDown(0) ? 16 : 37, keyInput.isKeyDown(0) ? 0 : animTick % sprites[65].getFrameCount(37), Unit.hudLayout[2][2], Unit.hudLayout[2][3], 0, 0, 0);
		}

		// Parking delay at -1 lets the zero value be seen for a single call only.
		if (delay == 0) {
			delay = -1;
		}

		// dirty is consumed here, so a later drawHeaderRow in the same frame sees it clear.
		dirty = false;
	}

	/**
	 * Loops animation 36 at row 0 unless the hold check passes and the current key is 2 or 7,
	 * which show that key's static frame. For example, animTick 13 with 4 frames shows frame 1.
	 */
	private static void drawCounterIcon() {
		if (!keyInput.isHeld(10000)) {
			sprites[65].drawAnimation(graphics, 36, animTick % sprites[65].getFrameCount(36), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
		} else {
			switch (KeyInput.currentKey()) {
				case 2:
					sprites[65].drawFrame(graphics, getHudFrame(0, 2), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
					break;
				case 7:
					sprites[65].drawFrame(graphics, getHudFrame(0, 7), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
					break;
				default:
					sprites[65].drawAnimation(graphics, 36, animTick % sprites[65].getFrameCount(36), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
				}
		}

	}

	private static void drawTopRow() {
		sprites[65].drawFrame(graphics, getHudFrame(16, keyInput.isKeyDown(5) ? 1 : 0), Unit.hudLayout[16][2], Unit.hudLayout[16][3], 0, 0, 0);
		sprites[65].drawFrame(graphics, getHudFrame(3, 0), Unit.hudLayout[19][2], Unit.hudLayout[19][3], 0, 0, 0);
	}

	/**
	 * Draws the same two frames as drawTopRow, plus two more at rows 17 and 20 while the player's
	 * state is 70.
	 */
	private static void drawBottomRow() {
		sprites[65].drawFrame(graphics, getHudFrame(16, keyInput.isKeyDown(5) ? 1 : 0), Unit.hudLayout[16][2], Unit.hudLayout[16][3], 0, 0, 0);
		sprites[65].drawFrame(graphics, getHudFrame(3, 0), Unit.hudLayout[19][2], Unit.hudLayout[19][3], 0, 0, 0);
		if (player.state == 70) {
			sprites[65].drawFrame(graphics, getHudFrame(17, keyInput.isKeyDown(0) ? 1 : 0), Unit.hudLayout[17][2], Unit.hudLayout[17][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, getHudFrame(19, 0), Unit.hudLayout[20][2], Unit.hudLayout[20][3], 0, 0, 0);
		}

	}

	/**
	 * While the hold check passes, the current key value is used directly as the frame index. A
	 * lastKey of -9999 falls back to the default frame.
	 */
	private static void drawStatusIcons() {
		if (keyInput.isHeld(10000)) {
			if (keyInput.lastKey() == -9999) {
				sprites[65].drawFrame(graphics, getHudFrame(0, 0), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
			} else {
				sprites[65].drawFrame(graphics, KeyInput.currentKey(), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
			}
		} else {
			sprites[65].drawFrame(graphics, getHudFrame(0, 0), Unit.hudLayout[0][2], Unit.hudLayout[0][3], 0, 0, 0);
		}

	}

	/**
	 * When dirty is set, row 1 animates like drawCornerIcons. Otherwise it is static, and row 3
	 * shows frame 37 or 11 depending on useAltIcon.
	 */
	private static void drawHeaderRow() {
		if (dirty) {
			sprites[65].drawAnimation(graphics, keyInput.isKeyDown(5) ? 16 : 37, keyInput.isKeyDown(5) ? 0 : animTick % sprites[65].getFrameCount(37), Unit.hudLayout[1][2], Unit.hudLayout[1][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getHudFrame(1, keyInput.isKeyDown(5) ? 1 : 0), Unit.hudLayout[1][2], Unit.hudLayout[1][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, useAltIcon() ? 37 : 11, Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
		}

		dirty = false;
	}

	// The menu overlay holds the HUD while it is open.
	static boolean isMenuLocked() {
		return menuOpen;
	}

	// A level is done once the best level saved for the difficulty (byte 5 + difficulty) is past it.
	static boolean isLevelDone(int level) {
		return SettingsState.readSetting(5 + SettingsState.difficulty) > level;
	}

	// Row 3 shows the finished-level frame once the level is done.
	static boolean useAltIcon() {
		return isLevelDone(levelIndex);
	}

	// Ends the pulses that the play HUD does not clear after drawing them.
	static void clearPending() {
		pulseReload = false;
		pulseGrenade = false;
	}

	// Returns the hero to its idle action.
	static void finishAction() {
		player.changeAction(0);
	}

	/**
	 * Checked in order: flagB shows frame 12. An unusable partner, a kind-twenty player or mode 6
	 * shows frame 38 only if the banner is done and an action or menu lock holds, and the default
	 * frame otherwise. A usable partner shows frame 38.
	 */
	private static void drawStatusRow() {
		if (flagB) {
			sprites[65].drawFrame(graphics, 12, Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
		} else if (Unit.hoverUnit == null || !Unit.hoverUnit.isVisible() || !Unit.hoverUnit.isIdle() || Unit.hoverUnit.isDone() || PlayerCharacter.isKindTwenty() || PlayerCharacter.currentMode == 6) {
			if (bannerDone && (isActionLocked() || isMenuLocked())) {
				sprites[65].drawFrame(graphics, 38, Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
			} else {
				sprites[65].drawFrame(graphics, getHudFrame(3, 0), Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
			}
		} else {
			sprites[65].drawFrame(graphics, 38, Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
		}

	}

	private static void drawLeftPanel() {
		if (keyInput.isKeyDown(13)) {
			sprites[65].drawFrame(graphics, getHudFrame(7, 1), Unit.hudLayout[7][2], Unit.hudLayout[7][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getHudFrame(7, 0), Unit.hudLayout[7][2], Unit.hudLayout[7][3], 0, 0, 0);
		}

	}

	private static void drawRightPanel() {
		if (keyInput.isKeyDown(12)) {
			sprites[65].drawFrame(graphics, getHudFrame(8, 1), Unit.hudLayout[8][2], Unit.hudLayout[8][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getHudFrame(8, 0), Unit.hudLayout[8][2], Unit.hudLayout[8][3], 0, 0, 0);
		}

	}

	/**
	 * Draws the slot buttons, then renders focusSprite at the focused slot or at row 1. It also runs
	 * its own step of the delay countdown.
	 */
	private void drawSlotRow() {
		// bits 0x100 and 0x200 of controlFlags hide the three slot buttons
		if ((controlFlags & 0x100) == 0 && (controlFlags & 0x200) == 0) {
			if (focus != SLOT_FIRST) {
				sprites[65].drawFrame(graphics, getHudFrame(9, 0), Unit.hudLayout[9][2], Unit.hudLayout[9][3], 0, 0, 0);
			}

			if (focus != SLOT_SECOND) {
				sprites[65].drawFrame(graphics, getHudFrame(10, 0), Unit.hudLayout[10][2], Unit.hudLayout[10][3], 0, 0, 0);
			}

			if (focus != SLOT_THIRD) {
				sprites[65].drawFrame(graphics, getHudFrame(11, 0), Unit.hudLayout[11][2], Unit.hudLayout[11][3], 0, 0, 0);
			}

			// Records the focused slot's position, where focusSprite is drawn below in place of that
			// slot's button.
			switch (focus) {
				case SLOT_FIRST:
					focusX = Unit.hudLayout[9][2];
					focusY = Unit.hudLayout[9][3];
					break;
				case SLOT_SECOND:
					focusX = Unit.hudLayout[10][2];
					focusY = Unit.hudLayout[10][3];
					break;
				case SLOT_THIRD:
					focusX = Unit.hudLayout[11][2];
					focusY = Unit.hudLayout[11][3];
			}
		} else {
			// With the slots hidden, focusSprite falls back to the row 1 position.
			focusX = Unit.hudLayout[1][2];
			focusY = Unit.hudLayout[1][3];
		}

		// With flag 0x200 and key 5 held, only a pressed frame is drawn, so focusSprite and the delay
		// countdown are skipped for that call.
		if ((controlFlags & 0x200) != 0 && keyInput.isKeyDown(5)) {
			sprites[65].drawFrame(graphics, 2 + getHudFrame(18, 0), Unit.hudLayout[1][2], Unit.hudLayout[1][3], 0, 0, 0);
		} else {
			if (delay > 0) {
				--delay;
			}

			// When delay reaches zero on a finished level, focusSprite starts animation 37. Setting -1
			// keeps the next check from also firing.
			if (isLevelDone(levelIndex) && delay == 0) {
				focusSprite.setAnim(37, -1);
				delay = -1;
			}

			// When delay reaches zero on an unfinished level, the current screen is hidden if
			// there is one, and the screen is reset otherwise.
			if (!isLevelDone(levelIndex) && delay == 0) {
				if (currentScreen != null) {
					hideIfActive(currentScreen);
				} else {
					resetScreen();
				}

				delay = -1;
			}

			// Position is set after tick, so the render uses focusX/focusY even if the tick moved
			// the sprite.
			focusSprite.update(frameDelta);
			focusSprite.screenX = focusX;
			focusSprite.screenY = focusY;
			focusSprite.draw();
		}

		if ((controlFlags & 0x100) != 0) {
			sprites[65].drawFrame(graphics, isLevelDone(levelIndex) ? 37 : 38, Unit.hudLayout[3][2], Unit.hudLayout[3][3], 0, 0, 0);
		}

	}
	
	/**
	 * Does nothing unless markAllPanelsDirty or another setter raised a panel flag. State 3 draws
	 * the pending panels once, and state 4 draws the status icons without clearing any flag.
	 */
	private void drawDialogLayer() {
		if (!drawSlots && !drawPanelRight && !drawPanelLeft) return;
		switch (state) {
		case 1:
			return;
		case 3:
			if (drawPanelLeft && dialog == null) {
				// Each of the four frames 26 to 29 sits near a screen edge and is centred with
				// half of the row's width or height (columns 4 and 5). It shifts 5 pixels while
				// its key (2, 8, 4 or 6) is down.
				sprites[65].drawFrame(graphics, 26, Unit.hudLayout[15][2] - 15 + (Unit.hudLayout[15][4] >> 1), (Unit.hudLayout[15][5] >> 1) + (keyInput.isKeyDown(2) ? 5 : 0), 0, 0, 0);
				sprites[65].drawFrame(graphics, 27, Unit.hudLayout[14][2] - 15 + (Unit.hudLayout[14][4] >> 1), 220 - (Unit.hudLayout[14][5] >> 1) + (keyInput.isKeyDown(8) ? 5 : 0), 0, 0, 0);
				// Since + binds tighter than >>, x is (-27 + w) >> 1 and y is (y + h) >> 1. For
				// example, w = 40 gives 6.
				sprites[65].drawFrame(graphics, 28, (-27 + Unit.hudLayout[12][4] >> 1) + (keyInput.isKeyDown(4) ? 5 : 0), Unit.hudLayout[12][3] + Unit.hudLayout[12][5] >> 1, 0, 0, 0);
				sprites[65].drawFrame(graphics, 29, 320 - (Unit.hudLayout[13][4] >> 1) + (keyInput.isKeyDown(6) ? 5 : 0), Unit.hudLayout[13][3] + Unit.hudLayout[13][5] >> 1, 0, 0, 0);
				// Cleared so these frames are drawn only once per markAllPanelsDirty.
				drawPanelLeft = false;
			}
			
			if (drawPanelRight) {
				sprites[65].drawFrame(graphics, getHudFrame(16, keyInput.isKeyDown(5) ? 1 : 0), Unit.hudLayout[16][2], Unit.hudLayout[16][3], 0, 0, 0);
				sprites[65].drawFrame(graphics, getHudFrame(19, 0), Unit.hudLayout[19][2], Unit.hudLayout[19][3], 0, 0, 0);
				drawPanelRight = false;
			}
			break;
		case 4:
			drawStatusIcons();
			return;
		default:
			break;
		}
	}

	public static void markAllPanelsDirty() {
		drawSlots = true;
		drawPanelRight = true;
		drawPanelLeft = true;
	}

	/**
	 * While debugMenuOpen is set, a full-screen options list replaces the other debug drawing.
	 * Otherwise a blinking marker and the optional outlines are drawn.
	 */
	private static void drawDebug() {
		if (debugMenuOpen) {
			graphics.setColor(0);
			fillRectMirrored(graphics, 0, 0, WORLD_WIDTH, WORLD_HEIGHT, true);
			for (int row = 0; row < debugOptionNames.length; row++) {
				// Rows are 20 pixels apart from y = 10, so option 3 sits at y = 70. Enabled
				// options are red, and the marker follows debugCursor.
				int y = row * 20 + 10;
				String s = debugOptionNames[row];
				if (debugOptions[row]) {
					s = new StringBuffer().append(s).append("->Enable").toString();
					graphics.setColor(RED);
				} else {
					s = new StringBuffer().append(s).append("->Disable").toString();
					graphics.setColor(WHITE);
				}
				drawText(s, 10, y, 6);
				if (row == debugCursor) {
					drawMarker(3, y + 2, 6);
				}
			}
		    // Bit 0x200 of the millisecond clock flips every 512 ms, so the hint blinks on and off
		    // at that period.
		    if ((System.currentTimeMillis() & 0x200L) != 0) {
		    	graphics.setColor(WHITE);
		    	drawText("Press '0' to Exit", 160, EXIT_HINT_Y, 3);
		    }
			return;
		}
		if (anyDebugOption
				&& (System.currentTimeMillis() & 0x200L) != 0) {
			graphics.setColor(RED);
			drawMarker(315, 10, 24);
		}

		// debug option 5 outlines the shapes of some unit types
		if (debugOptions[5]) {
			for (int index = 0; index < Unit.count; index++) {
				Unit unit;
				// Type 95 outlines a four-point loop from fixed-point counters, and type 11 uses
				// stats 7 to 14 as raw coordinates. Type 94 draws a rectangle from bounds, whose
				// width and height are taken as differences.
				if ((unit = Unit.units[index]).type == 95) {
					int x1 = unit.toScreenX(fixedToInt(unit.counters[0]), false);
					int y1 = Unit.toScreenY(fixedToInt(unit.counters[1]), false);
					int x2 = unit.toScreenX(fixedToInt(unit.counters[2]), false);
					int y2 = Unit.toScreenY(fixedToInt(unit.counters[3]), false);
					int x3 = unit.toScreenX(fixedToInt(unit.counters[4]), false);
					int y3 = Unit.toScreenY(fixedToInt(unit.counters[5]), false);
					int x4 = unit.toScreenX(fixedToInt(unit.counters[6]), false);
					int y4 = Unit.toScreenY(fixedToInt(unit.counters[7]), false);
					graphics.setColor(YELLOW);
					drawLineMirrored(graphics, x1, y1, x2, y2, true);
					drawLineMirrored(graphics, x2, y2, x3, y3, true);
					drawLineMirrored(graphics, x3, y3, x4, y4, true);
					drawLineMirrored(graphics, x4, y4, x1, y1, true);
				} else if (unit.type == 94) {
					int x1 = unit.toScreenX(unit.bounds[0], true);
					int y1 = Unit.toScreenY(unit.bounds[1], true);
					int x2 = unit.toScreenX(unit.bounds[2], true);
					int y2 = Unit.toScreenY(unit.bounds[3], true);
					graphics.setColor(YELLOW);
					drawRectMirrored(graphics, x1, y1, x2 - x1, y2 - y1, true);
				} else if (unit.type == 11) {
					int x1 = unit.toScreenX(unit.stats[7], false);
					int y1 = Unit.toScreenY(unit.stats[8], false);
					int x2 = unit.toScreenX(unit.stats[9], false);
					int y2 = Unit.toScreenY(unit.stats[10], false);
					int x3 = unit.toScreenX(unit.stats[11], false);
					int y3 = Unit.toScreenY(unit.stats[12], false);
					int x4 = unit.toScreenX(unit.stats[13], false);
					int y4 = Unit.toScreenY(unit.stats[14], false);
					graphics.setColor(YELLOW);
					drawLineMirrored(graphics, x1, y1, x2, y2, true);
					drawLineMirrored(graphics, x2, y2, x3, y3, true);
					drawLineMirrored(graphics, x3, y3, x4, y4, true);
					drawLineMirrored(graphics, x4, y4, x1, y1, true);
				}
			}
		}
	}

	private static void drawProgress(int index, int palette) {
		// blinks with the animation tick
		if ((animTick & 0x08) != 0) {
			// The palette is reset to 0 afterwards so later draws with this sprite use the default
			// palette. Message 40 is drawn at (160, 215).
			sprites[index].setPalette(palette);
			sprites[index].drawString(graphics, getText(40), 160, 215, 17);
			sprites[index].setPalette(0);
		}

	}

	/**
	 * Does nothing if the id is not in commands. Type 43 units among the first Unit.count entries
	 * of Unit.units that point at the removed index are flagged 0x20000 when they have flag 0x50, and
	 * a type 1 unit right after them is flagged as well. Units pointing past it shift down by one,
	 * so index 4 becomes 3 when index 2 goes. Unit.collectFlagged runs after the loop.
	 */
	private static void removeItem(int id) {
		int index;
		if ((index = indexOfId(id)) == -1) {
			return;
		}
		markItem(id, true);
		for (int i = 0; i < Unit.count; ++i) {
			Unit unit;
			if ((unit = Unit.units[i]).type == 43) {
				if (unit.stats[12] == index) {
					if (unit.hasFlag(0x50)) {
						unit.addFlag(0x20000);
					}
					Unit next;
					if (i + 1 < Unit.count && (next = Unit.units[i + 1]).type == 1) {
						next.addFlag(0x20000);
					}
				} else if (unit.stats[12] > index) {
					unit.stats[12]--;
				}
			}
		}
		Unit.collectFlagged();
	}

	/**
	 * Linear search over the first commandCount entries that returns the first match. It returns
	 * -1 when nothing matches or commandCount is 0. For example, 0x30000005 matches id 5 because
	 * the mask drops the top bits.
	 */
	public static int indexOfId(int id) {
		for (int i = 0; i < commandCount; ++i) {
			if ((commands[i] & ID_MASK) == id) {
				return i;
			}
		}
		return -1;
	}

	// Items in the current list: the menu cursor of Unit (group 1) moves over them.
	static int getCommandCount() {
		return commandCount;
	}


    /*
     * Runs several menu and text screens on a MIDP canvas, each driven by a handler that takes a phase
     * number. Phase 0 builds the item list and view, phase 1 reads keys and acts on the highlighted
     * command, phase 2 draws, and phase 3 tears down and often stores the cursor. The handlers share
     * static state: commands, commandCount, cursor and firstVisibleRow describe the list, graphics is the
     * current draw target, and bits of flags select screen variants. Settings toggles are written to
     * SettingsState and saved as soon as they change.
     */
    /**
     * Almost all state is static, so every handler reads and writes the same list, cursor and drawing
     * target no matter which screen is active.
     */
   private static int[] fireKeys;
   private static String helpText;
   public static int screenPage;

   /**
    * Main menu handler. Phase 0 loads item list 0, removes entries the HUD mode does not allow and
    * adjusts the scroll; phase 1 dispatches the highlighted command; phase 3 saves the cursor into
    * counters[0].
    */
   private void handleMainMenu(int phase) {

      if (phase == 0) {
         Game.setItems(0, Game.mainMenuItems, 9);
         Game.setSoftKeys(-3, -1);
         Game.screenPage = 1;
         Game.needsRepaint = true;
         // -60 clears the bits worth 1, 2, 8, 16 and 32 (59 in total) and leaves every other flag
         // bit unchanged.
         Game.flags &= -60;
         Unit.clearGroup(1);
         Game.parseScript(Game.scriptCache[3], 1);
         // No overlay removes both 67 and 70; an overlay without its menu removes only 70; an overlay
         // with its menu keeps both.
         if (!HudRenderer.isAvailable()) {
            Game.removeItem(67);
            Game.removeItem(70);
         } else if (!HudRenderer.hasMenu()) {
            Game.removeItem(70);
         }
         if (Sprite.getLastSound() != 0 && Game.drawStatusBar) {
            Game.drawStatusBar = false;
            Game.playMusic(0, false);
         }
         // skip entries flagged with the top bit
         Game.cursor = -1;
         // Moves cursor forward until it reaches an entry without the top bit, scrolling firstVisibleRow
         // whenever cursor passes the last visible row and wrapping both to 0 at commandCount. At
         // least one entry must be unflagged or the loop never ends. Example: with visibleCount 3,
         // entries 0 to 3 flagged and entry 4 clear, firstVisibleRow ends at 2.
         do {
            Game.cursor++;
            if (Game.cursor > Game.firstVisibleRow + Game.visibleCount - 1) {
               Game.firstVisibleRow++;
            }
            if (Game.cursor == Game.commandCount) {
               Game.cursor = 0;
               Game.firstVisibleRow = 0;
            }
         } while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
         // Cursor is reset to -1 right after the loop, so the loop's lasting effect is the scroll
         // offset in firstVisibleRow.
         Game.cursor = -1;
         // -9 clears only the bit worth 8.
         Game.flags &= -9;
      }
      if (phase == 3) {
         Game.counters[0] = Game.cursor;
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.updateUnits(1);
         // The select key group has to be latched before a command runs; a just-pressed back key
         // queues action 41 instead.
         if (Game.isKeyLatched(49184)) {

            Game.playSound(22);
            // Masking with ID_MASK keeps the low 28 bits, so flag bits in the top nibble do not
            // change which case matches.
            switch (Game.commands[Game.cursor] & Game.ID_MASK) {
               // highlighted element's "command"
               case 66 :
                  Game.setMode(22);
                  break;
               case 67 :
               case 68 :
               case 69 :
                  Game.setMode(13);
                  break;
               case 70 :
                  HudRenderer.openMenu();
                  break;
               case 73 :
                  Game.setMode(6);
                  Game.counters[1] = 0;
                  break;
               case 75 :
                  Game.setMode(11);
                  break;
               case 103 :
                  Game.loadTarget = 10;
                  Game.loadPhase = 1;
                  Game.setMode(3);
                  break;
               // Same fade-out as 103, but it also sets flag bit 2 first so later code can tell
               // the two exits apart.
               case 273 :
                  Game.flags |= 2;
                  Game.loadTarget = 10;
                  Game.loadPhase = 1;
                  Game.setMode(3);
                  break;
               default :
                  break;
            }
         } else if (Game.isKeyJustPressed(65536)) {
            Game.playSound(22);
            Game.queueAction(41);
         }
      }
      if (phase == 2) {
         // The static layer is redrawn only when a repaint is requested or pending; the units and
         // the highlighted label are drawn on every call.
         if (Game.needsRepaint || Game.drawPending) {
            Unit.drawMenuUnits(false);
            Game.needsRepaint = false;
         }
         Unit.drawMenuUnits(true);
         Unit unit;
         // The label is drawn only for a type 1 target and only after a cursor is set, because
         // phase 0 leaves the cursor at -1.
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Options screen. Phase 0 copies the saved sound and music flags into soundEnabled and musicOptionOn and
    * builds list 1, whose contents depend on flag bit 1. Each toggle in phase 1 writes its setting
    * back to SettingsState and saves at once.
    */
   private static void handleOptionsMenu(int phase) {

      if (phase == 0) {
         soundEnabled = SettingsState.savedSoundEnabled == 1;
         musicOptionOn = SettingsState.savedMusicOptionOn == 1;
         Game.setItems(1, Game.optionsMenuItems, 6);
         Game.setSoftKeys(-2, -1);

         if (isOptionEnabled() && !Game.isDifficultyUnlocked(1)) {
            Game.markItem(94, false);
         }
         // With flag bit 1 set, the first command 94 becomes 75, items 48 and 77 are marked, and
         // variant 17 is applied to item 73 instead of variant 4.
         if ((Game.flags & 1) != 0) {
            Game.markItem(48, true);

            for (int idx = 0; idx < commandCount; idx++) {
               if (commands[idx] == 94) {
                  commands[idx] = 75;
                  break;
               }
            }

            Game.markItem(77, true);
            Game.applyVariant(17, 73);
         } else {
            Game.applyVariant(4, 73);
         }
         Game.screenPage = 1;
         Game.needsRepaint = true;
         Game.cursor = -1;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.updateUnits(1);
         if (Game.isKeyLatched(49184)) {

            switch (Game.commands[Game.cursor] & Game.ID_MASK) {
               // highlighted element's "command"
               case 32 :
                  // Toggling music clears the current state, restarts playback at index 8 or 0
                  // depending on flag bit 1, and persists the new value as 1 or 0.
                  Game.stopPlayback(0, true);
                  Game.musicOptionOn = !Game.musicOptionOn;
                  if ((Game.flags & 1) != 0) {
                     Game.stopAllPlayback();
                     Game.playMusic(8, false);
                  } else {
                     Game.stopAllPlayback();
                     Game.playMusic(0, true);
                  }
                  SettingsState.savedMusicOptionOn = Game.musicOptionOn ? 1 : 0;
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               case 48 :
                  Game.playSound(22);
                  Game.setMode(18);
                  break;
               case 75 :
                  Game.playSound(22);
                  Game.setMode(11);
                  break;
               case 77 :
                  Game.playSound(22);
                  Game.setMode(12);
                  break;
               case 94 :
                  Game.playSound(22);
                  Game.queueAction(97);
                  break;
               case 95 :
                  Game.playSound(22);
                  // The assignment toggles vibrationEnabled, and the 300 ms vibration runs only when it has
                  // just been turned on, as feedback.
                  if (Game.vibrationEnabled = !Game.vibrationEnabled) {
                     Game.vibrate(300);
                  }
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               case 297 :
                  // sound
                  if (Game.soundEnabled = !Game.soundEnabled) {
                     Game.stopAllPlayback();
                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }
                     Game.playSound(22);
                  }
                  SettingsState.savedSoundEnabled = Game.soundEnabled ? 1 : 0;
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               default :
                  break;
            }
            // Any select press forces a redraw so the changed option text is shown.
            Game.needsRepaint = true;
         } else if (Game.isKeyJustPressed(65536)) {
            Game.playSound(20);
            // Back returns to screen 7 in the flag bit 1 layout and to screen 5 otherwise,
            // mirroring the layout choice made in phase 0.
            if ((Game.flags & 1) != 0) {
               Game.setMode(7);
            } else {
               Game.setMode(5);
            }
            Game.needsRepaint = true;
         }
         // On screen id 7 the options redraw on every frame rather than only on demand.
         if (returnState == 7) {
            Game.needsRepaint = true;
         }
      }
      if (phase == 2) {
         if (Game.needsRepaint || Game.drawPending) {
            if (Game.inMenu) {
               if (sceneImage == null) {
                  sceneImage = Sprite.layerImages[0][0];
               }
               Game.graphics.drawImage(Game.sceneImage, 0, 0, 0);
            }
            // Runs at most once, because visibleCount is then set to commandCount. Example: with 3
            // commands, (4 - 3) << 2 = 4 is subtracted from Unit.count; the shift binds after the
            // subtraction.
            if (Game.commandCount < Game.visibleCount && Game.visibleCount == 4) {
               Unit.count -= 4 - Game.commandCount << 2;
               Game.visibleCount = Game.commandCount;
            }

            Unit.drawMenuUnits(false);
            // Points graphics back at the back buffer after the static layer is drawn, then resets
            // the clip to the full screen.
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.setClipMirrored(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight, true);
            Game.needsRepaint = false;
         }
         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Pause menu. Phase 0 may first render the scene into sceneImage, then builds list 2 from the
    * snapshot state and the URL-SUPPORT property. Phase 3 either resets or stores the cursor
    * depending on the screen being opened.
    */
   private void handlePauseMenu(int phase) {

      if (phase == 0) {
         Game.setItems(2, Game.pauseMenuItems, 4);
         Game.setSoftKeys(-2, -1);

         // On screen 10 the scene is drawn once with gameState briefly set to 10 and isSaving
         // true. Then three tiled fills are drawn into sceneImage between two cacheImage calls,
         // which gives the static background phase 2 reuses. gameState ends at 7 and the cursor at
         // 0.
         if (Game.returnState == 10) {
            Game.gameState = 10;
            Game.isSaving = true;
            drawScene();
            Game.isSaving = false;
            Game.needsRepaint = true;
            Game.graphics = sceneImage.getGraphics();
            Game.cacheImage(-583771049);

            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);

            Game.cacheImage(-16777216);
            Game.gameState = 7;
            Game.cursor = 0;
            if (isSoundPlaying() && !isCategoryOne(Game.levelIndex)) {
            }
         } else {
            if (Game.counters[2] != 0) {
               Game.cursor = Game.counters[2];
            }
         }

         if (!SettingsState.hasSnapshot()) {
            Game.markItem(235, true);
         }

         Game.markItem(104, true);
         String appProperty;
         // A missing URL-SUPPORT property or a value of "0" marks item 109. Otherwise, on screen
         // 10, the cursor moves one step.
         if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.compareTo("0") != 0) {
            if (returnState == 10)
               Game.cursor++;
         }
         else{
            Game.markItem(109, true);
         }

         // Variant 4 is applied to item 102 when a saved snapshot exists, variant 8 when it does
         // not.
         Game.applyVariant(SettingsState.hasSnapshot() ? 4 : 8, 102);

         if (Sprite.getLastSound() == 19) {
            Sprite.setLastSound(0);
         } else if (Sprite.getLastSound() == 19) {
            Sprite.setLastSound(0);
         }
         Game.clearKeys();
         Game.screenPage = 1;
         Game.needsRepaint = true;
         Game.firstVisibleRow = 0;
         Game.cursor = -1;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         // Opening screen 10 forgets the saved cursor and unlocks input; any other target keeps
         // the cursor in counters[2] so phase 0 can restore it.
         if (Game.pendingState == 10) {
            Game.counters[2] = 0;
            Unit.lockInput = false;
            if (distance >= 0) {
               dirtyBits |= 0x10;
            }
         } else {
            Game.counters[2] = Game.cursor;
         }
      }
      if (phase == 1) {
         handleKeys();
         Unit.updateUnits(1);

         if (Game.isKeyLatched(49184)) {

            Game.playSound(22);
            switch (Game.commands[Game.cursor] & Game.ID_MASK) {
               // highlighted element's "command"
               case 104 :
                  Game.inMenu = false;
                  Game.setMode(10);
                  return;
               // Asks the platform to open supportUrl when it is set, waits 200 ms, requests exit
               // and saves settings. Any exception is swallowed, so a failed request leaves the
               // menu as it was.
               case 109 :
                  Game.stopSound();
                  try {
                     if (supportUrl != null)
                        midlet.platformRequest(supportUrl);
                     Thread.sleep(200L);
                     Game.quitRequested = true;
                     SettingsState.saveSettings();
                  } catch (Exception ex) {
                  }
                  break;
               case 74 :
                  Game.setMode(6);
                  break;
               case 75 :
                  Game.setMode(11);
                  break;
               case 63 :
                  Game.queueAction(107);
                  break;
               case 105 :
                  Game.queueAction(106);
                  break;
               case 340 :
                  Game.queueAction(41);
                  break;
               case 235 :
                  Game.queueAction(393);
                  break;
               default :
                  break;
            }
         } else if (Game.isKeyJustPressed(65536)) {
            Game.playSound(20);
            Game.inMenu = false;
            Game.setMode(10);
         }
      }
      if (phase == 2) {
         // Nothing is drawn while pendingState holds a screen id; drawing resumes only when it is
         // -1.
         if (pendingState != -1) {
            return;
         }
         if (Game.needsRepaint || Game.drawPending) {
            // A pending draw first clears sprite slots 0 to 4 and then refills slot 0 always, and
            // slots 1 and 2 only when entries 4 and 8 of the level's levelLayers row are not -1.
            if (Game.drawPending) {
               for (int i = 0; i < 5; i++) {
                  Sprite.resetLayer(i);
               }
               Sprite.paintLayer(null, 0, 0, 0);
               // Rows 4 and 9 are empty (levels without map layers).
               if (Game.levelLayers[Game.levelIndex].length > 0) {
                  if (Game.levelLayers[Game.levelIndex][4] != -1)
                     Sprite.paintLayer(null, 0, 0, 1);
                  if (Game.levelLayers[Game.levelIndex][8] != -1)
                     Sprite.paintLayer(null, 0, 0, 2);
               }
            }
            Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
            if (sceneImage == null) {
               sceneImage = Sprite.layerImages[0][0];
            }
            Game.graphics.drawImage(Game.sceneImage, 0, 0, 0);
            Game.cacheImage(-583771049);

            Game.fillTiled(Game.graphics, 0, 0, 320, 240);

            Game.cacheImage(-16777216);
            Unit.drawMenuUnits(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.setClipMirrored(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight, true);
            Game.needsRepaint = false;
         }
         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Loading screen: phase 0 parses script 9 into group 1, and phase 1 returns to the screen
    * stored in returnState on the back key, otherwise it renders the group.
    */
   private static void handleLoadingScreen(int phase) {

      if (phase == 0) {
         Game.setSoftKeys(-2, -1);
         Unit.clearGroup(1);
         Game.parseScript(Game.scriptCache[9], 1);
         Game.needsRepaint = true;
      }
      if (phase == 1) {

         if (Game.isKeyJustPressed(65536)) {
            Game.playSound(20);
            Game.setMode(returnState);
            return;
         }
         // Unit.dying is held true only while the group is rendered and is reset right after.
         Unit.dying = true;

         Unit.updateUnits(1);
         Unit.dying = false;
      }
      if (phase == 2 && (Game.needsRepaint || Game.drawPending)) {
         Unit.dying = true;
         Unit.drawGroup(1);
         Unit.dying = false;
         Game.needsRepaint = true;
      }
      if (phase == 3) {
         Unit.clearGroup(1);
      }
   }

   /**
    * Help and credits screen. Phase 0 builds helpText from string 152 with placeholders filled,
    * wraps it to 290 pixels and starts the scroll at the bottom. Phase 1 scrolls it and handles
    * leaving; on screen 21 the first back press shows a closing page instead of leaving at once.
    */
   private static void handleHelpScreen(int phase) {

      if (phase == 0) {
         Unit.clearGroup(1);
         Game.parseScript(Game.scriptCache[14], 1);
         Game.needsRepaint = true;
         Game.setSoftKeys(returnState != 21 ? -2 : 5, -1);

         String text = Game.helpText = getText(152);
         // Only index 0 exists in tokens, so only a %s0 placeholder has a value to take.
         String[] tokens = {midlet.getAppProperty("MIDlet-Version")};
         // replace "%s<digit>" placeholders with the matching token
         String result = "";
         int start = 0;
         int searchPos = 0;
         // Each %s followed by a digit is replaced by the token at that index, and the scan
         // continues after the three characters. Example: "v%s0" with token "1.0" becomes "v1.0".
         // A %s with no digit after it is kept, and a '%' at the very end stops the loop.
         while ((searchPos = text.indexOf('%', searchPos)) >= 0 && searchPos != text.length() - 1) {
            if (text.charAt(searchPos + 1) == 's') {
               int paramIndex = -1;
               if (searchPos + 2 < text.length()) {
                  paramIndex = text.charAt(searchPos + 2) - '0';
               }
               if (paramIndex >= 0 && paramIndex <= 9) {
                  result += text.substring(start, searchPos) + tokens[paramIndex];
                  start = searchPos + 3;
                  searchPos = start;
               } else {
                  searchPos++;
               }
            } else {
               searchPos++;
            }
         }
         result += text.substring(start);
         Game.helpText = result;
         // init scrolling
         Game.wrappedLines = Game.sprites[1].wrap(Game.helpText, 320 - (15 << 1), false);
         Game.stepCounter = Game.screenHeight;

         Game.screenPage = 0;

         int lastSound = Sprite.getLastSound();
         // Records whether sound 0 was already playing, so that leaving the screen later
         // does not call stopPlayback.
         if (isSoundPlaying() && lastSound == 0) {
            Game.soundWasPlaying = true;
         }
         // Screen 21 restarts playback at once; other screens wait 500 ms and restart only when
         // Sprite.getLastSound() is not 0.
         if (returnState == 21) {
            Game.playMusic(0, true);
         } else {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (Sprite.getLastSound() != 0) {
               Game.playMusic(0, true);
            }
         }
      }

      if (phase == 5) {
         Game.clearKeys();
      }
      if (phase == 4) {
         Game.clearKeys();
         if (Sprite.getLastSound() != 0) {
            Game.playMusic(0, true);
         }
      }
      if (phase == 1) {

         // When music is on but nothing is playing in state 0, waits 200 ms and restarts playback
         // only if still nothing plays.
         if (Game.musicOptionOn && !isSoundPlaying() && Sprite.getLastSound() == 0) {
            try {
               Thread.sleep(200L);
            } catch (Exception e) {
            }
            if (!isSoundPlaying() && Sprite.getLastSound() == 0) {
               Game.playMusic(0, true);
            }
         }
         int scrollSpeed = 2;
         int lineHeight = Game.sprites[1].getLineHeight();
         // Total text height: the first wrap entry times the line height, for example 20 lines at
         // 12 pixels gives 240.
         int textHeight = Game.wrappedLines[0] * lineHeight;
         if (Game.isKeyJustPressed(65536)) {

            if (Game.returnState == 21) {
               // The first back press on screen 21 switches to the closing page. An available overlay
               // parks the text above the top edge; otherwise the screen fades to mode 3 and sets
               // drawStatusBar for the main menu to consume.
               if (Game.screenPage != 1) {

                  Game.screenPage = 1;
                  if (!Game.soundWasPlaying) {
                     Game.stopPlayback(0, true);
                  }
                  Game.soundWasPlaying = false;
                  Game.playSound(20);

                  if (HudRenderer.isAvailable()) {
                     Game.stepCounter = -textHeight - Game.screenHeight * 3 / 2;
                     Game.setSoftKeys(-1, -1);
                  } else {
                     Game.loadPhase = 2;
                     Game.loadTarget = 5;
                     Game.setMode(3);
                     Game.drawStatusBar = true;
                  }
               }
            } else {
               if (!Game.soundWasPlaying) {
                  Game.stopPlayback(0, true);
               }
               Game.soundWasPlaying = false;
               Game.playSound(20);
               Game.setMode(returnState);
            }
         } else if (Game.screenPage == 1 && Game.isKeyJustPressed(16416) && Game.returnState == 21) {
            Game.playSound(22);
            if (HudRenderer.isAvailable()) {
               Game.setMode(13);
            } else {
               Game.loadPhase = 2;
               Game.loadTarget = 5;
               Game.setMode(3);
            }
         } else if (Game.isKeyJustPressed(2304) || Game.isKeyDown(2304)) {
            scrollSpeed = 4;
         } else if (Game.isKeyDown(1028) || Game.isKeyJustPressed(1028)) {
            scrollSpeed = 1;
         }

         // move the text up the screen, restarting from the bottom once it has scrolled out
         if (Game.screenPage == 1) {
            return;
         }
         // The text restarts at the bottom once it has moved past -textHeight - 1.5*screenHeight -
         // 350. Example: with a 240-pixel text this limit is -950, so from 240 at speed 2 it
         // scrolls for about 595 frames before restarting.
         if (Game.stepCounter > -textHeight - Game.screenHeight * 3 / 2 - 350) {
            Game.stepCounter -= scrollSpeed;
         } else {
            Game.stepCounter = Game.screenHeight;
         }
      }
      if (phase == 2) {
         // A full repaint blanks the area below y 25, rewraps the text and draws frame 14 of
         // sprite 27 at y 240 before the per-frame text pass.
         if (Game.needsRepaint || Game.drawPending) {
            Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
            Unit.drawMenuUnits(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.needsRepaint = false;
            Game.wrappedLines = Game.sprites[1].wrap(Game.helpText, 290, false);
            Game.graphics.setColor(0);
            Game.fillRectMirrored(Game.graphics, 0, 25, 320, 240, true);
            Game.sprites[27].drawAnimation(Game.graphics, 14, 0, 0, 240, 0, 0, 0);
         }
         Game.graphics.setColor(0);
         // Every frame wipes the band from y 25 to 215 and clips text to y 30 to 210, so scrolled
         // lines vanish at the edges, then restores the full clip.
         Game.fillRectMirrored(Game.graphics, 0, 25, 320, 240 - 25 - 25, true);
         Game.sprites[1].setStyle(0);
         Game.setClipMirrored(Game.graphics, 0, 30, 320, 180, true);
         Game.sprites[1].setStyle(0);
         Game.sprites[1].drawText(Game.graphics, Game.helpText, Game.wrappedLines, Game.screenWidth >> 1, Game.stepCounter, 0, 999, 17, -1, false);
         Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
         // On the closing page of screen 21, an available overlay blanks the screen and centres string
         // 328; progress is drawn in both modes.
         if (Game.screenPage == 1 && Game.returnState == 21) {
            Game.setSoftKeys(-1, -1);
            if (HudRenderer.isAvailable()) {
               Game.graphics.setColor(0);
               Game.fillRectMirrored(Game.graphics, 0, 0, 320, 240, true);
               String text = getText(328);
               Game.sprites[1].setStyle(0);
               Game.wrappedLines = Game.sprites[1].wrap(text, Game.screenWidth - (15 << 1), false);
               Game.sprites[1].drawText(Game.graphics, text, Game.wrappedLines, Game.screenWidth >> 1, 120, 0, 999, 3, -1, false);
            }
            Game.drawProgress(1, 0);
         }
      }
   }

   /**
    * Intro screen: phase 0 builds list 3 on the introItems array and sets inMenu, and phase 1 can
    * restore a saved snapshot or queue one of two actions.
    */
   private static void handleIntroScreen(int phase) {

      if (phase == 0) {
         Game.setItems(-1, Game.introItems, 3);
         Game.inMenu = true;

         int variant = 10;

         // Without a snapshot, variant 11 is applied and item 235 is marked; with one, variant 10
         // is applied.
         if (!SettingsState.hasSnapshot()) {
            variant = 11;
            markItem(235, true);
         }
         Game.applyVariant(variant, 294);

         Game.setSoftKeys(-1, -1);

         if (returnState == 10) {
            Game.playMusic(7, false);
         }
         Game.needsRepaint = true;
         // Except on screen 23, graphics is pointed at sceneImage and three tiled fills are drawn
         // into it. sceneImage must already be non-null here, because only the draw phases load it
         // lazily.
         if (Game.returnState != 23) {
            Game.graphics = sceneImage.getGraphics();
            Game.cacheImage(-583771049);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
         }
         Game.cursor = -1;
         Game.creditsOpen = false;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.updateUnits(1);

         // Unlike the other menus this uses a just-pressed check, and stopPlayback runs before any
         // command is matched.
         if (Game.isKeyJustPressed(49184)) {
            Game.stopPlayback(0, true);
            Game.playSound(22);
            switch (Game.commands[Game.cursor] & Game.ID_MASK) {
               // highlighted element's "command"
               case 235 :
                  // The mode is switched before restoreSnapshot, so the snapshot is restored after
                  // screen 10 has been requested.
                  Game.setMode(10);
                  SettingsState.restoreSnapshot();
                  break;
               case 105 :
                  Game.queueAction(106);
                  break;
               case 63 :
                  Game.queueAction(107);
                  break;
               default :
                  break;
            }
         }
      }
      if (phase == 2) {
         if (pendingState != -1) {
            return;
         }
         if (Game.needsRepaint || Game.drawPending) {
            Game.setClipMirrored(Game.graphics, 0, 0, screenWidth, screenHeight, true);
            if (sceneImage == null) {
               sceneImage = Sprite.layerImages[0][0];
            }
            Game.graphics.drawImage(Game.sceneImage, 0, 0, 0);
            Unit.drawMenuUnits(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.setClipMirrored(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight, true);
            Game.needsRepaint = false;
         }
         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   // minutes:seconds, capped at 59:59
   private static String formatElapsedTime() {
      // playTimeMs is in milliseconds and is capped at 3599 seconds. Example: 125000 gives 125
      // seconds, 2 minutes and 5 seconds, shown as "2:05"; 4000000 shows "59:59".
      int totalSeconds = Math.min(3599, SettingsState.playTimeMs / 1000);
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      // A single-digit seconds value gets a leading zero, so 2 minutes 5 seconds reads "2:05" and
      // not "2:5".
      return seconds < 10
            ? new StringBuffer().append(minutes).append(":0").append(seconds).toString()
            : new StringBuffer().append(minutes).append(":").append(seconds).toString();
   }


    /*
     * Runs the game's screens on a Canvas: a level-end results screen, difficulty and level selection,
     * a play menu, a message screen, a yes/no confirmation, a sound prompt and a key-prompt dialog.
     * Each update method takes a step code. In the shown handlers, 0 sets the screen up, 1 reads keys
     * once per tick and may call setMode, 2 draws, 3 tears down, and 4/5 hide or show it. All screens
     * share static state: cursor and commands for the highlighted item, needsRepaint and drawPending
     * to force a full redraw, and the loadPhase/loadTarget pair that is always set before switching to
     * mode 3. The constructor stores the MIDlet and Display, builds the key-code tables and starts in
     * state 0.
     */
   static boolean stateActive;
   private static boolean resetPending;
   private static int[] slotIds;
   private static int[] fontWidths;
   private static int[] mainIds;
   public static int scrollOffset;
   static Overlay overlay;
   public static int latchedKeys;
   public static int repeatCounter;
   private static boolean resumeFlag;
   private static boolean[] timerFlags;
   private static byte[] packBuffer;
   public static boolean musicEnabled;
   public static int viewMode;
   public static boolean keysCleared;
   public static int layerDepth;
   public static int viewTop;
   static boolean inputLocked;
   static boolean gameActive;
   static boolean levelStarted;
   private static boolean transitionActive;
   private static int revealStage;
   private static int revealTick;
   /**
    * Packed flags, 32 per int, read through isBitSet.
    */
   private static int[] bitFlags;
   /**
    * Bit 16 marks that the last level was cleared and bit 32 that a new difficulty was unlocked;
    * updateLevelSelect sets bit 8 and updatePlayMenu clears it.
    */
   public static int progressFlags;
   private static boolean graphicsReady;
   private long buttonStateTime;
   private static long nextStateTime;
   private static byte[] scratchBuffer;

   /**
    * Results screen after a level: step 0 scores the level, stores progress and prepares the
    * layout; step 1 handles confirm/back and a staged reveal; step 2 redraws.
    */
   private static void updateResults(int step) {
      if (step == 0) {
         // Free every layer slot from 0 to 65 that isSpriteKept does not keep, except slots 0, 1, 7
         // and 63, which stay loaded.
         for (int index = 0; index < 66; index++) {
            if (!isSpriteKept(index)
                  && sprites[index] != null
                  && index != 7
                  && index != 0
                  && index != 1
                  && index != 63) {
               sprites[index].release();
               sprites[index] = null;
            }
         }

         // Reopen "/4" and reload slot 3 with spritesWanted[3] set; the back-key path repeats the same
         // sequence.
         ensureOpen("/4");
         spritesWanted[3] = true;
         sprites[3] = loadActorWithFlags(6, 0, false, false);
         releaseResources();
         resetSprites();
         playMusic(8, false);
         resetLevel();
         Unit.clearGroup(1);
         // Fill unit group 1 from the results layout script, replacing what clearGroup removed.
         parseScript(scriptCache[13], 1);

         // Type-0 units with stats[4] 62 and base frame 0 or 5 are switched to a rank frame;
         // type-1 units with label 244 are offset by levelIndex so each level shows its own text.
         for (int index = 0; index < Unit.count; index++) {
            Unit unit;
            if ((unit = Unit.units[index]).type == 0) {
               if (unit.stats[4] == 62) {
                  switch (unit.stats[6]) {
                     case 0:
                     case 5:
                        // rate the finished level from deaths, time, pickups and defeats
                        short[] stats = unit.stats;
                        short baseFrame = stats[6];
                        int parIndex = levelIndex * 3;
                        // Death score: 0 deaths give 5000, 1 gives 3750, 2 give 2500, and 3 or
                        // more hit the 1250 floor.
                        int deathScore = clamp(
                              5000 - 1250 * SettingsState.retryCount,
                              1250,
                              5000
                        );
                        // Seconds over par in 30-second steps, e.g. par 120 and 200000 ms played
                        // gives (200-120)/30 = 2; integer division means up to 29 seconds over par
                        // still counts 0, and finishing under par gives a negative value that the
                        // clamps below cap.
                        int timeSteps = (SettingsState.playTimeMs / 1000
                              - scoreTargets[parIndex]) / 30;
                        int score;
                        // Levels 3, 4, 8 and 9 are scored on deaths and time only, with time
                        // weighted up to 5000.
                        if (levelIndex != 3
                              && levelIndex != 4
                              && levelIndex != 8
                              && levelIndex != 9) {
                           int partial = deathScore
                                 + clamp(1500 - timeSteps * 375, 375, 1500);
                           if (levelIndex != 2 && levelIndex != 7) {
                              // Pickup part is 125 per full quarter of the level's pickup target
                              // plus 125, capped at 500; with a target of 20 and 12 pickups, 12/5
                              // = 2 gives 375.
                              partial += clamp(
                                    125
                                          + SettingsState.pickupCount
                                                / (scoreTargets[parIndex + 2] / 4)
                                                * 125,
                                    0,
                                    500
                              );
                           } else {
                              // Levels 2 and 7 get the full pickup part.
                              partial += 500;
                           }
                           // Defeat part grows 750 per quarter of the defeat target, capped at
                           // 3000, so every level totals at most 10000 and score/100 reads as a
                           // percentage.
                           score = partial + clamp(
                                 750
                                       + SettingsState.defeatCount
                                             / (scoreTargets[parIndex + 1] / 4)
                                             * 750,
                                 0,
                                 3000
                           );
                        } else {
                           score = deathScore
                                 + clamp(5000 - timeSteps * 1250, 1250, 5000);
                        }

                        int percent, rank;
                        // Rank 0 needs 90 percent or more, 1 needs 70, 2 needs 40, and anything
                        // lower is 3; e.g. 7500 gives 75, which is rank 1.
                        if ((percent = score / 100) >= 90) {
                           rank = 0;
                        } else if (percent >= 70) {
                           rank = 1;
                        } else if (percent >= 40) {
                           rank = 2;
                        } else {
                           rank = 3;
                        }

                        // The four ranks map to the four frames that follow the base frame.
                        stats[6] = (short)(baseFrame + rank);
                        unit.startAnimation(unit.stats[6], -1);
                        break;
                     default:
                  }
               }
            } else if (unit.type == 1 && unit.stats[11] == 244) {
               unit.stats[11] += levelIndex;
            }
         }

         // Restart the reveal sequence: stage 0 waits 16 ticks before stage 1 begins.
         revealStage = 0;
         revealTick = animTick + 16;
         needsRepaint = true;
         setSoftKeys(-2, -2);
         // After the last level, levelIndex stays at 10 and bit 16 is set. If the next difficulty
         // is not yet unlocked, its bit is set in setting 1; e.g. difficulty 0 sets bit 1, which
         // isDifficultyUnlocked later reads.
         if (++levelIndex >= 11) {
            levelIndex = 10;
            progressFlags |= 16;
            setSoftKeys(-1, -2);
            if (SettingsState.difficulty < 2
                  && !isDifficultyUnlocked(SettingsState.difficulty + 1)) {
               int unlocked = SettingsState.difficulty + 1;
               SettingsState.writeSetting(
                     1, SettingsState.readSetting(1) | 1 << unlocked
               );
               progressFlags |= 32;
            }
         }

         // Progress is stored and written out before the player can leave the screen, so the
         // unlock survives whichever key is pressed.
         SettingsState.saveLevelProgress(true);
         SettingsState.saveSettings();
      }

      if (step == 3) {
         inMenu = false;
      }

      update:
      if (step == 1) {
         // Confirm goes to mode 21 after the final level, otherwise straight into the next level
         // through the mode-3 fade.
         if (isKeyJustPressed(32768)) {
            playSound(22);
            if ((progressFlags & 16) != 0) {
               setMode(21);
            } else {
               loadTarget = 10;
               loadPhase = 1;
               setMode(3);
            }
         } else if (isKeyJustPressed(65536)
               && rightSoftKey != -1) {
            playSound(20);
            ensureOpen("/4");
            spritesWanted[3] = true;
            sprites[3] = loadActorWithFlags(6, 0, false, false);
            releaseResources();
            loadPhase = 2;
            loadTarget = 5;
            drawBottomBar = true;
            setMode(3);
         } else {
            Unit.updateUnits(1);
         }

         // Stage 0 waits until animTick reaches revealTick. Stage 1 resets stats[12] of one
         // matching type-1 unit per tick and moves to stage 2 once a full pass finds none.
         // Breaking out of update skips the repaint request.
         switch (revealStage) {
            case 0:
               if (revealTick > animTick) {
                  break update;
               }

               revealTick = animTick + 4;
               revealStage = 1;
               break;
            case 1:
               for (int index = 0; index < Unit.count; index++) {
                  Unit unit;
                  if ((unit = Unit.units[index]).type == 1
                        && unit.stats[12] == 6) {
                     unit.stats[12] = 0;
                     break;
                  }

                  if (index == Unit.count - 1) {
                     revealTick = animTick + 4;
                     revealStage = 2;
                  }
               }
               break;
            default:
               break update;
         }

         needsRepaint = true;
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            // Direction is turned off for the full redraw and always turned back on afterwards,
            // even when nothing was redrawn.
            Unit.drawMenuUnits(false);
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
         }

         Unit.drawMenuUnits(true);
      }
   }

   /**
    * Draws a live statistic under one of four label ids, only while gameState is 16. The label is
    * drawn raised by 20 (or 40 for the time) and its y is restored, then the value is drawn in
    * colour 7 with the saved colour restored. Returns false for any other id or state so nothing
    * is drawn.
    */
   static boolean drawStatOverlay(Unit unit) {
      if (gameState == 16) {
         short savedY = unit.stats[6];
         String value;
         switch (unit.stats[11]) {
            case 268:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.retryCount);
               break;
            case 270:
               unit.stats[6] -= 40;
               value = formatElapsedTime();
               break;
            case 357:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.defeatCount);
               break;
            case 358:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.pickupCount);
               break;
            default:
               return false;
         }

         unit.drawLabel(graphics, unit.stats[5], null);
         unit.stats[6] = savedY;
         if (value != null) {
            short savedColor = unit.stats[8];
            unit.stats[8] = 7;
            unit.drawLabel(graphics, unit.stats[5], value);
            unit.stats[8] = savedColor;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Difficulty selection: the cursor starts on the saved difficulty, and items 50 and 51 are
    * disabled until difficulties 1 and 2 are unlocked.
    */
   private static void updateDifficultySelect(int step) {
      if (step == 0) {
         setItems(8, difficultyItems, 3);
         setSoftKeys(-2, -1);
         applyVariant(10, 48);
         cursor = SettingsState.difficulty;
         if (!isDifficultyUnlocked(1)) {
            markItem(50, false);
         }

         if (!isDifficultyUnlocked(2)) {
            markItem(51, false);
         }

         screenPage = 1;
         needsRepaint = true;
      }

      if (step == 1) {
         handleKeys();
         Unit.updateUnits(1);
         if (isKeyJustPressed(49184)) {
            playSound(22);
            SettingsState.difficulty = cursor;
            // Each difficulty keeps its own saved level in setting 8 plus the difficulty.
            levelIndex = SettingsState.readSetting(
                  8 + SettingsState.difficulty
            );
            setMode(6);
         } else if (isKeyJustPressed(65536)) {
            playSound(20);
            setMode(returnState);
         }
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.drawMenuUnits(false);
            graphics = null;
            graphics = bufferGraphics;
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
            needsRepaint = false;
         }

         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

   }

   private static boolean isDifficultyUnlocked(int difficulty) {
      // Difficulty 0 is always unlocked; any other difficulty is that bit of setting 1, the
      // bitfield the results screen writes on unlock.
      if (difficulty != 0 && (SettingsState.readSetting(1) >> difficulty & 1) != 1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Level selection: items past the level reached on this difficulty are disabled unless
    * debugOptions[12] is set, and the chosen item is mapped back to a level index.
    */
   private static void updateLevelSelect(int step) {
      if (step == 0) {
         setItems(4, levelItems, 6);
         setSoftKeys(-2, -1);
         applyVariant(4, 274);
         needsRepaint = true;
         progressFlags |= 8;
         // Clears the top bit of the last action key, both on entry and on exit.
         actionKeys[actionKeys.length - 1] &= 0x7f;
         // With debugOptions[12] every level stays selectable and the cursor keeps its value.
         if (debugOptions[12]) {
            return;
         }

         // Disable the items after the saved highest level, e.g. a saved 3 disables levels 4 to
         // 10.
         for (int index = SettingsState.readSetting(5 + SettingsState.difficulty) + 1; index < 11; index++) {
            markItem(levelItems[index], false);
         }

         cursor = -1;
      }

      if (step == 1) {
         if (isKeyJustPressed(49184)) {
            playSound(22);
            int selected = commands[cursor] & ID_MASK;
            resumeFlag = false;

            // Find the level whose item id matches; if none matches, levelIndex keeps its previous
            // value.
            for (int index = 0; index < levelItems.length; index++) {
               if (selected == levelItems[index]) {
                  levelIndex = index;
                  break;
               }
            }

            loadTarget = 10;
            loadPhase = 1;
            setMode(3);
         } else if (isKeyJustPressed(65536)) {
            playSound(20);
            setMode(22);
         } else {
            handleKeys();
         }

         Unit.updateUnits(1);
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.drawMenuUnits(false);
            graphics = null;
            graphics = bufferGraphics;
            needsRepaint = false;
         }

         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }

         // When firstVisibleRow is 6 or 0, a frame of sprites[27] is drawn at slot 4 or 5, moved 2
         // pixels while keyInput blinks, and slot 21 is activated on each blinking frame.
         if (firstVisibleRow == 6) {
            if (keyInput.isBlinking(2)) {
               sprites[27].drawAnimation(graphics, 15, 0,
                     getSlotX(4), getSlotY(4) - 2,
                     0, 0, 0);
               playSound(21);
            } else {
               sprites[27].drawAnimation(graphics, 15, 0,
                     getSlotX(4), getSlotY(4),
                     0, 0, 0);
            }
         }

         if (firstVisibleRow == 0) {
            if (keyInput.isBlinking(8)) {
               sprites[27].drawAnimation(graphics, 16, 0,
                     getSlotX(5), getSlotY(5) + 2,
                     0, 0, 0);
               playSound(21);
            } else {
               sprites[27].drawAnimation(graphics, 16, 0,
                     getSlotX(5), getSlotY(5),
                     0, 0, 0);
            }
         }
      }

      if (step == 3) {
         Unit.clearGroup(1);
         actionKeys[actionKeys.length - 1] &= 0x7f;
      }

   }

   /**
    * Play menu, opened from the main menu: item 65 restarts directly when isOptionEnabled is true,
    * otherwise it asks for confirmation 44 first; item 274 opens mode 19.
    */
   private static void updatePlayMenu(int step) {
      if (step == 0) {
         setItems(5, playMenuItems, 2);
         setSoftKeys(-2, -1);
         Unit.clearGroup(1);
         parseScript(scriptCache[7], 1);
         cursor = 0;
         progressFlags &= ~8;
         needsRepaint = true;
      }

      if (step == 1) {
         if (isKeyJustPressed(49184)) {
            playSound(22);
            switch (commands[cursor] & ID_MASK) {
               case 65:
                  if (isOptionEnabled()) {
                     restartFromFirstLevel();
                     break;
                  }
                  queueAction(44);
                  break;
               case 274:
                  setMode(19);
                  break;
               default:
                  break;
            }
         } else if (isKeyJustPressed(65536)) {
            playSound(20);
            setMode(5);
         } else {
            handleKeys();
         }

         Unit.updateUnits(1);
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.drawMenuUnits(false);
            graphics = null;
            graphics = bufferGraphics;
            needsRepaint = false;
         }

         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      if (step == 3) {
         Unit.clearGroup(1);
      }

   }

   /**
    * Message screen: the text depends on whether a difficulty was just unlocked, is wrapped to 20
    * pixels less than the screen width and is drawn centred on black; any key in mask 16416 moves
    * on to mode 12.
    */
   private static void updateMessageScreen(int step) {
      if (step == 0) {
         setSoftKeys(-1, -1);
         if ((progressFlags & 32) != 0) {
            helpText = getText(
                  SettingsState.difficulty == 0 ? 111 : 110
            );
         } else {
            helpText = getText(336 + SettingsState.difficulty);
         }

         wrappedLines = sprites[1]
               .wrap(helpText, screenWidth - 20, false);
         screenPage = 0;
         stopPlayback(0, true);
      }

      if (step == 1 && isKeyJustPressed(16416)) {
         playSound(22);
         setMode(12);
      }

      if (step == 2) {
         graphics.setColor(0);
         fillRectMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
         sprites[1].setPalette(0);
         sprites[1].drawText(
               graphics, helpText, wrappedLines,
               screenWidth >> 1, screenHeight >> 1,
               0, 999, 17, -1, false
         );
         sprites[1].resetPalette();
         setSoftKeys(1, 0);
      }

   }

   /**
    * Confirmation screen: hintIndex, set by queueAction, decides what a yes (command 6) does,
    * while no (command 7) returns to returnState. screenPage 0 means choosing and 1 means an
    * after-message waiting for confirm.
    */
   private static void updateConfirm(int step) {
      if (step == 0) {
         setItems(7, yesNoItems, 2);
         // Hint 30 defaults to the first item and every other hint to the second.
         switch (hintIndex) {
            case 30:
               cursor = 0;
               break;
            default:
               cursor = 1;
         }

         setSoftKeys(-1, -1);
         applyVariant(5, hintIndex);
         needsRepaint = true;
         screenPage = 0;
         cursor = -1;
      }

      if (step == 3) {
         Unit.clearGroup(1);
      }

      if (step == 1) {
         if (drawPending) {
            cursor = -1;
         }

         if (screenPage == 0) {
            handleKeys();
            Unit.updateUnits(1);
            if (isKeyLatched(49184)) {
               switch (commands[cursor] & ID_MASK) {
                  case 6:
                     playSound(22);
                     switch (hintIndex) {
                        case 41:
                           SettingsState.saveLevelProgress(true);
                           SettingsState.saveSettings();
                           // Saves, then ticks sprite animation in 10 ms steps for at least 16 and
                           // at most 51 ticks, stopping early after 16 only once isSoundPlaying is
                           // false.
                           int ticks = -1;

                           do {
                              ticks++;

                              Sprite.advanceFrame();

                              try {
                                 Thread.sleep(10);
                              } catch (Exception ignored) {
                              }
                           } while (ticks <= 50
                                 && (ticks <= 15
                                       || isSoundPlaying()
                                       || isSoundPlaying()));

                           loopState = -1;
                           break;
                        case 43:
                        case 106:
                           // Restarts the current level: per-run statics and the player are
                           // cleared, then the level is rebuilt from levelData if present before
                           // startLevel runs.
                           try {
                              Thread.sleep(400L);
                           } catch (Exception ignored) {
                           }

                           inMenu = false;
                           resetSprites();
                           bonusClock = 0;
                           Unit.ammoReset = 59;
                           Unit.debugEnabled = false;
                           PlayerCharacter.hasKey = false;
                           Unit.cursorSprite = null;
                           Unit.buildRange = 15;
                           progressTotal = 0;
                           progressFrames = 0;
                           clearKeys();
                           if (player != null) {
                              player.release();
                           }

                           PlayerCharacter.pauseRequested = false;
                           PlayerCharacter.cameraLocked = false;
                           Unit.player = null;
                           player = null;
                           PlayerCharacter.currentMode = 0;
                           Unit.releaseAll();
                           if (levelData != null) {
                              spawnEntities();
                              parseScript(levelData, 0);
                           }

                           startLevel(false);
                           setMode(10);
                           gameActive = false;
                           levelStarted = false;
                           return;
                        case 44:
                           restartFromFirstLevel();
                           return;
                        case 97:
                           // Erases saved data and reloads defaults, then switches this screen to
                           // screenPage 1 to show message 98 until confirm.
                           dirtyFlag = false;
                           SettingsState.clearSettingsBytes();
                           SettingsState.saveSettings();
                           SettingsState.loadSettings();
                           screenPage = 1;
                           setSoftKeys(-1, -2);
                           keyInput.reset();
                           keyInput.configure(true, false);
                           keyInput.start();
                           applyVariant(6, 98);
                           needsRepaint = true;
                           return;
                        case 107:
                           // Saves and leaves to the menus, releasing every layer that isSpriteKept
                           // does not keep and emptying the layer cache before the mode-3 fade.
                           SettingsState.saveSettings();
                           loadPhase = 2;
                           loadTarget = 5;
                           drawBottomBar = true;
                           clearLevelData();

                           for (int index = 0; index < 66; index++) {
                              if (!isSpriteKept(index)
                                    && sprites[index] != null) {
                                 sprites[index].release();
                                 sprites[index] = null;
                              }
                           }

                           ensureOpen("/4");
                           spritesWanted[3] = true;
                           sprites[3] = loadActorWithFlags(6, 0, false, false);
                           releaseResources();
                           Layer.clearCache();
                           Layer.selectBank(0);
                           inMenu = false;
                           setMode(3);
                           gameActive = false;
                           levelStarted = false;
                           return;
                        case 393:
                           inMenu = false;
                           setMode(10);
                           SettingsState.restoreSnapshot();
                           gameActive = false;
                           levelStarted = false;
                           return;
                        default:
                           break;
                     }
                     return;
                  case 7:
                     playSound(20);
                     setMode(returnState);
                     break;
                  default:
                     break;
               }
               needsRepaint = true;
            }
         } else if (screenPage == 1 && isKeyJustPressed(49184)) {
            // Returning to mode 6 also clears held keys so the confirm press does not carry over.
            if (returnState == 6) {
               clearKeys();
               playSound(22);
            }

            setMode(returnState);
         }
      }

      if (step == 2) {
         if ((needsRepaint || drawPending) && drawPending) {
            cursor = -1;
         }

         if (inMenu) {
            // The logo is taken from the first sprite frame on first use and then reused.
            if (sceneImage == null) {
               sceneImage = Sprite.layerImages[0][0];
            }

            graphics.drawImage(sceneImage, 0, 0, 0);
         }

         Unit.drawMenuUnits(false);
         graphics = null;
         graphics = bufferGraphics;
         setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
         needsRepaint = false;

         Unit.drawMenuUnits(true);
         Unit unit;
         if (screenPage == 0
               && (unit = Unit.activeUnit) != null
               && unit.type == 1
               && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      if (step == 5) {
         Unit.updateUnits(1);
      }

   }

   /**
    * Stores which action the confirmation screen should perform and switches to mode 23.
    */
   static void queueAction(int hint) {
      // In play the caller is a script, and hint is the id of the script to run once it ends.
      if (gameState == 10) {
         queuedScript = hint;
         return;
      }
      hintIndex = hint;
      setMode(23);
   }

   /**
    * Starts the current difficulty from its first level: the saved level for the difficulty is
    * reset to 0 and written out before the fade into mode 3.
    */
   private static void restartFromFirstLevel() {
      SettingsState.writeSetting(5 + SettingsState.difficulty, 0);
      levelIndex = 0;
      SettingsState.saveSettings();
      loadTarget = 10;
      loadPhase = 1;
      setMode(3);
   }

   // 32 flags are packed into each int
   private static boolean isBitSet(int bit) {
      // E.g. bit 37 reads word 1, bit 5.
      int word = bit >> 5;
      int shift = bit % 32;
      if ((fullImageActors[word] & 1 << shift) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sound prompt: choosing the first item turns sound and effects on and saves them; any confirm
    * then moves to mode 4.
    */
   private static void updateSoundPrompt(int step) {
      if (step == 0) {
         setItems(3, yesNoItems, 2);
         setSoftKeys(-1, -1);
         Unit.clearGroup(1);
         parseScript(scriptCache[1], 1);
         screenPage = 1;
         needsRepaint = true;
      }

      if (step == 1) {
         handleKeys();
         Unit.updateUnits(1);
         if (isKeyJustPressed(49184)) {
            if (cursor == 0) {
               soundEnabled = true;
               musicOptionOn = true;
               SettingsState.savedSoundEnabled = soundEnabled ? 1 : 0;
               SettingsState.savedMusicOptionOn = musicOptionOn ? 1 : 0;
               SettingsState.saveSettings();
               playSound(22);

               // A 400 ms pause follows the confirm sound before the screen changes.
               try {
                  Thread.sleep(400L);
               } catch (Exception ignored) {
               }
            }

            setMode(4);
         }
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.drawMenuUnits(false);
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
            needsRepaint = false;
         }

         Unit.drawMenuUnits(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      // Step 5 puts the cursor back on the first item.
      if (step == 5) {
         cursor = 0;
      }

   }

   /**
    * Key-prompt dialog: each key mask is turned into an item id, and once HudRenderer reports that
    * item ready the dialog closes into mode 5.
    */
   private static void updateKeyPrompt(int step) {
      if (step == 0) {
         setSoftKeys(-1, -1);
         stopPlayback(0, true);
         HudRenderer.showText(getText(38), 0);
      }

      if (step == 1) {
         // Stays 0 when no listed key was pressed this tick.
         int key = 0;
         if (isKeyJustPressed(1028)) {
            key = 21;
         } else if (isKeyJustPressed(2304)) {
            key = 32;
         } else if (isKeyJustPressed(4112)) {
            key = 23;
         } else if (isKeyJustPressed(8256)) {
            key = 24;
         } else if (isKeyJustPressed(49184)) {
            key = 25;
         } else if (isKeyJustPressed(65536)) {
            key = 26;
         }

         if (HudRenderer.isItemReady(key)) {
            drawBottomBar = true;
            setMode(5);
         }
      }

      if (step == 2) {
         HudRenderer.draw(graphics);
      }

      if (step == 4) {
         HudRenderer.setVisible(false);
      }

      if (step == 5) {
         HudRenderer.setVisible(true);
      }
   }

   /**
    * Both arguments arrive as Object and are cast, so they must be a MIDlet and a Display. The
    * instance is stored statically before initGraphics runs.
    */
   Game(Object midlet, Object display) {
      instance = this;
      loopState = -1;
      paintLock = true;
      this.midlet = (MIDlet)midlet;
      this.display = (Display)display;
      initGraphics();

      arrowKeyMap = new Hashtable();
      keyCodeMap = new Hashtable();
      keyCodeMap.put(new Integer('0'), new Integer(6));
      keyCodeMap.put(new Integer('1'), new Integer(7));
      keyCodeMap.put(new Integer('2'), new Integer(1));
      keyCodeMap.put(new Integer('3'), new Integer(9));
      keyCodeMap.put(new Integer('4'), new Integer(3));
      keyCodeMap.put(new Integer('5'), new Integer(5));
      keyCodeMap.put(new Integer('6'), new Integer(4));
      keyCodeMap.put(new Integer('7'), new Integer(13));
      keyCodeMap.put(new Integer('8'), new Integer(2));
      keyCodeMap.put(new Integer('9'), new Integer(15));
      keyCodeMap.put(new Integer('#'), new Integer(17));
      keyCodeMap.put(new Integer('*'), new Integer(16));
      keyCodeMap.put(new Integer(-7), new Integer(18));
      keyCodeMap.put(new Integer(-6), new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      arrowKeyMap.put(new Integer(-5), new Integer(5));
      arrowKeyMap.put(new Integer(-1), new Integer(1));
      arrowKeyMap.put(new Integer(-2), new Integer(2));
      arrowKeyMap.put(new Integer(-3), new Integer(3));
      arrowKeyMap.put(new Integer(-4), new Integer(4));
      // Both timestamps start at the same moment.
      nextStateTime = System.currentTimeMillis();
      buttonStateTime = nextStateTime;

      gameState = 0;

      returnState = -1;
      pendingState = -1;
      modeChangePending = false;
      stateEntryPending = true;
      stateFrames = 0;
      stateTime = 0;
      // Created last, after all other state is set, with this canvas as its owner.
      keyInput = KeyInput.create(this);
   }


    /*
     * Runs the game as a full-screen MIDP canvas driven by its own thread. startGame seeds the shared
     * Random and starts run, which loops until loopState goes negative and then frees the key
     * buffers and destroys the MIDlet. Each iteration first forces a synchronous repaint. That paint
     * snapshots and ages the per-key counters, measures the frame time into frameDelta and draws the
     * current state with its overlays. The loop then handles the debug menu and state changes and
     * steps the state through runState. runState's phase numbers are 3 when leaving a state, 0 on
     * entering it, 1 to update it, 2 to draw it, 5 on pause and 4 on resume. Pausing sets loopSuspended,
     * which parks run in wait() until handleResume calls notifyAll.
     */
    /**
     * Nearly all state is static and shared between the loop thread and the platform's hide/show
     * callbacks, so the canvas behaves as a single instance.
     */
    public static boolean       pendingFlag;
    public static boolean       holdFlag;
    public static int           giftCounter;
    static boolean              ready;
    static int                  auxX;
    static int                  auxY;
    private static Image[][][]  imageBank;
    private static int[][][]    imageInfo;
    private static int[]        stateValues;
    private static byte[]       recordData;
    private static byte[][]     recordTables;
    private static boolean[]    loadedFlags;
    private static Unit[]     entityList;
    private static int          fpsFrameCount;                      // FPS 统计的帧数
    private static int          fpsValue;                      // 当前 FPS 显示值
    private static int          lastPressClock;
    private static int          loopCount;                      // 主循环计数器

    /**
     * Starts the loop at most once: the guard makes a second call return while loopState is
     * already 0 or more.
     */
    protected final void startGame()
    {
        // 检查是否已初始化
        if (loopState >= 0)
            return;

        screenWidth = 320;
        screenHeight = 240;

        // Both arrays must exist before the thread starts, because paint copies keyCounts into
        // keySnapshot index by index.
        keySnapshot = new byte[keySlotCount];
        keyCounts = new byte[keySlotCount];

        currentMode = 0;

        // 初始化随机数

        // The Random is reused across restarts and only reseeded from the clock.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        } else {
            random.setSeed(System.currentTimeMillis());
        }
        // Set before the thread starts so run's loop condition already holds on its first check.
        loopState = 0;

        new Thread(this).start();
    }

    // Full-screen before the loop starts; run makes the canvas current, once.
    private void initGraphics()
    {
        setFullScreenMode(true);
    }

    /**
     * Switches to full-screen mode and makes this canvas the current displayable only if a Display
     * is known and something else is showing.
     */
    private void setupDisplay()
    {
        {
            setFullScreenMode(true);  // 无状态栏，无命令栏，独占

            // 如果不是当前显示，设置为当前显示
            if( display != null && display.getCurrent() != this )
            {
                display.setCurrent(this);
            }
        }
    }
    // 更新逻辑
    public final void run()
    {
        try
        {
            setupDisplay();
            // Clears the paint lock so the first repaint from the loop is not skipped.
            paintLock = false;

            // 核心循环
            while (loopState >= 0)
            {
                // 暂停中等待唤醒
                if (loopSuspended)
                {  synchronized( instance )
                    { if( loopSuspended ) wait(); }

                    // After waking, the loop re-checks both the exit condition and the pause flag
                    // before doing any work.
                    continue;
                }
                // 强制页面重绘（每帧）
                {  repaint(); serviceRepaints(); }

                if ( keyInput != null ) {
                    keyInput.update();
                }

                loopCount++;

                // lastKeysPressed remembers the last non-zero keysPressed latched by the loop, and ticksSinceKeyPress counts
                // iterations since then.
                if (keysPressed != 0) {
                    lastKeysPressed = keysPressed;
                    ticksSinceKeyPress = 0;
                }
                ticksSinceKeyPress++;
                // keyHoldTicks counts iterations the keysDownPending value has stayed unchanged. For example,
                // when it changes from 0 to 5, keyHoldTicks becomes -1 and stays there. On the next
                // iteration with 5 still held, keyHoldTicks becomes 0 and then grows by one per
                // iteration.
                if (keysHeld != keysDownPending)
                    keyHoldTicks = -1;
                if (keysHeld != 0)
                    keyHoldTicks++;

                // keysPressedPending and keysReleasedPending are latched into keysPressed and keysReleased and then zeroed, so values
                // set between iterations are seen exactly once.
                keysHeld = keysDownPending;
                keysPressed = keysPressedPending & ~keysReleasedPending;
                keysReleased = keysReleasedPending;
                keysDownPending &= ~keysReleasedPending;
                keysPressedPending = 0;
                keysReleasedPending = 0;
                screenTapped = releasePending;
                releasePending = false;

                // In KeyInput mode 1, any bit set in the low 17 bits of the latched value discards
                // it for this iteration.
                if ( keyInput != null && keyInput.mode == 1 && (keysHeld & 0x1FFFF) != 0) {
                    keysDownPending = 0;
                    keysHeld = 0;
                }

                // 调试菜单显示时
                if (debugMenuOpen)
                {
                    if (isKeyJustPressed(1028))
                    {
                        // Selection wraps: with five options, moving up from 0 lands on 4, and
                        // moving down from 4 lands on 0.
                        if (--debugCursor < 0)
                            debugCursor = debugOptionNames.length - 1;
                    }
                    else if (isKeyJustPressed(2304))
                    {
                        if (++debugCursor >= debugOptionNames.length)
                            debugCursor = 0;
                    }
                    else if (isKeyJustPressed( 16416 ))
                    {
                        // anyDebugOption is recomputed as the OR of all switches, so it stays true
                        // while at least one debug option is on.
                        debugOptions[debugCursor] = !debugOptions[debugCursor];

                        anyDebugOption = false;

                        for (int n = 0; n < debugOptionNames.length; n++)
                            anyDebugOption |= debugOptions[n];
                    }
                    else if( hasAnyKeyPressed() ) {
                        // Any other key closes the menu and forces a full-screen clear on the next
                        // paint.
                        debugMenuOpen = false;
                        needsRepaint = true;
                        clearKeys();
                    }
                }
                // 已有选项打开时用快捷键重新打开菜单
                else if (anyDebugOption && isKeyJustPressed( 262144 ))
                {
                    clearKeys();
                    debugMenuOpen = true;
                }
                // 输入按键序列打开调试菜单
                else if (isKeyJustPressed( debugCodeKeys[debugCodeStep] ))
                {
                    // Each correct key advances one step through debugCodeKeys. The step after the last
                    // code opens the menu and restarts the sequence.
                    if (++debugCodeStep == debugCodeKeys.length)
                    {
                        debugCodeStep = 0;
                        clearKeys();
                        debugMenuOpen = true;
                    }
                }
                else if( hasAnyKeyPressed() ) {
                    // 按错键，序列重新开始
                    debugCodeStep = 0;
                }

                // While the debug menu is open the state is neither updated nor switched, and
                // stateFrames and stateTime stand still.
                if (!debugMenuOpen)
                {
                    // The countdown is frozen in states 10, 4 and 3. It requests a repaint exactly
                    // once, on the step from 0 to -1, and then stays negative.
                    if (menuScroll >= 0 && gameState != 10 && gameState != 4 && gameState != 3 && --menuScroll < 0)
                        needsRepaint = true;

                    resolveMode();

                    // The old state gets phase 3 while gameState still names it. Only then is it
                    // copied to returnState and replaced by pendingState, with -1 marking that
                    // nothing is pending.
                    if (modeChangePending) {
                        runState(3);
                        modeChangePending = false;
                        stateEntryPending = true; // 转场标记
                        returnState = gameState;
                        gameState = pendingState;
                        pendingState = -1;
                    }

                    // Counters are zeroed before phase 0, so the new state's entry code sees
                    // stateFrames 0 and stateTime 0.
                    if (stateEntryPending) {
                        stateEntryPending = false;
                        stateFrames = 0;
                        stateTime = 0;
                        runState( 0 );
                    }

                    if ( keyInput != null ) {
                        keyInput.update();
                    }

                    runState( 1 );
                    if (quitRequested) loopState = -1;
                    stateFrames++;
                    // frameDelta comes from the last paint, so stateTime adds up real frame
                    // time in milliseconds, at most 1000 per frame.
                    stateTime += frameDelta;
                }

                // 本帧结束时间，用于调整休眠时间
                long endTime;
                endTime = System.currentTimeMillis();

                // Clamping keeps the measured work time from going negative if loopStartTime is
                // ahead of the clock. On the first pass loopStartTime is 0, so the sleep is the 1 ms
                // minimum.
                loopStartTime = Math.min(loopStartTime, endTime);

                // 固定休眠：0 时让出时间片，>0 时休眠指定时间 (ms)
                if (fixedSleep >= 0)
                    if (fixedSleep == 0)
                        Thread.yield();
                    else
                        Thread.sleep(fixedSleep);
                else
                    // 按目标帧间隔休眠，最少 1 ms
                    Thread.sleep(Math.max(1L, fpsTarget - (endTime - loopStartTime)));

                // 更新入口时间戳
                loopStartTime = System.currentTimeMillis();
            }
        }
        catch( Exception x )
        { loopState = -1; }

        // 回收各种资源
        keySnapshot = null;
        keyCounts   = null;
        entries     = null;
        System.gc();
        midlet.notifyDestroyed();
    } // run

    /**
     * Clears input and, unless already paused, records which frame or sound to return to, then
     * pauses through handleInterrupt and runs phase 5.
     */
    public final void hideNotify() // 移开窗口时
    {
        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        clearKeys();

        if (loopSuspended)
            return;  // 避免重复执行

        resumeSoundId = lastSoundId;
        // While a sound is playing, its id is remembered instead, and resumeDeadline is set to
        // -1.
        if (isSoundPlaying())
        {
            resumeSoundId = Sprite.currentSound();
            resumeDeadline = -1;
        }

        handleInterrupt();
        runState(5);

        // In state 10 the game switches to mode 7 with inMenu set, and the remembered resumeSoundId is
        // dropped.
        if (gameState == 10)
        {
            inMenu = true;
            setMode(7);
            resumeSoundId = -1;
        }
        clearKeys();
    } // hideNotify

    /**
     * Does nothing beyond clearing input unless the game is paused. A resumeDeadline other than
     * -1 is pushed to four draw frames ahead.
     */
    public final void showNotify()
    {
        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        clearKeys(); // 重置按键

        if (!loopSuspended)
            return;

        needsRepaint = true;

        if( resumeDeadline != -1 ) {
            resumeDeadline = animTick + 4;
        }
        handleResume();
        runState(4);
        if (gameState == 3)
            isFading = true;
    }

    /**
     * Sets the pause flag, then blocks the calling thread for 1.5 s before resetting input and
     * running phase 5.
     */
    private void handleInterrupt()
    {
        if( !loopSuspended )
        {
            loopSuspended = true;    // 游戏暂停
        }

        clearKeys();

        try { Thread.sleep( 1500L ); } catch( Exception e ) { }

        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        runState(5);

        if (gameState == 10)
        {
            inMenu = true;
            setMode(7);
        }
    } // handleInterrupt

    /**
     * Timestamps are reset to now so the first frame after a pause measures from the resume, not
     * the whole pause, which would clamp frameDelta to 1000.
     */
    private void handleResume()
    {
        if( loopSuspended )
        {
            frameTime = prevFrameTime = loopStartTime = System.currentTimeMillis();
            loopSuspended = false;      // 唤醒游戏

            // 恢复全屏
            setupDisplay();

            // Requests a full redraw on the next paint; repaint is only issued when no paint is in
            // progress.
            drawPending = true;
            if( !paintLock )
                repaint();

            resetBuffers();
        }

        // 唤醒暂停的主循环
        if( loopState >= 0 )
            synchronized( instance ) {
                try { notifyAll(); } catch( Throwable t ) { throw new IllegalMonitorStateException(); } }

        clearKeys(); // 重置按键

        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        if( !loopSuspended )
            return;

        runState(4);
        if (gameState == 3)
            isFading = true;
    }

    public final void sizeChanged(int width, int height)
    {
    }

    /**
     * Remembers when it last ran. A gap of over 3000 ms between paints is treated as a pause
     * followed by an immediate resume.
     */
    public final void paint( Graphics g )
    {
        backBuffer = g;
        long paintGap = lastPaintTime == 0 ? 0 : System.currentTimeMillis() - lastPaintTime;
        lastPaintTime  = System.currentTimeMillis();

        // 两次 paint 间隔超过 3000 ms 时，按一次暂停和恢复处理
        if( paintGap > 3000 )
        {
            handleInterrupt();

            handleResume();
        }

        // 暂停中或正在绘制时不绘制
        if( loopSuspended || paintLock )
            { drawPending = false; return; }

        // 置位绘制锁
        paintLock = true;

        // 拷贝按键状态
        for( int i = 0; i < keySlotCount; i++ )
        {
            keySnapshot[i] = keyCounts[i];

            if( keyCounts[i] != 0 )
            {
                if( keyCounts[i] < 0 )
                    keyCounts[i] = 0;
                else if( keyCounts[i] < 126 ) {
                    keyCounts[i]++;
                    if( i >= 18 )
                        keyCounts[i] = (byte) -keyCounts[i];
                }
            }
        }

        // While keyBlockTime is positive, the key state is wiped after the snapshot has been taken.
        if( keyBlockTime > 0 )
        {
            if( keyBlockTime != Integer.MAX_VALUE )
                 keyBlockTime -= frameDelta;

            resetBuffers();
        }

        switch( currentMode )
        {
            case 1:
                currentMode = 4;
                break;

            case 2:
                currentMode = 0;
                break;
        }

        resolveMode();

        frameTime = System.currentTimeMillis();

        // 本帧耗时，限制在 0..1000 ms
        frameDelta = (int) (frameTime - prevFrameTime);
        if( frameDelta < 0 ) {
            frameDelta = 0;
        }

        if( frameDelta > 1000 )
            frameDelta = 1000;
        prevFrameTime = frameTime;
        keyClock += frameDelta;
        animTick++;

        try {

            // 绑定 Graphics 对象
            graphics = bufferGraphics = g;

            int i;
            int found = -1;

            // 从尾部找第一个刚按下的键
            for (i = keySlotCount; --i >= 0;) {
                if (keySnapshot[i] == 1)
                {
                    found = i;
                    break;
                }
            }

            if ( found != -1) {
                lastPressClock = keyClock;
            }

            // lastPressClock falls back to 0 once more than pressMemory ms have passed since that press.
            if (keyClock - lastPressClock > pressMemory)
                lastPressClock = 0;

            if (debugMenuOpen)
            {
                drawDebug();
            } else {

                // State 10 never gets the black clear. A pending first draw also sends a pointer
                // release at (-1000, -1000) and zeroes menuScroll.
                if (gameState != 10 && (needsRepaint || drawPending)) {
                    if (drawPending) {
                        pointerReleased( -1000, -1000 );
                        menuScroll = 0;
                    }

                    // 渲染全屏背景
                    graphics.setColor(0);
                    fillRectMirrored( graphics, 0, 0, screenWidth, screenHeight, true);
                }
                int i2;
                runState(2);

                // 右下角图层
                if ( rightSoftKey != -1 && sprites[3] != null && gameState != 16 && gameState != 12 && gameState != 7 && returnState != 7) {

                    i2 = 320 - getLayerFrameWidth( 7, 5, 0, false );
                    int clipY = 240 - getLayerFrameHeight( 7, 5, 0, false );
                    int clipWidth = getLayerFrameWidth( 7, 5, 0, false );
                    int clipHeight = getLayerFrameHeight( 7, 5, 0, false );
                    setClipMirrored( graphics, i2, clipY, clipWidth, clipHeight, true );
                    if (gameState == 5)
                        sprites[3].setPalette(0);
                    else
                        sprites[3].setPalette(1);

                    sprites[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                }

                // 左右软键
                if (sprites != null && sprites[1] != null ) {
                    sprites[1].setPalette( 0 );

                    if (leftSoftKey != -1)
                    {
                        // Drawn at the bottom-left corner and moved 5 px right and up while key 12
                        // is down. The right soft key below does the same mirrored while key 13 is
                        // down.
                        if (leftSoftKey == -2)
                            sprites[7].drawAnimation(graphics, 2, 0, 0 + (keyInput.isKeyDown( 12 ) ? 5 : 0), 240 - (keyInput.isKeyDown( 12 ) ? 5 : 0), 0, 0, 0);
                        else {
                            sprites[1].drawString(graphics, getText(leftSoftKey), 3, screenHeight - 3, 0x24);
                        }
                    }

                    if (rightSoftKey != -1)
                    {
                        int cornerAnim;
                        if (rightSoftKey == -3) {
                            cornerAnim = 4;
                        } else {
                            cornerAnim = 5;
                        }
                        sprites[7].drawAnimation(graphics, cornerAnim, 0, 320 - (keyInput.isKeyDown( 13 ) ? 5 : 0), 240 - (keyInput.isKeyDown( 13 ) ? 5 : 0), 0, 0, 0);
                    }

                }

                // Restores the full-screen clip so the debug overlays are not cut by the soft-key
                // clip.
                setClipMirrored( graphics, 0, 0, 320, 240, true );

                if (debugOptions[1]) {
                    // 已用堆内存 / 总堆内存 (KB)
                    int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                    i2 = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                    if( sprites != null && sprites[1] != null && sprites[1].images != null ) {

                        setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        graphics.setColor(0xFF000000);
                        fillRectMirrored( graphics, 0, 0, screenWidth, 20, true );
                        graphics.setColor(0xFFFFFFFF);
                        int usedKb = i2 - freeKb;
                        drawText(new StringBuffer().append("HEAP = ").append(usedKb).append("K").append(" / ").append(i2).append("K")
                                .append("    usetime :").append(formatElapsedTime()).toString(), 5, 5, 0x14);
                    }
                }
                if (debugOptions[4]) {
                    graphics.setColor( 0x0 );
                    fillRectMirrored( graphics, 0, 0, 70, 14, true );
                    graphics.setColor(0xFFFFFFFF);
                    drawText( new StringBuffer().append("CAM::").append( Integer.toString( menuLength ) ).toString(), 238, 2, 0x14 );
                }
                // Counts paints and, once more than a second has passed, turns them into a rate.
                // For example, 45 paints over 1500 ms gives FPS 30. The bar moves 20 px down when
                // the heap bar is also shown.
                if (debugOptions[0]) {
                    fpsFrameCount++;
                    long now;
                    if ( (now = System.currentTimeMillis()) - fpsStamp > 1000L) {
                        fpsValue = (1000 * fpsFrameCount) / (int) (now - fpsStamp);
                        fpsFrameCount = 0;
                        fpsStamp = now;
                    }
                    if (sprites != null && sprites[1] != null && sprites[1].images != null) {

                        i2 = debugOptions[1] ? 20 : 0;
                        setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        graphics.setColor(0xFF000000);
                        fillRectMirrored( graphics, 0, i2, screenWidth / 3, 20, true );
                        graphics.setColor(0xFFFFFFFF);

                        drawText(new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, i2 + 5, 0x14);
                    }
                }

                Sprite.advanceFrame();

                // With any debug option on, drawDebug is called again on top of the finished frame.
                if (anyDebugOption)
                    drawDebug();
            }
        } catch (Exception e) { loopState = -1; } // 渲染出错，终止游戏
        // Always reached, since exceptions are caught above. The lock is released and the paint
        // Graphics is dropped so it is not kept after paint returns.
        paintLock = false;  // 还原绘制锁

        backBuffer = null;

        drawPending = false;
    } // paint

    /**
     * Zeroes both key arrays. The null check covers calls made after run has released them.
     */
    public static void resetBuffers() {
        if( keySnapshot != null && keyCounts != null )
            for( int i = 0; i < keySlotCount; i++ )
                keySnapshot[i] = keyCounts[i] = 0;
    }

    // 除以 256 并四舍五入
    static final int fixedToInt(int n)
    {
        // Rounds half up in 8.8 fixed point: 383 gives 1 and 384 gives 2. The arithmetic shift
        // also rounds negatives upward, so -129 gives -1.
        return ( n + 128 ) >> 8;
    }

    private static boolean sameDirection( int s1, int s2 )
    {
        // The XOR's sign bit is set only when the signs differ. Zero counts as non-negative, so
        // (0, -1) is false.
        return ( s1 ^ s2 ) >= 0;
    }

    /**
     * A duration outside 1..10000 shows the text untimed and also pauses scriptRunner. clearBanner unpauses
     * it when the banner goes.
     */
    public static void showTimedText( int textId, int duration ) {
        showBanner( getText( textId ), 4, duration, true );
        if( ( duration <= 0 || duration > 10000 ) && scriptRunner != null )
            scriptRunner.pause();
    }

    public static void showCount( int count )
    {
        // Level 7 counts out of 8 and ignores counts above 8; other levels count out of 5. For
        // example, count 3 on level 2 appends " 3/5" to the text.
        if( levelIndex == 7 && count > 8 )
            return;

        // The banner parameter array must hold at least 14 slots; a shorter or missing one is
        // replaced.
        if (bannerState == null || bannerState != null && bannerState.length < 14)
        {
            bannerState = null;
            bannerState = new int[14];
        }

        // Slot 0 holds a string id, and slots 12 and 13 hold follow-up ids that clearBanner shows
        // in turn. Both follow-ups are emptied here.
        bannerState[0] = 11264;

        bannerState[12] = 0;
        bannerState[13] = 0;

        playSound( 22 );

        showBanner( new StringBuffer().append( getText( 11264 ) ).append( " " ).append( count ).append( '/' ).append( levelIndex == 7 ? 8 : 5 ).toString(), 4, 40, true );

    } // showCount

    private static void showBanner( String text, int step, int duration, boolean jc )
    {

        // A null text clears the banner instead of showing one.
        if( text == null )
        {
            clearBanner();
            return;
        }

        if( bannerState == null || bannerState != null && bannerState.length < 14 )
        {
            bannerState = null;
            bannerState = new int[14];
        }

        // Slot 1 holds the text length, slot 2 the number of characters already revealed, and slot
        // 3 the duration.
        bannerState[1] = text.length();
        bannerState[2] = 0;

        bannerState[4] = 100;

        bannerState[5] = 1;

        // 有效时长时按时长显示，否则一次显示全部并放到底部
        if( duration > 0 && duration <= 10000 )
        {
            bannerState[3] = duration;
        }
        else
        {
            // Untimed banners are revealed in full at once, get duration 10000 and slot 9 set, and
            // are forced to the step-5 layout.
            bannerState[9]  = 1;
            bannerState[3]  = 10000;
            bannerState[2]  = bannerState[1];
            step = 5;
        }

        bannerText = text;

        // Only step 5 selects the lower position (160, 270); every other step uses (160, 90).
        switch( step )
        {
            // 底部
            case 5:
                bannerState[6] = 160;
                bannerState[7] = 270;
                bannerState[8] = 33;
                return;

            // 顶部
            default:
                bannerState[6] = 160;
                bannerState[7] = 90;
                bannerState[8] = 3;
                return;
        }

    } // showBanner

    private static void clearBanner()
    {
        // 清空显示
        bannerText = null;

        // Chains queued banners. A non-zero slot 0 shows the id in slot 12 and clears both slots.
        // Once those are empty, slot 13 is shown. With nothing left, centreCountdown is set to 5000 and
        // Unit.debugMode is turned off.
        if (isCurrentKindThree())
        {
            if (bannerState[0] != 0 && bannerState[12] != 0 && bannerState[13] != 0)
            {
                bannerState[0] = 0;
                showBanner( getText( bannerState[12] ), 4, 40, true );
                bannerState[12] = 0;
            }
            else if (bannerState[0] != 0 && bannerState[12] != 0 && bannerState[13] == 0)
            {
                bannerState[0] = 0;
                showBanner( getText( bannerState[12] ), 4, 40, true );
                bannerState[12] = 0;
            }
            else if (bannerState[0] == 0 && bannerState[12] == 0 && bannerState[13] != 0)
            {
                showBanner( getText( bannerState[13] ), 4, 40, true );
                bannerState[13] = 0;
            }
            else if (bannerState[0] == 0 && bannerState[12] == 0 && bannerState[13] == 0)
            {
                centreCountdown = 5000;
                Unit.debugMode = false;
            }

        }

        sprites[1].setAlpha( 0, 0xFF );
        if( bannerState == null )
        {
            return;
        }

        // These resets run after any chained showBanner call above, so they also apply to the
        // banner just queued.
        bannerState[4] = 100;
        bannerState[3] = 0;
        bannerState[9]  = 0;

        if( scriptRunner != null )
        {
            scriptRunner.unpause();
        }

    } // clearBanner

    // 返回 1=到达上限，0=降到 0，2=进行中
    public static int updatePageTimer() {
        // dirtyFlag starts false, so the first call only counts down from pageIndex. Each call
        // after the timer ends restarts at 50 and then counts down in the same call.
        if (dirtyFlag)
        {
            pageCount = 50;
            pageSize = 100;
            pageIndex = pageCount;
            dirtyFlag = false;
        }

        pageIndex--;
        // A double tap adds 15, a net gain of 14 for that call. Starting from 50 with a tap every
        // call, the values are 64, 78, 92 and then 106, which is clamped to 100 and returns 1.
        if (isDoubleTapped( 0x4020 ))
        {
            pageIndex += 15;
        }

        if (pageIndex >= pageSize)
        {
            pageIndex = pageSize;
            dirtyFlag = true;
            return 1;
        }
        // Without taps, the timer reaches 0 on the 50th call after a restart.
        if (pageIndex <= 0)
        {
            pageIndex = 0;
            dirtyFlag = true;
            return 0;
        }

        return 2;
    }

    // 按 h / w 的比例裁切宽度后绘制 sprites[42]
    public static void drawPanel( Graphics g, int x, int y, int w, int h ) {
        int clipLeft = x - 29;
        // The clip is a 58 px window starting 29 px left of x, cut to h/w of its width. For
        // example, h=1 and w=2 leaves 29 px.
        int clipWidth = h * 58 / w;
        setClipMirrored( g, clipLeft, 0, clipWidth, 240, true );

        sprites[42].drawAnimation( g, 147, 0, x, y, 0, 0, 0 );

        setClipMirrored( g, 0, 0, 320, 240, true );

    }

    public static void setDelayedTwo() {
        delayedActions = 2;
    }

    // 用单色图像铺满画面
    private static void drawOverlay(int color) {
        if (iconImage == null)
        {
            int size = 38400;
            int[] pixels = new int[38400];
            while (size > 0) {
                size--;
                pixels[size] = color;
            }
            iconImage = Image.createRGBImage(pixels, 160, 240, true);
        }

        for (int i = 0; i < 2; i ++){
            for (int j = 0; j < 4; j++){
                drawImageMirrored(graphics, iconImage, i * 160, j * 240, 20, true);
            }
        }
        iconImage = null;
    }

    /**
     * Drops any cached fill image and cancels pending delayed actions.
     */
    public static void resetIcon() {
        iconImage = null;
        delayedActions = 0;
    }

    // 画粗线：沿主方向的垂直方向平移画 s 条线
    static void drawThickLine( Graphics g, int s, int x1, int y1, int x2, int y2, int color ) {
        // The offset goes across the main direction: vertical for mostly horizontal lines,
        // horizontal otherwise. Offsets run from -s/2 to s/2-1, so s=4 draws offsets -2 to 1.
        int spanX = Math.abs(x2 - x1);
        int spanY = Math.abs(y2 - y1);
        int half = s >> 1;

        g.setColor( color );
        for (int i = -half; i < half; i++){
            if (spanX > spanY)
                drawLineMirrored( g, x1, y1 + i, x2, y2 + i, true );
            else
                drawLineMirrored( g, x1 + i, y1, x2 + i, y2, true );
        }
    }

    // 二分查找 tanValue 不大于 value 的最大角度
    private static int findAngle(int start, int end, int value) {

        // Assumes tanValue increases over [start, end]. The search narrows to two neighbours, then
        // returns end if its value is already reached.
        while (start + 1 < end) {
            int mid = (start + end) >> 1;
            if (value > tanValue(mid))
                start = mid;
            else
                end = mid;
        }
        if (value >= tanValue(end))
            return end;
        else
            return start;
    }

    /**
     * Divides the value a quarter turn away by the value at the angle, scaled by 256. It gives
     * Integer.MAX_VALUE where the divisor is 0.
     */
    static int tanValue(int angle) {
        int sinVal = sinValue(angle);
        if (sinVal == 0)
            return Integer.MAX_VALUE;
        else
            return (sinValue(angle90 - angle) << 8) / sinVal;
    }

    // 查表三角函数，angle360 为一整周
    static int sinValue(int angle)
    {
        // Negative angles are mirrored, and the mask wraps angles into one turn, which requires
        // angle360 to be a power of two.
        if (angle < 0)
            angle = -angle;

        angle &= angle360 - 1;

        // Only the first quarter is stored. The signs applied per quarter are +, -, - and +, the
        // same pattern as a cosine.
        if (angle <= angle90)
            return sineTable[angle];

        if (angle < angle180)
            return -sineTable[angle180 - angle];

        if (angle <= angle270)
            return -sineTable[angle - angle180];
        else
            return sineTable[angle360 - angle];
    }

    // 取 [min, max) 内的随机数
    static int randomRange(int min, int max)
    {
        // Equal bounds return min without drawing from the generator. Otherwise nextInt is made
        // non-negative and reduced modulo the range. For example, min 3 and max 7 gives 3 plus n
        // % 4, in 3..6.
        if (max == min)
            return max;
        int roll = random.nextInt();

        if (roll < 0)   roll = -roll;

        return min + roll % (max - min);
    }


    /*
     * Gathers fixed-point geometry helpers, a reader for packed resource files that may be split
     * across several numbered files, and drawing wrappers that turn logical screen coordinates a
     * quarter turn onto the device. Several helpers return extra results through static fields
     * (intersectX, bezierX, bezierY, edgePoints) rather than return values, so callers must read those
     * right after the call. Resource reading shares one open stream plus position state: openResource
     * must run before readData, which seeks by the offset table read from the file header.
     * computeAngle needs maxPercent and the angle constants set before its first call, because it
     * builds its table once.
     */

   // Lazily builds the arctangent lookup table, then maps the vector (dx, dy) to an angle
   static int computeAngle(int dx, int dy) {
      // Built only on the first call; later changes to maxPercent or the angle constants do not
      // rebuild it.
      if(angleTable == null) {
         angleTable = new int[maxPercent + 1];

         for(int i = 0; i < maxPercent + 1; ++i) {
            angleTable[i] = maxPercent > 0?(i > 0?findAngle(0, angle90, i * maxPercent / maxPercent):(i == 0?0:findAngle(angle270, angle360, i * maxPercent / maxPercent))):(maxPercent == 0?(i > 0?angle90:(i == 0?0:angle270)):(i > 0?findAngle(angle90, angle180, i * maxPercent / maxPercent):(i == 0?angle180:findAngle(angle180, angle270, i * maxPercent / maxPercent))));
         }
      }

      // Angles are measured from +x (0) through +y (angle90), -x (angle180) and -y (angle270);
      // the zero vector returns 0.
      if(dx == 0) {
         if(dy > 0) {
            return angle90;
         } else {
            return dy == 0?0:angle270;
         }
      } else if(dx > 0) {
         if(dy >= 0) {
            // The table index is the smaller component over the larger, scaled to 0..maxPercent,
            // so one octant table covers all eight by reflection; for dx == dy the index is
            // maxPercent, the table's last slot.
            return dx >= dy?angleTable[dy * maxPercent / dx]:angle90 - angleTable[dx * maxPercent / dy];
         } else if(dx >= -dy) {
            return angle360 - angleTable[-dy * maxPercent / dx];
         } else {
            dy = 0 - dy;
            return angle270 + angleTable[dx * maxPercent / dy];
         }
      } else if(dy >= 0) {
         if(0 - dx >= dy) {
            return angle180 - angleTable[dy * maxPercent / (0 - dx)];
         } else {
            return angle90 + angleTable[(0 - dx) * maxPercent / dy];
         }
      } else if(0 - dx >= 0 - dy) {
         return angle180 + angleTable[(0 - dy) * maxPercent / (0 - dx)];
      } else {
         dy = 0 - dy;
         return angle270 - angleTable[(0 - dx) * maxPercent / dy];
      }
   }

   /**
    * Each branch shifts value right by an even count 2k so the table index lands in 64..255
    * (0..255 for the smallest range), then shifts the entry left by k relative to the >> 4 base
    * case. Example: 1000 takes sqrtTable[250] >> 3. Negative input returns 0.
    */
   static int lookupScaled(int value) {
      if(value >= 65536) {
         if(value >= 16777216) {
            if(value >= 268435456) {
               return value >= 1073741824?sqrtTable[value >> 24] << 8:sqrtTable[value >> 22] << 7;
            } else {
               return value >= 67108864?sqrtTable[value >> 20] << 6:sqrtTable[value >> 18] << 5;
            }
         } else if(value >= 1048576) {
            return value >= 4194304?sqrtTable[value >> 16] << 4:sqrtTable[value >> 14] << 3;
         } else {
            return value >= 262144?sqrtTable[value >> 12] << 2:sqrtTable[value >> 10] << 1;
         }
      } else if(value >= 256) {
         return value >= 4096?(value >= 16384?sqrtTable[value >> 8]:sqrtTable[value >> 6] >> 1):(value >= 1024?sqrtTable[value >> 4] >> 2:sqrtTable[value >> 2] >> 3);
      } else {
         return value >= 0?sqrtTable[value] >> 4:0;
      }
   }

   /**
    * bounds is ordered min x, min y, max x, max y; rectangles that only touch at an edge still
    * count as overlapping.
    */
   static final boolean rectsOverlap(int[] bounds, int minX, int minY, int maxX, int maxY) {
      if(bounds[2] < minX) {
         return false;
      } else if(bounds[0] > maxX) {
         return false;
      } else if(bounds[3] < minY) {
         return false;
      } else if(bounds[1] > maxY) {
         return false;
      } else {
         return true;
      }
   }

   // Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); stores the crossing x in intersectX
   static int lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // dx2 is x3 - x4, reversed from dx1, which keeps the sign pattern of the determinant below
      // consistent.
      long dx1 = x2 - x1;
      long dx2 = x3 - x4;
      int maxX;
      // After this step maxX holds the larger x of the first segment and x2 the smaller, for a
      // cheap bounding-box rejection.
      if(dx1 < 0L) {
         maxX = x1;
      } else {
         maxX = x2;
         x2 = x1;
      }

      if(dx2 > 0L) {
         if(maxX < x4 || x3 < x2) {
            return 0;
         }
      } else if(maxX < x3 || x4 < x2) {
         return 0;
      }

      long dy1 = y2 - y1;
      long dy2 = y3 - y4;
      int minY;
      // Here minY and y2 take the smaller and larger y of the first segment, the same trick as for
      // x.
      if(dy1 < 0L) {
         minY = y2;
         y2 = y1;
      } else {
         minY = y1;
      }

      if(dy2 > 0L) {
         if(y2 < y4 || y3 < minY) {
            return 0;
         }
      } else if(y2 < y3 || y4 < minY) {
         return 0;
      }

      long offsetX = x1 - x3;
      long offsetY = y1 - y3;
      // numeratorA / denominator is the crossing's fraction along the first segment, and
      // numeratorB / denominator along the second; each must lie in 0..1 whatever the
      // denominator's sign.
      long numeratorA = dy2 * offsetX - dx2 * offsetY;
      long denominator = dy1 * dx2 - dx1 * dy2;
      if(denominator > 0L) {
         if(numeratorA < 0L || numeratorA > denominator) {
            return 0;
         }
      } else if(numeratorA > 0L || numeratorA < denominator) {
         return 0;
      }

      long numeratorB = dx1 * offsetY - dy1 * offsetX;
      if(denominator > 0L) {
         if(numeratorB < 0L || numeratorB > denominator) {
            return 0;
         }
      } else if(numeratorB > 0L || numeratorB < denominator) {
         return 0;
      }

      // A zero denominator only gets here when both numerators are also zero, so -1 means the
      // segments are collinear and overlapping.
      if(denominator == 0L) {
         return -1;
      } else {
         long scaled = numeratorA * dx1;
         // rounds the division to the nearest value
         long half = (scaled ^ denominator) >= 0L?denominator >> 1:-denominator >> 1;
         intersectX = (int)(x1 + (scaled + half) / denominator);
         return 1;
      }
   }

   /**
    * The weights passed in sum to maxPercent squared while the divisor is fixed at 65536, so the
    * result is a plain blend only when maxPercent is 256.
    */
   private static final int weightedSum(int start, int control, int end, int weightMid, int weightStart, int weightEnd) {
      return (start * weightStart + 2 * control * weightMid + end * weightEnd) / 65536;
   }

   /**
    * Evaluates a quadratic curve at parameter t in 0..maxPercent. The x result goes to bezierX
    * and the y result to bezierY. t is reused to hold t times (maxPercent - t), the middle weight
    * that weightedSum doubles.
    */
   static void setBezierPoints(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
      int inverse = maxPercent - t;
      int weightEnd = t * t;
      t *= inverse;
      inverse *= inverse;
      bezierX = weightedSum(x0, x1, x2, t, inverse, weightEnd);
      bezierY = weightedSum(y0, y1, y2, t, inverse, weightEnd);
   }

   /**
    * Multiplies by a value with 8 fractional bits and rounds to nearest: 384 (1.5) times 512 gives
    * (196608 + 128) >> 8 = 768.
    */
   private static int mulShift(int value, int factor) {
      long product = (long)value * factor;
      return (int)(product + 128L >> 8);
   }

   /**
    * Divides and returns 8 fractional bits, rounded by working at one extra bit and halving: 3
    * over 2 gives (1536 / 2 + 1) >> 1 = 384, which is 1.5.
    */
   private static int divShift(int value, int divisor) {
      long scaled = (long)value << 8;
      scaled <<= 1;
      return (int)(scaled / divisor + 1L) >> 1;
   }

   // Clips the line through (x1,y1)-(x2,y2) to the given rectangle and stores the end points in edgePoints
   static int clipSegment(int x1, int y1, int x2, int y2, int left, int top, int width, int height) {
      // The whole line through the two points is clipped, not just the segment between them; the
      // input points only set its direction. Returns 0 if the line misses, 2 if both clipped ends
      // coincide, otherwise 4.
      int right = left + width;
      int bottom = top + height;
      int startX;
      int startY;
      int endX;
      int endY;
      if(x1 - x2 == 0) {
         if(x2 < left || x2 > right) {
            return 0;
         }

         startX = x2;
         startY = top;
         endX = startX;
         endY = bottom;
      } else {
         int slope;
         // A slope that rounds to zero in 8.8 fixed point is treated as a horizontal line spanning
         // the full width.
         if((slope = divShift(y1 - y2, x1 - x2)) == 0) {
            if(y2 < top || y2 > bottom) {
               return 0;
            }

            startX = left;
            startY = y2;
            endX = right;
            endY = startY;
         } else {
            // intercept is the line's y at x = 0, so y = slope * x / 256 + intercept.
            int intercept = -mulShift(slope, x2) + y2;
            startX = left;
            // If the line leaves the rectangle through the top or bottom before reaching the left
            // edge, the start is moved to that edge and its x solved from the line equation.
            if((startY = mulShift(slope, startX) + intercept) < top || startY > bottom) {
               startY = startY < top?top:bottom;
               if((startX = divShift(intercept - startY, -slope)) < left || startX > right) {
                  return 0;
               }
            }

            endX = right;
            if((endY = mulShift(slope, endX) + intercept) < top || endY > bottom) {
               endY = endY < top?top:bottom;
               if((endX = divShift(intercept - endY, -slope)) < left || endX > right) {
                  return 0;
               }
            }
         }
      }

      edgePoints[0][0] = startX;
      edgePoints[0][1] = startY;
      edgePoints[1][0] = endX;
      edgePoints[1][1] = endY;
      int result = 2;
      if(startX != endX || startY != endY) {
         result = 4;
      }

      return result;
   }

   private static void ensureOpen(String name) {
      // Reopens the first file of a resource only when nothing is open or the name differs, so
      // repeated reads of one resource keep their position.
      if(resourceStream == null || name == null || name.compareTo(openResourceName) != 0) {
         resourceSource = 1;
         openStream(name, 0, null, 0);
      }

   }

   private static InputStream openStream(String name, int index, byte[] buffer, int length) {
      cachedBytes = null;
      pendingCount = 0;
      if(resourceStream != null) {
         // A different name discards the offset table; the same name at another chunk index only
         // closes the stream and keeps the table.
         if(name == null || name.compareTo(openResourceName) != 0) {
            resetStream();
         } else {
            // Same name and chunk index returns the already open stream without moving its
            // position.
            if(resourceIndex == index) {
               return resourceStream;
            }

            closeStream();
         }
      }

      if(resourceStream == null) {
         try {
            if(index > 0) {
               // Chunk files after the first take the index as a suffix, so chunk 2 of "data"
               // opens "data.2".
               name = name + "." + index;
            }

            InputStream stream = openResourceStream(name);
            resourceIndex = index;
            stream.markSupported();
            if(index == 0) {
               openResourceName = name;
               resourceChunk = stream.available();
               // header: little-endian entry count followed by one 32-bit offset per entry
               int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
               stream.available();
               offsetTable = new int[count];

               for(int i = 0; i < count; ++i) {
                  int offset = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                  offsetTable[i] = offset;
               }

               // Only the first file has a header; its position starts at the first entry's
               // offset, while later chunks start at 0. A failed open leaves resourceStream null
               // and returns null.
               chunkPosition = offsetTable[0];
            } else {
               chunkPosition = 0;
            }

            resourceStream = stream;
         } catch (Throwable e) {
            ;
         }
      }

      return resourceStream;
   }

   private static void closeStream() {
      try {
         if(resourceStream != null) {
            try {
               resourceStream.close();
            } catch (Throwable e) {
               ;
            }

            resourceStream = null;
            currentStream = null;
         }
      } catch (Throwable e) {
         ;
      }

   }

   private static void resetStream() {
      closeStream();
      openResourceName = null;
      offsetTable = null;
   }

   private static int seekChunk(int entry) {
      int position = offsetTable[entry];
      int length = offsetTable[entry + 1] - position - 1;
      int chunk = 0;

      try {
         // Strips whole chunk sizes off the offset: with chunk size 100, offset 250 becomes chunk
         // 2 at position 50, and offset 100 becomes chunk 1 at position 0, its first byte.
         while(position >= resourceChunk) {
            position -= resourceChunk;
            ++chunk;
         }

         InputStream stream;
         (stream = openStream(openResourceName, chunk, null, 0)).available();
         // Streams can only skip forward, so seeking behind the current position reopens the chunk
         // from its start.
         if(chunkPosition > position) {
            closeStream();
            stream = openStream(openResourceName, chunk, null, 0);
         }

         stream.skip(position - chunkPosition);
         // The entry's first byte is consumed here into frameIndex, which is why the returned
         // length is one less than the gap between offsets.
         frameIndex = stream.read() & 255;
         chunkPosition = position + 1;
      } catch (Throwable e) {
         ;
      }

      return length;
   }

   private static byte[] readBytes(String name, int entry, boolean flag) {
      byte[] data = null;
      ensureOpen(name);

      try {
         int remaining = seekChunk(entry);
         InputStream stream;
         // Each read is capped by what the current chunk file still holds; when that runs out the
         // loop opens the next numbered chunk and continues.
         int available = (stream = resourceStream).available();
         int offset = 0;
         data = new byte[remaining];

         while(remaining > 0) {
            int read = readInto(stream, data, offset, Math.min(remaining, available));
            offset += read;
            chunkPosition += read;
            if((remaining -= read) == 0 || read == -1) {
               return data;
            }

            // continue in the next chunk file
            available = (stream = openStream(name, resourceIndex + 1, null, 0)).available();
         }
      } catch (Throwable e) {
         ;
      }

      return data;
   }

   private static int readInto(InputStream stream, byte[] buffer, int offset, int length) {
      try {
         return stream.read(buffer, offset, length);
      } catch (Exception e) {
         return -1;
      }
   }

   private static int readByte() {
      // The position counter advances even when the read fails, in which case 0 is returned
      // instead of -1.
      ++chunkPosition;

      int value;
      try {
         value = currentStream.read();
      } catch (Exception e) {
         value = 0;
         return value;
      }

      return value;
   }

   private static int readFully(byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = currentStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
         ;
      }

      // The full requested length is added to the position even if an exception cut the copy
      // short.
      chunkPosition += length;
      return length;
   }

   static final void openResource(String name) {
      ensureOpen(name);
   }

   private static InputStream openResourceStream(String name) {
      Object stream;
      if(resourceSource == 3) {
         stream = new ByteArrayInputStream((byte[])null, 0, ((Object[])null).length);
      } else if(resourceSource != 2 && resourceSource == 1) {
         // Looks up the name through the class's resource lookup, so names resolve against the
         // application's packaged files.
         stream = "".getClass().getResourceAsStream(name);
      } else {
         stream = null;
      }

      return (InputStream)stream;
   }

   static void releaseResources() {
      resetStream();
      if(resourceSource == 3) {
         cachedBytes = null;
      }

      // Dropping the offset table and stream first lets the collection requested here reclaim
      // them.
      System.gc();
   }

   /**
    * Reads from the resource opened last, so openResource must have been called with the wanted
    * name.
    */
   static final byte[] readData(int entry) {
      return readBytes(openResourceName, entry, false);
   }

   private static Object readObject(int entry) {
      return readValue(new ByteArrayInputStream(readData(entry)));
   }

   /**
    * Entries are decoded as UTF-8; an index past the end or a failed decode yields an empty
    * string.
    */
   static String getString(int index) {
      if(index >= entries.length) {
         return "";
      } else {
         try {
            return new String(entries[index], "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static void syncGraphics() {
      graphics = bufferGraphics;
   }

   private static void setRgb(Graphics g, int red, int green, int blue) {
      g.setColor(red << 16 | green << 8 | blue);
   }

   static final int getClipX(Graphics g, boolean rotated) {
      // With rotation, the logical x start is the device clip's y, matching the quarter-turn
      // mapping used by the drawing helpers below.
      return rotated?g.getClipY():g.getClipX();
   }

   static final int getClipY(Graphics g, boolean rotated) {
      int result;
      if(rotated) {
         // Inverts the mapping device x = screenWidth - y - height to recover the logical y of the
         // clip's top.
         result = Layer.screenWidth;
         result -= g.getClipX();
         result -= g.getClipWidth();
      } else {
         result = g.getClipY();
      }

      return result;
   }

   static final int getClipWidth(Graphics g, boolean rotated) {
      return rotated?g.getClipHeight():g.getClipWidth();
   }

   static final int getClipHeight(Graphics g, boolean rotated) {
      return rotated?g.getClipWidth():g.getClipHeight();
   }

   /**
    * Ignores the flag and always maps logical (x, y, w, h) to device (screenWidth - y - h, x, h,
    * w); with screenWidth 240, (10, 20, 30, 40) becomes (180, 10, 40, 30).
    */
   static final void clipRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.clipRect(Layer.screenWidth - y - height, x, height, width);
   }

   static final void setClipMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.setClip(Layer.screenWidth - y - height, x, height, width);
   }

   static final boolean isNotNull(Graphics g) {
      return g != null;
   }

   static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2, boolean rotated) {
      // Lines use screenWidth - y - 1 because a line covers the pixel at y itself, unlike a filled
      // area of a given height.
      g.drawLine(Layer.screenWidth - y1 - 1, x1, Layer.screenWidth - y2 - 1, x2);
   }

   static final void fillRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.fillRect(Layer.screenWidth - y - height, x, height, width);
   }

   static final void drawRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      // The extra -1 accounts for drawRect covering one more pixel than its width.
      g.drawRect(Layer.screenWidth - y - height - 1, x, height, width);
   }

   static final void drawRoundedRect(Graphics g, int x, int y, int width, int height, int unused) {
      // Rounded shapes use screenHeight rather than Layer.screenWidth for the mapping, and a fixed
      // 15 by 20 corner arc.
      g.drawRoundRect(screenHeight - y - height, x, height, width, 15, 20);
   }

   static final void fillRoundedRect(Graphics g, int x, int y, int width, int height, int unused) {
      g.fillRoundRect(screenHeight - y - height, x, height, width, 15, 20);
   }

   static final void fillArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean rotated) {
      // The start angle is turned back 90 degrees so arcs keep their logical orientation after the
      // quarter turn.
      g.fillArc(Layer.screenWidth - y - height, x, height, width, startAngle - 90, arcAngle);
   }

   static final void drawArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean rotated) {
      g.drawArc(Layer.screenWidth - y - height, x, height, width, startAngle - 90, arcAngle);
   }

   // Replaces the VCENTER anchor bit with BASELINE
   private static final int adjustAnchor(int anchor) {
      // drawString and drawChar do not accept VCENTER, so the baseline is used instead.
      if((anchor & 2) != 0) {
         anchor = anchor & -3 | 64;
      }

      return anchor;
   }

   private static void drawText(String text, int x, int y, int anchor) {
      anchor = adjustAnchor(anchor);

      try {
         graphics.drawString(text, x, y, anchor);
      } catch (Exception e) {
         ;
      }

   }

   private static void drawMarker(int x, int y, int anchor) {
      anchor = adjustAnchor(anchor);

      try {
         graphics.drawChar('*', x, y, anchor);
      } catch (Exception e) {
         ;
      }

   }

   static final void drawImageMirrored(Graphics g, Image image, int x, int y, int anchor, boolean rotated) {
      try {
         if(rotated) {
            int width = image.getWidth();
            int height = image.getHeight();
            int destX = Layer.screenWidth - y;
            int destY = x;
            if(width >= image.getWidth()) {
               width += image.getWidth() - width;
            }

            if(height >= image.getHeight()) {
               height += image.getHeight() - height;
            }

            if(height > 0 && width > 0) {
               try {
                  // Transform 5 is a 90-degree rotation; the TOP | RIGHT anchor (24) puts the
                  // image's right edge at screenWidth - y, its logical top.
                  g.drawRegion(image, 0, 0, width, height, 5, destX, destY, 24);
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            // Unrotated images are drawn with the TOP | LEFT anchor (20).
            g.drawImage(image, x, y, 20);
         }
      } catch (Exception e) {
         ;
      }

   }

   static final void fillTriangleMirrored(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean rotated) {
      // Edges are traced before filling so thin triangles still show their outline.
      drawLineMirrored(g, x1, y1, x2, y2, true);
      drawLineMirrored(g, x1, y1, x3, y3, true);
      drawLineMirrored(g, x3, y3, x2, y2, true);
      g.fillTriangle(Layer.screenWidth - y1 - 1, x1, Layer.screenWidth - y2 - 1, x2, Layer.screenWidth - y3 - 1, x3);
   }

   static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }

   static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform, int unused, boolean rotated) {
      if(rotated) {
         int rotatedHeight = height;
         // Turning the canvas toggles the axis-swap bit 4; when it is already set it is cleared
         // and bits 2 and 1 are flipped instead.
         if((transform & 4) != 0) {
            rotatedHeight = width;
            int swapped = transform & -5;
            int flipped;
            if((swapped & 2) != 0) {
               flipped = swapped & -3;
            } else {
               flipped = swapped | 2;
            }

            if((flipped & 1) != 0) {
               transform = flipped & -2;
            } else {
               transform = flipped | 1;
            }
         } else {
            transform |= 4;
         }

         int oldX = x;
         // The position uses the drawn height after the swap, so the image's far edge lands on
         // screenWidth - y.
         x = Layer.screenWidth - y - rotatedHeight;
         y = oldX;
      }

      if(transform != 0) {
         int oldWidth = 0;
         // With an axis swap the rescaled buffer has width and height exchanged, and it is drawn
         // from offset 0 with the new width as its row stride.
         if((transform & 4) != 0) {
            oldWidth = width;
            width = height;
            height = scanLength;
            scanLength = width;
         }

         rgb = Layer.transform(rgb, width, height, transform, null);
         if((transform & 4) != 0) {
            height = oldWidth;
         }
      }

      g.drawRGB(rgb, 0, scanLength, x, y, width, height, processAlpha);
   }

   static final int getDisplayColor(int color) {
      return graphics.getDisplayColor(color);
   }

   // The colour an image keeps for a fill of color, read back from a one-pixel image: what
   // getDisplayColor tells, also where the host answers it only on the screen's own Graphics.
   static int shownColor(int color) {
      Image probe = Image.createImage(1, 1);
      Graphics g = probe.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, 1, 1);
      int[] rgb = new int[1];
      probe.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0];
   }

   static final void getImageRgb(Image image, int[] rgb, int scanLength, int x, int y, int width, int height) {
      // Always copies from the image's top-left corner into the start of rgb, whatever x and y
      // say.
      image.getRGB(rgb, 0, scanLength, 0, 0, width, height);
   }

   /**
    * Returns the offset just past the written byte so calls can be chained.
    */
   static int writeByte(byte[] buffer, int offset, byte value) {
      buffer[offset++] = value;
      return offset;
   }

   static byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   static short readShort(byte[] buffer, int offset) {
      // Little-endian; the cast makes it signed, so bytes 255, 255 give -1.
      return (short)((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
   }

   /**
    * Little-endian 32-bit read: bytes 1, 0, 0, 0 give 1.
    */
   static int readInt(byte[] buffer, int offset) {
      return (buffer[offset++] & 255) | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }


    /*
     * Runs as a MIDP Canvas that also implements Runnable, with all of its state held in static
     * fields. Packed resource data is parsed by readValue and readBlock, and their little-endian
     * readers count every consumed byte in bytesConsumed. loadBlock turns a block of offset-indexed
     * strings into a String array, which getText then serves by id. Persistence helpers keep one
     * byte record per RecordStore. Drawing helpers fill tiles and gradients and produce scaled or
     * re-alpha'd pixel strips, and transformPixels publishes its output geometry in static fields,
     * with transformFlags bits choosing which transform and scale steps run.
     */
    private static boolean enabled;
    private static boolean visible;
    private static byte[] dataBytes;
    private static byte[] saveBytes;
    static String label;
    private static long lastTime;
    static int baseSize;
    static int counter;
    private static boolean modeOneRequested;
    private static boolean modeTwoRequested;
    private static boolean modeThreeRequested;

    /**
     * Reads one self-describing value. The header byte packs kind in the high nibble, the value
     * type in the low 3 bits, and bit 3 selects a 16-bit length instead of an 8-bit one. For
     * example, header 0x12 means kind 1, type 2 and an 8-bit length, so an int[] whose elements
     * are stored as 16-bit values. Any exception at this level makes it return null, because
     * result is only assigned after an array is complete.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int header = readUnsignedByte(in);
            int kind = header >> 4;
            int valueType = header & 7;
            int length = (header & 0x08) != 0 ? readShort(in) : readUnsignedByte(in);
            switch (valueType) {
            case 0: {
                byte[] array = new byte[length];
                for (int i = 0; i < length; i++) {
                    array[i] = (byte) readUnsignedByte(in);
                }
                result = array;
                break;
            }
            case 1: {
                short[] array = new short[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        // The (byte) cast sign-extends, so a stored 0xFF becomes -1, not 255.
                        array[i] = (byte) readUnsignedByte(in);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        array[i] = (short) readShort(in);
                    }
                }
                result = array;
                break;
            }
            case 2: {
                int[] array = new int[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        array[i] = (byte) readUnsignedByte(in);
                    }
                } else if (kind == 1) {
                    for (int i = 0; i < length; i++) {
                        array[i] = (short) readShort(in);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        array[i] = readInt(in);
                    }
                }
                result = array;
                break;
            }
            // Types 3..7 are nested arrays whose element type comes from the low two bits (0 byte,
            // 1 short, 2 or 3 int); kind 2 gives a two-level array, any other kind a three-level
            // one.
            default: {
                Object[] arr;
                switch (valueType & 3) {
                case 0:
                    arr = kind == 2 ? (Object[]) new byte[length][] : new byte[length][][];
                    break;
                case 1:
                    arr = kind == 2 ? (Object[]) new short[length][] : new short[length][][];
                    break;
                default:
                    arr = kind == 2 ? (Object[]) new int[length][] : new int[length][][];
                    break;
                }
                for (int i = 0; i < length; i++) {
                    // Each element is another complete value with its own header; a failing
                    // element comes back as null and does not abort the outer array.
                    arr[i] = readValue(in);
                }
                result = arr;
            }
            }
        }

        catch (Exception e) {}
        return result;
    }

    /**
     * Returns -1 at end of stream and counts only bytes actually read.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int read;
        if ((read = in.read()) >= 0) {
            bytesConsumed += 1;
        }
        return read;
    }

    /**
     * Little-endian and not sign-extended: bytes 0x34, 0x12 give 0x1234. Callers cast to short
     * when they need a signed value, and at end of stream each missing byte contributes 0xFF
     * through the mask.
     */
    private static int readShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 8) | ((readUnsignedByte(in) & 0xff) << 16) | ((readUnsignedByte(in) & 0xff) << 24);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; it stops early at end of
     * stream.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int n) {
        int remaining = n;
        int bytesRead = 0;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, bytesRead, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                bytesRead += read;
            }
        }
        catch (Exception e) {}
        bytesConsumed += n;
        return n;
    }

    /**
     * Block layout: one byte for the block index, a 32-bit string count capped at 1024, then count
     * 32-bit end offsets and the string bytes. Offsets are read into entries 1..count, so entry 0
     * stays 0 and string i spans offsets i to i+1.
     */
    private static int readBlock(InputStream in) {
        int index = 0;
        try {
            index = readUnsignedByte(in);
            blockCount[index] = readInt(in);
            if (blockCount[index] > 1024) {
                blockCount[index] = 1024;
            }
            blockOffsets[index] = new int[blockCount[index] + 1];
            for (int i = 1; i < blockCount[index] + 1; i++) {
                blockOffsets[index][i] = readInt(in);
            }
            // The last offset is the end of the final string, so it gives the size of the data
            // array.
            blockData[index] = new byte[blockOffsets[index][blockCount[index]]];
            readFully(in, blockData[index], 0, blockData[index].length);
        }
        catch (Exception e) {}
        return index;
    }

    /**
     * Frees whatever the slot held, creates the 32-entry tables on first use, then reads the
     * slot's bytes, parses them and decodes them at once into strings. The block index stored for
     * the slot comes from the data itself, not from the slot number.
     */
    private static void loadBlock(String resourceName, int slot) {
        releaseBlock(slot);
        if (blockIndex == null) {
            blockIndex = new int[32];
            for (int i = 0; i < 32; i++) {
                blockIndex[i] = -1;
            }
            blockData = new byte[32][];
            blockOffsets = new int[32][];
            blockCount = new int[32];
            blockStrings = new String[32][];
        }
        ensureOpen(resourceName);
        blockIndex[slot] = readBlock(new ByteArrayInputStream(readData(slot)));
        unpackBlock(blockIndex[slot]);
        releaseResources();
    }

    // The upper bits of the id select the block, the lower 10 bits the string in it.
    static String getText(int id) {
        if (blockStrings != null && blockStrings[id >> 10] != null) {
            return blockStrings[id >> 10][id & 0x3FF];
        }
        try {
            // For example, id 2053 is 2 * 1024 + 5, so it selects string 5 of block 2. An empty
            // string (equal adjacent offsets) returns null, and any lookup or decoding exception
            // also returns null.
            int index = id & 0x3FF;
            int offset = blockOffsets[id >> 10][index];
            int length = blockOffsets[id >> 10][index + 1] - offset;
            if (length == 0) {
                return null;
            }
            return new String(blockData[id >> 10], offset, length, encoding);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes every string while blockStrings[block] is still null, so getText reads from the
     * raw bytes; the array is published only after the loop, and the raw data is then dropped to
     * free memory.
     */
    private static void unpackBlock(int block) {
        if (blockCount[block] == 0) {
            return;
        }
        String[] array = new String[blockCount[block]];
        for (int i = 0; i < blockCount[block]; i++) {
            array[i] = getText(i + (block << 10));
        }
        blockStrings[block] = array;
        blockOffsets[block] = null;
        blockData[block] = null;
        System.gc();
    }

    /**
     * Empties the block that a slot points to and marks the slot unused; it does nothing before
     * the first loadBlock or for an empty slot.
     */
    private static void releaseBlock(int slot) {
        if (blockIndex == null) {
            return;
        }
        if (blockIndex[slot] == -1) {
            return;
        }
        if (blockStrings[blockIndex[slot]] != null) {
            int n = 0;
            while (n < blockCount[blockIndex[slot]]) {
                blockStrings[blockIndex[slot]][n] = null;
                n++;
            }
            blockStrings[blockIndex[slot]] = null;
        }
        blockOffsets[blockIndex[slot]] = null;
        blockData[blockIndex[slot]] = null;
        blockCount[blockIndex[slot]] = 0;
        blockIndex[slot] = -1;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {}
        recordStore = null;
    }

    /**
     * The true argument creates the store when it does not yet exist, so reading an unknown name
     * yields an empty store and not an error.
     */
    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadRecord(String name) {
        String key = "";
        byte[] keyBytes = null;
        if (!"".equals(key)) {
            keyBytes = key.getBytes();
        }
        return readRecord(name, keyBytes);
    }

    /**
     * Only record 1 is ever used. An empty store or any RecordStoreException gives null, and the
     * store is closed in every case.
     */
    private static byte[] readRecord(String name, byte[] key) {
        byte[] array = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                array = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e) {
            array = null;
        }
        closeStore();
        return array;
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise, so the store never holds more than
     * the one record written here. Errors are ignored, and the store is always closed afterwards.
     */
    static void saveRecord(String name, byte[] array) {
        int length = array.length;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, array, 0, length);
            } else {
                recordStore.addRecord(array, 0, length);
            }
        }
        catch (RecordStoreException e) {
        }
        closeStore();
    }

    // Builds a 32x32 tile filled with the given color.
    static void cacheImage(int color) {
        int slot = -1;
        if (imageKeys == null) {
            imageKeys = new int[1];
            tilePixels = new int[1][];
            imageCache = new Image[1];
        }
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] == color) {
                slot = i;
                break;
            }
        }
        if (slot == -1 || imageCache[slot] == null) {
            imageSlot += 1;
            slot = 0;
            imageKeys[0] = color;
            tilePixels[0] = Layer.rgbBuffer;
            if (tilePixels[0] == null) {
                tilePixels[0] = new int[32 * 32];
            }
            for (int i = 0; i < 32 * 32; i++) {
                tilePixels[0][i] = color;
            }
            imageCache[0] = Image.createRGBImage(tilePixels[0], 32, 32, true);
        }
        // Ends pointing at the slot that matched or at 0 after a rebuild, whatever the increment
        // above did.
        imageSlot = slot;
    }

    /**
     * Draws the cached tile from cacheImage repeatedly over the part of the rectangle inside the
     * current clip. For example, clip (0, 0, 240, 320) and a rectangle at (-10, 20) sized 100 by
     * 50 leave left 0, top 20 and a visible area of 90 by 50, covered by 32-pixel steps. The clip
     * is narrowed to that area while drawing, then put back.
     */
    static void fillTiled(Graphics graphics, int x, int y, int width, int height) {
        int clipX = getClipX(graphics, true);
        int clipY = getClipY(graphics, true);
        int clipWidth = getClipWidth(graphics, true);
        int clipHeight = getClipHeight(graphics, true);
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipMirrored(graphics, left, top, visibleWidth, visibleHeight, true);
            // tiles are laid out in the mirrored coordinate system
            int startRow = Layer.viewHeight - top - visibleHeight;
            int startCol = left;
            int endRow = visibleHeight + startRow;
            int endCol = visibleWidth + startCol;
            for (int i = startRow; i < endRow; i += 32) {
                for (int j = startCol; j < endCol; j += 32) {
                    // The row value goes in the position before the column, and anchor 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    drawImageMirrored(graphics, imageCache[imageSlot], i, j, 20, false);
                }
            }
            setClipMirrored(graphics, clipX, clipY, clipWidth, clipHeight, true);
            return;
        }
    }

    private static void clearDirtyBit(int bit) {
        dirtyBits &= ~(1 << bit);
    }

    static final void enableScaling() {
        transformFlags |= 8192;
    }

    /**
     * The mask 1 << bit & 31 is non-zero only for bits 0..4, so only those also clear the matching
     * bit in dirtyBits.
     */
    static final void clearTransformFlag(int bit) {
        transformFlags &= ~(1 << bit);
        if ((1 << bit & 31) != 0) {
            clearDirtyBit(bit);
        }
    }

    static final boolean isTransformFlagSet(int bit) {
        if ((transformFlags & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    static final int getScaleX() {
        int value;
        if ((value = transformValues[1]) != 100) {
            return value;
        }
        return transformValues[3];
    }

    static final int getScaleY() {
        int value;
        if ((value = transformValues[1]) != 100) {
            return value;
        }
        return transformValues[4];
    }

    static final void setScale(int value) {
        transformValues[1] = value;
        transformValues[3] = value;
        transformValues[4] = value;
    }

    /**
     * Copies the image's pixels into a Layer buffer, then passes them on with draw always true,
     * whatever the caller's draw argument.
     */
    static final int[] drawTransformed(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean draw) {
        int[] pixels = Layer.getBuffer(null);
        getImageRgb(image, pixels, width, 0, 0, width, height);
        return transformPixels(graphics, pixels, x, y, width, height, transform, flip, mirror, true);
    }

    /**
     * Records the source geometry in the static fields first, so callers can read it even when
     * nothing is drawn. A pre-transform runs when any 0x5600 flag is set, and the scaling path
     * runs only when bit 0x2000 is set. It returns the filled work buffer only when scaling ran,
     * some of the image was visible and draw is false; otherwise it returns null.
     */
    static final int[] transformPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean draw) {
        flipped = flip;
        srcWidth = width;
        srcHeight = height;
        dstWidth = width;
        dstHeight = height;
        offsetX = x;
        offsetY = y;
        if ((transformFlags & 0x5600) != 0) {
            // Bit 4 of transform is a quarter turn, so the width and height used from here on
            // trade places.
            if ((transform & 4) != 0) {
                srcWidth = height;
                srcHeight = width;
                width = srcWidth;
                height = srcHeight;
            }
            pixels = Layer.transform(pixels, width, height, transform, null);
        }
        int[] buffer = Layer.getWorkBuffer(pixels, width, height);
        if ((transformFlags & 0x2000) != 0) {
            int mirrorMode = transformValues[0];
            // A mode of 1 forces the non-mirrored path, 2 forces the mirrored one, and any other
            // value keeps the caller's mirror flag.
            boolean mirrored = mirrorMode == 1 ? false : mirrorMode == 2 ? true : mirror;
            int scaleX = getScaleX();
            int scaleY = getScaleY();
            int alpha = transformValues[2];
            int index = 0;
            // Bit 0 (a horizontal flip) is normally done by the sampling direction below, and only
            // the other bits go to Layer.transform. When a quarter turn is present, the whole
            // transform goes to Layer.transform and transform is zeroed, so the loop does not flip
            // a second time.
            int remaining = transform & ~1;
            if ((transform & 4) != 0) {
                remaining = transform;
                transform = 0;
            }
            if (remaining != 0) {
                if ((remaining & 4) != 0) {
                    srcWidth = height;
                    srcHeight = width;
                    width = srcWidth;
                    height = srcHeight;
                }
                buffer = Layer.getWorkBuffer(pixels = Layer.transform(pixels, width, height, remaining, null), width, height);
            }
            // scale factors are percentages, rounded up
            int scaledWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            dstWidth = scaledWidth;
            dstHeight = scaledHeight;
            if (scaledWidth > 0 && scaledHeight > 0) {
                // source steps in 24.8 fixed point
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int clipX = getClipX(graphics, false);
                int clipY = getClipY(graphics, false);
                int clipWidth = getClipWidth(graphics, false);
                int clipHeight = getClipHeight(graphics, false);
                int fullWidth = scaledWidth;
                int startX = 0;
                int endX = scaledWidth;
                int startY = 0;
                // Trimming on the left moves startX into the image, so sampling still begins at
                // the right source column; trimming on the right only lowers endX.
                if (x < clipX) {
                    if ((scaledWidth -= clipX - x) <= 0) {
                        return null;
                    }
                    startX = clipX - x;
                    x = clipX;
                }
                if (y < clipY) {
                    if ((scaledHeight -= clipY - y) <= 0) {
                        return null;
                    }
                    startY = clipY - y;
                    y = clipY;
                }
                if (x + scaledWidth > clipX + clipWidth) {
                    if ((scaledWidth = clipX + clipWidth - x) <= 0) {
                        return null;
                    }
                    endX = startX + scaledWidth;
                }
                if (y + scaledHeight > clipY + clipHeight && (scaledHeight = clipY + clipHeight - y) <= 0) {
                    return null;
                }
                // the buffer is drawn in strips of as many rows as it can hold
                int rowsPerStrip;
                // For example, a 4096-entry buffer and 45 output columns allow 91 rows per strip;
                // a row wider than the buffer gives 0 and nothing is drawn.
                if ((rowsPerStrip = buffer.length / scaledWidth) <= 0) {
                    return null;
                }
                int rowsLeft = rowsPerStrip;
                int drawY = y;
                if (alpha < 0) {
                    int bufferEnd = rowsPerStrip * scaledWidth;
                    int srcX;
                    int srcStep;
                    if ((transform & 1) != 0) {
                        // Columns are written right to left (pos counts down). Without the flip,
                        // sampling therefore starts at the last visible source column and steps
                        // back; with it, sampling starts at the mirrored column and steps forward.
                        srcX = (fullWidth - endX) * stepX;
                        srcStep = stepX;
                    } else {
                        srcX = (endX - 1) * stepX;
                        srcStep = -stepX;
                    }
                    int rows;
                    // The strip at the bottom holds the leftover rows. For example, 200 rows at 91
                    // per strip give 200 - 182 = 18 rows drawn at y + 182, followed by two full
                    // strips moving upward, so every row is drawn.
                    if ((rows = scaledHeight - scaledHeight / rowsPerStrip * rowsPerStrip) == 0) {
                        rows = rowsPerStrip;
                    }
                    int stripRows = rows;
                    int pos = rows * scaledWidth;
                    int stripY = y + scaledHeight - rows;
                    int row = scaledHeight;
                    int srcY = (scaledHeight + startY) * stepY;
                    // filled bottom-up, from the end of the buffer
                    while (--row >= 0) {
                        // Row offset and column position are both kept in 24.8 form, so one shift
                        // by 8 yields the pixel index.
                        int src = (((srcY -= stepY) >> 8) * width << 8) + srcX;
                        int col = endX;
                        while (--col >= startX) {
                            pos--;
                            buffer[pos] = pixels[src >> 8];
                            src += srcStep;
                        }
                        if (--rows == 0) {
                            if (draw) {
                                drawImageStrip(graphics, buffer, scaledWidth, x, stripY, scaledWidth, stripRows, flip);
                            }
                            stripRows = rowsPerStrip;
                            stripY -= rowsPerStrip;
                            rows = rowsPerStrip;
                            pos = bufferEnd;
                        }
                    }
                } else {
                    int srcStart;
                    int srcStep;
                    if ((transform & 1) != 0) {
                        srcStart = (fullWidth - startX - 1) * stepX;
                        srcStep = -stepX;
                    } else {
                        srcStart = startX * stepX;
                        srcStep = stepX;
                    }
                    if (!mirrored && !flip) {
                        // This path replaces each pixel's alpha with the low byte of alpha and
                        // keeps its colour.
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                buffer[index++] = alphaBits | pixels[rowStart + (src >> 8)] & 0xffffff;
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else if (!mirrored && flip) {
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                int color;
                                // magenta and black are transparent
                                if ((color = pixels[rowStart + (src >> 8)] & 0xffffff) != 0xFF00FF && color != 0) {
                                    buffer[index++] = alphaBits | color;
                                } else {
                                    buffer[index++] = 0;
                                }
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else {
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                int srcIndex = rowStart + (src >> 8);
                                // Scales the pixel's own alpha by alpha / 256: source alpha 255
                                // with alpha 128 gives 255 * 128 >> 8 = 127.
                                int pixelAlpha = ((pixels[srcIndex] >>> 24) * alpha >> 8 & 0xff) << 24;
                                buffer[index++] = pixelAlpha | pixels[srcIndex] & 0xffffff;
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    }
                    // Draws the rows gathered since the last full strip; for example, 200 rows at
                    // 91 per strip leave 18 here.
                    if (draw && rowsLeft != rowsPerStrip) {
                        drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip - rowsLeft, true);
                    }
                }
                if (draw) {
                    return null;
                }
                return buffer;
            }
            return null;
        }
        return null;
    }

    // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
    static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int startRed = (startColor >> 16) & 0xff;
        int startGreen = (startColor >> 8) & 0xff;
        int startBlue = startColor & 0xff;
        int endRed = (endColor >> 16) & 0xff;
        int endGreen = (endColor >> 8) & 0xff;
        int endBlue = endColor & 0xff;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        if (direction == 4) {
            int span = Math.max(right - x, 1);
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = right; i >= x; i--) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, i, y, i, bottom, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 8) {
            int span = Math.max(right - x, 1);
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = x; i <= right; i++) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, i, y, i, bottom, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 16) {
            int span = Math.max(bottom - y, 1);
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = bottom; i >= y; i--) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, x, i, right, i, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 32) {
            int span = Math.max(bottom - y, 1);
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = y; i <= bottom; i++) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, x, i, right, i, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Handles at most one pending request per call, with mode 1 winning over 2 and 2 over 3.
     * Taking mode 2 also drops a pending mode-3 request, while taking mode 1 leaves requests for 2
     * or 3 to a later call.
     */
    private static void resolveMode() {
        if (modeOneRequested) {
            currentMode = 1;
            modeOneRequested = false;
            return;
        }
        if (modeTwoRequested) {
            currentMode = 2;
            modeTwoRequested = false;
            modeThreeRequested = false;
            return;
        }
        if (modeThreeRequested) {
            currentMode = 3;
            modeThreeRequested = false;
        }
    }

    /**
     * Turns the pointer position a quarter turn against screenHeight: with screenHeight 240, (10,
     * 50) becomes (190, 10). The old x is saved first because pointerX is overwritten before
     * pointerY is set.
     */
    private static final void rotatePointer() {
        int temp = Game.pointerX;
        Game.pointerX = Game.screenHeight - Game.pointerY;
        Game.pointerY = temp;
    }

    // Operand bytes of script commands 100..127 (index op - 100), as ScriptRunner reads them;
    // 109, 110 and 115 have no case and no operands.
    static final int[] argOffsets = {10, 4, 4, 4, 4, 4, 2, 3, 2, 0, 0, 4, 10, 4, 10, 0, 5, 4, 4, 2,
            2, 2, 2, 2, 4, 2, 4, 2};
    // Set by script commands; nothing reads them back.
    static int angleOffset, targetAngle, stepScale, flagMask, focusIndex, spawnPoint;
    static boolean freezeFlag, hazardFlag, debugFlag, lockInput, skipRequested;
    // Level state kept across a checkpoint by SettingsState; pendingEvent -1 is none.
    static int levelCounter, levelTimer, levelSection, globalCounter, runState, runTicks, startSpeed,
            pendingEvent = -1;
    // extendedSave makes loadLevelProgress read bytes 12 and 13 (the sound options).
    static boolean runActive, extendedSave = true, secondaryOptionOn, hideIcons;

    // Attack prompt of script commands 102 and 124: a press arms it and canFire commits it.
    static void setAttacking(boolean on) { autoFire = on; }
    static void resetAttack() { autoFire = false; }
    static boolean canFire() { return autoFire; }

    // Command 111 summons a new mount and target at the cursor, so a mount left from an earlier
    // summon is released first.
    static void prepareSpawn() {
        if (player.owner != null) {
            player.owner.release();
            player.owner = null;
        }
    }

    // A scripted hit empties the item slot unless an item is held; nothing keeps such a slot.
    static boolean hasItem() { return false; }
    static void clearSlot() { }

    // Enemy modes: drain (health runs down, bars drawn), highlight (layer mode 1), plain (the
    // Unit drawing). Nothing turns them on.
    static boolean isDrainMode() { return false; }
    static boolean isHighlighted() { return false; }
    static boolean isPlainRender() { return false; }
}
