/*
 * Abstract chat message model holding sender, receiver, time, location, length, payload and text,
 * plus an ItemKey identity. A message carries two ids: localId, returned by getId, and the
 * ItemKey. The key's BigInteger value backs getKey, getMsgId and getFileName, and its int kind is
 * read and written as the message id. Several getters are aliases over one field, so text doubles
 * as a file path and content as metadata. Messages sort by time through compareTo, and
 * isFileAvailable checks storage according to type.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public abstract class ChatMessage implements Comparable {
    protected boolean read;
    protected String[] filePaths;
    protected ItemKey id;
    protected ChatSession context;
    protected long localId;
    protected int senderId;
    protected int receiverId;
    protected boolean group;
    protected ItemType type;
    protected Date time;
    protected float lat;
    protected float lon;
    protected float length;
    protected MessageContent content;
    protected MessageState storage;
    protected String text;
    protected ItemState state;

    public enum ItemState {
        ERROR,
        NORMAL,
        PENDING,
        TRANSMITTING,
        STREAMING
    }

    public enum ItemType {
        VOICE,
        IMAGE,
        TEXT
    }

    public enum MessageState {
        SDCARD,
        INTERNAL
    }

    /**
     * Identity made of an optional BigInteger value and an int kind; when a value is present, kind
     * plays no part in equality or hashing.
     */
    public static class ItemKey {
        private BigInteger value;
        private int kind;

        public static ItemKey fromValue(BigInteger value) {
            return new ItemKey(value, 0);
        }

        public static ItemKey fromKind(int kind) {
            return new ItemKey(null, kind);
        }

        public ItemKey(BigInteger value, int kind) {
            this.value = value;
            this.kind = kind;
        }

        public BigInteger getId() {
            return this.value;
        }

        public int getKind() {
            return this.kind;
        }

        /**
         * Two keys with values compare by value only; two without values compare by kind; a key
         * with a value never equals one without. For example, (5, 1) equals (5, 2), but (null, 1)
         * does not equal (5, 1).
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object == this) {
                return true;
            } else if (object == null) {
                return false;
            } else {
                if (!(object instanceof ItemKey)) {
                    return false;
                }
                ItemKey other = (ItemKey) object;
                if (this.value == null || other.value == null) {
                    if (this.value == null && other.value == null) {
                        if (this.kind == other.kind) {
                            result = true;
                        }
                    }
                    return result;
                }
                return this.value.equals(other.value);
            }
        }

        /**
         * Follows equals: it hashes the value when present and the kind otherwise, offset by 527,
         * so equal keys always hash alike.
         */
        @Override
        public int hashCode() {
            if (this.value != null) {
                return this.value.hashCode() + 527;
            }
            return this.kind + 527;
        }
    }

    /**
     * Throws ClassCastException for a non-ChatMessage argument and NullPointerException when
     * either time is null, since it defers to compareByTime.
     */
    @Override
    public int compareTo(Object another) {
        return compareByTime((ChatMessage) another);
    }

    /**
     * Starts with a key of value null and kind 0, so getFileName returns the text null until
     * setValue is called.
     */
    public ChatMessage() {
        this.id = new ItemKey(null, 0);
    }

    /**
     * The key is built from value with kind 0, so getMessageId returns 0 until setMessageId is
     * called; read starts false.
     */
    public ChatMessage(ChatSession context, long localId, int senderId, int receiverId, boolean group, BigInteger value, ItemType type, Date time, float lat, float lon, float length, MessageContent content, MessageState storage, String text, ItemState state) {
        this.context = context;
        this.localId = localId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.group = group;
        this.type = type;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.length = length;
        this.content = content;
        this.storage = storage;
        this.text = text;
        this.state = state;
        this.id = new ItemKey(value, 0);
    }

    /**
     * Returns localId, not the key value that getKey returns.
     */
    public long getId() {
        return this.localId;
    }

    public void setId(long localId) {
        this.localId = localId;
    }

    public int getSenderId() {
        return this.senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    /**
     * The message id lives in the key's kind, so changing it through setMessageId also changes how
     * a key without a value compares and hashes.
     */
    public int getMessageId() {
        return this.id.kind;
    }

    public void setMessageId(int newId) {
        this.id.kind = newId;
    }

    public int getReceiverId() {
        return this.receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public ItemType getType() {
        return this.type;
    }

    public ItemType getItemType() {
        return this.type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public Date getCreateDate() {
        return this.time;
    }

    public Date getMsgTime() {
        return this.time;
    }

    /**
     * Throws NullPointerException when time has not been set.
     */
    public long getTimestamp() {
        return this.time.getTime();
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public float getLat() {
        return this.lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return this.lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public float getLength() {
        return this.length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public boolean isGroup() {
        return this.group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public ItemKey getIdentity() {
        return this.id;
    }

    public BigInteger getKey() {
        return this.id.value;
    }

    public BigInteger getMsgId() {
        return this.id.value;
    }

    /**
     * Stored files are named after the server message id.
     */
    public String getFileName() {
        // String.valueOf turns a null value into the text null.
        return String.valueOf(this.id.value);
    }

    /**
     * Mutates the same key object that getIdentity returns, so its equality and hash change with
     * it.
     */
    public void setValue(BigInteger newValue) {
        this.id.value = newValue;
    }

    public MessageContent getMetaData() {
        return this.content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public MessageContent getPayload() {
        return this.content;
    }

    public void setPayload(MessageContent content) {
        this.content = content;
    }

    public MessageState getStorageType() {
        return this.storage;
    }

    public void setStorageType(MessageState storage) {
        this.storage = storage;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Until the message is sent or downloaded, text holds the path of its temporary file.
     */
    public String getTempFile() {
        return this.text;
    }

    public String getLocalPath() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns text only for TEXT messages; for voice and image the same field holds a path, so
     * null is returned.
     */
    public String getTextContent() {
        if (this.type == ItemType.TEXT) {
            return this.text;
        }
        return null;
    }

    public void updateText(String newText) {
        this.text = newText;
    }

    public ItemState getState() {
        return this.state;
    }

    public ItemState getItemState() {
        return this.state;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    public ChatSession getContext() {
        return this.context;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Voice and image messages check the file that StoragePaths derives from the session and this
     * message; a text message counts as available when its text is non-null, and a null type
     * returns false.
     */
    public boolean isFileAvailable(TalkBoxSession client) {
        if (this.type == ItemType.VOICE) {
            return FileUtils.isExistingFile(StoragePaths.getVoiceFile(client, this));
        }
        if (this.type == ItemType.IMAGE) {
            return FileUtils.isExistingFile(StoragePaths.getImageFile(client, this));
        }
        if (this.type == ItemType.TEXT && this.text != null) {
            return true;
        }
        return false;
    }

    /**
     * Orders by time ascending through Date.compareTo, so earlier messages sort first.
     */
    public int compareByTime(ChatMessage message) {
        return this.time.compareTo(message.time);
    }
}
