/*
 * Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt here): no network and nothing shown.
 * A load reports itself loaded and a show reports itself closed, each on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	final Handler handler = new Handler(Looper.getMainLooper());
	AdListener listener = new AdListener();

	public InterstitialAd(Context context) {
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
				listener.onAdLoaded();
			}
		});
	}

	public void show() {
		handler.post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
