/*
 * Manages the per-account conversation database, a file such as "7_conversations.db" for account
 * 7. It holds one conversations table of per-conversation counters and times, plus one message
 * table per conversation that callers create and drop by name. onCreate builds the version-5
 * schema directly, while onUpgrade brings a version 1 to 4 database to the same columns. The
 * nested interfaces hold the names that both paths and the per-conversation methods share.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "conversations.db";
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;
    private static final int VERSION_5 = 5;
    /**
     * Raising this needs a matching case in onUpgrade and the same columns in onCreate. A new
     * install runs only onCreate, and an existing database runs only onUpgrade.
     */
    private static final int CURRENT_VERSION = VERSION_5;

    public MessageDbHelper(int accountId, Context context) {
        super(context, accountId + "_" + DB_NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("Create Conversation database");
        db.execSQL("CREATE TABLE " + Tables.TABLE_CONVERSATIONS + " (" +
                ConversationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ConversationColumns.TB_ID + " INTEGER NOT NULL," +
                ConversationColumns.TYPE + " TINYINT NOT NULL DEFAULT 0," +
                ConversationColumns.NUM_UNREAD_VOICES + " INTEGER NOT NULL DEFAULT 0," +
                ConversationColumns.NUM_UNREAD_IMAGES + " INTEGER NOT NULL DEFAULT 0," +
                ConversationColumns.NUM_UNREAD_TEXTS + " INTEGER NOT NULL DEFAULT 0," +
                ConversationColumns.LAST_MSG_TIME + " DATE DEFAULT NULL," +
                ConversationColumns.HAS_UNSENT_MSGS + " TINYINT DEFAULT 0," +
                ConversationColumns.LAST_RECEIVED_MSG_TIME + " DATE DEFAULT NULL" +
                ");");
        // Runs only on a new install; the index statement has no IF NOT EXISTS and would fail if
        // the index already existed.
        createConversationIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("onUpgrade() from " + oldVersion + " to " + newVersion);

        // Each case must leave the table with exactly the version-5 columns. Versions 3 and 4 only
        // add columns, while versions 1 and 2 rebuild the table.
        switch (oldVersion) {
            case VERSION_1:
            case VERSION_2: {
                Logger.warn("performing upgrade coming from old version : " + oldVersion);

                // ALTER TABLE is used here only to rename or add columns. The older layouts are
                // therefore reshaped by renaming the table, creating the new one and copying the
                // rows across.
                db.execSQL("ALTER TABLE conversations RENAME TO tmp_conversations");
                db.execSQL("CREATE TABLE conversations (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "tb_id INTEGER NOT NULL," +
                        "type TINYINT NOT NULL DEFAULT 0," +
                        "num_unread_voices INTEGER NOT NULL DEFAULT 0," +
                        "num_unread_images INTEGER NOT NULL DEFAULT 0," +
                        "num_unread_texts INTEGER NOT NULL DEFAULT 0," +
                        "last_msg_time DATE DEFAULT NULL," +
                        "has_unsent_msgs TINYINT DEFAULT 0" +
                        ");");
                if (oldVersion == VERSION_1) {
                    // Version 1 had one num_unread_msgs counter, which moves into
                    // num_unread_voices, and images and texts start at 0. _id is not copied, so
                    // rows get new AUTOINCREMENT ids.
                    db.execSQL("INSERT INTO " + Tables.TABLE_CONVERSATIONS + "(" +
                            ConversationColumns.TB_ID + ", " + ConversationColumns.TYPE + ", " +
                            ConversationColumns.NUM_UNREAD_VOICES + ", " + ConversationColumns.LAST_MSG_TIME +
                            ") SELECT tb_id, type, num_unread_msgs, last_msg_time FROM tmp_conversations");
                } else {
                    // Version 2 keeps its voice and image counts; texts start at 0 and _id values
                    // are renumbered.
                    db.execSQL("INSERT INTO conversations(tb_id, type, num_unread_voices, num_unread_images, last_msg_time)" +
                            " SELECT tb_id, type, num_unread_voices, num_unread_images, last_msg_time FROM tmp_conversations");
                }
                db.execSQL("DROP TABLE tmp_conversations");
                // The rebuilt table already has has_unsent_msgs, so only this newest column is
                // still missing.
                db.execSQL("ALTER TABLE " + Tables.TABLE_CONVERSATIONS + " ADD COLUMN " + ConversationColumns.LAST_RECEIVED_MSG_TIME + " DATE DEFAULT NULL");
            }
            break;
            case VERSION_3:
                // Existing rows get has_unsent_msgs set to 0 from the column default.
                db.execSQL("ALTER TABLE " + Tables.TABLE_CONVERSATIONS + " ADD COLUMN " + ConversationColumns.HAS_UNSENT_MSGS + " TINYINT DEFAULT 0");
                // fall through: version 3 also lacks the column added in version 5
            case VERSION_4:
                // Version 4 lacks only last_received_msg_time, and existing rows read it as NULL.
                db.execSQL("ALTER TABLE " + Tables.TABLE_CONVERSATIONS + " ADD COLUMN " + ConversationColumns.LAST_RECEIVED_MSG_TIME + " DATE DEFAULT NULL");
                break;
            // Version 5, or any version not listed, needs no change.
            default:
                break;
        }
    }

    /**
     * With tableName "42" this creates msgs_history_42 and its read and msg_status indexes. IF NOT
     * EXISTS lets repeat calls pass without change. tableName goes into the SQL unquoted, so it
     * must be valid inside an identifier.
     */
    public void createMessageTable(String tableName) {
        Logger.debug("Create TABLE " + Tables.TABLE_MSGS_HISTORY + "_" + tableName);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + " (" +
                MessageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MessageColumns.SENDER_ID + " INTEGER NOT NULL," +
                MessageColumns.RECEIVER_ID + " INTEGER NOT NULL," +
                MessageColumns.MSG_ID + " INTEGER NOT NULL DEFAULT 0," +
                MessageColumns.DATA_TYPE + " TINYINT DEFAULT 0," +
                MessageColumns.MSG_TIME + " DATE DEFAULT NULL," +
                MessageColumns.READ + " TINYINT DEFAULT 0," +
                MessageColumns.TARGET_RECEIVED + " TINYINT DEFAULT 0," +
                MessageColumns.LATITUDE + " REAL DEFAULT 0," +
                MessageColumns.LONGITUDE + " REAL DEFAULT 0," +
                MessageColumns.MSG_LENGTH + " REAL DEFAULT 0," +
                MessageColumns.META_DATA + " TEXT DEFAULT NULL," +
                MessageColumns.STORAGE_TYPE + " TINYINT DEFAULT 0," +
                MessageColumns.TEMP_FILE + " STRING DEFAULT NULL," +
                MessageColumns.MSG_STATUS + " TINYINT DEFAULT 0" +
                ");");
        createMessageIndexes(tableName, db);
    }

    /**
     * IF EXISTS on the table and index drops means a name that was never created raises no error.
     */
    public void dropMessageTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName);
        dropMessageIndexes(tableName, db);
    }

    /**
     * Builds the index name conversations_last_msg_time_IDX.
     */
    private void createConversationIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX " + Tables.TABLE_CONVERSATIONS + "_" +
                ConversationColumns.LAST_MSG_TIME + "_IDX ON " + Tables.TABLE_CONVERSATIONS + "(" +
                ConversationColumns.LAST_MSG_TIME + ")");
    }

    /**
     * Index names follow the pattern table_column_IDX, for example msgs_history_42_read_IDX.
     * dropMessageIndexes rebuilds the same names, so the two must change together.
     */
    private void createMessageIndexes(String tableName, SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "_" +
                MessageColumns.READ + "_IDX ON " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "(" +
                MessageColumns.READ + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "_" +
                MessageColumns.MSG_STATUS + "_IDX ON " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "(" +
                MessageColumns.MSG_STATUS + ")");
    }

    private void dropMessageIndexes(String tableName, SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "_" +
                MessageColumns.READ + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.TABLE_MSGS_HISTORY + "_" + tableName + "_" +
                MessageColumns.MSG_STATUS + "_IDX");
    }

    /**
     * Table names; message tables append "_" and a caller-given suffix to TABLE_MSGS_HISTORY.
     */
    interface Tables
    {
        String TABLE_CONVERSATIONS = "conversations";
        String TABLE_MSGS_HISTORY = "msgs_history";
    }

    /**
     * onCreate uses these names, but the upgrade path also spells some of them as literals, so a
     * rename must change both places.
     */
    interface ConversationColumns
    {
        String ID = "_id";
        String TB_ID = "tb_id";
        String TYPE = "type";
        String NUM_UNREAD_VOICES = "num_unread_voices";
        String NUM_UNREAD_IMAGES = "num_unread_images";
        String NUM_UNREAD_TEXTS = "num_unread_texts";
        String LAST_MSG_TIME = "last_msg_time";
        String HAS_UNSENT_MSGS = "has_unsent_msgs";
        String LAST_RECEIVED_MSG_TIME = "last_received_msg_time";
    }

    interface MessageColumns
    {
        String ID = "_id";
        String SENDER_ID = "sender_id";
        String RECEIVER_ID = "receiver_id";
        String MSG_ID = "msg_id";
        String DATA_TYPE = "data_type";
        String MSG_TIME = "msg_time";
        String READ = "read";
        String TARGET_RECEIVED = "target_received";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String MSG_LENGTH = "msg_length";
        String META_DATA = "meta_data";
        String STORAGE_TYPE = "storage_type";
        String TEMP_FILE = "temp_file";
        String MSG_STATUS = "msg_status";
    }
}
