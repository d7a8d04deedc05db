#!/usr/bin/env python3
"""Writes the placeholder game data next to this file: /oje, /ojm, /ojd and the PNGs.

Run: python3 make_data.py   (stdlib only, output is byte-for-byte deterministic)
All texts are our own short placeholders.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- global texts (language 0xF0)
GLOBAL_TEXTS = {0: "说明", 7: "结果", 8: "得到"}   # 0/7/8 are overwritten at run time

# items: index = item id.  (description, name, price (multiple of 4), effect flags, value)
# flags (applyEffect): 0x80 flat (+ (flags&0x1f)*256+value) | bits 5-6 stat: 0 HP 1 MP 2 maxHP 3 maxMP
#   not flat: bits 2-3 hero allowed (3 = both), 0x10 = percent of the max, else equip into slot bits 5-6
ITEMS = [
    ("回复30HP", "红药", 20, 0x80, 30),          # 0  battle item (key 1)
    ("回复20MP", "蓝药", 20, 0xA0, 20),          # 1  battle item (key 1), forge result 3+4+8
    ("回复50%HP", "大红药", 60, 0x1C, 50),       # 2  battle item (key 3), forge result 3+4+9
    ("回复50%MP 材料", "大蓝药", 60, 0x3C, 50),  # 3  battle item (key 1), ingredient
    ("回复100HP 材料", "仙草", 100, 0x80, 100),  # 4  battle item (key 3), ingredient
    ("称号 最大HP+20", "勇者证", 0, 0xC0, 20),   # 5  title (hero 1 only), price 0 = not for sale
    ("称号 最大MP+10", "守护证", 0, 0xE0, 10),   # 6  title
    ("称号 最大HP+10%", "贤者证", 0, 0x54, 10),  # 7  title, percent, flag bits say hero 1
    ("材料 红魔HP+10%", "铁矿", 40, 0x10, 10),   # 8  ingredient, hero 0 only
    ("材料 猫妖MP+10%", "铜矿", 40, 0x34, 10),   # 9  ingredient, hero 1 only
    ("材料 最大MP+5%", "银矿", 40, 0x7C, 5),     # 10 ingredient
    ("材料 最大HP+5", "兽皮", 40, 0xC0, 5),      # 11 ingredient
    ("材料 HP+300", "灵芝", 80, 0x81, 0x2C),     # 12 ingredient, 13-bit flat amount
    ("材料 MP+5", "灵石", 40, 0xA0, 5),          # 13 ingredient
    ("材料 HP+20%", "龙鳞", 80, 0x1C, 20),       # 14 ingredient
    ("武器 攻击+3", "木剑", 100, 0x0C, 3),       # 15 weapon (forge list shows it as "use")
    ("武器 攻击+8", "铁剑", 200, 0x0C, 8),       # 16 weapon  forge 4+6+11  (defence set 16/19/22)
    ("武器 攻击+12", "银剑", 300, 0x0C, 12),     # 17 weapon  forge 4+5+10  (attack set 17/20/23)
    ("武器 攻击+6", "法杖", 200, 0x0C, 6),       # 18 weapon  forge 4+7+12  (magic set 18/21/24)
    ("防具 防御+6", "铁甲", 200, 0x2C, 6),       # 19 armour  forge 4+8+13
    ("防具 防御+9", "银甲", 300, 0x2C, 9),       # 20 armour  forge 5+8+11
    ("防具 防御+5", "法袍", 200, 0x2C, 5),       # 21 armour  forge 4+9+14
    ("宝物 智力+4", "护符", 200, 0x4C, 4),       # 22 treasure forge 6+8+14
    ("宝物 智力+6", "戒指", 300, 0x4C, 6),       # 23 treasure forge 11+12+13
    ("宝物 智力+10", "宝珠", 400, 0x4C, 10),     # 24 treasure forge 8+9+10
]
ITEM_TEXT = 10                                   # item k's text is messages[10 + k]

# monsters: (name, enemyKindLevels = kind*100 + level, image code = frame<<10 | picture)
# picture is /<8 + frame>_<picture>.png, frame indexes FRAMES (drawn width, y offset)
MONSTERS = [("史莱姆", 1, 0), ("蝙蝠", 1, 1), ("蘑菇", 1, 2), ("魔王", 130, 1 << 10)]
MONSTER_TEXT = 40
FRAMES = [(48, 0), (64, 8)]

SKILLS = ["斩击", "火球", "飞箭", "雷击", "治愈", "新星", "陨石", "守护", "休息",
          "横斩", "突刺", "冲锋", "护盾", "祝福", "诅咒", "毒刺", "重击"]   # messages[336 + kind]

# ---------------------------------------------------------------- event helpers
SPRITE = {"tile": 0, "people": 1, "mirror": 2, "label": 3}      # top two bits of [6]
FACE = {"people": 0, "hero": 1, "tile": 2}                      # packed>>6 -> -4, -5, 127
TEST = {"==": 0, ">": 1, "<": 2, "!=": 3}                       # counter tests of tryEnqueue
FLAG = {2: 0, 4: 1, 8: 2, 16: 3}                                # trigger flag -> mode bits


class Ref(str):      # another event of the same level, by name
    pass


class Txt(str):      # a text of this level; gets its own message index
    pass


def ev(name, etype, payload=(), sprite=None, cond=None, once=False):
    """sprite=(kind, code, col, row); cond=(counter, test, value); once: hide after it ran."""
    return dict(name=name, type=etype, payload=list(payload), sprite=sprite, cond=cond, once=once)


def dialog(name, text, face=None, **kw):            # type 2: [13][14] portrait, [16] text
    packed = 0xC0 if face is None else FACE[face[0]] << 6 | face[1]
    return ev(name, 2, [packed, Txt(text)], **kw)


def battle(name, monster, gold10, rewards, palette=0, enemies=1, **kw):   # type 3
    b14 = (enemies - 1) << 3 | len(rewards)
    return ev(name, 3, [monster, gold10, b14, palette] + [n for i, n in rewards]
              + [i for i, n in rewards], **kw)


def warp(name, entry, level, wipe, **kw):           # type 4: [13] wipe, [11] entry, [12] level
    return ev(name, 4, [wipe, entry, level], **kw)


def give(name, pairs, **kw):                        # type 5: item 99 = gold in hundreds
    return ev(name, 5, [len(pairs)] + [n for i, n in pairs] + [i for i, n in pairs], **kw)


def shop(name, items, scale=0, **kw):               # type 15: price x ((scale+5)&15)+5)/10
    return ev(name, 15, [scale << 4 | len(items)] + items, **kw)


def hide_show(name, pairs, **kw):                   # type 19: [(event, owner, 'hide'|'show')]
    b11 = len(pairs) | sum(8 << j for j, p in enumerate(pairs) if p[2] == "show")
    return ev(name, 19, [b11] + [o for e, o, s in pairs] + [Ref(e) for e, o, s in pairs], **kw)


def trig(flag, col, row, run, w=1, h=1):
    """flag 2 bump, 4 fire in front, 8 fire where standing, 16 walk over; box w x h tiles."""
    return dict(flag=flag, col=col, row=row, w=w, h=h, run=run)


# ---------------------------------------------------------------- levels
# tiles: . floor  # wall  P pedestal under a sprite  A anvil  H spring  L lever  E exit mat
TILES = {".": 0, "#": 1, "P": 2, "A": 3, "H": 4, "L": 5, "E": 6}
WALKABLE = [0, 6]

LEVELS = [
    dict(  # ---- level 0: village, every map job
        map="""
            ################
            #..............#
            #.P..P.....P...#
            #..............#
            #..............#
            #.P..L...L..P..#
            #..............#
            #..............#
            #.H.P..A.......#
            #.....#.#......#
            #..............#
            #..........P...#
            #.............E#
            #.............E#
            #..............#
            ################""",
        bonus=(1, 2, 1),        # random encounters: monster 1, 2 or 1
        entries={0: (1, 12, 0), 1: (12, 12, 1), 2: (4, 12, 0)},   # entry: (col, row, facing)
        arrive={0: ["walkin", "pause", "title", "picture"]},        # newest runs first
        events=[
            # opening (new game, entry 0): picture, flash text, wait, walk right to column 4
            ev("picture", 16, [0]),
            ev("title", 17, [Txt("测试村的早晨")]),
            ev("pause", 23, [5]),
            ev("walkin", 13, [0x80 | 4]),
            # talk: villager, two pages, portrait from people.png frame 0
            dialog("villager", "你好，旅行者。\n这里是测试村。\n北边有商人。\n这是第二页。\n再见。",
                   face=("people", 0), sprite=("people", 0, 2, 2)),
            # companion joins (text holds 加入队伍), then disappears
            dialog("join", "我也去冒险！\n猫妖加入队伍。", face=("people", 3),
                   sprite=("people", 3, 5, 2), once=True),
            # trader: 7 goods, item 5 costs 0
            shop("trader", [0, 3, 4, 5, 6, 8, 11], sprite=("people", 2, 11, 2)),
            # chest: gold and items, then counter 1 += 1 (both once)
            give("chest", [(99, 5), (0, 2), (1, 1), (7, 1), (9, 1), (12, 1), (15, 1)],
                 sprite=("tile", 50, 2, 5), once=True),
            ev("count", 22, [(1 + 3) << 4 | 1], once=True),
            # guard: before the chest / after the chest (counter 1 > 0), the gift only once
            ev("guard", 7, sprite=("people", 1, 4, 8)),
            dialog("before", "先去打开宝箱，\n再来找我。", face=("people", 1), cond=(1, "==", 0)),
            dialog("after", "宝箱已经打开，\n这个送给你。", face=("people", 1), cond=(1, ">", 0)),
            give("gift", [(6, 1)], cond=(1, ">", 0), once=True),
            # levers hide / show the statue
            ev("statue", 7, sprite=("tile", 51, 12, 5)),
            hide_show("hide", [("statue", 0, "hide")]),
            hide_show("show", [("statue", 0, "show")]),
            # spring: heal, then a message
            ev("heal", 12),
            dialog("healed", "泉水恢复了\n全部HP和MP。", face=("hero", 0)),
            # fixed battle: slime, 50 G, item 2 and item 8 (40% roll); a text label above it
            battle("fight", 0, 5, [(2, 1), (8, 1)], sprite=("people", 4, 11, 11)),
            ev("name", 7, sprite=("label", MONSTER_TEXT, 11, 10)),
            ev("deco", 7, sprite=("mirror", 53, 13, 5)),      # a mirrored tile sprite
            # a stone plate: fire while standing on it (flag 8)
            dialog("plate", "脚下有一块石板。"),
            # exit east -> level 1 entry 0, loading text + shrinking wipe
            warp("go1", 0, 1, 0x11),
        ],
        triggers=[
            trig(4, 2, 2, ["villager"], h=2),
            trig(4, 5, 2, ["join"], h=2),
            trig(4, 11, 2, ["trader"], h=2),
            trig(4, 2, 5, ["count", "chest"], h=2),
            trig(4, 4, 8, ["before", "after", "gift"], h=2),
            trig(4, 5, 5, ["hide"], h=2),
            trig(4, 9, 5, ["show"], h=2),
            trig(4, 2, 8, ["healed", "heal"], h=2),
            trig(4, 11, 11, ["fight"], h=2),
            trig(16, 14, 12, ["go1"], h=2),
            trig(8, 7, 13, ["plate"]),
        ],
    ),
    dict(  # ---- level 1: boss (lose -> level 2), goal (type 20 ends the game), exit back
        map="""
            ############
            #..........#
            #.P.....P..#
            #..........#
            #..........#
            #..........#
            #..........#
            #E.........#
            #..........#
            #..........#
            #..........#
            #..........#
            #..........#
            ############""",
        bonus=(0, 0, 0),
        entries={0: (5, 6, 2)},
        arrive={0: ["title1", "picture1"]},        # newest runs first: picture, then flash text
        events=[
            ev("title1", 17, [Txt("第二层")]),
            ev("picture1", 16, [1]),
            battle("boss", 3, 0, [], palette=0x24, enemies=3,  # once: enemy HP x2
                   sprite=("people", 4, 2, 2), once=True),
            ev("goal", 7, sprite=("tile", 52, 8, 2)),
            ev("end", 20, [1]),
            dialog("bye", "这里是终点。\n游戏结束。", face=("hero", 6)),
            warp("back0", 1, 0, 0x03),
        ],
        triggers=[
            trig(2, 2, 2, ["boss"]),
            trig(4, 8, 2, ["end", "bye"], h=2),
            trig(16, 1, 7, ["back0"]),
        ],
    ),
    dict(  # ---- level 2: where a lost battle lands (entry 0 = (96, 432) facing up)
        map="""
            ##########
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #........#
            #...P....#
            #........#
            #........#
            ##########""",
        bonus=(0, 0, 0),
        entries={0: (4, 18, 3)},
        arrive={},
        events=[
            # opened from (96, 432) its message sets counters[0] = 1 (rule in advanceEvent)
            give("chest2", [(5, 2), (8, 2), (10, 2), (11, 2), (13, 2), (14, 2)],
                 sprite=("tile", 50, 4, 18), once=True),
            warp("back0", 2, 0, 0x20),                 # no wipe, loads at once
        ],
        triggers=[
            trig(4, 4, 18, ["chest2"], h=2),
            trig(16, 1, 19, ["back0"]),
        ],
    ),
]
TEXT_BASE = [200, 210, 220]    # level texts: messages[base + n], language byte = level


