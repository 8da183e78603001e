// Stand-in for Google Mobile Ads' banner, which no registry here serves: no network; once asked to
// load it shows a plain text banner with its unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * This stub is a TextView; the real AdView is a ViewGroup that hosts the ad.
 */
public class AdView extends TextView {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * The size is ignored here; the real view uses it.
	 */
	public void setAdSize(AdSize adSize) {
	}

	/**
	 * No request is made; the text is set at once, while the real banner fetches its ad over the
	 * network.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad " + adUnitId);
	}
}
