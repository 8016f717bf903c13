/*
 * A LinearLayout row meant to be dragged by a handle that a subclass passes to setDragView. The
 * handle's touch listener hides the row on press and shows it again on release or cancel. On each
 * move it calls move with the vertical distance from the press point in raw screen pixels.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class DragableListItem extends LinearLayout
{
	private static final String TAG = DragableListItem.class.getSimpleName();
	// Top position at construction time
	private final int mOriginalY;
	private View mDragView;
	
	public DragableListItem(final Context context)
	{
		this(context, null);
	}
	
	
	public DragableListItem(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		mOriginalY = this.getTop();
	}
	
	/**
	 * Reads the layout params; no offset is applied yet
	 */
	public void move(int y)
	{
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) this.getLayoutParams();
	}
	
	public int getOriginalY()
	{
		return mOriginalY;
	}

	/**
	 * Subclasses pass their handle view here; a null handle only logs an error and gets no touch
	 * listener.
	 */
	protected void setDragView(View dragView)
	{
		mDragView = dragView;
		if (mDragView != null)
		{
			Log.w(TAG, "dragview is not null, setting touch");
			mDragView.setOnTouchListener(new DragViewTouchListener());
		}
		else
		{
			Log.e(TAG, "DragView is null in parent");
		}
	}
	
	private class DragViewTouchListener implements OnTouchListener
	{
		private Integer mStartY;
		private Integer mPrevY;
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "Down");
					// Raw Y is relative to the screen, so the offset keeps one frame of reference
					// even while the row itself moves.
					mPrevY = mStartY = (int)event.getRawY();
					setVisibility(View.INVISIBLE);
					return true;
				case MotionEvent.ACTION_MOVE:
					Log.d(TAG, "Move");
					// Example: a press at raw Y 400 and a move to 430 call move(30).
					int y = (int)event.getRawY() - mStartY;
					move(y);
					mPrevY = (int)event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setVisibility(View.VISIBLE);
					return true;
			}
			// Actions other than down, move, up and cancel return false, so they are not consumed.
			mPrevY = (int)event.getRawY();
			return false;
		}
		
		
	}
}
