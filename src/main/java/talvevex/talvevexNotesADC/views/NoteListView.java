package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import talvevex.talvevexNotesADC.DateCreater;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.R;

/**
 * Represents the View for one row in the list of notes.
 * <p>
 * Also used in the drag and drop process.
 */
public class NoteListView extends DraggableListItemView {
	@SuppressWarnings("unused")
	private static final String TAG = "NoteListView";

	// Members
	private View mIconView;
	private TextView mTitleTextView;
	private TextView mLastEditedTextView;
	private LinearLayout mIconsView;
	private View mDragView;

	public NoteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        if (!isInEditMode()) {
        	inflater.inflate(R.layout.note_list_content, this, true);

        	mIconView = findViewById(R.id.note_list_icon);
        	mTitleTextView = findViewById(R.id.note_list_item_title);
        	mLastEditedTextView = findViewById(R.id.note_list_item_last_edited);
        	mIconsView = findViewById(R.id.note_list_item_icons);
        	mDragView = findViewById(R.id.note_list_drag_view);
        }
    }
	
	public NoteListItem getNoteListItem() {
		return (NoteListItem)mListItem;
	}

	/**
	 * Updates the contents and icons of this view from its note list item.
	 */
    @Override
    public void refresh() {
		NoteListItem noteListItem = getNoteListItem();
	    mTitleTextView.setText(noteListItem.getTitle());
	    
		DateCreater.setDate(getContext(), mLastEditedTextView, noteListItem.lastEdited, false ,false);
	    
	    toggleLock(noteListItem.lock);
	    toggleBell(noteListItem.alarm);
	    toggleCollaborated(noteListItem.collaborated);
	    toggleShared(noteListItem.shared);
	    
	    //in action mode, show the selection indicator if this view is selected
	    if (mInActionMode) {
			mIconView.setVisibility(isSelected() ? View.VISIBLE : View.INVISIBLE);
	    }
	    else {
	    	mIconView.setVisibility(View.GONE);
	    }
	    
	    mIconsView.setVisibility(mInActionMode ? View.GONE : View.VISIBLE);
	    mDragView.setVisibility(mInActionMode ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Marks this View as "selected" and shows or hides the selection indicator accordingly.
     */
    @Override
    public void setSelected(boolean selected) {
    	super.setSelected(selected);
    	mIconView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the initiator of the dragging process.
     */
	public void setDragOnTouchListener(OnTouchListener listener) {
    	if (mDragView != null) {
			mDragView.setOnTouchListener(listener);
    	}
	}
	
	/**
	 * @return the view dedicated to initiate the dragging
	 */
	@Override
	public View getDragView() {
		return mDragView;
	}

	public static boolean loggedIn;
	private void toggleLock(boolean hasLock) {
		View v = findViewById(R.id.note_list_item_lock_icon);
		v.setVisibility(hasLock ? View.VISIBLE : View.GONE);
	}

	private void toggleBell(boolean hasBell) {
		View v = findViewById(R.id.note_list_item_bell_icon);
		v.setVisibility(hasBell ? View.VISIBLE : View.GONE);
	}

	private void toggleCollaborated(boolean collaborated) {
		View v = findViewById(R.id.note_list_item_collaborated_icon);
		if (loggedIn) {
			((ImageView)v).setImageResource(R.drawable.icon_shared);
		}
		else {
			((ImageView)v).setImageResource(R.drawable.icon_shared_signedout);
		}
		v.setVisibility(collaborated ? View.VISIBLE : View.GONE);
	}

	private void toggleShared(boolean shared) {
		View v = findViewById(R.id.note_list_item_shared_icon);
		v.setVisibility(shared ? View.VISIBLE : View.GONE);
	}
}
