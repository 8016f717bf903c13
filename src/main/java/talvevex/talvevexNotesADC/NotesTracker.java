/*
 * Sends usage analytics through the Google Analytics EasyTracker: screen views, UI events and
 * exception reports. Public string constants name the screens and event labels that callers pass
 * in, and some labels are built by joining a view or menu name with a dot suffix. Each track
 * method first gets the shared tracker through getTracker, which also puts a full-stacktrace
 * parser into the default uncaught-exception handler when that handler is an ExceptionReporter.
 * Every event method routes through sendUiEvent with the fixed category uiAction and an action
 * chosen per method. View and event sends then push queued hits at once because
 * DISPATCH_AFTER_TRACK is true.
 */
package talvevex.talvevexNotesADC;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Contains all tracing related methods.
 */
public class NotesTracker {
    /**
     * When true, trackView and sendUiEvent ask GAServiceManager to dispatch queued hits right
     * after each send instead of waiting for the periodic dispatch; trackException does not read
     * this flag.
     */
    public static final boolean DISPATCH_AFTER_TRACK = true;

    /**
     * Event category used for every event that sendUiEvent builds; the private *_ACTION strings
     * below become the event action, and callers supply the label.
     */
    private static final String UI_ACTION = "uiAction";
    private static final String GENERAL_ACTION = "General";
    private static final String SETTINGS_ACTION = "Settings";
    private static final String FOLDERS_ACTION = "Folders";
    private static final String NOTES_LIST_ACTION = "NoteList";
    private static final String NOTE_ACTION = "Note";
    private static final String APPLICATION_ACTION = "ApplicationShare";

    public static final String WELCOME_VIEW = "Welcome";
    /**
     * Labels here are the view name, a dot and the control name, e.g. WELCOME_VIEW plus .Ok gives
     * Welcome.Ok.
     */
    public static final String WELCOME_OK_EVENT = WELCOME_VIEW + ".Ok";

    public static final String LOGIN_VIEW = "Login";
    public static final String LOGIN_LOGIN_BUTTON_EVENT = LOGIN_VIEW + ".LoginButton";

    public static final String PREMIUM_VIEW = "Purchase";
    public static final String PURCHASE_INVITE_FRIENDS_EVENT = PREMIUM_VIEW + ".InviteFriends";
    public static final String PURCHASE_GO_AD_FREE_EVENT = PREMIUM_VIEW + ".GoAdFree";
    public static final String PURCHASE_UPGRADE_PREMIUM_EVENT = PREMIUM_VIEW + ".UpgradePremium";

    public static final String REGISTER_VIEW = "Register";
    public static final String REGISTER_REGISTER_BUTTON_EVENT = REGISTER_VIEW + ".RegisterButton";

    public static final String FOLDERS_VIEW = "Folders";
    /**
     * Folder, note-list and note labels are bare words, so several share the same text (Edit,
     * Delete, NewNote, RenameFolder); in reports they are told apart only by the action that
     * trackFoldersEvent, trackNotesListEvent or trackNoteEvent sends with them.
     */
    public static final String FOLDERS_NEW_FOLDER_EVENT = "NewFolder";
    public static final String FOLDERS_EDIT_EVENT = "Edit";
    public static final String FOLDERS_DELETE_FOLDER_EVENT = "Delete";
    public static final String FOLDERS_RENAME_FOLDER_EVENT = "RenameFolder";

    public static final String NOTES_LIST_VIEW = "NotesList";
    public static final String NOTES_LIST_NEW_NOTE_EVENT = "NewNote";
    public static final String NOTES_LIST_EDIT_EVENT = "Edit";
    public static final String NOTES_LIST_DELETE_EVENT = "Delete";
    public static final String NOTES_LIST_RENAME_FOLDER = "RenameFolder";
    public static final String NOTES_LIST_EMPTY_TRASH = "EmptyTrash";

    public static final String NOTE_VIEW = "Note";
    public static final String NOTE_NEW_NOTE_EVENT = "NewNote";
    public static final String NOTE_EDIT_EVENT = "Edit";
    public static final String NOTE_ADD_SHORTCUT_EVENT = "AddShortcut";
    public static final String NOTE_PLAINTEXT_EVENT = "Plaintext";
    public static final String NOTE_CHECKLIST_EVENT = "Checklist";
    public static final String NOTE_RESTORE_FROM_TRASH_EVENT = "RestoreFromTrash";

