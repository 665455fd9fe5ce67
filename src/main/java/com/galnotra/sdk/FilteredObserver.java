/*
 * Forwards updates whose request code appears in the array given at construction to onMatched or
 * onUnmatched, as chosen by the boolean in results[0].
 */
package com.galnotra.sdk;

import java.util.Map;

public class FilteredObserver extends Observer2 {
	private int[] codes;
	
	public FilteredObserver(int[] codes) {
		this.codes = codes;
	}
	
	@Override
	public final void onUpdate(int requestCode, Object[] results) {
		// A null or empty code array makes this observer ignore every update.
		if (codes == null || codes.length == 0) {
			return;
		}
		
		boolean include = false;
		
		// A linear scan where the first hit breaks out, so duplicate codes in the array do no
		// harm.
		for (int c : codes) {
			if (requestCode == c) {
				include = true;
				break;
			}
		}
		
		if (!include) {
			return;
		}
		
		if (results == null || results.length < 3) {
			return;
		}
		
		boolean status = (Boolean) results[0];
		
		if (status) {
			onMatched(requestCode, (Integer) results[1], (Map) results[2]);
		} else {
			onUnmatched(requestCode, (Integer) results[1], (Map) results[2]);
		}
	}
	
	protected void onMatched(int requestCode, int statusCode, Map<String, String> params) {
		
	}
	
	protected void onUnmatched(int requestCode, int statusCode, Map<String, String> params) {
		
	}
}
