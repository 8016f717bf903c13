/*
 * A ScrollView whose first child holds list rows. It wires taps, long presses and touches on those
 * rows for opening items and for selecting them in action mode. It also supports drag-to-reorder:
 * touching a drag handle floats a copy of the row in a separate overlay layout and swaps the
 * hidden row with a neighbour whenever the finger crosses a threshold. While sorting, touches near
 * the top or bottom edge start a chain of short AsyncTasks that each scroll a few pixels. A
 * global-layout listener builds separator rectangles below the content, and onDraw paints them.
 * onFinishInflate sets mRootView, and initOnTouchListener must run before any drag starts.
 */
package talvevex.talvevexNotesADC.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.ScrollWithIgnoreParent;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.DragDropSorting;

public class ScrollViewWithIgnore extends ScrollView {
    private static final String TAG = "ScrollViewWithIgnore";
    /**
     * Each ScrollTask scrolls this many pixels, then sleeps DELAY_BETWEEN_SCROLL_NEAR_EDGES
     * milliseconds before its successor runs, so roughly 10 px every 8 ms plus scheduling time.
     */
    private static final int SCROLL_DISTANCE_NEAR_EDGES = 10;
    private static final int DELAY_BETWEEN_SCROLL_NEAR_EDGES = 8;
    /**
     * Static, so the value resolved by the first instance is reused by all later instances.
     */
    private static Integer sActionBarHeight;
    /**
     * Read by ScrollTask.onPostExecute to decide whether to chain another task; only cancelScroll
     * clears it.
     */
    private boolean mShouldStartScroll = false;
    private ScrollTask mLatestScrollTask;
    private DragDropSorting.ScrollParent mScrollParent;
    /**
     * Rebuilt by LineDrawer on every layout pass and painted in onDraw.
     */
    private final List<Rect> mLines = new ArrayList<Rect>();
    private Paint mPaint;
    private final Context mContext;
    protected ViewGroup mRootView;
    protected ViewGroup mDrawLayout;
    /**
     * Child index in mRootView of the first reorderable row; list positions are offset by it, and
     * children below it are never counted as list items.
     */
    protected int mFirstMovablePosition;
    private ListItemListener mListItemListener;
    private DragViewOnTouch mDragOnTouch;
    private OnMoveListener mMoveListener;