# ---------------------------------------------------------------- binary writers
def u16(n):
    return [n >> 8 & 255, n & 255]


def grid(level):
    rows = [r.strip() for r in level["map"].strip().splitlines()]
    assert len({len(r) for r in rows}) == 1
    return [[TILES[c] for c in r] for r in rows]


def level_texts(li, level):
    texts = [p for e in level["events"] for p in e["payload"] if isinstance(p, Txt)]
    return {t: TEXT_BASE[li] + n for n, t in enumerate(dict.fromkeys(texts))}


def event_bytes(e, ids, texts):
    flags = (2 if e["sprite"] else 0) | (0x80 if e["cond"] else 0) | (0x20 if e["once"] else 0)
    out = [e["type"], flags]
    if e["sprite"]:
        kind, code, col, row = e["sprite"]
        out += [SPRITE[kind] << 6 | code, row, col]
    if e["cond"]:
        counter, test, value = e["cond"]
        out += [counter << 4 | TEST[test], value]
    for p in e["payload"]:
        out.append(texts[p] if isinstance(p, Txt) else ids[p] if isinstance(p, Ref) else p)
    return out


def make_oje():
    ids = [{e["name"]: n + 1 for n, e in enumerate(lv["events"])} for lv in LEVELS]
    out = list(b"OJE") + u16(sum(len(lv["triggers"]) for lv in LEVELS))
    for li, lv in enumerate(LEVELS):                        # trigger entries, grouped by owner
        out += [li, len(lv["triggers"])]
        for t in lv["triggers"]:
            out += [t["col"], t["row"], (t["w"] - 1) << 4 | (t["h"] - 1),
                    FLAG[t["flag"]] << 6 | len(t["run"])] + [ids[li][r] for r in t["run"]]
    out.append(len(LEVELS))                                 # level records
    for li, lv in enumerate(LEVELS):
        g = grid(lv)
        out += [li, 0, 0, len(g[0]) - 1, len(g) - 1, 0xFF]  # map block, bounds, baseTile
    branches = [(li, en, c) for li, lv in enumerate(LEVELS) for en, c in lv["entries"].items()]
    out.append(len(branches))                               # entry points
    for li, en, (col, row, facing) in branches:
        out += [facing << 5 | en, li, col, row]
    rows = [[en, li] + [ids[li][n] for n in names]
            for li, lv in enumerate(LEVELS) for en, names in lv["arrive"].items()]
    out.append(len(rows))                                   # arrivals: arrival event lists
    for r in rows:
        out += [len(r)] + r
    out.append(len(ITEMS))                                  # items
    for k, (desc, name, price, fl, val) in enumerate(ITEMS):
        assert price % 4 == 0
        out += u16(ITEM_TEXT + k) + [price // 1024, price % 1024 // 4, fl, val]
    out.append(len(FRAMES))
    for w, oy in FRAMES:
        out += [w, oy]
    out.append(len(MONSTERS))
    for k, (name, seq, code) in enumerate(MONSTERS):
        out += u16(MONSTER_TEXT + k) + [seq] + u16(code)
    out += u16(sum(len(lv["events"]) for lv in LEVELS))    # events: owner group, one id run
    for li, lv in enumerate(LEVELS):
        texts = level_texts(li, lv)
        out += [li, len(lv["events"]), 1, len(lv["events"])]
        for e in lv["events"]:
            out += event_bytes(e, {Ref(k): v for k, v in ids[li].items()}, texts)
    return bytes(out)


def make_ojm():
    blocks = []
    for lv in LEVELS:
        g = grid(lv)
        b = [len(g[0]), len(g)] + list(lv["bonus"]) + [0, len(WALKABLE)] + WALKABLE + [0, 0, 0]
        blocks.append(bytes(b + [c for r in g for c in r]))
    out = list(b"OJM") + [len(blocks), 0]
    for b in blocks:
        out += u16(len(b) - 1)                 # stored size is one less (see loadLevel skip)
    return bytes(out + [0]) + b"".join(blocks)


def encode(text):                              # the inverse of loadStrings' per-unit XOR
    out = bytearray()
    for ch in text:
        u = ord(ch)
        assert u < 0x80 or 0x800 <= u < 0x10000, ch
        out += bytes([(u & 255) ^ 12, (u >> 8) ^ 133])
    return bytes(out)


def make_ojd():
    entries = [(0xF0, i, t) for i, t in GLOBAL_TEXTS.items()]
    entries += [(0xF0, ITEM_TEXT + k, d + "/n" + n) for k, (d, n, *_) in enumerate(ITEMS)]
    entries += [(0xF0, MONSTER_TEXT + k, m[0]) for k, m in enumerate(MONSTERS)]
    entries += [(0xF0, 336 + k, "技能%d/n%s" % (k, s)) for k, s in enumerate(SKILLS)]
    for li, lv in enumerate(LEVELS):
        entries += [(li, i, t) for t, i in level_texts(li, lv).items()]
    blocks = []                                # runs of one language with consecutive indices
    for lang, idx, text in entries:
        if blocks and blocks[-1][0] == lang and blocks[-1][1] + len(blocks[-1][2]) == idx:
            blocks[-1][2].append(text)
        else:
            blocks.append((lang, idx, [text]))
    langs, sizes, body = [], [], bytearray()
    for lang, idx, texts in blocks:
        body += bytes(u16(idx) + [len(texts)])
        for t in texts:
            assert len(t) < 256
            langs.append(lang)
            sizes.append(len(t))
            body += encode(t)
    deltas = [(langs[i] - (langs[i - 1] if i else 0)) & 255 for i in range(len(langs))]
    head = list(b"OJD") + u16(len(langs)) + u16(len(body) >> 16) + u16(len(body) & 0xFFFF)
    return bytes(head + deltas + sizes) + bytes(body)


# ---------------------------------------------------------------- PNG (palette, index 0 clear)
PAL = [(0, 0, 0), (20, 20, 20), (250, 250, 250), (96, 160, 80), (110, 110, 120), (40, 40, 50),
       (150, 110, 60), (70, 70, 80), (60, 120, 220), (230, 200, 40), (230, 130, 40),
       (210, 50, 50), (60, 170, 60), (60, 90, 200), (240, 150, 40), (150, 60, 180),
       (180, 180, 180), (240, 210, 60), (230, 120, 180), (60, 200, 200)]
CLEAR, BLACK, WHITE, FLOOR, WALL, LINE, WOOD, IRON, WATER, YELLOW, ORANGE, RED, GREEN, BLUE, \
    CAT, PURPLE, GREY, GOLD, PINK, CYAN = range(len(PAL))


class Img:
    def __init__(self, w, h, fill=CLEAR):
        self.w, self.h, self.px = w, h, bytearray([fill]) * (w * h)

    def rect(self, x, y, w, h, c, line=None):       # filled box, optional 1-px outline
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                edge = xx in (x, x + w - 1) or yy in (y, y + h - 1)
                self.px[yy * self.w + xx] = line if edge and line is not None else c
        return self

    def save(self, name):
        raw = b"".join(b"\0" + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))

        def chunk(tag, data):
            return struct.pack(">I", len(data)) + tag + data + struct.pack(
                ">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
        png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 3, 0, 0, 0))
               + chunk(b"PLTE", bytes(v for c in PAL for v in c)) + chunk(b"tRNS", b"\0")
               + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(png)


