import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/*
 * Settings and progress survive a restart: two starts of the MIDlet on one file-backed record
 * store (--rms file in a fresh private home). The first start finds no record "MC4M", creates it
 * (14 zero bytes) and asks the sound prompt; the choices made in the prompt, the options menu and
 * the way into play are written as the game makes them. The second start reads them back and goes
 * straight to the title; a third start finds a record of the wrong size and starts afresh.
 */
public class RestartJobsTest {

    private static byte[] record() {
        return Emulator.readRecord("MC4M", 1);
    }

    @Test
    public void optionsAndProgressSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("mc4m-home").toFile();
        Emulator.startWithFileStore(home);
        Emulator.waitState(2);
        assertArrayEquals("record created when absent", new byte[14], record());
        Emulator.choose(6); // sound: yes
        Emulator.waitState(4);
        assertEquals("sound and music on", "[1, 1]", "[" + record()[12] + ", " + record()[13] + "]");
        Emulator.tap("SELECT");
        Emulator.waitState(5);
        Emulator.choose(73); // options
        Emulator.waitState(6);
        assertEquals("no erase before a game was started", true, hasMarked(94));
        Emulator.choose(95); // hints on
        Emulator.choose(32); // music off
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, record());
        Emulator.tap("SOFT2");
        Emulator.waitState(5);
        Emulator.continueIntoPlay();
        assertEquals("started on difficulty 0", 1, record()[4]);
        // Ending the game is not what is tested here: the loop is stopped as its exit does it.
        Emulator.set("Game", "loopState", -1);

        Emulator.restart();
        Emulator.waitState(4); // a saved record skips the sound prompt
        assertEquals(true, Emulator.get("Game", "vibrationEnabled"));
        assertEquals(true, Emulator.get("Game", "soundEnabled"));
        assertEquals(false, Emulator.get("Game", "musicOptionOn"));
        assertEquals(1, ((byte[]) Emulator.get("SettingsState", "saveBytes"))[4]);
        Emulator.tap("SELECT");
        Emulator.waitState(5);
        Emulator.choose(73);
        Emulator.waitState(6);
        assertEquals("erase offered once a game was started", false, hasMarked(94));

        // A record of another size is replaced by 14 zero bytes: a first start again.
        RecordStore rs = RecordStore.openRecordStore("MC4M", false);
        rs.setRecord(1, new byte[] {1, 1, 1, 1, 1}, 0, 5);
        rs.closeRecordStore();
        Emulator.set("Game", "loopState", -1);
        Emulator.restart();
        Emulator.waitState(2);
        assertArrayEquals(new byte[14], record());
    }

    private static boolean hasMarked(int id) {
        int[] c = (int[]) Emulator.get("Game", "commands");
        for (int i = 0; i < Emulator.getInt("Game", "commandCount"); i++)
            if ((c[i] & 0xFFFFFFF) == id)
                return c[i] < 0;
        return true;
    }
}
