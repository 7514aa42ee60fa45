/*
 * Covers FLUService when the alarm that FLUSettings schedules for auto_update starts it, and when
 * it is started directly. Results are read from last_update_time and last_update_success in the
 * default preferences, from Facebook.POSTS and from the notifications Robolectric records.
 */
package com.cyvoria.flu2;

import static com.cyvoria.flu2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FLUServiceTest {
	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void startService(Intent intent) {
		// Creates the service and sends one start command with no flags and start id 1; the tests
		// then poll for its results with waitFor.
		Robolectric.buildService(FLUService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void alarmStartsTheServiceThatPostsWithTheSavedSession() throws Exception {
		signIn("0");
		fix(0);
		prefs().edit().putString("default_message", "Auto").commit();
		FLUSettings s = Robolectric.buildActivity(FLUSettings.class).setup().get();
		tap(s, "auto_update");
		AlarmManager am = (AlarmManager) s.getSystemService(Context.ALARM_SERVICE);
		int posts = Facebook.POSTS.size();
		// The saved intent of the next alarm's PendingIntent is what the alarm would deliver, so
		// this starts the service just as the schedule would.
		startService(shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent());
		// last_update_time is written when a run ends, so it marks completion before the success
		// flag and the post are checked.
		waitFor(() -> prefs().contains("last_update_time"));
		assertTrue(prefs().getBoolean("last_update_success", false));
		assertEquals(posts + 1, Facebook.POSTS.size());
		Bundle post = last(Facebook.POSTS);
		assertEquals("Auto", post.getString("message"));
		assertEquals(PLACE, post.getString("name"));
		assertEquals(MAP, post.getString("link"));
	}

	@Test
	public void withoutSessionOrFixTheServiceNotifiesAndStoresAFailure() throws Exception {
		prefs().edit().putBoolean("auto_update", true).commit();
		Intent service = new Intent(app(), FLUService.class);
		startService(service);
		waitFor(() -> notifications().size() == 1 && prefs().contains("last_update_time"));
		Notification n = notifications().get(0);
		assertEquals("Facebook not logged in", shadowOf(n).getContentText().toString());
		assertEquals(FLUUpdate.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(prefs().getBoolean("last_update_success", true));

		signIn("0");
		// Removed so that the next wait ends only after the second run has written it again.
		prefs().edit().remove("last_update_time").commit();
		startService(service);
		waitFor(() -> prefs().contains("last_update_time"));
		assertEquals(app().getString(R.string.no_location), shadowOf(notifications().get(0)).getContentText().toString());
		assertFalse(prefs().getBoolean("last_update_success", true));
	}
}
