/*
 * Shows a two-way word dictionary whose word files are prepared on first run and then searched
 * through DictionaryProvider. On startup the fragment looks for enel.dict and elen.dict in the
 * app's external dicts folder. If either is missing, it gets storage permission, then obtains a
 * zip (a local path, an expansion file, or an http download) and unpacks both files. Background
 * tasks hand results back through uiHandler message codes, giving the chain DownloadTask,
 * UnzipTask, code 6, WordListLoader, code 5, ContentLoadTask. Fields shared by these steps include
 * dictName, query, words, currentWord and the screen size. The options menu switches dictName,
 * which is persisted, and two WordDao stores keep saved words and viewed-word history.
 */
package ndt.mobile.dictionary.offline.enel.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.vending.expansion.downloader.Helpers;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.common.AppLog;
import ndt.mobile.dictionary.offline.enel.common.Constants;
import ndt.mobile.dictionary.offline.enel.common.DictionaryUtils;
import ndt.mobile.dictionary.offline.enel.common.Prefs;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.error.DatabaseException;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.provider.DictionaryProvider;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;
import ndt.mobile.dictionary.offline.enel.view.adapter.FontCursorAdapter;
import ndt.mobile.dictionary.offline.enel.view.adapter.WordAdapter;

/**
 * Lifecycle order matters here: onCreateView builds the views and queues layout code 14, and
 * onActivityCreated then sets dictName, the stores and words and starts the first load. Every
 * provider query builds its URI from dictName, so none may run before onActivityCreated has set
 * it.
 */
public class DictionaryFragment extends Fragment {
    /**
     * Filled by WordListLoader with the first words for an empty query. onActivityCreated sets it
     * to an empty list first. showSuggestions does nothing while it is null, which happens when
     * the provider returns no cursor.
     */
    ArrayList<WordEntry> words = null;
    private EditText searchEdit = null;
    private LinearLayout contentLayout = null;
    private WebView webView = null;
    /**
     * Normalized search text that searchWatcher writes and showSuggestions, reloadWordList and the
     * menu reset read. The menu reset sets it back to an empty string.
     */
    private String query = "";
    private ListView wordListView;
    private WordAdapter wordAdapter;
    private LinearLayout bottomLayout = null;
    /**
     * Entry whose content is displayed. Set by list taps, showWordAt, showSuggestions and handler
     * code 5, and read by ContentLoadTask and the save button. It stays null until one of those
     * runs, and the save button ignores taps while it is null.
     */
    private WordEntry currentWord = null;
    /**
     * Both stores share "dict.db" but use different tables. They are created in onActivityCreated,
     * so they stay null until then.
     */
    private WordDao savedStore = null;
    private WordDao historyStore = null;
    private Button saveButton = null;
    private AdView adView = null;
    private EditText searchEditLandscape = null;
    /**
     * Pixel size of the display, read in onCreateView and again by code 14. Height at least equal
     * to width selects the portrait layout, and the list widths are fractions of screenWidth.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Name of the active word file, "enel.dict" or "elen.dict", passed into
     * DictionaryProvider.buildListUri for every list query.
     */
    private String dictName;

