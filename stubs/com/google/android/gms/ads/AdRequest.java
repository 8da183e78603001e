// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: it asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {

		/**
		 * Builds an empty request; the real Builder also carries targeting such as keywords and
		 * test devices.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
