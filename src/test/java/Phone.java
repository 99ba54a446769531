import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A headless MicroEmulator phone (640x360, full screen when the config asks) running BoxALMidlet
 * inside the test JVM, set up as org.microemu.app.Headless does. The game's classes are loaded by
 * MicroEmulator's MIDlet class loader from target/classes, so a test reaches them by name
 * (get, set, call) and never through its own copies of them. One phone at a time per JVM.
 */
public final class Phone {
    // MicroEmulator's key codes
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Soft keys are negative like the arrows, so they never clash with character codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static final String CLASSES = "target/classes";
    static final String JAD_DIR = "src/main/jad";
    /**
     * Milliseconds, for every wait on the game.
     */
    static final long TIMEOUT = 20000;

    private final Map<String, String> properties;
    private final RecordStoreManager records;
    /**
     * platformRequest adds from the game's thread while the test reads, so the list is
     * synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    /**
     * Written on the emulator's thread and polled by the test thread in waitUntil.
     */
    private volatile boolean destroyed;
    private MIDlet midlet;
    private MIDletContext context;
    private ClassLoader loader;
    private DisplayAccess display;
    private Displayable canvas;

    private Phone(Map<String, String> properties, RecordStoreManager records) {
        this.properties = properties;
        this.records = records;
    }

    /** Boots a phone with the .jad's properties and empty records. */
    public static Phone boot() throws IOException {
        return boot(new LinkedHashMap<String, String>(), new MemoryRecordStoreManager());
    }

    /** Boots a phone; properties are added to (or replace) the .jad's; records are kept across restarts. */
    public static Phone boot(Map<String, String> properties, RecordStoreManager records) throws IOException {
        Phone phone = new Phone(properties, records);
        phone.start();
        return phone;
    }

    /** Closes this phone and boots the game again on the same records. */
    public Phone restart() throws IOException {
        close();
        // Same properties and records, so saved data survive; the old MIDlet is closed first
        // because one phone runs per JVM.
        return boot(properties, records);
    }

