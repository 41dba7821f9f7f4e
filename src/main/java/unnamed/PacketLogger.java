/*
 * Buffers received UDP packets as PacketLogEntry records in a PacketQueue and decides when a batch
 * should be drained. addPacket queues each packet, widens the lowest and highest sequence seen and
 * stamps the arrival time; shouldFlush weighs these against the paused flag and streaming state,
 * and pollBatch hands out the next batch of up to maxPackets. Queue calls lock on the buffer; the
 * counters are unsynchronized.
 */
package unnamed;

public class PacketLogger {

	public static final int MIN_BATCH = 10;
	public static final int MAX_BATCH = 50;

	private static final int GAP_SECONDS = 5;
	/**
	 * Measured against lastFlushTime, which every addPacket refreshes, so the timeout means 20
	 * seconds without a new packet.
	 */
	private static final int TIMEOUT_MS = 20000; // 20 second timeout
	private static final int FLUSH_PERCENT = 80;

	/**
	 * These hold sequence numbers, not timestamps; -1 means nothing recorded yet.
	 */
	private long firstTimestamp = -1;
	private long lastTimestamp = -1;
	private int packetCount = 0;
	private boolean paused = false;
	/**
	 * -1 means the total is unknown, which makes shouldFlush use the fixed count of 8 while
	 * paused.
	 */
	private int expectedPackets = -1;
	
	private long lastFlushTime = 0;
	
	private int minPackets;
	private int maxPackets;
	private PacketQueue buffer;

	public PacketLogger(int minBatch, int maxBatch) {
		this.minPackets = minBatch;
		this.maxPackets = maxBatch;
		buffer = new PacketQueue(maxBatch);
		
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isResumed() {
		return !paused;
	}
	
	public void addPacket(UdpPacket packet) {
		PacketLogEntry entry = new PacketLogEntry();
		entry.data = packet.getPayload();
		// Duration, timestamp and sequence are narrowed to int, so values beyond int range wrap.
		entry.duration = (int) packet.getDuration();
		entry.timestamp = (int) packet.getTimestamp();
		entry.sequence = (int) packet.getSequence();
		synchronized (buffer) {
			buffer.insertFrame(entry);
		}
		Logger.log("Log_Packet_QC", "[J] - " + entry.sequence + " " + 
				entry.data.length + " " + entry.duration + " " + entry.timestamp);
		updateTimestamps(entry);
		packetCount++;
		lastFlushTime = System.currentTimeMillis();
	}
	
	public void onTick() {
		
	}
	
	public PacketLogEntry pollBatch() {
		synchronized (buffer) {
			return buffer.nextFrame(maxPackets);
			
		}
	}
	
	public void clearBuffer() {
		synchronized (buffer) {
			buffer.reset();
		}
	}
	
	public void clearOldest() {
		synchronized (buffer) {
			buffer.removeOldest();
		}
	}
	
	public void trimBuffer() {
		synchronized (buffer) {
			buffer.trim();
		}
	}
	
	public int getBufferSize() {
		return buffer.countPending();
	}
	
	public boolean isBufferEmpty() {
		return buffer.countPending() == 0;
	}
	
	public int getTotalRecorded() {
		return packetCount;
	}
	
	public void updateTimestamps(PacketLogEntry packet) {
		if (firstTimestamp == -1) {
			firstTimestamp = packet.sequence;
		} else {
			if (firstTimestamp > packet.sequence) {
				firstTimestamp = packet.sequence;
			}
		}
		
		if (lastTimestamp == -1) {
			lastTimestamp = packet.sequence;
		} else {
			if (lastTimestamp < packet.sequence) {
				lastTimestamp = packet.sequence;
			}
		}
	}
	
	/**
	 * Returns lastTimestamp when the packet's sequence is more than GAP_SECONDS past it, else -1.
	 * Example: last 100 and sequence 106 return 100; sequence 105 returns -1.
	 */
	public int findGapTimestamp(UdpPacket packet) {
		if (firstTimestamp != -1 && lastTimestamp != -1 
				&& packet.getSequence() > lastTimestamp 
				&& (packet.getSequence() - lastTimestamp) > GAP_SECONDS) {
			return (int)lastTimestamp;
		}
		return -1;
	}
	
	/**
	 * Leaves paused, expectedPackets and lastFlushTime as they were.
	 */
	public void reset() {
		clearBuffer();
		
		firstTimestamp = -1;
		lastTimestamp = -1;
		packetCount = -1;
	}
	
	public int getExpectedPackets() {
		return expectedPackets;
	}
	
	public void setExpectedPackets(int expectedPackets) {
		this.expectedPackets = expectedPackets;
	}
	
	/**
	 * Paused with expectedPackets 50: flush once 40 packets are recorded in total (50*80/100,
	 * integer division before Math.round) or after the timeout. Not paused: a finished stream
	 * flushes any non-empty buffer, otherwise 8 queued entries are needed.
	 */
	public boolean shouldFlush(VoiceStreamManager.StreamingState streamingState) {
		boolean shouldFlush = false;
		
		if (!isPaused()) {
			if (streamingState == VoiceStreamManager.StreamingState.StreamingStateFinish) {
				if (!isBufferEmpty())
					shouldFlush = true;
			} else {
				if (getBufferSize() >= 8)
					shouldFlush = true;
			}
		} else {
			if(expectedPackets != -1) {
				// Expected count known: flush at 80% of it or after the timeout
				if (getTotalRecorded() >= Math.round(expectedPackets * FLUSH_PERCENT / 100) 
						|| (System.currentTimeMillis() - lastFlushTime) > TIMEOUT_MS) {
					shouldFlush = true;
				}
			} else {
				// No expected count: flush after 8 packets or when more than
				// 20 seconds have passed since the last packet
				if (getTotalRecorded() >= 8 
						|| (System.currentTimeMillis() - lastFlushTime) > TIMEOUT_MS) {
					shouldFlush = true;
				}
			}
		}
		return shouldFlush;
	}
	
}
