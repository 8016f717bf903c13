package talvevex.talvevexNotesADC.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Collections;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.CheckListItemArrayList;
import talvevex.talvevexNotesADC.note.ChecklistMoveHelper;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.note.NoteKeyListener;

/**
 * Child layout of mRootView: TOP_OFFSET leading views, then the title (entry 0 of mNoteContent),
 * then one view per further entry, then the background filler as the single trailing view. Entry k
 * always sits at child TOP_OFFSET + k.
 */
public class ChecklistView extends ScrollViewWithIgnore
{
	private static final String TAG = ChecklistView.class.getSimpleName();
	/**
	 * Offsets convert between content indexes and child indexes. For example, entry 3 is child 5,
	 * and the last BOTTOM_OFFSET child is the background.
	 */
	private static final int TOP_OFFSET = 2;
	private static final int BOTTOM_OFFSET = 1;
	
	private View mBackground;
	private CheckListItemArrayList mNoteContent;
	private NoteChecklistTitleView mTitleView;
	private OnMoveListener mMoveListener = new CheckItemMoveListener();
	private NoteKeyListener.OnEnterKeyListener mEnterKeyListener = new ChecklistOnEnter();
	private NoteKeyListener.OnDeleteKeyListener mDeleteKeyListener = new CheckListOnDelete();
	private CheckItemView.OnCheckedListener mCheckedListener = new CheckListOnChecked();
	private NoteActivity.NoteEditedListener mEditedListener;
	private ChecklistMoveHelper mCheckMoveHelper;
	private boolean mMoveChecked = false;
	private boolean mLinkifyText = false;
	private boolean mIsLoaded;
	private boolean mRunningCheckAnimation = false;
	private boolean mInActionMode;
	
