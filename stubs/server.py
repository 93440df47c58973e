#!/usr/bin/env python3
"""Stand-in for the app's web service (every ServiceImp call under /api/ and the files it names
under /files/) and for the translator host (/V2/Ajax.svc/Translate, /v2/Http.svc/Speak, also
reached as an HTTP proxy). Data comes from catalogue.json next to this file; all state is kept
in memory and every answer is computed from it.

Start: python3 stubs/server.py [port]     (default port 18480, listens on 127.0.0.1 only)
"""
import base64
import io
import json
import math
import os
import struct
import sys
import threading
import time
import wave
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEFAULT_PORT = 18480
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")


def png(w, h, rgb):
	raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))

	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(seconds, freq):
	rate = 8000
	n = int(rate * seconds)
	frames = bytes(int(128 + 90 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
	buf = io.BytesIO()
	w = wave.open(buf, "wb")
	w.setnchannels(1)
	w.setsampwidth(1)
	w.setframerate(rate)
	w.writeframes(frames)
	w.close()
	return buf.getvalue()


def colour(n, shade=1.0):
	n = int(n)
	return tuple(int(((n * k) % 200 + 40) * shade) for k in (67, 131, 199))


def ajson(obj):
	# archive JSON is plain ASCII: the app decodes it in 2 KB pieces
	return json.dumps(obj, ensure_ascii=True, separators=(",", ":")).encode("ascii")


class State:
	def __init__(self, data):
		self.lock = threading.Lock()
		self.start = int(time.time())
		self.port = DEFAULT_PORT
		self.langs = data["languages"]
		self.pkgs = {}
		for p in data["packages"]:
			q = dict(p)
			q["download"] = int(p["download"])
			q["lasttime"] = self.start + int(p["lasttime_offset"])
			self.pkgs[p["id"]] = q
		self.commend = data["commend"]
		self.hot = data["hot"]
		self.localism = data["localism"]
		self.cover_ver = data["cover"]["version"]
		self.ad = data["ad"]
		self.app_version = data["app_version"]
		self.push = [dict(m, timestamp=self.start + i) for i, m in enumerate(data["push"])]
		self.topics = [dict(t) for t in data["share_topics"]]
		self.votes = {}
		self.favs = {}
		for items in self.hot.values():
			for h in items:
				self.votes[h["uid"]] = int(h["vote"])
				self.favs[h["uid"]] = int(h["fav"])
		self.counts_ver = 0
		self.accounts = {}
		self.next_uid = 10001
		self.invites = {}
		self.keycodes = {}
		self.feedback = {}
		self.voices = {}
		self.next_voice = 5001
		self.cache = {}

	def url(self, name):
		return "http://127.0.0.1:%d/files/%s" % (self.port, name)

	def lang_name(self, lang_id):
		for l in self.langs:
			if l["id"] == lang_id:
				return l["name"]
		return ""

	def cached(self, key, stamp, build):
		hit = self.cache.get(key)
		if hit is None or hit[0] != stamp:
			hit = (stamp, build())
			self.cache[key] = hit
		return hit[1]

	def pkg_zip(self, p):
		pid = p["id"]
		buf = io.BytesIO()
		z = zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED)
		doc = {"id": pid, "name": p["name"], "lang_id": p["lang_id"], "download": str(p["download"]), "scene": p["scene"]}
		z.writestr("%s/%s.json" % (pid, pid), ajson(doc))
		z.writestr("%s/images/cover.png" % pid, png(96, 64, colour(pid)))
		for cid, cat in p["scene"].items():
			z.writestr("%s/images/%s.png" % (pid, cid), png(64, 64, colour(cid)))
			z.writestr("%s/images/%s_s.png" % (pid, cid), png(64, 64, colour(cid, 0.6)))
			for sub in cat["scene"].values():
				for sid in sub["statement"]:
					z.writestr("%s/files/%s.mp3" % (pid, sid), wav(0.25, 300 + int(sid) % 500))
		z.close()
		return buf.getvalue()

	def hot_zip(self, t):
		buf = io.BytesIO()
		z = zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED)
		if t == "2":
			loc = self.localism
			z.writestr("localism/lang.json", ajson({l["id"]: {"id": l["id"], "name": l["name"]} for l in loc["lang"]}))
			doc = {}
			for s in loc["statements"]:
				doc[s["uid"]] = {"author": s["author"], "lang_id": s["lang_id"], "subject": s["subject"],
					"text": s["text"], "ctime": str(self.start + int(s["ctime_offset"]))}
				z.writestr("localism/files/%s.mp3" % s["uid"], wav(0.25, 300 + int(s["uid"]) % 500))
			z.writestr("localism/localism.json", ajson(doc))
		else:
			doc = {}
			for h in self.hot[t]:
				uid = h["uid"]
				doc[uid] = {"lang_id": h["lang_id"], "subject": h["subject"], "text": h["text"],
					"vote": str(self.votes.get(uid, 0)), "fav": str(self.favs.get(uid, 0)),
					"author": h["author"], "ctime": str(self.start + int(h["ctime_offset"]))}
				z.writestr("hot%s/files/%s.mp3" % (t, uid), wav(0.25, 300 + int(uid) % 500))
			z.writestr("hot%s/hot%s.json" % (t, t), ajson(doc))
		z.close()
		return buf.getvalue()

	def file(self, name):
		if name == "cover.png":
			return self.cached(name, 0, lambda: png(320, 480, colour(self.cover_ver)))
		base, ext = os.path.splitext(name)
		kind, _, key = base.partition("_")
		if ext == ".png" and kind in ("icon", "commend") and key in self.pkgs:
			if kind == "icon":
				return self.cached(name, 0, lambda: png(48, 32, colour(key)))
			return self.cached(name, 0, lambda: png(320, 80, colour(key, 0.8)))
		if ext == ".zip" and kind == "pkg" and key in self.pkgs and "scene" in self.pkgs[key]:
			p = self.pkgs[key]
			return self.cached(name, p["download"], lambda: self.pkg_zip(p))
		if ext == ".zip" and kind == "hot" and key in ("0", "1", "2"):
			return self.cached(name, self.counts_ver, lambda: self.hot_zip(key))
		return None

	# ---- api calls: each returns (ok, message) ----

	def pkg_entry(self, p):
		return {"id": p["id"], "name": p["name"], "fee": p["fee"], "type": p["type"], "lang_id": p["lang_id"],
			"download": str(p["download"]), "lasttime": str(p["lasttime"]), "star": p["star"],
			"cover": self.url("icon_%s.png" % p["id"])}

	def api_lang_list(self, req):
		return True, {"list": [{"id": l["id"], "type": l["type"], "name": l["name"]} for l in self.langs]}

	def api_package_list(self, req):
		t = str(req.get("type", "0"))
		ps = [p for p in self.pkgs.values() if t == "0" or p["type"] == t]
		ps.sort(key=lambda p: -p["lasttime"])
		return True, {"list": [self.pkg_entry(p) for p in ps]}

	def api_commend_list(self, req):
		out = []
		for pid in self.commend:
			p = self.pkgs[pid]
			out.append({"id": pid, "name": p["name"], "download": str(p["download"]), "lasttime": str(p["lasttime"]),
				"cover": self.url("commend_%s.png" % pid), "icon": self.url("icon_%s.png" % pid)})
		return True, {"list": out}

	def api_hot(self, req):
		t = str(req.get("hot_type", ""))
		if t not in ("0", "1", "2"):
			return False, "unknown hot type"
		return True, {"hot_type": t, "lasttime": str(self.start), "uri": self.url("hot_%s.zip" % t)}

	def api_cover(self, req):
		return True, {"lasttime": self.cover_ver, "cover_url": self.url("cover.png")}

	def api_ad(self, req):
		return True, {"subject": self.ad["subject"], "url": self.ad["url"]}

	def count(self, table, req):
		uid = str(req.get("uid", ""))
		if not uid:
			return False, "missing uid"
		table[uid] = table.get(uid, 0) + 1
		self.counts_ver += 1
		return True, {"uid": uid, "count": str(table[uid])}

	def api_vote(self, req):
		return self.count(self.votes, req)

	def api_fav(self, req):
		return self.count(self.favs, req)

	def api_license(self, req):
		return False, "invalid key"

	def api_feedback_send(self, req):
		dev = str(req.get("device_id", ""))
		try:
			text = base64.b64decode(str(req.get("msg_content", ""))).decode("utf-8")
		except Exception:
			return False, "invalid content"
		if not text.strip():
			return False, "empty content"
		now = int(time.time())
		conv = self.feedback.setdefault(dev, [])
		conv.append({"from_user": True, "msg_content": text, "timestamp": now})
		conv.append({"from_user": False, "msg_content": "感谢反馈：" + text.split()[0][:20], "timestamp": now + 1})
		return True, {}

	def api_push(self, req):
		try:
			last = int(str(req.get("last_timestamp", "0")) or 0)
		except ValueError:
			last = 0
		kind = req.get("msg_type")
		if kind == "feedback":
			items = [m for m in self.feedback.get(str(req.get("device_id", "")), []) if not m["from_user"]]
		elif kind == "notification":
			items = self.push
		else:
			return False, "unknown msg_type"
		items = [m for m in items if m["timestamp"] > last]
		if not items:
			return False, "no message"
		m = max(items, key=lambda m: m["timestamp"])
		return True, {"msg_content": m["msg_content"], "timestamp": str(m["timestamp"]), "command": m.get("command", "")}

	def api_feedback_list(self, req):
		conv = self.feedback.get(str(req.get("device_id", "")), [])
		return True, [{"from_user": m["from_user"], "msg_content": m["msg_content"], "timestamp": str(m["timestamp"])}
			for m in sorted(conv, key=lambda m: m["timestamp"])]

	def api_check_update(self, req):
		v = self.app_version
		return True, {"ver": v["ver"], "intro": v["intro"], "url": v["url"]}

	def api_invite(self, req):
		phone = str(req.get("phone", ""))
		if not phone.isdigit():
			return False, "手机号码格式错误"
		self.invites.setdefault(phone, []).append(str(req.get("flag", "")))
		return True, {}

	def api_keycode(self, req):
		phone = str(req.get("phone", ""))
		self.keycodes[phone] = self.keycodes.get(phone, 0) + 1
		return True, {}

	def api_share_list(self, req):
		return True, {"list": [{"lang_id": t["lang_id"], "lang_name": self.lang_name(t["lang_id"]), "subject": t["subject"],
			"text": t["text"], "share_user_count": str(t["share_user_count"])} for t in self.topics]}

	def upload_voice(self, query, body):
		name = query.get("file_name", [""])[0]
		vid = str(self.next_voice)
		self.next_voice += 1
		self.voices[vid] = {"device_id": query.get("device_id", [""])[0], "name": name, "data": body}
		return True, {"voice_id": vid, "voice_name": name}

	def api_record_item(self, req):
		if str(req.get("voice_id", "")) not in self.voices:
			return False, "unknown voice"
		subject, lang_id = str(req.get("subject", "")), str(req.get("lang_id", ""))
		for t in self.topics:
			if t["subject"] == subject and t["lang_id"] == lang_id:
				break
		else:
			t = {"lang_id": lang_id, "subject": subject, "text": str(req.get("text", "")), "share_user_count": 0}
			self.topics.append(t)
		t["share_user_count"] += 1
		return True, {"share_user_count": str(t["share_user_count"])}

	def api_register(self, req):
		email, pw = str(req.get("email", "")), str(req.get("password", ""))
		if email in self.accounts:
			return False, "该邮箱已被注册"
		acc = {"uid": str(self.next_uid), "uname": email.split("@")[0], "password": pw}
		self.next_uid += 1
		self.accounts[email] = acc
		return True, {"uid": acc["uid"], "uname": acc["uname"]}

	def api_login(self, req):
		acc = self.accounts.get(str(req.get("email", "")))
		if acc is None or acc["password"] != str(req.get("password", "")):
			return False, "邮箱或密码错误"
		return True, {"uid": acc["uid"], "uname": acc["uname"]}

	def api_archive(self, req):
		if str(req.get("state", "0")) == "1":
			return self.api_archive_confirm(req)
		p = self.pkgs.get(str(req.get("uid", "")))
		if p is None:
			return False, "语言包不存在"
		if float(p["fee"]) > 0:
			return False, "该语言包需要购买"
		if p["lasttime"] > time.time() or "scene" not in p:
			return False, "该语言包即将上线"
		return True, {"uri": self.url("pkg_%s.zip" % p["id"])}

	def api_archive_confirm(self, req):
		p = self.pkgs.get(str(req.get("uid", "")))
		if p is None:
			return False, "语言包不存在"
		p["download"] += 1
		return True, {"download": str(p["download"])}


