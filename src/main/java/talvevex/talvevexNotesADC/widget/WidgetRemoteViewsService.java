/*
 * Feeds a home-screen widget's collection view with one row per line of a note, skipping the
 * cursor's first row, which holds the title. onGetViewFactory reads the note's listPosition and a
 * checklist flag from the intent and gives them to a factory. The factory reloads its cursor from
 * DBoperations on each onDataSetChanged, and getViewAt reads rows from it by position. The cursor
 * is shared state, and the synchronized methods keep a reload and a row read from interleaving on
 * it.
 */
package talvevex.talvevexNotesADC.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

/**
 * Serves the rows of a note widget's list (API 14 and later): the note's lines below its title,
 * as checklist rows or plain text. A row's fill-in carries listPosition and row_id for the
 * checkbox broadcast of WidgetProvider.
 */
public class WidgetRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A missing listPosition extra gives -1L, and a missing checklist flag gives plain-text
		// rows.
		return new NoteRowsFactory(getApplicationContext(), intent.getLongExtra(WidgetProvider.KEY_LISTPOSITION, -1L),
				intent.getBooleanExtra("checklist", false));
	}

	private static class NoteRowsFactory implements RemoteViewsFactory {
		private final Context context;
		private final long listPosition;
		private final boolean isChecklist;
		/**
		 * Cursor over the note's lines with the title at index 0; it is null until the first
		 * reload.
		 */
		private Cursor rows;

		NoteRowsFactory(Context context, long listPosition, boolean isChecklist) {
			this.context = context;
			this.listPosition = listPosition;
			this.isChecklist = isChecklist;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public synchronized void onDataSetChanged() {
			// Closes the previous cursor before replacing it, so each reload leaves at most one
			// cursor open.
			onDestroy();
			rows = DBoperations.getInstance(context).getListNotes(listPosition);
		}

		@Override
		public synchronized void onDestroy() {
			if (rows != null) {
				rows.close();
			}
		}

		/**
		 * Example: a cursor with 4 rows (the title plus 3 lines) gives 3, and an empty cursor
		 * gives 0 rather than -1.
		 */
		@Override
		public synchronized int getCount() {
			// row 0 is the title
			return rows == null ? 0 : Math.max(rows.getCount() - 1, 0);
		}

		@Override
		public synchronized RemoteViews getViewAt(int position) {
			RemoteViews row;
			Intent fillIn = new Intent();
			// Shifts by one to step past the title, so widget position 0 reads cursor row 1; a
			// position past the cursor's end returns null.
			if (rows == null || !rows.moveToPosition(position + 1)) {
				return null;
			}
			if (isChecklist) {
				row = RemoteViewCreateEclairMR1.createCheckListRow(context, rows);
				fillIn.putExtra(WidgetProvider.KEY_LISTPOSITION, listPosition);
				// KEY_ROW carries the cursor index, not the list position, so position 0 is sent
				// as 1.
				fillIn.putExtra(WidgetProvider.KEY_ROW, position + 1);
				row.setOnClickFillInIntent(R.id.row, fillIn);
			} else {
				// Plain rows show the cursor's first column, and their fill-in carries no extras.
				row = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_plain_item_eclair);
				row.setTextViewText(R.id.body, rows.getString(0));
				row.setOnClickFillInIntent(R.id.body, fillIn);
			}
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two branches of getViewAt.
			return 2;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when lines move, which is why hasStableIds answers
			// false.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
