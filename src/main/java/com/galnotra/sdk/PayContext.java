/*
 * Serializable holder for the context, notify URL and app uid that PayContextHelper.parseContext
 * reads from a purchase payload. The notify URL and app uid stay null when the payload lacks them.
 */
package com.galnotra.sdk;

import java.io.Serializable;

public class PayContext
  implements Serializable
{
  private String appUid;
  private String context;
  private String notifyUrl;

  public String getAppUid()
  {
    return this.appUid;
  }

  public String getContext()
  {
    return this.context;
  }

  public String getNotifyUrl()
  {
    return this.notifyUrl;
  }

  public void setAppUid(String appUid)
  {
    this.appUid = appUid;
  }

  public void setContext(String context)
  {
    this.context = context;
  }

  public void setNotifyUrl(String notifyUrl)
  {
    this.notifyUrl = notifyUrl;
  }
}
