package com.melvitro.helper;

/**
 * Told when a forward queue group has new entries, so that its forward manager sends them.
 */
public interface AdapterHelperListener {

	public void notifyForwardManag(String threadGroup);
}