    public ScrollViewWithIgnore(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Runs on every layout pass, so the lines follow changes in content height and view size.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new LineDrawer());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is used, as the container for all rows.
        mRootView = (ViewGroup) getChildAt(0);
        if(mRootView==null){
            Log.e(TAG,"No RootView on finished inflate");
        }

    }

    /**
     * Must be called before a drag handle is touched, because DragViewOnTouch and
     * onInterceptTouchEvent dereference mScrollParent and mDrawLayout.
     */
    public void initOnTouchListener(DragDropSorting.ScrollParent parent, int firstMovablePosition,ViewGroup drawLayout) {
        mScrollParent = parent;
        mFirstMovablePosition = firstMovablePosition;
        mDrawLayout=drawLayout;
    }
    public void setOnMoveListener(OnMoveListener onMoveListener) {
        mMoveListener = onMoveListener;
    }

    @Deprecated
    public void setParent(ScrollWithIgnoreParent parent) {
    }
    public void setListItemListener(AppCompatActivity activity, ActionMode actionMode, ActionMode.Callback actionModeCallback, View.OnClickListener onItemClick, SearchView searchView) {
        mListItemListener = new ListItemListener(activity, actionMode, actionModeCallback, onItemClick,searchView);
    }

    public ListItemListener getListItemListener() {
        return mListItemListener;
    }

    /**
     * Listeners are attached before the view is added; a null position appends. The position is a
     * raw child index in mRootView, not offset by mFirstMovablePosition as in getListItemView.
     */
    public void addListItemView(DraggableListItemView view, Integer position){
        if (mListItemListener != null) {
            mListItemListener.attach(view);
        }
        if (position != null) {
            mRootView.addView(view,position);
        } else {
            mRootView.addView(view);
        }

        if(view.getDragView()!=null){
            attachDragView(view.getDragView());
        }
    }

    /**
     * Converts a list position into a child index, for example mFirstMovablePosition 2 and
     * position 3 give child 5.
     */
    public DraggableListItemView getListItemView(int position) {
        if (!existsChildListView(position)) {
            return null;
        }

        int index = mFirstMovablePosition+position;
        return (DraggableListItemView) mRootView.getChildAt(index);
    }


    public boolean existsChildListView(int position) {
        // Only the upper bound is checked; a negative position is not rejected here.
        return mFirstMovablePosition+position < mRootView.getChildCount();
    }

    public void removeListItemView(DraggableListItemView view) {
        mRootView.removeView(view);
    }
    public void removeAllListItemViews() {

        mRootView.removeAllViews();
    }

    /**
     * One DragViewOnTouch instance is shared by every handle; its per-drag fields are reset on
     * each ACTION_DOWN.
     */
    public void attachDragView(View dragView){
        if(mDragOnTouch==null){
            mDragOnTouch = new DragViewOnTouch();
        }
        if(dragView!=null) {
            dragView.setOnTouchListener(mDragOnTouch);
        }
    }
    public void detachDragView(View dragView){
        dragView.setOnTouchListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

            // While sorting, scroll automatically when the touch is near the top or bottom edge
            if(mScrollParent!=null && mScrollParent.isSortingInProgress()){
                // The end of the gesture stops any running scroll chain.
                if(ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_CANCEL){
                    cancelScroll();
                } else {
                    // Top zone: the raw Y lies within 100 px below the action bar height and the
                    // view is not already at the top. For example, with an action bar of 56 px, a
                    // raw Y of 120 is below 156 and scrolls up. Calling super keeps ScrollView's
                    // own gesture tracking current.
                    if (ev.getRawY() < getActionBarHeight() + 100 && getScrollY() != 0) {
                        startScroll(true);
                        super.onInterceptTouchEvent(ev);
                    } else if (ev.getRawY() > getActionBarHeight() + getHeight() - 100 && getScrollY() < mRootView.getHeight() - getHeight()) {
                        startScroll(false);
                        super.onInterceptTouchEvent(ev);
                    } else {
                        cancelScroll();
                    }
                }
                // Returning false while sorting means the ScrollView never takes over the gesture,
                // so moves keep reaching the drag handle's listener.
                return false;
            } else {
                cancelScroll();
                return super.onInterceptTouchEvent(ev);
            }
    }

    @Override
    protected void onDraw(Canvas canvas) {


        // The lines are drawn before super, so the content paints over them.
        if(mPaint!=null && mLines.size()>0){
            for(Rect line:mLines){
                canvas.drawRect(line,mPaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * A single instance serves every row. onTouch classifies each gesture as a tap or not, onClick
     * then either toggles selection or opens the item, and onLongClick starts action mode.
     */
    public class ListItemListener implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {
        private ActionMode mActionMode;
        private ActionMode.Callback mCallback;
        private View.OnClickListener mOnItemClick;
        private final AppCompatActivity mActivity;
        /**
         * Raw Y at ACTION_DOWN, used to tell a tap from a scroll.
         */
        private Integer mStartY;
        private boolean mShouldStartNote;
        private SearchView mSearchView;
        public ListItemListener(AppCompatActivity activity, ActionMode mode, ActionMode.Callback callback, View.OnClickListener onItemClick, SearchView searchView) {
            mActivity = activity;
            mActionMode = mode;
            mCallback = callback;
            mOnItemClick = onItemClick;
            mSearchView = searchView;
        }

        public void attach(View view) {
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
            view.setOnTouchListener(this);
        }
        public void detach(View view) {
            view.setOnLongClickListener(null);
        }

        public void setActionMode(ActionMode currentMode) {
            mActionMode = currentMode;
        }

        @Override
        public boolean onLongClick(View view) {
            Log.d(TAG, "onLongClick");

            // A long press starts action mode only when none is active and the row is not trash;
            // returning true consumes it, so no click follows.
            if (mActionMode == null && !isTrash(view)) {
                if (mCallback != null) {
                    mActionMode = mActivity.startSupportActionMode(mCallback);
                }
                toggleSelectedIfNotTrash(view);
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            // In action mode a tap toggles selection; otherwise the item opens only if onTouch
            // marked the last gesture as a tap.
            if (mActionMode != null) {
                toggleSelectedIfNotTrash(view);
            } else {
                if (mShouldStartNote && mOnItemClick != null) {
                    mOnItemClick.onClick(view);
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // View dispatch calls the touch listener before its own click handling, so
            // mShouldStartNote is already set on ACTION_UP when onClick runs.
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                mStartY=(int)event.getRawY();
                mShouldStartNote=false;
            }
            if(event.getAction()==MotionEvent.ACTION_UP && mActionMode==null){
                // A tap means the finger moved at most 10 px vertically, for example down at 500
                // and up at 505 qualifies, while up at 520 does not. A null start (no DOWN seen)
                // also counts as a tap.
                if(mStartY==null ||  (mStartY<=(int)event.getRawY()+10 && mStartY>=(int)event.getRawY()-10) ){
                    mShouldStartNote=true;
                }

            }

            // Outside action mode every event is also passed to the search view; returning false
            // leaves click and long-press detection to the row.
            if(mActionMode==null && mSearchView!=null){
                mSearchView.getScrollViewTouchListener().onTouch(view,event);
            }
            return false;
        }

        /**
         * The selected count lives in the callback and moves by one per toggle, then the action
         * mode title is refreshed. Trash folder rows are never toggled.
         */
        private void toggleSelectedIfNotTrash(View view) {
            FolderListView target = view instanceof FolderListView?(FolderListView)view:null;

            if((target==null || !target.getFolderListItem().isTrash) && mCallback!=null) {
                        view.setSelected(!view.isSelected());
                        if(mCallback instanceof NotesActivity.SelectedActionMode) {
                            NotesActivity.SelectedActionMode selectedActionMode = (NotesActivity.SelectedActionMode) mCallback;
                            int number = selectedActionMode.getSelectedCount();
                            if (view.isSelected()) {
                                number++;
                            } else {
                                number--;
                            }
                            selectedActionMode.setSelectedCount(number);
                            selectedActionMode.updateTitle(mActionMode);
                        }
            }
        }
    }

        /**
         * Trash rows cannot start selection, are never animated in swaps, and act as a barrier
         * that a row cannot be dragged down into.
         */
        private boolean isTrash(View view){

            return view instanceof FolderListView && ((FolderListView)view).getFolderListItem().isTrash;
        }
    /**
     * Holds the state of one drag. DOWN floats a copy of the row, MOVE moves the copy and swaps
     * the hidden row with neighbours when the limits are crossed, and UP/CANCEL restores
     * everything and records whether the order changed.
     */
    private class DragViewOnTouch implements OnTouchListener {
        private int mStartRowPos;
        private int mRowPos;
        private DraggableListItemView touchedRow;
        private DraggableListItemView draggedRow;
        /**
         * Last raw Y seen during the drag; null until the first MOVE and reset on UP or CANCEL.
         */
        private Integer mPrevY;
        /**
         * Screen Y thresholds: reaching mLowerLimit swaps with the next row, and reaching
         * mHigherLimit swaps with the previous row.
         */
        private int mLowerLimit;
        private int mHigherLimit;

        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Switches onInterceptTouchEvent into edge-scroll mode for the rest of the
                // gesture.
                mScrollParent.setSortingInProgress(true);
                View row = view;
                // Walks up from the handle to the direct child of mRootView; the handle must be
                // nested at least one level inside a row.
                do {
                    row = (View) row.getParent();
                } while(!( row.getParent() == mRootView));
                touchedRow= (DraggableListItemView) row;
                // The copy floats in mDrawLayout while the original stays INVISIBLE, so it still
                // occupies its slot in the list.
                draggedRow= DraggableListItemView.copy(touchedRow);
                draggedRow.setPressed(true);

                touchedRow.setVisibility(View.INVISIBLE);
                mDrawLayout.addView(draggedRow);
                mDrawLayout.bringToFront();
                mStartRowPos=mRootView.indexOfChild(touchedRow);
                mRowPos=mRootView.indexOfChild(touchedRow);
                RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) draggedRow.getLayoutParams();
                // Places the copy where the row appears on screen: scroll view top plus row top
                // minus scroll offset. For example, 50 + 400 − 300 = 150. mDrawLayout's children
                // must use RelativeLayout params.
                lp.topMargin=ScrollViewWithIgnore.this.getTop()+touchedRow.getTop()-ScrollViewWithIgnore.this.getScrollY();
                draggedRow.setLayoutParams(lp);
                calculateLimitsForMove(event, false, false);

            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mPrevY = null;
                mScrollParent.setSortingInProgress(false);
                touchedRow.setVisibility(View.VISIBLE);
                mDrawLayout.removeAllViews();
                // Only a final index that differs from the starting index marks the order as
                // edited.
                if(mStartRowPos!=mRootView.indexOfChild(touchedRow)){
                    mScrollParent.setOrderChangeDuringEdit(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE ) {
                // The first MOVE uses its own Y as the base, so its delta is 0.
                if(mPrevY ==null){
                    mPrevY = (int)event.getRawY();
                }
                int touchY=(int)event.getRawY();
                int delta = (int)event.getRawY()-mPrevY;
                RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) draggedRow.getLayoutParams();
                // The floating copy follows the finger by the vertical change since the last
                // event.
                lp.topMargin+= (delta);
                draggedRow.setLayoutParams(lp);
                mPrevY = (int)event.getRawY();
                calculateLimitsForMove(event, true, true);

                // Moving down: the swap happens when touch Y plus half the row height reaches a
                // point one third into the next row. For example, a next row at screen Y 600 with
                // height 90 gives a limit of 630, so a 90 px row swaps at touch Y 585.
                if(touchedRow.getHeight()/2+touchY>=mLowerLimit ){
                    DraggableListItemView row =null;
                    // A missing neighbour, or one that is not a DraggableListItemView, ends
                    // handling without a swap.
                    if(mRootView.getChildAt(mRowPos+1) instanceof DraggableListItemView){
                        row= (DraggableListItemView) mRootView.getChildAt(mRowPos+1);
                    }
                    if(row==null) {
                        return true;
                    }
                    switchNotes(touchedRow,row,mRowPos+1,true);
                    mRowPos++;
                    // After the swap, touchedRow is re-read as whatever child now sits at the new
                    // index.
                    touchedRow= (DraggableListItemView) mRootView.getChildAt(mRowPos);
                    calculateLimitsForMove(event, true, false);
                }   else if(touchY-touchedRow.getHeight()/2<=mHigherLimit ) {
                    DraggableListItemView row =null;
                    if(mRootView.getChildAt(mRowPos-1) instanceof DraggableListItemView){
                        row= (DraggableListItemView) mRootView.getChildAt(mRowPos-1);
                    }
                    if(row==null) {
                        return true;
                    }

                    switchNotes(touchedRow, row, mRowPos - 1, false);
                    mRowPos--;
                    touchedRow= (DraggableListItemView) mRootView.getChildAt(mRowPos);
                    calculateLimitsForMove(event, true, true);
                }
            }

            return true;
        }

        private void calculateLimitsForMove(MotionEvent event, boolean afterMove, boolean touchRelocatedChanged) {
            calculateLimitsForMoveUp(afterMove, touchRelocatedChanged);
            calculateLimitsForMoveDown(afterMove, touchRelocatedChanged);

        }

        private void calculateLimitsForMoveDown(boolean afterMove, boolean touchRelocatedChanged) {
            int moveIndex = mRowPos+1;
            View viewAtMoveIndex=mRootView.getChildAt(moveIndex);
            if(viewAtMoveIndex==null || isTrash(viewAtMoveIndex)){
                // An unreachable value, so no downward swap happens past the last child or into a
                // trash row.
                mLowerLimit =100000;
            } else {
                int height=viewAtMoveIndex.getHeight();
                mLowerLimit =getViewScreenPosition(viewAtMoveIndex) + height /3;
            }
        }

        private void calculateLimitsForMoveUp(boolean afterMove, boolean touchRelocatedChanged) {
            int moveIndex = mRowPos-1;
            View viewAtMoveIndex = mRootView.getChildAt(moveIndex);
            // The child just before the first movable position is never a swap target, so -100000
            // disables upward moves there.
            if(viewAtMoveIndex!=null && moveIndex!=mFirstMovablePosition-1){

                int height =viewAtMoveIndex.getHeight();
                mHigherLimit=getViewScreenPosition(viewAtMoveIndex) + height/3;
            } else{
                mHigherLimit =-100000;
            }

        }

        private int getViewScreenPosition(View v){
          if(v==null){
              Log.e(TAG,"getViewScreenPosition received null");
          }
            int[] locations=new int[2];
            v.getLocationOnScreen(locations);
            return locations[1];
        }
        /**
         * Does not move children itself: it reports the current and target indexes to
         * mMoveListener, then swaps visibility and slides the dragged view over 400 ms, starting
         * one row height below when moving down and one row height above when moving up.
         */
        private void switchNotes(DraggableListItemView draggedView, DraggableListItemView otherItemView, int positionOfOtherItem, boolean draggedBelowItem) {
            if(mMoveListener != null){
                mMoveListener.switchViews(mRowPos, positionOfOtherItem);
            }
            // Trash rows are still reported to the listener but are neither shown, hidden nor
            // animated.
            if(isTrash(draggedView)||isTrash(otherItemView)){
                return;
            }
            draggedView.setVisibility(View.VISIBLE);
            otherItemView.setVisibility(View.INVISIBLE);
            Animation anim;
            if(draggedBelowItem) {
                anim=new TranslateAnimation(0,0,draggedView.getHeight(),0);
            } else {
                anim=new TranslateAnimation(0,0,-draggedView.getHeight(),0);
            }
            anim.setDuration(400);
            draggedView.startAnimation(anim);
            draggedView.requestLayout();
            otherItemView.requestLayout();

        }


    }
    /**
     * Measures the visible content on each layout and fills the empty space below it with 1 dp
     * lines spaced one item height apart.
     */
    private class LineDrawer implements ViewTreeObserver.OnGlobalLayoutListener {
        private int mWindowHeight;
        private int mWindowWidth;
        private int mWrapperHeight;
        private int mItemHeight;

        @Override
        public void onGlobalLayout() {
            mWindowWidth = ScrollViewWithIgnore.this.getWidth();
            mWindowHeight = ScrollViewWithIgnore.this.getHeight();
            mWrapperHeight = 0;
            // Starts at 45 dp; it is replaced by the height of the last visible child when there
            // is one.
            mItemHeight = (int) NotesActivity.convertDpToPixel(45, ScrollViewWithIgnore.this.getContext());
            // ScrollView skips onDraw by default; this enables it so the lines are painted.
            ScrollViewWithIgnore.this.setWillNotDraw(false);
            int count = mRootView.getChildCount();

            for (int i = 0; i < count; i++) {
                final View item = mRootView.getChildAt(i);
                if (item != null && item.getVisibility() != View.GONE) {
                    mWrapperHeight+=item.getHeight();
                    mItemHeight =item.getHeight();
                }
            }

            // A zero item height would keep currentHeight from growing in buildLines, so lines are
            // only built when it is non-zero.
            if (mItemHeight != 0) {
                buildLines();
            }
        }

        public void buildLines() {
            mLines.clear();
            int lineHeight = (int) NotesActivity.convertDpToPixel(1, ScrollViewWithIgnore.this.getContext());

            // For example, a window height of 800, content height of 500 and item height of 100
            // give lines at tops 600, 700 and 800; the first line sits one item height below the
            // content.
            int currentHeight = mWrapperHeight;
            while (currentHeight < mWindowHeight) {
                int top = currentHeight + mItemHeight;
                int bottom = top+lineHeight;
                mLines.add(new Rect(0, top, mWindowWidth, bottom));
                currentHeight+=mItemHeight;
            }
        }
    }
    /**
     * Only one chain runs at a time; while it runs, its direction is kept until cancelScroll
     * clears it.
     */
    private void startScroll(boolean up) {
        mShouldStartScroll = true;
        if (mLatestScrollTask == null) {
            mLatestScrollTask = new ScrollTask(up);
            ASyncTaskHelper.executeInParallell(mLatestScrollTask);
        }
    }

    /**
     * Clearing the flag stops a finished task from chaining, and nulling the reference lets the
     * next startScroll begin a new chain.
     */
    private void cancelScroll() {
        mShouldStartScroll = false;
        if (mLatestScrollTask != null) {
            mLatestScrollTask.cancel(true);
            mLatestScrollTask = null;
        }
    }
    /**
     * Each task scrolls once in onPreExecute on the UI thread, sleeps in the background, and
     * chains a successor in onPostExecute. A cancelled task does not reach onPostExecute, so
     * cancellation ends the chain.
     */
    private class ScrollTask extends AsyncTask<Void, Void, Void> {

        private boolean mScrollUp = false;

        public ScrollTask(boolean up) {
            mScrollUp = up;
        }

        @Override
        protected void onPreExecute() {
            if (mScrollUp) {
                ScrollViewWithIgnore.this.smoothScrollBy(0, -SCROLL_DISTANCE_NEAR_EDGES);
            } else {
                ScrollViewWithIgnore.this.smoothScrollBy(0, SCROLL_DISTANCE_NEAR_EDGES);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(DELAY_BETWEEN_SCROLL_NEAR_EDGES);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mShouldStartScroll) {
                mLatestScrollTask = new ScrollTask(mScrollUp);
                ASyncTaskHelper.executeInParallell(mLatestScrollTask);
            }
        }
    }
    public void setLineColor(Paint paint){
        mPaint=paint;
    }


    @SuppressLint("NewApi")
    private int getWindowHeight() {
        Display display = getWindowDisplay();

        int height = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
        } else {
            Point pointSize = new Point();
            display.getSize(pointSize);
            height = pointSize.y;
        }

        return height;
    }

    private Display getWindowDisplay() {
        return ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Resolved from the theme's actionBarSize on first use; the fallback is 90 times the scroll
     * parent's density, so mScrollParent must be set when the theme has no such attribute.
     */
    private int getActionBarHeight() {
        if (sActionBarHeight == null) {
            TypedValue tv = new TypedValue();
            if (mContext.getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true)) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                sActionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, metrics);
            } else {
                // No action bar, use a default value
                sActionBarHeight =(int) (mScrollParent.getDensity()*90);
            }

            Log.d(TAG, "actionbarHeight:" + sActionBarHeight);
        }

        return sActionBarHeight;
    }

    /**
     * Called before each swap animation with the dragged row's current child index and the
     * neighbour's child index.
     */
    public interface OnMoveListener{
        void switchViews(int draggedIndex, int switchWithIndex);
    }
}
