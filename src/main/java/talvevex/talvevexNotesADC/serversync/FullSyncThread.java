/*
 * Runs a full sync with the server while holding the lock it inherits. The worker step skips the
 * run if the last full sync was too recent and overriding is not allowed, and aborts when no login
 * cookie is stored. Otherwise it pulls server changes, through getDiff after a failed folder
 * upload or through getNewSince from the stored timestamp, then uploads local lists not yet
 * synced. Exceptions are turned into a SyncResult status. onPostExecute reads that status to
 * broadcast updated lists, show toasts or the auth dialog, record server availability and refresh
 * widgets.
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
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;
import talvevex.talvevexNotesADC.serversync.result.GetNewSinceResult;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;
import talvevex.talvevexNotesADC.widget.WidgetProvider;

import org.json.JSONException;

public class FullSyncThread extends TalvevexSyncThread {

	static final String TAG = "FullSyncThread";
	/**
	 * When true, the MIN_TIME_BETWEEN_FULL_SYNCS check is bypassed and the sync always runs.
	 */
	final boolean overrideRedundantSync;
	/**
	 * Only affects the network-error toast; the server-error toast in onPostExecute is shown
	 * regardless.
	 */
	final boolean showToastOnNetworkError;
	
	// result parameter
	GetNewSinceResult result;

	public FullSyncThread(final Activity activity, final SharedPreferences preferences,
						  final boolean showProgressbars, final boolean startedManually, final boolean overrideRedundantSync,
						  final boolean showToastOnNetworkError, final CloudSyncIcon cloudSyncIcon) {
		
		super(activity, preferences, showProgressbars, startedManually, cloudSyncIcon);


		this.overrideRedundantSync = overrideRedundantSync;
		this.showToastOnNetworkError = showToastOnNetworkError;
	}

	@Override
	protected void doTask(boolean startedManually) {
			try {
				// release sits in the inner try, so it runs only after acquire succeeded; an
				// interrupt while waiting skips the sync without releasing.
				lock.acquire();
				try {
					synchronizedDoTask(startedManually);
				} finally {
					lock.release();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

    private void synchronizedDoTask(boolean startedManually) {
        String authentication = preferences.getString("talvevexCookieValue", null);

        // A sync is redundant while lastFullSyncTime + MIN_TIME_BETWEEN_FULL_SYNCS is still in the
        // future; inProgress is cleared before returning.
        if (!overrideRedundantSync && ((TalvevexServerAPI.lastFullSyncTime + TalvevexServerAPI.MIN_TIME_BETWEEN_FULL_SYNCS) > System.currentTimeMillis())) {

            inProgress = false; // prevent init of new fullsync
            Log.w(TAG, "Redundant FullSyncThread, aborting");
            return;
        }

        inProgress = true;
        showProgressbar();

        if (authentication == null) {
            inProgress = false;
            Log.e(TAG, "ABORTING!");
            return;
        }

        try {
            // The flag selects getDiff, which sends every folder plus the created and lastEdited
            // of each note. Otherwise getNewSince asks for changes since the stored timestamp,
            // which defaults to 0 when none is saved.
            if (preferences.getBoolean("folder_upload_failed", false)) {
                Log.w(TAG, "Running getdiff because of failed folder sync");
                result = talvevexServerAPI.getDiff(preferences, false);
            } else {
                long syncTimestamp = preferences.getLong("online_sync_timestamp", 0);
                result = talvevexServerAPI.getNewSince(preferences, syncTimestamp);
            }

            // A null result leaves status as it was.
            if (result != null) {
                status = result.status;
            }

            // notify server of changes done locally
            List<Long> offlineIds = DBoperations.getInstance(activity).getListsNotSynced();
            // The upload runs after the server changes are fetched, and only if that fetch threw
            // nothing, since any exception jumps straight to the catch blocks.
            if (!offlineIds.isEmpty()) {
                talvevexServerAPI.uploadLists(offlineIds);
            }

        } catch (SSLPeerUnverifiedException e) {
            // This catch comes before the IOException one because SSLPeerUnverifiedException is a
            // subclass of it; it is reported as a server error, not a network error.
            Log.e(TAG, "SSL error");
            e.printStackTrace();
            NotesTracker.trackException(activity, e);
            status = SyncResult.STATUS_SERVER_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            NotesTracker.trackException(activity, e);
            status = SyncResult.STATUS_NETWORK_ERROR;
        } catch (JSONException e) {
            e.printStackTrace();
            NotesTracker.trackException(activity, e);
            status = SyncResult.STATUS_SERVER_ERROR;
        } catch (LoginException e) {
            e.printStackTrace();
            NotesTracker.trackException(activity, e);
            status = SyncResult.STATUS_NOT_LOGGED_IN;
        }


        // Reached after both success and a caught exception, so the flag is always cleared once
        // the sync has started.
        inProgress = false;
    }
	
	private void showAuthErrorDialog(Activity activity) {
		DialogFactory.showAuthErrorDialog(activity);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(null);

		// Runs on the UI thread after doTask and acts only on the status that doTask left.
		switch (status) {
		case SyncResult.STATUS_OK:
			break;

		case SyncResult.STATUS_OK_CHANGE_HAPPENED:
			// list updated from server
			List<Long> list = this.result.updatedNotesList;
			
			Intent i = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
			// The ids are sent as a primitive long[] under the "listPosition" extra.
			i.putExtra("listPosition", convertLongList(list));
			activity.sendBroadcast(i);

            ServerCommunicationState.serverAvailable(activity);
			break;

		case SyncResult.STATUS_SERVER_ERROR:
			Toast.makeText(activity,
					activity.getString(R.string.syncing_failed) +" "
					+ activity.getString(R.string.server_error) , Toast.LENGTH_SHORT).show();
			break;

		case SyncResult.STATUS_NETWORK_ERROR:
            if (showToastOnNetworkError) {
                Toast.makeText(activity,
                        activity.getString(R.string.syncing_failed) +" "
                        + activity.getString(R.string.network_error) , Toast.LENGTH_SHORT).show();
            }
			ServerCommunicationState.serverNotAvailable(activity);
			break;

		// Both authentication statuses show the same dialog and mark the server as reachable,
		// since it did answer.
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			showAuthErrorDialog(activity);
			ServerCommunicationState.serverAvailable(activity);
			break;
		case SyncResult.STATUS_NOT_LOGGED_IN:
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			showAuthErrorDialog(activity);
			ServerCommunicationState.serverAvailable(activity);
			break;
		default:
			Log.e(TAG, "unknown status: " + status);
			break;
		}

		// Widgets are refreshed only when server data changed the local lists.
		if (status == SyncResult.STATUS_OK_CHANGE_HAPPENED) {
			WidgetProvider.updateAllWidgetsAsync(activity);
		}
		
	}
	
	
	/**
	 * Unboxes the ids in iteration order; for example [3, 7] becomes {3, 7}, and an empty list
	 * gives an empty array.
	 */
	public static long[] convertLongList(List<Long> list) {
		long[] ret = new long[list.size()];
		
		Iterator<Long> iter = list.iterator();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = iter.next();
		}
		
		return ret;
	}
	
}
