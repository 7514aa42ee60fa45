/*
 * Exercises FLUUpdate, the sign-in and sharing screen, under Robolectric. The tests cover sign-in
 * and the saved session, cancelled or refused sign-in, and sharing with a fresh, stale or disabled
 * location. They also cover photos that are picked, taken or shared from other apps, the menu and
 * logout, and the alerts for failures. Posts are checked through the Bundles in Facebook.POSTS and
 * Facebook.PHOTOS, which are counted before each share so that only the new post is examined.
 * Results that come back through the main looper are awaited with waitFor, and dialogs with
 * alert().
 */
package com.cyvoria.flu2;

import static com.cyvoria.flu2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class FLUUpdateTest {
	@Test
	public void signInShowsTheNameAndTheNextStartSkipsIt() throws Exception {
		// expires_in "0" gives a session that stays valid; errorsReachTheAlert uses "1" to get one
		// that lapses.
		FLUUpdate first = signIn("0");
		assertEquals("Ann", text(first, R.id.label));
		assertTrue(first.findViewById(R.id.share).isEnabled());

		FLUUpdate second = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		// No sign-in is launched, because restore finds the session that the first start saved.
		assertNull(shadowOf(second).getNextStartedActivityForResult());
		assertEquals("Ann", text(second, R.id.label));
		assertTrue(second.findViewById(R.id.message).isEnabled());
	}

	@Test
	public void cancelledSignInClosesTheScreen() {
		FLUUpdate a = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
		// A cancelled sign-in result without data must finish the screen, as there is no session
		// to share with.
		shadowOf(a).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareWaitsForAFixAndPostsPlaceMapAndMessage() throws Exception {
		FLUUpdate a = signIn("0");
		fix(0);
		int posts = Facebook.POSTS.size();
		((TextView) a.findViewById(R.id.message)).setText("Hello");
		a.findViewById(R.id.share).performClick();
		waitFor(() -> !text(a, R.id.last_update).isEmpty());
		assertEquals(posts + 1, Facebook.POSTS.size());
		// PLACE is the geocoder address that fix() set, and MAP is the link built from the fix's
		// coordinates; with no photo, the post carries them as name and link.
		assertEquals(PLACE, last(Facebook.POSTS).getString("name"));
		assertEquals(MAP, last(Facebook.POSTS).getString("link"));
		assertEquals("Hello", last(Facebook.POSTS).getString("message"));
		assertTrue(text(a, R.id.last_update).endsWith(": Update successful"));
		assertTrue(prefs().getBoolean("last_update_success", false));
	}

	@Test
	public void shareWithoutALocationProviderOffersTheLocationSettings() throws Exception {
		FLUUpdate a = signIn("0");
		// With location turned off, share shows location_not_enabled instead of posting, and the
		// dialog's positive button opens the location source settings.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		a.findViewById(R.id.share).performClick();
		AlertDialog alert = alert();
		assertEquals(a.getString(R.string.location_not_enabled), shadowOf(alert).getMessage().toString());
		click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void shareWithAStaleFixGivesANoticeThatPostsAnyway() throws Exception {
		FLUUpdate a = signIn("0");
		// A fix ten minutes old is past the six-minute staleness that FLUUtilsTest uses, so share
		// stops at the nofix notice and posts nothing until the notice is confirmed.
		fix(10 * 60 * 1000);
		int posts = Facebook.POSTS.size();
		a.findViewById(R.id.share).performClick();
		AlertDialog notice = alert();
		assertEquals(a.getString(R.string.nofix), shadowOf(notice).getMessage().toString());
		assertEquals(posts, Facebook.POSTS.size());
		click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> Facebook.POSTS.size() == posts + 1);
		assertEquals(PLACE, last(Facebook.POSTS).getString("name"));
		// False shows that the address lookup for this post ran off the main looper.
		assertFalse(Geocoding.sOnMainThread);
	}

	@Test
	public void pickedPhotoIsScaledAndSharedWithItsShortAddress() throws Exception {
		// The shortener must be reachable here, since the test checks that the post's picture link
		// is shortened.
		WebStandIn.start();
		FLUUpdate a = signIn("0");
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] png = png(1000, 500);
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		a.findViewById(R.id.upload_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// 1000x500 is scaled to 320 wide with its ratio kept: 500 * 320 / 1000 = 160.
		assertEquals(320, thumbnail(a).getWidth());
		assertEquals(160, thumbnail(a).getHeight());
		assertEquals(a.getString(R.string.change_photo), text(a, R.id.attach_photo));
		// a picked photo that cannot be opened keeps the one attached
		a.findViewById(R.id.upload_photo).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("missing.png"))));
		// Not recycled means the failed pick left the earlier bitmap in use instead of releasing
		// it.
		assertFalse(thumbnail(a).isRecycled());

		fix(0);
		((TextView) a.findViewById(R.id.message)).setText("Look");
		int posts = Facebook.POSTS.size();
		a.findViewById(R.id.share).performClick();
		waitFor(() -> Facebook.POSTS.size() == posts + 1);
		Bundle photo = last(Facebook.PHOTOS);
		// With a photo attached, the message, a blank line, PLACE and MAP together form the
		// photo's caption.
		assertEquals("Look\n\n" + PLACE + "\n" + MAP, photo.getString("caption"));
		byte[] sent = photo.getByteArray("photo");
		// The uploaded bytes decode to 320 wide, so the scaled photo is sent and not the
		// 1000-pixel original.
		assertEquals(320, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		assertTrue(last(Facebook.POSTS).getString("picture").startsWith("http://tinyurl.com/"));
	}

	@Test
	public void takenPhotoIsSmallOrLargeByThePhotoSizeSetting() throws Exception {
		FLUUpdate a = signIn("0");
		a.findViewById(R.id.take_photo).performClick();
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		// At the default photo size the camera gets no output file, so its small data bitmap is
		// used as it was sent, 160 wide.
		assertFalse(shot.hasExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		assertEquals(160, thumbnail(a).getWidth());

		// With photo_size 720, the camera intent names an output file; the test writes a 1600x1200
		// PNG there in the camera's place.
		prefs().edit().putString("photo_size", "720").commit();
		a.findViewById(R.id.take_photo).performClick();
		shot = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), png(1600, 1200));
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		assertEquals(720, thumbnail(a).getWidth());
		// 1600x1200 scaled to 720 wide keeps the ratio: 1200 * 720 / 1600 = 540.
		assertEquals(540, thumbnail(a).getHeight());
		// the camera saved no file and sent no thumbnail: the last photo stays
		a.findViewById(R.id.take_photo).performClick();
		new File(out.getPath()).delete();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertFalse(thumbnail(a).isRecycled());
	}

	@Test
	public void sharesFromOtherAppsFillTheComposerAndSurviveARestart() throws Exception {
		signIn("0");
		Uri uri = Uri.parse("content://media/external/images/media/8");
		byte[] png = png(1600, 800);
		// Registered on the application's resolver, because the activity that reads the Uri is not
		// built yet.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared")
				.putExtra(Intent.EXTRA_STREAM, uri);
		// ACTION_SEND with EXTRA_TEXT and EXTRA_STREAM fills the message and the thumbnail as the
		// screen starts.
		FLUUpdate started = Robolectric.buildActivity(FLUUpdate.class, send).setup().get();
		assertEquals("Shared", text(started, R.id.message));
		assertEquals(800, thumbnail(started).getWidth());

		ActivityController<FLUUpdate> c = Robolectric.buildActivity(FLUUpdate.class).setup();
		c.newIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, "Again"));
		assertEquals("Again", text(c.get(), R.id.message));
		// recreate tears the activity down and builds it again, so the message and the photo must
		// come back from saved state.
		c.recreate();
		assertEquals("Again", text(c.get(), R.id.message));
		assertEquals(800, thumbnail(c.get()).getWidth());
	}

	@Test
	public void menuOpensSettingsAndHelpAndLogoutEndsTheSession() throws Exception {
		FLUUpdate a = signIn("0");
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		assertEquals(FLUSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_help);
		assertEquals(FLUHelp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_logout);
		assertNull(FLUSession.restore(a));
		waitFor(a::isFinishing);
		FLUUpdate next = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		assertNotNull(shadowOf(next).getNextStartedActivityForResult());
	}

	@Test
	public void errorsReachTheAlert() throws Exception {
		// sign-in refused: the alert, and the composer stays disabled
		FLUUpdate refused = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		Intent signIn = shadowOf(refused).getNextStartedActivityForResult().intent;
		// An OK result that carries an error extra puts the error text in the alert and leaves
		// sharing disabled.
		shadowOf(refused).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		assertEquals("access_denied", shadowOf(alert()).getMessage().toString());
		assertFalse(refused.findViewById(R.id.share).isEnabled());

		// the shortener cannot be reached (IOException): the alert, then the post without picture
		WebStandIn.stop();
		FLUUpdate a = signIn("0");
		// A taken photo is attached so that the share needs the shortener.
		a.findViewById(R.id.take_photo).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		fix(0);
		int posts = Facebook.POSTS.size();
		a.findViewById(R.id.share).performClick();
		waitFor(() -> Facebook.POSTS.size() == posts + 1);
		assertTrue(shadowOf(alert()).getMessage().toString().contains("refused"));
		assertFalse(last(Facebook.POSTS).containsKey("picture"));

		// the token expired after the start (FacebookError): the alert closes the screen
		FLUSession.clearSavedSession(app());
		FLUUpdate expired = signIn("1");
		// 1100 ms outlasts the one-second expiry, so the token has expired when share is pressed.
		Thread.sleep(1100);
		expired.findViewById(R.id.share).performClick();
		waitFor(() -> text(expired, R.id.last_update).endsWith(": Update failed"));
		AlertDialog alert = alert();
		assertTrue(shadowOf(alert).getMessage().toString().contains("access token"));
		click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(expired.isFinishing());
	}
}
