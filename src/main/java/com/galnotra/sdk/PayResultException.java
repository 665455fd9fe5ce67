/*
 * Exception that carries a BillingResult, either built from an error code and message or given
 * directly; its message is the result's message.
 */
package com.galnotra.sdk;

public class PayResultException extends Exception
{
  BillingResult result;

  public PayResultException(int errCode, String message)
  {
    this(new BillingResult(errCode, message));
  }

  public PayResultException(int errCode, String message, Exception cause)
  {
    this(new BillingResult(errCode, message), cause);
  }

  public PayResultException(BillingResult result)
  {
    this(result, null);
  }

  /**
   * result must not be null, since its message is read before it is stored.
   */
  public PayResultException(BillingResult result, Exception cause)
  {
    super(result.getMessage(), cause);
    this.result = result;
  }

  public BillingResult getResult()
  {
    return this.result;
  }
}
