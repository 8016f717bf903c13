/*
 * Shows and hides a sync indicator ImageView whose background must be an AnimationDrawable.
 * Showing it records the time, fades it in over 250 ms and starts the frames. Hiding it with fade
 * keeps it on screen for at least MIN_SHOW_TIME, so a short sync still shows the icon for a
 * second. A DelayFadeoutThread drops its fade if the icon is shown again in the meantime.
 */
package talvevex.talvevexNotesADC.views;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;

public class CloudSyncIcon
{
	protected static final String TAG = CloudSyncIcon.class.getSimpleName();
	/**
	 * Milliseconds.
	 */
	private static final long MIN_SHOW_TIME = 1000;
	ImageView progressBar;
	public CloudSyncIcon(ImageView progressBar)
	{
		this.progressBar = progressBar;
	}
	
	long showedAtTime;
	
	public void setProgressbarVisible(boolean visible, boolean fade)
	{
		if (visible)
		{
			showedAtTime = System.currentTimeMillis();
			progressBar.setVisibility(View.VISIBLE);

			ASyncTaskHelper.executeInParallell(new BugPreventerThread());
			
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(250);
			progressBar.startAnimation(animation);
			
			((AnimationDrawable)progressBar.getBackground()).start();
		}
		else if (!visible && progressBar.getVisibility() == View.VISIBLE)
		{
			// Fade out only when requested, otherwise hide at once
			if (fade)
			{
				long currTime = System.currentTimeMillis();
				// Keep the icon visible for at least MIN_SHOW_TIME
				if (showedAtTime + MIN_SHOW_TIME > currTime)
				{
					// Example: shown at t=0 and hidden at t=300 gives diff = 700, so the fade
					// starts about 700 ms later.
					long diff = (showedAtTime + MIN_SHOW_TIME) - currTime;
					ASyncTaskHelper.executeInParallell(new DelayFadeoutThread(diff));
				}
				else
				{
					fadeOut();
				}
			}
			else
			{
				// Hiding is skipped unless the icon is VISIBLE, so repeated hide calls do nothing.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * doInBackground does nothing, so onPostExecute runs on the UI thread soon after. There,
	 * setVisible(true, true) restarts the frame animation from its first frame.
	 */
	private class BugPreventerThread extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// load it once more
			AnimationDrawable backgroundAnimation =  (AnimationDrawable) progressBar.getBackground();
			if (backgroundAnimation != null)
			{
				backgroundAnimation.setVisible(true, true);
			}
		}
	}
	
	
	private class DelayFadeoutThread extends AsyncTask<Void, Void, Void>
	{
		final long delayTime;
		// Taken at the hide; a show since then cancels this fade-out.
		final long shownAt = showedAtTime;
		public DelayFadeoutThread(long delayTime)
		{
			this.delayTime = delayTime;
			
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The sleep runs on a background thread, so the UI is not blocked. If the sleep is
				// interrupted, the fade just comes early.
				Thread.sleep(delayTime);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			if (shownAt == showedAtTime)
			{
				fadeOut();
			}
		}
	}
	
	private void fadeOut()
	{
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		// The view is set INVISIBLE only when the animation ends, because an alpha animation does
		// not change the view's visibility itself.
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation){}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
		progressBar.startAnimation(animation);
	}
}
