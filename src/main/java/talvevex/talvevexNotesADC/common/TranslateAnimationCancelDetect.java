package talvevex.talvevexNotesADC.common;

import android.view.animation.TranslateAnimation;

/**
 * A translate animation that tells whether it was cancelled.
 */
public class TranslateAnimationCancelDetect extends TranslateAnimation
{
	private boolean mCancelled;

	public TranslateAnimationCancelDetect(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue)
	{
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
	}

	@Override
	public void cancel()
	{
		mCancelled = true;
		super.cancel();
	}

	public boolean isCancelled()
	{
		return mCancelled;
	}
}
