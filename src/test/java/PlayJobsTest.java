import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Issue 10, play jobs, one ordered flow on level 0: load it ("press 5"), read the opening text
 * box, skip the opening cutscene, pick up the crate with '0', move, raise and lower the scope
 * with '#', fire, shoot an enemy dead, walk into the timed press (its speech bubble closes by
 * itself), the map view and the exit (results, state 16), which the level's route points start
 * in turn, go on to the next level from the results and lose it by the hero's death (mission
 * failed, state 15). The way into the
 * first load is the main menu's own fade (levelIndex, loadPhase 1, loadTarget 10, setMode(3)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.waitFor("the first menu", 40000, () -> Emulator.getInt("Game", "gameState") == 2
                || Emulator.getInt("Game", "gameState") == 5);
    }

    private static int state() {
        return Emulator.getInt("Game", "gameState");
    }

    private static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Emulator.gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // A field of the hero (PlayerCharacter or its Unit part); unchecked, so waits can poll it.
    private static Object hero(String name) {
        Object p = Emulator.get("Game", "player");
        for (Class<?> c = p.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(p);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void setHero(String name, int value) throws Exception {
        Field f = Emulator.gameClass("Unit").getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(Emulator.get("Game", "player"), value);
    }

    private static void pressFiveAfterLoading() {
        Emulator.waitFor("the level to load", 20000, () -> state() == 3 && (Boolean) Emulator.get("Game", "finished"));
        Emulator.tap("SELECT");
        Emulator.waitFor("play (state 10)", 5000, () -> state() == 10);
    }

    // The id of the level script Game.scriptRunner runs, or -1 when none runs.
    private static int script() {
        try {
            Object runner = Emulator.get("Game", "scriptRunner");
            int slot = runner == null ? -1 : runner.getClass().getField("scriptId").getInt(runner);
            return slot < 0 ? -1 : ((short[]) Emulator.get("Game", "attributes"))[slot];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Holds RIGHT until the condition holds (the hero walks into the level's next route point).
    private static void walkRightUntil(String what, java.util.function.BooleanSupplier condition) {
        Emulator.press("RIGHT");
        try {
            Emulator.waitFor(what, 15000, condition);
        } finally {
            Emulator.release("RIGHT");
        }
    }

    @Test
    public void a_loadLevelEarlyFiveIsIgnoredThenFiveStartsPlay() throws Exception {
        Emulator.set("Game", "levelIndex", 0);
        Emulator.set("Game", "loadPhase", 1);
        Emulator.set("Game", "loadTarget", 10);
        call("Game", "setMode", 3);
        Emulator.waitFor("the loader", 5000, () -> state() == 3);
        // '5' before the bar is full does nothing: loading goes on and play waits for the prompt.
        Emulator.tap("KEY_NUM5");
        assertEquals(3, state());
        pressFiveAfterLoading();
        int difficulty = Emulator.getInt("SettingsState", "difficulty");
        int started = ((Number) call("SettingsState", "readSetting", 4)).intValue();
        assertTrue("game started on this difficulty is recorded", (started & 1 << difficulty) != 0);
    }

    @Test
    public void b_openingTextBoxRevealsThenClosesWithFive() {
        Emulator.waitFor("the level's text box", 3000, () -> Emulator.get("Game", "dialog") != null);
        // The first '5' shows the whole text at once, the next one closes the box.
        Emulator.tap("KEY_NUM5");
        assertNotNull(Emulator.get("Game", "dialog"));
        Emulator.sleep(300);
        Emulator.tap("KEY_NUM5");
        Emulator.waitFor("the text box to close", 3000, () -> Emulator.get("Game", "dialog") == null);
    }

    @Test
    public void c_openingCutsceneIsSkippedWithTheRightSoftKey() {
        // The route point at the hero's start runs the skippable opening script 1; its HUD shows
        // the skip prompt (screen 5).
        Emulator.waitFor("the skip prompt", 3000, () -> script() == 1 && Emulator.getInt("Game", "hudScreen") == 5);
        Emulator.tap("SOFT2");
        Emulator.waitFor("the cutscene to end", 2000, () -> script() == -1);
    }

    @Test
    public void d_zeroPicksUpTheFocusedCrate() throws Exception {
        Emulator.waitFor("the crate at the start to take the focus", 3000, () -> Emulator.get("Unit", "focusUnit") != null);
        Emulator.tap("KEY_NUM0");
        // The crate (id 160) leaves the level and counts as a pickup on the results.
        Emulator.waitFor("the crate to be picked up", 2000, () -> Emulator.getInt("SettingsState", "pickupCount") == 1);
        assertNull(call("Unit", "findUnitById", 160));
    }

    @Test
    public void e_holdingRightMovesTheHeroAndTheCameraFollows() throws Exception {
        int x = (Integer) hero("posX");
        Emulator.press("RIGHT");
        Emulator.sleep(1500);
        Emulator.release("RIGHT");
        assertTrue("hero walked right", (Integer) hero("posX") > x + 5000);
        Emulator.waitFor("the camera to follow", 3000, () -> Emulator.getInt("Game", "cameraLeft") > 0);
    }

    @Test
    public void ea_poundRaisesTheScopeAndLowersIt() {
        // The map levels' hero record gives him the scope; '#' raises it from state 0 (a hit may
        // stun him first) and lowers it again.
        Emulator.waitFor("'#' to raise the scope", 5000, () -> {
            Emulator.tap("KEY_POUND");
            return (Boolean) Emulator.get("PlayerCharacter", "scoped");
        });
        Emulator.waitFor("'#' to lower it", 5000, () -> {
            Emulator.tap("KEY_POUND");
            return !(Boolean) Emulator.get("PlayerCharacter", "scoped");
        });
    }

    @Test
    public void f_fireSpendsARound() throws Exception {
        Emulator.sleep(400);
        int rounds = ((int[]) hero("counters"))[55];
        // Held over a few frames and pressed again while the hero is busy (a hit stuns him).
        Emulator.waitFor("a round to leave the clip", 5000, () -> {
            Emulator.press("SELECT");
            Emulator.sleep(300);
            Emulator.release("SELECT");
            Emulator.sleep(200);
            return ((int[]) hero("counters"))[55] < rounds;
        });
    }

    @Test
    public void g_shotsKillAnEnemyInFrontOfTheHero() {
        int alive = Emulator.getInt("Unit", "aliveCount");
        int defeated = Emulator.getInt("SettingsState", "defeatCount");
        assertTrue("live enemies on level 0", alive > 0);
        // The hero faces right, where the enemies stand; each shot that hits takes 100 of 400.
        Emulator.waitFor("an enemy to die of the hero's shots", 10000, () -> {
            Emulator.press("SELECT");
            Emulator.sleep(300);
            Emulator.release("SELECT");
            Emulator.sleep(300);
            return Emulator.getInt("Unit", "aliveCount") < alive;
        });
        assertEquals("the results' enemy count", defeated + 1, Emulator.getInt("SettingsState", "defeatCount"));
    }

    @Test
    public void h_timedPressHeldInItsWindowRunsTheSuccessScript() {
        walkRightUntil("the timed press (script 5)", () -> script() == 5);
        // The prompt holds the hero (state 6); keys 0-2 count for input mode 0.
        Emulator.press("KEY_NUM1");
        Emulator.sleep(800);
        Emulator.release("KEY_NUM1");
        Emulator.waitFor("the success script 6", 4000, () -> script() == 6);
    }

    @Test
    public void hb_itsSpeechBubbleClosesByItself() {
        // "Got it." over the hero closes after its 30 updates and is dropped.
        Emulator.waitFor("the bubble to close", 10000, () -> hero("speechBubble") == null);
    }

    @Test
    public void i_mapViewShowsTheArrowPadAndFiveGoesBack() throws Exception {
        walkRightUntil("the map view (hero state 69)", () -> (Integer) hero("state") == 69);
        Emulator.waitFor("HUD screen 10", 2000, () -> Emulator.getInt("Game", "hudScreen") == 10);
        // The dimmed scene's animations drawn (mapFrontSprite comes after the first one's draw).
        Emulator.waitFor("the map view drawn", 2000, () -> Emulator.get("Game", "mapFrontSprite") != null);
        // Its title's clock runs, and the arrows move the view (here left, toward the level's start).
        Emulator.waitFor("idleTicks to count", 2000, () -> Emulator.getInt("Game", "idleTicks") > 0);
        int cameraX = Emulator.getInt("Game", "cameraLeft");
        Emulator.press("LEFT");
        Emulator.sleep(500);
        Emulator.release("LEFT");
        assertTrue("the view moved left", Emulator.getInt("Game", "cameraLeft") < cameraX - 2000);
        Emulator.tap("KEY_NUM5");
        Emulator.waitFor("the play HUD again", 2000, () -> Emulator.getInt("Game", "hudScreen") != 10);
        assertEquals(0, hero("state"));
    }

    @Test
    public void j_theExitPansTheCameraBackThenEndsTheMissionWithResults() {
        walkRightUntil("the exit's script 3", () -> script() == 3);
        int cameraX = Emulator.getInt("Game", "cameraLeft");
        // Its camera line moves the view back toward the level's start (x 0) before the results.
        Emulator.waitFor("the camera pan", 3000, () -> Emulator.getInt("Game", "cameraLeft") < cameraX / 2);
        Emulator.waitFor("results (state 16)", 5000, () -> state() == 16);
    }

    @Test
    public void k_nextLevelFromResults() throws Exception {
        Emulator.sleep(500);
        Emulator.tap("SOFT1");
        Emulator.waitFor("the next level's loader", 5000, () -> state() == 3);
        pressFiveAfterLoading();
        assertEquals(1, Emulator.getInt("Game", "levelIndex"));
        assertNotNull(Emulator.get("Game", "player"));
    }

    @Test
    public void l_aMissedTimedPressRunsTheFailureScript() throws Exception {
        for (int i = 0; i < 4 && Emulator.get("Game", "dialog") != null; i++) {
            Emulator.tap("KEY_NUM5"); // the level's text box
            Emulator.sleep(300);
        }
        walkRightUntil("the timed press (script 5)", () -> script() == 5);
        int health = (Integer) hero("health");
        // No key in the window: script 7 takes 50 from the hero.
        Emulator.waitFor("the failure script 7", 5000, () -> script() == 7);
        assertTrue((Integer) hero("health") <= health - 50);
        // After it the hero plays on: RIGHT walks him again.
        Emulator.waitFor("the failure script to end", 5000, () -> script() == -1);
        int x = (Integer) hero("posX");
        walkRightUntil("the hero to walk on", () -> (Integer) hero("posX") > x + 1000);
    }

    @Test
    public void la_aHitAsTheHitFlashEndsGetsAFlashAndShieldOfItsOwn() throws Exception {
        // With the enemies' hits off ("Invincible"), two drops of health stand for two hits, the
        // second in the update that ends the first one's flash (hitFlashTimer, 4 updates).
        ((boolean[]) Emulator.get("Game", "debugOptions"))[6] = true;
        setHero("health", (Integer) hero("health") - 10);
        long end = System.currentTimeMillis() + 2000;
        while (Emulator.getInt("PlayerCharacter", "hitFlashTimer") != 1)
            assertTrue("the first hit's flash", System.currentTimeMillis() < end);
        setHero("health", (Integer) hero("health") - 10);
        // Without a flash of its own the hit flag stays on and no later hit shields the hero, who
        // then stands hurt under the enemies' fire.
        Emulator.waitFor("the second hit's flash", 1000, () -> Emulator.getInt("PlayerCharacter", "hitFlashTimer") > 1);
        ((boolean[]) Emulator.get("Game", "debugOptions"))[6] = false;
    }

    @Test
    public void m_theHerosDeathFailsTheMission() throws Exception {
        // The hero is left with one hit point; the enemies' fire does the rest.
        setHero("health", 1);
        Emulator.waitFor("mission failed (state 15)", 20000, () -> state() == 15);
        assertNull(Emulator.errors.length() == 0 ? null : Emulator.errors.toString());
    }
}
