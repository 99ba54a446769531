#!/usr/bin/env python3
"""Writes src/main/resources/res.dat: the game's placeholder art.

Format (big-endian, read by Sprite.loadFile/load and GameBase.getType):
  u16 count; count x u32 absolute offset of entry id (0 = no resource);
  entry: u8 type (1 = image), u8 frames, u8 anchor (what the game's anchor 0
  stands for: 0 top left, 3 centre), u16 length, `length` bytes of a PNG
  holding the frames side by side (frame width = image width / frames).
Ids 0-5 (bitmap fonts) have none; ids 6-43 are sprites 0-37 through
GameGraphics.cellIdTable; id 44+i is card i's picture.

Art is flat shapes sized for a 640x360 screen (StageScreen's compact layout) and a
15-pixel-high system font, dark enough for white text; the frames of a sprite differ in shade.
Standard library only; the output is the same on every run.
"""

import os
import struct
import zlib

CARD_COUNT = 6          # cards in /TTPACK: ids 44 .. 44 + CARD_COUNT - 1
FIRST_CARD_ID = 44

# GameGraphics.cellIdTable: sprite i uses resource id CELL_IDS[i]
CELL_IDS = [6, 7, 15, 8, 9, 16, 10, 11, 17, 18, 19, 20, 12, 13, 14, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43]

# sprites the game places by their centre when it passes anchor 0: the arrows,
# whose tap zones are centred on the point they are drawn at
CENTRED = [2]

FONT_H = 15             # MicroEmulator's medium system font (SansSerif 12)


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[(0, 0, 0, 0)] * w for _ in range(h)]

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c if len(c) == 4 else c + (255,)

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.put(i, j, c)

    def frame(self, x, y, w, h, t, c):
        """Outline t pixels thick."""
        self.rect(x, y, w, t, c)
        self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c)
        self.rect(x + w - t, y, t, h, c)

    def ellipse(self, x, y, w, h, c):
        cx, cy, rx, ry = x + w / 2.0, y + h / 2.0, w / 2.0, h / 2.0
        for j in range(y, y + h):
            for i in range(x, x + w):
                dx, dy = (i + 0.5 - cx) / rx, (j + 0.5 - cy) / ry
                if dx * dx + dy * dy <= 1.0:
                    self.put(i, j, c)

    def polygon(self, pts, c):
        """Convex polygon, points in order."""
        xs = [p[0] for p in pts]
        ys = [p[1] for p in pts]
        n = len(pts)
        for j in range(int(min(ys)), int(max(ys)) + 1):
            for i in range(int(min(xs)), int(max(xs)) + 1):
                px, py = i + 0.5, j + 0.5
                sides = []
                for k in range(n):
                    ax, ay = pts[k]
                    bx, by = pts[(k + 1) % n]
                    sides.append((bx - ax) * (py - ay) - (by - ay) * (px - ax))
                if all(s >= 0 for s in sides) or all(s <= 0 for s in sides):
                    self.put(i, j, c)

    def png(self):
        raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in self.px)

        def chunk(kind, body):
            return (struct.pack('>I', len(body)) + kind + body
                    + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff))

        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9))
                + chunk(b'IEND', b''))


def shade(c, f):
    return tuple(min(255, int(v * f)) for v in c)


def strip(w, h, frames, paint):
    """A sprite of `frames` frames of w x h; paint(canvas, x0, frame) draws one."""
    cv = Canvas(w * frames, h)
    for f in range(frames):
        paint(cv, f * w, f)
    return frames, cv.png()


def box(w, h, colour, frames=1, border=2):
    """Flat box with a lighter border; each frame a little darker."""
    def paint(cv, x, f):
        c = shade(colour, 1.0 - 0.12 * f)
        cv.rect(x, 0, w, h, c)
        cv.frame(x, 0, w, h, border, shade(c, 1.6))
    return strip(w, h, frames, paint)


def caps(tile, h, colour):
    """Label box tiles: left cap, middle, right cap, bordered so they join."""
    edge = shade(colour, 1.7)

    def paint(cv, x, f):
        c = shade(colour, (0.85, 1.0, 0.85)[f])
        cv.rect(x, 0, tile, h, c)
        cv.rect(x, 0, tile, 2, edge)
        cv.rect(x, h - 2, tile, 2, edge)
        if f == 0:
            cv.rect(x, 0, 2, h, edge)
        if f == 2:
            cv.rect(x + tile - 2, 0, 2, h, edge)
    return strip(tile, h, 3, paint)


