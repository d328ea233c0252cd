/*
 * Holds the game's shared static state and the level routines around it. Sounds play on Sprite
 * channel 0, gated by the 4-byte-per-id records in frameLengths, per-slot cooldowns and a priority
 * check. Level behaviour branches on levelIndex, either directly or through its kind in jumpTable.
 * loadTable rebuilds actionFlags, and resetLevel2 drops level references. startLevel places the
 * camera around the player and resets counters, so player must be set first; spawnEntities creates
 * each level's units and sets PlayerCharacter.actionDelay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int frameCount;
    private static boolean loaded;
    private static boolean dirty2;
    private static boolean dirty3;
    private static boolean finished;
    public static final byte[] tileData;
    public static byte[] actionKeys;
    public static int cameraX4;
    private static Image[][][] spriteFrames;
    public static boolean soundEnabled;
    public static boolean hintsOn;
    public static boolean exitRequested2;
    /**
     * Four bytes per sound id: byte 0 is its priority and byte 3 decides whether it may play.
     */
    private static byte[] frameLengths;
    public static boolean sfxOn;
    private static int lastFrameIndex;
    /**
     * Indexed by sound id minus 9; each entry holds the animTick before which that slot stays
     * silent.
     */
    private static int[] cooldowns;
    public static int activeLevel;
    private static byte[] bgmTable;
    static PlayerCharacter player;
    static int levelIndex;
    static byte[] levelData;
    static int cursorIndex;
    static int selectedRow;
    static int enemyCount;
    static int bossPhase;
    /**
     * Maps a level index to its kind (1 to 4), which most level predicates test.
     */
    private static byte[] jumpTable;
    private static byte[][] entityLinks;
    public static final byte[][] cheatCodes;
    private static byte[][] bonusTable;
    private static boolean drawBottomBar;
    private static boolean[] actionFlags;
    private static Sprite leftArrow;
    private static Sprite bgSprites;
    static int cameraDelta;
    private static Unit[] enemies;
    private static Unit[] npcs;
    private static short[][] animFrames;
    private static short[][] animSequences;
    public static byte[][][] mapData;
    public static short[] attributes;
    private static boolean dirty4;
    public static boolean exitRequested3;
    public static int cameraY4;
    public static int bonusTimer2;
    private static boolean bossAlive;
    public static boolean bigFont2;
    private static Image backgroundImage;
    private static Image fgImage;
    public static int cameraX2;
    public static int cameraY2;
    public static int heroLevel;
    private static int heroState;
    private static int heroDir;
    private static int bulletCount;
    public static int comboCount;
    public static int missCount;
    public static int ammo;
    public static int bestScore;
    public static Unit activeSprite;
    public static int[] itemCounts;
    private static byte[] keyBuffer2;
    public static boolean[] enabledItems;
    public static int flags;
    public static Layer[] sprites;
    public static Layer[] actors;
    private static short[] glyphWidths;
    private static int logoIndex;
    public static Graphics graphics = null;
    static boolean audioSuspended;
    private static long pollNanos;
    static int screenHeight = 240;
    private static Display display;
    static int animTick;
    private static long lastVibrate;

    /**
     * The sprite is reset to frame 0 before drawing, and the shared graphics field must already be
     * set because it starts null.
     */
    public static void drawText(int index, String text, int x, int y, int align) {
        sprites[index].selectFrame(0);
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
    static boolean isAudioReady() { try { return Sprite.isPlaying(0); } catch (Exception e) { return false; } }

    /**
     * id << 2 is the start of the id's record, so id 9 reads byte 39; a zero there makes
     * activateSlot and switchTo do nothing.
     */
    private static boolean isUnlocked(int id) { return frameLengths[(id = id << 2) + 3] == 0; }

    public static void activateSlot(int id) {
        if (soundEnabled && !isUnlocked(id)) {
            // Ids below 9 give a negative slot and make the cooldowns lookup throw.
            int slot = id - 9;
            // A slot played at tick 100 is ignored until animTick reaches 106.
            if (animTick < cooldowns[slot]) return;
            byte priority = frameLengths[id << 2];
            int current;
            // A sound already playing with a higher priority is not interrupted
            if ((current = Sprite.currentSound()) != -1)
                if (isAudioReady() && priority >= frameLengths[current << 2]) return;
            // The priority byte is passed as the third argument of Sprite.play.
            sendCommand(id, 1, priority);
            cooldowns[slot] = animTick + 6;
        }
    }

    /**
     * Any current sound with id 0 to 8 is stopped and given 10 ms first; then, unless audio is
     * suspended, the new one is played, flushed and given 2 ms. Interrupted sleeps are ignored.
     */
    private static void sendCommand(int id, int dir, int loops) {
        if (isNetworkReady()) {
            Sprite.stop(0);
            int wait = 10;
            try {
                Thread.sleep(wait);
            } catch (Exception e) {}
        }
        if (!audioSuspended) {
            Sprite.play(0, id, dir, loops);
            Sprite.flush();
            int wait = 2;
            try {
                Thread.sleep(wait);
            } catch (Exception e) {}
        }
    }

    public static void switchTo(int id, boolean switchNow) {
        // Asking for the sound already playing is a no-op, so repeated calls don't restart it.
        if (isAudioReady() && Sprite.currentSound() == id) return;
        if (sfxOn)
            if (!isUnlocked(id)) {
                // switchNow selects 0 as the second play argument, otherwise 1; the third is
                // always 0.
                sendCommand(id, !switchNow ? 1 : 0, 0);
                lastFrameIndex = id;
            }
    }

    public static void resetDisplay() {
        clearState(0, true);
    }

    /**
     * Always stops channel 0 and forgets the last id; logoIndex is cleared only when music is
     * true.
     */
    private static void clearState(int pri, boolean music) {
        Sprite.stop(0);
        Sprite.flush();
        lastFrameIndex = -1;
        if (music)
            logoIndex = -1;
    }

    private static void clearAll() {
        // Both branches can run, stopping the channel twice when both sound options are on.
        if (sfxOn)
            clearState(0, false);
        if (soundEnabled)
            clearState(0, true);
    }

    /**
     * Current sound ids 0 to 8 form their own group; -1, meaning nothing is playing, is excluded.
     */
    private static boolean isNetworkReady() {
        int current;
        return (current = Sprite.currentSound()) >= 0 && current <= 8;
    }

    private static void vibrate(int millis) {
        // Vibrates at most once until pollNanos passes the previous call's pollNanos plus 200.
        if (hintsOn && lastVibrate < pollNanos) {
            display.vibrate(millis);
            lastVibrate = pollNanos + 200L;
        }
    }

    /**
     * True on kind-1 levels except level 4.
     */
    static boolean canAct() {
        return isCategoryOne(levelIndex) && !isStateFour();
    }

    private static boolean isCategoryOne(int n) {
        return jumpTable[n] == 1;
    }

    /**
     * Some predicates test levelIndex itself and others its kind, so changing the level order
     * affects only the first group.
     */
    static boolean isCurrentCategoryOne() { return isCategoryOne(levelIndex); } static boolean isGameEnd() { return levelIndex == 10; } static boolean isStateTwo() { return jumpTable[levelIndex] == 2; } static boolean isStateSeven() { return levelIndex == 7; } static boolean isStateFour() { return levelIndex == 4; } static boolean isStateOne() { return levelIndex == 1; } static boolean isKindThree(int n) { return jumpTable[n] == 3; } static boolean isCurrentKindThree() { return jumpTable[levelIndex] == 3; } static boolean isCurrentKindFour() { return jumpTable[levelIndex] == 4; } static boolean isStateEight() { return levelIndex == 8; } static boolean isStateFourAlt() { return levelIndex == 4; }

    /**
     * Action indices that are enabled on every level.
     */
    private static boolean isValidKey(int key) {
        switch (key) {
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

    // Each table entry is a count byte followed by that many shorts; field 4 names an action to enable
    private static void loadTable(byte[] table) {
        // Allocated once and reused; each call overwrites all 66 flags.
        if (actionFlags == null)
            actionFlags = new boolean[66];
        // Defaults come first: fixed actions, plus some that depend on the current level's index
        // or kind.
        for (int i = 0; i < 66; i++) {
            actionFlags[i] = isValidKey(i) || switch (i) {
                case 5, 11, 13, 34, 37, 39, 42, 63,
                        64 -> true;
                case 19 -> isCategoryOne(levelIndex);
                case 40 -> !isCategoryOne(levelIndex);
                case 41 -> !isCategoryOne(levelIndex);
                case 46, 61 -> isStateEight();
                case 56 -> isCurrentKindFour();
                default -> false;
            };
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

                // Entry types listed here never enable anything; any other type enables the action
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
                            actionFlags[entry[4]] = true;
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Action 33 also enables 46 and 47; 65 is always on after a non-null table.
        actionFlags[46] |= actionFlags[33];
        actionFlags[47] |= actionFlags[33];
        actionFlags[65] = true;
    }

    private static void resetLevel2() {
        clearBit(0 + levelIndex + 1);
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
        itemCounts = null;
        keyBuffer2 = null;
        animFrames = null;
        animSequences = null;
        LevelAssets.primary = null;
        LevelAssets.secondary = null;
        LevelAssets.tertiary = null;
        backgroundImage = null;
        fgImage = null;
        Session.cache = null;
        Unit.squad = null;
        Unit.reserveRoster = null;
        PlayerCharacter.ticks = 0;
        leftArrow = null;
        bgSprites = null;
        // Music with an id of 0 to 8 is stopped along with the level.
        if (isNetworkReady())
            clearState(0, true);
    }

    static void restart() { startLevel(false); }

    /**
     * Reads player.posX directly, so player must be non-null; with keepScore, Unit.current must
     * also be set.
     */
    static void startLevel(boolean keepScore) {
        flags |= 1;
        if (isStateTwo())
            bestScore = 0;
        if (!keepScore) {
            missCount = 0;
            heroLevel = 0;
            // Level 4 starts with this fixed heroLevel while others start at 0.
            if (isStateFour())
                heroLevel = 1563136;
            else
                missCount = 0;
        }
        // The camera origin is offset from the player; posX 50000 gives 9040. heroState and
        // heroDir keep it so the updateCamera calls below can move the camera before it is
        // restored.
        cameraX2 = heroState = player.posX - 40960;
        cameraY2 = heroDir = player.posY - 30720;
        if (!isCategoryOne(levelIndex)) {
            updateCamera();
        } else if (isStateFour()) {
            cameraDelta = -768;
        } else {
            cameraDelta = 768;
        }
        if (keepScore) {
            updateCamera();
            Unit.current.resetState();
        } else {
            Unit.renderGroup(0);
            Unit.renderGroup(0);
            updateCamera();
        }
        if (!isCategoryOne(levelIndex)) {
            updateCamera();
        }
        cameraX2 = heroState;
        cameraY2 = heroDir;
        comboCount = 0;
        bulletCount = 0;
        bossAlive = false;
        exitPause();
        bigFont2 = false;
        Unit.updateBuilders();
        // Timers are reset unless bit 4 of flags is set; bit 1 was set on entry.
        if ((flags & 4) == 0)
            resetTimers();
        Session.resetRound();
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
        for (int i = 0; i < cheatCodes[levelIndex].length; i += 4) {
            if (cheatCodes[levelIndex][i] != (byte) -1) {
                byte id = cheatCodes[levelIndex][i];
                // Units are keyed by id plus 8000, so id 5 becomes 8005.
                Unit.createUnit((id + 8000), new short[]{id, (short) (id + 8000), 0, 0, cheatCodes[levelIndex][i + 3]});
            }
        }
        Unit.createUnit(17, new short[]{17, 6021, 0, 0, 14, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isCategoryOne(levelIndex)) {
            // Banner slot 0 comes from link byte 0; slot 1 comes from link byte 2 unless the level
            // is kind 4 or the end level.
            if (entityLinks[levelIndex][0] != (byte) -1)
                Unit.initBanners(actors[entityLinks[levelIndex][0]], 0);
            int i = 1;
            if (isCurrentKindFour())
                Unit.initBanners(sprites[56], i);
            else if (isGameEnd())
                Unit.initBanners(sprites[59], i);
            else if (entityLinks[levelIndex][2] != (byte) -1)
                Unit.initBanners(actors[entityLinks[levelIndex][2]], i);
        }
        if (isCurrentKindThree()) {
            Unit.createMainEntity();
        }
        // Kind-1 levels clear the enemy and NPC arrays and use a longer delay, halved on level 4.
        if (isCategoryOne(levelIndex)) {
            if (isStateFour())
                PlayerCharacter.actionDelay = 1000;
            else
                PlayerCharacter.actionDelay = 2000;
            enemies = null;
            npcs = null;
            Unit.createMainEntity();
        } else {
            PlayerCharacter.actionDelay = 250;
        }
        // Integer math shortens the delay by a fifth per difficulty step: 2000 at difficulty 2
        // becomes 1200, and difficulty 5 gives 0.
        PlayerCharacter.actionDelay -= (PlayerCharacter.actionDelay * Session.difficulty) / 5;
        // Each level's entry in bgmTable becomes activeLevel.
        activeLevel = bgmTable[levelIndex];
    }

}
