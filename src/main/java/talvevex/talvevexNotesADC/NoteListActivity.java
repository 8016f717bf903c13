package talvevex.talvevexNotesADC;

import android.content.Context;
import android.content.Intent;

/**
 * The notes of a folder, or the trash.
 */
public class NoteListActivity extends NotesActivity
{
	public static Intent startForFolder(Context context, String folderName)
	{
		return new Intent(context, NoteListActivity.class).putExtra("folderName", folderName);
	}

	public static Intent startForTrash(Context context)
	{
		return new Intent(context, NoteListActivity.class).putExtra("trash", true);
	}
}
