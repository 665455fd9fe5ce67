/*
 * Gathers extra product data from a server pay check and continues a chain of consume steps run by
 * GooglePayManager.consumeNextOf. Each call adds gift-card and points-product values to lists
 * shared across the chain and records the checked transactions in ownedSet on success. It then
 * hands all of this state back to the manager with retryCount raised by one.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardQueryListener extends PayRequestListener
{
  final BillingClient.ConsumeListener callback;
  final List giftCards;
  final GooglePayManager manager;
  final Set ownedSet;
  final List pending;
  final List pointsProducts;
  final int retryCount;
  final String[] skus;

  public GiftCardQueryListener(GooglePayManager manager, List giftCards, List pointsProducts, Set ownedSet, List pending, int retryCount, BillingClient.ConsumeListener callback, String[] skus)
  {
    this.manager = manager;
    this.giftCards = giftCards;
    this.pointsProducts = pointsProducts;
    this.ownedSet = ownedSet;
    this.pending = pending;
    this.retryCount = retryCount;
    this.callback = callback;
    this.skus = skus;
  }

  @Override
  public void handleResult(Purchase purchase, Map<String, String> params, Bundle bundle, boolean success, int code, Set<String> transactions)
  {
    if ((transactions != null) && (transactions.size() > 0))
    {
      for (String transaction : transactions)
      {
        try
        {
          // A transaction string that is not a JSON object throws here and is skipped after its
          // stack trace is printed, so plain order ids add nothing to the lists.
          JSONObject json = new JSONObject(transaction);
          if (json.has("google_gift_card"))
          {
            String giftCard = json.getString("google_gift_card");
            // Empty values are left out of both lists.
            if (!TextUtils.isEmpty(giftCard))
              this.giftCards.add(giftCard);
          }
          if (json.has("google_points_product"))
          {
            String pointsProduct = json.getString("google_points_product");
            if (!TextUtils.isEmpty(pointsProduct))
              this.pointsProducts.add(pointsProduct);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Transactions are recorded only on a successful check, but on failure the two lists may still
    // have grown.
    if ((success) && (transactions != null) && (this.ownedSet != null))
      this.ownedSet.addAll(transactions);
    // This runs on both success and failure, so the chain always advances; for example, a
    // retryCount of 0 is passed on as 1.
    GooglePayManager.consumeNextOf(this.manager, this.pending, this.ownedSet, this.giftCards, this.pointsProducts, this.retryCount + 1, this.callback, this.skus);
  }
}
