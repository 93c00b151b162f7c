#!/usr/bin/env python3
# Schreibt die Firmware-Dateien (.neh) des Update-Server-Stand-ins: je ein Zip mit einer Intel-HEX
# Datei, deren letzte Zeile die Hardware-Id ist. Die Daten laufen durch jeden Zweig von
# UpdateManager.transformIntelHexContent: zusammenhaengende Zeilen, Teilung bei 512 Bytes, eine
# Adressluecke und ein 04-Satz, der die Speicherbank wechselt.
import os, zipfile

FIRMWARE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files", "UniversialModule", "Firmware")


def record(address, kind, data):
    body = bytes([len(data), address >> 8, address & 0xFF, kind]) + data
    return ":" + (body + bytes([-sum(body) & 0xFF])).hex().upper()


def hex_file(hardware_id, version):
    lines, address, fill = [], 0, version.encode("ascii")
    for size in [12] + [16] * 39:  # 636 Bytes ab 0x0000: Teilung bei 512 mitten in einer Zeile
        lines.append(record(address, 0, (fill * 16)[:size]))
        address += size
    for address in range(0x1000, 0x1040, 16):  # Adressluecke
        lines.append(record(address, 0, bytes(range(address & 0xFF, (address & 0xFF) + 16))))
    lines.append(record(0, 4, bytes([0, 1])))  # Speicherbank 1, Adressen laufen weiter
    for address in range(0x1040, 0x1060, 16):
        lines.append(record(address, 0, bytes([0xA5] * 16)))
    lines.append(record(0, 1, b""))
    return "\n".join(lines + [hardware_id]) + "\n"


for hardware_id, version in [("UM-4000", "1.1"), ("UM-4000", "1.2"), ("UM-5000", "2.0")]:
    with zipfile.ZipFile(os.path.join(FIRMWARE, "%s_%s.neh" % (hardware_id, version)), "w", zipfile.ZIP_DEFLATED) as archive:
        archive.writestr("%s_%s.hex" % (hardware_id, version), hex_file(hardware_id, version))
