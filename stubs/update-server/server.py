#!/usr/bin/env python3
"""Stand-in for the update servers the panel checks (the app's and the system image's firmware
API): GET /api/firmware/<id>?embed=next answers the firmware record <id> as a HAL document
(id, channel, version, version_build, _links.data.href, and with embed=next the record it names
as next under _embedded.next); GET /files/<id>/<name> serves that record's file.

usage: server.py DIR [PORT]   (PORT 0 or left out: any free port; listens on 127.0.0.1)
DIR/firmware.json is a list of records, read again on every request:
  {"id": ..., "channel": ..., "version": ..., "version_build": ..., "file": ..., "next": ...}
"file" (a path relative to DIR) and "next" (another record's id) may be left out; without a file,
the data link answers 404.
The first line written is "update-server http://127.0.0.1:<port>/api/firmware/".
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, quote

ROOT = sys.argv[1]


def records():
    with open(os.path.join(ROOT, "firmware.json")) as f:
        return {r["id"]: r for r in json.load(f)}


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)

    def document(self, rec, all_records, embed_next):
        doc = {k: rec[k] for k in ("id", "channel", "version", "version_build") if k in rec}
        name = os.path.basename(rec.get("file") or rec["id"])
        doc["_links"] = {"self": {"href": self.base() + "/api/firmware/" + quote(rec["id"])},
                         "data": {"href": "%s/files/%s/%s" % (self.base(), quote(rec["id"]), quote(name))}}
        nxt = all_records.get(rec.get("next"))
        if embed_next and nxt is not None:
            doc["_embedded"] = {"next": self.document(nxt, all_records, False)}
        return doc

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        recs = records()
        if len(parts) == 3 and parts[:2] == ["api", "firmware"] and parts[2] in recs:
            embed = "next" in parse_qs(url.query).get("embed", [""])[0].split(",")
            body = json.dumps(self.document(recs[parts[2]], recs, embed)).encode()
            return self.send(200, body, "application/hal+json")
        if len(parts) == 3 and parts[0] == "files" and recs.get(parts[1], {}).get("file"):
            with open(os.path.join(ROOT, recs[parts[1]]["file"]), "rb") as f:
                return self.send(200, f.read(), "application/octet-stream")
        self.send(404, b'{"message": "not found"}', "application/json")

    def log_message(self, fmt, *args):
        sys.stderr.write("update-server: " + (fmt % args) + "\n")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print("update-server http://127.0.0.1:%d/api/firmware/" % server.server_address[1], flush=True)
server.serve_forever()
