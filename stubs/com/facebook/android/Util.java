/*
 * Stand-in for the Facebook SDK's Util: reads the Graph service's JSON answers and does plain
 * HTTP requests (the app's URL shortener call).
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/** Throws FacebookError with the service's message when the answer is an error object. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}

	/** GET sends params in the query, any other method as a POSTed form; returns the body. */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
					.append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		boolean get = "GET".equals(method);
		HttpURLConnection conn =
				(HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
		if (!get) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getInputStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
