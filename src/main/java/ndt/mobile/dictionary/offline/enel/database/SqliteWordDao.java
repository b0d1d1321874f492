/*
 * Stores word entries in one table of a dictionary database and builds its SQL from the table name
 * and the entry id. Each method gets a handle from the open helper and closes it in finally, so
 * the helper's cached connection is closed after each call and reopened by the next. Content is
 * stored as a BLOB of UTF-8 bytes and turned back into text when read. Read errors are logged and
 * give empty or partial results, while delete errors reach the caller.
 */
package ndt.mobile.dictionary.offline.enel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.common.AppLog;

public class SqliteWordDao extends AbstractWordDao {
    public SqliteWordDao(Context context, String databaseName, String tableName) {
        this.tableName = tableName;
        openHelper = new DictionaryOpenHelper(context, databaseName);
    }

    @Override
    public List<WordEntry> getAll() {
        List<WordEntry> words = new ArrayList<>();
        // Newest first by _id, which tb_history and tb_saved define but tb_dictionary does not.
        String selectAll = "select id, word, content from " + tableName + " order by _id desc";
        AppLog.debug("Dictionary.DataBase", selectAll);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor=null;

        try
        {
            cursor = db.rawQuery(selectAll, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String word = cursor.getString(1);
                byte[] contentBytes = cursor.getBlob(2);
                // Decoded with the platform default charset. A null blob throws here and ends the
                // loop, and the rows read so far are still returned.
                String content = new String(contentBytes);
                words.add(new WordEntry(id, word, content));
            }
        }
        catch (Exception e)
        {
            AppLog.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }

        return words;
    }

    @Override
    public void insert(final WordEntry entry) {
        ContentValues values = new ContentValues();
        // The helper's readable getter tries a writable open first, so inserts work unless it fell
        // back to read-only.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try
        {
            values.put("id", entry.getId());
            values.put("word", entry.getWord());
            values.put("content", entry.getContent().getBytes("UTF-8"));
            long result = db.insert(tableName, null, values);
            AppLog.info("Dictionary.DataBase", "insert ok");
            // SQLiteDatabase.insert signals failure by returning -1 rather than throwing, so the
            // line logged above appears either way.
            if (result == -1) {
                AppLog.error("Dictionary.DataBase", "insert failed");
            }
        } catch (UnsupportedEncodingException e) {
            AppLog.error("Dictionary.DataBase", "insert failed");
            AppLog.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
        } catch (SQLException e) {
            AppLog.error("Dictionary.DataBase", "insert failed");
            AppLog.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    @Override
    public boolean deleteById(int id) {
        boolean result;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try
        {
            // id is not unique in the history and saved tables, so every row sharing it is
            // removed; the result is true when at least one was.
            String where = "id=" + id;
            result = db.delete(tableName, where, null) > 0;
            AppLog.info("Dictionary.DataBase", "delete ok");
        }
        finally
        {
            if(db != null) {
                db.close();
            }
        }
        return result;
    }

    @Override
    public boolean deleteAll() {
        AppLog.info("Dictionary.DataBase", "deleteAllWord");
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try
        {
            // A null where clause deletes every row; the result is true only when delete reports
            // rows removed.
            return db.delete(tableName, null, null) > 0;
        }
        finally {
            if(db != null) {
                db.close();
            }
            AppLog.info("Dictionary.DataBase", "deletedAllWord");
        }
    }

    @Override
    public boolean contains(WordEntry word) {
        // Matches on id alone; the entry's word and content play no part.
        String selectDuplicate = "select id, word, content from " + tableName + " where id = " + word.getId();
        AppLog.debug("Dictionary.DataBase", selectDuplicate);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery(selectDuplicate, null);
            if (cursor.moveToNext()) {
                return true;
            }
        }
        catch (Exception e)
        {
            // A query error is logged and reported as not present.
            AppLog.errorWithCause("Dictionary.DataBase", e.getMessage(), e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }

        return false;
    }
}
