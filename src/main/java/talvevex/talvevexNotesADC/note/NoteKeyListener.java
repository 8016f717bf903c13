package talvevex.talvevexNotesADC.note;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Class for TextWatcher to enhance the onEnter functionality to cover onEnter in a OnTextChaged listener
 */
public class NoteKeyListener implements TextWatcher {
	protected int mListIndex;
	protected OnEnterKeyListener mEnterCallback;
	protected OnDeleteKeyListener mDeleteCallback;

	public NoteKeyListener(int listIndex) {
		this(listIndex, null, null);
	}

	public NoteKeyListener(int listIndex, OnEnterKeyListener enterCallback) {
		this(listIndex, enterCallback, null);
	}
	
	public NoteKeyListener(int listIndex, OnEnterKeyListener enterCallback, OnDeleteKeyListener deleteCallback) {
		mListIndex = listIndex;
		mEnterCallback = enterCallback;
		mDeleteCallback = deleteCallback;
	}
	
	public int getListIndex() {
		return mListIndex;
	}
	
	/**
	 * This must be kept in step with the row's position, since both callbacks report this index.
	 */
	public void setListIndex(int i) {
		mListIndex = i;
	}
	
	public void setOnEnterKeyListener(OnEnterKeyListener l) {
		mEnterCallback = l;
	}
	
	public void setOnDeleteKeyListener(OnDeleteKeyListener l) {
		mDeleteCallback = l;
	}
	

	/**
	 * This splits at the first newline: "abc\ndef" gives onEnter(i, "abc", "def"), and any later
	 * newlines stay in the second part. The text is not changed here, so while a newline remains,
	 * every further edit calls onEnter again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(s.toString().contains("\n")) {
			int i = s.toString().indexOf("\n");
			String originalText = s.toString();
			String splittedText = originalText.substring(i + 1, originalText.length());
			String mainItemText = originalText.substring(0, i);
			
			
			if(mainItemText.indexOf('\n') != -1) {
				// Drop the trailing character if the text still contains a newline
				mainItemText = mainItemText.substring(0, mainItemText.length() - 1);
			}
			
			if(mEnterCallback != null) {
				mEnterCallback.onEnter(mListIndex, mainItemText, splittedText);
			}
		}
	}
	
	/**
	 * Triggers <code>onDelete(int, String)</code> from the Delete callback with the supplied parameter
	 * @param s The remaining text
	 */
	public void triggerDelete(String s) {
		if(mDeleteCallback != null) {
			mDeleteCallback.onDelete(mListIndex, s);
		}
	}

		@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	public interface OnEnterKeyListener {
		/**
		 * Callback
		 * @param listIndex Index related to the list item
		 * @param before Text before the Enter press
		 * @param after Text after the Enter press
		 */
		void onEnter(int listIndex, String before, String after);
	}
	
	public interface OnDeleteKeyListener {
		/**
		 * Callback
		 * @param listIndex Index related to the list item
		 * @param remainingString Text after the Delete press
		 * @return True to consume the backspace action
		 */
		boolean onDelete(int listIndex, String remainingString);
	}

}
