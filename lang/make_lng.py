#!/usr/bin/env python3
"""Build src/main/resources/Res/<code>.lng from lang/<code>.txt.

Each .txt file is UTF-8 with exactly 122 lines; line k is text id k.
Each .lng file holds the 122 strings as java.io.DataOutputStream.writeUTF
writes them (2-byte big-endian length, then modified UTF-8), the format
Localizer.loadLanguage reads. Trailing spaces are kept (id 74 ends in one).
"""
import os
import struct
import sys

CODES = ["en", "fr", "it", "de", "es", "cz", "sk"]  # Localizer.languageCodes
COUNT = 122

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources", "Res")


def modified_utf8(s):
    """Encode like Java's writeUTF: UTF-16 units, U+0000 as C0 80."""
    out = bytearray()
    units = s.encode("utf-16-be")
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0x0001 <= c <= 0x007F:
            out.append(c)
        elif c <= 0x07FF:
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    if len(out) > 0xFFFF:
        raise ValueError("string too long for writeUTF")
    return struct.pack(">H", len(out)) + bytes(out)


def read_lines(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    if text.startswith("\ufeff"):
        text = text[1:]
    lines = text.split("\n")
    if lines and lines[-1] == "":
        lines.pop()  # final newline
    return [line[:-1] if line.endswith("\r") else line for line in lines]


def main():
    errors = []
    tables = {}
    for code in CODES:
        path = os.path.join(HERE, code + ".txt")
        lines = read_lines(path)
        if len(lines) != COUNT:
            errors.append("%s: %d lines, expected %d" % (path, len(lines), COUNT))
            continue
        for k, line in enumerate(lines):
            if line == "":
                errors.append("%s: line %d (id %d) is empty" % (path, k + 1, k))
        tables[code] = lines
    if errors:
        for e in errors:
            print("error: " + e, file=sys.stderr)
        return 1

    os.makedirs(OUT, exist_ok=True)
    for code in CODES:
        data = b"".join(modified_utf8(s) for s in tables[code])
        dest = os.path.join(OUT, code + ".lng")
        with open(dest, "wb") as f:
            f.write(data)
        print("wrote %s (%d bytes)" % (os.path.normpath(dest), len(data)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
