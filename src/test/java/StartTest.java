/*
 * Boots a fresh headless Phone before each test and closes it afterwards, following the game by
 * polling MainGameCanvas.screen and BoxGameScreen.currentScreen through at. Tests press keys on
 * the phone, hide and show its canvas, and read game fields by name. The config test swaps
 * target/classes/boxal.inf and writes the shipped bytes back in a finally block.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Jobs 1 (start) and 12 (interruption), on a headless phone with new records.
public class StartTest {
    static final long WAIT = 30000;
    Phone p;

    @Before
    public void boot() throws Exception {
        p = Phone.boot();
    }

    @After
    public void close() {
        if (p != null) {
            p.close();
        }
    }

    /**
     * True only when both the canvas screen and the menu match, as at(4, 1) does for the main
     * menu.
     */
    boolean at(int screen, int menu) {
        return p.getInt("MainGameCanvas", "screen") == screen && p.getInt("BoxGameScreen", "currentScreen") == menu;
    }

    // language menu (screen 2, menu 40) -> first language -> loading -> "enable sound?" (menu 21)
    void toSoundPrompt() {
        assertTrue("language menu", p.waitUntil(WAIT, () -> at(2, 40)));
        p.press(Phone.FIRE);
        assertTrue("sound prompt", p.waitUntil(WAIT, () -> at(4, 21)));
    }

    @Test
    public void startsThroughLoadingAndTheSoundPromptToTheMainMenu() {
        toSoundPrompt();
        assertEquals(-1, p.call("GameBase", "getLoadStatus"));   // two languages: the player picked one
        assertEquals(0, p.getInt("GameBase", "currentLanguage"));
        assertNotNull("the pack was loaded", p.get("TextPack", "header"));
        assertEquals("loading ran to its end", 256, p.getInt("MainGameCanvas", "progressPercent"));
        p.press(Phone.LEFT_SOFT);                                  // yes (action 65)
        assertTrue("main menu", p.waitUntil(WAIT, () -> at(4, 1)));
        assertEquals(2, p.getInt("MainGameCanvas", "soundSetting"));
        assertTrue(p.getBoolean("AppInfo", "demoEnabled"));       // "demo" blinks over the main menu
    }

    @Test
    public void hidingTheGamePausesItUntilAKeyIsPressed() {
        toSoundPrompt();
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.waitUntil(WAIT, () -> at(4, 1)));
        p.press(Phone.FIRE);                                       // classic game against the phone (74)
        assertTrue("in a game", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 9));
        p.frames(5);

        p.hide();
        assertEquals("paused", 1, p.getInt("MainGameCanvas", "pauseState"));
        assertTrue("music paused", p.getBoolean("SoundManager", "soundPaused"));
        // frames(10) below waits on frameCount, so the loop must still count frames while paused;
        // only lastFrameTime must stay put.
        Object clock = p.get("MainGameCanvas", "lastFrameTime");
        p.frames(10);
        assertEquals("the game stands still", clock, p.get("MainGameCanvas", "lastFrameTime"));
        p.show();
        p.frames(5);
        assertEquals("still paused once shown", 1, p.getInt("MainGameCanvas", "pauseState"));

        p.press(Phone.DOWN);
        assertTrue("a key resumes", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "pauseState") == 0));
        assertFalse("music resumed", p.getBoolean("SoundManager", "soundPaused"));
        assertEquals(9, p.getInt("MainGameCanvas", "screen"));
    }

    // /boxal.inf is read line by line: a blank line, a line that is only its id, a table line with fewer
    // fields and a last line with no newline; a game without it ends at once
    @Test
    public void theConfigIsReadLineByLineAndWithoutItTheGameEnds() throws Exception {
        // The booted phone is closed and p is set to null so the @After method skips it; the later
        // boot assigns p again.
        p.close();
        p = null;
        Path config = Paths.get(Phone.CLASSES, "boxal.inf");
        // Kept so the finally block can write the shipped config back even when a boot or an
        // assertion fails.
        byte[] shipped = Files.readAllBytes(config);
        try {
            Files.delete(config);
            try {
                // boot throws before returning when the MIDlet does not start, so close and fail
                // are reached only if the game started without its config.
                Phone.boot().close();
                fail("the game ran without its config");
            } catch (IllegalStateException e) {
                assertEquals("BoxALMidlet did not start", e.getMessage());
            }
            // A line with a trailing comma, a blank line, 41 with the pair 1:2, 14 alone, and
            // 65,0,1 with no newline after it.
            Files.write(config, "13,\n\n41,1:2\n14\n65,0,1".getBytes("US-ASCII"));
            p = Phone.boot();
        } finally {
            Files.write(config, shipped);
        }
        assertTrue(p.getBoolean("BoxALMidlet", "resumeEnabled"));
        assertTrue("the line that is only its id", p.getBoolean("BoxALMidlet", "fullScreen"));
        assertTrue("the last line", p.getBoolean("BoxALMidlet", "customSoftKeys"));
        int[][] table = (int[][]) p.get("BoxALMidlet", "rangeTable");
        assertArrayEquals(new int[] {1, 2}, table[0]);
        // The second table row is not set by the config and keeps -999 in both fields.
        assertArrayEquals(new int[] {-999, -999}, table[1]);
    }
}
