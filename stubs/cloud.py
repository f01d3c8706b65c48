#!/usr/bin/env python3
"""Stand-in for the zones' cloud API (api.php?action=...) and the REST gateway API that the app calls.

Neither real server can be had here. This one keeps its state in memory, seeded from cloud_data.json,
and computes every answer from that state and the request. The licence and trial checks
(gateway_activate, gateway_register_zone) always refuse.

    python3 stubs/cloud.py [port] [data.json]      (port 8000 by default, on localhost)
"""
import datetime
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def load_state(path):
    with open(path, encoding="utf-8") as f:
        state = json.load(f)
    now = int(time.time() * 1000)
    for zone in state["zones"]:
        for sale in zone["sales"]:
            sale.setdefault("timestamp", now)  # seeded sales without a time are of today
        zone.setdefault("pending_orders", {})
    return state


def digits(phone):
    return "".join(c for c in str(phone) if c.isdigit())


class Cloud:
    def __init__(self, state):
        self.state = state

    def zone(self, code):
        return next((z for z in self.state["zones"] if z["code"] == code), None)

    def live_zone(self, code):
        z = self.zone(code)
        return z if z and not z.get("deleted") else None

    # --- api.php actions: each returns (status, body) ---
    def gateway_activate(self, p):
        return 403, {"success": False, "error": "LICENSE_REQUIRED",
                     "message": "Licence requise : activation refusée par ce serveur."}

    def gateway_register_zone(self, p):
        return 403, {"success": False, "error": "TRIAL_UNAVAILABLE",
                     "message": "Essai gratuit indisponible : création de zone refusée par ce serveur."}

    def lookup_zone_by_phone(self, p):
        wanted = digits(p.get("phone", ""))[-8:]
        for z in self.state["zones"]:
            if len(wanted) == 8 and not z.get("deleted") and digits(z["owner_phone"])[-8:] == wanted:
                return 200, {"success": True, "zone_code": z["code"], "zone_name": z["name"]}
        return 404, {"success": False, "message": "Aucune zone trouvée pour ce numéro."}

    def gateway_sync(self, p):
        z = self.zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        if z.get("deleted"):
            return 404, {"success": False, "error": "ZONE_DELETED", "deleted": True}
        z["last_device"] = p.get("device_id", "")
        return 200, {"success": True, "name": z["name"]}

    def gateway_pending_sms(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        return 200, {"success": True, "sms": [{"id": s["id"], "phone": s["phone"], "message": s["message"]}
                                               for s in z["queued_sms"]]}

    def gateway_mark_sms_sent(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        done = set(p.get("ids", [])) | set(p.get("failed_ids", []))
        z["queued_sms"] = [s for s in z["queued_sms"] if s["id"] not in done]
        return 200, {"success": True, "marked": len(done)}

    def gateway_pull_tickets(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        tickets = [{"id": t["id"], "plan_code": t["plan_code"], "ticket_code": t["ticket_code"]}
                   for t in z["tickets"] if t.get("reserve") and not t.get("acked")]
        return 200, {"success": True, "plans": z["plans"], "tickets": tickets}

    def gateway_ack_tickets(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        ids = set(p.get("ticket_ids", []))
        for t in z["tickets"]:
            if t["id"] in ids:
                t["acked"] = True
        return 200, {"success": True, "acked": len(ids)}

    def sync_offline_sales(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        known = {s.get("reference") for s in z["sales"]}
        stored = 0
        for s in p.get("sales", []):
            if s.get("reference") in known:
                continue
            z["sales"].append(dict(s, payment_method="OM_OFFLINE"))
            known.add(s.get("reference"))
            stored += 1
        return 200, {"success": True, "stored": stored}

    def gateway_process_sms(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        ref = str(p.get("reference", ""))
        seen = next((s for s in z["sales"] if s.get("reference") == ref), None)
        if seen:
            return 409, {"success": False, "already_processed": True, "ticket_code": seen.get("ticket_code", "")}
        amount = float(p.get("amount", 0))
        plan = next((pl for pl in z["plans"]
                     if pl["p"] <= amount <= pl["p"] + max(50, pl["p"] * 0.02)), None)
        if plan is None:
            return 400, {"success": False, "error": "UNKNOWN_AMOUNT", "message": "Aucun forfait pour ce montant"}
        ticket = next((t for t in z["tickets"] if t["plan_code"] == plan["id"]
                       and not t.get("reserve") and not t.get("sold")), None)
        if ticket is None:
            z["pending_orders"][ref] = {"plan": plan["id"], "amount": amount, "phone": p.get("sender_phone", "")}
            return 200, {"success": False, "error": "OUT_OF_STOCK", "waiting_stock": True}
        ticket["sold"] = True
        z["sales"].append({"payment_method": "OM", "amount": amount, "plan": plan["id"],
                           "ticket_code": ticket["ticket_code"], "reference": ref,
                           "phone": p.get("sender_phone", ""), "timestamp": int(time.time() * 1000)})
        return 200, {"success": True, "ticket_code": ticket["ticket_code"], "plan_name": plan["n"]}

    def cancel_pending_order(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        order = z["pending_orders"].pop(str(p.get("reference", "")), None)
        return 200, {"success": order is not None}

    def gateway_update_sms_status(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        sales = [s for s in z["sales"] if s.get("ticket_code") == p.get("ticket_code")]
        for s in sales:
            s["sms_status"] = p.get("status", "")
        return 200, {"success": True, "updated": len(sales)}

    def gateway_sales(self, p):
        z = self.live_zone(p.get("zone", ""))
        if z is None:
            return 404, {"success": False, "error": "ZONE_NOT_FOUND"}
        day = p.get("date", "")
        sales = [{"payment_method": s["payment_method"], "amount": s["amount"],
                  "ticket_code": s.get("ticket_code", "")} for s in z["sales"]
                 if datetime.datetime.fromtimestamp(s["timestamp"] / 1000).strftime("%Y-%m-%d") == day]
        return 200, {"success": True, "sales": sales}

    # --- REST gateway API ---
    def rest(self, method, path, body):
        if method == "POST" and path == "/api/gateway/incoming-sms":
            self.state.setdefault("rest_inbox", []).append(body)
            return 200, {"success": True, "received": len(self.state["rest_inbox"])}
        if method == "GET" and path == "/api/gateway/pending-sms":
            return 200, [c for c in self.state["rest_outbox"] if "status" not in c]
        if method == "POST" and path == "/api/gateway/confirm-sms":
            cmd = next((c for c in self.state["rest_outbox"] if c["id"] == body.get("command_id")), None)
            if cmd is None:
                return 404, {"success": False, "error": "UNKNOWN_COMMAND"}
            cmd["status"] = body.get("status", "")
            return 200, {"success": True}
        if method == "GET" and path == "/api/gateway/ping":
            return 200, {"success": True, "time": int(time.time())}
        return 404, {"success": False, "error": "NOT_FOUND"}


ACTIONS = ("gateway_activate", "gateway_register_zone", "lookup_zone_by_phone", "gateway_sync",
           "gateway_pending_sms", "gateway_mark_sms_sent", "gateway_pull_tickets", "gateway_ack_tickets",
           "sync_offline_sales", "gateway_process_sms", "cancel_pending_order", "gateway_update_sms_status",
           "gateway_sales")


def make_handler(cloud):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            data = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def handle_any(self, method):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            body = {}
            length = int(self.headers.get("Content-Length") or 0)
            if length:
                try:
                    body = json.loads(self.rfile.read(length).decode("utf-8"))
                except ValueError:
                    return self.answer(400, {"success": False, "error": "BAD_JSON"})
            if url.path.startswith("/api/gateway/"):
                if self.headers.get("Authorization") != "Bearer " + cloud.state["api_key"]:
                    return self.answer(401, {"success": False, "error": "UNAUTHORIZED"})
                return self.answer(*cloud.rest(method, url.path, body))
            action = query.get("action", "")
            if action not in ACTIONS:
                return self.answer(400, {"success": False, "error": "UNKNOWN_ACTION"})
            params = dict(query)
            params.update(body if isinstance(body, dict) else {})
            return self.answer(*getattr(cloud, action)(params))

        def do_GET(self):
            self.handle_any("GET")

        def do_POST(self):
            self.handle_any("POST")

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    data = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "cloud_data.json")
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(Cloud(load_state(data))))
    print(f"Stand-in cloud on http://localhost:{port}/api.php", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
