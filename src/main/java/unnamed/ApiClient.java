/*
 * Posts form parameters through HttpUtils.postForm and turns the response body into a JSONObject.
 * fetchJson and fetchJsonWithStatus follow the same path: check the status code, read the stream
 * line by line as UTF-8, log the text, then parse it. readJson does only the read-and-parse half,
 * for a stream the caller already holds. fetchJson reports every failure as null. When a response
 * arrived, fetchJsonWithStatus keeps its status code next to a possibly null body.
 */
package unnamed;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	/**
	 * Returns null in four cases: postForm gives no response, the status is 204 No Content, 504
	 * Gateway Timeout or 408 Request Timeout, or reading or parsing fails. Exceptions are printed,
	 * never thrown.
	 */
	public static JSONObject fetchJson(String url, Map<String, Object> params) {
		Pair<InputStream, Integer> response = HttpUtils.postForm(url, params);
		if (response != null) {
			try {

				int statusCode = response.second;

				// These statuses are treated as carrying no JSON, so the body is never read or
				// parsed for them.
				if (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_GATEWAY_TIMEOUT || statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					return null;
				}
				InputStream in = response.first;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so each line gets a newline back. The parsed
				// object is the same either way, but the logged text keeps its line breaks.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String json = sb.toString();
				Logger.debug("TBApi", "Response: " + url + "\n" + json);
				return new JSONObject(json);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns null only when postForm gives no response. Otherwise the pair always holds the
	 * status code, with a null body for 204, 504, 408, or a read or parse failure.
	 */
	public static Pair<JSONObject, Integer> fetchJsonWithStatus(String url, Map<String, Object> params) {
		Pair<InputStream, Integer> response = HttpUtils.postForm(url, params);
		try {
			if (response != null) {
				int statusCode = response.second;

				if (statusCode == HttpStatus.SC_NO_CONTENT) {
					return Pair.create(null, response.second);
				}
				
				if(statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
					return Pair.create(null, response.second);
				}
				
				if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					return Pair.create(null, response.second);
				}
				
				InputStream in = response.first;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String json = sb.toString();
				Logger.debug("TBApi", "Response: " + url + "\n" + json);
				return Pair.create(new JSONObject(json), response.second);
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// a failed read still reports the status code
		return Pair.create(null, response.second);
	}
	
	/**
	 * Reads the whole stream as UTF-8 and parses it. Returns null if reading or parsing throws.
	 */
	public static JSONObject readJson(InputStream in) {
		JSONObject json = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			String jsonString = sb.toString();
			Logger.debug("TBApi", "Response: " + "\n" + jsonString);
			json = new JSONObject(jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	

}
