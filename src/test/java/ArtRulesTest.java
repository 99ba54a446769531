import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of Font and Sprite (over /res.dat) that every screen rests on, on the phone's own classes.
public class ArtRulesTest {
    static Phone p;
    static Object font;
    static int lineH;

    @BeforeClass
    public static void boot() throws Throwable {
        p = Phone.boot();
        // Screen 2 is waited for (up to 30 s) so the fonts and sprites are loaded before any test
        // runs.
        assertTrue(p.waitUntil(30000, () -> p.getInt("MainGameCanvas", "screen") == 2));
        font = ((Object[]) p.get("GameGraphics", "objects"))[2];
        lineH = (Integer) invoke(font, "getHeight");
    }

    @AfterClass
    public static void close() {
        p.close();
    }

    // calls a method of the phone's classes (a class name for a static one) through a method handle:
    // Method.invoke, once it has run a method 15 times, makes an accessor class that the MIDlet
    // class loader cannot link (IllegalAccessError)
    static Object invoke(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof String ? p.type((String) target) : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // The first declared method with that name and argument count is used; overloads of
            // equal count are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                // A static method is called without a receiver; an instance method is bound to
                // target first.
                return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    byte[] encode(String s) throws Throwable {
        return (byte[]) invoke(font, "encode", s);
    }

    int wrap(byte[] text, int width) throws Throwable {
        return (Integer) invoke(font, "measureWrapped", text, width);
    }

    @Test
    public void wrappingBreaksAtSpacesInPlaceAndCountsTheLines() throws Throwable {
        byte[] text = encode("aaa bbb ccc");
        // The width of "aaa bbb" fits two words but not three, so the text wraps into 2 lines.
        assertEquals(2, wrap(text, (Integer) invoke(font, "textWidth", encode("aaa bbb"))));
        // The space at the break is turned into '\n' in the array itself; ISO-8859-1 shows each
        // byte as one char.
        assertEquals("aaa bbb\nccc", new String(text, "ISO-8859-1"));

        text = encode("aaaaaaaa b");                  // a word wider than the line keeps its own line
        assertEquals(2, wrap(text, (Integer) invoke(font, "textWidth", encode("aaa"))));
        assertEquals("aaaaaaaa\nb", new String(text, "ISO-8859-1"));

        assertEquals(2, wrap(encode("a|b"), 1000));   // '|' breaks a line
        // Empty text takes no lines.
        assertEquals(0, wrap(encode(""), 1000));
    }

    // rows of the image that hold any non-black pixel
    static boolean[] inkRows(Image image) {
        int w = image.getWidth();
        int[] row = new int[w];
        boolean[] ink = new boolean[image.getHeight()];
        for (int y = 0; y < ink.length; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // The alpha byte is masked off, so only colour counts as ink.
                ink[y] |= (row[x] & 0xffffff) != 0;
            }
        }
        return ink;
    }

    // draws text into a one-line box at y = 2 lines, scrolled up by one line; rows with ink
    boolean[] drawScrolled(String s) throws Throwable {
        // A black canvas 120 wide and 5 lines tall, so ink above and below the box would show.
        Image image = Image.createImage(120, lineH * 5);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, lineH * 5);
        invoke(font, "drawBytesClip", g, encode(s), 10, 2 * lineH, 0, lineH, lineH, 0);
        // drawBytesClip narrows the clip while drawing and must give back the full height.
        assertEquals("the clip is given back", lineH * 5, g.getClipHeight());
        return inkRows(image);
    }

    @Test
    public void clippedScrolledTextShowsOnlyTheLinesScrolledIntoItsBox() throws Throwable {
        boolean[] ink = drawScrolled("W|W|W");
        boolean inBox = false;
        for (int y = 0; y < ink.length; y++) {
            // The box holds rows 2 * lineH up to, but not including, 3 * lineH.
            boolean box = y >= 2 * lineH && y < 3 * lineH;
            assertTrue("no ink outside the box at y " + y, box || !ink[y]);
            inBox |= ink[y];
        }
        assertTrue(inBox);

        // The first line is empty and scrolled out, so the W must be drawn inside the box.
        ink = drawScrolled("|W");                     // the second line, scrolled into the box
        inBox = false;
        for (int y = 2 * lineH; y < 3 * lineH; y++) {
            inBox |= ink[y];
        }
        assertTrue(inBox);
    }

    Object sprite(int resId) throws Throwable {
        return invoke("Sprite", "load", resId, 0);
    }

    @Test
    public void anchorTwoAloneCentresVerticallyAndKeepsTheLeftEdge() throws Throwable {
        Object row = sprite(((short[]) p.get("GameGraphics", "cellIdTable"))[4]);
        int w = (Integer) invoke(row, "getWidth");
        int h = (Integer) invoke(row, "getHeight");
        Image image = Image.createImage(w + 20, h + 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w + 20, h + 20);
        // Anchor 2 takes y as the vertical centre and x as the left edge: with h = 12, drawn at y
        // = 16, the rows 10 to 21 carry ink.
        invoke(row, "draw", g, 10, 10 + h / 2, 2);
        boolean[] ink = inkRows(image);
        assertFalse(ink[9]);
        assertTrue(ink[10] && ink[9 + h]);
        assertFalse(ink[10 + h]);
        int[] left = new int[2];
        // Reads x = 9 and x = 10 on the middle row: black left of x, ink at x.
        image.getRGB(left, 0, 2, 9, 10 + h / 2, 2, 1);
        assertEquals(0, left[0] & 0xffffff);
        assertTrue((left[1] & 0xffffff) != 0);
    }
}
