/*
 * Lets the user pick a note list for a home-screen widget, and holds the static code that draws
 * every widget from its saved settings. onCreate opens the database, getList reads all lists into
 * listList in the user's sort order, and setupList turns each one into a button tagged with its
 * index in listList. A click either shows a PasswordDialog for a locked list or calls
 * performConfiguration, which saves the widget's mode and list position and draws the widget
 * before returning RESULT_OK. The two providers also call updateWidget, which reads the same
 * per-widget keys back and picks a layout by API level and by whether the list is a checklist.
 */
package talvevex.talvevexNotesADC.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.FixBanding;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.views.PasswordDialog;

public class WidgetConfigure extends Activity implements View.OnClickListener {

	protected static final String TAG = "WidgetConfigure";
	/**
	 * Kept so that onDestroy can dismiss the dialog if it is still showing when the activity goes
	 * away.
	 */
	PasswordDialog currentDialog;
	
	/**
	 * These are row caps for the pre-ICS layouts; the plain-text pair limits how many body lines
	 * createNoteWidgetPlainText copies (6 on the small widget, 17 on the big one).
	 */
	public static final int PRE_HONEYCOMB_CHECKLIST_ROW_COUNT_SMALL = 5;
	public static final int PRE_HONEYCOMB_CHECKLIST_ROW_COUNT_BIG = 17;
	public static final int PRE_HONEYCOMB_PLAINTEXT_ROW_COUNT_SMALL = 6;
	public static final int PRE_HONEYCOMB_PLAINTEXT_ROW_COUNT_BIG = 17;

	/**
	 * This is the only mode updateWidget draws; any other stored value, including the -1 it reads
	 * when no key exists, gets the fail layout.
	 */
	public static final int WIDGET_MODE_NOTE = 0;	
	
	private static final String PREF_NAME = 		"TalvevexNotesWidget"; // name for shared preferences (this is where
													// the ids of appWidgetId's and their associated mode is stored)
	private static final String PREF_MODE_PREFIX = 	 "WidgetModeFor"; // + "appWidgetId" is the key for widget mode
	/**
	 * Each key is a prefix joined with the widget id, so widget 42 stores its list under
	 * "WidgetListPositionFor42".
	 */
	private static final String PREF_LISTPOSITION_PREFIX = 	 "WidgetListPositionFor"; // + "appWidgetId" is the key for list position
	
	protected SharedPreferences preferences;
	
	DBoperations dbOperations;
	/**
	 * WidgetConfigureBig sets this before super.onCreate runs; it selects the big pre-Honeycomb
	 * layouts when the widget is drawn.
	 */
	protected boolean isBigPreHoneycombWidget = false;


