// STAND-IN for the app's server (a replacement written for tests, not the real server): the UDP voice
// port. Identity packets (37 bytes: 0x25, LE32 tbId, first 32 chars of the token) register the
// sender's address as that user's voice endpoint; keep-alives (5 bytes) are echoed to known
// endpoints; voice frames (0x1D, 16-byte big-endian voiceId, 3 x LE32, Opus) from the talker holding
// that voice floor are relayed unchanged to the recipients' endpoints and recorded.
package stubserver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import stubserver.StubServer.*;

final class Udp {
  private static final int MAX_FRAMES = 20_000; // about 20 minutes of 60 ms frames per spurt
  private final StubServer s;
  private final DatagramSocket sock;
  private final Map<SocketAddress, Integer> owner = new HashMap<>();
  private final Map<Integer, Set<SocketAddress>> endpoints = new HashMap<>();

  Udp(StubServer s, DatagramSocket sock, ExecutorService pool) {
    this.s = s;
    this.sock = sock;
    pool.execute(() -> {
      byte[] buf = new byte[8196];
      while (!sock.isClosed()) {
        try {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          sock.receive(p);
          byte[] d = Arrays.copyOf(p.getData(), p.getLength());
          synchronized (s) { handle(d, p.getSocketAddress()); }
        } catch (IOException | RuntimeException e) {
          if (sock.isClosed()) return;
          if (e instanceof RuntimeException) e.printStackTrace();
        }
      }
    });
  }

  int port() { return sock.getLocalPort(); }

  void close() { sock.close(); }

  /** Drops a user's endpoints (their TCP link is gone). Caller holds the lock. */
  void forget(int user) {
    Set<SocketAddress> eps = endpoints.remove(user);
    if (eps != null) eps.forEach(owner::remove);
  }

  private void send(byte[] d, SocketAddress to) {
    try { sock.send(new DatagramPacket(d, d.length, to)); } catch (IOException ignored) { }
  }

  private void handle(byte[] d, SocketAddress from) {
    if (d.length == 5 && d[0] == 5) {
      if (owner.containsKey(from)) send(d, from);
    } else if (d.length == 37 && d[0] == 0x25) {
      int id = ByteBuffer.wrap(d, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
      User u = s.users.get(id);
      String tok = new String(d, 5, 32, StandardCharsets.ISO_8859_1);
      if (u == null || u.token == null || u.token.length() < 32 || !u.token.startsWith(tok)) return;
      if (!s.tcp.online.containsKey(id)) return;
      Integer old = owner.put(from, id);
      if (old != null && old != id) endpoints.getOrDefault(old, new HashSet<>()).remove(from);
      endpoints.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(from);
    } else if (d.length >= 29 && d[0] == 0x1D) {
      long vid = new BigInteger(1, Arrays.copyOfRange(d, 1, 17)).longValue();
      Voice v = s.voices.get(vid);
      Integer who = owner.get(from);
      if (v == null || v.done || who == null || who != v.sender || v.frames.size() >= MAX_FRAMES) return;
      v.frames.add(d);
      v.last = System.currentTimeMillis();
      for (int u : v.to) for (SocketAddress ep : endpoints.getOrDefault(u, Set.of())) send(d, ep);
    }
  }
}
