#!/usr/bin/env python3
"""STAND-IN for the Manager (ERP) server, which can't be had here.

A small working replacement that serves only the endpoints the app calls, each answer computed
from one JSON data file (operation lines with the snake_case keys of data/model/, the object's
config, the database name, an APK file). It listens on 127.0.0.1 only.

Its licence endpoint always refuses: POST /api/device/resolve answers valid=false with a message
and never issues a device id or token.

    python3 stubs/manager_stub.py [--port 18701] [--data stubs/sample-data.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# /api/proxy/sales/meta?kind=... -> the operation types of that kind's documents.
META_KINDS = {"sales": {2, 16}, "deliveries": {1}}
REFUSAL = "Лицензът не е потвърден: това е заместител на Мениджъра, който не издава лицензи."


def normalize_time(raw):
    """'2026-12-18T10:00:00.5+02:00' -> '2026-12-18 10:00:00', so times compare as text."""
    s = (raw or "").strip().replace("T", " ")
    for sep in (".", "+"):
        s = s.split(sep)[0]
    return s.rstrip("Zz").strip()


def int_param(query, name):
    values = query.get(name)
    return int(values[0]) if values and values[0].strip() else None


def str_param(query, name):
    values = query.get(name)
    return values[0] if values and values[0].strip() else None


def doc_key(line):
    return line.get("operation_type"), line.get("document_number")


class ManagerData:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            raw = json.load(f)
        self.base = os.path.dirname(os.path.abspath(path))
        self.database_name = raw.get("database_name", "")
        self.config = raw.get("config", {})
        self.mobile_app = raw.get("mobile_app")
        self.apk_file = raw.get("apk_file")
        self.lines = raw.get("operations", [])

    def filtered(self, query):
        """Lines filtered by type, document, partner, object and the time window [from, to)."""
        wanted = {
            "operation_type": int_param(query, "operation_type"),
            "document_number": int_param(query, "document_number"),
            "partner_id": int_param(query, "partner_id"),
            "object_id": int_param(query, "object_id"),
        }
        time_from = str_param(query, "user_real_time_from")
        time_to = str_param(query, "user_real_time_to")
        rows = []
        for line in self.lines:
            if any(v is not None and line.get(k) != v for k, v in wanted.items()):
                continue
            t = normalize_time(line.get("user_real_time"))
            if time_from is not None and t < normalize_time(time_from):
                continue
            if time_to is not None and t >= normalize_time(time_to):
                continue
            rows.append(line)
        return rows

    def operations(self, query):
        """One page of the filtered lines."""
        rows = self.filtered(query)
        page = max(int_param(query, "page") or 1, 1)
        size = max(int_param(query, "page_size") or 500, 1)
        return rows[(page - 1) * size: page * size]

    def latest_document(self, query):
        """The lines of the partner's newest document of that type, by user_real_time."""
        rows = self.filtered(query)
        if not rows:
            return []
        newest = {}
        for line in rows:
            key = doc_key(line)
            newest[key] = max(newest.get(key, ""), normalize_time(line.get("user_real_time")))
        latest = max(newest, key=lambda k: newest[k])
        return [line for line in rows if doc_key(line) == latest]

    def sales_meta(self, query):
        """One entry per document of the kind in the window; total = sum of qtty * price_out."""
        types = META_KINDS.get(str_param(query, "kind") or "sales", set())
        docs = {}
        for line in self.filtered(query):
            if line.get("operation_type") not in types:
                continue
            doc = docs.setdefault(doc_key(line), {
                "operation_type": line.get("operation_type"),
                "document_number": line.get("document_number"),
                "document_date": line.get("date"),
                "partner_id": line.get("partner_id") or 0,
                "partner_name": line.get("partner_name"),
                "user_real_time": line.get("user_real_time"),
                "document_total": 0.0,
            })
            if normalize_time(line.get("user_real_time")) > normalize_time(doc["user_real_time"]):
                doc["user_real_time"] = line.get("user_real_time")
            doc["document_total"] += (line.get("qtty") or 0) * (line.get("price_out") or 0)
        for doc in docs.values():
            doc["document_total"] = round(doc["document_total"], 4)
        return list(docs.values())


def make_handler(data):
    class Handler(BaseHTTPRequestHandler):
        def send_json(self, status, body):
            payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def do_POST(self):
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if urlparse(self.path).path == "/api/device/resolve":
                self.send_json(200, {"valid": False, "message": REFUSAL})
            else:
                self.send_json(404, {"message": "not found"})

        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query)
            path = url.path
            if path.startswith("/api/bootstrap/"):
                body = {"valid": True, "config": data.config}
                if data.mobile_app:
                    body["mobile_app"] = data.mobile_app
                self.send_json(200, body)
            elif path == "/api/manager/info":
                self.send_json(200, {"database_name": data.database_name})
            elif path == "/api/mobile-app/apk":
                apk = data.apk_file and os.path.join(data.base, data.apk_file)
                if not apk or not os.path.isfile(apk):
                    self.send_json(404, {"message": "no APK"})
                    return
                with open(apk, "rb") as f:
                    payload = f.read()
                self.send_response(200)
                self.send_header("Content-Type", "application/vnd.android.package-archive")
                self.send_header("Content-Length", str(len(payload)))
                self.end_headers()
                self.wfile.write(payload)
            elif path == "/api/proxy/operations":
                self.send_json(200, data.operations(query))
            elif path == "/api/proxy/operations/latest-document":
                self.send_json(200, data.latest_document(query))
            elif path == "/api/proxy/sales/meta":
                self.send_json(200, data.sales_meta(query))
            else:
                self.send_json(404, {"message": "not found"})

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the Manager server.")
    parser.add_argument("--port", type=int, default=18701)
    parser.add_argument("--data", default=os.path.join(here, "sample-data.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(ManagerData(args.data)))
    print(f"Manager stand-in on http://127.0.0.1:{args.port}/ (data: {args.data})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
