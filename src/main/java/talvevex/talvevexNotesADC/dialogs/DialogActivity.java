/*
 * Base activity that builds the app's managed dialogs by id: 1 is an authentication error, 2 a
 * last-folder error and 3 a sign-out warning, each made by DialogFactory. The authentication
 * dialog leads to the others: its positive button opens SyncIntroductionActivity for a result
 * tagged LOGIN_REQUEST_CODE, and its negative button opens dialog 3. Confirming dialog 3 runs
 * LogoutAsynctask through ASyncTaskHelper's parallel executor.
 */
package talvevex.talvevexNotesADC.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.serversync.LogoutAsynctask;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;

public abstract class DialogActivity extends Activity {
	/**
	 * Request code given to startActivityForResult when the sign-in screen opens, so its result
	 * can be told apart in onActivityResult.
	 */
	public static final int LOGIN_REQUEST_CODE = 121424;

	public static final String TAG = "DialogActivity";
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3: // sign out warning
			return DialogFactory.createSignOutWarningDialog(this, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						ASyncTaskHelper.executeInParallell(new LogoutAsynctask(DialogActivity.this));
					}
					dialog.dismiss();
				}
			});
		case 1: // authentication error
			// No dialog is built for a finishing activity. Both branches return, so control never
			// falls through to case 2.
			if(!isFinishing()) {
				return DialogFactory.createAuthenticationErrorDialog(this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "which:" + which);
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(DialogActivity.this, SyncIntroductionActivity.class);
							startActivityForResult(intent, LOGIN_REQUEST_CODE);
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							// The sign-out warning is opened as its own managed dialog (id 3), not
							// drawn inside this listener.
							showLogoutWarning();
						}
						dialog.dismiss();
					}

				});
			} else {
				Log.d(TAG, "Jupp Context is finishing, aborting!");
				return null;
			}
		case 2: // last folder error
			return DialogFactory.createLastFolderErrorDialog(this);
		default:
			break;
		}
		return null;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	private void showLogoutWarning() {
		try {
			// showDialog throws IllegalArgumentException when no dialog is created for the id, so
			// that failure is logged instead of ending the activity.
			showDialog(3);
		} catch(IllegalArgumentException e) {
			Log.d(TAG, "could not show logout warning dialog");
		}
	}
}
