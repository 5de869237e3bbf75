/*
 * Captures a picture of the screen as a JPEG in an app folder on external storage, then shares it
 * via Facebook, Twitter, email or WhatsApp and manages the Facebook and Twitter login panels. The
 * picture comes either from a map snapshot with the overlay view drawn on top of it, from the
 * overlay view alone, or from a file passed to setPicture, and its path is kept in pictureFile,
 * which every share path reads. On a map capture the selector dialog opens, and each share method
 * cancels it, so that dialog must have been shown before any share method runs. Facebook and
 * Twitter first ask for a comment, then upload on a background AsyncTask that shows a shared
 * progress dialog and, when done, reports errors, deletes or keeps the picture depending on the
 * activity type and mode, and lets ShareActivity react. Email and WhatsApp start external
 * activities with their request codes, and onActivityResult deletes the picture when they return.
 */
package com.pelrodex.seawolf.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.map.MapActivity;
import com.pelrodex.seawolf.share.twitter.TwitterManager;
import com.pelrodex.seawolf.tools.Utils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.google.android.gms.maps.GoogleMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import twitter4j.TwitterException;

/**
 * Bound to a single activity whose layout must contain every view id looked up below, since each
 * result is used without a null check.
 */
public class ShareManager {

	/**
	 * The activity of this manager
	 */
	private Activity activity;

	/**
	 * The name of the class
	 */
	private static final String TAG = ShareManager.class.toString();

	/**
	 * Graph path used to share pictures on facebook
	 */
	private final String GRAPH_PATH_PHOTO = "me/photos";

	/**
	 * The folder where the app saves pictures
	 */
	private String seaWolfFolderPath;

	/**
	 * Progress dialog shown while pictures are being shared
	 */
	private ProgressDialog shareProgressDialog;

	/**
	 * Dialog asking the user which external service use to share the picture
	 */
	private AlertDialog multiShareDialog;

	/**
	 * The picture
	 */
	private File pictureFile;

	/**
	 * The app preferences
	 */
	private SharedPreferences preferences;

	/**
	 * Button to make login or logout with Twitter
	 */
	private Button twitterLoginButton;

	/**
	 * Layout that contains the login button for facebook
	 */
	private RelativeLayout facebookLoginLayout;

	/**
	 * Layout that contains the login button for twitter
	 */
	private RelativeLayout twitterLoginLayout;

	/**
	 * The TwitterManager of the activity
	 */
	private TwitterManager twitterManager;

	/**
	 * The StatusCallback of Facebook
	 */
	private Session.StatusCallback sessionStatusCallback;

	/**
	 * The code for email sharing
	 */
	public static final int EMAIL_REQUEST_CODE = 1985;

	/**
	 * The code for WhatsApp sharing
	 */
	public static final int WHATSAPP_REQUEST_CODE = 1986;

