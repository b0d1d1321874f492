/*
 * Lists the words saved in the "tb_saved" table and shows a chosen word's content in a WebView
 * pane beside the list. onActivityCreated builds the DAO and starts WordLoader, which reads every
 * entry on a worker thread into the shared words field. The loader then posts message 1 so the
 * handler binds the adapter and click listeners; a failed read posts message 2. Message 14 resizes
 * the list for the current orientation and is sent when the view is built and when the
 * configuration changes. Long clicks and the "remove all" menu item delete rows in the DAO first,
 * then in the adapter.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.common.Constants;
import ndt.mobile.dictionary.offline.enel.error.DatabaseException;
import ndt.mobile.dictionary.offline.enel.view.adapter.WordAdapter;

/**
 * Represent word list fragment (saved words).
 */
public class WordListFragment extends Fragment {

    // Data
    ArrayList<WordEntry> words = null;

    /**
     * Shown by WordLoader.onPreExecute and dismissed in onPostExecute, or earlier when the read
     * fails.
     */
    private ProgressDialog progressDialog;
    private EditText searchBox = null;
    private LinearLayout contentLayout = null;
    private WebView webView = null;
    private LinearLayout mainLayout = null;
    /**
     * Entry whose content the WebView currently shows; set only by the item click listener.
     */
    private WordEntry selectedWord = null;
    /**
     * DAO over the "tb_saved" table of "dict.db", created in onActivityCreated before the loader
     * starts; loading and every delete path use it.
     */
    private WordDao savedStore = null;
    private Button saveButton = null;
    private WordAdapter adapter = null;
    private ListView wordListView;
    private AdView adView = null;
    private EditText landscapeSearchBox = null;
    
    /**
     * Pixel sizes refreshed in onCreateView and by message 14. A height at least equal to the
     * width counts as portrait, anything else as landscape.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Init handler.
     */
    private final Handler handler = new Handler() {
        // Handler() binds to the looper of the thread that builds the fragment, so the adapter and
        // views are touched there and not on WordLoader's worker thread.
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 binds the loaded list, 2 reports a load failure, and 14 re-lays out
            // the list for the orientation.
            switch (msg.what) {
                // Update list view.
                case 1:
                    // The message can arrive before the view exists or after it is gone; without
                    // the view or data there is nothing to bind.
                    if (wordListView == null || words == null) {
                        return;
                    }
                    // Builds a fresh adapter from the list that WordLoader just stored in words.
                    adapter = new WordAdapter(getActivity(), R.layout.item_word,
                            R.id.textView1, words);
                    wordListView.setAdapter(adapter);
                    wordListView.setOnItemClickListener(itemClickListener);
                    wordListView.setOnItemLongClickListener(itemLongClickListener);
                    
                    // An empty table still gets an adapter (so the header and footer show), plus a
                    // toast explaining that no word has been saved.
                    if(words.size() == 0){
                        showToast(getString(R.string.msg_not_save_word_yet));
                    }

                    break;
                    
                // Change layout.
                case 14:

                    final FragmentActivity activity = getActivity();

                    // Guards against messages handled after the fragment has lost its view or
                    // activity.
                    if (mainLayout == null || activity == null) {
                        return;
                    }
                    
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the hidden search box's window token to close any open keyboard before
                    // resizing.
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    
                    DisplayMetrics metrics = getContext().getResources()
                            .getDisplayMetrics();
                    
                    screenWidth = metrics.widthPixels;
                    screenHeight = metrics.heightPixels;
                    
                    // The orientation comes from the current pixel metrics, not from the
                    // Configuration object.
                    if(screenHeight >= screenWidth){
                     
                        // Portrait mode.
                        mainLayout.setBackgroundResource(R.drawable.bg_bottom);
                        int listWidth = LayoutParams.MATCH_PARENT;
                        LayoutParams params = new LayoutParams(listWidth,
                                LayoutParams.WRAP_CONTENT);
                        // In portrait the list fills the width until the detail pane is visible,
                        // then shrinks to 30%: for a width of 1080 px, (int)(1080 * 0.3) = 324 px.
                        if(contentLayout.getVisibility() == View.VISIBLE){
                            listWidth = (int) (screenWidth * 0.3);
                            
                            params = new LayoutParams(listWidth,
                                    LayoutParams.WRAP_CONTENT);            
                        }
                        wordListView.setLayoutParams(params);
                    }
                    else{
                     // Lanscape mode.
                        mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
                        // In landscape the list always takes 42% of the width: for 1920 px,
                        // (int)(1920 * 0.42) = 806 px.
                        int listWidth = (int) (screenWidth * 0.42);
                        
                        LayoutParams params = new LayoutParams(listWidth,
                                LayoutParams.WRAP_CONTENT);
                        
                        wordListView.setLayoutParams(params);
                    }


                    break;

                // Loading failed.
                case 2:
                    // Sent by WordLoader when the DAO throws; the list is left without an adapter.
                    showToast(getString(R.string.msg_error_occurred));
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * Item long click listener, show delete dialog.
     */
    OnItemLongClickListener itemLongClickListener =  new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int index, long id) {
            showDeleteDialog(index);
            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            return true;
        }
        
    };
    
