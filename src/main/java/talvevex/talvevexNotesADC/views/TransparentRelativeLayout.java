/*
 * A RelativeLayout that can draw its TextView children at 20% opacity while its other children
 * stay fully opaque.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TransparentRelativeLayout extends RelativeLayout {

	boolean isTransparent;
	
	public TransparentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Makes the layout call getChildStaticTransformation for each child when drawing; all
		// three constructors do this.
		setStaticTransformationsEnabled(true);
	}

	public TransparentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public TransparentRelativeLayout(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public void setTransparency(boolean makeTransparent) {
		// Takes effect when the children are next drawn.
		isTransparent = makeTransparent;
	}
	
	public boolean isTransparent() {
		return isTransparent;
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		if(isTransparent && child instanceof TextView) {
			t.setAlpha(0.2f);
		} else {
			t.setAlpha(1f);
		}
		
		// Returning true tells the layout to apply the alpha set above.
		return true;
	}
}
