/*
 * Stand-in for the store's in-app billing service interface, version 3 (a billing service, not rebuilt here):
 * the two calls the app makes, and the Stub that a bound service hands over.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		// The service itself where the binder is one, else null (an unbound service)
		public static IInAppBillingService asInterface(IBinder binder) {
			// Unlike a generated AIDL Stub, a binder from another process gives null here rather
			// than a proxy.
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder
					: null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
