/*
 * Shows a dialog for renaming a folder. The text field starts with startFolderName when one is
 * given, otherwise with the current name. OK or the Enter key rejects blank input, renames the
 * folder in the database and, when a sync cookie is stored, starts a full sync. That sync is
 * recorded as FolderActivity's background sync thread. Callers read hasChanged, getNewName or
 * getEditTextName afterwards to learn what happened.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.FullSyncThread;

public class RenameFolderDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	EditText editText;

	final Activity activity;
	final SharedPreferences preferences;

	String currentName;
	/**
	 * When non-null it takes precedence over currentName as the initial text of the field.
	 */
	String startFolderName;
	String newName;

	protected static final String TAG = "RenameFolderDialog";
	/**
	 * Becomes true only when a non-blank name different from currentName is saved.
	 */
	boolean changedName = false;

	public RenameFolderDialog(Activity activity, SharedPreferences preferences,
			String currentName, String startFolderName) {
		super(activity);

		this.activity = activity;
		this.preferences = preferences;
		this.currentName = currentName;
		this.startFolderName = startFolderName;

		prepareLayout();
	}

	private void prepareLayout() {
		Log.d(TAG, "prepareLayout");
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.renamefolder, null);
		setView(layout);
		ImageView icon = layout.findViewById(R.id.title_icon);
		icon.setImageResource(R.drawable.icon_folder_white);
		TextView title = layout.findViewById(R.id.title_text);
		title.setText(R.string.rename_folder);

		editText = layout.findViewById(R.id.folderName);
		if (startFolderName != null) {			
			editText.setText(startFolderName);			
		}
		else {			
			editText.setText(currentName);
		}
		// Puts the cursor after the prefilled text so typing appends to it.
		editText.setSelection(editText.getText().length());

		setButton(BUTTON_POSITIVE, activity.getString(R.string.ok),
				this);
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel),
				this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only IME_NULL, the Enter key, saves here; any other action, including Done, is
				// consumed and does nothing.
				if (actionId == EditorInfo.IME_NULL) {
					save();
					dismiss();
				}
				return true;
			}
		});
	}

	@Override
	public void show() {
		super.show();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public boolean hasChanged() {
		return changedName;
	}
	
	/**
	 * Returns the field's current text, which may not have been saved.
	 */
	public String getEditTextName() {
		
		if (editText != null) {
			return editText.getText().toString();
		}
		
		return null;
	}

	public String getNewName() {
		return newName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			save();
			break;

		default:
			break;
		}
	}

	private void save() {
		newName = editText.getText().toString();
		
		// Names that are empty or only spaces are rejected with a toast and nothing is stored.
		if (newName == null || newName.equals("") || newName.trim().equals("")) {
			Toast.makeText(activity, R.string.invalid_folder_name, Toast.LENGTH_SHORT).show();
		}
		else {
			dismiss();
	
			// The comparison is exact, so "Work" to "work" counts as a change; an identical name
			// just closes the dialog.
			if (!newName.equals(currentName)) {
				changedName = true;
				
				DBoperations database = DBoperations.getInstance(this.activity);
				database.updateFolderName(currentName, newName);
		
				String talvevexCookieValue = preferences.getString(
						"talvevexCookieValue", null);
				if (talvevexCookieValue != null) {
					FullSyncThread fullSyncThread = new FullSyncThread(
							this.activity, preferences, false, true, true, false, null);
					
					// Recorded before execute so FolderActivity can reach the sync already
					// running.
					FolderActivity.syncBackgroundThread = fullSyncThread;
					fullSyncThread.execute();
				}
				
			}
		}

	}

}
