/*
 * Walks the game's menus as one chain of tests run in name order, each starting on the screen the
 * one before it left. It checks what each screen shows and what it writes to record 1 of store
 * "MC4M". Screens change through StartJobsTest.toState, which taps a key and waits for gameState
 * to reach a value, so reaching the wrong screen fails as a timeout. The down(n) counts rely on
 * the main menu coming back with its cursor on item 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Issue 9, the menus and settings, as one ordered flow from the main menu of a fresh start (sound
 * prompt answered yes): each test starts where the one before left the game. Helpers of
 * StartJobsTest read the menu layout (item label ids, highlighted label).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        // The first start gets up to 40 s to reach the sound prompt (state 2).
        Emulator.waitFor("the sound prompt", 40000, () -> state() == 2);
        Emulator.sleep(300);
        // SELECT on the prompt's default item leads to state 4, and a second SELECT leads to the
        // main menu (state 5), where the first test begins.
        to("SELECT", 4);
        to("SELECT", 5);
    }

    static int state() {
        return StartJobsTest.state();
    }

    /**
     * Returns only after gameState equals s, waiting up to 20 s, followed by a 300 ms pause.
     */
    static void to(String key, int s) {
        StartJobsTest.toState(key, s);
    }

    static int cursor() {
        return Emulator.getInt("Game", "cursor");
    }

    /**
     * Read again on each call, so asserts see the bytes the game has just written.
     */
    static byte[] record() {
        return Emulator.readRecord("MC4M", 1);
    }

    /**
     * A negative entry marks a greyed item, as the erase and level-list checks use it.
     */
    static int command(int i) {
        return ((int[]) Emulator.get("Game", "commands"))[i];
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) Emulator.tap("DOWN");
    }

    // Leaves a level load or play for the main menu (the way back is not what these tests check).
    static void backToMainMenu() throws Exception {
        // Returns once the loader (state 3) is left or has finished, then calls the static
        // setMode(5) to reach the main menu directly.
        Emulator.waitFor("loading done", 20000, () -> state() != 3 || (Boolean) Emulator.get("Game", "finished"));
        Emulator.gameClass("Game").getMethod("setMode", int.class).invoke(null, 5);
        Emulator.waitFor("main menu", 5000, () -> state() == 5);
        Emulator.sleep(300);
    }

    @Test
    public void a_mainMenuCursorVisitsEveryItem() {
        assertEquals(0, cursor());
        int seen = 0;
        // Each of the six taps sets the bit of the new cursor; from 0 the cursor visits
        // 1,2,3,4,5,0, so 2+4+8+16+32+1 gives 63.
        for (int i = 0; i < 6; i++) {
            Emulator.tap("DOWN");
            seen |= 1 << cursor();
        }
        assertEquals(63, seen);
        assertEquals("wraps back to the first item", 0, cursor());
        // RIGHT also steps forward one item, and KEY_NUM2 steps back.
        Emulator.tap("RIGHT");
        assertEquals(1, cursor());
        Emulator.tap("KEY_NUM2");
        assertEquals(0, cursor());
    }

    @Test
    public void b_optionsToggleRedrawAndSaveAtOnce() {
        // Item 3 of the main menu is options (label 73).
        down(3);
        to("SELECT", 6);
        assertArrayEquals("vibration off", new int[] {32, 297, 96, 48, 94, 77}, StartJobsTest.itemLabels());
        assertTrue("erase greyed while nothing is saved", command(4) < 0);
        // The cursor starts on music, whose on/off state is byte 13; byte 12 is sound and byte 2
        // is vibration.
        Emulator.tap("SELECT");
        assertEquals(0, record()[13]);
        assertEquals("music: off", 33, StartJobsTest.activeLabel());
        Emulator.tap("SELECT");
        assertEquals("the cursor stays on music", 1, record()[13]);
        Emulator.tap("DOWN");
        Emulator.tap("SELECT");
        assertEquals(0, record()[12]);
        Emulator.tap("DOWN");
        Emulator.tap("SELECT");
        assertEquals(1, record()[2]);
        assertEquals(true, Emulator.get("Game", "vibrationEnabled"));
    }

    @Test
    public void c_lockedDifficultyCannotBeChosen() {
        Emulator.tap("DOWN");
        to("SELECT", 18);
        assertArrayEquals(new int[] {49, 50, 51}, StartJobsTest.itemLabels());
        // From Easy, DOWN skips both locked rows, so the cursor wraps back to 0.
        Emulator.tap("DOWN");
        assertEquals("Normal and Hard are locked and skipped", 0, cursor());
        // SELECT on Easy returns to options with difficulty 0.
        to("SELECT", 6);
        assertEquals(0, Emulator.getInt("SettingsState", "difficulty"));
    }

    @Test
    public void d_aboutScrollsAndGoesBack() {
        down(4); // music, sound, vibration, difficulty, (erase greyed), about
        to("SELECT", 12);
        assertTrue((String) Emulator.get("Game", "helpText"), ((String) Emulator.get("Game", "helpText")).contains("Version 1."));
        // stepCounter falls as the text scrolls, so each difference is how far it moved in 500 ms,
        // first idle and then with DOWN held.
        int y = Emulator.getInt("Game", "stepCounter");
        Emulator.sleep(500);
        int slow = y - Emulator.getInt("Game", "stepCounter");
        Emulator.press("DOWN");
        y = Emulator.getInt("Game", "stepCounter");
        Emulator.sleep(500);
        int fast = y - Emulator.getInt("Game", "stepCounter");
        Emulator.release("DOWN");
        assertTrue(slow + " then " + fast, slow > 0 && fast > slow);
        to("SOFT2", 6);
    }

    @Test
    public void e_helpGoesBackToTheMainMenu() {
        to("SOFT2", 5);
        // Item 2 opens help (state 11).
        down(2);
        to("SELECT", 11);
        to("SOFT2", 5);
    }

    @Test
    public void f_overlayComesBackToTheMainMenu() {
        // Items 4 and 5 both open state 13.
        down(4);
        to("SELECT", 13);
        to("SELECT", 5);
        down(5);
        to("SELECT", 13);
        to("SOFT2", 5);
    }

    @Test
    public void g_exitAnsweredNoReturns() {
        // SOFT2 on the main menu asks whether to exit (state 23).
        to("SOFT2", 23);
        assertEquals("no is the default", 7, StartJobsTest.activeLabel());
        to("SELECT", 5);
    }

    @Test
    public void h_levelNotReachedCannotBeChosen() {
        // Item 1 opens the new-game screen (state 22), whose second item leads to the level list
        // (state 19).
        down(1);
        to("SELECT", 22);
        assertArrayEquals(new int[] {65, 274}, StartJobsTest.itemLabels());
        down(1);
        to("SELECT", 19);
        assertTrue(command(0) >= 0 && command(1) < 0 && command(10) < 0);
        // DOWN from row 0 jumps to the second page (first row 6), where every row is locked, so
        // SELECT leaves the state at 19.
        Emulator.tap("DOWN");
        assertEquals("second page: nothing to choose", 6, Emulator.getInt("Game", "firstVisibleRow"));
        Emulator.tap("SELECT");
        Emulator.sleep(300);
        assertEquals(19, state());
        Emulator.tap("UP");
        assertEquals(0, cursor());
        to("SOFT2", 22);
    }

    @Test
    public void i_newGameStartsLevelZeroOfTheDifficulty() {
        assertEquals(65, StartJobsTest.activeLabel());
        // New game loads with loadTarget 10 at level 0; once loading has finished, '5' enters play
        // (state 10).
        to("SELECT", 3);
        assertEquals(10, Emulator.getInt("Game", "loadTarget"));
        assertEquals(0, Emulator.getInt("Game", "levelIndex"));
        Emulator.waitFor("level loaded", 20000, () -> (Boolean) Emulator.get("Game", "finished"));
        to("KEY_NUM5", 10);
        // Bit 0 of byte 4 records a game started on difficulty 0.
        assertEquals("game started on Easy", 1, record()[4] & 1);
    }

    @Test
    public void j_newGameAsksBeforeOverwritingProgress() throws Exception {
        backToMainMenu();
        down(1);
        to("SELECT", 22);
        // With progress saved, new game asks first (hint 44); SELECT on the default answer returns
        // to state 22, while UP then SELECT confirms and loads level 0.
        to("SELECT", 23);
        assertEquals(44, Emulator.getInt("Game", "hintIndex"));
        to("SELECT", 22);
        to("SELECT", 23);
        Emulator.tap("UP");
        to("SELECT", 3);
        assertEquals(0, Emulator.getInt("Game", "levelIndex"));
    }

    @Test
    public void ja_newGameListTakesAConfirmOnItsFirstFrame() throws Exception {
        backToMainMenu();
        down(1);
        Emulator.press("SELECT");
        // Spins for up to 3 s until the switch to the list is pending, so the '5' lands on the
        // list's first frame.
        for (long end = System.currentTimeMillis() + 3000; Emulator.getInt("Game", "pendingState") != 22
                && System.currentTimeMillis() < end; ) Thread.yield();
        Emulator.tap("KEY_NUM5"); // lands on the list's first frame: its first item, New game
        Emulator.release("SELECT");
        Emulator.waitFor("new game asks", 3000, () -> state() == 23);
        assertEquals(44, Emulator.getInt("Game", "hintIndex"));
    }

    @Test
    public void k_eraseZeroesTheRecord() throws Exception {
        backToMainMenu();
        // Erase is now item 4 of options and enabled; UP then SELECT answers yes.
        down(3);
        to("SELECT", 6);
        down(4);
        assertEquals(94, command(cursor()));
        to("SELECT", 23);
        Emulator.tap("UP");
        Emulator.tap("SELECT");
        Emulator.sleep(300);
        byte[] r = record();
        assertEquals("vibration and music stay on", 2, r[2] + r[13]);
        // Bytes 2 and 13 are cleared here so the rest can be compared with 14 zeros.
        r[2] = r[13] = 0;
        assertArrayEquals("progress zeroed", new byte[14], r);
        assertEquals("message 98 shown", 1, Emulator.getInt("Game", "screenPage"));
        to("SELECT", 6);
    }

    @Test
    public void l_continueLoadsTheCurrentLevel() {
        to("SOFT2", 5);
        // Item 0 continues, loading the level stored at byte 8 plus the difficulty, with flag bit
        // 1 set.
        to("SELECT", 3);
        assertEquals(10, Emulator.getInt("Game", "loadTarget"));
        assertEquals(2, Emulator.getInt("Game", "flags") & 2);
        assertEquals("the current level of the last difficulty",
                record()[8 + Emulator.getInt("SettingsState", "difficulty")], Emulator.getInt("Game", "levelIndex"));
    }

    @Test
    public void m_exitSavesAndEndsTheMidlet() throws Exception {
        backToMainMenu();
        to("SOFT2", 23);
        // UP then SELECT answers yes; the record keeps its 14 bytes after the MIDlet ends.
        Emulator.tap("UP");
        Emulator.tap("SELECT");
        Emulator.waitFor("the MIDlet to end", 10000, () -> Emulator.midlet() == null);
        assertEquals(14, record().length);
    }
}
