/*
 * RelativeLayout that forwards every size change to the NoteActivity given in setupHook, which
 * must be called before the first layout pass because parent is used unchecked.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import talvevex.talvevexNotesADC.note.NoteActivity;

public class RelativeLayoutSizeHook extends RelativeLayout {

	NoteActivity parent;
	
	public RelativeLayoutSizeHook(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setupHook(NoteActivity parent) {
		this.parent = parent;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		parent.onSizeChanged(w, h, oldw, oldh);
	}

}
