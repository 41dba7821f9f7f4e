/*
 * Jitter buffer that stores incoming audio frames in 200 unordered slots and hands them out in
 * timestamp order through nextFrame. Each frame's arrival is measured against the playout target.
 * These delays go into three rotating histograms that keep their 40 smallest values, and
 * computeAdjustment derives from them how far to move playout. insertFrame and nextFrame share
 * playoutTime and targetTime, and updateTarget turns the drift left by nextFrame into the new
 * target. Too many consecutive misses reset the buffer, which then restarts from the earliest
 * frame received.
 */
package unnamed;

public class PacketQueue {
    private static final int DEFAULT_HISTORY_SIZE = 40;
    private static final int MAX_FRAMES = 200;
    /**
     * Most delay values merged when computing an adjustment, and the sample total a positive
     * adjustment needs.
     */
    private static final int ANALYSIS_LIMIT = 60;
    private static final int HISTOGRAM_COUNT = 3;
    /**
     * Consecutive misses allowed before insertFrame resets the buffer.
     */
    private static final int RESET_THRESHOLD = 20;

    /**
     * Timestamp up to which audio has been handed out; the next frame is looked for here.
     */
    private int playoutTime;
    /**
     * Playout position used to measure how early or late arriving frames are.
     */
    private int targetTime;
    /**
     * Difference between how far the last nextFrame call advanced and the duration requested,
     * consumed by updateTarget.
     */
    private int drift;
    private boolean initializing;
    private int offset;
    /**
     * Time to skip on the next nextFrame call, set when advance moves playout back.
     */
    private int pendingSkip;
    private int baseDelay;
    private int minDelay;
    private int fixedRate;
    private int sampleRate;
    private int lostCount;
    private PacketLogEntry[] frames = new PacketLogEntry[MAX_FRAMES];
    /**
     * targetTime when each slot was filled, or 0 when that frame needs no measurement at playout.
     */
    private int[] frameOffsets = new int[MAX_FRAMES];
    private Histogram[] histograms = new Histogram[HISTOGRAM_COUNT];
    private int maxLatency;
    private int initialLatency;
    /**
     * True until start; while set, updateTarget applies an adjustment on each call.
     */
    private boolean startup;

    public PacketQueue(int maxLatency) {
        this.maxLatency = maxLatency;
        this.initialLatency = maxLatency;
        this.startup = true;
        setFrameMs(10);
        reset();
    }

