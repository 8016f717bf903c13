package talvevex.talvevexNotesADC;

import android.os.Bundle;

/**
 * The launcher: the folders.
 */
public class FolderActivity extends NotesActivity
{
	public static SyncThread syncBackgroundThread;
	public static boolean isRefreshDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mIsRoot = true;
		super.onCreate(savedInstanceState);
	}
}
