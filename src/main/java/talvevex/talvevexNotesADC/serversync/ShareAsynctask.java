/*
 * Shares one note by first uploading it and then asking the server for a share hash, all on a
 * background thread, and afterwards records the new share type locally and hands the preview link
 * to the user. The constructor stores first-use timestamps and builds the progress dialog, which
 * onPreExecute shows and onPostExecute dismisses. doInBackground and requestShareHash both write
 * the status field and shareHash, and onPostExecute reads them on the UI thread to pick the
 * outcome. A status of 0 or 1 means the upload passed, 2 to 5 map to server, network, auth and
 * login failures, and 6 means a premium account is needed.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.views.AskCollaboratePurchaseDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAsynctask extends AsyncTask<Void, Void, Void> {
	final Activity parent;
	final ProgressDialog progressDialog;
	final long created;
	final int editLevel;
	final int sharedType;
	final boolean copyResultToClipboardOnly;
	/**
	 * Set first by uploadLists, then overwritten by requestShareHash or an exception handler;
	 * onPostExecute switches on the final value.
	 */
	int status;
	/**
	 * Stays null unless the server answered 200 with a body, so a null here with status 0 or 1
	 * means the share request itself failed.
	 */
	String shareHash;

	final static String TAG = "ShareAsynctask";

	public ShareAsynctask(Activity activity, SharedPreferences preferences,
			long created, int editLevel, int sharedType,
			boolean copyResultToClipboardOnly) {
		this.parent = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.please_wait_with_dots);
		this.created = created;
		this.editLevel = editLevel;
		this.sharedType = sharedType;
		this.copyResultToClipboardOnly = copyResultToClipboardOnly;
		
		// 1 = public share, 2 = collaborate
		if(sharedType == 1){
			// Writes each timestamp once, only while it is still 0; commit writes synchronously
			// before the task starts.
			if(preferences.getLong("started_using_share_ms", 0) == 0){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("started_using_share_ms", System.currentTimeMillis());
				editor.commit();
			}
		} else if (sharedType == 2){
			if(preferences.getLong("started_using_collaborate_ms", 0) == 0){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("started_using_collaborate_ms", System.currentTimeMillis());
				editor.commit();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
	
		try {
			/*
			 * Upload first.
			 */
			ArrayList<Long> uploadList = new ArrayList<Long>();
			uploadList.add(created);
			// The note must reach the server before it can be shared, so the share request runs
			// only when this returns 0 or 1.
			status = TalvevexServerAPI.getInstance(parent).uploadLists(uploadList);

			/*
			 * Share.
			 */
			if (status == 0
					|| status == 1) {

				this.shareHash = requestShareHash();
			}
		} catch (ParseException e) {
			// ParseException and JSONException both count as a server error (2), IOException as a
			// network error (3), LoginException as 5.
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
	 * Posts the note's created value and edit level with login, then maps the HTTP code to a
	 * status and returns the hash, or null on any non-200 reply or missing body.
	 */
	private String requestShareHash() throws ParseException, IOException,
			LoginException, JSONException {

		String requestUrl = "https://api.notes-sync.example/api2/notes/sharenote";
		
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
			String responseMessage = SendHttp.printEntity(entity, statusCode);
			// Only this exact message body turns a 500 into status 6, which onPostExecute turns
			// into the premium purchase dialog instead of an error dialog.
			if (responseMessage != null
					&& responseMessage.equals("Premium account required")) {
				Log.e(TAG, "Premium account required");
				this.status = 6;

			} else {
				Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
				this.status = 2;
			}
			return null;
		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statusCode);
			this.status = 4;
			return null;
		case HttpStatus.SC_OK:
			if (entity != null) {
				String responseBody = EntityUtils.toString(entity, "UTF-8");
				// Releases the entity's stream once the body has been read into a string.
				entity.consumeContent();

				JSONObject jsonObject = new JSONObject(responseBody);
				// A nonzero "lei" makes the local list's last-edited value go up through
				// DBoperations.
				if(jsonObject.getInt("lei") != 0){
					DBoperations db = DBoperations.getInstance(parent);
					db.updateListIncreaseLastEdited(created);
				}
				
				// Throws JSONException if "h" is absent, which doInBackground turns into status 2.
				return jsonObject.getString("h");
			} else {
				Log.e(TAG, "HttpEntity was null! Aborting!");
				this.status = 2;
				return null;
			}
		default:
			Log.e(TAG, "Unexpected statuscode: " + statusCode);
			SendHttp.printEntity(entity, statusCode);
			this.status = 2;
			return null;
		}

	}

	@Override
	protected void onPostExecute(Void v) {
		// Status 1 is treated exactly like 0; statuses other than those handled here are only
		// logged.
		switch (status) {
		case 0:
		case 1:
			
			/*
			 * If the request returned an error, shareHash is null.
			 */
			if(shareHash == null){
				// The message shows the number 500 whatever the failure was, since shareHash is
				// null for every failed share request.
				Toast.makeText(
						parent,
						parent.getString(R.string.syncing_failed) + " "
								+ HttpStatus.SC_INTERNAL_SERVER_ERROR,
						Toast.LENGTH_SHORT).show();
			} else {
				DBoperations dbop = DBoperations.getInstance(parent);
				int currentStoredSharedType = dbop.getSharedType(created);
				
				/*
				 * Collaborating is the "most premium" sharing of them all, so
				 * nothing is changed if we are already collaborating or the
				 * stored share type is the requested one.
				 */
				if(currentStoredSharedType != 3 && currentStoredSharedType != sharedType) {
					// Worked example: stored 1, requested 2 gives isPublic null and isCollaborate
					// true plus the collaborate text, so updateShare leaves the public flag as is;
					// stored -1, requested 2 gives addShare(created, 24, false, true, text).
					if(currentStoredSharedType != 0 &&
							currentStoredSharedType != -1){
						// already in db, but we're changing the sharetype
						String initialCollaborator = null;
						if(sharedType == 2 && currentStoredSharedType == 1){
							initialCollaborator = getInitialCollaborateText();
						}
						// A null flag is passed instead of false, so switching types only sets the
						// requested flag.
						Boolean isPublic = sharedType == 1 ? true : null;
						Boolean isCollaborate = sharedType == 2 ? true : null;
						dbop.updateShare(created, null, isPublic, isCollaborate, initialCollaborator);
					} else {
						
						String initialCollaborator = null;
						if( (sharedType == 2 || sharedType == 3) ){
							initialCollaborator = getInitialCollaborateText();
						}
						
						// -1: no share entry stored yet
						if(currentStoredSharedType == -1){
							dbop.addShare(created, 24, sharedType == 1, sharedType == 2, initialCollaborator);
						} else {
							dbop.updateShare(created, null, sharedType == 1, sharedType == 2, initialCollaborator);
						}
					}
					
					// Sent only when the local share record changed, so list screens reload just
					// this note.
					Intent broadcastIntent = new Intent(
							"talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
					broadcastIntent.putExtra("listPosition", new long[] { created });
					parent.sendBroadcast(broadcastIntent);
				}
				
				// In both branches the link is the preview address with the hash appended; the
				// send path adds it after the localized body.
				if(copyResultToClipboardOnly){
					copyToClipboard("https://notes-sync.example/preview/" + shareHash);
				} else {
					String subject = "";
					String body = "";
					
					if(sharedType == 2){
						subject = parent.getString(R.string.email_collaborated_title) + "\n\n";
						body = parent.getString(R.string.email_collaborated_body) + "\n\n";
					} else if(sharedType == 1){
						subject = parent.getString(R.string.email_shared_subject) + "\n\n";
						body = parent.getString(R.string.email_shared_body) + "\n\n";
					}
					
					shareIntent(subject, body 
							+ " https://notes-sync.example/preview/" + shareHash);
				}
			}
			
			break;
		case 3:
			showErrorDialog(
					parent.getString(R.string.error),
					parent.getString(R.string.network_error));
			break;
		case 2:
			showErrorDialog(
					parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			break;
		case 4:
			showErrorDialog(
					parent.getString(R.string.error),
					parent.getString(R.string.error_auth_problem));
			break;
		case 5:
			showErrorDialog(
					parent.getString(R.string.error),
					parent.getString(R.string.error_auth_problem));
			break;
		case 6:
			
			AskCollaboratePurchaseDialog.showMustBePremiumToCollaborate(parent, false);
			
			break;
		default:
			Log.e(TAG, "Unknown status: " + status);
			break;
		}
		
		// Runs after every status branch so the dialog never stays on screen.
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void copyToClipboard(String text){
		ClipboardManager clipboard = (ClipboardManager) parent.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		Toast.makeText(parent, parent.getString(R.string.url_copied), Toast.LENGTH_SHORT).show();
	}
	
	private void shareIntent(String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}

		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT,
					subject);
		}

		this.parent.startActivity(Intent.createChooser(intent,
				this.parent.getString(R.string.choose_app)));
	}
	
	/**
	 * Returns the localized prefix followed by the "you" string wrapped in bold tags, used as the
	 * first collaborator text.
	 */
	private String getInitialCollaborateText(){
		return this.parent
		.getString(R.string.collaborating_with_part1)
		+ " <b>"
		+ this.parent
		.getString(R.string.you) + "</b>";
	}
	
	/**
	 * The OK button has no listener, so pressing it only closes the dialog.
	 */
	private void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