	/**
	 * Filled in from the launching intent in performConfiguration; if the intent has no extras it
	 * keeps the int default of 0.
	 */
	private int mAppWidgetId;
	public static boolean firstTime = true;
	/**
	 * Button tags are indexes into this list, so its order must not change once setupList has run.
	 */
	ArrayList<NoteListItem> listList = new ArrayList<NoteListItem>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configure);

		// Set first so that backing out, or finishing on a database error, reports a cancel and
		// the host does not place the widget.
		setResult(RESULT_CANCELED);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// On a new instance the field is null, so getInstance runs; if opening fails, a toast is
		// shown and the activity finishes before any list is built.
		if (dbOperations == null) {
			try {
				// open database so it's ready to be used
				dbOperations = DBoperations.getInstance(getApplicationContext());
			} catch (SQLiteDatabaseCorruptException ex) {

				Toast.makeText(getBaseContext(),
						getString(R.string.database_corrupt),
						Toast.LENGTH_LONG).show();
				finish();
				return;
			} catch (SQLiteException ex) {
				Toast.makeText(getBaseContext(),
						getString(R.string.database_failed_to_open),
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		else if(dbOperations.isClosed()){
			dbOperations.open();
		}
		// getList must run before setupList, because setupList only iterates what getList put into
		// listList.
		getList();
		setupList();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {

			FixBanding.fixBanding(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		NotesTracker.trackView(this, "AddWidget");
	}

	/**
	 * Inflates one row per list item; the first row keeps its layout padding and later rows get
	 * 1px left, right and bottom padding.
	 */
	private void setupList() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		RelativeLayout current;
		boolean first = true;

		ArrayList<RelativeLayout> list = new ArrayList<RelativeLayout>();

		Iterator<NoteListItem> it = listList.iterator();
		int i = 0;

		while (it.hasNext()) {

			NoteListItem item = it.next();

			current = (RelativeLayout) inflater.inflate(R.layout.widget_button,
					null);

			if (first) {
				first = false;
			} else {
				current.setPadding(1, 0, 1, 1);
			}

			// Find different parts of the list item
			Button button = current
					.findViewById(R.id.widget_note_button);

			button.setText(item.title);

			button.setOnClickListener(this);

			// onClick reads this index back to find the matching NoteListItem.
			button.setTag(i);

			list.add(current);

			i++;

			if (item.lock) {
				// make the lock appear if the list has a passwrod
				ImageView locked = current.findViewById(R.id.lock);
				locked.setVisibility(View.VISIBLE);
			}

			// i has already been incremented, so with 3 items it reaches 3 only on the third pass,
			// which hides the separator under the last row only.
			if (i == listList.size()) {
				// hide the seperator between the list items of the last item in
				// the list
				View sep = current
						.findViewById(R.id.widget_note_seperator);
				sep.setVisibility(View.GONE);
			}

		}

		LinearLayout buttonHolder = findViewById(R.id.WidgetConfigButtonHolder);

		for (RelativeLayout r : list) {
			buttonHolder.addView(r);
		}

	}

	/**
	 * Maps the listSorting preference onto an ORDER BY clause by comparing it with the four keys
	 * in listSortArrayKeys; a value that matches none leaves sortOrder null.
	 */
	private void getList() {

		String sortOrder = null;

		String ascending = "ASC";
		String descending = "DESC";

		String manualSortHeader = "list.manualOrder" + " " + ascending;
		String positionHeader = "list.listPosition" + " " + ascending;
		String positionDescendingHeader = "list.listPosition" + " " + descending;
		String lastEditedHeader = "list.lastEdited" + " " + descending;
		
		String[] sortHeaders = getResources().getStringArray(R.array.listSortArrayKeys);
		
		boolean returnPasswordHash = true;
		
		String noteSearch = null;

		// Falls back to the first key, so a missing preference sorts by position, descending.
		String orderBy = preferences.getString("listSorting",sortHeaders[0]);

		if (orderBy.equals(sortHeaders[0])) {// position key
			sortOrder = positionDescendingHeader;
		} else if (orderBy.equals(sortHeaders[1])) {// last edited key
			sortOrder = lastEditedHeader;
		} else if (orderBy.equals(sortHeaders[2])) {// name alphabetical key
			sortOrder = "notes.note" + " COLLATE NOCASE";
		} else if (orderBy.equals(sortHeaders[3])) {// manual sort key
			// Manual order first, with position ascending breaking ties between equal manual
			// values.
			sortOrder = manualSortHeader + ", " + positionHeader;
		}

		Cursor cursor;

		try {
			cursor = dbOperations.getLists(noteSearch, sortOrder, returnPasswordHash);

			// Columns read: 0 position, 1 passed through as the third NoteListItem argument, 2
			// title, 3 alarm, 4 lock, and 5/6 shared.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

					String title = cursor.getString(2);

					// An empty title is shown as the untitled string wrapped in angle brackets.
					if (title.equals(""))
						title = "<" + getString(R.string.untitled) + ">";

					long listPosition = cursor.getLong(0);
					boolean alarm = cursor.getInt(3)!=0;
					boolean lock = cursor.getInt(4)!=0;
					// A null column 5 means not shared, without reading column 6; otherwise the
					// list is shared if either column is nonzero.
					boolean shared = (cursor.isNull(5)) ? false : ( cursor.getInt(5)!=0 || cursor.getInt(6)!=0);
					
					listList.add(new NoteListItem(title, listPosition, cursor
							.getLong(1), alarm, lock,false, shared));

					cursor.moveToNext();
				}

			}

			cursor.close();
		} catch (SQLiteDatabaseCorruptException ex) {

			Toast.makeText(getBaseContext(),
					getString(R.string.database_corrupt), Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

	}

	/**
	 * The tag set in setupList maps the button back to its list; a locked list opens a
	 * PasswordDialog that carries the make-widget action, while an unlocked one is configured at
	 * once.
	 */
	public void onClick(View view) {

		NoteListItem data = listList.get((Integer) view.getTag());

		if (data.lock) {
			currentDialog = new PasswordDialog(this,
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()),
					data.listPosition, PasswordDialog.UPON_SUCCESS_MAKE_WIDGET_OF_LIST);
			currentDialog.show();
		} else {

			performConfiguration(WIDGET_MODE_NOTE, data.listPosition);
		}

		return;
	}

	/**
	 * Reads the widget id from the launching intent, saves and draws the chosen list, then returns
	 * RESULT_OK with that id and finishes.
	 */
	public void performConfiguration(int configOption, long listPosition) {
		final Bundle extras = getIntent().getExtras();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		switch (configOption) {
		case WIDGET_MODE_NOTE: {

			// The prefs must be written before updateWidget runs, because updateWidget reads the
			// mode and list position back from them.
			writePrefs(this,mAppWidgetId,WIDGET_MODE_NOTE,listPosition);

			updateWidget(this, appWidgetManager, new int[] { mAppWidgetId },
					dbOperations, isBigPreHoneycombWidget);

			break;
		}

		// An unknown mode is only logged; the result below is still RESULT_OK.
		default:
			Log.e(TAG, "Unknown WIDGET_MODE: " + configOption);
			break;
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();

	}

	/**
	 * For each id it reads the stored mode, defaulting to -1; mode 0 is drawn by createNoteWidget,
	 * while any other value, such as an id that was never configured, gets the fail layout with no
	 * click action.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetId,
			DBoperations dbOperations, boolean isBigPreHoneycombWidget) {

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// Update each requested appWidgetId
		RemoteViews view = null;
		// One Random supplies the request codes for all PendingIntents made in this pass.
		Random rand = new Random();
		int thisAppWidgetId;

		for (int i = 0; i < appWidgetId.length; i++) {			
			thisAppWidgetId = appWidgetId[i];
			
			int widgetMode = prefs.getInt(PREF_MODE_PREFIX + thisAppWidgetId, -1);
			
			switch(widgetMode){
			case WIDGET_MODE_NOTE:{
				
				createNoteWidget(context, prefs, thisAppWidgetId, appWidgetManager, rand, dbOperations, isBigPreHoneycombWidget);
				
				break;
			}
			
			default :{
				view = new RemoteViews(context.getPackageName(),
						R.layout.widget_mode_fail);

				appWidgetManager.updateAppWidget(thisAppWidgetId, view);
			}
			
			}

		}

	}
	
	/**
	 * Loads the list saved for this widget; if the list cannot be read, an error widget is shown
	 * instead. A value of 0 in column 1 marks a checklist. Below ICS a static layout is built, and
	 * from ICS on a collection backed by WidgetRemoteViewsService is used. Tapping the title or
	 * root opens the note in FolderActivity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void createNoteWidget(Context context, SharedPreferences prefs, int thisAppWidgetId,
			AppWidgetManager appWidgetManager, Random rand, DBoperations dbOperations, boolean isBigPreHoneycombWidget){
		
		RemoteViews view;
		long listPosition = prefs.getLong(PREF_LISTPOSITION_PREFIX + thisAppWidgetId, -1L);
		
		Cursor cursor = dbOperations.getList(listPosition, false);
		
		if (cursor.moveToFirst()) {
			
			boolean isChecklist = cursor.getInt(1) == 0;
			
			String widgetFolder = NoteStore.getNoteFolder(context, listPosition);
			
			NoteListItem listItem = NoteStore.getNoteListItem(context, listPosition,true);

			Intent openNote = new Intent(context, FolderActivity.class);
			openNote.putExtra("openSpecificFolder", widgetFolder);
			openNote.putExtra("openSpecificNote", listItem.listPosition);
			openNote.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			openNote.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openNote.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			// Pending intents that differ only in their extras are treated as the same intent, so
			// a random code from 0 to 9999998 keeps this widget's intent from almost always
			// replacing another's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					(rand.nextInt(9999999)), openNote, 0);
			
			if(isChecklist){//list is a checklist
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				
					view = 	createNoteWidgetCheckList(context, prefs, appWidgetManager, dbOperations, listPosition, isBigPreHoneycombWidget);
					
					view.setOnClickPendingIntent(R.id.title, pendingIntent);
					
				}else{
					
					// The title opens the note, and each checklist row's click fills in this
					// broadcast template for WidgetProvider, whose onReceive toggles the row named
					// by the row_id and listPosition extras.
					view = createIceCreamSandwichVersion(listPosition, true, appWidgetManager, thisAppWidgetId, context, dbOperations);
					
					view.setOnClickPendingIntent(R.id.title, pendingIntent);
					
					Intent fillInIntent = new Intent(context,WidgetProvider.class);
					fillInIntent.setAction("talvevex.talvevexNotesADC.click_widget_checkbox");
					
					PendingIntent checkBoxIntent = PendingIntent.getBroadcast(context, (rand.nextInt(9999999)), fillInIntent, 0);
					
					view.setPendingIntentTemplate(R.id.list_view, checkBoxIntent);

				}
			
			}else{//list is not a checklist
				
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					
					view = 	createNoteWidgetPlainText(context, prefs, appWidgetManager, dbOperations, listPosition, isBigPreHoneycombWidget);
					
					view.setOnClickPendingIntent(R.id.root, pendingIntent);
					
				}else{
					
					view = createIceCreamSandwichVersion(listPosition, false, appWidgetManager, thisAppWidgetId, context, dbOperations);
					
					view.setOnClickPendingIntent(R.id.root, pendingIntent);
					
					// The open-note intent also serves as the row template, so tapping any line
					// opens the note.
					view.setPendingIntentTemplate(R.id.list_view, pendingIntent);

				}
				
			}
			
		}else{//list could not be accessed
			
			view = createErrorWidget(context, rand, thisAppWidgetId);
			
		}
		
		cursor.close();
		
		// Pushes either the note view or the error view to the host.
		appWidgetManager.updateAppWidget(thisAppWidgetId, view);
		
	}
	
	/**
	 * Builds the ICS collection widget; the adapter intent carries the widget id, list position
	 * and checklist flag.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static RemoteViews createIceCreamSandwichVersion(long listPosition,boolean isChecklist,
			AppWidgetManager appWidgetManager, long thisAppWidgetId, Context context,
			DBoperations dbOperations){
		
		RemoteViews view;
		
		Intent remoteViewsService = new Intent(context,WidgetRemoteViewsService.class);
		remoteViewsService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisAppWidgetId);
		remoteViewsService.putExtra("listPosition", listPosition);
		remoteViewsService.putExtra("checklist", isChecklist);
		// Turning the intent into its own data URI makes intents for different widgets differ by
		// more than their extras, so the system does not reuse one adapter for all widgets.
		remoteViewsService.setData(Uri.parse(remoteViewsService.toUri(Intent.URI_INTENT_SCHEME)));
		
		Cursor cursor = dbOperations.getListNotes(listPosition);
		
		String title = "";
		
		
		// The title is column 0 of the first row, or an empty string if the list has no rows.
		if(cursor.moveToFirst())
			title = cursor.getString(0);
		
		cursor.close();
		
		if(isChecklist){
			view = new RemoteViews(
					context.getPackageName(), R.layout.widget_mode_note_check_ics);
		}else{
			view = new RemoteViews(
					context.getPackageName(), R.layout.widget_mode_note_plain_ics);
		}
		
		view.setRemoteAdapter(R.id.list_view, remoteViewsService);
		// The empty view is shown while the adapter has no rows.
		view.setEmptyView(R.id.list_view, R.id.empty_view);
		
		view.setTextViewText(R.id.title, title);	
		
		// Makes the host ask the adapter for fresh rows; the id arrives here as a long and is cast
		// back to int.
		appWidgetManager.notifyAppWidgetViewDataChanged((int)thisAppWidgetId, R.id.list_view);
		
		return view;
		
	}

	/**
	 * The first row of getListNotes becomes the title, and the following rows up to the row cap
	 * become body lines, each ending in a newline. For example, a small widget with 10 rows shows
	 * row 1 as the title and rows 2 to 7 as the body; an empty cursor leaves the title null and
	 * the body empty.
	 */
	private static RemoteViews createNoteWidgetPlainText(Context context, 
			SharedPreferences prefs, AppWidgetManager appWidgetManager, DBoperations dbOperations,
			long listPosition, boolean isBigPreHoneycombWidget) {
		
		RemoteViews views;
		
		if(isBigPreHoneycombWidget){
			views = new RemoteViews(
					context.getPackageName(), R.layout.widget_mode_note_plain_big);
		}
		else{
			views = new RemoteViews(
					context.getPackageName(), R.layout.widget_mode_note_plain);
		}
		
		Cursor cursor = dbOperations.getListNotes(listPosition);
		
		String title = null;
		
		StringBuilder bodyBuilder = new StringBuilder();
		
		int rowsDisplayable;
		
		if(cursor.moveToFirst()){
			
			if(isBigPreHoneycombWidget){
				rowsDisplayable = PRE_HONEYCOMB_PLAINTEXT_ROW_COUNT_BIG;
			}
			else{
				rowsDisplayable = PRE_HONEYCOMB_PLAINTEXT_ROW_COUNT_SMALL;
			}
			
			title = cursor.getString(0);
			
			int count = 0;
			
			while(cursor.moveToNext() && count <rowsDisplayable){
				
				bodyBuilder.append(cursor.getString(0)).append('\n');
				count++;
			}
		}
		
		String body = bodyBuilder.toString();
		
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.body, body);
		cursor.close();
		
		return views;
	}
	
	private static RemoteViews createNoteWidgetCheckList(Context context, 
			SharedPreferences prefs, AppWidgetManager appWidgetManager, DBoperations dbOperations,
			long listPosition, boolean isBigPreHoneycombWidget) {
		
		// Defaults to true, the same default the providers use for widgetCheckbox.
		boolean useCheckboxes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widgetCheckbox", true);
		
		// Below Eclair MR1 a different builder is used, and it does not receive the big-widget
		// flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
			return RemoteViewCreatePreEclairMR1.createNoteWidgetCheckListPreEclairMR1(
					context, prefs, appWidgetManager, dbOperations, listPosition, useCheckboxes);
		} else {
			return RemoteViewCreateEclairMR1.createNoteWidgetCheckListEclairMR1(
					context, prefs, appWidgetManager, dbOperations, listPosition, useCheckboxes, isBigPreHoneycombWidget);
		}
	}

	/**
	 * Fail layout whose root tap reopens WidgetConfigure for this same widget id, so the user can
	 * choose a list again.
	 */
	private static RemoteViews createErrorWidget(Context context, Random rand,
			int thisAppWidgetId) {
		RemoteViews view;
		view = new RemoteViews(context.getPackageName(), R.layout.widget_mode_fail);
		
		Intent openWidgetConfig = new Intent(context,
				WidgetConfigure.class);
		openWidgetConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				thisAppWidgetId);
		openWidgetConfig.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openWidgetConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(rand.nextInt(9999999)), openWidgetConfig, 0);
		
		view.setOnClickPendingIntent(R.id.root, pendingIntent);
		
		return view;
		
	}
	
	private static void writePrefs(Context context, int appWidgetId, int widgetMode, long listPosition) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putInt(PREF_MODE_PREFIX + appWidgetId, widgetMode);
		ed.putLong(PREF_LISTPOSITION_PREFIX + appWidgetId, listPosition);

		// commit writes to storage at once, so the updateWidget call that follows in
		// performConfiguration can read both keys.
		ed.commit();
		
	}
	
	/**
	 * Removes only the mode key; that is enough for updateWidget to treat the id as unconfigured.
	 */
	public static void deletePrefs(Context context, int[] appWidgetIds){
		for (int appWidgetId : appWidgetIds) {

			// When the user deletes the widget, delete the preference
			// associated with it.
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove(PREF_MODE_PREFIX + appWidgetId);
			ed.commit();
		}
	}

	@Override
	protected void onDestroy() {

		// Dismissing the dialog here keeps its window from outliving the destroyed activity.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();

		}

		super.onDestroy();
	}

}
