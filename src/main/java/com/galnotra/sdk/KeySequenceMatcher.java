/*
 * Base for matchers that hold an expected sequence of event pairs. Subclasses decide in matches
 * how observed pairs compare to that sequence.
 */
package com.galnotra.sdk;

import android.util.Pair;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class KeySequenceMatcher<T extends InputEvent, S extends Object> {
	protected final List<Pair<T, S>> sequence = new ArrayList<>();

	public KeySequenceMatcher(Pair<T, S>... seqs) {
		// Null or empty input leaves the sequence empty, so hasSequence returns false.
		if ((seqs != null) && (seqs.length > 0)) {
			int length = seqs.length;

			for (int i = 0; i < length; i++) {
				sequence.add(seqs[i]);
			}
		}
	}

	public boolean hasSequence() {
		return !this.sequence.isEmpty();
	}

	public abstract boolean matches(List<Pair<T, S>> events);
}
