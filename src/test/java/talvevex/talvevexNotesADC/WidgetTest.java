/*
 * Exercises the home-screen widget the way a launcher would. It checks that the manifest offers
 * exactly one widget receiver, configures a widget onto a stored checklist, and reads the rows
 * through the widget's RemoteViewsService. It then fires the click template filled in by a row. A
 * tap is checked by reading the note's state back from the database.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.widget.WidgetConfigure;
import talvevex.talvevexNotesADC.widget.WidgetProvider;
import talvevex.talvevexNotesADC.widget.WidgetRemoteViewsService;

@RunWith(NotesTestRunner.class)
public class WidgetTest {
	@Test
	public void theOneWidgetOfferedShowsAChecklistsRowsAndATapTicksTheNote() throws Exception {
		Application app = Ui.app();
		DBoperations db = DBoperations.getInstance(app);
		// The checklist text gives two rows, milk unticked and bread ticked, stored under id 1000
		// in Home.
		db.createList(1000L, "Shopping", "[ ] milk\n[X] bread", "Home");
		List<ResolveInfo> offered = app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0);
		assertEquals(1, offered.size());
		assertEquals(WidgetProvider.class.getName(), offered.get(0).activityInfo.name);
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The widget starts with the widget_mode_fail layout; configuring it must replace that
		// layout with the note's view.
		int id = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget_mode_fail);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigure activity = Ui.start(WidgetConfigure.class, configure);
		ViewGroup notes = activity.findViewById(R.id.WidgetConfigButtonHolder);
		// This picks the first note the configure screen lists, the only one stored.
		notes.getChildAt(0).findViewById(R.id.widget_note_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		View widget = shadowOf(awm).getViewFor(id);
		assertEquals("Shopping", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		// the launcher binds the list's service and asks its factory for the rows
		ListView list = widget.findViewById(R.id.list_view);
		// The list's adapter holds the intent of the service that supplies its rows.
		Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetRemoteViewsService.class, service)
				.create().get().onGetViewFactory(service);
		// A factory must load its data in onDataSetChanged before getCount and getViewAt are
		// asked, as a launcher does.
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		RemoteViews milk = rows.getViewAt(0);
		// With this flag, applying the row treats it as a collection child, the case in which its
		// fill-in click intent is kept on the view.
		milk.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		View row = milk.apply(app, new FrameLayout(app));
		assertEquals("milk", ((TextView) row.findViewById(R.id.body)).getText().toString());

		// a tap sends the list's template filled in by the row
		Object tap = row.findViewById(R.id.row).getTag(com.android.internal.R.id.fillInIntent);
		((PendingIntent) list.getTag()).send(app, 0, ReflectionHelpers.<Intent>getField(tap, "mFillIntent"));
		Ui.idle();
		// The tap's effect is read from the database for note 1000, after idling lets the
		// broadcast work finish.
		assertTrue(db.isNoteChecked(1000L, 1));
	}
}
