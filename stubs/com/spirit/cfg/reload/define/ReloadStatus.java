/* Stand-in for the maker's com.spirit.cfg.reload (not served): only what this project calls. */
package com.spirit.cfg.reload.define;

public enum ReloadStatus {
	SUCCESS, FAILED
}
