/*
 * Plain preference row whose binding resets the title and summary text sizes and registers one
 * font-setting listener per TextView, using the stored font_size and use_system_font values. Its
 * package-visible static resetTextSize is also called by FuturaCheckboxPreference, so both row
 * types start from the same base size.
 */
package talvevex.talvevexNotesADC.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.views.FuturaTextView;

public class FuturaPreferenceScreen extends Preference {

	public FuturaPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FuturaPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FuturaPreferenceScreen(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		SharedPreferences sPref = this.getSharedPreferences();
		final int fontSize = sPref.getInt("font_size", 2);
		boolean systemFont = sPref.getBoolean("use_system_font", false);
		
		TextView title = view.findViewById(android.R.id.title);
		resetTextSize(title);
		sPref.registerOnSharedPreferenceChangeListener(new FuturaTextView.FontSettingListener(title, fontSize, systemFont));

		TextView summary = view.findViewById(android.R.id.summary);
		resetTextSize(summary);
		sPref.registerOnSharedPreferenceChangeListener(new FuturaTextView.FontSettingListener(summary, fontSize, systemFont));
	}
	
	/**
	 * Measures a freshly built TextView in the view's context to get the platform default text
	 * size in pixels. It converts that with NotesActivity.convertPixelsToDp and passes the result
	 * to setTextSize(float), which reads it in scaled-pixel units.
	 */
	static void resetTextSize(TextView view) {
		float size = new TextView(view.getContext()).getTextSize();		// get the default textview's text size
		view.setTextSize(NotesActivity.convertPixelsToDp(size, view.getContext()));	// adjust them for preferences layout
	}
}
