/*
 * Switches an activity's window to 32-bit RGBA pixel format, printing and ignoring any failure.
 */
package talvevex.talvevexNotesADC.common;

import android.app.Activity;
import android.graphics.PixelFormat;

public class FixBanding {

	public static void fixBanding(Activity context) {
		try {
			context.getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
