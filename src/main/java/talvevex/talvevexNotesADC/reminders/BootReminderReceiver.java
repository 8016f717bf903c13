package talvevex.talvevexNotesADC.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import talvevex.talvevexNotesADC.database.DBoperations;

/**
 * Listens to boot and sets the alarms to the system AlarmManager.
 * 
 * see {@link ReminderService} and {@link UpdateReminderReceiver}
 */
public class BootReminderReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		DBoperations db = DBoperations.getInstance(context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Alarms set with AlarmManager are lost on reboot, so the earliest pending alarm is
		// registered again from the database here.
		ReminderManager.setupAlarmSystem(context, db, settings, false);
	}
}
