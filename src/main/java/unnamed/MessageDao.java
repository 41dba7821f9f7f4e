/*
 * Stores and reads one user's chat data in SQLite through MessageDbHelper. It uses a
 * "conversations" table of per-conversation summaries and one "msgs_history_<key>" table per chat
 * session, keyed by ChatSession.getKey() or ChatSession.buildKey. Message loaders query
 * newest-first by _id and rebuild each row as a StarredMessage when sender_id equals the stored
 * userId, otherwise as a ReceivedMessage, then return lists in oldest-first order. Batch writers
 * run inside one transaction and copy the generated row id back into each message; later updates
 * and deletes match rows on that id. A session's table must be created with createMessageTable
 * before its messages are stored.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unnamed.ChatMessage.ItemType;
import unnamed.ChatMessage.ItemState;
import unnamed.ChatMessage.MessageState;

public class MessageDao {
	/**
	 * Compared against each row's sender_id to decide whether a stored message is the user's own
	 * (StarredMessage) or received (ReceivedMessage).
	 */
	private int userId;
	/**
	 * Every query and write gets its database from this helper on demand; close() releases it.
	 */
	private MessageDbHelper dbHelper;

	/**
	 * Builds the helper from the same userId and context; no database is opened here.
	 */
	public MessageDao(int userId, Context context) {
		dbHelper = new MessageDbHelper(userId, context);
		this.userId = userId;
	}

	/**
	 * Reads every conversations row with the most recent last_msg_time first and builds a
	 * ConversationSummary from each. It attaches the last message by calling loadLastMessage,
	 * which runs one extra query per conversation. If an SQLiteException occurs, the summaries
	 * gathered so far are returned.
	 */
	public ArrayList<ConversationSummary> loadConversations(TalkBoxSession session) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Column order is fixed: the cursor.getX indices below refer to these positions, so adding
		// or moving a column means renumbering them.
		String[] projection = new String[] { "tb_id", "type", "num_unread_voices", "num_unread_images",
				"num_unread_texts", "last_msg_time", "has_unsent_msgs", "last_received_msg_time" };
		ArrayList<ConversationSummary> viewList = new ArrayList<ConversationSummary>();
		try {
			Cursor cursor = db.query("conversations", projection, null, null, null, null, "last_msg_time DESC");
			if (cursor.moveToFirst()) {
				do {
					int tbId = cursor.getInt(0);
					// type is written as 1 for a group and 0 otherwise by insertConversations, so
					// any non-zero value reads as a group.
					boolean isGroup = cursor.getInt(1) != 0;
					int numVoice = cursor.getInt(2);
					int numImage = cursor.getInt(3);
					int numText = cursor.getInt(4);
					// last_msg_time holds epoch milliseconds written from Date.getTime().
					Date lastMsgTime = new Date(cursor.getLong(5));
					boolean hasUnsentMsgs = cursor.getInt(6) != 0;
					long lastReceivedMsgTime = cursor.getLong(7);
					ConversationSummary view = new ConversationSummary(session, tbId, isGroup, numVoice, numImage, numText,
							lastMsgTime, hasUnsentMsgs, lastReceivedMsgTime);
					// The last message comes from the conversation's own message table; if that
					// query fails, loadLastMessage returns null and the summary carries a null
					// message.
					ChatMessage lastMessage = loadLastMessage(view);
					view.setMessage(lastMessage);
					viewList.add(view);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return viewList;
	}

	/**
	 * Same row mapping as loadConversations, filtered to one conversation by tb_id and type.
	 * Returns the matching summary with the latest last_msg_time, or null when no row matches or
	 * the query fails.
	 */
	public ConversationSummary loadConversation(TalkBoxSession session, int conversationId, boolean isGroup) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "tb_id", "type", "num_unread_voices", "num_unread_images",
				"num_unread_texts", "last_msg_time", "has_unsent_msgs", "last_received_msg_time" };
		ArrayList<ConversationSummary> viewList = new ArrayList<ConversationSummary>();
		// Example: conversationId 42 with isGroup true gives "tb_id=42 AND type=1".
		String selection = "tb_id=" + conversationId + " AND type=" + (isGroup ? 1 : 0);
		try {
			Cursor cursor = db.query("conversations", projection, selection, null, null, null, "last_msg_time DESC");
			if (cursor.moveToFirst()) {
				do {
					int tbId = cursor.getInt(0);
					boolean isGroup_ = cursor.getInt(1) != 0;
					int numVoice = cursor.getInt(2);
					int numImage = cursor.getInt(3);
					int numText = cursor.getInt(4);
					Date lastMsgTime = new Date(cursor.getLong(5));
					boolean hasUnsentMsgs = cursor.getInt(6) != 0;
					long lastReceivedMsgTime = cursor.getLong(7);
					ConversationSummary view = new ConversationSummary(session, tbId, isGroup_, numVoice, numImage, numText,
							lastMsgTime, hasUnsentMsgs, lastReceivedMsgTime);
					ChatMessage lastMessage = loadLastMessage(view);
					view.setMessage(lastMessage);
					viewList.add(view);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		// Stays null when the query found no row.
		ConversationSummary ret = null;
		if (viewList.size() > 0) {
			ret = viewList.get(0);// the latest one
		} else if (viewList.size() > 1) {
			Logger.logTagged("Talkbox", "*Recent conversation more than one* (" + conversationId + ":" + isGroup + ")");
		}
		return ret;
	}

	/**
	 * Pages through a session's message table and returns two lists. The first holds every loaded
	 * message, the second only received voice messages not yet listened to. Rows come back newest
	 * first and each one is added at the head, so both lists end up oldest first. A failed query
	 * leaves whatever was built before the failure.
	 */
	public Pair<LinkedList<ChatMessage>, LinkedList<ReceivedMessage>> loadMessages(ChatSession session, int startPos,
			int numOfRecords) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "sender_id", "receiver_id", "msg_id", "data_type", "msg_time", "read",
				"target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
				"msg_status", BaseColumns._ID };
		// Passed as the orderBy argument, so the LIMIT rides after "ORDER BY _id DESC". Example:
		// startPos 20 and numOfRecords 10 give "_id DESC LIMIT 20, 10", which skips the 20 newest
		// rows and returns the next 10.
		String limitSql = BaseColumns._ID + " DESC LIMIT " + startPos + ", " + numOfRecords;
		LinkedList<ChatMessage> messageList = new LinkedList<ChatMessage>();
		LinkedList<ReceivedMessage> unreadMessageList = new LinkedList<ReceivedMessage>();
		Cursor cursor = null;
		// Counts loaded rows for the log line only.
		int i = 0;
		try {
			cursor = db.query("msgs_history_" + session.getKey(), projection, null, null, null, null, limitSql);
			// load the messages
			boolean isGroup = session.getTarget() instanceof Group;
			if (cursor.moveToFirst()) {

				do {

					int senderId = cursor.getInt(0);
					int receiverId = cursor.getInt(1);
					BigInteger msgId = BigInteger.valueOf(cursor.getLong(2));
					// data_type holds the ItemType ordinal, so reordering or inserting enum
					// constants changes the meaning of rows already stored.
					ItemType dataType = ItemType.values()[cursor.getInt(3)];

					Date msgTime = new Date(cursor.getLong(4));

					float latitude = cursor.getFloat(7);

					float longitude = cursor.getFloat(8);

					float msgLength = cursor.getFloat(9);

					String metadataStr = cursor.getString(10);
					MessageContent metaData = null;
					// Image metadata is rebuilt straight from the stored string. Any other type is
					// hex-decoded and parsed by MessageContent.parse, and any failure there leaves
					// metaData null.
					if (metadataStr != null) {
						if (dataType == ItemType.IMAGE) {
							metaData = new ImageMetaData(metadataStr);
						} else {

							try {
								byte[] mbyte = HexUtils.fromHexString(metadataStr);
								metaData = MessageContent.parse(mbyte);
							} catch (Exception e) {
								// unparseable metadata is left out
							}

						}
					}
					// storage_type 0 maps to SDCARD and any other value to INTERNAL; the writers
					// store MessageState ordinals.
					MessageState storageType = cursor.getInt(11) == 0 ? MessageState.SDCARD : MessageState.INTERNAL;

					String tempFile = cursor.getString(12);

					// msg_status is read as an ItemState ordinal, and a value at or past the
					// number of constants falls back to ERROR instead of indexing past the array.
					ItemState itemState = cursor.getInt(13) < ItemState.values().length ? ItemState.values()[cursor
							.getInt(13)] : ItemState.ERROR;

					long id = cursor.getLong(14);

					// Rows whose sender is this user become StarredMessage, and all others become
					// ReceivedMessage.
					if (userId == senderId) {
						// my message
						boolean isStarred = cursor.getInt(6) == 1;
						// Own messages that are not in NORMAL state are rebuilt without a server
						// msgId.
						if (itemState != ItemState.NORMAL)
							msgId = null;
						StarredMessage message = new StarredMessage(session, id, senderId, receiverId, isGroup, msgId,
								dataType, msgTime, latitude, longitude, msgLength, metaData, storageType, tempFile, itemState,
								isStarred);
						messageList.addFirst(message);
					} else {
						// received message
						boolean isListened = cursor.getInt(5) == 1;
						ReceivedMessage message = new ReceivedMessage(session, id, senderId, receiverId, isGroup, msgId,
								dataType, msgTime, latitude, longitude, msgLength, metaData, storageType, tempFile, itemState,
								isListened);
						messageList.addFirst(message);
						// Only unlistened VOICE messages go into the second list, which is kept
						// oldest first like the first.
						if (!isListened && dataType == ItemType.VOICE) {
							unreadMessageList.addFirst(message);
						}
					}

					i++;
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			// Any SQLiteException lands here, not just a missing table; the lists built so far are
			// still returned.
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.log("Num " + i + " messags are loaded for chat session " + session.getKey());
		return Pair.create(messageList, unreadMessageList);
	}

	/**
	 * Loads the user's own messages whose msg_status is 2, which is the value insertMessages and
	 * updateMessages write for own messages in TRANSMITTING state. Each row is rebuilt with a null
	 * msgId and PENDING state. Only IMAGE metadata is rebuilt here, so other types get null
	 * metadata. The list is oldest first because of addFirst.
	 */
	public LinkedList<StarredMessage> loadUnsentMessages(ChatSession session, int startPos, int numOfRecords) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "sender_id", "receiver_id", "msg_id", "data_type", "msg_time", "read",
				"target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
				"msg_status", BaseColumns._ID };
		// Example: userId 7 gives "msg_status = 2 AND sender_id = 7".
		String whereSql = "msg_status = 2 AND sender_id = " + userId;
		String limitSql = BaseColumns._ID + " DESC LIMIT " + startPos + ", " + numOfRecords;
		LinkedList<StarredMessage> messageList = new LinkedList<StarredMessage>();
		StarredMessage message;
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = db.query("msgs_history_" + session.getKey(), projection, whereSql, null, null, null, limitSql);

			boolean isGroup = session.getTarget() instanceof Group;
			if (cursor.moveToFirst()) {
				do {
					int senderId = cursor.getInt(0);
					int receiverId = cursor.getInt(1);
					ItemType dataType = ItemType.values()[cursor.getInt(3)];
					Date msgTime = new Date(cursor.getLong(4));

					float latitude = cursor.getFloat(7);

					float longitude = cursor.getFloat(8);

					float msgLength = cursor.getFloat(9);

					String metadataStr = cursor.getString(10);
					ImageMetaData metaData = null;
					if (metadataStr != null && dataType == ItemType.IMAGE) {
						metaData = new ImageMetaData(metadataStr);
					}
					MessageState storageType = cursor.getInt(11) == 0 ? MessageState.SDCARD : MessageState.INTERNAL;

					String tempFile = cursor.getString(12);

					// The stored status is ignored and every row loaded here is marked PENDING.
					ItemState itemState = ItemState.PENDING;

					long id = cursor.getLong(14);

					// unsent message
					boolean isStarred = cursor.getInt(6) == 1;
					message = new StarredMessage(session, id, senderId, receiverId, isGroup, null, dataType, msgTime, latitude,
							longitude, msgLength, metaData, storageType, tempFile, itemState, isStarred);

					messageList.addFirst(message);
					i++;
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.log("Num " + i + " unsent messags are loaded for chat session " + session.getKey());
		return messageList;
	}

	/**
	 * Pages through received, unread messages of the first ItemType and rebuilds each as a
	 * ReceivedMessage, oldest first. Only IMAGE metadata is rebuilt, so other metadata stays null.
	 */
	public LinkedList<ReceivedMessage> loadUnreadVoiceMessages(ChatSession session, int startPos, int numOfRecords) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "sender_id", "receiver_id", "msg_id", "data_type", "msg_time", "read",
				"target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
				"msg_status", BaseColumns._ID };
		// data_type 0 is the first ItemType ordinal. Only rows from other senders with read = 0
		// are selected.
		String whereSql = "data_type = 0 AND sender_id != " + userId + " AND read = 0";
		// Same paging as loadMessages: startPos rows are skipped from the newest end, then up to
		// numOfRecords are returned.
		String limitSql = BaseColumns._ID + " DESC LIMIT " + startPos + ", " + numOfRecords;
		LinkedList<ReceivedMessage> messageList = new LinkedList<ReceivedMessage>();
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = db.query("msgs_history_" + session.getKey(), projection, whereSql, null, null, null, limitSql);

			boolean isGroup = session.getTarget() instanceof Group;

			if (cursor.moveToFirst()) {
				do {
					int senderId = cursor.getInt(0);
					int receiverId = cursor.getInt(1);
					BigInteger msgId = BigInteger.valueOf(cursor.getLong(2));
					ItemType dataType = ItemType.values()[cursor.getInt(3)];
					Date msgTime = new Date(cursor.getLong(4));

					float latitude = cursor.getFloat(7);

					float longitude = cursor.getFloat(8);

					float msgLength = cursor.getFloat(9);

					String metadataStr = cursor.getString(10);
					ImageMetaData metaData = null;
					if (metadataStr != null && dataType == ItemType.IMAGE) {
						metaData = new ImageMetaData(metadataStr);
					}
					MessageState storageType = cursor.getInt(11) == 0 ? MessageState.SDCARD : MessageState.INTERNAL;

					String tempFile = cursor.getString(12);

					// Reads msg_status with the received-message encoding the writers use: 1 for
					// NORMAL, 0 for anything else, so 0 maps to ERROR and any other value to
					// NORMAL.
					ItemState itemState = cursor.getInt(13) == 0 ? ItemState.ERROR : ItemState.NORMAL;

					long id = cursor.getLong(14);

					// received message
					boolean isListened = cursor.getInt(5) == 1;
					ReceivedMessage message = new ReceivedMessage(session, id, senderId, receiverId, isGroup, msgId, dataType,
							msgTime, latitude, longitude, msgLength, metaData, storageType, tempFile, itemState, isListened);
					messageList.addFirst(message);

					i++;
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.log("Num " + i + " unread voice messags are loaded for chat session " + session.getKey());
		return messageList;
	}

	/**
	 * Maps each stored server msg_id from msgIds to its local _id. An empty msgIds returns an
	 * empty map without querying. If several rows share a msg_id, rows arrive in _id DESC order,
	 * so the smallest _id within the page is the one kept.
	 */
	public HashMap<BigInteger, Long> loadMessageIds(ChatSession session, ArrayList<BigInteger> msgIds, int startPos,
			int numOfRecords) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		String[] projection = new String[] { "msg_id", BaseColumns._ID };
		HashMap<BigInteger, Long> messageIds = new HashMap<BigInteger, Long>();
		StringBuffer msgIdContent = new StringBuffer();
		msgIdContent.append("(");
		boolean first = true;
		// Builds a comma list; example: ids 5 and 9 give "(5,9)", since BigInteger appends its
		// decimal form.
		for (BigInteger msgId : msgIds) {
			if (!first) {
				msgIdContent.append(",");
			}
			msgIdContent.append(msgId);
			first = false;
		}
		// first still true means msgIds was empty; "msg_id in " with no list would be invalid SQL,
		// so the method returns early.
		if (!first) {
			msgIdContent.append(")");
		} else {
			return messageIds;
		}
		String whereSql = "msg_id in " + msgIdContent.toString();
		String limitSql = BaseColumns._ID + " DESC LIMIT " + startPos + ", " + numOfRecords;

		try {
			cursor = db.query("msgs_history_" + session.getKey(), projection, whereSql, null, null, null, limitSql);

			if (cursor.moveToFirst()) {
				do {
					BigInteger msgId = BigInteger.valueOf(cursor.getLong(0));
					long id = cursor.getLong(1);
					messageIds.put(msgId, id);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messageIds;

	}

	/**
	 * Returns the first row with the given msg_id inside the requested page, or null when none
	 * matches or the query fails. With startPos 0 this is the matching row with the highest _id.
	 * The group flag comes from session.isGroup(), and only IMAGE metadata is rebuilt.
	 */
	public ChatMessage loadMessage(ChatSession session, BigInteger msgId, int startPos, int numOfRecords) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "sender_id", "receiver_id", "msg_id", "data_type", "msg_time", "read",
				"target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
				"msg_status", BaseColumns._ID };
		// msgId is concatenated in decimal form; a null msgId would give "msg_id = null", which
		// matches no row.
		String whereSql = "msg_id = " + msgId;
		String limitSql = BaseColumns._ID + " DESC LIMIT " + startPos + ", " + numOfRecords;
		ChatMessage message = null;
		boolean isGroup = session.isGroup();
		Cursor cursor = null;
		try {
			cursor = db.query("msgs_history_" + session.getKey(), projection, whereSql, null, null, null, limitSql);

			if (cursor.moveToFirst()) {

				int senderId = cursor.getInt(0);
				int receiverId = cursor.getInt(1);
				BigInteger id = BigInteger.valueOf(cursor.getLong(2));
				ItemType dataType = ItemType.values()[cursor.getInt(3)];

				Date msgTime = new Date(cursor.getLong(4));

				float latitude = cursor.getFloat(7);

				float longitude = cursor.getFloat(8);

				float msgLength = cursor.getFloat(9);

				String metadataStr = cursor.getString(10);
				ImageMetaData metaData = null;
				if (metadataStr != null && dataType == ItemType.IMAGE) {
					metaData = new ImageMetaData(metadataStr);
				}
				MessageState storageType = cursor.getInt(11) == 0 ? MessageState.SDCARD : MessageState.INTERNAL;

				String tempFile = cursor.getString(12);

				// Out-of-range status values fall back to ERROR, as in loadMessages.
				ItemState itemState = cursor.getInt(13) < ItemState.values().length ? ItemState.values()[cursor.getInt(13)]
						: ItemState.ERROR;

				long dbId = cursor.getLong(14);

				if (userId == senderId) {
					// my message
					boolean isStarred = cursor.getInt(6) == 1;
					message = new StarredMessage(session, dbId, senderId, receiverId, isGroup, id, dataType, msgTime, latitude,
							longitude, msgLength, metaData, storageType, tempFile, itemState, isStarred);

				} else {
					// received message
					boolean isListened = cursor.getInt(5) == 1;
					message = new ReceivedMessage(session, dbId, senderId, receiverId, isGroup, id, dataType, msgTime,
							latitude, longitude, msgLength, metaData, storageType, tempFile, itemState, isListened);
				}
			}
		} catch (SQLiteException e) {
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Fetches the newest row by _id from the summary's message table and rebuilds it as a
	 * StarredMessage or ReceivedMessage. The table name is built from the summary's conversation
	 * id and group flag, because no ChatSession is available. Returns null for an empty table or
	 * when the query fails.
	 */
	public ChatMessage loadLastMessage(ConversationSummary view) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] projection = new String[] { "sender_id", "receiver_id", "msg_id", "data_type", "msg_time", "read",
				"target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
				"msg_status", BaseColumns._ID };

		// Evaluates to "_id DESC LIMIT 0, 1": only the single newest row.
		String limitSql = BaseColumns._ID + " DESC LIMIT " + 0 + ", " + 1;
		ChatMessage message = null;
		Cursor cursor = null;
		try {
			cursor = db.query("msgs_history_" + ChatSession.buildKey(view.getConversationId(), view.isGroup()), projection,
					null, null, null, null, limitSql);

			if (cursor.moveToFirst()) {

				int senderId = cursor.getInt(0);
				int receiverId = cursor.getInt(1);
				BigInteger id = BigInteger.valueOf(cursor.getLong(2));
				ItemType dataType = ItemType.values()[cursor.getInt(3)];

				Date msgTime = new Date(cursor.getLong(4));

				float latitude = cursor.getFloat(7);

				float longitude = cursor.getFloat(8);

				float msgLength = cursor.getFloat(9);

				String metadataStr = cursor.getString(10);
				ImageMetaData metaData = null;
				if (metadataStr != null && dataType == ItemType.IMAGE) {
					metaData = new ImageMetaData(metadataStr);
				}
				MessageState storageType = cursor.getInt(11) == 0 ? MessageState.SDCARD : MessageState.INTERNAL;

				String tempFile = cursor.getString(12);

				ItemState itemState = cursor.getInt(13) < ItemState.values().length ? ItemState.values()[cursor.getInt(13)]
						: ItemState.ERROR;

				long dbId = cursor.getLong(14);

				if (userId == senderId) {
					// my message
					boolean isStarred = cursor.getInt(6) == 1;
					// No ChatSession exists at this point, so the session is null and the group
					// flag comes from the summary's isGroup().
					message = new StarredMessage(null, dbId, senderId, receiverId, view.isGroup(), id, dataType, msgTime,
							latitude, longitude, msgLength, metaData, storageType, tempFile, itemState, isStarred);

				} else {
					// received message
					boolean isListened = cursor.getInt(5) == 1;
					message = new ReceivedMessage(null, dbId, senderId, receiverId, view.isGroup(), id, dataType, msgTime,
							latitude, longitude, msgLength, metaData, storageType, tempFile, itemState, isListened);
				}
			}
		} catch (SQLiteException e) {
			Logger.log("Table not exists");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Returns the row count of the session's table, or 0 when the cursor is empty. An
	 * SQLiteException here, such as a missing table, is not caught and reaches the caller.
	 */
	public int countMessages(ChatSession session) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM msgs_history_" + session.getKey();
		Cursor cursor = db.rawQuery(sql, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Inserts one conversations row per summary in a single transaction. The ContentValues object
	 * is reused without clearing, which works because every key is put again on each pass. The
	 * logged count is the list size, not the number of rows actually written.
	 */
	public void insertConversations(List<ConversationSummary> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (ConversationSummary view : list) {
				values.put("tb_id", view.getConversationId());
				values.put("type", view.isGroup() ? 1 : 0);
				values.put("num_unread_voices", view.getVoiceCount());
				values.put("num_unread_images", view.getImageCount());
				values.put("num_unread_texts", view.getTextCount());
				// Stored as epoch milliseconds; the loaders read it back with new Date(long).
				values.put("last_msg_time", view.getLastActivity().getTime());
				// has_unsent_msgs is written from hasUnsentMessages(), and loadConversations passes it back
				// as the hasUnsentMsgs argument.
				values.put("has_unsent_msgs", view.hasUnsentMessages() ? 1 : 0);
				values.put("last_received_msg_time", view.getLastSyncTime());
				db.insert("conversations", null, values);
			}
			// Only reached when no exception was thrown; endTransaction in finally then commits,
			// otherwise it rolls back every insert in the batch.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		Logger.log("RecentConvseration : " + list.size() + " records inserted");
	}

	/**
	 * Rewrites the counters, timestamps and unsent flag of existing conversations rows matched by
	 * tb_id and type. A summary with no matching row changes nothing and is not inserted, and the
	 * key columns themselves are never rewritten.
	 */
	public void updateConversations(ArrayList<ConversationSummary> viewList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (ConversationSummary view : viewList) {
				values.put("num_unread_voices", view.getVoiceCount());
				values.put("num_unread_images", view.getImageCount());
				values.put("num_unread_texts", view.getTextCount());
				values.put("last_msg_time", view.getLastActivity().getTime());
				values.put("has_unsent_msgs", view.hasUnsentMessages() ? 1 : 0);
				values.put("last_received_msg_time", view.getLastSyncTime());
				db.update("conversations", values, "tb_id = " + view.getConversationId() + " AND " + "type" + " = "
						+ (view.isGroup() ? 1 : 0), null);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		Logger.log("RecentConvseration : " + viewList.size() + " records updated");
	}

	/**
	 * Inserts every message into the session's table in one transaction and stores the returned
	 * row id on each message via setId. SQLiteDatabase.insert returns -1 on failure rather than
	 * throwing, so a failed row leaves the message with id -1.
	 */
	public void insertMessages(ChatSession session, List<ChatMessage> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			String tableName = "msgs_history_" + session.getKey();
			for (ChatMessage message : list) {
				// Cleared each time because several columns are put only when non-null; without
				// this, a previous message's msg_id, metadata or temp file would carry over to the
				// next row.
				values.clear();
				values.put("sender_id", message.getSenderId());
				values.put("receiver_id", message.getReceiverId());
				if (message.getMsgId() != null) {
					values.put("msg_id", message.getMsgId().longValue());
				}
				if (message.getItemType() != null) {
					values.put("data_type", message.getItemType().ordinal());
				}
				if (message.getMsgTime() != null) {
					values.put("msg_time", message.getMsgTime().getTime());
				}
				if (message instanceof ReceivedMessage) {
					values.put("read", ((ReceivedMessage) message).isListened() ? 1 : 0);
					values.put("target_received", 0);
					// Received messages store 1 for NORMAL and 0 otherwise;
					// loadUnreadVoiceMessages decodes this as ERROR or NORMAL.
					values.put("msg_status", message.getItemState() == ItemState.NORMAL ? 1 : 0);
				} else {
					values.put("read", 1);
					values.put("target_received", ((StarredMessage) message).isStarred() ? 1 : 0);
					// Own messages store 2 for TRANSMITTING, the value loadUnsentMessages selects
					// on, and the ordinal for every other state, which loadMessages decodes by
					// ordinal.
					values.put("msg_status", message.getItemState() == ItemState.TRANSMITTING ? 2 : message.getItemState()
							.ordinal());
				}
				values.put("latitude", message.getLat());
				values.put("longitude", message.getLon());
				values.put("msg_length", message.getLength());
				if (message.getMetaData() != null) {
					// Stored as the string that toBase64 returns.
					values.put("meta_data", message.getMetaData().toBase64());
				}
				if (message.getStorageType() != null) {
					values.put("storage_type", message.getStorageType().ordinal());
				}
				if (message.getTempFile() != null) {
					values.put("temp_file", message.getTempFile());
				}
				long id = db.insert(tableName, null, values);
				// The id set here is what updateMessages, deleteMessage and deleteMessages match
				// on.
				message.setId(id);
				Logger.log(tableName + " db row id : " + message.getId());
			}
			Logger.log(list.size() + " messages inserted to table : " + tableName);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rewrites stored messages matched by their local _id, in one transaction. sender_id,
	 * receiver_id, latitude and longitude are not touched. Unlike insertMessages, a null temp file
	 * is written as SQL NULL, so clearing the temp file on the message clears it in the row too.
	 */
	public void updateMessages(ChatSession session, List<ChatMessage> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			String tableName = "msgs_history_" + session.getKey();
			for (ChatMessage message : list) {
				values.clear();

				if (message.getMsgId() != null) {
					values.put("msg_id", message.getMsgId().longValue());
				}
				if (message.getItemType() != null) {
					values.put("data_type", message.getItemType().ordinal());
				}
				if (message.getMsgTime() != null) {
					values.put("msg_time", message.getMsgTime().getTime());
				}
				values.put("msg_length", message.getLength());
				if (message instanceof ReceivedMessage) {
					values.put("read", ((ReceivedMessage) message).isListened() ? 1 : 0);
					values.put("target_received", 0);
					values.put("msg_status", message.getItemState() == ItemState.NORMAL ? 1 : 0);
				} else {
					values.put("read", 1);
					values.put("target_received", ((StarredMessage) message).isStarred() ? 1 : 0);
					values.put("msg_status", message.getItemState() == ItemState.TRANSMITTING ? 2 : message.getItemState()
							.ordinal());
				}
				if (message.getMetaData() != null) {
					values.put("meta_data", message.getMetaData().toBase64());
				}
				if (message.getStorageType() != null) {
					values.put("storage_type", message.getStorageType().ordinal());
				}
				if (message.getTempFile() != null) {
					values.put("temp_file", message.getTempFile());
				} else {
					values.putNull("temp_file");
				}
				// A message that was never inserted, or whose insert returned -1, matches no row
				// and is left unchanged.
				db.update(tableName, values, "_id = " + message.getId(), null);
			}
			Logger.log(list.size() + " messages updated in table : " + tableName);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets target_received to 1 on every row carrying msgId; for the user's own messages this is
	 * the column the loaders return as the starred flag. Errors are printed, not thrown.
	 */
	public void markMessageReceived(ChatSession session, BigInteger msgId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			String tableName = "msgs_history_" + session.getKey();
			values.put("target_received", 1);
			db.update(tableName, values, "msg_id = " + msgId.longValue(), null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session key decides the table name the helper creates, matching the "msgs_history_" +
	 * key tables used here.
	 */
	public void createMessageTable(ChatSession session) {
		dbHelper.createMessageTable(session.getKey());
	}

	/**
	 * Removes only the summary row matched by tb_id and type; the conversation's message table
	 * remains until deleteMessageTable is called.
	 */
	public void deleteConversation(ConversationSummary view) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			String sql = "DELETE FROM conversations WHERE tb_id = " + view.getConversationId() + " AND " + "type" + " = "
					+ (view.isGroup() ? 1 : 0);
			db.execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		Logger.log("Delete conversation record with tbId : " + view.getConversationId() + " isGroup : "
				+ (view.isGroup() ? "true" : "false"));
	}

	/**
	 * The table removed is the one named from the session key; the conversations row is separate
	 * and is handled by deleteConversation.
	 */
	public void deleteMessageTable(ChatSession session) {

		dbHelper.dropMessageTable(session.getKey());
		Logger.log("Delete chat session table : " + session.getKey());
	}

	/**
	 * Items whose id is 0 or negative, as after a failed or absent insert, are skipped without
	 * touching the database.
	 */
	public void deleteMessage(ChatSession session, ChatMessage item) {
		if (item.getId() > 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String tableName = "msgs_history_" + session.getKey();
			try {
				String sql = "DELETE FROM " + tableName + " WHERE " + BaseColumns._ID + " = " + item.getId();
				db.execSQL(sql);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes all listed messages with one statement, skipping ids of 0 or less. Example: ids 3,
	 * -1 and 8 give "_id in (3,8)". When no usable id remains, no statement is run.
	 */
	public void deleteMessages(ChatSession session, ArrayList<ChatMessage> chatMessages) {
		StringBuffer idContent = new StringBuffer();
		idContent.append("(");
		boolean first = true;
		for (ChatMessage msg : chatMessages) {
			if (msg.getId() > 0) {
				if (!first) {
					idContent.append(",");
				}
				idContent.append(msg.getId());
				first = false;
			}
		}
		// first still true means no id was appended, and an empty "in ()" list is never built.
		if (!first) {
			idContent.append(")");
			SQLiteDatabase db;
			try {
				db = dbHelper.getWritableDatabase();
				String tableName = "msgs_history_" + session.getKey();
				String sql = "DELETE FROM " + tableName + " WHERE " + BaseColumns._ID + " in " + idContent.toString();
				db.execSQL(sql);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * After this the DAO has no open connection; the next method call asks the helper to open the
	 * database again.
	 */
	public void close() {
		dbHelper.close();
	}

}
