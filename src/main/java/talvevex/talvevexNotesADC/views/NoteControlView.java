/*
 * Bottom control bar of a note screen, with checklist and plaintext type buttons, a share button
 * and a settings button. Type clicks select one button and report the chosen type through
 * OnMenuChangeListener. Share and settings clicks go straight to listeners set by the owner.
 * hide() and show() move the bar by changing its bottom margin, which requires a RelativeLayout
 * parent, and show() either fades in or slides up.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.note.NoteActivity;

public class NoteControlView extends LinearLayout 
{
	/**
	 * Selects between the fade and slide forms of show().
	 */
	private boolean mFadeIn = true;
	private FuturaButton mChecklistButton;
	private FuturaButton mPlaintextButton;
	private View mShareButton;
	private View mSettingsButton;
	private TypeMenuClickListener mTypeMenuClick;
	private OnMenuChangeListener mMenuChangeCallback;
	private View.OnClickListener mShareClickListener;
	private View.OnClickListener mSettingsClickListener;
	
	public NoteControlView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		if (!isInEditMode())
		{		
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.note_control_content, this);
			mShareButton = findViewById(R.id.note_control_share);
			mChecklistButton = findViewById(R.id.note_control_checklist);
			mPlaintextButton = findViewById(R.id.note_control_plaintext);
			mSettingsButton = findViewById(R.id.note_control_settings);
			mTypeMenuClick = new TypeMenuClickListener();
			mChecklistButton.setOnClickListener(mTypeMenuClick);
			mPlaintextButton.setOnClickListener(mTypeMenuClick);
		}			
	}
	
	public interface OnMenuChangeListener
	{
		public void changeType(NoteActivity.Type type);
	}
	
	public void setEnabled(boolean enable)
	{
		if (isEnabled() != enable)
		{
			// setAlpha exists only above Gingerbread MR1. Older releases skip the dimming but
			// still make the buttons unclickable.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				if (enable)
				{
					this.setAlpha(1f);
				}
				else
				{
					this.setAlpha(0.4f);
				}
			}

			mChecklistButton.setClickable(enable);
			mPlaintextButton.setClickable(enable);
			mShareButton.setClickable(enable);
			mSettingsButton.setClickable(enable);
		}
		// Called even when the state is unchanged, so the base view always records the requested
		// value.
		super.setEnabled(enable);
	}
	
	public void setType(NoteActivity.Type type)
	{
		// Mirrors the type onto the buttons without notifying the menu listener.
		mChecklistButton.setSelected(type.equals(NoteActivity.Type.Checklist));
		mPlaintextButton.setSelected(type.equals(NoteActivity.Type.Plaintext));
	}
	
	public void setOnMenuChangedListener(OnMenuChangeListener callback)
	{
		mMenuChangeCallback = callback;
	}
	
	public void setOnShareClickListener(View.OnClickListener listener)
	{
		mShareClickListener = listener;
		mShareButton.setOnClickListener(mShareClickListener);
	}
	
	public void setOnSettingsClickListener(View.OnClickListener listener)
	{
		mSettingsClickListener = listener;
		mSettingsButton.setOnClickListener(mSettingsClickListener);
	}
	
	public void hide()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
		// A negative margin equal to the bar's height moves it fully below the parent's bottom
		// edge. Before the first layout getHeight() is 0, so the bar stays where it is.
		params.bottomMargin = -getHeight();
		this.requestLayout();
	}
	
	public void show()
	{
		if(mFadeIn)
		{
			AlphaAnimation fade = new AlphaAnimation(0, 1);
			fade.setDuration(200);
			fade.setFillEnabled(true);
			// The margin is reset as the fade starts, so the bar is back in place while it turns
			// opaque over 200 ms.
			fade.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationEnd(Animation animation) {}		
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
					params.bottomMargin = 0;
					NoteControlView.this.requestLayout();
				}
				
			});
			this.startAnimation(fade);
		}else{
			// Slides from the hidden margin up to 0. The end listener sets 0 explicitly so the bar
			// settles exactly there after the last frame.
			ControlAnimation slide = new ControlAnimation(-this.getHeight(), 0);
			slide.setDuration(200);
			slide.setFillEnabled(true);
			slide.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
					params.bottomMargin = 0;
					NoteControlView.this.requestLayout();
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {}
	
				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			this.startAnimation(slide);
		}
	}
	
	public class TypeMenuClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Clicks are ignored while the bar is disabled. The callback must be set beforehand,
			// because it is called without a null check.
			if (isEnabled())
			{
				mChecklistButton.setSelected(v == mChecklistButton);
				mPlaintextButton.setSelected(v == mPlaintextButton);
				// Any view other than the checklist button maps to Plaintext.
				mMenuChangeCallback.changeType(v == mChecklistButton ?
												NoteActivity.Type.Checklist : 
												NoteActivity.Type.Plaintext);
			}
		}
	} 
	
	/**
	 * Moves the bar's laid-out position rather than its drawing. Each frame rewrites the bottom
	 * margin and requests layout instead of applying a translation matrix.
	 */
	private class ControlAnimation extends TranslateAnimation
	{
		private float mFromYDelta;
		private float mToYDelta;
		public ControlAnimation(float fromY, float toY) 
		{
			super(0, 0, fromY, toY);
			mFromYDelta = fromY;
			mToYDelta = toY;
		}
	
	    protected void applyTransformation(float interpolatedTime, Transformation t) 
	    {
	    	// Linear interpolation. For a height of 120 at half time: (0 - (-120)) * 0.5 + (-120)
	    	// = -60.
	    	float top = (mToYDelta - mFromYDelta) * interpolatedTime + mFromYDelta;
	    	Log.d("Control","top:" + top);
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
	    	params.bottomMargin = (int) top;
	    	NoteControlView.this.requestLayout();
	    }
	}
}
