package talvevex.talvevexNotesADC.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import talvevex.talvevexNotesADC.NotesApp;

public class KeyboardHelper {
    private static final Context mCtx = NotesApp.getContext();

    private KeyboardHelper() {
    }

    /**
     * Chech if backspace bug issue is present on this device
     *
     * @return true if the bug is present
     */
    public static boolean hasKitKatAndBackspaceBug() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && !isUsingCustomInputMethod();
    }

    /**
     * Check if a custom keyboard is used
     *
     * @return true if a custom keyboard is used
     */
    public static boolean isUsingCustomInputMethod() {
        // get EnabledInputMethodList
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<android.view.inputmethod.InputMethodInfo> ims = imm.getEnabledInputMethodList();

        // Get Active Input Method That is Currently being used by the user
        String currentInputMethod = android.provider.Settings.Secure.getString(mCtx.getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);

        int size = ims.size();
        for (int i = 0; i < size; i++) {
            android.view.inputmethod.InputMethodInfo input = ims.get(i);

            //Compare input ID with current input methos ID
            if (input.getId().equals(currentInputMethod)) {
                //Check if this is a custom keyboard or not
                if ((input.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    //It's custom Now
                    return true;
                }
            }
        }

        return false;
    }
}
