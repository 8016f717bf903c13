/*
 * Uploads one list to the server on the base sync thread and reports failures to the user. doTask
 * runs only when a login cookie is stored, sends the single list position to uploadLists and
 * stores its result, or a SyncResult error code when an exception is caught, in status.
 * onPostExecute runs the base handling and then shows a toast for server or network errors, or the
 * auth dialog for authentication or login failures; STATUS_OK shows nothing.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;

import org.json.JSONException;

public class UploadDataThread extends TalvevexSyncThread {

	long listPosition;

	protected static final String TAG = "UploadDataThread";

	public UploadDataThread(Activity activity, SharedPreferences preferences,
			long listPosition, boolean manuallyStarted, boolean showToastMsg, CloudSyncIcon cloudSyncIcon) {
		super(activity, preferences, manuallyStarted, showToastMsg, cloudSyncIcon);

		this.listPosition = listPosition;
	}

	@Override
	protected void doTask(boolean showToastMsg) {
		// With no stored cookie the upload is skipped and status keeps whatever the base class
		// set.
		if (preferences.getString("talvevexCookieValue", null) == null) {
			this.inProgress = false;
			Log.e(TAG, "ABORTING!");
			return;
		}

		this.inProgress = true;
		showProgressbar();
		
		try {
			ArrayList<Long> listPositionsToUpload = new ArrayList<Long>();
			listPositionsToUpload.add(listPosition);
			// The API result is used directly as the status code that onPostExecute switches on.
			this.status = talvevexServerAPI.uploadLists(listPositionsToUpload);
		} catch (IOException e) {
			e.printStackTrace();
			NotesTracker.trackException(this.activity, e);
			this.status = SyncResult.STATUS_NETWORK_ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
			NotesTracker.trackException(this.activity, e);
			this.status = SyncResult.STATUS_SERVER_ERROR;
		} catch (LoginException e) {
			e.printStackTrace();
			NotesTracker.trackException(this.activity, e);
			this.status = SyncResult.STATUS_NOT_LOGGED_IN;
		}

		this.inProgress = false;
	}

	/**
	 * showDialog can throw IllegalArgumentException, which is caught and logged so a failed dialog
	 * does not end the task with a crash.
	 */
	private void showAuthErrorDialog(Activity activity) {
		try{
			// 1: authentication error dialog
			activity.showDialog(1);
		} catch(IllegalArgumentException e){
			Log.d(TAG, "show dialog failed");
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		switch (status) {
		case SyncResult.STATUS_OK:
			break;
		case SyncResult.STATUS_SERVER_ERROR:
			Toast.makeText(activity,
					activity.getString(R.string.syncing_failed) + " "
							+ activity.getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
			break;
		case SyncResult.STATUS_NETWORK_ERROR:
			Toast.makeText(activity,
					activity.getString(R.string.syncing_failed) + " "
							+ activity.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
			break;
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			showAuthErrorDialog(activity);
			break;
		// Both authentication failure and not being logged in lead to the same dialog.
		case SyncResult.STATUS_NOT_LOGGED_IN:
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			showAuthErrorDialog(activity);
			break;
		// Any other status, including other success codes, is only logged.
		default:
			Log.e(TAG, "Unknown status: " + status);
			break;
		}
	}
}
