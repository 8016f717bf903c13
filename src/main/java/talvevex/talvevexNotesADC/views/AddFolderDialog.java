/*
 * Shows a dialog that asks for a new folder name. It saves the name to the local database on OK or
 * on the keyboard's Enter or Done action. When a sync cookie is stored it also starts an
 * UploadFolderThread to send the folder to the server. The soft keyboard is forced open whenever
 * the dialog is shown.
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

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.UploadFolderThread;

public class AddFolderDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	EditText editText;

	final Activity activity;
	final SharedPreferences preferences;
	
	protected static final String TAG = "AddFolderDialog";

	/**
	 * preferences is used only to look up the sync cookie and is handed on to the upload thread.
	 */
	public AddFolderDialog(Activity activity, SharedPreferences preferences) {
		super(activity);

		this.activity = activity;
		this.preferences = preferences;

		prepareLayout();
	}

	private void prepareLayout() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.newfolder, null);
		setView(layout);
		ImageView icon = layout.findViewById(R.id.title_icon);
		icon.setImageResource(R.drawable.icon_folder_white);
		TextView title = layout.findViewById(R.id.title_text);
		title.setText(R.string.create_folder);
		editText = layout.findViewById(R.id.folder_name);

		// Both buttons route to onClick, where only the positive one saves; AlertDialog closes
		// itself after either button.
		setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL is what the Enter key reports, IME_ACTION_DONE the soft keyboard's action
				// key. Returning true consumes every other editor action without saving.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
					save();
					// Needed here because a keyboard action is not a button click, so the dialog
					// would stay open.
					dismiss();
				}
				return true;
			}
		});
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
		String folderName = editText.getText().toString();
		
		// Only an exactly empty name is skipped; a name made only of spaces is still passed to
		// addFolder.
		if (!"".equals(folderName)) {
			DBoperations database = DBoperations.getInstance(activity);
			long folderId = database.addFolder(folderName, 0, System.currentTimeMillis(), true, true);
			
			Log.d(TAG, "folderId: " + folderId);
			
			// addFolder returns -1 when the database rejects the name, e.g. a duplicate, and then
			// nothing is uploaded.
			if (folderId == -1) {
				Toast.makeText(activity, R.string.invalid_folder_name, Toast.LENGTH_SHORT).show();
			}
			else {
				// A stored "talvevexCookieValue" marks a signed-in sync account; without it the
				// folder stays local only.
				String talvevexCookieValue = preferences.getString("talvevexCookieValue", null);
				if (talvevexCookieValue != null) {
					UploadFolderThread uploadFolderThread = new UploadFolderThread(
							this.activity, preferences, folderName, false, false, null);
					uploadFolderThread.execute();
				}
			}
		}
	}

	@Override
	public void show() {
		super.show();
		// Keeps the soft keyboard up so the name can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

}
