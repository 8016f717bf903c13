/*
 * Uploads one folder and the list positions of its notes to the sync server in the background,
 * then reports the outcome on the UI thread. The folder id is resolved once, in the constructor,
 * from the folder name. doTask runs first and stores a SyncResult code in the inherited status
 * field. onPostExecute then reads that code and chooses the failure handling: a fail record, a
 * dialog or a toast. inProgress is set before the upload and cleared when it ends, whether it
 * succeeded or failed.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;

import org.json.JSONException;

public class UploadFolderThread extends TalvevexSyncThread {
	protected static final String TAG = "UploadFolderThread";

	/**
	 * Name used both to resolve folderId here and to fetch the folder's notes in doTask, so the
	 * two always refer to the same folder.
	 */
	String folderName;
	long folderId;

	/**
	 * The folder id lookup runs on the calling thread at construction time, not in the background
	 * task.
	 */
	public UploadFolderThread(Activity parent,
			SharedPreferences preferences, String folderName, boolean isPrimary, boolean forceSync, CloudSyncIcon cloudSyncIcon) {
		super(parent, preferences, isPrimary, forceSync, cloudSyncIcon);
		this.folderName = folderName;
		this.folderId = FolderStore.getFolderId(parent
				.getApplicationContext(), folderName, true);
	}

	/**
	 * Requires a stored login cookie; without one it returns before any network call and leaves
	 * status untouched. Each checked exception maps to one status: IOException to a network error,
	 * JSONException to a server error, LoginException to not logged in.
	 */
	@Override
	protected void doTask(boolean forceSync) {
		// Abort if the user is not logged in.
		if (preferences.getString("talvevexCookieValue", null) == null) {
			inProgress = false;
			Log.e(TAG, "ABORTING!");
			return;
		}
		inProgress = true;
		showProgressbar();

		try {
			ArrayList<Long> folderIds = new ArrayList<Long>();
			folderIds.add(folderId);
			// status holds only this folder upload's result; the return value of uploadLists below
			// is not stored.
			status = talvevexServerAPI.uploadFolders(folderIds);

			// Only the listPosition of each note is sent. With no notes in the folder, the list
			// call is skipped entirely.
			List<NoteListItem> noteItems = NoteStore.getAll(activity.getApplicationContext(),
					folderName);
			ArrayList<Long> listPositions = new ArrayList<Long>();
			for (int i = 0; i < noteItems.size(); i++) {
				listPositions.add(noteItems.get(i).listPosition);
			}
			if (!listPositions.isEmpty()) {
				talvevexServerAPI.uploadLists(listPositions);
			}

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
		inProgress = false;
	}

	/**
	 * showDialog throws IllegalArgumentException when the activity has no dialog for that id, so
	 * the failure is only logged and the sync result stands.
	 */
	private void showAuthErrorDialog(Activity activity) {
		try {
			activity.showDialog(1);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "show dialog failed");
		}
	}

	/**
	 * Runs after the inherited handling. OK does nothing. Each error status records a folder sync
	 * failure. Authentication and login errors also open the sign-in dialog, and a server error
	 * shows a short toast that joins the two messages with a space. Unknown codes are only logged.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		switch (status) {
		case SyncResult.STATUS_OK:
			break;
		case SyncResult.STATUS_NETWORK_ERROR:
			registerFolderSyncFail();
			break;
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			registerFolderSyncFail();
			showAuthErrorDialog(activity);
			break;
		case SyncResult.STATUS_NOT_LOGGED_IN:
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			registerFolderSyncFail();
			showAuthErrorDialog(activity);
			break;
		case SyncResult.STATUS_SERVER_ERROR:
			registerFolderSyncFail();
			Toast.makeText(
					activity,
					activity
							.getString(R.string.syncing_failed)
							+ " "
							+ activity
									.getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Log.e(TAG, "Unknown status: " + status);
			break;
		}
	}

}
