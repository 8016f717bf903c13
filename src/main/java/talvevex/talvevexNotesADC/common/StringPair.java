package talvevex.talvevexNotesADC.common;

/**
 * A key and its value, such as an HTTP header.
 */
public class StringPair {
	private final String mKey;
	private final String mValue;

	public StringPair(String key, String value) {
		this.mKey = key;
		this.mValue = value;
	}

	public String getKey() {
		return this.mKey;
	}

	public String getValue() {
		return this.mValue;
	}
}
