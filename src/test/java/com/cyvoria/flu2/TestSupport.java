/*
 * Static helpers the tests share, run against Robolectric's application. They drive the UI (click,
 * tap, alert), advance the main looper (idle, waitFor), set up conditions (signIn, fix) and read
 * results (text, thumbnail, last, prefs). Geocoding and MediaScan replace Geocoder.getFromLocation
 * and MediaStore.scanFile. Geocoding's address list is static, so the list a test sets last
 * answers every later lookup.
 */
package com.cyvoria.flu2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the tests share: the sign-in answer, a location fix, an address, a photo, waiting. */
final class TestSupport {
	/**
	 * What the app should build from fix(): the address lines and the country joined, and a map
	 * link with the coordinates rounded to six decimals and locale en_US.
	 */
	static final String PLACE = "1600 Amphitheatre Pkwy, Mountain View, USA";
	static final String MAP = "http://maps.google.com/maps?q=37.421998,-122.084&hl=en_US";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Runs what is queued on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds: the app's worker threads post to it. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 800 rounds of 50 ms give about 40 seconds before the wait fails.
		for (int i = 0; i < 800; i++) {
			// idle comes first, so work that is already posted runs before the condition is first
			// read.
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/**
	 * First start of FLUUpdate, answered by the sign-in of Ann; waits for her name, which shows once
	 * her session is saved. (Polling the session instead races the save: with targetSdkVersion 8
	 * every read of a missing preferences file reloads it, and a reload may drop the new values.)
	 */
	static FLUUpdate signIn(String expiresIn) throws InterruptedException {
		ActivityController<FLUUpdate> c = Robolectric.buildActivity(FLUUpdate.class).setup();
		ShadowActivity sa = shadowOf(c.get());
		Intent answer = new Intent().putExtra("access_token", "token" + System.nanoTime())
				.putExtra("expires_in", expiresIn).putExtra("id", "42").putExtra("name", "Ann");
		// Answers the sign-in that FLUUpdate's first start launched. If a saved session made that
		// start skip sign-in, this line throws a NullPointerException.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		waitFor(() -> text(c.get(), R.id.label).equals("Ann"));
		return c.get();
	}

	/** A GPS fix at the Geocoder's address, taken ageMillis ago. */
	static void fix(long ageMillis) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(37.4219983);
		l.setLongitude(-122.084);
		// Dated ageMillis back, so fix(0) is fresh and larger ages reach the stale path.
		l.setTime(new Date().getTime() - ageMillis);
		// Robolectric makes this the GPS last known location and passes it to registered
		// listeners.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "1600 Amphitheatre Pkwy");
		a.setAddressLine(1, "Mountain View");
		a.setCountryName("USA");
		// Set together with the fix so the geocoder answers with the address that PLACE is built
		// from.
		Geocoding.sAddresses = Arrays.asList(a);
	}

	/** Answers every Geocoder with the address a test gives (robolectric.properties names it). */
	@Implements(Geocoder.class)
	public static class Geocoding {
		static List<Address> sAddresses;
		/** Whether the last lookup blocked the UI thread. */
		static boolean sOnMainThread;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Set on every call, so it describes the latest lookup only.
			sOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			// The same list whatever the coordinates or maxResults; null until a test sets it.
			return sAddresses;
		}
	}

	/** This SDK hands a camera's file Uri to the media scanner, which Robolectric lacks. */
	@Implements(MediaStore.class)
	public static class MediaScan {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	/** Clicks, then runs what the click posted (dialog buttons post their listeners). */
	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Taps the settings row of this preference, as the user does. */
	static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the Preference object, and the loop does not stop,
			// so every row that holds it is clicked.
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		idle();
	}

	/** The latest dialog other than the progress dialog, once one is shown. */
	static AlertDialog alert() throws InterruptedException {
		// ProgressDialog is an AlertDialog subclass, so without this check a running progress
		// dialog would be returned.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 0 is ignored and the bytes decode back to width by
		// height.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
		return out.toByteArray();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Bitmap thumbnail(Activity a) {
		// The cast assumes the thumbnail holds a BitmapDrawable; any other drawable throws
		// ClassCastException, and no drawable throws a NullPointerException.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
	}

	static Bundle last(List<Bundle> kept) {
		return kept.get(kept.size() - 1);
	}
}
