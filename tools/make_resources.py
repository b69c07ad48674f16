#!/usr/bin/env python3
"""Writes every resource file the game opens into src/main/resources, in the plainest working form:
flat-colour placeholder PNGs, short texts, one small map, the sprite tables and the scripts.
Run: python3 tools/make_resources.py  (standard library only; the output is deterministic).
Container files: key byte 0, u16 offset count, s32 offsets, frame bytes (see BinReader)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack

# ---- PNG: RGBA, painted from (x, y, w, h, 0xRRGGBB) rectangles over a transparent or solid ground
def png(w, h, rects=(), bg=None):
    px = [bg] * (w * h)
    for x0, y0, rw, rh, c in rects:
        for y in range(max(y0, 0), min(y0 + rh, h)):
            for x in range(max(x0, 0), min(x0 + rw, w)):
                px[y * w + x] = c
    raw = b''.join(b'\0' + b''.join(b'\0\0\0\0' if p is None else P('>I', p << 8 | 255)
                                    for p in px[y * w:y * w + w]) for y in range(h))
    chunk = lambda t, d: P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

DOT = png(1, 1)                       # unused frames: a valid 1x1 image
def tri(cx, y, n, c):                 # a triangle pointing up, n rows
    return [(cx - i, y + i, 2 * i + 1, 1, c) for i in range(n)]
def side(x, cy, n, c, left):          # a triangle pointing left or right, n columns
    return [(x + (i if left else n - 1 - i), cy - i, 1, 2 * i + 1, c) for i in range(n)]
def body(w, h, c, eye, legs=False):   # a figure facing right: the dark eye mark is on the right side
    r = [(0, 0, w, h, c), (w - 6, 5, 4, 5, eye)]
    return r + [(w // 2 - 2, h - 8, 4, 8, None)] if legs else r

def binfile(frames):
    offs = [0]
    for f in frames:
        offs.append(offs[-1] + len(f))
    return P('>BH', 0, len(offs)) + b''.join(P('>i', o) for o in offs) + b''.join(frames)

def text(*lines):
    return P('>H', len(lines)) + b''.join(P('>H', len(s.encode())) + s.encode() for s in lines)

def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def sheet(limit, imgs):               # an rp bundle: the given images, then 1x1 frames up to the limit
    return binfile(imgs + [DOT] * (limit - len(imgs)))

# ---- fp: shared UI art (26 frames; see GameScreen/GameMain for where each is drawn)
GLYPH = [0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF]
digits = [(d * 8 + 1 + 2 * (b % 3), 1 + 2 * (b // 3), 2, 2, 0xFFFFFF)
          for d, g in enumerate(GLYPH) for b in range(15) if g >> (14 - b) & 1]
GOLD, BLUE, NAVY = 0xF0C040, 0x5ACFDE, 0x10205A
fp = [DOT] * 26
fp[1] = png(16, 10, side(0, 4, 5, GOLD, True) + side(11, 4, 5, GOLD, False))   # left / right arrows
fp[2] = png(20, 20, [(0, 0, 3, 20, GOLD), (0, 17, 20, 3, GOLD)])              # panel corner, bottom left
fp[17] = png(20, 20, [(17, 0, 3, 20, GOLD), (0, 17, 20, 3, GOLD)])            # panel corner, bottom right
fp[3] = png(10, 14, [(0, 0, 10, 14, GOLD), (3, 3, 4, 8, 0xA06000)])           # volume knob
fp[5] = png(20, 36, [(0, 0, 20, 12, 0xD02030), (4, 3, 12, 6, 0xFFFFFF),
                     (0, 12, 20, 12, 0x3060D0), (0, 24, 20, 12, 0xE0C020)])   # HP bar icon, 3 rows
fp[7] = png(24, 24, [(10, 2, 5, 13, 0xE02020), (10, 18, 5, 5, 0xE02020)])     # bouncing "!" marker
fp[9] = png(14, 14, [(0, 0, 14, 14, 0x600000), (2, 2, 10, 10, 0xE03030)])     # route: last path cell
fp[10] = png(10, 10, [(0, 0, 10, 10, 0x203080), (2, 2, 6, 6, 0x5080F0)])      # route: path cell
fp[11] = png(10, 10, [(0, 0, 10, 10, 0x806000), (2, 2, 6, 6, 0xFFE040)])      # route: current cell
fp[12] = png(16, 12, [(0, 0, 16, 12, NAVY)] + [(3, 2 + 3 * i, 10, 2, 0xFFFFFF) for i in range(3)])
fp[16] = png(88, 12, digits)                                                  # digits 0-9 + blank, 8 px cells
fp[19] = png(12, 12, [(0, 0, 12, 12, 0x806000), (1, 1, 4, 4, GOLD), (7, 1, 4, 4, GOLD),
                      (1, 7, 4, 4, GOLD), (7, 7, 4, 4, GOLD)])                # blinking route-map icon
fp[20] = png(16, 52, [(0, 3, 16, 49, NAVY), (0, 3, 16, 2, BLUE), (0, 3, 2, 49, BLUE), (0, 50, 16, 2, BLUE)])
fp[21] = png(8, 2, [(0, 0, 8, 2, BLUE)])                                      # dialog box bottom edge
fp[22] = png(8, 49, [(0, 0, 8, 2, BLUE), (0, 2, 8, 47, NAVY)])                # dialog box top edge and fill
fp[23] = png(20, 12, [(0, 0, 20, 12, 0), (1, 1, 18, 10, 0xFFFFFF)])           # speech bubble
fp[24] = png(5, 9, side(0, 4, 5, 0xFFE040, False))                          # pointer, to the right
fp[25] = png(6, 12, [(0, 0, 6, 12, BLUE), (1, 1, 4, 10, 0xC0F0FF)])           # scrollbar handle
write('fp', binfile(fp))

# ---- ttl: header logo, bottom art, story/ending background (<= 142 high)
write('ttl', binfile([
    png(150, 44, [(0, 0, 150, 44, GOLD), (3, 3, 144, 38, 0xA02020), (10, 10, 130, 24, 0x701010)]),
    png(176, 20, [(0, 0, 176, 20, 0x3C8A2E)] + [(x, 0, 4, 6, 0x62B04A) for x in range(4, 176, 14)]),
    png(176, 80, [(0, 0, 176, 80, 0x6FB04A), (0, 0, 176, 44, 0x2E6B3A)]
        + [r for x in range(6, 176, 34) for r in tri(x + 10, 2, 14, 0x1E4F28) + [(x + 8, 16, 5, 30, 0x6B4423)]])]))
write('logo/hotG.png', png(22, 20, [(0, 0, 22, 10, 0xE02020), (2, 2, 18, 6, GOLD),
                                    (0, 10, 22, 10, GOLD), (2, 12, 18, 6, 0xE02020)]))
write('logo/last.png', png(176, 204, [(0, 40, 176, 80, 0x203060)], 0x101830))

# ---- texts. txt: 0 about, 1-3 help pages, 4 story (chapter k: line 2k title, 2k+1 body). '|' breaks a line.
write('txt', binfile([
    text('本游戏为动作冒险类手机游戏|', '的评测版本。|', '|', '版本：1.0|', '画面与音乐均为占位素材，|',
         '仅供评测使用。|', '|', '感谢您的游玩！'),
    text('妖怪占据了神农森林。|', '你将化身勇敢的少年，|', '一路击退拦路的妖怪。|', '一片林地里的妖怪全部倒下后，|',
         '通往下一片林地的路才会打开。|', '沿着小地图上的路线前进，|', '最后打败妖怪的首领赤魔王！'),
    text('神农森林本是一片宁静的乐土。|', '一个没有月亮的夜里，|', '赤魔王带着妖怪们闯进森林，|',
         '村民们再也不敢进山。|', '村长找到了村里的少年，|', '请他去森林深处赶走妖怪。|',
         '少年带上伙伴小灵，踏上了旅程……'),
    text('【行走】|', '2、4、6、8键或方向键|', '【攻击】|', '5键或OK键，连按出连击|', '【系统菜单】|',
         '左软键，菜单中按左软键返回|', '【确认】|', '右软键、5键或OK键|', '【小地图】|', '0键|',
         '【对话】|', '5键、OK键或右软键翻页|', '【剧情】|', '按住任意键加快文字滚动'),
    text('第一章　妖怪来袭',
         '神农森林本是一片宁静的乐土，村民们在林边种田、采药，日子过得安稳。可是在一个没有月亮的夜里，'
         '赤魔王带着一群妖怪闯进了森林，从此林中妖气弥漫，再也没有人敢走进去。',
         '第二章　村长的请求',
         '眼看村子就要守不住了，村长找到了村里最勇敢的少年。“孩子，只有你能穿过森林，赶走赤魔王。”'
         '少年握紧了手中的木剑，用力点了点头。',
         '第三章　出发',
         '天刚亮，少年和伙伴小灵来到森林入口。风中传来妖怪的低吼，一场冒险就要开始了……')]))
# dlg: one frame per dialog. Each line starts with two digits, the speaker (00 narration, 01 the hero,
# else the NPC unit type); GameScreen parses them and shows the rest. @name@ draws the name in colour.
write('dlg', binfile([
    text('28@村长@：孩子，森林里到处是妖怪，千万小心。', '25@小灵@：别怕，我会一直跟着你的！',
         '01@少年@：放心吧，我这就去把妖怪赶走！', '00按5键或OK键攻击，出招时再按一下能接上下一招。把眼前的妖怪全部打倒吧，小灵会在旁边替你看着。'),
    text('25@小灵@：打倒了一只！', '25@小灵@：小心，还有妖怪，把它们全部打倒吧！'),
    text('25@小灵@：妖气散了，森林又恢复了平静！', '01@少年@：村民们以后又能安心进山了。',
         '00就这样，神农森林迎来了久违的和平。'),
    text('25@小灵@：好重的妖气……赤魔王就在前面！', '01@少年@：来吧，做个了断！'),
    text('25@小灵@：做得好！这片林地的妖怪都被赶跑了。', '25@小灵@：按0键可以看小地图上的路线，赤魔王就在路的尽头。',
         '00一片林地的妖怪全部倒下后，林边的箭头会指出能走的出口。')]))

# ---- cat: one script per frame, each one entry: u16 1, s16 offsets {0, L}, L+1 opcodes, L modes,
# L operands. An instruction is an opcode position plus one position per further argument (opcode 0);
# +Y sets bit 7, which yields after the instruction. Arguments: an int is a u8 literal (mode 32),
# ('c', n) is script counter n (mode 2).
Y = 0x80
def op(code, *args):
    args = args or (0,)                # the opcode position always carries an argument
    return [((code if i == 0 else 0), *((2, a[1]) if isinstance(a, tuple) else (32, a)))
            for i, a in enumerate(args)]
def script(*ins):
    pos = [p for i in ins for p in i]
    return (P('>Hhh', 1, 0, len(pos)) + bytes(p[0] for p in pos) + b'\1'
            + bytes(p[1] for p in pos) + bytes(p[2] for p in pos))
DIALOG = lambda n: op(45, n) + op(43 | Y)      # load dlg frame n, open dialog state 29, wait for it
# flag 3 off first: the script ends at once and leaves the dialog open; its last page returns to play
DIALOG_ALONE = lambda n: op(35, ('c', 3), 0) + op(45, n) + op(46, 29, 1)
ENDING = DIALOG(2) + op(35, ('c', 3), 0) + op(46, 36, 0)   # flag 3 off, so the end keeps state 36
NOOP = script()
write('cat', binfile([
    NOOP,                                      # 0: loaded by initScript, never run
    NOOP,
    script(DIALOG_ALONE(3)),                   # 2: entering the last route tile
    NOOP,
    script(op(71, 25, 2, 0, 0, 0, 0), op(71, 26, 2, 0, 0, 0, 0), op(71, 27, 3, 0, 0, 0, 0),
           op(62 | Y), ENDING),                # 4: the boss is down: NPCs for the ending scene, fade, end
    NOOP,
    # 6: end of story: talk; the elder (28) turns, walks off and leaves; the tutorial map (75)
    script(DIALOG(0), op(46, 1, 0), op(74, 28, 2), op(72, 28, 1), op(73, 28, 30), op(40 | Y, 32),
           op(88, 28), op(75 | Y)),
    script(op(79), DIALOG(1)),                 # 7: first monster down in the tutorial
    # 8: the tutorial's third monster down: fade, talk, then the route's first map (tile 2 at 216,168)
    script(op(62 | Y), DIALOG(4), op(46, 1, 0), op(44 | Y, 2, 0, 216, 0, 168, 3, 1))]))

# ---- map: 18 x 12 cells of 24 px. Walls round the edge, two rocks, three monster markers (30),
# and an exit in the middle of each side: 10 up, 11 down, 12 left, 13 right.
COLS, ROWS = 18, 12
EXITS = {(1, 8): 10, (1, 9): 10, (11, 8): 11, (11, 9): 11, (5, 0): 12, (6, 0): 12, (5, 17): 13, (6, 17): 13}
cells = {}
for r in range(ROWS):
    for c in range(COLS):
        if r < 2 or r == ROWS - 1 or c in (0, COLS - 1):
            cells[r, c] = EXITS.get((r, c), 1)
cells.update({(4, 6): 1, (8, 11): 1, (5, 10): 30, (8, 14): 30, (3, 12): 30})
coll = P('>bHHH', 1, ROWS, COLS, len(cells)) + b''.join(P('>Hb', r * COLS + c, v) for (r, c), v in sorted(cells.items()))
# mp0 images: 0 wall block, 1 floor (2 x 2 checker), 2 arrow (up), 3 rock
write('mp0', binfile([
    png(24, 24, [(0, 0, 24, 24, 0x5A3A20), (1, 1, 22, 21, 0x8A6038)]),
    png(48, 48, [(0, 0, 48, 48, 0x5E9A48), (0, 0, 24, 24, 0x4E8A3A), (24, 24, 24, 24, 0x4E8A3A)]),
    png(24, 24, tri(12, 2, 11, 0xFFE040) + [(8, 13, 9, 9, 0xFFE040)]),
    png(24, 24, [(2, 6, 20, 16, 0x505050), (4, 4, 14, 12, 0x8A8A8A)])]))
def tile(img, x, y, typ=-1, t=0):     # code = image | transform << 12; a type adds one extra byte
    return P('>HBb', img | t << 12, 0, typ) + (b'\0' if typ != -1 else b'') + P('>hh', x, y)
# the bottom wall comes first and is drawn over the sprites; type 90 on its last tile ends that layer
front = [tile(0, c * 24, 264, 90 if c == COLS - 1 else -1) for c in range(COLS) if c not in (8, 9)]
back = ([tile(2, 204, 24, 84), tile(2, 204, 264, 85, 3), tile(2, 0, 132, 86, 6), tile(2, 408, 132, 87, 5)]
        + [tile(0, x, y, g) for g, pts in ((80, [(192, 24), (216, 24)]), (81, [(192, 264), (216, 264)]),
                                          (82, [(0, 120), (0, 144)]), (83, [(408, 120), (408, 144)])) for x, y in pts]
        + [tile(0, c * 24, r * 24) for (r, c), v in sorted(cells.items()) if v == 1 and r < ROWS - 1 and (r, c) not in ((4, 6), (8, 11))]
        + [tile(3, 144, 96), tile(3, 264, 192)]
        + [tile(1, x, y) for y in range(48, 288, 48) for x in range(0, 432, 48)])  # drawn last to first
write('md', binfile([coll, P('>HHHi', len(front) + len(back), COLS * 24, ROWS * 24, 0) + b''.join(front + back)]))

# ---- sprites. rp bundles (images), then rd: one frame table per id, u8 count, s16 W, H, anchorX,
# anchorY (the box sits at centre - anchor), then per part s16 image|transform<<12, u8 sheet, s8 0,
# s16 x, y inside the box. Parts draw last to first. Art faces right; facing left mirrors it.
write('rp5', sheet(56, [png(20, 44, body(20, 44, 0x2F5FD0, 0x10204A)),
                        png(20, 44, body(20, 44, 0x2F5FD0, 0x10204A, True)),
                        png(20, 44, body(20, 44, 0xF08080, 0x10204A)),
                        png(44, 16, [(0, 0, 44, 16, 0x2F5FD0), (36, 4, 5, 4, 0x10204A)]),
                        png(4, 16, [(0, 0, 4, 16, 0xE0E0E0)]), png(16, 4, [(0, 0, 16, 4, 0xE0E0E0)])]))
write('rp22', sheet(16, [png(8, 8, [(0, 3, 8, 2, 0xFFFFA0), (3, 0, 2, 8, 0xFFFFA0)]),
                         png(14, 14, [(0, 6, 14, 2, 0xFFE040), (6, 0, 2, 14, 0xFFE040), (4, 4, 6, 6, 0xFFFFFF)]),
                         png(20, 20, [(0, 9, 20, 2, 0xFF9020), (9, 0, 2, 20, 0xFF9020), (5, 5, 10, 10, 0xFFE040)]),
                         png(20, 20, [(2, 2, 16, 16, 0xFF9020), (5, 5, 10, 10, None)]),
                         DOT, DOT, png(4, 4, [(0, 0, 4, 4, 0xFFFFFF)]),
                         png(16, 16, [(2, 2, 12, 12, 0xB0B0B0)]), png(24, 24, [(2, 4, 20, 16, 0xD8D8D8)])]))
def monster(c, hurt, dead):           # idle, walk (legs), hurt, lying down
    return [png(28, 24, body(28, 24, c, 0x101010)), png(28, 22, body(28, 22, c, 0x101010, True)),
            png(28, 24, body(28, 24, hurt, 0x101010)), png(32, 8, [(0, 0, 32, 8, dead)])]
write('rp17', sheet(6, monster(0x3CB043, 0xC8F0C8, 0x206020)))                                   # slime
write('rp3', sheet(13, monster(0x9050C0, 0xE0C8F0, 0x502870) + [png(14, 3, [(0, 0, 14, 3, 0xE02040)])]))  # frog
write('rp11', sheet(11, [png(30, 44, body(30, 44, 0xB02020, 0xFFE040) + [(0, 0, 30, 4, 0x301010)]),
                         png(30, 44, body(30, 44, 0xB02020, 0xFFE040, True) + [(0, 0, 30, 4, 0x301010)]),
                         png(30, 44, body(30, 44, 0xFFA0A0, 0xFFE040)), png(12, 6, [(0, 0, 12, 6, 0xFF8000)])]))  # boss
write('rp18', sheet(13, [png(18, 40, body(18, 40, c, 0x201000)) for c in (0x909090, 0xE08020, 0x20B0C0, 0xE070A0, 0xC8A040)]))
write('rp14', sheet(8, []))
def rec(W, H, ax, ay, *parts):        # parts: (image, sheet, x, y)
    return P('>Bhhhh', len(parts), W, H, ax, ay) + b''.join(P('>HBbhh', i, s, 0, x, y) for i, s, x, y in parts)
rd = [rec(0, 0, 0, 0)] * 134
stand = lambda i: rec(24, 44, 12, 44, (i, 5, 2, 0))
for f in range(24):                   # player attack: body plus the sword, raised then thrust
    rd[f] = rec(40, 44, 12, 44, (0, 5, 2, 0), (4, 5, 22, 4) if f % 4 < 2 else (5, 5, 22, 20))
for f in range(24, 26):
    rd[f] = stand(2)                  # hurt
for f in range(26, 33):
    rd[f] = rec(44, 16, 22, 16, (3, 5, 0, 0))                     # down
for f in range(33, 57):
    rd[f] = stand(1 if 34 <= f < 46 and f % 2 else 0)             # walk 34-45 (legs apart on odd), idle
for f, n, s in ((57, 0, 8), (58, 1, 14), (59, 2, 20), (60, 3, 20)):   # hit effects: core + four sparks
    rd[f] = rec(24, 24, 12, 12, (n, 22, 12 - s // 2, 12 - s // 2),
                *[(6, 22, x, y) for x in (12 - s // 2 - 4, 12 + s // 2) for y in (12 - s // 2 - 4, 12 + s // 2)])
for f in range(104, 108):                                         # any monster appearing: smoke
    rd[f] = rec(32, 32, 16, 32, (8, 22, 4, 8) if f in (105, 106) else (7, 22, 8, 16))
def kind(sh, W, H, idle, walk, attack, hurt, death, extra=None):  # a monster's frame ranges
    box = lambda i, x=2: rec(W, H, W // 2, H, (i, sh, x, H - 24 + (2 if i == 1 else 0)))
    for f in idle: rd[f] = box(0)
    for k, f in enumerate(walk): rd[f] = box(k % 2)
    for k, f in enumerate(attack):
        rd[f] = (rec(W + 16, H, W // 2, H, (0, sh, 2, H - 24), (extra, sh, W - 2, H - 14))
                 if extra is not None and 0 < k < len(attack) - 1 else box(0, 2 + 4 * (k % 2)))
    for f in hurt: rd[f] = box(2)
    for k, f in enumerate(death): rd[f] = box(2) if k < 2 else rec(W, H, W // 2, H, (3, sh, 0, H - 8))
kind(17, 32, 30, (100, 101), range(96, 100), range(91, 94), (84, 85), range(86, 91))                # kind 0
kind(3, 32, 33, (127, 128), range(116, 120), range(120, 127), (102, 103), range(108, 114), 4)       # kind 1
for f in range(61, 76):              # kind 15 (its death runs 61-63 on into the attack frames 64-67)
    rd[f] = (rec(48, 48, 18, 48, (0, 11, 3, 4), (3, 11, 33, 18)) if f in (65, 66, 67) else
             rec(36, 48, 18, 48, ({74: 1}.get(f, 2 if f < 64 or f in (69, 70) else 0), 11, 3, 4)))
for f, i in ((129, 0), (130, 1), (131, 2), (132, 3), (133, 4)):   # NPC units (Unit.entryIds), rp18
    rd[f] = rec(22, 40, 11, 40, (i, 18, 2, 0))
write('rd', binfile(rd))

# ---- music: format 0, one track: tempo, one quiet short note, end of track after four beats
trk = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\x90\x3c\x01' + b'\x60\x80\x3c\0' + b'\x82\x20\xff\x2f\0'
write('1_1.mid', b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(trk)) + trk)

# ---- self-check: containers, images inside each reader's limit, sprite parts, map and text frames
def frames(name):
    d = open(os.path.join(OUT, name), 'rb').read()
    n = struct.unpack('>H', d[1:3])[0]
    o = struct.unpack('>%di' % n, d[3:3 + 4 * n])
    assert d[0] == 0 and o[0] == 0 and list(o) == sorted(o) and o[-1] == len(d) - 3 - 4 * n, name
    return [d[3 + 4 * n + o[i]:3 + 4 * n + o[i + 1]] for i in range(n - 1)]
def okpng(b):
    w, h = struct.unpack('>II', b[16:24])
    return b[:16] == b'\x89PNG\r\n\x1a\n\0\0\0\x0dIHDR' and len(zlib.decompress(b[41:-16])) == h * (4 * w + 1)
LIMIT = {'fp': 26, 'ttl': 3, 'mp0': 4, 'rp3': 13, 'rp5': 56, 'rp11': 11, 'rp14': 8, 'rp17': 6, 'rp18': 13, 'rp22': 16}
for name, lim in LIMIT.items():
    assert len(frames(name)) >= lim and all(okpng(b) for b in frames(name)[:lim]), name
for i, b in enumerate(frames('rd')):
    for k in range(b[0]):
        img, sh = struct.unpack('>HB', b[9 + 8 * k:12 + 8 * k])
        assert img & 0xFFF < LIMIT['rp%d' % sh] and len(b) == 9 + 8 * b[0], i
for b in frames('cat'):              # the opcode after the last position (and any first one) is non-zero
    n = struct.unpack('>h', b[4:6])[0]
    assert len(b) == 7 + 3 * n and b[6 + n] and b[6]
t, i = frames('md')[1], 10
for _ in range(struct.unpack('>H', t[:2])[0]):  # every tile uses one of the four mp0 images
    assert struct.unpack('>H', t[i:i + 2])[0] & 0x3FF < 4
    i += 8 if t[i + 3] == 255 else 9
assert i == len(t)
def lines(b):
    out, i = [], 2
    for _ in range(struct.unpack('>H', b[:2])[0]):
        k = struct.unpack('>H', b[i:i + 2])[0]
        out.append(b[i + 2:i + 2 + k].decode())
        i += 2 + k
    assert i == len(b)
    return out
assert all(s[:2].isdigit() for b in frames('dlg') for s in lines(b)) and len(lines(frames('txt')[4])) == 6
assert len(frames('txt')) == 5 and len(frames('md')) == 2 and len(frames('rd')) == 134
print('resources written to', os.path.normpath(OUT))
