/*
 * Implements a remote deactivation check kept in SharedPreferences. While "IDholder" is true,
 * which is its default, checkValidation only starts TalvevexValidation in the background; that
 * task posts an identifier to a server and stores IDholder false on a DEACTIVATE reply or a
 * lastCheck time on an ACTIVE reply. Once IDholder is false, each call sets a deadline in
 * "lastListID" if none exists, then shows a warning with the remaining time or a blocking dialog
 * that finishes the activity. The activity and editor are shared with the task, and the deadline
 * put in checkValidation reaches storage only when a commit on that same editor happens.
 */
package talvevex.talvevexNotesADC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.serversync.SendHttp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Class for validating the apk and showing an alert if the validation times
 * doesn't match.
 * 
 */
public class Validation {

	/**
	 * Server replies are compared against these tokens exactly; any other reply changes nothing.
	 */
	public static final String ACTIVE = "nuqAsP7m";
	public static final String DEACTIVATE = "spu5rasT";

	Activity activity;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	protected static final String TAG = "Validation";

	public Validation(Activity a, SharedPreferences pref,
			SharedPreferences.Editor editor) {
		this.activity = a;
		this.pref = pref;
		this.editor = editor;
	}

	/**
	 * Checks if this version is valid and displays the appropriate alert on
	 * certain cases. If no deactivation time is stored yet, it is set to two
	 * days from now.
	 * 
	 * @param now
	 *            Current time in milliseconds
	 * @return whether this version is disabled
	 */
	public boolean checkValidation(long now) {
		// A fresh install has no "IDholder" entry, so it takes the server-check branch.
		if (!pref.getBoolean("IDholder", true)) {
			long lastListID = pref.getLong("lastListID", -1);
			// -1 marks that no deadline has been stored yet; for example, now = 1,000,000 gives a
			// deadline of 173,800,000.
			if (lastListID == -1) {
				// two days in milliseconds
				lastListID = now + 172800000L;
				editor.putLong("lastListID", lastListID);
			}
			// Shared by both dialogs, so the inactive and the warning alert open the same store
			// page.
			final DialogInterface.OnClickListener onClickMarketListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.mobisleapps.notespro"));
					try {
						activity.startActivity(i);
					} catch (ActivityNotFoundException e) {
						NotesTracker.trackException(activity, e);
						Toast.makeText(activity,
								"No application found to follow link with", 1)
								.show();
					}
				}
			};
			// Blocks only strictly after the deadline; when now equals the deadline, the warning
			// is shown with zero time left.
			if (now > lastListID) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.inactivated));
				builder.setMessage(activity
						.getString(R.string.this_version_is_disabled));
				builder.setNeutralButton(
						activity.getString(R.string.go_to_market),
						onClickMarketListener);
				builder.setIcon(R.drawable.ic_dialog_alert);
				Dialog dialog = builder.create();

				// Any way of closing the dialog finishes the activity, so the user cannot continue
				// past this alert.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						activity.finish();
					}
				});
				dialog.show();
				// This is the only path that reports the version as disabled.
				return true;
			} else {
				// Remaining time is the deadline minus now; for example, 173,800,000 − 100,000,000
				// = 73,800,000 ms is handed to DateCreater for display.
				String timeToUpdateWithStamp = DateCreater.msToTimeStamp(
						activity, lastListID - now);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.time_to_update));
				builder.setMessage(activity
						.getString(R.string.soon_this_version_of_talvevexNotes_will_be_deactivated)
						+ timeToUpdateWithStamp);
				// A null listener makes OK simply dismiss the warning and leaves the activity
				// running.
				builder.setPositiveButton(R.string.ok, null);
				builder.setNegativeButton(
						activity.getString(R.string.go_to_market),
						onClickMarketListener);
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.show();
			}
		} else {
			// The server reply arrives later and does not affect this call's return value.
			ASyncTaskHelper.executeInParallell(new TalvevexValidation());
		}
		// Reached after the warning or after starting the server check, both of which leave the
		// app usable.
		return false;
	}

	/**
	 * Check the server if we have valid response or not.
	 * 
	 */
	private class TalvevexValidation extends AsyncTask<Void, Integer, Void> {
		/**
		 * Written on the background thread and read in onPostExecute on the main thread; it stays
		 * null when the request fails.
		 */
		String response = null;

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(SendHttp.rebase(activity,
					"http://validation-server.example/Deactivator"));
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs
						.add(new BasicNameValuePair("ID", "talvevexNotes_v3.0.0"));
				// The form body carries a single ID pair naming this build.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse execute = httpclient.execute(httppost);
				HttpEntity entity = execute.getEntity();
				response = EntityUtils.toString(entity);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				NotesTracker.trackException(activity, e);

			} catch (IOException e) {
				e.printStackTrace();
				NotesTracker.trackException(activity, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (response != null && !"".equals(response)) {
				// Skips HTML bodies where characters at indexes 1 through 6 spell "<html>", such
				// as a page that begins with one newline.
				if (response.length() > 7
						&& response.subSequence(1, 7).equals("<html>")) {
					return;
				}
				// Only the ACTIVE branch uses this timestamp.
				long now = System.currentTimeMillis();
				if (DEACTIVATE.equals(response)) {
					// Committing here also saves anything pending on the shared editor, such as a
					// deadline put by checkValidation.
					editor.putBoolean("IDholder", false);
					editor.commit();
				} else if (ACTIVE.equals(response)) {
					editor.putLong("lastCheck", now);
					editor.commit();
				}
			}
			super.onPostExecute(result);
		}
	}

}
