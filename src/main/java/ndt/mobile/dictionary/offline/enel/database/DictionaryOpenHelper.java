/*
 * Manages one SQLite dictionary file and caches its open handle in a field that both getters reuse
 * while it stays open. The writable path opens through the app context and, in one transaction,
 * creates the tables on a version-0 file or drops and rebuilds them on any other version. The
 * readable path tries writable first, then falls back to a read-only open that demands version 1.
 * An opening flag makes re-entrant calls fail, and the getters are synchronized.
 */
package ndt.mobile.dictionary.offline.enel.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import ndt.mobile.dictionary.offline.enel.common.AppLog;

public class DictionaryOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final SQLiteDatabase.CursorFactory cursorFactory = null;
    private SQLiteDatabase database = null;
    private final Context context;

    private String path = null;
    private String databaseName = null;
    /**
     * True only while an open is in progress, so onCreate, onUpgrade or onOpen calling back into a
     * getter gets IllegalStateException.
     */
    private boolean opening = false;

    public DictionaryOpenHelper(final Context context) {
        super(context, "dict.db", null, DATABASE_VERSION);
        this.context = context;
        this.databaseName = "dict.db";
    }

    public DictionaryOpenHelper(final Context context, final String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.context = context;
        this.databaseName = databaseName;
        // Resolves to <external storage>/Android/data/<package>/dicts/<databaseName>; for "en.db"
        // the path ends in .../dicts/en.db, and both getters open that file.
        this.path = Environment.getExternalStorageDirectory().toString() + File.separator + String.format("Android/data/%s/dicts", context.getPackageName()) + File.separator + databaseName;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        // The argument is a file name placed in the same dicts folder, not a full path.
        this.path = Environment.getExternalStorageDirectory().toString() + File.separator + String.format("Android/data/%s/dicts", context.getPackageName()) + File.separator + path;
    }

    public synchronized SQLiteDatabase openReadOnly(String aPath) {
        SQLiteDatabase newDatabase = null;
        try {
            opening = true;
            newDatabase = SQLiteDatabase.openDatabase(aPath, cursorFactory, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            int version = newDatabase.getVersion();
            // A read-only handle cannot run onCreate or onUpgrade, so any version other than 1,
            // including 0 for a fresh file, is rejected.
            if (version != DATABASE_VERSION) {
                throw new SQLiteException("Can't upgrade read-only database from version " + newDatabase.getVersion() + " to " + DATABASE_VERSION + ": " + aPath);
            }

            onOpen(newDatabase);

            database = newDatabase;
            return database;
        } finally {
            opening = false;
            // Closes the new handle only when it was not stored, which happens after a version
            // mismatch or an onOpen failure.
            if (newDatabase != null && newDatabase != database) newDatabase.close();
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (database != null && database.isOpen())
            return database;

        if (opening)
            throw new IllegalStateException("getReadableDatabase called recursively");

        try {
            // Writable is tried first, so callers asking for reads usually get a writable handle.
            return getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.errorWithCause("Dictionary.DataBase", "Couldn't open " + path + " for writing (will try read-only):", e);
        }

        // The stored read-only handle fails the isReadOnly check, so a later getWritableDatabase
        // call replaces it.
        return openReadOnly(path);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }

        if (opening) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        // Keeps the old handle locked while its replacement opens; it is unlocked on both the
        // failure and success paths.
        if (database != null)
            database.setLockingEnabled(true);
        SQLiteDatabase db = null;
        try {
            opening = true;
            db = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, cursorFactory);
            int version = db.getVersion();
            if (version != DATABASE_VERSION) {
                // Schema work and the version stamp commit together, so a failure leaves the file
                // at its old version and it is retried on the next open.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, DATABASE_VERSION);
                    }

                    db.setVersion(DATABASE_VERSION);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
        } catch (Throwable e) {
            opening = false;
            if (database != null) {
                database.setLockingEnabled(false);
            }

            if (db != null) {
                db.close();
            }
            // Rethrows the original error after state is restored, leaving the previous handle in
            // place.
            throw e;
        }

        opening = false;
        // To get here the earlier handle was either closed or read-only; it is closed and then
        // replaced.
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignored) {}
            database.setLockingEnabled(false);
        }
        database = db;
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created only when databaseName is the same reference as the "dict.db"
        // literal, as the one-argument constructor sets it; otherwise the file gets no tables.
        if (databaseName != "dict.db")
            return;

        AppLog.debug("Dictionary.DataBase", "Create db");

        final String createDictionaryTable = "CREATE TABLE tb_dictionary (" +
                "id INTEGER PRIMARY KEY," +
                "word TEXT," +
                "content BLOB);";
        db.execSQL(createDictionaryTable);


        final String createWordHistoryTable = "CREATE TABLE tb_history (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id INTEGER KEY," +
                "word TEXT," +
                "content BLOB);";
        db.execSQL(createWordHistoryTable);

        final String createSavedTable = "CREATE TABLE tb_saved (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id INTEGER KEY," +
                "word TEXT," +
                "content BLOB);";
        db.execSQL(createSavedTable);

        AppLog.info("Dictionary.DataBase", "Tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all dictionary, history and saved rows.
        try {
            final String dropTableDictionary = "DROP TABLE IF EXISTS tb_dictionary";
            db.execSQL(dropTableDictionary);

            final String dropTableHistory = "DROP TABLE IF EXISTS tb_history";
            db.execSQL(dropTableHistory);

            final String dropTableSaved = "DROP TABLE IF EXISTS tb_saved";
            db.execSQL(dropTableSaved);

            onCreate(db);
        }
        catch (SQLException e) {
            AppLog.error("Dictionary.DataBase", "Some thing wrong with db");
        }
    }
}
