/*
 * Runs a resource loader one step at a time for a canvas game and holds the static game state that
 * the loaded data fills. Each runStep call does the work for one step number of the phase chosen
 * by fadeStep: 0 for start-up, 1 for loading a level, 2 for tearing a level down. It then advances
 * frameCounter2 until that reaches loadProgress, when finished is raised. Most steps open a
 * resource with ensureOpen, pull entries with readData or readObject, and close it with
 * releaseResources, so reads only work between those calls. Per-level byte tables indexed by
 * levelIndex pick what to load; the results land in sprites, actors, mapData and itemCounts, which
 * createActor builds and resetLevel discards.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int entityCount;
    public static int gameState;
    static boolean paused;
    public static Sprite bossSprite;
    private static String statusText;
    private static int selectedSlot;
    private static int nextPhase;
    /**
     * Phase selector for runStep: 0 runs the start-up steps, 1 the level-load steps, 2 the
     * level-teardown steps; any other value makes a step do nothing but advance the counter.
     */
    private static int fadeStep;
    private static int fadeTarget;
    /**
     * Number of the step runStep will perform next; runStep increments it after each step and also
     * rewrites it to jump ahead (step 3 of phase 1).
     */
    public static int frameCounter2;
    /**
     * Last step number of the current phase; once frameCounter2 reaches it, the next runStep
     * raises finished and stops advancing.
     */
    private static int loadProgress;
    private static boolean finished;
    /**
     * firstBlockLoaded, effectsOn, drawHud and extraLoaded are one-shot guards so each group of
     * buildSpriteImages calls in phase 1 runs at most once, on the first step where its source
     * sprite slot is filled.
     */
    private static boolean firstBlockLoaded;
    private static boolean effectsOn;
    private static boolean drawHud;
    private static boolean extraLoaded;
    private static int[] flagsA;
    public static final byte[] lookupTable;
    private static int[] counters;
    private static Image[][][] spriteFrames;
    private static int[][][] spriteOffsets;
    private static byte[][] mapData2;
    public static boolean soundEnabled;
    public static boolean firstRunDone;
    public static boolean sfxOn;
    public static boolean firstRun;
    private static int[] cooldowns;
    static Entity entity;
    static int levelIndex;
    static byte[] levelData;
    /**
     * Per-level row read at offsets 0 to 3 as two [actor slot, actor id] pairs; a slot of -1 means
     * that pair creates no actor.
     */
    private static byte[][] entityLinks;
    /**
     * Per-level entry id in resource "/10" copied into keyBuffer2; a negative value skips the
     * read.
     */
    private static byte[] routeA;
    /**
     * Per-level entry id in resource "/7" loaded into levelData; negative skips it. routeC below
     * does the same for the map data in "/8".
     */
    private static byte[] musicIds;
    private static byte[] routeC;
    /**
     * Per-level value added to the "/EN" block index in phase 1 step 1, used only when the level
     * is neither kind three nor kind four.
     */
    private static byte[] routeD;
    /**
     * Per-level rows in groups of four bytes: actor slot (-1 marks an unused group), actor id, and
     * a base entry id whose +0, +1 and +2 entries in "/9" hold the layer's frames, offsets and
     * cells; the fourth byte is not read in this class.
     */
    public static final byte[][] cheatCodes;
    /**
     * Rows of [sprite slot, palette index, entry id in "/12"] used in phase 1 step 81 to add extra
     * palettes to already loaded sprites.
     */
    private static byte[][] bonusTable;
    private static boolean skipIntro;
    /**
     * Seven slots filled from type-1004 records, each placed at the index given by the record's
     * fifth short; parsed together with animSequences only while either is still null.
     */
    private static short[][] animFrames;
    private static short[][] animSequences;
    public static PlayerCharacter player;
    public static boolean cameraLocked;
    /**
     * Indexed [row][sequence]; each sequence is a copy of its raw bytes plus two trailing bytes,
     * low then high, holding the offset of the instruction list from the sequence start.
     */
    public static byte[][][] mapData;
    public static short[] attributes;
    static final byte[] animationTable;
    public static int ammo;
    public static int heroLevel;
    public static boolean redrawNeeded;
    private static int alpha;
    public static int viewX;
    private static Image backgroundImage;
    private static Image fgImage;
    public static int viewY;
    public static int cameraY2;
    public static int cameraY4;
    public static int cameraX;
    public static Unit activeSprite;
    /**
     * Rebuilt in phase 1 step 9: [0] and [1] copy layerInfo[0][5] and [6], [3] and [4] are those
     * divided by 20, [9] is their product, [5] and [6] start at 0, and [7] and [8] subtract 320
     * and 240.
     */
    public static int[] itemCounts;
    private static byte[] keyBuffer2;
    public static boolean[] enabledItems;
    private static short[] boundingBox;
    private static int[] actorFlagsA;
    public static int flags;
    public static Layer[] sprites;
    public static Layer[] actors;
    public static boolean exitRequested;
    private static Image logoImage;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private long byteCounter;
    private static Game instance;
    private static byte[] bitSetBytes;
    private static int[] itemTypes;
    private static int[] colBuf;
    static final int angle180;
    /**
     * Stream the read helpers read from; the "/0" load in phase 0 swaps it out and restores the
     * previous one afterwards so an already open resource is not lost.
     */
    private static InputStream currentStream;
    /**
     * Length-prefixed entries read from resource "/0"; loaded only while null, so later start-ups
     * reuse them.
     */
    private static byte[][] entries;
    static int loadedCount;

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
     * Only records the slot and phase in selectedSlot and nextPhase; it moves nothing by itself.
     */
    private static void setViewOffset(int phase, int slot) {
        selectedSlot = slot;
        nextPhase = phase;
    }

    /**
     * True only when a player exists, the camera is locked, gameState is 10, the player was
     * interrupted, Unit.gameOver is set and bit 2 of flags, as Unit.isBitSet reads it, is clear; a
     * null player short-circuits before any field is read.
     */
    static boolean isReadyToSave() {
        return player != null && cameraLocked && gameState == 10
                && player.interrupted && Unit.gameOver != null &&
                !Unit.isBitSet(flags, 2);
    }

    // Performs one loading step of the current phase, then advances the step counter
    private static void runStep() {
        // Any exception thrown inside a step is caught below, so a failing step is abandoned
        // partway but the step counter still advances.
        try {
            int keySet;
            if (fadeStep == 0) {
                // Steps 10 to 28 open "/6" and fill cache slots 0 to 18 one per step, e.g. step 17
                // caches slot 7; step 28 closes the resource.
                if (frameCounter2 >= 10 && frameCounter2 <= 28) {
                    if (frameCounter2 == 10) {
                        ensureOpen("/6");
                        initCache();
                        ensureCached(0);
                    } else if (frameCounter2 == 28) {
                        releaseResources();
                    } else {
                        ensureCached(frameCounter2 - 10);
                    }
                }
                // Steps 30 to 61 mark slots 0 to 31 loaded, one per step, after step 30 has sized
                // Sprite storage to 32; step 62 does nothing. The switch below runs only for steps
                // outside 30 to 62.
                if (frameCounter2 >= 30 && frameCounter2 <= 62) {
                    if (frameCounter2 == 30) {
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
                        markLoaded(0);
                        isReady(0);
                    } else if (frameCounter2 != 62) {
                        markLoaded(frameCounter2 - 30);
                        isReady(frameCounter2 - 30);
                    }
                } else {
                    switch (frameCounter2) {
                        case 0:
                            exitRequested = true;
                            break;
                        case 1:
                            SettingsState.loadSettings();
                            SettingsState.loadSnapshotState();
                            break;
                        case 2:
                            ensureOpen("/1");
                            itemTypes = (int[]) readObject(1);
                            colBuf = (int[]) readObject(0);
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
                            // exitRequested is set at step 0; if it is still set here, sound and
                            // sound effects are switched on and saved, each with its own
                            // saveSettings call, and fadeTarget stays 4, otherwise it becomes 2.
                            fadeTarget = 4;
                            if (exitRequested) {
                                soundEnabled = true;
                                SettingsState.savedFlag12 = 1;
                                SettingsState.saveSettings();
                                sfxOn = true;
                                SettingsState.savedFlag13 = 1;
                                SettingsState.saveSettings();
                            } else {
                                fadeTarget = 2;
                            }
                    }
                }
            } else if (fadeStep == 1) {
                // Steps 13 to 79 keep "/4" open: step 13 loads sprite 0, steps 14 to 78 load
                // sprites 1 to 65 (plus sprite 65 each time), and step 79 closes the resource.
                if (frameCounter2 >= 13 && frameCounter2 <= 79) {
                    if (frameCounter2 == 13) {
                        ensureOpen("/4");
                        // Category-one levels get fresh 34-slot frame and offset arrays before any
                        // sprite loads.
                        if (isCategoryOne(levelIndex)) {
                            spriteFrames = new Image[34][][];
                            spriteOffsets = new int[34][][];
                        }
                        loadSprite(0);
                    } else if (frameCounter2 == 79) {
                        releaseResources();
                    } else {
                        loadSprite(frameCounter2 - 13);
                        loadSprite(65);
                        if (isCategoryOne(levelIndex)) {
                            // These image groups depend on sprite slots 18, 31 and 29 being
                            // filled, which may happen on any of the steps, so each group is tried
                            // on every step until its guard flag is set.
                            if (sprites[18] != null && !firstBlockLoaded) {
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
                                firstBlockLoaded = true;
                            }
                            if (sprites[31] != null && !effectsOn) {
                                buildSpriteImages(17, 31, 10, -1, -1, 5);
                                buildSpriteImages(20, 31, 0, -1, -1, 5);
                                effectsOn = true;
                            }
                            if (sprites[18] != null && !drawHud) {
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
                                drawHud = true;
                            }
                            if (sprites[29] != null && !extraLoaded) {
                                buildSpriteImages(21, 29, 0, -1, -1, 5);
                                extraLoaded = true;
                            }
                        }
                    }
                } else {
                    byte animIndex;
                    int extra1;
                    switch (frameCounter2) {
                        case 0:
                            resetLevel2();
                            spriteFrames = null;
                            // Frees every sprite slot among the 66 that isValidKey does not keep,
                            // so the next level starts with only the kept sprites.
                            for (int spriteIdx = 0; spriteIdx < 66; ++spriteIdx) {
                                if (!isValidKey(spriteIdx) && sprites[spriteIdx] != null) {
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
                            loadBlock("/EN", 0 + routeD[levelIndex]);
                            break;
                        case 2:
                            ensureOpen("/5");
                            Entity.frameTable = (int[]) readObject(0);
                            boundingBox = (short[]) readObject(1);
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
                                frameCounter2 = 9;
                                logoImage = Image.createImage(240, 320);
                            } else {
                                ensureOpen("/11");
                                Layer actor;
                                if (entityLinks[levelIndex][0] != -1) {
                                    actor = createActor(entityLinks[levelIndex][1], 0, 0, 0, false, false, false, true);
                                    actors[entityLinks[levelIndex][0]] = actor;
                                }
                            }
                            break;
                        case 4:
                            // Uses the second [slot, actor id] pair of entityLinks with palette
                            // mask 1, still reading from "/11" opened in step 3.
                            extra1 = entityLinks[levelIndex][2];
                            if (extra1 != -1) {
                                actors[entityLinks[levelIndex][2]] = createActor(entityLinks[levelIndex][3], 1, 0, 0, true, true, false, true);
                            }
                            break;
                        case 5:
                            extra1 = cheatCodes[levelIndex][0];
                            if (extra1 != -1) {
                                // Kind-four levels build with palette mask 2 and then switch to
                                // palette 1; other levels use mask 1 and keep the default palette.
                                if (isCurrentKindFour()) {
                                    actors[cheatCodes[levelIndex][0]] = createActor(cheatCodes[levelIndex][1], 2, 0, 0, true, true, false, true);
                                    actors[cheatCodes[levelIndex][0]].setPalette(1);
                                } else {
                                    actors[cheatCodes[levelIndex][0]] = createActor(cheatCodes[levelIndex][1], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;
                        case 6:
                            extra1 = cheatCodes[levelIndex][4];
                            if (extra1 != -1) {
                                if (isCurrentKindFour()) {
                                    actors[cheatCodes[levelIndex][4]] = createActor(cheatCodes[levelIndex][5], 2, 0, 0, true, true, false, true);
                                    actors[cheatCodes[levelIndex][4]].setPalette(1);
                                } else {
                                    actors[cheatCodes[levelIndex][4]] = createActor(cheatCodes[levelIndex][5], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;
                        case 7:
                            if (levelIndex != 0 && levelIndex != 1) {
                                // Groups from offset 8 on are handled only here and only for
                                // levels other than 0 and 1; offsets 0 and 4 were done in steps 5
                                // and 6.
                                for (int extraIdx = 8; extraIdx < cheatCodes[levelIndex].length; extraIdx += 4) {
                                    animIndex = cheatCodes[levelIndex][extraIdx];
                                    if (animIndex != -1) {
                                        if (isCurrentKindFour()) {
                                            actors[animIndex] = createActor(cheatCodes[levelIndex][extraIdx + 1], 2, 0, 0, true, true, false, true);
                                            actors[animIndex].setPalette(1);
                                            continue;
                                        }
                                        actors[animIndex] = createActor(cheatCodes[levelIndex][extraIdx + 1], 1, 0, 0, true, true, false, true);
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
                            for (int animIdx = 0; animIdx < cheatCodes[levelIndex].length; animIdx += 4) {
                                animIndex = cheatCodes[levelIndex][animIdx];
                                if (animIndex != -1) {
                                    byte[] dataCells = readData(cheatCodes[levelIndex][animIdx + 2] + 2);
                                    byte[] dataFrames = readData(cheatCodes[levelIndex][animIdx + 2]);
                                    byte[] dataOffsets = readData(cheatCodes[levelIndex][animIdx + 2] + 1);
                                    Layer targetLayer = actors[cheatCodes[levelIndex][animIdx]];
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
                            logoImage = Sprite.layerImages[0][0];
                            break;
                        case 9:
                            ensureOpen("/10");
                            byte entryId;
                            if ((entryId = routeA[levelIndex]) >= 0) {
                                keyBuffer2 = readData(entryId);
                            }
                            releaseResources();
                            if (itemCounts != null) {
                                itemCounts = null;
                            }
                            itemCounts = new int[10];
                            // Worked example: if layerInfo gives 640 and 480, [3] and [4] become
                            // 32 and 24, [9] becomes 768, and [7] and [8] become 320 and 240.
                            itemCounts[0] = Sprite.layerInfo[0][5];
                            itemCounts[1] = Sprite.layerInfo[0][6];
                            itemCounts[3] = itemCounts[0] / 20;
                            itemCounts[4] = itemCounts[1] / 20;
                            itemCounts[9] = itemCounts[3] * itemCounts[4];
                            itemCounts[5] = 0;
                            itemCounts[6] = 0;
                            itemCounts[7] = itemCounts[0] - 320;
                            itemCounts[8] = itemCounts[1] - 240;
                            break;
                        case 10:
                            ensureOpen("/7");
                            byte routeEntry;
                            if ((routeEntry = musicIds[levelIndex]) >= 0) {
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
                            if ((routeHit = routeC[levelIndex]) >= 0) {
                                byte[] dataChosen = readData(routeHit);
                                int dataCursor2 = 0;
                                // Header: an unsigned row count, then per row a short attribute, a
                                // signed sequence count and two skipped bytes.
                                int rowCountLimit = 0xFF & dataChosen[dataCursor2++];
                                mapData = new byte[rowCountLimit][][];
                                attributes = new short[rowCountLimit];
                                for (int rowIdx = 0; rowIdx < rowCountLimit; ++rowIdx) {
                                    attributes[rowIdx] = readShort(dataChosen, dataCursor2);
                                    dataCursor2 += 2;
                                    int seqCount = dataChosen[dataCursor2++];
                                    dataCursor2 += 2;
                                    mapData[rowIdx] = new byte[seqCount][];
                                    int[] seqOffsets = new int[seqCount];
                                    for (int seqIdx = 0; seqIdx < seqCount; ++seqIdx) {
                                        int seqStart = dataCursor2;
                                        ++dataCursor2;
                                        ++dataCursor2;
                                        // The index works out to seqStart, so the first byte of
                                        // the sequence picks its header size: kinds 2 and 3 add
                                        // two bytes, e.g. kind 2 gives 2 + 2 header bytes plus the
                                        // 2-byte count, so the instruction list starts 6 bytes in.
                                        switch (dataChosen[dataCursor2 - 2 - 1 + 1]) {
                                            case 2:
                                                dataCursor2 += 2;
                                                break;
                                            case 3:
                                                dataCursor2 += 2;
                                        }
                                        int instructionCount = readShort(dataChosen, dataCursor2);
                                        dataCursor2 += 2;
                                        int fillIdx = dataCursor2;
                                        // Skip over each instruction to find where the sequence ends
                                        for (int instrIdx = 0; instrIdx < instructionCount; ++instrIdx) {
                                            dataCursor2 += 2;
                                            int instrLen = dataChosen[dataCursor2++];
                                            for (int instrV = 0; instrV < instrLen; ++instrV) {
                                                int instrCode;
                                                // Codes of 100 and up take their operand length from
                                                // animationTable; lower codes use the fixed sizes
                                                // below, and codes not listed have no operand bytes.
                                                if ((instrCode = dataChosen[dataCursor2++] & 255) >= 100) {
                                                    dataCursor2 += animationTable[instrCode - 100];
                                                    continue;
                                                }
                                                switch (instrCode) {
                                                    case 11:
                                                    case 12:
                                                    case 21:
                                                    case 31:
                                                    case 41:
                                                        dataCursor2 += 2;
                                                        dataCursor2 += 2;
                                                        break;
                                                    case 22:
                                                    case 42:
                                                        dataCursor2 += 3;
                                                        break;
                                                    case 23:
                                                    case 24:
                                                    case 43:
                                                    case 44:
                                                        dataCursor2 += 4;
                                                        break;
                                                    case 32:
                                                        dataCursor2 += 2;
                                                        break;
                                                    case 34:
                                                    case 35:
                                                    case 36:
                                                        // Codes 34, 35 and 36 skip 4, 6 and 8 bytes; codes
                                                        // 37, 38 and 39 below skip 2, 4 and 6.
                                                        dataCursor2 += ((instrCode - 34) % 3 + 1 << 1) + 2;
                                                        break;
                                                    case 37:
                                                    case 38:
                                                    case 39:
                                                        dataCursor2 += (instrCode - 34) % 3 + 1 << 1;
                                                }
                                            }
                                        }
                                        int segmentLen = dataCursor2 - seqStart;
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
                            // its colours even if firstRun changes later.
                            if (isCategoryOne(levelIndex) && backgroundImage == null) {
                                int baseColor = 16711680;
                                if (!firstRun) {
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
                            loadTable(levelData);
                            break;
                        case 80:
                            ensureOpen("/2");
                            short[] popupData = (short[]) readObject(0);
                            releaseResources();
                            // Requires sprite slot 63 to have been loaded in the earlier "/4"
                            // steps; a null slot throws and the step is abandoned.
                            sprites[63].applyData(popupData);
                            break;
                        case 81:
                            ensureOpen("/12");
                            for (int extraIdx = 0; extraIdx < bonusTable.length; ++extraIdx) {
                                // Rows whose sprite slot is empty are skipped, and their palette
                                // entry is never read.
                                if (sprites[bonusTable[extraIdx][0]] == null) continue;
                                sprites[bonusTable[extraIdx][0]].addPalette(bonusTable[extraIdx][1], readData(bonusTable[extraIdx][2]));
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
                            parseScript(mapData2[16], 3);
                            break;
                        case 84:
                            // Sets the bit of value 64 in flags before the level starts.
                            flags |= 64;
                            startLevel(false);
                            break;
                    }
                }
            } else if (fadeStep == 2) {
                switch (frameCounter2) {
                    case 0:
                        Unit.resetAll();
                        resetLevel2();
                        break;
                    case 1:
                        resetLevel();
                        break;
                    case 2:
                        // Same release pass as phase 1 step 0: every slot not kept by isValidKey
                        // is freed and nulled.
                        for (keySet = 0; keySet < 66; ++keySet) {
                            if (isValidKey(keySet)) continue;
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
            if (frameCounter2 >= loadProgress) {
                finished = true;
                return;
            }
            ++frameCounter2;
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
        logoImage = null;
        Unit.unloadAll();
    }

    /**
     * Reads from whatever resource is currently open; flagA becomes addLayers, flagB is passed on,
     * and defaults are applied because skipDefaults is false.
     */
    private static Layer loadActorWithFlags(int actorId, int mask, boolean flagA, boolean flagB) {
        return createActor(actorId, mask, 0, 0, flagA, flagB, false, false);
    }

    /**
     * Loads a Layer from entry actorId of the open resource and builds its images; only actorId,
     * mask, addLayers and skipDefaults affect the result, so callers must have called ensureOpen
     * first.
     */
    private static Layer createActor(int actorId, int mask, int extra1, int extra2, boolean addLayers, boolean flagB, boolean flagC, boolean skipDefaults) {
        Layer layer;
        // One bit per actor id in actorFlagsA
        boolean flag = (actorFlagsA[actorId >> 5] & 1 << actorId % 32) != 0;
        // With the actor's bit set and defaults applied, actors 9 and 23 end with addLayers equal
        // to firstRun, and every other actor with addLayers true.
        if (flag && !skipDefaults) {
            if (9 == actorId || 23 == actorId) {
                addLayers = false;
            }
            if (firstRun) {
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
}
