package talvevex.talvevexNotesADC.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.Validation;
import talvevex.talvevexNotesADC.database.DBoperations;

@RunWith(NotesTestRunner.class)
public class MessagesAndLicenceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServerTesting local = new ServerTesting();

	@Test
	public void messagesStoredOnTheServerReachTheAppAtStartAndShow() throws Exception {
		ServerTesting.signIn(new Intent(app, RegisterActivity.class), "fay@example.org", "secret");
		local.server.addMessage(2, "Maintenance tonight", null);
		local.server.addMessage(1, "New: folders sync", null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putLong("talvevexCookieRefreshDate", 1).putLong("server_time_diff", 1 << 30)
				.putLong("messagesLocalTimestamp", System.currentTimeMillis() - 25 * 3600 * 1000).commit();

		Robolectric.buildActivity(FolderActivity.class).setup();
		ServerTesting.settle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Maintenance tonight", shadowOf(shown).getContentText().toString());
		Cursor stored = DBoperations.getInstance(app).getMessages();
		assertTrue(stored.moveToFirst());
		assertEquals("New: folders sync", stored.getString(2));
		stored.close();
		assertEquals(0, prefs.getLong("talvevexCookieRefreshDate", -1));
		assertTrue(Math.abs(prefs.getLong("server_time_diff", -1)) < 60000);
		Robolectric.buildActivity(FolderActivity.class).setup();
		assertEquals("New: folders sync", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSyncTimeBroadcastFetchesMessages() throws Exception {
		ServerTesting.signIn(new Intent(app, RegisterActivity.class), "gus@example.org", "secret");
		local.server.addMessage(1, "Hello", null);
		app.sendBroadcast(new Intent(app, SyncTimeReceiver.class));
		ServerTesting.settle();
		assertTrue(DBoperations.getInstance(app).getMessages().moveToFirst());
	}

	@Test
	public void theLicenceServerRefusesThisVersion() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Activity launcher = Robolectric.buildActivity(FolderActivity.class).setup().get();
		new Validation(launcher, prefs, prefs.edit()).checkValidation(System.currentTimeMillis());
		ServerTesting.settle();
		assertFalse(prefs.getBoolean("IDholder", true));
	}
}
