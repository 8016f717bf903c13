/*
 * Asks the user to sign in before sharing or collaborating. show also serves the premium prompts:
 * OK starts the given screen for a result, and cancelling can finish the calling activity.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;

/**
 * Asks the user to sign in first; the sign-in screen answers request 1424.
 */
public class AskLoginDialog {
	/**
	 * The same code is used by the authentication error dialog in NotesHeaderActivity.
	 */
	public static final int LOGIN_REQUEST_CODE = 1424;

	public static void showAskLoginToShareDialog(Activity activity, boolean finishOnCancel) {
		show(activity, R.string.ask_login_to_share, new Intent(activity, SyncIntroductionActivity.class),
				LOGIN_REQUEST_CODE, finishOnCancel);
	}

	public static void showAskLoginToCollaborateDialog(Activity activity, boolean finishOnCancel) {
		show(activity, R.string.ask_login_to_collaborate, new Intent(activity, SyncIntroductionActivity.class),
				LOGIN_REQUEST_CODE, finishOnCancel);
	}

	/**
	 * OK starts the intent for the request code; cancel finishes the activity when finishOnCancel is set.
	 */
	static void show(final Activity activity, int message, final Intent intent, final int requestCode,
			final boolean finishOnCancel) {
		// One listener serves both buttons; any button other than OK cancels the dialog.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					activity.startActivityForResult(intent, requestCode);
				} else {
					// Cancelling instead of dismissing runs the cancel listener, so the cancel
					// button, back and a touch outside all take the same path.
					dialog.cancel();
				}
			}
		};
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only when finishOnCancel is set; otherwise the screen stays open behind
						// the closed dialog.
						if (finishOnCancel) {
							activity.finish();
						}
					}
				}).show();
	}
}
