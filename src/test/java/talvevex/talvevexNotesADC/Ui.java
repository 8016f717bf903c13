package talvevex.talvevexNotesADC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.views.CheckItemView;

/** What the tests do on the note and settings screens, as a user would. */
class Ui {
    static FolderActivity folder() {
        return Robolectric.buildActivity(FolderActivity.class).setup().get();
    }

    static ActivityController<NoteActivity> open(Intent intent) {
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        idle();
        return note;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks entry which of the note's options menu. */
    static void option(NoteActivity a, int which) {
        a.findViewById(R.id.note_control_settings).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        idle();
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a folder in the shown folder chooser. */
    static void pickFolder(String name) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    static List<CheckItemView> items(Activity a) {
        List<CheckItemView> out = new ArrayList<CheckItemView>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static EditText text(CheckItemView item) {
        return (EditText) item.findViewWithTag("check_item_text");
    }

    /** The checklist rows as shown: indentation, x when ticked, text. */
    static String rows(Activity a) {
        StringBuilder out = new StringBuilder();
        for (CheckItemView item : items(a)) {
            out.append(item.getCheckListItem().indentation).append(item.isChecked() ? "x" : "").append(text(item).getText()).append(' ');
        }
        return out.toString().trim();
    }

    /** The stored lines of a note, as rows() shows them. */
    static String stored(Activity a, long id) {
        StringBuilder out = new StringBuilder();
        for (CheckListItem item : NoteStore.getNoteContent(a, id)) {
            out.append(item.indentation).append(item.isChecked ? "x" : "").append(item.note).append(' ');
        }
        return out.toString().trim();
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View v, List<CheckItemView> out) {
        if (v instanceof CheckItemView) {
            out.add((CheckItemView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Opens the settings from the folder screen's menu, as a first-time user: the screen restarts once in the stored language. */
    static PreferencesActivity settings(Activity from) {
        menu(from, R.id.action_settings);
        return settings(started(from));
    }

    static PreferencesActivity settings(Intent intent) {
        PreferencesActivity first = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        Intent restart = started(first);
        return restart == null ? first : Robolectric.buildActivity(PreferencesActivity.class, restart).setup().get();
    }

    static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    static void choose(PreferenceActivity settings, String key, int which) {
        click(settings, key);
        Dialog dialog = ((DialogPreference) settings.findPreference(key)).getDialog();
        shadowOf((AlertDialog) dialog).clickOnItem(which);
        idle();
    }
}
