#!/usr/bin/env python3
"""Stand-in for the app's server, which cannot be had.

The app reads every screen from a server at http://127.0.0.1:8310/api
(string resource api_url). This script replaces that server for development and tests: it answers
every command the app sends (GET /api?cmd=...) by doing the real work on data.json -- paging,
filtering by id, date and category, judging results by the clock, checking passwords and SMS codes,
keeping users, quiz answers, lottery draws and records in memory while it runs. No canned answers.
Placeholder images (solid colours) are served from img/ as /img/NAME.png.

Start:  python3 stubs/server/server.py [--port 8310] [--opening yyyy-mm-dd] [--seed N]
Listens on 127.0.0.1 only; logs each request and each SMS code it issues to stderr.
Python 3 standard library only.

Every answer is HTTP 200 with a JSON body {"code":200,...} or, on refusal, {"code":N,"msg":"..."}
(codes as in helper/ErrorMessage.java); `gift` answers an HTML page.

Dates: data.json dates matches, news, diaries, comments and records by day number "d" from the
opening day (day 0) plus a time of day "t"; the opening day defaults to three days before today.
data.json keys: matches {id, c=category, d, t, l=length hh:mm:ss, m=match name, ch=channels,
g=gold, lp=live page, sp=see-point, r=ranks [[country, player, score]] or s=[c1, score1, c2,
score2], q=quiz {ty=guessType, t=title, o=options, a=answer index}}; news {id, ty=type, c, d, t,
ti=title, f=from, b=body, i=image, al=album [[title, image]], u=url, s=1 for getspeakers};
images are colour names of img/*.png.
"""
import argparse
import datetime as dt
import html
import json
import math
import os
import random
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FMT = "%Y-%m-%d %H:%M:%S"
LETTERS = "ABCD"
MOBILE = re.compile(r"1\d{10}")
PASSWORD = re.compile(r"[A-Za-z0-9_]{6,20}")
CODE_LIFE = dt.timedelta(minutes=10)
MSG = {404: "访问失败", 410: "手机号码格式错误", 412: "密码为6-20位字母、数字、下划线组成",
       413: "手机验证码必须为6位数字", 414: "你申请的手机验证码已失效，请重新申请!", 416: "用户名已存在",
       418: "该手机号尚未注册", 420: "用户不存在或登录已过期，请重新登录", 422: "更新头像失败",
       423: "很遗憾，您的答案不正确，下次再努力！", 426: "用户名或密码错误", 427: "很遗憾，没有中奖",
       428: "您获得了再来一次的机会，加油，惊喜等着您！", 429: "您已经答过此题，不能重复答题",
       430: "今天无答题", 432: "您已提交竞猜，请等待结果", 801: "参数错误", 999: "处理失败"}

LOCK = threading.Lock()
D = {}          # data.json plus indexes
USERS = {}      # userid -> user
CODES = {}      # mobile -> (sms code, expiry)
ANSWERS = {}    # (userid, question id) -> [option id, settled]
RNG = random.Random()
STATE = {"host": "127.0.0.1:8310", "opening": None, "rec": 100}
CMDS = {}


def log(*args):
    print(dt.datetime.now().strftime("%H:%M:%S"), *args, file=sys.stderr, flush=True)


class Refusal(Exception):
    def __init__(self, code, msg=None):
        super().__init__(code)
        self.code, self.msg = code, msg or MSG.get(code, "处理失败")


def need(ok, code, msg=None):
    if not ok:
        raise Refusal(code, msg)


def cmd(f):
    CMDS[f.__name__] = f
    return f


# ---- time, images, paging -------------------------------------------------------------------

def now():
    return dt.datetime.now()


def at(day, hm):
    h, m = map(int, hm.split(":"))
    return dt.datetime.combine(STATE["opening"] + dt.timedelta(days=day), dt.time(h, m))


def fmt(t):
    return t.strftime(FMT)


def img(name):
    return "http://%s/img/%s.png" % (STATE["host"], name) if name else ""


def num(q, key, default):
    v = q.get(key, "")
    if v == "":
        return default
    need(re.fullmatch(r"-?\d{1,9}", v), 801, "参数错误: " + key)
    return int(v)


