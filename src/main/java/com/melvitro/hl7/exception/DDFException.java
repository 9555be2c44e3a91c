package com.melvitro.hl7.exception;

/**
 * Thrown when a value declared as different is found.
 *
 */
public class DDFException extends Exception
  {
  private static final long serialVersionUID = 7658213624515736597L;

  public DDFException()
    {
    super("Declared Different Found");
    }

  public DDFException(String msg)
    {
    super(msg);
    }

  }
