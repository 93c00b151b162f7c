#!/usr/bin/env python3
# STAND-IN: ersetzt ein echtes "Universal Module" am USB-Seriellport. Ein Pseudo-Terminal wird
# unter einem Portnamen verlinkt, den jssc auflistet (Standard /dev/ttyUSB99), und spricht das
# Frame-Protokoll von TransmitionData und CommunicationManager. Die Einstellungsseite des Moduls
# liegt in page/index.html und wird bei Anfrage 0x0C gezippt geliefert. Beenden (Ctrl+C, SIGTERM)
# entfernt den Link: so wird das Abstecken probiert. Der Link braucht root.
import argparse, io, os, signal, sys, time, tty, zipfile

PAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "page", "index.html")
ACK, NACK = 0x0A, 0x15


def checksum(start, control, content):
    return (-(start + len(content) + control + sum(content))) & 0xFFFF


def frame(control, content=b""):
    c = checksum(0x55, control, content)
    return bytes([0x55, len(content) >> 8, len(content) & 0xFF, control]) + content + bytes([c >> 8, c & 0xFF])


def text(value, length):
    return value.encode("ascii").ljust(length, b"\xff")


def initial_settings():
    # Tabelle "Ausgaenge": 4 Zeilen zu 14 Bytes (Code, belegt, aktiv, Name 8, Verzoegerung 2, Stufe 1)
    rows = [bytes([0x10, 1, 1]) + text("Pump", 8) + (250).to_bytes(2, "big") + bytes([3]),
            bytes([0x11, 1, 0]) + text("Valve", 8) + (1000).to_bytes(2, "big") + bytes([7]),
            bytes([0x12]) + b"\xff" * 13, bytes([0x13]) + b"\xff" * 13]
    # Allgemein: Name 12, Intervall 2, Signalton 1
    return b"".join(rows) + text("Module A", 12) + (60).to_bytes(2, "big") + bytes([1])


def website():
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
        archive.write(PAGE, "index.html")
    return buffer.getvalue()


class Module:
    def __init__(self, fd, hardware_id, software_id):
        self.fd, self.hardware_id, self.software_id = fd, hardware_id, software_id
        self.settings = initial_settings()
        self.lines = self.bytes = 0

    def send(self, control, content=b"", delay=0.02):
        time.sleep(delay)
        os.write(self.fd, frame(control, content))
        print("  -> 0x%02X, %d Bytes Inhalt" % (control, len(content)), flush=True)

    def handle(self, control, content):
        print("<- 0x%02X, %d Bytes Inhalt" % (control, len(content)), flush=True)
        if control in (ACK, NACK):
            return
        if control in (0x06, 0x17):
            self.send(ACK)
        elif control == 0x0B:
            self.send(0x0B, self.hardware_id.encode("ascii"))
        elif control == 0x0D:
            self.send(0x0D, self.software_id.encode("ascii"))
        elif control == 0x0C:
            self.send(0x0C, website())
        elif control == 0x02:
            self.send(0x02, self.settings)
        elif control == 0x03:
            self.settings = content
            print("  gespeichert: " + content.hex(" "), flush=True)
            self.send(ACK)
        elif control == 0x30:
            self.lines = self.bytes = 0
            for current in range(1, 6):
                self.send(0x30, current.to_bytes(2, "big") + (5).to_bytes(2, "big"), 0.15)
        elif control == 0x31:
            self.lines += 1
            self.bytes += len(content) - 3
            print("  Zeile %d: Bank %d, Adresse 0x%04X, %d Bytes" % (self.lines, content[0], int.from_bytes(content[1:3], "big"), len(content) - 3), flush=True)
            self.send(ACK, delay=0.005)
        elif control == 0x32:
            print("  Firmware empfangen: %d Zeilen, %d Bytes" % (self.lines, self.bytes), flush=True)
            self.send(ACK)
        else:
            self.send(NACK)

    def run(self):
        buffer = b""
        while True:
            buffer += os.read(self.fd, 4096)
            while buffer:
                if buffer[0] != 0xAA:
                    print("verworfen: 0x%02X" % buffer[0], flush=True)
                    buffer = buffer[1:]
                    continue
                if len(buffer) < 3:
                    break
                total = 6 + (buffer[1] << 8 | buffer[2])
                if len(buffer) < total:
                    break
                data, buffer = buffer[:total], buffer[total:]
                content = data[4:-2]
                if checksum(data[0], data[3], content) != (data[-2] << 8 | data[-1]):
                    print("<- 0x%02X mit falscher Pruefsumme" % data[3], flush=True)
                    self.send(NACK)
                else:
                    self.handle(data[3], content)


def main():
    parser = argparse.ArgumentParser(description="Stand-in eines Universal Module an einem virtuellen Seriellport")
    parser.add_argument("--port", default="/dev/ttyUSB99")
    parser.add_argument("--hardware-id", default="UM-4000")
    parser.add_argument("--software-id", default="1.0")
    args = parser.parse_args()

    if os.path.lexists(args.port):
        sys.exit(args.port + " gibt es schon")
    master, slave = os.openpty()
    tty.setraw(slave)
    os.symlink(os.ttyname(slave), args.port)

    def stop(*_):
        os.remove(args.port)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("Modul %s (Software %s) an %s" % (args.hardware_id, args.software_id, args.port), flush=True)
    Module(master, args.hardware_id, args.software_id).run()


if __name__ == "__main__":
    main()
