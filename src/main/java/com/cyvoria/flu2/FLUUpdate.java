/*
 * Runs the screen that posts a status update with an optional photo and the current place to the
 * user's Facebook feed. The user's text and a photo from the camera, the gallery or another app's
 * share intent are kept in mMessage and mBitmap. Sharing first waits on a background thread for a
 * fresh location fix, then uploads the photo and posts the feed entry. Background threads and SDK
 * callbacks report back only through mHandler, which changes the views on the UI thread. Login
 * state comes from a saved FLUSession, or else from a new authorization whose result returns
 * through onActivityResult.
 */
package com.cyvoria.flu2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FLUUpdate extends Activity {

	final private static String TAG = "FLU";
	/**
	 * The what-codes of mHandler's messages; each must be distinct, since handleMessage switches
	 * on them.
	 */
	final private static int SHOW_ALERT = 5;
	/**
	 * Facebook application id passed to the Facebook object when no saved session exists.
	 */
	final public static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	final private static String[] PERMISSIONS =
		new String[] {"publish_stream", "offline_access"};
	final private static int STATUS_UPDATESUCCESS = 3;
	final private static int STATUS_UPDATEFAILED = 4;
	final private static int DIALOG_CANCEL = 2;
	final private static String IMAGE_DIR_NAME = "flu";
	
	/**
	 * Request codes that onActivityResult matches; any other code is treated as the result of the
	 * Facebook login flow.
	 */
	final private static int UPLOADPHOTO_REQUESTCODE = 0;
	final private static int TAKEPHOTO_REQUESTCODE = 1;
	/**
	 * Target pixel length of a photo's long side; PHOTO_LARGE is also compared as text with the
	 * photo_size preference to pick the camera's output mode.
	 */
	final private static int PHOTO_SMALL = 320;
	final private static int PHOTO_LARGE = 720;

	private Bitmap mBitmap;
	/**
	 * Set by the take-photo button: a file for the full-size camera image, or null so that the
	 * camera returns only a small bitmap in the "data" extra.
	 */
	private Uri mImageUri;
	private ProgressDialog mProgress;
	private Context context;
	private Location mLastKnownLocation;
	private LocationManager mLocationManager;
	
	private Facebook mFacebook;
	private FLUSession mSession;
	private AsyncFacebookRunner mAsyncRunner;
	
	private AdView adview;
	private TextView mLabel;
	private EditText mMessage;
	private TextView mAttachPhoto;
	private ImageView mThumbnail;
	private LinearLayout mTakePhoto;
	private LinearLayout mUploadPhoto;
	private ImageButton mShare;
	private TextView mLastUpdate;
	
	/**
	 * Shared by the Facebook error alerts, whose button ends the activity.
	 */
	private final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Created while the activity is constructed on the UI thread, so its messages run there;
	 * background code sends messages here instead of touching views itself.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		  switch (msg.what) {
		  case STATUS_UPDATESUCCESS:
				updateStatus(true);
		  	break;
		  case STATUS_UPDATEFAILED:
		  	updateStatus(false);
		  	break;
		  case DIALOG_CANCEL:
		  	if(mProgress != null) {
		  		mProgress.cancel();
		  	}
		  	break;
		  case SHOW_ALERT:
		  	// FacebookError is tested before Throwable because the catch clauses show it is itself
		  	// a Throwable, and it needs the listener that finishes the activity.
		  	if(msg.obj instanceof FacebookError) {
		  		FLUUtils.showAlert(FLUUpdate.this,
		  				msg.arg1, ((FacebookError) msg.obj).getMessage(),
		  				msg.arg2, onClick, false,
		  				null);
		  	} else if (msg.obj instanceof Throwable) {
		  		FLUUtils.showAlert(FLUUpdate.this,
		  				msg.arg1, ((Throwable) msg.obj).getMessage(),
		  				0, null, false,
		  				null);
		  	} else if (msg.obj instanceof String) {
		  		// An arg1 of -1 is sent only by OnShareListener when no location provider is
		  		// enabled; the first button opens the system location settings.
		  		if(msg.arg1 == -1) {
		  			FLUUtils.showAlert(FLUUpdate.this,
			  				msg.arg1, (String) msg.obj, msg.arg2,
			  				new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if ( which == DialogInterface.BUTTON1) {
											Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException e) {
												Log.e(TAG, "Location Source Settings Activity Not Found");
											}
										} else {
											dialog.dismiss();
											mHandler.sendEmptyMessage(DIALOG_CANCEL);
										}
									}
								},
			  				true, null);
		  		} else {
		  			// Reached with the no-fix notice from the polling thread; the first button
		  			// posts anyway, so the place name and map link are built from whatever
		  			// mLastKnownLocation still holds, or left out if it is null.
		  			FLUUtils.showAlert(FLUUpdate.this,
		  					msg.arg1, (String) msg.obj, msg.arg2,
		  					new DialogInterface.OnClickListener() {
		  						public void onClick(DialogInterface dialog, int which) {
		  							if ( which == DialogInterface.BUTTON1) {
														// The place lookup and the photo upload block, so they run
														// off the UI thread, as on the polling thread.
														new Thread(new Runnable() {
															public void run() {
																uploadPhotoAndFeed();
															}
														}).start();
												} else {
														dialog.dismiss();
														mHandler.sendEmptyMessage(DIALOG_CANCEL);
												}
										}
		  					},
		  					true,
		  					new DialogInterface.OnCancelListener() {
		  						public void onCancel(DialogInterface dialog) {
		  							dialog.dismiss();
		  							mHandler.sendEmptyMessage(DIALOG_CANCEL);
									}
		  					});
		  		}
		  	}
		  	break;
		  default:
		  	super.handleMessage(msg);
		  }
		};
	};
	
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.v(TAG, "jpeg");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		Log.v(TAG, "onCreate");
		
		// The custom title feature has to be requested before setContentView and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.update);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		mLabel = (TextView) findViewById(R.id.label);
		mMessage = (EditText) findViewById(R.id.message);
		// The message box and the three buttons stay disabled until onLoginComplete enables them
		// after a restored session or a finished login.
		mMessage.setEnabled(false);
		mAttachPhoto = (TextView) findViewById(R.id.attach_photo);
		mTakePhoto = (LinearLayout) findViewById(R.id.take_photo);
		mTakePhoto.setEnabled(false);
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "start camera");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FLUUpdate.this);
				String photo_size = prefs.getString("photo_size", "");	
				// Only a photo_size value of "720" makes the camera write a full image to a file;
				// any other value, including the empty default, uses the small bitmap the camera
				// returns in the intent.
				if(photo_size.equals(String.valueOf(PHOTO_LARGE))) {
					File path = new File(Environment.getExternalStorageDirectory(),
							"/Android/data/"+context.getPackageName()+"/files/");
					if(!path.exists()) {
						path.mkdirs();
					}
					mImageUri = Uri.fromFile(new File(path, "image.tmp"));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				} else {
					mImageUri = null;	
				}
				startActivityForResult(intent, TAKEPHOTO_REQUESTCODE);
			}
		});
		mUploadPhoto = (LinearLayout) findViewById(R.id.upload_photo);
		mUploadPhoto.setEnabled(false);
		mUploadPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/image");
				startActivityForResult(Intent.createChooser(intent,
						getResources().getString(R.string.image_chooser_title)),
						UPLOADPHOTO_REQUESTCODE);
			}
		});
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mLastUpdate = (TextView) findViewById(R.id.last_update);
		mShare = (ImageButton) findViewById(R.id.share);
		mShare.setEnabled(false);
		mShare.setOnClickListener(new OnShareListener());
		
		initProgressDialog();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// A fresh start shows the default message and the last result saved by updateStatus; a
		// recreated activity restores the text and photo saved by onSaveInstanceState instead.
		if(savedInstanceState == null) {
			// display default message and last update status
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			mMessage.setText(prefs.getString("default_message", ""));
			long last_update_time = prefs.getLong("last_update_time", 0);
			boolean last_update_success = prefs.getBoolean("last_update_success", false);
			// A stored time of 0 means no update has been saved yet, so the last-update line is
			// left blank.
			if(last_update_time > 0) {
				Date d = new Date(last_update_time);
				mLastUpdate.setText(" "+
						DateFormat.getLongDateFormat(this).format(d) +
						" " +
						DateFormat.getTimeFormat(this).format(d) +
						": " +
						getResources()
						.getString(last_update_success ? R.string.last_update_successful : R.string.last_update_failed));
			}
		} else {
			Log.v(TAG, "restore saved instance state");
			mMessage.setText(savedInstanceState.getString("message"));
			if(savedInstanceState.containsKey("bm")) {
				mBitmap = savedInstanceState.getParcelable("bm");
				mThumbnail.setImageBitmap(mBitmap);
			}
		}
		
		// Runs after the saved-state branch, so text or an image shared by another app replaces
		// what was restored.
		if(getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
			// started by another app's share menu - ACTION_SEND
			if(getIntent().hasExtra(Intent.EXTRA_TEXT)) {
				mMessage.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
			}
			if(getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			  try {
			  	mBitmap = decodeShared(uri);
			  	mThumbnail.setImageBitmap(mBitmap);
			  } catch(final IOException e) {
			  	e.printStackTrace();
			  }
			}
		}
		
		/* load FACEBOOK credentials */
		mSession = FLUSession.restore(this);
		// Without a saved session the user is sent through authorization, which calls
		// FLULoginListener; with one the controls are enabled at once under the saved name.
		if(mSession == null) {
			mFacebook = new Facebook(APP_ID);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook.authorize(this, PERMISSIONS, new FLULoginListener());
		} else {
			mFacebook = mSession.getFb();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			onLoginComplete(true, mSession.getName());
		}
		
    AdRequest rq = new AdRequest();
    adview = (AdView) findViewById(R.id.ad);
    adview.loadAd(rq);
		
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		
		Log.v(TAG, "onNewIntent");
		
		if(intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
			// started by another app's share menu - ACTION_SEND
			if(intent.hasExtra(Intent.EXTRA_TEXT)) {
				mMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
			if(intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			  try {
			  	mBitmap = decodeShared(uri);
			  	mThumbnail.setImageBitmap(mBitmap);
			  } catch(final IOException e) {
			  	e.printStackTrace();
			  }
			}
		}
	}

	/**
	 * Decodes a shared image sampled down, so that a full-size camera photo fits in memory; the
	 * long side keeps at least PHOTO_LARGE pixels.
	 */
	private Bitmap decodeShared(Uri uri) throws IOException {
		// Reads the stream twice: the first pass only fills outWidth and outHeight, which set the
		// sample size for the real decode.
		InputStream is = getContentResolver().openInputStream(uri);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);
		is.close();
		opt.inJustDecodeBounds = false;
		// Integer division, so a 3264 x 2448 image gets 3264 / 720 = 4 and decodes at about 816 x
		// 612, while an image whose long side is under 720 gets 0 and is decoded at full size.
		opt.inSampleSize = Math.max(opt.outWidth, opt.outHeight) / PHOTO_LARGE;
		is = getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		is.close();
		return bm;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.v(TAG, "onSaveInstanceState");
		
		// The bitmap is put into the bundle as a Parcelable, so onCreate can read it back under
		// "bm".
		outState.putString("message", mMessage.getText().toString());
		if(mBitmap != null) {
			outState.putParcelable("bm", mBitmap);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case UPLOADPHOTO_REQUESTCODE:
			if(resultCode == Activity.RESULT_OK) {
				Log.v(TAG, "uri: "+data.getData());
				try {
					// The old photo is recycled only once the new one is decoded, so a failed pick
					// keeps it.
					Bitmap old = mBitmap;
					InputStream is = getContentResolver().openInputStream(data.getData());
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, opt);
					is.close();
					Log.v(TAG, "width: "+opt.outWidth);
					Log.v(TAG, "height: "+opt.outHeight);
					Log.v(TAG, "mime: "+opt.outMimeType);
					// Falls back to PHOTO_SMALL when the preference is empty or not a number.
					int size = PHOTO_SMALL;
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						String str_size = prefs.getString("photo_size", "");
						size = Integer.parseInt(str_size);
					} catch(NumberFormatException e) {
						Log.w(TAG, "NumberFormatException: "+e.getMessage());
					}
					// Subsamples to roughly the target first, e.g. 2560 x 1920 with size 320 gives
					// 2560 / 320 = 8 and a 320 x 240 decode; an image already below the target
					// gets 0 and is decoded at full size.
					int scale = (int) Math.floor((double)Math.max(opt.outWidth, opt.outHeight)/size);
					opt.inJustDecodeBounds = false;
					opt.inSampleSize = scale;
					Log.v(TAG, "scale: "+scale);
					is = getContentResolver().openInputStream(data.getData());
					mBitmap = BitmapFactory.decodeStream(is, null, opt);
					is.close();
					int w = mBitmap.getWidth();
					int h = mBitmap.getHeight();
					Log.v(TAG, "decoded width: "+opt.outWidth);
					Log.v(TAG, "decoded height: "+opt.outHeight);
					// Exact scaling applies only when the decode is still larger than the target,
					// so small images are never enlarged; in the 320 x 240 example mscale is 1.0
					// and no copy is made.
					float mscale = (float) ((double)size/Math.max(w,h));
					Matrix mat = new Matrix();
					mat.postScale(mscale, mscale);
					Log.v(TAG, "matrix scale: "+mscale);
					if(mscale < 1) {
						mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, mat, false);
					}
					if(old != null) {
						old.recycle();
					}
					mThumbnail.setImageBitmap(mBitmap);
					mAttachPhoto.setText(R.string.change_photo);
				} catch(IOException e) {
					Log.e(TAG , "File not found", e);
				}
			}
			break;
		case TAKEPHOTO_REQUESTCODE:
			Log.v(TAG, "take photo request return");
			Log.v(TAG, "resultCode: "+resultCode);
			if(resultCode == Activity.RESULT_OK) {
				// As for a picked photo, the old one is recycled only once a new one is here.
				Bitmap old = mBitmap;
				// A null mImageUri means the camera was started without EXTRA_OUTPUT and returned
				// its picture as the "data" extra.
				if(mImageUri == null) {
					mBitmap = data.getParcelableExtra("data");
				} else {
					try {
						Uri uri = mImageUri;
						// The camera result may carry no intent or no URI when it wrote to
						// EXTRA_OUTPUT, so the file chosen at launch is used then.
						if(data != null && data.getData() != null) {
							uri = data.getData();
						}
						Log.v(TAG, "Uri: "+uri);
						InputStream is = getContentResolver().openInputStream(uri);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						mBitmap = BitmapFactory.decodeStream(is, null, opt);
						is.close();
						Log.v(TAG, "width: "+opt.outWidth);
						Log.v(TAG, "height: "+opt.outHeight);
						Log.v(TAG, "mime: "+opt.outMimeType);
						// Same two-step shrink as a picked photo, but the target is fixed at
						// PHOTO_LARGE because this branch runs only for the large size.
						int scale = (int) Math.floor((double)Math.max(opt.outWidth, opt.outHeight)/PHOTO_LARGE);
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = scale;
						Log.v(TAG, "scale: "+scale);
						is = getContentResolver().openInputStream(uri);
						mBitmap = BitmapFactory.decodeStream(is, null, opt);
						is.close();
						int w = mBitmap.getWidth();
						int h = mBitmap.getHeight();
						Log.v(TAG, "decoded width: "+opt.outWidth);
						Log.v(TAG, "decoded height: "+opt.outHeight);
						float mscale = (float) ((double)PHOTO_LARGE/Math.max(w,h));
						Matrix mat = new Matrix();
						mat.postScale(mscale, mscale);
						Log.v(TAG, "matrix scale: "+mscale);
						if(mscale < 1) {
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, mat, false);
						}
					} catch(IOException e) {
						Log.w(TAG , "FileNotFoundException: "+e.getMessage());
						// If the file cannot be read, the small "data" bitmap is used when the
						// camera supplied one; otherwise the branch ends without touching the
						// thumbnail or the old photo.
						if(data == null || !data.hasExtra("data")) {
							break;
						}
						mBitmap = data.getParcelableExtra("data");
					}
				}
				Log.v(TAG, "w: "+mBitmap.getWidth()+" h: "+mBitmap.getHeight());
				if(old != null) {
					old.recycle();
				}
				mThumbnail.setImageBitmap(mBitmap);
				mAttachPhoto.setText(R.string.change_photo);
			}
			break;
		default:
			// Hands the authorization result back to the Facebook object, which then calls the
			// FLULoginListener given to authorize.
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
  @Override
	protected void onDestroy() {
    // The ad view is destroyed before the activity's own teardown.
    adview.destroy();
    super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	private void initProgressDialog() {
		mProgress = new ProgressDialog(this);
		mProgress.setTitle(R.string.app_name);
		mProgress.setMessage(getResources().getString(R.string.getfix));
		// Not cancelable, so the dialog closes only when mHandler gets DIALOG_CANCEL.
		mProgress.setCancelable(false);
	}
	
	/**
	 * Enables or disables the message box and the three buttons together; a null name leaves the
	 * label as it is, while an empty name clears it.
	 */
	private void onLoginComplete(final boolean success, final String name) {
    mMessage.setEnabled(success);
    mShare.setEnabled(success);
    mUploadPhoto.setEnabled(success);
    mTakePhoto.setEnabled(success);
    if (name != null) {mLabel.setText(name);}
	}
	
	private void getUserInfo() {
		Bundle params = new Bundle();
		params.putString("fields", "id,name");
		// Runs asynchronously; FLUGetUserInfoListener stores the result as the saved session.
		mAsyncRunner.request("me", params, "GET", new FLUGetUserInfoListener(), null);
	}
	
	/**
	 * Runs on the UI thread through mHandler after a post succeeds or fails: it clears the form,
	 * frees the photo and saves the time and result that onCreate shows on the next start.
	 */
	private void updateStatus(boolean success) {
		mMessage.setText("");
		mAttachPhoto.setText(R.string.attach_photo);
		mThumbnail.setImageResource(R.drawable.no_photo_thumbnail);
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		/* save update time */
		long update_time = System.currentTimeMillis();
		Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putLong("last_update_time", update_time);
		edit.putBoolean("last_update_success", success);
		edit.commit();
		Date d = new Date(update_time);
		mLastUpdate.setText(" "+
				DateFormat.getLongDateFormat(this).format(d) +
				" " +
				DateFormat.getTimeFormat(this).format(d) +
				": " +
				getResources()
				.getString(success ? R.string.last_update_successful : R.string.last_update_failed));
		Toast.makeText(this, (success ? R.string.last_update_successful : R.string.last_update_failed), Toast.LENGTH_SHORT).show();
	}
	
	private boolean enableLocation() {
		// request updates from every enabled provider; false if there is none
		List<String> providers = mLocationManager.getProviders(true);
		if(!providers.isEmpty()) {
			for (String name : providers) {
				mLocationManager.requestLocationUpdates(name, 0L, 0.0f, mListener);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Ignores every callback; the polling thread reads fixes through FLUUtils.getLastFix, so this
	 * listener only has to be registered and removed.
	 */
	private LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {};
		public void onProviderDisabled(String provider) {};
		public void onProviderEnabled(String provider) {};
		public void onStatusChanged(String provider, int status, Bundle extras) {};
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.options_menu, menu);
		// The shared options menu is inflated and its update item removed on this screen.
		menu.removeItem(R.id.menu_update);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, FLUSettings.class));
			break;
		case R.id.menu_help:
			startActivity(new Intent(this, FLUHelp.class));
			break;
		case R.id.menu_logout:
			logout();
			break;
		default:
			result = false;
		}
		return result;
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, getText(R.string.flurry_api_key).toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void logout() {
		// The saved session is cleared before the logout request, so the next start goes through
		// authorization whatever the request's outcome; every callback ends the activity.
		FLUSession.clearSavedSession(this);
		mAsyncRunner.logout(this, new RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				Log.v(TAG, "Logout: "+response);
				FLUUpdate.this.finish();
			}

			@Override
			public void onIOException(IOException e, Object state) {
				Log.w(TAG, e.getMessage());
				FLUUpdate.this.finish();
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				Log.w(TAG, e.getMessage());
				FLUUpdate.this.finish();
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Log.w(TAG, e.getMessage());
				FLUUpdate.this.finish();
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Log.w(TAG, "Facebook error: "+e.getMessage());
				FLUUpdate.this.finish();
			}
		});
	}
	
	/**
	 * Checks for location providers on the UI thread, shows the progress dialog, then polls for a
	 * fix on a new thread, because the wait and the upload block.
	 */
	private class OnShareListener implements View.OnClickListener {
		public void onClick(View v) {
			
			if(!enableLocation()) {
				CharSequence msg = FLUUpdate.this.getResources().getText(R.string.location_not_enabled);
					// arg1 -1 selects the location-settings alert in mHandler; arg2 is passed on
					// to FLUUtils.showAlert.
					Message m = mHandler.obtainMessage(SHOW_ALERT, -1, android.R.string.ok, msg);
					mHandler.sendMessage(m);
				return;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					mProgress.setMessage(FLUUpdate.this.getResources().getString(R.string.getfix));
				}
			});
			mProgress.show();

			// wait up to 30 seconds for a fix not older than 5 minutes
			new Thread(new Runnable() {
				public void run() {
					mLastKnownLocation = FLUUtils.getLastFix(mLocationManager);
					boolean timeThreshold = false;
					if(mLastKnownLocation != null) {
						timeThreshold = ((new Date().getTime() - mLastKnownLocation.getTime()) <= FLUUtils.LOCATION_UPDATE_MAX_DELTA_THRESHOLD);
					} else {
						timeThreshold = false;
					}
					int count = 0;
					// Checks at most 30 more times, one second apart; an interrupted sleep does
					// not increase count, so an interrupt adds another pass.
					while(!timeThreshold && count < 30) {
						try {
							Thread.sleep(1000L);
							count++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mLastKnownLocation = FLUUtils.getLastFix(mLocationManager);
						if(mLastKnownLocation != null) {
							timeThreshold = ((new Date().getTime() - mLastKnownLocation.getTime()) <= FLUUtils.LOCATION_UPDATE_MAX_DELTA_THRESHOLD);
						} else {
							timeThreshold = false;
						}
					}
					// Updates are removed on both outcomes, so providers stop reporting once the
					// wait is over.
					mLocationManager.removeUpdates(mListener);
					if(mLastKnownLocation != null && timeThreshold) {
						uploadPhotoAndFeed();
					} else {
						String msg = FLUUpdate.this.getResources().getString(R.string.nofix);
						// Sent with R.string.notice as arg1, so mHandler shows the alert that lets
						// the user post without a fresh fix.
						Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.notice, android.R.string.ok, msg);
						mHandler.sendMessage(m);
					}
				}
			}).start();
		}
	};
	
	/**
	 * Runs on a background thread, from the polling thread or the post-anyway button, because the
	 * photo upload is a blocking call; progress text changes go through runOnUiThread.
	 */
	private void uploadPhotoAndFeed() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setMessage(FLUUpdate.this.getResources().getText(R.string.progress_dlg_msg));
			}
		});

		String locale = getResources().getConfiguration().locale.toString();
		String locname = null;
		if(mLastKnownLocation != null) {
			locname = FLUUtils.getLocName(this, mLastKnownLocation, getResources().getConfiguration().locale);
		}
		String urlstr = null;
		if(mLastKnownLocation != null) {
			urlstr = FLUUtils.getGoogleMapUrl(mLastKnownLocation, locale);
		}
		Photo photo = null;
		if(mBitmap != null) {
			// The photo goes first so that its shortened URL can be the feed entry's picture;
			// without a bitmap, or if the upload fails, the feed entry is still posted without a
			// picture.
			photo = photoUpload(locname, urlstr, mBitmap);
		}
		if(photo != null) {
			publishFeed(locname, urlstr, photo.shortUrl);
		} else {
			publishFeed(locname, urlstr, null);
		}
	}
	
	/**
	 * Posts asynchronously; name and link are added only when a place is known, and
	 * FLUPublishStreamListener reports the result and closes the progress dialog.
	 */
	private void publishFeed(String loc, String url, String img) {
		Log.v(TAG, "publishFeed");
		Bundle params = new Bundle();
		if(loc != null) {
			params.putString("name", loc);
		}
		if(url != null) {
			params.putString("link", url);
		}
		params.putString("message", mMessage.getText().toString());
		if(img != null) {
			params.putString("picture", img);
		}
		mAsyncRunner.request("me/feed", params, "POST", new FLUPublishStreamListener(), null);
	}

	private Photo photoUpload(String loc, String url, Bitmap bmp) {
		Log.v(TAG, "photoUpload");
		Bundle params;
		String msg;
		params = new Bundle();
		msg = mMessage.getText().toString();
		if(loc != null) {
			// With text "Hi", place "Paris" and a map URL, the caption becomes "Hi", a blank line,
			// "Paris", then the URL on its own line; the URL is added only together with a place
			// name.
			msg += "\n\n"+loc;
			if(url != null) {
				msg += "\n"+url;
			}
		}
		params.putString("caption", msg);
		params.putString("method", "photos.upload");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 has no effect on the uploaded bytes.
		bmp.compress(CompressFormat.PNG, 0, baos);
		params.putByteArray("photo", baos.toByteArray());
		try {
			// A blocking call on the current thread; the response is parsed for the uploaded
			// image's "src" address.
			String resp = mFacebook.request(null, params, "photos.upload");
			Log.d(TAG, resp);
			try {
				JSONObject jsonObj = Util.parseJson(resp);
				Photo photo = new Photo();
				photo.src = jsonObj.getString("src");
				// Can throw IOException or MalformedURLException, which the outer catches turn
				// into an error alert and a null return.
				photo.shortenUrl();
				return photo;
			} catch(JSONException e) {
				Log.e(TAG, "JSON Error in response: "+e.getMessage());
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
			} catch (FacebookError e) {
				Log.e(TAG, "FacebookError: "+e.getMessage());
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
			}
		} catch(FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		} catch(MalformedURLException e) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		} catch(IOException e) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}
		return null;
	}

	/**
	 * Takes the result of getUserInfo, saves the session so the next start skips login, and shows
	 * the user's name.
	 */
	private class FLUGetUserInfoListener implements RequestListener {
		public void onComplete(String response, Object state) {
			try {
				Log.d(TAG, "Response: "+response.toString());
				JSONObject json = Util.parseJson(response);
				// optString yields an empty string when a field is missing, so a session is still
				// saved.
				final String uid = json.optString("id");
				final String name = json.optString("name");
				new FLUSession(mFacebook, uid, name).save(FLUUpdate.this);
				// SDK callbacks arrive off the UI thread, so the label is set through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						mLabel.setText(name);
					}
				});
				
			} catch (JSONException e) {
				Log.w(TAG, "JSON Error in response: "+e.getMessage());
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
			} catch (FacebookError e) {
				Log.w(TAG, "FacebookError: "+e.getMessage());
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
			}
		}

		public void onIOException(IOException e, Object state) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.e(TAG, e.getMessage());
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onFacebookError(FacebookError e, Object state) {
		}
	}
	
	private class FLULoginListener implements DialogListener {

		public void onCancel() {
			Log.w(TAG, "FLULoginListener:onCancel");
			FLUUpdate.this.finish();
		}

		public void onComplete(Bundle values) {
			Log.v(TAG, "FLULoginListener:onComplete");
			// User granted access to application:
			runOnUiThread(new Runnable() {
				public void run() {
					// Enables the controls with an empty name, clearing the label until
					// FLUGetUserInfoListener sets the real one.
					onLoginComplete(true, "");
				}
			});
			getUserInfo();
		}

		public void onError(DialogError e) {
			Log.e(TAG, e.getMessage());
			onLoginComplete(false, null);
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onFacebookError(FacebookError e) {
			Log.e(TAG, "Facebook error: "+e.getMessage());
			onLoginComplete(false, null);
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Turns the feed post result into mHandler messages: success or failure for updateStatus, an
	 * error alert when needed, and closing the progress dialog.
	 */
	private class FLUPublishStreamListener implements RequestListener {

		public void onComplete(String response, Object state) {
			try {
				Log.d(TAG, "Response: "+response);
				JSONObject json = Util.parseJson(response);
				// A response without an "id" throws JSONException, so it counts as a failed post.
				String postId = json.getString("id");
				Log.v(TAG, "post_id: "+postId);
				mHandler.sendEmptyMessage(STATUS_UPDATESUCCESS);
			} catch (JSONException e) {
				Log.w(TAG, "JSON Error in response");
				mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
			} catch (FacebookError e) {
				Log.w(TAG, "FacebookError: "+e.getMessage());
				Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
				mHandler.sendMessage(m);
				mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			}
			// Reached after both the success path and the two caught errors, so the progress
			// dialog closes in each of those cases.
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
		}

		public void onFacebookError(FacebookError e, Object state) {
		}

		public void onIOException(IOException e, Object state) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message m = mHandler.obtainMessage(SHOW_ALERT, R.string.error, android.R.string.ok, e);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Holds the uploaded image's address and the short form that publishFeed uses as the feed
	 * picture.
	 */
	private class Photo {
		String src = null;
		String shortUrl = null;
		
		void shortenUrl() throws MalformedURLException, IOException {
			Bundle parameters = new Bundle();
	    parameters.putString("url", src);
			// shorten image url.
			shortUrl = Util.openUrl("http://tinyurl.com/api-create.php", "GET", parameters);
			Log.v(TAG, "Response: "+shortUrl);
		}
	}

}
