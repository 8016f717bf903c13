/*
 * Asks the server to stop sharing one note and, on success, clears the matching local share flag
 * and tells list screens to reload that note. onPreExecute shows a progress dialog, doInBackground
 * calls stopShare, which sets status and the stoppedShare result, and onPostExecute reads both on
 * the UI thread to update the database or show an error. Status 2 means a server error, 3 a
 * network error, 4 an HTTP 401 and 5 a login failure.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StopShareAsynctask extends AsyncTask<Void, Void, Void> {
	final Activity parent;
	final ProgressDialog progressDialog;
	long created;
	int editLevel;
	/**
	 * Starts at 0 and stays 0 unless stopShare or an exception handler sets an error code.
	 */
	int status;
	boolean stoppedShare;

	final static String TAG = "StopShareAsynctask";

	public StopShareAsynctask(Activity activity, long created, int editLevel) {
		this.parent = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.please_wait_with_dots);
		this.created = created;
		this.editLevel = editLevel;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {

			// On a new task status is still 0 here, so stopShare runs.
			if (status == 0
					|| status == 1) {

				stoppedShare = stopShare();

			}
		} catch (ParseException e) {
			status = 2;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (IOException e) {
			status = 3;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (LoginException e) {
			status = 5;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		} catch (JSONException e) {
			status = 2;
			e.printStackTrace();
			NotesTracker.trackException(parent, e);
		}

		return null;
	}

	/**
	 * Sends the note's created value and edit level with login and returns true only for a 200
	 * reply with a body; every other path sets status and returns false.
	 */
	private boolean stopShare() throws ParseException, IOException,
			LoginException, JSONException {
		
		String requestUrl = "https://api.notes-sync.example/api2/notes/stopshare";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("created", String
				.valueOf(this.created)));
		params.add(new BasicNameValuePair("edit_level", String
				.valueOf(this.editLevel)));

		HttpResponse response = SendHttp.getInstance(parent)
		.sendPostParametersBodyWithLogin(requestUrl, null, params);

		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch (statusCode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statusCode);
			this.status = 2;
			return false;
		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statusCode);
			this.status = 4;
			return false;
		case HttpStatus.SC_OK:
			if (entity != null) {
				String responseBody = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();

				JSONObject jsonObject = new JSONObject(responseBody);
				// A nonzero "lei" makes the local list's last-edited value go up through
				// DBoperations.
				if(jsonObject.getInt("lei") != 0){
					DBoperations db = DBoperations.getInstance(parent);
					db.updateListIncreaseLastEdited(created);
				}
				return true;
			} else {
				Log.e(TAG, "HttpEntity was null! Aborting!");
				this.status = 2;
				return false;
			}
		default:
			Log.e(TAG, "Unexpected statuscode: " + statusCode);
			SendHttp.printEntity(entity, statusCode);
			this.status = 2;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		switch (status) {
		case 0:
			// stoppedShare can be false with status 0 only if stopShare never returned true, so
			// the fixed 500 text reports that.
			if (!stoppedShare) {
				Toast.makeText(
						parent,
						parent.getString(R.string.syncing_failed) + " "
								+ HttpStatus.SC_INTERNAL_SERVER_ERROR,
						Toast.LENGTH_SHORT).show();
			} else {
				
				// edit level 16 = public share, 20 = collaborate
				Boolean isPublic = this.editLevel == 16 ? false : null;
				// Example: editLevel 16 gives isPublic false and isCollaborating null, so only the
				// public flag is cleared; any level other than 16 or 20 passes null for both.
				Boolean isCollaborating = this.editLevel == 20 ? false : null;
				DBoperations db = DBoperations.getInstance(parent);
				db.updateShare(created, null, isPublic, isCollaborating, null);
				
				Intent broadcastIntent = new Intent(
						"talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
				broadcastIntent.putExtra("listPosition", new long[] { created });
				parent.sendBroadcast(broadcastIntent);
			}

			break;
		case 3:
			showErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.network_error));
			break;
		case 2:
			showErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			break;
		case 4:
			showErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_auth_problem));
			break;
		// A LoginException asks the user to sign in again, unlike the 401 case, which shows the
		// general auth message.
		case 5:
			showErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_sign_in_again));
			break;
		default:
			Log.e(TAG, "Unknown status: " + status);
			break;
		}

		// Dismisses after every branch so the dialog never outlives the task.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
