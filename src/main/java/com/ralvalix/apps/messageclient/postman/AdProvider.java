/*
 * Adds a banner ad to a given LinearLayout unless the premium app is installed, in which case the
 * ad bar is hidden. The later calls act only on a banner the constructor created.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvalix.apps.messageclient.R;

public class AdProvider {
	private AdView adView;
	private final static String PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";

	public AdProvider(Activity activity, int containerViewId) {
		// Errors here are swallowed, so construction never throws.
		try {
			if (!PostmanPremium.isInstalled(activity)) {
				adView = new AdView(activity, AdSize.BANNER, PUBLISHER_ID);
				// A container that is not a LinearLayout throws, which is caught, leaving the
				// banner unattached.
				LinearLayout layout = (LinearLayout) activity
						.findViewById(containerViewId);
				layout.addView(adView);
			} else {
				// Premium users get no ads, so hide the ad bar entirely
				View adsbar = activity.findViewById(R.id.adsbar);
				if (adsbar != null)
					adsbar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	public void showAds() {
		try {
			// Stays null for premium users, so this does nothing for them.
			if (adView != null) {
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
		}
	}

	public void destroy() {
		if (adView != null)
			adView.destroy();
	}

	public void stopLoading() {
		if (adView != null)
			adView.stopLoading();
	}
}