    /**
     * After a reset, playout starts at the earliest stored timestamp; with no frames it returns
     * null and stays initializing. Then it serves a pending skip, or looks for a frame in four
     * passes of decreasing fit; on a miss, computeAdjustment may pull playout back, or playout
     * steps over the gap.
     */
    public PacketLogEntry nextFrame(int duration) {
        int found;
        if (this.initializing) {
            int min = 0;
            found = 0;
            for (int i = 0; i < MAX_FRAMES; i++) {
                if (this.frames[i] != null && (found == 0 || this.frames[i].timestamp < min)) {
                    min = this.frames[i].timestamp;
                    found = 1;
                }
            }
            if (found == 0) {
                return null;
            }
            this.initializing = false;
            this.playoutTime = min;
            this.targetTime = min;
        }

        if (this.pendingSkip == 0) {
            found = 0;
            while (found < MAX_FRAMES) {
                // The passes accept, in order: a frame starting exactly at playoutTime that covers
                // the whole request, one starting earlier that still covers it, one starting
                // earlier that overlaps playoutTime, and the earliest starting within the request,
                // the longest among equal starts. E.g. with playoutTime 100 and duration 20: start
                // 100 length 20, start 90 length 30, start 90 length 15, start 110.
                if (this.frames[found] != null && this.frames[found].timestamp == this.playoutTime &&
                        this.frames[found].timestamp + this.frames[found].duration >= this.playoutTime + duration) {
                    break;
                }
                found++;
            }

            if (found == MAX_FRAMES) {
                found = 0;
                while (found < MAX_FRAMES) {
                    if (this.frames[found] != null && this.frames[found].timestamp <= this.playoutTime &&
                            this.frames[found].timestamp + this.frames[found].duration >= this.playoutTime + duration) {
                        break;
                    }
                    found++;
                }
            }

            if (found == MAX_FRAMES) {
                found = 0;
                while (found < MAX_FRAMES) {
                    if (this.frames[found] != null && this.frames[found].timestamp <= this.playoutTime &&
                            this.frames[found].timestamp + this.frames[found].duration > this.playoutTime) {
                        break;
                    }
                    found++;
                }
            }

            if (found == MAX_FRAMES) {
                int earliest = 0;
                int maxDur = 0;
                int minTime = 0;
                int k = 0;
                found = 0;
                while (found < MAX_FRAMES) {
                    if (this.frames[found] != null && this.frames[found].timestamp < this.playoutTime + duration &&
                            this.frames[found].timestamp >= this.playoutTime &&
                            (k == 0 || this.frames[found].timestamp < minTime || (this.frames[found].timestamp == minTime && this.frames[found].duration > maxDur))) {
                        minTime = this.frames[found].timestamp;
                        maxDur = this.frames[found].duration;
                        k = 1;
                        earliest = found;
                    }
                    found++;
                }
                if (k != 0) {
                    found = earliest;
                }
            }

            // The chosen frame is removed and playout jumps to its end; drift keeps any overshoot,
            // e.g. a frame of length 30 for a request of 20 leaves drift 10.
            if (found != MAX_FRAMES) {
                this.lostCount = 0;
                // Frames that arrived ahead of the target record how early they were now, relative
                // to the target at insertion.
                if (this.frameOffsets[found] != 0) {
                    recordDelay((short) ((this.frames[found].timestamp - this.frameOffsets[found]) - this.offset));
                }
                PacketLogEntry result = this.frames[found];
                this.frames[found] = null;
                this.playoutTime = result.timestamp + result.duration;
                this.drift = result.duration - duration;
                return result;
            }

            // Each miss counts toward the threshold of 20 that insertFrame checks before
            // resetting.
            this.lostCount = this.lostCount + 1;
            Logger.log("JIT_TB", "lost ++ in jitter buffer: + " + this.lostCount);
            short delta = computeAdjustment();
            // A negative adjustment shifts the stored delays and returns silence without moving
            // playoutTime.
            if (delta < 0) {
                shiftFrames((short) (-delta));
                this.drift = -delta - duration;
                return null;
            }
            // Otherwise playout steps over the gap by the request, capped at the initial latency,
            // and drift becomes 0.
            int t = Math.min(duration, this.initialLatency);
            this.playoutTime += t;
            this.drift = t - t;
            return null;
        }
        // A pending skip moves playout forward once without returning a frame.
        this.playoutTime += this.pendingSkip;
        this.drift = this.pendingSkip - duration;
        this.pendingSkip = 0;
        return null;
    }

    /**
     * Counts frames starting at or after playoutTime; frames that start earlier but still overlap
     * it are not counted.
     */
    public int countPending() {
        int count = 0;
        for (int i = 0; i < MAX_FRAMES; i++) {
            if (this.frames[i] != null && this.playoutTime <= this.frames[i].timestamp) {
                count++;
            }
        }
        return count;
    }

    public int getPlayoutTime() {
        return this.playoutTime;
    }

    /**
     * Drops the frame with the earliest timestamp.
     */
    public void removeOldest() {
        int oldest = -1;
        for (int i = 0; i < MAX_FRAMES; i++) {
            if (this.frames[i] != null && (oldest == -1 || this.frames[i].timestamp < this.frames[oldest].timestamp)) {
                oldest = i;
            }
        }
        if (oldest != -1) {
            this.frames[oldest] = null;
        }
    }

    /**
     * Drops the frames that ended at or before playout time.
     */
    public void trim() {
        for (int i = 0; i < MAX_FRAMES; i++) {
            if (this.frames[i] != null && this.frames[i].timestamp + this.frames[i].duration <= this.playoutTime) {
                this.frames[i] = null;
            }
        }
    }

