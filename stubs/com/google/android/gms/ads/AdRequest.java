// Stand-in for the mobile ads SDK's AdRequest: there is no ad network here (see README.md).
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
