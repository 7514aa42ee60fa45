/*
 * Stores a Facebook session's token, expiry, user id and name in one private preferences file and
 * rebuilds a session from it. restore makes a new Facebook for FLUUpdate.APP_ID from the stored
 * token and expiry, and returns a session only when isSessionValid accepts them. After
 * clearSavedSession, restore therefore returns null.
 */
package com.cyvoria.flu2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.android.Facebook;

/**
 * The Facebook session kept in the app's preferences, so that the next start of FLUUpdate and
 * FLUService can post without logging in again.
 */
public class FLUSession {
	/**
	 * Name of the preferences file; the four keys below are entries inside it.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "access_expires";
	private static final String UID = "uid";
	private static final String NAME = "name";

	private final Facebook mFb;
	private final String mUid;
	private final String mName;

	public FLUSession(Facebook fb, String uid, String name) {
		mFb = fb;
		mUid = uid;
		mName = name;
	}

	public Facebook getFb() {
		return mFb;
	}

	public String getName() {
		return mName;
	}

	public boolean save(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, mFb.getAccessToken());
		editor.putLong(EXPIRES, mFb.getAccessExpires());
		editor.putString(UID, mUid);
		editor.putString(NAME, mName);
		// commit writes synchronously and returns false if the write failed, which save hands
		// back.
		return editor.commit();
	}

	/** Returns null when nothing is saved or the saved session is no longer valid. */
	public static FLUSession restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Facebook fb = new Facebook(FLUUpdate.APP_ID);
		fb.setAccessToken(prefs.getString(TOKEN, null));
		// A missing expiry reads as 0. The uid and name are not checked, so a valid session may
		// carry null for either.
		fb.setAccessExpires(prefs.getLong(EXPIRES, 0));
		if (!fb.isSessionValid()) {
			return null;
		}
		return new FLUSession(fb, prefs.getString(UID, null), prefs.getString(NAME, null));
	}

	public static void clearSavedSession(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
