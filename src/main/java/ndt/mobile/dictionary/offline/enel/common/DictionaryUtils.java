/*
 * Helpers that turn the scrambled table in Constants into the dictionary zip name, and that
 * convert density-independent pixels to screen pixels.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

public class DictionaryUtils {

	public static String getDictionaryZipName() {
		int[] chars = unscramble(Constants.encodedCodes);
		return new String(intsToChars(chars))+"enel.zip";
	}

	public static char[] intsToChars(int[] ints) {
		int intsCount = ints.length;
		char[] characters = new char[intsCount];
		for (int i = 0; i < intsCount; i++) {
			// Each int is narrowed to a 16-bit char, so values above 65535 wrap.
			characters[i] = (char) ints[i];
		}
		return characters;
	}

	// reverses the array and divides every value by its length
	public static int[] unscramble(int[] encoded) {
		int encodedCount = encoded.length;
		int[] ints = new int[encodedCount];
		// Example: {6, 9, 12} has length 3, so ints becomes {12/3, 9/3, 6/3} = {4, 3, 2}. The
		// division is integer division, so any remainder is dropped.
		for (int i = encodedCount - 1; i >= 0; i--) {
			ints[encodedCount - 1 - i] = encoded[i] / encodedCount;
		}
		return ints;
	}
	
	public static float dpToPx(Activity context, int dp) {
	    Resources r = context.getResources();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

}
