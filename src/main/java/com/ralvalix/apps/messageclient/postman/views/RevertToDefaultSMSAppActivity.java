/*
 * Does all its work in onCreate and shows no screen of its own. With a previous app recorded, it
 * asks the system to make that app the default SMS app; with none recorded, it opens the wireless
 * settings. Either way it ends by refreshing Postman's default-app notification and finishing.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;

import com.ralvalix.apps.messageclient.postman.service.PostmanService;

/**
 * Opened from the default-app and sticky notifications: asks the system to hand the default SMS
 * role back to the app that held it before Postman.
 */
public class RevertToDefaultSMSAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String previousDefaultSMSAppPackage = PostmanService.getRealDefaultSMSAppPackageName();
        // As in SettingsView, an unknown previous app sends the user to the wireless settings.
        if (!"".equals(previousDefaultSMSAppPackage)) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultSMSAppPackage);
            // Started for a result, so the activity stays until the system's dialog closes; the
            // request code is not checked when the result comes back.
            startActivityForResult(intent, 6718);
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            finishReverting();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored: whether the change was accepted or refused,
        // the notification is refreshed to the new state and the activity closes.
        finishReverting();
    }

    private void finishReverting() {
        PostmanService.defaultAppNotify(this);
        finish();
    }
}
