import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Jobs 4 and 5: games against the phone (StageScreen, Player, CardGameRound as GameScreen.start joins
// them), played on a headless phone with the player's keys to the game-over screen.
public class VsPhoneTest {
    static final long WAIT = 30000;
    /**
     * This single budget covers a whole game, not each step of it.
     */
    static final long GAME = 180000;
    Phone p;

    @Before
    public void boot() throws Exception {
        p = Phone.boot();
        p.set("AppState", "frameInterval", 5);
    }

    @After
    public void close() {
        p.close();
    }

    boolean at(int screen, int menu) {
        return p.getInt("MainGameCanvas", "screen") == screen && p.getInt("BoxGameScreen", "currentScreen") == menu;
    }

    // a public field of the player's side (StageScreen)
    int side(String name) {
        try {
            Object stage = p.get("MainGameCanvas", "localPlayer");
            // getField reaches only public fields, including inherited ones.
            Object value = stage.getClass().getField(name).get(stage);
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int cards(int page) {
        byte[] hand = ((byte[][]) p.get("TextPack", "pageData"))[page];
        int n = 0;
        // Each hand must hold a 127 after its last card.
        while (hand[n] != 127) {
            n++;
        }
        return n;
    }

    // language, no sound, main menu
    void toMainMenu() {
        assertTrue("language menu", p.waitUntil(WAIT, () -> at(2, 40)));
        p.press(Phone.FIRE);
        assertTrue("sound prompt", p.waitUntil(WAIT, () -> at(4, 21)));
        // The right soft key answers "no" to sound.
        p.press(Phone.RIGHT_SOFT);
        assertTrue("main menu", p.waitUntil(WAIT, () -> at(4, 1)));
    }

    // the player confirms the selected stat whenever StageScreen waits for it (state 2 in the
    // classic game, 11 in a mini-game), until the game is over (StageScreen state 7)
    int playToTheEnd(int pickState) {
        // All picks share one deadline, so each wait gets only the time left.
        long end = System.currentTimeMillis() + GAME;
        int picks = 0;
        while (true) {
            assertTrue("the game goes on", p.waitUntil(end - System.currentTimeMillis(),
                    () -> side("state") == 7 || side("state") == pickState && side("myTurn") == 1));
            if (side("state") == 7) {
                return picks;
            }
            p.press(Phone.FIRE);
            // This counts the player's confirmations and returns them.
            picks++;
        }
    }

    @Test
    public void classicGameAgainstThePhoneEndsAndPlayAgainStartsANewOne() {
        // This is set before the menus, so the game-over menu is built with it.
        p.set("AppInfo", "demoEnabled", false);        // the full version's game-over menu has "play again"
        toMainMenu();
        p.press(Phone.FIRE);                           // classic game (74)
        assertTrue(p.waitUntil(WAIT, () -> at(4, 8)));
        p.press(Phone.FIRE);                           // against the phone (100)
        assertTrue("in a game", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 9));
        assertEquals(1, p.getInt("GameScreen", "mode"));
        assertTrue("the phone played its turns", playToTheEnd(2) > 0);

        assertTrue("game-over menu", p.waitUntil(WAIT, () -> at(12, 9)));
        assertTrue("one side has all the cards", cards(0) == 0 || cards(1) == 0);
        p.press(Phone.FIRE);                           // play again (56)
        assertTrue("a new game", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 9
                && side("state") != 7 && cards(0) == 3 && cards(1) == 3));
    }

    @Test
    public void miniGamesAgainstThePhoneEndAfterTheDemosRounds() {
        toMainMenu();
        p.press(Phone.DOWN, Phone.FIRE);               // mini-games (75)
        assertTrue("in a game", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 9));
        assertEquals(2, p.getInt("GameScreen", "mode"));
        playToTheEnd(11);
        assertTrue("two rounds played", p.getInt("GameScreen", "delayMillis") >= 2);
        // Either screen 12 or menu 23 counts as the end.
        assertTrue("game over", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 12
                || at(4, 23)));
    }

    // an effect (the stars of a won card) whose random direction comes out as none stays put
    @Test
    public void anEffectWithNoDirectionIsSpawned() throws Exception {
        toMainMenu();
        p.press(Phone.FIRE);
        assertTrue("in a game", p.waitUntil(WAIT, () -> p.getInt("MainGameCanvas", "screen") == 9));
        p.set("AppState", "running", false);
        p.set("EffectManager", "random", new Random() {
            public int nextInt() {
                return 512;                                // randomScaled(256) == 128: x and y are 0
            }
        });
        Method spawn = p.type("EffectManager").getDeclaredMethod("spawnEffect", int.class, int.class, int.class);
        spawn.setAccessible(true);
        Object[] spawned = new Object[1];
        // If spawnEffect never returns, spawned stays null and the assert fails instead of the
        // test hanging. Marking the thread as a daemon keeps it from holding the JVM open.
        Thread t = new Thread(() -> {
            try {
                // spawnEffect is static, so there is no target.
                spawn.invoke(null, 0, 100, 100);
                spawned[0] = "returned";
            } catch (ReflectiveOperationException e) {
                // The exception the method threw is kept, so the failed assert shows it.
                spawned[0] = e.getCause();
            }
        });
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertEquals("returned", spawned[0]);
    }
}
