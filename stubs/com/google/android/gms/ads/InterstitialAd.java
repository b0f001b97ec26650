/*
 * Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt here): no network and nothing shown.
 * A load reports itself loaded, or failed while a test's own call to setOffline says there is no network,
 * and a show reports itself closed, each on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	static boolean offline;
	final Handler handler = new Handler(Looper.getMainLooper());
	AdListener listener = new AdListener();

	public InterstitialAd(Context context) {
	}

	// For tests alone
	public static void setOffline(boolean o) {
		offline = o;
	}

	// No ad service: the unit asked for changes nothing
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				if (offline)
					listener.onAdFailedToLoad(2); // the SDK's network error
				else
					listener.onAdLoaded();
			}
		});
	}

	/**
	 * Reports closed even before any load, where the SDK's show does nothing for an ad that has
	 * not loaded.
	 */
	public void show() {
		handler.post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
