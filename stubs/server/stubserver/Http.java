// STAND-IN for the app's server (a replacement written for tests, not the real server): the REST API.
// Routes on what follows the last "/api/" of the path, with query and body parameters merged. JSON
// replies are always status 200; a failure is an "error" object, as ApiResponse reads it.
package stubserver;

import static java.nio.charset.StandardCharsets.*;
import static stubserver.StubServer.opt;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import stubserver.StubServer.*;

final class Http implements HttpHandler {
  private static final int PAGE = 20, MAX_GROUP = 50;
  private final StubServer s;

  Http(StubServer s) { this.s = s; }

  /** An error reply: code 1 = bad token; msgCode picks one of the app's built-in messages. */
  static final class Fail extends RuntimeException {
    final int code, msg;
    Fail(int code, int msg, String text) { super(text); this.code = code; this.msg = msg; }
  }

  /** Merged parameters, plus uploaded files (part name -> bytes, {filename, content type}). */
  static final class Req extends HashMap<String, String> {
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String[]> info = new HashMap<>();
    String prefix = "";
    boolean has(String k) { return get(k) != null && !get(k).isEmpty(); }
    int num(String k, int def) { return has(k) ? Integer.parseInt(get(k).strip()) : def; }
    byte[] file(String k) { byte[] b = files.get(k); return b == null || b.length == 0 ? null : b; }
  }

  @Override
  public void handle(HttpExchange x) throws IOException {
    try (x) {
      String path = x.getRequestURI().getRawPath();
      int i = path.lastIndexOf("/api/");
      if (path.startsWith("/files/") || i < 0) {
        byte[] b = path.startsWith("/files/") ? s.files.get(path.substring(7)) : null;
        reply(x, b == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", b == null ? new byte[0] : b);
        return;
      }
      Req r = new Req();
      r.prefix = path.substring(0, i);
      String op = path.substring(i + 5);
      form(x.getRequestURI().getRawQuery(), r);
      String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
      String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
      if (ct.startsWith("multipart/")) multipart(body, find(ct, "boundary=\"?([^\";]+)"), r);
      else form(body, r);
      if (op.equals("ptt/message/retrieve")) { retrieve(x, r); return; }
      Map<String, Object> env;
      try {
        synchronized (s) { env = Json.obj("data", route(op, r)); }
      } catch (Exception e) {
        Fail f = e instanceof Fail ff ? ff : new Fail(2, 102, String.valueOf(e));
        env = Json.obj("error", Json.obj("code", "" + f.code, "msgCode", "" + f.msg, "message", f.getMessage()));
      }
      env.put("timestamp", "" + System.currentTimeMillis());
      reply(x, 200, "application/json; charset=utf-8", Json.write(env).getBytes(UTF_8));
    }
  }

  private static void reply(HttpExchange x, int status, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    if (b.length > 0) x.getResponseBody().write(b);
  }

  private static void form(String q, Req r) {
    if (q != null) for (String kv : q.split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) r.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
    }
  }

  static String find(String s, String regex) {
    Matcher m = Pattern.compile(regex).matcher(s);
    return m.find() ? m.group(1) : null;
  }

  /** multipart/form-data as HttpUtils writes it (body read as ISO-8859-1, so chars = bytes). */
  private static void multipart(String body, String boundary, Req r) {
    for (String part : body.split("(\r\n)?--" + Pattern.quote(boundary))) {
      int h = part.indexOf("\r\n\r\n");
      String head = h < 0 ? "" : part.substring(0, h), name = find(head, "\\bname=\"([^\"]*)\""), fn = find(head, "\\bfilename=\"([^\"]*)\"");
      if (name == null) continue;
      byte[] data = part.substring(h + 4).getBytes(ISO_8859_1);
      if (fn == null) r.put(name, new String(data, UTF_8));
      else {
        r.files.put(name, data);
        String type = find(head, "(?i)content-type:\\s*(\\S+)");
        r.info.put(name, new String[] {fn, type == null ? "application/octet-stream" : type});
      }
    }
  }

