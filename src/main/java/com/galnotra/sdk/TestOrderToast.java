/*
 * Shows a short "Test order!" toast with the SDK context; PurchaseResultTask posts it for test
 * purchases.
 */
package com.galnotra.sdk;

import android.widget.Toast;

class TestOrderToast
  implements Runnable
{
  final PurchaseResultTask owner;

  TestOrderToast(PurchaseResultTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    Toast.makeText(SdkRuntime.getInstance().getContext(), "Test order!", 0).show();
  }
}
