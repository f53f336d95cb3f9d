// Stand-in for the mobile ads SDK's AdSize: there is no ad network here (see README.md).
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