	/**
	 * Creates the manager and sets up the login layouts
	 * 
	 * @param activity
	 *            the Activity of the manager
	 */
	public ShareManager(Activity activity) {
		this.activity = activity;
		preferences = this.activity.getSharedPreferences("SeaWolfPreferences",
				Context.MODE_PRIVATE);
		// Both login panels are kept so the show, hide and close methods can switch them, with at
		// most one made visible by the show methods.
		facebookLoginLayout = (RelativeLayout) activity
				.findViewById(R.id.facebook_login_button_layout);
		twitterLoginLayout = (RelativeLayout) activity
				.findViewById(R.id.twitter_login_button_layout);

		LoginButton facebookLoginButton = (LoginButton) activity
				.findViewById(R.id.facebookLoginButton);

		// The Facebook button toggles on whether a token is stored; the listener reads
		// sessionStatusCallback when clicked, so the callback assigned later in the constructor is
		// already set by then.
		facebookLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (FacebookManager.get().isFacebookToken(activity) == false) {
					FacebookManager.get().login(activity,
							sessionStatusCallback);
				} else {

					FacebookManager.get().logout(activity, null);
				}
			}

		});

		twitterManager = new TwitterManager(this.activity);

		twitterLoginButton = (Button) activity
				.findViewById(R.id.twitterLoginButton);
		// The Twitter button logs out when already logged in and logs in otherwise.
		twitterLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (twitterManager.isAlreadyLoggedIn() == false) {
					twitterManager.login();
				} else {
					twitterManager.logout();
				}
			}
		});

		// Only an OPENED state with a live session is acted on; other states are ignored, and any
		// exception ends the Facebook flow through errorQuit.
		sessionStatusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (exception != null) {
					FacebookManager.get().errorQuit();
				} else {
					Session fbSession = FacebookManager.get().getSession();
					if (fbSession != null) {
						if (state == SessionState.OPENED) {
							String token = fbSession.getAccessToken();
							SharedPreferences.Editor editor = preferences
									.edit();
							// The token saved here is the one sharePicture reads back under the
							// same key to start a Facebook upload.
							editor.putString("FACEBOOK_ACCESS_TOKEN", token);
							editor.commit();
							facebookLoginLayout.setVisibility(View.GONE);
						}
					}
				}

			}
		};

		ImageButton closeFacebookLoginButton = (ImageButton) activity
				.findViewById(R.id.closeFacebookLoginButton);
		// closeLoginLayouts is a field initializer, so it already exists when the constructor body
		// runs and both close buttons can share it.
		closeFacebookLoginButton.setOnClickListener(closeLoginLayouts);

		ImageButton closeTwitterLoginButton = (ImageButton) activity
				.findViewById(R.id.closeTwitterLoginButton);
		closeTwitterLoginButton.setOnClickListener(closeLoginLayouts);

		// The path ends with a separator and uses the app name resource as the folder name under
		// external storage.
		seaWolfFolderPath = Environment.getExternalStorageDirectory()
				+ File.separator + activity.getString(R.string.app_name)
				+ File.separator;
	}

	/**
	 * Creates an on click listener that closes Facebook and Twitter login
	 * layouts
	 */
	private View.OnClickListener closeLoginLayouts = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			facebookLoginLayout.setVisibility(View.GONE);
			twitterLoginLayout.setVisibility(View.GONE);
		}
	};

	public void hideTwitterLoginLayout() {
		twitterLoginLayout.setVisibility(View.GONE);
	}

	/**
	 * Enumeration that describes the type of functionality
	 */
	public enum ShareSender {
		/**
		 * Chooses the upload branch in sharePicture.
		 */
		FACEBOOK, TWITTER
	};

	/**
	 * Inner AsyncTask that uses the outer activity, preferences and shareProgressDialog, so it
	 * must be created from this manager.
	 */
	public class FBSenderPhoto extends AsyncTask<Void, Void, Response> {
		private final String TAG = FBSenderPhoto.class.getSimpleName();

		private String mToken;
		private Editable mComments;
		private FileInputStream fin = null;
		private ByteArrayOutputStream bout = null;
		private Context context;

		public FBSenderPhoto(Context context, String token, Editable comments) {
			mToken = token;
			mComments = comments;
			this.context = context;
		}

		/**
		 * Decides which dialog to show and whether to delete the picture; a null response means
		 * the upload threw before getting a reply.
		 */
		@SuppressLint("CommitPrefEdits")
		private void handleFbResponse(Response response) {
			if (response == null || response.getError() != null) {
				// With Java precedence this reads as (response present and code 190) or no stored
				// token, so a null response while a token is stored falls to the generic failure
				// branch.
				if (response != null && response.getError().getErrorCode() == 190
						|| FacebookManager.get().isFacebookToken(activity) == false) {
					SharedPreferences.Editor editor = preferences.edit();

					Utils.showDialog(activity,
							activity.getString(R.string.seawolf_alert),
							activity.getString(R.string.alert_not_logged_fb),
							editor, 4);
				} else {
					// MapActivity gets one failure message and every other activity gets the
					// alternative string resource.
					String s = activity instanceof MapActivity ? activity
							.getString(R.string.alert_not_shared_fb) : activity
							.getString(R.string.alert_not_shared_fb_but_saved);
					Utils.showDialog(activity,
							activity.getString(R.string.seawolf_alert), s, null,
							0);
				}
				// After a failure only a MapActivity deletes its picture; other activities keep
				// the file.
				if (activity instanceof MapActivity) {
					deletePicture();
				}

			} else {

				// After success the picture is deleted unless this is a ShareActivity in
				// SEAWOLF_PICTURE_MODE; for example, a MapActivity or a ShareActivity in any other
				// mode loses the file.
				boolean isShareActivity = activity instanceof ShareActivity;
				if (!isShareActivity
						|| ((ShareActivity) activity).getShareMode() != ShareActivity.ShareMode.SEAWOLF_PICTURE_MODE) {
					deletePicture();
				}
				((SeaWolfActivity) activity).sendAnalyticsEvent("Working event",
						"Share", "Share on Facebook", -1L);
			}
		}

		private Response postOnFacebook(String graphPath, Bundle parameters) {

			// Uses the globally active Facebook session; the token is also passed explicitly in
			// the parameters.
			Session session = Session.getActiveSession();

			Request request = new Request(session, graphPath, parameters,
					HttpMethod.POST);

			// Blocks until the reply arrives, which is acceptable only because it runs from
			// doInBackground.
			return request.executeAndWait();
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so it stays until onPostExecute
			// dismisses it.
			shareProgressDialog = ProgressDialog.show(context, "", context
					.getString(R.string.waiting_share), true, false);

			if (activity instanceof ShareActivity) {
				((ShareActivity) activity).shouldSavePicture();
			}

			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = null;
			try {
				// With no picture set, getPicture returns null, the stream constructor throws and
				// the catch below leaves the response null.
				fin = new FileInputStream(getPicture());
				bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int readed;
				// read returns -1 at end of file, which ends the loop; the whole picture is held
				// in memory as one byte array.
				while ((readed = fin.read(buffer)) > 0) {
					bout.write(buffer, 0, readed);
				}

				Bundle parameters = new Bundle();
				parameters.putString("access_token", mToken);
				parameters.putString("message",
						mComments.toString());
				parameters.putByteArray("picture",
						bout.toByteArray());

				// The picture bytes and the comment text are posted together to the photo graph
				// path.
				response = postOnFacebook(GRAPH_PATH_PHOTO, parameters);
			} catch (Exception e) {
				// Any exception is only logged, and the null response is reported as a failure in
				// onPostExecute.
				Log.e(TAG, e.toString());
			}

			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			
			try {
				// Exceptions from handling, such as a failing cast to SeaWolfActivity, are printed
				// so that the cleanup below still runs.
				handleFbResponse(result);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// The streams opened in doInBackground are closed here on the UI thread, whatever
				// the outcome.
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}
				if (bout != null) {
					try {
						bout.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}
				// Dismissing in finally means the dialog is removed even when handling threw.
				shareProgressDialog.dismiss();
			}
			

			// ShareActivity is notified after every Facebook attempt, successful or not, unlike
			// the Twitter task, which notifies it only on success.
			if (activity instanceof ShareActivity) {
				((ShareActivity) activity).postShareAction();
			}
			
			super.onPostExecute(result);
		}
	}

	/**
	 * Inner AsyncTask that uploads through twitterManager and reports through the outer activity
	 * and fields.
	 */
	public class TwitterSenderPhoto extends AsyncTask<Void, Void, Void> {

		private Editable comments;
		private TwitterException twitterException = null;
		private Context context;

		TwitterSenderPhoto(Context context, Editable comments) {
			this.comments = comments;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			shareProgressDialog = ProgressDialog.show(context, "", context
					.getString(R.string.waiting_share), true, false);

			if (activity instanceof ShareActivity) {
				((ShareActivity) activity).shouldSavePicture();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// uploadPhoto is given the current field value and its return value replaces it; a
			// null result counts as success in onPostExecute.
			twitterException = twitterManager.uploadPhoto(comments, twitterException);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed before any dialog from the result handling is shown.
			shareProgressDialog.dismiss();
			if (twitterException == null) {
				boolean isShareActivity = activity instanceof ShareActivity;
				if (!isShareActivity
						|| ((ShareActivity) activity).getShareMode() != ShareActivity.ShareMode.SEAWOLF_PICTURE_MODE) {
					deletePicture();
				}
				if (activity instanceof ShareActivity) {
					((ShareActivity) activity).postShareAction();
				}
				((SeaWolfActivity) activity).sendAnalyticsEvent("Working event",
						"Share", "Share on Twitter", -1L);
			} else {
				// Failures go through handleTwitterException, which also decides whether the
				// picture is deleted.
				handleTwitterException(twitterException);
			}
			super.onPostExecute(result);
		}
	}

	@SuppressLint("CommitPrefEdits")
	public void handleTwitterException(final TwitterException e) {
		// Posting to the UI thread lets callers on any thread use this; called from onPostExecute
		// it runs at once, since that is already the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String title = activity.getString(R.string.seawolf_alert);

				// Error code 186 gets the dedicated comment message; any other code gets the
				// generic Twitter error.
				if (e.getErrorCode() == 186) {
					Utils.showDialog(activity, title,
							activity.getString(R.string.alert_comment_too_long_tw),
							null, 0);
				} else {
					Utils.showDialog(activity, title,
							activity.getString(R.string.alert_error_tw),
							null, 0);
				}

				// As with Facebook failures, only a MapActivity deletes its picture here.
				if (activity instanceof MapActivity) {
					deletePicture();
				}
			}
		});

	}

	public void showTwitterLoginLayout() {
		// The button label follows the current login state before the panel is shown.
		if (twitterManager.isAlreadyLoggedIn()) {
			twitterLoginButton.setText("Log out");
		} else {
			twitterLoginButton.setText("Log in with Twitter");
		}

		// Hiding the Facebook panel first leaves only the Twitter panel visible.
		facebookLoginLayout.setVisibility(View.GONE);
		twitterLoginLayout.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("InflateParams")
	protected void sharePicture(final Context context, final ShareSender sender) {
		// Cancelled unconditionally, so showMultiShareSelectorDialog must have run before any
		// Facebook or Twitter share.
		multiShareDialog.cancel();
		View view = LayoutInflater.from(context).inflate(
				R.layout.share_comment_dialog, null);

		TextView shareDialogText = (TextView) view
				.findViewById(R.id.share_dialog_textview);
		shareDialogText.setPadding(3, 3, 3, 3);
		shareDialogText.setGravity(Gravity.CENTER);
		final EditText shareComment = (EditText) view
				.findViewById(R.id.comment_edittext);

		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setInverseBackgroundForced(true);
		ad.setTitle(context.getString(R.string.seawolf_alert)).setView(view);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The comment text is read only when OK is pressed, so it holds what the user
				// typed.
				Editable comments = shareComment.getText();
				if (sender == ShareSender.FACEBOOK) {
					// Null when the session callback has never stored a token; no login check is
					// made here, so that case is reported by handleFbResponse after the attempt.
					String token = preferences.getString("FACEBOOK_ACCESS_TOKEN", null);
					new FBSenderPhoto(context, token, comments)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else { // Twitter
					// Twitter checks the login before uploading and shows the not-logged-in dialog
					// instead of starting a task.
					if (twitterManager.isAlreadyLoggedIn()) {
						new TwitterSenderPhoto(context, comments)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						Utils.showDialog(activity, activity.getString(R.string.seawolf_alert),
								activity.getString(R.string.alert_not_logged_twitter), null, 5);

						// Matches the failure rule elsewhere: only a MapActivity deletes the
						// unshared picture.
						if (context instanceof MapActivity) {
							deletePicture();
						}
					}
				}
			}
		});
		ad.setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		// show can throw BadTokenException when the window is no longer valid; it is caught so the
		// app does not crash.
		try {
			ad.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}

	}

	public void showFacebookLoginLayout() {
		// Hiding the Twitter panel first leaves only the Facebook panel visible.
		twitterLoginLayout.setVisibility(View.GONE);
		facebookLoginLayout.setVisibility(View.VISIBLE);
	}

	public void showMultiShareSelectorDialog() {
		// A new dialog replaces the field on every call; no click listener is given to the
		// builder, so the dialog itself takes no action on a tap.
		multiShareDialog = new AlertDialog.Builder(activity)
				.setTitle("Share your breeze")
				.setAdapter(new MultiShareAdapter(activity), null).create();

		multiShareDialog.getListView().setItemsCanFocus(false);
		multiShareDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		multiShareDialog.show();
	}

	/**
	 * Shares the picture on facebook
	 */
	public void facebookShare() {
		sharePicture(activity, ShareSender.FACEBOOK);
	}

	/**
	 * Shares the picture on twitter
	 */
	public void twitterShare() {
		sharePicture(activity, ShareSender.TWITTER);
	}

	/**
	 * Shares the picture via email
	 */
	public void emailShare() {

		// Email and WhatsApp skip the comment dialog and go straight to an external activity.
		if (activity instanceof ShareActivity)
			((ShareActivity) activity).shouldSavePicture();

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("image/jpeg");
		// A single empty recipient is passed, so the email app opens with no address filled in.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.photo));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.email_body));
		// The attachment is a file URI built from the current pictureFile path.
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + pictureFile));
		// The request code brings control back to onActivityResult, which deletes the picture.
		activity.startActivityForResult(emailIntent, EMAIL_REQUEST_CODE);
		multiShareDialog.cancel();
	}

	/**
	 * Shares the picture via “WhatsApp”
	 */
	public void whatsAppShare() {

		if (activity instanceof ShareActivity)
			((ShareActivity) activity).shouldSavePicture();
		Intent whatsappIntent = new Intent();
		whatsappIntent.setAction(Intent.ACTION_SEND);
		whatsappIntent.setType("image/jpeg");
		whatsappIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sent_by_seawolf));
		whatsappIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file://" + pictureFile));
		// Restricting the package limits the targets to WhatsApp, and the chooser wraps that
		// single intent.
		whatsappIntent.setPackage("com.whatsapp");
		activity.startActivityForResult(Intent.createChooser(whatsappIntent,
				"Sharing Options"), WHATSAPP_REQUEST_CODE);
		multiShareDialog.cancel();
	}

	/**
	 * Saves the picture on the device. In case of success it returns true.
	 * Otherwise, it returns false.
	 * 
	 * @return <code>true</code> if the picture is saved correctly,
	 *         <code>false</code> otherwise
	 */
	public boolean savePicture() {
		// Starts true and becomes false only when an exception occurs.
		boolean result = true;

		// take and save the screenshot
		RelativeLayout savedView = (RelativeLayout) activity
				.findViewById(R.id.share_saved_frame);
		// The drawing cache must be enabled before getDrawingCache can return the rendered view.
		savedView.setDrawingCacheEnabled(true);
		// A new bitmap is made from the cache and becomes the one that is compressed and recycled.
		Bitmap toShareBitmap = Bitmap.createBitmap(savedView.getDrawingCache());

		FileOutputStream out;
		try {

			// The timestamp has 14 digits for day, month, four-digit year, hours, minutes and
			// seconds, so two saves in the same second share a name and the second write
			// overwrites the first file.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"ddMMyyyyHHmmss", Locale.getDefault());

			File seaWolfDirectory = new File(seaWolfFolderPath);

			// makes the app folder if it does not exist yet
			if (!seaWolfDirectory.exists()) {
				// mkdir creates only the final folder, which is enough because the external
				// storage root already exists.
				seaWolfDirectory.mkdir();
			}

			// Set before the write, so getPicture returns this new path from here on.
			pictureFile = new File(seaWolfFolderPath, activity
					.getString(R.string.app_name)
					+ "_"
					+ simpleDateFormat.format(new Date(System
							.currentTimeMillis())) + ".jpg");
			out = new FileOutputStream(pictureFile);

			// compress the snapshot in jpg format and output it
			toShareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Recycled right after compression, since the bitmap is no longer needed once the JPEG
			// is written.
			toShareBitmap.recycle();
			out.flush();
			out.close();
			savedView.setDrawingCacheEnabled(false);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Captures the map, draws the overlay view on top of it, saves the result
	 * and shows the share selector dialog
	 */
	public void captureMapScreen() {

		// The snapshot is taken asynchronously; all saving and the selector dialog happen later in
		// this callback, so the file does not exist yet when captureMapScreen returns.
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			Bitmap mapBitmap, backBitmap;
			FileOutputStream out;

			@Override
			public void onSnapshotReady(Bitmap snapshot) {

				try {
					RelativeLayout savedView = (RelativeLayout) activity
							.findViewById(R.id.share_saved_frame);
					savedView.setDrawingCacheEnabled(true);
					backBitmap = savedView.getDrawingCache();

					mapBitmap = snapshot;

					// The result takes the size and config of the overlay view; the map is drawn
					// first at the origin with an identity matrix, so the overlay sits on top and
					// any map area beyond the overlay size is clipped.
					Bitmap toShareBitmap = Bitmap.createBitmap(
							backBitmap.getWidth(), backBitmap.getHeight(),
							backBitmap.getConfig());
					Canvas canvas = new Canvas(toShareBitmap);
					canvas.drawBitmap(mapBitmap, new Matrix(), null);
					// The snapshot is recycled once it has been drawn onto the canvas.
					snapshot.recycle();

					canvas.drawBitmap(backBitmap, 0f, 0f, null);
					backBitmap.recycle();

					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"ddMMyyyyHHmmss", Locale.getDefault());
					File seaWolfDirectory = new File(seaWolfFolderPath);

					// makes the app folder if it does not exist yet
					if (!seaWolfDirectory.exists()) {
						seaWolfDirectory.mkdir();
					}

					// Same naming and folder rules as savePicture.
					pictureFile = new File(seaWolfFolderPath, activity
							.getString(R.string.app_name)
							+ "_"
							+ simpleDateFormat.format(new Date(System
									.currentTimeMillis())) + ".jpg");
					out = new FileOutputStream(pictureFile);

					// compress the snapshot in jpg format and output it
					toShareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					toShareBitmap.recycle();
					out.flush();
					out.close();
					savedView.setDrawingCacheEnabled(false);
					// The selector dialog opens only after the file is written, so the share
					// methods always find a saved picture.
					showMultiShareSelectorDialog();
				} catch (Exception e) {
					// On failure no dialog is shown and the user gets no selector.
					e.printStackTrace();
				}
			}
		};

		((MapActivity) activity).getMap().snapshot(callback);
	}

	/**
	 * Gets the saved picture
	 * 
	 * @return the saved picture
	 */
	public File getPicture() {
		// Null until a save or setPicture, and still holding the path after the file has been
		// deleted.
		return pictureFile;
	}

	/**
	 * Sets the picture in the share manager
	 * 
	 * @param picture
	 *            the picture to set
	 */
	public void setPicture(File picture) {
		// Lets a caller share an existing file instead of a new capture; deletePicture will remove
		// that file on the paths that delete.
		pictureFile = picture;
	}

	/**
	 * Handles the on activity results
	 * 
	 * @param requestCode
	 *            the result request code
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the intent that carries the result data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code not listed is ignored.
		switch (requestCode) {
		case 1982:
			// Facebook login code
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(activity,
						requestCode, resultCode, data);
			}
			break;
		case EMAIL_REQUEST_CODE:
			// Deletes regardless of resultCode, so the file goes even when the user backs out of
			// the email app.
			deletePicture();
			break;
		case WHATSAPP_REQUEST_CODE:
			deletePicture();
			break;
		}

	}

	/**
	 * Delete the picture saved
	 */
	private void deletePicture() {
		File picture = getPicture();
		// Both checks let this run safely before any save or after an earlier deletion.
		if (picture != null && picture.exists()) {
			// The return value of delete is ignored, and pictureFile is not cleared.
			picture.delete();
		}
	}
}
