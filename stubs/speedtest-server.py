#!/usr/bin/env python3
"""Stand-in for the speed-test servers the app talks to, on this machine only (127.0.0.1, HTTP on 80,
HTTPS on 443): speedtest.net's client config and server list, the listed servers' and the per-country
default servers' random<N>x<N>.jpg downloads and upload.php. Bodies go both ways at --rate Mbit/s, since
loopback is far faster than a phone's link. The test JVM reaches it through stubs/hosts and trusts its
certificate through stubs/truststore.p12 (pom.xml's surefire argLine).

Usage: python3 stubs/speedtest-server.py [--data DIR] [--rate MBITS]
"""
import argparse
import errno
import os
import re
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FOLDERS = ("/speedtest/", "/")  # the listed servers' folder, and JP's default server's root
CHUNK = 64 * 1024
RANDOM_BLOCK = os.urandom(1024 * 1024)


class Pace:
    """Sleeps so that the bytes counted so far take as long as they would at the set rate."""

    def __init__(self, rate):
        self.bytes_per_second = rate * 1e6 / 8
        self.start = time.monotonic()
        self.count = 0

    def add(self, n):
        self.count += n
        ahead = self.count / self.bytes_per_second - (time.monotonic() - self.start)
        if ahead > 0:
            time.sleep(ahead)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    data = os.path.join(HERE, "data")
    rate = 40.0

    def route(self):
        """Returns (folder, file name) of the request's path."""
        path = urlsplit(self.path).path
        folder, _, name = path.rpartition("/")
        return folder + "/", name

    def answer(self, code, body=b"", close=False):
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        if close:
            self.send_header("Connection", "close")
            self.close_connection = True
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        folder, name = self.route()
        if folder == "/" and name in ("speedtest-config.php", "speedtest-servers-static.php"):
            with open(os.path.join(self.data, name), "rb") as f:
                return self.answer(200, f.read())
        size = re.fullmatch(r"random(\d+)x\1\.jpg", name)
        if folder not in FOLDERS or not size:
            return self.answer(404, close=True)
        length = int(size.group(1)) ** 2
        self.send_response(200)
        self.send_header("Content-Type", "image/jpeg")
        self.send_header("Content-Length", str(length))
        self.end_headers()  # the connection stays open for the next request, as HTTP/1.1 has it
        pace = Pace(self.rate)
        while length > 0:
            n = min(CHUNK, length)
            offset = pace.count % len(RANDOM_BLOCK)
            self.wfile.write(RANDOM_BLOCK[offset:offset + n])
            length -= n
            pace.add(n)

    def do_POST(self):
        folder, name = self.route()
        length = int(self.headers.get("Content-Length", 0))
        pace = Pace(self.rate)
        while length > 0:
            read = len(self.rfile.read(min(CHUNK, length)))
            if read == 0:
                return
            length -= read
            pace.add(read)
        if folder not in FOLDERS or name != "upload.php":
            return self.answer(404, close=True)
        self.answer(200, b"size=%d" % pace.count)

    def log_message(self, format, *args):
        pass


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):  # a client that hung up is no error
            super().handle_error(request, client_address)


def serve(port, context=None):
    server = Server(("127.0.0.1", port), Handler)
    if context:
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    parser = argparse.ArgumentParser(description="Speed-test servers' stand-in on 127.0.0.1:80 and :443")
    parser.add_argument("--data", default=Handler.data, help="folder of speedtest-config.php and speedtest-servers-static.php")
    parser.add_argument("--rate", type=float, default=Handler.rate, help="Mbit/s of each download and upload")
    args = parser.parse_args()
    Handler.data, Handler.rate = os.path.abspath(args.data), args.rate
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    try:
        serve(80)
        serve(443, context)
    except OSError as e:
        if e.errno != errno.EADDRINUSE:
            raise
        print("speedtest-server: port in use, the stub already running there serves", file=sys.stderr)
        return
    print("speedtest-server: serving %s at %s Mbit/s" % (Handler.data, Handler.rate), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