def arrows(size):
    """0 left, 1 right (lit), 2 left, 3 right (dim), 4 up, 5 down (lit), 6 up, 7 down (dim).
    Drawn centred; a text box starts a drag between the centres of its arrows,
    so up and down fill only the outer half of their frames."""
    s = float(size)
    shapes = {
        'left': [(s - 2, 1), (s - 2, s - 1), (2, s / 2)],
        'right': [(2, 1), (s - 2, s / 2), (2, s - 1)],
        'up': [(s / 2, 0), (s - 1, s / 2 - 1), (1, s / 2 - 1)],
        'down': [(1, s / 2 + 1), (s - 1, s / 2 + 1), (s / 2, s)],
    }
    order = ['left', 'right', 'left', 'right', 'up', 'down', 'up', 'down']
    lit = (250, 200, 40)

    def paint(cv, x, f):
        c = lit if f in (0, 1, 4, 5) else shade(lit, 0.65)
        cv.polygon([(px + x, py) for px, py in shapes[order[f]]], c)
    return strip(size, size, 8, paint)


def cursor(w, h, frames):
    """Row cursor: an outline, so the row's text shows through; pulses by frame."""
    def paint(cv, x, f):
        cv.frame(x, 0, w, h, 3, shade((255, 210, 60), (1.0, 0.85, 0.7, 0.85)[f]))
    return strip(w, h, frames, paint)


def disc(size, colour, frames=1):
    """A disc with a darker rim, so that it stands out on any box."""
    def paint(cv, x, f):
        c = shade(colour, 1.0 - 0.1 * f)
        cv.ellipse(x, 0, size, size, shade(c, 0.5))
        cv.ellipse(x + 1, 1, size - 2, size - 2, c)
    return strip(size, size, frames, paint)


def board(size, colour, slots):
    """Roulette board: the slots where the lit mini-game icons land, outlined in their colours."""
    def paint(cv, x, f):
        cv.rect(x, 0, size, size, colour)
        cv.frame(x, 0, size, size, 2, shade(colour, 1.6))
        for sx, sy, c in slots:
            cv.frame(x + sx, sy, 44, 44, 2, shade(c, 0.6))
    return strip(size, size, 1, paint)


def tray(w, h, top, colour):
    """Token tray: a flat rail from row `top` down, clear above it."""
    def paint(cv, x, f):
        cv.rect(x, top, w, h - top, colour)
        cv.frame(x, top, w, h - top, 1, shade(colour, 1.8))
    return strip(w, h, 1, paint)


def tabs(w, h, left_lit):
    """Two tabs side by side; the shown one is lighter."""
    lit, dim = (70, 90, 150), (35, 45, 80)

    def paint(cv, x, f):
        half = w // 2
        cv.rect(x, 0, half, h, lit if left_lit else dim)
        cv.rect(x + half, 0, w - half, h, dim if left_lit else lit)
        cv.frame(x, 0, w, h, 1, (150, 170, 220))
    return strip(w, h, 1, paint)