    public static final String NOTE_SHARE_MENU_EVENT = "ShareMenu";
    /**
     * Share-menu labels carry the ShareMenu prefix, e.g. ShareMenu.Collaborate, so they group
     * under that menu in reports.
     */
    public static final String NOTE_COLLABORATE_EVENT = NOTE_SHARE_MENU_EVENT
            + ".Collaborate";
    public static final String NOTE_SHARE_EVENT = NOTE_SHARE_MENU_EVENT
            + ".Share";
    public static final String NOTE_COPY_SHARE_URL_EVENT = NOTE_SHARE_MENU_EVENT
            + ".CopyUrl";
    public static final String NOTE_SHARE_NOTE_CONTENTS = NOTE_SHARE_MENU_EVENT
            + ".ShareNoteContents";

    public static final String NOTE_SETTINGS_MENU_EVENT = "SettingsMenu";
    /**
     * Settings-menu labels follow the same pattern with the SettingsMenu prefix, e.g.
     * SettingsMenu.SetReminder.
     */
    public static final String NOTE_CHANGE_FOLDER = NOTE_SETTINGS_MENU_EVENT
            + ".ChangeFolder";
    public static final String NOTE_DELETE = NOTE_SETTINGS_MENU_EVENT
            + ".Delete";
    public static final String NOTE_SET_PASSWORD = NOTE_SETTINGS_MENU_EVENT
            + ".SetPassword";
    public static final String NOTE_SET_REMINDER = NOTE_SETTINGS_MENU_EVENT
            + ".SetReminder";
    public static final String NOTE_LOCK_TEXT_EDITING = NOTE_SETTINGS_MENU_EVENT
            + ".LockTextEditing";
    public static final String NOTE_UNCHECK_ALL = NOTE_SETTINGS_MENU_EVENT
            + ".UncheckAll";
    public static final String NOTE_REMOVE_CHECKED = NOTE_SETTINGS_MENU_EVENT
            + ".RemoveChecked";

    public static final String AUTH_DIALOG = "AuthDialog";
    public static final String ABOUT_DIALOG = "AboutDialog";

    public static final String SHARE_IN_FOLDERS_VIEW = "ShareInFolders";
    /**
     * Built from the private APPLICATION_ACTION, giving ApplicationShare.Dismiss and
     * ApplicationShare.Intent; the same string is the action that trackApplicationShareEvent
     * sends.
     */
    public static final String APPLICATION_SHARE_DISMISS = APPLICATION_ACTION
            + ".Dismiss";
    public static final String APPLICATION_SHARE_INTENT = APPLICATION_ACTION
            + ".Intent";

    public static final String SYNC_INTRODUCTION_VIEW = "SyncIntroduction";
    public static final String SYNC_INTRODUCTION_LOGIN_EVENT = SYNC_INTRODUCTION_VIEW
            + ".Login";
    public static final String SYNC_INTRODUCTION_SKIP_WEBSYNC_EVENT = SYNC_INTRODUCTION_VIEW
            + ".Skip";
    public static final String SYNC_INTRODUCTION_REGISTER_EVENT = SYNC_INTRODUCTION_VIEW
            + ".Register";

    public static final String SYNC_SETUP_DONE_VIEW = "SyncSetupDone";

    public static final String MANAGE_SUBSCRIPTION_VIEW = "ManageSubscription";
    /**
     * Adds a further suffix to the upgrade label, giving Purchase.UpgradePremium.Done and
     * Purchase.UpgradePremium.Failed, so outcomes sort next to PURCHASE_UPGRADE_PREMIUM_EVENT.
     */
    public static final String PURCHASE_UPGRADE_PREMIUM_DONE_EVENT = PREMIUM_VIEW
            + ".UpgradePremium.Done";
    public static final String PURCHASE_UPGRADE_PREMIUM_FAILED_EVENT = PREMIUM_VIEW
            + ".UpgradePremium.Failed";

    public static final String RESTORE_BACKUP_VIEW = "RestoreBackup";

    /**
     * Settings option labels are bare words with no view prefix.
     */
    public static final String SETTINGS_VIEW = "Settings";
    public static final String SETTINGS_USE_FUTURA_FONT = "UseFuturaFont";
    public static final String SETTINGS_USE_SYSTEM_FONT = "UseSystemFont";
    public static final String SETTINGS_USE_WHITE_FOLDER_BACKGROUND = "UseWhiteFolderBackground";
    public static final String SETTINGS_USE_GREEN_FOLDER_BACKGROUND = "UseGreenFolderBackground";

    public static final String TRASH_VIEW = "Trash";

    public static final String ADD_WIDGET_VIEW = "AddWidget";

