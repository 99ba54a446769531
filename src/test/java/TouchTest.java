import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

// Job 13: taps and drags on the menus, where the player sees the rows, soft keys and arrows.
public class TouchTest {
    Phone p;

    @After
    public void close() {
        p.close();
    }

    // the centre of the (yellow) arrow drawn in the box, as the player sees it
    // (polled: a screenshot may catch the screen while it is being painted)
    int[] arrow(int left, int top, int right, int bottom) {
        int[] found = new int[3];
        assertTrue("an arrow is drawn", p.waitUntil(Phone.TIMEOUT, () -> {
            BufferedImage shot = p.screenshot();
            found[0] = found[1] = found[2] = 0;
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int c = shot.getRGB(x, y);
                    if ((c >> 16 & 255) > 140 && (c >> 8 & 255) > 100 && (c & 255) < 60) {
                        found[0]++;
                        found[1] += x;
                        found[2] += y;
                    }
                }
            }
            return found[0] > 20;
        }));
        return new int[] {found[1] / found[0], found[2] / found[0]};
    }

    int scroll() {
        return p.getInt("BoxGameScreen", "scrollIndex");
    }

    @Test
    public void tapsSelectConfirmActAsSoftKeysAndScroll() throws Exception {
        p = Phone.boot();
        MenuJobsTest.go(p, 40);
        p.tap(120, 120);            // the second row (its centre)
        assertEquals(1, p.getInt("BoxGameScreen", "selectedIndex"));
        p.tap(120, 74);
        p.tap(120, 74);             // again on the selected row: English
        MenuJobsTest.go(p, 21);
        p.tap(20, 310);             // the left soft key's zone: "yes"
        MenuJobsTest.go(p, 1);
        int[] down = arrow(0, 180, 240, 240);
        p.tap(down[0], down[1]);
        assertEquals(1, p.getInt("BoxGameScreen", "selectedIndex"));

        MenuJobsTest.go(p, 5, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        MenuJobsTest.go(p, 30, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(MenuJobsTest.shown(p).startsWith("Touch: tap a row"));
        p.pointerDown(120, 250);    // drag the text up
        for (int y = 200; y >= 100; y -= 50) {
            p.frames(2);
            p.pointerMove(120, y);
        }
        p.frames(2);
        p.pointerUp(120, 100);
        p.frames(2);
        int dragged = scroll();
        assertTrue(dragged > 0);
        int[] up = arrow(200, 20, 240, 80);
        p.tap(up[0], up[1]);
        assertEquals(dragged - 1, scroll());
    }
}
