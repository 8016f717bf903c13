package talvevex.talvevexNotesADC.note;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.views.CheckItemView;
import talvevex.talvevexNotesADC.views.DraggableListItemView;

/**
 * Moves a toggled item together with its deeper-indented children. The rows are lifted into
 * mAnimView and slid there, while two placeholders shrink and grow inside mViews. When the slide
 * ends, the rows are put back at the new index and mItems is cleared and rebuilt from the views,
 * so the caller's list is changed in place.
 */
public class ChecklistMoveHelper {
	private static final String TAG = "ChecklistMoveHelper";
	private static final int ANIMATION_DURATION = 400;
	
	private final List<CheckListItem> mItems;
	private final ViewGroup mViews;
	private final RelativeLayout mAnimView;
	private int mViewsStartOffset;
	private int mViewsEndOffset;
	private List<Integer> mLastMovedIndexes;
	private Integer mMoveToPosition;
	private View mOldPlaceholder;
	private View mNewPlaceholder;
	private int mPlaceholderHeight;
	private int mUncheckedHeight;
	private final OnDoneMovingListener mMoveListener;
	private boolean mMoveChecked = true;
	
	public ChecklistMoveHelper(List<CheckListItem> items, ViewGroup views, RelativeLayout animView, OnDoneMovingListener listener) {
		mItems = items;
		mViews = views;
		mAnimView = animView;
		mMoveListener = listener;
		
		// The listener may be null; the other three are required.
		if(mItems == null || mViews == null || mAnimView == null) {
			throw new RuntimeException("Cannot create helper without data or views");
		}
	}
	
	/**
	 * If true, every item which is checked/unchecked will be moved. If false, moving will be skipped
	 * @param value Set if move checked items
	 */
	public void setMoveChecked(boolean value) {
		mMoveChecked = value;
	}
	
	/**
	 * If there are some leading views which are not a part of the checklist, like the
	 * title it is possible to set offsets, which will be used for inserting views
	 */
	public void setViewOffset(int startOffset, int endOffset) {
		mViewsStartOffset = startOffset;
		mViewsEndOffset = endOffset;
	}
	
	/**
	 * The block moves down to just before the first checked sibling, or to the end of its parent's
	 * scope. Every exit runs reset(), so done() fires even when nothing moves.
	 */
	public void checkAndMove(int position) {
		if(!existsViewIndex(position)) {
			Log.e(TAG, "No view or item at position " + position);
			reset();
			// No matching list item view at this index -> cancel
			return;
		}
		
		CheckListItem checkedItem = mItems.get(position);
		
		// Toggle check and store toggled views in array
		View[] checkedViews = toggleCheck(position, checkedItem.indentation, checkedItem.isChecked);
		
		// The children are already toggled at this point, even when moving is disabled.
		if(!mMoveChecked) {
			reset();
			return;
		}
		
		// Calculate where we will move the checked item
		mMoveToPosition = getMoveToCheckPosition(position, checkedItem.indentation);
		
		// With indentations [0,1,1,1(checked)], checking index 1 targets 3; a block of two rows at
		// 1 plus 1 gives 3, so the block already sits before the target.
		if(position == mMoveToPosition || checkedViews.length + position == mMoveToPosition) {
			// No change in position of items
			reset();
			return;
		}
		
		mUncheckedHeight = 0;
		
		// Calculate absolute value of the height the unchecked items have to move up
		for(int toUncheckIndex = position; toUncheckIndex < mMoveToPosition; toUncheckIndex++) {
			if((!mLastMovedIndexes.contains(toUncheckIndex)) && getRowView(toUncheckIndex) != null) {
				mUncheckedHeight += getRowView(toUncheckIndex).getHeight();
			}
		}
		
		// The placeholders must be added while the rows are still in mViews, and the rows must
		// leave mViews before mAnimView.addView will accept them.
		replaceWithPlaceholderView(checkedViews, position, mMoveToPosition, true);
		moveToAnimView(checkedViews, calculateTop(position));
		
		animate(checkedViews, true);
	}

