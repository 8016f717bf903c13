package talvevex.talvevexNotesADC.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.R;

/**
 * Search bar that slides in over a ScrollView by changing its RelativeLayout topMargin. Offsets
 * are relative to mStartTop: 0 is fully open and -mHeight is fully closed. The parent layout must
 * be a RelativeLayout, or the LayoutParams casts fail.
 */
public class SearchView extends LinearLayout implements TextWatcher {

	private static final String TAG = SearchView.class.getSimpleName();

	// The number of character that need to be entered to show a result.
	// 1 means that each character starts a search immediately
	private static final int TRIGGER_SEARCH_CHAR_COUNT = 1;

	// the duration for hide and show animations, in milliseconds
	private static final int SHOW_HIDE_ANIMATION_DURATION = 500;

	// the amount of pixels the user must at least drag, before
	// something starts happening to show and hide the view
	private static final int DRAG_BEFORE_SHOW_PX = 35;

	// the amount of pixels near the open or closed position
	// within which the view snaps to that position
	private static final int SNAP_PX = 10;

	// The ScrollView that holds the content that will be stretched
	private ScrollView mScrollView;

	// The context of this activity
	private final Context mContext;

	// the height of the view, measured on the first layout
	private Integer mHeight;
	/**
	 * Top recorded on the first layout. The position checks use getTop() - mStartTop as the offset
	 * from it, except the closed check of an upward drag, which reads the topMargin move() sets.
	 */
	private Integer mStartTop;

	// If this is set to true, the keyboard will be shown when a
	// drag of this view is finished and the view is completely open
	private boolean mShowKeyboard = false;

	// The EditText that gets input from the keyboard
	private EditText mSearchText;
	private ImageView mClearSearch;

	private ScrollViewTouchListener mListTouchListener;
	private SearchAnimation mAnimation;

	// The listener that is triggered when the content is changed
	private OnSearchListener mOnSearchListener;

	private boolean mEnabled = true;

