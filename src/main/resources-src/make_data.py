#!/usr/bin/env python3
# Writes the game's packed data files "/0".."/13" and "/EN" (placeholder art, strings, screen
# layouts, levels, silent sounds) into ../resources. Deterministic; run: python3 make_data.py
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
u8 = lambda v: struct.pack('<B', v & 255)
u16 = lambda v: struct.pack('<H', v & 65535)
s16 = lambda v: struct.pack('<h', v)
u32 = lambda v: struct.pack('<I', v & 0xFFFFFFFF)


def pack(entries):
    # container: u16 N=entries+1, N x u32 absolute offsets, entries = tag byte 0 + payload
    n = len(entries) + 1
    pos, offs = 2 + 4 * n, []
    for e in entries:
        offs.append(pos)
        pos += 1 + len(e)
    offs.append(pos)
    return u16(n) + b''.join(map(u32, offs)) + b''.join(b'\0' + e for e in entries)


def value(a, kind, typ, fmt):
    # readValue header: kind<<4 | type, bit 3 = u16 length
    hdr = u8(kind << 4 | 8 | typ) + u16(len(a)) if len(a) > 255 else u8(kind << 4 | typ) + u8(len(a))
    return hdr + b''.join(struct.pack(fmt, v) for v in a)


def records(rs):
    # record stream: u8 n, n x s16
    return b''.join(u8(len(r)) + b''.join(s16(v) for v in r) for r in rs)


def strblock(block, strs):
    data = [s.encode('utf-8') for s in strs]
    ends, t = [], 0
    for d in data:
        t += len(d)
        ends.append(t)
    return u8(block) + u32(len(data)) + b''.join(map(u32, ends)) + b''.join(data)


# ---------------------------------------------------------------- art (Layer blobs, "/4" "/11")
TEXT = (0xFFFFFFFF, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFFFF, 0xFF808080, 0xFFFFFFFF)  # text colour per palette (4 greyed)


def tint(i, p):
    r, g, b = (i * 97 + 60) % 200 + 40, (i * 57 + 90) % 200 + 40, (i * 31 + 120) % 200 + 40
    return 0xFF000000 | min(255, r + 25 * p) << 16 | g << 8 | max(40, b - 20 * p)


def layer(sheet, frames, nanims=None, anims=None):
    # 6 palettes x 4 colours {transparent, tint, dark tint, text}; frames (w,h,ox,oy[,colour]) solid
    b = u8(6) + u8(4)
    for p in range(6):
        c = tint(sheet, p)
        b += u32(0x00FF00FF) + u32(c) + u32(c & 0xFF7F7F7F) + u32(TEXT[p])
    b += u16(len(frames))
    for f in frames:
        b += u16(f[0]) + u16(f[1]) + s16(f[2]) + s16(f[3]) + u8(0) + u8(f[4] if len(f) > 4 else 1)
    if anims is None:
        anims = [[i % len(frames)] if frames else [0] for i in range(len(frames) if nanims is None else nanims)]
    b += u16(len(anims))
    for a in anims:
        b += u8(len(a)) + b''.join(u16(f) for f in a)
    return b


