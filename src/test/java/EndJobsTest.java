import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Pause, checkpoint, mission failed, restart, quit, results and the ending, in one ordered run
 * of the MIDlet in MicroEmulator. A level is entered the way the menus do it (levelIndex, fade
 * 1 to play, mode 3) and then "press 5"; the debug options 7 and 8 end a level as won or lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndJobsTest {
    @BeforeClass
    public static void startGame() {
        Emulator.start();
    }

    private static int game(String field) {
        return Emulator.getInt("Game", field);
    }

    private static Field heroField(String name) throws Exception {
        for (Class<?> c = Emulator.get("Game", "player").getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
    }

    private static int heroInt(String name) throws Exception {
        return heroField(name).getInt(Emulator.get("Game", "player"));
    }

    private static void setHeroInt(String name, int v) throws Exception {
        heroField(name).setInt(Emulator.get("Game", "player"), v);
    }

    private static void waitState(int state) {
        Emulator.waitFor("gameState " + state, 20000, () -> game("gameState") == state && game("pendingState") == -1);
    }

    private static void enterLevel(int level) {
        Emulator.waitFor("a menu", 30000, () -> (game("gameState") == 2 || game("gameState") == 5) && game("pendingState") == -1);
        Emulator.set("Game", "levelIndex", level);
        Emulator.set("Game", "loadPhase", 1);
        Emulator.set("Game", "loadTarget", 10);
        Emulator.call("Game", "setMode", 3);
        Emulator.waitFor("press 5", 30000, () -> game("gameState") == 3 && (Boolean) Emulator.get("Game", "finished"));
        Emulator.tap("SELECT");
        waitState(10);
    }

    // Moves the cursor of the list on show to the item with command id and confirms it.
    private static void choose(int id) {
        for (int i = 0; i < 10 && commandAt(game("cursor")) != id; i++)
            Emulator.tap("DOWN");
        Emulator.tap("SELECT");
    }

    private static int commandAt(int i) {
        return i < 0 ? -1 : Array.getInt(Emulator.get("Game", "commands"), i) & 0x0FFFFFFF;
    }

    private static boolean listed(int id) {
        Object commands = Emulator.get("Game", "commands");
        for (int i = 0; i < game("commandCount"); i++)
            if (Array.getInt(commands, i) == id) return true;
        return false;
    }

    // The y of the results' label unit with this text id (the y its label is drawn at).
    private static int statY(int label) throws Exception {
        Field stats = Emulator.gameClass("Unit").getDeclaredField("stats");
        stats.setAccessible(true);
        for (int i = 0; ; i++) {
            short[] s = (short[]) stats.get(Array.get(Emulator.get("Unit", "units"), i));
            if (s.length > 11 && s[11] == label)
                return s[3] + s[6] - 20;
        }
    }

    // A pixel of the level's background buffer (layer 0's view, which the pause screen darkens).
    private static int backgroundPixel() {
        int[] rgb = new int[1];
        ((Image[][]) Emulator.get("Sprite", "layerImages"))[0][0].getRGB(rgb, 0, 1, 120, 160, 1, 1);
        return rgb[0];
    }

    private static int setting(int i) {
        return Emulator.readRecord("MC4M", 1)[i];
    }

    @Test
    public void a_pauseFreezesPlayTimeAndResumes() throws Exception {
        enterLevel(0);
        Emulator.sleep(1500);
        int background = backgroundPixel();
        Object hero = Emulator.get("Game", "player");
        Emulator.tap("SOFT1");
        waitState(7);
        int atPause = Emulator.getInt("SettingsState", "playTimeMs");
        Emulator.sleep(2000);
        Emulator.tap("SOFT2");
        waitState(10);
        long resumed = System.currentTimeMillis();
        Emulator.sleep(1000);
        int played = Emulator.getInt("SettingsState", "playTimeMs") - atPause;
        assertEquals(7, game("returnState"));
        assertEquals("the pause's darkening stayed on the level", background, backgroundPixel());
        assertSame(hero, Emulator.get("Game", "player"));
        assertTrue("play time went on from " + atPause + " by " + played, played > 0
                && played <= System.currentTimeMillis() - resumed + 400);
    }

    @Test
    public void b_checkpointTakenWhileScriptHoldsHeroAndRestoredFromPause() throws Exception {
        // A script that holds the hero (as an input prompt does: state 6) lets play take the checkpoint.
        for (int i = 0; i < 3 && !(Boolean) Emulator.get("SettingsState", "snapshotTaken"); i++) {
            Emulator.call("Game", "runScript", 1);
            setHeroInt("state", 6);
            Emulator.sleep(500);
        }
        assertTrue((Boolean) Emulator.get("SettingsState", "snapshotTaken"));
        setHeroInt("state", 0);
        for (int i = 0; i < 4 && Emulator.get("Game", "dialog") != null; i++)
            Emulator.tap("SELECT"); // the script's text box
        int x = heroInt("posX"), kills = Emulator.getInt("SettingsState", "defeatCount");
        setHeroInt("posX", x + 5000);
        setHeroInt("health", 1);
        Emulator.set("SettingsState", "defeatCount", kills + 3);
        Emulator.sleep(300);
        Emulator.tap("SOFT1");
        waitState(7);
        assertTrue(listed(235));
        choose(235);
        waitState(23);
        assertEquals(393, game("hintIndex"));
        choose(6);
        waitState(10);
        assertEquals(x, heroInt("posX"));
        assertEquals(kills, Emulator.getInt("SettingsState", "defeatCount"));
        assertEquals(Emulator.getInt("PlayerCharacter", "fullHealth"), heroInt("health"));
        assertEquals(1, Emulator.getInt("SettingsState", "retryCount"));
    }

    @Test
    public void c_missionFailedOffersCheckpointRestartQuitOnce() {
        Emulator.sleep(500);
        ((boolean[]) Emulator.get("Game", "debugOptions"))[8] = true;
        waitState(15);
        assertFalse(((boolean[]) Emulator.get("Game", "debugOptions"))[8]);
        assertTrue(listed(235) && listed(105) && listed(63));
    }

    @Test
    public void d_restartRebuildsLevelInPlace() throws Exception {
        Object levelData = Emulator.get("Game", "levelData"), hero = Emulator.get("Game", "player");
        choose(105);
        waitState(23);
        choose(6);
        waitState(10);
        assertEquals(23, game("returnState"));
        assertSame(levelData, Emulator.get("Game", "levelData"));
        assertNotSame(hero, Emulator.get("Game", "player"));
        assertFalse((Boolean) Emulator.get("SettingsState", "snapshotTaken"));
        Emulator.sleep(1500);
        assertEquals("the debug option fired again", 10, game("gameState"));
    }

    @Test
    public void e_quitSavesSettingsFreesLevelAndShowsMainMenu() {
        boolean hints = !(Boolean) Emulator.get("Game", "vibrationEnabled");
        Emulator.set("Game", "vibrationEnabled", hints);
        Emulator.tap("SOFT1");
        waitState(7);
        assertFalse("no checkpoint after the restart", listed(235));
        choose(63);
        waitState(23);
        choose(6);
        waitState(5);
        assertEquals(null, Emulator.get("Game", "levelData"));
        assertEquals(hints ? 1 : 0, setting(2));
    }

    @Test
    public void f_resultsSaveProgressAndGoBackToMenu() throws Exception {
        enterLevel(0);
        ((boolean[]) Emulator.get("Game", "debugOptions"))[7] = true;
        waitState(16);
        Emulator.waitFor("the stats revealed", 10000, () -> game("revealStage") == 2);
        // A figure is drawn at its label's y + 20 (the label itself raised by 20): it ends above the next label.
        Object font = Array.get(Emulator.get("Game", "sprites"), 1);
        Method lineHeight = font.getClass().getDeclaredMethod("getLineHeight");
        lineHeight.setAccessible(true);
        int[] labels = {268, 357, 358};
        for (int i = 0; i < 2; i++)
            assertTrue("the figure under " + labels[i] + " runs into the next label",
                    statY(labels[i]) + 20 + (Integer) lineHeight.invoke(font) <= statY(labels[i + 1]));
        int stage = Emulator.getInt("SettingsState", "difficulty");
        assertEquals(1, game("levelIndex"));
        assertEquals(1, setting(8 + stage));
        assertEquals(stage, setting(11));
        Emulator.tap("SOFT2");
        waitState(5);
    }

    @Test
    public void h_lastLevelResultsLeadToEndingCreditsAndMenu() {
        enterLevel(10);
        ((boolean[]) Emulator.get("Game", "debugOptions"))[7] = true;
        waitState(16);
        // The results' set-up (phase 0) runs just after the state has switched: it sets the flag,
        // then unlocks the next difficulty and saves the record.
        Emulator.waitFor("the last level's flag", 2000, () -> (game("progressFlags") & 16) == 16);
        int stage = Emulator.getInt("SettingsState", "difficulty");
        if (stage < 2)
            Emulator.waitFor("difficulty " + (stage + 1) + " unlocked in the record", 2000,
                    () -> (setting(1) & 1 << stage + 1) != 0);
        Emulator.tap("SOFT1");
        waitState(21);
        Emulator.tap("SELECT");
        waitState(12);
        Emulator.tap("SOFT2"); // the closing page, then the overlay (13) and the main menu
        Emulator.waitFor("the closing page", 5000, () -> game("screenPage") == 1);
        Emulator.tap("SELECT");
        waitState(13);
        Emulator.tap("SOFT2");
        waitState(5);
    }

    @Test
    public void g_pauseRedrawsAfterInterruptionOnLevelWithoutMapRow() throws Exception {
        enterLevel(4); // levelLayers row 4 is empty: the level has no map layers
        Emulator.sleep(1000);
        Emulator.tap("SOFT1");
        waitState(7);
        Object canvas = Emulator.current();
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        Emulator.set("Game", "drawPending", true);
        Emulator.set("Game", "needsRepaint", true);
        Method paintStep = canvas.getClass().getDeclaredMethod("runState", int.class);
        paintStep.setAccessible(true);
        paintStep.invoke(canvas, 2);
        assertFalse("the redraw of the pause screen stopped short", (Boolean) Emulator.get("Game", "needsRepaint"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        choose(63);
        waitState(23);
        choose(6);
        waitState(5);
    }

    @Test
    public void i_levelWithoutMapShowsItsHeroOnItsBackdropAndEndsByItsScript() throws Exception {
        enterLevel(4); // category one: no map, a backdrop image, a fixed camera
        // Its second load this run builds the scaled frames (slot 21) into the fresh arrays again.
        assertTrue(Array.get(Emulator.get("Game", "spriteFrames"), 21) != null);
        int[] corner = new int[1];
        ((javax.microedition.lcdui.Image) Emulator.get("Game", "sceneImage")).getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertTrue("the backdrop covers the view", corner[0] != 0xFFFFFFFF);
        Emulator.sleep(500);
        int x = heroInt("posX"), y = heroInt("screenY");
        assertTrue("the hero is drawn in the view, at " + y, y > 0 && y < 240);
        Emulator.press("RIGHT");
        Emulator.sleep(800);
        Emulator.release("RIGHT");
        assertTrue("the hero walked right", heroInt("posX") > x);
        // The level's script 4 completes the mission once the hero has held out 25 s.
        Emulator.waitFor("results", 30000, () -> game("gameState") == 16);
    }
}
