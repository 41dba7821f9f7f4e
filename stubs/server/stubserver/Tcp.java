// STAND-IN for the app's server (a replacement written for tests, not the real server): the main TCP
// link. Handshake, heartbeat echo, 8-byte packet framing with 42-byte message headers, chat relay,
// presence (28), data updates (40), group notices (3/4), the voice floor (34/35/14/36/37) and
// session invalidation. The floor rules are written once, in StubServer's top comment.
package stubserver;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import stubserver.StubServer.*;

final class Tcp {
  static final byte[] HELLO = {1, 0}, BEAT = {0, 0}, INVALIDATE = {2, 0, 0, 0, 3, 0, 0, 0};
  static final int SLICE = 120, VOICE_IDLE_MS = 10_000;

  /** MessageHeader (42 bytes, little-endian) plus the payload of the data types. */
  static final class Msg {
    int sender, receiver, rtype, lat, lon, appMsgId, chunk = 1, type;
    long id, date = System.currentTimeMillis();
    byte[] data;

    static Msg decode(byte[] b) {
      ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      Msg m = new Msg();
      m.sender = bb.getInt(0); m.receiver = bb.getInt(4); m.rtype = b[8];
      m.lat = bb.getShort(9); m.lon = bb.getShort(11); m.id = bb.getLong(17);
      m.appMsgId = bb.getInt(25); m.chunk = bb.getInt(29); m.date = bb.getLong(33); m.type = b[41] & 255;
      if (b.length > 42) m.data = Arrays.copyOfRange(b, 42, b.length);
      return m;
    }

    byte[] encode() {
      int n = data == null ? 0 : data.length;
      ByteBuffer bb = ByteBuffer.allocate(42 + n).order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(sender).putInt(receiver).put((byte) rtype).putShort((short) lat).putShort((short) lon).putFloat(0)
        .putLong(id).putInt(appMsgId).putInt(chunk).putLong(date).put((byte) type);
      if (n > 0) bb.put(data);
      return bb.array();
    }

    /** Same header, new type, no payload. */
    Msg as(int t) {
      Msg m = new Msg();
      m.sender = sender; m.receiver = receiver; m.rtype = rtype; m.lat = lat; m.lon = lon; m.id = id;
      m.appMsgId = appMsgId; m.chunk = chunk; m.date = date; m.type = t;
      return m;
    }
  }

  /** One client link; its reader runs on the pool. */
  final class Conn implements Runnable {
    final Socket sock;
    int user;
    String token;
    boolean live;
    private int seq;

    Conn(Socket sock) { this.sock = sock; }

    synchronized void raw(byte[] b) {
      try { sock.getOutputStream().write(b); } catch (IOException e) { close(); }
    }

    /** Cuts the message into 120-byte slices, chunk numbers counting down to 1. */
    synchronized void send(Msg m) {
      byte[] b = m.encode();
      int total = Math.max(1, (b.length + SLICE - 1) / SLICE), tok = seq;
      seq = (seq + 1) % 65536;
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      for (int i = 0; i < total; i++) {
        int off = i * SLICE, len = Math.min(SLICE, b.length - off);
        for (int v : new int[] {total, tok, total - i, len}) { o.write(v); o.write(v >> 8); }
        o.write(b, off, len);
      }
      raw(o.toByteArray());
    }

    void close() {
      try { sock.close(); } catch (IOException ignored) { }
    }