    /**
     * Item click listener.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index,
                long id) {
            final FragmentActivity activity = getActivity();

            // Header and footer rows have no word behind them.
            if (activity == null || index < 1 || index > adapter.getCount()) {
                return;
            }
            
            // Position 0 is the header view, so list position 1 maps to adapter item 0. Any
            // position past getCount() is the footer, which the check above rejects.
            selectedWord = adapter.getItem(index - 1);
            
            contentLayout.setVisibility(View.VISIBLE);

            double widthRatio = 0.3;
                            
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            
            // The ratios match message 14, 0.3 in portrait and 0.42 in landscape, so opening the
            // pane yields the same widths as a later re-layout.
            int listWidth = (int) (screenWidth * widthRatio);
            
            LayoutParams params = new LayoutParams(listWidth,
                    LayoutParams.WRAP_CONTENT); 
            
            if(screenHeight < screenWidth){
                widthRatio = 0.42;
                
                listWidth = (int) (screenWidth * widthRatio);            

                params = new LayoutParams(listWidth,
                        LayoutParams.WRAP_CONTENT);
            }
            
            wordListView.setLayoutParams(params);
            
            // Only the text before the first "');" is embedded. For example, "abc');xyz" becomes
            // "abc".
            final String meaning = selectedWord.getContent();
            
            final String colorString = "#008000"; // Green.

            // Wraps the content in a page that uses a font loaded from the app's assets, in green,
            // left-aligned and at 120% size.
            String htmlContent = "<html>"
                    + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                    + "<style>"
                    + "@font-face {"
                    + "font-family: 'myfont';"
                    + "src: url('file:///android_asset/fonts/font.ttf');"
                    + "}"
                    + "body {font-family: 'myfont';"
                    + "font-family: 'myfont';"
                    + "color: " + colorString
                    + ";text-align: left;font-size:120%;"
                    + "}</style></head>"
                    + (meaning.contains("');") ? meaning.substring(0,
                            meaning.indexOf("');")) : meaning) + "</font>"
                    + "</body></html>";
            
            // With the asset folder as base URL, asset references in the page resolve inside the
            // app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlContent,
                    "text/html", "utf-8", null);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new screen size is applied through message 14, which reads the metrics itself.
        handler.sendEmptyMessage(14);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment returns the view to its host.
        View view = inflater.inflate(R.layout.fragment_location_list,
                container, false);

        mainLayout = view.findViewById(R.id.main_layout);
        
        view.findViewById(R.id.layout01).setBackgroundColor(Color.TRANSPARENT);
        
        view.findViewById(R.id.layout_list).setBackgroundColor(Color.TRANSPARENT);

        saveButton = view.findViewById(R.id.btn_save);
        // This screen offers no save or search, so the save button and both search boxes are
        // hidden.
        saveButton.setVisibility(View.GONE);

        View headerView = getActivity().getLayoutInflater()
                .inflate(R.layout.header, null);

        wordListView = view.findViewById(R.id.list_view);
        wordListView.setBackgroundColor(Color.TRANSPARENT);
        // Because this header sits at position 0, the click and long-click handlers subtract one
        // from each position.
        wordListView.addHeaderView(headerView);
        // The same header layout is reused as a footer, which occupies the position after the last
        // word.
        wordListView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.header, null));
        
        searchBox = view.findViewById(R.id.edittext_seacher);
        searchBox.setVisibility(View.GONE);
        
        landscapeSearchBox = view.findViewById(R.id.edittext_seacher_lanscape);
        landscapeSearchBox.setVisibility(View.GONE);
        
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        contentLayout = view.findViewById(R.id.layout_content);

        webView = view.findViewById(R.id.webview_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDefaultFontSize(13);
        
        // The message is queued and runs after this method returns, once the view tree is in
        // place.
        handler.sendEmptyMessage(14);
        
        LinearLayout adLayout = view.findViewById(R.id.linearLayout2);
        adLayout.setBackgroundColor(Color.TRANSPARENT);
        
        DisplayMetrics metrics = getContext().getResources()
                .getDisplayMetrics();
        // These values also size the list on item clicks until a configuration change refreshes
        // them.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        // At 520 px or wider, the ad container gets a 40 px left margin.
        if(screenWidth >= 520){
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            params.setMargins(40, 0, 0, 0);
            adLayout.setLayoutParams(params);
        }
        
        // Create an ad.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        // Add the AdView to the view hierarchy.
        adLayout.addView(adView, Constants.adLayoutParams);

        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Start loading the ad.
        adView.loadAd(adRequestBuilder.build());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are handled in onOptionsItemSelected; setHasOptionsMenu in onActivityCreated
        // makes this callback run.
        getActivity().getMenuInflater().inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selected = item.getItemId();
        if (selected == R.id.menu_about) {
            showAboutDialog();
        } else if (selected == R.id.menu_remove_all) {
            showRemoveAllDialog();
        }
        // The result always comes from super, including for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();

        // Make Options Menu work.
        setHasOptionsMenu(true);

        // Without an activity, no DAO is created and no load starts; words stays null, so message
        // 1 would return early.
        if (activity != null) {

            words = new ArrayList<WordEntry>();

            savedStore = WordDaoFactory.create(activity, "dict.db", "tb_saved");

            // Started only after savedStore is assigned, because doInBackground reads through it.
            new WordLoader().execute();
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// adView is null if onCreateView never ran, so each lifecycle forward checks it first.
		if (adView != null) {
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
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

    /**
     * Asynchronous tasks load word from database and display it on a list view.
     */
    private class WordLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until the read finishes or
            // fails.
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.loading), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on the worker thread. It replaces the shared list and then posts message 1
                // so binding happens on the handler's thread.
                words = (ArrayList<WordEntry>) savedStore.getAll();
                handler.sendEmptyMessage(1);
            } catch (DatabaseException e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d(Constants.packageName, e.getMessage(), e);
                // Message 2 tells the user; the list stays without an adapter.
                handler.sendEmptyMessage(2);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground in both the success and failure cases.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
    
    /**
     * Remove a saved word from the database and the list.
     * @param entry word to remove.
     */
    private void removeWord(WordEntry entry){
        // Stays false when the DAO throws, so the row remains in the list if the delete fails.
        boolean result = false;
        try {
            result = savedStore.deleteById(entry.getId());
        } catch (DatabaseException e) {
            Log.e(Constants.packageName, e.getMessage(), e);
        }
        if (result) {
            Log.d(Constants.packageName, "Removed word: " + entry.getWord());
            // The adapter changes only after the database reports a successful delete, keeping the
            // list in step with the table.
            adapter.remove(entry);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Show about app dialog.
     */
    private void showAboutDialog() {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.author_copy_right));
            builder.setPositiveButton(getString(R.string.author_ok), null);
            builder.show();
        }
    }

    /**
     * Show alert dialog to confirm remove all items.
     */
    private void showRemoveAllDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.remove_all_confirm))
                .setCancelable(false)
                .setPositiveButton(R.string.yes_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int id) {
                                try {
                                    // The list clears only when deleteAll returns true and an
                                    // adapter exists; after a failed load the adapter is null. The
                                    // detail pane is hidden because its word is gone.
                                    if (savedStore.deleteAll() && adapter != null) {
                                        adapter.clear();
                                        adapter.notifyDataSetChanged();
                                        if(contentLayout.getVisibility() == View.VISIBLE){
                                            contentLayout.setVisibility(View.GONE);
                                        }
                                    }
                                } catch (DatabaseException e) {
                                    Log.e(Constants.packageName, e.getMessage(),
                                            e);
                                }
                            }
                        })
                .setNegativeButton(R.string.no_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int id) {
                                // Cancelling closes the dialog without touching the table or the
                                // list.
                                dialogInterface.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Show toast message.
     * @param content toast content.
     */
    private void showToast(String content){
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            Toast toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
            // Centered on screen instead of the default bottom position.
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }
    
    
    /**
     * Show alert dialog to confirm removing one item.
     */
    private void showDeleteDialog(final int index) {
        final FragmentActivity activity = getActivity();
        // Header and footer rows have no word behind them.
        if (activity == null || index < 1 || index > adapter.getCount()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Uses the same position-minus-one mapping as the item click listener.
        final WordEntry entry = adapter.getItem(index - 1);
        // The confirmation string is formatted with the word's text through a String.format
        // placeholder.
        builder.setMessage(String.format(getString(R.string.deleted_confirm), entry.getWord()))
                .setCancelable(false)
                .setPositiveButton(R.string.yes_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int id) {
                                // The delete runs only on confirmation. setCancelable(false) stops
                                // the back key from closing the dialog without a choice.
                                removeWord(entry);
                            }
                        })
                .setNegativeButton(R.string.no_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int id) {
                                dialogInterface.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
