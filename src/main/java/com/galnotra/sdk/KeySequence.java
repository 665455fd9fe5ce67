/*
 * Checks whether the most recent events end with a fixed list of key values. Only the Integer half
 * of each pair is compared; the event half of expected entries is left null.
 */
package com.galnotra.sdk;

import android.util.Pair;
import android.view.KeyEvent;

import java.util.List;

public class KeySequence extends KeySequenceMatcher<KeyEvent, Integer> {
	private static final Pair<KeyEvent, Integer>[] toPairs(int... keys) {
		if (keys == null) {
			return null;
		}

		Pair[] result = new Pair[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			result[i] = new Pair(null, Integer.valueOf(keys[i]));
		}
		return result;
	}

	public KeySequence(int... keys) {
		super(toPairs(keys));
	}

	@Override
	public boolean matches(List<Pair<KeyEvent, Integer>> events) {
		// An empty expected sequence, a null list, or fewer events than expected entries can never
		// match.
		if ((this.sequence.isEmpty()) || (events == null) || (events.size() < this.sequence.size())) {
			return false;
		}

		// With 10 events and a sequence of 8, comparison starts at index 2. Each match advances
		// start, so 8 matches reach 10 and the method returns true; any mismatch stops early and
		// leaves start below the size.
		int size = events.size();
		// compare the expected sequence against the most recent events
		int start = size - this.sequence.size();

		for (Pair si : this.sequence) {
			if (si == null) {
				break;
			}

			Pair ei = events.get(start);
			if ((ei != null) && (((Integer) si.second).intValue() == ((Integer) ei.second).intValue())) {
				++start;
			} else {
				break;
			}
		}

		if (start >= events.size()) {
			return true;
		}

		return false;
	}
}
