/*
 * Button that follows the app's font settings. The constructor reads "use_system_font" and
 * "font_size" (default 2) from the default shared preferences and passes them to a
 * FuturaTextView.FontSettingListener, which styles the button at once and restyles it on later
 * changes. The listener is registered only while the button is attached to a window.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Button;

public class FuturaButton extends Button
{
	private static SharedPreferences sPrefs;
	private FuturaTextView.FontSettingListener mFontSettingListener;
	
	public FuturaButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode())
		{
			if (sPrefs == null)
			{
				sPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			}
			boolean useSystemFont = sPrefs.getBoolean("use_system_font", false);
			int fontSize = sPrefs.getInt("font_size", 2);
			mFontSettingListener = new FuturaTextView.FontSettingListener(this, fontSize, useSystemFont);
			// setAllCaps appeared in Ice Cream Sandwich. It is turned off so labels keep their own
			// case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				this.setAllCaps(false);
			}
		}		
	}
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mFontSettingListener != null)
		{
			sPrefs.registerOnSharedPreferenceChangeListener(mFontSettingListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (mFontSettingListener != null)
		{
			sPrefs.unregisterOnSharedPreferenceChangeListener(mFontSettingListener);
		}
		super.onDetachedFromWindow();
	}
}
