/*
 * Receives the scheduled reminder broadcast and other broadcasts that call for rescheduling. The
 * reminder action starts ReminderService and then rebuilds the schedule. Any other action rebuilds
 * it only when its data is absent or names this app's package.
 */
package talvevex.talvevexNotesADC.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import talvevex.talvevexNotesADC.NoteListActivity;
import talvevex.talvevexNotesADC.database.DBoperations;

public class UpdateReminderReceiver extends BroadcastReceiver {
	private static final String TAG = "UpdateReminderReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ( ReminderManager.DO_REMINDER_ACTION.equals(intent.getAction())) {
			context.startService(new Intent(context, ReminderService.class));
			scheduleNextAlarm(context);
		} else {
			final String dataString;
			if ( intent.getData() != null ){
				dataString = intent.getData().toString().substring(8);//remove leading 'package:'
			} else {
				dataString = null;
			}

			// Package.toString puts the 8-character "package " before the name; removing it lets
			// the name compare with the data string.
			String packageName = NoteListActivity.class.getPackage().toString().substring(8);

			if ( dataString != null && !dataString.equals( packageName ) ) {
				return;
			}

			scheduleNextAlarm(context);
		}
	}


	private static void scheduleNextAlarm(Context context) {
		DBoperations db = DBoperations.getInstance(context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		ReminderManager.setupAlarmSystem(context, db, settings, false);
	}
}
