/*
 * Wraps outgoing HTTP calls for the app in three ways: GET streams, URL-encoded form POSTs through
 * an Apache HttpClient, and multipart POSTs built by hand over HttpURLConnection. HTTPS
 * connections opened through HttpURLConnection share one lazily built SSLContext and the same
 * hostname verifier. The form POSTs get a fresh client from getHttpClient on each call, configured
 * by createHttpParams. The POST paths report the bytes they send, and the form paths also the
 * bytes they receive, to DataUsageManager, split by whether the active network is Wi-Fi. Caught
 * failures are logged and turned into null results or status codes, so callers must check both the
 * returned stream and the status.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpUtils {
	/**
	 * Both 30-second limits apply to the multipart connections and, through createHttpParams, to
	 * every Apache client built here.
	 */
	private static final int connectTimeout = 30 * 1000;
	private static final int readTimeout = 30 * 1000;
	/**
	 * 8000 ms fits in a short, whose maximum is 32767; only getStream uses this tighter limit, for
	 * both connect and read.
	 */
	private static final short shortTimeout = 8 * 1000;
	/**
	 * 408 is also what postForm returns when it catches an exception, so callers cannot tell a
	 * real server 408 from a local failure.
	 */
	private static final int requestTimeoutStatus = HttpStatus.SC_REQUEST_TIMEOUT;
	private static final int bufferSize = 512;
	/**
	 * Built on first use by getSslContext and then shared by every HttpURLConnection-based
	 * request.
	 */
	private static SSLContext sslContext = null;
	/**
	 * Set on each HttpsURLConnection here and on the Apache SSL socket factory, and installed by
	 * createSecureHttpClient as the process-wide default verifier.
	 */
	public final static X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
	/**
	 * Opens a GET and returns the raw body stream only for a 200; any other status, a timeout or
	 * an IOException yields null, so fetchText, fetchBitmap and other callers must check for null.
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream getStream(final String url) {
		InputStream io = null;
		try {
	        // Only spaces are escaped, e.g. "a b.png" becomes "a%20b.png"; all other characters
	        // pass through unchanged.
	        URL connectURL = new URL(url.replaceAll(" ", "%20"));
	        HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)conn;
		        httpsConnection.setHostnameVerifier(hostnameVerifier);
				httpsConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
			}
	        conn.setReadTimeout(shortTimeout);
	        conn.setConnectTimeout(shortTimeout);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        conn.connect();
	        if (conn.getResponseCode() == HttpStatus.SC_OK)
	            io = conn.getInputStream();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			if (null != e.getMessage())
				Logger.error(e.getMessage());
		}
		return io;
	}
	/**
	 * Sends kvs as a UTF-8 URL-encoded form and returns the body stream with the status code. 204,
	 * 504 and 408 give a null stream, but every other status, error codes included, returns the
	 * entity content, so callers must inspect the code. Any exception becomes (null, 408).
	 */
	public static Pair<InputStream, Integer> postForm(String url, Map<String, Object> kvs) {
		Pair<InputStream, Integer> inputStream;
		try {
			HttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<String> keys = kvs.keySet();
			for (Iterator<String> i=keys.iterator(); i.hasNext(); ) {
				String key = i.next();
				// Null values are skipped, String values become one pair, and any other value is
				// cast to ArrayList<String> with one pair per element, e.g.
				// {"id":"7","tag":["a","b"]} sends id=7&tag=a&tag=b. A value of any other type
				// fails the cast and ends in the catch.
				if (kvs.get(key) == null) {
					// do nothing
				} else if (kvs.get(key).getClass() == String.class) {
					nameValuePairs.add(new BasicNameValuePair(key, (String)kvs.get(key)));
				} else
					for (String value : (ArrayList<String>)kvs.get(key)) {
						nameValuePairs.add(new BasicNameValuePair(key, value));
					}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_NO_CONTENT) {
				Logger.info("204 response");
				inputStream = Pair.create(null, statusCode);
			} else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
				Logger.debug("API", "gateway timeout + [" + url + "]");
				inputStream = Pair.create(null, statusCode);
			} else if (statusCode == requestTimeoutStatus) {
				Logger.debug("API", "request timeout + [" + url + "]");
				inputStream = Pair.create(null, statusCode);
			} else {
				HttpEntity httpEntity = response.getEntity();

				boolean onWiFi = DeviceInfo.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
				// getContentLength returns -1 when the length is unknown, as with chunked bodies,
				// hence the > 0 guards; such transfers are not counted.
				long bytesSent = httpPost.getEntity().getContentLength();
				long bytesReceived = httpEntity.getContentLength();
				if (bytesSent > 0)
					DataUsageManager.getInstance().addSentBytes(bytesSent, onWiFi);
				if (bytesReceived > 0)
					DataUsageManager.getInstance().addReceivedBytes(bytesReceived, onWiFi);

				// The caller must read and close this content stream.
				inputStream = Pair.create(httpEntity.getContent(), statusCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			inputStream = Pair.create(null, requestTimeoutStatus);
		}
		return inputStream;
	}
	/**
	 * Uses the same form encoding as postForm but returns the whole HttpResponse, and only for a
	 * 200; any other status or an exception gives null. Data usage is recorded only on the 200
	 * path.
	 */
	public static HttpResponse postFormResponse(String url, Map<String, Object> kvs) {
		HttpResponse response;
		try {
			HttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<String> keys = kvs.keySet();
			for (Iterator<String> i=keys.iterator(); i.hasNext(); ) {
				String key = i.next();
				if (kvs.get(key) == null) {
					// do nothing
				} else if (kvs.get(key).getClass() == String.class) {
					nameValuePairs.add(new BasicNameValuePair(key, (String)kvs.get(key)));
				} else
					for (String value : (ArrayList<String>)kvs.get(key)) {
						nameValuePairs.add(new BasicNameValuePair(key, value));
					}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			response = httpClient.execute(httpPost);
			final int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				HttpEntity httpEntity = response.getEntity();

				boolean onWiFi = DeviceInfo.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
				long bytesSent = httpPost.getEntity().getContentLength();
				long bytesReceived = httpEntity.getContentLength();
				if (bytesSent > 0)
					DataUsageManager.getInstance().addSentBytes(bytesSent, onWiFi);
				if (bytesReceived > 0)
					DataUsageManager.getInstance().addReceivedBytes(bytesReceived, onWiFi);

				return response;
			default:
				Logger.error("Error " + statusCode + " while getting post request!");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Posts a multipart form request.
	 *
	 * @param url                    The server address
	 * @param fields                 The form fields
	 * @param fileNamePrefix         The prefix of the file part names
	 * @param contentFileData        The file data
	 * @param contentFileType        The content type of each file
	 * @param contentFileName        The name of each file
	 * @param contentPreviewFileData The preview image data
	 * @param pushKey                An optional push key field
	 * @return The response stream and the status code
	 */
	public static Pair<InputStream, Integer> postMultipart(String url,
			Map<String, String> fields, String fileNamePrefix,
			ArrayList<byte[]> contentFileData, ArrayList<String> contentFileType, ArrayList<String> contentFileName,
			ArrayList<byte[]> contentPreviewFileData, String pushKey) {
		HttpURLConnection connection;
		InputStream result;
		Integer statusCode = null;

		try {
	        connection = (HttpURLConnection)new URL(url).openConnection();

	        // Read and connect timeouts
	        connection.setConnectTimeout(connectTimeout);
	        connection.setReadTimeout(readTimeout);

	        if (connection instanceof HttpsURLConnection) {
	            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
	            httpsConnection.setHostnameVerifier(hostnameVerifier);
	            httpsConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
	        }

	        // Create a multipart request builder
	        StringBuffer requestData = new StringBuffer();

			// Write request values
			for (Entry<String, String> entry : fields.entrySet()) {
				// Each text field becomes one part: a boundary line, a Content-Disposition line
				// naming the key, a blank line, then the value.
				requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
				requestData.append("Content-Disposition: form-data; ");
				requestData.append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n");
				// The UTF-8 bytes are re-read as ISO-8859-1 so that each char holds exactly one
				// byte. writeBytes keeps only the low byte of each char, so the server receives
				// the original UTF-8. For "é" (C3 A9) the string holds U+00C3 U+00A9, which are
				// written out as C3 A9.
				requestData.append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
			}
			// Added as a field named pushKey only when it is non-null and non-empty.
			if (!TextUtils.isEmpty(pushKey)) {
				// Write request values
				requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
				requestData.append("Content-Disposition: form-data; ");
				String fieldKey = "pushKey";
				requestData.append("name=\"" + fieldKey + "\"").append("\r\n").append("\r\n");
				requestData.append(new String(pushKey.getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
			}

			// Connection properties
	        connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=0xKhTmLbOuNdArY");
	        connection.setRequestMethod("POST");
	        connection.setDoOutput(true);
        	connection.setDoInput(true);
        	// Headers and method have to be set before connect; after it, setRequestProperty
        	// throws IllegalStateException.
        	connection.connect();

			// Write request body
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			// This step writes only the text fields; the file parts follow, streamed straight from
			// the byte arrays.
			outputStream.writeBytes(requestData.toString());

			Logger.debug("Talkbox", "request body = " + requestData);

			/////////////// write input files
			for (int i=0; i < contentPreviewFileData.size(); i++) {

				requestData = new StringBuffer();

				byte[] contentPreviewFileByte = contentPreviewFileData.get(i);

				String fileFieldName = "previewFile" + "_" + i;
				requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
				requestData.append("Content-Disposition: form-data; name=\"").append(fileFieldName).append("\"; filename=\"preview.jpg\"").append("\r\n");
				requestData.append("Content-Type: image/jpeg").append("\r\n");
				requestData.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
				outputStream.writeBytes(requestData.toString());

				Logger.debug("Talkbox", requestData.toString());
				Logger.debug("Talkbox", new String("\r\n"));
				outputStream.write(contentPreviewFileByte);
				outputStream.writeBytes("\r\n");
			}

			for (int i=0; i < contentFileData.size(); i++) {

				requestData = new StringBuffer();

				String fileName;
				// contentFileName may be shorter than contentFileData, and missing names fall back
				// to a default. contentFileType has no fallback, so it needs at least as many
				// entries as contentFileData, or get(i) throws and the method returns a null
				// stream.
				if (contentFileName.size() > i) {
					fileName = contentFileName.get(i);
				} else {
					fileName = "dummy.tb";
				}
				FileUtils.getFileExtension(fileName);
				String fileContentType = contentFileType.get(i);
				byte[] fileByte = contentFileData.get(i);

				// Part names join the prefix and the index, e.g. prefix "file" and i = 2 give
				// "file_2".
				String fileFieldName = fileNamePrefix + '_' + i;
				requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
				requestData.append("Content-Disposition: form-data; name=\"").append(fileFieldName).append("\"; filename=\"" + fileName + "\"").append("\r\n");
				requestData.append("Content-Type: " + fileContentType).append("\r\n");
				requestData.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
				outputStream.writeBytes(requestData.toString());

				Logger.debug("Talkbox", requestData.toString());
				Logger.debug("Talkbox", new String("\r\n"));
				outputStream.write(fileByte);
				outputStream.writeBytes("\r\n");
				Logger.debug("Talkbox", "file data length = " + fileByte.length);
			}

			// Add boundary and finish writing request body
			outputStream.writeBytes("--" + "0xKhTmLbOuNdArY" + "--" + "\r\n");
			boolean onWiFi = DeviceInfo.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
			// size() counts every byte written through this DataOutputStream, headers and file
			// data alike, so it is read only after the final boundary.
			long bytesSent = outputStream.size();
			if (bytesSent > 0)
				DataUsageManager.getInstance().addSentBytes(bytesSent, onWiFi);
			outputStream.flush();
			outputStream.close();

        	// Make server request
	        statusCode = connection.getResponseCode();
	        Logger.debug("Talkbox", "statusCode = " + statusCode);
	        // 200, 201, 202 and 204 count as success and return the body stream; other codes
	        // return the error stream, which is null when the server sent no body.
	        if (connection.getResponseCode() == HttpStatus.SC_OK
	        		|| connection.getResponseCode() == HttpStatus.SC_NO_CONTENT
	        		|| connection.getResponseCode() == HttpStatus.SC_ACCEPTED
	        		|| connection.getResponseCode() == HttpStatus.SC_CREATED)
	            result = connection.getInputStream();
	        else
	            result = connection.getErrorStream();
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
	    return Pair.create(result, statusCode);
	}

	/**
	 * Single-file variant of postMultipart that sends the text fields plus one image part named by
	 * fileNamePrefix with a fixed jpeg file name. Null imageData sends that part with an empty
	 * body. The returned pair follows the same rules as postMultipart.
	 */
	public static Pair<InputStream, Integer> postMultipartFile(String url,
															   Map<String, String> fields, String fileNamePrefix,
															   byte[] imageData) {
		HttpURLConnection connection;
		InputStream result;
		Integer statusCode = null;

		try {
			connection = (HttpURLConnection)new URL(url).openConnection();

			// Read and connect timeouts
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);

			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
				httpsConnection.setHostnameVerifier(hostnameVerifier);
				httpsConnection.setSSLSocketFactory(getSslContext().getSocketFactory());
			}

			// Create a multipart request builder
			StringBuffer requestData = new StringBuffer();

			// Write request values
			for (Entry<String, String> entry : fields.entrySet()) {
				requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
				requestData.append("Content-Disposition: form-data; ");
				requestData.append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n");
				requestData.append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
			}

			requestData.append("--").append("0xKhTmLbOuNdArY").append("\r\n");
			requestData.append("Content-Disposition: form-data; name=\"").append(fileNamePrefix).append("\"; filename=\"dummy.jpg\"").append("\r\n");
			requestData.append("Content-Type: image/jpeg").append("\r\n");
			requestData.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");

			// Connection properties
			connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=0xKhTmLbOuNdArY");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();

			// Write request body
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(requestData.toString());

			Logger.debug("Talkbox", "request body = " + requestData);

			if (imageData != null)
				outputStream.write(imageData);

			// This CRLF ends the image part whether or not any data was written.
			outputStream.writeBytes("\r\n");

			// Add boundary and finish writing request body
			outputStream.writeBytes("--" + "0xKhTmLbOuNdArY" + "--" + "\r\n");
			boolean onWiFi = DeviceInfo.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
			long bytesSent = outputStream.size();
			if (bytesSent > 0)
				DataUsageManager.getInstance().addSentBytes(bytesSent, onWiFi);
			outputStream.flush();
			outputStream.close();

			// Make server request
			statusCode = connection.getResponseCode();
			Logger.debug("Talkbox", "statusCode = " + statusCode);
			if (connection.getResponseCode() == HttpStatus.SC_OK
					|| connection.getResponseCode() == HttpStatus.SC_NO_CONTENT
					|| connection.getResponseCode() == HttpStatus.SC_ACCEPTED
					|| connection.getResponseCode() == HttpStatus.SC_CREATED)
				result = connection.getInputStream();
			else
				result = connection.getErrorStream();
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return Pair.create(result, statusCode);
	}

	/**
	 * Shared settings for every Apache client built here: HTTP/1.1, the UTF-8 content charset, and
	 * the 30-second connect and socket timeouts.
	 */
	public static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);

		return params;
	}

	/**
	 * Builds one SSLContext on first use and caches it. The new context reaches the field only
	 * after init succeeds, so a failure returns null and the next call tries again.
	 */
	public static SSLContext getSslContext() {
		if (sslContext == null) {
			try {
				// Default trust managers validate the server certificate chain
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
				HttpUtils.sslContext = sslContext;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sslContext;
	}

	/**
	 * Each call builds a new client through createSecureHttpClient; nothing is cached or reused
	 * between calls.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient;
		httpClient = createSecureHttpClient();
		return httpClient;
	}

	/**
	 * Fallback client with the shared params but the library's default scheme registry.
	 */
	private static HttpClient createDefaultClient() {
		final HttpParams params = createHttpParams();
		return new DefaultHttpClient(params);
	}

	/**
	 * Each call also replaces the process-wide default HostnameVerifier for HttpsURLConnection
	 * with one that delegates to hostnameVerifier. The client maps http to port 80 and https to
	 * port 443 through a thread-safe connection manager. Any exception falls back to
	 * createDefaultClient.
	 */
	private static HttpClient createSecureHttpClient() {
		HttpClient httpClient = null;
		try {
		    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return hostnameVerifier.verify(hostname, session);
				}
			});
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			sslSocketFactory.setHostnameVerifier(hostnameVerifier);

			final HttpParams params = createHttpParams();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslSocketFactory, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			httpClient = createDefaultClient();
		}

		return httpClient;
	}

	/**
	 * Works like createSecureHttpClient, but https goes through a KeyStoreSocketFactory over a key
	 * store loaded from no stream, so it holds no entries. On failure it returns a
	 * DefaultHttpClient with library defaults, which lacks the shared timeouts.
	 */
	private static HttpClient createSslHttpClient() {
		HttpClient httpClient = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sslSocketFactory = new KeyStoreSocketFactory(trustStore);
			sslSocketFactory.setHostnameVerifier(hostnameVerifier);

			final HttpParams params = createHttpParams();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslSocketFactory, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			Logger.debug("TalkBox", "Returned new http client with SSL supported");
			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			httpClient = new DefaultHttpClient();
		}

		return httpClient;
	}

	/**
	 * Returns null whenever getStream does, because readStreamToString passes null through.
	 */
	public static String fetchText(final String url) {

		return readStreamToString(getStream(url));
	}

	/**
	 * Decodes the whole stream as UTF-8, copying up to 1024 chars at a time into a StringWriter. A
	 * null stream gives null, and an IOException mid-read discards the partial text and returns
	 * null. The stream is not closed here; the caller keeps it.
	 */
	public static String readStreamToString(final InputStream result) {
		String output = null;
		if (result != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(result, "UTF-8")
						, 4096);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (IOException e) {
				if (null != e.getMessage())
					Logger.error(e.getMessage());
				return output;
			}
			output = writer.toString();
		}
		return output;
	}

	/**
	 * Reads the full body into memory, closes the stream, then decodes it. Returns null when the
	 * GET fails, reading throws, or BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap fetchBitmap(final String url) {
		Bitmap image = null;
		InputStream result = getStream(url);
		if (result != null) {
			try {
				byte[] imageData = FileUtils.toByteArray(result);
				result.close();
				image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			} catch (IOException e) {
				if (null != e.getMessage()) {
					Logger.error(e.getMessage());
				}
			}
		}
		return image;
	}
}