	/**
	 * The mirror of checkAndMove: the block moves up to the topmost checked sibling within the
	 * same parent.
	 */
	public void uncheckAndMove(int position) {
		if(!existsViewIndex(position)) {
			Log.e(TAG, "No view or item at position " + position);
			reset();
			// No matching list item view at this index -> cancel
			return;
		}
		
		CheckListItem uncheckedItem = mItems.get(position);
		
		// Toggle check and store toggled views in array
		View[] uncheckedViews = toggleCheck(position, uncheckedItem.indentation, uncheckedItem.isChecked);
		
		if(!mMoveChecked) {
			reset();
			return;
		}
		
		// Calculate where we will move the unchecked item
		mMoveToPosition = getMoveToUncheckPosition(position, uncheckedItem.indentation);
		
		if(position == mMoveToPosition) {
			// No change in position of items
			reset();
			return;
		}
		
		mUncheckedHeight = 0;
		
		// Calculate negative height the unchecked items has to move down
		for(int toUncheckIndex = position; toUncheckIndex >= mMoveToPosition; toUncheckIndex--) {
			if((!mLastMovedIndexes.contains(toUncheckIndex)) && getRowView(toUncheckIndex) != null) {
				mUncheckedHeight -= getRowView(toUncheckIndex).getHeight();
			}
		}
		
		replaceWithPlaceholderView(uncheckedViews, position, mMoveToPosition, false);
		// The new placeholder is inserted at the target, above the old one, which pushes the old
		// placeholder to position + 1.
		moveToAnimView(uncheckedViews, calculateTop(position + 1));
		
		animate(uncheckedViews, false);
	}

	/**
	 * True when the index falls before the trailing offset views.
	 */
	private boolean existsViewIndex(int i) {
		if(mViewsStartOffset + i < mViews.getChildCount() - mViewsEndOffset) {
			return true;
		} else {
			Log.e(TAG, "No view with listIndex " + i);
			return false;
		}
	}
	
	/**
	 * Returns null when the index is out of range or the row is not a DraggableListItemView.
	 */
	private DraggableListItemView getRowView(int i) {
		if(!existsViewIndex(i)) {
			return null;
		}
		
		View view = mViews.getChildAt(mViewsStartOffset + i);
		
		if(view instanceof DraggableListItemView) {
			return (DraggableListItemView) mViews.getChildAt(i + mViewsStartOffset);
		} else {
			Log.e(TAG, "Row view is not a instance of DraggableListItemView!");
			return null;
		}
		
	}
	
	private CheckListItem getRowItem(int i) {
		DraggableListItemView view = getRowView(i);
		if(view != null) {
			return (CheckListItem) view.getDataListItem();
		} else {
			return null;
		}
	}
	
	private void addRowView(View view, int position) {
		mViews.addView(view, position + mViewsStartOffset);
	}

	/**
	 * Toggles the check state of all item children including the parent, and returns the views which have been toggled, including the parent
	 */
	private View[] toggleCheck(int parentIndex, int parentIndentation, boolean checked) {
		// The block is the parent plus the directly following items with greater indentation; the
		// first item at the same or lower indentation ends it.
		mLastMovedIndexes = new ArrayList<Integer>();
		mLastMovedIndexes.add(parentIndex);
		
		// Check every child item
		for(int i = parentIndex + 1; i < mItems.size(); i++) {
			if(parentIndentation >= mItems.get(i).indentation) {
				// Out of range
				break;
			} else {
				((CheckItemView) getRowView(i)).setChecked(checked, true);
				mLastMovedIndexes.add(i);
			}
		}
		
		View[] views = new View[mLastMovedIndexes.size()];
		
		for(int s = 0; s < mLastMovedIndexes.size(); s++) {
			views[s] = getRowView(mLastMovedIndexes.get(s));
		}
		
		return views;
	}

	/**
	 * Calculate position where a checked item has to be moved to
	 */
	private int getMoveToCheckPosition(int position, int parentIndentation) {
		// Example with indentations [0,1,1,0]: from index 1, if index 2 is checked the result is
		// 2; otherwise the scan stops at index 3 (lower indentation) and returns 3.
		int moveToIndex = position;
		
		for(int nextIndex = position + 1; nextIndex < mItems.size(); nextIndex = moveToIndex) {
			CheckListItem nextItem = mItems.get(nextIndex);
			
			if(nextItem.isChecked && nextItem.indentation == parentIndentation) {
				return nextIndex;
			}
			
			if(nextItem.indentation < parentIndentation) {
				break;
			}
			
			moveToIndex = nextIndex + 1;
		}
		
		return moveToIndex;
	}

