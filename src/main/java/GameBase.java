import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The game's canvas and the phone's services: keys, pointer, clock, texts, resources,
// records and sound. MainGameCanvas overrides the hooks.
public class GameBase extends Canvas {
    // the game's state is changed by one thread at a time: the loop's update, paint and the key events
    static final Object lock = new Object();

    static int canvasWidth;
    static int canvasHeight;
    static int touchX = -1;
    static int touchY = -1;
    static boolean screenTouched;   // the screen was touched: the game switches to touch input

    // soft-key codes of common phones; config line 65 picks the left and right one
    static int[] softKeyCodes = {-6, -7, -21, -22, 21, 22};
    static int leftSoftKey = -6;    // left soft key
    static int rightSoftKey = -7;   // right soft key

    static String[] languages;      // language codes, e.g. "en-gb"
    static boolean[] languageAvailable;
    static byte currentLanguage;    // the language getText reads

    static boolean busy;            // set while sprites load
    static boolean pendingReset;    // a reset of the game is due
    static int pauseLatency = 0;    // ms between a pause and its notice
    static int platformSetting;     // platform code (56: Java ME SDK)
    static int debugFlags = 0;      // debug switches for hasFlag

    private static int pressedActions;
    private static int heldActions;
    private static String[][] texts;    // [id][language]

    private static String[] audioFiles;
    private static Player[] players;
    private static int playing = -1;
    private static boolean audioOn = true;
    private static int audioMode;

    GameBase() {
        setFullScreenMode(BoxALMidlet.fullScreen);
    }

    public void update() {
    }

    void paintFrame(Graphics g) {
    }

    protected void onKeyPressed(int keyCode) {
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    void setSoftKeyTap(boolean right) {
    }

    void beginDrag() {
    }

    void endDrag() {
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            // The size is read under the lock just before paintFrame, so every frame lays out
            // against the current canvas size.
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            paintFrame(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            // Soft keys become taps and never set action bits; their release is ignored below for
            // the same reason.
            if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
                setSoftKeyTap(keyCode == rightSoftKey);
                return;
            }
            // actionOf gives 0 for a key with no action, so such keys all share bit 0.
            int bit = 1 << actionOf(keyCode);
            pressedActions |= bit;
            heldActions |= bit;
            onKeyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
                return;
            }
            // Only the held bit is cleared: a press stays visible to isPressed until clearInput,
            // even if the key is already up.
            heldActions &= ~(1 << actionOf(keyCode));
            onKeyReleased(keyCode);
        }
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (lock) {
            touchX = x;
            touchY = y;
            screenTouched = true;
            beginDrag();
        }
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (lock) {
            touchX = x;
            touchY = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        synchronized (lock) {
            touchX = x;
            touchY = y;
            endDrag();
        }
    }

    protected final void hideNotify() {
        synchronized (lock) {
            onPause();
        }
    }

    protected final void showNotify() {
        synchronized (lock) {
            onResume();
        }
    }

