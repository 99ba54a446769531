/*
 * Runs a round and keeps its clock. start() sizes the header and panel, resets the stopwatch, and
 * seeds the shared random generator from seedData or a fresh value. It then builds the local
 * player, opponent and round object on MainGameCanvas, choosing a Bluetooth session, a Bluetooth
 * channel or a local opponent, and sets stage before starting the round. tick() adds elapsed time
 * to the stopwatch, updates the key-repeat countdown, handles screen-change keys and passes the
 * time on to the round. Because tick() and paint() only reach the round once stage is
 * non-negative, start() must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen that runs a round: timing, key repeat and the active round object.

final public class GameScreen extends Element {
    /**
     * Read once by start() through readSeed(), then cleared on the first tick, so it never seeds a
     * later round.
     */
    static byte[] seedData;
    /**
     * Milliseconds below one second, carried from one tick to the next.
     */
    static int millis;
    static int delayMillis;
    static int timeSeconds;
    static boolean stopwatch;
    static Image buffer;
    // Random seed for the round.
    static int seed;
    int headerHeight;
    int panelHeight;
    // Key repeat countdown: 5 after a press, then 3 each time it runs out while held.
    static int holdTimer;
    // Button index to release and press again; -1 for none.
    static int pendingKey;

    /**
     * resetState() passes these ids to GameGraphics.markFlags with 0.
     */
    final static short[] spriteIds = {5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 35, 36, 37};

    // -1 until a round is started; 1 while it runs.
    public static int stage = -1;
    public static int mode = 2;

    public static void resetState() {
        if (AppInfo.debugEnabled) MainGameCanvas.clearButtons();
        GameGraphics.markFlags(spriteIds, 0);
    }

    public static void createBuffer() {
        buffer = Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        buffer.getGraphics();
    }

    // Sets up the panel, the timer, the random seed and the players, then starts the round.
    public final void start() {
        // Two layout entries plus one font line; when loadMode is 0, two more font lines are added
        // below (fontHeight << 1).
        this.headerHeight = GameGraphics.layoutIds[6] + BoxGameScreen.fontHeight + GameGraphics.layoutIds[7];
        this.panelHeight = MainGameCanvas.screenHeight - BoxGameScreen.titleHeight;
        if (MainGameCanvas.loadMode == 0) this.headerHeight += BoxGameScreen.fontHeight << 1;
        else {
            MainGameCanvas.clearButtons();
            pendingKey = -1;
        }

        stopwatch = true;
        delayMillis = 0;
        timeSeconds = 0;
        millis = 0;
        // Seed from the stored data when present, else from a fresh random value.
        if (seedData != null) {
            // readSeed() returns 0 when the data cannot be parsed, so the round is then seeded
            // with 0 rather than a random value.
            seed = readSeed();
        } else {
            seed = MainGameCanvas.nextRandom();
        }
        MainGameCanvas.seedRandom(seed);

        if (MainGameCanvas.bluetoothGame) {
            MainGameCanvas.localPlayer = new StageScreen();
            if (MainGameCanvas.waitingPhone) {
                // When waiting for the other phone, the Session wraps the Bluetooth link and only
                // the local page is added, with local id 1; the other branch gives the local
                // player id 0 and the remote channel id 1.
                MainGameCanvas.round = new Session(MainGameCanvas.bluetooth, MainGameCanvas.localPlayer);
                MainGameCanvas.round.addPage(MainGameCanvas.localPlayer);
                MainGameCanvas.localPlayer.playerId = 1;
            } else {
                MainGameCanvas.opponent = new Channel(MainGameCanvas.bluetooth);
                MainGameCanvas.round = new CardGameRound();
                MainGameCanvas.round.addPage(MainGameCanvas.localPlayer);
                MainGameCanvas.round.addPage(MainGameCanvas.opponent);
                MainGameCanvas.localPlayer.playerId = 0;
                MainGameCanvas.opponent.playerId = 1;
            }
        } else {
            MainGameCanvas.localPlayer = new StageScreen();
            MainGameCanvas.opponent = new Player();
            MainGameCanvas.round = new CardGameRound();
            MainGameCanvas.round.addPage(MainGameCanvas.localPlayer);
            MainGameCanvas.round.addPage(MainGameCanvas.opponent);
            // packReceived is reset only for a local game.
            MainGameCanvas.packReceived = false;
        }

        if (MainGameCanvas.round != null) {
            stage = 1;
            MainGameCanvas.round.start();
        }
    }

    // Advances the screen by the given elapsed milliseconds.
    public final void tick(int time) {
        if (seedData != null) seedData = null;
        if (stopwatch) {
            // A negative step only adjusts the seconds.
            if (time < 0) {
                // Integer division truncates toward zero: a step of -2500 takes 2 seconds off and
                // drops the remaining 500, leaving millis unchanged.
                timeSeconds = (timeSeconds + (time / 1000));
                time = 0;
            }
            millis += time;
            // Example: millis 400 plus a 1750 step gives 2150, which adds two seconds and leaves
            // millis at 150.
            while (millis >= 1000) {
                timeSeconds++;
                millis -= 1000;
            }
        }

        if (AppInfo.debugEnabled) {
            MainGameCanvas.pressButton(4);
            if (MainGameCanvas.consumeButton(4)) {
                MainGameCanvas.changeScreen(10);
                return;
            }
        }

        // All four mask pairs share one holdTimer, so holding keys from several pairs counts it
        // down several times in a single tick.
        if ((MainGameCanvas.pressedKeys & 0x00100008) != 0) {
            holdTimer = 5;
        } else if ((MainGameCanvas.keyState & 0x00100008) != 0) {
            if (--holdTimer <= 0) holdTimer = 3;
        }

        if ((MainGameCanvas.pressedKeys & 0x00004004) != 0) {
            holdTimer = 5;
        } else if ((MainGameCanvas.keyState & 0x00004004) != 0) {
            if (--holdTimer <= 0) holdTimer = 3;
        }

        if ((MainGameCanvas.pressedKeys & 0x00010001) != 0) {
            holdTimer = 5;
        } else if ((MainGameCanvas.keyState & 0x00010001) != 0) {
            if (--holdTimer <= 0) holdTimer = 3;
        }

        if ((MainGameCanvas.pressedKeys & 0x00040002) != 0) {
            holdTimer = 5;
        } else if ((MainGameCanvas.keyState & 0x00040002) != 0) {
            if (--holdTimer <= 0) holdTimer = 3;
        }

        // Returns before the round is ticked, so that round gets no time on this call.
        if ((MainGameCanvas.pressedKeys & 0x00000400) != 0) {
            MainGameCanvas.changeScreen(10);
            return;
        }

        if (stage >= 0) {
            if (MainGameCanvas.bluetooth != null) {
                    // A negative Bluetooth mode switches to screen 6, but there is no return, so
                    // the round is still ticked on this call.
                    if ((MainGameCanvas.bluetooth.getMode()) < 0) MainGameCanvas.changeScreen(6);
                if (GameBase.hasFlag(5)) {
                    new StringBuffer().append("comms ").append(MainGameCanvas.bluetooth.getMode()).toString();
                }
            }
            MainGameCanvas.round.tick(time);
        }

        if (AppInfo.debugEnabled && MainGameCanvas.loadMode != 0) {
            MainGameCanvas.pressButton(4);
            // The pending button is released, pressed again and then cleared to -1, so the
            // re-press happens only once.
            if (-1 != pendingKey) {
                if (pendingKey >= 0) MainGameCanvas.resetButton(pendingKey);
                if (pendingKey >= 0) MainGameCanvas.pressButton(pendingKey);
                pendingKey = -1;
            }
        }
    }

    // Reads the seed from seedData: a leading byte followed by a 32-bit value.
    // Returns zero if parsing fails.
    private static int readSeed() {
        int seed =  0;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(seedData);
            DataInputStream gis = new DataInputStream(bis);
            // DataInputStream.readInt reads big-endian, so bytes 1 to 4 give the seed with byte 1
            // as the most significant byte.
            gis.readByte(); // Skip the leading byte.
            seed = gis.readInt();
            gis.close();
        } catch (Throwable t) {
            // Ignore parsing errors.
        }
        return seed;
    }

    // Paints the active round.
    public static void paint(Graphics g) {
        // Until start() sets stage, round may be unset, so nothing is drawn.
        if (stage >= 0) {
            MainGameCanvas.round.paint(g);
        }
    }
}
