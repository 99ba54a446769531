/*
 * Plays the menu screens of one emulated phone with key presses and checks what each screen shows,
 * saves or requests. Every test starts from mainMenu, which boots the phone and answers the
 * language menu and the sound prompt. go presses keys and then waits for a BoxGameScreen menu
 * number, await waits for a MainGameCanvas field, and shown reads the rows a menu lists. Each test
 * keeps its phone in p, and the after-method closes whichever phone p holds at the end, including
 * one that restart put there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// The menu jobs (3, 6-10 in JOBS.md), played with the phone's keys; screens are BoxGameScreen's
// currentScreen (the menu script or action shown) and MainGameCanvas.screen.
public class MenuJobsTest {
    /**
     * Each buy path must leave exactly this one request, compared as a whole list.
     */
    static final String BUY = "http://localhost/boxal/buy-en";

    Phone p;

    @After
    public void close() {
        if (p != null) {
            p.close();
        }
    }

    // presses the keys, then waits for the menu screen
    static void go(Phone p, int menu, int... keys) {
        p.press(keys);
        // Fails, naming the menu, if it is not reached within Phone.TIMEOUT.
        assertTrue("menu " + menu, p.waitUntil(Phone.TIMEOUT, () -> p.getInt("BoxGameScreen", "currentScreen") == menu));
        p.frames(1); // the update that changed the screen has finished
    }

    static void await(Phone p, String field, int value) {
        assertTrue(field + " " + value, p.waitUntil(Phone.TIMEOUT, () -> p.getInt("MainGameCanvas", field) == value));
    }

    // boots, picks English, answers "enable sound?" with yes: the main menu
    static Phone mainMenu() throws Exception {
        Phone p = Phone.boot();
        go(p, 40);
        go(p, 21, Phone.FIRE);
        go(p, 1, Phone.LEFT_SOFT);
        return p;
    }

    // the rows and text lines the menu shows
    static String shown(Phone p) throws Exception {
        // Reads the private Vector behind itemList, because the list itself is read only by index.
        // Each row is Latin-1 bytes followed by one space, so the three rows of the in-game menu
        // give "help options quit game ".
        Object list = p.get("BoxGameScreen", "itemList");
        Field items = list.getClass().getDeclaredField("items");
        items.setAccessible(true);
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector<?>) items.get(list)) {
            text.append(new String((byte[]) line, "ISO-8859-1")).append(' ');
        }
        return text.toString();
    }

    @Test
    public void soundOptionIsSavedAndReadAtTheNextStart() throws Exception {
        p = mainMenu();
        go(p, 3, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.press(Phone.RIGHT);
        // Pressing RIGHT on the options row must both change the setting and store it at once, as
        // byte 1 of record 1 in boxal0, before any restart.
        assertEquals(0, p.getInt("MainGameCanvas", "soundSetting"));
        assertEquals(0, p.record("boxal0", 1)[1]);
        // The setting is read back only from the store, so restart must keep the record store.
        p = p.restart();
        go(p, 40);
        go(p, 21, Phone.FIRE);
        assertEquals(0, p.getInt("MainGameCanvas", "soundSetting"));
    }

    @Test
    public void inGameMenuResumesHelpsAndQuitsToTheMainMenu() throws Exception {
        p = mainMenu();
        // With the trial check off, FIRE on the main menu leads to menu 8; with it on, as in the
        // demo test, FIRE goes straight to a game on screen 9.
        p.set("AppInfo", "demoEnabled", false);
        go(p, 8, Phone.FIRE);
        p.press(Phone.FIRE);
        await(p, "screen", 9);
        go(p, 2, Phone.RIGHT_SOFT);
        assertEquals("help options quit game ", shown(p));
        // In a game, RIGHT_SOFT opens menu 2, a second RIGHT_SOFT resumes on screen 9, and one
        // more there gives screen 10.
        p.press(Phone.RIGHT_SOFT);
        await(p, "screen", 9);
        p.press(Phone.RIGHT_SOFT);
        await(p, "screen", 10);
        // Help (5) and options (4) are each opened and left with RIGHT_SOFT back to menu 2; quit
        // opens menu 25, where RIGHT_SOFT declines back to menu 2.
        go(p, 5, Phone.FIRE);
        go(p, 2, Phone.RIGHT_SOFT);
        go(p, 4, Phone.DOWN, Phone.FIRE);
        go(p, 2, Phone.RIGHT_SOFT);
        go(p, 25, Phone.DOWN, Phone.FIRE);
        go(p, 2, Phone.RIGHT_SOFT);
        // FIRE with no DOWN reaches quit again, so the menu's cursor stays on the last row picked;
        // LEFT_SOFT on 25 confirms and ends on the main menu, screen 4.
        go(p, 25, Phone.FIRE);
        go(p, 1, Phone.LEFT_SOFT);
        assertEquals(4, p.getInt("MainGameCanvas", "screen"));
    }

    @Test
    public void helpHasTheRulesTheKeysAndTheBuyText() throws Exception {
        p = mainMenu();
        go(p, 5, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        go(p, 17, Phone.FIRE);
        assertTrue(shown(p).contains("Whoever runs out of cards loses."));
        go(p, 5, Phone.RIGHT_SOFT);
        go(p, 18, Phone.DOWN, Phone.FIRE);
        assertTrue(shown(p).contains("The first to 9 chips wins"));
        go(p, 5, Phone.RIGHT_SOFT);
        go(p, 30, Phone.DOWN, Phone.FIRE);
        assertTrue(shown(p).contains("The right soft key opens the game menu."));
        // The keys page must not include a touch section.
        assertFalse(shown(p).contains("Touch:"));
        go(p, 5, Phone.RIGHT_SOFT);
        go(p, 31, Phone.DOWN, Phone.FIRE);
        assertTrue(shown(p).contains("- Buy full game: the full game from the shop page."));
    }

    @Test
    public void aboutShowsNameVersionAndCredits() throws Exception {
        p = mainMenu();
        go(p, 6, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        String about = shown(p);
        // The about text must begin with the build's project.version system property, so the test
        // run must set it.
        assertTrue(about, about.startsWith("BoxAL Demo v" + System.getProperty("project.version")));
        assertTrue(about, about.contains("Proofs and algorithms"));
    }

    @Test
    public void exitIsConfirmedAndTheExitScreenOffersBuy() throws Exception {
        p = mainMenu();
        go(p, 20, Phone.RIGHT_SOFT);
        // RIGHT_SOFT on the exit prompt (20) declines, back to the main menu; the second prompt is
        // accepted with LEFT_SOFT.
        go(p, 1, Phone.RIGHT_SOFT);
        go(p, 20, Phone.RIGHT_SOFT);
        p.press(Phone.LEFT_SOFT);
        await(p, "screen", 1);
        // On the exit screen the left soft key is labelled 5, and pressing it exits and makes the
        // buy request.
        assertEquals(5, p.getInt("MainGameCanvas", "leftLabelId"));
        p.keyDown(Phone.LEFT_SOFT); // the game exits: no more frames
        assertTrue(p.waitUntil(Phone.TIMEOUT, p::destroyed));
        assertEquals(Collections.singletonList(BUY), p.requests());
    }

    @Test
    public void buyItemIsConfirmedThenOpensTheAddressAndExits() throws Exception {
        p = mainMenu();
        go(p, 24, Phone.UP, Phone.UP, Phone.FIRE);
        // Declining the buy prompt must make no request; only the second, accepted prompt opens
        // the address.
        go(p, 1, Phone.RIGHT_SOFT);
        assertTrue(p.requests().isEmpty());
        go(p, 24, Phone.FIRE);
        p.keyDown(Phone.LEFT_SOFT); // the game exits: no more frames
        assertTrue(p.waitUntil(Phone.TIMEOUT, p::destroyed));
        assertEquals(Collections.singletonList(BUY), p.requests());
    }

    @Test
    public void demoOverScreenAfterADemoGameOffersBuyOrExit() throws Exception {
        p = mainMenu();
        p.press(Phone.FIRE);
        await(p, "screen", 9);
        go(p, 2, Phone.RIGHT_SOFT);
        // In a demo game, quit on the in-game menu leads to the demo-over menu 23, whose left
        // label is the same 5 that the exit screen shows.
        go(p, 25, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        go(p, 23, Phone.LEFT_SOFT);
        assertEquals(Arrays.asList(5, 2), Arrays.asList(p.getInt("MainGameCanvas", "leftLabelId"),
                p.getInt("MainGameCanvas", "rightLabelId")));
        p.keyDown(Phone.LEFT_SOFT); // the game exits: no more frames
        assertTrue(p.waitUntil(Phone.TIMEOUT, p::destroyed));
        assertEquals(Collections.singletonList(BUY), p.requests());
    }
}
