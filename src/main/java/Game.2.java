/*
 * Runs the game screen as a state machine. onScreenEvent takes an event code and sends it to the
 * branch for gameState. In every branch, code 0 sets the state up, 1 advances it one frame, 2
 * paints it and 3 tears it down, while 4 and 5 only touch pause and timing bookkeeping. Startup
 * goes from state 0 to state 1, which loads assets one per update behind a splash, and then to
 * state 3, which builds a scene under a clipped progress bar and then enters nextState. State 10
 * is play: it keeps play time, runs scripts and dialogs, updates entities, recycles paired
 * background entities around the camera, and picks and draws the HUD. All of this is held in
 * static fields shared with the helper methods, so the order in which the branches write and read
 * them matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    public static int frameCount;
    /**
     * Chooses which case of onScreenEvent handles every event; the branches change it only through
     * setMode.
     */
    public static int gameState;
    private static boolean loaded;
    /**
     * State 4 accepts its confirm key only once this is above 1, so a key still latched on entry
     * does not skip the screen at once.
     */
    private static int stateFrameCount;
    /**
     * State 1 leaves only after this passes 3000 and every loading step has run, whichever comes
     * last.
     */
    private static int gameTimerV;
    static boolean statusFlag;
    static boolean displayFlag;
    public static Effect playerSprite;
    public static Effect cameraSprite;
    public static Effect bossSprite;
    private static String statusText;
    /**
     * Chooses what state 3 does: 0 and 1 give progress targets of 65 and 85, and 0 also keeps only
     * the bar entities. 2 gives a target of 4 and removes type-1 entities. 3 is set on leaving
     * state 3 or entering play, and it keeps the previous target.
     */
    private static int paintStage2;
    /**
     * State the loader in state 3 switches to once loading is done; -1 means none is pending.
     */
    private static int nextState;
    /**
     * Step counter for the one-asset-per-update loader in state 1, and the numerator of the
     * progress bar in state 3; both states reset it to 0.
     */
    public static int frameCounter2;
    /**
     * Denominator for the progress bar width in state 3, chosen from paintStage2 on entry.
     */
    private static int loadProgress;
    /**
     * Raised on entering state 3 and dropped after the first update that sees loadingDone, so the
     * automatic switch to nextState happens only once.
     */
    private static boolean freeze;
    private static boolean loadingDone;
    private static boolean paused;
    private static boolean effectsOn;
    private static boolean drawHud;
    private static boolean drawOverlay;
    private static byte[] saveBuffer;
    public static byte[] actionKeys;
    private static int[] levelData2;
    private static int[] menuSelection;
    public static int[] commands;
    static Dialog dialog;
    private static Image[][][] spriteFrames;
    private static int[] levelData3;
    private static byte[][] mapData2;
    public static boolean soundEnabled;
    public static boolean quantLoadingProgress;
    public static boolean optionFlag;
    public static boolean sfxOn;
    public static boolean firstRun;
    /**
     * Records whether Effect.getState() was 1 when the pause key was pressed; when play is entered
     * again with frameCount 7, script 1 is restarted and the flag is cleared.
     */
    private static boolean resumePauseScript;
    private static int[] cooldowns;
    public static int activeLevel;
    /**
     * Play entry sets this to 16 so the first idle check, which increments before comparing with
     * 5, starts its script at once; it is then reset to 0, and while a script cannot continue it
     * stays at 0.
     */
    private static int idleCounter;
    public static int anchorY;
    private static byte[] bgmTable;
    static Hero player;
    static int levelIndex;
    static int subLevel;
    private static byte[] jumpTable;
    private static byte[][] levelMaps;
    private static boolean sceneFlag;
    private static boolean[] actionFlags;
    private static Effect leftArrow;
    private static Effect bgSprites;
    /**
     * Read as consecutive pairs: the even index is the member kept to the left or started from the
     * left, and the odd index is its mirror on the right. Every loop reads index n + 1 and the
     * sort reads n + 3, so the length must be even.
     */
    private static Entity[] enemies;
    /**
     * Paired like enemies, with the same even-length rule, but drifted slowly up or down instead
     * of across.
     */
    private static Entity[] ncpEnemies;
    static boolean extraUpdate;
    static boolean randomValue2;
    /**
     * Subtracted from the wall clock with timerOffset and scriptTime to give SaveData.playTime.
     */
    private static long remainingTime;
    /**
     * Total time spent outside play, added on each return to state 10 from the stamp in
     * lastTickTime.
     */
    private static long timerOffset;
    /**
     * Wall-clock stamp taken when play is left or suspended, and 0 while play is running; only the
     * first stamp is kept until play is entered again.
     */
    private static long lastTickTime;
    /**
     * Sum of activeCount over the frames in which a script ran, so script time is left out of
     * playTime.
     */
    private static long scriptTime;
    public static Script scriptRunner;
    /**
     * True only while a script is still running in a frame and has neither finished nor been
     * skipped; it allows the skip prompt screen and hides the arrow HUD of mode 9.
     */
    public static boolean cameraLocked;
    /**
     * Sound id to play once the script has been cleared; -1 means nothing is queued.
     */
    public static int lastKey;
    public static byte[][][] mapData;
    public static short[] attributes;
    static final byte[] animationTable;
    private static boolean dirty4;
    public static boolean bonusActive;
    public static boolean active;
    /**
     * Countdown reduced by activeCount every play update and held at 0.
     */
    public static int cameraX5;
    /**
     * Countdown that runs only while autoSave is set; crossing below zero raises timeUp and clamps
     * the value to 0.
     */
    public static int cameraY4;
    public static int bonusTimer2;
    public static int bonus;
    public static boolean autoSave;
    public static boolean timeUp;
    public static int entityCount;
    private static boolean bossAlive;
    public static int combo;
    private static Image bufferImage;
    public static int distance;
    public static boolean canContinue;
    public static int cameraX2;
    public static boolean followEnabled;
    public static int cameraY2;
    static int heroLevel;
    static int comboCount;
    public static int cameraX;
    public static int cameraY;
    public static int missCount;
    public static int levelType;
    public static int ammo;
    public static int bonusTimer;
    public static int score;
    public static int totalScore;
    public static Entity activeSprite;
    public static WorldObject activeObject;
    public static int[] itemCounts;
    private static boolean drawStatusBar;
    /**
     * Its isPressed answer for each HUD button chooses between the pressed and released frame, and
     * isHeldFor holds back the warning icon.
     */
    private static InputPad chanceRoller;
    static boolean menuOpen;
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
    static int controlFlags;
    private static Effect pauseSprite;
    static Entity currentScreen;
    static int hudMode;
    /**
     * Index 7 queues the switch to mode 16 through randomValue2, and index 8 switches to mode 15;
     * 7 is checked first and consumed, 8 is not cleared here.
     */
    public static boolean[] pendingEvents;
    private static int hintIndex;
    private static int[] actorFlagsB;
    private static int[] actorFlagsB1;
    private static int listCount;
    /**
     * Stops an interruption from opening the pause menu again and again; it is set by event 5 and
     * by opening pause, and cleared on entering states 0 and 10 and by event 4 in state 0.
     */
    private static boolean pauseSuppressed;
    private static boolean iconVisible;
    public static Sprite[] sprites;
    public static boolean needsRepaint;
    private static Image logoImage;
    /**
     * Id of a script waiting to be started by the retry at the top of onScreenEvent; -1 means
     * none.
     */
    private static int logoIndex;
    /**
     * Value of counter that must be passed before the pending script in logoIndex is tried again.
     */
    private static int commandDeadline;
    private static boolean isFading;
    static boolean pulseReload;
    public static Graphics graphics = null;
    static boolean fullRedraw;
    /**
     * Forces the splash to repaint in state 1, repaints the background in state 3, and opens the
     * pause menu during play unless pauseSuppressed is set.
     */
    static boolean interrupted;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static Display display;
    private static MIDlet midlet;
    private static int lastMenuKey = -1;
    /**
     * Per-frame step taken off every countdown and passed to script and sprite updates.
     */
    static int activeCount;
    /**
     * Frame count used both for animation frames, by taking it modulo a sequence length, and for
     * the retry deadline.
     */
    static int counter;
    static final int frameDelay;
    static final int frameStep;
    static final int frameLimit;
    static int[][] layoutTable;
    private static String encoding;
    private static int[][] touchAreas;
    static int touchCount;

    /**
     * Handles one event for the current gameState. Codes 0 to 3 mean setup, update, paint and
     * teardown; 4 and 5 only stamp time or change pauseSuppressed. Every exception is caught at
     * the end, so a failure cuts the event short with no report.
     */
    private void onScreenEvent(int i) {
        // a pending script is started once the game state allows it
        if (i == 1 && logoIndex != -1 && counter > commandDeadline) {
            int pending;
            switch (logoIndex) {
                case 0:
                case 1:
                    pending = 1;
                    break;
                default:
                    pending = 0;
                    break;
            }
            // The pending id is dropped if it is not kept or if isAudioReady() is true. Otherwise
            // it is started only during play with frameCount 10, and the next try waits 4 counts:
            // counter 100 sets the deadline to 104, so the earliest retry is at counter 105.
            if (pending == 0) {
                logoIndex = -1;
            } else if (isAudioReady()) {
                logoIndex = -1;
            } else if (frameCount == 10 && gameState == 10) {
                commandDeadline = counter + 4;
                setScriptId(logoIndex, true);
            }
        }
        try {
            switch (gameState) {
                case 0:
                    if (i == 0) {
                        encoding = "UTF-8";
                        sprites = new Sprite[66];
                        loadTable(null);
                        saveBuffer = new byte[32];
                        soundEnabled = false;
                        quantLoadingProgress = false;
                        pauseSuppressed = false;
                        // firstRun changes only when the property exists; if it is absent, the
                        // earlier value stays.
                        String ap;
                        if ((ap = midlet.getAppProperty("HAS-BLOOD")) != null)
                            firstRun = ap.equals("1");
                        statusText = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT");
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
                        Sprite.reset();
                        Sprite.setCacheMode(0);
                        short[] s = {0, 1, 3, 6, 4, 5, 11, 13, 34, 45, 22, 26, 28, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 45, 46, 47, 48, 49, 50, 58};
                        actorFlagsB1 = new int[3];
                        for (int j1 = 0; j1 < actorFlagsB1.length; j1++)
                            actorFlagsB1[j1] = 0;
                        // one bit per id, 32 ids per word
                        for (int j1 = 0; j1 < s.length; j1++) {
                            int word = s[j1] >> 5;
                            int bit = s[j1] % 32;
                            actorFlagsB1[word] |= 1 << bit;
                        }
                        short[] s2 = {8, 9, 12, 14, 17, 18, 21, 23, 24, 25, 29, 31, 35, 55, 0, 1, 2, 3, 4, 5, 65};
                        actorFlagsB = new int[3];
                        for (int j1 = 0; j1 < actorFlagsB.length; j1++)
                            actorFlagsB[j1] = 0;
                        for (int j1 = 0; j1 < s2.length; j1++) {
                            int word = s2[j1] >> 5;
                            int bit = s2[j1] % 32;
                            actorFlagsB[word] |= 1 << bit;
                        }
                        // Loads only the splash sprite during setup so that it can be painted
                        // while the other assets load on later updates.
                        openResource("/4");
                        sprites[2] = loadActorWithFlags(2, 1, true, true);
                        frameCounter2 = 0;
                        needsRepaint = true;
                    }
                    if (i == 1) {
                        // Loads one asset per update so the splash keeps refreshing. Steps 1 and
                        // 2, and every step after 7, only ask for a repaint once the timer passes
                        // 3000.
                        switch (++frameCounter2) {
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
                                sprites[1].setPalette(s);
                                sprites[0].setPalette(s);
                                break;
                            }
                            case 7:
                                openResource("/4");
                                sprites[3] = loadActorWithFlags(6, 0, false, false);
                                releaseResources();
                                break;
                            default:
                                if (gameTimerV > 3000)
                                    needsRepaint = true;
                                break;
                        }
                        // Both conditions must hold: with frameCounter2 at 8 but the timer at
                        // 2500, the splash stays until the timer passes 3000. Stage 0 then gives
                        // state 3 a progress target of 65.
                        if (frameCounter2 > 7 && gameTimerV > 3000) {
                            paintStage2 = 0;
                            setMode(3);
                        }
                    }
                    // Repaints only when asked or after an interruption: it clears the screen and
                    // centres splash frame 0 at half the screen size, which is 160, 120 at the
                    // default size.
                    if (i == 2 && (needsRepaint || interrupted)) {
                        graphics.setColor(-16777216);
                        fillRectMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        sprites[2].paintFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        needsRepaint = false;
                    }
                    if (i == 3) {
                        // Entity.graphics is handed the canvas graphics here, and the splash
                        // sprite is freed because nothing after this state paints it.
                        releaseResources();
                        frameCounter2 = 0;
                        Entity.graphics = graphics;
                        sprites[2].unload();
                        sprites[2] = null;
                    }
                    return;
                case 2:
                    updateHelp(i);
                    return;
                case 3:
                    if (i == 0) {
                        setViewOffset(-1, -1);
                        loadingDone = false;
                        freeze = true;
                        frameCounter2 = 0;
                        // For example, stage 0 with frameCounter2 at 13 gives a bar 320 * 13 / 65
                        // = 64 pixels wide.
                        switch (paintStage2) {
                            case 0:
                                loadProgress = 65;
                                break;
                            case 1:
                                loadProgress = 85;
                                break;
                            case 2:
                                loadProgress = 4;
                                break;
                            default:
                                break;
                        }
                        if (Effect.isActive(0) && isNetworkReady())
                            resetDisplay();
                        // Rebuilds the entity list from scene data 0 with Entity.loading raised,
                        // so entities made here are marked as part of the loading screen until
                        // teardown clears it.
                        Entity.reset(1);
                        parseScript(mapData2[0], 1);
                        Entity.loading = true;
                        // When play is not next and the stage is not 2, stage 0 keeps only
                        // entities drawn with sprite 15, which are the bar pieces, and paints
                        // background sprite 3. The other branch handles the way into play and
                        // stage 2.
                        if (nextState != 10 && paintStage2 != 2) {
                            if (paintStage2 == 0) {
                                for (int n = 0; n < Entity.count; n++) {
                                    Entity ent;
                                    if ((ent = Entity.all[n]).sprite != sprites[15])
                                        ent.remove();
                                }
                                sprites[3].paintAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                            }
                        } else {
                            // Stage 2 removes every type-1 entity. Otherwise some type-1 entities
                            // get a level-dependent value added to params[11].
                            for (int n = 0; n < Entity.count; n++) {
                                Entity ent;
                                if ((ent = Entity.all[n]).type == 1) {
                                    if (paintStage2 == 2) {
                                        ent.remove();
                                    } else {
                                        switch (ent.params[11]) {
                                            case 244:
                                            case 359:
                                                ent.params[11] += levelIndex;
                                                break;
                                            case 370: {
                                                // The offset from isEdgeAt is added, but a total of
                                                // exactly 378 is stepped down by one: an offset of 8
                                                // gives 377 instead of 378.
                                                int offset = isEdgeAt(0, 11);
                                                if (ent.params[11] + offset == 378)
                                                    offset--;
                                                ent.params[11] += offset;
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
                        Entity.initAll();
                        Entity.drawScene(false);
                        graphics = null;
                        syncGraphics();
                        // Going into play on certain level types clears paused, and on special
                        // levels it turns off effects, the HUD and the overlay.
                        if (nextState == 10 && isStateFour() && isCurrentCategoryOne())
                            paused = false;
                        if (nextState == 10 && isSpecialLevel() && isCurrentCategoryOne()) {
                            effectsOn = false;
                            drawHud = false;
                            drawOverlay = false;
                        }
                    }
                    if (i == 3) {
                        // Clears the loading mark and resets the key memory and stage, so the next
                        // load starts from stage 3 unless a caller sets it again.
                        Entity.loading = false;
                        Entity.reset(2);
                        lastMenuKey = -1;
                        paintStage2 = 3;
                    }
                    if (i == 1) {
                        // The way into play needs the confirm key after loading ends. It then
                        // records the level slot in bit field 4 of the save and writes it: slot 2
                        // ORs in 4.
                        if (nextState == 10 && isKeyLatched(16416) && loadingDone) {
                            resetKeys();
                            activateSlot(22);
                            setMode(nextState);
                            nextState = -1;
                            SaveData.set(4, SaveData.get(4) | 1 << SaveData.levelSlot);
                            SaveData.save(true);
                        }
                        // runStep is called on every update; this state only reads loadingDone and
                        // never sets it to true.
                        runStep();
                        // Any target but play is entered automatically once loading is done; play
                        // waits for the key above, and freeze is dropped either way.
                        if (freeze && loadingDone) {
                            if (nextState != 10) {
                                setMode(nextState);
                                nextState = -1;
                            }
                            freeze = false;
                        }
                    }
                    if (i == 2) {
                        if (nextState == 0 && interrupted)
                            sprites[3].paintAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                        Entity.drawScene(false);
                        graphics = null;
                        syncGraphics();
                        needsRepaint = false;
                        // Only entities with flag 64 are drawn here. The bar is drawn clipped
                        // while loading; any other such entity asks for another repaint.
                        for (int n = 0; n < Entity.count; n++) {
                            Entity ent;
                            if ((ent = Entity.all[n]).hasFlag(64)) {
                                if (!loadingDone && ent.sprite == sprites[15] && ent.kind == 2) {
                                    // progress bar: clip the bar sprite to the loaded share
                                    int clipWidth;
                                    // The width is clamped to the screen, so once frameCounter2
                                    // passes loadProgress the bar stays full; 70 of 65 would give
                                    // 344, which becomes 320.
                                    if ((clipWidth = 320 * frameCounter2 / loadProgress) > 320)
                                        clipWidth = 320;
                                    setClipMirrored(graphics, 0, 0, clipWidth, 240, true);
                                    ent.paint();
                                    setClipMirrored(graphics, 0, 0, 320, 240, true);
                                } else {
                                    needsRepaint = true;
                                }
                            }
                        }
                        // Once play can start, the bottom 33 rows, from y 207 down, are drawn
                        // again from sprite 3 with palette 1 and the prompt is shown over them.
                        if (nextState == 10 && loadingDone) {
                            setClipMirrored(graphics, 0, 207, 320, 33, true);
                            sprites[3].selectPalette(1);
                            sprites[3].paintAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                            setClipMirrored(graphics, 0, 0, 320, 240, true);
                        }
                        if (nextState == 10 && loadingDone)
                            drawProgress(0, 3);
                        if (iconVisible)
                            iconVisible = false;
                    }
                    return;
                case 4:
                    // Shows scene data 2 and starts script 0, updating and painting its entities
                    // each frame.
                    if (i == 0) {
                        setViewOffset(-1, -1);
                        parseScript(mapData2[2], 1);
                        setScriptId(0, false);
                    }
                    if (i == 1) {
                        // The confirm key goes to the main menu; teardown frees scene data 2, so
                        // this screen cannot be shown again without reloading it.
                        if (isKeyLatched(16416) && stateFrameCount > 1) {
                            activateSlot(22);
                            setMode(5);
                        }
                        Entity.updateAll(1);
                        needsRepaint = true;
                    }
                    if (i == 2)
                        Entity.paintAll(1);
                    if (i == 3) {
                        Entity.reset(1);
                        mapData2[2] = null;
                    }
                    return;
                case 5:
                    handleMainMenu(i);
                    return;
                case 6:
                    handleOptionsMenu(i);
                    return;
                case 7:
                    handleLinksScreen(i);
                    return;
                case 10:
                    if (i == 0) {
                        // Entering play clears pauseSuppressed so an interruption can open the
                        // pause menu again.
                        pauseSuppressed = false;
                        resetSprites();
                        // Time away is added to the offset: a stamp of 10000 and a clock of 12500
                        // add 2500, so playTime does not count the pause.
                        if (lastTickTime != 0L) {
                            timerOffset += System.currentTimeMillis() - lastTickTime;
                            lastTickTime = 0L;
                        }
                        actionFlags[3] = false;
                        sprites[3] = null;
                        Entity.reset(1);
                        setViewOffset(-1, -1);
                        // Stops effect channels 0 to 4 before the level restarts.
                        for (int channel = 0; channel < 5; channel++)
                            Effect.stop(channel);
                        if (isCurrentCategoryOne())
                            sprites[17].paintAnimFrame(logoImage.getGraphics(), 0, 0, 160, 120, 0, 0, 0);
                        if (!dirty4 && isCurrentCategoryOne())
                            enterPlay();
                        idleCounter = 16;
                        // Checks the idle script on entry. Only activeLevel 2 gives an id, and the
                        // first check always fires because idleCounter starts at 16.
                        if ((frameCount == 3 || frameCount == 23 && hintIndex == 106)
                                && (scriptRunner == null && dialog == null || !canContinueCheck())) {
                            int scriptId = -1;
                            switch (activeLevel) {
                                case 2:
                                    scriptId = isEdgeAt(2, 6);
                                    break;
                                default:
                                    break;
                            }
                            if ((!isStateTwo() || Entity.aliveCount == 0 || cameraY4 >= 5000) && scriptId != -1) {
                                isAudioReady();
                                if (++idleCounter >= 5) {
                                    idleCounter = 0;
                                    setScriptId(scriptId, false);
                                }
                            }
                        }
                        startLevel();
                        paintStage2 = 3;
                        // The level is cleared on entry except when frameCount is 7, which is also
                        // the only case in which a pause-time script is resumed.
                        if (frameCount != 7)
                            clearAll();
                        if (resumePauseScript && frameCount == 7) {
                            resumePauseScript = false;
                            setScriptId(1, true);
                        }
                    }
                    if (i == 1) {
                        // Play time is wall time since remainingTime, minus time away and time
                        // spent in scripts.
                        SaveData.playTime = (int) (System.currentTimeMillis() - remainingTime - timerOffset - scriptTime);
                        // The level timer counts down only while it is positive and fires once, on
                        // the step from 1 to 0; a timer at 0 stays idle.
                        if (Entity.timer > 0 && --Entity.timer <= 0) {
                            if (levelType == 5)
                                transitionToStart(0);
                            Entity.onTimerExpired();
                        }
                        // The labelled block lets a mode change or a cleared script skip the rest
                        // of the world update, while the HUD choice, focus and pause handling
                        // below still run.
                        frameUpdate: {
                            // Event 7 wins over event 8 in the same frame; it sets randomValue2,
                            // which switches to mode 16 a few lines down in the same update.
                            if (pendingEvents[7]) {
                                randomValue2 = true;
                                pendingEvents[7] = false;
                            } else if (pendingEvents[8]) {
                                setMode(15);
                                break frameUpdate;
                            }
                            if (randomValue2) {
                                randomValue2 = false;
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
                                    if ((isKeyHeld(65536) || isScreenTapped()) && scriptRunner != null
                                            && (scriptRunner.autoAdvance || !dialog.isOpen()) && scriptRunner.skippable) {
                                        if (isKeyHeld(65536))
                                            activateSlot(22);
                                        scriptRunner.skip();
                                        scriptRunner.skipRequested = true;
                                        dialog.close();
                                        dialog = null;
                                    }
                                    // A dialog that has become invisible is dropped so the HUD
                                    // check below stops treating it as open.
                                    if (dialog != null && !dialog.visible)
                                        dialog = null;
                                }
                                cameraLocked = false;
                                if (scriptRunner != null) {
                                    scriptActive = true;
                                    if (!canContinueCheck())
                                        idleCounter = 0;
                                    if (scriptRunner.isRunning()) {
                                        scriptRunner.update(activeCount);
                                        scriptTime += (long) activeCount;
                                        // scriptRunner is checked again after update; if it is now
                                        // null, the rest of this frame's world update is skipped.
                                        if (scriptRunner == null)
                                            break frameUpdate;
                                        if (scriptRunner.isFinished()) {
                                            scriptRunner = null;
                                        } else if (scriptRunner.skipRequested) {
                                            // run the skipped script to its end without sound
                                            boolean soundWasEnabled = soundEnabled;
                                            soundEnabled = false;
                                            if (levelIndex == 0 && attributes[scriptRunner.id] == 1) {
                                                lastKey = 2848;
                                            } else {
                                                while (!scriptRunner.isFinished())
                                                    scriptRunner.update(activeCount);
                                            }
                                            soundEnabled = soundWasEnabled;
                                            scriptRunner = null;
                                            resetScroll();
                                        } else {
                                            cameraLocked = true;
                                            scriptActive = true;
                                        }
                                        // The queued sound plays only after the script has been
                                        // cleared, and then the queue is reset to -1.
                                        if (scriptRunner == null && lastKey != -1) {
                                            playSound(lastKey);
                                            lastKey = -1;
                                        }
                                    }
                                }
                                updateCamera();
                                // For example, a countdown of 10 with activeCount 16 drops to -6,
                                // which sets timeUp, clamps the countdown to 0 and gives the hero
                                // action 3 if Hero.ready is set.
                                if (cameraY4 > 0 && autoSave && (cameraY4 -= activeCount) < 0) {
                                    timeUp = true;
                                    cameraY4 = 0;
                                    if (autoSave && Hero.ready)
                                        player.changeAction(3);
                                }
                                if ((cameraX5 -= activeCount) < 0)
                                    cameraX5 = 0;
                                Entity.prepareUpdate();
                                Entity.updateAll(0);
                                if (isCurrentCategoryOne()) {
                                    // Three bubble passes order the pairs by how far the even
                                    // member is from the screen centre, cameraX + 40960, which is
                                    // half of the 81920 used as the right edge. Each swap moves
                                    // both members of a pair. With 8 entries, the passes compare
                                    // pairs starting at 0, 2, 4, then 0, 2, 4, then 0, 2.
                                    if (enemies != null) {
                                        // keep the pairs ordered by distance from the screen centre
                                        for (int pass = 0; pass < 3; pass++) {
                                            for (int n = 0; n < enemies.length - 2 - pass; n += 2) {
                                                if (Math.abs(enemies[n].posX - (cameraX + 40960))
                                                        > Math.abs(enemies[n + 2].posX - (cameraX + 40960))) {
                                                    Entity tmp = enemies[n];
                                                    enemies[n] = enemies[n + 2];
                                                    enemies[n + 2] = tmp;
                                                    Entity tmp2 = enemies[n + 1];
                                                    enemies[n + 1] = enemies[n + 3];
                                                    enemies[n + 3] = tmp2;
                                                }
                                            }
                                        }
                                        // In this mode the pairs fall: a member that drops below
                                        // the view bottom plus its margin (13312 for kind 1, 11008
                                        // otherwise) is put back at the bottom edge, the left one
                                        // at x -29696 and the right one at 111616.
                                        if (isStateFour()) {
                                            for (int n = 0; n < enemies.length; n += 2) {
                                                if (enemies[n].posY > Viewport.height + cameraY + (enemies[n].kind == 1 ? 13312 : 11008)) {
                                                    enemies[n].posX = -29696;
                                                    enemies[n].posY = cameraY + Viewport.height;
                                                    enemies[n].setAnim(isEdgeAt(1, 3), -1);
                                                }
                                                // The left member always moves right by 64, and it
                                                // starts sinking by 32 once it reaches cameraX.
                                                if (enemies[n].posX >= cameraX) {
                                                    enemies[n].velX = 64;
                                                    enemies[n].velY = 32;
                                                } else {
                                                    enemies[n].velX = 64;
                                                    enemies[n].velY = 0;
                                                }
                                                enemies[n].move();
                                                if (enemies[n + 1].posY
                                                        > Viewport.height + cameraY + (enemies[n + 1].kind == 1 ? 13312 : 11008)) {
                                                    enemies[n + 1].posX = 111616;
                                                    enemies[n + 1].posY = cameraY + Viewport.height;
                                                    enemies[n + 1].setAnim(isEdgeAt(1, 3), -1);
                                                }
                                                // The right member mirrors the left one: it moves
                                                // left by 64 and sinks once it is within cameraX +
                                                // 81920.
                                                if (enemies[n + 1].posX <= cameraX + 81920) {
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
                                            // >> 2 = 11520, so x is cameraX + 29440.
                                            for (int n = 0; n < enemies.length; n += 2) {
                                                if (enemies[n].posX < cameraX - (enemies[n].kind == 1 ? 46080 : 40960)) {
                                                    enemies[n].posX = cameraX + 40960
                                                            - ((enemies[n].kind == 1 ? 46080 : 40960) >> 2);
                                                    enemies[n].posY = cameraY + Viewport.height + (enemies[n].kind == 1 ? 13312 : 11008);
                                                    enemies[n].setAnim(isEdgeAt(1, 3), -1);
                                                }
                                                // A member still below the view bottom climbs by 32
                                                // per move as it slides out; once it is inside the
                                                // view, it only slides.
                                                if (enemies[n].posY > cameraY + Viewport.height) {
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
                                                        > cameraX + 81920 + (enemies[n + 1].kind == 1 ? 46080 : 40960)) {
                                                    enemies[n + 1].posX = cameraX + 40960
                                                            + ((enemies[n + 1].kind == 1 ? 46080 : 40960) >> 2);
                                                    enemies[n + 1].posY = cameraY + Viewport.height
                                                            + (enemies[n + 1].kind == 1 ? 13312 : 11008);
                                                    enemies[n + 1].setAnim(isEdgeAt(1, 3), -1);
                                                }
                                                if (enemies[n + 1].posY > cameraY + Viewport.height) {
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
                                                if (Math.abs(ncpEnemies[n].posX - (cameraX + 40960))
                                                        > Math.abs(ncpEnemies[n + 2].posX - (cameraX + 40960))) {
                                                    Entity tmp = ncpEnemies[n];
                                                    ncpEnemies[n] = ncpEnemies[n + 2];
                                                    ncpEnemies[n + 2] = tmp;
                                                    Entity tmp2 = ncpEnemies[n + 1];
                                                    ncpEnemies[n + 1] = ncpEnemies[n + 3];
                                                    ncpEnemies[n + 3] = tmp2;
                                                }
                                            }
                                        }
                                        // In this mode the pairs drift down by 16 and toward the
                                        // middle by 4. A member below the bottom plus its margin
                                        // (16896 for kind 0, 5632 otherwise) restarts at the top
                                        // edge, 20480 left or right of centre.
                                        if (isStateFour()) {
                                            for (int n = 0; n < ncpEnemies.length; n += 2) {
                                                if (ncpEnemies[n].posY > Viewport.height + cameraY + (ncpEnemies[n].kind == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n].posX = cameraX + 40960 - 20480;
                                                    ncpEnemies[n].posY = cameraY;
                                                    ncpEnemies[n].setAnim(isEdgeAt(0, 2), -1);
                                                }
                                                ncpEnemies[n].velX = 4;
                                                ncpEnemies[n].velY = 16;
                                                ncpEnemies[n].move();
                                                if (ncpEnemies[n + 1].posY > Viewport.height + cameraY + (ncpEnemies[n + 1].kind == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n + 1].posX = cameraX + 40960 + 20480;
                                                    ncpEnemies[n + 1].posY = cameraY;
                                                    ncpEnemies[n + 1].setAnim(isEdgeAt(0, 2), -1);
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
                                                if (ncpEnemies[n].posY < cameraY - (ncpEnemies[n].kind == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n].posX = cameraX + 40960 - 10240;
                                                    ncpEnemies[n].posY = cameraY + Viewport.height + (ncpEnemies[n].kind == 0 ? 16896 : 5632);
                                                    ncpEnemies[n].setAnim(isEdgeAt(0, 2), -1);
                                                }
                                                ncpEnemies[n].velX = -4;
                                                ncpEnemies[n].velY = -16;
                                                ncpEnemies[n].move();
                                                if (ncpEnemies[n + 1].posY < cameraY - (ncpEnemies[n + 1].kind == 0 ? 16896 : 5632)) {
                                                    ncpEnemies[n + 1].posX = cameraX + 40960 + 10240;
                                                    ncpEnemies[n + 1].posY = cameraY + Viewport.height + (ncpEnemies[n + 1].kind == 0 ? 16896 : 5632);
                                                    ncpEnemies[n + 1].setAnim(isEdgeAt(0, 2), -1);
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
                                Entity.postUpdate();
                                if (isCurrentCategoryOne())
                                    Entity.updateEffects();
                                // extraUpdate asks for one more camera and entity pass in the same
                                // frame and is cleared first, so it runs only once.
                                if (extraUpdate) {
                                    extraUpdate = false;
                                    updateCamera();
                                    Entity.prepareUpdate();
                                    Entity.updateAll(0);
                                }
                                Entity.finishFrame();
                                // Triggers run only while following is on and a trigger index is
                                // set.
                                if (followEnabled && Entity.triggerIndex >= 0)
                                    Entity.runTriggers();
                            }
                        }
                        // Chooses the HUD screen. An open dialog gives 6, hero states 69 and 70
                        // give 10, and a pending request gives 7 once. Mode 8 is left as it is,
                        // and a skippable script with a speaker and no tap gives the skip prompt
                        // 5. Otherwise the level's entry in jumpTable is used, set up for the
                        // facing direction, with level 10 in state 64 using 11 instead.
                        if (dialog != null && dialog.isOpen()) {
                            setScreenId(6);
                        } else if (player.state != 70 && player.state != 69) {
                            if (pendingHudScreen) {
                                setScreenId(7);
                                pendingHudScreen = false;
                            } else if (hudMode != 8) {
                                if (scriptRunner != null && cameraLocked && gameState == 10 && scriptRunner.skippable
                                        && Entity.speaker != null && !isScreenTapped()) {
                                    setScreenId(5);
                                } else {
                                    if (Entity.hero.isFlipped())
                                        setScreenState(jumpTable[levelIndex], 15);
                                    else
                                        setScreenState(jumpTable[levelIndex], 16);
                                    if (player.state == 64 && levelIndex == 10)
                                        setScreenId(11);
                                    else
                                        setScreenId(jumpTable[levelIndex]);
                                }
                            }
                        } else {
                            setScreenId(10);
                        }
                        // The select key engages the focused entity only when it is ready, not in
                        // state 4, has no unfinished action, no dialog is open and it is
                        // selectable. A finished action is cancelled and the highlight and state
                        // are reset.
                        if (isKeyHeld(1) && Entity.focus != null && Entity.focus.isReady() && Entity.focus.state != 4
                                && (Entity.focus.action == null || Entity.focus.action.done) && dialog == null
                                && Entity.focus.selectable) {
                            if (Entity.focus.selectable) {
                                if (!Entity.focus.engaged && Entity.focus.target == null) {
                                    if (Entity.focus.action != null) {
                                        Entity.focus.action.cancel();
                                        Entity.focus.action = null;
                                    }
                                    Entity.focus.engaged = true;
                                    Entity.focus.target = null;
                                    Entity.focus.state = 0;
                                    Entity.focus.highlighted = false;
                                }
                            } else if (Entity.focus.action == null && !Entity.focus.engaged) {
                                Entity.focus.highlighted = !Entity.focus.highlighted;
                                Entity.focus.cursor = null;
                            }
                        }
                        // open the pause menu on the soft key or after an interruption
                        if (isKeyHeld(32768) || interrupted && !pauseSuppressed) {
                            if (isKeyHeld(32768)) {
                                if (sfxOn && isAudioReady()) {
                                    if (Effect.getState() == 1)
                                        resumePauseScript = true;
                                    else
                                        resumePauseScript = false;
                                }
                                resetDisplay();
                                activateSlot(22);
                            }
                            pauseSuppressed = true;
                            menuSelection[2] = 0;
                            setMode(7);
                        }
                    }
                    if (i == 2) {
                        // The scene is drawn first and the HUD for hudMode is drawn over it, with
                        // drawForeground last of all.
                        drawScene();
                        switch (hudMode) {
                            // Modes 0, 3 and 4 draw the normal play buttons, and only while the
                            // hero is alive and the menu is closed or the scope is up.
                            case 0:
                            case 3:
                            case 4:
                                if ((!menuOpen || Hero.scoped) && player.isAlive()) {
                                    if (!showPauseAnim && !showIndicator && Entity.hero.values[27] == 0)
                                        clearPending();
                                    // The fire button shows when there is something to fire, the
                                    // hero is not in states 1 or 60 and not blocked by value 27,
                                    // and mode 6 does not rule it out.
                                    if ((player.stats[54] > 0 || Entity.hero.values[55] > 0 || player.equipment.isReady())
                                            && player.state != 1 && player.state != 60 && Entity.hero.values[27] == 0
                                            && (controlFlags == 5 || currentScreen == null || Hero.mode != 6 || !isBossStage())
                                            && (Hero.mode != 6 || Entity.find(player, -1, true, true) != null || currentScreen != null)) {
                                        // During a pulse, the button shows an animation frame
                                        // chosen as counter modulo its length; otherwise it shows
                                        // the pressed or released frame from key 5.
                                        if (pulseAmmo || pulseReload || pulseWeapon || pulseGrenade)
                                            sprites[65].paintAnimFrame(graphics, getFrameIndex(1),
                                                    counter % sprites[65].getFrameCount(getFrameIndex(1)),
                                                    getSpriteFrameX(1), getSpriteFrameY(1), 0, 0, 0);
                                        if (!pulseAmmo && !pulseReload && !pulseWeapon && !pulseGrenade)
                                            sprites[65].paintFrame(graphics, getButtonFrame(1, chanceRoller.isPressed(5) ? 1 : 0),
                                                    getSpriteFrameX(1), getSpriteFrameY(1), 0, 0, 0);
                                        // The second button depends on params[6] of the current
                                        // screen entity: 239 and 241 give fixed frames, 240 gives
                                        // a button frame, and anything else falls back.
                                        if (currentScreen != null) {
                                            switch (currentScreen.params[6]) {
                                                case 239:
                                                    sprites[65].paintFrame(graphics, 12, getSpriteFrameX(3), getSpriteFrameY(3), 0, 0, 0);
                                                    break;
                                                case 240:
                                                    sprites[65].paintFrame(graphics, getButtonFrame(3, 0), getSpriteFrameX(3), getSpriteFrameY(3), 0, 0, 0);
                                                    break;
                                                case 241:
                                                    sprites[65].paintFrame(graphics, 38, getSpriteFrameX(3), getSpriteFrameY(3), 0, 0, 0);
                                                    break;
                                                default:
                                                    fallbackDraw();
                                                    break;
                                            }
                                        } else {
                                            fallbackDraw();
                                        }
                                        // Only these three pulses are cleared after drawing;
                                        // pulseReload and pulseGrenade are not cleared here.
                                        pulseAmmo = false;
                                        pulseWeapon = false;
                                        pulseHealth = false;
                                    }
                                    if (player.state != 60 && player.state != 46 && player.state != 64
                                            && Entity.hero.values[27] == 0 && Hero.mode != 6) {
                                        // The direction button uses slot 5 when the hero is
                                        // flipped and slot 6 otherwise. A pulse alternates between
                                        // frames 0 and 1 on even and odd activeCount.
                                        if (Entity.hero.isFlipped() && player.state != 1) {
                                            if (actionPulse) {
                                                sprites[65].paintAnimFrame(graphics, getFrameIndex(5), activeCount % 2 == 0 ? 0 : 1,
                                                        getSpriteFrameX(5), getSpriteFrameY(5), 0, 0, 0);
                                                actionPulse = false;
                                            } else if (chanceRoller.isPressed(15)) {
                                                sprites[65].paintFrame(graphics, getButtonFrame(5, 1), getSpriteFrameX(5), getSpriteFrameY(5), 0, 0, 0);
                                            } else {
                                                sprites[65].paintFrame(graphics, getButtonFrame(5, 0), getSpriteFrameX(5), getSpriteFrameY(5), 0, 0, 0);
                                            }
                                        } else if (player.state != 1) {
                                            if (actionPulse) {
                                                sprites[65].paintAnimFrame(graphics, getFrameIndex(6),
                                                        counter % sprites[65].getFrameCount(getFrameIndex(6)),
                                                        Entity.hudLayout[6][2], Entity.hudLayout[6][3], 0, 0, 0);
                                                actionPulse = false;
                                            } else if (chanceRoller.isPressed(16)) {
                                                sprites[65].paintFrame(graphics, getButtonFrame(6, 1), Entity.hudLayout[6][2], Entity.hudLayout[6][3], 0, 0, 0);
                                            } else {
                                                sprites[65].paintFrame(graphics, getButtonFrame(6, 0), Entity.hudLayout[6][2], Entity.hudLayout[6][3], 0, 0, 0);
                                            }
                                        }
                                    }
                                    if (levelIndex == 8 && player.state == 68)
                                        clearPending();
                                }
                                // The pause animation is advanced and drawn at slot 0 every paint
                                // while it is enabled.
                                if (showPauseAnim) {
                                    pauseSprite.update(activeCount);
                                    pauseSprite.x = getSpriteFrameX(0);
                                    pauseSprite.y = getSpriteFrameY(0);
                                    pauseSprite.draw();
                                }
                                // With the menu open the overlay replaces these two buttons;
                                // otherwise they show only in the listed free hero states.
                                if (menuOpen) {
                                    drawOverlayPanel();
                                } else if (player.isAlive() && player.stats[42] != 0 && !Hero.scoped && player.state != 1
                                        && player.state != 60 && player.state != 46 && player.state != 64
                                        && Entity.hero.values[27] == 0 && !player.isBusy() && Hero.mode != 6) {
                                    if (chanceRoller.isPressed(11))
                                        sprites[65].paintFrame(graphics, getButtonFrame(2, 1), Entity.hudLayout[2][2], Entity.hudLayout[2][3], 0, 0, 0);
                                    else
                                        sprites[65].paintFrame(graphics, getButtonFrame(2, 0), Entity.hudLayout[2][2], Entity.hudLayout[2][3], 0, 0, 0);
                                    sprites[65].paintFrame(graphics, getButtonFrame(4, 0), Entity.hudLayout[4][2], Entity.hudLayout[4][3], 0, 0, 0);
                                }
                                // While the scope is up, the animation moves to slot 2 and slot 4
                                // shows frame 33.
                                if (Hero.scoped) {
                                    pauseSprite.update(activeCount);
                                    pauseSprite.x = Entity.hudLayout[2][2];
                                    pauseSprite.y = Entity.hudLayout[2][3];
                                    pauseSprite.draw();
                                    sprites[65].paintFrame(graphics, 33, Entity.hudLayout[4][2], Entity.hudLayout[4][3], 0, 0, 0);
                                }
                                if (showIndicator && player.state != 72)
                                    drawSlots();
                                // The warning flashes at slot 0 until the key has been held for
                                // the isHeldFor threshold.
                                if (showWarning && !chanceRoller.isHeldFor(10000))
                                    sprites[65].paintAnimFrame(graphics, 25, counter % sprites[65].getFrameCount(25),
                                            Entity.hudLayout[0][2], Entity.hudLayout[0][3], 0, 0, 0);
                                break;
                            case 1:
                            case 2:
                                if (player != null && player.isAlive()) {
                                    // In this mode nothing is drawn; pending prompts are cleared
                                    // and the action finished unless the hero is in state 0, 1 or
                                    // 5, and the break leaves the hudMode switch.
                                    if (isStateFour()) {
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
                                            sprites[65].paintAnimFrame(graphics, 12, counter % sprites[65].getFrameCount(12),
                                                    getSpriteFrameW(12) >> 1, getSpriteFrameY(12) + getSpriteFrameH(12) >> 1, 0, 0, 0);
                                            sprites[65].paintAnimFrame(graphics, 13, counter % sprites[65].getFrameCount(13),
                                                    320 - (getSpriteFrameW(13) >> 1), getSpriteFrameY(13) + getSpriteFrameH(13) >> 1, 0, 0, 0);
                                            break;
                                        default:
                                            sprites[65].paintFrame(graphics, getButtonFrame(1, chanceRoller.isPressed(5) ? 1 : 0),
                                                    getSpriteFrameX(1), getSpriteFrameY(1), 0, 0, 0);
                                            sprites[65].paintFrame(graphics, getButtonFrame(3, 0), getSpriteFrameX(3), getSpriteFrameY(3), 0, 0, 0);
                                            drawHudIcons();
                                            clearPending();
                                            break;
                                    }
                                }
                                break;
                            case 5:
                                drawCutsceneHud();
                                break;
                            case 7:
                                drawSidePanel();
                                break;
                            case 8:
                                drawOverlayPanel();
                                break;
                            case 9:
                                // Mode 9 draws four arrows that move 5 pixels when pressed, plus
                                // the left slots, and all of them are hidden while a script holds
                                // the camera.
                                if (scriptRunner == null && !cameraLocked) {
                                    sprites[65].paintFrame(graphics, 26, getSpriteFrameX(15) + (getSpriteFrameW(15) >> 1) - 13,
                                            (getSpriteFrameH(15) >> 1) + (chanceRoller.isPressed(2) ? 5 : 0), 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 27, getSpriteFrameX(14) + (getSpriteFrameW(14) >> 1) - 13,
                                            240 - (getSpriteFrameH(14) >> 1) + (chanceRoller.isPressed(8) ? 5 : 0), 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 28, (getSpriteFrameW(12) >> 1) + (chanceRoller.isPressed(4) ? 5 : 0) - 15,
                                            (getSpriteFrameY(12) + getSpriteFrameH(12) >> 1) + 15, 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 29, 320 - (getSpriteFrameW(13) >> 1) + (chanceRoller.isPressed(6) ? 5 : 0),
                                            (getSpriteFrameY(13) + getSpriteFrameH(13) >> 1) + 15, 0, 0, 0);
                                    drawLeftSlots();
                                }
                                break;
                            case 10:
                                // Mode 10 draws the same four arrows with the right slots, only
                                // while the hero is alive.
                                if (player != null && player.isAlive()) {
                                    sprites[65].paintFrame(graphics, 26, getSpriteFrameX(15) + (getSpriteFrameW(15) >> 1) - 13,
                                            (getSpriteFrameH(15) >> 1) + (chanceRoller.isPressed(2) ? 5 : 0), 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 27, getSpriteFrameX(14) + (getSpriteFrameW(14) >> 1) - 13,
                                            240 - (getSpriteFrameH(14) >> 1) + (chanceRoller.isPressed(8) ? 5 : 0), 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 28, (getSpriteFrameW(12) >> 1) + (chanceRoller.isPressed(4) ? 5 : 0) - 15,
                                            (getSpriteFrameY(12) + getSpriteFrameH(12) >> 1) + 15, 0, 0, 0);
                                    sprites[65].paintFrame(graphics, 29, 320 - (getSpriteFrameW(13) >> 1) + (chanceRoller.isPressed(6) ? 5 : 0),
                                            (getSpriteFrameY(13) + getSpriteFrameH(13) >> 1) + 15, 0, 0, 0);
                                    drawRightSlots();
                                }
                                break;
                            case 11:
                                // Mode 11 shows only the up and down arrows, with no condition.
                                sprites[65].paintFrame(graphics, 26, getSpriteFrameX(15) + (getSpriteFrameW(15) >> 1) - 13,
                                        (getSpriteFrameH(15) >> 1) + (chanceRoller.isPressed(2) ? 5 : 0), 0, 0, 0);
                                sprites[65].paintFrame(graphics, 27, getSpriteFrameX(14) + (getSpriteFrameW(14) >> 1) - 13,
                                        240 - (getSpriteFrameH(14) >> 1) + (chanceRoller.isPressed(8) ? 5 : 0), 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        drawForeground();
                    }
                    // Events 3 and 4 stamp the time only if it is 0, so the earliest departure
                    // counts; entering play again adds the gap to timerOffset.
                    if (i == 4 && lastTickTime == 0L)
                        lastTickTime = System.currentTimeMillis();
                    if (i == 5)
                        pauseSuppressed = true;
                    if (i == 3 && lastTickTime == 0L)
                        lastTickTime = System.currentTimeMillis();
                    return;
                case 11:
                    handleIntroScreen(i);
                    return;
                case 12:
                    handleHelpScreen(i);
                    return;
                case 13:
                    handleLoadingScreen(i);
                    return;
                case 15:
                    handleMainMenuAlt(i);
                    return;
                case 16:
                    handleStub16(i);
                    return;
                case 18:
                    handleStub18(i);
                    return;
                case 19:
                    handleStub19(i);
                    return;
                case 21:
                    handleStub21(i);
                    return;
                case 22:
                    handleStub22(i);
                    return;
                case 23:
                    handleStub23(i);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }
}
