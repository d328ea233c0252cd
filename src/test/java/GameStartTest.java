import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Starts the built MIDlet in MicroEmulator and checks that the game's own loop runs: the Game
 * canvas fills the 240x320 screen, Game.run keeps painting frames and gameState leaves 0 (boot).
 */
public class GameStartTest {
    @BeforeClass
    public static void startGame() {
        Emulator.start();
    }

    @Test
    public void gameLoopPaintsFramesAndLeavesBootState() {
        Class<?> game = Emulator.gameClass("Game");
        assertEquals("org.microemu.app.classloader.MIDletClassLoader",
                game.getClassLoader().getClass().getName());
        Emulator.waitFor("the Game canvas on screen", 20000, () -> game.isInstance(Emulator.current()));
        Emulator.waitFor("gameState to leave 0", 20000, () -> Emulator.getInt("Game", "gameState") != 0);
        int painted = Emulator.getInt("Game", "animTick");
        Emulator.waitFor("10 more painted frames", 20000, () -> Emulator.getInt("Game", "animTick") >= painted + 10);
        Canvas screen = (Canvas) Emulator.current();
        assertSame(game, screen.getClass());
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
    }
}
