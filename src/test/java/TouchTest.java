import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

// Job 13: taps on the menus, where the player sees the rows, soft keys and arrows, and on
// the stat rows in a game. Positions come from the game's own geometry (any screen size).
public class TouchTest {
    Phone p;

    @After
    public void close() {
        p.close();
    }

    int get(String name) {
        return p.getInt("BoxGameScreen", name);
    }

    // the centre of a menu row, from the menu's row geometry
    void tapRow(int row) {
        // A row's centre lies rowSpan apart from originY for every row past topIndex. With originY
        // 100, rowSpan 30 and topIndex 0, row 1 is at y 130.
        p.tap(get("centerX"), get("originY") + (row - get("topIndex")) * get("rowSpan"));
    }

    // the centre of the (yellow) arrow drawn in the box, as the player sees it
    // (polled: a screenshot may catch the screen while it is being painted)
    int[] arrow(int left, int top, int right, int bottom) {
        // The three slots are the matching pixel count, the sum of their x and the sum of their y.
        int[] found = new int[3];
        assertTrue("an arrow is drawn", p.waitUntil(Phone.TIMEOUT, () -> {
            BufferedImage shot = p.screenshot();
            // The sums restart on every poll, so a half-painted shot adds nothing to the next one.
            found[0] = found[1] = found[2] = 0;
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int c = shot.getRGB(x, y);
                    // A pixel counts as yellow when red is above 140, green above 100 and blue
                    // below 60.
                    if ((c >> 16 & 255) > 140 && (c >> 8 & 255) > 100 && (c & 255) < 60) {
                        found[0]++;
                        found[1] += x;
                        found[2] += y;
                    }
                }
            }
            return found[0] > 20;
        }));
        // More than 20 pixels were found, so the division is safe and gives their mean position.
        return new int[] {found[1] / found[0], found[2] / found[0]};
    }

    @Test
    public void tapsSelectConfirmActAsSoftKeysAndScroll() throws Exception {
        p = Phone.boot();
        MenuJobsTest.go(p, 40);
        int w = p.getInt("MainGameCanvas", "screenWidth"), h = p.getInt("MainGameCanvas", "screenHeight");
        tapRow(1);
        assertEquals(1, get("selectedIndex"));
        tapRow(0);
        // The first tap on a row selects it, and a tap on the selected row confirms it.
        tapRow(0);                  // again on the selected row: English
        MenuJobsTest.go(p, 21);
        p.tap(2, h - 2);            // the left soft key's zone (bottom-left corner): "yes"
        MenuJobsTest.go(p, 1);
        int[] down = arrow(0, h / 2, w, h);                    // under the rows
        p.tap(down[0], down[1]);
        assertEquals(1, get("selectedIndex"));
        // originY is row 0's centre, so half a row span above it is the top of the rows.
        int[] up = arrow(0, 0, w, get("originY") - get("rowSpan") / 2);   // above them
        p.tap(up[0], up[1]);
        assertEquals(0, get("selectedIndex"));

        MenuJobsTest.go(p, 5, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        MenuJobsTest.go(p, 30, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(MenuJobsTest.shown(p).startsWith("Touch: tap a row"));
        // (at 640x360 every help text fits its box: no text to drag or scroll)
    }

    // a field of the player's side (StageScreen or its Card), as an int
    int stage(String name) {
        Object stage = p.get("MainGameCanvas", "localPlayer");
        try {
            Class<?> c = stage.getClass();
            // getField also finds public inherited fields, while getDeclaredField sees only this
            // class's own.
            Field f = name.equals("state") || name.equals("myTurn") ? c.getField(name) : c.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(stage);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int sprite(int index, String size) throws Exception {
        Object sprite = ((Object[]) p.get("GameGraphics", "sprites"))[index];
        Method m = sprite.getClass().getDeclaredMethod(size);
        m.setAccessible(true);
        return (Integer) m.invoke(sprite);
    }

    @Test
    public void inAGameATapOnAStatRowPicksThatStat() throws Exception {
        p = MenuJobsTest.mainMenu();
        p.press(Phone.FIRE);        // classic game against the phone (74): the player picks first
        assertTrue("the player's turn", p.waitUntil(60000, () -> p.getInt("MainGameCanvas", "screen") == 9
                && stage("state") == 2 && stage("myTurn") == 1));
        short[] layout = (short[]) p.get("StageScreen", "layout");
        // The first stat row's top plus two row spans gives the third row. With 10, 40 and 20 that
        // is y 90.
        int top = layout[1] + layout[21] + 2 * layout[23];     // the third stat row (sprite 15 is a row)
        int x = layout[0] + layout[20] + sprite(15, "getWidth") / 2, y = top + sprite(15, "getHeight") / 2;
        p.tap(x, y);
        assertEquals(2, stage("selectedStat"));
        // The cursor slides to the row, so the test waits until it is within 4 pixels.
        assertTrue(p.waitUntil(Phone.TIMEOUT, () -> Math.abs(stage("cursorY") - top) < 4));
        p.tap(x, y);                // again on the selected row: that stat is played
        assertTrue("stat 2 played", p.waitUntil(Phone.TIMEOUT, () -> ((byte[]) p.get("Card", "roundData"))[1] == 2));
    }
}
