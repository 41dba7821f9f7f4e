/*
 * Sends a verification code by SMS to a phone number and reports back through an SmsCallback:
 * first the send result, then the code once it arrives on this device. On GSM phones the code goes
 * as a binary data SMS to port 8192 and is read back from the user data; on other phones it goes
 * as a text SMS behind ACTIVATION_PREFIX and is read back by stripping that prefix.
 * registerReceivers has to run before sending so the sent, delivered and incoming broadcasts reach
 * their receivers, and unregisterReceivers undoes it.
 */
package com.torvedor.talkbox.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.HashMap;

import unnamed.DeviceInfo;
import unnamed.Logger;

public class SmsVerificationService {
	public static final String ACTIVATION_PREFIX = "TalkBox activation code : ";
	public static final short dataPort = (short) 8192;
	private static final String SMS_SENT_ACTION = "com.torvedor.talkbox.sms.SmsService.SMS_STATUS_SEND";
	private static final String SMS_DELIVERED_ACTION = "com.torvedor.talkbox.sms.SmsService.SMS_STATUS_DELIVERED";
	private static final String PHONE_NUMBER_EXTRA = "PHONE_NUMBER";
	private Context context;
	private SmsSentReceiver sentReceiver;
	private SmsDeliveredReciever deliveredReceiver;
	private SmsReceivedReceiver receivedReceiver;
	/**
	 * Set by each sendSms; every incoming code goes to the most recent callback, whatever number
	 * it was sent to.
	 */
	private SmsCallback receivedCallback;
	/**
	 * Pending send callbacks keyed by phone number; a second send to the same number replaces the
	 * earlier callback, and an entry is removed once its send result is handled.
	 */
	private HashMap<String, SmsCallback> callbacks;
	private boolean registered;

	public SmsVerificationService(Context context) {
		this.context = context;
		this.sentReceiver = new SmsSentReceiver();
		this.deliveredReceiver = new SmsDeliveredReciever();
		this.receivedReceiver = new SmsReceivedReceiver();
		this.callbacks = new HashMap<String, SmsCallback>();
		Logger.debug("------SmsVerifyService Start---------");
	}

	public static interface SmsCallback {
		public static final int ERROR_GENERIC = 1;
		public static final int ERROR_RADIO_OFF = 2;
		public static final int ERROR_NULL_PDU = 3;
		public static final int ERROR_NO_SERVICE = 4;

		public void onSent(String phoneNumber);

		public void onFailure(String phoneNumber, int errorCode);

		public void onReceived(String code);
	}

