/*
 * Shows three tab buttons; a tap swaps the matching content fragment into R.id.fragment_content
 * and highlights the chosen button. currentTab holds the shown tab (1 dictionary, 2 history, 3
 * wordbook) and starts at 0, so the first tap on any tab loads it. A fourth button opens the
 * activity's options menu. Message 14 sets the top background for the orientation on creation and
 * on configuration changes.
 */
package ndt.mobile.dictionary.offline.enel.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import ndt.mobile.dictionary.offline.enel.R;

public class TabFragment extends Fragment {

	/**
	 * 0 until a show method runs; tapping the tab already shown does nothing, so its fragment is
	 * not rebuilt.
	 */
	private int currentTab;

	private Button dictionaryButton;
	private Button historyButton;
	private Button wordbookButton;

	private View rootView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_tab, container, false);
		
		dictionaryButton = rootView.findViewById(R.id.dictionary_view_tab);
		historyButton = rootView.findViewById(R.id.history_view_tab);
		wordbookButton = rootView.findViewById(R.id.my_wordbook_view_tab);

		dictionaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDictionaryTab();
			}
		});

		historyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryTab();
			}
		});

		wordbookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWordbookTab();
			}
		});

		ImageButton buttonChangeDict = rootView.findViewById(R.id.changeDict);
		buttonChangeDict.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openOptionsMenu();
			}
		});
		
		// Handled after this method returns, once rootView is set, to pick the top background for
		// the orientation.
		handler.sendEmptyMessage(14);
		
		return rootView;
	}


	public void showHistoryTab() {
		if (currentTab != 2) {
			currentTab = 2;
			highlightTab(currentTab);
			// This is the manager that holds this fragment, so the content fragment is replaced in
			// a container beside the tab bar.
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				// replace removes whatever fragment is in the container, and the new
				// HistoryFragment reloads the history from its store.
				transaction.replace(R.id.fragment_content, new HistoryFragment());
				transaction.commit();
			}
		}
	}

	public void showWordbookTab() {
		if (currentTab != 3) {
			currentTab = 3;
			highlightTab(currentTab);
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.replace(R.id.fragment_content, new WordListFragment());
				transaction.commit();
			}
		}
	}

	public void showDictionaryTab() {
		if (currentTab != 1) {
			currentTab = 1;
			highlightTab(currentTab);
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.replace(R.id.fragment_content, new DictionaryFragment());
				transaction.commit();
			}
		}
	}

	/**
	 * Any value other than 1, 2 or 3 leaves all three backgrounds unchanged.
	 */
	private void highlightTab(int currentTab) {
		switch (currentTab) {
		case 1:
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_on);
			historyButton.setBackgroundResource(R.drawable.bg_button_default);
			wordbookButton.setBackgroundResource(R.drawable.bg_button_default);
			break;
		case 2:
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
			historyButton.setBackgroundResource(R.drawable.bg_button_on);
			wordbookButton.setBackgroundResource(R.drawable.bg_button_default);
			break;
		case 3:
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
			historyButton.setBackgroundResource(R.drawable.bg_button_default);
			wordbookButton.setBackgroundResource(R.drawable.bg_button_on);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.sendEmptyMessage(14);
	}
	
	/**
	 * Height at least equal to width selects the portrait image, so a square screen counts as
	 * portrait; message codes other than 14 are ignored.
	 */
	private final Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14:
			{
				// rootView is null before onCreateView, so a message handled earlier changes
				// nothing.
				if(rootView != null) {
					DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
					if(displayMetrics.heightPixels >= displayMetrics.widthPixels) {
						rootView.setBackgroundResource(R.drawable.bg_top);
					} else {
						rootView.setBackgroundResource(R.drawable.bg_lanscape_top);
					}
				}
			}
			}
		}
	};
	
}
