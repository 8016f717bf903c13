/*
 * Holds JSON-RPC field names and two error id/message pairs for collaboration on notes, which need
 * the note's creator or the current user to be premium.
 */
package talvevex.talvevexNotesADC.serversync;

public class RpcJson {
	public final static String ID = "id";
	public final static String RESULT = "result";
	
	public static final String COLLABORATE_CREATOR_MUST_BE_PREMIUM_MESSAGE = "The creator of this note must be a premium user";
	public static final int COLLABORATE_CREATOR_MUST_BE_PREMIUM_ID = 200;
	
	public static final String COLLABORATE_USER_MUST_BE_PREMIUM_MESSAGE = "You must be a premium user";
	public static final int COLLABORATE_USER_MUST_BE_PREMIUM_ID = 201;
}
