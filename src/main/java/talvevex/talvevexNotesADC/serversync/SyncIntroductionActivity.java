/*
 * Shows the sync introduction screen with register, login and, when opened from the welcome
 * screen, cancel buttons. Register and login open their screens with request code 123, and any
 * result from them other than RESULT_CANCELED is passed on to this screen's caller, which then
 * closes; cancel reports RESULT_OK and the back key RESULT_CANCELED.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.FixBanding;

public class SyncIntroductionActivity extends Activity implements
		View.OnClickListener {

	public static final int RESULT_CODE_LOGGED_IN = 11;
	public static final int RESULT_CODE_REGISTERED = 12;

	public static final String INTENT_EXTRA_STARTED_FROM_WELCOME_ACTIVITY = "started_from_welcome_activity";

	boolean startedFromWelcomeActivity = false;

	protected static final String TAG = "SyncIntroductionActivity";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 123: request code used for the register and login screens
		if (requestCode == 123) {
			// A cancelled register or login leaves the user on this screen to choose again.
			if (resultCode != Activity.RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_introduction_content);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// The banding fix runs only on Eclair or newer.
			FixBanding.fixBanding(this);
		}

		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		View cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		startedFromWelcomeActivity = getIntent().getBooleanExtra(
				INTENT_EXTRA_STARTED_FROM_WELCOME_ACTIVITY, false);
		// Without the extra the flag stays false and the cancel button is removed from the layout,
		// so skipping is offered only from the welcome flow.
		if (!startedFromWelcomeActivity) {
			cancelButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotesTracker.trackView(this, "SyncIntroduction");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			register();
			break;
		case R.id.login:
			login();
			break;
		case R.id.cancel:
			cancel();
			break;
		}
	}

	private void register() {
		NotesTracker.trackGeneralEvent(this,
				"SyncIntroduction.Register");

		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, 123);
	}

	private void login() {
		NotesTracker.trackGeneralEvent(this,
				"SyncIntroduction.Login");

		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 123);
	}

	private void cancel() {
		NotesTracker.trackGeneralEvent(this,
				"SyncIntroduction.Skip");

		// Skipping reports RESULT_OK, while the back key reports RESULT_CANCELED, so a caller can
		// tell the two apart.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
