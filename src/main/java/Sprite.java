import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An image from /res.dat, cut into frames of equal width laid side by side.
 * /res.dat (big-endian): u16 count, count x u32 offset of entry id (0 = none);
 * entry: u8 type (1 = image), u8 frames, u8 anchor (what the game's anchor 0 stands for),
 * u16 length, then a PNG of that length.
 */
public final class Sprite {

    // the whole of /res.dat
    static byte[] data;

    private Image image;
    private int frames;
    private int frameWidth;
    private int frameHeight;
    private int frame;
    private int origin;
    // tint factors out of 256, applied by init()
    private int tintR = 256;
    private int tintG = 256;
    private int tintB = 256;
    private int tintA = 256;

    private Sprite() {
    }

    // reads the whole resource file; sprites are then cut from it by id
    static void loadFile(String path) {
        data = GameBase.readResource(path);
    }

    // where entry resId starts in the file, 0 when it has none
    static int offsetOf(int resId) {
        if (data == null || resId < 0 || resId >= ((data[0] & 0xff) << 8 | (data[1] & 0xff))) {
            return 0;
        }
        int at = 2 + resId * 4;
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16
                | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
    }

    // flags (flips) are never set by the game: ignored
    static Sprite load(int resId, int flags) {
        int offset = offsetOf(resId);
        int length = (data[offset + 3] & 0xff) << 8 | (data[offset + 4] & 0xff);
        Sprite sprite = new Sprite();
        sprite.image = Image.createImage(data, offset + 5, length);
        sprite.origin = data[offset + 2];
        sprite.frames = data[offset + 1] & 0xff;
        sprite.frameWidth = sprite.image.getWidth() / sprite.frames;
        sprite.frameHeight = sprite.image.getHeight();
        return sprite;
    }

    // the art is made for the phone's screen and drawn at its own size:
    // a new viewport leaves nothing to rebuild
    static void setViewport(int width, int height) {
    }

    static void refresh() {
    }

    // nearest-neighbour scaling of an ARGB pixel array
    static int[] scaleRgb(int dstW, int dstH, int srcW, int srcH, int[] argb) {
        int[] out = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int row = (y * srcH / dstH) * srcW;
            for (int x = 0; x < dstW; x++) {
                out[y * dstW + x] = argb[row + x * srcW / dstW];
            }
        }
        return out;
    }

    // multiplies each channel by factor / 256 once init() runs (256 keeps it)
    void setTint(int r, int g, int b, int a) {
        tintR = r;
        tintG = g;
        tintB = b;
        tintA = a;
    }

    void init() {
        if (tintR == 256 && tintG == 256 && tintB == 256 && tintA == 256) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = (c >>> 24) * tintA >> 8;
            int r = (c >> 16 & 0xff) * tintR >> 8;
            int g = (c >> 8 & 0xff) * tintG >> 8;
            int b = (c & 0xff) * tintB >> 8;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        image = Image.createRGBImage(pixels, width, height, true);
    }

    void setFrame(int f) {
        frame = f;
    }

    int getWidth() {
        return frameWidth;
    }

    int getHeight() {
        return frameHeight;
    }

    int getBoundsWidth() {
        return frameWidth;
    }

    int getBoundsHeight() {
        return frameHeight;
    }

    int getSpanWidth() {
        return frameWidth;
    }

    int getSpanHeight() {
        return frameHeight;
    }

    // all frames of a sprite have one size
    int getFrameWidth(int f) {
        return frameWidth;
    }

    int getFrameHeight(int f) {
        return frameHeight;
    }

    // the step by which frames are stacked (the loading bar): a frame's height
    int getSize(int f) {
        return frameHeight;
    }

    int getFrameCount() {
        return frames;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, frame, anchor);
    }

    // anchors are Graphics bits; 2 alone (VCENTER) keeps the left edge at x;
    // 0 is the sprite's own anchor (top left, or the centre for the arrows)
    void drawFrame(Graphics g, int x, int y, int f, int anchor) {
        if (anchor == 0) {
            anchor = origin;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        }
        // transform 0 = no transform
        g.drawRegion(image, f * frameWidth, 0, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
