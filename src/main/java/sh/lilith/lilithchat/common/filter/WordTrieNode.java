/*
 * One node of a character trie: children are keyed by single-character strings, and endOfWord
 * marks that the path from the root spells a complete word.
 */
package sh.lilith.lilithchat.common.filter;

import java.util.HashMap;
import java.util.Map;

class WordTrieNode {
	boolean endOfWord;
	Map<String, WordTrieNode> children = new HashMap<String, WordTrieNode>();

	void insert(String word) {
		// Null or empty words are ignored; inserting a duplicate only marks its last node again.
		if (word == null || word.length() == 0)
			return;

		WordTrieNode cur = this;
		for (int i = 0; i < word.length(); i++) {
			String key = String.valueOf(word.charAt(i));
			if (cur.children.get(key) != null) {
				cur = cur.children.get(key);
			} else {
				WordTrieNode next = new WordTrieNode();
				cur.children.put(key, next);

				cur = next;
			}
		}

		cur.endOfWord = true;
	}
}
