/*
 * Opens files from the application's assets through the Context it was built with; callers close
 * the returned stream.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
	
	private Context context;

	public AssetReader(Context context) {
        this.context = context;
    }
	
	public InputStream open(String src) throws IOException {
		return this.context.getAssets().open(src);
	}
	
}
