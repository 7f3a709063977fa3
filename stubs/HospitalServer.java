/*
 * HospitalServer: a small stand-in for the hospital's HTTP API server that the com.gc.client app
 * talks to, for development and tests only (it is not the real server and sends no real SMS).
 *
 * Start (JDK 17+, no build):  java stubs/HospitalServer.java <port> <seed-file> [minimum-version]
 *   e.g.  java stubs/HospitalServer.java 8080 stubs/seed.tsv
 * It listens on 127.0.0.1:<port> (0 = any free port), reads the seed file and, from the same
 * folder, private_key.pem (to decrypt the register SMS request), and keeps members, sessions,
 * codes and bookings in memory. app/api reports minimum-version (default 1000; above 1000 the app
 * asks for an upgrade). On stdout it prints exactly these lines, flushed, and nothing else:
 *   READY <port>            once it is listening
 *   SMS <mobile> <code>     for every SMS code it "sends" (6 digits, valid 10 minutes)
 *   CAPTCHA <id> <code>     for every picture captcha it issues (4 characters, single use)
 *
 * Replies: HTTP 200, {"code":..,"message":"..","data":..}; code 1 success, 4000 picture captcha
 * needed, 4401 SMS code sent/needed, 400 bad input, 401 wrong password or refresh key, 403 not
 * logged in, 404 not found, 409 conflict, 422 wrong/expired code, 500 server error.
 * /files/<name> serves generated placeholder images, video and APK.
 */
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class HospitalServer {
  static final SecureRandom RND = new SecureRandom();
  static final long MIN = 60_000;
  static final String BAD_SMS = "短信验证码错误或已过期", REGISTERED = "该手机号已注册，请直接登录";
  static int port, minVersion = 1000, nextId = 100, nextOther = 501, nextBooking = 3001;
  static PrivateKey key;
  static String host; // of the request being handled (handling is serialised)
  static byte[] macKey, png;
  static final Map<String, List<String[]>> seed = new HashMap<>(); // rows by kind, padded to 9 columns

  static class Member {
    int id;
    String mobile = "", name = "", idtype = "1", idnumber = "", salt, pw;
    Set<String> hashes = new HashSet<>(), collected = new LinkedHashSet<>();
    List<Member> others = new ArrayList<>();
  }
  static class Session { Member m; String refresh, hash; long exp; }
  static class Code { String code; long exp; Code(String c) { code = c; exp = now() + 10 * MIN; } }
  static class Booking { int id, type, tf, status; Member acct, pat; String owner, doctor = "", service = "", subset = "", created; LocalDate date; }
  static class Fail extends RuntimeException { int code; Fail(int c, String m) { super(m); code = c; } }
  static class Req {
    Map<String, String> q, f; Member me;
    String q(String k) { return q.getOrDefault(k, "").trim(); }
    String f(String k) { return f.getOrDefault(k, "").trim(); }
  }

  static final List<Member> members = new ArrayList<>();
  static final Map<String, Session> sessions = new HashMap<>();
  static final Map<String, Code> sms = new HashMap<>(), captchas = new HashMap<>();
  static final Map<String, Long> registerSent = new HashMap<>();
  static final Map<String, Member> cards = new LinkedHashMap<>();
  static final List<Booking> bookings = new ArrayList<>();
  static final List<Object> feedback = new ArrayList<>();

  public static void main(String[] a) throws Exception {
    if (a.length < 2) { System.err.println("usage: java HospitalServer.java <port> <seed-file> [minimum-version]"); System.exit(2); }
    System.setProperty("java.awt.headless", "true");
    Path seedFile = Path.of(a[1]).toAbsolutePath();
    for (String line : Files.readAllLines(seedFile, UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] c = Arrays.copyOf(line.split("\t", -1), 9);
      for (int i = 0; i < 9; i++) c[i] = c[i] == null ? "" : c[i].trim().replace("\\n", "\n");
      seed.computeIfAbsent(c[0], k -> new ArrayList<>()).add(c);
    }
    if (a.length > 2) minVersion = n(a[2]);
    byte[] der = Base64.getDecoder().decode(Files.readString(seedFile.resolveSibling("private_key.pem")).trim());
    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    macKey = MessageDigest.getInstance("SHA-256").digest(der);
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x9ec5f0));
    g.fillRect(0, 0, 16, 16);
    png = png(img); // the one placeholder picture for every .png/.jpg under /files/
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), n(a[0])), 50);
    s.createContext("/", HospitalServer::handle);
    s.setExecutor(Executors.newCachedThreadPool()); // the app also asks for https: pictures, which hold a thread until the client gives up
    s.start();
    port = s.getAddress().getPort();
    out("READY " + port);
  }

  static synchronized void out(String line) { System.out.println(line); System.out.flush(); }

  static void handle(HttpExchange x) {
    try (x) {
      String path = x.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
      if (path.startsWith("files/")) { file(x, path.substring(6)); return; }
      Map<String, Object> reply;
      try {
        Req r = new Req();
        r.q = form(x.getRequestURI().getRawQuery());
        r.f = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
        String h = x.getRequestHeaders().getFirst("Host"), auth = "";
        for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
          for (String part : c.split(";")) if (part.trim().startsWith("gc_member_auth=")) auth = part.trim().substring(15);
        synchronized (HospitalServer.class) {
          host = h != null && h.matches("[\\w.:\\[\\]-]+") ? h : "127.0.0.1:" + port;
          Session se = sessions.get(auth);
          r.me = se != null && se.exp > now() ? se.m : null;
          reply = route(path, r);
        }
      } catch (Fail e) {
        reply = fail(e.code, e.getMessage());
      } catch (Exception e) { // e.g. a malformed %-escape or number in the request
        if (!(e instanceof IllegalArgumentException)) e.printStackTrace();
        reply = e instanceof IllegalArgumentException ? fail(400, "请求格式错误") : fail(500, "服务器内部错误");
      }
      send(x, "application/json; charset=utf-8", json(reply).getBytes(UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Routes by path and the query's action; list/detail kinds go by which parameters are present. */
  static Map<String, Object> route(String p, Req r) throws Exception {
    String act = r.q("action");
    switch (p) {
      case "captcha/api": return captcha();
      case "app/api": return ok(m("guest_id", guestId(null), "minimum_version", minVersion, "latest_apk_url", "http://" + host + "/files/gc-client.apk"));
      case "verification/api":
        need(takeCaptcha(r.f("captcha_id"), r.f("captcha_code")), 422, "图形验证码错误或已失效，请点击图片刷新");
        sendSms("mobile", mobile(r.f("mobile")));
        return ok(m(), "验证码已发送");
      case "member/api":
        if (r.f.containsKey("content")) return registerSms(r);
        if (act.equals("signUp")) return signUp(r);
        if (act.equals("signIn")) return signIn(r);
        if (act.equals("resetPassword")) return resetPassword(r);
        if (act.equals("refreshAuth")) {
          Session s = sessions.get(r.f("auth"));
          need(s != null && s.refresh.equals(r.f("refresh_key")) && sessions.remove(r.f("auth")) != null, 401, "登录已失效，请重新登录");
          return ok(issue(s.m, s.hash));
        }
        break;
      case "department/api":
        if (r.q.containsKey("id")) return ok(department(row("D", r.q("id"), "科室不存在"), true));
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (String[] d : rows("D")) groups.computeIfAbsent(d[2], k -> new ArrayList<>()).add(department(d, false));
        List<Object> list = new ArrayList<>();
        groups.forEach((name, depts) -> list.add(m("sortname", name, "list", depts)));
        return ok(list);
      case "doctor/api":
        if (r.q.containsKey("id") && !r.q.containsKey("doctors")) return ok(doctor(row("R", r.q("id"), "医生不存在"), true));
        List<String> ids = Arrays.asList(r.q("doctors").split("\\s*,\\s*"));
        return ok(m("lists", rows("R").stream().sorted(Comparator.comparing((String[] d) -> d[4]))
            .filter(d -> r.q.containsKey("doctors") ? ids.contains(d[1]) : !r.q.containsKey("department_id") || d[2].equals(r.q("department_id")))
            .map(d -> doctor(d, false)).toList()));
      case "appointment/doctor/api":
        return ok(m("subscribe", schedule("doctor:" + row("R", r.q("doctor_id"), "医生不存在")[1], bodyType(r))));
      case "appointment/service/api":
        subset(r.q("service_id"), r.q("service_subset_id"));
        return ok(m("subscribe", schedule("service:" + r.q("service_id") + ":" + r.q("service_subset_id"), bodyType(r))));
      case "service/api": return service(row("S", r.q("id"), "服务不存在"));
      case "search/api": return search(r.q("keyword"));
      case "single/api":
        String[] doc = row("P", r.q("id"), "文档不存在");
        return ok(m("id", doc[1], "title", doc[2], "content", doc[3]));
    }
    if (!p.startsWith("member/") && !p.equals("appointment/member") || p.equals("member/api")) return fail(404, "接口不存在");
    Member me = r.me;
    if (me == null) return p.equals("member/doctors") && act.isEmpty() ? ok(m("lists", List.of())) : fail(403, "请先登录");
    switch (p + "/" + act) {
      case "member/my/": return ok(user(me));
      case "member/my/updateInfo":
        person(me, r);
        return ok(m(), "修改成功");
      case "member/my/changeMobile":
        String mobile = mobile(r.f("mobile"));
        need(!mobile.equals(me.mobile), 400, "新手机号与原手机号相同");
        need(byMobile(mobile) == null, 409, "该手机号已被其他账号使用");
        need(takeSms("mobile", mobile, r.f("verification_code")), 422, BAD_SMS);
        me.mobile = mobile;
        sessions.values().removeIf(s -> s.m == me);
        return ok(m(), "手机号已修改,请重新登录");
      case "member/others/create":
        Member o = person(new Member(), r);
        o.mobile = mobile(r.f("mobile"));
        need(!o.idnumber.equalsIgnoreCase(me.idnumber), 409, "不能添加本人为就诊人");
        for (Member x : me.others)
          if (x.idnumber.equalsIgnoreCase(o.idnumber)) { // the same person again gets the same id
            need(x.name.equals(o.name) && x.mobile.equals(o.mobile) && x.idtype.equals(o.idtype), 409, "该证件号码的就诊人已存在");
            return ok(m("id", "" + x.id), "就诊人已存在");
          }
        need(me.others.size() < 5, 409, "最多添加5位就诊人");
        o.id = nextOther++;
        me.others.add(o);
        return ok(m("id", "" + o.id), "添加成功");
      case "member/others/": return ok(me.others.stream().map(HospitalServer::user).toList());
      case "member/message/": return ok(m("lists", List.of()));
      case "member/feedback/create":
        String text = r.f("content");
        need(!text.isEmpty() && text.length() <= 500, 400, "请输入500字以内的反馈内容");
        feedback.add(m("member", me.id, "content", text, "createtime", stamp()));
        return ok(m("id", feedback.size()), "感谢您的反馈");
      case "member/card/bind":
        String no = r.f("cardno");
        need(no.matches("[0-9A-Za-z]{9,20}") && no.matches(".*\\d.*"), 400, "就诊卡号格式不正确");
        Member who = patient(me, r.f("other_id"));
        need(cards.getOrDefault(no, who) == who, 409, "该就诊卡已被绑定");
        cards.values().removeIf(w -> w == who);
        cards.put(no, who);
        return ok(m(), "添加成功");
      case "member/card/":
        List<Object> owned = new ArrayList<>();
        cards.forEach((n, w) -> { if (w == me || me.others.contains(w)) owned.add(m("cardno", n, "other_id", w == me ? "0" : "" + w.id, "name", w.name)); });
        return ok(owned);
      case "member/doctors/create":
        me.collected.add(row("R", r.f("doctor_id"), "医生不存在")[1]);
        return ok(m(), "收藏成功");
      case "member/doctors/remove":
        me.collected.remove(r.f("doctor_id"));
        return ok(m(), "已取消收藏");
      case "member/doctors/": return ok(m("lists", me.collected.stream().map(d -> doctor(find("R", d), false)).toList()));
      case "appointment/member/create": return book(r, me, patient(me, r.f("other_id")));
      case "appointment/member/cancel":
        Booking b = bookings.stream().filter(x -> x.acct == me && ("" + x.id).equals(r.f("id"))).findFirst().orElse(null);
        need(b != null, 404, "预约记录不存在");
        need(b.status != 3, 409, "该预约已取消");
        need(!b.date.isBefore(LocalDate.now()), 400, "已过期的预约无法取消");
        b.status = 3;
        return ok(m(), "预约已取消");
      case "appointment/member/":
        List<Object> mine = new ArrayList<>();
        for (Booking x : bookings) if (x.acct == me) mine.add(0, record(x));
        return ok(m("page", 1, "total", mine.size(), "lists", mine));
    }
    return fail(404, "接口不存在");
  }

  // ---- members and verification

  /** content = Base64 of RSA({guest_id, mobile[, captcha_id, captcha_code]}). */
  static Map<String, Object> registerSms(Req r) throws Exception {
    Map<String, String> js = decrypt(r.f.get("content"));
    need(js != null, 400, "请求内容无法解密");
    need(guestId(js.getOrDefault("guest_id", "")) != null, 400, "游客身份无效，请重启应用后重试");
    String mobile = mobile(js.getOrDefault("mobile", "")), cid = js.getOrDefault("captcha_id", "");
    need(byMobile(mobile) == null, 409, REGISTERED);
    // Captcha rule: a request that carries a captcha must carry a valid unused one; without one,
    // only the first request for a mobile in 10 minutes is let through.
    if (!cid.isEmpty()) need(takeCaptcha(cid, js.getOrDefault("captcha_code", "")), 4000, "图形验证码错误或已失效，请重新输入");
    else need(registerSent.getOrDefault(mobile, 0L) < now() - 10 * MIN, 4000, "请输入图形验证码");
    registerSent.put(mobile, now());
    sendSms("register", mobile);
    return ok(m(), "验证码已发送");
  }

  static Map<String, Object> signUp(Req r) {
    String mobile = mobile(r.f("mobile"));
    need(byMobile(mobile) == null, 409, REGISTERED);
    Member u = person(new Member(), r);
    String pw = password(r);
    need(takeSms("register", mobile, r.f("verification_code")), 422, BAD_SMS);
    u.id = nextId++;
    u.mobile = mobile;
    setPassword(u, pw);
    members.add(u);
    return ok(issue(u, null), "注册成功");
  }

  /** A known device hash logs straight in; otherwise an SMS code is sent (4401) and then checked. */
  static Map<String, Object> signIn(Req r) {
    String mobile = r.f("mobile"), hash = r.f("hash"), code = r.f("verification_code");
    Member u = byMobile(mobile);
    need(u != null && u.pw.equals(digest(u.salt + r.f("password"))), 401, "手机号或密码错误");
    if (!hash.isEmpty() && u.hashes.contains(hash)) return ok(issue(u, hash), "登录成功");
    if (code.isEmpty()) { sendSms("login", mobile); throw new Fail(4401, "新设备登录，验证码已发送"); }
    need(takeSms("login", mobile, code), 422, BAD_SMS);
    return ok(issue(u, null), "登录成功");
  }

  static Map<String, Object> resetPassword(Req r) {
    String mobile = r.f("mobile");
    Member u = byMobile(mobile);
    need(u != null && u.name.equals(r.f("name")), 404, "手机号与姓名不匹配");
    if (!r.f.containsKey("verification_code") && !r.f.containsKey("password")) {
      sendSms("reset", mobile);
      throw new Fail(4401, "验证码已发送，请注意查收");
    }
    String pw = password(r);
    need(takeSms("reset", mobile, r.f("verification_code")), 422, BAD_SMS);
    setPassword(u, pw);
    sessions.values().removeIf(s -> s.m == u);
    return ok(m(), "密码已重置，请重新登录");
  }

  /** New tokens (auth valid 7 days); a null hash makes this device newly known to the member. */
  static Map<String, Object> issue(Member u, String hash) {
    if (hash == null) u.hashes.add(hash = "h" + token(12));
    Session s = new Session();
    s.m = u; s.hash = hash; s.refresh = token(24); s.exp = now() + 7 * 1440 * MIN;
    String auth = token(24);
    sessions.put(auth, s);
    return m("member_hash", hash, "member_refresh_key", s.refresh, "member_auth", auth);
  }

  /** Name and identity document, checked with the app's own rules. */
  static Member person(Member u, Req r) {
    String name = r.f("name"), type = r.f("idtypecode"), no = r.f("idnumber");
    need(name.length() >= 2 && name.length() <= 30, 400, "请输入正确的姓名");
    need(type.matches("[123]"), 400, "证件类型不正确");
    need(type.equals("2") ? no.matches("(?=.*\\d).{7,8}") : type.equals("3") ? no.matches("(?=.*[0-9a-zA-Z]).{5,15}") : idCard(no), 400, "证件号码格式不正确");
    u.name = name; u.idtype = type; u.idnumber = no;
    return u;
  }

  static boolean idCard(String no) {
    if (!no.matches("\\d{17}[\\dX]")) return false;
    int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    int sum = 0;
    for (int i = 0; i < 17; i++) sum += (no.charAt(i) - '0') * w[i];
    return "10X98765432".charAt(sum % 11) == no.charAt(17);
  }

  static String mobile(String s) { need(s.matches("1\\d{10}"), 400, "请输入正确的手机号"); return s; }

  static String password(Req r) {
    String pw = r.f("password");
    need(pw.length() >= 6, 400, "密码至少6位");
    need(pw.equals(r.f("password_repeat")), 400, "两次输入的密码不一致");
    return pw;
  }

  static Member patient(Member me, String otherId) {
    if (otherId.isEmpty() || otherId.equals("" + me.id)) return me;
    for (Member o : me.others) if (("" + o.id).equals(otherId)) return o;
    throw new Fail(404, "就诊人不存在");
  }

  static Member byMobile(String mobile) { return members.stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null); }

  static void setPassword(Member u, String pw) { u.salt = token(8); u.pw = digest(u.salt + pw); }

  static Map<String, Object> user(Member u) {
    return m("id", "" + u.id, "name", u.name, "mobile", u.mobile, "idtypecode", u.idtype, "idnumber", u.idnumber, "verified", "1");
  }

  static void sendSms(String purpose, String mobile) {
    String c = String.format("%06d", RND.nextInt(1_000_000));
    sms.put(purpose + ":" + mobile, new Code(c));
    out("SMS " + mobile + " " + c);
  }

  static boolean takeSms(String purpose, String mobile, String code) {
    Code c = sms.get(purpose + ":" + mobile);
    return c != null && c.exp > now() && c.code.equals(code) && sms.remove(purpose + ":" + mobile) != null;
  }

  /** Captchas are single use: any attempt, right or wrong, uses one up. */
  static boolean takeCaptcha(String id, String code) {
    Code c = captchas.remove(id);
    return c != null && c.exp > now() && c.code.equalsIgnoreCase(code.trim());
  }

  static Map<String, Object> captcha() throws IOException {
    String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "", id = "c" + token(9);
    for (int i = 0; i < 4; i++) code += letters.charAt(RND.nextInt(letters.length()));
    captchas.put(id, new Code(code));
    out("CAPTCHA " + id + " " + code);
    BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0xf0f4fa));
    g.fillRect(0, 0, 100, 40);
    for (int i = 0; i < 6; i++) { g.setColor(new Color(RND.nextInt(0xc0c0c0))); g.drawLine(RND.nextInt(100), RND.nextInt(40), RND.nextInt(100), RND.nextInt(40)); }
    try { // letters need a font; without one the picture stays blank and the console line still has the code
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
      for (int i = 0; i < 4; i++) { g.setColor(new Color(RND.nextInt(0x808080))); g.drawString(code.substring(i, i + 1), 8 + 22 * i, 26 + RND.nextInt(8)); }
    } catch (Throwable noFont) { }
    return ok(m("id", id, "base64", Base64.getEncoder().encodeToString(png(img))));
  }

  /** Guest ids carry a MAC keyed from the private key, so they stay valid across restarts. */
  static String guestId(String given) throws Exception {
    String r = given == null ? token(9) : given.length() == 25 ? given.substring(1, 13) : "";
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
    String id = "g" + r + Base64.getUrlEncoder().encodeToString(mac.doFinal(r.getBytes(UTF_8))).substring(0, 12);
    return given == null || id.equals(given) ? id : null;
  }

  /** Base64 (standard or URL-safe), then RSA with PKCS#1 v1.5, else raw RSA minus leading zeros. */
  static Map<String, String> decrypt(String content) {
    String s = content.replaceAll("[\\r\\n\\t=]", "").replace(' ', '+').replace('-', '+').replace('_', '/');
    byte[] in, plain = null;
    try { in = Base64.getDecoder().decode(s + "==".substring(0, (4 - s.length() % 4) % 4)); } catch (Exception e) { return null; }
    for (String mode : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding"}) {
      try {
        Cipher c = Cipher.getInstance(mode);
        c.init(Cipher.DECRYPT_MODE, key);
        plain = c.doFinal(in);
        int i = 0;
        while (i < plain.length && plain[i] == 0) i++;
        plain = Arrays.copyOfRange(plain, i, plain.length);
        if (plain.length > 0 && plain[0] == '{') break;
        plain = null;
      } catch (Exception ignored) { }
    }
    if (plain == null) return null;
    Map<String, String> r = new HashMap<>(); // a flat JSON object; values are plain ids, codes and numbers
    Matcher mt = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))").matcher(new String(plain, UTF_8));
    while (mt.find()) r.put(mt.group(1), mt.group(2) != null ? mt.group(2).replaceAll("\\\\(.)", "$1") : mt.group(3));
    return r;
  }

  // ---- public data

  static Map<String, Object> department(String[] d, boolean detail) {
    String img = file("dept-" + d[1] + ".svg"), mono = file("dept-" + d[1] + "-mono.svg"), pic = file("dept-" + d[1] + ".png");
    return detail ? m("id", d[1], "category", d[3], "imgsrc", img, "mono_image", mono, "intro", d[5], "picture", pic)
        : m("id", n(d[1]), "category", d[3], "pym", d[4], "imgsrc", img, "mono_image", mono, "picture", pic);
  }

  static Map<String, Object> doctor(String[] d, boolean detail) {
    String img = file("doctor-" + d[1] + ".png"), sq = file("doctor-" + d[1] + "-sq.png");
    return detail ? m("id", d[1], "department_id", d[2], "name", d[3], "thumb", file("doctor-" + d[1] + "-t.png"), "imgsrc", img,
        "square_image", sq, "title", d[5], "isgoodat", d[7], "fee", d[6], "defines", List.of(d[7].split("、")), "intro", d[8])
        : m("id", d[1], "department_id", d[2], "pym", d[4], "name", d[3], "imgsrc", img, "square_image", sq, "title", d[5],
        "skills", "擅长：" + d[7], "open_mode", "1", "fee", d[6]);
  }

  static Map<String, Object> service(String[] s) {
    List<Object> content = new ArrayList<>();
    for (String[] c : rows("C")) {
      if (!c[1].equals(s[1])) continue;
      Map<String, Object> item = m("uniqid", "s" + c[1] + "-" + c[2], "mode", n(c[3]), "no", c[2], "name", c[4], "text", c[5],
          "link", "", "image", m("fileurl", c[6].isEmpty() ? "" : file(c[6]), "uploadid", c[1] + c[2]));
      if (!c[7].isEmpty()) item.put("video", m("fileurl", file(c[7]), "uploadid", c[1] + c[2] + "0"));
      content.add(item);
    }
    return ok(m("id", s[1], "name", s[2], "content", content));
  }

  /** Matches services, departments and doctors; matched text is wrapped in <mark></mark>. */
  static Map<String, Object> search(String kw) {
    need(!kw.isEmpty(), 400, "请输入搜索关键词");
    List<Object> list = new ArrayList<>();
    for (String[] s : rows("S"))
      if (has(kw, s[2], s[3])) list.add(hit(s[1], "service", mark(s[2], kw), "", mark(s[3], kw), file("service-" + s[1] + ".svg"), "0"));
    for (String[] d : rows("D")) // the title becomes the next screen's name, so it stays unmarked
      if (has(kw, d[3], d[5])) list.add(hit(d[1], "department", d[3], d[2], mark(d[3] + "：" + d[5], kw), file("dept-" + d[1] + ".svg"), d[1]));
    for (String[] d : rows("R")) {
      String dept = row("D", d[2], "")[3];
      if (has(kw, d[3], d[5], dept, d[7]))
        list.add(hit(d[1], "doctor", mark(d[3], kw), mark(dept + " " + d[5], kw), mark("擅长：" + d[7], kw), file("doctor-" + d[1] + ".png"), d[2]));
    }
    return ok(m("lists", list));
  }

  static Map<String, Object> hit(String id, String type, String title, String stitle, String describe, String image, String dept) {
    return m("id", n(id), "type", type, "title", title, "stitle", stitle, "describe", describe, "image", image, "department", n(dept));
  }

  static boolean has(String kw, String... texts) {
    for (String t : texts) if (t.toLowerCase().contains(kw.toLowerCase())) return true;
    return false;
  }

  static String mark(String s, String kw) { return s.replaceAll("(?iu)" + Pattern.quote(kw), "<mark>$0</mark>"); }

  // ---- schedules and bookings

  /** The H row for an owner such as doctor:101 or service:3:1; the most specific one wins. */
  static String[] plan(String owner, int type) {
    for (String o = owner; ; o = o.substring(0, o.lastIndexOf(':'))) {
      for (String[] h : rows("H")) if (h[1].equals(o) && h[2].equals("" + type)) return h;
      if (o.indexOf(':') < 0) return null;
    }
  }

  static List<Integer> ints(String csv) { return Arrays.stream(csv.split(",")).map(String::trim).map(Integer::valueOf).toList(); }

  static int bodyType(Req r) {
    need(r.f("type").matches("[02]?"), 400, "预约类型不正确");
    return r.f("type").equals("0") ? 0 : 2;
  }

  /** Days from today with the slots that still have places; empty days are left out. */
  static List<Object> schedule(String owner, int type) {
    List<Object> days = new ArrayList<>();
    String[] h = plan(owner, type);
    for (int off : h == null ? List.<Integer>of() : ints(h[3])) {
      LocalDate d = LocalDate.now().plusDays(off);
      List<Object> slots = new ArrayList<>();
      for (int tf : ints(h[4])) if (placesLeft(owner, d, tf) > 0) slots.add(m("id", tf, "timeframe", tfText(tf), "status", 1));
      if (!slots.isEmpty()) days.add(m("year", d.getYear(), "month", d.getMonthValue(), "date", d.getDayOfMonth(), "timeinfo", slots));
    }
    return days;
  }

  static int placesLeft(String owner, LocalDate d, int tf) {
    String[] f = find("F", "" + tf);
    return (f == null ? 0 : n(f[3]))
        - (int) bookings.stream().filter(b -> b.status != 3 && b.owner.equals(owner) && b.date.equals(d) && b.tf == tf).count();
  }

  static String tfText(int tf) { return row("F", "" + tf, "时段不存在")[2]; }

  static String[] subset(String service, String sub) {
    for (String[] b : rows("B")) if (b[1].equals(service) && b[2].equals(sub)) return b;
    throw new Fail(404, "服务项目不存在");
  }

  /** Doctor (category 0) or service (category 1) booking; the slot must be in the schedule. */
  static Map<String, Object> book(Req r, Member acct, Member pat) {
    Booking b = new Booking();
    if (r.f("category").equals("1") || r.f("doctor_id").isEmpty()) {
      b.subset = subset(b.service = r.f("service_id"), r.f("service_subset_id"))[2];
      b.owner = "service:" + b.service + ":" + b.subset;
    } else {
      String[] d = row("R", r.f("doctor_id"), "医生不存在");
      need(r.f("department_id").isEmpty() || r.f("department_id").equals(d[2]), 400, "科室与医生不匹配");
      b.owner = "doctor:" + (b.doctor = d[1]);
    }
    need(r.f("type").matches("[02]"), 400, "预约类型不正确");
    b.type = n(r.f("type"));
    try {
      String[] ymd = r.f("date").split("-");
      b.date = LocalDate.of(n(ymd[0]), n(ymd[1]), n(ymd[2]));
      b.tf = n(r.f("timeframe_id"));
    } catch (Exception e) { throw new Fail(400, "请选择预约日期和时段"); }
    int off = (int) (b.date.toEpochDay() - LocalDate.now().toEpochDay());
    String[] h = plan(b.owner, b.type);
    need(h != null && ints(h[3]).contains(off), 400, "该日期不可预约");
    // The service screen books fast (type 0) days with the calendar's slot ids, so both lists count.
    Set<Integer> slots = new HashSet<>();
    for (int t : new int[] {0, 2}) { String[] p = plan(b.owner, t); if (p != null && ints(p[3]).contains(off)) slots.addAll(ints(p[4])); }
    need(slots.contains(b.tf), 400, "该时段不可预约");
    need(placesLeft(b.owner, b.date, b.tf) > 0, 409, "该时段已约满，请选择其他时段");
    for (Booking o : bookings)
      need(o.status == 3 || o.pat != pat || !o.owner.equals(b.owner) || !o.date.equals(b.date) || o.tf != b.tf, 409, "该就诊人已预约该时段，请勿重复预约");
    b.id = nextBooking++;
    b.acct = acct;
    b.pat = pat;
    b.status = b.type == 0 ? 1 : 0; // a fast slot is confirmed at once; a calendar slot waits for the hospital's call
    b.created = stamp();
    bookings.add(b);
    return ok(m("id", b.id), "预约成功");
  }

  static Map<String, Object> record(Booking b) {
    boolean svc = b.doctor.isEmpty();
    String[] d = find("R", b.doctor), dep = svc ? new String[] {"", "0", "", ""} : find("D", d[2]), sub = svc ? subset(b.service, b.subset) : null;
    String card = cards.entrySet().stream().filter(e -> e.getValue() == b.pat).map(Map.Entry::getKey).findFirst().orElse("");
    return m("id", b.id, "department_id", n(dep[1]), "doctor_id", svc ? 0 : n(b.doctor), "service_id", svc ? n(b.service) : 0,
        "status", b.status, "type", b.type, "department_name", dep[3], "department_img", svc ? "" : file("dept-" + dep[1] + ".svg"),
        "doctor", svc ? "" : d[3], "service_name", svc ? find("S", b.service)[2] : "", "service_subset_id", b.subset,
        "service_subset_name", svc ? sub[3] : "", "service_subset_img", svc ? file("subset-" + b.service + "-" + b.subset + ".svg") : "",
        "name", b.pat.name, "idtype", b.pat.idtype, "idnumber", b.pat.idnumber, "mobile", b.pat.mobile, "cardno", card,
        "createtime", b.created, "date", b.date.toString(), "timeframe", tfText(b.tf),
        "type_text", b.type == 0 ? (svc ? "快速预约" : "极速复诊") : svc ? "普通预约" : "普通挂号",
        "status_text", b.status == 3 ? "已取消" : b.status == 1 ? "预约成功" : "待确认", "is_mine", b.pat == b.acct ? 1 : 0);
  }

  // ---- files and helpers

  static String file(String name) { return "//" + host + "/files/" + name; }

  static void file(HttpExchange x, String name) throws IOException {
    String ext = name.matches("[\\w.-]+\\.\\w+") ? name.substring(name.lastIndexOf('.') + 1) : "";
    switch (ext) {
      case "svg" -> send(x, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\"><circle cx=\"24\""
          + " cy=\"24\" r=\"20\" fill=\"#" + String.format("%06x", name.hashCode() & 0x7f7f7f | 0x404040) + "\"/></svg>").getBytes(UTF_8));
      case "png", "jpg" -> send(x, "image/png", png);
      case "mp4" -> send(x, "video/mp4", new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
      case "apk" -> send(x, "application/vnd.android.package-archive", "GC client placeholder APK\n".getBytes(UTF_8));
      default -> x.sendResponseHeaders(404, -1);
    }
  }

  static void send(HttpExchange x, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    boolean head = x.getRequestMethod().equals("HEAD");
    x.sendResponseHeaders(200, head ? -1 : body.length);
    if (!head) x.getResponseBody().write(body);
  }

  static Map<String, String> form(String s) {
    Map<String, String> r = new LinkedHashMap<>();
    for (String p : s == null ? new String[0] : s.split("&")) {
      int e = p.indexOf('=');
      if (!p.isEmpty()) r.putIfAbsent(URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF_8));
    }
    return r;
  }

  static List<String[]> rows(String kind) { return seed.getOrDefault(kind, List.of()); }

  static String[] find(String kind, String id) { return rows(kind).stream().filter(r -> r[1].equals(id)).findFirst().orElse(null); }

  static String[] row(String kind, String id, String missing) {
    String[] r = find(kind, id);
    need(r != null, 404, missing);
    return r;
  }

  static void need(boolean ok, int code, String msg) { if (!ok) throw new Fail(code, msg); }

  static int n(String s) { return Integer.parseInt(s); }

  static long now() { return System.currentTimeMillis(); }

  static String stamp() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

  static String token(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  static String digest(String s) {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ImageIO.write(img, "png", o);
    return o.toByteArray();
  }

  static Map<String, Object> m(Object... kv) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
    return r;
  }

  static Map<String, Object> ok(Object data) { return ok(data, "ok"); }

  static Map<String, Object> ok(Object data, String msg) { return m("code", 1, "message", msg, "data", data); }

  static Map<String, Object> fail(int code, String msg) { return m("code", code, "message", msg, "data", m()); }

  static String json(Object o) { StringBuilder b = new StringBuilder(); json(b, o); return b.toString(); }

  static void json(StringBuilder b, Object o) {
    if (o instanceof Map<?, ?> map) {
      b.append('{');
      map.forEach((k, v) -> { if (b.charAt(b.length() - 1) != '{') b.append(','); json(b, "" + k); b.append(':'); json(b, v); });
      b.append('}');
    } else if (o instanceof Collection<?> list) {
      b.append('[');
      list.forEach(v -> { if (b.charAt(b.length() - 1) != '[') b.append(','); json(b, v); });
      b.append(']');
    } else if (o instanceof Number || o instanceof Boolean) {
      b.append(o);
    } else {
      b.append('"');
      for (char c : String.valueOf(o).toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
