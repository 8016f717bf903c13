/*
 * Title row at the top of a checklist. A FuturaEditText shows the CheckListItem's title. A
 * TitleTextWatcher writes typed text back into the item's note field, notifies the
 * NoteEditedListener and updates the NoteActivity header. setDataListItem must be called before
 * any enabled edit, because the watcher reads the item on every change.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.note.NoteKeyListener;

public class NoteChecklistTitleView extends DraggableListItemView
{
	private FuturaEditText mTitle;
	private NoteKeyListener mKeyListener;
	private NoteActivity.NoteEditedListener mEditedListener;
	
	public NoteChecklistTitleView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		if (!isInEditMode())
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.checklist_title_content, this);
			mTitle = findViewById(R.id.note_checklist_title);
		}
	}
	
	public EditText getTitleView()
	{
		return mTitle;
	}
	
	public CheckListItem getCheckListItem()
	{
		return (CheckListItem)mListItem;
	}
	
	public View getDragView()
	{
		// The title row has no drag handle.
		return null;
	}

	@Override
	public void refresh()
	{
		if (!isInEditMode())
		{
			CheckListItem checkItem = getCheckListItem();
			mTitle.setText(checkItem.getTitle());
			// The header is updated only when the view lives inside a NoteActivity.
			if (getContext() instanceof NoteActivity)
			{
				((NoteActivity)getContext()).setHeader(checkItem.note);
			}
		}		
	}
	
	public int getTextLength()
	{
		return mTitle.getText().toString().length();
	}
	
	/**
	 * position must lie within 0..getTextLength(), or setSelection throws.
	 */
	public void requestChildFocus(int position)
	{
		mTitle.requestFocus();
		mTitle.setSelection(position);
	}
	
	public void setNoteKeyListener(NoteActivity.NoteEditedListener editedListener, 
									NoteKeyListener.OnEnterKeyListener enterKeyListener)
	{
		mEditedListener = editedListener;
		mKeyListener = new TitleTextWatcher(enterKeyListener);
		mTitle.setNoteKeyListener(mKeyListener);		
	}
	
	private class TitleTextWatcher extends NoteKeyListener
	{
		public TitleTextWatcher(OnEnterKeyListener enterKeyListener)
		{
			super(0, enterKeyListener);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Changes made while the title is disabled are not written back.
			if (!mTitle.isEnabled())
			{
				return;
			}
			
			// When the text already equals note, nothing is stored or reported, so setting the
			// same text again does not count as an edit.
			if (!getCheckListItem().note.equals(s.toString()))
			{
				getCheckListItem().note = s.toString();
				if (mEditedListener != null)
				{
					mEditedListener.edited();
				}
				if (getContext() instanceof NoteActivity)
				{
					((NoteActivity)getContext()).setHeader(s.toString());
				}
			}	
		}
	}
}
