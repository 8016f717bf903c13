/*
 * Runs one diff sync against the server and reports the outcome to the user. doTask takes the
 * shared lock and hands over to synchronizedDoTask. That method skips the request when a full sync
 * ran too recently or no login cookie is stored; otherwise it asks the server API for the diff and
 * turns the result, or the exception thrown, into a status code. onPostExecute then reads that
 * status and the stored diff result to broadcast updated notes, show toasts or an auth dialog,
 * record server availability and refresh widgets. Both phases share the fullSync and status
 * fields, so onPostExecute depends on the task having run first.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;
import talvevex.talvevexNotesADC.serversync.result.GetDiffResult;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;
import talvevex.talvevexNotesADC.widget.WidgetProvider;

import org.json.JSONException;

public class GetDiffThread extends TalvevexSyncThread {
	protected static final String TAG = "GetDiffThread";
	
	//Results
	GetDiffResult fullSync;

	//parameters
	final boolean overrideRedundantSync;
	final boolean showToastOnNetworkError;
	
	public GetDiffThread(Activity activity, SharedPreferences preferences, boolean showProgressDialog, boolean updatedNotesCheckbox, boolean overrideRedundantSync, boolean showToastOnNetworkError, CloudSyncIcon syncIcon) {
		super(activity, preferences, showProgressDialog, updatedNotesCheckbox, syncIcon);
		this.overrideRedundantSync = overrideRedundantSync;
		this.showToastOnNetworkError = showToastOnNetworkError;
	}

	@Override
	protected void doTask(boolean userSyncedManually) {
		try {
			// If waiting for the lock is interrupted, the sync is skipped and status keeps its
			// previous value. release sits in an inner finally that starts only after acquire
			// returned, so it never releases a lock that was not obtained.
			lock.acquire();
			try {
				synchronizedDoTask(userSyncedManually);
			} finally {
				lock.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void synchronizedDoTask(boolean userSyncedManually) {
		String cookie = preferences.getString("talvevexCookieValue", null);

		// Throttle example: with lastFullSyncTime 1000 and a minimum of 500, a call at 1400 is
		// dropped while one at 1600 goes ahead. This return comes before showProgressbar.
		if(!overrideRedundantSync && TalvevexServerAPI.lastFullSyncTime + TalvevexServerAPI.MIN_TIME_BETWEEN_FULL_SYNCS > System.currentTimeMillis()) {
			inProgress = false;
			Log.w(TAG, "Redundant FullSyncThread, aborting");
			return;
		}
		inProgress = true;
		showProgressbar();
		
		// Without a stored cookie the request is never sent; unlike the throttle check, the
		// progress bar has already been shown here.
		if(cookie == null) {
			inProgress = false;
			Log.e(TAG, "ABORTING!");
			return;
		}
		
		try {
			fullSync = talvevexServerAPI.getDiff(preferences, overrideRedundantSync);
			
			// status is only taken from a non-null result, so STATUS_OK_CHANGE_HAPPENED implies
			// fullSync is set when onPostExecute reads its updated list.
			if (fullSync != null) {
				status = fullSync.status;
			}
			
		} catch (SSLPeerUnverifiedException e) {
			Log.e(TAG, "SSL error");
			e.printStackTrace();
			NotesTracker.trackException(activity,e);
			// SSL peer verification failures count as server errors, not network errors, so they
			// always get the server-error toast.
			status = SyncResult.STATUS_SERVER_ERROR;
			
		} catch (IOException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity,e);
			status = SyncResult.STATUS_NETWORK_ERROR;

		} catch (JSONException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity,e);
			status = SyncResult.STATUS_SERVER_ERROR;

		} catch(LoginException e) {
			e.printStackTrace();
			NotesTracker.trackException(activity,e);
			status = SyncResult.STATUS_NOT_LOGGED_IN;
			
		}
		inProgress = false;
	}

	private void showAuthErrorDialog(Activity activity) {
		try {
			DialogFactory.showAuthErrorDialog(activity);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "show dialog failed");
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(null);
		
		// STATUS_OK needs no reaction; every known failure status calls registerFolderSyncFail
		// before its own handling.
		switch (status) {
		case SyncResult.STATUS_OK: // already done
			break;
		case SyncResult.STATUS_OK_CHANGE_HAPPENED: // done
			List<Long> updatedNotesList = fullSync.updatedNotesList;
			
			//send broadcast to notify listeners
			Intent noteListUpdatedIntent = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
			noteListUpdatedIntent.putExtra("listPosition", convertLongList(updatedNotesList));
			activity.sendBroadcast(noteListUpdatedIntent);

			ServerCommunicationState.serverAvailable(activity);
			break;
		case SyncResult.STATUS_SERVER_ERROR:
			registerFolderSyncFail();
			Toast.makeText(activity, activity.getString(R.string.syncing_failed) + " " + activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			break;
		case SyncResult.STATUS_NETWORK_ERROR:
			registerFolderSyncFail();
			if(showToastOnNetworkError) {
				Toast.makeText(activity, activity.getString(R.string.syncing_failed) + " " + activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			ServerCommunicationState.serverNotAvailable(activity);
			break;
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			registerFolderSyncFail();
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			showAuthErrorDialog(activity);
			ServerCommunicationState.serverAvailable(activity);
			break;
		case SyncResult.STATUS_NOT_LOGGED_IN:
			registerFolderSyncFail();
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			showAuthErrorDialog(activity);
			ServerCommunicationState.serverAvailable(activity);
			break;
		default:
			Log.e(TAG, "Unknown status: " + status);
			break;
		}
		
		if(status == SyncResult.STATUS_OK_CHANGE_HAPPENED) {
			WidgetProvider.updateAllWidgetsAsync(activity);
		}
	}
	
	/**
	 * Copies the boxed list into a primitive array in iteration order, e.g. [3, 7] becomes {3, 7}.
	 * An empty list gives an empty array, and a null element throws NullPointerException on
	 * unboxing.
	 */
	public static long[] convertLongList(List<Long> longList) {
		final long[] longArray = new long[longList.size()];
		final Iterator<Long> longListIterator = longList.iterator();
		for(int i = 0; i < longArray.length; i++) {
			longArray[i] = longListIterator.next();
		}
		return longArray;
	}
}
