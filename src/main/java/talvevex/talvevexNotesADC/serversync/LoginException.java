package talvevex.talvevexNotesADC.serversync;

/**
 * The server refused the session: the user must sign in again.
 */
public class LoginException extends Exception {
	public LoginException() {
		super();
	}

	public LoginException(String message) {
		super(message);
	}
}
