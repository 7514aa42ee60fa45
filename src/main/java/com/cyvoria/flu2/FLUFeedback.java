/*
 * Collects a name, email and comment from the user and posts them as a URL-encoded form to a fixed
 * feedback address. A click on submit checks the three fields in order, disables the button and
 * runs doSendFeedback on a new thread. mBtnSubmitEnabler re-enables the button after either
 * outcome, and a success closes the screen. The clear button only empties the three fields. Like
 * the other screens, it keeps an analytics session between onStart and onStop and loads a banner
 * ad that is destroyed in onDestroy.
 */
package com.cyvoria.flu2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class FLUFeedback extends Activity {
	private static final String TAG = "FLU";
	/**
	 * Endpoint for doSendFeedback; only an HTTP 200 reply from it counts as sent.
	 */
	public static final String FEEDBACK = "http://feedback.example/thankyou.php";
	private AdView adview;
    private EditText mEdtComments;
    private EditText mEdtName;
    private EditText mEdtEmail;
    private Button mBtnSubmit;

    private final OnClickListener mOnClear = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mEdtComments.setText("");
            mEdtName.setText("");
            mEdtEmail.setText("");
        }
    };
    
    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * the button; the worker thread sends it an empty message, whose content is ignored, to
     * re-enable submit.
     */
    private Handler mBtnSubmitEnabler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mBtnSubmit != null)
                mBtnSubmit.setEnabled(true);
        }
    };

    private final OnClickListener mOnSubmit = new OnClickListener() {
        @Override
        public void onClick(View arg0) 
        {
            final String name, email, comment;
            
            name = mEdtName.getText().toString().trim();
            email = mEdtEmail.getText().toString().trim();
            comment = mEdtComments.getText ().toString().trim();

            // Fields are checked name, then email, then comment, and only the first blank one gets
            // a toast; text is trimmed first, so a field of only spaces counts as blank.
            if (name.length() <= 0) {
                Toast.makeText(FLUFeedback.this, R.string.feedback_name_blank, 
                        Toast.LENGTH_SHORT).show();
            } else if (email.length() <= 0) {
                Toast.makeText(FLUFeedback.this, R.string.feedback_email_blank, 
                        Toast.LENGTH_SHORT).show();
            } else if (comment.length() <= 0) {
                Toast.makeText(FLUFeedback.this, R.string.feedback_msg_blank, 
                        Toast.LENGTH_SHORT).show();
            } else {
                final Toast plsWait = Toast.makeText (FLUFeedback.this, 
                        R.string.please_wait, Toast.LENGTH_SHORT); 
                final Toast feedbackSuccess = Toast.makeText (FLUFeedback.this, 
                        R.string.feedback_sent, Toast.LENGTH_SHORT);
                final Toast FeedbackError = Toast.makeText (FLUFeedback.this, 
                        R.string.feedback_not_sent, Toast.LENGTH_SHORT);
                
                // Disabled before the thread starts so a second tap cannot launch a parallel send;
                // both outcomes re-enable it through mBtnSubmitEnabler.
                mBtnSubmit.setEnabled (false);
                
                final Runnable sendOps = new Runnable() {
                    @Override
                    public void run() {
                        plsWait.show();
                        boolean ret = 
                            doSendFeedback(name, email, comment);
                        if (ret) {
                            plsWait.cancel();
                            mBtnSubmitEnabler.sendEmptyMessage (0);
                            feedbackSuccess.show();
                            // On success the screen closes; on failure it stays open with the
                            // entered text kept so the user can retry.
                            finish ();
                        } else {
                            plsWait.cancel();
                            mBtnSubmitEnabler.sendEmptyMessage (0);
                            FeedbackError.show();
                        }
                    }
                };
                // The network call runs off the main thread so the screen does not block for up to
                // the timeouts set in doSendFeedback.
                new Thread (sendOps).start();
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.feedback);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		setContentView(R.layout.feedback);
        mEdtComments = (EditText) findViewById(R.id.edt_feedback_comments);
        mEdtName = (EditText) findViewById(R.id.edt_feedback_name);
        mEdtEmail = (EditText) findViewById(R.id.edt_feedback_email);
        
        Button btnClear = (Button) findViewById (R.id.btn_feedback_clear);
        btnClear.setOnClickListener(mOnClear);
        mBtnSubmit = (Button) findViewById (R.id.btn_feedback_submit);
        mBtnSubmit.setOnClickListener(mOnSubmit);

        TextView v = (TextView) findViewById(R.id.feedback_footer);
        Linkify.addLinks(v, Linkify.WEB_URLS);
        
        AdRequest rq = new AdRequest();
        adview = (AdView) findViewById(R.id.ad);
        adview.loadAd(rq);
	}

    /**
     * Builds a form body from the three values, posts it with 10 second connect and read timeouts,
     * and returns true only when the status is 200. Any other status, and any of the caught
     * exceptions, are logged under TAG and give false, so the caller sees a single failure case.
     */
    private boolean doSendFeedback(String name, String email, String comments) {
        try {
            HttpPost post = new HttpPost(FEEDBACK);
            post.addHeader ("Content-type", "application/x-www-form-urlencoded");
            
            // Form values are URL-encoded so that '&' or '=' in user input cannot split fields
            String postData = "name=" + URLEncoder.encode(name, "utf-8") + 
                "&email=" + URLEncoder.encode(email, "utf-8") + "&info=" + URLEncoder.encode(comments, "utf-8") + "&send=Submit";
            Log.v (TAG, "DATA: " + postData);
            // Example: name "A&B" is sent as name=A%26B and a space becomes +, so the body always
            // holds exactly the four fields name, email, info and send.
            post.setEntity (new StringEntity(postData, "utf-8"));

            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Both limits are 10000 ms, so an unreachable or silent server fails the send within
            // about ten seconds per phase.
            HttpConnectionParams.setSoTimeout  (httpClient.getParams(), 10000);   // in millisecond
            HttpConnectionParams.setConnectionTimeout (httpClient.getParams(), 10000);
            
            HttpResponse httpResponse = httpClient.execute (post);
            // Only the status is read, so the connection is released here.
            httpClient.getConnectionManager().shutdown();
            
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.v(TAG, "ERR: " + httpResponse.getStatusLine().getReasonPhrase());
                return false;
            }
            
            return true;

        } catch (IllegalArgumentException e) {
            Log.v (TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.v (TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
        } catch (ClientProtocolException e) {
            Log.v (TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
        } catch (IOException e) {
            Log.v (TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.v (TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
        }
        
        // Reached only when one of the exceptions above was caught.
        return false;
    }
    
	@Override
	protected void onStart() {
		super.onStart();		
		FlurryAgent.onStartSession(this, getText(R.string.flurry_api_key).toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
        this.adview.destroy();
		super.onDestroy();
	}
}
