/*
 * Application subclass that stores itself in a static field for global context access. On creation
 * it runs one-time preference upgrades and starts billing setup. When setup succeeds, it queries
 * the inventory and sends a non-zero-state purchase of one product to PurchaseActivity.VerifyTask.
 */
package talvevex.talvevexNotesADC;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import talvevex.talvevexNotesADC.billingV3.util.IabHelper;
import talvevex.talvevexNotesADC.billingV3.util.IabResult;
import talvevex.talvevexNotesADC.billingV3.util.Inventory;
import talvevex.talvevexNotesADC.billingV3.util.Purchase;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;

/**
 * Makes an application singleton. Retrieve context for creating dialogs etc.
 * without current context.
 */
public class NotesApp extends Application
{
	/**
	 * Set in onCreate, so getContext returns null before the application is created.
	 */
	private static NotesApp mInstance;
	private IabHelper mIabHelper;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
		// The upgrades run after mInstance is set because they read preferences through
		// getContext.
		upgradeFontSettings();
		upgradeClickableLinksSetting();
        mIabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            private final String TAG = "NotesApp:SyncPurchaseListener";

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "Billing not supported");
                    return;
                }
                // Both callbacks check for a null helper before using it.
                if (mIabHelper == null) return;
                mIabHelper.queryInventoryAsync(mSyncInventoryListener);
            }
        });
    }

    /**
     * A field initializer, so the listener exists before onCreate starts the asynchronous setup
     * whose callback uses it.
     */
    private IabHelper.QueryInventoryFinishedListener mSyncInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        private final String TAG = "NotesApp";

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (!result.isSuccess()) {
                Log.e(TAG, "Billing not supported");
                return;
            }
            if (mIabHelper == null) return;
            Purchase p = inventory.getPurchase("websyncmonth12");
            // A purchase whose state is not 0 is reported to the tracker and passed to VerifyTask
            // for server verification.
            if (p != null && p.getPurchaseState() != 0) {
                NotesTracker.trackException(mInstance, new RuntimeException("Purchase returned invalid, trying to update server with purchase:" + p.toString()));
                ASyncTaskHelper.executeInParallell(new PurchaseActivity.VerifyTask(mInstance, mIabHelper, p));
            }
        }
    };
	
	public static NotesApp getContext()
	{
		return mInstance;
	}

	public int getVersionCode() {
		int versionCode = 0;  
		// Returns 0 when the package cannot be found.
		try {versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;} 
		catch (PackageManager.NameNotFoundException e) {}
		return versionCode;
	}

	private void upgradeFontSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Runs only once, guarded by the upgrade marker. Stored sizes below 2 are raised by one (0
		// becomes 1, 1 becomes 2), and larger values are kept.
		if (preferences.contains("font_size") && !preferences.getBoolean("font.size.setting.upgraded.to.5", false))
		{
			int fontSize = preferences.getInt("font_size", -1);
			SharedPreferences.Editor editor = preferences.edit();
			if (fontSize < 2)
			{
				editor.putInt("font_size", (fontSize + 1));
			}
			editor.putBoolean("font.size.setting.upgraded.to.5", true);
			editor.commit();
		}
	}
	
	private void upgradeClickableLinksSetting() {
		// On releases before Jelly Bean, clickable links are switched off at every application
		// start.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("clickableLinks", false);
			editor.commit();
		}
	}
}
