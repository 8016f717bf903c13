/*
 * Turns a shared-note link into a local note in four steps. start reads the share hash and
 * launches a download task, which stores the server's JSON here and calls queryForFolder. The
 * folder dialog's dismissal leads to handleResponse. Based on the response's el value, the note is
 * either written straight to the local database or passed to a collaboration task that calls back
 * into handleStatus and finishAndShowNewNote. Every failure path either finishes the activity or
 * shows a dialog whose retry button calls start again.
 */
package talvevex.talvevexNotesADC.serversync.getshared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;
import talvevex.talvevexNotesADC.views.ChooseFolderDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the note and shows a dialog box to choose which folder to put it
 * in, then saves it to local database.
 * 
 */
public class AddSharedNote {
	protected static final String TAG = "AddSharedNote";
	/**
	 * hash, pickedFolder, listCreated and serverResponse are shared across the asynchronous steps,
	 * so each step depends on the one before it having set its field.
	 */
	String hash;
	String pickedFolder;
	long listCreated;

	final Activity parent;

	JSONObject serverResponse;

	public AddSharedNote(Activity parent) {
		this.parent = parent;
	}

	/**
	 * A missing hash ends the activity at once with an error toast; otherwise the download runs in
	 * parallel with other tasks.
	 */
	public void start() {
		hash = getHash();
		if (hash == null) {
			Log.e(TAG, "hash was not found, exiting!");
			Toast.makeText(parent, parent.getString(R.string.error), Toast.LENGTH_LONG).show();
			parent.finish();
		} else {
			ASyncTaskHelper.executeInParallell(new GetSharedNoteAsynctask(parent, this, hash));
		}
	}

	private String getHash() {
		return parent.getIntent().getData().getHost();
	}

	protected void setServerResponse(JSONObject serverResponse) {
		this.serverResponse = serverResponse;
	}

	/**
	 * The dialog reports its outcome only when dismissed. If the user dismissed it without picking
	 * a folder, the activity finishes. A BadTokenException means the activity window can no longer
	 * host a dialog, so the activity finishes instead.
	 */
	protected void queryForFolder() {
		final ChooseFolderDialog chooseFolderDialog = new ChooseFolderDialog(parent, null, 0,
				parent.getString(R.string.put_note_in_folder), false, false);
		chooseFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (!chooseFolderDialog.changedFolders) {
					Log.e(TAG, "Folder was not picked!");
					parent.finish();
				} else {
					pickedFolder = chooseFolderDialog.pickedFolder;
					handleResponse(pickedFolder);
				}
			}
		});
		try {
			chooseFolderDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "ERROR");
			e.printStackTrace();
			parent.finish();
		}
	}

	/**
	 * Needs serverResponse from the download task. It checks that first and shows the server error
	 * dialog if it is missing, and then checks the folder. Any el value other than 16 or 20 leads
	 * to no action here.
	 */
	public void handleResponse(String folder) {

		if (serverResponse == null) {
			Log.e(TAG, "handleResponse found serverResponse == null");
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			return;
		}

		if (folder == null) {
			Log.e(TAG, "handleResponse: Folder was null, exiting!");
			parent.finish();
			return;
		}

		try {
			final int editLevel = serverResponse.getInt("el");
			if (editLevel == 16) {
				addShare(folder);
			} else if (editLevel == 20) {
				addCollaborated(folder);
			}

		} catch (JSONException e) {
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			e.printStackTrace();
		}
	}

	/**
	 * Opens the chosen folder with the new note selected, using listCreated as the note's id.
	 * CLEAR_TOP removes activities above an existing FolderActivity. NO_HISTORY keeps the opened
	 * activity off the back stack once the user leaves it.
	 */
	protected void finishAndShowNewNote() {
		Intent intent = new Intent(parent, FolderActivity.class);
		intent.putExtra("openSpecificFolder", getFolder());
		intent.putExtra("openSpecificNote", getListId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		parent.startActivity(intent);
		parent.finish();
	}

	public long getListId() {
		return listCreated;
	}

	public String getFolder() {
		return pickedFolder;
	}

	/**
	 * Completes the server JSON with local fields before storing it. The creation time cr is also
	 * kept as listCreated, so finishAndShowNewNote opens exactly this row. The list is sized for
	 * the single note added.
	 */
	private void addShare(String folder) throws JSONException {
		serverResponse.put("cr", System.currentTimeMillis());
		serverResponse.put("tr", 0);
		serverResponse.put("mo", 1000);
		serverResponse.put("f", folder);
		serverResponse.put("ol", 24);
		serverResponse.put("sh", 0);
		listCreated = serverResponse.getLong("cr");

		DBoperations dbOperations = DBoperations.getInstance(parent);
		ArrayList<JSONObject> addList = new ArrayList<JSONObject>(1);
		addList.add(serverResponse);
		dbOperations.addLists(addList);
		finishAndShowNewNote();
	}

	/**
	 * Here cr comes from the server response rather than the clock, because the note is added
	 * through the collaboration task, not stored directly.
	 */
	private void addCollaborated(String folder) throws JSONException {
		listCreated = serverResponse.getLong("cr");
		ASyncTaskHelper.executeInParallell(new StartCollaborateAsynctask(this, parent, hash, folder));
	}

	/**
	 * Returns true only for the two OK codes. Known error codes show a fatal dialog and return
	 * false. Unknown codes, such as the premium ids the collaboration task returns, are only
	 * logged and also return false.
	 */
	protected boolean handleStatus(int status) {
		switch (status) {
		case SyncResult.STATUS_OK:
			return true;
		case SyncResult.STATUS_OK_CHANGE_HAPPENED:
			return true;
		case SyncResult.STATUS_AUTHENTICATION_FAILED:
			Log.e(TAG, "STATUS_AUTHENTICATION_FAILED");
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_sign_in_again));
			break;
		case SyncResult.STATUS_NOT_LOGGED_IN:
			Log.e(TAG, "STATUS_NOT_LOGGED_IN");
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.error_sign_in_again));
			break;
		case SyncResult.STATUS_SERVER_ERROR:
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.server_error));
			break;
		case SyncResult.STATUS_NETWORK_ERROR:
			showFatalErrorDialog(parent.getString(R.string.error),
					parent.getString(R.string.network_error));
			break;
		default:
			Log.e(TAG, "handleStatus unknown status: " + status);
			break;
		}
		return false;
	}

	/**
	 * OK closes the activity. Try again reruns start, which reads the hash again and repeats the
	 * whole download.
	 */
	public void showFatalErrorDialog(String title, String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(description);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				parent.finish();
			}
		});
		builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				start();
			}
		});
		builder.show();
	}

}
