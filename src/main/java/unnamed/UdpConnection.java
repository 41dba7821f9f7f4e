/*
 * Runs one UDP socket to a single remote address with two threads. The receiver (this Runnable)
 * reads each datagram into a reused buffer, parses it as a UdpPacket and passes it to the session.
 * SendThread drains sendQueue, which producers fill under the queue's monitor. start creates and
 * connects the socket before starting either thread. stop interrupts the receiver, closes the
 * socket, stops the sender and drops unsent packets. A connection may be started again after stop,
 * with a new socket.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class UdpConnection implements Runnable {

    /**
     * Static and shared: a change affects only connections built afterwards. A datagram longer
     * than the buffer is truncated by receive.
     */
    public static int bufferSize = 8196;

    protected DatagramSocket socket;

    protected byte[] receiveBuffer;

    protected DatagramPacket receivePacket;

    /**
     * Shared between enqueue callers and SendThread; every access locks the queue itself.
     */
    protected Queue<Packet> sendQueue;

    // UDP listener
    private TalkBoxSession listener;

    private SendThread sendThread;

    private Thread receiveThread;

    /**
     * Volatile so both threads see stop's change without locking.
     */
    private volatile boolean running;

    protected SocketAddress remoteAddress;

    public UdpConnection(TalkBoxSession listener) {
        this(listener, null);
    }

    /**
     * The address may be null here and set later with setRemoteAddress, but it must be set before
     * start, which connects to it.
     */
    public UdpConnection(TalkBoxSession listener, SocketAddress address) {
        receiveBuffer = new byte[bufferSize];
        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        sendQueue = new LinkedList<>();
        this.listener = listener;
        remoteAddress = address;
    }

    public void enqueue(Packet packet) {
        synchronized (sendQueue) {
            sendQueue.add(packet);
            sendQueue.notifyAll();
        }
    }

    public void enqueueAll(ArrayList<Packet> packets) {
        synchronized (sendQueue) {
            sendQueue.addAll(packets);
            sendQueue.notifyAll();
        }
    }

    public void setRemoteAddress(String add, int port) {
        remoteAddress = new ExtendedSocketAddress(add, port);
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running && !receiveThread.isInterrupted()) {
            try {
                Logger.debug("Log_TBNetwork", "before receive");
                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset each time; otherwise a short datagram would cap every later one.
                this.receivePacket.setLength(this.receiveBuffer.length);
                this.socket.receive(this.receivePacket);
                if (receivePacket.getLength() > 0) {
                    // Copy packet in an array
                    byte[] buff = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(), 0, buff, 0, receivePacket.getLength());
                    // Parse packet
                    UdpPacket packet = UdpPacket.parse(buff);
                    if (packet != null) {
                        Logger.debug("Log_TBNetwork", "[UDP] receive  seq :[" + packet.getSequence() + "] time Interval to last: " + (System.currentTimeMillis() - last));
                        Logger.debug("Log_Packet_QC", "[UDP] - " + packet.getSequence() + " | time Interval to last: " + (System.currentTimeMillis() - last));
                        last = System.currentTimeMillis();
                    } else {
                        Logger.debug("TBNetwork", "[UDP] receive data: " + buff.length);
                    }
                    // Datagrams that don't parse are logged by size and dropped; the session never
                    // sees them.
                    if (packet != null) {
                        listener.onUdpPacketReceived(packet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized with stop. A call while already running does nothing and returns true; a socket
     * failure returns false and leaves running false.
     */
    public synchronized boolean start() {
        if (!running) {
            try {
                this.socket = new DatagramSocket();
                // Connecting binds the socket to this one remote address, so it only exchanges
                // datagrams with that peer.
                this.socket.connect(remoteAddress);
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
            // running must be true before the receiver starts, or its loop exits at once. The
            // socket must exist before SendThread is built, because its constructor asserts it.
            this.running = true;
            this.receiveThread = new Thread(this);
            this.receiveThread.start();
            this.sendThread = new SendThread();
            this.sendThread.start();
            Logger.debug("TalkBox", "UDP Connection Start");
        }
        return true;
    }

    public synchronized void stop() {
        if (running) {
            // Interrupting alone doesn't unblock a DatagramSocket receive; closing the socket
            // makes the blocked receive throw.
            this.receiveThread.interrupt();
            this.socket.close();
            this.sendThread.shutdown();
            this.sendThread = null;
            this.running = false;
            // Unsent packets are discarded, so a later start begins with an empty queue.
            this.sendQueue.clear();
            Logger.debug("TalkBox", "UDP Connection Stop");
        }
    }

    public static interface StateCallback {

        public void onStart();

        public void onStop();
    }

    class SendThread extends Thread {
        private volatile boolean active;

        public SendThread() {
            assert socket != null;
            this.active = true;
        }

        public void run() {
            while (active && !isInterrupted()) {
                byte[] packet = null;
                synchronized (sendQueue) {
                    // Waits only when the queue is empty. After waking it checks again, because
                    // shutdown's notifyAll or a spurious wakeup can leave the queue empty.
                    if (sendQueue.isEmpty()) {
                        try {
                            sendQueue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt without a message falls through; the loop then exits
                            // through the active flag, which shutdown clears before interrupting.
                            if (e.getMessage() != null) {
                                Logger.error(e.getMessage());
                                return;
                            }
                        }
                    }
                    if (sendQueue.isEmpty()) {
                        continue;
                    }
                    // The packet is serialized while the lock is held and sent after it is
                    // released, so enqueue callers don't wait on network I/O.
                    packet = sendQueue.poll().toBytes();
                }
                sendBytes(packet);
            }
        }

        public void sendBytes(byte[] buffer) {
            try {
                // A send failure is printed and the packet is dropped; there is no retry.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, remoteAddress);
                Logger.debug("Log_TBNetwork", "[UDP] connection write packet data:" + buffer.length);
                socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears the flag and notifies under the queue monitor, so a sender waiting there wakes
         * and sees active false.
         */
        public void shutdown() {
            synchronized (sendQueue) {
                this.active = false;
                sendQueue.notifyAll();
                this.interrupt();
            }
        }
    }
}
