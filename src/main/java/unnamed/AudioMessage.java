/*
 * Plain holder for one audio message, filled field by field by the parsers, with a read flag set
 * through setRead.
 */
package unnamed;

public class AudioMessage {
    public int senderId;
    public float duration;
    public String messageId;
    public long datetime;
    private boolean read;

    public synchronized void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }
}
