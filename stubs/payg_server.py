#!/usr/bin/env python3
"""Stand-in for the pay-as-you-go server (not the real one): it always refuses.

It accepts each connection on loopback and closes it at once, so every pay-as-you-go request
fails and the broker keeps to its own behaviour for an unreachable server. It is only contacted
under a pay-as-you-go license, which cannot exist here.

    python3 stubs/payg_server.py [--port 18443]

The broker uses https://127.0.0.1:18443/v1/collect by default (setting payg.serverUri).
"""
import argparse
import socketserver


class RefusingHandler(socketserver.BaseRequestHandler):
    def handle(self):
        print("refused a connection from %s:%d" % self.client_address, flush=True)
        self.request.close()


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18443)
    args = parser.parse_args()
    print("pay-as-you-go server stand-in (always refuses) on 127.0.0.1:%d" % args.port, flush=True)
    socketserver.ThreadingTCPServer(("127.0.0.1", args.port), RefusingHandler).serve_forever()
