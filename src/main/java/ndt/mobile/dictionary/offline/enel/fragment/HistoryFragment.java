/*
 * Shows the lookup history as a list and the tapped entry's text in a WebView, with a save button
 * that copies the entry into the saved-words table. onActivityCreated opens the history and saved
 * stores and starts LoadWordsTask. The task reads every history row off the main thread and posts
 * message 1, so the handler binds the adapter and trims the table to 150 rows. Message 14, sent on
 * creation and on configuration changes, sizes the list for the orientation; the item click
 * listener resizes it when the detail pane opens. A banner ad follows the fragment's resume, pause
 * and destroy.
 */
package ndt.mobile.dictionary.offline.enel.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.common.Constants;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.error.DatabaseException;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.adapter.WordAdapter;

public class HistoryFragment extends Fragment {

	/**
	 * Assigned by LoadWordsTask on a background thread and read by message 1 on the main thread;
	 * if loading fails it stays the empty list from onActivityCreated.
	 */
	ArrayList<WordEntry> wordList = null;
	private ListView listView;
	private EditText searchEditText = null;
	private WordAdapter adapter;
	private LinearLayout detailLayout = null;
	private WebView detailWebView = null;
	/**
	 * The entry last tapped in the list; the save button does nothing while it is null.
	 */
	private WordEntry selectedWord = null;
	private ProgressDialog progressDialog;
	/**
	 * Both stores use the same dict.db file, one on the tb_history table and one on tb_saved.
	 */
	private WordDao historyStore = null;
	private WordDao savedStore = null;
	private Button saveButton = null;
	private LinearLayout mainLayout = null;
	private AdView adView = null;
	private EditText landscapeSearchEditText = null;
	/**
	 * Screen size in pixels, refreshed by onCreateView and by message 14, and read by the item
	 * click listener to size the list.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_location_list, container, false);
		
		mainLayout = view.findViewById(R.id.main_layout);
		LinearLayout searchBarLayout = view.findViewById(R.id.layout01);
		searchBarLayout.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout listLayout = view.findViewById(R.id.layout_list);
		listLayout.setBackgroundColor(Color.TRANSPARENT);
		
		saveButton = view.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(saveClickListener);
		
		LayoutInflater headerInflater = getActivity().getLayoutInflater();
		View listHeaderView = headerInflater.inflate(R.layout.header, null);

		listView = view.findViewById(R.id.list_view);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// The header row shifts every list position by one, which itemClickListener corrects for.
		listView.addHeaderView(listHeaderView);
		// The footer is a view of its own, since a view can have only one parent.
		listView.addFooterView(headerInflater.inflate(R.layout.header, null));

		searchEditText = view.findViewById(R.id.edittext_seacher);
		// Both search boxes are hidden, so this screen shows the history without a search field.
		searchEditText.setVisibility(View.GONE);
		
		landscapeSearchEditText = view.findViewById(R.id.edittext_seacher_lanscape);
		landscapeSearchEditText.setVisibility(View.GONE);
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		detailLayout = view.findViewById(R.id.layout_content);

		detailWebView = view.findViewById(R.id.webview_content);
		detailWebView.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings webSetting = detailWebView.getSettings();		
		webSetting.setDefaultTextEncodingName("UTF-8");
		// The base font size is 13; the page's CSS then scales body text to 120% of it.
		webSetting.setDefaultFontSize(13);
		
		// The message is handled on the main thread after this method returns; message 14 picks
		// the background and list width for the current orientation.
		handler.sendEmptyMessage(14);
		
		LinearLayout adLayout = view.findViewById(R.id.linearLayout2);
		adLayout.setBackgroundColor(Color.TRANSPARENT);		
		
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;			
		// The 40 left margin is in raw pixels, not dp, and applies only on screens at least 520 px
		// wide.
		if(screenWidth >= 520) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(40, 0, 0, 0);
			adLayout.setLayoutParams(lp);
		}
		
		//set up ads
		adView = new AdView(getActivity());		
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		// The banner is added with the bottom-centred parameters from Constants.
		adLayout.addView(adView, Constants.adLayoutParams);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);		
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Uses the activity's menu inflater instead of the one passed in; the items of menu_hist
		// go into the given menu.
		MenuInflater menuInflater = getActivity().getMenuInflater();
	    menuInflater.inflate(R.menu.menu_hist, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_about) {
			showAboutDialog();
		} else if (itemId == R.id.menu_clear_all) {
			showClearAllDialog();
		}
		// The superclass result is returned even for the two handled items; Fragment's default is
		// false, so the event is not marked consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final FragmentActivity activity = getActivity();
		// The stores must exist before the task starts, because LoadWordsTask reads historyStore.
		setHasOptionsMenu(true);
		// Without an activity no store is opened and nothing loads, which leaves wordList null.
		if(activity != null) {
			wordList = new ArrayList<>();					
			historyStore = WordDaoFactory.create(activity, "dict.db", "tb_history");
			savedStore = WordDaoFactory.create(activity, "dict.db", "tb_saved");				
			new LoadWordsTask().execute();
		}			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Re-applies the orientation-dependent background and list width after the change.
		handler.sendEmptyMessage(14);			
	}
	
	private void showAboutDialog() {
		FragmentActivity activity = HistoryFragment.this.getActivity();
		if(activity != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(getString(R.string.app_name));
			alert.setMessage(getString(R.string.author_copy_right));
			alert.setPositiveButton(getString(R.string.author_ok), null);
			alert.show();
		}
	}

	private void showClearAllDialog() {
		FragmentActivity activity = HistoryFragment.this.getActivity();
		if(activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog cannot be dismissed by back or by outside taps; only yes or no closes it.
			builder.setMessage(getString(R.string.clear_all_confirm))
			.setCancelable(false)
			.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// The adapter is emptied and the detail pane hidden only when the table
						// delete reports success, so on failure the list stays as it was.
						boolean deleted = historyStore.deleteAll();
						if (deleted) {
							adapter.clear();
							adapter.notifyDataSetChanged();
	
							if (detailLayout.getVisibility() == View.VISIBLE) {
								detailLayout.setVisibility(View.GONE);
							}
						}
					} catch (DatabaseException ex) {
						Log.e(Constants.packageName, ex.getMessage(), ex);
					}
				}
			})
			.setNegativeButton(R.string.no_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showToast(String toastMsg) {
		FragmentActivity activity = HistoryFragment.this.getActivity();
		if(activity != null) {
			Toast toast = Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}			
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. That is the main thread when
	 * TabFragment creates it on a tab click, so LoadWordsTask can hand UI work here from its
	 * background thread. Other message codes are ignored.
	 */
	private final Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			{
				// Message 1 is sent by LoadWordsTask after wordList has been filled.
				if (listView != null) {
					if (wordList != null) {
						// A new adapter is built on every message 1, replacing any earlier one.
						adapter = new WordAdapter(HistoryFragment.this.getActivity(), R.layout.item_word, R.id.textView1, wordList);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(itemClickListener);
						int count = wordList.size();
						// keep at most 150 entries in the history table
						if (count > 150) {
							// Example: with 153 rows, i runs 153, 152 and 151 and deletes the rows
							// at list indices 152, 151 and 150, keeping indices 0 to 149. wordList
							// itself is not shortened here.
							for (int i = count; i > 150; i--) {
								try {
									historyStore.deleteById(wordList.get(i - 1).getId());
								} catch (DatabaseException ex) {
									Log.e(Constants.packageName, ex.getMessage(), ex);
								}
							}
						}

						// An empty history shows a hint toast instead of a list.
						if (wordList.size() == 0) {
							showToast(getString(R.string.msg_not_lookup_yet));
						}
					}
				}
			}				
			break;
			case 14:
			{
				final FragmentActivity activity = getActivity();
				// mainLayout is null before onCreateView, and the activity is null once the
				// fragment is detached; either case skips the resize.
				if(mainLayout != null && activity != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);	
					DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
					screenWidth = displayMetrics.widthPixels;
					screenHeight = displayMetrics.heightPixels;
					LinearLayout.LayoutParams lp = null;
					// Height at least equal to width counts as portrait, so a square screen takes
					// this branch. Example: at 1080 x 1920 with the detail pane open, the list
					// gets (int)(1080 * 0.30) = 324 px; with the pane closed, it fills the width.
					if(screenHeight >= screenWidth) {
						mainLayout.setBackgroundResource(R.drawable.bg_bottom);
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (detailLayout.getVisibility() == View.VISIBLE) {
							lp = new LinearLayout.LayoutParams((int)(screenWidth*0.30), LinearLayout.LayoutParams.WRAP_CONTENT);
						}
					} else {
						mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
						// In landscape the list always takes 42% whether or not the pane is
						// showing, for example (int)(1920 * 0.42) = 806 px.
						lp = new LinearLayout.LayoutParams((int)(screenWidth*0.42), LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					
					listView.setLayoutParams(lp);
				}
			}
			}
		}
	};

	/**
	 * An existing copy is deleted by id before the insert, so saving the same entry again leaves
	 * one row rather than a duplicate.
	 */
	OnClickListener saveClickListener = new OnClickListener() {
		public void onClick(View view) {
			if (selectedWord != null) {
				try {
					if (savedStore.contains(selectedWord)) {
						savedStore.deleteById(selectedWord.getId());
					}
					savedStore.insert(selectedWord);
					showToast(getString(R.string.msg_saved_word));
				} catch (DatabaseException ex) {
					Log.e(Constants.packageName, ex.getMessage(), ex);
				}	
			}
		}
	};

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// header and footer rows have no word behind them
			if (HistoryFragment.this.getActivity() != null && position >= 1 && position <= adapter.getCount()) {
				// the list has a header view, so positions are shifted by one
				selectedWord = adapter.getItem(position - 1);
				
				detailLayout.setVisibility(View.VISIBLE);
				detailLayout.setBackgroundColor(Color.TRANSPARENT);	
				
				// Sized from the cached screen size: 30% in portrait and 42% in landscape,
				// matching what message 14 sets while the pane is open.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(screenWidth*0.30), LinearLayout.LayoutParams.WRAP_CONTENT);
				if(screenHeight < screenWidth) {
					lp = new LinearLayout.LayoutParams((int)(screenWidth*0.42), LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				
				listView.setLayoutParams(lp);
								
				String content = selectedWord.getContent();

				// Everything from the first "');" onward is cut off; for example "abc');x" becomes
				// "abc".
				if (content.contains("');")) {
					int index = content.indexOf("');");
					content = content.substring(0, index);
				}			

				// The entry text is wrapped in a page whose style loads font.ttf from the assets
				// and sets the body colour, alignment and a 120% size.
				String html = "<html><head>" 
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
						+ "<style>"
						+ "@font-face {"
						+ "font-family: 'myfont';"
						+ "src: url('file:///android_asset/fonts/font.ttf');"
						+ "}"
						+ "body {"
						+ "font-family: 'myfont';"
						+ "font-family: 'myfont';"
						+ "color: #008000;"
						+ "text-align: left;"
						+ "font-size:120%;"
						+ "}" 
						+ "</style>"
						+ "</head>" 
						+ content
						+ "</font></body></html>";

				// Using the asset folder as base URL, rather than loading plain data, lets the
				// page reach the font stored under the assets.
				detailWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			}
		}
	};

	/**
	 * The progress dialog opens on the main thread, the store is read in the background and the
	 * dialog closes in onPostExecute.
	 */
	private class LoadWordsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and not cancelable, so the user waits until the dialog is dismissed.
			progressDialog = ProgressDialog.show(HistoryFragment.this.getActivity(), null, getString(R.string.loading), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The cast needs getAll to return an ArrayList; any other list type throws
				// ClassCastException, which this catch does not handle.
				wordList = (ArrayList<WordEntry>) historyStore.getAll();
				// UI work is posted to the handler because this method runs off the main thread.
				handler.sendEmptyMessage(1);
			} catch (DatabaseException ex) {
				// On failure no message 1 is sent, so no adapter is set; onPostExecute still runs
				// afterwards.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Log.d(Constants.packageName, ex.getMessage(), ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}		
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The ad is released before the superclass teardown; onResume and onPause forward the same
		// lifecycle to it.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
}
