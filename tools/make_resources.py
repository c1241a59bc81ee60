#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/.

Standard library only and fully deterministic: running it again gives identical files.
All content is plain placeholder material made here: a small hand-drawn pixel font,
single-colour boxes for sprites, short English labels and simple level tables.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(entries):
    """Pack container: one little-endian u32 size per entry, then the entries back to back."""
    return b''.join(struct.pack('<I', len(e)) for e in entries) + b''.join(entries)


def sheet(palettes, w, h, pixels):
    """SpriteSheet, format 0x20: one palette per frame (ARGB, little-endian), shared indices."""
    out = bytes([0x20 | len(palettes), len(palettes[0]) & 0xFF])
    out += b''.join(struct.pack('<I', c) for pal in palettes for c in pal)
    return out + struct.pack('<HH', w, h) + bytes(pixels)


# ---------------------------------------------------------------- font (fn0)
# Glyph code = index in this table: space, no-break space, then printable ASCII.
CHARS = ' \u00a0' + ''.join(chr(c) for c in range(33, 127))

# Own 5x7 glyphs, one row per word ('#' = ink). Lower-case letters reuse the capitals.
GLYPHS = {
    'A': '.###. #...# #...# ##### #...# #...# #...#', 'B': '####. #...# #...# ####. #...# #...# ####.',
    'C': '.###. #...# #.... #.... #.... #...# .###.', 'D': '####. #...# #...# #...# #...# #...# ####.',
    'E': '##### #.... #.... ####. #.... #.... #####', 'F': '##### #.... #.... ####. #.... #.... #....',
    'G': '.###. #...# #.... #.### #...# #...# .####', 'H': '#...# #...# #...# ##### #...# #...# #...#',
    'I': '##### ..#.. ..#.. ..#.. ..#.. ..#.. #####', 'J': '..### ...#. ...#. ...#. ...#. #..#. .##..',
    'K': '#...# #..#. #.#.. ##... #.#.. #..#. #...#', 'L': '#.... #.... #.... #.... #.... #.... #####',
    'M': '#...# ##.## #.#.# #.#.# #...# #...# #...#', 'N': '#...# ##..# #.#.# #.#.# #..## #...# #...#',
    'O': '.###. #...# #...# #...# #...# #...# .###.', 'P': '####. #...# #...# ####. #.... #.... #....',
    'Q': '.###. #...# #...# #...# #.#.# #..#. .##.#', 'R': '####. #...# #...# ####. #.#.. #..#. #...#',
    'S': '.#### #.... #.... .###. ....# ....# ####.', 'T': '##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..',
    'U': '#...# #...# #...# #...# #...# #...# .###.', 'V': '#...# #...# #...# #...# .#.#. .#.#. ..#..',
    'W': '#...# #...# #...# #.#.# #.#.# ##.## #...#', 'X': '#...# #...# .#.#. ..#.. .#.#. #...# #...#',
    'Y': '#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..', 'Z': '##### ....# ...#. ..#.. .#... #.... #####',
    '0': '.###. #...# #..## #.#.# ##..# #...# .###.', '1': '..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.',
    '2': '.###. #...# ....# ...#. ..#.. .#... #####', '3': '####. ....# ....# .###. ....# ....# ####.',
    '4': '...#. ..##. .#.#. #..#. ##### ...#. ...#.', '5': '##### #.... ####. ....# ....# #...# .###.',
    '6': '.###. #.... #.... ####. #...# #...# .###.', '7': '##### ....# ...#. ..#.. ..#.. ..#.. ..#..',
    '8': '.###. #...# #...# .###. #...# #...# .###.', '9': '.###. #...# #...# .#### ....# ....# .###.',
    '!': '..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..', '"': '.#.#. .#.#. ..... ..... ..... ..... .....',
    '#': '.#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.', '$': '..#.. .#### #.#.. .###. ..#.# ####. ..#..',
    '%': '##..# ##..# ...#. ..#.. .#... #..## #..##', '&': '.##.. #..#. #.#.. .#... #.#.# #..#. .##.#',
    "'": '..#.. ..#.. ..... ..... ..... ..... .....', '(': '...#. ..#.. .#... .#... .#... ..#.. ...#.',
    ')': '.#... ..#.. ...#. ...#. ...#. ..#.. .#...', '*': '..... ..#.. #.#.# .###. #.#.# ..#.. .....',
    '+': '..... ..#.. ..#.. ##### ..#.. ..#.. .....', ',': '..... ..... ..... ..... ..##. ..#.. .#...',
    '-': '..... ..... ..... ##### ..... ..... .....', '.': '..... ..... ..... ..... ..... .##.. .##..',
    '/': '....# ....# ...#. ..#.. .#... #.... #....', ':': '..... .##.. .##.. ..... .##.. .##.. .....',
    ';': '..... .##.. .##.. ..... .##.. ..#.. .#...', '<': '...#. ..#.. .#... #.... .#... ..#.. ...#.',
    '=': '..... ..... ##### ..... ##### ..... .....', '>': '.#... ..#.. ...#. ....# ...#. ..#.. .#...',
    '?': '.###. #...# ....# ...#. ..#.. ..... ..#..', '@': '.###. #...# #.### #.#.# #.### #.... .####',
    '[': '.###. .#... .#... .#... .#... .#... .###.', '\\': '#.... #.... .#... ..#.. ...#. ....# ....#',
    ']': '.###. ...#. ...#. ...#. ...#. ...#. .###.', '^': '..#.. .#.#. #...# ..... ..... ..... .....',
    '_': '..... ..... ..... ..... ..... ..... #####', '`': '.#... ..#.. ..... ..... ..... ..... .....',
    '{': '...## ..#.. ..#.. .#... ..#.. ..#.. ...##', '|': '..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..',
    '}': '##... ..#.. ..#.. ...#. ..#.. ..#.. ##...', '~': '..... ..... .#... #.#.# ...#. ..... .....',
}
TEXT_COLOURS = (0xFFFFFFFF, 0xFFFFFF40, 0xFFFF5050, 0xFF40FFFF)  # setFrame 0..3