    /**
     * Trimming frames that are already past frees slots first. A frame at or before targetTime is
     * late and records its delay at once; with offset 0, a frame at 480 against target 500 records
     * -20. Its slot offset is then 0, so it is not measured again at playout, while later frames
     * store targetTime for measurement in nextFrame.
     */
    public void insertFrame(PacketLogEntry entry) {
        if (!this.initializing) {
            trim();
        }

        boolean adjusted;
        if (this.initializing || entry.timestamp > this.targetTime) {
            adjusted = false;
        } else {
            recordDelay((short) (entry.timestamp - this.targetTime - this.offset));
            adjusted = true;
        }

        // After more than 20 misses in a row everything is cleared and this frame starts a new
        // buffer; the delay just recorded went into histograms that reset replaces.
        if (this.lostCount > RESET_THRESHOLD) {
            reset();
        }

        // Frames too old to play are dropped: with playoutTime 1000 and maxLatency 200, a frame at
        // 780 of length 20 is kept since 1000 ≥ 1000, but one at 779 is not.
        if (this.initializing || entry.timestamp + entry.duration + this.maxLatency >= this.playoutTime) {
            int freeIdx = 0;
            while (freeIdx < MAX_FRAMES && this.frames[freeIdx] != null) {
                freeIdx++;
            }

            int insertIdx;
            // With every slot taken, the frame with the smallest timestamp is overwritten.
            if (freeIdx == MAX_FRAMES) {
                // buffer is full: evict the earliest frame
                insertIdx = 0;
                int timestamp = this.frames[0].timestamp;
                for (freeIdx = 0; freeIdx < MAX_FRAMES; freeIdx++) {
                    if (this.frames[insertIdx] != null) {
                        if (this.frames[freeIdx].timestamp < timestamp) {
                            insertIdx = freeIdx;
                            timestamp = this.frames[freeIdx].timestamp;
                        }
                    } else {
                        insertIdx = freeIdx;
                        timestamp = this.frames[freeIdx].timestamp;
                    }
                }
                this.frames[insertIdx] = null;
            } else {
                insertIdx = freeIdx;
            }

            this.frames[insertIdx] = entry;
            if (this.initializing || adjusted) {
                this.frameOffsets[insertIdx] = 0;
            } else {
                this.frameOffsets[insertIdx] = this.targetTime;
            }
        }
    }

    /**
     * Clears the frames and the miss count and returns to initializing, so nextFrame restarts from
     * the earliest frame; histograms are replaced and sampleRate goes back to 32000, while the
     * latency limits and startup keep their values.
     */
    public void reset() {
        Logger.log("JIT_TB", "reset jitter buffer");
        for (int i = 0; i < MAX_FRAMES; i++) {
            this.frames[i] = null;
        }
        this.playoutTime = 0;
        this.targetTime = 0;
        this.initializing = true;
        this.lostCount = 0;
        this.drift = 0;
        this.sampleRate = 32000;
        this.histograms = new Histogram[HISTOGRAM_COUNT];
        for (int i = 0; i < HISTOGRAM_COUNT; i++) {
            this.histograms[i] = new Histogram();
        }
    }

    /**
     * With 10 ms frames, baseDelay is 600 and minDelay 200, so each histogram takes 200 samples
     * before rotating; ms must be nonzero.
     */
    public void setFrameMs(int ms) {
        this.baseDelay = 6000 / ms;
        this.minDelay = this.baseDelay / HISTOGRAM_COUNT;
    }

    /**
     * Until start is called, each call also applies an adjustment. The target then follows playout
     * minus any overshoot: after a frame ending at 130 that overshot by 10, targetTime becomes
     * 120; a negative drift leaves it at playoutTime.
     */
    public void updateTarget() {
        if (this.startup) {
            advance();
        }
        if (this.drift >= 0) {
            this.targetTime = this.playoutTime - this.drift;
        } else {
            this.targetTime = this.playoutTime;
        }
        this.drift = 0;
    }

    /**
     * Ends the startup phase, in which updateTarget adjusted on every call, and applies one last
     * adjustment, returning it.
     */
    public short start() {
        this.startup = false;
        return advance();
    }

    /**
     * A positive adjustment moves playout forward past buffered audio; a negative one moves it
     * back and queues an equal skip, so the next nextFrame returns null and restores the position.
     * Stored delays shift opposite to playout so that later estimates match the new target.
     */
    private short advance() {
        short adjustment = computeAdjustment();
        if (adjustment != 0) {
            shiftFrames((short) (-adjustment));
            this.playoutTime += adjustment;
            if (adjustment < 0) {
                this.pendingSkip = -adjustment;
            }
        }
        return adjustment;
    }

