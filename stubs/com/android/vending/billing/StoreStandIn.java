/*
 * Stand-in for the store's billing service (a billing service, not rebuilt here). Its buy intent carries the
 * store screen's answer as extras: unpaid (RESPONSE_CODE 1, the user cancelled) unless a test's own call to
 * setPaid says otherwise, then a purchase of the sku with a fresh token that consumePurchase takes once.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {
	static boolean paid;
	final Context context;
	final Set<String> tokens = new HashSet<String>();

	public StoreStandIn(Context context) {
		this.context = context;
	}

	// For tests alone
	public static void setPaid(boolean p) {
		paid = p;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Intent answer = new Intent("com.android.vending.billing.PURCHASE");
		if (paid) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			answer.putExtra("RESPONSE_CODE", 0);
			answer.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":"
					+ JSONObject.quote(sku) + ",\"purchaseToken\":\"" + token
					+ "\"}");
		} else {
			answer.putExtra("RESPONSE_CODE", 1);
		}
		Bundle b = new Bundle();
		// apiVersion, type and developerPayload are ignored, and RESPONSE_CODE is always 0, where
		// the store service can answer a buy request with an error code.
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				answer, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	// 0 for a token that it issued and has not consumed yet, else 8 (not owned)
	public int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		return tokens.remove(purchaseToken) ? 0 : 8;
	}
}
