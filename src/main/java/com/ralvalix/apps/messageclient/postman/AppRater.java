/*
 * Opens the store listing for either the premium key package or the main app, first through a
 * market: link handled by an installed store app, and otherwise through an http link opened in a
 * browser.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppRater {

    public static void openApplicationRaterOnTheMarket(Context context, boolean isPostmanPremiumInstalled){
         try {
            String url = isPostmanPremiumInstalled ? "market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey" : "market://details?id=com.ralvalix.apps.messageclient";
            // If no app can handle the market: scheme, startActivity throws, and the catch below
            // falls back to the web address.
            AppRater.openMarketPlaceApp(context, url);
        } catch (Exception e) {
            // This fallback is not guarded, so a failure to open the browser reaches the caller.
            AppRater.openMarketPlaceInBrowser(context, isPostmanPremiumInstalled ? "http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey":"http://market.android.com/details?id=com.ralvalix.apps.messageclient");
        }
    }

    private static void openMarketPlaceInBrowser(Context context, String webUrl){

        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(webUrl)));

    }

    private static void openMarketPlaceApp(Context context, String appStoreUrl){

        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(appStoreUrl)));

    }
}
