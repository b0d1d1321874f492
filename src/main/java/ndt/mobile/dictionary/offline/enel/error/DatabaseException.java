/*
 * Checked exception declared by the word store calls that the fragments catch.
 */
package ndt.mobile.dictionary.offline.enel.error;

public class DatabaseException extends Exception {
	
}
