/*
 * Fetches every share for the logged-in account from the server and stores it in the local share
 * table. doTask posts the request, parses the JSON array on HTTP 200 and passes it to addShares.
 * onPostExecute broadcasts a shared-change update and refreshes widgets only when the array was
 * non-empty. The second constructor passes a null activity to the superclass, so all work goes
 * through the stored context.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.widget.WidgetProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class GetAllSharedThread extends TalvevexSyncThread {

	final static String TAG = "GetAllSharedThread";
	private final Context context;

    public GetAllSharedThread(final Activity activity) {

        super(activity, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()),
                false, false, null);

		// The context is used for HTTP, database and broadcast calls, so both constructors behave
		// the same after construction.
		this.context = activity;

	}

    // use when no activity is available
    public GetAllSharedThread(final Context context) {

        super(null, PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()), false,
                false, null);

        this.context = context;
    }

	@Override
	protected void doTask(boolean startedManually) {

		try {
			// Posts with login and no extra parameters.
			HttpResponse response = SendHttp.getInstance(context).sendPostParametersBodyWithLogin(
					"https://api.sync-service.example/api2/notes/getallshared", null, null);

			int statusCode = response.getStatusLine().getStatusCode();
			
			 HttpEntity entity = response.getEntity();
			
			 if (statusCode == HttpStatus.SC_OK) {
				// request is ok
				 if (entity == null) {
					 Log.e(TAG, "HttpEntity was null! Aborting!");
					 return;
				 }

				 // ensure responseEntity is read fully
				 String responseBody = EntityUtils.toString(entity, "UTF-8");
				 // The body is read to a string first and then consumed, so the response is fully
				 // drained before parsing.
				 entity.consumeContent();
				
				JSONArray shares = new JSONArray(responseBody);
				
				// An empty array leaves status unchanged, so no broadcast follows, but addShares
				// is still called with it.
				if (shares.length() > 0) {
					// not empty
					status = SyncResult.STATUS_OK_CHANGE_HAPPENED;
				}

				 // Update share database
				 DBoperations.getInstance(context).addShares(shares);
			 } else {
                 // On a non-200 answer, any body is drained and the status code is only logged.
                 if (entity != null) {
                     entity.consumeContent();
                 }
				Log.e(TAG, "GetAllSharedThread got error from server: " + statusCode);
			}
			
		} catch (IOException e) {
			// Failures are only printed; status stays as it was, so onPostExecute sends nothing.
			e.printStackTrace();
		} catch (LoginException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (status == SyncResult.STATUS_OK_CHANGE_HAPPENED) {
			Intent intent = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
	        // The "sharedChange" extra marks the update as coming from shares rather than from
	        // specific lists.
	        intent.putExtra("sharedChange", true);
	        context.sendBroadcast(intent);
	        WidgetProvider.updateAllWidgetsAsync(context);
		}
	}
}
