/*
 * Downloads a shared note's preview as JSON on a background thread while a progress dialog is
 * shown. doInBackground leaves a SyncResult code in status, either from the HTTP status mapping or
 * from a caught exception. On success it passes the parsed object to AddSharedNote before
 * returning. onPostExecute runs on the UI thread and, depending on status, continues
 * AddSharedNote's flow by asking for a folder or shows AddSharedNote's fatal error dialog.
 */
package talvevex.talvevexNotesADC.serversync.getshared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.serversync.LoginException;
import talvevex.talvevexNotesADC.serversync.SendHttp;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Downloads the note.
 * 
 */
public class GetSharedNoteAsynctask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetSharedNoteAsynctask";

	final Activity parent;
	final ProgressDialog progressDialog;
	final AddSharedNote addSharedNote;
	final String hash;

	/**
	 * Written in the background and read in onPostExecute; AsyncTask ensures the write happens
	 * before onPostExecute runs.
	 */
	int status;
	long created;

	public GetSharedNoteAsynctask(Activity parent, AddSharedNote addSharedNote, String hash) {
		this.parent = parent;
		this.addSharedNote = addSharedNote;
		this.hash = hash;
		progressDialog = new ProgressDialog(parent);
	}

	/**
	 * Shown on the UI thread before the request starts, and closed in onPostExecute on every
	 * outcome.
	 */
	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(R.string.please_wait_with_dots);
		progressDialog.show();
	}

	/**
	 * Exceptions become status codes here rather than propagating. Parse and JSON failures count
	 * as server errors, IO failures as network errors and a login failure as not logged in. Each
	 * exception is also reported to the tracker.
	 */
	@Override
	protected Void doInBackground(Void... v) {
		try {
			getSharedNote();
		} catch (ParseException e) {
			status = SyncResult.STATUS_SERVER_ERROR;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (IOException e) {
			status = SyncResult.STATUS_NETWORK_ERROR;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (LoginException e) {
			status = SyncResult.STATUS_NOT_LOGGED_IN;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (JSONException e) {
			status = SyncResult.STATUS_SERVER_ERROR;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		}
		return null;
	}

	/**
	 * Sends an authenticated POST with no headers or body to the preview endpoint for the hash.
	 * Only HTTP 200 continues. 401 maps to authentication failed, and 500 or any other code to
	 * server error, after the body is logged. The return value is always null; the result travels
	 * through status and setServerResponse.
	 */
	private String getSharedNote() throws ParseException, IOException, LoginException,
			JSONException {
		String url = "https://api.cloudsync.example/api2/notes/preview/" + hash;
		HttpResponse response = SendHttp.getInstance(parent).sendPostParametersBodyWithLogin(url,
				null,
				null);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch (statusCode) {
		case HttpStatus.SC_OK:
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statusCode);
			status = SyncResult.STATUS_AUTHENTICATION_FAILED;
			return null;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statusCode);
			status = SyncResult.STATUS_SERVER_ERROR;
			return null;
		default:
			Log.e(TAG, "Unexpected statuscode: " + statusCode);
			SendHttp.printEntity(entity, statusCode);
			status = SyncResult.STATUS_SERVER_ERROR;
			return null;
		}

		if (entity == null) {
			Log.e(TAG, "HttpEntity was null! Aborting!");
			status = SyncResult.STATUS_SERVER_ERROR;
			return null;
		}
		// The body is read as UTF-8 before the entity is consumed.
		String returnData = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();
		// status is set to OK before parsing. If the body is not valid JSON, the JSONException
		// escapes to doInBackground, which overwrites status with a server error, and
		// setServerResponse is never called.
		status = SyncResult.STATUS_OK;

		JSONObject serverResponse = parseResponse(returnData);
		addSharedNote.setServerResponse(serverResponse);
		return null;
	}

	private JSONObject parseResponse(String returnData) throws JSONException {
		return new JSONObject(returnData);
	}

	/**
	 * Only OK moves on to the folder choice. Authentication failed and not logged in both show the
	 * same sign-in problem message.
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		switch (status) {
		case SyncResult.STATUS_OK:
			addSharedNote.queryForFolder();
			break;
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			addSharedNote.showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_auth_problem));
			break;
		case SyncResult.STATUS_NETWORK_ERROR:
			addSharedNote.showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.network_error));
			break;
		case SyncResult.STATUS_NOT_LOGGED_IN:
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			addSharedNote.showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_auth_problem));
			break;
		case SyncResult.STATUS_SERVER_ERROR:
			addSharedNote.showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			break;
		default:
			Log.e(TAG, "unknown status: " + status);
			break;
		}
	}
}
