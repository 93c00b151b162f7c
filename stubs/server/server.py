#!/usr/bin/env python3
# STAND-IN: ersetzt den Update- und Benachrichtigungsserver (updates.example, module-vendor.example).
# Ein statischer HTTP-Server, der als Proxy angesprochen wird (-Dhttp.proxyHost=localhost
# -Dhttp.proxyPort=8099): die Anfragezeile traegt die ganze URL, Schema und Host fallen weg, der
# Pfad wird aus files/ geliefert.
import argparse, functools, os, urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class Handler(SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


def main():
    parser = argparse.ArgumentParser(description="Stand-in des Update-Servers")
    parser.add_argument("--port", type=int, default=8099)
    args = parser.parse_args()
    files = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), functools.partial(Handler, directory=files))
    print("Update-Server auf localhost:%d liefert %s" % (args.port, files), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