    @Override
    public void run() {
      try (sock) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        sock.setSoTimeout(15_000);
        raw(HELLO);
        byte[] info = new byte[u16(in)];
        in.readFully(info);
        String[] f = new String(info, StandardCharsets.UTF_8).split(";");
        boolean ok;
        synchronized (s) {
          User u = f.length > 1 && f[1].matches("\\d+") ? s.users.get(Integer.parseInt(f[1])) : null;
          ok = u != null && u.token != null && u.token.equals(f[0]);
          raw(BEAT);
          if (!ok) { raw(INVALIDATE); return; }
          user = u.id;
          token = u.token;
          connected(this);
        }
        sock.setSoTimeout(0);
        Map<Integer, TreeMap<Integer, byte[]>> partial = new HashMap<>();
        while (true) {
          int total = u16(in);
          if (total == 0) { raw(BEAT); continue; } // heartbeat 00 00
          int tok = u16(in), chunk = u16(in);
          byte[] whole = new byte[u16(in)];
          in.readFully(whole);
          if (total != 1 || chunk != 1) { // slices arrive with chunk numbers counting down to 1
            TreeMap<Integer, byte[]> parts = partial.computeIfAbsent(tok, k -> new TreeMap<>());
            parts.put(-chunk, whole);
            if (parts.size() < total) continue;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            partial.remove(tok).values().forEach(o::writeBytes);
            whole = o.toByteArray();
          }
          if (whole.length < 42) continue;
          Msg m = Msg.decode(whole);
          synchronized (s) { if (live) onMessage(this, m); }
        }
      } catch (IOException | RuntimeException e) {
        if (e instanceof RuntimeException) e.printStackTrace(); // a stand-in bug, not a closed link
      } finally {
        synchronized (s) { disconnected(this); }
      }
    }
  }

  private final StubServer s;
  private final ServerSocket server;
  final Map<Integer, List<Conn>> online = new TreeMap<>();
  private final Map<Integer, List<Msg>> queued = new HashMap<>();
  private final Map<Long, Long> serverIds = new HashMap<>();
  private final Map<String, Voice> floors = new HashMap<>();
  private long nextId = 1;

  Tcp(StubServer s, ServerSocket server, ExecutorService pool) {
    this.s = s;
    this.server = server;
    pool.execute(() -> {
      while (!server.isClosed()) {
        try {
          Socket c = server.accept();
          c.setTcpNoDelay(true);
          pool.execute(new Conn(c));
        } catch (IOException e) {
          if (server.isClosed()) return;
        }
      }
    });
  }

  int port() { return server.getLocalPort(); }

  void close() {
    try { server.close(); } catch (IOException ignored) { }
    synchronized (s) { online.values().forEach(l -> new ArrayList<>(l).forEach(Conn::close)); }
  }

  static int u16(DataInputStream in) throws IOException { return Short.reverseBytes(in.readShort()) & 0xFFFF; }

  // Everything below runs with the StubServer lock held.

  private void connected(Conn c) {
    List<Conn> l = online.computeIfAbsent(c.user, k -> new ArrayList<>());
    boolean first = l.isEmpty();
    l.add(c);
    c.live = true;
    Set<Integer> rel = s.related(c.user);
    List<Integer> on = new ArrayList<>(List.of(c.user));
    for (int r : rel) if (online.containsKey(r)) on.add(r);
    c.send(msg(0, c.user, 0, 28, Json.obj("type", "online_status", "online", on, "offline", List.of())));
    if (first) for (int r : rel) presence(r, "online", List.of(c.user));
    List<Msg> q = queued.remove(c.user);
    if (q != null) q.forEach(c::send);
  }

  private void disconnected(Conn c) {
    if (!c.live) return;
    c.live = false;
    List<Conn> l = online.get(c.user);
    if (l == null || !l.remove(c) || !l.isEmpty()) return;
    online.remove(c.user);
    s.udp.forget(c.user);
    for (Voice v : new ArrayList<>(floors.values())) if (v.sender == c.user) endVoice(v, v.frames.size(), null);
    for (int r : s.related(c.user)) presence(r, "offline", List.of(c.user));
  }

  /** Closes the user's links that do not hold the current token (all of them when it is null). */
  void kick(int user, String token) {
    for (Conn c : new ArrayList<>(online.getOrDefault(user, List.of())))
      if (token == null || !token.equals(c.token)) {
        c.raw(INVALIDATE);
        disconnected(c);
        c.close();
      }
  }

  /** A server-originated message; json (if any) becomes the UTF-8 payload. */
  private Msg msg(int sender, int receiver, int rtype, int type, Object json) {
    Msg m = new Msg();
    m.sender = sender; m.receiver = receiver; m.rtype = rtype; m.type = type; m.id = nextId++;
    if (json != null) m.data = Json.write(json).getBytes(StandardCharsets.UTF_8);
    return m;
  }

  private void deliver(int user, Msg m, boolean keep) {
    List<Conn> l = online.get(user);
    if (l != null && !l.isEmpty()) l.forEach(c -> c.send(m));
    else if (keep) queued.computeIfAbsent(user, k -> new ArrayList<>()).add(m);
  }

  /** Type-40 update to each user, queued for those offline. */
  void push(Collection<Integer> users, Map<String, Object> update) {
    for (int u : users) deliver(u, msg(0, u, 0, 40, update), true);
  }

  /** Header-only group notice (3 or 4), queued for an offline user. */
  void notice(int user, int actor, int group, int type) {
    deliver(user, msg(actor, group, 1, type, null), true);
  }

  private void presence(int to, String key, List<Integer> ids) {
    deliver(to, msg(0, to, 0, 28, Json.obj("type", "online_status", key, ids)), false);
  }

  private void onMessage(Conn c, Msg m) {
    switch (m.type) {
      case 0, 6, 8, 10, 24, 25, 26, 27 -> relay(c, m);
      case 34 -> voiceStart(c, m);
      case 36 -> voiceEnd(c, m);
      // receipts 9, 11, 14, 16, 18, 19, 41 are consumed, and so is 15: the app sends it whenever a
      // screen resumes and goes on using the link.
      default -> { }
    }
  }

  private void relay(Conn c, Msg m) {
    boolean group = s.isGroup(m.rtype, m.receiver), typing = m.type == 10 || m.type == 24;
    List<Integer> to = s.recipients(c.user, m.receiver, group);
    Msg ack = m.as(to == null ? 14 : 9);
    if (to != null) {
      Msg out = m.as(m.type);
      out.data = m.data;
      out.sender = c.user;
      out.rtype = group ? 1 : 0;
      out.id = serverIds.computeIfAbsent((long) c.user << 32 | (m.appMsgId & 0xFFFFFFFFL), k -> nextId++);
      ack.id = out.id;
      for (int u : to) deliver(u, out, !typing);
    }
    if (!typing) c.send(ack);
  }

  private static byte[] id16(long id) {
    byte[] b = new byte[16];
    for (int i = 0; i < 8; i++) b[15 - i] = (byte) (id >> (8 * i));
    return b;
  }

  private void voiceStart(Conn c, Msg m) {
    boolean group = s.isGroup(m.rtype, m.receiver);
    List<Integer> to = s.recipients(c.user, m.receiver, group);
    String key = group ? "g" + m.receiver : "u" + Math.min(c.user, m.receiver) + "-" + Math.max(c.user, m.receiver);
    Voice cur = floors.get(key);
    if (to == null || (cur != null && cur.sender != c.user)) { c.send(m.as(14)); return; }
    for (Voice v : new ArrayList<>(floors.values())) if (v.sender == c.user) endVoice(v, v.frames.size(), null);
    Voice v = new Voice(s.nextVoice++, c.user, m.receiver, group, key, to);
    v.conn = c;
    floors.put(key, v);
    s.voices.put(v.id, v);
    Msg start = m.as(34);
    start.sender = c.user;
    start.rtype = group ? 1 : 0;
    start.id = v.id;
    start.data = id16(v.id);
    for (int u : to) deliver(u, start, false);
    Msg grant = m.as(35);
    grant.id = v.id;
    grant.data = start.data;
    c.send(grant);
  }

  private void voiceEnd(Conn c, Msg m) {
    byte[] d = m.data == null ? new byte[0] : m.data;
    long id = d.length >= 16 ? new BigInteger(1, Arrays.copyOf(d, 16)).longValue() : 0;
    Voice v = null;
    for (Voice f : floors.values()) if (f.sender == c.user && (f.id == id || id == 0)) v = f;
    if (v == null) { c.send(m.as(14)); return; }
    int n = d.length >= 20 ? ByteBuffer.wrap(d, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
    v.conn = null;
    endVoice(v, n > 0 ? n : v.frames.size(), d.length >= 20 ? m : null);
    Msg ack = m.as(37);
    ack.id = v.id;
    ack.data = m.data;
    c.send(ack);
  }

  /** Frees the floor, finishes the record and tells the recipients (and a still-waiting talker). */
  private void endVoice(Voice v, int frames, Msg from) {
    if (floors.get(v.key) == v) floors.remove(v.key);
    v.done = true;
    v.count = frames;
    Msg end = from != null ? from.as(36) : msg(0, 0, 0, 36, null);
    end.sender = v.sender; end.receiver = v.target; end.rtype = v.group ? 1 : 0; end.id = v.id;
    if (from != null) end.data = from.data;
    else {
      end.data = Arrays.copyOf(id16(v.id), 20);
      ByteBuffer.wrap(end.data, 16, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(frames);
    }
    for (int u : v.to) deliver(u, end, false);
    if (v.conn != null && v.conn.live) {
      Msg ack = end.as(37);
      ack.data = end.data;
      v.conn.send(ack);
    }
  }

  void endFloor(String key) {
    Voice v = floors.get(key);
    if (v != null) endVoice(v, v.frames.size(), null);
  }

  /** Ends spurts with no frame (or no 36) for VOICE_IDLE_MS; runs every second. */
  void expireVoices() {
    synchronized (s) {
      long now = System.currentTimeMillis();
      for (Voice v : new ArrayList<>(floors.values())) if (now - v.last > VOICE_IDLE_MS) endVoice(v, v.frames.size(), null);
    }
  }
}
