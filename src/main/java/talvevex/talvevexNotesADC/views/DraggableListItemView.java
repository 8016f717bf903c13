/*
 * Base row for draggable lists. It holds a DataListItem and an action-mode flag, and subclasses
 * redraw themselves in refresh() whenever either one changes. copy() builds a fresh view of the
 * same concrete subclass and replays this state onto it.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import talvevex.talvevexNotesADC.DataListItem;

public abstract class DraggableListItemView extends LinearLayout implements Cloneable 
{
	private static final String TAG = DraggableListItemView.class.getSimpleName();
	protected boolean mInActionMode;
	protected DataListItem mListItem;
	
	public DraggableListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInActionMode = false;
	}
	
	public void setDataListItem(DataListItem dataItem)
	{
		mListItem = dataItem;
		refresh();
	}
	
	public DataListItem getDataListItem()
	{
		return mListItem;
	}
		
	/**
	 * Only FolderListView, NoteListView and CheckItemView can be copied. Any other subclass is
	 * logged and yields null, so callers must check the result.
	 */
	public static DraggableListItemView copy(DraggableListItemView original)
	{
		DraggableListItemView copy;
		
		if (original instanceof FolderListView)
		{
			copy = new FolderListView(original.getContext(), null);
		} 
		else if (original instanceof NoteListView)
		{
			copy = new NoteListView(original.getContext(), null);
		} 
		else if (original instanceof CheckItemView)
		{
			copy = new CheckItemView(original.getContext(), null, ((CheckItemView)original).getListIndex());
		} 
		else
		{
			Log.e(TAG, "original is not a valid child of " + DraggableListItemView.class.getSimpleName());
			return null;
		}
		// Order matters here. The item is set first because setting it triggers refresh().
		// Selection comes last so that a subclass's setSelected visibility changes are not
		// overwritten by a later refresh.
		copy.setDataListItem(original.getDataListItem());
		copy.setInActionMode(original.isInActionMode());
		copy.setSelected(original.isSelected());
		copy.setPressed(original.isPressed());
		return copy;
	}
	
	public boolean isInActionMode()
	{
		return mInActionMode;
	}

	public void setInActionMode(boolean inActionMode)
	{
		// Equal values are skipped so that no redundant refresh happens.
		if (mInActionMode != inActionMode)
		{
			mInActionMode = inActionMode;
			refresh();
		}
	}
	
	public abstract View getDragView();
	public abstract void refresh();
}
