/*
 * Shows the reminder notification for a note whose alarm has come due, then arms the system alarm
 * for the next one. onStart selects rows that have the alarm flag set and a time less than 30
 * seconds ahead. triggerAlarm notifies the first of those rows that is not in the trash, and
 * clears the alarm of each row it visits. onStart then takes the first row of db.getAlarms and
 * passes it to ReminderManager.setAlarmTime with fromService true, which stores and schedules it
 * regardless of the stored time. If no row is left, it stores BOGUS_ALARM_TIME instead.
 */
package talvevex.talvevexNotesADC.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;

public class ReminderService extends Service {

	private static final int APP_ID = 1345;
	private static final String TAG = "ReminderService: ";
	public static final String NOTIFICATION_CHANNEL_MOBISLENOTES_REMINDER = "mobislenotes.reminder";

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		DBoperations db = DBoperations.getInstance(getApplicationContext());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The 30000 ms margin counts alarms due within the next 30 seconds as due now, so one set
		// for 20 seconds from now is triggered in this run.
		String where = "alarm = 1 and alarmTime < " + (System.currentTimeMillis() + 30000);
		Cursor c = db.getRows("list", new String[] { "listPosition", "alarmTime", "trash" }, where, null, null, null, null, null);

		if (c.moveToFirst()) {
			triggerAlarm(c, where, db);
		}
		c.close();

		// try to set the alarm of the next one
		Cursor alarms = db.getAlarms();
		// moveToNext on a fresh cursor moves to its first row, the same as moveToFirst would.
		if (alarms.moveToNext()) {
			long listPosition = alarms.getLong(0);
			long alarmTime = alarms.getLong(1);
			ReminderManager.setAlarmTime(listPosition, alarmTime, db, settings, this, true);
		} else {
			SharedPreferences.Editor edit = settings.edit();
			// This large placeholder makes any later setAlarmTime call compare earlier than it, so
			// that call schedules its alarm.
			edit.putLong(ReminderManager.CURRENT_ALARM_TIME, ReminderManager.BOGUS_ALARM_TIME);
			edit.commit();
		}
		alarms.close();
	}

	
	private void triggerAlarm(Cursor c, String where, DBoperations db) {
		NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = getString(R.string.talvevex_notes) + " " + getString(R.string.reminder);

		long listPosition = c.getLong(0);
		boolean alarmEntryIsTrash = c.getInt(2) == 1;

		// Trashed notes get no notification. Their alarm is cleared and the next due row is tried
		// recursively, so a run of trashed rows is skipped over.
		if (alarmEntryIsTrash) {
			// delete alarm if entry is in trash and trigger next event
			ReminderManager.removeAlarmTime(listPosition, db);
			if (c.moveToNext()) {
				triggerAlarm(c, where, db);
			}
			return;
		}

		String contentTitle = db.getTitle(c.getLong(0));

		if ( contentTitle == null ) {
			contentTitle = "title not found";
		}

		// create the intent
		String folderName = NoteStore.getNoteFolder(getApplicationContext(), listPosition);
		NoteListItem noteListItem = NoteStore.getNoteListItem(getApplicationContext(), listPosition, true);
		Intent i = new Intent(getApplicationContext(), FolderActivity.class);
		i.putExtra("openSpecificFolder", folderName);
		i.putExtra("openSpecificNote", noteListItem.listPosition);

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// A random request code keeps this PendingIntent from matching an earlier one whose old
		// extras would otherwise be returned. FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), i, PendingIntent.FLAG_ONE_SHOT);

		createNotificationChannel();
		Notification newMessage = new NotificationCompat.Builder(this)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setChannelId(NOTIFICATION_CHANNEL_MOBISLENOTES_REMINDER)
				.setContentTitle("Talvevex Notes: " + contentTitle)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentText(tickerText)
				.build();

		// The fixed id makes each new reminder replace any reminder notification already shown.
		notMan.notify(APP_ID, newMessage);

		// delete alarm ...
		ReminderManager.removeAlarmTime(listPosition, db);
	}


	private void createNotificationChannel() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.reminder_channel_name);
			String description = getString(R.string.reminder_channel_description);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_MOBISLENOTES_REMINDER, name, NotificationManager.IMPORTANCE_DEFAULT);

			channel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_MOBISLENOTES_REMINDER) == null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
