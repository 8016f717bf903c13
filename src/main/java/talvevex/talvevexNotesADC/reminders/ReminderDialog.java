/*
 * Dialog for choosing the date and time of one note's reminder. The constructor reads the note's
 * stored alarm time to preset the pickers; if the note's alarm flag is not set, the pickers show
 * the current time. The change listeners on both pickers redraw the countdown text. OK passes the
 * picked time to ReminderManager.setAlarmTime, the other button clears the alarm through
 * ReminderManager.removeAlarmTime, and both buttons close the dialog.
 */
package talvevex.talvevexNotesADC.reminders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import talvevex.talvevexNotesADC.DateCreater;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

public class ReminderDialog extends Dialog {
	private static final String TAG = "ReminderDialog";
	Activity activity;
	TextView timeUntilAlarm;
	Button buttonOK;
	Button buttonDiscard;
	final TimePicker timePicker;
	final DatePicker datePicker;


	@SuppressLint("NewApi")
	public ReminderDialog(final Activity activity, final long listPosition, final DBoperations db) {
		super(activity);

		// Window features must be requested before setContentView, because Android throws if a
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.reminder_dialog);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_reminder);
		setTitle(R.string.reminder_set);

		this.activity = activity;

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		timeUntilAlarm = this.findViewById(R.id.reminder_dialog_text_time_left);
		buttonOK = this.findViewById(R.id.reminder_dialog_button_ok);
		buttonDiscard = this.findViewById(R.id.reminder_dialog_button_discard);
		timePicker = this.findViewById(R.id.reminder_dialog_timepicker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
				updateText();
			}
		});

		datePicker = findViewById(R.id.reminder_dialog_datepicker);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			datePicker.setCalendarViewShown(false);
		}

		// database query for list ...
		final String where = "listPosition = " + listPosition + " and alarm = 1";
		// The cursor holds a row only when this note's alarm flag is set, so an empty cursor
		// leaves the pickers at the current time.
		final Cursor c = db.getRows("list", new String[] { "alarmTime" }, where, null, null, null, null, null);

		DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				updateText();
			}
		};

		Calendar calendar = Calendar.getInstance();
		if ( c.moveToFirst() ) {
			calendar.setTimeInMillis(c.getLong(0));
			buttonDiscard.setText(R.string.reminder_remove);
		}
		c.close();

		datePicker.init(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				dateChangedListener
		);

		// Setting the hour fires the time listener, which reads the date picker through
		// getAlarmTime, so the date picker must already be initialised above.
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				long alarmTime = getAlarmTime();
				// With fromService false, ReminderManager reschedules the system alarm only when
				// this time is earlier than the stored current alarm time.
				ReminderManager.setAlarmTime(listPosition, alarmTime, db, settings, activity, false);
				ReminderDialog.this.dismiss();
			}
		});

		buttonDiscard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReminderManager.removeAlarmTime(listPosition, db);
				ReminderDialog.this.dismiss();
			}
		});

		// The listeners fire only on changes, so the countdown is drawn once here for the preset
		// values.
		updateText();
	}

	
	private void updateText() {
		String time = activity.getString(R.string.time_until_alarm) + " " + 
				DateCreater.msToTimeStamp(activity, getTimeUntilAlarm());
		timeUntilAlarm.setText(time);
	}
	

	private long getTimeUntilAlarm() {
		// Past times clamp to zero: picking 10:00 at 10:05 gives -300000 ms, which is shown as 0.
		long time = getAlarmTime() - System.currentTimeMillis();
		return (time >= 0 ? time : 0);
	}

	
	private long getAlarmTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, datePicker.getYear());
		c.set(Calendar.MONTH, datePicker.getMonth());
		c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		// Seconds and milliseconds are zeroed, so picking 14:30 gives exactly 14:30:00.000 on the
		// chosen day instead of carrying over the current seconds.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
}
