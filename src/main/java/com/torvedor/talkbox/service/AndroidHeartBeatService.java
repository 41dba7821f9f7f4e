/*
 * Delivers repeated heartbeats to callbacks through one-shot AlarmManager wake-up alarms that
 * broadcast back to this receiver. schedule keeps one entry per callback under a fresh id carried
 * in the alarm's data URI, and onReceive maps that id back to the entry and runs it on a pooled
 * thread under a partial wake lock. Each beat sets its own next alarm, so the chain stops as soon
 * as a callback declines or is cancelled. The receiver is registered with the first entry and
 * unregistered with the last.
 */
package com.torvedor.talkbox.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.HeartBeat;

public class AndroidHeartBeatService extends BroadcastReceiver implements
		HeartBeat {

	private final static String tag = "TALKBOX_HEARTBEAT";
	private final static String action = "com.torvedor.talkbox.intent.action.HEARTBEAT";
	private final static String mimeType = "vnd.torvedor.talkbox/heartbeat";
	private final static Uri contentUri = Uri.parse("content://talkbox/heartbeat");
	private final static ExecutorService executor = Executors.newCachedThreadPool();
	private final Context context;
	private final AlarmManager alarmManager;
	private static int nextRequestId = 0;
	private final SparseArray<HeartBeatEntry> entries;

	private PowerManager.WakeLock wakeLock;

	static class HeartBeatEntry {

		public PendingIntent  pendingIntent;
		public Callback       callback;
		public long           intervalMillis;
	}

	public AndroidHeartBeatService(Context context) {

		this.context = context;
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		entries = new SparseArray<HeartBeatEntry>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(action)) {
			// The id is the last path segment of the alarm URI; a missing entry, as after cancel,
			// means the beat is dropped.
			final int requestId = (int) ContentUris.parseId(intent.getData());
			final HeartBeatEntry entry = entries.get(requestId);
			if (entry != null) {
				executor.execute(new HeartBeatTask(entry));
			}
		}
	}

	@Override
	public synchronized void schedule(Callback callback, long delayMillis, long intervalMillis) {

		// Callbacks are matched by identity; for a known one only the next alarm moves, and
		// intervalMillis keeps the value from its first schedule.
		HeartBeatEntry entry = findEntry(callback);

		if (entry == null) {
			entry = new HeartBeatEntry();
			final int id = nextId();
			entry.callback = callback;
			final Uri uri = ContentUris.withAppendedId(contentUri, id);
			final Intent intent = new Intent(action).setDataAndType(uri, mimeType);
			// Request code 0 is shared, but the per-entry data URI keeps each PendingIntent
			// distinct, so cancelling one leaves the others set.
			entry.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			// With delayMillis 0 and intervalMillis 30000 the first beat is due now and each later
			// one 30 seconds after the previous beat ran.
			entry.intervalMillis = intervalMillis;

			// the receiver is registered while at least one heartbeat exists
			if (entries.size() == 0) {
				final IntentFilter filter = IntentFilter.create(action, mimeType);
				context.registerReceiver(this, filter);
			}

			entries.append(id, entry);
		}

		scheduleAlarm(entry, delayMillis);
	}

	/**
	 * Removes the entry for the callback if one exists.
	 */
	@Override
	public synchronized void cancel(Callback callback) {

		final HeartBeatEntry entry = findEntry(callback);

		if (entry != null) {
			removeEntry(entry);
		}
	}

	public synchronized void cancelAll() {

		// Walks backwards because removeEntry deletes from the array being walked.
		for (int i = entries.size() - 1; i >= 0; i--) {
			removeEntry(entries.valueAt(i));
		}
	}

	private HeartBeatEntry findEntry(Callback callback) {

		for (int i = 0, N = entries.size(); i < N; i++) {
			final HeartBeatEntry entry = entries.valueAt(i);
			if (entry.callback == callback) {
				return entry;
			}
		}

		return null;
	}

	private synchronized void scheduleAlarm(HeartBeatEntry entry, long delayMillis) {

		// Uses set, not setRepeating, so each call yields one beat; a pending alarm for the same
		// PendingIntent is replaced.
		final long atTimeMillis = System.currentTimeMillis() + delayMillis;
		alarmManager.set(AlarmManager.RTC_WAKEUP, atTimeMillis,
				entry.pendingIntent);
	}

	private synchronized void removeEntry(HeartBeatEntry entry) {

		alarmManager.cancel(entry.pendingIntent);

		int index = entries.indexOfValue(entry);
		if (index >= 0) {
			entries.delete(entries.keyAt(index));
		}

		// The index check keeps a second removal of the same entry from unregistering twice.
		if (entries.size() == 0 && index >= 0) {
			context.unregisterReceiver(this);
		}
	}

	private static synchronized int nextId() {

		return nextRequestId++;
	}

	class HeartBeatTask implements Runnable {

		private final HeartBeatEntry entry;

		public HeartBeatTask(HeartBeatEntry entry) {

			this.entry = entry;
		}

		@Override
		public void run() {

			// Keeps the CPU awake across the callback and the reschedule or removal, and is
			// released even if onHeartbeat throws.
			wakeLock.acquire();
			try {
				// The alarm is rescheduled after intervalMillis while onHeartbeat() returns true;
				// otherwise the entry is dropped.
				if (entry.callback.onHeartbeat()) {
					scheduleAlarm(entry, entry.intervalMillis);
				} else {
					removeEntry(entry);
				}
			} finally {
				wakeLock.release();
			}
		}
	}
}
