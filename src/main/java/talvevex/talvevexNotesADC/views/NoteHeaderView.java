/*
 * Shows a note's last-edit date and one icon per enabled property (edit lock, lock, alarm,
 * collaborated, shared), plus an animated editing indicator, in the action bar. The constructor
 * inflates the layout and caches the child views. setNoteListItem stores the note and calls
 * refresh, which copies the note's flags into icon visibility. showEditing and hideEditing run on
 * their own and do not depend on the note.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import talvevex.talvevexNotesADC.DateCreater;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.NoteStore;

/**
 * A View in the action bar that shows the date of last edit along with icons to indicate which properties of the note are enabled.
 */
public class NoteHeaderView extends LinearLayout {

	private NoteStore.Note mNote;
	private ImageView mEditingIcon;
	private AnimationDrawable mEditingAnimation;
	private View mBellIcon;
	private View mLockIcon;
	private View mEditLockedIcon;
	private View mSharedIcon;
	private ImageView mCollaboratedIcon;
	private FuturaTextView mLastEditedText;

	public NoteHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// In the layout editor nothing is inflated, so every cached child view stays null.
		if (!isInEditMode()) {
			inflater.inflate(R.layout.note_header_content, this, true);
        
			mEditLockedIcon = findViewById(R.id.note_header_edit_locked);
			mLockIcon = findViewById(R.id.note_header_lock_icon);
			mBellIcon = findViewById(R.id.note_header_bell_icon);
			mCollaboratedIcon = findViewById(R.id.note_header_collaborated_icon);
			mSharedIcon = findViewById(R.id.note_header_shared_icon);
			mLastEditedText = findViewById(R.id.note_header_last_edited);
			mEditingIcon = findViewById(R.id.note_header_editing_icon);
		}
	}
	
	/**
	 * Sets the note and redraws immediately. Passing null hides the header.
	 */
	public void setNoteListItem(NoteStore.Note note) {
		mNote = note;
		refresh();
	}

	/**
	 * Shared by every header instance and read only inside refresh. A change shows up only after
	 * the next refresh.
	 */
	public static boolean syncWorking = true;
	/**
	 * Shows the note values in the header, or hides the header when there is no note.
	 */
	public void refresh() {
		if (mNote == null) {
			// INVISIBLE rather than GONE, so the header keeps its space in the action bar.
			setVisibility(View.INVISIBLE);
		}
		else {
			setVisibility(View.VISIBLE);
			mEditLockedIcon.setVisibility(mNote.isEditLocked ? View.VISIBLE : View.GONE);
			mLockIcon.setVisibility(mNote.hasLock ? View.VISIBLE : View.GONE);
			mBellIcon.setVisibility(mNote.hasAlarm ? View.VISIBLE : View.GONE);
			mCollaboratedIcon.setVisibility(mNote.collaborated ? View.VISIBLE : View.GONE);
			// The collaborated icon's image follows the static flag even when the icon itself is
			// GONE.
			if (syncWorking) {
				mCollaboratedIcon.setImageResource(R.drawable.icon_shared);
			}
			else {
				mCollaboratedIcon.setImageResource(R.drawable.icon_shared_signedout);
			}
			mSharedIcon.setVisibility(mNote.shared ? View.VISIBLE : View.GONE);
			
			//Sets up the displayed date of the last edit
			DateCreater.setDate(getContext(), mLastEditedText, mNote.lastEdited, true, false);
		}
	}
	
	/**
	 * Relies on the cached icon, so it needs a constructor that ran outside edit mode.
	 */
	public void setOnCollaboratorsClickListener(OnClickListener listener) {
		mCollaboratedIcon.setOnClickListener(listener);
	}
	
	public void showEditing() {
		mEditingIcon.setVisibility(View.VISIBLE);
		// The background is set again on each call, so getBackground returns this resource's
		// AnimationDrawable.
		mEditingIcon.setBackgroundResource(R.drawable.editing_anim_player);
		mEditingAnimation = (AnimationDrawable) mEditingIcon.getBackground();
		// Passing true for restart starts the frames from the first one each time the indicator is
		// shown.
		mEditingAnimation.setVisible(true, true);
	}
	
	public void hideEditing() {
		mEditingIcon.setVisibility(View.GONE);
	}
}
