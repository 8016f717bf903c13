/*
 * Edit field that follows the app's font settings and adds note-editing hooks. A NoteKeyListener
 * receives text changes and any backspace pressed at the very start of the text. A
 * ToggleDeleteButtonListener is told whether the caret sits at offset 0. Font handling matches
 * FuturaButton.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import talvevex.talvevexNotesADC.note.NoteKeyListener;

public class FuturaEditText extends EditText 
{
	/**
	 * Loaded lazily by the first non-preview instance and reused by every later one.
	 */
	private static SharedPreferences sPrefs;
	private FuturaTextView.FontSettingListener mFontSettingListener;
	private CheckItemView.ToggleDeleteButtonListener mDeleteButtonListener;
	private NoteKeyListener mNoteKeyListener;
	
	public FuturaEditText(Context context, AttributeSet attrs) 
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
	
	public void setNoteKeyListener(NoteKeyListener noteKeyListener)
	{
		// The previous watcher is removed first, so a replaced listener gets no further text
		// changes and no watcher is added twice.
		if (mNoteKeyListener != null)
		{
			removeTextChangedListener(mNoteKeyListener);
		}
		
		mNoteKeyListener = noteKeyListener;
		
		if (mNoteKeyListener != null)
		{
			addTextChangedListener(mNoteKeyListener);
		}
	}
	
	public CheckItemView.ToggleDeleteButtonListener getToggleDeleteButtonListener()
	{
		return mDeleteButtonListener;
	}
	
	public void setToggleDeleteButtonListener(CheckItemView.ToggleDeleteButtonListener deleteButtonListener)
	{
		mDeleteButtonListener = deleteButtonListener;
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		if (mDeleteButtonListener != null)
		{
			// Passes true only for an empty selection at offset 0, that is, with the caret before
			// the first character.
			mDeleteButtonListener.toggle(selStart == 0 && selEnd == 0);
		}
	}
	
	/**
	 * Wraps the keyboard's input connection so that backspace is seen before it is applied.
	 */
	private class CatchDeleteKey extends InputConnectionWrapper
	{
		public CatchDeleteKey(InputConnection target, boolean mutable)
		{
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int before, int after)
		{
			// A one-character backward delete with the caret at offset 0 has nothing before it to
			// remove. In that case the whole current text is reported to the listener, and the
			// delete is then passed on unchanged.
			if (mNoteKeyListener != null &&
				before == 1 && 
				after == 0 &&
				FuturaEditText.this.getSelectionStart() == 0)
			{
				mNoteKeyListener.triggerDelete(FuturaEditText.this.getText().toString());
			}
			return super.deleteSurroundingText(before, after);
		}
	}	
	
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The wrapper is installed only when the field is enabled and a listener exists. A
        // listener set later takes effect only with the next input connection.
        if (isEnabled() && mNoteKeyListener != null)
        {
            return new CatchDeleteKey(super.onCreateInputConnection(outAttrs), true);
        }
        else
        {
        	return super.onCreateInputConnection(outAttrs);
        }
    }

}
