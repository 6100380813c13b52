#!/usr/bin/env python3
"""Stand-in for the update server (not the real one), for local runs on loopback only.

It answers every POST with the JSON the broker's update check reads: the latest version it
knows (--latest) and whether the version sent in the request is older. The broker sends
{"id": ..., "version": ...}; the answer is {"updateAvailable": bool, "latestVersion": ...}.
The connection is closed after each answer, as the broker's client waits for that.

    python3 stubs/update_server.py [--port 18080] [--latest 3.0.0]

The broker asks http://127.0.0.1:18080/update by default (setting global.updateServerUri).
"""
import argparse
import json
import re
from http.server import BaseHTTPRequestHandler, HTTPServer


def version_key(version):
    return [int(n) for n in re.findall(r"\d+", version or "")]


class UpdateHandler(BaseHTTPRequestHandler):
    latest = "3.0.0"

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            request = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.send_error(400, "request is not JSON")
            return
        running = request.get("version")
        available = version_key(running) < version_key(self.latest)
        body = json.dumps({"updateAvailable": available, "latestVersion": self.latest}).encode()
        print("update check from id=%s version=%s -> updateAvailable=%s" % (request.get("id"), running, available), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--latest", default=UpdateHandler.latest)
    args = parser.parse_args()
    UpdateHandler.latest = args.latest
    print("update server stand-in on http://127.0.0.1:%d/update (latest %s)" % (args.port, args.latest), flush=True)
    HTTPServer(("127.0.0.1", args.port), UpdateHandler).serve_forever()
