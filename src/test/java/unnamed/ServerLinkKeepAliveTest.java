/*
 * Runs a loopback TCP server that completes the handshake and then only reads, counting
 * two-zero-byte heartbeats, plus a UDP socket that records datagrams, and points a logged-in
 * session's TCP connection at them. One test calls the link's heartbeat handler by hand and checks
 * that it reports failure once heartbeats go unanswered and that a second TCP connection is then
 * accepted. The other checks the UDP identity datagram and the keep-alive datagram. The counters
 * are written by background threads and polled by the test thread through waitFor.
 */
package unnamed;

import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvedor.talkbox.TalkBoxApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session's links to a server that shakes hands like the real one but never answers a heartbeat
 * (the stand-in server always answers, so it cannot show a dead link): Carol logs in at the
 * stand-in server, then her session is given this server as its TCP and UDP address.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkKeepAliveTest {
    /**
     * links counts accepted TCP connections; heartbeats counts {0,0} pairs read after the
     * handshake; both are atomic because reader threads write them while the test reads them.
     */
    private final AtomicInteger links = new AtomicInteger(), heartbeats = new AtomicInteger();
    private ServerSocket tcp;
    private DatagramSocket udp;
    private TalkBoxSession session;

    @After
    public void close() throws IOException {
        // session stays null if login failed before getSession ran.
        if (session != null) session.close();
        // Closing the server socket makes accept() throw, which ends the acceptor loop.
        tcp.close();
        udp.close();
    }

    @Test
    public void unansweredHeartbeatsMakeTheLinkReconnect() throws Exception {
        connectToSilentServer();
        TcpConnection link = (TcpConnection) session.getTcpConnection();
        // The link sends one heartbeat by itself once connected, before any manual call.
        assertTrue("heartbeat on connect", waitFor(() -> heartbeats.get() == 1, 10000));
        // what the heartbeat alarm does each time it fires: true = sent, keep the alarm going
        assertTrue(link.onHeartbeat());
        // One on connect plus these two manual calls makes three.
        assertTrue(link.onHeartbeat());
        assertTrue(waitFor(() -> heartbeats.get() == 3, 10000));
        // All three heartbeats went over the first connection, so no second accept yet.
        assertEquals("no reconnect while heartbeats may still be answered", 1, links.get());

        // With three heartbeats unanswered, the next call returns false.
        assertFalse("three heartbeats unanswered: the link is dropped", link.onHeartbeat());
        // The reconnect shows up as a second accepted connection.
        assertTrue("reconnected", waitFor(() -> links.get() == 2, 10000));
    }

    @Test
    public void connectedLinkSendsUdpIdentityThenKeepAlives() throws Exception {
        connectToSilentServer();
        byte[] identity = receive();
        // 37 bytes = 1 leading byte + 4-byte little-endian user id + 32 ASCII characters of the
        // session id.
        assertEquals(37, identity.length);
        assertEquals(37, identity[0]);
        assertEquals(1003, ByteBuffer.wrap(identity, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(session.getSessionId().substring(0, 32), new String(identity, 5, 32, "US-ASCII"));
        assertArrayEquals("sent twice", identity, receive());

        session.fire(10); // the keep-alive alarm
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0}, receive());
    }

    /** Logs Carol in at the stand-in server, then connects her session to the silent server. */
    private void connectToSilentServer() throws Exception {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        assertTrue(waitFor(app::isServiceConnected, 10000));
        assertTrue(app.getConnectService().connectSync(new PasswordLoginRequest("carol", "carol")).isSuccess());
        // 1003 is the same user id the identity datagram must carry.
        session = app.getConnectService().getSession(1003);

        // Port 0 lets the OS choose a free port; binding to loopback keeps the socket local.
        tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Without a timeout, receive() would block forever if no datagram arrived; with it, the
        // call throws SocketTimeoutException after 10 s.
        udp.setSoTimeout(10000);
        // Each connection gets its own reader thread, so a reconnect can be accepted while the old
        // reader is still blocked.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket link = tcp.accept();
                    links.incrementAndGet();
                    Thread reader = new Thread(() -> answerOnlyTheHandshake(link));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
            }
        });
        // Daemon threads do not keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        // Only these three fields are set: title carries the host, startIndex the TCP port and
        // endIndex the UDP port.
        PageRange server = new PageRange();
        server.title = "127.0.0.1";
        server.startIndex = tcp.getLocalPort();
        server.endIndex = udp.getLocalPort();
        ((TcpConnection) session.getTcpConnection()).setServerList(new Vector<>(Arrays.asList(server)));
        session.connect();
        assertTrue("connected", waitFor(() -> session.getTcpConnection().isConnected(), 10000));
    }

    /** The handshake of the real server, then every byte is read and nothing is answered. */
    private void answerOnlyTheHandshake(Socket link) {
        try (Socket s = link) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The handshake writes {1,0}, skips a little-endian 16-bit length of bytes, then
            // writes {0,0}. For example, length bytes 0x2C 0x01 give 0x2C | 0x100 = 300 bytes
            // skipped; the first byte read is the low one.
            s.getOutputStream().write(new byte[] {1, 0});
            in.readFully(new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8]);
            s.getOutputStream().write(new byte[] {0, 0});
            byte[] two = new byte[2];
            // After the handshake, input is read two bytes at a time, and only all-zero pairs are
            // counted.
            while (true) {
                in.readFully(two);
                if (two[0] == 0 && two[1] == 0) heartbeats.incrementAndGet();
            }
        } catch (IOException closed) {
        }
    }

    private byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        udp.receive(packet);
        // The copy trims the 100-byte buffer to the datagram's real length.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
