// Replacement for the app's own API server (which cannot be had): plain JDK, speaks the protocol of
// HttpService and the http/parser classes, data from stubs/apiserver/data.txt.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Answers /p.d, /u.d, /d.d and /b.d (parameter m) in the XML the app's parsers read, and serves
 * the business logos under /logo/. Users, sessions, follows and coupons live in memory.
 */
public class ApiServer {

    public static final String DEFAULT_DATA = "stubs/apiserver/data.txt";

    private static final String[] CATEGORIES = { "", "餐饮", "娱乐", "购物", "美容", "其他" };
    private static final int STATE_EXPIRE = 0;
    private static final int STATE_COMING = 2;
    private static final int STATE_NOW = 4;

    private static class Biz {
        String id, name, city, address, tel, logo, description;
        int lngE6, latE6;
    }

    private static class Deal {
        String id, title, subtitle, description;
        Biz biz;
        int category, limit;
        long start, end;
        boolean needCoupon;
    }

    private static class Notice {
        String id, content;
        long start, end;
    }

    private static class Coupon {
        String code;
        Deal deal;
        long time;
    }

    private static class User {
        String id, name, password, email, phone;
        final Map<String, String> sns = new LinkedHashMap<String, String>();
        final Set<Biz> follows = new LinkedHashSet<Biz>();
        final List<Coupon> coupons = new ArrayList<Coupon>();
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /** Server start in seconds; the data's time offsets count from it. */
    private final long mStart = System.currentTimeMillis() / 1000;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Random mRandom = new Random();

    private final List<String> mCities = new ArrayList<String>();
    private final Map<String, Biz> mBizs = new LinkedHashMap<String, Biz>();
    private final Map<String, Deal> mDeals = new LinkedHashMap<String, Deal>();
    private final List<Notice> mNotices = new ArrayList<Notice>();
    private String[] mVersion;

    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final Set<String> mCodes = new HashSet<String>();
    private int mNextUid;

