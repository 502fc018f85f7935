# Packer of the game's data: reads src/data/*.txt and writes OUTDIR/SETT/1..11 and OUTDIR/lock.png.
# Usage: python3 src/data/pack.py OUTDIR   (all numbers little-endian)
import ast
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LEVELS = 12


def read_lines(name, comments=True):
    """(line number, text) of the non-empty lines of a data file, '#' comments removed."""
    with open(os.path.join(HERE, name), encoding="latin-1") as f:
        for n, raw in enumerate(f, 1):
            line = raw.rstrip("\r\n")
            if comments and "#" in line:
                line = line[:line.index("#")]
            elif not comments and line.lstrip().startswith("#"):
                line = ""
            if line.strip():
                yield n, line


def num(tok):
    """An integer token; a|b|c is the OR of its parts."""
    v = 0
    for part in tok.split("|"):
        v |= int(part, 0)
    return v


def archive(entries):
    out = struct.pack("<H", len(entries))
    for e in entries:
        out += struct.pack("<I", len(e))
    return out + b"".join(entries)


# ---------------------------------------------------------------- texts (/SETT/10)

def parse_texts():
    sections = {}
    cur = None
    for n, line in read_lines("texts.txt", comments=False):
        s = line.strip()
        if s.startswith("["):
            cur = sections.setdefault(s[1:-1].strip(), {})
            continue
        key, _, text = s.partition(" ")
        text = text.strip()
        if text.startswith('"'):
            text = ast.literal_eval(text)
        cur[int(key)] = text.encode("latin-1")
    return sections


def text_pair(records):
    """(data, offsets) entries for records {id: bytes}: offsets = s16 count, count x s16 end."""
    count = max(records) + 1 if records else 0
    data, ends = b"", []
    for i in range(count):
        data += records.get(i, b"")
        ends.append(len(data))
    assert len(data) < 32768, "text pair too long"
    return data, struct.pack("<h", count) + b"".join(struct.pack("<h", e) for e in ends)


def build_texts():
    sec = parse_texts()
    pairs = [sec["global"]] + [sec.get("level %d" % (l + 1), {}) for l in range(LEVELS)] + [sec["menu"]]
    entries = []
    for records in pairs:
        entries.extend(text_pair(records))
    return archive(entries)


# ---------------------------------------------------------------- tables (/SETT/2 entries 7..19)

def parse_tables():
    tables, blobs = [], {}
    cur = None
    for n, line in read_lines("tables.txt"):
        t = line.split()
        if t[0] == "table":
            cur = [num(t[1]), num(t[2]), []]
            tables.append(cur)
        elif t[0] == "bytes":
            cur = None
            blob = blobs[num(t[1])] = []
        elif cur is not None:
            cur[2].append([num(x) for x in t])
        else:
            blob.extend(num(x) for x in t)
    return tables, blobs


def table_entry(dim, rows):
    if dim == 1:
        vals = [v for r in rows for v in r]
        return struct.pack("<H", len(vals)) + struct.pack("<%dh" % len(vals), *vals)
    out = struct.pack("<H", len(rows))
    for r in rows:
        out += struct.pack("<H", len(r)) + struct.pack("<%dh" % len(r), *r)
    return out


# ---------------------------------------------------------------- sprite sheets

