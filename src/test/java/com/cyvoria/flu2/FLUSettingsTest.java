/*
 * Works FLUSettings through its list rows and dialogs as a user would. Enabling auto_update
 * schedules an elapsed-realtime wakeup alarm for FLUService every 15 minutes, a new
 * update_frequency reschedules it, and disabling it removes every alarm. photo_size and
 * default_message show as summaries, carry over into a new FLUSettings and prefill FLUUpdate's
 * message.
 */
package com.cyvoria.flu2;

import static com.cyvoria.flu2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class FLUSettingsTest {
	@Test
	public void autoUpdateSchedulesTheServiceAtTheChosenFrequency() throws Exception {
		FLUSettings s = Robolectric.buildActivity(FLUSettings.class).setup().get();
		AlarmManager am = s.getSystemService(AlarmManager.class);
		tap(s, "auto_update");
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// Intervals are in milliseconds: 15 * 60000 = 900000.
		assertEquals(15 * 60000, alarm.interval);
		assertEquals(FLUService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		tap(s, "update_frequency");
		// Item 1 is the second choice of the list dialog, which the summary shows to be 30; the
		// alarm interval follows as 30 * 60000 = 1800000.
		shadowOf(alert()).clickOnItem(1);
		idle();
		assertEquals("30", s.findPreference("update_frequency").getSummary());
		assertEquals(30 * 60000, shadowOf(am).peekNextScheduledAlarm().interval);

		tap(s, "auto_update");
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void photoSizeAndDefaultMessageShowAsSummariesAndPrefillTheComposer() throws Exception {
		FLUSettings s = Robolectric.buildActivity(FLUSettings.class).setup().get();
		tap(s, "photo_size");
		shadowOf(alert()).clickOnItem(1);
		idle();
		assertEquals("Large", s.findPreference("photo_size").getSummary());
		// The summary shows the entry, Large, while the stored value is 720, which FLUUpdateTest
		// shows to be the width of a taken photo.
		assertEquals("720", prefs().getString("photo_size", ""));

		tap(s, "default_message");
		((EditTextPreference) s.findPreference("default_message")).getEditText().setText("On my way");
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("On my way", s.findPreference("default_message").getSummary());

		FLUSettings again = Robolectric.buildActivity(FLUSettings.class).setup().get();
		assertEquals("Large", again.findPreference("photo_size").getSummary());
		assertEquals("On my way", again.findPreference("default_message").getSummary());
		FLUUpdate composer = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		assertEquals("On my way", text(composer, R.id.message));

		shadowOf(s).clickMenuItem(R.id.menu_help);
		assertEquals(FLUHelp.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