def paged(items, q, size=20):
    """One page of items: `page` is the page served, `total` the number of pages."""
    page, size = max(1, num(q, "page", 1)), num(q, "pagesize", 0) or size
    need(size > 0, 801)
    return {"page": page, "total": math.ceil(len(items) / size),
            "data": items[(page - 1) * size:page * size]}


def get(index, q, what):
    item = D[index].get(q.get("id", ""))
    need(item, 404, "没有找到该%s" % what)
    return item


# ---- data ------------------------------------------------------------------------------------

def load(path):
    with open(path, encoding="utf-8") as f:
        D.update(json.load(f))
    for key in ("news", "diaries", "comments", "venues"):
        for x in D[key]:
            x["time"] = at(x["d"], x.get("t", "00:00"))
    D["news"].sort(key=lambda n: n["time"], reverse=True)
    D["diaries"].sort(key=lambda n: n["time"], reverse=True)
    D["comments"].sort(key=lambda n: n["time"])
    for m in D["matches"]:
        h, mi, s = map(int, m["l"].split(":"))
        m["start"] = at(m["d"], m["t"])
        m["end"] = m["start"] + dt.timedelta(hours=h, minutes=mi, seconds=s)
    D["matches"].sort(key=lambda m: m["start"])
    for key, index in (("cats", "cat"), ("matches", "match"), ("news", "new"), ("venues", "venue"),
                       ("authors", "author"), ("diaries", "diary")):
        D[index] = {x["id"]: x for x in D[key]}
    for u in D.pop("users"):
        for r in u["recs"]:
            r["time"] = at(r.pop("d"), r.pop("t"))
        USERS[u["userid"]] = u


def visible(items):
    t = now()
    return [x for x in items if x["time"] <= t]


def country(code):
    return D["countries"].get(code, [code, "grey"])


# ---- JSON shapes -----------------------------------------------------------------------------

def news_json(n):
    o = {"id": n["id"], "title": n["ti"], "img": img(n.get("i") or D["cat"].get(n.get("c"), {}).get("img", "blue")),
         "type": n["ty"], "time": fmt(n["time"]), "from": n["f"]}
    if "u" in n:
        o["url"] = n["u"]
    if "al" in n:
        o["album"] = [{"title": t, "img": img(c)} for t, c in n["al"]]
    return o


def match_json(m):
    c = D["cat"][m["c"]]
    return {"id": m["id"], "cate": c["title"], "match": m["m"], "desc": c["title"] + " " + m["m"],
            "img": img(c["img"]), "channel": m["ch"], "start": fmt(m["start"]), "duration": m["l"],
            "end": fmt(m["end"]), "seepoint": m.get("sp", ""), "showLivePage": m.get("lp", 0),
            "gold": m.get("g", 0), "guessType": m["q"]["ty"] if "q" in m else -1}


def result(m):
    """Score or ranks, only once the match has ended by the clock."""
    if now() < m["end"]:
        return {}
    if "s" in m:
        a, x, b, y = m["s"]
        return {"score": {"player1": country(a)[0], "img1": img(country(a)[1]), "score1": x,
                          "player2": country(b)[0], "img2": img(country(b)[1]), "score2": y}}
    return {"ranklist": [{"country": country(c)[0], "img": img(country(c)[1]), "player": p,
                          "rank": i + 1, "score": s} for i, (c, p, s) in enumerate(m["r"])]}


def question(qid):
    """Daily question g<day> (open that whole day, answer known at once) or the quiz q<match id>
    (open from the day before the match until it starts, answer known once it has ended)."""
    mo = re.fullmatch(r"g(\d+)", qid or "")
    if mo:
        day = int(mo.group(1))
        if day >= D["days"]:
            return None
        start = at(day, "00:00")
        return dict(D["daily"][day % len(D["daily"])], id=qid, start=start,
                    end=start + dt.timedelta(seconds=86399), known=start, draws=1)
    m = D["match"].get((qid or "")[1:]) if (qid or "").startswith("q") else None
    if m and "q" in m:
        return dict(m["q"], id=qid, start=at(m["d"] - 1, "00:00"), end=m["start"], known=m["end"], draws=3)
    return None


