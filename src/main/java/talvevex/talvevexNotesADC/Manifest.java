/*
 * Holds one permission name constant inside a nested class.
 */
package talvevex.talvevexNotesADC;

public final class Manifest {
	public static final class permission {
		public static final String CONTENT_PROVIDER = ".permission.CONTENT_PROVIDER";
	}
}
