package talvevex.talvevexNotesADC;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import talvevex.talvevexNotesADC.database.DBoperations;

public class LockRemoveDialog extends AlertDialog {

	private static final String TAG = "LockDialog";
	boolean allowExit = false; // if allowExit back navigation works
	DBoperations dbOperations;
	Context context; // local copy of context
	SharedPreferences sharedPreferences; // sharedPreferences connected to the
											// dialog
	String masterPassword; // on startup null if not set or the current password
	// UI elements
	EditText currentPassword;

	public LockRemoveDialog(Context context, String masterPassword, DBoperations dbOperations) {
		super(context);

		// load UI
		View view = getLayoutInflater().inflate(R.layout.lock_remove_dialog, null);
		setView(view);
		this.dbOperations=dbOperations;
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.masterPassword = masterPassword;
		currentPassword = view.findViewById(R.id.current_password);

		if (masterPassword == null) {
			Log.e(TAG, "masterpassword null");
		}

		// init UI elements
		setTitle(R.string.remove_master_password);
		setIcon(R.drawable.ic_dialog_lock);

		currentPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// -> clearPassword
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clearPassword();
					dismiss();
				}
				return true;
			}
		});

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			// -> clearPassword
			public void onClick(DialogInterface dialog, int which) {
				clearPassword();
			}
		});

		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				allowExit = true;
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Gets the password from the text box and verifies that it is correct. On
	 * success dialog will be closed and the stored password deleted.
	 */
	private void clearPassword() {
		if (masterPassword != null) {
			// app has a password -> check if old one is correct
			String currentPass = currentPassword.getText().toString();
			if (!LockDialog.isMasterPassword(currentPass, masterPassword)) {
				Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// else no verification needed

		// verified - now deleting
		Toast.makeText(context, R.string.password_removed, Toast.LENGTH_LONG).show();
		// remove password from preferences and update db
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("toolSize");
		editor.commit();
		dbOperations.updateLockStatus(false,null);

		allowExit = true; // on exit of dialog nothing will happen
	}

	@Override
	public void onBackPressed() {
		allowExit = true;
		super.onBackPressed();
	}

	@Override
	public void dismiss() {
		if (allowExit) {
			super.dismiss();
		}
	}
}
