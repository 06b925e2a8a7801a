#!/usr/bin/env python3
"""Stand-in licence server, for trying the game's licence check (EnableMRC) on this machine.
It is not the real licence service: it refuses every request. It listens on 127.0.0.1 at the
port given (0: any free port), says on stderr where, logs each request there, and answers every
GET with "invalid", so the game shows "License: invalid" and ends after a key.
Usage: python3 stubs/licence-server.py [PORT]   (default 8099, the port of jad/licence.jad)"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refusal(BaseHTTPRequestHandler):
    def do_GET(self):
        body = b"invalid"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8099), Refusal)
print("licence stand-in listening on 127.0.0.1:%d" % server.server_port, file=sys.stderr, flush=True)
server.serve_forever()
