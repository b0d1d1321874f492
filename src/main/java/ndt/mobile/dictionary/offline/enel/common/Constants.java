/*
 * Holds app-wide values computed once, when the class is first touched: the package name, the
 * scrambled code table, bottom-centred ad layout parameters and the dictionary zip name. Loading
 * the class needs the application Context to be set already, or packageName fails.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.view.Gravity;
import android.widget.LinearLayout.LayoutParams;

public class Constants {

	public static final String packageName = DictionaryApplication
			.getAppContext().getPackageName();
	public static final int[] encodedCodes = new int[] { 4042, 9890, 9976,
			8514, 9030, 8600, 4042, 8514, 9030, 9976, 8342, 9976, 9890, 4042,
			9804, 8686, 9976, 9890, 8342, 9374, 4042, 9546, 9030, 3956, 8428,
			10062, 8944, 9976, 9030, 8858, 3956, 9546, 8342, 9976, 8944, 9460,
			9030, 8600, 10062, 8944, 9460, 4042, 9546, 8342, 9976, 8944, 9460,
			9030, 8600, 10062, 8944, 9460, 4042, 9374, 9546, 8514, 3956, 9976,
			9460, 8686, 9976, 9460, 9546, 8514, 9804, 8686, 9890, 10062, 8428,
			10062, 8944, 9976, 9030, 8858, 3956, 10234, 8342, 9804, 4042, 4042,
			4988, 9890, 9632, 9976, 9976, 8944 };
	public static final LayoutParams adLayoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	static {
		adLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
	}
	/**
	 * encodedCodes must stay declared above this field, because getDictionaryZipName reads it
	 * during this same static initialisation.
	 */
	public static final String dictionaryZipName = DictionaryUtils
			.getDictionaryZipName();

}
