// Stand-in for Google Mobile Ads' interstitial, which no registry here serves: no network; it counts
// as loaded once asked to load, and show() logs one line instead of opening a full-screen ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;
	private boolean loaded;

	/**
	 * The context is ignored in this stub.
	 */
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Loaded at once here; the real interstitial loads asynchronously and reports through its
		// AdListener.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The real show opens a full-screen ad.
	 */
	public void show() {
		Log.i("InterstitialAd", "interstitial shown: " + adUnitId);
	}
}
