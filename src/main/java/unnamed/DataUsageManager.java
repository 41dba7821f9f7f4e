/*
 * Keeps running totals of bytes sent and received over wifi and over mobile, plus call and session
 * counts and the last reset time, in one shared instance. That instance persists the totals by
 * Java serialization to a file in the app's files directory. load must run before any counter
 * method, because those methods dereference stats, which stays null until load sets it. Each
 * counter change sets dirty, and save writes the whole object only while dirty is true.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

public class DataUsageManager {

    private static final String FILE_NAME = "data_usage.tmp";
    private static DataUsageManager instance;
    private File file;
    private UsageStats stats;
    /**
     * Set by every mutator and cleared only by a successful save, so save can skip writing when
     * nothing has changed.
     */
    private boolean dirty;

    public static class UsageStats implements Serializable {
        /**
         * A fixed serialVersionUID lets files written before compatible changes to this class
         * still deserialize.
         */
        private static final long serialVersionUID = 1L;

        private long mobileSentBytes;

        private long mobileReceivedBytes;

        private long wifiSentBytes;

        private long wifiReceivedBytes;

        private int callCount;

        private int sessionCount;

        /**
         * Stays null in a freshly created object until reset is first called.
         */
        private Date resetDate;

        /**
         * @return the mobileReceivedBytes
         */
        public long getMobileReceivedBytes() {
            return mobileReceivedBytes;
        }

        /**
         * @return the mobileSentBytes
         */
        public long getMobileSentBytes() {
            return mobileSentBytes;
        }

        /**
         * @return the wifiSentBytes
         */
        public long getWifiSentBytes() {
            return wifiSentBytes;
        }

        /**
         * @return the wifiReceivedBytes
         */
        public long getWifiReceivedBytes() {
            return wifiReceivedBytes;
        }

        /**
         * @return the callCount
         */
        public int getCallCount() {
            return callCount;
        }

        /**
         * @return the sessionCount
         */
        public int getSessionCount() {
            return sessionCount;
        }

        /**
         * @return the resetDate
         */
        public Date getResetDate() {
            return resetDate;
        }

    }

    private DataUsageManager() {
        // Reads DeviceInfo.context here, so it must be set before the first getInstance call.
        this.file = new File(DeviceInfo.context.getFilesDir().getAbsoluteFile() + File.separator + FILE_NAME);
    }

    public static DataUsageManager getInstance() {
        if (instance == null) {
            instance = new DataUsageManager();
        }
        return instance;
    }

    /**
     * After a normal return stats is non-null: a missing file or any caught read failure yields a
     * fresh zeroed UsageStats, and otherwise the deserialized object is used.
     */
    public void load() {

        if (!FileUtils.isExistingFile(file)) {
            this.stats = new UsageStats();
            Logger.info("No usage statistics file found!");
        } else {
            // Cleared first so that any failure below leaves it null, which the check after the
            // try block catches.
            this.stats = null;
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file));
                stats = (UsageStats) input.readObject();
                Logger.info("Successfully loading data usage");
            } catch (StreamCorruptedException e) {
                Logger.error(e.getMessage());
            } catch (FileNotFoundException e) {
                Logger.error(e.getMessage());
            } catch (IOException e) {
                Logger.error(e.getMessage());
            } catch (ClassNotFoundException e) {
                Logger.error(e.getMessage());
            } finally {
                // Closed in finally so the stream is released whether or not the read succeeded; a
                // close failure is only logged.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage());
                    }
                }
            }

            if (stats == null) {
                this.stats = new UsageStats();
                Logger.info("Error occured while loading usage statistics");
            }
        }
    }

    /**
     * Synchronized with the counter methods so stats cannot change while it is being serialized.
     */
    public synchronized void save() {
        if (dirty) {
            ObjectOutputStream output = null;
            try {
                // FileOutputStream truncates the file, so each save replaces the previous contents
                // with the whole current object.
                output = new ObjectOutputStream(new FileOutputStream(file));
                output.writeObject(stats);
                dirty = false;
            } catch (FileNotFoundException e) {
                // write failed; stats stay dirty for the next save
            } catch (IOException e) {
                // write failed; stats stay dirty for the next save
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.error("Error in saving image_store file");
                    }
                }
            }
        }
    }

    /**
     * The wifi flag picks the wifi or the mobile counter; addReceivedBytes splits its counters the
     * same way.
     */
    public synchronized void addSentBytes(long sent, boolean wifi) {
        if (wifi) {
            stats.wifiSentBytes += sent;
        } else {
            stats.mobileSentBytes += sent;
        }
        dirty = true;
    }

    public synchronized void addReceivedBytes(long received, boolean wifi) {
        if (wifi) {
            stats.wifiReceivedBytes += received;
        } else {
            stats.mobileReceivedBytes += received;
        }
        dirty = true;
    }

    public synchronized void incrementCallCount() {
        stats.callCount++;
        dirty = true;
    }

    public synchronized void incrementSessionCount() {
        stats.sessionCount++;
        dirty = true;
    }

    /**
     * Zeroes all six counters and stamps resetDate with the current time; it is marked dirty so
     * the next save persists the cleared totals.
     */
    public synchronized void reset() {
        stats.wifiSentBytes = 0;
        stats.wifiReceivedBytes = 0;
        stats.mobileSentBytes = 0;
        stats.mobileReceivedBytes = 0;
        stats.sessionCount = 0;
        stats.callCount = 0;
        stats.resetDate = new Date();
        dirty = true;
    }

    /**
     * @return the stats
     */
    public UsageStats getStats() {
        // Returns the live object rather than a copy, so later counter updates show through it.
        return stats;
    }
}
