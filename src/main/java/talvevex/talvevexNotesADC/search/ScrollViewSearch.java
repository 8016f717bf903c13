/*
 * Reveals a view placed above this scroll view when the user drags downward while the content sits
 * at the top. The drag grows that view's top padding and shrinks the bottom container's bottom
 * padding by the same amount. onScrollChanged tracks whether the content is at the top, and
 * onTouchEvent consumes move events there and feeds setAboveViewScroll. On release,
 * evaluateAboveViewShowing snaps to fully shown or hidden through startShowingAboveView or
 * stopShowingAboveView. Views are looked up lazily because the above view's height is only known
 * after layout, and a finished downward slide hands this view to the parent's setupCallback.
 */
package talvevex.talvevexNotesADC.search;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.TranslateAnimationCancelDetect;
import talvevex.talvevexNotesADC.views.RelativeLayoutDrawSkip;
import talvevex.talvevexNotesADC.views.ScrollViewWithIgnore;

public class ScrollViewSearch extends ScrollViewWithIgnore {
	
	static final String TAG = "ScrollViewSearch";
	
	static final boolean ACTIVATE_SEARCH = true;
	
	private static final int SLIDE_ANIMATION_DURATION = 200;
	
	/**
	 * True while the above view is fully shown; a drag that starts in this state is measured as if
	 * it began at the view's full height.
	 */
	boolean isDisplayingAboveView = false;

	/**
	 * Fractions of the above view's height that a released drag must exceed: 0.3 to open it from
	 * hidden, 0.9 to keep it open when it was already shown.
	 */
	private static final float SCROLL_PERCENTAGE_TO_SHOW_ABOVE_VIEW 	= 0.3F;
	private static final float SCROLL_PERCENTAGE_TO_HIDE_ABOVE_VIEW 	= 0.9F;

	boolean isOntop = true;
	/**
	 * Raw screen y where the current reveal drag began; 0 means no drag is being measured, which
	 * is why a raw y of exactly 0 is never recorded.
	 */
	float yWhenAboveviewStartShowing = 0;
	int viewAboveHeight;
	
	// The views used. All gathered in initiateViews()
	View viewAbove;
	
	boolean initiatedViews = false;
	
	View scrollBottomView;
	int scrollBottomViewOriginalBottomPadding;
	View searchField;
	
	boolean magicScrollForViewAbove = false;

