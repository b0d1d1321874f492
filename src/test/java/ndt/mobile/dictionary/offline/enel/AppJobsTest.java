/*
 * Tests one user job at a time, end to end, on a fresh Robolectric app per test. Most tests
 * install the sample dictionaries first, so launching goes straight to the word list. The
 * first-run tests instead leave the dicts folder empty and feed the app through a DictionaryHost,
 * an expansion file or a cached zip. Each test acts through AppDriver, then checks the screen, the
 * stored choice or the dict.db history and saved tables, read back with WordDaoFactory.
 */
package ndt.mobile.dictionary.offline.enel;

import static ndt.mobile.dictionary.offline.enel.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import dictionaryhost.DictionaryHost;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.error.DatabaseException;
import ndt.mobile.dictionary.offline.enel.fragment.DictionaryFragment;
import ndt.mobile.dictionary.offline.enel.fragment.HistoryFragment;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void startShowsTabBarWithDictionaryLit() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        Button dictionaryTab = activity.findViewById(R.id.dictionary_view_tab);
        Button historyTab = activity.findViewById(R.id.history_view_tab);
        // Backgrounds are checked by drawable resource id: the dictionary tab starts lit and the
        // history tab unlit.
        assertEquals(R.drawable.bg_button_on, shadowOf(dictionaryTab.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_button_default, shadowOf(historyTab.getBackground()).getCreatedFromResId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DictionaryFragment);
        assertNotNull(activity.findViewById(R.id.fragment_content).findViewById(R.id.list_view));
    }

    @Test
    public void firstRunAsksForStorageThenDownloadsAndLists() throws Exception {
        // The host is created over the folder of the sample zip and stopped in finally, so a
        // failing test does not leave it running.
        DictionaryHost host = new DictionaryHost(SAMPLE_ZIP.getParentFile());
        try {
            TuDienActivity activity = launch().get();
            ShadowActivity shadow = shadowOf(activity);

            // With the rationale flag true, a denial makes the app ask again, which the peek below
            // expects; the second answer grants storage.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            answerPermission(shadow, PackageManager.PERMISSION_DENIED);
            assertNotNull("a denial asks again", shadow.peekNextStartedActivityForResult());
            grantStorage();
            answerPermission(shadow, PackageManager.PERMISSION_GRANTED);

            // Fourteen rows is the whole sample list, and the meaning check shows that the first
            // word was loaded into the web view.
            waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
            assertTrue(new File(dicts(), "enel.dict").isFile());
            assertTrue(new File(dicts(), "elen.dict").isFile());
            assertEquals("apple", wordAt(activity, 1));
            // A horizontal progress dialog is expected among the dialogs shown during the
            // download.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
                    && shadowOf((ProgressDialog) dialog).getProgressStyle() == ProgressDialog.STYLE_HORIZONTAL));
        } finally {
            host.stop();
        }
    }

    @Test
    public void firstRunUnzipsExpansionFileWithoutNetwork() throws Exception {
        networkOff();
        grantStorage();
        // Main expansion file name for version 2, placed where the downloader library saves it;
        // with the network off, this file is the only source.
        File obb = new File(Helpers.generateSaveFileName(app(), Helpers.getExpansionAPKFileName(app(), true, 2)));
        // These tests treat 2928845 bytes as the expected size, and writeZipOfSize pads the sample
        // zip up to it.
        writeZipOfSize(obb, 2928845);
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
        assertTrue(new File(dicts(), "elen.dict").isFile());
    }

    @Test
    public void noNetworkDialogOkSwitchesToHistory() throws Exception {
        networkOff();
        grantStorage();
        // A cached zip of another size than expected is not reused.
        writeZipOfSize(new File(dicts().getParentFile(), "tmp/enel.zip"), 2928844);
        TuDienActivity activity = launch().get();
        waitForDialog(activity, R.string.msg_network_unavailable);
        answerYes();
        // Answering yes puts the history fragment in place of the dictionary and lights the
        // history tab.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof HistoryFragment);
        assertEquals(R.drawable.bg_button_on, shadowOf(activity.findViewById(R.id.history_view_tab).getBackground()).getCreatedFromResId());
    }

    @Test
    public void wordListShowsFirstWordsAndFirstMeaning() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        waitFor(() -> shownMeaning(activity).contains("μήλο"));
        // Positions 1 to 14 hold the words between header and footer, with apple first and water
        // last.
        assertEquals(14, rows(activity));
        assertEquals("apple", wordAt(activity, 1));
        assertEquals("water", wordAt(activity, 14));
    }

    @Test
    public void searchListsWordsFromTypedTextAndShowsFirstMatch() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
        ((EditText) activity.findViewById(R.id.edittext_seacher)).setText(" S");
        waitFor(() -> shownMeaning(activity).contains("θάλασσα"));
        assertEquals(4, rows(activity));
        // Search rows are Cursor rows whose column 1 holds the word, unlike the WordEntry rows of
        // the starting list.
        assertEquals("sun", ((Cursor) list(activity).getItemAtPosition(2)).getString(1));
    }

    @Test
    public void lookUpShowsMeaningAndMovesRepeatToNewest() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
        // Row 2 is book; the test then clicks cat at row 4, then book again.
        clickRow(activity, 2);
        waitFor(() -> shownMeaning(activity).contains("βιβλίο"));
        clickRow(activity, 4);
        clickRow(activity, 2);
        // Only clicked words enter history, not the meaning shown at launch. The repeated book
        // moves to the front, giving book then cat.
        waitFor(() -> history(activity).size() == 2);
        assertEquals("book", history(activity).get(0).getWord());
        assertEquals("cat", history(activity).get(1).getWord());
    }

    @Test
    public void saveKeepsShownWordOnceFromDictionaryAndHistory() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
        clickRow(activity, 3);
        tap(activity, R.id.btn_save);
        // Saving the same shown word twice must still leave one row, and the toast confirms the
        // save.
        tap(activity, R.id.btn_save);
        assertEquals(activity.getString(R.string.msg_saved_word), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.history_view_tab);
        // History holds only bread, the one word looked up; saving it again from there must not
        // add a second copy.
        waitFor(() -> rows(activity) == 1);
        clickRow(activity, 1);
        tap(activity, R.id.btn_save);
        List<WordEntry> saved = WordDaoFactory.create(activity, "dict.db", "tb_saved").getAll();
        assertEquals(1, saved.size());
        assertEquals("bread", saved.get(0).getWord());
    }

    @Test
    public void switchDictionaryListsOtherFileAndIsRemembered() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && shownMeaning(activity).contains("μήλο"));
        ((EditText) activity.findViewById(R.id.edittext_seacher)).setText("tr");
        // The list is narrowed first so the test can check that switching dictionaries clears the
        // search box.
        waitFor(() -> rows(activity) == 2);
        pickMenuItem(activity, R.id.menu_change_dict);
        // The other file lists its own 14 words, Greek first, and the menu item's title now offers
        // the way back.
        waitFor(() -> rows(activity) == 14 && wordAt(activity, 1).equals("ήλιος"));
        assertEquals("", ((EditText) activity.findViewById(R.id.edittext_seacher)).getText().toString());
        assertEquals(activity.getString(R.string.menu_en_el), shadowOf(activity).getOptionsMenu().findItem(R.id.menu_change_dict).getTitle());

        // A second launch in the same test reads the stored choice and opens with the Greek list
        // again.
        TuDienActivity again = launch().get();
        waitFor(() -> rows(again) == 14 && wordAt(again, 1).equals("ήλιος"));
    }

    @Test
    public void aboutOnEachScreenAndPrivacyPolicyOpensBrowser() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        pickMenuItem(activity, R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle());
        // The about dialog's neutral button opens a web page through an ACTION_VIEW intent with an
        // http link.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        for (int tab : new int[]{R.id.history_view_tab, R.id.my_wordbook_view_tab}) {
            tap(activity, tab);
            pickMenuItem(activity, R.id.menu_about);
            AlertDialog tabAbout = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(about, tabAbout);
            assertEquals(activity.getString(R.string.author_copy_right), shadowOf(tabAbout).getMessage());
            about = tabAbout;
        }
    }

    @Test
    public void historyTabNewestFirstShowsMeaningAndClearsAll() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        tap(activity, R.id.history_view_tab);
        // With no history yet, the tab shows a toast instead of a list.
        assertEquals(activity.getString(R.string.msg_not_lookup_yet), ShadowToast.getTextOfLatestToast());
        WordDao history = WordDaoFactory.create(activity, "dict.db", "tb_history");
        // Rows go straight into the table; switching tabs away and back makes the history screen
        // read them again.
        history.insert(new WordEntry(1, "apple", "μήλο"));
        history.insert(new WordEntry(13, "tree", "δέντρο"));
        tap(activity, R.id.dictionary_view_tab);
        tap(activity, R.id.history_view_tab);
        waitFor(() -> rows(activity) == 2);
        // Newest first, so tree, inserted last, sits at position 1.
        assertEquals("tree", wordAt(activity, 1));
        list(activity).performItemClick(null, 0, 0);
        // Clicks on the header and footer positions must show no meaning.
        list(activity).performItemClick(null, 3, 0);
        assertEquals("", shownMeaning(activity));
        clickRow(activity, 2);
        assertTrue(shownMeaning(activity).contains("μήλο"));

        pickMenuItem(activity, R.id.menu_clear_all);
        answerYes();
        // After confirming, clear-all empties both the list and the table.
        assertEquals(0, rows(activity));
        assertTrue(history.getAll().isEmpty());
    }

    @Test
    public void wordbookShowsMeaningDeletesOneAndRemovesAll() throws Exception {
        installDictionaries();
        TuDienActivity activity = launch().get();
        tap(activity, R.id.my_wordbook_view_tab);
        assertEquals(activity.getString(R.string.msg_not_save_word_yet), ShadowToast.getTextOfLatestToast());
        WordDao saved = WordDaoFactory.create(activity, "dict.db", "tb_saved");
        saved.insert(new WordEntry(5, "city", "πόλη"));
        saved.insert(new WordEntry(6, "dog", "σκύλος"));
        saved.insert(new WordEntry(7, "friend", "φίλος"));
        tap(activity, R.id.dictionary_view_tab);
        tap(activity, R.id.my_wordbook_view_tab);
        waitFor(() -> rows(activity) == 3);
        ListView list = list(activity);
        list.performItemClick(null, 0, 0);
        // With 3 rows, positions 0 and 4 are header and footer. Newest first puts city, inserted
        // first, at row 3.
        list.performItemClick(null, 4, 0);
        assertEquals("", shownMeaning(activity));
        clickRow(activity, 3);
        assertTrue(shownMeaning(activity).contains("πόλη"));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 0);
        // A long press on the footer opens no dialog, so the latest dialog is still the same
        // instance.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // A long press on row 1 asks to delete friend, and yes removes it from both the list and
        // the table.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        answerYes();
        assertEquals(2, rows(activity));
        assertEquals(2, saved.getAll().size());

        pickMenuItem(activity, R.id.menu_remove_all);
        answerYes();
        assertEquals(0, rows(activity));
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void rotationLaysEachScreenOutAgain() throws Exception {
        installDictionaries();
        ActivityController<TuDienActivity> controller = launch();
        TuDienActivity activity = controller.get();
        for (int tab : new int[]{R.id.dictionary_view_tab, R.id.history_view_tab, R.id.my_wordbook_view_tab}) {
            tap(activity, tab);
            RuntimeEnvironment.setQualifiers("land");
            // assertSame shows the activity handles the configuration change in place rather than
            // being recreated.
            controller.configurationChange();
            idle();
            assertSame(activity, controller.get());
            View main = activity.findViewById(R.id.main_layout);
            assertEquals(R.drawable.bg_lanscape_bottom, shadowOf(main.getBackground()).getCreatedFromResId());
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // In landscape the list takes 42% of the screen width, truncated: a width of 480 gives
            // 201.
            assertEquals((int) (width * 0.42), list(activity).getLayoutParams().width);

            RuntimeEnvironment.setQualifiers("port");
            controller.configurationChange();
            idle();
            assertEquals(R.drawable.bg_bottom, shadowOf(main.getBackground()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_view_tab).getVisibility());
        // After the last switch back to portrait, the tab bar is visible and the top bar has its
        // background.
        assertEquals(R.drawable.bg_top, shadowOf(((View) activity.findViewById(R.id.changeDict).getParent()).getBackground()).getCreatedFromResId());
    }

    /** Taps a row and waits until its meaning has been shown. */
    private static void clickRow(TuDienActivity activity, int position) {
        ListView list = list(activity);
        WebView webView = activity.findViewById(R.id.webview_content);
        // The wait compares this object by identity, not by text, to spot a new load.
        Object shown = shadowOf(webView).getLastLoadDataWithBaseURL();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != shown);
    }

    private static List<WordEntry> history(TuDienActivity activity) {
        try {
            // A DatabaseException becomes a test failure, letting waitFor lambdas call this
            // helper.
            return WordDaoFactory.create(activity, "dict.db", "tb_history").getAll();
        } catch (DatabaseException e) {
            throw new AssertionError(e);
        }
    }

}
