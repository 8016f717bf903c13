/*
 * Shows a share prompt that slides down from above its RelativeLayout parent by animating its own
 * top margin. registerStart uses saved preferences, a start count and the purchase flags to decide
 * whether the prompt may appear. onGlobalLayout measures the height, parks the view above the
 * parent edge and calls show. A click on close or share hides it, marks it as shown once, resets
 * the start counter and stops further showing. The prompt appears only when mCanShow and mLoaded
 * are both set, and mShowing stops a second slide-in.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;

public class ShareView extends LinearLayout implements
		ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

	private static final String TAG = ShareView.class.getSimpleName();
	
	private static final String HAS_SHOWN_FIRST_PREFS_KEY = "share.has.shown.first";
	private static final String SHOW_COUNT_KEY = "share.start.count";

	/**
	 * Number of recorded starts after which the prompt may return once it has been shown;
	 * registerStart adds one per call and a click resets the count to zero.
	 */
	private static final int SHOW_INTERVAL = 90;
	/**
	 * Slide length in milliseconds, used for both show and hide.
	 */
	private static final int ANIMATION_DURATION = 200;

	/**
	 * Appended straight after the invite text, so the leading space separates the two.
	 */
	private static final String SHARE_LINK = " https://notes.example/share";

	private boolean mShowing;
	private boolean mLoaded;
	/**
	 * Measured height, used both as the hidden top margin (-mHeight) and as the slide distance.
	 */
	private int mHeight;
	private boolean mCanShow;

	private View mWhiteSeparator;
	private ImageView mCloseButton;
	private Button mShareButton;
	private TextView mInfoText;

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor, inflating and wiring the views is skipped, so the other view
		// fields stay null there.
		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.share_view_content, this);
			mCloseButton = this.findViewById(R.id.share_close_button);
			mCloseButton.setOnClickListener(this);
			mShareButton = this.findViewById(R.id.share_button);
			mShareButton.setOnClickListener(this);
			mInfoText = this.findViewById(R.id.share_info_text);
			mWhiteSeparator = this.findViewById(R.id.share_use_white_seperator);
			// The height is only known after the first layout pass, not in the constructor.
			getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	/* Check what to show. Basic UI on startup. */
	public void registerStart(SharedPreferences prefs, boolean hasPremium, boolean hasAdFree) {

		/* Set the correct text */
		if (hasAdFree)
			setAdFreeText();
		else if (hasPremium)
			setPremiumText();

		// Example: with the flag set, a count of 90 and neither purchase, the second branch sets
		// mCanShow and 91 is stored. Below 90 neither branch runs, and mCanShow keeps its earlier
		// value.
		boolean hasShownFirst = prefs.getBoolean(HAS_SHOWN_FIRST_PREFS_KEY, false);
		int startCount = prefs.getInt(SHOW_COUNT_KEY, 0);

		if (!hasShownFirst) {
			/* Show the first time for all users */
			Log.d(TAG, "Showing share for first time!");
			mCanShow = true;
		} else if (startCount >= SHOW_INTERVAL) {
			/* Show for user with no premium/adfree */
			if (!hasPremium && !hasAdFree) {
				Log.d(TAG, "Dont have premium or adfree, showing share view");
				mCanShow = true;
			} else {
				/* Don't show if user has premium/adfree */
				if (hasPremium)
					Log.d(TAG, "Have premium, dont show");
				else if (hasAdFree)
					Log.d(TAG, "Have ad free, dont show");
				mCanShow = false;
			}
		}
		
		/* Increment start count */
		SharedPreferences.Editor editor = prefs.edit();
		// The count goes up on every call, whether or not the prompt will show.
		editor.putInt(SHOW_COUNT_KEY, startCount + 1);
		editor.commit();		
	}

	public void setPremiumText() {
		mInfoText.setText(getResources().getString(R.string.support_notes_premium_users));
	}

	public void setAdFreeText() {
		mInfoText.setText(getResources().getString(R.string.support_notes_noad_users));
	}

	public void show() {
		// Needs both permission from registerStart and a finished first layout; mShowing stops a
		// second slide-in while the prompt is already down.
		if (shouldShow() && mLoaded) {
			NotesTracker.trackView(getContext(), "ShareInFolders");
			new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// Slides from fully hidden (top margin -mHeight) to flush with the
								// parent's top.
								animate(new MoveAnimation(-mHeight, 0));
								mShowing = true;
							}
			}, 100);
		}
	}

	public void hide() {
		// mShowing is cleared at once, before the slide ends.
		animate(new MoveAnimation(0, -mHeight));
		mShowing = false;
	}

	public void useWhiteBackground(boolean visible) {
		if (visible)
			mWhiteSeparator.setVisibility(View.VISIBLE);
		else
			mWhiteSeparator.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_close_button) {
			NotesTracker.trackApplicationShareEvent(getContext(), "ApplicationShare.Dismiss");
			hide();
		} else if (v.getId() == R.id.share_button) {
			NotesTracker.trackApplicationShareEvent(getContext(), "ApplicationShare.Intent");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
							R.string.email_invite_body)
							+ SHARE_LINK);
			getContext().startActivity(
							Intent.createChooser(intent,
											getResources().getString(R.string.send_invite_via)));
			hide();
		}

		/* Update preferences */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Any click marks the first showing as done, so later starts fall through to the interval
		// check.
		if (!prefs.getBoolean(HAS_SHOWN_FIRST_PREFS_KEY, false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(HAS_SHOWN_FIRST_PREFS_KEY, true);
			editor.commit();
		}
		
		/* Reset counter */
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SHOW_COUNT_KEY, 0);
		editor.commit();
		
		/* Make sure we don't show */
		mCanShow = false;
	}

	@Override
	public void onGlobalLayout() {
		mHeight = getHeight();
		((RelativeLayout.LayoutParams) getLayoutParams()).topMargin = -mHeight;
		requestLayout();
		mShowing = false;
		// Removing the listener makes this run once; the older removal method serves JELLY_BEAN
		// and earlier.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			getViewTreeObserver().removeOnGlobalLayoutListener(this);
		else
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		mLoaded = true;
		show();
	}

	private void animate(Animation animation) {
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		this.startAnimation(animation);
	}

	private boolean shouldShow() {
		return mCanShow && this.getVisibility() == View.VISIBLE && !mShowing;
	}

	/**
	 * Moves the view by changing its top margin on each frame rather than by translating how it is
	 * drawn.
	 */
	private class MoveAnimation extends TranslateAnimation {
		private float mFromY;
		private float mToY;

		public MoveAnimation(float fromY, float toY) {
			super(0, 0, fromY, toY);
			mFromY = fromY;
			mToY = toY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The parent's matrix translation is not called, so only the margin moves. Example: a
			// slide from -120 to 0 at interpolated time 0.5 gives a topMargin of -60.
			float y = mFromY + (mToY - mFromY) * interpolatedTime;
			((RelativeLayout.LayoutParams) getLayoutParams()).topMargin = (int) y;
			requestLayout();
		}

	}
}
