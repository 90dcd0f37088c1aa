/*
 * Sends HTTP requests to the school server and returns the reply body as a string. Every exception
 * is turned into an empty string, so callers see no error beyond that. The network calls block, so
 * the shown callers make them from AsyncTask doInBackground.
 */
package org.solnobex.ibeams.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Calls to the school server. Every call returns the reply's body, or "" on any failure.
 */
public class WebServiceTools {
	public static String getURL(String url) {
		try {
			return read((HttpURLConnection) new URL(url).openConnection());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Posts data, with this device's IBuuid, to /api/[endpoint].php of the server at ibeams_domain.
	 */
	public static String api(Context context, String endpoint, JSONObject data) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ibeamsDomain = sharedPrefs.getString("ibeams_domain", "");
		// A domain starting with 192 uses plain http; any other domain, including a host with a
		// port, uses https.
		String http_s = ibeamsDomain.startsWith("192") ? "http" : "https";
		try {
			// The uuid is put into the caller's own JSONObject, so that object is changed; before
			// any login an empty uuid is sent.
			data.put("uuid", sharedPrefs.getString("IBuuid", ""));
			HttpURLConnection con = (HttpURLConnection) new URL(http_s + "://" + ibeamsDomain
					+ "/api/" + endpoint + ".php").openConnection();
			// setDoOutput switches HttpURLConnection from its default GET to POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
			return read(con);
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(HttpURLConnection con) throws IOException {
		try (Scanner s = new Scanner(con.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next returns the whole
			// stream as one token; an empty body has no token and gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	public static String getMd5Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x
			// pads to 32 hex digits so leading zero bytes are not lost.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

}