def question_json(qu):
    t = now()
    shown = t > qu["end"] and t >= qu["known"]
    return {"id": qu["id"], "title": qu["t"], "answer": LETTERS[qu["a"]] if shown else "",
            "start": fmt(qu["start"]), "end": fmt(qu["end"]),
            "options": [{"id": LETTERS[i], "opt": o} for i, o in enumerate(qu["o"])]}


def diary_json(d):
    return {"id": d["id"], "title": d["ti"], "desc": d["ds"], "time": fmt(d["time"]),
            "images": [img(c) for c in d["im"]], "comments": len(comments_of(d)), "loves": d["lv"]}


def comments_of(d):
    return [c for c in visible(D["comments"]) if c["di"] == d["id"]]


def user_json(u):
    return {"userid": u["userid"], "name": u["name"], "img": img(D["photos"][u["photo"] - 1]),
            "unreadnum": sum(1 for r in u["recs"] if not r["rd"]), "username": u["mobile"]}


def gift_url(code):
    return "http://%s/api?cmd=gift&code=%s" % (STATE["host"], code) if code else ""


def record_json(r):
    return {"id": r["id"], "content": r["ti"], "url": gift_url(r["dc"]), "time": fmt(r["time"]),
            "type": r["ty"], "readed": r["rd"], "dcode": r["dc"]}


# ---- users -----------------------------------------------------------------------------------

def by_mobile(mobile):
    return next((u for u in USERS.values() if u["mobile"] == mobile), None)


def add_record(u, ty, text, prize="", dcode=""):
    STATE["rec"] += 1
    u["recs"].append({"id": "r%d" % STATE["rec"], "ty": ty, "ti": text, "pz": prize, "time": now(),
                      "rd": 0, "dc": dcode})


def settle(u):
    """Pays the quiz answers whose result has become known since they were given."""
    for (uid, qid), ans in ANSWERS.items():
        qu = question(qid)
        if uid != u["userid"] or ans[1] or not qu or now() < qu["known"]:
            continue
        ans[1] = True
        if ans[0] == LETTERS[qu["a"]]:
            u["draws"] += qu["draws"]
            add_record(u, 3, "竞猜「%s」猜中，获得%d次抽奖机会" % (qu["t"], qu["draws"]))


def need_user(q):
    u = USERS.get(q.get("userid", ""))
    need(u, 420)
    settle(u)
    return u


def need_mobile(q):
    mobile = q.get("mobile", "")
    need(MOBILE.fullmatch(mobile), 410)
    return mobile


# ---- content commands ------------------------------------------------------------------------

@cmd
def getsplash(q):
    return {"data": {"img": img(D["img"]["splash"])}}


@cmd
def getcategory(q):
    return {"data": [{"id": c["id"], "title": c["title"], "desc": c["desc"], "img": img(c["img"]), "type": 0,
                      "hasfocus": c["hf"], "view": 0, "img2": img(c["img2"]), "adUrl": img(c["img"]),
                      "adUrl2": img(c["img2"])} for c in D["cats"]]}


@cmd
def getnewslist(q):
    return paged([news_json(n) for n in visible(D["news"]) if not n.get("s")], q)


@cmd
def getspeakers(q):
    return paged([news_json(n) for n in visible(D["news"]) if n.get("s")], q)


@cmd
def getdetail(q):
    d = D["diary"].get(q.get("id", ""))
    if d and d["time"] <= now():
        pics = "".join('<p><img src="%s" width="100%%"/></p>' % img(c) for c in d["im"])
        return {"data": {"content": "<p>%s</p>%s" % (html.escape(d["b"]), pics)}}
    n = get("new", q, "新闻")
    need(n["time"] <= now() and q.get("type", str(n["ty"])) in ("", str(n["ty"])), 404, "没有找到该新闻")
    body = "<p>%s</p>" % html.escape(n.get("b") or n["ti"] + "。")
    return {"data": {"content": body, "img": news_json(n)["img"], "vid": n["id"], "comments": 0, "comment": 0}}


@cmd
def getalbum(q):
    n = get("new", q, "图集")
    need(n["ty"] == 2 and n["time"] <= now(), 404, "没有找到该图集")
    items = [{"id": "%s_%d" % (n["id"], i + 1), "title": t, "img": img(c), "type": 2, "time": fmt(n["time"]),
              "from": n["f"]} for i, (t, c) in enumerate(n["al"])]
    out = paged(items, q, size=len(items) or 1)
    out["data"] = {"album": out["data"]}
    return out


