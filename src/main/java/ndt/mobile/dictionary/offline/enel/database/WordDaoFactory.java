/*
 * Builds a SQLite-backed word DAO for a given database file name and table.
 */
package ndt.mobile.dictionary.offline.enel.database;

import android.content.Context;

public class WordDaoFactory {
    public static WordDao create(Context context, String databaseName, String table) {
        return new SqliteWordDao(context, databaseName, table);
    }
}
