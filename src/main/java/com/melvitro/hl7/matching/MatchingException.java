package com.melvitro.hl7.matching;

/**
 * Thrown if the matching service encounters troubles while trying to match patients.
 *
 */
public class MatchingException extends Exception
  {
  /**
   * Constructs a new exception with the specified detail message.
   * @param	message	the detail message.
   */
  public MatchingException(String message)
    {
    super(message);
    }

  /**
   * Constructs a new exception with the specified cause.
   * @param	throwable	the cause.
   */
  public MatchingException(Throwable throwable)
    {
    super(throwable);
    }

  /**
   * Constructs a new exception with the specified detail message and cause.
   * @param	message	the detail message.
   * @param	throwable	the cause.
   */
  public MatchingException(String message, Throwable throwable)
    {
    super(message, throwable);
    }
  }
