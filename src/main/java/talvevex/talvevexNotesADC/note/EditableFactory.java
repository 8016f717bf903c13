/*
 * Hands out editables built on a SpannableStringBuilder subclass whose replace and charAt catch
 * any exception, print its stack trace and return a fallback instead of throwing.
 */
package talvevex.talvevexNotesADC.note;

import android.text.Editable;
import android.text.SpannableStringBuilder;

public class EditableFactory extends Editable.Factory {
	/**
	 * One shared factory, created at class load and returned by every getInstance call.
	 */
	private static Editable.Factory sInstance = new EditableFactory();

	public static Editable.Factory getInstance() {
		return sInstance;
	}

	@Override
	public Editable newEditable(CharSequence source) {
		return new SafeSpannableStringBuilder(source);
	}

	private static class SafeSpannableStringBuilder extends
			SpannableStringBuilder {

		public SafeSpannableStringBuilder(CharSequence text) {
			super(text);
		}

		@Override
		public SpannableStringBuilder replace(int start, int end,
				CharSequence tb, int tbstart, int tbend) {
			try{
				return super.replace(start, end, tb, tbstart, tbend);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Reached only when super.replace threw; the caller gets this same builder back.
			return this;
		}

		@Override
		public char charAt(int where) {
			try {
				// A negative index is read as 0, so charAt(-1) returns the first character; an
				// index that still fails, as on empty text, returns '\n'.
				if (where < 0) {
					where = 0;
				}
				return super.charAt(where);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return '\n';
		}
	}
}
