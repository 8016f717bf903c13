package talvevex.talvevexNotesADC;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * Formats dates and durations for display.
 */
public class DateCreater {
	/**
	 * A duration as hours, minutes and seconds, such as "26:05:00".
	 */
	public static String msToTimeStamp(Context context, long durationMs) {
		return DateUtils.formatElapsedTime(durationMs / 1000);
	}

	/**
	 * Shows the time in the view: with date, time and year when fullDate is set, else only the time
	 * for today and only the date for other days.
	 */
	public static void setDate(Context context, TextView view, long timeMs, boolean fullDate, boolean showWeekday) {
		int flags = showWeekday ? DateUtils.FORMAT_SHOW_WEEKDAY : 0;
		if (fullDate) {
			flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR;
		} else {
			flags |= DateUtils.isToday(timeMs) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE;
		}
		view.setText(DateUtils.formatDateTime(context, timeMs, flags));
	}
}
