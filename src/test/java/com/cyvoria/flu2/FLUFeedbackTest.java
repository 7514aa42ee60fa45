/*
 * Runs FLUFeedback's form through one sequence whose steps build on each other's field contents:
 * Clear, Submit with a blank name, Submit while WebStandIn is stopped, then Submit with it
 * running. The last send must finish the activity and deliver the name, email and comments as the
 * form fields name, email and info.
 */
package com.cyvoria.flu2;

import static com.cyvoria.flu2.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class FLUFeedbackTest {
	@Test
	public void feedbackClearsRefusesBlanksAndSendsTheForm() throws Exception {
		FLUFeedback f = Robolectric.buildActivity(FLUFeedback.class).setup().get();
		TextView name = f.findViewById(R.id.edt_feedback_name);
		TextView email = f.findViewById(R.id.edt_feedback_email);
		TextView comments = f.findViewById(R.id.edt_feedback_comments);
		name.setText("Ann");
		email.setText("ann@example.com");
		comments.setText("Nice app");
		click(f.findViewById(R.id.btn_feedback_clear));
		// Concatenating the three texts checks all fields in one assertion: any leftover character
		// makes the result non-empty.
		assertEquals("", name.getText().toString() + email.getText() + comments.getText());

		// The name is left empty so the blank-name check is the one that answers.
		email.setText("ann@example.com");
		comments.setText("Nice app");
		click(f.findViewById(R.id.btn_feedback_submit));
		assertEquals(f.getString(R.string.feedback_name_blank), ShadowToast.getTextOfLatestToast());

		// the form server cannot be reached: not sent, and Submit is enabled again
		WebStandIn.stop();
		name.setText("Ann");
		click(f.findViewById(R.id.btn_feedback_submit));
		waitFor(() -> f.getString(R.string.feedback_not_sent).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> f.findViewById(R.id.btn_feedback_submit).isEnabled());

		WebStandIn.start();
		// No field is refilled, so this send carries the values of the failed attempt.
		click(f.findViewById(R.id.btn_feedback_submit));
		waitFor(f::isFinishing);
		assertEquals(f.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
		Map<String, String> form = WebStandIn.FORMS.get(WebStandIn.FORMS.size() - 1);
		assertEquals("Ann", form.get("name"));
		assertEquals("ann@example.com", form.get("email"));
		assertEquals("Nice app", form.get("info"));
	}
}
