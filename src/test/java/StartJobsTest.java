/*
 * Starts the MIDlet on a fresh record store and runs ordered tests that check screen states,
 * record bytes and the menu's text ids. The static helpers are reused by MenuJobsTest. They read
 * gameState, tap a key and wait for a state, and pull item label ids out of the Unit list by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Issue 8, start-up jobs, in one ordered flow on a fresh record store: launch to the sound
 * prompt, "yes" saves sound and music on, the title goes to the main menu with its item labels,
 * and "no" (prompt shown again with both options switched off in the options screen) keeps them off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    static int state() {
        return Emulator.getInt("Game", "gameState");
    }

    /**
     * The 300 ms pause after the state is reached comes before any later key.
     */
    static void toState(String key, int s) {
        Emulator.tap(key);
        Emulator.waitFor("gameState " + s + " after " + key, 20000, () -> state() == s);
        Emulator.sleep(300);
    }

    /**
     * Looks in the object's class and then each superclass, so private fields declared in a base
     * class are found as well. When no class declares the field, the error is rethrown wrapped
     * with the field name.
     */
    static Object field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Text ids shown by the item labels of the menu layout (group 1), in layout order. */
    static int[] itemLabels() {
        // Keeps only units of group 1 and type 1 whose stats array is longer than 14 with
        // stats[14] positive. The text id is stats[11], and the array is trimmed to the k ids
        // kept.
        Object[] units = (Object[]) Emulator.get("Unit", "units");
        int n = Emulator.getInt("Unit", "count"), k = 0;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            short[] st = (short[]) field(units[i], "stats");
            if ((Integer) field(units[i], "group") == 1 && (Integer) field(units[i], "type") == 1 && st.length > 14 && st[14] > 0)
                ids[k++] = st[11];
        }
        return java.util.Arrays.copyOf(ids, k);
    }

    static int activeLabel() {
        Object u = Emulator.get("Unit", "activeUnit");
        // Returns -1 when no unit is active.
        return u == null ? -1 : ((short[]) field(u, "stats"))[11];
    }

    @Test
    public void a_launchCreatesSettingsAndAsksForSound() {
        Emulator.waitFor("the sound prompt (state 2)", 40000, () -> state() == 2);
        Emulator.sleep(500);
        // A fresh store holds a record of 14 zero bytes.
        assertArrayEquals(new byte[14], Emulator.readRecord("MC4M", 1));
        assertArrayEquals(new int[] {6, 7}, itemLabels());
        assertEquals("cursor starts on yes", 6, activeLabel());
    }

    @Test
    public void b_yesSavesSoundAndMusicOn() {
        toState("SELECT", 4);
        byte[] r = Emulator.readRecord("MC4M", 1);
        assertEquals(1, r[12]);
        assertEquals(1, r[13]);
    }

    @Test
    public void c_titleGoesToMainMenuWithItsLabels() {
        Emulator.sleep(500);
        // The 1 s wait checks that the '5' which left the title was not also taken by the main
        // menu.
        toState("KEY_NUM5", 5);
        Emulator.sleep(1000);
        assertEquals("the same press does not also choose an item", 5, state());
        assertArrayEquals(new int[] {273, 66, 75, 73, 67, 70}, itemLabels());
        assertEquals(273, activeLabel());
    }

    @Test
    public void d_noKeepsSoundAndMusicOff() throws Exception {
        // Three DOWN taps reach options (label 73).
        for (int i = 0; i < 3; i++) Emulator.tap("DOWN");
        toState("SELECT", 6);
        Emulator.tap("SELECT"); // music off
        Emulator.tap("DOWN");
        Emulator.tap("SELECT"); // sound off
        Emulator.sleep(300);
        byte[] r = Emulator.readRecord("MC4M", 1);
        assertEquals(0, r[12]);
        assertEquals(0, r[13]);
        toState("SOFT2", 5);
        // setMode(2) reopens the sound prompt directly; DOWN moves to "no" (label 7), and choosing
        // it must leave bytes 12 and 13 at 0.
        Emulator.gameClass("Game").getMethod("setMode", int.class).invoke(null, 2);
        Emulator.waitFor("the sound prompt again", 5000, () -> state() == 2);
        Emulator.sleep(300);
        Emulator.tap("DOWN");
        assertEquals(7, activeLabel());
        toState("SELECT", 4);
        r = Emulator.readRecord("MC4M", 1);
        assertNotNull(r);
        assertEquals(0, r[12]);
        assertEquals(0, r[13]);
        assertEquals(false, Emulator.get("Game", "soundEnabled"));
    }
}
