/*
 * Shows a banner ad at the bottom of a screen unless the premium package is installed. The
 * constructor builds a hidden AdView and adds it to the given LinearLayout; showAds requests an
 * ad, and the onAdLoaded callback makes the view visible. stopLoading and destroy pause or release
 * the view, and every method does nothing when no view was created.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralvalix.apps.messageclient.R;

public class BannerAdProvider extends AdListener {

    private final static String PUBLISHER_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;

    /**
     * linearLayoutId must name a LinearLayout in the activity's current layout, because the lookup
     * result is cast to LinearLayout.
     */
    public BannerAdProvider(Activity context, int linearLayoutId){
        try {
            //Create the ad view only if user does not have postman premium installed
            if(!PostmanPremium.isInstalled(context)){
                this.adView = new AdView(context);
                this.adView.setAdSize(AdSize.SMART_BANNER);
                this.adView.setAdUnitId(PUBLISHER_ID);
                LinearLayout rootLayout = (LinearLayout) context.findViewById(linearLayoutId);
                // The view stays hidden until an ad actually loads, so no empty banner area shows.
                this.adView.setVisibility(View.GONE);
                rootLayout.addView(adView);
                // Registering this object as the listener is what routes onAdLoaded back here.
                adView.setAdListener(this);
            }
            else {
                // With premium installed, adView stays null and the layout's ad bar is hidden
                // instead.
                View adsBar = context.findViewById(R.id.adsbar);
                if(adsBar != null){
                    adsBar.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex){
            //Ignore exception
        }
    }

    public void showAds(){
        try {
            if(this.adView != null) {
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            }
        }
        catch (Exception ex){
            //We would just ignore this exception
        }
    }

    @Override
    public void onAdLoaded() {
        if(this.adView != null){
            this.adView.setVisibility(View.VISIBLE);
        }
    }

    public void destroy(){
        if(this.adView != null){
            this.adView.destroy();
        }
    }

    /**
     * Pauses the AdView rather than destroying it, so it can be used again later.
     */
    public void stopLoading(){
        if(this.adView != null){
            this.adView.pause();
        }
    }
}
