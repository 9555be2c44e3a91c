package com.melvitro.hl7.command.base;

import ca.uhn.hl7v2.app.ApplicationException;

public class NoPatientClassFoundException extends ApplicationException
{
    //--------------------------------------------------------------------------
     /**
     * Constructs an ApplicationException with a detail message and a given cause.
     */
    public NoPatientClassFoundException (String message, Throwable cause)
    {
        super(message, cause);
    }
    //--------------------------------------------------------------------------
      /**
       * Constructs an ApplicationException with a detail message.
       */
    public NoPatientClassFoundException (String message)
    {
        super(message);
    }
    //--------------------------------------------------------------------------
     /**
      * Constructs an ApplicationException with a given cause.
      */
    public NoPatientClassFoundException (Throwable cause)
    {
        super(cause);
    }
    //--------------------------------------------------------------------------
}