def box(n, w=16, h=16):
    return [(w, h, -(w // 2), -(h // 2))] * n


FULL = (320, 240, 0, 0)
SHEETS = {
    0: [], 1: [], 63: [],                       # fonts: drawn with the system font by Layer
    2: [(200, 80, -100, -40)],                  # splash, centred
    3: [FULL, FULL],                            # loading / menu backdrop (entry 6 of "/4")
    5: [(320, 76, -160, -37), (16, 16, -8, -8, 2), (300, 60, 0, 0)] + box(7, 40, 40),  # panel centred on (160, 37), continue marker, 2, portraits 3..9
    7: box(2) + [(40, 16, 0, -16), (40, 16, -40, -16), (40, 16, -40, -16), (40, 16, -40, -16)],
    14: box(10, 20, 20), 15: [(320, 8, 0, 0)] * 3,  # banner icons; loading bar (anim 2)
    30: [(200, 22, -100, -11, 2), (200, 22, -100, -11, 1)],  # menu buttons: normal, highlighted
    10: box(30, 20, 40), 12: box(30, 20, 40),     # hero, enemies
    17: [(320, 240, -160, -120)],               # category-one backdrop, drawn centred on the view
    18: box(33), 27: box(14) + [(320, 20, 0, -20), (12, 12, -6, -6), (12, 12, -6, -6)],
    39: box(6), 42: box(190, 8, 8), 45: box(3), 46: box(77), 62: box(9, 32, 32),
    65: box(39, 24, 24),
}
NANIMS = {0: 0, 1: 0, 63: 0, 18: 33, 31: 11, 42: 190, 46: 77, 65: 38}
SPRITE = [layer(i, SHEETS.get(i, box(8)), NANIMS.get(i)) for i in range(66)]
SPRITE[6] = layer(3, SHEETS[3])                 # slot 3 is loaded from entry 6
TILES = [layer(100 + i, [(20, 20, 0, 0, 2), (20, 20, 0, 0, 1), (20, 20, 0, 0, 3)]) for i in range(7)]  # "/11" tile sets

# ---------------------------------------------------------------- strings ("/EN")
S = {1: 'MC4M', 6: 'Yes', 7: 'No', 30: 'Continue?', 32: 'Music', 33: 'Music: off', 38: 'More games',
     40: 'Press 5', 41: 'Exit the game?', 43: 'Restart the level?', 44: 'Overwrite saved game?',
     48: 'Difficulty', 49: 'Easy', 50: 'Normal', 51: 'Hard', 63: 'Quit to menu', 65: 'New game',
     66: 'Play', 67: 'More games', 68: 'More games', 69: 'More games', 70: 'Get more', 73: 'Options',
     74: 'Options', 75: 'Help', 77: 'About', 94: 'Erase data', 95: 'Vibration', 96: 'Vibration: off',
     97: 'Erase all saved data?', 98: 'Saved data erased.', 102: 'Paused', 103: 'Start', 104: 'Resume',
     105: 'Restart level', 106: 'Restart the level?', 107: 'Quit to the main menu?', 109: 'Visit website',
     110: 'Well done! A new difficulty is unlocked.', 111: 'Well done! Try a harder difficulty next.',
     152: 'About\n\nVersion %s0\n\nPlaceholder art and text.\n\nThanks for playing!', 235: 'Last checkpoint', 268: 'Deaths',
     270: 'Time', 273: 'Continue', 274: 'Select level', 294: 'Mission failed', 297: 'Sound',
     298: 'Sound: off', 328: 'Thanks for playing!', 336: 'Game finished on Easy.',
     337: 'Game finished on Normal.', 338: 'Game finished on Hard.', 340: 'Exit game', 357: 'Enemies',
     358: 'Pickups', 383: 'Item', 389: 'Weapon', 390: 'Map view', 391: 'Look around the map.',
     392: 'Press 5 to go back.', 393: 'Restart from checkpoint?', 394: 'Enable sound?',
     395: 'Main menu', 396: 'Move: arrows or 2 4 6 8', 397: 'Fire: 5    Use: 0', 398: 'Pause: left soft key',
     399: 'Back: right soft key'}
for i in range(11):
    S[244 + i] = 'Level %d' % (i + 1)
    S[359 + i] = 'Mission %d' % (i + 1)
for i, t in enumerate(['Press 5 to fire.', 'Use the arrows to move.', 'Press 0 to use things.',
                       'The left soft key pauses.', 'Pick up items for points.', 'Stay in cover.',
                       'Few deaths give a better rank.', 'Finish fast for a better rank.',
                       'Defeat enemies for points.', 'Checkpoints save your place.', 'Watch the map.',
                       'Good luck!']):
    S[370 + i] = t
for i in range(8):
    S[349 + i] = 'Agent %d' % (i + 1)
UI = [S.get(i, 'Text %d' % i) for i in range(400)]
LEVEL = (['Targets'] + ['Mission %d: defeat the enemies.' % (i + 1) for i in range(11)]
         + ['Move out. Reach the exit.', 'Press 1 now!', 'Got it.', 'Too slow!'])
EN = [strblock(0, UI)] + [strblock(11, LEVEL)] * 12

# ---------------------------------------------------------------- screens ("/6") and levels ("/7")
# records as read by Unit/PlayerCharacter/Enemy/Waypoint (see the top of Unit.java)
def lab(sid, x, y, anchor=17, item=0, yoff=0, hide=-1, uid=0):
    return [1, uid, x, y, 1, 0, yoff, anchor, 0, -1, -1, sid, hide, -1, item]


def items(n, y0, deco=False, gap=26, ids=None):
    # one menu row = type-43 button (sheet 30, anim 0 / highlighted 1) + its label (+2 empty units);
    # buttons are static (flag 16) so their labels, drawn after them, stay on top; ids: fixed
    # item labels for the screens that never call applyVariant (sound prompt, main menu, game mode)
    r = []
    for row in range(n):
        y = y0 + row * gap
        r += [[43, 10 + row, 160, y, 30, -1, 0, -1, 16, -1, -1, -1, row],
              lab(ids[row] if ids else 0, 160, y - 7, item=1)]
        r += [[0, 0, 0, 0, -1, -1, -1, -1, 0]] * (2 if deco else 0)
    return r


HUD = [[200, 0, x, y, 24, 24, i] for i, (x, y) in enumerate(
    [(290, 190), (290, 160), (260, 190), (290, 130), (260, 160), (230, 190), (200, 190)]
    + [(30 + 30 * i, 16) for i in range(7)] + [(30, 190), (30, 160), (60, 190), (30, 130), (160, 40),
                                               (160, 120), (160, 200)])]
BG = [[0, 0, 0, 0, 3, -1, 0, -1, 0]]   # menu backdrop (sheet 3, the loaded menu plate): clears the static layer
SCREENS = {
    0: [[0, 1, 0, 226, 15, -1, 2, -1, 64], lab(359, 160, 80), lab(244, 160, 104), lab(370, 160, 190)],
    1: BG + [lab(394, 160, 70)] + items(2, 120, ids=(6, 7)),
    2: BG + [[0, 1, 160, 110, 14, -1, 0, -1, 64], lab(1, 160, 60), lab(40, 160, 180)],
    3: BG + [lab(395, 160, 20)] + items(6, 60, ids=(273, 66, 75, 73, 67, 70)),
    # units 4 and 5 (the first item's spare units) mark the level select's page arrows (getSlotX/Y)
    4: BG + [lab(0, 160, 20)] + items(6, 60, True),
    5: BG + [lab(0, 160, 70)] + items(2, 120),
    6: BG + [lab(0, 160, 100)],
    7: BG + [lab(66, 160, 60)] + items(2, 110, ids=(65, 274)),
    8: [lab(0, 160, 30)] + items(5, 72),   # 4 items, 5 with the website (URL-SUPPORT)
    9: BG + [lab(75, 160, 20)] + [lab(396 + i, 20, 60 + 26 * i, 20) for i in range(4)],
    10: BG + [lab(0, 160, 40)] + items(3, 90),
    11: [lab(0, 160, 40)] + items(3, 90),
    # results: drawStatOverlay draws a figure 20 below its label (40 for the time), so the rows are 40 apart
    13: [lab(244, 160, 16), [0, 1, 160, 64, 62, -1, 0, -1, 64]]
        + [lab(sid, 60, 100 + 40 * i, 20, yoff=20, hide=6) for i, sid in enumerate((268, 357, 358))]
        + [lab(270, 200, 100, 20, yoff=40, hide=6)],
    14: BG + [lab(77, 160, 6)],
    16: HUD,
    17: [lab(0, 160, 20)] + items(4, 70, True),
}
SCREENS[4][4:6] = [[0, 0, 290, 44, -1, -1, -1, -1, 0], [0, 0, 290, 216, -1, -1, -1, -1, 0]]
LAYOUTS = [records(SCREENS.get(i, [])) for i in range(18)]


Y = 200  # the hero's height


def level(L):
    # hero (slot 10), enemies (slot 12, live AI, no script), a patrol route, slot enablers
    # mission unit: a non-AI enemy (r[12] 1) above the view that runs the level script 4
    mission = [[128, 150, 0, -200, 12, -1, -1, -1, 0, 0, 0, -1, 1, 0, -1, -1, -1, -1, -1, 4]]
    mission += [[0, 299, 0, 0, 46, -1, -1]]   # enables sheet 46 (map view art, hero state 69)
    if L in (4, 9):   # category-one levels: no map; sheets 17 (backdrop) and 18/31/29 (scaled sets)
        return [[6, 1, 160, Y, 10, -1, -1, -1, 64]] + [[0, 300 + s, 0, 0, s, -1, -1] for s in (17, 18, 31, 29)] + mission
    # the hero carries a scope (r[9] 1) on the map levels
    # a crate (plain unit, flag 16) at the hero's start: it takes the focus and '0' picks it up
    # (Unit.update: a pickup on the results)
    r = [[6, 1, 60, 200, 10, -1, -1, -1, 64, 1], [50, 160, 70, 200, 14, -1, 0, -1, 16]] + mission
    r += [[128, 100 + i, 260 + 110 * i, 200, 12, -1, -1, -1, 0, 0, 0, -1, 0, i % 3, -1, -1, -1, -1, -1, -1]
          for i in range(2 + L % 3)]
    # route points 0-3 fire in turn as the hero reaches them (Unit.runTriggers): 0 the opening
    # cutscene (script 1), 1 a timed press (5), 2 the map view (8), 3 the exit (3, ends the mission);
    # 4 <-> 5 patrol (kind 6), 6 cover (kind 5)
    r += [[93, 196, 60, Y, 0, 1, 1], [93, 197, 200, Y, 0, 2, 5], [93, 198, 240, Y, 0, 3, 8],
          [93, 199, 600, Y, 1, -1, 3], [93, 200, 300, 200, 6, 5, 0], [93, 201, 560, 200, 6, 4, 0],
          [93, 202, 420, 200, 5, -1, 0]]
    return r + ([[0, 300, 0, 0, 59, -1, -1]] if L == 10 else [])


LEVELS = {1: 0, 2: 1, 8: 2, 10: 3, 3: 4, 5: 5, 6: 6, 9: 7, 11: 8, 4: 9, 7: 10}   # "/7" entry -> level
LEVELREC = [records(level(LEVELS[e])) if e else b'' for e in range(12)]


def script(sid, lines):
    # "/8" script: s16 id, s8 line count, 2 unused; line = u8 type, u8 0, s16 entries,
    # entry = u16 step, s8 op count, ops (u8 op + operands); a line given as (type, entries) has
    # that type (1: camera), others 0
    b = s16(sid) + u8(len(lines)) + u16(0)
    for line in lines:
        typ, ents = line if isinstance(line, tuple) else (0, line)
        b += u8(typ) + u8(0) + s16(len(ents)) + b''.join(u16(st) + u8(len(ops)) + b''.join(ops) for st, ops in ents)
    return b


def scripts(L):
    # id 1: the opening cutscene, skippable (op 32 value 1), 8 s of speech bubbles over the hero
    # (unit 1), one every 2.5 s (a bubble closes by itself; the skip prompt shows with it); id 3:
    # the hero held (op 38 sub 8: state 6) while a camera line pans back to the level's start, then mission complete (op 32 value 3); id 4 (run by the mission unit): the
    # level's text box (mission text 11265 + L), and on the map-less levels mission complete once
    # the hero has held out 25 s (250 steps of 100 ms); id 5: a timed press, input mode 0 (keys
    # 0-2) for 2 s, then script 6 if pressed, else 7 (op 38 sub 4: 50 damage); id 8: the map view
    # (op 38 sub 8: hero state 69); id 2848: empty (skip target on level 0)
    box_ = u8(100) + s16(0) + s16(11265 + L) + s16(11265 + L) + s16(0) + s16(0)
    bubble = lambda t: u8(100) + s16(1) + s16(11264 + t) + s16(11264 + t) + s16(0) + s16(0)
    op38 = lambda sub, a: u8(38) + u16(sub) + u16(a)
    end = [(250, [u8(32) + s16(3)])] if L in (4, 9) else []
    return (u8(8) + script(1, [[(0, [u8(32) + s16(1), bubble(12)]), (25, [bubble(12)]), (50, [bubble(12)]), (80, [])]])
            + script(3, [[(0, [op38(8, 6)]), (20, [u8(32) + s16(3)])], (1, [(15, [u8(11) + s16(0) + s16(0)])])]) + script(4, [[(0, [box_])] + end])
            + script(5, [[(0, [bubble(13), u8(101) + s16(0) + s16(0)]), (20, [u8(102) + s16(6) + s16(7)])]])
            + script(6, [[(0, [bubble(14)]), (20, [])]]) + script(7, [[(0, [op38(4, 50), bubble(15)]), (20, [])]])
            + script(8, [[(0, [op38(8, 69)])]]) + script(2848, [[(0, [])]]))


ROUTEC = [0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6]   # level -> "/8" entry
SCRIPTS = [scripts(ROUTEC.index(e)) for e in range(11)]

# ---------------------------------------------------------------- maps ("/9" "/10")
# "/9" per group base b: #b tile table, #b+1 scroll offsets, #b+2 cells; 32 x 12 cells of 20 px
W, H = 32, 12
GROUND = bytes(0 if y < 9 else 1 for y in range(H) for x in range(W))
DECOR = bytes(2 if y == 8 and x % 6 == 3 else 255 for y in range(H) for x in range(W))
MAP9 = [b''] * 54
for base in (0, 6, 12, 18, 27, 30, 33, 39, 45):
    MAP9[base:base + 3] = [u8(20) + u8(20) + u8(3) + u16(0) + u16(1) + u16(2), s16(0) * 2 + s16(256) * 2,
                           u16(W) + u16(H) + GROUND]
for base in (3, 9, 15, 21, 24, 36, 42, 48, 51):
    MAP9[base:base + 3] = [u8(20) + u8(20) + u8(3) + u16(0) + u16(1) + u16(2), s16(0) * 2 + s16(256) * 2,
                           u16(W) + u16(H) + DECOR]
MAP10 = [bytes(W * H)] * 9  # collision: byte 0 (tileValueAt 1) = walkable everywhere

# ---------------------------------------------------------------- sounds ("/3"), "/13"


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: u32(len(d))[::-1] + t + d + u32(zlib.crc32(t + d))[::-1]
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


FILES = {
    '0': u8(0),
    '1': pack([value([math.isqrt(256 * i) for i in range(256)], 1, 2, '<h'),  # 16*sqrt(i)
               value([round(256 * math.cos(i * math.pi / 128)) for i in range(65)], 1, 2, '<h')]),  # cos
    '2': pack([value(list(range(128)), 1, 1, '<h')]),       # identity character map
    '3': pack([u32(30000 if i < 9 else 300) for i in range(32)]),  # u32 length in ms, no media
    '4': pack(SPRITE),
    '5': pack([value([], 2, 2, '<i'), value([180, 4, 4] * 11, 1, 1, '<h')]),
    '6': pack(LAYOUTS),
    '7': pack(LEVELREC),
    '8': pack(SCRIPTS),
    '9': pack(MAP9),
    '10': pack(MAP10),
    '11': pack(TILES),
    '12': pack([u8(4) + u32(0x00FF00FF) + u32(tint(200 + i, 0)) + u32(tint(200 + i, 1)) + u32(0xFFFFFFFF)
                for i in range(18)]),
    '13': pack([png(16, 16, (40, 60, 120))]),
    'EN': pack(EN),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(FILES.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
