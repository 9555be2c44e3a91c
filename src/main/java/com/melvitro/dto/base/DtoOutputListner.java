package com.melvitro.dto.base;

import java.util.logging.Level;

/**
 * Receives the lines that the DTO layer and the forward queue log (the SQL it runs, the answers it checks).
 */
public interface DtoOutputListner {

	public boolean shouldLog(Level level);

	public void fine(String msg);

	public void info(String msg);

	public void error(String msg);
}
