/*
 * Builds an AssetReader on the application Context, so open needs DictionaryApplication.onCreate
 * to have run first.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.content.Context;

public class AssetReaderFactory {

	public static AssetReader create() {
		Context context = DictionaryApplication.getAppContext();
		return new AssetReader(context);
	}
	
}
