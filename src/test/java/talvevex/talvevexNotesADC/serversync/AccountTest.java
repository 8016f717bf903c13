package talvevex.talvevexNotesADC.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.TextActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class AccountTest {
	@Rule
	public final ServerTesting local = new ServerTesting();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registerFromSettingsThenTheAccountIsTaken() throws Exception {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference sync = settings.findPreference("onlineSyncMenu");
		sync.getOnPreferenceClickListener().onPreferenceClick(sync);
		Intent introIntent = shadowOf(settings).getNextStartedActivity();
		SyncIntroductionActivity intro = Robolectric.buildActivity(SyncIntroductionActivity.class, introIntent)
				.setup().get();
		intro.findViewById(R.id.register).performClick();
		Intent registerIntent = shadowOf(intro).getNextStartedActivity();

		Activity register = ServerTesting.signIn(registerIntent, "anna@example.org", "secret");
		Intent welcome = shadowOf(register).getNextStartedActivity();
		assertEquals(TextActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals(R.layout.sync_activated, welcome.getIntExtra("layout", 0));
		assertEquals(12, shadowOf(register).getResultCode());
		assertNotNull(local.server.getAccount("Anna@Example.org"));
		assertEquals("anna@example.org", prefs.getString("talvevexAccount", null));

		shadowOf(intro).receiveResult(registerIntent, 12, null);
		assertEquals(12, shadowOf(intro).getResultCode());
		shadowOf(settings).receiveResult(introIntent, 12, null);
		assertEquals(settings.getString(R.string.sign_out), sync.getTitle().toString());

		ServerTesting.signIn(registerIntent, "ANNA@example.org", "other");
		assertEquals(settings.getString(R.string.account_already_exists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signOutFromSettingsThenAWrongPasswordIsRefused() throws Exception {
		Intent register = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
		ServerTesting.signIn(register, "bert@example.org", "secret");
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference sync = settings.findPreference("onlineSyncMenu");
		sync.getOnPreferenceClickListener().onPreferenceClick(sync);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerTesting.settle();
		assertNull(prefs.getString("talvevexCookieValue", null));
		assertEquals(settings.getString(R.string.online_sync_settings), sync.getTitle().toString());

		Intent login = new Intent(settings, LoginActivity.class);
		ServerTesting.signIn(login, "bert@example.org", "wrong");
		assertEquals(settings.getString(R.string.error_password_or_email),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(prefs.getString("talvevexCookieValue", null));

		Activity signedIn = ServerTesting.signIn(login, "bert@example.org", "secret");
		assertEquals(11, shadowOf(signedIn).getResultCode());
		assertEquals(settings.getString(R.string.welcome_back),
				shadowOf(signedIn).getNextStartedActivity().getStringExtra("textToDisplay"));
		assertNotNull(prefs.getString("talvevexCookieValue", null));
	}
}