def flash(w, h):
    """Frames 0-3: a growing light oval."""
    def paint(cv, x, f):
        dw, dh = w * (f + 1) // 4, h * (f + 1) // 4
        cv.ellipse(x + (w - dw) // 2, (h - dh) // 2, dw, dh, (255, 240, 170, 200))
    return strip(w, h, 4, paint)


def stars(size, frames):
    """A four-point star that turns brighter and dimmer over the frames."""
    s = float(size)

    def paint(cv, x, f):
        c = shade((255, 220, 80), 0.55 + 0.45 * abs(frames / 2 - f) / (frames / 2))
        # two crossed diamonds (the fill takes convex shapes only) and a wider middle
        cv.polygon([(x + s / 2, 0), (x + s * 0.62, s / 2), (x + s / 2, s), (x + s * 0.38, s / 2)], c)
        cv.polygon([(x, s / 2), (x + s / 2, s * 0.38), (x + s, s / 2), (x + s / 2, s * 0.62)], c)
        cv.polygon([(x + s / 2, s * 0.25), (x + s * 0.75, s / 2), (x + s / 2, s * 0.75), (x + s * 0.25, s / 2)], c)
    return strip(size, size, frames, paint)


def card_picture(i):
    colours = [(150, 40, 40), (40, 110, 50), (40, 60, 150), (150, 110, 30),
               (110, 40, 130), (30, 120, 130), (130, 70, 50), (80, 80, 90)]
    c = colours[i % len(colours)]
    w, h = 151, 122

    def paint(cv, x, f):
        cv.rect(x, 0, w, h, c)
        cv.ellipse(x + w // 2 - 40, h // 2 - 40, 80, 80, shade(c, 1.5))
    return strip(w, h, 1, paint)


ROW_W = 240             # menu rows (sprites 3, 4)
ROW_H = FONT_H + 15     # BoxGameScreen centres text with (rowH - fontH) / 2 - 8
# roulette icons (sprites 28-33) and where StageScreen.drawRoulette puts each on the
# board (compact layout [50]-[61])
ICONS = {28: (160, 50, 50), 29: (50, 130, 60), 30: (50, 80, 160), 31: (170, 110, 30),
         32: (120, 50, 140), 33: (40, 130, 130)}
ICON_AT = {28: (7, 57), 32: (12, 9), 31: (92, 9), 30: (131, 59), 29: (91, 129), 33: (11, 127)}

# The card panel, as StageScreen.drawCard lays it out with the compact layout (offsets from the
# panel's corner): picture at (22, 54), tabs at (273, 44) with their labels at 298 and 454 (each
# 25 into its half), stat rows at (282, 74 + 30 n) with the name at +24 and the value ending at
# +275. centerLayout(8, 0) centres the panel: 606 wide leaves the layout's 17 at each side, and
# 250 high lets computeVisibleRows show all five rows (panel x + height > the fifth row's y).
STAT_W, STAT_H = 300, 30    # a row per 30 pixels, as tall as the pitch: taps find the row under them
TAB_W = 312                 # two 156-wide halves: 273 + 156 = 429, the second label at 429 + 25
RESULT_W = 298              # result panels: state 4 puts one at x 171, the centre of a 640 screen

SPRITES = {
    0: box(640, 360, (24, 32, 64), border=0),       # menu background
    1: box(280, 40, (110, 30, 40)),                 # title
    2: arrows(16),                                  # arrows
    3: box(ROW_W, ROW_H, (160, 40, 40)),            # menu row, selected
    4: box(ROW_W, ROW_H, (45, 55, 95)),             # menu row
    5: caps(8, FONT_H + 7, (40, 90, 100)),          # in-game label box
    6: box(640, 360, (16, 56, 40), border=0),       # game background
    7: box(640, 8, (40, 110, 50), frames=2, border=0),  # loading bar: body, head
    8: box(606, 250, (55, 35, 85), border=3),       # card panel
    9: box(52, 40, (90, 60, 30)),                   # card badge
    10: cursor(STAT_W, STAT_H, 4),                  # stat row cursor
    11: disc(20, (240, 150, 40)),                   # pointer
    12: caps(8, FONT_H + 6, (60, 60, 70)),          # left soft key box
    13: box(8, FONT_H + 6, (60, 60, 70), border=0),
    14: caps(8, FONT_H + 6, (60, 60, 70)),          # right soft key box
    15: box(STAT_W, STAT_H, (40, 50, 100), border=1),   # stat row, even
    16: box(STAT_W, STAT_H, (55, 65, 120), border=1),   # stat row, odd
    17: tabs(TAB_W, 28, True),                      # tabs: stats shown
    18: tabs(TAB_W, 28, False),                     # tabs: description shown
    # header: the card count centred at (15, 20) and the round at 20 down, in badges at x 1 and
    # at the right edge; the bar ends where the title label starts (compact layout [37] = 34)
    19: box(640, 34, (70, 30, 30)),                 # header bar
    20: box(28, 38, (120, 50, 40)),                 # header number badge
    21: box(96, 6, (170, 180, 200), border=0),      # speed streaks: near
    22: box(72, 5, (130, 140, 160), border=0),      # middle
    23: box(48, 4, (100, 110, 130), border=0),      # far
    # trays are centred (centerLayout), the player's at y 300, the other's at 45; tokens at
    # x + 28 + 11 i, y + 13 (compact layout [78]-[80]): nine 10-wide tokens, 28 to spare each side.
    # The tray shows from row 11 down, so the other's starts below the title label (y 34, 22 high).
    24: disc(10, (240, 200, 40)),                   # token
    25: tray(154, 25, 11, (60, 50, 30)),            # token tray
    # two lines of text (at half a line and one and a half lines down) with room to spare
    26: box(RESULT_W, 44, (30, 60, 110)),           # result panel, mine
    27: box(RESULT_W, 44, (110, 35, 35)),           # result panel, theirs
    28: box(44, 44, ICONS[28]),                     # roulette: mini-game icons
    29: box(44, 44, ICONS[29]),
    30: box(44, 44, ICONS[30]),
    31: box(44, 44, ICONS[31]),
    32: box(44, 44, ICONS[32]),
    33: box(44, 44, ICONS[33]),
    34: board(184, (40, 40, 60), [(x, y, ICONS[i]) for i, (x, y) in ICON_AT.items()]),  # roulette board
    35: box(640, 176, (30, 30, 45), border=0),      # backdrop at y 92: the screen's middle band
    36: flash(114, 86),                             # flash at (263, 137): centred on the screen
    37: stars(20, 12),                              # star particle
}


def main():
    entries = {}
    for index, (frames, data) in SPRITES.items():
        entries[CELL_IDS[index]] = (frames, data, 3 if index in CENTRED else 0)
    for i in range(CARD_COUNT):
        entries[FIRST_CARD_ID + i] = card_picture(i) + (0,)

    count = FIRST_CARD_ID + CARD_COUNT
    offsets = [0] * count
    body = b''
    at = 2 + 4 * count
    for res_id in range(count):
        if res_id in entries:
            frames, data, anchor = entries[res_id]
            offsets[res_id] = at + len(body)
            body += struct.pack('>BBBH', 1, frames, anchor, len(data)) + data
    out = struct.pack('>H', count) + b''.join(struct.pack('>I', o) for o in offsets) + body

    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, 'src', 'main', 'resources', 'res.dat')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(out)
    print('%s: %d entries, %d bytes' % (path, len(entries), len(out)))


if __name__ == '__main__':
    main()
