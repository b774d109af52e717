/*
 * Loads and shows a full-screen interstitial ad for users without the premium key package, then
 * runs a caller's callback once the ad closes or when no ad can be shown. A counter in shared
 * preferences spaces the ads out. The first construction only raises it to 1, a later construction
 * loads an ad, and showing an ad resets it to 0. Construction starts the load, so showAd shows the
 * ad only if loading has finished by the time it is called; otherwise the callback runs at once.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdProvider extends AdListener {
	private static final String PUBLISHER_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;
	SharedPreferences sharedPreferences;

	public InterstitialAdProvider(final Activity activity) {
		sharedPreferences = activity.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
		if(shouldShowInterstitial(activity)) {
			interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId(PUBLISHER_ID);
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(this);
		}
	}

	private boolean shouldShowInterstitial(Activity activity) {
		//the first call only counts; the interstitial is loaded on a later call
		boolean shouldShowInterstitial = false;
		if(!PostmanPremium.isInstalled(activity)) {
			if(!hasExceededNumberOfCalls()) {
				setNumberOfTimesCalled(getNumberOfTimesCalled()+1);
			} else {
				//show interstitial
				shouldShowInterstitial = true;
			}
		}
		return shouldShowInterstitial;
	}

	private boolean hasExceededNumberOfCalls() {
		// With the threshold at 1, the count goes 0 to 1 and returns to 0 only when an ad is
		// actually shown.
		return getNumberOfTimesCalled() >= 1;
	}

	private static final String INTERSTITIAL_AD_PROVIDER_COUNT = "INTERSTITIAL_AD_PROVIDER_COUNT";
	private Callback callback;

	public void showAd(Callback callback) {
		this.callback = callback;
		if(interstitial != null) {
			if(interstitial.isLoaded()){
				setNumberOfTimesCalled(0);
				interstitial.show();
			} else {
				executeCallback();
			}
		}else {
			executeCallback();
		}
	}

	/**
	 * Clearing the callback after it runs makes it fire at most once per showAd, even if
	 * onAdClosed comes later.
	 */
	private void executeCallback() {
		if(callback != null) {
			callback.execute();
			callback = null;
		}
	}

	@Override
	public void onAdClosed() {
		executeCallback();
	}

	private int getNumberOfTimesCalled() {
		return sharedPreferences.getInt(INTERSTITIAL_AD_PROVIDER_COUNT, 0);
	}

	private void setNumberOfTimesCalled(int numberOfTimes) {
		sharedPreferences.edit().putInt(INTERSTITIAL_AD_PROVIDER_COUNT, numberOfTimes).commit();
	}
}
