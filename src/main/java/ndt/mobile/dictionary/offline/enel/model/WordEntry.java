package ndt.mobile.dictionary.offline.enel.model;

/**
 * One dictionary entry: its id in the dictionary file, the headword and its HTML meaning.
 */
public class WordEntry {
	/**
	 * All fields are set once in the constructor and no setter changes them later.
	 */
	private int id;
	private String word;
	private String content;

	public WordEntry(int id, String word, String content) {
		this.id = id;
		this.word = word;
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public String getWord() {
		return word;
	}

	public String getContent() {
		return content;
	}
}
