/*
 * Extends SyncResult with a list of Long values stored as given, passing the local-change flag to
 * the base constructor.
 */
package talvevex.talvevexNotesADC.serversync.result;

import java.util.List;

public class GetNewSinceResult extends SyncResult
{
	public final List<Long> updatedNotesList;
	public GetNewSinceResult(final List<Long> updatedNotesList, final boolean localChangeHappened)
	{
		super(localChangeHappened);
		this.updatedNotesList = updatedNotesList;
	}
}