	public ChecklistView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Drag swaps arrive as child indexes through CheckItemMoveListener, which keeps
		// mNoteContent in the same order.
		setOnMoveListener(mMoveListener);
	}
	
	@Override
	protected void onFinishInflate()
	{
		// won't do anything
		super.onFinishInflate();
	}
	
	public void setMoveChecked(boolean moveChecked)
	{
		// Kept so that the helper created by a later buildViews also gets it.
		mMoveChecked = moveChecked;
		if (mCheckMoveHelper != null)
		{
			mCheckMoveHelper.setMoveChecked(mMoveChecked);
		}
	}
	
	public void setLinkifyText(boolean linkify)
	{
		mLinkifyText = linkify;
	}
	
	public boolean isLoaded()
	{
		return mIsLoaded;
	}
	
	/**
	 * This view does not handle data load/save, it
	 * merely provides user interface and saves changes
	 * in the data container
	 * 
	 * @param data ArrayList that holds the information of the checklist items
	 */
	public void setNoteContent(CheckListItemArrayList data)
	{
		mNoteContent = data;
	}
	
	public void refreshView()
	{
		// Kept false while views are filled so ChecklistOnEnter ignores enter events raised during
		// the build.
		mIsLoaded = false;
		// Static setting, so it applies to every CheckItemView and must be set before buildViews
		// creates them.
		CheckItemView.setLinkify(mLinkifyText);
		buildViews();
		mIsLoaded = true;
	}
	
	public void refreshData()
	{
		// Does nothing unless at least one view sits between the fixed leading and trailing views.
		// Otherwise the data is left untouched rather than cleared. Children that are not
		// draggable are skipped.
		if (mNoteContent != null && mRootView.getChildCount() > TOP_OFFSET + BOTTOM_OFFSET)
		{
			mNoteContent.clear();
			// List starts after 2 first items and ends before last
			for (int i = TOP_OFFSET; i < mRootView.getChildCount() - BOTTOM_OFFSET; i++)
			{
				DraggableListItemView dataView = null;
				if (mRootView.getChildAt(i) instanceof DraggableListItemView)
				{
					dataView = (DraggableListItemView) mRootView.getChildAt(i);
				}
				if (dataView != null)
				{
					mNoteContent.add((CheckListItem) dataView.getDataListItem());
				}
			}
		}
	}
	
	/**
	 * Acts only on a change of state, so repeated calls with the same mode do nothing. Leaving
	 * clears the flag before rebuilding so each item gets setInActionMode(false). Entering
	 * disables first, then rebuilds.
	 */
	public void setInActionMode(ActionMode mode)
	{
		// leaving action mode
		if (mode == null && mInActionMode)
		{
			mInActionMode = false;
			// we want to restore edittextviews
			buildViews();
			setEnabled(true);
		}
		else if (mode != null && !mInActionMode)
		{
			mInActionMode = true;
			setEnabled(false);
			buildViews();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Children are touched only on a real change. Expects buildViews to have created
		// mTitleView.
		if (isEnabled() != enabled)
		{
			mTitleView.getTitleView().setEnabled(enabled);
			// List starts after 2 first items and ends before last, only CheckItemViews are changed
			for (int i = TOP_OFFSET; i < mRootView.getChildCount() - BOTTOM_OFFSET; i++)
			{
				if (mRootView.getChildAt(i) instanceof CheckItemView)
				{
					((CheckItemView)mRootView.getChildAt(i)).setEnabled(enabled);
				}
			}
		}
		super.setEnabled(enabled);
	}
	
	public void setForceLock(boolean forceLock)
	{
		// Unlocking does not re-enable the view. The lock is static and shared by all
		// CheckItemViews.
		if (forceLock)
		{
			setEnabled(false);
		}
		CheckItemView.sForceLock = forceLock;
	}
	
	public void setNoteEditedListener(NoteActivity.NoteEditedListener listener)
	{
		mEditedListener = listener;
	}
	
	@Override
	public void addListItemView(DraggableListItemView item, Integer listIndex)
	{
		// listIndex is a content index. null is passed on unshifted.
		if (listIndex != null)
		{
			listIndex = listIndex + TOP_OFFSET;
		}
		super.addListItemView(item, listIndex);
	}
	
	public void removeListItemView(int listIndex)
	{
		// listIndex is a content index, so entry 2 is looked up at child 4.
		if (mRootView.getChildAt(listIndex + TOP_OFFSET) instanceof DraggableListItemView)
		{
			super.removeListItemView((DraggableListItemView) mRootView.getChildAt(listIndex + TOP_OFFSET));
		}
		else
		{
			Log.e(TAG, "Child at index " + listIndex + " is not an instanceof Draggable, cannot remove");
		}
	}

	/**
	 * Adds a new view in this listener
	 * 
	 * @param container data holder for the view
	 * @param insertIndex index in the content list (empty note and title excluded)
	 * @return reference to the created and inserted view
	 */
	private CheckItemView createAndAddView(CheckListItem container, Integer insertIndex)
	{
		CheckItemView item = new CheckItemView(getContext(), null, insertIndex);
		item.setNoteKeyListener(mEditedListener, mEnterKeyListener, mDeleteKeyListener);
		item.setOnCheckedListener(mCheckedListener);
		item.setDataListItem(container);
		addListItemView(item, insertIndex);
		return item;
	}
	
	/**
	 * Reuses existing item views by rebinding their data, and creates views only for entries
	 * beyond them. A null container throws. An empty container gets one blank entry added, which
	 * is then built as the title.
	 */
	private void buildViews()
	{
		// Removed first so the surplus count below covers only the fixed views and items. It is
		// re-added at the end so it stays the last child.
		if (mBackground != null)
		{
			// remove empty if it exist
			mRootView.removeView(mBackground);
		}
		if (mNoteContent != null && mNoteContent.size() > 0)
		{
			// remove surplus child views, not the top two
			int surplus = mRootView.getChildCount() - TOP_OFFSET - mNoteContent.size();
			for (int count = surplus; count > 0; count--)
			{
				mRootView.removeViewAt(count + TOP_OFFSET);
			}
			DraggableListItemView holder;
			for (int i = 0; i < mNoteContent.size(); i++)
			{
				CheckListItem container = mNoteContent.get(i);
				// title view first
				if (i == 0)
				{
					// if we havent already created a title view
					if (mTitleView == null)
					{
						// create title view for first line
						mTitleView = new NoteChecklistTitleView(getContext(), null);
						// set contentlistener before dataholder setter
						mTitleView.setNoteKeyListener(mEditedListener, mEnterKeyListener);
						mTitleView.setDataListItem(container);
						if (getContext() instanceof NoteActivity)
						{
							((NoteActivity)getContext()).setHeader(container.note);
						}
						addListItemView(mTitleView, null);
					}
					else
					{
						// title view already exists, need to update
						mTitleView.setDataListItem(container);
						mTitleView.refresh();
					}
				}
				else
				{
					// The item is looked up at i - 1, while its list index stays i because entry 0
					// is the title.
					int index = i - 1;
					if (existsChildListView(index) && getListItemView(index) instanceof DraggableListItemView)
					{
						
						holder = getListItemView(index);
						CheckItemView item = (CheckItemView) holder;
						item.setNoteKeyListener(mEditedListener, mEnterKeyListener, mDeleteKeyListener);
						item.setListIndex(i);
						holder.setDataListItem(container);
						holder.refresh();
					}
					else
					{
						holder = createAndAddView(container, i);
					}
					
					holder.setInActionMode(mInActionMode);
				}
			}
		}
		else if (mNoteContent == null)
		{
			throw new RuntimeException("Cannot refresh view without data container!");
		}
		else
		{
			// does not contain data, add new and build its title view
			mNoteContent.add(new CheckListItem());
			buildViews();
			return;
		}
		buildBackground();
		// add empty note after the list items
		mRootView.addView(mBackground);
		// Recreated on every build so it holds the current container and views. Its done callback
		// renumbers the items and clears mRunningCheckAnimation so the next check can start.
		mCheckMoveHelper = new ChecklistMoveHelper(mNoteContent,
												   mRootView,
												   (RelativeLayout)mDrawLayout,
												   new ChecklistMoveHelper.OnDoneMovingListener()
												   {
														@Override
														public void done()
														{
															updateKeyListenerIndex();
															mRunningCheckAnimation = false;
															if (mEditedListener != null)
															{
																mEditedListener.edited();
															}
														}
												   	});
		mCheckMoveHelper.setViewOffset(TOP_OFFSET, BOTTOM_OFFSET);
		mCheckMoveHelper.setMoveChecked(mMoveChecked);
	}
	
	@SuppressLint("NewApi")
	private void buildBackground()
	{
		mBackground = new View(getContext());
		// View.setBackground needs API 16, hence the static drawable below it and the lint
		// suppression.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			mBackground.setBackgroundResource(R.drawable.checklist_bg);
		}
		else
		{
			// draw an empty item once and repeat it vertically as background
			CheckItemView emptyView = new CheckItemView(getContext(), null, 0);
			// One blank row is rendered into a bitmap, which is tiled vertically so the empty area
			// looks like more blank rows.
			emptyView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			Bitmap bitmap = Bitmap.createBitmap(emptyView.getMeasuredWidth(),
										   emptyView.getMeasuredHeight(),
										   Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
			emptyView.draw(canvas);
			BitmapDrawable repeatItem = new BitmapDrawable(getResources(), bitmap);
			repeatItem.setTileModeY(Shader.TileMode.REPEAT);
			mBackground.setBackground(repeatItem);
		}
		mBackground.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taps are ignored while disabled, as in action mode or under force lock.
					if (!isEnabled())
					{
						return;
					}
					// 'checked' option needs to be set here
					CheckListItem newData = new CheckListItem();
					newData.isChecked = false;
					newData.indentation = 0;
					mNoteContent.add(newData);
					// The new entry is last, so its content index is size() - 1.
					CheckItemView newView = createAndAddView(newData, mNoteContent.size()-1);
					// new item is inserted last, focus at end of its text
					newView.requestChildFocus(newView.getTextLength());
					
					NotesActivity.showKeyboard(getContext());
				}
			});
	}
	
	/**
	 * Update the current index of view in the KeyListener so that when 2 items are switched, they
	 * still remain in the order in which they are listed in the view
	 */
	private void updateKeyListenerIndex()
	{
		// Starts at the child after the title with index 1, because the title is entry 0. Only
		// CheckItemViews are counted.
		int i = 1;
		// List starts after 2 first items and ends before last
		for (int index = TOP_OFFSET + 1; index < mRootView.getChildCount() - BOTTOM_OFFSET; index++)
		{
			View v = mRootView.getChildAt(index);
			if (v instanceof CheckItemView)
			{
				((CheckItemView)v).setListIndex(i);
				i++;
			}
		}
	}
	
	private class CheckItemMoveListener implements OnMoveListener
	{
		@Override
		public void switchViews(int originalIndex, int newIndex)
		{
			if (mEditedListener != null)
			{
				mEditedListener.edited();
			}
			try
			{
				// Indexes are child indexes. The views stay in place and only their data is
				// exchanged. If either view is not a CheckItemView, the cast fails, nothing is
				// swapped, and edited() has already fired.
				CheckItemView origItem = (CheckItemView) mRootView.getChildAt(originalIndex);
				CheckItemView targetItem = (CheckItemView) mRootView.getChildAt(newIndex);
				CheckListItem origData = origItem.getCheckListItem();
				origItem.setDataListItem(targetItem.getDataListItem());
				targetItem.setDataListItem(origData);
				// Data container indexes don't include the top views
				Collections.swap(mNoteContent, originalIndex - TOP_OFFSET, newIndex - TOP_OFFSET);
			}
			catch (ClassCastException e)
			{
				Log.e(TAG, "Trying to switch with a view that does not extend " + DraggableListItemView.class.getSimpleName());
			}
		}
	}
	
	private class ChecklistOnEnter implements NoteKeyListener.OnEnterKeyListener
	{
		@Override
		public void onEnter(int index, String top, String bottom)
		{
			// don't handle onenter when loading
			if (!mIsLoaded)
			{
				return;
			}
			if (mEditedListener != null)
			{
				mEditedListener.edited();
			}
			// The view at this index keeps the text before the cursor. If there is no draggable
			// view there, a new entry is created instead.
			View v = mRootView.getChildAt(index + TOP_OFFSET);
			DraggableListItemView otherView = v instanceof DraggableListItemView ? (DraggableListItemView) v : null;
			CheckListItem data;
			// no view to move other notes to exist, handle it by
			// creating and adding new view
			if (otherView == null)
			{
				data = new CheckListItem(appendSpaceIfKitkat(top), false, 0);
				createAndAddView(data, index);
				mNoteContent.add(index, data);
			}
			else
			{
				data = (CheckListItem) otherView.getDataListItem();
				data.note = appendSpaceIfKitkat(top);
				otherView.setDataListItem(data);
			}
			// Each line of bottom becomes a new entry after it and inherits the checked state and
			// indentation. "a\nb" gives two entries, while "" still gives one blank entry because
			// split returns [""].
			String[] secondContent = bottom.split("\n");
			CheckItemView newItem = null;
			for (int i = 0; i < secondContent.length; i++)
			{
				// increase index here since we have added an item recently
				// and we know that index is previous item
				index++;
				CheckListItem dataContainer = new CheckListItem(appendSpaceIfKitkat(secondContent[i]), data.isChecked, data.indentation);
				newItem = createAndAddView(dataContainer, index);
				mNoteContent.add(index, dataContainer);
			}
			mTitleView.clearFocus();
			if (newItem != null)
			{
				// Focus goes to the start of the last entry created.
				newItem.requestChildFocus(0);
			}
			updateKeyListenerIndex();
		}
		
		private String appendSpaceIfKitkat(String input)
		{
			return input;
		}
		
	}
	
	private class CheckListOnDelete implements NoteKeyListener.OnDeleteKeyListener
	{
		@Override
		public boolean onDelete(int index, String data)
		{
			// append the remaining text to the previous item
			View v = mRootView.getChildAt(index - 1 + TOP_OFFSET);
			if (v instanceof NoteChecklistTitleView)
			{
				NoteChecklistTitleView title = (NoteChecklistTitleView) v;
				int pos = title.getTextLength();
				CheckListItem container = (CheckListItem) title.getDataListItem();
				container.note += data;
				title.refresh();
				title.requestChildFocus(pos);
			}
			else if (v instanceof CheckItemView)
			{
				CheckItemView item = (CheckItemView) v;
				int pos = item.getTextLength();
				CheckListItem container = item.getCheckListItem();
				container.note += data;
				item.refresh();
				if (isEmptySpace(item.getCheckListItem().note))
				{
					item.requestChildFocus(0);
				}
				else
				{
					item.requestChildFocus(pos);
				}
			}
			
			// Out-of-range indexes leave the data alone. The view removal below only logs if no
			// draggable view is found.
			if (index >= 0 && index < mNoteContent.size())
			{
				mNoteContent.remove(index);
			}
			ChecklistView.this.removeListItemView(index);
			updateKeyListenerIndex();
			if (mEditedListener != null)
			{
				mEditedListener.edited();
			}
			return false;
		}
		
		private boolean isEmptySpace(String data)
		{
			return false;
		}
	}
	
	private class CheckListOnChecked implements CheckItemView.OnCheckedListener
	{
		@Override
		public void onChecked(int listIndex)
		{
			// Don't allow starting new animation between start listener and on done
			if (!mRunningCheckAnimation)
			{
				// Blocked on starts animation, unblocked on done
				mRunningCheckAnimation = true;
				// The entry's current checked state decides which way it moves.
				if (mNoteContent.get(listIndex).isChecked)
				{
					mCheckMoveHelper.checkAndMove(listIndex);
				}
				else
				{
					mCheckMoveHelper.uncheckAndMove(listIndex);
				}
			}
		}
	}
}
