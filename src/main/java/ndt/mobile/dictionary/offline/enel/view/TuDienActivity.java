/*
 * Hosts the main screen: it inflates the layout, loads log settings, starts the ads SDK and
 * analytics, shows the dictionary tab of the layout's tab fragment and logs a view event named
 * after itself, while refreshTabs lets other code switch that same fragment to the history tab.
 */
package ndt.mobile.dictionary.offline.enel.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.common.AppLog;
import ndt.mobile.dictionary.offline.enel.fragment.TabFragment;

public class TuDienActivity extends FragmentActivity{
	
	private TabFragment tabFragment = null;
	private FirebaseAnalytics analytics;

	/**
	 * Relies on analytics, which onCreate sets, so calling this before onCreate throws a
	 * NullPointerException.
	 */
	protected void logItemView(String title) {
		Bundle log = new Bundle();
		log.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
		analytics.logEvent("view_item", log);
	}

	public void refreshTabs(){
		tabFragment.showHistoryTab();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		AppLog.loadConfig();

		MobileAds.initialize(getApplicationContext(),"ca-app-pub-0000000000000000~0000000000");

		analytics = FirebaseAnalytics.getInstance(this);

		tabFragment = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tab);
		
		tabFragment.showDictionaryTab();

		logItemView(TuDienActivity.class.getSimpleName());//Main activity
	}
	
	@Override
	public void startManagingCursor(Cursor cursor){
		super.startManagingCursor(cursor);
	}

}
