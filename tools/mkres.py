#!/usr/bin/env python3
"""mkres.py - writes the five resource files the MIDlet reads, as PLACEHOLDERS.

Run from the repository root:   python3 tools/mkres.py
It (re)writes src/main/resources/{ani,snd,gfx,txt,fsm}.res, byte for byte the same on every run
(standard library only; the PNG data uses stored deflate blocks, so no zlib version matters).
/map.res is never opened by the code and is not written.

Everything here is placeholder content in its plainest working form, laid out as the readers in
the code expect it (shared/notes/resources.md describes the formats):
  gfx.res  101 blank 8x8 images (transparent; the operator pages' 4 and 10-12 are wider, for
           the text laid out by their width), with the frame records the code indexes; the eight
           fonts are solid white 8x8 images whose glyphs are rectangles copied out of them, which
           draw a tiny 3x5 pixel font (line height 7).
  ani.res  32 layout groups holding the widgets the screen handlers look up (text boxes in
           font 3; shapes keep the code's default magenta unless a handler recolours them;
           shapes the code needs but only recolours sit off-screen). Besides those, type 12
           has a shape behind the menu cursor and types 23/24 a panel behind the dialog/pause.
  txt.res  300 short plain texts naming what each one is for.
  fsm.res  49 screen sections; section 0 lists every image so all of them load at start-up.
  snd.res  4 empty MIDI clips.

Operator ("More") entry of the main menu (text 10): JAD / manifest properties, whose names are
texts 238-299 and are read by Widget.loadSlots() and Widget.initOnce() at the end of loading.
  Makes the entry appear, any one of:
    Link-1-URL, Link-2-URL, Link-3-URL   non-empty value (a URL); loadSlots() -> one page per link
        (image 10/11/12, text 250/251/252), OK opens the URL. When one is set, the rest is unused.
    Link-Game-1, Link-Game-2, Link-Game-3   non-empty value (the URL opened); initOnce()
    Link-OPERATOR                        a value other than empty, NO, 0 or DEL (the URL opened)
  User mode, only when Link-Template is set (a URL containing "%s"; without "%s" the code throws):
  the game / WN / BS entries come from the lists Link-Games ("Game-1=x|Game-2=y|Game-3=z"),
  Link-WN-List ("WN-1=x|..WN-4=..") and Link-BS-List ("BS-1=x|..BS-4=.."), each value put in
  place of "%s"; WN, BS and the operator page also need Link-Flags ("WN=1|BS=1|OP=1"), the
  operator page still takes its value from Link-OPERATOR, and Link-Suffix is appended after
  "?op=" when the template holds "http" but not "?op=".
  Keeps it absent: none of the names above set, or every one empty. Beware (Widget.initOnce):
  without Link-Template a Link-Game-N value DEL does not switch that entry off; NO, 0, an empty
  or a missing property does. Link-N-URL counts whenever it is non-empty.
  Texts 280, 283 and 288 are read and ignored; 295-299 (Link-4..8-URL) are never read.
"""
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
OUT = os.path.join(ROOT, "src", "main", "resources")


def container(entries):
    """u16le N, N x u32le offsets (relative to the end of the table), then the entries."""
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack("<H", len(offs)) + b"".join(struct.pack("<I", o) for o in offs) + b"".join(entries)


