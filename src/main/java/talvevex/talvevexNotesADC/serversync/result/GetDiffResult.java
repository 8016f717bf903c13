/*
 * Result of a diff sync: a list of Long values kept here, plus an updated list and local-change
 * flag passed to GetNewSinceResult.
 */
package talvevex.talvevexNotesADC.serversync.result;

import java.util.List;

public class GetDiffResult extends GetNewSinceResult
{
	public final List<Long> uploadNotesList;
	public GetDiffResult(final List<Long> uploadNotesList, final List<Long> updatedNotesList, final boolean localChangeHappened)
	{
		super(updatedNotesList, localChangeHappened);
		this.uploadNotesList = uploadNotesList;
	}

}