    // the game action of a key, 0 when it has none (some phones throw for the soft keys)
    static int actionOf(int keyCode) {
        try {
            return AppState.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // true when the game action was pressed since the last clearInput
    static boolean isPressed(int action) {
        return (pressedActions & 1 << action) != 0;
    }

    static boolean isHeld(int action) {
        return (heldActions & 1 << action) != 0;
    }

    static void clearInput() {
        pressedActions = 0;
    }

    static void clearState() {
        pressedActions = 0;
        heldActions = 0;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    // text by id in the current language, never null
    static String getText(int id) {
        if (texts == null) {
            // The first caller of getText, loadData or getLoadStatus reads the file; later calls
            // reuse the table.
            texts = readTexts("/language");
        }
        // An unknown id, an id with no line, or a line with no text for this language all give "".
        if (id < 0 || id >= texts.length || texts[id] == null || currentLanguage >= texts[id].length) {
            return "";
        }
        return texts[id][currentLanguage];
    }

    // makes the language current; the texts of every language are read once
    static void loadData(String path, String unused, int language) {
        // The path counts only when nothing has been read yet; otherwise only the language
        // changes.
        if (texts == null) {
            texts = readTexts(path);
        }
        currentLanguage = (byte) language;
    }

    // the language to load, or -1 when the player has to choose one
    static int getLoadStatus() {
        if (texts == null) {
            texts = readTexts("/language");
        }
        int found = 0;
        int count = 0;
        // readTexts marks every listed language available, so this counts the languages in the
        // file's first line.
        for (int i = 0; i < languageAvailable.length; i++) {
            if (languageAvailable[i]) {
                found = i;
                count++;
            }
        }
        // Three languages give -1 (ask the player); one gives 0; none also gives 0.
        return count > 1 ? -1 : found;
    }

    // UTF-8 text: line 1 the language codes, tab-separated; then one line per text:
    // its id, then the text in each language, tab-separated
    private static String[][] readTexts(String path) {
        Vector lines = new Vector();
        try {
            // A missing or unreadable file throws here, which leaves no lines: no languages and an
            // empty table.
            String file = new String(readResource(path), "UTF-8");
            int start = 0;
            while (start < file.length()) {
                int end = file.indexOf('\n', start);
                if (end < 0) {
                    end = file.length();
                }
                lines.addElement(split(file.substring(start, end)));
                start = end + 1;
            }
        } catch (Exception e) {
        }

        languages = lines.isEmpty() ? new String[0] : (String[]) lines.elementAt(0);
        languageAvailable = new boolean[languages.length];
        for (int i = 0; i < languageAvailable.length; i++) {
            languageAvailable[i] = true;
        }

        int size = 0;
        if (lines.size() > 1) {
            // The table is sized by the last line's id, so ids must rise through the file; a last
            // id of 41 gives 42 rows.
            size = Integer.parseInt(((String[]) lines.lastElement())[0]) + 1;
        }
        String[][] table = new String[size][];
        for (int i = 1; i < lines.size(); i++) {
            String[] fields = (String[]) lines.elementAt(i);
            // The id field is dropped, so row[k] is the text in language k.
            String[] row = new String[fields.length - 1];
            System.arraycopy(fields, 1, row, 0, row.length);
            // Ids the file skips leave null rows, which getText returns as "".
            table[Integer.parseInt(fields[0])] = row;
        }
        return table;
    }

    private static String[] split(String line) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Empty fields are kept: "a\t\tb" splits into "a", "" and "b".
        while ((end = line.indexOf('\t', start)) >= 0) {
            fields.addElement(line.substring(start, end));
            start = end + 1;
        }
        fields.addElement(line.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    // type byte of a /res.dat entry (1 = image), 0 when absent
    static int getType(int id) {
        int offset = Sprite.offsetOf(id);
        return offset == 0 ? 0 : Sprite.data[offset];
    }

    // a jar resource, fully read; null when absent
    static InputStream openStream(String path) {
        // The whole resource is read into memory before the stream is made.
        byte[] data = readResource(path);
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream(data);
    }

    static byte[] readResource(String path) {
        try {
            InputStream in = GameBase.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean hasFlag(int flag) {
        return (debugFlags & 1 << flag) != 0;
    }

    // record store "boxal<slot>" holds the slot's record; slot 0 is the settings
    static byte[] readRecord(int slot) {
        try {
            // false means a store that was never written throws, which gives null.
            RecordStore store = RecordStore.openRecordStore("boxal" + slot, false);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                // Only record 1 is used, one record per store.
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("boxal" + slot, true);
            // The first write adds the record, which in a new store gets id 1; later writes
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // sound n is files[n]; a file that gives no player stays silent
    static void loadAudio(String[] files) {
        audioFiles = files;
        players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            players[i] = createPlayer(i);
        }
    }

    private static Player createPlayer(int n) {
        // Throwable is caught so that an error from the media system leaves this sound silent
        // instead of ending the game.
        try {
            String name = audioFiles[n];
            // The content type comes from the name: ".mid" is MIDI, anything else is read as WAV.
            Player player = Manager.createPlayer(openStream("/" + name), name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            // Realized and prefetched at load, so starting a sound later does not wait on the
            // file.
            player.realize();
            player.prefetch();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Player loaded(int n) {
        // With audio off, no sounds loaded or n out of range, every caller does nothing.
        if (!audioOn || players == null || n < 0 || n >= players.length) {
            return null;
        }
        return players[n];
    }

    // plays sound n from its start, looping or once
    private static void play(int n, boolean loop) {
        Player player = loaded(n);
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.CLOSED) {
                // a player that reached its end may close itself: make it again
                player = players[n] = createPlayer(n);
                if (player == null) {
                    return;
                }
            }
            // Stopping and rewinding first makes a sound that is already playing start again from
            // 0.
            player.stop();
            // -1 loops without end; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    private static void stop(int n) {
        if (players == null || n < 0 || n >= players.length || players[n] == null) {
            return;
        }
        try {
            players[n].stop();
        } catch (Exception e) {
        }
    }

    // a sound effect, over the music in mode 2
    static void playOnce(int n) {
        // In every mode but 2, the effect stops the music first.
        if (audioMode != 2) {
            haltPlayback();
        }
        play(n, false);
    }

    // the music: one sound at a time
    static void startPlayback(int n, boolean loop) {
        // The current music is stopped only when the new sound can play, so an unplayable n leaves
        // it running.
        if (loaded(n) == null) {
            return;
        }
        // With nothing playing, playing is -1 and stop ignores it.
        stop(playing);
        playing = n;
        play(n, loop);
    }

    static void restartPlayback(int n) {
        startPlayback(n, false);
    }

    static void haltPlayback() {
        stop(playing);
        playing = -1;
    }

    static void haltAllPlayback() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                stop(i);
            }
        }
        playing = -1;
    }

    static void pausePlayback() {
        // playing is kept, so resumePlayback can start the same sound again; haltPlayback forgets
        // it.
        stop(playing);
    }

    static void resumePlayback() {
        Player player = loaded(playing);
        if (player == null) {
            return;
        }
        try {
            // Started without a rewind: it goes on from where it stopped.
            player.start();
        } catch (Exception e) {
        }
    }

    static void setPlaybackVolume(int n, int volume) {
        Player player = loaded(n);
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // MMAPI levels run 0 to 100.
                control.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    static void setAudioEnabled(boolean on) {
        if (!on) {
            // stop ignores audioOn, so the sounds are stopped whatever the flag's order.
            haltAllPlayback();
        }
        audioOn = on;
    }

    // 2: effects play over the music (the only mode set)
    static void setMode(int mode) {
        audioMode = mode;
    }

    static void platformRequest(String url) {
        try {
            BoxALMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // ends the game: stops the loop and the sound, then tells the phone
    static void shutdown() {
        // The loop's flag is cleared first, so no further frame runs against a MIDlet that is
        // being destroyed.
        AppState.running = false;
        haltAllPlayback();
        BoxALMidlet.instance.notifyDestroyed();
    }
}