	/**
	 * Calculate position where an unchecked item has to be moved to
	 */
	private int getMoveToUncheckPosition(int position, int parentIndentation) {
		int moveToIndex = position;
		
		// This keeps the smallest index of a checked sibling and passes over deeper children. It
		// stops at the first item with lower indentation, so unchecked siblings in between do not
		// stop the scan.
		for(int nextIndex = position - 1; nextIndex >= 0; nextIndex--) {
			CheckListItem nextItem = mItems.get(nextIndex);
			
			if(nextItem.isChecked && nextItem.indentation == parentIndentation) {
				moveToIndex = nextIndex;
			}
			
			if(nextItem.indentation < parentIndentation) {
				// All items passed
				break;
			}
		}
		
		return moveToIndex;
	}
	
	/**
	 * Replace the list items which have been changed with a placeholder view for fast animation
	 */
	@SuppressLint("InlinedApi")
	private void replaceWithPlaceholderView(View[] changedViews, int replaceAtPosition, int placeholderAtPosition, boolean insertAfter) {
		// Calculate height the old placeholder view has to cover
		mPlaceholderHeight = 0;
		for(View v : changedViews) {
			mPlaceholderHeight += v.getHeight();
		}
		
		// Add old placeholder
		mOldPlaceholder = new View(mViews.getContext());
		mOldPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mPlaceholderHeight));
		
		addRowView(mOldPlaceholder, replaceAtPosition);
		
		// Add new placeholder
		mNewPlaceholder = new View(mViews.getContext());
		LinearLayout.LayoutParams newPlaceholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mPlaceholderHeight);
		// A negative margin equal to its height makes it take no space at first; animating the
		// margin to 0 opens the gap.
		newPlaceholderParams.topMargin = -mPlaceholderHeight;
		
		if(insertAfter) {
			// Is moved to a later position, so the placeholder have to be added after the insert position,
			// which is position + 1
			addRowView(mNewPlaceholder, placeholderAtPosition + 1);
		} else {
			addRowView(mNewPlaceholder, placeholderAtPosition);
		}
		
		mNewPlaceholder.setLayoutParams(newPlaceholderParams);
		
		// Remove actual views from ViewGroup
		for(View v : changedViews) {
			mViews.removeView(v);
		}
	}
	
	/**
	 * Calculate top margin for parameter position, so that the view would be in MainViews at position i
	 */
	private int calculateTop(int position) {
		// The parent must be a ScrollView. Subtracting the scroll gives the top within the visible
		// area, and the leading offset views are included in the sum.
		int top = -((ScrollView) mViews.getParent()).getScrollY();
		
		for(int i = 0; i < mViewsStartOffset + position; i++) {
			top += mViews.getChildAt(i).getHeight();
		}
		
		return top;
	}
	
	/**
	 * Move the views from MainView to the AnimationBox for animation
	 */
	private void moveToAnimView(View[] views, int topPosition) {
		for(int i = 0; i < views.length; i++) {
			mAnimView.addView(views[i]);

			// The cast holds only after addView, which converts the params to RelativeLayout's
			// type.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) views[i].getLayoutParams();
			layoutParams.topMargin = topPosition;
			views[i].setLayoutParams(layoutParams);
			
			// Each row is stacked directly below the previous one, keeping the block's order.
			topPosition += views[i].getHeight();
		}
	}
	
	/**
	 * Animate checked items
	 */
	private void animate(View[] movedViews, boolean checked) {
		
		// Animate old placeholder to shrink from total height to 0
		PlaceholderAnimation oldPlaceholderAnimation = new PlaceholderAnimation(0, -mPlaceholderHeight, mOldPlaceholder);
		// Both placeholders share the duration and interpolator, so each frame the space one loses
		// the other gains.
		oldPlaceholderAnimation.setDuration(ANIMATION_DURATION);
		oldPlaceholderAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mOldPlaceholder.startAnimation(oldPlaceholderAnimation);
		
		// Animate new placeholder to grow from 0 to total height
		PlaceholderAnimation newPlaceholderAnimation = new PlaceholderAnimation(-mPlaceholderHeight, 0, mNewPlaceholder);
		newPlaceholderAnimation.setDuration(ANIMATION_DURATION);
		newPlaceholderAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mNewPlaceholder.startAnimation(newPlaceholderAnimation);
		
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mUncheckedHeight);
		animation.setDuration(ANIMATION_DURATION);
		// fillAfter holds mAnimView at its final offset until the rows are removed; reset() clears
		// it.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new ReorderItemsAnimationListener(movedViews, checked));
		mAnimView.startAnimation(animation);
	}
	
	/**
	 * Animation listener responsible for reordering class items after animation is done
	 */
	private class ReorderItemsAnimationListener implements Animation.AnimationListener {
		private final View[] mMovedViews;
		private final boolean mChecked;
		
		public ReorderItemsAnimationListener(View[] movedViews, boolean checked) {
			mMovedViews = movedViews;
			mChecked = checked;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		/**
		 * The placeholders are removed first so that the indexes used below match the list without
		 * them.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			// Remove placeholder
			mViews.removeView(mOldPlaceholder);
			mViews.removeView(mNewPlaceholder);
			
			// Remove animation views from animation box
			mAnimView.removeAllViews();
			
			// Add unchecked views back to mViews
			
			if(mChecked) {
				// An item has been checked
				// The checked items have to move from top to the position before mMoveToPosition
				for(int i = mMovedViews.length - 1; i >= 0; i--) {
					// Removing the block shifted the later rows down by its length. A block of 2
					// at index 1 with target 5 goes in at 3; inserting in reverse at one index
					// keeps the order.
					addRowView(mMovedViews[i], mMoveToPosition - mMovedViews.length);
				}
			} else {
				// An item has bee unchecked
				// The unchecked items have to be moved from top to the mMoveToPosition
				for(int i = 0; i < mMovedViews.length; i++) {
					// The target lies above the old spot, so no shift applies here.
					addRowView(mMovedViews[i], mMoveToPosition + i);
				}
			}
			
			// Reinitialize internal item list
			mItems.clear();
			// The bound excludes the leading and trailing offset views.
			for(int i = 0; i < mViews.getChildCount() - (mViewsStartOffset + mViewsEndOffset); i++) {
				CheckListItem item = getRowItem(i);
				
				DraggableListItemView view = getRowView(i);
				
				if(view != null) {
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
					// This clears the margin moveToAnimView set, which would otherwise push the
					// row down.
					layoutParams.topMargin = 0;
					view.setLayoutParams(layoutParams);
				}
				
				if(item != null) {
					mItems.add(item);
				} else {
					// Rows without an item are skipped, so mItems can end up shorter than the row
					// count.
					Log.e(TAG, "Item in view id " + i + " is null!");
				}
			}
		
			reset();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
	}
	
	/**
	 * Own TranslateAnimation for simply adjusting the topMargin of the viewp
	 */
	private class PlaceholderAnimation extends TranslateAnimation {
		private float mFromYDelta;
		private float mToYDelta;
		private View mPlaceholder;

		public PlaceholderAnimation(int fromYDelta, int toYDelta, View placeholder) {
			super(0, 0 , fromYDelta, toYDelta);
			mFromYDelta = fromYDelta;
			mToYDelta = toYDelta;
			mPlaceholder = placeholder;
		}
		
		/**
		 * super is not called, so no translation matrix is applied; only the placeholder's
		 * topMargin changes each frame.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float position = mFromYDelta + (mToYDelta - mFromYDelta) * interpolatedTime;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPlaceholder.getLayoutParams();
			params.topMargin = (int) position;
			mPlaceholder.requestLayout();
		}
	}
	
	/**
	 * Runs on every exit path. clearAnimation drops the filled-after offset of mAnimView.
	 */
	private void reset() {
		mLastMovedIndexes = null;
		mNewPlaceholder = null;
		mOldPlaceholder = null;
		mPlaceholderHeight = 0;
		mUncheckedHeight = 0;
		mAnimView.clearAnimation();

		if(mMoveListener != null) {
			mMoveListener.done();
		}
	}

	public interface OnDoneMovingListener {
		public void done();
	}

}