    /**
     * Tracks given view.
     *
     * @param context
     *            Context the request is created in.
     * @param view
     *            Screen name of the view.
     */
    public static void trackView(final Context context, final String view) {
        final Tracker tracker = getTracker(context);
        // &cd is the Measurement Protocol screen-name field; createAppView supplies the hit type,
        // and this sets which screen the hit reports.
        tracker.send(MapBuilder.createAppView().set("&cd", view)
                .build());
        if (DISPATCH_AFTER_TRACK) {
            // Pushes queued hits out now; without it they wait for the library's periodic
            // dispatch.
            GAServiceManager.getInstance().dispatchLocalHits();
        }
    }

    /**
     * Sends full exception description to analytics.
     */
    public static void trackException(final Context context, final Throwable e) {
        final Tracker tracker = getTracker(context);
        // The description holds the calling thread's name and the throwable's full printed trace,
        // and the false flag marks the exception as non-fatal.
        tracker.send(MapBuilder.createException(
                new FullStacktraceExceptionParser().getDescription(
                        Thread.currentThread().getName(), e), false).build());
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackGeneralEvent(final Context context, final String label) {
        // General is sent as the event action; only the label comes from the caller.
        sendUiEvent(context, GENERAL_ACTION, label);
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackFoldersEvent(final Context context, final String label) {
        sendUiEvent(context, FOLDERS_ACTION, label);
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackNotesListEvent(final Context context, final String label) {
        sendUiEvent(context, NOTES_LIST_ACTION, label);
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackNoteEvent(final Context context, final String label) {
        sendUiEvent(context, NOTE_ACTION, label);
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackSettingsEvent(final Context context, final String label) {
        sendUiEvent(context, SETTINGS_ACTION, label);
    }

    /**
     * Sends event with category {@value #UI_ACTION}, given action and given
     * label.
     *
     * @param context
     * @param label
     *            Label for this event.
     */
    public static void trackApplicationShareEvent(final Context context,
            final String label) {
        // ApplicationShare is sent as the action, so labels such as APPLICATION_SHARE_DISMISS
        // repeat that prefix inside the label.
        sendUiEvent(context, APPLICATION_ACTION, label);
    }

    /**
     * Sends given event with category name {@value #UI_ACTION}.
     *
     * @param context
     * @param action
     *            Action of the UI event.
     * @param label
     *            Label for this event.
     */
    private static void sendUiEvent(final Context context,
            final String action, final String label) {
        final Tracker tracker = getTracker(context);
        // Category is always uiAction; the trailing null leaves the event value unset.
        tracker.send(MapBuilder.createEvent(UI_ACTION, action, label, null)
                .build());
        // Clears the event category, action and label fields on the shared tracker after the send,
        // so these values do not stay set on it for a later hit.
        tracker.set("&ec", null);
        tracker.set("&ea", null);
        tracker.set("&el", null);
        if (DISPATCH_AFTER_TRACK) {
            GAServiceManager.getInstance().dispatchLocalHits();
        }
    }

    private static Tracker getTracker(final Context context) {
        // EasyTracker.getInstance returns the library's shared tracker, so every method here
        // reports through the same instance, and the parser is set again on each lookup.
        final EasyTracker tracker = EasyTracker.getInstance(context);
        setCustomExceptionParser(tracker);
        return tracker;
    }

    /**
     * Acts only when the process-wide default uncaught-exception handler is the library's
     * ExceptionReporter; with any other handler, crash reports keep whatever description that
     * handler produces.
     */
    private static void setCustomExceptionParser(final Tracker tracker) {
        final Thread.UncaughtExceptionHandler handler = Thread
                .getDefaultUncaughtExceptionHandler();
        if (handler instanceof ExceptionReporter) {
            ((ExceptionReporter) handler)
                    .setExceptionParser(new FullStacktraceExceptionParser());
        }
    }

    /**
     * Formats an exception as Thread:<name>, Stacktrace:<trace>, keeping the whole printed trace,
     * including any causes, instead of a short summary.
     */
    private static class FullStacktraceExceptionParser implements
            ExceptionParser {
        @Override
        public String getDescription(String threadName, Throwable exception) {
            return "Thread:" + threadName + ", Stacktrace:"
                    + stacktraceToString(exception);
        }

        private String stacktraceToString(Throwable t) {
            // printStackTrace writes through a PrintWriter into this in-memory StringWriter,
            // turning the trace into a string rather than printing it to System.err.
            StringWriter errors = new StringWriter();
            t.printStackTrace(new PrintWriter(errors));
            return errors.toString();
        }
    }

}