    //expansion file
    private int expansionVersion = 2;
    /**
     * Byte count that isExpansionFileExist requires of the expansion file. DownloadTask also
     * compares it with a zip already in the tmp folder, and a matching length skips the download.
     */
    private long expectedSize = 2928845;
    /**
     * First argument given to DownloadTask. A value starting with "http" is downloaded, and
     * anything else is used directly as a local zip path. onActivityCreated replaces the default
     * with the expansion file path when that file is present at the expected size.
     */
    private String dictionarySource = Constants.dictionaryZipName;
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the fragment. Background tasks send codes to it so that view work happens on that
     * thread.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // show the loaded word list
                    if (wordListView != null && words != null) {
                        // Builds a fresh adapter over the words field. Code 5 is then queued 20 ms
                        // later so the first word's content is shown after the list is set.
                        wordAdapter = new WordAdapter(getActivity(),
                                R.layout.item_word,
                                R.id.textView1,
                                words);
                        wordListView.setAdapter(wordAdapter);
                        wordListView
                                .setOnItemClickListener(wordClickListener);
                        // Dropping any pending code 5 first means that several quick loads still
                        // leave only one request to show the first word.
                        uiHandler.removeMessages(5);
                        uiHandler
                                .sendEmptyMessageDelayed(
                                        5,
                                        20);
                    }
                    break;
                case 6: // load the word list
                    new WordListLoader().execute();
                    break;
                case 14121: // refill the adapter with the current words
                    // Refills the existing adapter in place rather than building a new one.
                    // wordAdapter must already exist here, so this code only makes sense after a
                    // load has created it.
                    if (words != null) {
                        wordAdapter.clear();
                        for (WordEntry word : words) {
                            wordAdapter.add(word);
                        }
                        wordAdapter.notifyDataSetChanged();
                        // Posting the selection reset makes it run after the ListView has
                        // processed the data change, so the list scrolls back to the top row.
                        wordListView.post(new Runnable() {
                            @Override
                            public void run() {
                                wordListView.setSelection(0);
                            }
                        });
                    }
                    break;
                case 7: // reload the word list after the dictionary changed
                    new WordListLoader().execute();
                    break;
                case 5: // show the content of the first word
                    if (wordAdapter != null && wordAdapter.getCount() > 0) {
                        // Uses adapter index 0, not a list position, so the header row is not
                        // counted. The false argument keeps this automatic display out of the
                        // history table.
                        currentWord = wordAdapter.getItem(0);
                        new ContentLoadTask().execute(false);
                    }
                    break;
                case 2: // error message
                    // The dialog's OK button calls refreshTabs on the host, which is cast to
                    // TuDienActivity.
                    showMessageDialog(getString(R.string.msg_error_occurred));
                    break;
                case 3: // search text changed
                    AppLog.debug(Constants.packageName, "textOnTextChange: "
                            + query);
                    showSuggestions(query);
                    break;
                case 4: // network unavailable message
                    showMessageDialog(getString(R.string.msg_network_unavailable));
                    break;
                case 14: // lay out for the current orientation
                    final Activity activity = getActivity();
                    if (bottomLayout != null && activity != null) {
                        // The keyboard is hidden first because the search box in use may change to
                        // the one for the other orientation.
                        InputMethodManager inputManager = (InputMethodManager) activity
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(
                                searchEdit.getWindowToken(), 0);
                        DisplayMetrics metrics = getContext().getResources()
                                .getDisplayMetrics();
                        screenWidth = metrics.widthPixels;
                        screenHeight = metrics.heightPixels;
                        LinearLayout.LayoutParams layoutParams;
                        // Portrait branch. On a 720x1280 screen the search box is 576 px wide
                        // (80%), and the list is full width. When the content pane is showing, the
                        // list is 216 px (30%) instead.
                        if (screenHeight >= screenWidth) {
                            bottomLayout
                                    .setBackgroundResource(R.drawable.bg_bottom);
                            searchEditLandscape.setVisibility(View.GONE);
                            searchEdit.setVisibility(View.VISIBLE);
                            layoutParams = new LinearLayout.LayoutParams(
                                    (int) (screenWidth * 0.8),
                                    (int) DictionaryUtils.dpToPx(activity, 25));
                            layoutParams.setMargins(
                                    (int) DictionaryUtils.dpToPx(activity, 35),
                                    (int) DictionaryUtils.dpToPx(activity, 5),
                                    0,
                                    (int) DictionaryUtils.dpToPx(activity, 10));
                            searchEdit.setLayoutParams(layoutParams);
                            layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The list narrows only while the content pane is visible, so the word
                            // text can sit beside the list.
                            if (contentLayout.getVisibility() == View.VISIBLE) {
                                layoutParams = new LinearLayout.LayoutParams(
                                        (int) (screenWidth * 0.3),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                            }
                        } else {
                            // Landscape branch. On a 1280x720 screen, the landscape search box and
                            // the list are each 537 px wide, because 0.42 times 1280 is 537.6, cut
                            // to 537 by the int cast.
                            bottomLayout
                                    .setBackgroundResource(R.drawable.bg_lanscape_bottom);
                            searchEditLandscape.setVisibility(View.VISIBLE);
                            searchEdit.setVisibility(View.GONE);
                            layoutParams = new LinearLayout.LayoutParams(
                                    (int) (screenWidth * 0.42),
                                    (int) DictionaryUtils.dpToPx(activity, 25));
                            layoutParams.setMargins(
                                    0,
                                    (int) DictionaryUtils.dpToPx(activity, 5),
                                    (int) DictionaryUtils.dpToPx(activity, 10),
                                    (int) DictionaryUtils.dpToPx(activity, 10));
                            searchEditLandscape.setLayoutParams(layoutParams);
                            layoutParams = new LinearLayout.LayoutParams(
                                    (int) (screenWidth * 0.42),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        // Both branches leave layoutParams holding the list size, so the list is
                        // resized last in either orientation.
                        wordListView.setLayoutParams(layoutParams);
                    }
                    break;
            }
        }
    };
    /**
     * Positions count the single header row added in onCreateView, so list position 1 maps to
     * adapter index 0.
     */
    AdapterView.OnItemClickListener wordClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long l) {
            Activity activity = getActivity();
            if (activity != null) {
                AppLog.info(Constants.packageName, "position: " + position);
                // header and footer rows have no word behind them
                if (position < 1 || position > wordAdapter.getCount()) {
                    return;
                }
                WordEntry entry = wordAdapter.getItem(position - 1);
                currentWord = entry;
                // True means the word is recorded in history once its content is shown.
                new ContentLoadTask().execute(true);
            }
        }
    };
    /**
     * Attached to both search boxes, so typing in either one updates the same query.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Example: "  Don't; " is lowercased, trimmed to "don't;", has its quote doubled to
            // "don''t;" and loses the semicolon, ending as "don''t".
            query = s
                    .toString()
                    .toLowerCase(Locale.getDefault())
                    .trim()
                    .replaceAll("\'", "\'\'")
                    .replaceAll(";", "");
            // Runs on every keystroke, and each call posts a new provider query to uiHandler.
            showSuggestions(query);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Delete-then-insert keeps one row per word id in the saved table. A DatabaseException is only
     * logged, so no toast appears on failure.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentWord != null) {
                try {
                    boolean exists = savedStore.contains(currentWord);
                    if (exists) {
                        savedStore.deleteById(currentWord.getId());
                    }
                    savedStore.insert(currentWord);
                    showToast(getString(R.string.msg_saved_word));
                } catch (DatabaseException e) {
                    AppLog.errorWithCause(Constants.packageName,
                            e.getMessage(), e);
                }
            }
        }
    };
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info(Constants.packageName, "update word list now");
            AppLog.debug(Constants.packageName, "textOnTextChange: "
                    + query);
            reloadWordList();
        }
    };

    /**
     * The query text and limit travel to the provider in the projection argument, and the URI
     * built from dictName selects the word file. Columns are read by index: 0 is the id, 1 the
     * word and 2 the content blob. Returns null when the provider gives no cursor, and an empty
     * list when it has no rows.
     */
    private ArrayList<WordEntry> queryWords(String query, int limit) {
        ArrayList<WordEntry> entries = new ArrayList<WordEntry>();
        Cursor cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, query), new String[]{query, Integer.toString(limit)}, null, null, null);
        if (cursor == null) {
            return null;
        } else if (cursor.moveToFirst()){
            while (!cursor.isAfterLast()) {
                int wordId = cursor.getInt(0);
                String word = cursor.getString(1);
                byte[] contentBytes = cursor.getBlob(2);
                // Decodes with the platform default charset, which on Android is UTF-8.
                String content = new String(contentBytes);
                WordEntry entry = new WordEntry(wordId, word, content);
                entries.add(entry);
                cursor.moveToNext();
            }
        }

        cursor.close();
        cursor.deactivate();
        return entries;
    }

    /**
     * Used by the cursor-backed list that showSuggestions installs. For the header and footer
     * rows, getItemAtPosition returns the null data given to addHeaderView and addFooterView, so
     * the method returns early. For word rows, CursorAdapter returns its cursor already moved to
     * that row.
     */
    private void showWordAt(int position, boolean addToHistory) {
        Cursor wordCursor = (Cursor) wordListView.getItemAtPosition(position);
        if (wordCursor == null) {
            return;
        }
        int wordId = wordCursor.getInt(0);
        String word = wordCursor.getString(1);
        String content = new String(wordCursor.getBlob(2));

        AppLog.info("test", "wordId: " + wordId);
        AppLog.info("test", "word: " + word);
        AppLog.info("test", "content: " + content);
        currentWord = new WordEntry(wordId, word, content);
        new ContentLoadTask().execute(addToHistory);
    }

    /**
     * Treats a missing active network as offline. It is called from DownloadTask on the background
     * thread.
     */
    private boolean isNetworkAvailable() {
        Activity activity = getActivity();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (isOnline) {
            AppLog.info(Constants.packageName, "netInfo: true");
        } else {
            AppLog.info(Constants.packageName, "netInfo: false");
        }
        return isOnline;
    }

    private void showAboutDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.author_copy_right));
            builder.setPositiveButton(getString(R.string.author_ok), null);
            builder.setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://offline-dict.example/html/privacy.html"));
                    startActivity(browserIntent);
                }
            });
            builder.show();
        }
    }

    /**
     * Same provider query as queryWords with a fixed limit of 15, but the rows go straight into
     * the existing wordAdapter. The adapter is cleared only when at least one row arrives, so an
     * empty result leaves the previous entries shown. wordAdapter must already exist.
     */
    private void reloadWordList() {
        Cursor cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, query), new String[]{query, Integer.toString(15)}, null, null, null);
        if (cursor == null) {
            return;
        } else if (cursor.moveToFirst()){
            wordAdapter.clear();
            while (!cursor.isAfterLast()) {
                int wordId = cursor.getInt(0);
                String word = cursor.getString(1);
                byte[] contentBytes = cursor.getBlob(2);
                String content = new String(contentBytes);
                WordEntry entry = new WordEntry(wordId, word, content);
                wordAdapter.add(entry);
                cursor.moveToNext();
            }
        }

        cursor.close();
        cursor.deactivate();
    }

    private boolean isExpansionFileExist() {
        // Asks the downloader library for the main expansion file name for version
        // expansionVersion. The final false argument keeps a file whose size differs from
        // expectedSize instead of deleting it.
        String mainPath = Helpers.getExpansionAPKFileName(getActivity(), true, expansionVersion);
        return Helpers.doesFileExist(getActivity(), mainPath, expectedSize, false);
    }

    private void showMessageDialog(String message) {
        // The dialog cannot be cancelled, so OK is the only way out, and OK calls refreshTabs on
        // the host activity.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TuDienActivity) getActivity()).refreshTabs();
                    }
                })
                .show();
    }

    /**
     * The work is posted to uiHandler, so the query and adapter swap run on the handler's thread.
     * The method replaces the list's adapter with a cursor-backed FontCursorAdapter and installs a
     * click listener that records history through showWordAt. The first match is shown at once
     * without being recorded.
     */
    private void showSuggestions(final String query) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // A provider failure is logged and leaves cursor null, so the method returns
                    // without touching the list.
                    cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, query), new String[] { query, Integer.toString(15)}, null, null, null);
                } catch (Exception e) {
                    AppLog.errorWithCause(Constants.packageName, e.getMessage(), e);
                }
                if (wordListView == null) {
                    return;
                }

                // The check on words means suggestions appear only after onActivityCreated has set
                // the list.
                if (words == null) {
                    return;
                }

                if (cursor == null) {
                    return;
                }
                // The "word" column is bound to the same textView1 in item_word that WordAdapter
                // uses.
                String[] from = { "word" };
                int[] to = { R.id.textView1 };

                FragmentActivity activity = getActivity();
                FontCursorAdapter adapter = new FontCursorAdapter(activity, R.layout.item_word, cursor, from, to, 2);
                wordListView.setAdapter(adapter);
                wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showWordAt(position, true);
                    }
                });

                // The first row is rendered directly rather than through ContentLoadTask, which is
                // why typing never adds words to history.
                if (cursor.moveToFirst()) {
                    int wordId = cursor.getInt(0);
                    String word = cursor.getString(1);
                    byte[] contentBytes = cursor.getBlob(2);
                    String content = new String(contentBytes);
                    AppLog.info("test", "wordId: " + wordId);
                    AppLog.info("test", "word: " + word);
                    AppLog.info("test", "content: " + content);
                    currentWord = new WordEntry(wordId, word, content);
                    contentLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    // The list narrows beside the content: on a 1080 px wide portrait screen it is
                    // 324 px, and in landscape it is 42% of the width.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.3), LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (screenHeight < screenWidth) {
                        layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    wordListView.setLayoutParams(layoutParams);
                    // The content is wrapped in a page that loads font.ttf from assets and sets
                    // green, left-aligned text at 120% size. If the content contains the sequence
                    // "');", only the text before its first occurrence is kept, so "abc');xyz"
                    // becomes "abc".
                    final String cssContent = "<html>" +
                            "<head>" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                            "<style>"
                            +"@font-face {font-family: \'myfont\';src: url(\'file:///android_asset/fonts/font.ttf\');}"
                            + "body {"
                            + "font-family: \'myfont\';font-family: \'myfont\';color: #008000;text-align: left;font-size:120%;}"
                            + "</style>"
                            + "</head>"
                            + (content.contains("\');") ? content.substring(0, content.indexOf("\');")) : content) + "</font>"
                            + "</body>"
                            + "</html>";
                    webView.loadDataWithBaseURL("file:///android_asset/", cssContent, "text/html", "utf-8", null);
                }
            }
        });
    }

    /**
     * The Boolean parameter says whether to record the word in history. doInBackground only reads
     * the content already held by currentWord, and onPostExecute renders it and updates the
     * history table.
     */
    private class ContentLoadTask extends AsyncTask<Boolean, Void, String> {
        private boolean addToHistory = false;
        @Override
        protected String doInBackground(Boolean... params) {
            String content = null;
            // params[0] must be given, because every execute call here passes one Boolean.
            addToHistory = params[0];
            AppLog.debug(Constants.packageName, "start");
            if (currentWord != null) {
                try {
                    content = currentWord.getContent();
                    AppLog.debug(Constants.packageName, "content: " + content);
                } catch (Exception e) {
                    AppLog.errorWithCause(Constants.packageName,
                            e.getMessage(), e);
                    return null;
                }
            }
            AppLog.debug(Constants.packageName, "end");
            return content;
        }

        @Override
        protected void onPostExecute(String content) {

            // Null content, which comes from a missing currentWord or a failed getContent, leaves
            // the view unchanged and writes no history.
            if (content == null) {
                return;
            }

            AppLog.info(Constants.packageName, "content: " + content);
            contentLayout.setVisibility(View.VISIBLE);
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) (screenWidth * 0.3),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (screenHeight < screenWidth) {
                layoutParams = new LinearLayout.LayoutParams(
                        (int) (screenWidth * 0.42),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            // Uses the same width rule as showSuggestions: 30% of the screen width in portrait and
            // 42% in landscape.
            wordListView.setLayoutParams(layoutParams);
            final String cssContent = "<html>" +
                    "<head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                    "<style>"
                    +"@font-face {font-family: \'myfont\';src: url(\'file:///android_asset/fonts/font.ttf\');}"
                    + "body {"
                    + "font-family: \'myfont\';font-family: \'myfont\';color: #008000;text-align: left;font-size:120%;}"
                    + "</style>"
                    + "</head>"
                    + (content.contains("\');") ? content.substring(0, content.indexOf("\');")) : content)
                     + "</font>"
                     + "</body>"
                     + "</html>";
            webView.loadDataWithBaseURL("file:///android_asset/",cssContent, "text/html", "utf-8",
                    null);

            try {
                // Delete-then-insert keeps a single history row per word id, as the save button
                // does for saved words.
                if (addToHistory) {
                    boolean exists = historyStore.contains(currentWord);
                    if (exists) {
                        historyStore.deleteById(currentWord.getId());
                    }
                    historyStore.insert(currentWord);
                }
            } catch (DatabaseException e) {
                AppLog.errorWithCause(Constants.packageName,
                        e.getMessage(), e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * params[1] is the zip path and params[2] the destination folder. Both dictionary entries are
     * extracted, and code 6 is sent afterwards even when extraction failed.
     */
    private class UnzipTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(String... params) {
            try {
                ZipResourceFile zipFile = new ZipResourceFile(params[1]);
                extract(zipFile, params[2], "enel.dict");
                // Both extractions share one try, so a failure on the first file skips the second.
                extract(zipFile, params[2], "elen.dict");
            } catch (IOException e) {
                AppLog.errorWithCause(Constants.packageName, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Code 6 makes uiHandler start WordListLoader, which reads the files just written.
            uiHandler.sendEmptyMessage(6);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /**
         * Copies one named zip entry to directory/fileName and creates the parent folders if
         * needed. The output stream is closed before the input in the finally block.
         */
        private void extract(ZipResourceFile expansionFile, String directory, String fileName) throws IOException {
            InputStream inputStream = expansionFile.getInputStream(fileName);
            File file = new File(directory, fileName);
            if (!file.getParentFile().exists()) {
                ensureDir(file.getParentFile());
            }
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
        }

        /**
         * The RuntimeException thrown here is not an IOException, so the catch in doInBackground
         * does not handle it.
         */
        private void ensureDir(File dir) {
            if (dir.exists()) {
                return;
            }
            boolean result = dir.mkdirs();
            if (!result) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled. It stays until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.initializing), true, false);
        }
    }

    /**
     * params[0] is the source and params[1] the zip file name. On success, filePath holds a
     * readable zip and dictDir holds the folder the .dict files go to, and both are handed to
     * UnzipTask.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Stays 0 while the copy loop reads, and is set to 1 once the loop ends.
         */
        private int state = 0;
        private String fileName = "";
        private String filePath;
        private HttpURLConnection connection = null;
        private String dictDir;
        private InputStream input;
        /**
         * Content-Length of the response, which is -1 when the server does not send one. It drives
         * both the dialog maximum in kilobytes and the percent sent to onProgressUpdate.
         */
        private double totalBytes = 0;
        private double downloadedBytes = 0;

        public DownloadTask() {
            this.state = 0;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            FileOutputStream output = null;
            try {
                // The tmp folder receives the downloaded zip, and the dicts folder below is where
                // UnzipTask writes the word files that onActivityCreated checks for.
                String dictDirPath = Environment.getExternalStorageDirectory().toString()
                        + File.separator + String.format("Android/data/%s/tmp", getActivity().getPackageName()) + File.separator;
                File tmpFile = new File(dictDirPath);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }

                dictDir = Environment.getExternalStorageDirectory().toString()
                        + File.separator + String.format("Android/data/%s/dicts", getActivity().getPackageName()) + File.separator;
                filePath = dictDirPath;

                File file = new File(dictDir);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // A non-http source is taken as a local zip path. fileName stays empty in that
                // case, and no network is used.
                if (!params[0].startsWith("http")) {
                    filePath = params[0];
                    return true;
                }

                fileName = params[1];
                File fileDestination = new File(dictDirPath + fileName);
                // A zip left over from an earlier run is reused only when its length equals
                // expectedSize exactly.
                if (fileDestination.exists() && fileDestination.length() == expectedSize) {
                    filePath = fileDestination.getAbsolutePath();
                    return true;
                } else if (!isNetworkAvailable()) {
                    // Code 4 shows the network dialog, and returning false stops onPostExecute
                    // from starting the unzip.
                    uiHandler.sendEmptyMessage(4);
                    return false;
                } else {
                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(8000);
                    totalBytes = connection.getContentLength();
                    connection.connect();

                    // The maximum is in kilobytes: 3,000,000 bytes gives 2929, since 3000000
                    // divided by 1024 is 2929.69, cut by the int cast.
                    progressDialog.setMax((int) (totalBytes / 1024));
                    input = connection.getInputStream();
                    output = new FileOutputStream(dictDirPath + fileName);
                }


                while (true) {
                    if (state == 0) {
                        byte[] buffer;
                        // Reads at most 1024 bytes, and only what is left once fewer remain. With
                        // 2,500 bytes total and 2,048 read, the last buffer is 452 bytes. Once
                        // nothing is left, or the length is unknown (-1), a full buffer reads on
                        // until the stream ends.
                        if (totalBytes - downloadedBytes > 1024 || totalBytes - downloadedBytes <= 0) {
                            buffer = new byte[1024];
                        } else {
                            buffer = new byte[(int) (totalBytes - downloadedBytes)];
                        }
                        int byteRead = input.read(buffer);
                        if (byteRead == -1) {
                            // download complete
                            publishProgress(100);
                            break;
                        }

                        output.write(buffer, 0, byteRead);
                        downloadedBytes += byteRead;
                        // Percent of bytes received: 1,500,000 of 3,000,000 bytes sends 50.
                        publishProgress((int) ((downloadedBytes / totalBytes) * 100));
                        output.flush();
                    }
                }

                // complete
                if (state == 0) {
                    state = 1;
                }
                // Streams and connection are closed here only on the success path. Errors take the
                // catch below instead.
                input.close();
                connection.disconnect();
                output.close();
                filePath = fileDestination.getAbsolutePath();
            } catch (Exception e) {
                // Any failure closes both streams quietly, disconnects, sends code 2 to show the
                // error dialog and returns false, so no unzip runs.
                AppLog.errorWithCause(Constants.packageName, e.getMessage(), e);
                IOUtils.closeQuietly(input, output);
                if (connection != null) {
                    connection.disconnect();
                }
                uiHandler.sendEmptyMessage(2);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                // Unzipping starts only after a true result, and its own progress dialog replaces
                // this one.
                new UnzipTask().execute(fileName, filePath, dictDir);
            }
        }

        @Override
        protected void onPreExecute() {
            // A horizontal dialog that cannot be cancelled. Its message is formatted with an empty
            // size until the first progress update.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog
                    .setMessage(String.format(getActivity().getString(R.string.downloading), ""));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Example: 3,000,000 bytes gives "2929Kb (2.9Mb)", since 3000000 divided by 1048576 is
            // 2.86, rounded to one decimal.
            String sizeLabel = String.format("%sKb (%.1fMb)",
                    (int) (totalBytes / 1024),
                    totalBytes / (1024 * 1024));
            progressDialog.setMessage(String.format(
                    getActivity().getString(R.string.downloading), sizeLabel));
            // Turns the percent back into kilobytes to match the dialog maximum: 50 percent of
            // 3,000,000 bytes gives 150000000 divided by 102400, which is 1464.
            progressDialog.setProgress((int) (values[0] * totalBytes / (1024 * 100)));
            if (values[0] == 100) {
                // At 100 the message switches to the initializing text while UnzipTask is about to
                // start.
                progressDialog.setMessage(getActivity().getString(R.string.initializing));
            }
        }
    }

    /**
     * Loads the first words for an empty query, then builds the list adapter from the words field,
     * not from the parameter. It then queues code 5 so the first word's content is shown.
     */
    private class WordListLoader extends AsyncTask<Void, Void, ArrayList<WordEntry>> {
        private ProgressDialog progressDialog;

        @Override
        protected ArrayList<WordEntry> doInBackground(Void... params) {
            // The field is assigned on the background thread, and a null result makes
            // onPostExecute skip the adapter.
            words = queryWords("", 15);
            return words;
        }

        @Override
        protected void onPostExecute(ArrayList<WordEntry> words) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (wordListView != null && DictionaryFragment.this.words != null
                    && getActivity() != null && !getActivity().isFinishing()) {
                wordAdapter = new WordAdapter(getActivity(), R.layout.item_word, R.id.textView1, DictionaryFragment.this.words);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(wordClickListener);
                uiHandler.removeMessages(5);
                uiHandler.sendEmptyMessageDelayed(5, 20);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.loading), true, false);
        }
    }

    /**
     * Stores the chosen dictionary under "dict_key". readSavedDict reads the same key, and
     * onActivityCreated treats null or an empty string as no choice yet.
     */
    private void saveDictKey(String nameDict) {
        Prefs.putString(getActivity(), "dict_key", nameDict);
    }

    private String readSavedDict() {
        return Prefs.getString(getActivity(), "dict_key");
    }

    private void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            // Centered so the confirmation sits over the content rather than at the screen's
            // bottom edge.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires the search boxes, the save button and the list. One header
        // and one footer are added to the list, which shifts every click position by one.
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);
        bottomLayout = view.findViewById(R.id.main_layout);
        LinearLayout searchBarLayout = view.findViewById(R.id.layout01);
        searchBarLayout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout listLayout = view.findViewById(R.id.layout_list);
        listLayout.setBackgroundColor(Color.TRANSPARENT);
        saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The same header layout is inflated twice, once as the header and once as the footer,
        // each with a null parent.
        View headerView = layoutInflater.inflate(R.layout.header, null);
        wordListView = view.findViewById(R.id.list_view);
        wordListView.setBackgroundColor(Color.TRANSPARENT);
        wordListView.addHeaderView(headerView);
        wordListView.addFooterView(layoutInflater.inflate(R.layout.header, null));
        searchEdit = view.findViewById(R.id.edittext_seacher);
        searchEdit.addTextChangedListener(searchWatcher);
        // Both search boxes start hidden. Code 14 later shows the one that matches the
        // orientation.
        searchEdit.setVisibility(View.GONE);
        searchEditLandscape = view.findViewById(R.id.edittext_seacher_lanscape);
        searchEditLandscape.addTextChangedListener(searchWatcher);
        searchEditLandscape.setVisibility(View.GONE);
        contentLayout = view.findViewById(R.id.layout_content);
        webView = view.findViewById(R.id.webview_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setDefaultFontSize(13);
        // Queued, not handled at once, so the layout runs after onCreateView returns and every
        // view field below has been set.
        uiHandler.sendEmptyMessage(14);
        LinearLayout adLayout = view.findViewById(R.id.linearLayout2);
        adLayout.setBackgroundColor(Color.TRANSPARENT);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Screens at least 520 px wide give the ad area a 40 dp left margin.
        if (screenWidth >= 520) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int) DictionaryUtils.dpToPx(getActivity(), 40), 0, 0, 0);
            adLayout.setLayoutParams(layoutParams);
        }
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adLayout.addView(adView, Constants.adLayoutParams);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10001 is the request code that requestStoragePermission uses. Only the first result is
        // checked, because a single permission is requested.
        if (requestCode == 10001) {
            // A denial asks again straight away, unless the user chose not to be asked again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.error("value", "Permission Granted, Now you can use local drive .");
                // A grant starts the same download that onActivityCreated would have started.
                new DownloadTask().execute(dictionarySource, "enel.zip");
            } else {
                AppLog.error("value", "Permission Denied, You cannot use local drive .");
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                }
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        activity.getMenuInflater().inflate(R.menu.menu_dict, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_change_dict);
        dictName = readSavedDict();
        int iconId;
        int titleId;
        if (dictName.equals("elen.dict")) {
            titleId = R.string.menu_en_el;
            iconId = R.drawable.ic_en;
        } else {
            titleId = R.string.menu_el_en;
            iconId = R.drawable.ic_el;
        }

        menuItem.setTitle(titleId);
        menuItem.setIcon(iconId);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The about dialog is the only other item handled here. Every item still reaches the
        // superclass call below.
        if (id == R.id.menu_about) {
            showAboutDialog();
        } else if (id == R.id.menu_change_dict) {
            // Clearing the search boxes fires searchWatcher, which posts suggestion runnables
            // before the reload below.
            searchEditLandscape.setText("");
            contentLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (screenHeight < screenWidth) {
                layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            wordListView.setLayoutParams(layoutParams);
            int titleId;
            int iconRes;
            // The current title decides the switch: a menu_el_en title selects "elen.dict", and a
            // menu_en_el title selects "enel.dict". The title and icon then flip, and any other
            // title leaves dictName unchanged.
            if (item.getTitle().equals(getString(R.string.menu_el_en))) {
                dictName = "elen.dict";
                titleId = R.string.menu_en_el;
                iconRes = R.drawable.ic_en;
                item.setTitle(titleId);
                item.setIcon(iconRes);
            } else {
                if (item.getTitle().equals(getString(R.string.menu_en_el))) {
                    dictName = "enel.dict";
                    titleId = R.string.menu_el_en;
                    iconRes = R.drawable.ic_el;
                    item.setTitle(titleId);
                    item.setIcon(iconRes);
                }
            }

            // The choice is persisted before the reload so onCreateOptionsMenu and later launches
            // read the same value.
            saveDictKey(dictName);

            query = "";
            searchEdit.setText("");
            // Code 7 is delayed 150 ms, so the runnables posted by the setText calls run before
            // WordListLoader starts.
            uiHandler.sendEmptyMessageDelayed(7, 150);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        // The options menu is enabled before the activity check, so the menu callbacks run even if
        // the rest of the setup is skipped.
        setHasOptionsMenu(true);
        if (activity == null) {
            return;
        }
        dictName = readSavedDict();
        // With no stored choice, the default becomes "enel.dict" and is saved at once.
        if (dictName == null || dictName.equals("")) {
            dictName = "enel.dict";
            saveDictKey(dictName);
        }
        this.words = new ArrayList<>();
        savedStore = WordDaoFactory.create(activity, "dict.db", "tb_saved");
        historyStore = WordDaoFactory.create(activity, "dict.db", "tb_history");

        // A present expansion file replaces dictionarySource with its full path. The path does not
        // start with "http", so DownloadTask uses it without a download.
        if (isExpansionFileExist()) {
            String mainPath = Helpers.getExpansionAPKFileName(getActivity(), true, expansionVersion);
            String expansionPath = Helpers.generateSaveFileName(getActivity(), mainPath);
            File file = new File(expansionPath);
            dictionarySource = file.toString();
        }

        String pathDb = Environment.getExternalStorageDirectory().toString()
                + File.separator + String.format("Android/data/%s/dicts", getActivity().getPackageName()) + File.separator;
        AppLog.debug(Constants.packageName, "pathDb: " + pathDb);
        File enelFile = new File(pathDb + "enel.dict");
        File elenFile = new File(pathDb + "elen.dict");
        // Both word files must exist. If either is missing, the whole zip is fetched or reused and
        // both files are extracted again.
        if (enelFile.exists() && elenFile.exists()) {
            new WordListLoader().execute();
        } else {
            // Check Runtime permission for download
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the storage permission is checked at runtime. If it is missing, the
                // download waits for onRequestPermissionsResult.
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                } else {
                    new DownloadTask().execute(dictionarySource, "enel.zip");
                }
            } else {
                new DownloadTask().execute(dictionarySource, "enel.zip");
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        uiHandler.sendEmptyMessage(14);

    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE has been granted to this app.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches request the same permission, and the rationale branch also shows a long toast
     * first. The result arrives in onRequestPermissionsResult under code 10001.
     */
    private void requestStoragePermission() {
        String[] permissions;
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(getContext(), "Write External Storage permission allows us to do store dictionary data. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        requestPermissions(permissions, 10001);
    }

    @Override
    public void onResume() {
        super.onResume();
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

}
