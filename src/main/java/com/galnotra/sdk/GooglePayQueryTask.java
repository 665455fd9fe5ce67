/*
 * Runnable that asks the manager to consume the given skus with their matching types. Each outcome
 * goes to a GooglePurchaseQueryListener, which broadcasts success or failure per purchase.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

public class GooglePayQueryTask implements Runnable
{
    final GooglePayManager manager;
    final String[] skus;
    final String[] skuTypes;

    public GooglePayQueryTask(GooglePayManager m, String skus[], String[] types)
    {
        manager = m;
        this.skus = skus;
        this.skuTypes = types;
    }

    @Override
    public void run()
    {
        GooglePurchaseQueryListener listener = new GooglePurchaseQueryListener(this);
        GooglePayManager.consumeSkusOf(manager, listener, skus, skuTypes);
    }
}
