/*
 * Fetches an invite code from the server on a background thread, then opens a share chooser with
 * an invite message and a registration link built from that code. The constructor creates a
 * progress dialog, and onPreExecute shows it. doInBackground stores the outcome in statuscode:
 * either the HTTP status, or 3 for a network failure, or 5 for a login failure. It keeps the body
 * in response only on a 200 that has a body. onPostExecute, on the UI thread, dismisses the dialog
 * and uses statuscode to choose between sharing and an error toast.
 */
package talvevex.talvevexNotesADC.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.serversync.LoginException;
import talvevex.talvevexNotesADC.serversync.SendHttp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class InviteFriendsThread extends AsyncTask<Void, Void, Void> {

	final Activity activity;
	final ProgressDialog progressDialog;
	int statuscode;
	static final String TAG = "InviteFriendsThread";
	/**
	 * Null unless the server answered 200 with a body; only the SC_OK branch of onPostExecute
	 * reads it.
	 */
	String response;

	public InviteFriendsThread(Activity activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.please_wait_with_dots);

	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// No body parameters are sent; the status of the reply selects a branch below, and
			// exceptions are mapped to codes in the catch blocks.
			HttpResponse httpResponse = SendHttp.getInstance(activity).sendPostParametersBodyWithLogin("https://api.sample-app.example/api2/notes/getinvitecode", null, null);

			statuscode = httpResponse.getStatusLine().getStatusCode();

			HttpEntity entity = httpResponse.getEntity();
			switch (statuscode) {
			case HttpStatus.SC_OK:
				if (entity == null) {
					Log.e(TAG, "HttpEntity was null! Aborting!");
					statuscode = HttpStatus.SC_NO_CONTENT; // no body: onPostExecute reports a server error
					return null;
				}
				// The whole body is read as UTF-8 text and later appended unchanged to the
				// registration URL, so a body of "abc" yields ".../register/abc".
				response = EntityUtils.toString(entity, "UTF-8");
				// Frees the entity's content stream once the text has been read.
				entity.consumeContent();

				break;
			case HttpStatus.SC_UNAUTHORIZED:
				// the user is not authorized and has to sign in again
				Log.e(TAG, "SC_UNAUTHORIZED");
				// Nothing is kept from a 401 reply; onPostExecute shows the sign-in-again toast
				// for it.
				SendHttp.printEntity(entity, statuscode);
				break;
			case HttpStatus.SC_BAD_REQUEST:
				// something is wrong with the request
				Log.e(TAG, "SC_BAD_REQUEST");
				SendHttp.printEntity(entity, statuscode);
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
				SendHttp.printEntity(entity, statuscode);
				break;
			default:
				Log.e(TAG, "Unexpected statuscode: " + statuscode);
				SendHttp.printEntity(entity, statuscode);
				break;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity, e);
			statuscode = 3; // generic Network error
		} catch (IOException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity, e);
			statuscode = 3; // generic Network error
		} catch (LoginException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity, e);
			statuscode = 5; // login error
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// The dialog may already be gone, so it is dismissed only while it is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			switch (statuscode) {

			case HttpStatus.SC_OK:
				String url = "https://sample-app.example/register/" + response;
				shareIntent(null, activity.getString(R.string.email_invite_body) + "\n\n" + url);
				break;
			case HttpStatus.SC_BAD_REQUEST:
				Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
				break;
			// A LoginException (code 5) gets the same message as a 401 from the server.
			case 5:
			case HttpStatus.SC_UNAUTHORIZED:
				Toast.makeText(activity, R.string.error_sign_in_again, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null argument leaves out its extra; the one caller passes a null subject, so only the text
	 * is sent, and the chooser lets the user pick the app each time.
	 */
	private void shareIntent(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_invite_via)));
	}

}
