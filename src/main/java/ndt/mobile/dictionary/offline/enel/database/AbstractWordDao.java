/*
 * Base for word DAOs, holding the shared open helper and table name.
 */
package ndt.mobile.dictionary.offline.enel.database;

public abstract class AbstractWordDao implements WordDao {
    protected DictionaryOpenHelper openHelper;
    protected String tableName;
}
