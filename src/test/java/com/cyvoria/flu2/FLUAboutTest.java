/*
 * Opens FLUAbout through Robolectric and checks that the about_fordetails text carries exactly one
 * URLSpan and that it links the app's web page; a second link or a missing one fails the count.
 */
package com.cyvoria.flu2;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FLUAboutTest {
	@Test
	public void aboutTextLinksItsWebAddress() {
		FLUAbout about = Robolectric.buildActivity(FLUAbout.class).setup().get();
		Spanned text = (Spanned) ((TextView) about.findViewById(R.id.about_fordetails)).getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://apps.example/mobile.html", links[0].getURL());
	}
}
