/*
 * Static helpers that read device, network, telephony, location, contact and account state, format
 * dates and numbers, fill text templates, build MD5 signatures, and apply XOR and bit-reversal
 * byte transforms. Most methods go through the static context field. getLastAddress, and the
 * country methods built on it, also dereference locationProvider. Both must therefore be set
 * before those calls, and toPixels needs density set first. Most failures are caught and turned
 * into null, empty strings, defaults or false instead of being thrown.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

	/**
	 * Shared context behind nearly every system-service, settings and content lookup here. No
	 * method in this class assigns it.
	 */
	public static Context context;
	/**
	 * Dereferenced by getLastAddress, so it must be non-null before getCountryName or
	 * getCountryCode run.
	 */
	public static LocationProvider locationProvider;
	public static Application application;

	/**
	 * Multiplier for toPixels. While it stays 0, every conversion yields 0.
	 */
	public static float density = 0;

	/**
	 * Parses with the default locale and time zone and returns null on a ParseException, after
	 * logging its message. An invalid pattern throws IllegalArgumentException, which is not caught
	 * here.
	 */
	public static Date parseDate(final String s, final String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = sdf.parse(s);
		} catch (final ParseException e) {
			if (e.getMessage() != null) {
				Logger.error(e.getMessage());
			}
		}
		return date;
	}

	public static String formatDate(final Date d, final String format) {
		return formatDate(d, format, Locale.getDefault());
	}

	/**
	 * A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared. Output
	 * uses the default time zone.
	 */
	public static String formatDate(final Date d, final String format, final Locale locale) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(d);
	}

	public static boolean isNetworkConnected() {
		assert context != null;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static boolean isDataRoaming() {
		assert context != null;
		try {
			// True only when the secure data-roaming setting equals 1. A missing setting counts as
			// false.
			return !(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) != 1);
		} catch (final Settings.SettingNotFoundException e) {
			return false;
		}
	}

	public static boolean isNetworkRoaming() {
		assert context != null;
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
	}

	/**
	 * Scans interfaces in enumeration order and returns the first address that is neither loopback
	 * nor link-local, which may be IPv4 or IPv6. Any exception yields null.
	 */
	public String getLocalIpAddress() {
		try {
			for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null
					&& en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (final Exception e) {
		}
		return null;
	}

	public static int getActiveNetworkType() {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		// -1 means no active network, so isWifiConnected then returns false.
		return ni != null ? ni.getType() : -1;
	}

	public static boolean isWifiConnected() {
		return getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
	}

	public static int getPhoneNetworkType() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
	}

	public static String getCountryName() {
		final Address address = getLastAddress();
		// Prefers the geocoded country and falls back to the default locale's country name, shown
		// in English.
		return address != null ? address.getCountryName() : Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
	}

	public static String getCountryCode() {
		final Address address = getLastAddress();
		// The fallback is the default locale's country code, which can be an empty string.
		return address != null ? address.getCountryCode() : Locale.getDefault().getCountry();
	}

	public static String getNetworkCountryIso() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
	}

	/**
	 * Geocodes only while a network is connected and a last location exists, asking for one
	 * English-language result. Returns null when there is no location, no network, no match, or an
	 * IOException.
	 */
	public static Address getLastAddress() {
		final Location location = locationProvider.getLastLocation();
		if (isNetworkConnected() && location != null) {
			try {
				final Geocoder gcd = new Geocoder(context, Locale.ENGLISH);
				final List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0) {
					return addresses.get(0);
				}
			} catch (final IOException e) {
				if (e.getMessage() != null) {
					Logger.error(e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * 根据操作系统版本选择用什么值作为ID
	 */
	public static String getDeviceId(final String clientId) {
		String cidString = "";
		// A null client id or "0" adds no prefix. Any other id is prepended with an underscore,
		// e.g. "42" gives "42_" followed by the identifier.
		if (clientId != null && !clientId.equals("0")) {
			cidString = clientId + "_";
		}
		// 1.deviceid
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceid = manager.getDeviceId();
		String serialid = null;
		Logger.info("API Level: " + DeviceInfo.getSdkVersion());
		// 2.serialid
		try {
			if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
				serialid = Settings.Secure.getString(context.getContentResolver(), Build.SERIAL);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// 3.androidId
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// 如果上面的ID都为空，则使用"Unknown"
		if (deviceid != null && !deviceid.trim().equals("")) {
			// Preference order is device id, then serial, then Android id, and blank or
			// whitespace-only values are skipped. For example, client id "7" with all three blank
			// gives "7_Unknown".
			return cidString + deviceid;
		} else if (serialid != null && !serialid.trim().equals("")) {
			return cidString + serialid;
		} else if (androidId != null && !androidId.trim().equals("")) {
			return cidString + androidId;
		}
		return cidString + "Unknown";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getAppVersionName() {
		String version = null;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Stays null if the package lookup throws.
			version = info.versionName;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public static int getAppVersionCode() {
		// Defaults to 1 when the package lookup throws.
		int version = 1;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Builds language and country joined by an underscore, e.g. "en" and "US" give "en_US". The
	 * country comes from geocoding. Any exception there, including the one raised by a null
	 * address, falls back to the default locale's country.
	 */
	public static String getLocale() {
		String language = "";
		String country = "";
		try {
			language = Locale.getDefault().getLanguage();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			country = getLastAddress().getCountryCode();
		} catch (final Exception e) {
			e.printStackTrace();
			try {
				country = Locale.getDefault().getCountry();
			} catch (final Exception ee) {
				e.printStackTrace();
			}
		}
		return language + "_" + country;
	}

	/**
	 * 模板关键词替换
	 *
	 * @param pattern 模板中的占位字符串
	 * @param template 模板
	 * @param texts 替换的字符串列表
	 */
	public static String replacePlaceholders(final String pattern, final String template, final String[] texts) {
		assert pattern != null;
		assert template != null;
		assert texts != null;
		final int numTexts = texts.length;
		boolean invalid = false;
		int pos = 0;
		int start = 0;
		final StringBuffer sb = new StringBuffer(template);
		// Each search resumes after the text just inserted, so a replacement that itself contains
		// the pattern is not replaced again. For example, pattern "%s", template "a%sb%s" and
		// texts ["1","2"] give "a1b2".
		while ((start = sb.indexOf(pattern, start)) != -1) {
			// Once texts run out, remaining placeholders stay as they are, an error is logged, and
			// the partial result is still returned. Extra texts beyond the placeholders are
			// ignored without any log.
			if (pos >= numTexts) {
				// we ran out of texts for the replacement
				invalid = true;
				break;
			}
			final String param = texts[pos++];
			sb.replace(start, start + pattern.length(), param);
			start += param.length();
		}
		if (invalid) {
			Logger.error("Invalid number of params");
		}
		return sb.toString();
	}

	public static int toPixels(final float dp) {
		// Rounds half up. Density 1.5 and 10.3dp give 15.45, which rounds to 15.
		return Math.round(DeviceInfo.density * dp);
	}

	public static String formatFloat(final float v) {
		// Always one decimal place and at least one integer digit, e.g. 3.14f gives "3.1" and 7f
		// gives "7.0". The decimal separator follows the default locale.
		final DecimalFormat df = new DecimalFormat("#0.0");
		return df.format(v);
	}

	/**
	 * 生成签名字串用的MD5算法
	 * 
	 * @return MD5编码串
	 */
	public static String buildSignature(final String siteId, final String userId, final String timeStamp) {
		// The site id must parse as a long and is byte-reversed before userId and timeStamp are
		// appended. For example, "1" becomes 72057594037927936.
		return md5(swapLongBytes(siteId) + userId + timeStamp);
	}

	// MD5 over the secret, the byte-swapped site id, org id, phone number and timestamp
	public static String buildSignatureWithParams(final String appSecret, final String siteId, final int orgId,
			final String phoneNumber, final String timestamp) {
		final String md5Str = md5(appSecret + swapLongBytes(siteId) + orgId + phoneNumber + timestamp);
		return md5Str;
	}

	/**
	 * MD5转换
	 */
	public static String md5(final String str) {
		// Uses the platform default charset, so non-ASCII input can hash differently under
		// different defaults.
		final byte[] source = str.getBytes();
		String s = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(source);
			final byte tmp[] = md.digest();
			final StringBuffer f = new StringBuffer();
			// Each digest byte becomes two lowercase hex digits, with 0x0a padded to "0a", so the
			// result is 32 characters.
			for (int i = 0; i < tmp.length; i++) {
				final String n = Integer.toHexString(tmp[i] & 0xFF);
				if (n.length() == 1) {
					f.append('0');
				}
				f.append(n);
			}
			s = f.toString();

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 将字串表示的long数字进行字节序反转
	 */
	private static String swapLongBytes(final String str) {
		try {
			// Non-numeric or out-of-range input makes Long.valueOf throw, and the method then
			// returns null. String concatenation in both signature methods turns that null into
			// the text "null".
			return Long.toString((Long.reverseBytes(Long.valueOf(str)))).toString();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isSimReady() {
		// True only for SIM_STATE_READY. Absent, locked and unknown states all give false.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static int getSimState() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
	}

	public static int getPhoneType() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
	}

	public static String getNetworkOperatorName() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	public static String getSimOperatorName() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
	}

	public static String getSimOperator() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	public static String getSubscriberId() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	public static String getMobileCountryCode() {
		final String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		String mcc = "";
		try {
			if (!TextUtils.isEmpty(imsi)) {
				// Takes the first three characters of the network operator string, e.g. "310260"
				// gives "310". Parsing drops leading zeros. An empty operator falls back to the
				// configuration's mcc, and any exception leaves "".
				mcc = Integer.toString(Integer.parseInt(imsi.substring(0, imsi.length() >= 3 ? 3 : imsi.length())));
			} else {
				mcc = Integer.toString(context.getResources().getConfiguration().mcc);
			}
		} catch (final Exception e) {
		}
		return mcc;
	}

	public static String getMobileNetworkCode() {
		final String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		String mnc = "";
		try {
			if (!TextUtils.isEmpty(imsi)) {
				// Everything after the first three characters is used, e.g. "310260" gives "260".
				// For "310", the empty remainder fails to parse and the result stays "".
				mnc = Integer.toString(Integer.parseInt(imsi.substring(imsi.length() >= 3 ? 3 : imsi.length())));
			} else {
				mnc = Integer.toString(context.getResources().getConfiguration().mnc);
			}
		} catch (final Exception e) {
		}
		return mnc;
	}

	public static String getSimSerialNumber() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
	}

	public static String[] getContactPhonesByType(final int type) {
		final ContentResolver cr = context.getContentResolver();
		// The type number is concatenated into the selection. Matching numbers are collected in
		// cursor order, and the cursor is closed after copying.
		final Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.TYPE + " = " + type, null, null);
		final List<String> phonelist = new ArrayList<String>();
		while (pCur.moveToNext()) {
			phonelist.add(pCur.getString(pCur.getColumnIndex(Phone.NUMBER)));
		}
		final String[] rs = new String[phonelist.size()];
		phonelist.toArray(rs);
		pCur.close();
		return rs;
	}
	
	public static String[] getContactPhones() {
		final ContentResolver cr = context.getContentResolver();
		final Cursor pCur = cr.query(Phone.CONTENT_URI, null, null, null, null);
		final List<String> phonelist = new ArrayList<String>();
		while (pCur.moveToNext()) {
			phonelist.add(pCur.getString(pCur.getColumnIndex(Phone.NUMBER)));
		}
		final String[] rs = new String[phonelist.size()];
		phonelist.toArray(rs);
		pCur.close();
		return rs;
	}
	
	public static String[] getContactEmails() {
		final ContentResolver cr = context.getContentResolver();
		final Cursor pCur = cr.query(Email.CONTENT_URI, null, null, null, null);
		final List<String> elist = new ArrayList<String>();
		while (pCur.moveToNext()) {
			elist.add(pCur.getString(pCur.getColumnIndex(Email.ADDRESS)));
		}
		final String[] rs = new String[elist.size()];
		elist.toArray(rs);
		pCur.close();
		return rs;
	}

	public static String getLanguageCode() {
		final Locale locale = Locale.getDefault();
		// Whole locales are compared: zh_CN maps to "cn", and zh_TW, zh and zh_HK map to "zh".
		// Anything else, including en_US, falls through to "en".
		if (locale.equals(Locale.ENGLISH)) {
			return "en";
		} else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			return "cn";
		} else if (locale.equals(Locale.PRC)) {
			return "cn";
		} else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			return "zh";
		} else if (locale.equals(Locale.TAIWAN)) {
			return "zh";
		} else if (locale.equals(Locale.CHINESE)) {
			return "zh";
		} else if (locale.toString().equals("zh_HK")) {
			return "zh";
		}

		return "en";
	}
	
	@SuppressWarnings("deprecation")
	public static void setPressedColor(final View btn, final int color) {
		// Replaces any existing touch listener on the view, and the view's background must be
		// non-null. Returning false leaves the touch to the view's own handling, such as clicks.
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					// MULTIPLY blends the given color into the background while pressed. ACTION_UP
					// removes the filter again.
					v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					v.invalidate();
				} else if (evt.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setColorFilter(null);
					v.invalidate();
				}
				return false;
			}
		});
	}
	
	/**
	 * 唤醒屏幕
	 */
	public static void wakeScreen() {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Only when the screen is off, acquires a lock that turns the screen on bright and
		// releases itself after 2000 ms.
		if (!pm.isScreenOn()) {
			final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TalkBox");
			wl.acquire(2000);
		}
	}

	public static void downloadAndInstallApk(final String url, final Context mContext) {
		try {
			final URL aurl = new URL(url);
			final HttpURLConnection conn = (HttpURLConnection) aurl.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();
			final String fileName = "app.apk";
			final String downPath = Environment.getExternalStorageDirectory() + "/download/";
			final File dir = new File(downPath);
			// The result of mkdirs is not checked. If the directory is missing, opening the output
			// stream throws and the error toast is shown.
			dir.mkdirs();
			final File file = new File(dir, fileName);
			// Writes to app.apk under the download directory, overwriting any earlier file of that
			// name.
			final FileOutputStream fos = new FileOutputStream(file);
			final InputStream is = conn.getInputStream();
			final byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();

			/* to install the apk */
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// Rebuilds the same path as the downloaded file and opens it with the package-archive
			// MIME type.
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + fileName)),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);

		} catch (final IOException e) {
			Toast.makeText(DeviceInfo.context, "Update error!", Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isMarketAvailable() {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		final String url = "market://search?q=foo";
		intent.setData(Uri.parse(url));
		final PackageManager packageManager = DeviceInfo.context.getPackageManager();
		// True when at least one activity resolves a market search URI.
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list != null && list.size() > 0;
	}

	public static boolean canUseMarket() {
		// Requires API level FROYO or later before probing for a handler.
		return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.FROYO && isMarketAvailable();
	}

	public static String[] getGoogleAccounts() {
		final AccountManager manager = AccountManager.get(context);
		final Account[] accounts = manager.getAccounts();
		final List<String> possibleEmails = new ArrayList<String>();

		for (final Account account : accounts) {
			// Keeps only account names whose type equals this literal exactly. The array is empty
			// if none match.
			if (account.type.equals("com.google")) {
				possibleEmails.add(account.name);
			}
		}
		final String[] rs = new String[possibleEmails.size()];
		possibleEmails.toArray(rs);
		return rs;
	}

	public static String xorEncrypt(final String source, final String key) {
		byte[] srcBytes = source.getBytes();
		byte[] keyBytes = key.getBytes();

		// A non-empty source with an empty key makes the modulo below throw ArithmeticException.
		int kLength = keyBytes.length;

		ByteArrayOutputStream outPut = new ByteArrayOutputStream();
		int index = 0;
		for (byte b : srcBytes) {
			// The key repeats cyclically, so source byte n is XORed with key byte n % kLength.
			// Both strings use the default charset, and the raw bytes are handed to
			// ByteEncoder.bytesToString.
			outPut.write(b ^ keyBytes[index % kLength]);
			index++;
		}

		String rs = null;
		try {
			outPut.flush();
			rs = ByteEncoder.bytesToString(outPut.toByteArray());
			outPut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rs;
	}

	/**
	 * Mirrors the low eight bits of input and ignores higher bits, so the result is 0 to 255. For
	 * example, 0x01 gives 0x80 and 0x06 gives 0x60.
	 */
	private static int reverseBits(int input) {
		int output = 0x0;
		int i = 7;
		int temp = 0;
		do {
			temp = input & 0x01;

			if ((temp) == 0x01) {
				output |= 0x01 << i;
			}
			input >>= 1;
		} while (--i >= 0);
		return output;
	}

	/**
	 * Source ==> XOR ==> Reverse ==> Destination
	 */
	public static byte[] reverseBitsXor(byte[] source, byte[] key) {
		byte[] output = new byte[source.length];
		int klen = key.length;

		// The outer loop steps one key length at a time, and the inner bounds check stops at the
		// end of source, so byte n uses key[n % klen]. An empty key never advances the loop.
		for (int i = 0; i <= source.length; i += klen) {
			for (int j = 0; j < klen; ++j) {
				if ((i + j) < source.length) {
					// XOR first, then reverse. Source 0x0F with key 0x01 gives 0x0E, which
					// reverses to 0x70.
					output[i + j] = (byte) reverseBits(source[i + j] ^ key[j]);
				}
			}
		}

		return output;
	}

	/**
	 * Source ==> Reverse ==> XOR ==> Destination
	 */
	public static byte[] xorReverseBits(byte[] source, byte[] key) {
		byte[] output = new byte[source.length];
		int klen = key.length;

		for (int i = 0; i <= source.length; i += klen) {
			for (int j = 0; j < klen; ++j) {
				if ((i + j) < source.length) {
					// Reverse first, then XOR. Source 0x01 with key 0x01 gives 0x80 ^ 0x01 = 0x81.
					output[i + j] = (byte) (reverseBits(source[i + j]) ^ key[j]);
				}
			}
		}

		return output;
	}
	
	public static boolean isNetworkLocationEnabled() {
		boolean useNetworkPref = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.NETWORK_PROVIDER);
		return useNetworkPref;
	}
	
	public static boolean isGpsEnabled() {
		boolean useGpsPref = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
		return useGpsPref;
	}
	
	
	public static boolean isManufacturer(String targetManufacturer) {
		// The device value is lower-cased but targetManufacturer is compared as given, so it must
		// be passed in lower case to match.
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		return !(manufacturer == null || !manufacturer.equals(targetManufacturer));
	}
	
	public static boolean hasCamera() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	public static Camera openCamera() {
		Camera camera = null;
        try {
        	// Any exception while opening yields null, and so does a null return from Camera.open.
        	camera = Camera.open();
        } catch (final Exception ex) {
            // DO NOTHING
        }        
    	return camera;
	}
	
	public static boolean isAirplaneModeOn() {
		// An absent setting counts as 0, that is, off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static boolean isAlphanumeric(String str) {
		// Needs at least one ASCII letter or digit, so the empty string gives false.
		return str.matches("[A-Za-z0-9]+");
	}
	
	/**
	 * Only logs lower-cased manufacturer, model and device. The result is always false.
	 */
	public static boolean logDeviceInfo() {
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String model = Build.MODEL.toLowerCase();
		String device = Build.DEVICE.toLowerCase();
		boolean result = false;
		Logger.debug("TalkBox", String.format("manufacturer: %s, model: %s, device: %s", manufacturer, model, device));
		return result;
	}

}
