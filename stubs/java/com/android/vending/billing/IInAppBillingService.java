package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing binder interface (version 3), which Google ships as an
 * AIDL file with its samples and no registry serves. Only the calls the SDK makes are declared, and
 * only in-process binding is supported (Robolectric hands the service's binder to bindService).
 */
public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here; the AIDL-generated Stub wraps such a
            // binder in a proxy that sends each call through transact.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
