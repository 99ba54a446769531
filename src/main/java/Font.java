import javax.microedition.lcdui.Graphics;

/*
 * The game's text, drawn with the phone's system font in one colour.
 * Encoded text is one byte per character (Latin-1); BREAK ('\n', and '|' when
 * encoding) starts a new line. Wrapping turns a space into BREAK in place.
 */
public final class Font {

    static final byte BREAK = 10;

    private final javax.microedition.lcdui.Font font;
    private final int colour;

    // resA, resB name a bitmap font's resources and param, flag its style:
    // the system font needs none of them
    Font(int resA, int resB, int colour, int param, boolean flag) {
        this.colour = colour;
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
    }

    // the system font has one palette and its own spacing: nothing to set
    void setPalette(int palette) {
    }

    void setScale(int scale) {
    }

    byte[] encode(String s) {
        byte[] text = new byte[s.length()];
        for (int i = 0; i < text.length; i++) {
            char c = s.charAt(i);
            if (c == '|') {
                text[i] = BREAK;
            } else if (c > 255) {
                text[i] = '?';
            } else {
                text[i] = (byte) c;
            }
        }
        return text;
    }

    static String substring(String s, int from, int to) {
        if (to > s.length()) {
            to = s.length();
        }
        if (from < 0) {
            from = 0;
        }
        if (from > to) {
            from = to;
        }
        return s.substring(from, to);
    }

    int getHeight() {
        return font.getHeight();
    }

    int lineHeight() {
        return font.getHeight();
    }

    // width of the widest line
    int textWidth(byte[] text) {
        char[] chars = toChars(text);
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= chars.length; i++) {
            if (i == chars.length || text[i] == BREAK) {
                int width = font.charsWidth(chars, start, i - start);
                if (width > widest) {
                    widest = width;
                }
                start = i + 1;
            }
        }
        return widest;
    }

    int stringWidth(String s) {
        return textWidth(encode(s));
    }

    // wraps in place at spaces so that each line fits width; returns the line count
    int measureWrapped(byte[] text, int width) {
        if (text.length == 0) {
            return 0;
        }
        char[] chars = toChars(text);
        int lines = 1;
        int start = 0;
        int space = -1;
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != ' ' && text[i] != BREAK) {
                continue;
            }
            // a word ends at i: break before it when the line grows too wide
            if (space >= start && font.charsWidth(chars, start, i - start) > width) {
                text[space] = BREAK;
                start = space + 1;
                lines++;
            }
            if (i < text.length && text[i] == BREAK) {
                lines++;
                start = i + 1;
            }
            space = i;
        }
        return lines;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawBytesClip(g, encode(s), x, y, 0, 0, 0, anchor);
    }

    // flag is always false
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean flag) {
        drawBytesClip(g, encode(s), x, y, 0, 0, 0, anchor);
    }

    void drawBytes(Graphics g, byte[] text, int x, int y, int anchor, boolean flag) {
        drawBytesClip(g, text, x, y, 0, 0, 0, anchor);
    }

    // callers pass no backing frame (null, 0, 0)
    void drawBytesFrame(Graphics g, byte[] text, int x, int y, int anchor, Object frame, int frameX, int frameY) {
        drawBytesClip(g, text, x, y, 0, 0, 0, anchor);
    }

    // wraps s to maxW and centres the block on (cx, cy); mode is always 1
    void drawCentered(Graphics g, String s, int cx, int cy, int maxW, int mode) {
        byte[] text = encode(s);
        measureWrapped(text, maxW);
        drawBytesClip(g, text, cx, cy, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /*
     * Draws the lines of text in a width x height box placed at (x, y) by anchor,
     * scrolled up by scroll pixels and clipped to the box (width 0: no side clip,
     * height 0: no clip). Each line is aligned at x; the block is placed at y.
     * Null text draws nothing.
     */
    void drawBytesClip(Graphics g, byte[] text, int x, int y, int width, int height, int scroll, int anchor) {
        if (text == null) {
            return;
        }
        char[] chars = toChars(text);
        int lineH = font.getHeight();
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == BREAK) {
                lines++;
            }
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= height;
        }
        int lineY = y - scroll;
        if ((anchor & Graphics.VCENTER) != 0) {
            lineY -= lines * lineH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            lineY -= lines * lineH;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (height > 0) {
            if (width > 0) {
                int left = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    left -= width / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    left -= width;
                }
                g.clipRect(left, top, width, height);
            } else {
                g.clipRect(clipX, top, clipW, height);
            }
        }
        g.setFont(font);
        g.setColor(colour);
        int start = 0;
        for (int i = 0; i <= chars.length; i++) {
            if (i == chars.length || text[i] == BREAK) {
                int lineX = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    lineX -= font.charsWidth(chars, start, i - start) / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    lineX -= font.charsWidth(chars, start, i - start);
                }
                g.drawChars(chars, start, i - start, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineH;
                start = i + 1;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static char[] toChars(byte[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            chars[i] = (char) (text[i] & 0xff);
        }
        return chars;
    }
}
