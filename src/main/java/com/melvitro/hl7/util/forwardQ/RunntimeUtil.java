/*
 * Runs an external command and relays its output, either on the caller's thread or on a new
 * background thread. The blocking doExec reads stdout on a helper thread while the calling thread
 * reads stderr, so neither pipe fills and stalls the child. It then waits for the exit code and
 * for the stdout reader. Lines go to the log, to an optional listener, and, when printToCmd is
 * false, into the returned string. A nonzero exit throws only when no listener is given; otherwise
 * the listener receives the exit code.
 */
package com.melvitro.hl7.util.forwardQ;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class RunntimeUtil {

    private static Logger l = Logger.getLogger(RunntimeUtil.class);

    /**
     * The threaded branch returns immediately, so any captured output is lost to the caller.
     */
    public static void doExec(boolean threaded, final String[] cmd, final File wrkDir, final boolean printToCmd, final String dsc, final RunntimeExecListener listener) throws Exception {

        if ( threaded ){

            doExecThreaded(cmd, wrkDir, printToCmd, dsc, listener);

        }else{

            doExec(cmd, wrkDir, printToCmd, dsc, listener);

        }

    }

    /**
     * Exceptions from the background run, including a nonzero exit with no listener, are only
     * logged and never reach the caller.
     */
    public static void doExecThreaded(final String[] cmd, final File wrkDir, final boolean printToCmd, final String dsc, final RunntimeExecListener listener) throws Exception {

        Thread td = new Thread(){

            public void run(){

                try{

                    doExec(cmd, wrkDir, printToCmd, dsc, listener);

                }catch(Exception e){

                    l.error("Error running doExecThreaded :"+e.getMessage(),e);

                }

            }

        };

        td.start();

    }

    public static String doExec(final String[] cmd, final File wrkDir, boolean printToCmd, String dsc, RunntimeExecListener listener) throws Exception {

        // Holds the start time; the last debug line subtracts it to give elapsed milliseconds.
        long stop = System.currentTimeMillis();

        l.debug("doExec"+String.join(" ", cmd));

        Process proc = null;

        if ( wrkDir != null ) {

            // A null environment argument makes the child inherit this process's environment.
            proc = Runtime.getRuntime().exec(cmd,null,wrkDir);

        }else

            proc = Runtime.getRuntime().exec(cmd);

        final InputStreamReader isr = new InputStreamReader(proc.getInputStream());

        final StringBuffer sb = new StringBuffer();

        final String myDsc = dsc;

        final boolean myPrintToCmd = printToCmd;

        final RunntimeExecListener myListener = listener;

        // stdout is drained in its own thread while stderr is read below
        Thread td = new Thread(){

            public void run(){

                BufferedReader br = new BufferedReader(isr);

                try {

                    String line = null;

                    long i = 0;

                    while ((line = br.readLine()) != null) {

                        i++;

                        // When printToCmd is true, lines are logged instead of collected, so the
                        // returned string is empty.
                        if ( myPrintToCmd==false){

                            sb.append(line + "\r\n");

                        }else

                            l.debug("doExec rp (" + i + ") doExec.In '" + myDsc + "' :" + line);

                        if ( myListener!=null)

                            myListener.info(line);

                    }

                } catch (IOException e){

                    e.printStackTrace();

                }

            }

        };

        td.start();

        InputStreamReader errStr = new InputStreamReader(proc.getErrorStream());

        BufferedReader br = new BufferedReader(errStr);

        String line = null;

        long i = 0;

        while ((line = br.readLine()) != null) {

            i++;

            l.error("rp (" + i + ") doExec.InErr '" + myDsc + "' :" + line);

            if ( listener!=null)

                listener.error(line);

        }

        int exit = proc.waitFor();

        // Joining after waitFor guarantees every stdout line is in sb before it is returned.
        td.join();

        // With a listener, errorExit replaces the exception, so failures surface only through the
        // listener.
        if (exit != 0) {

            if ( myListener==null)

                throw new Exception("exit for '" + String.join(" ", cmd) + "' :" + exit);

            else

                myListener.errorExit(exit);

        }

        if ( exit == 0 && myListener!=null)

            myListener.successExit(exit);

        l.debug("doExec exit for '" + String.join(" ", cmd) + "' :" + exit+", in :"+(System.currentTimeMillis() - stop));

        return sb.toString();


    }

}
