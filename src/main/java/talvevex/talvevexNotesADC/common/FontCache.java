/*
 * Loads typefaces from the assets fonts folder once and keeps up to 12 of them in a shared LRU
 * cache keyed by file name.
 */
package talvevex.talvevexNotesADC.common;

import android.content.Context;
import android.graphics.Typeface;

public class FontCache {
	
	private static android.support.v4.util.LruCache<String, Typeface> sTypefaceCache = new android.support.v4.util.LruCache<String, Typeface>(12);
	
	public static Typeface get(Context c, String fontName) {
		Typeface t = sTypefaceCache.get(fontName);
		// On a miss, the typeface is created from fonts/<fontName> in assets and cached for later
		// calls.
		if (t == null) {
			t = Typeface.createFromAsset(c.getResources().getAssets(), String.format("fonts/%s", fontName));
			sTypefaceCache.put(fontName, t);
		}
		return t;
	}

}
