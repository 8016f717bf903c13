/*
 * Sets up the action bar that every screen shares. A hidden sync icon sits at the right, and the
 * up arrow shows unless a subclass has set mIsRoot before this onCreate runs. Dialog id 1 reports
 * an authentication error: its positive button starts the sign-in flow and its negative button
 * chains to dialog id 3, which confirms sign-out and runs the logout task.
 */
package talvevex.talvevexNotesADC;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;
import talvevex.talvevexNotesADC.serversync.LogoutAsynctask;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;
import talvevex.talvevexNotesADC.views.AskLoginDialog;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;

/**
 * Base of the app's screens: the action bar's title and sync icon, up navigation below the root
 * screen, and the authentication error (1) and sign out (3) dialogs.
 */
public abstract class NotesHeaderActivity extends AppCompatActivity
{
	protected CloudSyncIcon mSyncIcon;
	protected boolean mIsRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		// With no action bar in the theme, no icon is built and mSyncIcon stays null.
		if (bar != null)
		{
			ImageView icon = new ImageView(this);
			icon.setBackgroundResource(R.drawable.sync_anim);
			// Starts hidden; CloudSyncIcon drives it from here on.
			icon.setVisibility(View.INVISIBLE);
			bar.setCustomView(icon, new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(!mIsRoot);
			mSyncIcon = new CloudSyncIcon(icon);
		}
	}

	public void setHeader(String title)
	{
		setTitle(title);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 1: // authentication error
				// No dialog is built for a finishing screen. Activity.showDialog then throws
				// IllegalArgumentException, which DialogFactory.showAuthErrorDialog catches.
				if (isFinishing()) return null;
				return DialogFactory.createAuthenticationErrorDialog(this, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// The sign-in result comes back to this screen under
							// LOGIN_REQUEST_CODE.
							startActivityForResult(new Intent(NotesHeaderActivity.this, SyncIntroductionActivity.class),
									AskLoginDialog.LOGIN_REQUEST_CODE);
						}
						else if (which == DialogInterface.BUTTON_NEGATIVE)
						{
							// Signing out is not immediate; the negative button first shows the
							// sign-out warning.
							showDialog(3);
						}
						dialog.dismiss();
					}
				});
			case 3: // sign out warning
				return DialogFactory.createSignOutWarningDialog(this, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// Logout runs only after the user confirms in the warning dialog.
							ASyncTaskHelper.executeInParallell(new LogoutAsynctask(NotesHeaderActivity.this));
						}
						dialog.dismiss();
					}
				});
			default:
				return super.onCreateDialog(id);
		}
	}
}
