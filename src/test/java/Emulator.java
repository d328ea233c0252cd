import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.swing.SwingUtilities;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Test support: runs the built MIDlet (target/GloftMC4M.jad + .jar) in MicroEmulator inside the
 * test JVM, the way the README starts it (Swing emulator, 240x320 screen, MIDlet class loader),
 * with record stores kept in memory. One emulator per JVM (Surefire forks a fresh JVM per test
 * class), so call start() from @BeforeClass. Needs a display: run the tests under xvfb-run.
 *
 * Buttons are the device's functional names: UP DOWN LEFT RIGHT SELECT (FIRE), SOFT1 (left soft
 * key), SOFT2 (right soft key), KEY_NUM0..KEY_NUM9, KEY_STAR, KEY_POUND. They go through the
 * emulator's own input path on the AWT event thread, like the keyboard, so the canvas gets the
 * MIDP key codes a player produces:
 * UP -1, DOWN -2, LEFT -3, RIGHT -4, SELECT -5, SOFT1 -6, SOFT2 -7, digits '0'..'9', '*', '#'.
 */
public final class Emulator {
    public static final String MIDLET_CLASS = "GloftMC4M";

    /** Error messages the emulator reported (it also shows them in dialogs), for failure texts. */
    public static final StringBuffer errors = new StringBuffer();

    private Emulator() {}

    /** Opens the JAD, starts the MIDlet from the launcher and waits until it is the current MIDlet. */
    public static MIDlet start() {
        File jad = new File("target/GloftMC4M.jad");
        if (!jad.isFile())
            throw new IllegalStateException(jad + " is missing: run the tests with mvn verify");
        Message.addListener((level, title, text, e) -> {
            if (level == Message.ERROR)
                errors.append(title).append(": ").append(text).append(e == null ? "" : " (" + e + ")").append("; ");
        });
        org.microemu.app.Main.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                jad.getAbsolutePath()});
        // MicroEmulator opens its launcher for a JAD; its Start command is on the right soft key.
        waitFor("the launcher", 20000, () -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
        long[] nextTap = {0};
        waitFor("the MIDlet " + MIDLET_CLASS, 20000, () -> {
            if (midlet() == null && System.currentTimeMillis() >= nextTap[0]) {
                tap("SOFT2");
                nextTap[0] = System.currentTimeMillis() + 2000;
            }
            return midlet() != null;
        });
        return midlet();
    }

    /**
     * Like start(), but with MicroEmulator's file-backed record stores (--rms file) kept under the
     * private home directory given (user.home/.microemulator), so they outlive a restart().
     */
    public static MIDlet startWithFileStore(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        Message.addListener((level, title, text, e) -> {
            if (level == Message.ERROR)
                errors.append(title).append(": ").append(text).append(e == null ? "" : " (" + e + ")").append("; ");
        });
        org.microemu.app.Main.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                new File("target/GloftMC4M.jad").getAbsolutePath()});
        waitFor("the launcher", 20000, () -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
        return launch(null);
    }

    /**
     * Starts the MIDlet a second time, after the game has ended itself (notifyDestroyed brings the
     * launcher back): the JAD is opened again, which gives a fresh MIDlet class loader (fresh
     * static fields) as a new start on a phone would, and the launcher starts it. The record
     * stores stay as they are.
     */
    public static MIDlet restart() {
        waitFor("the game to end", 20000, () -> midlet() == null && current() != null);
        org.microemu.app.Common.openMIDletUrlSafe(new File("target/GloftMC4M.jad").toURI().toString());
        return launch(null);
    }

    private static MIDlet launch(MIDlet old) {
        long[] nextTap = {0};
        waitFor("the MIDlet " + MIDLET_CLASS, 20000, () -> {
            boolean up = midlet() != null && midlet() != old;
            if (!up && System.currentTimeMillis() >= nextTap[0]) {
                tap("SOFT2");
                nextTap[0] = System.currentTimeMillis() + 2000;
            }
            return up;
        });
        return midlet();
    }

    /** The running game MIDlet, or null while the launcher is still in front. */
    public static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals(MIDLET_CLASS) ? m : null;
    }

    /** A class of the game, loaded through the MIDlet's class loader (as the game itself sees it). */
    public static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    /** Value of a static field of a game class, e.g. get("Game", "gameState"). */
    public static Object get(String className, String field) {
        try {
            return field(className, field).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    /** Sets a static field of a game class. */
    public static void set(String className, String field, Object value) {
        try {
            field(className, field).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getFunctionalName() != null && b.getFunctionalName().toString().equals(name))
                return b;
        }
        throw new IllegalArgumentException("no button " + name);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    public static void press(String button) {
        J2SEButton b = button(button);
        SwingUtilities.invokeLater(() -> input().buttonPressed(b, '\0'));
    }

    public static void release(String button) {
        J2SEButton b = button(button);
        SwingUtilities.invokeLater(() -> input().buttonReleased(b, '\0'));
    }

    /** Presses a button, holds it for about two frames, releases it and waits a moment. */
    public static void tap(String button) {
        press(button);
        sleep(150);
        release(button);
        sleep(150);
    }

    /** The screen's current Displayable (the game canvas once the game runs). */
    public static Object current() {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + (errors.length() > 0 ? "; emulator errors: " + errors : ""));
            sleep(50);
        }
    }

    /** Record recordId of the game's record store, or null when the store or record is absent. */
    public static byte[] readRecord(String store, int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getNumRecords() >= recordId ? rs.getRecord(recordId) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls a static method of a game class (the one with that name and argument count). */
    public static Object call(String className, String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : gameClass(className).getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + method, e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // Moves the menu cursor down to the item with this id and selects it.
    public static void choose(int id) {
        for (int n = 0; n < 8; n++) {
            int cur = getInt("Game", "cursor");
            if (cur >= 0 && (((int[]) get("Game", "commands"))[cur] & 0xFFFFFFF) == id)
                break;
            tap("DOWN");
            sleep(250);
        }
        tap("SELECT");
        sleep(700);
    }

    // Waits for Game.gameState to reach s, then lets the screen settle.
    public static void waitState(int s) {
        waitFor("gameState " + s, 30000, () -> getInt("Game", "gameState") == s);
        sleep(400);
    }

    // From the main menu, "Continue" (273) loads the level, and '5' enters play.
    public static void continueIntoPlay() {
        choose(273);
        waitState(3);
        waitFor("the level loaded", 30000, () -> (Boolean) get("Game", "finished"));
        tap("SELECT");
        waitState(10);
    }
}