    private ApiServer(int port, String dataPath) throws IOException {
        load(dataPath);
        reset();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static ApiServer start(int port, String dataPath) throws IOException {
        return new ApiServer(port, dataPath);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Forgets every user, session, follow and coupon. */
    public synchronized void reset() {
        mUsers.clear();
        mSessions.clear();
        mCodes.clear();
        mNextUid = 10001;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final ApiServer server = start(port, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("API server on http://127.0.0.1:" + server.getPort());
    }

    private void load(String dataPath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] f = line.split("\\|", -1);
            if ("city".equals(f[0])) {
                mCities.add(f[1]);
            } else if ("biz".equals(f[0])) {
                final Biz b = new Biz();
                b.id = f[1];
                b.name = f[2];
                b.city = f[3];
                b.lngE6 = e6(f[4]);
                b.latE6 = e6(f[5]);
                b.address = f[6];
                b.tel = f[7];
                b.logo = f[8];
                b.description = f[9];
                mBizs.put(b.id, b);
            } else if ("deal".equals(f[0])) {
                final Deal d = new Deal();
                d.id = f[1];
                d.biz = mBizs.get(f[2]);
                d.category = Integer.parseInt(f[3]);
                d.start = mStart + Long.parseLong(f[4]);
                d.end = mStart + Long.parseLong(f[5]);
                d.limit = Integer.parseInt(f[6]);
                d.needCoupon = "1".equals(f[7]);
                d.title = f[8];
                d.subtitle = f[9];
                d.description = f[10];
                mDeals.put(d.id, d);
            } else if ("notice".equals(f[0])) {
                final Notice n = new Notice();
                n.id = f[1];
                n.start = mStart + Long.parseLong(f[2]);
                n.end = mStart + Long.parseLong(f[3]);
                n.content = f[4];
                mNotices.add(n);
            } else if ("version".equals(f[0])) {
                mVersion = new String[] { f[1], f[2], f[3] };
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/logo/")) {
                final String logo = path.substring("/logo/".length());
                for (Biz b : mBizs.values()) {
                    if (b.logo.equals(logo)) {
                        send(exchange, 200, "image/png", png(logo));
                        return;
                    }
                }
                send(exchange, 404, null, null);
                return;
            }
            final Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            // A POST carries its parameters (the password ones) as a form body.
            q.putAll(query(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
            final String m = q.get("m");
            final String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String xml;
            synchronized (this) {
                final boolean userCall = ("/u.d".equals(path) && !"login".equals(m)
                        && !"register".equals(m))
                        || ("/d.d".equals(path) && ("reserve".equals(m) || "pushdeals".equals(m)));
                if (userCall && (q.get("uid") == null
                        || !q.get("uid").equals(mSessions.get(q.get("session"))))) {
                    send(exchange, 401, null, null);
                    return;
                }
                xml = answer(path + "?" + m, q, host);
            }
            if (xml == null) {
                send(exchange, 404, null, null);
            } else {
                send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String answer(String call, Map<String, String> q, String host) {
        final long now = System.currentTimeMillis() / 1000;
        final StringBuilder sb = new StringBuilder();
        final User user = mUsers.get(q.get("uid"));
        switch (call) {
            case "/p.d?active":
                el(sb, "cid", UUID.randomUUID().toString().replace("-", ""));
                return ok(sb);
            case "/p.d?version":
                el(sb, "version", mVersion[0]);
                el(sb, "newurl", mVersion[2]);
                el(sb, "force", mVersion[1]);
                return ok(sb);
            case "/p.d?city":
                for (String city : mCities) {
                    el(sb, "city", city);
                }
                return ok(sb);
            case "/p.d?noticelist": {
                final boolean active = "1".equals(q.get("isactive"));
                final long interval = Long.parseLong(q.get("intervalsecs"));
                for (Notice n : mNotices) {
                    if (n.start - now <= interval && (!active || n.end > now)) {
                        sb.append("<notice>");
                        el(sb, "nid", n.id);
                        el(sb, "content", n.content);
                        el(sb, "starttime", date(n.start));
                        el(sb, "endtime", date(n.end));
                        el(sb, "remainsecs", String.valueOf(n.start - now));
                        sb.append("</notice>");
                    }
                }
                return ok(sb);
            }
            case "/u.d?login": {
                final String name = q.get("user");
                User found = null;
                for (User u : mUsers.values()) {
                    if ("2".equals(q.get("logintype")) ? name.equals(u.email) : name.equals(u.name)) {
                        found = u;
                    }
                }
                if (found == null) {
                    return refuse(400, "用户不存在");
                }
                if (!found.password.equals(q.get("pwd"))) {
                    return refuse(400, "密码错误");
                }
                return ok(user(sb, found, newSession(found)));
            }
            case "/u.d?register": {
                final String name = q.get("uname");
                final String email = q.get("email");
                if (empty(name) || empty(q.get("pwd"))) {
                    return refuse(400, "用户名和密码不能为空");
                }
                for (User u : mUsers.values()) {
                    if (name.equals(u.name)) {
                        return refuse(400, "用户名已被注册");
                    }
                    if (!empty(email) && email.equals(u.email)) {
                        return refuse(400, "邮箱已被注册");
                    }
                }
                final User u = new User();
                u.id = String.valueOf(mNextUid++);
                u.name = name;
                u.password = q.get("pwd");
                u.email = email;
                u.phone = q.get("phone");
                mUsers.put(u.id, u);
                return ok(user(sb, u, newSession(u)));
            }
            case "/u.d?profile":
                return ok(user(sb, user, null));
            case "/u.d?updateinfo": {
                final String email = q.get("email");
                if (!user.password.equals(q.get("pwd"))) {
                    return refuse(400, "密码错误");
                }
                for (User u : mUsers.values()) {
                    if (u != user && email != null && email.equals(u.email)) {
                        return refuse(400, "邮箱已被注册");
                    }
                }
                if (email != null) {
                    user.email = email;
                }
                if (q.get("tel") != null) {
                    user.phone = q.get("tel");
                }
                return ok(sb);
            }
            case "/u.d?changepwd":
                if (!user.password.equals(q.get("oldpwd"))) {
                    return refuse(400, "原密码错误");
                }
                user.password = q.get("pwd");
                return ok(sb);
            case "/u.d?updatesns": {
                final String sns = q.get("snsname");
                if (!"sina".equals(sns) && !"qq".equals(sns)) {
                    return refuse(400, "不支持的微博");
                }
                if ("del".equals(q.get("act"))) {
                    user.sns.remove(sns);
                } else {
                    user.sns.put(sns, q.get("uname"));
                }
                return ok(sb);
            }
            case "/u.d?snsshare":
                if (empty(q.get("content"))) {
                    return refuse(400, "分享内容不能为空");
                }
                if (empty(q.get("snsname"))) {
                    return refuse(400, "请选择要分享的微博");
                }
                for (String sns : q.get("snsname").split("\\|")) {
                    if (!user.sns.containsKey(sns)) {
                        return refuse(400, "qq".equals(sns) ? "未绑定腾讯微博" : "未绑定新浪微博");
                    }
                }
                return ok(sb);
            case "/u.d?bizfollow": {
                final Biz biz = mBizs.get(q.get("bid"));
                if (biz == null) {
                    return refuse(404, "商家不存在");
                }
                if ("del".equals(q.get("act"))) {
                    user.follows.remove(biz);
                } else {
                    user.follows.add(biz);
                }
                return ok(sb);
            }
            case "/u.d?followbizs":
                sb.append("<bizlist>");
                for (Biz b : user.follows) {
                    int current = 0;
                    for (Deal d : mDeals.values()) {
                        if (d.biz == b && state(d, now) != STATE_EXPIRE) {
                            current++;
                        }
                    }
                    sb.append("<biz>");
                    bizFields(sb, b, host);
                    el(sb, "deals", String.valueOf(current));
                    sb.append("</biz>");
                }
                return ok(sb.append("</bizlist>"));
            case "/u.d?mycoupons": {
                final Map<Deal, List<Coupon>> byDeal = new LinkedHashMap<Deal, List<Coupon>>();
                for (int i = user.coupons.size() - 1; i >= 0; i--) {
                    final Coupon c = user.coupons.get(i);
                    byDeal.computeIfAbsent(c.deal, d -> new ArrayList<Coupon>()).add(c);
                }
                sb.append("<deallist>");
                for (Map.Entry<Deal, List<Coupon>> e : byDeal.entrySet()) {
                    sb.append("<deal>");
                    dealFields(sb, e.getKey(), now, host);
                    for (Coupon c : e.getValue()) {
                        sb.append("<coupons>");
                        el(sb, "code", c.code);
                        el(sb, "state", state(c.deal, now) == STATE_EXPIRE ? "2" : "0");
                        el(sb, "time", date(c.time));
                        sb.append("</coupons>");
                    }
                    sb.append("</deal>");
                }
                return ok(sb.append("</deallist>"));
            }
            case "/d.d?around":
                return around(q, now, host);
            case "/d.d?bizdeals": {
                final Biz biz = mBizs.get(q.get("bid"));
                final Deal deal = mDeals.get(q.get("dealid"));
                if (biz == null || deal == null || deal.biz != biz) {
                    return refuse(404, "优惠不存在");
                }
                sb.append("<biz>");
                bizFields(sb, biz, host);
                sb.append("</biz><deallist>");
                deal(sb, deal, now, null);
                for (Deal d : mDeals.values()) {
                    if (d.biz == biz && d != deal && state(d, now) != STATE_EXPIRE) {
                        deal(sb, d, now, null);
                    }
                }
                return ok(sb.append("</deallist>"));
            }
            case "/b.d?bizdetail": {
                final Biz biz = mBizs.get(q.get("bid"));
                if (biz == null) {
                    return refuse(404, "商家不存在");
                }
                int fans = 0;
                for (User u : mUsers.values()) {
                    fans += u.follows.contains(biz) ? 1 : 0;
                }
                sb.append("<biz>");
                bizFields(sb, biz, host);
                sb.append("</biz>");
                el(sb, "fans", String.valueOf(fans));
                el(sb, "isfollow", user != null && user.follows.contains(biz) ? "1" : "0");
                sb.append("<deallist>");
                for (Deal d : mDeals.values()) {
                    if (d.biz == biz && state(d, now) != STATE_EXPIRE) {
                        deal(sb, d, now, null);
                    }
                }
                return ok(sb.append("</deallist>"));
            }
            case "/d.d?reserve": {
                final Deal deal = mDeals.get(q.get("dealid"));
                if (deal == null) {
                    return refuse(404, "优惠不存在");
                }
                final int state = state(deal, now);
                if (state != STATE_NOW) {
                    return refuse(400, state == STATE_COMING ? "优惠尚未开始" : "优惠已结束");
                }
                if (!deal.needCoupon) {
                    return refuse(400, "该优惠无需领取优惠券");
                }
                int owned = 0;
                for (Coupon c : user.coupons) {
                    owned += c.deal == deal ? 1 : 0;
                }
                if (owned >= deal.limit) {
                    return refuse(400, "每人限领" + deal.limit + "张，您已领完");
                }
                final Coupon c = new Coupon();
                do {
                    c.code = String.format("%010d", (long) (mRandom.nextDouble() * 1e10));
                } while (!mCodes.add(c.code));
                c.deal = deal;
                c.time = now;
                user.coupons.add(c);
                el(sb, "code", c.code);
                deal(sb, deal, now, host);
                return ok(sb);
            }
            case "/d.d?pushdeals": {
                final long sec = Long.parseLong(q.get("sec"));
                sb.append("<deallist>");
                for (Deal d : mDeals.values()) {
                    if (user.follows.contains(d.biz) && d.start >= now && d.start - now <= sec) {
                        deal(sb, d, now, host);
                    }
                }
                return ok(sb.append("</deallist>"));
            }
            default:
                return null;
        }
    }

    /**
     * type std keeps the deals within radius metres of (geox, geoy); any other type (norst, city)
     * the whole city. Nearest first; p/pn pick a page.
     */
    private String around(Map<String, String> q, long now, String host) {
        final String city = q.get("city");
        final int lng = e6(q.get("geox"));
        final int lat = e6(q.get("geoy"));
        final long radius = "std".equals(q.get("type")) && q.get("radius") != null
                ? Long.parseLong(q.get("radius")) : Long.MAX_VALUE;
        final int cate = q.get("cate") == null ? 0 : Integer.parseInt(q.get("cate"));
        final String state = q.get("state") == null ? "0" : q.get("state");
        final List<Deal> found = new ArrayList<Deal>();
        final Map<Deal, Long> distances = new HashMap<Deal, Long>();
        for (Deal d : mDeals.values()) {
            final long distance = distance(lng, lat, d.biz.lngE6, d.biz.latE6);
            final int s = state(d, now);
            if ((city == null || city.equals(d.biz.city)) && distance <= radius
                    && (cate == 0 || cate == d.category)
                    && ("0".equals(state) || ("1".equals(state) && s == STATE_NOW)
                            || ("2".equals(state) && s == STATE_COMING))) {
                found.add(d);
                distances.put(d, distance);
            }
        }
        found.sort((a, b) -> Long.compare(distances.get(a), distances.get(b)));
        List<Deal> page = found;
        int totalPage = found.isEmpty() ? 0 : 1;
        if (q.get("p") != null) {
            final int p = Integer.parseInt(q.get("p"));
            final int pn = q.get("pn") == null ? 10 : Integer.parseInt(q.get("pn"));
            totalPage = (found.size() + pn - 1) / pn;
            page = found.subList(Math.min(found.size(), (p - 1) * pn),
                    Math.min(found.size(), p * pn));
        }
        final StringBuilder sb = new StringBuilder();
        el(sb, "totalpage", String.valueOf(totalPage));
        sb.append("<deallist>");
        for (Deal d : page) {
            deal(sb, d, now, host);
        }
        return ok(sb.append("</deallist>"));
    }

    private String newSession(User u) {
        final String session = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(session, u.id);
        return session;
    }

    private StringBuilder user(StringBuilder sb, User u, String session) {
        if (session != null) {
            el(sb, "session", session);
        }
        el(sb, "uid", u.id);
        el(sb, "uname", u.name);
        el(sb, "email", u.email);
        el(sb, "phone", u.phone);
        el(sb, "coupon", String.valueOf(u.coupons.size()));
        el(sb, "follows", String.valueOf(u.follows.size()));
        sb.append("<snslist>");
        for (Map.Entry<String, String> e : u.sns.entrySet()) {
            el(sb, "sns", e.getKey());
            el(sb, "uname", e.getValue());
        }
        return sb.append("</snslist>");
    }

    /** One deal element; with a host its business goes inside it. */
    private void deal(StringBuilder sb, Deal d, long now, String host) {
        sb.append("<deal>");
        dealFields(sb, d, now, host);
        sb.append("</deal>");
    }

    private void dealFields(StringBuilder sb, Deal d, long now, String host) {
        el(sb, "id", d.id);
        el(sb, "state", String.valueOf(state(d, now)));
        el(sb, "title", d.title);
        el(sb, "start", date(d.start));
        el(sb, "end", date(d.end));
        el(sb, "lefts", String.valueOf(d.start - now));
        el(sb, "lefte", String.valueOf(d.end - now));
        el(sb, "intro", d.subtitle);
        el(sb, "category", CATEGORIES[d.category]);
        el(sb, "desc", d.description);
        el(sb, "limit", String.valueOf(d.limit));
        el(sb, "isbuy", d.needCoupon ? "1" : "0");
        if (host != null) {
            sb.append("<biz>");
            bizFields(sb, d.biz, host);
            sb.append("</biz>");
        }
    }

    private void bizFields(StringBuilder sb, Biz b, String host) {
        el(sb, "bid", b.id);
        el(sb, "bname", b.name);
        el(sb, "mapx", BigDecimal.valueOf(b.lngE6, 6).toPlainString());
        el(sb, "mapy", BigDecimal.valueOf(b.latE6, 6).toPlainString());
        el(sb, "tel", b.tel);
        el(sb, "addr", b.address);
        el(sb, "logo", host + "/logo/" + b.logo);
        el(sb, "bdesc", b.description);
    }

    private static int state(Deal d, long now) {
        return now < d.start ? STATE_COMING : now > d.end ? STATE_EXPIRE : STATE_NOW;
    }

    /** Great-circle distance in metres. */
    private static long distance(int lng1E6, int lat1E6, int lng2E6, int lat2E6) {
        final double lat1 = Math.toRadians(lat1E6 / 1E6);
        final double lat2 = Math.toRadians(lat2E6 / 1E6);
        final double dLng = Math.toRadians((lng2E6 - lng1E6) / 1E6);
        final double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    private static int e6(String degrees) {
        return new BigDecimal(degrees).movePointRight(6).setScale(0, RoundingMode.HALF_UP)
                .intValueExact();
    }

    private String date(long seconds) {
        return mDateFormat.format(new Date(seconds * 1000));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void el(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>');
        if (text != null) {
            sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</").append(name).append('>');
    }

    private static String ok(StringBuilder body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><status>200</status>" + body
                + "</root>";
    }

    private static String refuse(int status, String info) {
        final StringBuilder sb = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
        el(sb, "status", String.valueOf(status));
        el(sb, "info", info);
        return sb.append("</root>").toString();
    }

    /** Parameters without a value (a null value on the app's side) are left out. */
    private static Map<String, String> query(String raw) {
        final Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** A 48x48 placeholder in a colour taken from the logo's name. */
    private static byte[] png(String logo) throws IOException {
        final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.HSBtoRGB((logo.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
