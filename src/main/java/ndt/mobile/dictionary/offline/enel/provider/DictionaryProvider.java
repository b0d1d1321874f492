package ndt.mobile.dictionary.offline.enel.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ndt.mobile.dictionary.offline.enel.database.DictionaryOpenHelper;
import ndt.mobile.dictionary.offline.enel.common.AppLog;
import ndt.mobile.dictionary.offline.enel.common.Constants;

public class DictionaryProvider extends ContentProvider {
	
	public static final Uri contentUri = 
			Uri.parse("content://ndt.mobile.dictionary.offline.enel.provider.Dictionaries/dictionaries");
	
	private static final UriMatcher uriMatcher;
	private static final HashMap<String, String> projectionMap;

	private DictionaryOpenHelper dbHelper;
	
	SQLiteDatabase database;
	
	private String tableName = "tb_dictionary";
	private String currentDictionary = null;
	
	/**
	 * Returns one shared handle and reopens only when the dictionary name changes, so callers must
	 * not close it. Every open goes through the helper, a switch closing the previous handle first;
	 * both create the word and id indexes, which the prefix range queries on word depend on.
	 */
	private SQLiteDatabase openDatabase(String dicName){
		if(database == null){
			dbHelper.setPath(dicName);
			database = dbHelper.getReadableDatabase();
			
			String createIndex = "CREATE INDEX IF NOT EXISTS word_index ON tb_dictionary (word ASC)";
			database.execSQL(createIndex);
			
			createIndex = "CREATE INDEX IF NOT EXISTS id_index ON tb_dictionary (id ASC)";
			database.execSQL(createIndex);
			
		}else if(currentDictionary == null || !currentDictionary.equals(dicName)){
			database.close();
			dbHelper.setPath(dicName);
			database = dbHelper.getReadableDatabase();
			
			String createIndex = "CREATE INDEX IF NOT EXISTS word_index ON tb_dictionary (word ASC)";
			database.execSQL(createIndex);
			
			createIndex = "CREATE INDEX IF NOT EXISTS id_index ON tb_dictionary (id ASC)";
			database.execSQL(createIndex);
		}
		
		// Recorded after opening so the next call with the same name reuses the handle without
		// touching the helper.
		currentDictionary = dicName;
		
		return database;
	}
	
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Segment 1 is always the dictionary name and segment 3 the key, which is why the CRUD
		// methods read getPathSegments().get(1) and get(3).
		uriMatcher.addURI("ndt.mobile.dictionary.offline.enel.provider.Dictionaries", "dictionaries/*/list", 0);//wordlist gets all the words
		uriMatcher.addURI("ndt.mobile.dictionary.offline.enel.provider.Dictionaries", "dictionaries/*/list/*", 1);//wordlist filtered with a prefix
		// The "#" pattern is added before "*" so numeric keys match as ids; any other key falls
		// through to lookup by word.
		uriMatcher.addURI("ndt.mobile.dictionary.offline.enel.provider.Dictionaries", "dictionaries/*/one/#", 2);//word to show details by id
		uriMatcher.addURI("ndt.mobile.dictionary.offline.enel.provider.Dictionaries", "dictionaries/*/one/*", 3);//word to show details by word
		
