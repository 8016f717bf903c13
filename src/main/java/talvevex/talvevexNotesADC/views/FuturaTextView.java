/*
 * TextView that follows the app's font settings. It also holds FontSettingListener, which
 * FuturaButton and FuturaEditText reuse. The listener remembers the target's starting size and
 * applies typeface and size immediately. On each relevant preference change it recomputes them
 * from that starting size, so repeated changes never accumulate.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.common.FontCache;

public class FuturaTextView extends TextView 
{
	private static SharedPreferences sPrefs;
	private FontSettingListener mFontSettingListener;
	
	public FuturaTextView(Context context, AttributeSet attrs)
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
			mFontSettingListener = new FontSettingListener(this, fontSize, useSystemFont);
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
	
	public static class FontSettingListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private final Context mContext;		
		private final TextView mTarget;
		private final float mOriginalSize;
		
		private int mFontSize;
		private boolean mUseSystemFont;
		
		public FontSettingListener(TextView target, int initialFontSize, boolean useSystemFont)
		{
			mContext = target.getContext();
			mTarget = target;
			// Captured once, converted from pixels by NotesActivity, as the base from which every
			// size step is measured.
			mOriginalSize = NotesActivity.convertPixelsToDp(mTarget.getTextSize(), mContext);

			mFontSize = initialFontSize;
			mUseSystemFont = useSystemFont;
			updateTypeface();
			updateFontSize();			
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
		{
			// Keys other than these two are ignored.
			if (key.equals("use_system_font"))
			{
				// A typeface change also recomputes the size, because the Futura bonus depends on
				// which font is in use.
				mUseSystemFont = prefs.getBoolean("use_system_font", false);
				updateTypeface();
				updateFontSize();
			}
			else if (key.equals("font_size"))
			{
				mFontSize = prefs.getInt("font_size", 2);
				updateFontSize();
			}
		}
		
		private void updateTypeface()
		{
			if (mUseSystemFont)
			{
				mTarget.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
			else
			{
				mTarget.setTypeface(FontCache.get(mContext, "FTN45.otf"), Typeface.NORMAL);
			}			
		}
		
		private void updateFontSize()
		{
			float newSize = mOriginalSize;
			// Steps 0 to 4 shift the base by -5, -2, 0, +2 and +5. Any other value leaves the base
			// unchanged, just like step 2. Example: a base of 16 at step 0 with Futura gives 16 -
			// 5 + 2 = 13.
			switch (mFontSize)
			{
				case 0:
					newSize -= 5;
					break;
				case 1:
					newSize -= 2;
					break;
				case 2:
					break;
				case 3:
					newSize += 2;
					break;
				case 4:
					newSize += 5;
					break;
			}
			// the Futura font gets 2 extra sp over the system font
			if (!mUseSystemFont)
			{
				newSize += 2f;
			}
			
			// The single-argument setTextSize takes scaled-pixel units.
			mTarget.setTextSize(newSize);
		}
	}
}
