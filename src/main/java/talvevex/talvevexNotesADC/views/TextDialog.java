/*
 * Shows a dialog without a title, holding a text and an optional OK button. Content is built only
 * for type MESSAGE with a non-null message; otherwise the dialog dismisses itself on creation.
 * Without the OK button, any touch that reaches the dialog closes it.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import talvevex.talvevexNotesADC.R;

public class TextDialog extends Dialog {

	int type;
	CharSequence message = null;

	/**
	 * The only type value for which onCreate builds content.
	 */
	public static final int MESSAGE = 2;
	boolean showOkButton = true;

	public TextDialog(Context context, int type) {
		super(context);
		this.type = type;
	}

	public TextDialog(Context context, int type, CharSequence message,
					boolean showOkButton) {
		super(context);
		this.type = type;
		this.message = message;
		this.showOkButton = showOkButton;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (type == MESSAGE && message != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.text_dialog);
			if (!showOkButton) {
				findViewById(R.id.button_ok).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.text)).setText(message);
			findViewById(R.id.button_ok)
							.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
							}
							});
		} else {
			dismiss();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog passes here the touches that no view inside it handled; with the OK button
		// hidden, this is how the dialog gets closed.
		if (!showOkButton) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}

}
