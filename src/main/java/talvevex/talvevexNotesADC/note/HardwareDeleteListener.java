package talvevex.talvevexNotesADC.note;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * This listener is used to try getting a backspace key press. This works only with a hardware keyboard and only if the backspace is pressed
 * when the cursor is at position 0 (beginning of line)
 */
public class HardwareDeleteListener implements View.OnKeyListener {
	private int mListIndex;
	private NoteKeyListener.OnDeleteKeyListener mDeleteCallback;

	public HardwareDeleteListener(int listIndex, NoteKeyListener.OnDeleteKeyListener deleteCallback) {
		mListIndex = listIndex;
		mDeleteCallback = deleteCallback;
	}

	public int getListIndex() {
		return mListIndex;
	}

	/**
	 * This must be updated when rows shift, or the callback reports the old row.
	 */
	public void setListIndex(int i) {
		mListIndex = i;
	}

	/**
	 * The callback fires only on ACTION_DOWN, so one press triggers it once. The cursor must be at
	 * 0 with nothing selected. Returning false lets the EditText handle the key itself.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		EditText et = (EditText) v;
		if(keyCode == KeyEvent.KEYCODE_DEL) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				if(et.getSelectionStart() == 0 && et.getSelectionEnd() == 0) {
					//Gesture when user is at 0 cursor pos. and presses backspace (only with hardware keyboard)
					if(mDeleteCallback != null) {
						return mDeleteCallback.onDelete(mListIndex, et.getText().toString());
					}
				}
			}
		}

		return false;
	}
}