@cmd
def getbanner(q):
    t, data = now(), []
    m = next((m for m in D["matches"] if m.get("lp") and m["start"].date() == t.date() and m["end"] > t), None)
    if m:
        j = match_json(m)
        data.append({"id": m["id"], "type": 30, "match": j["match"], "desc": j["desc"], "img": j["img"],
                     "img2": img(D["cat"][m["c"]]["img2"])})
    for n in visible(D["news"]):
        if n["ty"] == 4:
            j = news_json(n)
            data.append({"id": n["id"], "type": 4, "title": j["title"], "img": j["img"], "img2": j["img"], "url": n["u"]})
    need(data, 404, "暂无推荐")
    return {"data": data}


def media(q, ty):
    n = get("new", q, "节目")
    need(n["ty"] == ty and n["time"] <= now(), 404, "没有找到该节目")
    return {"data": {"url": "http://%s/media/%s.%s" % (STATE["host"], n["id"], "mp3" if ty == 3 else "mp4"),
                     "img": news_json(n)["img"], "vid": n["id"], "comments": 0, "comment": 0}}


@cmd
def getvod(q):
    return media(q, 0)


@cmd
def getaudioi(q):
    return media(q, 3)


@cmd
def getcomments(q):
    cs = comments_of(get("diary", q, "日记"))
    rows = [{"id": c["id"], "name": c["n"], "content": c["x"], "time": fmt(c["time"]), "floor": i + 1}
            for i, c in enumerate(cs)]
    return {"page": 1, "total": 1, "data": rows[::-1]}


@cmd
def getstadiumlist(q):
    return {"data": [{"id": v["id"], "namecn": v["namecn"], "nameen": v["nameen"], "img": img(v["img"]),
                      "time": fmt(v["time"])} for v in D["venues"]]}


@cmd
def getstadiumdetail(q):
    return {"data": {"content": "<p>%s</p>" % html.escape(get("venue", q, "场馆")["b"])}}


@cmd
def getauthorlist(q):
    out = []
    for a in D["authors"]:
        ds = [d for d in visible(D["diaries"]) if d["a"] == a["id"]]
        o = {"id": a["id"], "name": a["name"], "img": img(a["img"]), "bgimg": img(a["bg"]), "desc": a["desc"]}
        if ds:
            o.update(time=fmt(ds[0]["time"]), diary=diary_json(ds[0]))
        out.append(o)
    return {"data": out}


@cmd
def getdiarylist(q):
    a = get("author", q, "专栏作者")
    return {"page": 1, "total": 1, "bgimg": img(a["bg"]),
            "data": [diary_json(d) for d in visible(D["diaries"]) if d["a"] == a["id"]]}


@cmd
def getabcdetail(q):
    c = get("cat", q, "项目")
    return {"data": {"content": c["abc"], "img": img(c["img"]), "vid": "", "comments": 0, "comment": 0}}


# ---- Games commands --------------------------------------------------------------------------

@cmd
def getepg(q):
    try:
        day = dt.datetime.strptime(q.get("date", ""), "%Y-%m-%d").date()
    except ValueError:
        raise Refusal(801, "日期格式应为yyyy-MM-dd")
    return {"data": [match_json(m) for m in D["matches"] if m["start"].date() == day]}


@cmd
def getcalendar(q):
    rows = []
    for day in range(D["days"] - 1, -1, -1):  # newest first: the app reverses the list
        date = STATE["opening"] + dt.timedelta(days=day)
        golds = [m for m in D["matches"] if m.get("g") and m["start"].date() == date]
        rows.append({"date": date.isoformat(), "gold": str(len(golds)),
                     "img": img(D["cat"][golds[0]["c"]]["img"] if golds else "grey")})
    return {"data": rows}


@cmd
def getschedule(q):
    c = get("cat", q, "项目")
    return {"data": [match_json(m) for m in D["matches"] if m["c"] == c["id"]]}


@cmd
def getresult(q):
    return {"data": result(get("match", q, "比赛"))}