  private Object route(String op, Req r) throws Exception {
    switch (op.equals("user") ? "user?" + r.get("action") : op) {
      case "user?login": case "login": return login(r);
      case "user?setting": return settings(r);
      case "user?unbindDevice": endSession(me(r)); return Json.obj();
      case "login/msisdn": case "login/vNum": return phoneLogin(r);
      case "login/checkProvision": provisioned(r); return Json.obj();
      case "selfAuthentication/request": return verRequest(r);
      case "selfAuthentication/complete": return verComplete(r);
      case "connector": case "availablePort": me(r); return Json.obj("connectionList", connections());
      case "application": me(r); return application();
      case "network": return directory(r, s.networks, "networkId");
      case "group": return directory(r, s.groups, "groupId");
      case "user/logout": return logout(r);
      case "user/update": return updateProfile(r);
      case "group/add": return addGroup(r);
      case "group/update": return updateGroup(r);
      case "group/search": return searchGroups(r);
      case "group/join": return joinGroup(r);
      case "group/leave": return leaveGroup(r);
      case "group/delete": return deleteGroup(r);
      case "ptt/message/list": return list(r, voiceHistory());
      case "ptt/message/peek": return peek(r, voiceHistory());
      case "ptt/discreteMsg/list": return list(r, s.wall);
      case "ptt/discreteMsg/peek": return peek(r, s.wall);
      case "ptt/discreteMsg/send": return sendWall(r);
      case "message/send": return sendImage(r);
      case "message/retrieve":
        me(r);
        if (s.images.containsKey(Long.valueOf(r.num("messageId", 0)))) return Json.obj();
        throw new Fail(2, 115, "message not found");
      default:
        if (op.equals("user")) return users(r);
        throw new Fail(2, 102, "unknown endpoint " + op);
    }
  }

  private User me(Req r) {
    for (User u : s.users.values()) if (u.token != null && u.token.equals(r.get("token"))) return u;
    throw new Fail(1, 100, "invalid or expired token");
  }

  // ---- login ----

  private List<Object> connections() {
    return List.of(Json.obj("ip", "127.0.0.1", "tcp", s.tcpPort(), "udp", s.udpPort()));
  }

  private Object login(Req r) {
    String session = r.has("renrenSession") ? r.get("renrenSession") : r.get("fbSession");
    if (!r.has("username") && session != null) {
      r.put("token", session);
      return loginReply(me(r), r, false);
    }
    for (User u : s.users.values())
      if (u.username.equalsIgnoreCase(r.get("username")) && u.password.equals(r.get("password"))) return loginReply(u, r, true);
    throw new Fail(2, 200, "wrong username or password");
  }

  private Object loginReply(User u, Req r, boolean newToken) {
    if (newToken) s.tcp.kick(u.id, u.token = s.newToken());
    if (r.has("udId")) u.udId = r.get("udId");
    return Json.obj("token", u.token, "host", "http://127.0.0.1:" + s.httpPort() + r.prefix, "appKey", "AK" + u.id,
      "sslEnabled", "false", "connectionList", connections(), "user", Json.obj("tbId", u.id, "username", u.username,
        "displayName", u.displayName, "avatar", u.pic, "phone", u.phone, "title", u.props.getOrDefault("title", ""),
        "permission", 1, "configure", u.configure));
  }

  private User provisioned(Req r) {
    for (User u : s.users.values()) if (u.cc.equals(r.get("countryCode")) && u.phone.equals(r.get("phone"))) return u;
    throw new Fail(3, 122, "phone not provisioned");
  }

  private Object verRequest(Req r) {
    User u = provisioned(r);
    u.verCode = "" + (100000 + s.rnd.nextInt(900000));
    return Json.obj("countryCode", u.cc, "phone", u.phone, "verCode", u.verCode, "passCode", "");
  }

