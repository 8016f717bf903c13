package talvevex.talvevexNotesADC.note;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Wrapper for an EditText View, which sets its Selection if something is
 * triggered by the user or OS
 */
public class EditTextSetsSelection extends EditText {

	/**
	 * This is one-shot: it is cleared on the first attach, so later attaches leave the cursor
	 * where it is.
	 */
	private boolean setSelectionAtStart = false;

	public EditTextSetsSelection(Context context) {
		super(context);
	}

	public EditTextSetsSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextSetsSelection(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets if the selection is set to the beginning of the View onAttachedToWindow()
	 * 
	 * @param value
	 *            Enable or disable
	 */
	public void setSetSelectionAtStart(boolean value) {
		setSelectionAtStart = value;
	}

	/**
	 * Move cursor to the beginning if an event triggered by user or OS was called
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (setSelectionAtStart) {
			// The flag is cleared first so it applies only once.
			setSelectionAtStart = false;
			// Place cursor at the beginning
			this.requestFocus();
			this.setSelection(0);
		}
	}

}
