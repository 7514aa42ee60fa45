/*
 * Stand-in for the Facebook SDK's asynchronous runner: runs the stand-in Facebook's requests on a
 * new thread and reports to a RequestListener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFb;

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(mFb.request(graphPath, params, httpMethod), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// The SDK's runner reports an empty or "false" logout response through
				// onFacebookError, but this stub always calls onComplete.
				listener.onComplete(mFb.logout(context), null);
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