def font_page(scale, line, base, space, spacing):
    """Metrics ("FAC" variant, big-endian) and sheet image for one font page."""
    gw, gh = 5 * scale, 7 * scale
    uniq = [c for c in CHARS[2:] if not c.islower()]
    cols = 16
    w, h = cols * gw, -(-len(uniq) // cols) * gh
    px, pos = bytearray(w * h), {}
    for i, c in enumerate(uniq):
        ox, oy = (i % cols) * gw, (i // cols) * gh
        pos[c] = (ox, oy)
        for r, row in enumerate(GLYPHS[c].split()):
            for k, ink in enumerate(row):
                if ink == '#':
                    for y in range(oy + r * scale, oy + (r + 1) * scale):
                        px[y * w + ox + k * scale: y * w + ox + (k + 1) * scale] = b'\x01' * scale
    metrics = b'FAC' + struct.pack('>bbbbHHH', line, base, space, spacing, len(CHARS) - 2, 0, 0)
    for code, c in enumerate(CHARS[2:], 2):   # codes 0 and 1 (spaces) get no record
        x, y = pos[c.upper()]
        metrics += struct.pack('>BbbBBb', code, gw, gh, x, y, gh)
    return metrics, sheet([[0, c] for c in TEXT_COLOURS], w, h, px)


def make_font():
    table = struct.pack('>H', len(CHARS)) + b''.join(struct.pack('>H', ord(c)) for c in CHARS)
    body = font_page(2, 20, 16, 6, 2)    # 10x14 glyphs for body text
    title = font_page(3, 28, 24, 9, 3)   # 15x21 glyphs for menu titles
    return pack([table, *body, *title, *body])


# ---------------------------------------------------------------- texts (PACK0, I)
TEXTS = {
    0: 'TAP THE SCREEN', 1: 'PAUSED\nTAP THE SCREEN TO GO ON', 6: '*', 15: 'YES', 16: 'NO',
    18: 'OPTIONS', 19: 'HELP', 21: 'SELECT', 23: 'BACK', 24: 'SOUND', 25: 'VIBRATION',
    30: 'QUIT TO MAIN MENU?', 31: 'ABOUT',
    33: 'STAR RAID\nVERSION {8}{9}\nA SMALL SPACE SHOOTER.\nALL PICTURES, SOUNDS AND WORDS ARE PLAIN PLACEHOLDERS.',
    34: 'ON', 35: 'OFF', 36: 'LOW', 39: 'TURN SOUND ON?', 40: 'MAIN MENU', 41: 'PLAY',
    42: 'HIGH SCORE', 43: 'EXIT', 44: 'GOAL', 45: 'KEYS', 46: 'TOUCH', 47: 'SCORING', 48: 'TIPS',
    49: 'EXIT THE GAME?',
    51: 'SHOOT EVERY ENEMY TO CLEAR THE STAGE. AVOID THEIR SHOTS AND DO NOT LET THEM RAM YOUR SHIP.',
    52: 'IN A GAME:\n\nLEFT OR 4: MOVE LEFT\nRIGHT OR 6: MOVE RIGHT\nFIRE OR 5: SHOOT\nSOFT KEY: PAUSE MENU\n'
        '*: SOUND ON OR OFF\n#: VIBRATION ON OR OFF\n\nIN THE MENUS:\n\nUP OR 2: ROW ABOVE\nDOWN OR 8: ROW BELOW\n'
        'LEFT OR 4: LOWER VALUE\nRIGHT OR 6: HIGHER VALUE\nFIRE OR 5: CHOOSE\nSOFT KEY: CHOOSE\n'
        '*: SOUND ON OR OFF\n#: VIBRATION ON OR OFF\n\nON TEXT PAGES:\n\nUP OR 2: SCROLL UP\nDOWN OR 8: SCROLL DOWN\n'
        'DRAG: SCROLL\nARROW AT THE TOP: BACK\n\nTHE SHIP HAS TWO SHOTS\nIN THE AIR AT ONCE.\n'
        'HOLD FIRE TO KEEP\nSHOOTING.\n\nTHE SOUND AND VIBRATION\nICONS AT THE TOP RIGHT\nSHOW WHAT IS ON.\n\n'
        'SETTINGS ARE KEPT\nFOR THE NEXT START.',
    53: 'HOLD THE BUTTONS AT THE BOTTOM TO MOVE AND SHOOT. THE CONTROLS OPTION OFFERS OTHER LAYOUTS.',
    55: 'KEEP MOVING. THE TOP ROW NEEDS TWO HITS. A BEAM CAN TAKE YOUR SHIP, SHOOT ITS OWNER TO GET IT BACK.',
    56: 'SCORING',
    59: 'ENEMIES ARE WORTH MORE WHEN HIT IN FLIGHT.', 60: 'EVERY FOURTH STAGE IS A BONUS STAGE.',
    61: 'AN EXTRA SHIP COMES AT 20000 POINTS.',
    63: 'READY', 64: 'GAME OVER', 65: 'STAGE', 66: 'START', 67: 'PAUSED', 69: 'RESUME',
    70: 'MAIN MENU', 72: 'RESULTS', 73: 'SHOTS', 74: 'HITS', 75: 'RATIO', 76: 'BONUS',
    77: 'STAGE', 78: 'PLAYER', 79: '0 PTS', 80: 'PERFECT!', 81: 'HITS', 82: 'SPECIAL',
    83: 'BONUS', 84: 'SHIP CAPTURED', 85: 'UP', 86: 'MODE', 87: 'EASY', 88: 'NORMAL', 89: 'HARD',
    90: 'BONUS ONLY', 91: '', 93: 'PLEASE HOLD THE PHONE UPRIGHT', 97: 'CONTROLS', 98: 'TAP',
    99: 'DRAG', 100: 'SLIDE', 101: 'WEBSITE', 102: 'OPEN THE WEBSITE?',
}


def encode(s):
    # '{n}' inserts named segment n (255, n): 8 and 9 are the MIDlet's version attributes
    out, parts = b'', s.replace('}', '{').split('{')
    for k, part in enumerate(parts):
        out += bytes([255, int(part)]) if k % 2 else bytes(254 if c == '\n' else CHARS.index(c) for c in part)
    return out


def make_texts():
    out = struct.pack('>Hhh', 0, 0, 103)   # nothing to skip, first id 0, 103 entries
    for i in range(103):
        t = encode(TEXTS.get(i, 'TEXT %d' % i))
        out += struct.pack('>h', len(t)) + t
    return out


# ---------------------------------------------------------------- sprites (s0)
# A sprite is (width, height, originX, originY, rects); a rect is (colour, x, y, w, h) and the
# first rect is drawn on top. The sheet holds one solid T x T block per colour and big rects
# are tiled from it, so the sheets stay small.
FLAGS = 0xDF8F   # every count, position and size stored as 16 bits; sizes present; no animation offsets


def sprite_set(colours, sprites, splash=False, T=16):
    cells, index, parts = [], {}, []
    for _w, _h, _ox, _oy, rects in sprites:
        ps = []
        for c, x, y, rw, rh in rects:
            for ty in range(0, rh, T):
                for tx in range(0, rw, T):
                    key = (c, min(T, rw - tx), min(T, rh - ty))
                    if key not in index:
                        index[key] = len(cells)
                        cells.append(key)
                    ps.append((index[key], x + tx, y + ty))
        parts.append(ps)
    flat = [p for ps in parts for p in ps]

    def h16(vals):
        return b''.join(struct.pack('<h', v) for v in vals)
    out = struct.pack('<Hh', FLAGS, len(cells))
    out += h16(c * T for c, _, _ in cells) + h16(0 for _ in cells)
    out += h16(w for _, w, _ in cells) + h16(h for _, _, h in cells)
    out += struct.pack('<h', len(sprites)) + h16(s[0] for s in sprites) + h16(s[1] for s in sprites)
    out += h16(s[2] for s in sprites) + bytes(s[3] & 0xFF for s in sprites)
    out += b''.join(struct.pack('<H', len(ps)) for ps in parts)
    out += h16(p[0] for p in flat) + h16(p[1] for p in flat) + h16(p[2] for p in flat)
    out += (b'\x01\x01' + h16([0]) + b'\x00') if splash else b'\x00'   # splash: one 1-step animation
    out += b'\x00'   # no extra cell remap tables
    w = T * len(colours)
    px = bytes(1 + x // T for _ in range(T) for x in range(w))
    return out, sheet([[0] + list(colours)], w, T, px)


def box(c, w, h, x=0, y=0):
    return [(c, x, y, w, h)]


def frame(c, w, h, t=2, x=0, y=0):
    return [(c, x, y, w, t), (c, x, y + h - t, w, t), (c, x, y, t, h), (c, x + w - t, y, t, h)]


def arrow(c, w, h, d, x=0, y=0):
    """Solid triangle pointing L, R, U or D, built from 2-pixel bands."""
    rs = []
    if d in 'LR':
        for i in range(0, w, 2):
            bh = max(2, h * (i + 2) // w)
            rs.append((c, x + (i if d == 'L' else w - i - 2), y + (h - bh) // 2, 2, bh))
    else:
        for i in range(0, h, 2):
            bw = max(2, w * (i + 2) // h)
            rs.append((c, x + (w - bw) // 2, y + (i if d == 'U' else h - i - 2), bw, 2))
    return rs


WHITE, GREY, YELLOW, ORANGE, RED, GREEN, CYAN, BLUE, MAGENTA, NAVY, BLACK, PINK = (
    0xFFFFFFFF, 0xFF808080, 0xFFFFFF40, 0xFFFF9020, 0xFFFF4040, 0xFF40D040, 0xFF40E0FF,
    0xFF4070FF, 0xFFD050D0, 0xFF102050, 0xFF000000, 0xFFFF90C0)
TILE = 20   # ship and enemy size; sprite 100 of set 6 gives the game its tile size


def ship_set():
    """Set 6: blocks of 27 frames (formation poses, headings 1-24) per enemy type.

    Bases: type 0 = 0, type 1 = 27, type 2 = 54, ship = 99 (so 100 is the reserve icon),
    type 3 = 126, captured ship = 153, types 6-12 = 180. A black nose marks the heading."""
    colours = [GREEN, MAGENTA, BLUE, WHITE, RED, PINK, ORANGE, BLACK]
    blocks = {0: 0, 27: 1, 54: 2, 99: 3, 126: 4, 153: 5, 180: 6}
    sprites = [(TILE, TILE, 0, 0, [])] * 207
    for base, c in blocks.items():
        for f in range(27):
            heading = 1 if f == 0 else f          # frames 0 and 1 both face up (wing flap below)
            a = math.radians((heading - 1) * 15)
            nx = round(8 - 7 * math.sin(a))
            ny = round(8 - 7 * math.cos(a))
            body = box(c, 16, TILE, 2, 0) if f == 1 else box(c, TILE, TILE)
            nose = box(7, 4, 4, nx, ny) if f <= 24 else []
            sprites[base + f] = (TILE, TILE, 0, 0, nose + body)
    return sprite_set(colours, sprites, T=TILE)


def effects_set():
    """Set 4: shots, explosions, stage badges, score popups, beam, sound and vibration icons."""
    colours = [YELLOW, WHITE, ORANGE, RED, GREEN, CYAN, MAGENTA, GREY, 0x8040E0FF]
    Y, W, O, R, G, C, M, GR, BEAM = range(9)
    s = [(0, 0, 0, 0, [])] * 49
    s[0] = (3, 8, 1, 0, box(Y, 3, 8))
    for i in range(1, 9):
        s[i] = (4, 12, 0, 0, box(W, 4, 12))
    for i, n in enumerate((12, 24, 36)):
        s[22 + i] = (40, 40, 0, 0, box(O if i % 2 else Y, n, n, (40 - n) // 2, (40 - n) // 2))
    s[25] = (40, 40, 0, 0, frame(O, 40, 40, 3))
    s[26] = (TILE, TILE, 0, 0, box(Y, 8, 8, 6, 6))
    s[27] = (TILE, TILE, 0, 0, box(Y, 14, 14, 3, 3))
    s[28] = (40, 40, 0, 0, box(O, 24, 24, 8, 8))
    s[29] = (40, 40, 0, 0, box(R, 32, 32, 4, 4))
    s[30] = (40, 40, 0, 0, frame(R, 40, 40, 3))
    for i, (c, w) in enumerate(((W, 8), (G, 8), (C, 12), (Y, 12), (M, 12), (R, 12))):
        s[31 + i] = (w, 16, 0, 0, box(c, w - 2, 8, 2, 0) + box(GR, 2, 16))   # little flags
    for i in range(37, 44):
        s[i] = (24, 8, 0, 0, frame((Y, C, M, G)[i % 4], 24, 8))
    for i in range(3):
        stripes = [(W, 0, y, 48, 2) for y in range(4 * i, 80, 12)]
        s[44 + i] = (48, 80, 0, 0, stripes + box(BEAM, 48, 80))
    s[47] = (16, 16, 0, 0, box(W, 4, 6, 1, 5) + box(W, 3, 10, 5, 3) + box(W, 2, 8, 10, 4) + box(W, 2, 12, 13, 2))
    s[48] = (16, 16, 0, 0, frame(W, 8, 14, 2, 4, 1) + box(W, 2, 8, 0, 4) + box(W, 2, 8, 14, 4))
    return sprite_set(colours, s)


def ui_set():
    """Set 14: value arrows, scroll arrows, back icon and the in-game touch buttons."""
    colours = [YELLOW, WHITE, CYAN, GREY, ORANGE]
    Y, W, C, GR, O = range(5)
    s = [(14, 24, 0, 0, arrow(Y, 14, 24, 'L')), (14, 24, 14, 0, arrow(Y, 14, 24, 'R')),
         (24, 14, 12, 0, arrow(Y, 24, 14, 'U')), (24, 14, 12, 0, arrow(Y, 24, 14, 'D')),
         (24, 24, 0, 0, arrow(W, 12, 16, 'L', 4, 4) + frame(W, 24, 24))]
    for d in 'LR':   # 5/6 left, 7/8 right (normal, pressed)
        for pressed in (0, 1):
            c = Y if pressed else C
            s.append((52, 48, 0, 0, arrow(c, 20, 28, d, 16, 10) + (box(GR, 52, 48) if pressed else frame(c, 52, 48, 3))))
    for pressed in (0, 1):   # 9/10 fire
        s.append((48, 48, 0, 0, box(O, 24, 24, 12, 12) + (box(GR, 48, 48) if pressed else frame(O, 48, 48, 3))))
    for _ in (0, 1):         # 11/12 pause button in the top bar
        s.append((36, 28, 0, 0, box(W, 6, 18, 10, 5) + box(W, 6, 18, 20, 5) + frame(W, 36, 28)))
    for pressed in (0, 1, 0, 1):   # 13/14 fire+left, 15/16 fire+right
        s.append((36, 36, 0, 0, box(O, 8, 8, 14, 14) + (box(GR, 36, 36) if pressed else frame(C, 36, 36))))
    return sprite_set(colours, s)


def simple_sets():
    """Sets 0, 2, 8, 10, 12, 16 and 18 as (SpriteAnimation, SpriteSheet) pairs by slot."""
    cols = [CYAN, BLUE, WHITE, NAVY, YELLOW, GREY, GREEN, MAGENTA, ORANGE]
    C, B, W, N, Y, GR, G, M, O = range(9)
    icons = [(24, 24, 0, 0, box(c, 10, 10, 7, 7) + frame(c, 24, 24, 3))
             for c in (C, Y, G, M, O, W) * 6 + (C, Y)]   # 38 menu icons
    return {
        0: sprite_set(cols, [(200, 120, 100, 60, box(W, 40, 40, 80, 40) + frame(C, 200, 120, 4))], splash=True),
        2: sprite_set(cols, icons),
        8: sprite_set(cols, [(240, 100, 120, 0, box(B, 200, 20, 20, 40) + frame(C, 240, 100, 4))]),
        10: sprite_set(cols, [(360, 20, 180, 0, box(C, 360, 2) + box(N, 360, 20))]),
        12: sprite_set(cols, [(360, 40, 180, 0, box(C, 360, 2, 0, 38) + box(N, 360, 40))]),
        16: sprite_set(cols, [(360, 36, 0, 0, box(C, 360, 2, 0, 34) + box(N, 360, 36)),
                              (360, 64, 0, 0, box(C, 360, 2) + box(N, 360, 64))]),
        18: sprite_set(cols, [(16, 40, 8, 0, box(Y, 16, 40)), (300, 12, 0, 0, frame(GR, 300, 12))]),
    }


def make_sprites():
    sets = simple_sets()
    sets[4], sets[6], sets[14] = effects_set(), ship_set(), ui_set()
    return pack([part for k in range(0, 20, 2) for part in sets[k]])


# ---------------------------------------------------------------- level tables (.dat)
def layer(rows):
    """Big-endian header, then the values bit-packed MSB first, each column only as wide as its
    values need (32 bits where one is negative), so values cross byte boundaries."""
    cols = len(rows[0])
    widths = [32 if min(r[c] for r in rows) < 0 else max(1, max(r[c] for r in rows).bit_length())
              for c in range(cols)]
    bits = ''.join(format(v & (1 << w) - 1, '0%db' % w) for r in rows for v, w in zip(r, widths))
    bits += '0' * (-len(bits) % 8)
    return struct.pack('>HH', len(rows), cols) + bytes(widths) + int(bits, 2).to_bytes(len(bits) // 8, 'big')


def heading(dx, dy):
    """Heading 1..24 for a screen vector: 1 up, 7 left, 13 down, 19 right (15 degree steps)."""
    return round(math.degrees(math.atan2(-dx, -dy)) / 15) % 24 + 1


def path(points):
    """Path points (x, y in level units) with the heading of each step."""
    px = [(x * 360 / 226, y * 526 / 290) for x, y in points]
    rows = []
    for i, (x, y) in enumerate(points):
        a, b = (px[i], px[i + 1]) if i + 1 < len(px) else (px[i - 1], px[i])
        rows.append([round(x), round(y), heading(b[0] - a[0], b[1] - a[1])])
    return rows


# Path layers 18-29 give path ids 0-23 (each layer also yields its mirror image).
PATHS = [
    [(0, 0), (0, 30), (-5, 60), (-20, 85), (-45, 95), (-65, 85), (-70, 65), (-60, 50)],   # 0/1 enter from top
    [(0, 0), (30, -5), (60, -20), (80, -45), (85, -75), (70, -95), (50, -100)],         # 2/3 enter from side
    [(0, 0), (0, 100), (0, 200)],                                                        # 4/5 escorts leave
    [(0, 0), (-5, -12), (-15, -18), (-26, -14), (-32, -2), (-30, 12), (-24, 24)],      # 6/7 dive start loop
    [(0, 0), (10, 40), (5, 90), (-10, 140), (-15, 175), (-10, 200)],                   # 8/9 leader dive
    [(0, 0), (12, 25), (25, 55), (32, 85), (30, 110)],                                  # 10/11 low swoop
    [(0, 0), (-10, 30), (-5, 60), (10, 85), (20, 110)],                                 # 12/13 changed enemy
    [(0, 0), (8, 40), (0, 80), (-8, 120), (0, 160), (5, 200)],                          # 14/15 escort copies
    [(0, 0), (20, 40), (30, 90), (20, 140), (0, 170), (-10, 200)],                      # 16/17 dive A
    [(0, 0), (-15, 45), (-20, 95), (-5, 145), (15, 180), (20, 200)],                    # 18/19 dive B
    [(0, 0), (5, 50), (25, 100), (45, 140), (50, 170), (45, 200)],                      # 20/21 dive C
    [(0, 0), (10, 20), (15, 50), (10, 80), (0, 100)],                                   # 22/23 last few
]


def bonus_paths(k):
    """Two coarse paths for bonus pattern k: a loop from the top and an arc from the side.

    Both leave the screen sideways, well above the player's ship."""
    d, w, a = 80 + 10 * (k % 4), 1 + 0.15 * (k // 2), 30 + 8 * (k % 3)
    loop = [(0, 0), (0, d - 40), (15 * w, d), (45 * w, d + 15), (70 * w, d), (75 * w, d - 25),
            (60 * w, d - 40), (40 * w, d - 30), (25 * w, d - 5), (0, d + 15), (-50, d + 25), (-170, d + 20)]
    arc = [(0, 0), (40, -a / 2), (80, -a), (120, -1.1 * a), (160, -a), (200, -a / 2), (240, 0), (290, 0.6 * a)]
    return [[(round(x), round(y)) for x, y in p] for p in (loop, arc)]


def mirror_x(x):
    """Start x (wave units) of the mirrored copy of a start at x, for a 20 px wide sprite."""
    return round((340 - x * 360 / 226) * 226 / 360)


def wave(starts, types):
    """Ten rows of (path id, fire delay, x, y, type) launched in pairs, four slots each."""
    return [[p, 0, 30, x, y, 0, t, 4 * r, 4 * r + 1, 4 * r + 2, 4 * r + 3, 63, 63]
            for r, ((p, x, y), t) in enumerate(zip(starts, types))]


def make_levels():
    """Layers: 0 shot height, 1 unused, 2 enemy types, 3 formation slots, 4 headings, 5 stage table,
    6-8 wave patterns, 9-16 bonus waves, 17 bonus table, 18-29 paths 0-23, 30-45 bonus paths."""
    top = lambda x, p=0: [(p, x, 0), (p + 1, mirror_x(x), 0)]
    side = lambda y, p=2: [(p, -14, y), (p + 1, mirror_x(-14), y)]
    kinds = [0, 3, 3, 3, 3, 2, 2, 2, 2, 2]
    waves = [wave(side(180) + top(95) + side(150) + top(80) + side(180), kinds),
             wave(top(95) + side(180) + top(80) + side(150) + top(95), kinds),
             wave(top(75) + top(100) + side(180) + side(150) + top(85), kinds)]
    for k in range(8):   # bonus stages use coarse paths 24+4k .. 27+4k
        a, b = 24 + 4 * k, 26 + 4 * k
        waves.append(wave(top(95, a) + side(140, b) + top(60, a) + side(100, b) + top(110, a),
                          [3, 3, 2, 2, 3, 3, 2, 2, 2, 2]))
    form = [None] * 64
    for first, n, y in ((0, 4, 30), (4, 8, 46), (12, 8, 62), (20, 10, 78), (30, 10, 94)):
        for j in range(n):
            off = (j - (n - 1) / 2) * 16
            form[first + j] = [int(j >= n / 2), round(113 + off), y, round(113 + 1.25 * off), round(30 + 1.25 * (y - 30))]
    for i in range(4):   # a captured ship sits just above its boss
        form[40 + i] = [form[i][0], form[i][1], 14, form[i][3], 14]
    for i in range(44, 64):
        form[i] = [0, 113, 14, 113, 14]
    # per enemy type: first sprite in set 6, score at rest, score in flight, dive x offset, dive depth
    kinds_tbl = [[0, 150, 400, 30, 120], [27, 150, 400, 30, 120], [54, 50, 100, 25, 0],
                 [126, 80, 160, 30, 100], [99, 0, 0, 0, 0], [153, 500, 1000, 20, 100]]
    kinds_tbl += [[180, 160, 320, 30, 100]] * 7
    dirs = [[0, 0, 0]]
    for d in range(1, 25):
        x = round(-math.sin(math.radians((d - 1) * 15)) * 10000)
        y = round(-math.cos(math.radians((d - 1) * 15)) * 10000)
        dirs.append([x, y, round(abs(x / y) * 10000) if y else 100000000])
    # per stage: shots per dive (4 cols), fire budget, no extra slots (5 cols), rest time, beam time,
    # few-left threshold, faster entry, faster return, max divers, group bonus
    stages = [[min(1 + i // 6, 4)] * 4 + [min(1 + i // 5, 5), 0, 0, 0, 0, 0, 30, 66, 5,
              int(i >= 15), int(i >= 20), min(2 + i // 4, 7), (10, 15, 20, 30)[min(i // 8, 3)]]
              for i in range(31)]
    layers = [[[0, 0, 0, 0, 0], [0, 0, 0, 0, 12]], [[0, 0, 0]] * 8, kinds_tbl, form, dirs, stages]
    layers += waves + [[[80, 80, 2]] * 8] + [path(p) for p in PATHS]
    layers += [path(p) for k in range(8) for p in bonus_paths(k)]
    return struct.pack('>H', len(layers)) + b''.join(layer(l) for l in layers)


# ---------------------------------------------------------------- sounds, settings, language
def midi(note):
    """Format-0 MIDI file with one short note."""
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 80, 0, 0x90, note, 80,
                   24, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    write('c.p', bytes([100, 0, 0, 0, 0]))                      # volume 100, no auto-pause
    write('I', bytes([1, 0, 0]) + struct.pack('>H', 2) + b'EN')  # one language, id 0
    write('fn0', make_font())
    write('PACK0', make_texts())
    write('s0', make_sprites())
    levels = make_levels()
    assert len(levels) <= 17837, len(levels)
    write('galaga_nosound.dat', levels)
    for i in range(20):
        write('a%d' % i, midi(48 + 2 * i))


if __name__ == '__main__':
    main()