    private void start() throws IOException {
        EmulatorContext emulatorContext = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resolved through the MIDlet's class, so resources come from target/classes by
                // its class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // MIDP's false means the MIDlet need not exit first; nothing is opened.
                return false;
            }
        };
        Common emulator = new Common(emulatorContext) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // Set before passing on, so a test polling destroyed sees it as soon as the MIDlet
                // asks to exit.
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }
        };
        // Set before initMIDlet so the game's first record reads already use these records.
        emulator.setRecordStoreManager(records);
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--appclasspath", new File(CLASSES).getAbsolutePath(),
                "--resizableDevice", "640", "360",
                "BoxALMidlet", "--propertiesjad", writeJad().getAbsolutePath()));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);

        midlet = MIDletBridge.getCurrentMIDlet();
        // A failed load can leave no MIDlet or another one current.
        if (midlet == null || !midlet.getClass().getName().equals("BoxALMidlet")) {
            throw new IllegalStateException("BoxALMidlet did not start");
        }
        loader = midlet.getClass().getClassLoader();
        context = MIDletBridge.getMIDletContext(midlet);
        // RecordStore and Image calls from the test thread need the MIDlet's context
        MIDletBridge.setThreadMIDletContext(context);
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The canvas is shown asynchronously; it is kept so show() can put it back.
        if (!waitUntil(TIMEOUT, () -> display.getCurrent() != null)) {
            throw new IllegalStateException("the canvas was not shown");
        }
        canvas = display.getCurrent();
    }

    // the .jad of src/main/jad, ${name} filtered from system properties, with this phone's properties
    private File writeJad() throws IOException {
        Map<String, String> jad = new LinkedHashMap<String, String>();
        File[] files = new File(JAD_DIR).listFiles();
        if (files != null) {
            // Sorted so that with several .jad files the same first one is always used; the break
            // stops after it.
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".jad")) {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        int colon = line.indexOf(':');
                        // Split at the first colon so values such as addresses keep theirs; lines
                        // without a key are skipped.
                        if (colon > 0) {
                            jad.put(line.substring(0, colon).trim(), filter(line.substring(colon + 1).trim()));
                        }
                    }
                    break;
                }
            }
        }
        // This phone's properties replace .jad keys of the same name; new keys go after the
        // file's, in insertion order.
        jad.putAll(properties);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : jad.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        File file = File.createTempFile("phone", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String filter(String value) {
        // A ${name} whose system property is unset stays as written.
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = System.getProperty(m.group(1));
            // quoteReplacement keeps any $ or \ in the value literal.
            m.appendReplacement(out, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Stops the game loop and destroys the MIDlet. */
    public void close() {
        // running false lets the game loop end; the sleep gives it time before destroyApp. After
        // notifyDestroyed, destroyApp may fail, which is ignored.
        try {
            set("AppState", "running", false);
            Thread.sleep(200);
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // already destroyed
        }
        // Always cleared, so the next boot starts without this MIDlet's context.
        MIDletBridge.destroyMIDletContext(context);
        MIDletBridge.setThreadMIDletContext(null);
    }

    // keys and pointer

    public void keyDown(int keyCode) {
        display.keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        display.keyReleased(keyCode);
    }

    /** A key as a player presses it: held for two frames, then released. */
    public void press(int keyCode) {
        // Held across two frames so at least one whole update sees the key down, then two more so
        // it sees it up.
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
        frames(2);
    }

    /** Presses the keys one after another. */
    public void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    public void pointerDown(int x, int y) {
        display.pointerPressed(x, y);
    }

    public void pointerUp(int x, int y) {
        display.pointerReleased(x, y);
    }

    /** A tap at (x, y): down for one frame, then up. */
    public void tap(int x, int y) {
        pointerDown(x, y);
        frames(1);
        pointerUp(x, y);
        frames(2);
    }

    // the phone hides the game (a call comes in) and shows it again

    /** Puts another screen over the game: the canvas gets hideNotify. */
    public void hide() {
        final Displayable other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        display.setCurrent(other);
        if (!waitUntil(TIMEOUT, () -> display.getCurrent() == other)) {
            throw new IllegalStateException("the game was not hidden");
        }
        frames(1);
    }

    /** Shows the game again: the canvas gets showNotify. */
    public void show() {
        display.setCurrent(canvas);
        if (!waitUntil(TIMEOUT, () -> display.getCurrent() == canvas)) {
            throw new IllegalStateException("the game was not shown");
        }
        frames(1);
    }

    // waiting

    /** Waits until the game loop has run n more frames (MainGameCanvas.frameCount). */
    public void frames(int n) {
        final int target = getInt("MainGameCanvas", "frameCount") + n;
        // The target is taken before waiting; the timeout grows by 100 ms per frame.
        if (!waitUntil(TIMEOUT + 100L * n, () -> getInt("MainGameCanvas", "frameCount") >= target)) {
            throw new AssertionError("the game loop did not run " + n + " frames");
        }
    }

    /** Polls the condition until it holds (true) or the time is up (false). */
    public static boolean waitUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so one that holds at timeout still returns
        // true.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    // the game's classes, as the phone loaded them

    public Class<?> type(String className) {
        try {
            // Loaded by the MIDlet's loader: a test's own class of the same name is a different
            // class with separate statics.
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private Field field(String className, String name) {
        try {
            Field f = type(className).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a game class. */
    public Object get(String className, String name) {
        try {
            // Static fields only: the null receiver makes instance fields fail.
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static number (byte, short, int, long) or boolean (1/0) field as an int. */
    public int getInt(String className, String name) {
        Object value = get(className, name);
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        // Any other type throws ClassCastException.
        return ((Number) value).intValue();
    }

    public boolean getBoolean(String className, String name) {
        return (Boolean) get(className, name);
    }

    /** Sets a static field of a game class, while the game loop waits. */
    public void set(String className, String name, Object value) {
        // The game holds this lock during update, paint and input, so the write lands between
        // them.
        synchronized (lock()) {
            try {
                field(className, name).set(null, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls a static method of a game class (found by name and argument count), while the game loop waits. */
    public Object call(String className, String name, Object... args) {
        for (Method m : type(className).getDeclaredMethods()) {
            // Matched by name and argument count only; boxed arguments are unboxed by invoke to
            // the parameter types.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (lock()) {
                    try {
                        return m.invoke(null, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + className + "." + name + " with " + args.length + " arguments");
    }

    // GameBase.lock: held by the game during update, paint and input
    private Object lock() {
        return get("GameBase", "lock");
    }

    // what the phone saw

    /** The addresses the game passed to platformRequest. */
    public List<String> requests() {
        synchronized (requests) {
            // Copied under the list's own lock, as synchronizedList needs for iteration; later
            // requests leave the copy unchanged.
            return new ArrayList<String>(requests);
        }
    }

    /** True once the MIDlet called notifyDestroyed. */
    public boolean destroyed() {
        return destroyed;
    }

    /** Record id of a record store, null when the store or record is absent (GameBase keeps slot n in "boxal" + n, id 1). */
    public byte[] record(String store, int id) {
        try {
            // false: a missing store is not created and gives null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                // Closed in finally so every open is balanced.
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            // A missing record id also lands here and gives null.
            return null;
        }
    }

    /** The last frame the phone showed. */
    public BufferedImage screenshot() {
        MutableImage image = screen.getDisplayImage();
        if (image == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        java.awt.Image frame = ((J2SEMutableImage) image).getImage();
        // Copied so later frames do not change the returned image.
        BufferedImage copy = new BufferedImage(frame.getWidth(null), frame.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(frame, 0, 0, null);
        return copy;
    }
}
