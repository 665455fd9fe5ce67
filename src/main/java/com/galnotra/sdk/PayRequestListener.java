/*
 * Turns the pay server's reply to a purchase check into a single handleResult call for subclasses.
 * The caller sets the purchase and params before the request runs. onSuccess then parses the reply
 * and reports success true with code 0 only when its "transactions" array contains the purchase's
 * order id. Every other path reports failure, with the server's code when the server answered with
 * an error and -1 otherwise.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayRequestListener
  implements HttpRequestEngine.ResponseCallback
{
  private static final String TAG = "PayRequestListener";
  private Map<String, String> params;
  private Purchase purchase;

  PayRequestListener()
  {
  }

  // Returns null when there is no response data or no purchase to check
  private Set<String> parseTransactions(JSONObject json)
  {
    // A missing or empty "transactions" array gives an empty set; blank entries, and entries that
    // cannot be read as strings, are dropped.
    Set<String> transactions = new HashSet<>();
    if ((json != null) && (this.purchase != null))
    {
      if (json.has("transactions"))
      {
        JSONArray array = json.optJSONArray("transactions");
        if ((array != null) && (array.length() > 0))
        {
          for (int i = 0; i < array.length(); i++)
          {
            try
            {
              String transaction = array.getString(i);
              if (!TextUtils.isEmpty(transaction))
                transactions.add(transaction);
            }
            catch (JSONException e)
            {
              LogUtils.w("PayRequestListener", "warning:", e);
            }
          }
        }
      }
      return transactions;
    }
    return null;
  }

  public abstract void handleResult(Purchase purchase, Map<String, String> params, Bundle bundle, boolean success, int code, Set<String> transactions);

  @Override
  public final void onError(int code, Exception exception, Bundle bundle)
  {
    // Network errors ignore the given code and exception and report -1.
    handleResult(this.purchase, this.params, bundle, false, -1, null);
  }

  @Override
  public final void onSuccess(int code, String data, Bundle bundle)
  {
    LogUtils.d("PayRequestListener", "recv data = " + data);
    HttpRequestEngine.ApiResponse response = HttpRequestEngine.ApiResponse.parse(data);
    if (response == null)
    {
      handleResult(this.purchase, this.params, bundle, false, -1, null);
    }
    else if (!response.isSuccess())
    {
      handleResult(this.purchase, this.params, bundle, false, response.getCode(), null);
    }
    else
    {
      JSONObject json = response.getJson();
      if (this.purchase != null)
      {
        Set<String> transactions = parseTransactions(json);
        // Example: with transactions {"A","B"}, order id "B" passes. Order id "C" fails with -1,
        // and the set is still passed on so subclasses can read it.
        if ((transactions == null) || (!transactions.contains(this.purchase.getOrderId())))
        {
          String message = "Server data check failed, order id = " + this.purchase.getOrderId();
          LogUtils.re("PayRequestListener", this.purchase.isTest() ? message + ", it may be a test order..." : message);
          handleResult(this.purchase, this.params, bundle, false, -1, transactions);
          return;
        }
        handleResult(this.purchase, this.params, bundle, true, 0, transactions);
      }
      else
      {
        // A successful reply counts as a failure when no purchase was set.
        handleResult(this.purchase, this.params, bundle, false, -1, null);
      }
    }
  }

  public void setParams(Map<String, String> params)
  {
    this.params = params;
  }

  public void setPurchase(Purchase purchase)
  {
    this.purchase = purchase;
  }
}