	public SearchView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (!isInEditMode()) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.search_view_content, this, true);

			mSearchText = findViewById(R.id.search_text);
			mClearSearch = findViewById(R.id.search_clear);

			mSearchText.addTextChangedListener(this);

			mClearSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first tap clears the text and the second tap closes. move() refuses to
					// run while text is present, so closing with text still entered would do
					// nothing.
					if (hasText()) {
						mSearchText.setText(null);
					} else {
						close();
					}
				}
			});

			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Measured once, while the view still sits at its laid-out position. Later
					// layouts would return a shifted top.
					mHeight = getHeight();
					mStartTop = getTop();

					// move() returns early when disabled, so mEnabled is forced on to let the
					// initial hide run even if setEnabled(false) came first.
					boolean wasEnabled = mEnabled;
					mEnabled = true;
					move(-mHeight, false);
					mEnabled = wasEnabled;

					// Removed after one run. Otherwise every requestLayout() from move() would
					// re-measure mStartTop and snap the view closed again.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		mOnSearchListener = onSearchListener;
	}

	public void useWhiteBackground(boolean whiteBackground) {
		Resources res = mContext.getResources();

		View topLine = findViewById(R.id.search_top_seperator);
		View bottomLine = findViewById(R.id.search_bottom_seperator);
		ImageView searchIcon = findViewById(R.id.search_icon);

		final int separatorColor = res.getColor(whiteBackground ? R.color.notes_green_30 : R.color.white_20);
		Drawable searchIconDrawable;
		if (whiteBackground) {
			searchIconDrawable = res.getDrawable(R.drawable.ic_search_green);
		} else {
			searchIconDrawable = res.getDrawable(R.drawable.ic_search);
		}
		final int searchTextColor = res.getColor(whiteBackground ? R.color.black : R.color.white);
		final int searchHintColor = res.getColor(whiteBackground ? R.color.notes_gray_text : R.color.white_transparent);
		Drawable searchClearIcon;
		if (whiteBackground) {
			searchClearIcon = res.getDrawable(R.drawable.ic_close_search_green);
		} else {
			searchClearIcon = res.getDrawable(R.drawable.ic_close_search);
		}

		topLine.setBackgroundColor(separatorColor);
		bottomLine.setBackgroundColor(separatorColor);
		searchIcon.setImageDrawable(searchIconDrawable);
		mSearchText.setTextColor(searchTextColor);
		mSearchText.setHintTextColor(searchHintColor);
		mClearSearch.setImageDrawable(searchClearIcon);
	}

	public void setScrollView(ScrollView scrollView) {
		mScrollView = scrollView;

		if (mScrollView != null) {
			// set the listener to open the search view
			mListTouchListener = new ScrollViewTouchListener();
			mScrollView.setOnTouchListener(mListTouchListener);
		}
	}

	public ScrollViewTouchListener getScrollViewTouchListener() {
		return mListTouchListener;
	}

	public void setShowKeyboard(boolean showKeyboard) {
		mShowKeyboard = showKeyboard;
	}

	/**
	 * Listener for changes in the search text (from TextWatcher)
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		String text = null;
		// Text shorter than TRIGGER_SEARCH_CHAR_COUNT is reported as a null search. With a count
		// of 1, only empty text gives null.
		if (editable.length() >= TRIGGER_SEARCH_CHAR_COUNT) {
			text = editable.toString();
		}
		// While disabled the listener is always told to search for null, whatever the text is.
		if (mOnSearchListener != null && mEnabled) {
			mOnSearchListener.doSearch(text);
		} else if (mOnSearchListener != null) {
			mOnSearchListener.doSearch(null);
		} else {
			Log.w(TAG, "No OnSearchListener set");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void setEnabled(boolean value) {
		// The order matters. The text is cleared and the view closed before mEnabled turns false,
		// because move() ignores calls while text exists or the view is disabled.
		if (!value) {
			mSearchText.setText(null);
			if (mHeight != null) {
				move(-mHeight, false);
			}
			NotesActivity.hideKeyboard(getContext(), mSearchText.getWindowToken());
		}
		mEnabled = value;
		super.setEnabled(value);
	}

	public String getCurrentSearchText() {
		return mSearchText.getText().toString();
	}

	/**
	 * Move this view to the target. 0 is "completely open" and -mHeight is "completely closed"
	 * 
	 * @param targetY
	 * @param animate
	 */
	private void move(final int targetY, boolean animate) {
		// The view stays where it is while a search term is entered.
		if (!mEnabled || hasText()) {
			return;
		}
		int currentY = getTop() - mStartTop;
		// A new animation starts only when none is running. An animated request during a running
		// animation falls through and jumps straight to the target.
		if (animate && currentY != targetY && (mAnimation == null || mAnimation.hasEnded())) {
			Log.d(TAG, "Animate from:" + currentY + " to:" + targetY);
			mAnimation = new SearchAnimation(targetY);
			mAnimation.setDuration(SHOW_HIDE_ANIMATION_DURATION);
			mAnimation.setInterpolator(new DecelerateInterpolator());
			mAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					handleKeyboard(targetY);
				}
			});
			startAnimation(mAnimation);
		} else if (currentY != targetY) {
			// The running animation is cancelled first, so its applyTransformation does not
			// overwrite the topMargin set here.
			clearAnimation();
			mAnimation = null;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.topMargin = targetY;
			requestLayout();

			handleKeyboard(targetY);
		}
	}

	/**
	 * Show or hide the keyboard, depending on the target of the move (0 for a request to show,
	 * -mHeight for a hide).
	 * 
	 * @param targetHeight
	 */
	private void handleKeyboard(int targetHeight) {
		// Only the exact open (0) and closed (-mHeight) offsets change the keyboard. Intermediate
		// drag positions leave it as it is.
		if (targetHeight == 0 && mShowKeyboard) {
			NotesActivity.showKeyboard(getContext());
			mSearchText.requestFocus();
		} else if (targetHeight == -mHeight) {
			NotesActivity.hideKeyboard(getContext(), mSearchText.getWindowToken());
			mSearchText.clearFocus();
		}
	}

	private void open() {
		if (canShow()) {
			move(0, true);
		}
		if (mScrollView != null) {
			mScrollView.scrollTo(0, 0);
		}
	}

	private void close() {
		if (mHeight == null) {
			// the view is not measured yet, cannot move it
			return;
		}
		move(-mHeight, true);
	}

	/**
	 * Opening is allowed only while the list is scrolled to the very top.
	 */
	private boolean canShow() {
		if (mScrollView == null) {
			Log.e(TAG, "ListView is null, cannot show this view");
			return false;
		} else if (mScrollView.getScrollY() != 0) {
			return false;
		} else {
			return true;
		}
	}

	private boolean hasText() {
		return mSearchText.getText().length() > 0;
	}

	public interface OnSearchListener {

		void doSearch(String search);
	}

	public class SearchAnimation extends TranslateAnimation {

		private float mToYDelta;

		public SearchAnimation(float additionalOffsetToY) {
			super(0, 0, getTop() - mStartTop, additionalOffsetToY);
			mToYDelta = additionalOffsetToY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Each frame interpolates from the current offset, not the starting one. For example,
			// at offset -100, target 0 and interpolatedTime 0.5, the top becomes -50. Time 1
			// always lands on the target. No super call is made, so TranslateAnimation's own
			// translation is never applied.
			float top = (mToYDelta - (getTop() - mStartTop)) * interpolatedTime + (getTop() - mStartTop);
			Log.d(TAG, "Applying animation, top:" + top);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.topMargin = (int) top;
			requestLayout();
		}
	};

	/**
	 * Turns drags on the ScrollView into moves of this view. Returning true consumes the event, so
	 * the list does not scroll at the same time.
	 */
	public class ScrollViewTouchListener implements View.OnTouchListener {

		private Float mPrevY;
		private Float mStartY;
		private boolean mScrollingUp = false;
		private Boolean mCanShow;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = null;
					mPrevY = null;
					// Whether the view may open is decided when the gesture starts, while the list
					// is at the top.
					mCanShow = canShow();
					return false;
				case MotionEvent.ACTION_UP:
					// The view opens only if the last movement was downward on screen and the
					// total drag reached DRAG_BEFORE_SHOW_PX. Any other drag that started closes
					// it.
					if (mCanShow != null && mCanShow && mScrollingUp && shouldShow(event)) {
						// scroll is in up direction, open the view
						open();
					} else if (mStartY != null) {
						// the view is dragged a bit down, close it.
						close();
					}
					mStartY = null;
					mPrevY = null;
					mCanShow = null;
					return false;
				case MotionEvent.ACTION_MOVE:
					// If no ACTION_DOWN was seen, these values are initialised lazily from the
					// first move.
					if (mStartY == null) {
						mStartY = event.getRawY();
					}
					if (mCanShow == null) {
						mCanShow = canShow();
					}
					if (mPrevY == null) {
						mPrevY = event.getRawY();
					}
					// mScrollingUp is true when the raw y grows, meaning the finger moves down and
					// the list content would scroll up. It is unchanged when y is equal.
					if (mPrevY < event.getRawY()) {
						mScrollingUp = true;
					} else if (mPrevY > event.getRawY()) {
						mScrollingUp = false;
					}
					int deltaY = (int) (event.getRawY() - mPrevY);
					int newTop = getTop() - mStartTop + deltaY;
					if (deltaY < 0) {
						// finger is moving in up direction
						boolean hasMoved = false;
						// Snap closed within SNAP_PX. With mHeight 120, any newTop below -110
						// becomes -120.
						if (newTop < -(mHeight - SNAP_PX)) {
							newTop = -mHeight;
						}
						// With text entered the view stays open, and the event passes on to the
						// list.
						if (hasText()) {
							return false;
						}
						if (((RelativeLayout.LayoutParams) getLayoutParams()).topMargin != -mHeight) {
							move(newTop, false);
							hasMoved = true;
						}
						mPrevY = event.getRawY();
						if (hasMoved) {
							// event completely executed by us
							return true;
						}
						// can scroll more down
						return false;
					} else if (deltaY > 0) {
						// finger is moving in the down direction
						if (shouldShow(event)) {
							// Snap open within SNAP_PX. For example, -7 becomes 0.
							if (newTop > -SNAP_PX) {
								newTop = 0;
							}
							if (mCanShow) {
								move(newTop, false);
								mPrevY = event.getRawY();
								return true;
							}
						}
						// Falls through to record mPrevY and lets the list handle the event.
						break;
					} else {
						// finger is moving only in the x direction
						mPrevY = event.getRawY();
						return false;
					}
			}
			mPrevY = event.getRawY();
			return false;
		}

		private boolean shouldShow(MotionEvent event) {
			// True once the finger is at least DRAG_BEFORE_SHOW_PX below where the drag began. For
			// example, a start of 200 needs a raw y of 235 or more.
			return mStartY != null && mStartY + DRAG_BEFORE_SHOW_PX <= event.getRawY();
		}
	};
}