  /** The app's DeviceInfo.buildSignature: md5(decimal of Long.reverseBytes(code) + countryCode + phone). */
  private Object verComplete(Req r) throws Exception {
    User u = provisioned(r);
    String sig = u.verCode == null ? null : HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
      .digest((Long.reverseBytes(Long.parseLong(u.verCode)) + u.cc + u.phone).getBytes(UTF_8)));
    if (sig == null || !sig.equals(r.get("verCode"))) throw new Fail(2, 120, "wrong verification signature");
    u.verCode = null;
    u.passCode = s.newToken().substring(16);
    return Json.obj("countryCode", u.cc, "phone", u.phone, "verCode", "", "passCode", u.passCode);
  }

  private Object phoneLogin(Req r) {
    User u = provisioned(r);
    if (u.passCode == null || !u.passCode.equals(r.get("passCode"))) throw new Fail(2, 200, "wrong pass code");
    return loginReply(u, r, true);
  }

  /** Logout sends no token: the device id is "<tbId>_..." or the udId of the last login. */
  private Object logout(Req r) {
    String ud = String.valueOf(r.get("udId"));
    for (User u : s.users.values()) if (ud.equals(u.udId) || ud.startsWith(u.id + "_")) endSession(u);
    return Json.obj();
  }

  private void endSession(User u) {
    u.token = null;
    s.tcp.kick(u.id, null);
  }

  private Object settings(Req r) {
    User u = me(r);
    for (String k : List.of("PUSH_SOUND", "PUSH_DISABLE", "PUSH_TEXT_PREVIEW")) if (r.has(k)) u.configure.put(k, r.get(k));
    return Json.obj();
  }

  // ---- directory and profile ----

  private Object application() {
    List<Integer> all = List.of(1, 2), admin = List.of(2), none = List.of();
    Map<String, Object> levels = Json.obj("1", "Member", "2", "Admin");
    return Json.obj("name", "TalkBox stand-in", "logo", "", "fields", none, "configuration", Json.obj("VOICE_MAX_SECONDS", s.voiceMaxSeconds,
        "VOICE_MAX_SECONDS_SOFT", s.voiceMaxSecondsSoft, "OPEN_GROUP_ENABLED", "true", "MAX_GROUP_SIZE", "" + MAX_GROUP,
        "DEFAULT_GROUP_PERMISSION_LEVEL", "1", "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL", "2", "UNREAD_DAYS", "7",
        "UNREAD_COUNT", "50", "DEFAULT_NETWORK", "" + s.networks.keySet().stream().findFirst().orElse(0)),
      "networkPermissionLevels", levels, "networkPermissions", Json.obj("SEND_PRIVATE_MSG", all, "CREATE_GROUP", all,
        "VIEW ALL", all, "MANAGE_USERS", admin, "HIDE_INFO", none), "networkFields", none,
      "groupPermissionLevels", levels, "groupPermissions", Json.obj("VIEW_ALL", all, "MANAGE_UPDATE", admin,
        "MANAGE_LEAVE", admin, "BLOCK_VOICE", none, "BLOCK_TEXT", none, "BLOCK_IMAGE", none), "groupFields", none,
      "userPermissionLevels", Json.obj("1", "User"), "userPermissions", Json.obj("ADMIN_LOGIN_VIEW_SELF", List.of(1)),
      "userFields", none);
  }

  /** Networks or groups by id (CSV), or all of the caller's. */
  private Object directory(Req r, Map<Integer, Group> all, String key) {
    User me = me(r);
    List<Integer> want = StubServer.ids(r.get(key));
    List<Object> out = new ArrayList<>();
    for (Group g : all.values())
      if (want.isEmpty() ? s.level(g, me.id) > 0 : want.contains(g.id)) out.add(all == s.groups ? s.groupJson(g) : s.networkJson(g));
    return out;
  }

  private Object users(Req r) {
    me(r);
    List<Object> out = new ArrayList<>();
    for (int id : StubServer.ids(r.get("tbId"))) if (s.users.containsKey(id)) out.add(s.userJson(s.users.get(id)));
    return out;
  }

  private Object updateProfile(Req r) {
    User u = me(r);
    Map<String, Object> ch = new LinkedHashMap<>();
    if (r.has("password")) {
      if (!u.password.equals(r.get("oldPassword"))) throw new Fail(2, 200, "old password is wrong");
      u.password = r.get("password");
    }
    if (r.has("displayName")) ch.put("displayName", opt(u.displayName = r.get("displayName")));
    if (r.file("profilePic") != null) ch.put("profilePic", opt(u.pic = s.storeFile(r.file("profilePic"))));
    for (String k : List.of("customFieldsJson", "propertiesJson"))
      if (r.has(k)) Json.flat(r.get(k)).forEach((a, v) -> {
        (k.startsWith("c") ? u.custom : u.props).put(a, v);
        ch.put(a, opt(v));
      });
    Set<Integer> to = s.related(u.id);
    to.add(u.id);
    if (!ch.isEmpty()) s.tcp.push(to, Json.obj("user", Json.obj("" + u.id, ch)));
    return Json.obj();
  }

  // ---- groups ----

  private Group group(Req r, User me, int minLevel) {
    Group g = s.groups.get(r.num("groupId", -1));
    if (g == null) throw new Fail(2, 110, "group not found");
    if (s.level(g, me.id) < minLevel) throw new Fail(2, minLevel > 1 ? 218 : 117, "not allowed in this group");
    return g;
  }

  /** "k:v,k:v" as the app sends group properties and custom fields. */
  private static Map<String, String> pairs(String csv) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String kv : String.valueOf(csv).split(",")) if (kv.indexOf(':') > 0) m.put(kv.substring(0, kv.indexOf(':')).strip(), kv.substring(kv.indexOf(':') + 1));
    return csv == null ? Map.of() : m;
  }

  /** Applies name, properties, custom fields and logo; returns the changes as type-40 leaves. */
  private Map<String, Object> apply(Group g, Req r) {
    Map<String, Object> ch = new LinkedHashMap<>();
    if (r.has("groupName")) ch.put("name", opt(g.name = r.get("groupName")));
    pairs(r.get("properties")).forEach((k, v) -> {
      if (k.equals("groupPassword")) ch.put("groupPasswordEnabled", opt(!(g.password = v).isEmpty()));
      else {
        g.props.put(k, v);
        ch.put(k, opt(v));
      }
    });
    pairs(r.get("customFields")).forEach((k, v) -> {
      g.custom.put(k, v);
      ch.put(k, opt(v));
    });
    if (r.file("logo") != null) ch.put("logo", opt(g.logo = s.storeFile(r.file("logo"))));
    return ch;
  }

  private void pushGroup(Collection<Integer> to, Group g, Map<String, Object> fields) {
    s.tcp.push(to, Json.obj("group", Json.obj("" + g.id, fields)));
  }

  private static Map<String, Object> levels(Map<Integer, Integer> m) {
    Map<String, Object> u = new LinkedHashMap<>();
    m.forEach((k, v) -> u.put("" + k, opt(v)));
    return Json.obj("user", u);
  }

  /** groupId 0 creates a group (caller = admin and creator); otherwise adds members. */
  private Object addGroup(Req r) {
    User me = me(r);
    Set<Integer> add = new LinkedHashSet<>();
    for (int id : StubServer.ids(r.get("tbId"))) if (s.users.containsKey(id) && id != me.id) add.add(id);
    boolean create = r.num("groupId", 0) == 0;
    Group g = create ? new Group(s.nextGroup) : group(r, me, 2);
    add.removeIf(id -> s.level(g, id) > 0);
    if (s.memberIds(g).size() + add.size() + (create ? 1 : 0) > MAX_GROUP) throw new Fail(2, 111, "too many members");
    Map<Integer, Integer> ch = new LinkedHashMap<>();
    if (create) {
      s.groups.put(g.id, g);
      s.nextGroup++;
      g.name = "Group " + g.id;
      g.creator = me.id;
      g.props.put("freeToJoin", "false");
      g.members.put(me.id, 2);
      apply(g, r);
    }
    for (int id : add) {
      g.members.put(id, 1);
      ch.put(id, 1);
    }
    if (create || !ch.isEmpty()) pushGroup(s.memberIds(g), g, create ? Json.obj() : levels(ch));
    return Json.obj("groupId", g.id);
  }

  private Object updateGroup(Req r) {
    Group g = group(r, me(r), 2);
    Map<String, Object> ch = apply(g, r);
    if (!ch.isEmpty()) pushGroup(s.memberIds(g), g, ch);
    return Json.obj();
  }

  /** Name substring, then a filter like "groupPasswordEnabled==true||freeToJoin==true" (&&, != too). */
  private Object searchGroups(Req r) {
    me(r);
    String key = r.has("groupName") ? r.get("groupName").toLowerCase(Locale.ROOT) : "";
    List<Object> out = new ArrayList<>();
    for (Group g : s.groups.values()) {
      Map<String, Object> j = s.groupJson(g);
      Map<?, ?> p = (Map<?, ?>) j.get("properties");
      boolean ok = !r.has("filter");
      for (String alt : ok ? new String[0] : r.get("filter").split("\\|\\|")) {
        boolean all = true;
        for (String t : alt.split("&&")) {
          String[] kv = t.split("[!=]=", 2);
          if (kv.length == 2) all &= t.contains("!=") != kv[1].strip().equals(String.valueOf(p.get(kv[0].strip())));
        }
        ok |= all;
      }
      if (ok && g.name.toLowerCase(Locale.ROOT).contains(key)) out.add(j);
    }
    return out;
  }

  private Object joinGroup(Req r) {
    User me = me(r);
    Group g = group(r, me, 0);
    if (s.level(g, me.id) > 0) return Json.obj();
    if (!"true".equals(g.props.get("freeToJoin"))) {
      if (g.password.isEmpty()) throw new Fail(2, 218, "group is closed");
      if (!g.password.equals(r.get("groupPassword"))) throw new Fail(2, 216, "wrong group password");
    }
    if (s.memberIds(g).size() >= MAX_GROUP) throw new Fail(2, 111, "group is full");
    g.members.put(me.id, 1);
    pushGroup(s.memberIds(g), g, levels(Map.of(me.id, 1)));
    return Json.obj();
  }

  /** No tbId: the caller leaves. With tbId: an admin removes those members (they get type 4). */
  private Object leaveGroup(Req r) {
    User me = me(r);
    List<Integer> out = StubServer.ids(r.get("tbId"));
    if (out.isEmpty()) out.add(me.id);
    Group g = group(r, me, out.equals(List.of(me.id)) ? 1 : 2);
    List<Integer> before = s.memberIds(g);
    Map<Integer, Integer> ch = new LinkedHashMap<>();
    for (int id : out) if (g.members.remove(id) != null) ch.put(id, 0);
    List<Integer> left = s.memberIds(g);
    if (left.isEmpty()) {
      s.groups.remove(g.id);
      s.tcp.endFloor("g" + g.id);
    } else if (left.stream().noneMatch(id -> s.level(g, id) >= 2)) {
      g.members.put(left.get(0), 2);
      ch.put(g.creator = left.get(0), 2);
    } else if (ch.containsKey(g.creator)) g.creator = left.stream().filter(id -> s.level(g, id) >= 2).findFirst().get();
    pushGroup(before, g, levels(ch));
    for (int id : ch.keySet()) if (id != me.id && ch.get(id) == 0) s.tcp.notice(id, me.id, g.id, 4);
    return Json.obj();
  }

  private Object deleteGroup(Req r) {
    User me = me(r);
    Group g = group(r, me, 2);
    List<Integer> before = s.memberIds(g);
    Map<Integer, Integer> ch = new LinkedHashMap<>();
    for (int id : before) ch.put(id, 0);
    s.groups.remove(g.id);
    s.tcp.endFloor("g" + g.id);
    pushGroup(before, g, levels(ch));
    for (int id : before) if (id != me.id) s.tcp.notice(id, me.id, g.id, 3);
    return Json.obj();
  }

  // ---- wall (discrete) messages, chat images, voice history ----

  private List<Item> voiceHistory() {
    return s.voices.values().stream().filter(v -> v.done).map(v -> (Item) v).toList();
  }

  /** Items of one conversation (groupId, or tbId = 1:1 with the caller), or all the caller may see. */
  private boolean visible(User me, Item it, Req r) {
    if (r.has("groupId")) return it.group && it.target == r.num("groupId", 0);
    int t = r.num("tbId", 0);
    if (t != 0) return !it.group && (it.sender == me.id && it.target == t || it.sender == t && it.target == me.id);
    return it.group ? s.groups.containsKey(it.target) && s.level(s.groups.get(it.target), me.id) > 0 : it.sender == me.id || it.target == me.id;
  }

  /** Newest first, "size" (default 20) items with ids below lastId. */
  private List<Object> collect(User me, Req r, List<? extends Item> items, boolean othersOnly) {
    List<Object> out = new ArrayList<>();
    long before = r.has("lastId") ? Long.parseLong(r.get("lastId")) : Long.MAX_VALUE;
    for (int i = items.size() - 1, size = r.num("size", PAGE); i >= 0 && out.size() < size; i--) {
      Item it = items.get(i);
      if (it.id < before && !(othersOnly && it.sender == me.id) && visible(me, it, r)) out.add(it.json());
    }
    return out;
  }

  private Object list(Req r, List<? extends Item> items) {
    User me = me(r);
    if (r.has("groupId")) group(r, me, 1);
    return collect(me, r, items, false);
  }

  /** Per group and per contact; direction "r" keeps only what others sent. */
  private Object peek(Req r, List<? extends Item> items) {
    User me = me(r);
    Map<String, Object> gs = new LinkedHashMap<>(), us = new LinkedHashMap<>();
    for (String[] k : new String[][] {{"groupIds", "groupId"}, {"tbIds", "tbId"}})
      for (int id : StubServer.ids(r.get(k[0]))) {
        Req q = new Req();
        q.put(k[1], "" + id);
        if (r.has("size")) q.put("size", r.get("size"));
        Group g = s.groups.get(id);
        if (k[1].equals("tbId")) us.put("" + id, collect(me, q, items, "r".equals(r.get("direction"))));
        else if (g != null && s.level(g, me.id) > 0) gs.put("" + id, collect(me, q, items, "r".equals(r.get("direction"))));
      }
    return Json.obj("groups", gs, "users", us);
  }

  private Post post(Req r, Map<String, Object> header) {
    User me = me(r);
    int t = r.num("receiverId", 0);
    boolean group = "1".equals(r.get("receiverType"));
    if (s.recipients(me.id, t, group) == null) throw new Fail(2, group ? 117 : 122, "receiver not reachable");
    return new Post(s.nextPost++, me.id, t, group, header);
  }

  /** Text (textContent) or image (file_0 + previewFile_0) on the wall of a group or a 1:1 talk. */
  private Object sendWall(Req r) {
    byte[] full = r.file("file_0"), prev = r.file("previewFile_0");
    Map<String, Object> h = Json.obj("type", full != null ? 3 : 1, "pushContent", r.has("pushKey") ? r.get("pushKey")
      : r.has("pushContent") ? r.get("pushContent") : full != null ? "ImagePushMessage" : "TextPushMessage");
    if (full == null && !r.has("textContent")) throw new Fail(2, 102, "empty message");
    Post p = post(r, h);
    if (full == null) h.put("content", r.get("textContent"));
    else {
      int w = 0, ht = 0;
      try {
        var img = ImageIO.read(new ByteArrayInputStream(prev != null ? prev : full));
        w = img.getWidth();
        ht = img.getHeight();
      } catch (Exception e) { /* not an image ImageIO knows: size 0 x 0 */ }
      String url = s.storeFile(full);
      h.put("file", List.of(Json.obj("name", r.info.get("file_0")[0], "contentType", r.info.get("file_0")[1], "fileSize",
        full.length, "fileUrl", url, "previewUrl", prev != null ? s.storeFile(prev) : url, "previewDimension",
        Json.obj("width", w, "height", ht))));
    }
    s.wall.add(p);
    return Json.obj("id", "" + p.id);
  }

  /** Chat image: stored, answered with its messageId and URLs. */
  private Object sendImage(Req r) {
    if (r.file("imageFile") == null) throw new Fail(2, 115, "no image");
    Post p = post(r, Json.obj());
    String url = s.storeFile(r.file("imageFile"));
    p.header.put("full", url);
    s.images.put(p.id, p);
    return Json.obj("messageId", "" + p.id, "full", url, "thumbnail", url);
  }

  /** GET: LE16 length + datagram for every recorded frame, in sequence order; 403/404 on failure. */
  private void retrieve(HttpExchange x, Req r) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int status = 200;
    synchronized (s) {
      try {
        User me = me(r);
        Voice v = s.voices.get(r.has("id") ? Long.parseLong(r.get("id")) : 0L);
        if (v == null || !visible(me, v, new Req())) status = 404;
        else v.frames.stream().sorted(Comparator.comparingLong(f -> (f[17] & 255L) | (f[18] & 255) << 8 | (f[19] & 255) << 16
          | (f[20] & 255L) << 24)).forEach(f -> {
          b.write(f.length & 255);
          b.write(f.length >> 8);
          b.writeBytes(f);
        });
      } catch (RuntimeException e) {
        status = e instanceof Fail ? 403 : 404;
      }
    }
    reply(x, status, "application/octet-stream", b.toByteArray());
  }
}
