#!/usr/bin/env python3
"""Stand-in for the app's back end (not the real servers), for tests and the start command.

Serves, on 127.0.0.1:80, the files of the hosts that the app names from the folder of the same
name beside this file (stubs/hosts points those names at this machine), and answers the app's
scripts from state kept in memory:
  deviceid/deviceId.php     registers a MacAddress and makes a PIN, written to the log file
  deviceid/checkPinCode.php checks that PIN
  deviceid/GetDeviceID.php  "access" when paid, "success" within EndTrial, "succeed" after it
  deviceid/selectEmail.php  the registered e-mail
  deviceid/cancel.php       "Cancelled" for the registered e-mail, and removes the registration
  deviceid/getUser.php, deviceid/saveUser.php   the IPTV user of a MacAddress
  api.stripe.com/v1/tokens  card token stand-in (TLS on 127.0.0.1:443, api.stripe.com.pem):
                            makes a token from the posted card and logs its last four digits
                            and expiry
  charge1.php               billing stand-in: logs the charge and answers "unpaid" unless a
                            test's own call to /stub/billing (accept=1) set it to accept; then
                            the e-mail is paid
Usage: server.py LOGFILE
"""
import datetime
import http.server
import json
import os
import random
import secrets
import ssl
import sys
import threading
import urllib.parse

ROOT = os.path.dirname(os.path.abspath(__file__))
LOG = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "server.log")
DATE = "%Y-%m-%d %H:%M:%S"
TRIAL = datetime.timedelta(days=10)

lock = threading.Lock()
devices = {}   # MacAddress -> registration
users = {}     # MacAddress -> (Username, Password)
billing = {"accept": False}


def log(line):
    with open(LOG, "a") as f:
        f.write(line + "\n")


def register(p):
    now = datetime.datetime.now()
    # the trial never runs past ten days from the first registration
    end = now + TRIAL
    try:
        end = min(end, datetime.datetime.strptime(p.get("EndTrial", ""), DATE))
    except ValueError:
        pass
    old = devices.get(p.get("MacAddress"))
    if old:
        end = min(end, old["EndTrial"])
    pin = "%04d" % random.randrange(10000)
    devices[p.get("MacAddress")] = {"DeviceID": p.get("DeviceID"), "Email": p.get("Email", ""),
                                    "RegDate": p.get("RegDate"), "EndTrial": end,
                                    "Paid": old["Paid"] if old else False, "Pin": pin}
    log("To %s: your activation PIN is %s" % (p.get("Email"), pin))
    return "We sent your activation PIN to " + p.get("Email", "")


def check_pin(p):
    device = devices.get(p.get("MacAddress"))
    if device and device["Pin"] == p.get("PinCode"):
        return "success"
    return "Invalid pin code"


def device_state(p):
    device = devices.get(p.get("MacAddress"))
    if not device:
        return "not registered"
    if device["Paid"]:
        return "access"
    return "success" if datetime.datetime.now() <= device["EndTrial"] else "succeed"


def cancel(p):
    device = devices.get(p.get("MacAddress"))
    if device and device["Email"] == p.get("Email"):
        del devices[p.get("MacAddress")]
        return "Cancelled"
    return "Not found"


def charge(p):
    log("Charge %s for %s days: %s" % (p.get("EmailAddress"), p.get("Period"),
                                       "accepted" if billing["accept"] else "unpaid"))
    if not billing["accept"]:
        return "unpaid"
    for device in devices.values():
        if device["Email"] == p.get("EmailAddress"):
            device["Paid"] = True
    return "success"


def token(p):
    card = {"object": "card", "id": "card_" + secrets.token_hex(12), "last4": p.get("card[number]", "")[-4:],
            "exp_month": int(p.get("card[exp_month]")), "exp_year": int(p.get("card[exp_year]"))}
    log("Token for card ending %s, expiring %s/%s" % (card["last4"], card["exp_month"], card["exp_year"]))
    return json.dumps({"id": "tok_" + secrets.token_hex(12), "object": "token", "livemode": False,
                       "created": int(datetime.datetime.now().timestamp()), "used": False, "card": card})


def user(p):
    found = users.get(p.get("MacAddress"))
    return "%s\t%s\n" % found if found else ""


def save_user(p):
    users[p.get("MacAddress")] = (p.get("Username", ""), p.get("Password", ""))
    return user(p)


def set_billing(p):
    billing["accept"] = p.get("accept") == "1"
    return "accept" if billing["accept"] else "unpaid"


SCRIPTS = {
    "/tv/deviceid/deviceId.php": register,
    "/tv/deviceid/checkPinCode.php": check_pin,
    "/tv/deviceid/GetDeviceID.php": device_state,
    "/tv/deviceid/selectEmail.php": lambda p: devices.get(p.get("MacAddress"), {}).get("Email", ""),
    "/tv/deviceid/cancel.php": cancel,
    "/tv/deviceid/getUser.php": user,
    "/tv/deviceid/saveUser.php": save_user,
    "/tv/charge1.php": charge,
    "/v1/tokens": token,
    "/stub/billing": set_billing,
}


class Handler(http.server.BaseHTTPRequestHandler):

    def answer(self, params):
        url = urllib.parse.urlsplit(self.path)
        params.update(urllib.parse.parse_qsl(url.query))
        if url.path in SCRIPTS:
            with lock:
                body = SCRIPTS[url.path](params).encode()
            kind = "text/plain; charset=utf-8"
        else:
            host = self.headers.get("Host", "").split(":")[0]
            path = os.path.normpath(os.path.join(ROOT, host, urllib.parse.unquote(url.path).lstrip("/")))
            if not path.startswith(os.path.join(ROOT, host) + os.sep) or not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, "rb") as f:
                body = f.read()
            kind = "application/octet-stream"
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        self.answer(dict(urllib.parse.parse_qsl(self.rfile.read(length).decode())))

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    tls = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(ROOT, "api.stripe.com.pem"))
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    http.server.ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
