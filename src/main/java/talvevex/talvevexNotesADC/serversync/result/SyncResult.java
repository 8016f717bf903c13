/*
 * Base sync result holding an int status and a flag for local changes set at construction;
 * subclasses add lists of Long values.
 */
package talvevex.talvevexNotesADC.serversync.result;

public class SyncResult
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_OK_CHANGE_HAPPENED = 1;
	public static final int STATUS_SERVER_ERROR = 2;
	public static final int STATUS_NETWORK_ERROR = 3;
	public static final int STATUS_AUTHENTICATION_FAILED = 4;
	public static final int STATUS_NOT_LOGGED_IN = 5;
	public static final int STATUS_NEED_PREMIUM = 6;
	
	/**
	 * The constructor never assigns status, so it starts at 0, which equals STATUS_OK, until a
	 * caller sets it.
	 */
	public int status;
	public boolean localChangeHappened;
	
	public SyncResult(final boolean localChangeHappened)
	{
		this.localChangeHappened = localChangeHappened;
	}
	
	
	
}
