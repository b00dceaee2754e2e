#!/usr/bin/env python3
"""Stand-in for the licence server (not the real thing): it always refuses. It answers every
GET /v1/license?device=...&app=... with HTTP 403 and an unsigned refusal, which the app shows on its
blocked screen; it holds no signing key, so it can never grant use. Other paths answer 404.

    python3 stubs/license_server.py --port 8091

Prints "READY <port>" once it listens and "LICENSE <device>" for each licence request."""
import argparse, json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

class Refuse(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/v1/license":
            self.send_response(404); self.end_headers(); return
        device = parse_qs(url.query).get("device", ["?"])[0]
        print(f"LICENSE {device}", flush=True)
        body = json.dumps({"status": "NOT_ACTIVATED", "message": f"Aparelho {device} não ativado"}, ensure_ascii=False).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8091)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Refuse)
    print(f"READY {server.server_address[1]}", flush=True)
    server.serve_forever()

if __name__ == "__main__":
    main()
