package talvevex.talvevexNotesADC;

import talvevex.talvevexNotesADC.database.DBconnector;

public class Constant {
	/**
	 * The app's database file, which backups copy and restores replace.
	 */
	public static String DATABASE_PATH = NotesApp.getContext().getDatabasePath(DBconnector.DATABASE_NAME)
			.getPath();
}