def make_images():
    tile_col = {0: FLOOR, 1: WALL, 2: WOOD, 3: IRON, 4: WATER, 5: YELLOW, 6: ORANGE, 43: BLACK}
    sheet = Img(240, 144)                       # /6_1.png: 10 x 6 tiles of 24 x 24 (60 tiles)
    for i in range(60):
        sheet.rect(i % 10 * 24, i // 10 * 24, 24, 24, tile_col.get(i, GREY), LINE)
    sheet.save("6_1.png")
    objects = [WOOD, GREY, CYAN, RED, GREEN, BLUE, PURPLE, PINK, YELLOW]
    for n, c in enumerate(objects):             # /0.png../8.png replace tiles 50..58
        Img(24, 24).rect(3, 3, 18, 18, c, GOLD if n == 0 else LINE).save("%d.png" % n)
    marks = [(10, 42), (4, 24), (16, 24), (10, 6)]          # down, left, right, up
    hero = Img(26, 52 * 8)                      # /hero.png: frame facing*2 + step, 26 x 52
    for f in range(8):
        hero.rect(3, f * 52 + 4, 20, 46, RED, BLACK)
        x, y = marks[f // 2]
        hero.rect(x + 2 * (f % 2), f * 52 + y, 6, 6, WHITE)
    hero.save("hero.png")
    people = Img(26, 53 * 5)                    # /people.png: 0 villager 1 guard 2 trader 3 cat 4 monster
    for f, c in enumerate([GREEN, BLUE, GOLD, CAT, PURPLE]):
        people.rect(3, f * 53 + 4, 20, 47, c, BLACK).rect(10, f * 53 + 8, 6, 6, WHITE)
    people.save("people.png")
    Img(44, 97).rect(0, 0, 44, 45, BLUE, WHITE).rect(0, 45, 44, 52, CAT, WHITE).save("i3.png")
    corners = Img(16, 64)                       # /i7.png: 4 corner cells of 16 x 16
    for k, (x, y) in enumerate([(0, 0), (12, 0), (0, 12), (12, 12)]):
        corners.rect(x, k * 16 + y, 4, 4, GOLD)
    corners.save("i7.png")
    Img(48, 48).rect(0, 0, 48, 48, CLEAR, WHITE).save("i15.png")     # strike effect 1
    Img(58, 72).rect(0, 0, 58, 72, CLEAR, GOLD).save("i16.png")      # strike effect 2
    Img(120, 48).rect(0, 0, 120, 48, CYAN, WHITE).save("i17.png")    # spell effect 1
    Img(140, 60).rect(0, 0, 140, 60, PINK, WHITE).save("i18.png")    # spell effect 2
    Img(24, 40).rect(0, 0, 24, 20, RED, BLACK).rect(0, 20, 24, 20, CAT, BLACK).save("i19.png")
    menu = Img(72, 100, LINE)                   # /i22.png: battle menu, 5 rows of 20
    for r in range(5):
        menu.rect(2, r * 20 + 1, 68, 18, LINE, GREY)
    menu.save("i22.png")
    for n, c in enumerate([GREEN, PURPLE, PINK]):                    # monsters, frame 0
        Img(48, 64).rect(0, 8, 48, 56, c, BLACK).save("8_%d.png" % n)
    Img(64, 80).rect(0, 0, 64, 80, RED, BLACK).save("9_0.png")       # boss, frame 1


def main():
    for name, data in (("oje", make_oje()), ("ojm", make_ojm()), ("ojd", make_ojd())):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    make_images()


if __name__ == "__main__":
    main()
