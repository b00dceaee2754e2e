#!/usr/bin/env python3
"""Stand-in for an Xtream-style IPTV panel (not the real thing): a small HTTP server on 127.0.0.1 that answers
player_api.php (account info and the get_* actions), xmltv.php, and the live/movie/series stream URLs from its
own data file (panel_data.json), checking the username and password. Streams are short silent WAV files
(a stream marked "broken" answers 404). The guide's programmes are laid out hour by hour around the current time.

    python3 stubs/xtream_panel.py --port 8090 [--data stubs/panel_data.json]

Prints "READY <port>" once it listens."""
import argparse, io, json, os, struct, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote
from xml.sax.saxutils import escape

def wav(seconds, rate=8000):
    frames = b"\x80" * int(seconds * rate)  # 8-bit unsigned mono silence
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(frames)) + frames)

def xmltv(data):
    now = int(time.time()) // 3600 * 3600
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="panel-stub">']
    for c in data["epg_channels"]:
        out.append(f'<channel id="{escape(c["id"])}"><display-name>{escape(c["name"])}</display-name></channel>')
    titles = data["epg_titles"]
    for n, c in enumerate(data["epg_channels"]):
        for h in range(-3, 9):
            start, stop = now + h * 3600, now + (h + 1) * 3600
            fmt = lambda t: time.strftime("%Y%m%d%H%M%S", time.gmtime(t - 3 * 3600)) + " -0300"
            title = titles[(n + h) % len(titles)]
            out.append(f'<programme start="{fmt(start)}" stop="{fmt(stop)}" channel="{escape(c["id"])}">'
                       f'<title lang="pt">{escape(title)}</title><desc lang="pt">{escape(title)} em {escape(c["name"])}.</desc></programme>')
    out.append("</tv>")
    return "\n".join(out).encode()

class Panel(BaseHTTPRequestHandler):
    data = {}

    def log_message(self, *args):
        pass

    def send(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, value, code=200):
        self.send(code, json.dumps(value, ensure_ascii=False).encode())

    def authorized(self, user, password):
        return user == self.data["username"] and password == self.data["password"]

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.split("/") if p]
        d = self.data
        if url.path == "/player_api.php":
            ok = self.authorized(q.get("username"), q.get("password"))
            action = q.get("action")
            if not action:
                if not ok:
                    return self.json({"user_info": {"auth": 0}})
                return self.json({"user_info": dict(d["user_info"], auth=1, username=d["username"]), "server_info": d["server_info"]})
            if not ok:
                return self.json({"user_info": {"auth": 0}}, 401)
            if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
                key = action[4:]
                return self.json([dict(c, parent_id=0) for c in d[key]])
            if action == "get_live_streams":
                return self.json([{k: v for k, v in s.items() if k != "broken"} for s in d["live_streams"]])
            if action == "get_vod_streams":
                return self.json([{k: v for k, v in s.items() if k != "duration_s"} for s in d["vod_streams"]])
            if action == "get_vod_info":
                movie = next((m for m in d["vod_streams"] if str(m["stream_id"]) == q.get("vod_id")), None)
                return self.json({"info": {"name": movie["name"], "duration_secs": movie["duration_s"]}, "movie_data": movie} if movie else {"info": [], "movie_data": []})
            if action == "get_series":
                return self.json([{k: v for k, v in s.items() if k != "seasons"} for s in d["series"]])
            if action == "get_series_info":
                serie = next((s for s in d["series"] if str(s["series_id"]) == q.get("series_id")), None)
                if not serie:
                    return self.json({"seasons": [], "info": [], "episodes": []})
                episodes = {season: [{"id": e["id"], "episode_num": e["episode_num"], "title": e["title"], "season": int(season),
                                      "container_extension": e["container_extension"],
                                      "info": {"duration": time.strftime("%H:%M:%S", time.gmtime(e["duration_s"])), "movie_image": ""}}
                                     for e in eps] for season, eps in serie["seasons"].items()}
                return self.json({"seasons": [{"season_number": int(s)} for s in serie["seasons"]],
                                  "info": {k: v for k, v in serie.items() if k != "seasons"}, "episodes": episodes})
            return self.json({"error": "unknown action"}, 400)
        if url.path == "/xmltv.php":
            if not self.authorized(q.get("username"), q.get("password")):
                return self.send(401, b"", "text/plain")
            return self.send(200, xmltv(d), "application/xml")
        if len(parts) == 4 and parts[0] in ("live", "movie", "series") and self.authorized(parts[1], parts[2]):
            item = parts[3].rsplit(".", 1)[0]
            if parts[0] == "live":
                stream = next((s for s in d["live_streams"] if str(s["stream_id"]) == item), None)
                seconds = d["live_duration_s"]
            elif parts[0] == "movie":
                stream = next((s for s in d["vod_streams"] if str(s["stream_id"]) == item), None)
                seconds = stream and stream["duration_s"]
            else:
                stream = next((e for s in d["series"] for eps in s["seasons"].values() for e in eps if e["id"] == item), None)
                seconds = stream and stream["duration_s"]
            if stream and not stream.get("broken"):
                return self.send(200, wav(seconds), "audio/wav")
        self.send(404, b"", "text/plain")

def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Panel.data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Panel)
    print(f"READY {server.server_address[1]}", flush=True)
    server.serve_forever()

if __name__ == "__main__":
    main()
