package com.melvitro.hl7.matching;

/**
 * Distance of two strings for the matching of patient fields.
 */
public class StringDistance {

	/**
	 * @return the Levenshtein distance: the least number of inserted, deleted or replaced characters that turn s into t
	 */
	public static int LD(String s, String t) {
		// Only two table rows are kept, so memory grows with t alone; LD("kitten", "sitting") is
		// 3.
		int[] previous = new int[t.length() + 1];
		int[] current = new int[t.length() + 1];
		for (int j = 0; j <= t.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= s.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= t.length(); j++) {
				int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		// The last swap leaves the final row in previous.
		return previous[t.length()];
	}
}
