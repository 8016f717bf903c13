/*
 * Asks for a password, checks it against a value stored in SharedPreferences, and on a match
 * performs one of three actions chosen at construction. The constructor reads the stored value and
 * builds the layout with OK and Cancel buttons. On API 8 and above, an OnShowListener reroutes the
 * OK button to the View click handler, so a wrong entry leaves the dialog open with an inline
 * error. On older versions, OK goes through the DialogInterface handler, and a failure is reported
 * with a Toast. Both paths end in confirmPassword, which sets the validated flag and dispatches on
 * the action code.
 */
package talvevex.talvevexNotesADC.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import talvevex.talvevexNotesADC.LockDialog;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.widget.WidgetConfigure;

public class PasswordDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener {

	protected static final String TAG = "PasswordDialog";
	private EditText passwordField;
	private final Context context;
	private final String masterPassword;
	/**
	 * Identifies the note for NoteStore lookups and for widget configuration.
	 */
	private final long listPosition; 
	private final int actionUponValidated;
	/**
	 * Action codes for actionUponValidated. Any other value only logs an error after a match.
	 */
	public static final int UPON_SUCCESS_DISMISS = 0;
	public static final int UPON_SUCCESS_OPEN_LIST = 1;
	public static final int UPON_SUCCESS_MAKE_WIDGET_OF_LIST = 2;
	/**
	 * Becomes true only after a successful match and is never reset, so isValidated tells a
	 * correct entry apart from a cancel.
	 */
	private boolean validated = false;

	public PasswordDialog(Context context, SharedPreferences prefs, long listPosition, int actionUponValidated) {
		super(context); 
		this.context = context;
		this.actionUponValidated = actionUponValidated; 
		this.listPosition = listPosition;
		// Reads the value stored under "toolSize"; it is null when the key is absent.
		this.masterPassword = prefs.getString("toolSize", null);
		prepareLayout();
	}
	
	private void prepareLayout() {
		LayoutInflater inflater = getLayoutInflater();
		View needPasswordView = inflater.inflate(R.layout.need_password, null);
		setTitle(context.getString(R.string.list_locked));
		setIcon(R.drawable.ic_dialog_lock);
		setView(needPasswordView);
		passwordField = needPasswordView.findViewById(R.id.edittext);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		    // Button views exist only once the dialog is shown, so the listener swap is deferred
		    // to onShow.
		    preventDismissOnButtonClick();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void preventDismissOnButtonClick() {
		setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
		        // Replacing the click listener skips AlertDialog's automatic dismiss, so each
		        // action case below decides whether to dismiss.
		        PasswordDialog.this.getButton(BUTTON_POSITIVE).setOnClickListener(PasswordDialog.this);
			}
		});
	}

	public long getListPosition() {
		return listPosition;
	}
	
	public void showKeyboard() {
		passwordField.setFocusable(true);
		passwordField.setFocusableInTouchMode(true);
		passwordField.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(passwordField,InputMethodManager.SHOW_IMPLICIT);
	}
	
    @Override
    public void show() {
        super.show();
        // Set after super.show so the window is already created; it keeps the keyboard up when the
        // dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
	
	private void confirmPassword() {
		String enteredPass = passwordField.getText().toString();
		if (LockDialog.isMasterPassword(enteredPass, masterPassword)) {
			//SUCCESSFUL PASSWORD VALIDATION
			validated = true;
			//Actions to take upon validation:
			switch(actionUponValidated) {
				case UPON_SUCCESS_DISMISS:
					dismiss();
					break;
				case UPON_SUCCESS_OPEN_LIST:
					String noteFolder = NoteStore.getNoteFolder(context, listPosition);
			        // The folder and the list item are both fetched for listPosition before
			        // NoteActivity is started for it.
			        NoteListItem noteListItem = NoteStore.getNoteListItem(context, listPosition, true);
					context.startActivity(NoteActivity.createForShortcut(context, noteFolder, noteListItem, true));
					dismiss();
					break;
				// Acts only when the dialog was created from WidgetConfigure. This case does not
				// call dismiss().
				case UPON_SUCCESS_MAKE_WIDGET_OF_LIST:
					if (context instanceof WidgetConfigure) {
						WidgetConfigure configActivity = (WidgetConfigure) context;
						configActivity.performConfiguration(WidgetConfigure.WIDGET_MODE_NOTE, listPosition);
					}
					break;
				default:
					Log.e(TAG, "Unknown actionUponValidated: " + actionUponValidated);
			}
		}
		else {
			//FAILED PASSWORD VALIDATION
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// The error shows on the field and the dialog stays open for another try.
				passwordField.setError(context.getString(R.string.wrong_password));
			}
			else {
				// Without the rerouted listener the dialog closes after the click, so an inline
				// error would not be seen.
				Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_LONG).show();
			}
		}
	}

	public boolean isValidated() {
		return validated;
	}
	
	// Click listener for the positive button on API level 8 and above
	@Override
	public void onClick(View v) {
		confirmPassword();
	}

	// OnClickListener apart from the case above; the negative button only cancels.
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel needs no handling here, since AlertDialog dismisses after the DialogInterface
		// callback.
		if (which == BUTTON_POSITIVE) {
			confirmPassword();
		}
	}
	
}
