/*
 * Tests reminders through Robolectric's shadow alarm manager. It checks that only the earliest
 * pending reminder is armed, and that firing it starts ReminderService. The service posts a
 * notification that opens the note's folder and note, clears that reminder and arms the next
 * earliest. A second test checks that boot and package replacement broadcasts re-arm a pending
 * reminder.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.reminders.ReminderManager;
import talvevex.talvevexNotesADC.reminders.ReminderService;

@RunWith(NotesTestRunner.class)
public class ReminderTest {
	private final Application app = Ui.app();

	@Test
	public void dueReminderPostsANotificationThatOpensItsNoteAndArmsTheNextOne() throws Exception {
		DBoperations db = DBoperations.getInstance(app);
		// 86400000 ms is one day: later is two days away and sooner is one day away.
		long later = System.currentTimeMillis() + 2 * 86400000L, sooner = later - 86400000L;
		db.createList(2001L, "Later", "", "Home");
		ReminderManager.setAlarmTime(2001L, later, db, Ui.prefs(), app, false);
		db.createList(2002L, "Sooner", "", "Home");
		ReminderManager.setAlarmTime(2002L, sooner, db, Ui.prefs(), app, false);
		db.createList(2000L, "Dentist", "call them", "Home");
		long at = System.currentTimeMillis() + 20000;
		// At 20 seconds away, Dentist is the earliest of the three, so its alarm is the one
		// scheduled.
		ReminderManager.setAlarmTime(2000L, at, db, Ui.prefs(), app, false);

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		// Sending the alarm's PendingIntent delivers it. The receiver then starts ReminderService,
		// which is only recorded until built below.
		alarm.operation.send();
		Ui.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
		// The service is built and given one start command, so it does its work in this test.
		Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1);

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Talvevex Notes: Dentist", shadowOf(shown).getContentTitle().toString());
		assertEquals(ReminderService.NOTIFICATION_CHANNEL_MOBISLENOTES_REMINDER, shown.getChannelId());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(FolderActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(2000L, tap.getLongExtra("openSpecificNote", 0));
		assertEquals("Home", tap.getStringExtra("openSpecificFolder"));
		// The fired reminder is cleared, and the alarm now armed is Sooner's, the next earliest of
		// the two left.
		assertFalse(ReminderManager.hasAlarm(2000L, db));
		assertEquals(sooner, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void bootAndAppUpdateArmThePendingReminderAgain() {
		DBoperations db = DBoperations.getInstance(app);
		db.createList(3000L, "Taxes", "file them", "Home");
		long at = System.currentTimeMillis() + 3600000;
		ReminderManager.setAlarmTime(3000L, at, db, Ui.prefs(), app, false);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Each action is checked in turn on the same reminder. The scheduled alarm is taken off
		// the shadow first, so only a re-arm can bring it back.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			alarms.getNextScheduledAlarm(); // the restart drops the alarm
			app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
			Ui.idle();
			assertEquals(action, at, alarms.getNextScheduledAlarm().getTriggerAtMs());
		}
	}
}
