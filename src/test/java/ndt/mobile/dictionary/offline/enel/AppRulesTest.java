/*
 * Checks rules at the edges of the app, each on a fresh Robolectric app. The cases are the history
 * cap, toggling the dictionary back, reuse of a cached zip, a host built differently, a permission
 * denial without rationale and a failed download.
 */
package ndt.mobile.dictionary.offline.enel;

import static ndt.mobile.dictionary.offline.enel.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import dictionaryhost.DictionaryHost;
import ndt.mobile.dictionary.offline.enel.common.Prefs;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void historyKeepsNewest150() throws Exception {
        installDictionaries();
        WordDao history = WordDaoFactory.create(app(), "dict.db", "tb_history");
        // 152 rows go in before launch. The screen still lists all 152, but afterward the table
        // keeps only 150, newest first: ids 152 down to 3, with 1 and 2 dropped.
        for (int id = 1; id <= 152; id++) {
            history.insert(new WordEntry(id, "word" + id, "meaning"));
        }
        TuDienActivity activity = launch().get();
        tap(activity, R.id.history_view_tab);
        waitFor(() -> rows(activity) == 152);
        List<WordEntry> kept = history.getAll();
        assertEquals(150, kept.size());
        assertEquals(152, kept.get(0).getId());
        assertEquals(3, kept.get(149).getId());
    }

    @Test
    public void greekEnglishChoiceTogglesBackToEnglishGreek() throws Exception {
        installDictionaries();
        // The choice is preset under dict_key before launch, so the Greek list opens first.
        Prefs.putString(app(), "dict_key", "elen.dict");
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14 && wordAt(activity, 1).equals("ήλιος"));
        pickMenuItem(activity, R.id.menu_change_dict);
        waitFor(() -> wordAt(activity, 1).equals("apple"));
        assertEquals(activity.getString(R.string.menu_el_en), shadowOf(activity).getOptionsMenu().findItem(R.id.menu_change_dict).getTitle());
        // Switching writes the new file name back under the same key.
        assertEquals("enel.dict", Prefs.getString(app(), "dict_key"));
    }

    @Test
    public void cachedZipOfExpectedSizeIsUnzippedWithoutNetwork() throws Exception {
        networkOff();
        grantStorage();
        // A cached zip of exactly the expected size is unzipped with no network at all.
        writeZipOfSize(new File(dicts().getParentFile(), "tmp/enel.zip"), 2928845);
        TuDienActivity activity = launch().get();
        waitFor(() -> rows(activity) == 14);
    }

    @Test
    public void downloadWithoutContentLengthListsWords() throws Exception {
        grantStorage();
        // The host is built with a second argument of false, and the test still expects all 14
        // words listed.
        DictionaryHost host = new DictionaryHost(SAMPLE_ZIP.getParentFile(), false);
        try {
            TuDienActivity activity = launch().get();
            waitFor(() -> rows(activity) == 14);
        } finally {
            host.stop();
        }
    }

    @Test
    public void denialWithoutRationaleAsksNoMore() {
        // No rationale flag is set, so no further request is expected after the denial.
        TuDienActivity activity = launch().get();
        answerPermission(shadowOf(activity), PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void failedDownloadShowsErrorDialog() throws Exception {
        grantStorage();
        // An empty folder gives the host nothing to serve. The download fails, the error dialog
        // shows and no dictionary file is left.
        DictionaryHost host = new DictionaryHost(Files.createTempDirectory("empty").toFile());
        try {
            TuDienActivity activity = launch().get();
            waitForDialog(activity, R.string.msg_error_occurred);
            assertFalse(new File(dicts(), "enel.dict").exists());
        } finally {
            host.stop();
        }
    }
}
