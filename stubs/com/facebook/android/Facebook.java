/*
 * Stand-in for the Facebook SDK's sign-in and Graph service, which need Facebook's app, login
 * page and servers: none of them can be reached here. Sign-in starts an intent whose answer the
 * test or run hands back through authorizeCallback; the Graph service answers in-process and keeps
 * what is posted, for a test or a run to read back.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Facebook {
	/** Request code of the sign-in; FLUUpdate keeps 0 and 1 for its photos. */
	public static final int SIGN_IN_REQUESTCODE = 32665;
	private static final String SIGN_IN_ACTION = "com.facebook.android.SIGN_IN";
	/** Feed posts and photos the service has kept, oldest first. */
	public static final List<Bundle> POSTS = Collections.synchronizedList(new ArrayList<Bundle>());
	public static final List<Bundle> PHOTOS = Collections.synchronizedList(new ArrayList<Bundle>());
	/** The account each issued token belongs to: the sign-in answer with its id and name. */
	private static final Map<String, Bundle> ACCOUNTS = new ConcurrentHashMap<String, Bundle>();

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mListener = listener;
		Intent intent = new Intent(SIGN_IN_ACTION);
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, SIGN_IN_REQUESTCODE);
	}

	/** expires_in is in seconds; "0" or none means the token does not expire. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != SIGN_IN_REQUESTCODE) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			mListener.onCancel();
		} else if (resultCode == Activity.RESULT_OK) {
			if (data.hasExtra("access_token")) {
				mAccessToken = data.getStringExtra("access_token");
				String expiresIn = data.getStringExtra("expires_in");
				mAccessExpires = (expiresIn == null || expiresIn.equals("0")) ? 0
						: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
				ACCOUNTS.put(mAccessToken, data.getExtras());
				mListener.onComplete(data.getExtras());
			} else {
				mListener.onError(new DialogError(data.getStringExtra("error")));
			}
		}
	}

	/** Answers as the Graph service would, in JSON text. */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		Bundle account = isSessionValid() ? ACCOUNTS.get(mAccessToken) : null;
		if (account == null) {
			return error("OAuthException", "An active access token must be used");
		}
		String id = account.getString("id");
		if ("me".equals(graphPath)) {
			return answer("id", id, "name", account.getString("name"));
		}
		if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
			POSTS.add(new Bundle(params));
			return answer("id", id + "_" + POSTS.size());
		}
		if (graphPath == null && "photos.upload".equals(params.getString("method"))) {
			PHOTOS.add(new Bundle(params));
			String pid = id + "_" + PHOTOS.size();
			return answer("pid", pid, "src", "http://photos.facebook.com/" + pid + ".png");
		}
		return error("GraphMethodException", "Unsupported request: " + graphPath);
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Forgets the token, here and at the service. */
	public String logout(Context context) {
		if (mAccessToken != null) {
			ACCOUNTS.remove(mAccessToken);
		}
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	private static String answer(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return new JSONObject(map).toString();
	}

	private static String error(String type, String message) {
		return "{\"error\":" + answer("type", type, "message", message) + "}";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
