package talvevex.talvevexNotesADC.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the rows of a note widget's list.
 */
public class WidgetRemoteViewsService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return null;
	}
}
