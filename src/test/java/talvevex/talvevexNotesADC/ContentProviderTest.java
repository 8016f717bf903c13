/*
 * Checks that a ContentResolver can query the free app's provider at its preview, export and hello
 * paths once one note is stored.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

import talvevex.talvevexNotesADC.database.DBoperations;

@RunWith(NotesTestRunner.class)
public class ContentProviderTest {
	@Test
	public void otherAppsQueryTheNotes() {
		DBoperations db = DBoperations.getInstance(Ui.app());
		// A title with two lines; export is expected to give one row for each of Books, Dune and
		// Emma, which makes 3.
		db.createList(5000L, "Books", "Dune\nEmma", "Home");
		ContentResolver resolver = Ui.app().getContentResolver();
		String base = "content://talvevex.talvevexNotesADC.contentprovider.TalvevexNotesFreeContentProvider/";

		Cursor preview = resolver.query(Uri.parse(base + "preview"), null, null, null, null);
		preview.moveToFirst();
		// Column 2 of the preview row holds the note's title.
		assertEquals("Books", preview.getString(2));
		Cursor export = resolver.query(Uri.parse(base + "export"), null, null, null, null);
		assertEquals(3, export.getCount());
		assertNotNull(resolver.query(Uri.parse(base + "hello"), null, null, null, null));
	}
}