@cmd
def getlivepage(q):
    m = get("match", q, "比赛")
    news = [news_json(n) for n in visible(D["news"]) if n.get("c") == m["c"] and n["ty"] in (0, 1, 2, 4)][:6]
    out = {"data": news}
    if "q" in m:
        out["guess"] = question_json(question("q" + m["id"]))
    out.update(result(m))
    return out


@cmd
def getmedals(q):
    rows = sorted(D["medals"], key=lambda r: (-r[1], -r[2], -r[3]))
    out = []
    for i, (c, g, s, b) in enumerate(rows):
        same = i and rows[i - 1][1:] == [g, s, b]
        out.append({"country": country(c)[0], "img": img(country(c)[1]), "rank": out[-1]["rank"] if same else i + 1,
                    "gold": g, "silver": s, "bronze": b, "total": g + s + b})
    return {"img": img(D["img"]["medals"]), "data": out}


# ---- user commands ---------------------------------------------------------------------------

@cmd
def login(q):
    u = by_mobile(need_mobile(q))
    need(u, 418)
    need(u["pwd"] == q.get("pwd"), 426)
    settle(u)
    return user_json(u)


@cmd
def regcode(q):
    mobile = need_mobile(q)
    need(not by_mobile(mobile), 416)
    code, expiry = "%06d" % RNG.randrange(10 ** 6), now() + CODE_LIFE
    CODES[mobile] = (code, expiry)
    log("SMS code for %s: %s (valid until %s)" % (mobile, code, fmt(expiry)))
    return {"msg": "手机验证码已发送，请查收!"}


@cmd
def signup(q):
    mobile, code, pwd = need_mobile(q), q.get("code", ""), q.get("pwd", "")
    need(re.fullmatch(r"\d{6}", code), 413)
    need(PASSWORD.fullmatch(pwd), 412)
    need(not by_mobile(mobile), 416)
    sent = CODES.get(mobile)
    need(sent and sent[0] == code and now() <= sent[1], 414)
    del CODES[mobile]
    uid = "u%d" % (len(USERS) + 1)
    while uid in USERS:
        uid += "x"
    USERS[uid] = u = {"userid": uid, "mobile": mobile, "pwd": pwd, "name": "冰雪迷" + mobile[-4:], "photo": 1,
                      "draws": 0, "recs": []}
    log("new user %s (%s)" % (uid, mobile))
    return user_json(u)


@cmd
def changeuserphoto(q):
    u = need_user(q)
    n = q.get("id", "")
    need(n in [str(i + 1) for i in range(len(D["photos"]))], 422)
    u["photo"] = int(n)
    return {"img": img(D["photos"][u["photo"] - 1])}


@cmd
def getguess(q):
    need_user(q)
    qu = question("g%d" % (now().date() - STATE["opening"]).days)
    need(qu and qu["start"] <= now() <= qu["end"], 430)
    return {"data": question_json(qu)}


@cmd
def getguessresult(q):
    u, qu, opt = need_user(q), question(q.get("id")), q.get("option", "")
    need(qu, 430, "无此题")
    need(qu["start"] <= now() <= qu["end"], 430, "本题不在答题时间内")
    need(opt in LETTERS[:len(qu["o"])], 801, "无此选项")
    key = (u["userid"], qu["id"])
    need(key not in ANSWERS, 429)
    ANSWERS[key] = [opt, False]
    need(now() >= qu["known"], 432)
    ANSWERS[key][1] = True
    need(opt == LETTERS[qu["a"]], 423)
    u["draws"] += qu["draws"]
    add_record(u, 2, "答对「%s」，获得%d次抽奖机会" % (qu["t"], qu["draws"]))
    return {"msg": "恭喜你答对了！获得%d次抽奖机会。" % qu["draws"]}


@cmd
def getprizelist(q):
    u = need_user(q)
    return {"lotterynum": str(u["draws"]), "androidimg": img(D["img"]["prizebg"]), "board": img(D["img"]["board"]),
            "data": [{"id": p["id"], "name": p["name"], "img": img(p["img"])} for p in D["prizes"][:4]]}


