/*
 * Callbacks reporting success or error exit codes, plus error and info text.
 */
package com.melvitro.hl7.util.forwardQ;

public interface RunntimeExecListener {

    void errorExit(int exit);
    void successExit(int exit);
    void error(String err);
    void info(String msg);

}