	public final class SmsReceivedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				String body = message.getMessageBody();
				// The data SMS carries the raw code; the text SMS carries it after the prefix.
				if (Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(intent.getAction())) {
					// The user data bytes are turned back into text with the default charset, as
					// getBytes encoded them in sendSms.
					receivedCallback.onReceived(new String(message.getUserData()));
				} else if (body != null && body.startsWith(ACTIVATION_PREFIX)) {
					// E.g. a body made of the prefix followed by 04217 yields 04217; texts without
					// the prefix are ignored.
					receivedCallback.onReceived(body.substring(ACTIVATION_PREFIX.length()));
				}
			}
		}
	}

	public final class SmsDeliveredReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			switch (getResultCode()) {

			case Activity.RESULT_OK:
				Log.d("Talkbox", "SMS has been delivered!");
				break;
			case Activity.RESULT_CANCELED:
				Log.d("Talkbox", "SMS has not been delivered!");
			}
		}
	}

	public final class SmsSentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {

			// The number travels as an extra on the sent PendingIntent; without it, or without a
			// pending callback, the result is ignored.
			String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);

			SmsCallback callback = null;
			if (phoneNumber != null) {
				callback = callbacks.get(phoneNumber);
			}

			if (callback != null) {
				int errorCode;

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("Talkbox", "SMS has been sent!");
					callback.onSent(phoneNumber);
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					errorCode = SmsCallback.ERROR_RADIO_OFF;
					callback.onFailure(phoneNumber, errorCode);
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					errorCode = SmsCallback.ERROR_NULL_PDU;
					callback.onFailure(phoneNumber, errorCode);
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					errorCode = SmsCallback.ERROR_NO_SERVICE;
					callback.onFailure(phoneNumber, errorCode);
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					errorCode = SmsCallback.ERROR_GENERIC;
					callback.onFailure(phoneNumber, errorCode);
					break;

				// Any other result code is passed to onFailure unchanged.
				default:
					errorCode = getResultCode();
					callback.onFailure(phoneNumber, errorCode);
				}

				// Each callback gets one send result only; later results for the same number find
				// nothing.
				callbacks.remove(phoneNumber);
			}
		}
	}

	public String sendActivationCode(String phoneNumber, SmsCallback callback) {
		String activationCode = generateCode();
		sendSms(phoneNumber, activationCode, callback);
		// The code is returned so the caller can compare it with the one later passed to
		// onReceived.
		return activationCode;
	}

	public String sendCode(String phoneNumber, String code, SmsCallback callback){
		sendSms(phoneNumber, code, callback);
		return code;
	}

	public void registerDataSmsFilter(){
		if (DeviceInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			IntentFilter filter = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
			// The code comes back to this phone as sendSms sent it: a data SMS on port 8192, else a text SMS.
			filter.addDataAuthority("*", String.valueOf(8192));
			filter.addDataScheme("sms");
			// Priority -1 places this receiver after default-priority receivers of the same
			// broadcast.
			filter.setPriority(-1);
			context.registerReceiver(receivedReceiver, filter);
			Logger.debug("SmsVerificationService onCreate");
		} else {
			context.registerReceiver(receivedReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		}
		Logger.debug("SmsVerificationService onCreate Complete");
	}

	public void registerReceivers() {
		// The flag makes repeated calls harmless and keeps unregisterReceivers from unregistering
		// receivers that were never registered.
		if (registered == false) {
			context.registerReceiver(sentReceiver, new IntentFilter(
					SMS_SENT_ACTION));

			context.registerReceiver(deliveredReceiver, new IntentFilter(
					SMS_DELIVERED_ACTION));

			registerDataSmsFilter();
			registered = true;
		}
	}

	public void unregisterReceivers() {
		if (registered) {
			context.unregisterReceiver(sentReceiver);
			context.unregisterReceiver(deliveredReceiver);
			context.unregisterReceiver(receivedReceiver);
			registered = false;
		}
	}

	protected void sendSms(String phoneNumber, String sendMessage, SmsCallback callback) {

		Intent intent = new Intent(SMS_SENT_ACTION);
		intent.putExtra(PHONE_NUMBER_EXTRA, phoneNumber);

		// Every send shares request code 0 and one action, so the system reuses a single
		// PendingIntent; FLAG_UPDATE_CURRENT swaps in this call's phone number extra.
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(SMS_DELIVERED_ACTION), 0);

		// Stored before the send so the sent broadcast can look the callback up by number.
		callbacks.put(phoneNumber, callback);
		receivedCallback = callback;

		if (DeviceInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			Log.d("Talkbox", phoneNumber);
			// Only the code's bytes go as the payload to dataPort, with no prefix.
			SmsManager.getDefault().sendDataMessage(phoneNumber, null,
					dataPort, sendMessage.getBytes(), sentIntent, deliveredIntent);
		} else {
			String messageBody = ACTIVATION_PREFIX + sendMessage;
			SmsManager.getDefault().sendTextMessage(phoneNumber, null,
					messageBody, sentIntent, deliveredIntent);
		}
	}

	/**
	 * nextInt(100000) gives 0 to 99999 and the 00000 pattern pads to five digits, so 42 becomes
	 * 00042 and leading zeros are kept.
	 */
	public static String generateCode() {
		int rand;
		rand = new SecureRandom().nextInt(100000);
		DecimalFormat formatter = new DecimalFormat("00000");
		return formatter.format(rand);
	}
}
