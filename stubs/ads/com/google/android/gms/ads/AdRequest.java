// Stand-in for the Google Mobile Ads SDK (not served here): a request that carries nothing; no ads are loaded.
package com.google.android.gms.ads;

public class AdRequest {

	/**
	 * Only build() exists here; the SDK's Builder also has setters.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
