/*
 * Entry activity for shared-note links. When created, it checks for a stored login cookie. If one
 * exists, it hands off to AddSharedNote directly; if not, it asks the user to log in. The login
 * result comes back through onActivityResult, which either continues the same hand-off or finishes
 * the activity.
 */
package talvevex.talvevexNotesADC.serversync.getshared;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import talvevex.talvevexNotesADC.dialogs.DialogActivity;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;
import talvevex.talvevexNotesADC.views.AskLoginDialog;

/**
 * Handles a shared note link. Will ask the user to log in if needed.
 * 
 */
public class WebInterceptActivity extends DialogActivity {
	protected static final String TAG = "WebInterceptActivity";
	AddSharedNote addSharedNote;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A sign-in (11) or a new account (12) for request 1424 continues. Any other result closes
		// the activity.
		if (requestCode == AskLoginDialog.LOGIN_REQUEST_CODE) {
			if (resultCode == SyncIntroductionActivity.RESULT_CODE_LOGGED_IN || resultCode == SyncIntroductionActivity.RESULT_CODE_REGISTERED) {
				beginAddShareNote();
			} else {
				finish();
			}
		} else if (requestCode == 3001) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			long timeCookieRefreshed = preferences.getLong("talvevexCookieRefreshDate", 0);
			boolean loginOk = timeCookieRefreshed > System.currentTimeMillis();
			if (loginOk) {
				beginAddShareNote();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startInterceptProcess();
	}

	private void startInterceptProcess() {
		if (isLoggedIn()) {
			beginAddShareNote();
		} else {
			AskLoginDialog.showAskLoginToShareDialog(this, true);
		}
	}

	/**
	 * Only the presence of a cookie is checked, not its age, so any stored value counts as logged
	 * in.
	 */
	private boolean isLoggedIn() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String cookie = preferences.getString("talvevexCookieValue", null);
		return cookie != null;
	}

	private void beginAddShareNote() {
		addSharedNote = new AddSharedNote(this);
		addSharedNote.start();
	}
}
