package ndt.mobile.dictionary.offline.enel.database;

import java.util.List;

import ndt.mobile.dictionary.offline.enel.model.WordEntry;

/**
 * Persistence contract for WordEntry rows kept in one table.
 */
public interface WordDao {
	List<WordEntry> getAll();
	void insert(final WordEntry wordSqlEntry);
	boolean deleteById(int id);
	boolean deleteAll();
	boolean contains(WordEntry word);
}
