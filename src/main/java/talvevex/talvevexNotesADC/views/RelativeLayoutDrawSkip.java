/*
 * Before drawing its children, this layout turns off fill-after on its animation and asks a
 * ScrollViewSearch to apply its padding, once for each setupCallback. On Jelly Bean and later,
 * both happen on the first draw that has an animation and a callback. On older versions,
 * fill-after is cleared once the animation has ended, and the padding call follows on a later
 * draw.
 */
package talvevex.talvevexNotesADC.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import talvevex.talvevexNotesADC.search.ScrollViewSearch;

public class RelativeLayoutDrawSkip extends RelativeLayout {
	
	static final String TAG = RelativeLayoutDrawSkip.class.getSimpleName();
	
	ScrollViewSearch callbackView;
	boolean fixLayout;
	public RelativeLayoutDrawSkip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Arms the one-shot fix for the next draws.
	 */
	public void setupCallback(ScrollViewSearch view) {
		callbackView = view;
		fixLayout = true;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			fixLayoutJellyBean();
		} else {
			fixLayoutPreJellyBean();
		}
		super.dispatchDraw(canvas);
	}
	@SuppressLint("NewApi")
	private void fixLayoutPreJellyBean() {
		Animation animation = getAnimation();
		if (animation == null) return;
		if (callbackView != null) {
			// The padding call waits until an earlier draw has cleared fixLayout, and the callback
			// is then dropped so it runs only once.
			if (!fixLayout) {
				callbackView.setPaddingShowAboveView();
				callbackView = null;
			}
		}
		if (fixLayout) {
			if (animation.hasEnded()) {
				animation.setFillAfter(false);
				fixLayout = false;
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void fixLayoutJellyBean() {
		Animation animation = getAnimation();
		if (fixLayout) {
			if (animation != null && callbackView != null) {
				callbackView.setPaddingShowAboveView();
				animation.setFillAfter(false);
				fixLayout = false;
			}
		}
	}
}
