/*
 * Masks blacklisted words in text with "***", using a character trie loaded from a raw resource.
 * The holder class builds the singleton on the first getInstance call. filter walks the trie from
 * each position, replaces the longest complete word found along that path, and restarts from
 * position 0 after every replacement.
 */
package sh.lilith.lilithchat.common.filter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;

public class SensitiveWordFilter {

	private WordTrieNode root;

	private static class SingletonHolder {
		private static final SensitiveWordFilter INSTANCE = new SensitiveWordFilter();
	}

	private SensitiveWordFilter() {
		Context context = LilithChatInternal.getContext();
		// The trie is built only when a context is available.
		if (context != null) {
			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(context.getResources()
								.openRawResource(R.raw.black)));
				root = new WordTrieNode();
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() == 0)
						continue;
					root.insert(line);
				}
			} catch (Exception ex) {
				// A read failure drops any words already loaded and leaves an empty trie, so
				// nothing is masked.
				root = new WordTrieNode();
			}
		}
	}

	public final static SensitiveWordFilter getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public String filter(String text) {
		if (text == null || text.length() == 0)
			return text;
		
		int p = 0;
		while (p < text.length()) {
			String key = String.valueOf(text.charAt(p));
			WordTrieNode cur = root.children.get(key);
			if (cur == null) {
				p++;
				continue;
			}

			boolean filtered = false;
			// A match on the final character is replaced and returned at once, without a rescan.
			if (text.length() - p == 1) {
				if (cur.endOfWord) {
					return text.substring(0, p) + "***" + text.substring(p + 1);
				}
			} else {
				int q = p + 1;
				// end holds the length of the longest complete word seen so far from p; it is 1
				// when the first character is itself a word.
				int end = cur.endOfWord ? 1 : 0;
				while (q < text.length()) {
					String k = String.valueOf(text.charAt(q));
					if (cur.children.get(k) == null) {
						if (cur.endOfWord) {
							filtered = true;
							text = text.substring(0, p) + "***" + text.substring(q);
							break;
						}

						// With words "ab" and "abcd", text "abcx" records end=2 at "ab", fails at
						// 'x', and becomes "***cx".
						if (end > 0) {
							filtered = true;

							text = text.substring(0, p) + "***"
									+ text.substring(end + p);
							break;
						}

						break;
					}

					cur = cur.children.get(k);
					q++;

					// Look ahead one character: a word is replaced below only if the next
					// character cannot extend the path; otherwise the scan keeps going for a
					// longer match.
					boolean nextIsChild = false;
					if (q < text.length()) {
						String nextKey = String.valueOf(text.charAt(q));
						nextIsChild = cur.children.get(nextKey) != null;
					}

					if (cur.endOfWord) {
						end = q - p;
						if (!nextIsChild) {
							filtered = true;
							text = text.substring(0, p) + "***"
									+ text.substring(end + p);
							break;
						}
					}
				}
				// The text ended inside a longer prefix: the longest complete word still counts.
				if (!filtered && q == text.length() && end > 0) {
					filtered = true;
					text = text.substring(0, p) + "***" + text.substring(end + p);
				}
			}

			// after a replacement the text is scanned again from the start
			if (filtered) {
				p = 0;
				continue;
			}
			
			p++;
		}

		return text;
	}
}
