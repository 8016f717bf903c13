/*
 * Checks what the app fetches from the sync server when it starts or hears of a clock change.
 * Messages queued on the server reach a notification, the messages table and a dialog on a later
 * start; the start also resets two stored timing values. Another test checks that, with no
 * sign-in, starting the folder screen stores the licence answer in IDholder as false.
 */
package talvevex.talvevexNotesADC.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.Ui;
import talvevex.talvevexNotesADC.database.DBoperations;

@RunWith(NotesTestRunner.class)
public class MessagesAndLicenceTest {
	private final Context app = Ui.app();
	@Rule
	public final Ui local = new Ui();

	@Test
	public void messagesStoredOnTheServerReachTheAppAtStartAndShow() throws Exception {
		Ui.signIn(RegisterActivity.class, "fay@example.org", "secret");
		local.server.addMessage(2, "Maintenance tonight", null);
		local.server.addMessage(1, "New: folders sync", null);
		SharedPreferences prefs = Ui.prefs();
		// 1 << 30 is 1,073,741,824 ms, about 12.4 days, far outside the one-minute bound asserted
		// after the start. The messages timestamp is set 25 × 3600 × 1000 = 90,000,000 ms, i.e. 25
		// hours, back.
		prefs.edit().putLong("talvevexCookieRefreshDate", 1).putLong("server_time_diff", 1 << 30)
				.putLong("messagesLocalTimestamp", System.currentTimeMillis() - 25 * 3600 * 1000).commit();

		Ui.folder();
		// The message added first, "Maintenance tonight", is shown as notification 1.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Maintenance tonight", shadowOf(shown).getContentText().toString());
		Cursor stored = DBoperations.getInstance(app).getMessages();
		assertTrue(stored.moveToFirst());
		// The other message is stored, with its text in column 2 of the first row.
		assertEquals("New: folders sync", stored.getString(2));
		stored.close();
		// Starting the folder screen resets the refresh date from 1 to 0.
		assertEquals(0, prefs.getLong("talvevexCookieRefreshDate", -1));
		assertTrue(Math.abs(prefs.getLong("server_time_diff", -1)) < 60000);
		Ui.folder();
		// A second start shows the stored message as a dialog.
		assertEquals("New: folders sync", Ui.message());
	}

	@Test
	public void settingTheClockFetchesMessages() throws Exception {
		Ui.signIn(RegisterActivity.class, "gus@example.org", "secret");
		local.server.addMessage(1, "Hello", null);
		// Only the clock-change broadcast, with no screen started, makes the app fetch the queued
		// message.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Ui.idle();
		assertTrue(DBoperations.getInstance(app).getMessages().moveToFirst());
	}

	@Test
	public void theLicenceServerRefusesThisVersionAtTheStart() {
		Ui.folder();
		// The default true means this passes only if the start wrote false.
		assertFalse(Ui.prefs().getBoolean("IDholder", true));
	}
}
