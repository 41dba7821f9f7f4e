/*
 * STAND-IN for the app's server: a small replacement written from the app's own code for tests and
 * manual runs, not the real server. JDK 17 only, loopback only, all state in memory.
 *
 * Run:  java -cp <classes> stubserver.StubServer [httpPort tcpPort udpPort [seedFile]]   (0 = free port)
 * Code: StubServer s = StubServer.start(0, 0, 0); s.apiUrl(); s.tcpPort(); s.udpPort(); s.stop();
 * API base: http://127.0.0.1:<httpPort>/a/api/ (the shape of ApiConfig.BASE_URL_PTT). Any prefix before
 * the last "/api/" works and comes back in the login reply's "host", so the app keeps its base.
 * Seed: stubs/server/users.txt, looked up from the working directory upwards, or the file given.
 *
 * Rules this stand-in sets where the app's code leaves them open (the missing ConversationManager
 * must follow them):
 * - Addressing: header receiverType 1 = group, 0 = user. The sender is the TCP link's own user.
 * - Voice floor: one talker per channel (a group, or the pair of users of a 1:1 talk).
 *   34 (receiverId = group or user) is granted when the channel is free or held by the same user and
 *   the talker is a group member (level > 0) or the user exists; the talker's other spurts end first.
 *   Grant: voiceId = 1, 2, 3...; 34 goes to each online recipient (senderId = talker, messageId =
 *   voiceId, payload = voiceId as 16 bytes big-endian), then 35 to the talker (its 34 header echoed,
 *   messageId = voiceId, same payload). Busy or refused: 14 (its 34 header echoed, no payload).
 *   UDP frames carrying voiceId are relayed unchanged to the recipients' endpoints and recorded.
 *   36 (voiceId + LE32 frame count) is forwarded to the online recipients, the talker gets 37 (its 36
 *   echoed, messageId = voiceId), and the record's duration = frames x 0.06 s. No 36 within 10 s of
 *   the grant or the last frame, or the talker's link drops: the server sends that 36 and 37 itself.
 * - Chat (0, 6, 8, 10, 24, 25, 26, 27) goes to the user or the group's other members, senderId set,
 *   messageId = one server id per (sender, appMsgId); the sender gets 9 (accepted) or 14 (refused),
 *   except for typing (10, 24: no ack, not queued). Offline users get queued messages and type-40
 *   updates after their next handshake.
 * - Group notices: 3 = group deleted, 4 = removed by an admin (header only, receiverId = group).
 * - Group admins (level 2) only: add members, update, remove others, delete. When the last admin
 *   leaves, the oldest member becomes admin and creator; an empty group is deleted.
 * - One token per user: a password or phone login issues a new one; TCP links with the old one get
 *   the session-invalidate packet, HTTP calls get error code 1 / msgCode 100. A token re-login
 *   (renrenSession or fbSession = the token) keeps it.
 * - Peeks: direction "r" lists only what others sent.
 * - Phone login: checkProvision passes for seeded phones only; selfAuthentication/request returns a
 *   6-digit verCode (the app SMSes it to itself); complete checks DeviceInfo.buildSignature's md5
 *   and returns a passCode, valid for login/msisdn and login/vNum until the next one.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public final class StubServer {
  static final class User {
    final int id;
    String username, password, displayName, cc, phone, pic = "", token, udId, verCode, passCode;
    final Map<String, String> custom = new LinkedHashMap<>(), props = new LinkedHashMap<>(), configure = new LinkedHashMap<>();
    User(int id) { this.id = id; }
  }

  /** A group; networks use the same shape (id, name, members). */
  static final class Group {
    final int id;
    String name, logo = "", password = "";
    int creator;
    final Map<Integer, Integer> members = new LinkedHashMap<>();
    final Map<String, String> props = new LinkedHashMap<>(), custom = new LinkedHashMap<>();
    Group(int id) { this.id = id; }
  }

  /** Something said in a group or a 1:1 talk: a wall post, a chat image, or a voice record. */
  abstract static class Item {
    final long id, time = System.currentTimeMillis();
    final int sender, target;
    final boolean group;
    Item(long id, int sender, int target, boolean group) { this.id = id; this.sender = sender; this.target = target; this.group = group; }
    abstract Map<String, Object> json();
  }

  static final class Post extends Item {
    final Map<String, Object> header;
    Post(long id, int sender, int target, boolean group, Map<String, Object> header) { super(id, sender, target, group); this.header = header; }
    Map<String, Object> json() { return Json.obj("id", "" + id, "senderId", sender, "datetime", time, "jsonHeader", header); }
  }

  /** One talk spurt: the floor while it runs, then a voice history record. */
  static final class Voice extends Item {
    final String key;
    final List<Integer> to;
    final List<byte[]> frames = new ArrayList<>();
    Tcp.Conn conn;
    int count;
    boolean done;
    long last = time;
    Voice(long id, int sender, int target, boolean group, String key, List<Integer> to) { super(id, sender, target, group); this.key = key; this.to = to; }
    Map<String, Object> json() {
      return Json.obj("id", "" + id, "senderId", sender, "duration", String.format(Locale.ROOT, "%.2f", count * 0.06), "datetime", time);
    }
  }

  // All state below is guarded by "this".
  final Map<Integer, User> users = new TreeMap<>();
  final Map<Integer, Group> groups = new TreeMap<>();
  final Map<Integer, Group> networks = new TreeMap<>();
  final List<Post> wall = new ArrayList<>();
  final Map<Long, Post> images = new HashMap<>();
  final Map<Long, Voice> voices = new LinkedHashMap<>();
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  final SecureRandom rnd = new SecureRandom();
  long nextPost = 1, nextVoice = 1, nextFile = 1;
  int nextGroup = 5001;
  String voiceMaxSeconds = "0", voiceMaxSecondsSoft = "false";

  HttpServer http;
  Tcp tcp;
  Udp udp;
  private ScheduledExecutorService timer;
  private ExecutorService pool;

  public static StubServer start(int httpPort, int tcpPort, int udpPort) throws IOException {
    return start(httpPort, tcpPort, udpPort, findSeed());
  }

  public static StubServer start(int httpPort, int tcpPort, int udpPort, Path seed) throws IOException {
    StubServer s = new StubServer();
    s.load(seed);
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    ThreadFactory daemon = r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; };
    s.pool = Executors.newCachedThreadPool(daemon);
    s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
    s.http.createContext("/", new Http(s));
    s.http.setExecutor(s.pool);
    s.http.start();
    s.tcp = new Tcp(s, new ServerSocket(tcpPort, 50, lo), s.pool);
    s.udp = new Udp(s, new DatagramSocket(new InetSocketAddress(lo, udpPort)), s.pool);
    s.timer = Executors.newSingleThreadScheduledExecutor(daemon);
    s.timer.scheduleWithFixedDelay(s.tcp::expireVoices, 1, 1, TimeUnit.SECONDS);
    return s;
  }

  public static void main(String[] a) throws Exception {
    int h = a.length > 0 ? Integer.parseInt(a[0]) : 8080, t = a.length > 1 ? Integer.parseInt(a[1]) : 30001,
      u = a.length > 2 ? Integer.parseInt(a[2]) : 30002;
    StubServer s = a.length > 3 ? start(h, t, u, Paths.get(a[3])) : start(h, t, u);
    System.out.println("stand-in server: api " + s.apiUrl() + "  tcp " + s.tcpPort() + "  udp " + s.udpPort());
    Thread.currentThread().join();
  }

  public void stop() {
    http.stop(0);
    tcp.close();
    udp.close();
    timer.shutdownNow();
    pool.shutdownNow();
  }

  public int httpPort() { return http.getAddress().getPort(); }
  public int tcpPort() { return tcp.port(); }
  public int udpPort() { return udp.port(); }
  public String apiUrl() { return "http://127.0.0.1:" + httpPort() + "/a/api/"; }

  // Read-only views for tests.
  public synchronized String token(int tbId) { User u = users.get(tbId); return u == null ? null : u.token; }
  public synchronized Set<Integer> online() { return new TreeSet<>(tcp.online.keySet()); }
  public synchronized Map<Integer, Integer> groupMembers(int groupId) {
    Group g = groups.get(groupId);
    return g == null ? null : new LinkedHashMap<>(g.members);
  }
  /** Voice records as {voiceId, senderId, targetId, isGroup 0/1, frames recorded, finished 0/1}. */
  public synchronized List<long[]> voiceRecords() {
    List<long[]> l = new ArrayList<>();
    for (Voice v : voices.values()) l.add(new long[] {v.id, v.sender, v.target, v.group ? 1 : 0, v.frames.size(), v.done ? 1 : 0});
    return l;
  }

  private static Path findSeed() {
    String prop = System.getProperty("stubserver.seed");
    if (prop != null) return Paths.get(prop);
    for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
      Path p = d.resolve("stubs/server/users.txt");
      if (Files.isRegularFile(p)) return p;
    }
    throw new IllegalStateException("stubs/server/users.txt not found; pass a seed file");
  }

  private void load(Path seed) throws IOException {
    List<String[]> rest = new ArrayList<>();
    for (String line : Files.readAllLines(seed)) {
      line = line.strip();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (!line.startsWith("user ")) { rest.add(line.split("\\s+", line.startsWith("group ") ? 6 : 4)); continue; }
      String[] f = line.split("\\s+", 7);
      User u = new User(Integer.parseInt(f[1]));
      u.username = f[2]; u.password = f[3]; u.cc = f[4]; u.phone = f[5];
      u.displayName = f.length > 6 ? f[6] : f[2];
      u.props.put("gender", ""); u.props.put("title", ""); u.props.put("phone", u.phone);
      u.configure.put("PUSH_SOUND", "default"); u.configure.put("PUSH_DISABLE", "false"); u.configure.put("PUSH_TEXT_PREVIEW", "true");
      users.put(u.id, u);
    }
    for (String[] f : rest) {
      if (f[0].equals("network")) {
        Group n = new Group(Integer.parseInt(f[1]));
        n.name = f[3];
        List<Integer> admins = ids(f[2]);
        for (int id : users.keySet()) n.members.put(id, admins.contains(id) ? 2 : 1);
        networks.put(n.id, n);
      } else if (f[0].equals("group")) {
        Group g = new Group(Integer.parseInt(f[1]));
        for (String m : f[2].split(",")) {
          String[] kv = m.split(":");
          g.members.put(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
        }
        g.props.put("freeToJoin", f[3]);
        g.password = f[4].equals("-") ? "" : f[4];
        g.name = f[5];
        g.creator = g.members.entrySet().stream().filter(e -> e.getValue() >= 2).map(Map.Entry::getKey).findFirst().orElse(0);
        groups.put(g.id, g);
        nextGroup = Math.max(nextGroup, g.id + 1);
      } else if (f[0].equals("application")) {
        voiceMaxSeconds = f[1];
        voiceMaxSecondsSoft = f[2];
      }
    }
  }

  // ---- helpers shared by Http, Tcp and Udp (callers hold the lock) ----

  static List<Integer> ids(String csv) {
    List<Integer> l = new ArrayList<>();
    if (csv != null) for (String s : csv.split(",")) if (s.strip().matches("-?\\d+")) l.add(Integer.parseInt(s.strip()));
    return l;
  }

  String newToken() {
    return String.format("%032x", new BigInteger(128, rnd));
  }

  /** Keeps uploaded bytes and returns their absolute URL. */
  String storeFile(byte[] data) {
    String name = "f" + nextFile++ + (data.length > 1 && data[1] == 'P' ? ".png" : ".jpg");
    files.put(name, data);
    return "http://127.0.0.1:" + httpPort() + "/files/" + name;
  }

  int level(Group g, int uid) { return g.members.getOrDefault(uid, 0); }

  List<Integer> memberIds(Group g) {
    List<Integer> l = new ArrayList<>();
    g.members.forEach((k, v) -> { if (v > 0) l.add(k); });
    return l;
  }

  /** Users sharing a network or a group with uid (uid excluded). */
  Set<Integer> related(int uid) {
    Set<Integer> r = new TreeSet<>();
    for (Group n : networks.values()) if (level(n, uid) > 0) r.addAll(memberIds(n));
    for (Group g : groups.values()) if (level(g, uid) > 0) r.addAll(memberIds(g));
    r.remove(uid);
    return r;
  }

  /** Recipients of a message to a group (sender must be a member) or a user; null when refused. */
  List<Integer> recipients(int sender, int target, boolean group) {
    if (group) {
      Group g = groups.get(target);
      if (g == null || level(g, sender) <= 0) return null;
      List<Integer> l = memberIds(g);
      l.remove((Integer) sender);
      return l;
    }
    return users.containsKey(target) && target != sender ? new ArrayList<>(List.of(target)) : null;
  }

  /** receiverType 1 means group; an id that only names a group is taken as one too. */
  boolean isGroup(int rtype, int target) {
    return rtype == 1 || (!users.containsKey(target) && groups.containsKey(target));
  }

  Map<String, Object> userJson(User u) {
    return Json.obj("tbId", u.id, "username", u.username, "displayName", u.displayName, "profilePic", u.pic,
      "customFields", u.custom, "properties", u.props);
  }

  Map<String, Object> groupJson(Group g) {
    Map<String, Object> p = new LinkedHashMap<>(g.props);
    p.put("freeToJoin", "true".equals(g.props.get("freeToJoin")) ? "true" : "false");
    p.put("groupPasswordEnabled", g.password.isEmpty() ? "false" : "true");
    p.put("groupCreatorID", String.valueOf(g.creator));
    return Json.obj("groupId", g.id, "name", g.name, "logo", g.logo, "user", levels(g.members), "properties", p,
      "customFields", g.custom);
  }

  Map<String, Object> networkJson(Group n) {
    return Json.obj("networkId", n.id, "name", n.name, "logo", "", "user", levels(n.members));
  }

  private static List<Object> levels(Map<Integer, Integer> m) {
    List<Object> l = new ArrayList<>();
    m.forEach((k, v) -> l.add(Json.obj("tbId", k, "permissionLevel", v)));
    return l;
  }

  /** A TimestampedOption leaf of a type-40 update. */
  static Map<String, Object> opt(Object value) {
    return Json.obj("value", String.valueOf(value), "opt", "1", "timestamp", String.valueOf(System.currentTimeMillis()));
  }
}
