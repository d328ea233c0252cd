import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The debug menu and hide/show, through the MIDlet in MicroEmulator, in one ordered flow: the
 * menu on the sound prompt (open, move, toggle, close, '*' reopens), a wrong key in its sequence,
 * hide/show on a menu, then play: hidden and shown it comes back in the pause menu, and so after
 * a stall of over 3 s between paints; the debug menu opened in play ends the mission.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {
    private static final String[] CODE = {"KEY_POUND", "KEY_NUM1", "KEY_NUM2", "KEY_NUM3", "KEY_NUM7", "KEY_NUM8", "KEY_NUM9"};

    @BeforeClass
    public static void startGame() {
        Emulator.start();
        Emulator.waitState(2);
    }

    private static int state() {
        return Emulator.getInt("Game", "gameState");
    }

    private static boolean menuOpen() {
        return (Boolean) Emulator.get("Game", "debugMenuOpen");
    }

    private static boolean option(int i) {
        return ((boolean[]) Emulator.get("Game", "debugOptions"))[i];
    }

    private static void keys(String... keys) {
        for (String k : keys)
            Emulator.tap(k);
        Emulator.sleep(200);
    }


    private static int paints() {
        return Emulator.getInt("Game", "animTick");
    }

    // The platform's callbacks, as a phone calls them on an incoming call and after it. (In
    // MicroEmulator, showing another Displayable and then the canvas again ends with one more
    // hideNotify: its show event hides the displayable that the game's own setCurrent(this) in
    // showNotify had just made current.)
    private static void platform(String callback) {
        try {
            Object canvas = Emulator.current();
            canvas.getClass().getMethod(callback).invoke(canvas);
        } catch (Exception e) {
            throw new IllegalStateException(callback, e);
        }
    }

    private static void hideAndShow() {
        platform("hideNotify");
        assertTrue("paused", (Boolean) Emulator.get("Game", "loopSuspended"));
        int parked = paints();
        Emulator.sleep(800);
        assertEquals("the loop parks: no paints while hidden", parked, paints());
        platform("showNotify");
        Emulator.waitFor("the loop to wake", 5000, () -> !(Boolean) Emulator.get("Game", "loopSuspended") && paints() > parked + 3);
    }

    @Test
    public void a_debugMenuOpensMovesTogglesClosesAndReopens() {
        keys(CODE);
        assertTrue("open after #123789", menuOpen());
        int frame = Emulator.getInt("Game", "stateFrames");
        keys("DOWN", "KEY_NUM5", "UP", "UP", "SELECT");
        assertEquals("the state stands still", frame, Emulator.getInt("Game", "stateFrames"));
        assertEquals(14, Emulator.getInt("Game", "debugCursor"));
        assertTrue("MEM on", option(1));
        assertTrue("Unlimited Energy on", option(14));
        keys("KEY_NUM0");
        assertTrue("closed by another key", !menuOpen());
        keys("KEY_STAR");
        assertTrue("'*' reopens while an option is on", menuOpen());
        keys("SELECT", "KEY_NUM8", "KEY_NUM8", "KEY_NUM5", "KEY_NUM0");
        assertTrue(!option(1) && !option(14) && !menuOpen());
        keys("KEY_STAR");
        assertTrue("'*' does nothing with every option off", !menuOpen());
        assertEquals(2, state());
    }

    @Test
    public void b_wrongKeyStartsTheSequenceAgain() {
        keys("KEY_POUND", "KEY_NUM1", "KEY_NUM2");
        assertEquals(3, Emulator.getInt("Game", "debugCodeStep"));
        keys("KEY_NUM4");
        assertEquals(0, Emulator.getInt("Game", "debugCodeStep"));
        keys("KEY_NUM3", "KEY_NUM7", "KEY_NUM8", "KEY_NUM9");
        assertTrue(!menuOpen());
        keys(CODE);
        assertTrue(menuOpen());
        keys("KEY_NUM0");
    }

    @Test
    public void c_hiddenMenuParksAndResumesWhereItWas() {
        Emulator.choose(6); // sound: yes
        Emulator.waitState(4);
        Emulator.tap("SELECT");
        Emulator.waitState(5);
        Emulator.choose(73); // options
        Emulator.waitState(6);
        hideAndShow();
        Emulator.sleep(500);
        assertEquals(6, state());
        Emulator.choose(95); // the menu still answers: hints on
        assertEquals(true, Emulator.get("Game", "vibrationEnabled"));
    }

    @Test
    public void d_playComesBackInThePauseMenu() {
        Emulator.tap("SOFT2");
        Emulator.waitState(5);
        Emulator.continueIntoPlay();
        hideAndShow();
        Emulator.waitState(7);
        Emulator.tap("SOFT2"); // resume
        Emulator.waitState(10);
        // A stall: the display's event thread is held, so no paint comes for over 3 s.
        javax.microedition.lcdui.Display.getDisplay(Emulator.midlet()).callSerially(() -> Emulator.sleep(3500));
        Emulator.waitState(7);
        Emulator.tap("SOFT2");
        Emulator.waitState(10);
    }

    @Test
    public void e_debugMenuInPlayFailsTheMission() {
        keys(CODE);
        assertTrue(menuOpen());
        while (Emulator.getInt("Game", "debugCursor") != 8) // Mission Failed
            keys("DOWN");
        keys("SELECT", "KEY_NUM0");
        Emulator.waitState(15);
        assertTrue("consumed", !option(8));
    }
}
