/*
 * Shows a dialog-styled screen whose layout, title, body text and buttons are chosen by intent
 * extras from the caller. onCreate picks the layout, then fixText fills in the views, then the OK
 * listener is attached. onClick either closes the screen or opens a share chooser through
 * shareIntent. Any layout passed in must contain the ids looked up here (title, text and
 * ok_normal, plus the ok and share views and their separators when sharing is on), or findViewById
 * returns null and the call on it throws.
 */
package talvevex.talvevexNotesADC;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import talvevex.talvevexNotesADC.dialogs.DialogActivity;

public class TextActivity extends DialogActivity implements View.OnClickListener {

	public static final String INTENT_EXTRA_TEXT_TO_DISPLAY = "textToDisplay";
	public static final String INTENT_EXTRA_TITLE_TO_DISPLAY = "titleToDisplay";
	public static final String INTENT_EXTRA_OK_BUTTON_SHOWS_OK_THANKS = "okThanksButton";
	public static final String INTENT_EXTRA_SHOW_SHARE_BUTTON = "showShare";
	public static final String INTENT_EXTRA_OVERRIDE_LAYOUT = "layout";
	protected static final String TAG = "TextActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means no override, and the default text_activity_layout is used; any other value is
		// taken as a layout resource id.
		int layout = getIntent().getIntExtra(INTENT_EXTRA_OVERRIDE_LAYOUT, -1);

		if (layout != -1) {
			setContentView(layout);
		} else {
			setContentView(R.layout.text_activity_layout);
		}

		fixText(layout);
		// The listener is attached to ok_normal even when share mode has hidden it.
		findViewById(R.id.ok_normal).setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		NotesTracker.trackView(this, NotesTracker.SYNC_SETUP_DONE_VIEW);
	}

	private void fixText(int layout) {
		TextView title = findViewById(R.id.title);
		String titleString = getIntent().getStringExtra(
				INTENT_EXTRA_TITLE_TO_DISPLAY);

		// A missing extra keeps whatever text the layout already defines, and the same holds for
		// the body text below.
		if (titleString != null) {
			title.setText(titleString);
		}

		TextView text = findViewById(R.id.text);
		String textToDisplay = getIntent().getStringExtra(
				INTENT_EXTRA_TEXT_TO_DISPLAY);

		if (textToDisplay != null) {
			text.setText(textToDisplay);
		}
		// Makes links in the body text tappable, including text that comes from the layout rather
		// than the extra.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		boolean okButtonShowsOkThanks = getIntent().getBooleanExtra(
				INTENT_EXTRA_OK_BUTTON_SHOWS_OK_THANKS, false);

		if (okButtonShowsOkThanks) {
			((Button) findViewById(R.id.ok_normal))
					.setText(R.string.ok_thanks);
		}

		boolean showShareButton = getIntent().getBooleanExtra(
				INTENT_EXTRA_SHOW_SHARE_BUTTON, false);

		// Share mode replaces the single OK button with an OK and share pair, and only in this
		// mode do those two buttons get click listeners.
		if (showShareButton) {
			findViewById(R.id.ok_normal).setVisibility(View.GONE);
			findViewById(R.id.ok_normal_seperator).setVisibility(View.GONE);

			findViewById(R.id.ok).setVisibility(View.VISIBLE);
			findViewById(R.id.no_thanks_separator).setVisibility(View.VISIBLE);
			findViewById(R.id.share).setVisibility(View.VISIBLE);
			findViewById(R.id.share_separator).setVisibility(View.VISIBLE);

			findViewById(R.id.ok).setOnClickListener(this);
			findViewById(R.id.share).setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
		case R.id.ok_normal:
			finish();
			break;
		case R.id.share:
			// The subject is null, so the chooser receives only the invite body followed by the
			// site address.
			shareIntent(null, getString(R.string.email_invite_body)
					+ "\n\n http://app-site.example");
			break;
		}
	}

	private void shareIntent(String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Each extra is added only when non-null, so a null subject leaves EXTRA_SUBJECT out.
		if (text != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (subject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.choose_app)));
	}

}