def pack_bits(fields):
    """MSB-first bit fields (value, width); fields wider than 9 bits are sign-magnitude."""
    acc = n = 0
    for v, w in fields:
        if w > 9:
            assert abs(v) < 1 << (w - 1), (v, w)
            v = (1 << (w - 1)) | -v if v < 0 else v
        assert 0 <= v < 1 << w, (v, w)
        acc, n = (acc << w) | v, n + w
    pad = -n % 8
    return (acc << pad).to_bytes((n + pad) // 8, "big")


# --------------------------------------------------------------------------------------------
# txt.res: 300 texts (one byte per character). Markers the code substitutes: "$" in 1, 36, 37,
# 174 and "#" in 174. Text 4 stays empty (drawn in font 1 before that font is loaded). Text 291 is
# the separator for 238-240 and occurs in no other text. Ids left as "Text N" are shown nowhere
# by the current code (22/23 form list set 6, which no screen opens).
# --------------------------------------------------------------------------------------------
T = {
    0: "Help text", 1: "About: version $", 2: "Loading", 3: "Sound level", 4: "",
    5: "Profiles", 6: "Options", 7: "Help", 8: "About", 9: "Exit", 10: "More",          # main menu
    11: "Sound", 12: "Delete data",                                                    # options
    13: "Games", 14: "Numbers", 20: "Compatibility",                                   # profile hub
    16: "Date number", 17: "Name number", 18: "Consonant number", 19: "Birthday number",
    21: "Meanings", 24: "Description", 25: "Quiz",                                     # numerology
    26: "Resume", 27: "Quit",                                                          # pause list
    30: "Paused", 31: "Exit?", 32: "Delete all data?", 33: "Data deleted",             # messages
    34: "Empty", 35: "Delete profile", 36: "Delete $?", 37: "$ deleted",
    39: "Enter full name", 41: "Choose flag", 42: "Day", 43: "Month", 44: "Year",
    45: "Invalid date", 46: "Flag on", 47: "Flag off",
    48: "Names", 49: "Birth dates", 50: "Numbers",                                     # compatibility
    51: "Enter two names", 52: "Enter two dates", 53: "Enter two numbers",
    54: "First", 55: "Second", 56: "Save result?", 57: "empty", 58: "Replace result?",
    59: "Result saved", 60: "Number of this date:", 61: "Consonant number of:",
    62: "Name number of:",
    67: "Next", 68: "Back", 69: "Yes", 70: "No", 71: "Select", 72: "Cancel",          # soft keys
    73: "Delete", 75: "OK", 76: "Skip", 77: "Replay", 78: "Menu", 79: "Quit", 81: "Save",
    83: "unknown",                                                                     # no version
    84: "About the date number", 94: "About the name number",
    104: "About the consonant number", 114: "Consonant number 11 meaning",
    115: "Consonant number 22 meaning",
    166: "Get ready", 167: "Well done!", 168: "Great!", 169: "Success!", 170: "Good job!",
    171: "Excellent!", 172: "Goal reached!", 174: "Score $\nBest #",
    177: "Time up", 178: "Try again", 179: "Too bad", 180: "Not enough", 181: "Missed",
    182: "Goal missed", 183: "Quit game?", 184: "Quit to menu?",
    185: "Game 1 rules", 186: "Game 2 rules", 187: "Game 3 rules", 188: "Game 4 rules",
    189: "Game 5 rules", 195: "Game 6 rules", 190: "Game 7 rules", 192: "Game 8 rules",
    191: "Game 9 rules",
    # Operator portal (Widget): separators, page texts and JAD property names.
    238: "Game-1|Game-2|Game-3", 239: "WN-1|WN-2|WN-3|WN-4", 240: "BS-1|BS-2|BS-3|BS-4",
    241: "Loading", 242: "Please wait", 245: "Back", 246: "Open", 249: "Press OK",
    250: "Link 1 info", 251: "Link 2 info", 252: "Link 3 info", 258: "Operator", 259: "Press OK",
    260: "WN list", 269: "BS list",
    278: "Link", 279: "Link-Games", 281: "Link-WN-List", 282: "Link-BS-List", 284: "Link-Flags",
    285: "Link-Template", 286: "Link-Suffix", 287: "%s", 289: "?op=", 290: "http", 291: "|",
}
for i in range(9):
    T[85 + i] = "Date number %d meaning" % (i + 1)
    T[95 + i] = "Name number %d meaning" % (i + 1)
    T[105 + i] = "Consonant number %d meaning" % (i + 1)
    T[157 + i] = "Game %d" % (i + 1)                            # mini-game menu rows
for i in range(31):
    T[116 + i] = "Birthday %d meaning" % (i + 1)
for i, (a, b) in enumerate(zip("Anna Ben Carl Dora Emil Fay Gus Hana Ivan Jane".split(),
                               "Smith Brown Jones Black White Green Stone Hill Ford Wood".split())):
    T[196 + i], T[206 + i] = a, b                               # quiz: random first / last name
for i, what in enumerate(("Names", "Dates", "Numbers")):
    for j, level in enumerate(("low", "fair", "good", "high")):
        T[216 + 4 * i + j] = "%s match: %s" % (what, level)     # answer bands of 25 %
for i in range(10):
    T[228 + i] = "Find %d" % i                                  # matching game hint
for i in range(4):
    T[261 + i] = "WN %d" % (i + 1)
    T[270 + i] = "BS %d" % (i + 1)
for i in range(8):
    T[292 + i] = "Link-%d-URL" % (i + 1)                        # only 292-294 are read
TEXTS = [T.get(i, "Text %d" % i).encode("latin-1") for i in range(300)]

# --------------------------------------------------------------------------------------------
# Fonts: a 3x5 pixel font; each glyph is a few rectangles copied from the solid font image.
# --------------------------------------------------------------------------------------------
GLYPHS = {
    "A": ".#. #.# ### #.# #.#", "B": "##. #.# ##. #.# ##.", "C": ".## #.. #.. #.. .##",
    "D": "##. #.# #.# #.# ##.", "E": "### #.. ##. #.. ###", "F": "### #.. ##. #.. #..",
    "G": ".## #.. #.# #.# .##", "H": "#.# #.# ### #.# #.#", "I": "### .#. .#. .#. ###",
    "J": "..# ..# ..# #.# .#.", "K": "#.# #.# ##. #.# #.#", "L": "#.. #.. #.. #.. ###",
    "M": "#.# ### ### #.# #.#", "N": "##. #.# #.# #.# #.#", "O": "### #.# #.# #.# ###",
    "P": "##. #.# ##. #.. #..", "Q": ".#. #.# #.# ##. .##", "R": "##. #.# ##. #.# #.#",
    "S": ".## #.. .#. ..# ##.", "T": "### .#. .#. .#. .#.", "U": "#.# #.# #.# #.# ###",
    "V": "#.# #.# #.# #.# .#.", "W": "#.# #.# ### ### #.#", "X": "#.# #.# .#. #.# #.#",
    "Y": "#.# #.# .#. .#. .#.", "Z": "### ..# .#. #.. ###",
    "0": ".#. #.# #.# #.# .#.", "1": ".#. ##. .#. .#. ###", "2": "##. ..# .#. #.. ###",
    "3": "##. ..# .#. ..# ##.", "4": "#.# #.# ### ..# ..#", "5": "### #.. ##. ..# ##.",
    "6": ".## #.. ### #.# ###", "7": "### ..# .#. .#. .#.", "8": "### #.# ### #.# ###",
    "9": "### #.# ### ..# ##.",
    ".": ". . . . #", ",": ". . . # #", ":": ". # . # .", ";": ". # . # #", "!": "# # # . #",
    "'": "# # . . .", "|": "# # # # #", "(": ".# #. #. #. .#", ")": "#. .# .# .# #.",
    "-": "... ... ### ... ...", "?": "##. ..# .#. ... .#.", "%": "#.# ..# .#. #.. #.#",
    "$": ".## ##. .#. .## ##.", "#": "#.# ### #.# ### #.#", "/": "..# ..# .#. #.. #..",
    "+": "... .#. ### .#. ...", "=": "... ### ... ### ...", "*": "... #.# .#. #.# ...",
    " ": "... ... ... ... ...",
}
LINE_HEIGHT = 7
# GameUtil: fontImageIds (font -> image id, palette bits left out), fontGlyphSets (font -> glyph set), charSpacing (font -> gap).
FONT_IMAGE_IDS = [26, 28, 29, 27, 88, 30, 30, 28, 31, 29, 30, 30, 30, 30, 30, 30, 30, 3, 3, 3]
FONT_GLYPH_SETS = [0, 1, 2, 3, 4, 5, 5, 1, 6, 2, 5, 5, 5, 5, 5, 5, 5, 7, 7, 7]
SPACING = [1, 0, 1, 1, 1, 1, 1, 0, 0, -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1]
FONT_PALETTES = {3: 3, 28: 2, 29: 2, 30: 9}           # palette variants the fonts need (fontImageIds)
# Palette 0 of every font is white; the variants (30v1..v8 etc.) get plain light colours.
COLOURS = [0xFFFFFF, 0xFFFF40, 0x40FFFF, 0x80FF80, 0xFFA040, 0x80C0FF, 0xFF80C0, 0xC0C0C0, 0xC080FF]


def glyph_rects(rows):
    """Covers the set pixels with rectangles of set pixels, largest first (deterministic)."""
    on = {(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == "#"}
    left, out = set(on), []
    while left:
        best = None
        for (x0, y0) in sorted(on, key=lambda p: (p[1], p[0])):
            for w in range(1, 4):
                for h in range(1, 6):
                    cells = {(x0 + i, y0 + j) for i in range(w) for j in range(h)}
                    if cells <= on:
                        gain = len(cells & left)
                        if best is None or gain > best[0]:
                            best = (gain, x0, y0, w, h, cells)
        out.append(best[1:5])
        left -= best[5]
    return out


def glyph_table(extra):
    """kind-6 chunk data: G, line height, then per glyph the short header, code and parts."""
    chars = sorted(GLYPHS) + [c.lower() for c in sorted(GLYPHS) if c.isalpha()]
    out = bytearray([len(chars), LINE_HEIGHT])
    for ch in chars:
        rows = GLYPHS[ch.upper()].split()
        parts = glyph_rects(rows)
        adv = len(rows[0]) + extra
        out += pack_bits([(0, 1), (adv, 9), (len(parts), 6)]) + struct.pack(">H", ord(ch))
        for x, y, w, h in parts:            # srcX, srcY, w-1, h-1, dx, dy (one row of top margin)
            out += pack_bits([(0, 10), (0, 10), (w - 1, 5), (h - 1, 5), (x, 5), (y + 1, 5)])
    return bytes(out)


# --------------------------------------------------------------------------------------------
# gfx.res: 101 compact-PNG entries (flag byte, [palette count], u16be w, h, chunks by kind).
# --------------------------------------------------------------------------------------------
FRAMES = {24: 6, 37: 6, 100: 4, 86: 1, 51: 2, 54: 8, 55: 2, 58: 2, 65: 6, 67: 2, 68: 4, 69: 14,
          70: 2, 71: 2, 72: 2, 73: 1, 74: 4, 75: 1, 78: 1, 80: 10, 83: 4,
          0: 1, 1: 2, 2: 2, 4: 1, 5: 2}              # the last five: operator portal (Widget)
IMAGE_PALETTES = {1: 2, 4: 2}                        # portal uses 1v1 and 4v1


def chunk(data):
    return struct.pack(">I", len(data)) + data


def idat(w, h):
    raw = b"\0" * (h * (1 + w))                      # filter byte 0, palette index 0
    return (b"\x78\x01\x01" + struct.pack("<HH", len(raw), len(raw) ^ 0xFFFF) + raw
            + struct.pack(">I", zlib.adler32(raw)))


def gfx_entry(i):
    font_fonts = [f for f in range(20) if FONT_IMAGE_IDS[f] == i]
    # the operator pages' header images 10-12 and the portal's logo 4 set the width of the text
    # under or over them
    w, h = (96, 16) if i in (10, 11, 12) else (96, 32) if i == 4 else (8, 8)
    flags, head, body = 0x20, b"", b""
    if i in FRAMES:
        flags |= 0x02
        frame = bytes([0, w >> 4, (w & 15) << 4 | h >> 8, h & 255])        # r=0, w x h
        body += chunk(bytes([FRAMES[i]]) + frame * FRAMES[i])
    if font_fonts:
        pals = [struct.pack(">I", c)[1:] for c in COLOURS[:FONT_PALETTES.get(i, 1)]]
        trns = None                                   # solid white, opaque
    else:
        pals = [b"\0\0\0"] * IMAGE_PALETTES.get(i, 1)
        trns = b"\0"                                  # index 0 transparent: a blank image
    if len(pals) == 1:
        flags |= 0x04
    else:
        flags |= 0x08
        head = bytes([len(pals)])
    body += b"".join(chunk(p) for p in pals)
    if trns is not None:
        flags |= 0x10
        body += chunk(trns)
    body += chunk(idat(w, h))
    if font_fonts:
        flags |= 0x40
        # advance = glyph width + this, so every font on the set keeps at least a 1 px gap
        extra = 1 - min(SPACING[f] for f in range(20) if FONT_GLYPH_SETS[f] == FONT_GLYPH_SETS[font_fonts[0]])
        body += chunk(glyph_table(extra))
    return bytes([flags]) + head + struct.pack(">HH", w, h) + body


# --------------------------------------------------------------------------------------------
# ani.res: part kinds 0 (image), 2 (rectangle), 3 (text box); z = part index. Texts use font 3.
# --------------------------------------------------------------------------------------------
OFF = 300                                   # off-screen place for shapes the code only colours


def Tx(x, y, w, h, align=1):
    return (3, x, y, w, h, align)


def Sh(x, y, w, h):
    return (2, x, y, w, h)


def Im(img, x, y, frame=None):
    return (0, x, y, img, frame)


def part_bytes(p, z):
    if p[0] == 3:
        return pack_bits([(3, 4), (p[1], 10), (p[2], 10), (p[3], 9), (p[4], 9), (3, 5), (p[5], 3), (z, 6)])
    if p[0] == 2:
        return pack_bits([(2, 4), (p[1], 10), (p[2], 10), (p[3], 9), (p[4], 9), (z, 6)])
    frame = 255 if p[4] is None else p[4]
    return pack_bits([(0, 4), (p[1], 10), (p[2], 10), (p[3], 10), (frame, 8), (z, 6)])


HDR, PCT = Tx(4, 2, 120, 10), Tx(4, 102, 120, 10)
BLOCK, ARROWS = Tx(4, 14, 112, 86, 0), [Im(100, 118, 14, 2), Im(100, 118, 92, 3)]
BAR = {3: Im(24, 30, 40, 3), 4: Im(24, 60, 40, 4), 5: Im(24, 90, 40, 5)}
PANELS = [Sh(OFF, OFF, 8, 8), Sh(OFF, OFF + 10, 8, 8)]      # fill-style-5 panels (type 3)


def type3(step):
    """Compatibility flow (GameUtil.5 buildSlot case 3); each step gets its own layout."""
    if step < 5:
        return []
    if step == 5:           # two names
        return [Sh(8, 34, 112, 12), Sh(8, 66, 112, 12)] + PANELS + [HDR, Tx(4, 22, 120, 10), Tx(4, 54, 120, 10)]
    if step == 18:          # two birth dates: month, day, year fields per person
        f = [Sh(x, y, w, 12) for y in (38, 67) for x, w in ((8, 24), (40, 24), (72, 40))]
        return f + PANELS * 2 + [HDR, Tx(4, 26, 120, 10), Tx(4, 55, 120, 10),
                                 Tx(2, 14, 36, 10), Tx(36, 14, 36, 10), Tx(70, 14, 46, 10)]
    if step == 31:          # two numbers
        return [Sh(30, 38, 60, 12), Sh(30, 68, 60, 12)] + PANELS + [HDR, Tx(4, 26, 120, 10), Tx(4, 56, 120, 10)]
    if step == 47:          # result text block
        return [HDR, PCT, BLOCK] + ARROWS
    if 48 <= step <= 50:
        return [HDR, BLOCK] + ARROWS
    if step >= 51:          # page tree board (screens 40, 45)
        return [Sh(4, 4, 112, 110), Sh(OFF, OFF, 8, 8), Im(100, 118, 4, 2), Im(100, 118, 108, 3)]
    bars = {14: [3], 15: [3], 19: [3], 27: [3, 4], 28: [3, 4], 32: [3, 4], 40: [3, 4, 5],
            41: [3, 4, 5], 42: [3, 4, 5], 43: [3, 4, 5], 44: [3, 4, 5], 46: [5]}.get(step, [])
    pct = [PCT] if step in (14, 27, 40, 46) else []
    return [HDR] + pct + [BAR[b] for b in bars]


def frames(n, parts, durs=0):
    durs = [durs] * n if isinstance(durs, int) else durs
    return [(durs[k], parts(k) if callable(parts) else parts) for k in range(n)]


HUD = [Sh(0, 0, 128, 12), Sh(64, 0, 64, 12), Tx(70, 1, 56, 10), Im(37, 4, 2, 3), Im(37, 16, 2, 4), Im(37, 40, 2, 5)]
GAME_AREA = Sh(4, 14, 120, 100)
CELLS = [Sh(14 + 20 * c, 16 + 20 * r, 20, 20) for r in range(5) for c in range(5)]
ARROWS29 = [Im(100, 118, 4, 2), Im(100, 118, 108, 3)]     # up/down arrows of scrolling texts
GROUPS = {
    0: frames(1, []),                                               # operator menu (added by code)
    2: [(1, []), (0, [Tx(4, 4, 112, 110, 0)])],                     # number meaning
    3: frames(53, type3, 1),
    8: frames(2, HUD),                                              # mini-game HUD
    9: frames(1, [Tx(4, 66, 120, 10), Tx(4, 50, 120, 10), Sh(14, 82, 100, 2)]),   # loader
    10: frames(6, lambda k: [Tx(4, 40, 120, 10), Sh(14, 58, 4 + 20 * k, 8)]),    # sound question
    11: frames(1, [Sh(8, 14, 112, 96), Im(49, 12, 15), Im(49, 12, 27), Tx(24, 14, 92, 10, 0),
                   Im(100, 118, 14, 2), Im(100, 118, 104, 3)]),    # menu list, row pitch 12
    12: frames(1, [Sh(22, 14, 96, 10), Tx(24, 14, 92, 10, 0), Im(45, 12, 15)]),  # menu cursor
    13: frames(1, [Sh(0, 12, 128, 106), Sh(4, 14, 120, 100), Sh(4, 14, 120, 100)]),
    14: frames(1, [Sh(4, 54, 120, 30), Sh(4, 14, 120, 40), Sh(4, 84, 120, 30)]),
    15: frames(1, [Sh(0, 12, 128, 106), Sh(4, 14, 120, 70), Sh(4, 86, 120, 28)]),
    16: frames(1, [Tx(4, 104, 120, 10), Sh(4, 14, 120, 88)]),
    17: frames(1, [GAME_AREA]),
    18: frames(1, [GAME_AREA]),
    19: frames(1, [Tx(4, 14, 120, 12), Sh(4, 28, 120, 86)]),
    20: frames(1, [GAME_AREA] + CELLS + [Sh(OFF, OFF, 8, 8)]),     # board, 25 cells, spare
    21: frames(1, [GAME_AREA]),
    22: frames(10, lambda k: [] if k < 4 else [Sh(14, 90, 4 + 20 * (k - 4), 8)], [1] * 4 + [0] * 6),
    23: [(1, []), (1, [Sh(6, 28, 116, 62), Tx(10, 32, 108, 54)] + ARROWS29)],  # message: runs to its end
    24: frames(1, [Sh(4, 4, 120, 112), Tx(16, 10, 96, 54), Tx(8, 68, 112, 44), Tx(8, 68, 112, 44)] + ARROWS29),
    25: frames(14, lambda k: {10: [Tx(4, 4, 120, 60)], 11: [Sh(44, 72, 40, 12)],
                              12: [Tx(4, 10, 120, 24), Tx(4, 40, 120, 10), Sh(44, 72, 40, 12)],
                              13: [Tx(4, 10, 120, 24), Tx(4, 40, 40, 10), Tx(44, 40, 40, 10),
                                   Tx(84, 40, 40, 10), Tx(4, 52, 40, 10), Tx(44, 52, 40, 10),
                                   Tx(84, 52, 40, 10), Sh(44, 72, 40, 12)]}.get(k, []),
               [1] * 10 + [0] * 4),                                  # quiz
    26: frames(3, []),
    27: frames(16, lambda k: [Tx(4, 40, 120, 20)] if k == 15 else [], [1] * 16),  # number
    28: frames(1, [Sh(14, 20, 100, 50), Sh(14, 74, 100, 20), Im(93, 60, 100)]),        # title
    29: frames(16, lambda k: [Tx(4, 4, 112, 110, 0), Im(100, 118, 4, 2), Im(100, 118, 108, 3)]
               if k in (11, 15) else ([Sh(4 - 28 * (k - 11), 4, 112, 110), Sh(116 - 28 * (k - 11), 4, 112, 110)] if k > 11 else []), 1),                               # help / about
    30: frames(15, lambda k: {11: [Tx(4, 20, 120, 10), Sh(4, 34, 120, 12)],
                              12: [Tx(4, 20, 40, 10), Tx(4, 40, 40, 10), Tx(4, 60, 40, 10),
                                   Sh(50, 20, 30, 12), Sh(50, 40, 30, 12), Sh(50, 60, 50, 12)],
                              13: [Tx(4, 50, 120, 10), Tx(4, 20, 120, 10), Im(100, 10, 50, 0),
                                   Im(100, 110, 50, 1)]}.get(k, []), [1] * 11 + [0] * 4),
    31: frames(16, lambda k: {14: [Tx(4, 50, 120, 10)],
                              15: [Tx(4, 30, 40, 10), Tx(4, 50, 40, 10), Tx(4, 70, 40, 10),
                                   Sh(48, 30, 72, 10), Sh(48, 50, 72, 10), Sh(48, 70, 72, 10)]}.get(k, []),
               [1] * 11 + [0] * 5),                                  # reveal name / date
}


def ani():
    out = bytearray([4, 0x67, 0x67, 0, 0, 32])       # 4 part kinds, lengths 6,7,6,7; no shared parts
    for g in range(32):
        fr = GROUPS.get(g, frames(1, []))
        out.append(len(fr))
        for dur, parts in fr:
            out += struct.pack("<HB", dur, len(parts))
            for z, p in enumerate(parts):
                out += part_bytes(p, z)
    return bytes(out)


# --------------------------------------------------------------------------------------------
# fsm.res: u16le length, then u16le section count and one section per screen id.
# Section 0 requires every image (ids 0..100 and the palette variants), so all load at start-up.
# Flags 0x0C (keep timers, keep widgets) on the screens that open over a kept one: 5 (message),
# 6 (pause), 7 (interrupt), whose enter handlers push the screen underneath only after loadLayer
# has run, and 11 (help), 12 (about), 46 (sound level), pushed before they are entered.
# --------------------------------------------------------------------------------------------
OVERLAYS = (5, 6, 7, 11, 12, 46)


def fsm():
    recs = [(i, 0) for i in range(101)]
    for i, n in sorted(list(FONT_PALETTES.items()) + list(IMAGE_PALETTES.items())):
        recs += [(i, v) for v in range(1, n)]
    sec0 = bytes([0x02]) + struct.pack("<H", len(recs)) + b"".join(struct.pack("<Hb", i, v) for i, v in recs)
    blob = struct.pack("<H", 49) + sec0 + bytes(0x0C if s in OVERLAYS else (0x04 if s in (15, 16, 17) else 0) for s in range(1, 49))
    return struct.pack("<H", len(blob)) + blob


MIDI = bytes.fromhex("4d546864000000060000000100604d54726b0000000400ff2f00")   # empty SMF clip

FILES = {
    "ani.res": ani(),
    "snd.res": container([MIDI] * 4),
    "gfx.res": container([gfx_entry(i) for i in range(101)]),
    "txt.res": container(TEXTS),
    "fsm.res": fsm(),
}

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-8s %6d bytes" % (name, len(data)))