@cmd
def getprize(q):
    u = need_user(q)
    need(u["draws"] > 0, 999, "您没有抽奖机会了，参加竞猜赢取抽奖机会吧")
    roll = RNG.random()  # below 0.3 a prize (while any is in stock), below 0.5 'again', else nothing
    need(not 0.3 <= roll < 0.5, 428)  # 'again' keeps the draw
    u["draws"] -= 1
    stock = [p for p in D["prizes"][:4] if p["n"] > 0]
    need(roll < 0.3 and stock, 427)
    p = RNG.choice(stock)
    p["n"] -= 1
    code = "".join(RNG.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(10))
    add_record(u, 1, "恭喜您获得" + p["name"], p["name"], code)
    log("prize %s for %s, redeem code %s" % (p["id"], u["userid"], code))
    return {"data": {"id": p["id"], "name": p["name"], "img": img(p["img"]), "lotterynum": str(u["draws"])}}


@cmd
def getcompletion(q):
    u = need_user(q)
    return paged([record_json(r) for r in sorted(u["recs"], key=lambda r: r["time"], reverse=True)], q)


@cmd
def changecompletionreaded(q):
    u = need_user(q)
    r = next((r for r in u["recs"] if r["id"] == q.get("id")), None)
    need(r, 404, "没有找到该记录")
    r["rd"] = 1
    return {"unreadnum": user_json(u)["unreadnum"]}


@cmd
def gift(q):
    code = q.get("code", "")
    found = next(((u, r) for u in USERS.values() for r in u["recs"] if code and r["dc"] == code), None)
    if found:
        u, r = found
        body = ("<h2>%s</h2><p>兑奖码：<b>%s</b></p><p>获奖用户：%s</p><p>获奖时间：%s</p>"
                "<p>请凭兑奖码领取奖品。</p>" % (html.escape(r["pz"] or r["ti"]), html.escape(code),
                                                 html.escape(u["name"]), fmt(r["time"])))
    else:
        body = "<h2>兑奖码无效</h2><p>没有找到兑奖码 %s。</p>" % html.escape(code)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" '
            'content="width=device-width"><title>我的奖品</title></head><body>%s</body></html>' % body)


# ---- HTTP ------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype, status=200):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/img/"):
            name = url.path[5:]
            path = os.path.join(HERE, "img", name)
            ok = re.fullmatch(r"[a-z0-9_]+\.png", name) and os.path.isfile(path)
            log("GET", self.path, "->", 200 if ok else 404)
            if ok:
                with open(path, "rb") as f:
                    return self.send(f.read(), "image/png")
            return self.send(b"not found", "text/plain", 404)
        if url.path.rstrip("/") != "/api":
            log("GET", self.path, "-> 404")
            return self.send(b"not found", "text/plain", 404)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        with LOCK:
            STATE["host"] = self.headers.get("Host") or STATE["host"]
            try:
                f = CMDS.get(q.get("cmd", ""))
                need(f, 404, "未知命令: " + q.get("cmd", ""))
                out = f(q)
                body = out if isinstance(out, str) else dict({"code": 200}, **out)
            except Refusal as e:
                body = {"code": e.code, "msg": e.msg}
            except Exception as e:  # a bug here must still answer in the contract's shape
                log("error:", repr(e))
                body = {"code": 999, "msg": "处理失败: %r" % e}
        if isinstance(body, str):
            log("GET", self.path, "-> html")
            return self.send(body.encode("utf-8"), "text/html; charset=utf-8")
        log("GET", self.path, "->", body["code"], body.get("msg", ""))
        self.send(json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def log_message(self, *args):
        pass  # do_GET logs each request itself, with the answer's code


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (see the docstring).")
    ap.add_argument("--port", type=int, default=8310)
    ap.add_argument("--opening", type=lambda s: dt.datetime.strptime(s, "%Y-%m-%d").date(),
                    default=dt.date.today() - dt.timedelta(days=3), help="opening day, yyyy-mm-dd")
    ap.add_argument("--seed", type=int, help="seed for SMS codes, draws and redeem codes")
    a = ap.parse_args()
    STATE["opening"], STATE["host"] = a.opening, "127.0.0.1:%d" % a.port
    if a.seed is not None:
        RNG.seed(a.seed)
    load(os.path.join(HERE, "data.json"))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    log("stand-in server on http://127.0.0.1:%d/api, opening day %s" % (a.port, a.opening))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
