/*
 * Cancels the dialog when this listener's button is clicked, so any OnCancelListener on that
 * dialog, such as CancelListener, runs and reports the cancellation.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

public class DialogCancelClickListener
  implements DialogInterface.OnClickListener
{
  final GooglePayStrategy strategy;

  public DialogCancelClickListener(GooglePayStrategy strategy)
  {
    this.strategy = strategy;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}
