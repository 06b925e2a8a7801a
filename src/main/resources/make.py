#!/usr/bin/env python3
"""Writes the game's resources into this folder: blank placeholder images (plain PNGs of the sizes
the layout needs), a silent sound, and the data files in the formats the game's readers define
(DataReader: big-endian numbers, colours as three bytes, strings as a short length and UTF-8).
Run it after changing texts.py or a table below: python3 make.py"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from texts import TABLES

def short(v): return struct.pack(">h", v)
def int_(v): return struct.pack(">i", v)
def byte(v): return struct.pack(">b", v)
def color(v): return bytes([(v >> 16) & 255, (v >> 8) & 255, v & 255])
def string(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data
def strings(items): return short(len(items)) + b"".join(string(s) for s in items)

def png(w, h, rgb):
    """A plain w x h image of one colour."""
    row = b"\0" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))

def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)

# images[0..44] of "/l": (width, height, colour)
ICON = (26, 26, 0x3A5A8A)
BUTTON = (36, 36, 0x34506E)
L_IMAGES = {
    0: (40, 10, 0xC8A040),   # the catcher
    1: (300, 40, 0x283850),  # soft key sheet, five 60 x 40 frames
    2: (48, 14, 0xA02020),   # DEMO banner
    3: (40, 44, 0x1C2C44),   # left piece of the HUD's top
    4: (50, 44, 0x1C2C44),   # right piece of the HUD's top
    5: (16, 16, 0x203050),   # panel tile
    39: (12, 12, 0xF0E060),  # star
    40: (40, 20, 0x2A3C5A),  # counter box
    41: (12, 12, 0x807060),  # rock
    42: (14, 14, 0xFFC000),  # golden star
    43: (20, 40, 0x6080B0),  # scroll arrows, two 20 x 20 frames stacked
}
for i in range(6, 13): L_IMAGES[i] = ICON            # abilities
for i in range(20, 27): L_IMAGES[i] = (26, 26, 0x5A8ACA)  # abilities, selected
for i in list(range(28, 39)) + [44]: L_IMAGES[i] = BUTTON  # touch buttons

# "/i<n>": the menu icons
ICONS = {0: (160, 16, 0x305030), 1: (40, 20, 0x6080B0), 2: (240, 320, 0x101830),
         3: (200, 32, 0x3A5A8A), 4: (200, 32, 0x243650), 5: (48, 12, 0x80A0D0),
         6: (96, 32, 0x34506E), 7: (60, 10, 0xE0E0E0), 11: (240, 30, 0x2A3A20),
         12: (120, 30, 0x30305A), 13: (32, 16, 0x80A0D0), 14: (240, 320, 0x0C1020)}
for i in range(15, 29): ICONS[i] = (48, 48, 0xB09030)

LANGUAGES = ["en", "fr"]
TABLE_ORDER = ["messages", "tips", "dialog", "achievements", "help", "achievementTexts",
               "skills", "skillTexts", "tutorial"]

# 12 levels: background texture, intro pages and their titles, time limit (s), stars needed,
# sky and ground colours
LEVEL_COUNT = 12
def first_page(level): return 12 + level if level < 7 else 20 + level - 7
LEVELS = [(level % 6, [first_page(level), 25 + level], [level, level], 50 + 5 * level,
           5 + 2 * level, 0x101840 + 0x040200 * level, 0x182810 + 0x020200 * level)
          for level in range(LEVEL_COUNT)]

EXPERIENCE = [50, 120, 220, 350, 520, 730, 980, 1280, 1630, 2030, 2480, 2980, 3530, 4130]
SKILL_COSTS = [1, 3, 6, 10]
LEVEL_ORDER = list(range(1, 12))
DECAY = [80, 60, 50]   # percent of a replay's halved bonus kept, per difficulty
SPRITES = 5            # cursor and banners of the tutorial, five animations of four frames each

def main():
    data = bytes([45])
    for i in range(45):
        image = png(*L_IMAGES.get(i, (16, 16, 0x404040)))
        data += byte(1) + int_(len(image)) + image
    data += byte(1) + string("/m0.wav") + string("audio/x-wav")
    data += short(len(EXPERIENCE)) + b"".join(int_(v) for v in EXPERIENCE)
    data += byte(len(SKILL_COSTS)) + bytes(SKILL_COSTS)
    data += byte(len(LEVEL_ORDER)) + bytes(LEVEL_ORDER)
    data += byte(len(DECAY)) + bytes(DECAY)
    data += b"".join(int_(i) for i in range(SPRITES)) + short(0) + short(0) + short(LEVEL_COUNT)
    for bg, pages, titles, limit, score, sky, ground in LEVELS:
        data += short(bg) + short(len(pages)) + b"".join(int_(p) for p in pages)
        data += short(len(titles)) + b"".join(int_(t) for t in titles)
        data += short(limit) + short(score) + color(sky) + color(ground) + short(0)
    write("l", data)

    frames = [(s, f * 32, 0, 32, 32) for s in range(SPRITES) for f in range(4)]
    data = short(len(frames)) + b"".join(byte(s) + short(x) + short(y) + short(w) + short(h)
                                         for s, x, y, w, h in frames)
    data += short(SPRITES)
    for s in range(SPRITES):
        data += byte(5)
        for a in range(5):
            data += byte(4) + b"".join(short(s * 4 + (a + k) % 4) for k in range(4))
    write("spr", data)
    for s in range(SPRITES):
        write("s%d.png" % s, png(128, 32, 0x6090C0 + 0x101000 * s))

    # five fonts: face, style, size of the phone's fonts, colour
    fonts = [(64, 0, 8, 0xFFFFFF), (64, 1, 8, 0xFFFFFF), (64, 1, 0, 0xFFFFFF),
             (64, 1, 16, 0xFFE060), (64, 0, 0, 0xE0E8FF)]
    write("f", b"".join(bytes([face, style, size]) + color(c) for face, style, size, c in fonts))

    records = [("mrcURL", "jad:mrcURL"), ("buyURL", "jad:buyURL"), ("portalURL", "jad:portalURL"),
               ("licenceURL", "jad:licenceURL"), ("disneyURL", "jad:partnerURL"),
               ("cheatURL", "jad:cheatURL")]
    for code in LANGUAGES:
        records += [("demoURL__" + code, "jad:demoURL-" + code), ("demoMsg__" + code, "jad:demoMsg-" + code)]
    write("lang", strings(LANGUAGES) + b"".join(string(n) + string(v) for n, v in records))

    lengths = None
    for code in LANGUAGES:
        tables = TABLES[code]
        counts = [len(tables[t]) for t in TABLE_ORDER]
        assert lengths in (None, counts), code
        lengths = counts
        write("l18n__" + code, short(0) + int_(0) + short(0)
              + b"".join(strings(tables[t]) for t in TABLE_ORDER))
        write("lp__%s.png" % code, png(64, 32, 0x405080 + 0x301000 * LANGUAGES.index(code)))

    for i, size in ICONS.items():
        write("i%d.png" % i, png(*size))
    for i in range(7):
        write("tx%d.png" % i, png(200, 160, 0x182438 + 0x060402 * i))
    write("br0.png", png(120, 60, 0x303030))
    write("splash.png", png(240, 320, 0x0C1430))
    write("mt.png", png(180, 40, 0x403070))
    write("mt__fr.png", png(180, 40, 0x603050))

    rate, samples = 8000, 4000   # half a second of silence, 8-bit mono
    write("m0.wav", b"RIFF" + struct.pack("<I", 36 + samples) + b"WAVEfmt "
          + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data"
          + struct.pack("<I", samples) + b"\x80" * samples)

if __name__ == "__main__":
    main()
