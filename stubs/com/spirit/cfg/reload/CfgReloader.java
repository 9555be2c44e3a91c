/* Stand-in for the maker's com.spirit.cfg.reload (not served): only what this project calls. */
package com.spirit.cfg.reload;

import com.spirit.cfg.reload.define.ReloadStatus;

/** Reloads the configuration of a named part of the program. */
public interface CfgReloader {

	ReloadStatus cfgReload();

	String getName();
}
