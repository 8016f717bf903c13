package talvevex.talvevexNotesADC.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.database.DBoperations;

public class ReminderManager {
	private static final String TAG = "ReminderManager";

	public static final String CURRENT_ALARM_TIME = "CURRENT_ALARM_TIME";
	public static final String DO_REMINDER_ACTION = "talvevex.mobsleNotesADC.ALARM";
	/**
	 * Default when no alarm is stored. It is larger than any real alarm time, so any real alarm
	 * compares as earlier.
	 */
	public static final long BOGUS_ALARM_TIME = 5555555555555l;
	public static final String MAP_KEY_TITEL = "titel";

	/**
	 * Alarms that are older than this time will be silently disabled or updated
	 * rather than set again.
	 */
	public static final long TRIGGER_THIS_OLD_ALARMS = 3 * 24 * 60 * 60 * 1000;

	
	/**
	 * Returns one entry per row with an alarm set, in cursor order. The array is empty when there
	 * are none.
	 */
	public static Long[] getAllAlarmLists ( DBoperations db ) {
		String where = "alarm = 1";
		Cursor c = db.getRows("list", new String[] { "alarmTime" }, where, null, null, null, null, null);
		int count = c.getCount();
		c.moveToFirst();
		
		Long[] alarmTimes = new Long[count];
		
		int i=0;
		while ( !c.isAfterLast() ) {
			alarmTimes[i] = c.getLong(0);
			i++;
			c.moveToNext();
		}
		
		c.close();
		return alarmTimes;
	}
	
	
	public static boolean hasPendingAlarms(DBoperations db) {
		String where = "alarm = 1";
		Cursor c = db.getRows("list", new String[] {}, where, null, null, null, null, null);
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}


	/**
	 * Set the alarm of the future if any
	 */
	public static void setupAlarmSystem(Context context, DBoperations db, SharedPreferences settings, boolean fromService) {
		// Alarms overdue by more than three days are cleared first so they are not scheduled
		// again. Overdue alarms younger than that stay, sort first and fire at once.
		removeOldAlarms(TRIGGER_THIS_OLD_ALARMS, db);

		Cursor alarms;
		try {
			alarms = db.getRows("list", new String[]{"alarmTime"}, "alarm = 1", null, null, null, "alarmTime ASC", null);
		} catch (SQLException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			return;
		}

		SharedPreferences.Editor edit = settings.edit();
		// With ascending order the first row is the earliest alarm. Only that one is registered,
		// and its time is stored so setAlarmTime can tell whether a new alarm is earlier.
		if (alarms.moveToFirst()) {
			long alarmTime = alarms.getLong(0);
			edit.putLong(CURRENT_ALARM_TIME, alarmTime);
			edit.commit();
			sendBroadcast(context, alarmTime);
		} else {
			// With the key removed, later reads fall back to BOGUS_ALARM_TIME.
			edit.remove(CURRENT_ALARM_TIME);
			edit.commit();
		}
		alarms.close();
	}

	/**
	 * Removes alarmTime and alarm from entries older than a certain time
	 * @param age Any alarm that has not elapsed its time older than this amount of time will
	 *            be discarded.
	 * @param db Database instance
	 */
	public static boolean removeOldAlarms(long age, DBoperations db) {
		// Example: with now = 1,000,000,000,000 and age = 259,200,000, alarms before
		// 999,740,800,000 are cleared.
		long removeOlderThan = System.currentTimeMillis() - age;
		return db.updateListAlarm("alarm = 1 and alarmTime < " + removeOlderThan, false, 0L);
	}

	/**
	 * Checks whether the entry with the given list position has an active alarm.
	 * @param listPosition list position of the entry to check
	 * @param db Database instance
	 * @return true if the entry has an alarm
	 */
	public static boolean hasAlarm(long listPosition, DBoperations db) {
		Cursor cursor = db.getRows("list", new String[] {},
				"alarm = 1 and listPosition = " + listPosition,
				null, null, null, null, null);

		final boolean hasEntry = cursor.getCount() > 0;
		cursor.close();

		return hasEntry;
	}

	public static void setAlarmTime(long listPosition, long alarmTime, DBoperations db, SharedPreferences settings, Context context, boolean fromService) {
		db.updateListAlarm("listPosition = " + listPosition, true, alarmTime);

		// A missing key reads as BOGUS_ALARM_TIME, so the first alarm always replaces it.
		long currentAlarmTime = settings.getLong(CURRENT_ALARM_TIME, BOGUS_ALARM_TIME);

		// From the service the next alarm is always registered, because the stored time is the
		// alarm that just fired. Otherwise only an earlier alarm replaces the scheduled one.
		if (fromService || currentAlarmTime > alarmTime) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putLong(CURRENT_ALARM_TIME, alarmTime);
			edit.commit();

			sendBroadcast(context, alarmTime);
		} else {
			PendingIntent.getService(context, 123, new Intent(context, ReminderService.class),
					// SIGH service not started no current pending intent ...
					PendingIntent.FLAG_NO_CREATE );
		}
	}

	public static void removeAlarmTime(long listPosition, DBoperations db) {
		db.updateListAlarm("listPosition = " + listPosition, false, 0);
	}

	private static void sendBroadcast(Context context, long alarmTime) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, UpdateReminderReceiver.class);
		i.setAction(DO_REMINDER_ACTION);

		// Request code 0 with FLAG_CANCEL_CURRENT and cancel means at most one reminder alarm is
		// registered at a time. Each call replaces the previous one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mgr.cancel(pi);
		// From API 19 set() is inexact, so setExact is used. From API 23 setExactAndAllowWhileIdle
		// also fires during Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		} else {
			mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		}
	}
}