		projectionMap = new HashMap<String, String>();
		projectionMap.put("id", "id");
		projectionMap.put("word", "word");
		projectionMap.put("content", "content");
	}
			
	/**
	 * An empty or null prefix yields the plain list URI, e.g. buildListUri("en", "ab") gives
	 * ".../dictionaries/en/list/ab" and buildListUri("en", "") gives ".../dictionaries/en/list".
	 */
	public static final Uri buildListUri(String dicName, String prefix){

		Uri newUri;

		if(prefix == null || "".equals(prefix))
			newUri = Uri.parse(contentUri.toString() + "/" + dicName + "/list");
		else
			newUri = Uri.parse(contentUri.toString() + "/" + dicName + "/list/" + prefix);
		
		return newUri;
	}
	
	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		
		// Opens the database of the dictionary named in the URI.
		database = openDatabase(uri.getPathSegments().get(1));
		
		String finalWhere;

		int count = 0;

		// Does the delete based on the incoming URI pattern.
		switch (uriMatcher.match(uri)) {

		case 0:
		case 1:
			// Deletes the word or words that match the selection criteria.
			count = database.delete(tableName, 
									where, 
									whereArgs);
			break;

		case 2:
			// The id segment is concatenated unquoted; the matcher only lets digits reach this
			// case.
			finalWhere = 
					"id = " + uri.getPathSegments().get(3);

			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = database.delete(tableName, 
									finalWhere,
									whereArgs);

			break;

		case 3:
			// The word is escaped into a quoted SQL literal, so whereArgs bind only placeholders
			// inside the caller's where.
			finalWhere = "word = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = database.delete(tableName, 
									finalWhere,
									whereArgs);
			break;
		
			default:  
				throw new IllegalArgumentException("Unknown URI: " + uri);

		}
		// Gets a handle to the content resolver object for the current context.
		Context ctx = getContext();
		
		ContentResolver contentResolver = ctx.getContentResolver();

		// Observers of exactly this URI are told of the change even when count is 0.
		contentResolver.notifyChange(uri, null);
		
		// Returns the number of rows deleted.
		return count;
	}

    @Override
    public String getType(Uri uri) {

        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (uriMatcher.match(uri)) {

            case 0:
            case 1:
                return "ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist";
            case 2:
            case 3:
                return "ndt.android.cursor.item/ndt.mobile.dictionaries.word";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
	
    @Override
	public Uri insert(Uri uri, ContentValues values) {
	
		return null;
	}

    /**
     * Initializes the provider. Creates a new instance of the database helper
     */
    @Override
    public boolean onCreate() {

        // Creates a new helper object. The database itself isn't opened until
        // something tries to access it.
        dbHelper = new DictionaryOpenHelper(getContext());

        return true;  
    }

	/**
	 * Every match returns columns _id, word and content, with id aliased to _id because cursor
	 * adapters require that name.
	 */
	@Override
	public synchronized Cursor query(	Uri uri, 
							String[] projection, 
							String selection,
							String[] selectionArgs, 
							String sortOrder) {

		
		AppLog.info(Constants.packageName, "uri: " + uri.toString());

		StringBuilder sqlBuilder = new StringBuilder();
		
		switch (uriMatcher.match(uri)) {

            case 0:
    			// Words starting from the prefix given in the projection
            	AppLog.info(Constants.packageName, "sUriMatcher.match(uri): " + uriMatcher.match(uri));
            	
            	// Pattern 0 takes the start word from projection[0], so callers must pass a
            	// non-null projection with at least one element. Results are the first 15 words
            	// sorting at or after it, not only true prefix matches.
            	sqlBuilder
            		.append("select id as _id, word, content from ")
            		.append(tableName)
            		.append(" where ")
            		.append("word")
            		.append(" >= ")
            		.append(DatabaseUtils.sqlEscapeString(String.valueOf(projection[0])))
            		.append(" limit ").append("0").append(",").append(15);
                break;
            case 1:
    			// Words starting from the prefix given in the URI
            	AppLog.info(Constants.packageName, "sUriMatcher.match(uri): " + uriMatcher.match(uri));
            	
            	// For pattern 1 the last segment is the prefix, e.g. ".../list/ab" returns up to
            	// 15 words from "ab" onward.
            	String prefix = uri.getLastPathSegment();
            	
            	sqlBuilder
            		.append("select id as _id, word, content from ")
            		.append(tableName)
            		.append(" where ")
            		.append("word")
            		.append(" >= ")
            		.append(DatabaseUtils.sqlEscapeString(prefix))
            		.append(" limit ").append("0").append(",").append(15);
                break;
            case 2:
            	String id = uri.getLastPathSegment();
            	
            	AppLog.info(Constants.packageName, "id: " + id);
            	AppLog.info(Constants.packageName, "sUriMatcher.match(uri): " + uriMatcher.match(uri));
            	
            	sqlBuilder.append("select id as _id, word, content from ")
            		.append(tableName).append(" where ").
            		append("id").append(" = '").append(id).append("'");
                break;
            case 3:
            	String word = uri.getLastPathSegment();
            	
            	AppLog.info(Constants.packageName, "id: " + word);
            	AppLog.info(Constants.packageName, "sUriMatcher.match(uri): " + uriMatcher.match(uri));
            	
            	sqlBuilder.append("select id as _id, word, content from ")
		            	.append(tableName).append(" where ").
		            	append("word").append(" = ").append(DatabaseUtils.sqlEscapeString(word));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

		}
		
		String sql = sqlBuilder.toString();

		// The dictionary is opened only after the SQL is built, so an unknown URI throws before
		// any database is touched.
		database = openDatabase(uri.getPathSegments().get(1));//dictionary name position in uri
		
		Cursor cursor=null;
		
		// A transaction already open on the shared handle makes this query return null, so callers
		// must handle a null cursor.
		if(database.inTransaction()){
			return null; 
		}
		
		database.beginTransaction();
		
		try{
			AppLog.debug("Dictionary.DataBase", "Start query: " + sql);
			// rawQuery's cursor is lazy; rows are read when the caller moves it, after this
			// transaction has ended.
			cursor = database.rawQuery(sql, null);
			AppLog.debug("Dictionary.DataBase", "End query: " + sql);
			
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
			AppLog.debug("Dictionary.DataBase", "Ended");
		}
		
		return cursor;
	}
	
	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		
		// Opens the database of the dictionary named in the URI.
		database = openDatabase(uri.getPathSegments().get(1));//dictionary name position in uri
		
		String finalWhere;

		int count;

		// Does the update based on the URI pattern.
		switch (uriMatcher.match(uri)) {

		// Only the whole-list and by-id patterns accept updates; the prefix and by-word URIs
		// throw.
		case 0:
			count = database.update(tableName, 
								  values, 
								  where,
								  whereArgs);
			break;

		case 2:

			finalWhere = "id = " + uri.getPathSegments().get(3);

			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = database.update(	tableName,  
										values, 
										finalWhere,
										whereArgs);

			break;

		default:  throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
