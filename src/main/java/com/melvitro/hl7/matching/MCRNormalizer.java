package com.melvitro.hl7.matching;

import java.text.Normalizer;

/**
 * Normalizes names before they are matched: umlauts written out, other accents removed, white space folded.
 */
public class MCRNormalizer {

	public static String normalizeString(String s) {
		s = s.replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue").replace("\u00c4", "Ae")
				.replace("\u00d6", "Oe").replace("\u00dc", "Ue").replace("\u00df", "ss");
		s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return s.replaceAll("\\s+", " ");
	}
}
