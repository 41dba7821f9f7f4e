/*
 * Runs callbacks after a delay, once or repeatedly, using AlarmManager wake-up alarms that
 * broadcast back to this same receiver. schedule stores a TimerEntry under a fresh numeric id and
 * puts that id in the alarm intent's data URI. onReceive reads the id back, finds the entry and
 * hands it to a pooled thread, which holds a partial wake lock while the callback runs. The
 * receiver is registered when the first entry is added and unregistered when the last is removed,
 * so entries and registration change together under the instance lock.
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

public class AlarmTimerService extends BroadcastReceiver {
	
	private final static String tag = "TALKBOX_ALARM_TIMER";
	private final static String alarmAction = "com.torvedor.talkbox.intent.action.ALARM_TIMER";
	private final static String mimeType = "vnd.torvedor.talkbox/alarmtimer";
	private final static Uri contentUri = Uri.parse("content://talkbox/alarmtimer");
	private final static ExecutorService executor = Executors.newCachedThreadPool();
	private final Context context;
	private final AlarmManager alarmManager;
	private static int nextRequestId = 0;
	/**
	 * Keyed by the internal id written into the alarm URI, not by the caller's requestId, so two
	 * callers may reuse one requestId.
	 */
	private final SparseArray<TimerEntry> entries;

	private PowerManager.WakeLock wakeLock;

	static class TimerEntry {
		public PendingIntent pendingIntent;
		public TimerCallback callback;
		public int requestId;
		public RepeatMode mode;
	}

	public static enum RepeatMode {
		PERIODIC, ONE_TIME
	}

	public static interface TimerCallback {

		void fire(int requestId);
	}

	public AlarmTimerService(Context context) {

		this.context = context;
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		entries = new SparseArray<TimerEntry>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(alarmAction)) {
			final int requestId = (int) ContentUris.parseId(intent.getData());
			final TimerEntry entry = entries.get(requestId);
			if (entry != null) {
				executor.execute(new FireTask(entry));
			}
		}
	}

	public synchronized void schedule(TimerCallback callback, int requestId,
			long delayMillis, boolean periodic) {

		// A match needs the same callback object and the same requestId; a matched entry keeps its
		// id and PendingIntent, and only its pending alarm and mode are replaced.
		TimerEntry entry = findEntry(callback, requestId);

		if (entry != null) {
			alarmManager.cancel(entry.pendingIntent);
			entry.mode = periodic ? RepeatMode.PERIODIC
					: RepeatMode.ONE_TIME;
		}

		else {

			entry = new TimerEntry();
			final int id = nextId();
			Uri uri = ContentUris.withAppendedId(contentUri, id);
			Intent intent = new Intent(alarmAction).setDataAndType(uri,
					mimeType);
			// Request code 0 is shared by every timer, yet each PendingIntent stays distinct
			// because its intent carries a different data URI.
			entry.pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					0);
			entry.callback = callback;
			entry.requestId = requestId;
			entry.mode = periodic ? RepeatMode.PERIODIC
					: RepeatMode.ONE_TIME;

			// the receiver is registered while at least one timer exists
			if (entries.size() == 0) {
				IntentFilter filter = IntentFilter.create(alarmAction,
						mimeType);
				context.registerReceiver(this, filter);
			}

			entries.append(id, entry);
		}

		// Also runs for an existing entry, so rescheduling restarts its delay from now.
		scheduleAlarm(entry, delayMillis);
	}

	public synchronized void cancel(TimerCallback callback, int requestId) {

		TimerEntry entry = findEntry(callback, requestId);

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

	private TimerEntry findEntry(TimerCallback callback, int requestId) {

		for (int i = 0, N = entries.size(); i < N; i++) {
			TimerEntry entry = entries.valueAt(i);
			if (entry.callback == callback && entry.requestId == requestId) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * A periodic entry uses delayMillis as both first delay and interval: with 60000 it fires one
	 * minute from now, then about every minute.
	 */
	private synchronized void scheduleAlarm(TimerEntry entry, long delayMillis) {

		final long atTimeMillis = System.currentTimeMillis() + delayMillis;

		if (entry.mode == RepeatMode.ONE_TIME) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, atTimeMillis,
					entry.pendingIntent);
		}

		else if (entry.mode == RepeatMode.PERIODIC) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atTimeMillis,
					delayMillis, entry.pendingIntent);
		}
	}

	private synchronized void removeEntry(TimerEntry entry) {

		alarmManager.cancel(entry.pendingIntent);

		int index = entries.indexOfValue(entry);
		if (index >= 0) {
			entries.delete(entries.keyAt(index));
		}

		// The index check keeps a removal of an entry already gone from unregistering the receiver
		// a second time.
		if (entries.size() == 0 && index >= 0) {
			context.unregisterReceiver(this);
		}
	}

	private static synchronized int nextId() {

		return nextRequestId++;
	}

	class FireTask implements Runnable {

		private final TimerEntry entry;

		public FireTask(TimerEntry entry) {

			this.entry = entry;
		}

		@Override
		public void run() {

			// Keeps the CPU awake until the callback and any removal finish, and is released even
			// if fire throws.
			wakeLock.acquire();
			try {
				entry.callback.fire(entry.requestId);

				// Dropping a fired one-time entry also unregisters the receiver when it was the
				// last one.
				if (entry.mode == RepeatMode.ONE_TIME) {
					removeEntry(entry);
				}
			}

			finally {
				wakeLock.release();
			}
		}
	}
}
