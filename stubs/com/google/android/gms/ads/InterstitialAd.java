// Stand-in for the ad service's full-screen ad (AdMob), which can't be had here: a load is
// answered later on the main looper, as the service answers, and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private static final String TAG = "InterstitialAd";
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(TAG, "ad unit " + adUnitId);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Always answers with onAdLoaded; the real ad can fail to load and call onAdFailedToLoad
	 * instead.
	 */
	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		Log.i(TAG, "show");
	}
}
