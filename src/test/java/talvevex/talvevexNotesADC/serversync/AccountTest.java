/*
 * Walks the account flows through the settings screen against the sync server the Ui rule starts.
 * It covers registering, a second registration with a differently cased mail, signing out and back
 * in with a wrong and a right password, and keeping a session cookie that has no expiry. The
 * settings field is set by sync() and read by syncEntry(), so sync() must run first in each test.
 */
package talvevex.talvevexNotesADC.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.TextActivity;
import talvevex.talvevexNotesADC.Ui;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class AccountTest {
	@Rule
	public final Ui local = new Ui();
	private PreferencesActivity settings;

	/** Opens the settings and picks their sync entry. */
	private void sync() {
		settings = Ui.settings(new Intent(Ui.app(), PreferencesActivity.class));
		Ui.click(settings, "onlineSyncMenu");
	}

	private String syncEntry() {
		return settings.findPreference("onlineSyncMenu").getTitle().toString();
	}

	@Test
	public void registerFromSettingsThenTheAccountIsTaken() {
		sync();
		// When not signed in, the sync entry opens the introduction screen.
		Intent introIntent = Ui.started(settings);
		SyncIntroductionActivity intro = Ui.start(SyncIntroductionActivity.class, introIntent);
		intro.findViewById(R.id.register).performClick();
		Intent registerIntent = Ui.started(intro);

		Activity register = Ui.signIn(RegisterActivity.class, "anna@example.org", "secret");
		Intent welcome = Ui.started(register);
		assertEquals(TextActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals(R.layout.sync_activated, welcome.getIntExtra("layout", 0));
		// Registration finishes with result code 12 and starts the TextActivity shown with the
		// sync_activated layout.
		assertEquals(12, shadowOf(register).getResultCode());
		assertEquals("anna@example.org", Ui.prefs().getString("talvevexAccount", null));

		// Robolectric does not pass results between activities built separately, so the results
		// are handed back by hand: register to intro, then intro to settings.
		shadowOf(intro).receiveResult(registerIntent, 12, null);
		assertEquals(12, shadowOf(intro).getResultCode());
		shadowOf(settings).receiveResult(introIntent, 12, null);
		// Once signed in, the sync entry offers signing out.
		assertEquals(settings.getString(R.string.sign_out), syncEntry());

		// Upper-case letters in the mail still count as the same, already taken account.
		Ui.signIn(RegisterActivity.class, "ANNA@example.org", "other");
		assertEquals(settings.getString(R.string.account_already_exists), Ui.message());
	}

	@Test
	public void signOutFromSettingsThenAWrongPasswordIsRefused() {
		Ui.signIn(RegisterActivity.class, "bert@example.org", "secret");
		sync();
		// When signed in, the sync entry asks first; yes clears the cookie and resets the entry's
		// title.
		Ui.positive();
		assertNull(Ui.prefs().getString("talvevexCookieValue", null));
		assertEquals(settings.getString(R.string.online_sync_settings), syncEntry());

		Ui.signIn(LoginActivity.class, "bert@example.org", "wrong");
		assertEquals(settings.getString(R.string.error_password_or_email), Ui.message());
		assertNull(Ui.prefs().getString("talvevexCookieValue", null));

		Activity signedIn = Ui.signIn(LoginActivity.class, "bert@example.org", "secret");
		// Signing in finishes with result code 11, where registering gave 12.
		assertEquals(11, shadowOf(signedIn).getResultCode());
		assertEquals(settings.getString(R.string.welcome_back), Ui.started(signedIn).getStringExtra("textToDisplay"));
		assertNotNull(Ui.prefs().getString("talvevexCookieValue", null));
	}

	@Test
	public void aSessionCookieWithoutExpiryIsSaved() {
		Ui.signIn(RegisterActivity.class, "cleo@example.org", "secret");
		String session = Ui.prefs().getString("talvevexCookieValue", null);
		// This leaves a cookie value with no expiry stored.
		Ui.prefs().edit().remove("talvevexCookieExpiryDate").commit();
		// This drops the cached SendHttp, so the next getInstance reads the trimmed preferences
		// afresh.
		Ui.newProcess();
		SendHttp http = SendHttp.getInstance(Ui.app());
		assertTrue(http.login());
		assertTrue(http.saveLoginCookie());
		// The same session is kept, and no expiry date is added.
		assertEquals(session, Ui.prefs().getString("talvevexCookieValue", null));
		assertNull(Ui.prefs().getString("talvevexCookieExpiryDate", null));
	}
}
