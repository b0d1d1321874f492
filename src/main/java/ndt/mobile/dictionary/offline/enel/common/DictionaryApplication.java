/*
 * Stores the Application instance in a static field at startup so code without a Context can reach
 * it, and starts the mobile ads SDK.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class DictionaryApplication extends Application {

	private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return DictionaryApplication.context;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");	
	}
	
}
