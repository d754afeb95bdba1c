package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdListener: the callbacks an ad view reports to, empty by default.

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
