/*
 * Builds the app's alert dialogs, most of them through buildAlertDialog, with the caller supplying
 * the listeners. showAuthErrorDialog does not build anything; it asks the activity for dialog id
 * 1, which NotesHeaderActivity creates.
 */
package talvevex.talvevexNotesADC.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import talvevex.talvevexNotesADC.R;

/**
 * Builds the app's error and confirmation dialogs.
 */
public class DialogFactory {
	private static final String TAG = "DialogFactory";

	public static Dialog createSignOutWarningDialog(Activity activity, DialogInterface.OnClickListener listener) {
		// One listener serves both buttons, so it must check which button was pressed.
		return buildAlertDialog(activity, activity.getString(R.string.sign_out),
				activity.getString(R.string.sign_out_question), listener, listener);
	}

	/**
	 * Positive: sign in again; negative: sign out.
	 */
	public static Dialog createAuthenticationErrorDialog(Activity activity, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_auth_problem).setMessage(R.string.error_sign_in_again)
				.setPositiveButton(R.string.try_again, listener).setNegativeButton(R.string.sign_out, listener).create();
	}

	public static Dialog createLastFolderErrorDialog(Activity activity) {
		// With null listeners the dialog has only OK, which just dismisses it.
		return buildAlertDialog(activity, activity.getString(R.string.error),
				activity.getString(R.string.last_folder_error), null, null);
	}

	/**
	 * An OK/cancel dialog; without a negative listener it has only the OK button.
	 */
	public static AlertDialog buildAlertDialog(Activity activity, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.cancel, negative);
		}
		return builder.create();
	}

	/**
	 * Shows the activity's authentication error dialog (id 1).
	 */
	public static void showAuthErrorDialog(Activity activity) {
		try {
			// Activity.showDialog throws IllegalArgumentException when onCreateDialog returns
			// null, which happens when the screen is finishing; that case is only logged.
			activity.showDialog(1);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "show dialog failed");
		}
	}
}
