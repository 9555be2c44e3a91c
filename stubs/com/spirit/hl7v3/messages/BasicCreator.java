/* Stand-in for the maker's com.spirit.hl7v3.messages (not served): only what this project calls. */
package com.spirit.hl7v3.messages;

import com.spirit.hl7v3.ws.common.II;

import java.util.UUID;

/** Common parts of the v3 message creators. */
public class BasicCreator {

	/** A new message id: a random UUID as root, no extension. */
	public static II generateUniqueUUID() {
		II ii = new II();
		ii.setRoot(UUID.randomUUID().toString());
		return ii;
	}
}
