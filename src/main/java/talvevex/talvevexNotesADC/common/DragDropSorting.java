package talvevex.talvevexNotesADC.common;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.List;

import talvevex.talvevexNotesADC.DataListItem;

public class DragDropSorting implements View.OnTouchListener {

	ViewGroup draggedRow;
	int rowPos;
	int higherLimit;
	int lowerLimit;
	LinearLayout touchedRow;
	int startRowPosition;
	final ScrollParent parent;
	final ScrollView scrollView;
	final ViewGroup viewsParent;
	final int firstMovableViewPosition;
	final ViewGroup drawLayout;
	final LayoutInflater inflater;
	final View titlebar;
	final List<? extends DataListItem> itemList;
	final DragDropViewHandler viewHandler;
	final float density;
	final static String TAG = "DragDropSorting";

	/**
	 * Class for sorting an arbitrary view using drag and drop.
	 * 
	 * @param parent
	 *            a ScrollParent for providing basic needs.
	 * @param scrollView
	 *            the ScrollView containing the items to sort.
	 * @param viewsParent
	 *            the ViewGroup which contains all the movable rows.
	 * @param firstMovableViewPosition
	 *            the index of the first movable view
	 * @param drawLayout
	 *            a ViewGroup to draw the dragged view upon
	 * @param titlebar
	 *            the title bar view
	 * @param itemList
	 *            the list with items to sort
	 * @param viewHandler
	 *            the DragDropViewHandler
	 */
	public DragDropSorting(ScrollParent parent, ScrollView scrollView,
			ViewGroup viewsParent, int firstMovableViewPosition,
			ViewGroup drawLayout, View titlebar,
			List<? extends DataListItem> itemList,
			DragDropViewHandler viewHandler) {
		this.parent = parent;
		this.scrollView = scrollView;
		this.viewsParent = viewsParent;
		this.firstMovableViewPosition = firstMovableViewPosition;
		this.drawLayout = drawLayout;
		this.inflater = parent.getInflater();
		this.titlebar = titlebar;
		this.itemList = itemList;
		this.viewHandler = viewHandler;
		density = parent.getDensity();
	}

	/**
	 * Entry method for starting the sort behavior
	 * 
	 * @param v
	 *            View
	 * @param event
	 *            MotionEvent
	 * @return True
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int y = 0;
		// on ACTION_DOWN, we create a draggedRow view to show around the finger
		// and hide the touchedRow view that we are sortning from
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "OnTouch");
			parent.setSortingInProgress(true);
			touchedRow = (LinearLayout) v.getParent().getParent().getParent()
					.getParent().getParent();
			touchedRow.setVisibility(View.INVISIBLE);

			draggedRow = viewHandler.buildDraggedRow(touchedRow);
			drawLayout.addView(draggedRow);
			drawLayout.bringToFront();
			startRowPosition = viewsParent.indexOfChild(touchedRow);

			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) draggedRow
					.getLayoutParams();

			llp.topMargin = (int) (event.getRawY() - density * 90);

			draggedRow.setLayoutParams(llp);

			rowPos = viewsParent.indexOfChild(touchedRow);

			calculateLimitsForMove(event, false, false);
		}
		// at ACTION_UP or ACTION_CANCEL, we put back the touchedRow view to the correct
		// position, remove the draggedRow view, and then signal to save
		// changes if items have been dragged.
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			parent.setSortingInProgress(false);
			touchedRow.setVisibility(View.VISIBLE);
			drawLayout.removeAllViews();
			if (startRowPosition != viewsParent.indexOfChild(touchedRow)) {
				parent.setOrderChangeDuringEdit(true);
			}
		}
		// ACTION_MOVE occurs when finger has been moved when initial
		// ACTION_DOWN was performed. We move the draggedRow view to keep beside
		// the finger and also determines if another row than the touchedRow
		// should be switched with the touchedRow, which is done if another row
		// than rowPos is the new position of the touchedRow view.
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// set new draggedRow position
			y = (int) event.getRawY();

			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) draggedRow
					.getLayoutParams();
			llp.topMargin = (int) (y - density * 90);

			draggedRow.setLayoutParams(llp);

			// determine if the view should switch with the row above or below
			calculateLimitsForMove(event, true, true);
			if (y >= lowerLimit) {
				Log.d(TAG, "going down");
				LinearLayout view = (LinearLayout) viewsParent
						.getChildAt(rowPos + 1);
				if (view == null) {
					return true;
				}
				switchNotes(touchedRow, view, rowPos + 1, true);
				rowPos++;
				touchedRow = (LinearLayout) viewsParent.getChildAt(rowPos);
				calculateLimitsForMove(event, true, false);

			} else if (y <= higherLimit) {
				Log.d(TAG, "going up");
				LinearLayout view = (LinearLayout) viewsParent
						.getChildAt(rowPos - 1);
				if (view == null) {
					return true;
				}
				switchNotes(touchedRow, view, rowPos - 1, false);
				rowPos--;
				touchedRow = (LinearLayout) viewsParent.getChildAt(rowPos);
				calculateLimitsForMove(event, true, true);

			}
		}
		return true;
	}

	/**
	 * Calculates the correct limits for the current view positions.
	 * 
	 * @param event
	 *            Motionevet
	 * @param moving
	 *            if finger has moved
	 * @param reverse
	 *            if we moved down or up
	 */
	private void calculateLimitsForMove(MotionEvent event, boolean moving,
			boolean reverse) {
		calculateLimitsForMoveUp(moving, reverse);
		calculateLimitsForMoveDown(moving, reverse);
	}