def gen_buildings(sheet):
    """23 building types t: frame 2t built, 2t+1 being built; anims 4t,4t+1 built (side 0/1),
    4t+2,4t+3 being built. Sizes vary a little by type so the types can be told apart."""
    for t in range(23):
        w, h = 22 + 2 * (t % 5), 22 + 3 * (t % 4)
        sheet["frames"].append((w, h, -(w // 2), -(h - 6)))
        sheet["frames"].append((w, h // 2, -(w // 2), -(h // 2 - 4)))
        for k in (0, 0, 1, 1):
            sheet["anims"].append([(2 * t + k, 0, 0, 0)])


def gen_icons(sheet, count):
    """count icon frames drawn centred in 36 px boxes, sizes varying by index."""
    for i in range(count):
        w, h = 14 + (i * 7) % 15, 14 + (i * 5) % 13
        sheet["frames"].append((w, h, -(w // 2), -(h // 2)))
    sheet["anims"].append([(0, 0, 0, 0)])


def new_sheet():
    return {"colors": [], "frames": [], "anims": [], "font": None}


def default_sheet():
    s = new_sheet()
    s["colors"].append(0xFF808080)
    s["frames"] = [(16, 16, -8, -16)] * 8
    s["anims"] = [[(k % 8, 4, 0, 0)] for k in range(24)]
    return s


def parse_sheets():
    sheets, palette = {}, None
    cur = None
    for n, line in read_lines("sheets.txt"):
        t = line.split()
        times = 1
        if t[-1].startswith("x") and t[-1][1:].isdigit():
            times = int(t[-1][1:])
            t = t[:-1]
        if t[0] == "sheet":
            cur = sheets[int(t[1])] = new_sheet()
        elif t[0] == "color":
            cur["colors"].append(int(t[1], 16))
        elif t[0] == "font":
            cur["font"] = (int(t[1]), int(t[2]))
        elif t[0] == "frame":
            cur["frames"].extend([tuple(int(x) for x in t[1:5])] * times)
        elif t[0] == "anim":
            steps = []
            for st in t[1:]:
                p = [int(x) for x in st.split(":")] + [0, 0]
                steps.append(tuple(p[:4]))
            cur["anims"].extend([steps] * times)
        elif t[0] == "gen" and t[1] == "buildings":
            gen_buildings(cur)
        elif t[0] == "gen" and t[1] == "icons":
            gen_icons(cur, int(t[2]))
        elif t[0] == "palette":
            palette = [int(x, 16) for x in t[1:]]
        else:
            raise ValueError("sheets.txt:%d: %s" % (n, line))
    return sheets, palette


def sheet_bytes(s):
    if s["font"]:
        out = bytes([3, 0])                       # FONT | EXTERNAL_PALETTE, no colours
    else:
        out = bytes([0, len(s["colors"])]) + b"".join(struct.pack("<I", c) for c in s["colors"])
    out += struct.pack("<H", len(s["frames"]))
    for w, h, ox, oy in s["frames"]:
        out += struct.pack("<hhhh", w, h, ox, oy)
    out += struct.pack("<H", len(s["anims"]))
    for steps in s["anims"]:
        out += struct.pack("<B", len(steps))
        for f, ticks, dx, dy in steps:
            assert f < len(s["frames"]), "animation uses a missing frame"
            out += struct.pack("<BBbb", f, ticks, dx, dy)
    if s["font"]:
        out += struct.pack("<BB", *s["font"])
    return out


PACKS = {3: (6, 13), 4: (19, 10), 5: (29, 14), 6: (43, 15), 7: (58, 2), 8: (60, 7)}


# ---------------------------------------------------------------- levels (/SETT/9)

OPS = {"look": (12, "hh"), "focus": (15, "h"), "move": (21, "hh"), "anim": (22, "B"),
       "setflags": (23, "i"), "clearflags": (24, "i"), "cmd": (34, "hh"), "cmd3": (35, "hhh"),
       "cmd4": (36, "hhhh"), "act": (37, "h"), "act2": (38, "hh"), "act3": (39, "hhh"),
       "text": (100, "hB"), "fire": (101, "h"), "objective": (105, "hhh")}


def parse_levels():
    lv = {"params": {}, "objs": [], "groups": [], "road": [], "block": []}
    in_scene = False
    for n, line in read_lines("levels.txt"):
        t = line.split()
        if t[0] == "map":
            lv["map"] = (int(t[1]), int(t[2]))
        elif t[0] == "ground":
            lv["ground"] = int(t[1])
        elif t[0] == "road":
            lv["road"].append(tuple(int(x) for x in t[1:4]))
        elif t[0] == "block":
            lv["block"].append(tuple(int(x) for x in t[1:4]))
        elif t[0] == "param":
            lv["params"][t[1]] = t[2:]
            assert len(t) - 2 == LEVELS, "param %s needs %d values" % (t[1], LEVELS)
        elif t[0] == "obj":
            lv["objs"].append(t[1:])
        elif t[0] == "scene":
            in_scene = True
        elif in_scene and t[0] == "group":
            lv["groups"].append((t[1], []))
        elif in_scene and t[0] == "camera":
            lv["groups"][-1][1].append((1, t[1], None, []))
        elif in_scene and t[0] == "actor":
            lv["groups"][-1][1].append((2, t[2], t[1], []))
        elif in_scene and t[0] == "row":
            ops = [op.split() for op in " ".join(t[2:]).split(";") if op.strip()]
            lv["groups"][-1][1][-1][3].append((t[1], ops))
        else:
            raise ValueError("levels.txt:%d: %s" % (n, line))
    return lv


def level_entries(lv, level):
    def v(tok):
        return num(lv["params"][tok[1:]][level]) if tok.startswith("$") else num(tok)

    w, h = lv["map"]
    overlay = bytearray([255] * (w * h))
    for col, r0, r1 in lv["road"]:
        for r in range(r0, r1 + 1):
            overlay[r * w + col] = 0
    bank = bytearray(w * h)
    for col, r0, r1 in lv["block"]:
        for r in range(r0, r1 + 1):
            bank[r * w + col] = 0x30
    script = b""
    for o in lv["objs"]:
        typ, oid, x, y = (v(t) for t in o[:4])
        args = [v(t) for t in o[4:]]
        script += struct.pack("<BhhhB", typ, oid, x, y, len(args))
        script += struct.pack("<%dh" % len(args), *args)
    scene = struct.pack("<B", len(lv["groups"]))
    for key, entries in lv["groups"]:
        scene += struct.pack("<hB", v(key), len(entries))
    for key, entries in lv["groups"]:
        for etype, flags, sprite, rows in entries:
            scene += struct.pack("<BB", etype, v(flags))
            if etype == 2:
                scene += struct.pack("<h", v(sprite))
            scene += struct.pack("<h", len(rows))
            for tick, ops in rows:
                scene += struct.pack("<hB", v(tick), len(ops))
                for op in ops:
                    code, fmt = OPS[op[0]]
                    scene += struct.pack("<B" + fmt, code, *[v(a) for a in op[1:]])
    return [bytes([w, h]), bytes([lv["ground"]] * (w * h)), bytes(overlay),
            bytes(bank), bytes(w * h), script, scene]


# ---------------------------------------------------------------- sounds and the lock image

def wav(freq, ms=100, amp=24):
    """8 kHz, 8-bit mono PCM tone (square wave); freq 0 = silence."""
    n = 8 * ms
    if freq:
        period = 8000 // freq
        pcm = bytes(128 + (amp if (i % period) < period // 2 else -amp) for i in range(n))
    else:
        pcm = bytes([128]) * n
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", n) + pcm
    return b"RIFF" + struct.pack("<I", len(body)) + body


def png(rows):
    """RGBA PNG from rows of (r, g, b, a) tuples."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    h, w = len(rows), len(rows[0])
    raw = b"".join(b"\0" + b"".join(bytes(p) for p in r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def lock_image():
    """A 10x12 padlock: grey shackle over a gold body."""
    clear, grey, gold = (0, 0, 0, 0), (128, 128, 128, 255), (224, 176, 32, 255)
    art = ["..######..", ".##....##.", ".#......#.", ".#......#.", ".#......#.",
           "OOOOOOOOOO", "OOOOOOOOOO", "OOOO..OOOO", "OOOO..OOOO", "OOOOOOOOOO",
           "OOOOOOOOOO", "OOOOOOOOOO"]
    return png([[{".": clear, "#": grey, "O": gold}[c] for c in r] for r in art])


# ---------------------------------------------------------------- main

def main(outdir):
    sett = os.path.join(outdir, "SETT")
    os.makedirs(sett, exist_ok=True)

    def write(name, data):
        with open(os.path.join(sett, name) if name.isdigit() else os.path.join(outdir, name), "wb") as f:
            f.write(data)

    sheets, palette = parse_sheets()
    tables, blobs = parse_tables()
    e2 = [sheet_bytes(sheets[i]) for i in range(6)]
    e2.append(struct.pack("<B", len(palette)) + b"".join(struct.pack("<I", c) for c in palette))
    e2.append(bytes(t[0] for t in tables))                        # 7: table entries
    e2.append(bytes(t[1] for t in tables))                        # 8: their dimensions
    by_entry = dict((t[0], table_entry(t[1], t[2])) for t in tables)
    for k in range(9, 17):
        e2.append(by_entry[k])
    e2.append(b"")                                                # 17: unused
    e2.append(bytes(blobs[18]))
    e2.append(bytes(blobs[19]))
    write("2", archive(e2))
    for pack, (first, count) in PACKS.items():
        write(str(pack), archive([sheet_bytes(sheets.get(s) or default_sheet())
                                  for s in range(first, first + count)]))
    lv = parse_levels()
    write("9", archive([e for l in range(LEVELS) for e in level_entries(lv, l)]))
    write("10", build_texts())
    write("11", archive([wav(220 + 40 * i) for i in range(28)]))
    write("1", archive([b""] * 138 + [wav(440 + 20 * i, 60) for i in range(16)]))
    write("lock.png", lock_image())


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: python3 pack.py OUTDIR")
    main(sys.argv[1])
