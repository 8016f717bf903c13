/*
 * Builds the widget RemoteViews for a note on this platform level, either as a checklist or as
 * plain text lines. It reads a cursor whose first row is the title and whose following rows are
 * the items, with column 0 as text, column 1 as the checked flag and column 2 as the indent. Both
 * builders point the title at NoteActivity, add one row view per item up to a row limit, and pad
 * with empty rows so that row_holder ends with exactly that many rows. Checklist rows also get
 * broadcasts to WidgetProvider naming the list and the row, and createCheckListRow builds the view
 * for the item the cursor is on.
 */
package talvevex.talvevexNotesADC.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;

public class RemoteViewCreateEclairMR1 {
	@SuppressWarnings("unused")
	private static final String TAG = "RemoteViewCreateEclairMR1";
	
	/**
	 * Returns the checklist widget. If the cursor has no rows, the title text stays unset and no
	 * rows are added, but the title click still works because it is wired before the cursor is
	 * read.
	 */
	protected static RemoteViews createNoteWidgetCheckListEclairMR1(Context context, SharedPreferences prefs, AppWidgetManager awm, DBoperations dbOper, long listPosition, boolean useCheckboxes, boolean isBigWidget) {		
		RemoteViews newRemoteView = null;		
		newRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_check_eclair);
				
		Cursor listA = dbOper.getListNotes(listPosition);
		
		int max = WidgetConfigure.PRE_HONEYCOMB_CHECKLIST_ROW_COUNT_SMALL;
		if (isBigWidget) {
			max = WidgetConfigure.PRE_HONEYCOMB_CHECKLIST_ROW_COUNT_BIG;
		}
		// Queued before any addView, so the rows added below are the only children of row_holder
		// when the host applies this view.
		newRemoteView.removeAllViews(R.id.row_holder);
		
		int i = 0;
		
		Random generator = new Random();
		Intent myIntent = NoteActivity.createForShortcut(context, NoteStore.getNoteFolder(context, listPosition), NoteStore.getNoteListItem(context, listPosition, true), true);		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, generator.nextInt(9999999), myIntent, 0);
		newRemoteView.setOnClickPendingIntent(R.id.title, pendingIntent);
		
		// Position 0 holds the title, so items are read from the next position on.
		if (listA.moveToFirst()) {			
			newRemoteView.setTextViewText(R.id.title, listA.getString(0));
			RemoteViews remoteViewRow = null;
			Intent startupIntent = new Intent(context, WidgetProvider.class);
			startupIntent.setAction("talvevex.talvevexNotesADC.click_widget_checkbox");
			Bundle extras = new Bundle();
			extras.putLong("listPosition", listPosition);
			
			// Example: a title plus 3 items on a small widget adds rows with row_id 1 to 3 for i =
			// 0..2, moveToNext fails at i = 3, and the fill loop then pads up to max.
			for (i = 0; i < max; i++) {
				if (!listA.moveToNext()) {					
					break;
				}
				
				remoteViewRow = createCheckListRow(context, listA);
				
				if (i == 20) {
					remoteViewRow.setViewVisibility(R.id.bottom_row, View.INVISIBLE);
				}
				
				newRemoteView.addView(R.id.row_holder, remoteViewRow);							
				// row_id is the item's 1-based position after the title row.
				extras.putInt("row_id", i + 1);
				startupIntent.replaceExtras(extras);
				// getBroadcast is called right after replaceExtras, so each PendingIntent carries
				// its own row's extras even though one Intent and Bundle are reused. A new request
				// code is used for each row because PendingIntent matching ignores extras.
				remoteViewRow.setOnClickPendingIntent(R.id.row, PendingIntent.getBroadcast(context, generator.nextInt(9999999), startupIntent, 0));
			}
			
			// Fill the remaining rows with empty items
			for (; i < max; i++) {
				remoteViewRow = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_check_item_empty);			
				newRemoteView.addView(R.id.row_holder, remoteViewRow);
				// Padding rows still broadcast the list position, but without a row_id.
				extras.remove("row_id");
				startupIntent.replaceExtras(extras);
				remoteViewRow.setOnClickPendingIntent(R.id.row, PendingIntent.getBroadcast(context, generator.nextInt(9999999), startupIntent, 0));
			}
		}
		listA.close();
		return newRemoteView;
	}
	
	/**
	 * One checklist row of the item the cursor is on: checked or unchecked, indented, with its
	 * text.
	 */
	static RemoteViews createCheckListRow(Context context, Cursor listA) {
		RemoteViews remoteViewRow;
		// Column 1 holds the checked flag, and any nonzero value counts as checked.
		if (listA.getInt(1) != 0) {
			remoteViewRow = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_check_item_checked);
		} else {
			remoteViewRow = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_check_item_unchecked);
		}
		
		// Indent level decides how many spacer holders stay visible
		int indent = listA.getInt(2);				
		// Indent 0 hides both holders, indent 1 hides only holder2, and indent 2 or more keeps
		// both.
		if (indent < 2) {
			remoteViewRow.setViewVisibility(R.id.holder2, View.GONE);
		}
		if (indent < 1) {
			remoteViewRow.setViewVisibility(R.id.holder1, View.GONE);
		}
		
		remoteViewRow.setTextViewText(R.id.body, listA.getString(0));
		return remoteViewRow;
	}
	
	protected static RemoteViews createNoteWidgetPlainTextEclairMR1(Context context, SharedPreferences prefs, AppWidgetManager awm, DBoperations dbOper, long listPosition, boolean isBigWidget) {
    	Cursor listA = dbOper.getListNotes(listPosition);
    	
    	RemoteViews newRemoteView = null;
    	// The plain widget shows 5 item rows on the small widget and 17 on the big one.
    	int max = 5;
    	if (isBigWidget) {
    		newRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_plain_big);
			max = 17;
		} else {
			newRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_plain);
		}
		
		int i = 0;
		newRemoteView.removeAllViews(R.id.row_holder);
		Random generator = new Random();
		Intent myIntent = NoteActivity.createForShortcut(context, NoteStore.getNoteFolder(context, listPosition), NoteStore.getNoteListItem(context, listPosition, true), true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, generator.nextInt(9999999), myIntent, 0);
		newRemoteView.setOnClickPendingIntent(R.id.title, pendingIntent);
		if (listA.moveToFirst()) {
			newRemoteView.setTextViewText(R.id.title, listA.getString(0));
			RemoteViews remoteViewRow = null;
			
			for (i = 0; i < max; i++) {
				if (!listA.moveToNext()) {					
					break;
				}
				remoteViewRow = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_plain_item_eclair);				
				remoteViewRow.setTextViewText(R.id.body, listA.getString(0));
				newRemoteView.addView(R.id.row_holder, remoteViewRow);				
			}
			
			// Fill the remaining rows with blank items
			for (; i < max; i++) {
				remoteViewRow = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_plain_item_eclair);				
				// Padding rows carry a single space as text, so the plain widget also always shows
				// max rows once the cursor has a title row.
				remoteViewRow.setTextViewText(R.id.body, " ");
				newRemoteView.addView(R.id.row_holder, remoteViewRow);				
			}
		}
		listA.close();
		return newRemoteView;
    }
}
