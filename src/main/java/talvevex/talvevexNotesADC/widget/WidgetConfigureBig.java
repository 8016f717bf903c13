/*
 * Same configuration screen, with the big-layout flag set before the base onCreate runs.
 */
package talvevex.talvevexNotesADC.widget;

import android.os.Bundle;

public class WidgetConfigureBig extends WidgetConfigure{
	

	protected static final String TAG = "WidgetConfigureBig";
	
	public void onCreate(Bundle savedInstanceState){
		isBigPreHoneycombWidget = true;
		super.onCreate(savedInstanceState);
	}

}
