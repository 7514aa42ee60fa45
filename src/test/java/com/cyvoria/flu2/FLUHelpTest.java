/*
 * Checks that FLUHelp lists About, Feedback and Other apps, in that order, and that clicking each
 * row starts FLUAbout, FLUFeedback, and a view intent for the app's web page; the settings menu
 * item starts FLUSettings.
 */
package com.cyvoria.flu2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FLUHelpTest {
	@Test
	public void helpListsAboutFeedbackAndOtherAppsAndOpensEach() {
		ActivityController<FLUHelp> c = Robolectric.buildActivity(FLUHelp.class).setup();
		FLUHelp help = c.get();
		ListView list = help.getListView();
		String[] titles = {"About", "Feedback", "Other apps"};
		assertEquals(titles.length, list.getCount());
		Intent[] opened = new Intent[titles.length];
		for (int i = 0; i < titles.length; i++) {
			// Each item is read as a Map whose title entry is the row's text.
			assertEquals(titles[i], ((Map<?, ?>) list.getItemAtPosition(i)).get("title").toString());
			list.performItemClick(null, i, i);
			// getNextStartedActivity removes the intent it returns, so one call per click pairs
			// each row with what it opened.
			opened[i] = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(FLUAbout.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(FLUFeedback.class.getName(), opened[1].getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, opened[2].getAction());
		assertEquals("http://apps.example/mobile.html", opened[2].getDataString());

		shadowOf(help).clickMenuItem(R.id.menu_settings);
		assertEquals(FLUSettings.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
	}
}
