/*
 * Shows the user's premium status and how many invites remain, with entries to buy a subscription
 * and to invite friends. updateUi first fills the summaries from display strings cached in the
 * default SharedPreferences. It then starts two background tasks, one for the invite count and one
 * for the paid-until date. When each task ends, it either rewrites its summary and cache or shows
 * an error dialog whose OK button closes the activity. Returning from PurchaseActivity reruns
 * updateUi, and tapping invite starts InviteFriendsThread.
 */
package talvevex.talvevexNotesADC.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.serversync.GetInvitesDone;
import talvevex.talvevexNotesADC.serversync.GetMessage;
import talvevex.talvevexNotesADC.serversync.GetPaidUntil;
import talvevex.talvevexNotesADC.serversync.LoginException;

import org.apache.http.HttpStatus;

public class ManageSubscriptionActivity extends PreferenceActivity {
	protected static final String TAG = "ManageSubscriptionActivity";
	/**
	 * Passed to startActivityForResult for PurchaseActivity; onActivityResult refreshes only for
	 * this code, whatever the result code.
	 */
	private static final int REQUEST_CODE_PURCHASE = 1702;
	private static final String KEY_TEXT = "text";

	private static final String KEY_BUY = "buy";
	private static final String KEY_INVITE = "invite";

	/**
	 * The cached values are finished display sentences, not raw numbers or timestamps, so updateUi
	 * can show them as they are.
	 */
	private static final String PREFERENCES_PREMIUM_UNTIL = "premium_until";
	private static final String PREFERENCES_INVITE_TEXT = "invite_text_cache";

