/*
 * Stand-in for the ads SDK's AdListener (an ad service, not rebuilt here): does nothing until overridden.
 */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
