/*
 * Does the same as WidgetProvider for the big pre-Honeycomb widget, passing the big flag as true
 * on every redraw. Unlike WidgetProvider, it redraws only its own widgets after a toggle, and it
 * does so on the receiving thread. Deletions clear each widget's stored mode through the shared
 * WidgetConfigure.deletePrefs. With widgetCheckbox off, a positive listPosition extra opens that
 * note in FolderActivity, just as in the standard provider.
 */
package talvevex.talvevexNotesADC.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;

public class WidgetProviderBig extends AppWidgetProvider {

	private static final String TAG = "WidgetProvider";

	protected static final String KEY_LISTPOSITION = "listPosition";
	protected static final String KEY_ROW = "row_id";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetId) {

		// Passing true selects the big layouts for the plain-text and checklist views.
		WidgetConfigure.updateWidget(context, appWidgetManager, appWidgetId,
				DBoperations.getInstance(context), true);

		super.onUpdate(context, appWidgetManager, appWidgetId);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetConfigure.deletePrefs(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The base class dispatches update and delete broadcasts first, and the code below still
		// runs for them.
		super.onReceive(context, intent);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean shouldCheckNote = preferences.getBoolean("widgetCheckbox", true);

		if(shouldCheckNote){
			DBoperations dbOperations = DBoperations.getInstance(context);
	
			Bundle b = intent.getExtras();
	
			if (b != null) {
				if (b.containsKey(KEY_ROW)) {
	
					long position = b.getLong(KEY_LISTPOSITION);
					int row = b.getInt(KEY_ROW);
	
					boolean isChecked = dbOperations.isNoteChecked(position, row);
	
					// Writes the opposite of the current state, so every matching broadcast flips
					// the row once.
					dbOperations.updateNoteCheck(position, row, !isChecked);
				}
			}
			
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			
			// Only this provider's widget ids are redrawn; standard widgets are left as they are.
			ComponentName widget = new ComponentName(context,WidgetProviderBig.class);
			
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
		
			WidgetConfigure.updateWidget(context, appWidgetManager, appWidgetIds, dbOperations,true);
		}else{
			
			Bundle extras = intent.getExtras();
			
			if(extras != null){
				
				long listPosition = extras.getLong(KEY_LISTPOSITION);
				
				// getLong returns 0 when the extra is absent, which this check skips.
				if(listPosition > 0){

					String widgetFolder = NoteStore.getNoteFolder(context, listPosition);
					
					NoteListItem listItem = NoteStore.getNoteListItem(context, listPosition,true);
	
					Intent openNote = new Intent(context, FolderActivity.class);
					openNote.putExtra("openSpecificFolder", widgetFolder);
					openNote.putExtra("openSpecificNote", listItem.listPosition);
					openNote.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					openNote.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					openNote.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					
					context.startActivity(openNote);
					
				}
				
			}
			
		}
	}

}
