/*
 * Adds the current user as a collaborator on a shared note, then runs an incremental sync so that
 * the note exists locally before it is opened. doInBackground calls startCollaborate, and only
 * when that returns an OK code does it fetch changes since the stored sync time. onPostExecute
 * passes both codes to AddSharedNote.handleStatus. It opens the note only if the sync succeeded,
 * and shows a purchase dialog for the two premium ids that startCollaborate can return instead of
 * a status.
 */
package talvevex.talvevexNotesADC.serversync.getshared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.serversync.LoginException;
import talvevex.talvevexNotesADC.serversync.TalvevexServerAPI;
import talvevex.talvevexNotesADC.serversync.SendHttp;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.AskCollaboratePurchaseDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Adds the user as collaborator on the note, then syncs.
 * 
 */
public class StartCollaborateAsynctask extends AsyncTask<Void, Void, Void> {
	protected static final String TAG = "StartCollaborateAsynctask";

	AddSharedNote addSharedNote;
	Activity activity;
	final ProgressDialog progressDialog;
	String hash;
	String folder;

	/**
	 * status holds the collaborate result, which may be a SyncResult code or the server id 200 or
	 * 201. syncStatus and isSyncOk are only set when the collaborate step succeeded; otherwise
	 * isSyncOk stays false and the note is not opened.
	 */
	int status;
	int syncStatus;
	boolean isSyncOk;

	public StartCollaborateAsynctask(AddSharedNote addSharedNote, Activity activity, String hash,
			String folder) {
		this.addSharedNote = addSharedNote;
		this.activity = activity;
		this.hash = hash;
		this.folder = folder;
		progressDialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(R.string.please_wait_with_dots);
		progressDialog.show();
	}

	/**
	 * Static and context-based, so it can run without this task. It posts the chosen folder name
	 * as the only form field. HTTP status codes map to results the same way as in the download
	 * task: 200 continues, 401 is authentication failure, and anything else is a server error.
	 */
	public static int startCollaborate(Context context, String hash, String folder)
			throws IOException, LoginException {

		String url = "https://api.cloudsync.example/api2/notes/collaborate/" + hash;

		ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>(1);
		data.add(new BasicNameValuePair("folder", folder));

		HttpResponse response = SendHttp.getInstance(context).sendPostParametersBodyWithLogin(url,
				null,
				data);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch (statusCode) {
		case HttpStatus.SC_OK:
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statusCode);
			return SyncResult.STATUS_AUTHENTICATION_FAILED;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statusCode);
			return SyncResult.STATUS_SERVER_ERROR;
		default:
			Log.e(TAG, "Unexpected statuscode: " + statusCode);
			SendHttp.printEntity(entity, statusCode);
			return SyncResult.STATUS_SERVER_ERROR;
		}

		if (entity == null) {
			Log.e(TAG, "HttpEntity was null! Aborting!");
			return SyncResult.STATUS_SERVER_ERROR;
		}
		String returnData = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();

		// An HTTP 200 can still carry a refusal. A body such as {"id":201} makes this method
		// return 201 instead of OK. Any other id, a body without "id", or a body that fails to
		// parse as JSON all fall through to STATUS_OK.
		try {
			JSONObject serverResponse = new JSONObject(returnData);

			// Check if there was a problem adding new collaborate.
			if (!serverResponse.isNull("id")) {
				final int id = serverResponse.getInt("id");
				switch (id) {

				// The creator is not premium.
				case 200:
					return id;

				// You are not premium.
				case 201:
					return id;

				default:
					Log.e(TAG, "Unknown id: " + id);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return SyncResult.STATUS_OK;
	}

	/**
	 * A JSONException here can only come from the sync call, because startCollaborate handles its
	 * own JSON errors. The timestamp defaults to 0 when none is stored, which passes 0 as the
	 * starting point for the sync.
	 */
	@Override
	protected Void doInBackground(Void... v) {
		try {
			status = startCollaborate(activity, hash, folder);

			isSyncOk = false;
			if (status == SyncResult.STATUS_OK || status == SyncResult.STATUS_OK_CHANGE_HAPPENED) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(activity.getApplicationContext());
				long lastSync = preferences.getLong("online_sync_timestamp", 0);

				syncStatus = TalvevexServerAPI
						.getInstance(activity).getNewSince(preferences, lastSync).status;
				isSyncOk = syncStatus == SyncResult.STATUS_OK
						|| syncStatus == SyncResult.STATUS_OK_CHANGE_HAPPENED;
			} else {
				Log.e(TAG, "addCollaborated failed to add collaborator");
			}
		} catch (JSONException e) {
			// The error dialog is shown from onPostExecute on the UI thread.
			status = SyncResult.STATUS_SERVER_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = SyncResult.STATUS_NETWORK_ERROR;
			e.printStackTrace();
		} catch (LoginException e) {
			status = SyncResult.STATUS_NOT_LOGGED_IN;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Example: status 201 makes handleStatus log an unknown status and return false. syncStatus is
	 * not checked, isSyncOk is still false, so the note is not opened, and the must-be-premium
	 * dialog is shown. With status OK and a failed sync, the error dialog comes from the second
	 * handleStatus call.
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		if (addSharedNote.handleStatus(status)) {
			addSharedNote.handleStatus(syncStatus);
		}

		if (isSyncOk) {
			addSharedNote.finishAndShowNewNote();
		} else {
			Log.e(TAG, "addCollaborated failed to sync");
		}

		if (status == 200) {
			AskCollaboratePurchaseDialog.showCreatorOfNoteMustBePremium(activity, true);
		} else if (status == 201) {
			AskCollaboratePurchaseDialog.showMustBePremiumToCollaborate(activity, true);
		}
	}
}
