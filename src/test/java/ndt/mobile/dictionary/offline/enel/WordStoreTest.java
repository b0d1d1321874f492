/*
 * Checks the dictionary database layer under Robolectric: DictionaryOpenHelper creates its three
 * tables at version 1 in the dicts folder and refuses a file at another version, and a WordDao
 * over tb_saved matches, deletes and lists words.
 */
package ndt.mobile.dictionary.offline.enel;

import static ndt.mobile.dictionary.offline.enel.AppDriver.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.offline.enel.database.DictionaryOpenHelper;
import ndt.mobile.dictionary.offline.enel.database.WordDao;
import ndt.mobile.dictionary.offline.enel.database.WordDaoFactory;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;

@RunWith(RobolectricTestRunner.class)
public class WordStoreTest {

    @Before
    public void makeDictsFolder() {
        // Each test expects its database files in this folder, so the folder is made before every
        // test; mkdirs leaves an existing folder as it is.
        dicts().mkdirs();
    }

    @Test
    public void freshDictDbGetsItsTables() {
        SQLiteDatabase db = new DictionaryOpenHelper(app(), "dict.db").getReadableDatabase();
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' order by name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // Uses containsAll rather than equals because SQLite's catalog can also list tables that
        // Android adds, such as android_metadata.
        assertTrue(tables.containsAll(List.of("tb_dictionary", "tb_history", "tb_saved")));
        assertEquals(1, db.getVersion());
        assertTrue(new File(dicts(), "dict.db").isFile());
    }

    @Test
    public void dictionaryOfAnotherVersionIsRefused() {
        String path = new File(dicts(), "enel.dict").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Sets user_version to 2, while the helper expects 1 as the previous test checks, so
        // openReadOnly has to throw.
        db.setVersion(2);
        db.close();
        DictionaryOpenHelper helper = new DictionaryOpenHelper(app());
        assertThrows(SQLiteException.class, () -> helper.openReadOnly(path));
    }

    @Test
    public void containsDeletesAndListsNewestFirst() throws Exception {
        WordDao store = WordDaoFactory.create(app(), "dict.db", "tb_saved");
        // On an empty table deleteAll gives false, so its result tells whether any row was
        // removed.
        assertFalse(store.deleteAll());
        store.insert(new WordEntry(7, "friend", "φίλος"));
        store.insert(new WordEntry(1, "apple", "μήλο"));
        // Matching is by id alone: id 7 with another word is found, and id 8 with friend's exact
        // text is not.
        assertTrue(store.contains(new WordEntry(7, "other", "")));
        assertFalse(store.contains(new WordEntry(8, "friend", "φίλος")));

        // The list is newest first: apple, inserted last, is at index 0 and friend is at index 1.
        List<WordEntry> words = store.getAll();
        assertEquals("apple", words.get(0).getWord());
        assertEquals("φίλος", words.get(1).getContent());

        assertTrue(store.deleteById(7));
        // A second delete of id 7 finds no row and gives false.
        assertFalse(store.deleteById(7));
        assertTrue(store.deleteAll());
        assertTrue(store.getAll().isEmpty());
    }
}
