/*
 * Pings the sync server's order endpoint in the background and, back on the UI thread, shows an
 * error dialog when the ping fails. doInBackground runs getData with order id "0", which stores
 * the outcome in the statuscode field. onPostExecute reads that field to show no dialog, a
 * connection-error dialog or a server-error dialog. Dismissing either dialog finishes the parent
 * activity.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import talvevex.talvevexNotesADC.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

public class PingServerThread extends AsyncTask<Void, Void, Void> {
	protected static final String TAG = "PingServerThread";

	private Activity parent;
	/**
	 * Hands the result from the background thread to onPostExecute; it starts at 0 and is set to
	 * 200 on success or to the connection-failure marker after an IOException.
	 */
	int statuscode;
	
	/* Public constructor */
	public PingServerThread(Activity parent) {
		super();
		this.parent = parent;
	}
	
	/* Background thread */
	@Override
	protected Void doInBackground(Void... params) {
		SendHttp sendHttp = SendHttp.getInstance(parent);
		getData(sendHttp, "0");
		return null;
	}
	
	private void getData(SendHttp sendHttp, final String orderId) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);		
		params.add(new BasicNameValuePair("order_id", orderId));
		
		try {
			HttpResponse response = sendHttp.sendGetParametersBody(
					"https://api.sync-service.example/api2/notes/order", null, params);

			// This local hides the field, and only the success path copies it into the field.
			int statuscode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			switch(statuscode) {
			case HttpStatus.SC_OK:
				// Success!
				break;
	
			default:
				Log.e(TAG, "Unexpected statuscode: " + statuscode);
				SendHttp.printEntity(entity, statuscode);
				// Returning here leaves the field at 0, so onPostExecute takes its default branch
				// and shows the server error.
				return;
			};
			this.statuscode = statuscode;
		} catch(IOException e) {
			e.printStackTrace();
			this.statuscode = 1213313; // Marks a connection failure
		}
	}
	
	/* After backgroundthread */
	@Override
	protected void onPostExecute(Void v) {
		switch(statuscode) {
		case HttpStatus.SC_OK:
			// Was accepted
			break;
		case 1213313:
			showConnectionError();
			break;
		default:
			// Any other error
			showServerError();
			break;
		};
	}
	
	
	/* Show error helper */
	private void showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(R.string.network_error);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.error_undefined);
		builder.setPositiveButton(R.string.ok, null);

		AlertDialog dialog = builder.create();
		// Any dismissal, by the OK button or otherwise, ends the parent activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// End the activity once the error is dismissed
				parent.finish();
			}			
		});
		try {
			dialog.show();
		} catch (Exception e) {
			// Activity might have closed, this will throw an exception
		}
	}

	/**
	 * Builds the same dialog as showConnectionError, differing only in its server-error title.
	 */
	private void showServerError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(R.string.server_error);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.error_undefined);
		builder.setPositiveButton(R.string.ok, null);

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// End the activity once the error is dismissed
				parent.finish();
			}			
		});
		try {
			dialog.show();
		} catch (Exception e) {
			// Activity might have closed, this will throw an exception
		}
	}
}
