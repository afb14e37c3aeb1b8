#!/usr/bin/env python3
"""Stand-in for the TLS server and for Dropbox's HTTP API v2, for local runs and tests.

Usage: python3 stubs/tls_server.py [--port 8089] [--data stubs/tls-data] [--store DIR]

TLS server, HTTP Basic auth against users.json (401 with no body when wrong or missing):
  GET  /api/login              {"TruckId","UserRealName","UserId"} of the user
  GET  /api/installs|states|notes|products   the master data files as they are
  GET  /api/jobs?truckId=T     that truck's open jobs, TimeDisposed = today at the job's "Time"
  POST /api/jobs               a finished job's XML; kept as <store>/sent/<jobID>.xml, after
                               which the job is left out of the job lists
Dropbox, "Authorization: Bearer <token of dropbox.json>" (401 otherwise):
  POST /dropbox/content/2/files/upload   Dropbox-API-Arg {"path"}, body = the file's bytes;
                                         kept as <store>/dropbox/<path>
  POST /dropbox/api/2/files/delete_v2    JSON body {"path"}; 409 when there is no such file
The store is a new temporary folder unless --store is given.
"""
import argparse
import base64
import datetime
import json
import os
import tempfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MASTER_DATA = ("installs", "states", "notes", "products")


def load(data_dir):
    data = {}
    for name in ("users", "jobs", "dropbox") + MASTER_DATA:
        with open(os.path.join(data_dir, name + ".json"), encoding="utf-8") as f:
            data[name] = json.load(f)
    return data


def time_disposed(hhmm):
    """Today's date at the local time "HH:MM", as the server's "/Date(<millis>)/"."""
    hour, minute = (int(part) for part in hhmm.split(":"))
    moment = datetime.datetime.combine(datetime.date.today(), datetime.time(hour, minute))
    return "/Date(%d)/" % int(moment.timestamp() * 1000)


class Handler(BaseHTTPRequestHandler):

    def reply(self, code, body=b"", content_type="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        if body:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        """The user whose name and password the Basic auth header carries, or None."""
        scheme, _, token = (self.headers.get("Authorization") or "").partition(" ")
        if scheme.lower() != "basic":
            return None
        try:
            name, _, password = base64.b64decode(token, validate=True).decode("utf-8").partition(":")
        except ValueError:
            return None
        return next((u for u in self.server.data["users"]
                     if u["Username"] == name and u["Password"] == password), None)

    def do_GET(self):
        url = urlsplit(self.path)
        name = url.path[len("/api/"):] if url.path.startswith("/api/") else None
        if name not in ("login", "jobs") + MASTER_DATA:
            return self.reply(404, {"error": "no such resource"})
        user = self.user()
        if user is None:
            return self.reply(401, headers=[("WWW-Authenticate", 'Basic realm="TLS"')])
        data = self.server.data
        if name == "login":
            return self.reply(200, {k: user[k] for k in ("TruckId", "UserRealName", "UserId")})
        if name in MASTER_DATA:
            return self.reply(200, data[name])
        truck = parse_qs(url.query).get("truckId", [None])[0]
        jobs = []
        for job in data["jobs"]:
            if job["TruckId"] == truck and not os.path.exists(self.sent_path(job["JobId"])):
                out = {k: v for k, v in job.items() if k not in ("TruckId", "Time")}
                out["TimeDisposed"] = time_disposed(job["Time"])
                jobs.append(out)
        self.reply(200, jobs)

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/api/jobs":
            return self.post_job()
        if path in ("/dropbox/content/2/files/upload", "/dropbox/api/2/files/delete_v2"):
            if self.headers.get("Authorization") != "Bearer " + self.server.data["dropbox"]["Token"]:
                return self.reply(401, {"error_summary": "invalid_access_token/"})
            return self.upload() if path.endswith("upload") else self.delete()
        self.reply(404, {"error": "no such resource"})

    def sent_path(self, job_id):
        return os.path.join(self.server.store, "sent", "%d.xml" % int(job_id))

    def post_job(self):
        if self.user() is None:
            return self.reply(401, headers=[("WWW-Authenticate", 'Basic realm="TLS"')])
        xml = self.body()
        try:
            found = ET.fromstring(xml).find(".//{*}jobID")
        except ET.ParseError as e:
            return self.reply(400, "Bad job XML: %s" % e, "text/plain; charset=utf-8")
        if found is None or not (found.text or "").strip().isdigit():
            return self.reply(400, "Bad job XML: no <jobID> number", "text/plain; charset=utf-8")
        job_id = int(found.text)
        if not any(job["JobId"] == job_id for job in self.server.data["jobs"]):
            return self.reply(404, "Unknown job %d" % job_id, "text/plain; charset=utf-8")
        os.makedirs(os.path.dirname(self.sent_path(job_id)), exist_ok=True)
        with open(self.sent_path(job_id), "wb") as f:
            f.write(xml)
        self.reply(200, "OK", "text/plain; charset=utf-8")

    def dropbox_file(self, arg):
        """The stored file for a Dropbox path such as "/TLSImages/a.jpg", or None if unfit."""
        path = arg.get("path", "") if isinstance(arg, dict) else ""
        parts = path.split("/")[1:]
        if not path.startswith("/") or not parts or any(p in ("", ".", "..") for p in parts):
            return None
        return os.path.join(self.server.store, "dropbox", *parts)

    def upload(self):
        try:
            arg = json.loads(self.headers.get("Dropbox-API-Arg") or "")
        except ValueError:
            arg = None
        target = self.dropbox_file(arg)
        if target is None:
            return self.reply(400, {"error_summary": "path/malformed_path/"})
        content = self.body()
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(content)
        self.reply(200, {"name": os.path.basename(target), "path_display": arg["path"], "size": len(content)})

    def delete(self):
        try:
            arg = json.loads(self.body().decode("utf-8"))
        except ValueError:
            arg = None
        target = self.dropbox_file(arg)
        if target is None:
            return self.reply(400, {"error_summary": "path_lookup/malformed_path/"})
        if not os.path.isfile(target):
            return self.reply(409, {"error_summary": "path_lookup/not_found/"})
        os.remove(target)
        self.reply(200, {"metadata": {".tag": "file", "name": os.path.basename(target), "path_display": arg["path"]}})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the TLS server and Dropbox's HTTP API v2")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(here, "tls-data"))
    parser.add_argument("--store", default=None, help="folder for posted XML and uploads (default: a new temp folder)")
    args = parser.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.data = load(args.data)
    server.store = args.store or tempfile.mkdtemp(prefix="tls-standin-")
    os.makedirs(server.store, exist_ok=True)
    print("Store: %s" % server.store)
    print("TLS stand-in listening on http://localhost:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
