/*
 * Drives the dictionary content provider through the app's ContentResolver on the installed sample
 * files. List URIs return words in order from a start text. Item URIs under one/ find a word by
 * numeric id or by the word itself. Update and delete act only on the file named in the path.
 */
package ndt.mobile.dictionary.offline.enel;

import static ndt.mobile.dictionary.offline.enel.AppDriver.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.offline.enel.provider.DictionaryProvider;

@RunWith(RobolectricTestRunner.class)
public class DictionaryProviderTest {

    /**
     * Item URI prefix for the English file; an id or a word is appended to it.
     */
    private static final String ONE = DictionaryProvider.contentUri + "/enel.dict/one/";

    private final ContentResolver resolver = app().getContentResolver();

    @Test
    public void listsLooksUpUpdatesAndDeletesWords() throws Exception {
        installDictionaries();
        // Here the start text travels in the projection. The list begins at cat and runs on past
        // the c words, as dog shows.
        assertEquals(List.of("cat", "city", "dog"), words(resolver.query(DictionaryProvider.buildListUri("enel.dict", ""), new String[]{"c"}, null, null, null)).subList(0, 3));
        // A list starts at the text and continues in order, so from s it gives sea, sun, tree and
        // water, not only words beginning with s.
        assertEquals(List.of("sea", "sun", "tree", "water"), words(resolver.query(DictionaryProvider.buildListUri("enel.dict", "s"), new String[]{"s"}, null, null, null)));
        assertEquals(List.of("bread"), words(resolver.query(Uri.parse(ONE + "3"), null, null, null, null)));
        // Looks the item up by word: its _id is 6, and column 2 holds the meaning as UTF-8 bytes.
        Cursor dog = resolver.query(Uri.parse(ONE + "dog"), null, null, null, null);
        assertTrue(dog.moveToFirst());
        assertEquals(6, dog.getInt(dog.getColumnIndexOrThrow("_id")));
        assertTrue(new String(dog.getBlob(2), "UTF-8").contains("σκύλος"));

        assertEquals("ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist", resolver.getType(DictionaryProvider.buildListUri("enel.dict", "a")));
        assertEquals("ndt.android.cursor.item/ndt.mobile.dictionaries.word", resolver.getType(Uri.parse(ONE + "dog")));

        ContentValues values = new ContentValues();
        values.put("word", "doggy");
        // Updating id 6 renames dog to doggy, so the delete must use the new word; afterward id 6
        // is gone.
        assertEquals(1, resolver.update(Uri.parse(ONE + "6"), values, null, null));
        assertEquals(1, resolver.delete(Uri.parse(ONE + "doggy"), null, null));
        assertEquals(List.of(), words(resolver.query(Uri.parse(ONE + "6"), null, null, null, null)));
    }

    @Test
    public void listHoldsFifteenWordsAtMost() throws Exception {
        installDictionaries();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dicts(), "enel.dict").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < 6; i++) {
            // Six extra rows that sort after every sample word, giving 20 in all.
            db.execSQL("INSERT INTO tb_dictionary (word, content) VALUES (?, ?)", new Object[]{"zebra" + i, new byte[0]});
        }
        db.close();
        List<String> words = words(resolver.query(DictionaryProvider.buildListUri("enel.dict", ""), new String[]{""}, null, null, null));
        // The 14 sample words and zebra0 fill the 15 rows, and zebra1 to zebra5 are cut off.
        assertEquals(15, words.size());
        assertEquals("zebra0", words.get(14));
    }

    @Test
    public void whereClausesNarrowByIdAndByList() throws Exception {
        installDictionaries();
        ContentValues values = new ContentValues();
        values.put("word", "x");
        // The caller's where clause joins the id in the path. Id 6 is dog, not cat, so nothing
        // changes.
        assertEquals(0, resolver.update(Uri.parse(ONE + "6"), values, "word = ?", new String[]{"cat"}));
        assertEquals(0, resolver.delete(Uri.parse(ONE + "dog"), "id = ?", new String[]{"4"}));
        // A delete on a list URI applies the where clause, here removing tree and water; an update
        // on a list URI is refused.
        assertEquals(2, resolver.delete(DictionaryProvider.buildListUri("enel.dict", ""), "word >= ?", new String[]{"t"}));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(DictionaryProvider.buildListUri("enel.dict", "a"), values, null, null));
        // With a null projection the start text comes from the URI.
        assertEquals(List.of("sea", "sun"), words(resolver.query(DictionaryProvider.buildListUri("enel.dict", "s"), null, null, null, null)));
    }

    @Test
    public void secondDictionaryIsIndexedAndWritable() throws Exception {
        installDictionaries();
        // Changes to elen.dict leave enel.dict's id 1 untouched.
        assertEquals(List.of("apple"), words(resolver.query(Uri.parse(ONE + "1"), null, null, null, null)));
        String elen = DictionaryProvider.contentUri + "/elen.dict/one/";
        ContentValues values = new ContentValues();
        values.put("word", "ήλιε");
        assertEquals(1, resolver.update(Uri.parse(elen + "1"), values, null, null));
        assertEquals(1, resolver.delete(Uri.parse(elen + "ήλιε"), null, null));
        assertEquals(List.of("apple"), words(resolver.query(Uri.parse(ONE + "1"), null, null, null, null)));
    }

    @Test
    public void unknownUriRefusedBeforeAnyDatabaseOpens() {
        Uri unknown = Uri.parse(DictionaryProvider.contentUri + "/enel.dict/all");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, new String[]{""}, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // Query and getType throw for a path the provider does not match, and the missing file
        // shows that no database was opened or created.
        assertFalse(new File(dicts(), "enel.dict").exists());
    }

    private static List<String> words(Cursor cursor) {
        List<String> words = new ArrayList<>();
        while (cursor.moveToNext()) {
            words.add(cursor.getString(cursor.getColumnIndexOrThrow("word")));
        }
        cursor.close();
        return words;
    }
}
