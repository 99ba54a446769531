/*
 * Runs two emulated phones against each other over a Bluetooth radio emulated in this JVM, and
 * separately checks how a bare link reads packets. The class setup starts the radio's RMI server
 * on a loopback port and sets the system properties each phone's BlueCove reads to reach it. Each
 * two-phone test boots its phones through PhoneIn, each in a class loader of its own, and the
 * after-method shuts them down, searcher first. connect brings the waiter to its waiting screen
 * before the searcher is booted and sent to find it, so tests call it before touching either
 * phone. The last test uses no phones: it feeds a BluetoothComms a scripted stream.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Remote;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Job 11: two phones over BlueCove's emulated radio. Each phone is a Phone booted in a class loader of its own
// (MicroEmulator, BlueCove, the harness), so the two keep apart as two MicroEmulator processes do; the radio's
// server runs in this JVM, on 127.0.0.1 only.
public class BluetoothTest {
    /**
     * How long each PhoneIn.waitUntil polls, in milliseconds; the two-phone tests also have a
     * 400-second limit over all their waits together.
     */
    static final long WAIT = 60000;
    /**
     * The radio server's instance, read from Server's static field so that stopRadio can unexport
     * its remote objects.
     */
    static Object server;
    PhoneIn waiter, searcher;

    @BeforeClass
    public static void radio() throws Exception {
        int port;
        // Binds an ephemeral loopback port only to learn a free number, then frees it for the RMI
        // registry; a bt.port system property takes precedence over that number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = Integer.getInteger("bt.port", s.getLocalPort());
        }
        // Every RMI server socket listens on loopback only, and every client socket connects to
        // loopback whatever host name it is given, so the radio stays on this machine.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }

            public Socket createSocket(String host, int p) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), p);
            }
        });
        // System properties are shared by every class loader, so phones booted later in their own
        // loaders read these same radio settings.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove-emu.properties");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        com.intel.bluetooth.rmi.Server.start("" + port);
        server = field(null, com.intel.bluetooth.rmi.Server.class, "server");
    }

    @AfterClass
    public static void stopRadio() throws Exception {
        // Both remote objects are unexported with force, even with calls in progress, so their
        // ports are released when the class ends.
        UnicastRemoteObject.unexportObject((Remote) field(server, server.getClass(), "srv"), true);
        UnicastRemoteObject.unexportObject((Remote) field(server, server.getClass(), "registry"), true);
    }

    @After
    public void close() {
        // The searcher is shut down before the waiter; a null entry is a phone that a failed
        // connect never booted, and shutdown itself skips a phone already closed, as the
        // broken-link test leaves the searcher.
        for (PhoneIn p : new PhoneIn[] {searcher, waiter}) {
            if (p != null) {
                p.shutdown();
            }
        }
    }

    /**
     * Reads a declared field of exactly the given class (target null for a static one); a field
     * the class only inherits throws NoSuchFieldException, which get(c, f, member) relies on to
     * climb superclasses.
     */
    static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    // A Phone booted in its own class loader, reached by reflection.
    static final class PhoneIn {
        final ClassLoader loader;
        final Object phone;
        /**
         * Set by the first shutdown, so a second call, such as the after-method's, does nothing.
         */
        boolean closed;

        PhoneIn() throws Exception {
            // Finds the JAR or directory that holds each of these four classes, so the new loader
            // gets the emulator, BlueCove, the radio client and the harness from the same places
            // this JVM does.
            Class<?>[] from = {org.microemu.app.Common.class, com.intel.bluetooth.BlueCoveImpl.class,
                    com.intel.bluetooth.rmi.Client.class, Phone.class};
            URL[] urls = new URL[from.length];
            for (int i = 0; i < from.length; i++) {
                urls[i] = from[i].getProtectionDomain().getCodeSource().getLocation();
            }
            // The parent is the system loader's parent, so the new loader sees the platform
            // classes but not the test classpath, and loads the four code sources again; each
            // phone thus has its own copy of every static.
            loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
            // The context loader is switched only for the boot call and restored in finally, so
            // this thread gets its own loader back even when boot throws.
            ClassLoader before = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);   // the phone's threads inherit it
            try {
                // Phone comes from the new loader, a separate class from the Phone this test
                // names, so it can only be reached by reflection.
                phone = loader.loadClass("Phone").getMethod("boot").invoke(null);
            } finally {
                Thread.currentThread().setContextClassLoader(before);
            }
            run("set", "AppState", "frameInterval", 10);
        }

        /**
         * Calls the first public method of the phone with this name and argument count. Varargs
         * methods are skipped, so a one-argument call matches a method taking that value itself,
         * never an array. An exception the method throws comes back as a RuntimeException around
         * its cause.
         */
        Object run(String name, Object... args) {
            for (Method m : phone.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && !m.isVarArgs()) {
                    try {
                        return m.invoke(phone, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
            throw new IllegalArgumentException(name);
        }

        /**
         * Presses each key with its own run call, in the order given.
         */
        void press(int... keys) {
            for (int k : keys) {
                run("press", k);
            }
        }

        Object get(String c, String f) {
            return run("get", c, f);
        }

        int getInt(String c, String f) {
            return (Integer) run("getInt", c, f);
        }

        // a member of the object a static holds
        Object get(String c, String f, String member) {
            // Starts at the object's own class and moves to each superclass in turn until one
            // declares the member.
            Object v = get(c, f);
            for (Class<?> k = v.getClass(); ; k = k.getSuperclass()) {
                try {
                    return field(v, k, member);
                } catch (NoSuchFieldException e) {
                    // declared in a superclass
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Reads a numeric member of the phone's localPlayer as an int, whatever Number type it
         * has.
         */
        int stage(String member) {
            return ((Number) get("MainGameCanvas", "localPlayer", member)).intValue();
        }

        int screen() {
            return getInt("MainGameCanvas", "screen");
        }

        /**
         * The supplier crosses class loaders unchanged, because BooleanSupplier is a platform
         * interface that both loaders share.
         */
        boolean waitUntil(BooleanSupplier condition) {
            return (Boolean) run("waitUntil", WAIT, condition);
        }

        // The player closes the phone: the MIDlet ends, then the phone's radio (MicroEmulator's exit does both).
        void shutdown() {
            // closed is set before the calls, so if either call fails, later shutdowns still do
            // nothing.
            if (!closed) {
                closed = true;
                run("close");
                try {
                    // BlueCove's shutdown comes from this phone's own loader, so it stops only
                    // this phone's copy of the stack.
                    loader.loadClass("com.intel.bluetooth.BlueCoveImpl").getMethod("shutdown").invoke(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * True only when the canvas screen and the menu script both match; for example, at(4, 1)
         * is the main menu that toMainMenu waits for.
         */
        boolean at(int screen, int menu) {
            return screen() == screen && getInt("BoxGameScreen", "currentScreen") == menu;
        }

        /**
         * From boot to the main menu: FIRE picks the first language on menu 40, then the right
         * soft key answers the sound prompt on menu 21.
         */
        void toMainMenu() {
            assertTrue("language menu", waitUntil(() -> at(2, 40)));
            press(Phone.FIRE);
            assertTrue("sound prompt", waitUntil(() -> at(4, 21)));
            press(Phone.RIGHT_SOFT);
            assertTrue("main menu", waitUntil(() -> at(4, 1)));
        }
    }

    // The waiter waits (102); the searcher, in the full version, finds it (101), lists it and connects.
    void connect(Runnable beforeWaiting) throws Exception {
        // The waiter reaches screen 8 before the searcher boots, so it is already listening when
        // the search runs. beforeWaiting runs between the main menu and the keys that start
        // waiting, so a test can change the waiter's pack before it is offered.
        waiter = new PhoneIn();
        waiter.toMainMenu();
        beforeWaiting.run();
        waiter.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("waiting", waiter.waitUntil(() -> waiter.screen() == 8));

        searcher = new PhoneIn();
        searcher.run("set", "AppInfo", "demoEnabled", false);     // behind the trial check
        searcher.toMainMenu();
        searcher.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);        // classic game -> find a player
        // Waits until the search lists exactly one device, the waiter, so the FIRE press that
        // follows connects to it.
        assertTrue("the waiter is listed", searcher.waitUntil(() -> searcher.screen() == 7
                && (Integer) searcher.get("MainGameCanvas", "bluetooth", "deviceCount") == 1));
        searcher.press(Phone.FIRE);                                // connect (screen 8)
    }

    boolean inGame() {
        return searcher.screen() == 9 && waiter.screen() == 9;
    }

    // whose turn it is: the phone asked to pick a stat, null when neither is yet
    PhoneIn chooser() {
        // The searcher is checked first, so if both phones passed the test, the searcher would be
        // returned.
        for (PhoneIn p : new PhoneIn[] {searcher, waiter}) {
            if (p.stage("mode") == 1 && p.stage("state") == 2) {
                return p;
            }
        }
        return null;
    }

    // stat s of a card's values (TextPack.readValue: little-endian int32s)
    static int value(byte[] card, int s) {
        // The low three bytes are masked to 0-255 and the top byte is not, so the top byte carries
        // the sign: bytes 1,0,0,0 give 1, and 0,0,0,-1 give -16777216.
        return (card[4 * s] & 255) | (card[4 * s + 1] & 255) << 8 | (card[4 * s + 2] & 255) << 16 | card[4 * s + 3] << 24;
    }

    // a hand up to its 127
    static byte[] hand(Object cards) {
        byte[] b = (byte[]) cards;
        // Counts bytes up to the first 127, which must be present. The copy keeps the 127, so an
        // empty hand has length 1, as the final test's check on the loser expects.
        int n = 0;
        while (b[n] != 127) {
            n++;
        }
        return Arrays.copyOf(b, n + 1);
    }

    // both phones show the turn the round (on the searcher) dealt: the same round bytes (scores among them) and hands
    boolean agree() {
        // round[0] and round[1] are the hands the searcher dealt to itself and to the waiter; the
        // round bytes must be equal on both phones, and each dealt hand must match that phone's
        // own hand up to its 127.
        byte[][] round = (byte[][]) searcher.get("TextPack", "pageData");
        return Arrays.equals((byte[]) searcher.get("Card", "roundData"), (byte[]) waiter.get("Card", "roundData"))
                && Arrays.equals(hand(round[0]), hand(searcher.get("MainGameCanvas", "localPlayer", "hand")))
                && Arrays.equals(hand(round[1]), hand(waiter.get("MainGameCanvas", "localPlayer", "hand")));
    }

    @Test(timeout = 400000)
    public void twoPhonesPlayAClassicGameToItsEndOverTheRadio() throws Exception {
        connect(() -> { });
        assertTrue("the packs match: the game starts", searcher.waitUntil(this::inGame));
        assertNull("no pack was sent", searcher.get("MainGameCanvas", "bluetooth", "chunks"));
        // False until the waiter has made a pick; it decides whose card the chosen stat favours.
        boolean waiterPicked = false;
        // A game that has not ended within 60 turns fails.
        for (int turn = 0; ; turn++) {
            assertTrue("the game goes on", turn < 60);
            // Each turn waits until one phone is asked to pick, or until both phones are on screen
            // 12, which ends the loop.
            assertTrue(searcher.waitUntil(() -> chooser() != null || searcher.screen() == 12 && waiter.screen() == 12));
            if (chooser() == null) {
                break;
            }
            assertTrue("turn " + turn + ": both phones show the same cards and scores", searcher.waitUntil(this::agree));
            PhoneIn p = chooser();
            // a stat that the waiter's card wins on until the waiter has picked one, then one the searcher's wins on
            byte[][] round = (byte[][]) searcher.get("TextPack", "pageData");
            byte[][] values = (byte[][]) searcher.get("TextPack", "entryKeys");
            boolean[] lowerWins = (boolean[]) searcher.get("TextPack", "descendingFlags");
            int stats = lowerWins.length;
            int pick = 0;
            for (int s = 0; s < stats; s++) {
                // round[i][0] is a hand's first card, an index into entryKeys: a is the card the
                // pick should favour, b the other card. The last stat on which a wins is kept, and
                // stat 0 if a wins on none; for example, with lowerWins false, a = 5 and b = 3 on
                // stat 2 make stat 2 a candidate.
                int a = value(values[round[waiterPicked ? 0 : 1][0]], s);
                int b = value(values[round[waiterPicked ? 1 : 0][0]], s);
                if (lowerWins[s] ? a < b : a > b) {
                    pick = s;
                }
            }
            // Updated only after the pick is chosen, so the turn on which the waiter first picks
            // still favours the waiter's card.
            waiterPicked |= p == waiter;
            // Counts one DOWN press as one step, wrapping at stats: with 5 stats, going from stat
            // 3 to stat 1 takes three presses (3, 4, 0, 1).
            for (int s = p.stage("selectedStat"); s != pick; s = (s + 1) % stats) {
                p.press(Phone.DOWN);
            }
            p.press(Phone.FIRE);
            // Waits for the chooser to leave the picking state, so the next turn of the loop does
            // not find the same choice again.
            assertTrue(p.waitUntil(() -> p.stage("state") != 2));
        }
        assertTrue("both show the result", searcher.waitUntil(this::agree));
        assertEquals("one winner", searcher.stage("winner"), waiter.stage("winner"));
        // A hand of length 1 holds only its 127, so the smaller of the two hands must be that one.
        assertEquals("the loser has no cards left", 1, Math.min(hand(searcher.get("MainGameCanvas", "localPlayer", "hand")).length,
                hand(waiter.get("MainGameCanvas", "localPlayer", "hand")).length));
        assertTrue("both phones picked stats", waiterPicked);
    }

    // A pack that differs is replaced by the searcher's, sent with its progress; a link that breaks shows "connection lost".
    @Test(timeout = 400000)
    public void theSearchersPackIsSentAndABrokenLinkIsShown() throws Exception {
        // Flips one bit in the waiter's pack header and one in its first card's first value byte
        // before it waits, so its pack differs from the searcher's.
        connect(() -> {
            ((byte[]) waiter.get("TextPack", "header"))[0] ^= 1;        // another pack on the waiter
            ((byte[][]) waiter.get("TextPack", "entryKeys"))[0][0] ^= 1;
        });
        // Requires chunkIndex above 1 and not past the chunk count while the waiter is still on
        // screen 8, so the progress is seen before the game starts.
        assertTrue("the pack comes in, its progress shown", waiter.waitUntil(() -> {
            byte[][] chunks = (byte[][]) waiter.get("MainGameCanvas", "bluetooth", "chunks");
            int done = (Integer) waiter.get("MainGameCanvas", "bluetooth", "chunkIndex");
            return waiter.screen() == 8 && chunks != null && done > 1 && done <= chunks.length;
        }));
        assertTrue(searcher.waitUntil(this::inGame));
        assertArrayEquals("the searcher's pack is used on both", ((byte[][]) searcher.get("TextPack", "entryKeys"))[0],
                ((byte[][]) waiter.get("TextPack", "entryKeys"))[0]);
        assertTrue("its pictures too", waiter.getInt("MainGameCanvas", "packReceived") == 1);
        // Waits until the searcher is the one to pick and both phones agree, so the waiter is
        // waiting for the searcher's move when the searcher closes.
        assertTrue(searcher.waitUntil(() -> chooser() == searcher && agree()));

        searcher.shutdown();                                             // closed while the waiter waits for its move
        assertTrue("connection lost", waiter.waitUntil(() -> waiter.screen() == 6));
    }

    // a stream that hands over at most three bytes a read, as a Bluetooth stream may
    static final class Trickle extends InputStream {
        final byte[] data;
        int pos;

        Trickle(int... bytes) {
            data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = (byte) bytes[i];
            }
        }

        public int read() {
            return pos < data.length ? data[pos++] & 255 : -1;
        }

        /**
         * Hands out min(len, 3, bytes left) bytes per call; for example, 20 bytes take seven reads
         * of 3, 3, 3, 3, 3, 3 and 2. It returns -1 once nothing is left, and also for a request of
         * len 0.
         */
        public int read(byte[] b, int off, int len) {
            int n = Math.min(Math.min(len, 3), data.length - pos);
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        /**
         * The packet test polls this to learn when the link's reader has taken every byte.
         */
        public int available() {
            return data.length - pos;
        }
    }

    // an idle link (state 4) that reads the given stream
    static BluetoothComms link(InputStream in) throws Exception {
        // The link has no real connection: RoundRulesTest.set gives it the stream to read, a byte
        // sink for anything it writes, and state 4.
        BluetoothComms link = new BluetoothComms((byte) 0);
        RoundRulesTest.set(link, BluetoothComms.class, "inputStream", in);
        RoundRulesTest.set(link, BluetoothComms.class, "outputStream", new ByteArrayOutputStream());
        RoundRulesTest.set(link, BluetoothComms.class, "state", (byte) 4);
        return link;
    }

    // The link's packets: a header (sequence number 0x500001, 2, the length) and chunks (next number, length, bytes).
    @Test
    public void aPacketIsReadWholeWhenItComesInPartsAndAPeerThatStopsMidPacketIsGivenUp() throws Exception {
        // The first six bytes are the header (number 0x50,0,1, then 2, then a length of 10,0), and
        // the next fourteen are a chunk (number 0x50,0,2, length 10, then ten bytes). At three
        // bytes a read, the header and the chunk arrive split across reads.
        BluetoothComms link = link(new Trickle(0x50, 0, 1, 2, 10, 0, 0x50, 0, 2, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        // The queue fills without any further call from the test, so the test polls for it instead
        // of reading at once.
        assertTrue("the packet comes in", Phone.waitUntil(5000, () -> !link.packetQueue.isEmpty()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, link.pollPacket());
        link.closeConnections();

        Trickle header = new Trickle(0x50, 0, 1, 2, 10, 0);              // then nothing more
        BluetoothComms stopped = link(header);
        // The reader has taken all six header bytes; the sleep lets it settle, waiting mid-packet
        // for bytes that never come.
        assertTrue(Phone.waitUntil(5000, () -> header.available() == 0));
        Thread.sleep(100);
        // Only the timestamp is moved back, so the test need not wait out the link's timeout; the
        // link must reach mode -1 within two seconds.
        RoundRulesTest.set(stopped, BluetoothComms.class, "lastFrameTime", System.currentTimeMillis() - 60000); // a minute without data
        assertTrue("the link is broken", Phone.waitUntil(2000, () -> stopped.getMode() == -1));
        stopped.closeConnections();
    }
}