    /**
     * Merges the three sorted histograms in ascending order, taking at most 60 values. Each value
     * is capped at maxLatency and scored as its negation, so the result is the largest merged
     * value after the cap; e.g. merged values ending at 35 with maxLatency 200 give 35. With fewer
     * than 60 samples counted, a positive result becomes 0, while negative results pass through.
     */
    private short computeAdjustment() {
        short result = 0;
        int base = Integer.MAX_VALUE;
        boolean hasPositive = false;
        int totalCount = 0;

        for (int i = 0; i < HISTOGRAM_COUNT; i++) {
            totalCount += this.histograms[i].count;
        }

        if (totalCount == 0) {
            return 0;
        }

        float rate = this.fixedRate != 0
                ? (100.0f * this.fixedRate) / totalCount
                : (this.sampleRate * this.baseDelay) / totalCount;

        int[] indices = new int[HISTOGRAM_COUNT];
        int startTime = 0;
        int endTime = 0;

        for (int i = 0; i < HISTOGRAM_COUNT; i++) {
            indices[i] = 0;
        }

        int step = 0;
        while (step < ANALYSIS_LIMIT) {
            // Values at or above Short.MAX_VALUE are never picked, and a step with nothing left
            // ends the merge early.
            int min = Short.MAX_VALUE;
            int best = -1;

            for (int j = 0; j < HISTOGRAM_COUNT; j++) {
                if (indices[j] < this.histograms[j].size &&
                        this.histograms[j].values[indices[j]] < min) {
                    min = this.histograms[j].values[indices[j]];
                    best = j;
                }
            }

            if (best == -1) {
                break;
            }

            if (step == 0) {
                startTime = min;
            }

            int time = Math.min(min, this.maxLatency);
            indices[best]++;

            // the rate weighting is zero, so the cost is the negated delay
            int calculation = (int) (-time + 0 * rate);
            if (calculation < base) {
                base = calculation;
                result = (short) time;
            }

            step++;
            endTime = min;
            hasPositive = time >= 0 || hasPositive;
        }

        // sampleRate becomes the spread of the merged values per step plus one, e.g. values from 5
        // to 125 give 3, and feeds the next rate calculation.
        this.sampleRate = (endTime - startTime) / ANALYSIS_LIMIT + 1;
        return totalCount < ANALYSIS_LIMIT && result > 0 ? 0 : result;
    }

    /**
     * Adds amount to every stored delay in all three histograms; buffered frames are not touched.
     */
    private void shiftFrames(short amount) {
        for (int i = 0; i < HISTOGRAM_COUNT; i++) {
            for (int j = 0; j < this.histograms[i].size; j++) {
                this.histograms[i].values[j] += amount;
            }
        }
    }

    /**
     * Keeps values sorted ascending with at most 40 entries. When full, a value below the current
     * largest is inserted and the largest falls off; any other value only raises count. E.g.
     * inserting at position 10 of a full histogram moves 29 entries right. order records each
     * stored sample's arrival index.
     */
    private void recordSample(Histogram histogram, short value) {
        if (histogram.size < DEFAULT_HISTORY_SIZE || value < histogram.values[histogram.size - 1]) {
            int pos = 0;
            while (pos < histogram.size && value >= histogram.values[pos]) {
                pos++;
            }
            if (pos < histogram.size) {
                int move = histogram.size - pos;
                if (histogram.size == DEFAULT_HISTORY_SIZE) {
                    move--;
                }
                System.arraycopy(histogram.values, pos, histogram.values, pos + 1, move);
                System.arraycopy(histogram.order, pos, histogram.order, pos + 1, move);
            }
            histogram.values[pos] = value;
            histogram.order[pos] = (short) histogram.count;
            histogram.count++;
            if (histogram.size < DEFAULT_HISTORY_SIZE) {
                histogram.size++;
            }
        } else {
            histogram.count++;
        }
    }

    /**
     * Once the newest histogram has seen minDelay samples, the oldest one is emptied and reused as
     * the newest, and the others each move one place older; with 10 ms frames the three windows
     * together span up to the last 600 samples.
     */
    private void recordDelay(short delay) {
        if (this.histograms[0].count >= this.minDelay) {
            Histogram temp = this.histograms[2];
            for (int i = 2; i >= 1; i--) {
                this.histograms[i] = this.histograms[i - 1];
            }
            this.histograms[0] = temp;
            this.histograms[0].count = 0;
            this.histograms[0].size = 0;
        }
        recordSample(this.histograms[0], delay);
    }

    /**
     * size is the number of stored values, at most 40; count is how many samples were offered,
     * including those not kept.
     */
    class Histogram {
        int size;
        int count;
        int[] values = new int[40];
        short[] order = new short[40];

        private Histogram() {
        }
    }
}