	public ScrollViewSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Only an exact scroll offset of 0 counts as the top, and only then do downward drags
		// reveal the above view.
		if (getScrollY() == 0) {
			isOntop = true;
		} else {
			isOntop = false;
		}
	}
	
	public boolean isDisplayingAboveView() {
		return isDisplayingAboveView;
	}

	float yCurrent;

	public boolean onTouchEvent(MotionEvent ev) {
		
		if (magicScrollForViewAbove) {
			ev.offsetLocation(0, viewAboveHeight);
		}
		
		// At the top, move events are consumed and never reach the superclass, so the content
		// doesn't scroll while the above view is being pulled.
		if ((ev.getAction() == MotionEvent.ACTION_MOVE) && isOntop) {
			// Up or down movement when top is reached on the scrollview
			yCurrent = ev.getRawY(); // Absolute
			
			// The first move only records the starting y; later moves compute the reveal from it.
			if (yWhenAboveviewStartShowing == 0.0F && yCurrent != 0.0F) {
				yWhenAboveviewStartShowing = yCurrent;
				
				if (isDisplayingAboveView) {
					// The above view is already fully shown, so start from its height
					yWhenAboveviewStartShowing -= viewAboveHeight;
				}
			} else {
			
				if (viewAbove == null) {
					initiateViews();
				}
				
				// Dragging above the start point hides the view without animation and clears
				// isOntop, so the rest of the gesture passes to normal scrolling.
				if (yCurrent < yWhenAboveviewStartShowing) {
					// Up movement
					stopShowingAboveView(false);
				} else {
					setAboveViewScroll();
				}
			}
			return true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Snapping on release only applies to a drag that happened at the top.
			if (isOntop) {
				evaluateAboveViewShowing();
			}
			
			magicScrollForViewAbove = false;
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Returns false and leaves viewAbove null, so a later call retries, when the above view is
	 * missing from the parent or hasn't been laid out yet; the bottom container is optional.
	 */
	private boolean initiateViews() {
		
		if (viewAbove == null) {
			viewAbove = ((View)getParent()).findViewById(R.id.aboveview);
			
			if (viewAbove == null) {
				return false;
			}
			
			viewAboveHeight = viewAbove.getHeight();
			
			if (viewAboveHeight == 0) {
				Log.e(TAG, "viewAboveHeight is 0");
				viewAbove = null;
				return false;
			}
			
			// Further initiations
			searchField = viewAbove.findViewById(R.id.search_view);
		}
		
		// scrollView related views initiations
		if (scrollBottomView == null) {
			scrollBottomView = findViewById(R.id.bottom_container);
			
			if (scrollBottomView != null) {
				// The original bottom padding is kept so that hiding the above view can restore
				// it.
				scrollBottomViewOriginalBottomPadding = scrollBottomView.getPaddingBottom();
			}
		}
		
		initiatedViews = true;
		
		return true;
	}

	private void setAboveViewScroll() {
		
		if (viewAbove == null) {
			Log.e(TAG, "viewAbove is null");
			return;
		}
		
		// Example: start y 300 and current y 360 give an offset of 60; at y 450 the offset of 150
		// is capped at a height of 100. The bottom container loses the same amount, so the total
		// padding stays the same.
		int scrollOffset = (int) (yCurrent - yWhenAboveviewStartShowing);
		
		scrollOffset = Math.min(scrollOffset, viewAboveHeight);

		viewAbove.setPadding(0, scrollOffset, 0, 0);
		
		if (scrollBottomView != null) {
			scrollBottomView.setPadding(0, 0, 0, scrollBottomViewOriginalBottomPadding - scrollOffset);
		}
	}

	private void evaluateAboveViewShowing() {
		if (yWhenAboveviewStartShowing == 0F) {
			// Nothing started showing, or already evaluated
			return;
		}
		int offset = (int) (yCurrent - yWhenAboveviewStartShowing);
		
		// Only a nonzero offset below the height is animated; at full height or more the view just
		// snaps.
		boolean userScrolling = offset != 0 && offset < viewAboveHeight;

		// Example with height 100: from hidden, a release at offset 40 opens the view (over 30)
		// and 20 closes it. From shown, the start was shifted by 100, so dragging back up 5 gives
		// 95 and the view stays open, while dragging up 20 gives 80 and it closes.
		if (isDisplayingAboveView) {
			if (offset > viewAboveHeight * SCROLL_PERCENTAGE_TO_HIDE_ABOVE_VIEW) {
				startShowingAboveView(userScrolling);
			} else {
				stopShowingAboveView(userScrolling);
			}
		} else {
			if (offset > viewAboveHeight * SCROLL_PERCENTAGE_TO_SHOW_ABOVE_VIEW) {
				startShowingAboveView(userScrolling);
			} else {
				stopShowingAboveView(userScrolling);
			}
		}
		
	}

	public void startShowingAboveView(boolean userScrolling) {
		
		if (!initiatedViews) {
			if (!initiateViews()) {
				Log.e(TAG, "initiateViews failed");
				return;
			}
		}
		
		isOntop = true;
		
		isDisplayingAboveView = true;
		
		searchField.setEnabled(true);
			
		// Clearing the start y makes the next drag begin a fresh measurement, and a release
		// without movement then returns early in evaluateAboveViewShowing.
		yWhenAboveviewStartShowing = 0F;
		
		int scrollFromY = viewAbove.getPaddingTop();
		
		// When animated, the top padding stays at its dragged value and the parent is translated
		// by the remaining distance instead of the full padding being set.
		if (userScrolling) { // Use fixed movement time if the views move by user
			Animation slideAnim = getSlideAnimation(scrollFromY, false);
			((View)getParent()).startAnimation(slideAnim);
		} else {
			setPaddingShowAboveView();
		}
		
		// While the above view is shown, the bottom container's bottom padding is dropped to 0
		// rather than reduced by the view's height.
		if (scrollBottomView != null) {
			scrollBottomView.setPadding(0, 0, 0, 0);
		}
	}

	public void stopShowingAboveView(boolean userScrolling) {
		
		if (!initiatedViews) {
			if (!initiateViews()) {
				Log.e(TAG, "initiateViews failed");
				return;
			}
		}
		
		if (viewAbove == null) {
			Log.e(TAG, "viewAbove is null");
			return;
		}
		
		isOntop = false;
		
		isDisplayingAboveView = false;
		
		searchField.setEnabled(false);
		
		yWhenAboveviewStartShowing = 0F;
		
		// The old padding is read before it is reset so the upward slide can start the parent from
		// where the view visibly was.
		int scrollFromY = viewAbove.getPaddingTop();
		viewAbove.setPadding(0, 0, 0, 0);
		
		if (scrollBottomView != null) {
			scrollBottomView.setPadding(0, 0, 0, scrollBottomViewOriginalBottomPadding);
		}
		
		if (userScrolling) { // Use fixed movement time if the views move by user
			Animation slideAnim = getSlideAnimation(scrollFromY, true);
			((View)getParent()).startAnimation(slideAnim);
		}
	
		// The keyboard is closed because the search field inside the above view has just been
		// disabled.
		hideKeyboard();
	}
	
	/**
	 * Returns a slide animation
	 * 
	 * @param scrollFromY
	 *            The current padding set on the scrollView, can be 0 if the
	 *            above view isn't showing
	 * @param slideUp
	 *            true: slide up false: slide Down
	 * @return the slide animation
	 */
	private Animation getSlideAnimation(float scrollFromY, final boolean slideUp) {
		
		float toYDelta;
		
		// Downward: translate from 0 by the distance still hidden, so height 100 with padding 40
		// moves 60. Upward: translate from the old padding back to 0, since the padding was
		// already reset.
		if (slideUp) {
			toYDelta = 0F;
		} else {
			toYDelta = viewAboveHeight - scrollFromY;
			scrollFromY = 0F;
		}
		
		TranslateAnimation animAbove;
		// On API 8 and above, the cancel-detecting subclass lets the end listener tell a cancelled
		// slide from a finished one; on older versions every end counts as finished.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // 8 or higher
			animAbove = new TranslateAnimationCancelDetect(
				Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F,
				Animation.ABSOLUTE, scrollFromY,
				Animation.ABSOLUTE, toYDelta);
		} else {
			animAbove = new TranslateAnimation(
				Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F,
				Animation.ABSOLUTE, scrollFromY,
				Animation.ABSOLUTE, toYDelta);
		}
		
		animAbove.setDuration(SLIDE_ANIMATION_DURATION);
		animAbove.setInterpolator(new LinearInterpolator());
		// Fill-after keeps the parent at the end translation once the 200 ms slide completes.
		animAbove.setFillAfter(true);
		
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			 
			public void onAnimationEnd(Animation animation) {
				

				if (animation instanceof TranslateAnimationCancelDetect) {
					if (!((TranslateAnimationCancelDetect) animation).isCancelled() && !slideUp) {
						// Slide down finished without being cancelled
						((RelativeLayoutDrawSkip)ScrollViewSearch.this.getParent()).
							setupCallback(ScrollViewSearch.this);
					}
				} else if (!slideUp) {
					// Slide down finished
					((RelativeLayoutDrawSkip)ScrollViewSearch.this.getParent()).
					setupCallback(ScrollViewSearch.this);
				}
			}
 
			public void onAnimationRepeat(Animation animation) {
			}
 
			public void onAnimationStart(Animation animation) {
			}
			 
		};
		
		animAbove.setAnimationListener(listener);
	
		return animAbove;
	}

	/**
	 * Sets the full top padding at once; startShowingAboveView uses this when it doesn't animate.
	 */
	public void setPaddingShowAboveView() {
		// Start showing the above view by changing the scrollviews padding
		viewAbove.setPadding(0, viewAboveHeight, 0, 0);
	}
	
	public void hideKeyboard() {
		
		if (viewAbove == null) {
			Log.e(TAG, "viewAbove is null");
			return;
		}
		// Only hide the keyboard if an EditText has focus
		View view = viewAbove.findFocus();
		if (view != null && view instanceof EditText) {
			InputMethodManager imm = (InputMethodManager)getContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			// The focused view's window token identifies the window whose keyboard is closed.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