	/**
	 * Looked up in onCreate by key; findPreference returns null for a key missing from the XML,
	 * and the listener setup would then fail.
	 */
	Preference premiumStateText;
	Preference invite;
	Preference buy;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_PURCHASE) {
			updateUi();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.manage_subscriptions);
		getListView().setSelector(getResources().getDrawable(R.drawable.notes_list_selector));

		premiumStateText = findPreference(KEY_TEXT);
		grayPreferenceText(premiumStateText);

		invite = findPreference(KEY_INVITE);
		buy = findPreference(KEY_BUY);

		invite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startInvite();
				// Returning false does not mark the click as handled, so the default preference
				// handling still runs.
				return false;
			}
		});

		buy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(ManageSubscriptionActivity.this, PurchaseActivity.class), REQUEST_CODE_PURCHASE);
				return false;
			}
		});
		// Runs after the preferences are found, because updateUi and both tasks write their
		// summaries.
		updateUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotesTracker.trackView(ManageSubscriptionActivity.this, "ManageSubscription");
	}

	private void grayPreferenceText(Preference preference) {
		// Has to be called again after each setSummary, because a new plain summary replaces the
		// gray span.
		preference.setTitle(grayText(preference.getTitle()));
		preference.setSummary(grayText(preference.getSummary()));
	}

	private SpannableString grayText(CharSequence text) {
		SpannableString string = new SpannableString(text);
		// The span covers the whole text, from 0 to its length, with no flags.
		string.setSpan(new TextAppearanceSpan(this, R.style.brightGray_text), 0, string.length(), 0);
		return string;
	}

	private void showNotSupportedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.in_app_purchase_not_supported);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Used by both background tasks for their network-error code; OK closes the activity.
	 */
	private void showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.network_error);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.error_undefined);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		builder.show();
	}

	private void showServerError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.server_error);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.error_undefined);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		// Any exception from show is ignored, so in that case the method returns without showing a
		// dialog.
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	private void startInvite() {
		// The task gets this activity for its progress dialog, its toasts and the chooser it
		// starts.
		ASyncTaskHelper.executeInParallell(new InviteFriendsThread(this));
	}

	private void purchase(String sku) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Called before super.onDestroy, with this activity as the context.
		GetMessage.getMessages(this, true);
		super.onDestroy();
	}

	/**
	 * paidUntil stays 0 if the body is not a number, so a 200 with bad text shows "no premium",
	 * because 0 is never in the future.
	 */
	private class RefreshPaidUntilThread extends AsyncTask<Void, Void, Void> {
		private long paidUntil;
		private int statuscode;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// fetch the current paid until date from the server
				GetPaidUntil.Response result = new GetPaidUntil().getNewPaidUntil(ManageSubscriptionActivity.this);
				statuscode = result.statuscode;
				String response = result.response;

				// The body is parsed only on a 200 with a non-null body; otherwise only the status
				// code matters.
				if (statuscode == HttpStatus.SC_OK && response != null) {
					try {
						paidUntil = Long.valueOf(response);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (LoginException e) {
				e.printStackTrace();
				// Code 5 matches no case in onPostExecute, so a login failure shows the
				// server-error dialog.
				statuscode = 5; // login error
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			switch (statuscode) {
			case GetPaidUntil.STATUS_NETWORK_ERROR:
				ManageSubscriptionActivity.this.showConnectionError();
				break;
			case HttpStatus.SC_OK:
				ManageSubscriptionActivity.this.updatePremiumUntilText(paidUntil);
				break;
			default:
				ManageSubscriptionActivity.this.showServerError();
				break;
			}
		}
	}

	/**
	 * Mirrors RefreshPaidUntilThread for the count of invites done; a non-numeric body leaves
	 * invitesDone at 0, which shows all 6 invites as left.
	 */
	private class GetInviteNumbersThread extends AsyncTask<Void, Void, Void> {
		private int invitesDone;
		private int statuscode;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				GetInvitesDone.Response result = new GetInvitesDone().getInvitesNumber(ManageSubscriptionActivity.this);
				statuscode = result.statuscode;
				String response = result.response;

				if (statuscode == HttpStatus.SC_OK && response != null) {
					try {
						invitesDone = Integer.valueOf(response);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (LoginException e) {
				e.printStackTrace();
				statuscode = 5; // login error
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			switch (statuscode) {
			case GetInvitesDone.STATUS_NETWORK_ERROR:
				ManageSubscriptionActivity.this.showConnectionError();
				break;
			case HttpStatus.SC_OK:
				ManageSubscriptionActivity.this.updateInviteText(invitesDone);
				break;
			default:
				ManageSubscriptionActivity.this.showServerError();
				break;
			}
		}
	}

	/**
	 * Cached text is shown at once, and the two tasks then run in parallel; each may show its own
	 * error dialog on its own.
	 */
	private void updateUi() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		String inviteText = prefs.getString(PREFERENCES_INVITE_TEXT, null);
		if (inviteText == null) {
			// With no cache yet, the full allowance is shown and cached as a starting value.
			updateInviteText(0);
		} else {
			invite.setSummary(inviteText);
		}

		ASyncTaskHelper.executeInParallell(new GetInviteNumbersThread());

		String premiumUntilText = prefs.getString(PREFERENCES_PREMIUM_UNTIL, null);
		// With no cached premium text, the summary keeps the text from the layout until the task
		// replies.
		if (premiumUntilText != null) {
			premiumStateText.setSummary(premiumUntilText);
			grayPreferenceText(premiumStateText);
		}

		ASyncTaskHelper.executeInParallell(new RefreshPaidUntilThread());
	}

	private void updateInviteText(int numberOfInvitesDone) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The allowance is 6 invites: 2 done leaves 4, and 9 done gives -3, which is then clamped
		// to 0.
		int invitesLeft = 6 - numberOfInvitesDone;
		invitesLeft = Math.max(invitesLeft, 0); // if invitesLeft < 0 then 0

		// The result reads start text, a space, the count, a space, then end text.
		String inviteText = new StringBuilder().append(getString(R.string.invite_more_friends_start)).append(" ").append(invitesLeft).append(" ")
				.append(getString(R.string.invite_more_friends_end)).toString();
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREFERENCES_INVITE_TEXT, inviteText);
		// commit writes to disk at once, on the UI thread, before the summary is updated.
		edit.commit();

		invite.setSummary(inviteText);
	}

	private void updatePremiumUntilText(long paidUntil) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String text;

		// A paid-until time still in the future shows the expiry date (day, short month name, then
		// a hyphen and a two-digit year); a past time or 0 counts as no premium.
		if (paidUntil > System.currentTimeMillis()) {
			CharSequence paidUntilString = DateFormat.format("dd MMM -yy", paidUntil);
			text = getString(R.string.premium_expires) + " " + paidUntilString;
		} else { // premium not active
			text = getString(R.string.you_do_not_have_premium);
		}

		premiumStateText.setSummary(text);
		grayPreferenceText(premiumStateText);

		SharedPreferences.Editor edit = prefs.edit();
		// The display text is cached so the next updateUi can show it before the server answers.
		edit.putString(PREFERENCES_PREMIUM_UNTIL, text);
		edit.commit();
	}
}
