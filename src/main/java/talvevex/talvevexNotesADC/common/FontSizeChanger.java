/*
 * Keeps a TextView's text size in step with a stored font-size level of 0, 1 or 2. The level is
 * read from default preferences on construction and can be changed later by a broadcast. The
 * view's starting size is kept as a base, and every change is applied as an offset from that base.
 */
package talvevex.talvevexNotesADC.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.TextView;

import talvevex.talvevexNotesADC.NotesActivity;

public class FontSizeChanger {
	/**
	 * Static, so one level is shared by all instances; each constructor and each broadcast
	 * overwrites it.
	 */
	private static int sFontSize = 1;
	private final float mOriginalSize;
	private final TextView mTarget;
	private BroadcastReceiver mReceiver;
	
	public FontSizeChanger(TextView target) {
		this.mTarget = target;
		// Each update offsets this fixed base, so changes never pile up: with a base of 16, level
		// 2 gives 21, and a later level 0 gives 11.
		this.mOriginalSize = NotesActivity.convertPixelsToDp(this.mTarget.getTextSize(), this.mTarget.getContext());
		sFontSize = PreferenceManager.getDefaultSharedPreferences(this.mTarget.getContext()).getInt("font_size", 1);
		// At level 1 the view's own size is left untouched.
		if(sFontSize != 1) {
			this.setTextSize(this.mOriginalSize);
		}
	}
	
	public void registerReceiver() {
		// The null check stops a second registration of this receiver.
		if(this.mReceiver == null) {
			this.mReceiver = new FontSizeChanger.FontSizeChangedReceiver();
			IntentFilter filter = new IntentFilter("talvevex.talvevexNotes.BROADCAST_FONT_SIZE_UPDATE");
			// It is registered on the application context and holds this instance, so
			// unregisterReceiver must be called to release it.
			this.mTarget.getContext().getApplicationContext().registerReceiver(this.mReceiver, filter);
		}
	}

	public void unregisterReceiver() {
		if(this.mReceiver != null) {
			this.mTarget.getContext().getApplicationContext().unregisterReceiver(this.mReceiver);
			// Clearing it lets a later registerReceiver register again.
			this.mReceiver = null;
		}
	}

	/** Applies the stored size level: 0 is smaller, 2 is larger, anything else keeps the base size. */
	private void setTextSize(float size) {
		switch(sFontSize) {
		case 0:
			size -= 5.0F;
			break;
		case 2:
			size += 5.0F;
		}

		this.mTarget.setTextSize(size);
	}

	private class FontSizeChangedReceiver extends BroadcastReceiver {
		private FontSizeChangedReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				// If the extra is missing, the level falls back to 1, the base size.
				FontSizeChanger.sFontSize = intent.getIntExtra("fontSize", 1);
				FontSizeChanger.this.setTextSize(FontSizeChanger.this.mOriginalSize);
			}

		}
	}
	

}
