/*
 * Syncs one note with the server on the base sync thread and then broadcasts what changed. doTask
 * runs only when a login cookie is stored, records whether the list was updated or locked and maps
 * each failure to a SyncResult status. onPostExecute runs the base handling first and then sends
 * list update and lock broadcasts or shows the auth error dialog.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;
import talvevex.talvevexNotesADC.widget.WidgetProvider;

import org.json.JSONException;

public class SyncSingleListThread extends TalvevexSyncThread {

	/**
	 * Both flags stay false unless syncSingleList returns a non-null result.
	 */
	boolean updatedList = false;
	boolean listLocked = false;

	Activity parent;
	long lastEdited;
	long created;

	public SyncSingleListThread(Activity activity,
			SharedPreferences preferences, boolean manuallyStarted,
			boolean showToastMsg, long created, long lastEdited, CloudSyncIcon cloudSyncIcon) {
		super(activity, preferences, manuallyStarted, showToastMsg, cloudSyncIcon);
		this.parent = activity;
		this.created = created;
		this.lastEdited = lastEdited;
	}

	@Override
	protected void doTask(boolean showToastMsg) {
		// With no stored cookie the sync is skipped and status keeps whatever the base class set.
		if (preferences.getString("talvevexCookieValue", null) == null) {
			this.inProgress = false;
			Log.e("TalvevexSyncThread", "ABORTING!");
			return;
		}

		this.inProgress = true;
		showProgressbar();

		TalvevexServerAPI.NoteUpdateResult updateResult;
		try{
			updateResult = talvevexServerAPI.syncSingleList(created, lastEdited);

			if( updateResult != null){
				updatedList = updateResult.updatedList;
				listLocked = updateResult.listLocked;	
				ServerCommunicationState.serverAvailable(activity);
			}
			
		} catch (SSLPeerUnverifiedException e) {
			Log.e("TalvevexSyncThread", "SSL error");
			e.printStackTrace();
			NotesTracker.trackException(this.parent, e);
			this.status = SyncResult.STATUS_SERVER_ERROR;
		} catch(IOException e){
			ServerCommunicationState.serverNotAvailable(activity);
			e.printStackTrace();
			NotesTracker.trackException(this.parent, e);
			this.status = SyncResult.STATUS_NETWORK_ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
			NotesTracker.trackException(this.parent, e);
			this.status = SyncResult.STATUS_SERVER_ERROR;
		} catch(LoginException e){
			e.printStackTrace();
			NotesTracker.trackException(this.parent, e);
			this.status = SyncResult.STATUS_NOT_LOGGED_IN;
		}

		// Reached after success and after each caught failure, so the flag is cleared on those
		// paths.
		this.inProgress = false;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);

		if(this.status == SyncResult.STATUS_NOT_LOGGED_IN) {
			DialogFactory.showAuthErrorDialog(activity);
		} else {
			// Sent whenever the list changed, whatever the status, so the list screen reloads this
			// note.
			if (this.updatedList) {
				Intent broadcastIntent = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
				broadcastIntent.putExtra("listPosition", new long[] {this.created});
				this.activity.sendBroadcast(broadcastIntent);
			}
			
			// The lock state is broadcast only for STATUS_OK, not for STATUS_OK_CHANGE_HAPPENED.
			if(this.status == SyncResult.STATUS_OK){
				Intent broadcastIntent = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_LOCKED");
				broadcastIntent.putExtra("sync.list.locked.id", created);
				broadcastIntent.putExtra("sync.list.locked.islocked", this.listLocked);
				this.activity.sendBroadcast(broadcastIntent);
			}

			if (status == SyncResult.STATUS_OK_CHANGE_HAPPENED) {
				WidgetProvider.updateAllWidgetsAsync(activity);
			}
			
		}
	}
}
