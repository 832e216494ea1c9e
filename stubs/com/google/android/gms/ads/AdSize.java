// Stand-in for the ad service's banner sizes (AdMob), which can't be had here.
package com.google.android.gms.ads;

public class AdSize {
	/** The full width of the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	/**
	 * Fixed at 50 dp for SMART_BANNER here; the real smart banner is 32, 50 or 90 dp high
	 * depending on screen height.
	 */
	final int heightDp;

	AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
