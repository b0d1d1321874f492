/*
 * Contract for storing word entries: list them, insert one, delete by id or all, and check whether
 * an entry is present; every method may throw DatabaseException.
 */
package ndt.mobile.dictionary.offline.enel.database;

import java.util.List;

import ndt.mobile.dictionary.offline.enel.error.DatabaseException;

import ndt.mobile.dictionary.offline.enel.model.WordEntry;

public interface WordDao {
	List<WordEntry> getAll() throws DatabaseException;
	void insert(final WordEntry entry) throws DatabaseException;
	boolean deleteById(int id) throws DatabaseException;
	boolean deleteAll() throws DatabaseException;
	boolean contains(WordEntry word) throws DatabaseException;
}
