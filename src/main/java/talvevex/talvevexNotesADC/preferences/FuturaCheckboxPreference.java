/*
 * Check-box preference that, each time its row view is bound, resets the title and summary text
 * sizes through FuturaPreferenceScreen.resetTextSize. It also registers a
 * FuturaTextView.FontSettingListener on the shared preferences for each of those two TextViews.
 * The binding matches FuturaPreferenceScreen and reuses that class's static helper.
 */
package talvevex.talvevexNotesADC.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import talvevex.talvevexNotesADC.views.FuturaTextView;

public class FuturaCheckboxPreference extends CheckBoxPreference {

	public FuturaCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FuturaCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FuturaCheckboxPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		SharedPreferences sPref = this.getSharedPreferences();
		// font_size falls back to 2 and use_system_font falls back to false when unset, and both
		// are passed as the starting values to each listener.
		final int fontSize = sPref.getInt("font_size", 2);
		boolean systemFont = sPref.getBoolean("use_system_font", false);
		
		TextView title = view.findViewById(android.R.id.title);
		FuturaPreferenceScreen.resetTextSize(title);
		sPref.registerOnSharedPreferenceChangeListener(new FuturaTextView.FontSettingListener(title, fontSize, systemFont));

		TextView summary = view.findViewById(android.R.id.summary);
		FuturaPreferenceScreen.resetTextSize(summary);
		sPref.registerOnSharedPreferenceChangeListener(new FuturaTextView.FontSettingListener(summary, fontSize, systemFont));
	}

}
