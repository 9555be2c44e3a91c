/* Stand-in for the maker's com.spirit.translog (not served): only what this project calls. */
package com.spirit.translog.log.obj;

/** Level at which a content goes to the transaction log; named as log4j's levels (OFF: not filtered out). */
public enum STLLevel {
	OFF
}
