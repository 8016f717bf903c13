/*
 * Holds the outcome of parsing a sync reply: "cr" values to upload, "cr" values written locally,
 * and whether local data changed; status stays 0 unless a caller sets it.
 */
package talvevex.talvevexNotesADC.serversync;

import java.util.List;

public class GetDiffResult {
	public final List<Long> uploadNotesList;
	public final List<Long> updatedNotesList;
	public boolean localChangeHappened;
	public int status;

	GetDiffResult(List<Long> uploadNotesList, List<Long> updatedNotesList,
			boolean localChangeHappened) {
		this.uploadNotesList = uploadNotesList;
		this.updatedNotesList = updatedNotesList;
		this.localChangeHappened = localChangeHappened;
	}
}
