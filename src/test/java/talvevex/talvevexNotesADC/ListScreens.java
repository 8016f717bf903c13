package talvevex.talvevexNotesADC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.views.DraggableListItemView;
import talvevex.talvevexNotesADC.views.ScrollViewWithIgnore;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers of the list screen tests: notes saved as the note screen saves them, taps, long presses
 * and drags as a finger makes them, and the rows a screen shows.
 */
final class ListScreens
{
	private static long sNextId = 1000;

	static long saveNote(String folder, String text, int trashLevel)
	{
		FolderStore.getDbOperations(RuntimeEnvironment.getApplication());
		NoteStore.Note note = new NoteStore.Note();
		note.listPosition = sNextId++;
		note.lastEdited = note.listPosition;
		note.trashLevel = trashLevel;
		NoteStore.save(RuntimeEnvironment.getApplication(), folder, note,
				new ArrayList<CheckListItem>(Collections.singletonList(new CheckListItem(text, false, 0))));
		return note.listPosition;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, y, 0));
	}

	static void tap(View v)
	{
		touch(v, MotionEvent.ACTION_DOWN, 1);
		touch(v, MotionEvent.ACTION_UP, 1);
		idle();
	}

	static ScrollViewWithIgnore rows(Activity activity)
	{
		return (ScrollViewWithIgnore) activity.findViewById(R.id.list_scroll);
	}

	static List<String> rowTitles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; rows(activity).existsChildListView(i); i++)
		{
			titles.add(rows(activity).getListItemView(i).getDataListItem().getTitle());
		}
		return titles;
	}

	/**
	 * Long presses row first (the edit mode starts with it selected), then drags it by its handle
	 * below the next row.
	 */
	static void editAndDragDown(Activity activity, int first)
	{
		ScrollViewWithIgnore scroll = rows(activity);
		scroll.getListItemView(first).performLongClick();
		idle();
		DraggableListItemView row = scroll.getListItemView(first);
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		touch(row.getDragView(), MotionEvent.ACTION_DOWN, at[1] + row.getHeight() / 2);
		touch(row.getDragView(), MotionEvent.ACTION_MOVE, at[1] + row.getHeight() * 3 / 2);
		touch(row.getDragView(), MotionEvent.ACTION_UP, at[1] + row.getHeight() * 3 / 2);
	}

	static void finishEditMode(Activity activity)
	{
		activity.findViewById(R.id.action_mode_close_button).performClick();
		idle();
	}

	static View withText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
