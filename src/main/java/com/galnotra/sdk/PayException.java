/*
 * Checked exception for pay errors, with an optional message.
 */
package com.galnotra.sdk;

public class PayException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PayException()
  {
  }

  public PayException(String message)
  {
    super(message);
  }
}