	/**
	 * Calculate downward limit
	 * 
	 * @param moving
	 *            if finger has moved
	 * @param reverse
	 *            if we moved down or up
	 */
	private void calculateLimitsForMoveDown(boolean moving, boolean reverse) {
		View rowBelow = viewsParent.getChildAt(rowPos + 1);
		if (rowBelow != null) {
			lowerLimit = getViewScreenPosition(rowBelow);

		} else {
			lowerLimit = 100000;
		}
		Log.d(TAG, "lowerLimit: " + lowerLimit);

	}

	/**
	 * Calculate upward limit
	 * 
	 * @param moving
	 *            if finger has moved
	 * @param reverse
	 *            if we moved down or up
	 */
	private void calculateLimitsForMoveUp(boolean moving, boolean reverse) {
		View rowAbove = viewsParent.getChildAt(rowPos - 1);
		if (rowAbove != null && rowPos - 1 != firstMovableViewPosition - 1) {
			higherLimit = getViewScreenPosition(rowAbove) + rowAbove.getHeight();
		} else {
			higherLimit = -100000;
		}
		Log.d(TAG, "higherLimit: " + higherLimit);
	}

	/**
	 * Switch two views. This needs to be done for both the view and its list
	 * item.
	 * 
	 * @param touchedRow
	 *            The selected ViewGroup
	 * @param underlyingRow
	 *            The view which the selected ViewGroup should be switched to
	 * @param newRowPos
	 *            The new index of the row in question
	 * @param down
	 *            if we switch downwards or upwards
	 */
	private void switchNotes(LinearLayout touchedRow,
			LinearLayout underlyingRow, int newRowPos, boolean down) {
		DataListItem rowNote;
		DataListItem transferringNote;
		try {
			rowNote = itemList.get(rowPos);
			transferringNote = itemList.get(newRowPos);
		} catch (IndexOutOfBoundsException ie) {
			return;
		}
		viewHandler.switchViews(rowNote, touchedRow, rowPos, transferringNote,
				underlyingRow, newRowPos);

		Collections.swap(itemList, rowPos, newRowPos);

		// set visibilities inverse
		touchedRow.setVisibility(View.VISIBLE);
		underlyingRow.setVisibility(View.INVISIBLE);

		Animation an = null;

		if (down) {
			an = new TranslateAnimation(0, 0, touchedRow.getHeight(), 0);
		} else {
			an = new TranslateAnimation(0, 0, -touchedRow.getHeight(), 0);
		}
		an.setDuration(400);

		touchedRow.startAnimation(an);

		touchedRow.requestLayout();
		underlyingRow.requestLayout();

	}

	/**
	 * Get the screen position for the row
	 * 
	 * @param row
	 *            the row to determine the position for
	 * @return the vertical screen position of the row
	 */
	private int getViewScreenPosition(View row) {
		if (row == null) {
			Log.e(TAG, "getViewScreenPosition received null");
		}
		int[] out = new int[2];
		row.getLocationOnScreen(out);
		return out[1];
	}

	public interface ScrollParent {

		/**
		 * @return the inflater
		 */
		public LayoutInflater getInflater();

		/**
		 * @return the density
		 */
		public float getDensity();

		public void setSortingInProgress(boolean sortingInProgress);

		public boolean isSortingInProgress();

		public void setOrderChangeDuringEdit(boolean orderChangeDuringEdit);

		public boolean hasOrderChangedDuringEdit();

	}

	public static abstract class DragDropViewHandler {

		/**
		 * Build the floating view which will follow the drag motion
		 * 
		 * @return The view which will follow the drag motion
		 */
		public abstract ViewGroup buildDraggedRow(View row);

		/**
		 * Switch corresponding views in the layout
		 */
		public abstract void switchViews(DataListItem dataListItem, LinearLayout row,
				int rowPos, DataListItem underlyingItem, LinearLayout underlying,
				int underlyingRowPos);

	}

}