def translator(path, query):
	q = {k: v[0] for k, v in parse_qs(query).items()}
	text = q.get("text", "")
	if path == "/v2/ajax.svc/translate":
		s = "[%s>%s] %s" % (q.get("from", ""), q.get("to", ""), text)
		return "application/json; charset=utf-8", json.dumps(s, ensure_ascii=False).encode("utf-8")
	return "audio/wav", wav(0.2 + 0.04 * len(text), 440)


class Handler(BaseHTTPRequestHandler):
	state = None

	def log_message(self, fmt, *args):
		pass

	def reply(self, code, ctype, body):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(body)

	def not_found(self):
		self.reply(404, "text/plain", b"not found")

	def body(self):
		if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
			out = b""
			while True:
				size = int(self.rfile.readline().split(b";")[0].strip(), 16)
				if size == 0:
					while self.rfile.readline().strip():
						pass
					return out
				out += self.rfile.read(size)
				self.rfile.readline()
		return self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))

	def route(self):
		u = urlsplit(self.path)
		lower = u.path.lower()
		if lower in ("/v2/ajax.svc/translate", "/v2/http.svc/speak"):
			if self.command == "POST":
				self.body()
			ctype, data = translator(lower, u.query)
			return self.reply(200, ctype, data)
		st = self.state
		if self.command in ("GET", "HEAD") and u.path.startswith("/files/"):
			with st.lock:
				data = st.file(u.path[len("/files/"):])
			if data is None:
				return self.not_found()
			ctype = "image/png" if u.path.endswith(".png") else "application/zip"
			return self.reply(200, ctype, data)
		if self.command == "POST" and u.path.startswith("/api/"):
			name = u.path[len("/api/"):]
			raw = self.body()
			if name == "upload_voice":
				with st.lock:
					ok, msg = st.upload_voice(parse_qs(u.query), raw)
			else:
				fn = getattr(st, "api_" + name, None)
				if fn is None:
					return self.not_found()
				try:
					req = json.loads(raw.decode("utf-8") or "{}")
				except ValueError:
					return self.reply(400, "text/plain", b"bad json")
				if not isinstance(req, dict):
					return self.reply(400, "text/plain", b"bad json")
				with st.lock:
					ok, msg = fn(req)
			env = {"data": {"ret": "1" if ok else "0", "message": msg}}
			return self.reply(200, "application/json; charset=utf-8", json.dumps(env).encode("utf-8"))
		self.not_found()

	do_GET = do_POST = do_HEAD = route


def main():
	port = int(sys.argv[1]) if len(sys.argv) > 1 else DEFAULT_PORT
	with open(DATA_FILE, encoding="utf-8") as f:
		state = State(json.load(f))
	server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
	state.port = server.server_address[1]
	Handler.state = state
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass
	server.server_close()


if __name__ == "__main__":
	main()
