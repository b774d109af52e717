/*
 * Shows an alert dialog with two running totals read from the shared preference file: SMS blocked
 * and SMS recovered. MoveToFolder raises the blocked total by one each time it executes, while
 * this class only reads the totals. A key that was never written reads as 0.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class StatsDialog {
    /**
     * MoveToFolder.addToTotalNumberSMSBlocked writes this key, reading the current value through
     * getTotalSMSBlocked first.
     */
    public static final String TOTAL_SMS_BLOCKED = "total-sms-blocked";
    public static final String TOTAL_SMS_RECOVERED = "total-sms-recovered";
    private final Context context;

    public StatsDialog(Context context) {
        this.context = context;
    }

    public void showStatsDialog() {
        AlertDialog statsDialog = new AlertDialog.Builder(context).create();
        statsDialog.setTitle("Statistics");
        // A resource id of 0 leaves the dialog without an icon.
        statsDialog.setIcon(0);
        statsDialog.setMessage(getStatsMessage());
        // The listener is empty. An AlertDialog button dismisses the dialog by itself, so Close
        // needs no code.
        statsDialog.setButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        statsDialog.show();
    }

    private String getStatsMessage() {
        String smsBlocked = "SMS Blocked: " + getTotalSMSBlocked(context);
        String smsRecovered = "SMS Recovered: " + getTotalSMSRecovered(context);
        // With 3 blocked and none recovered, this gives "SMS Blocked: 3\n\nSMS Recovered: 0\n".
        return smsBlocked + "\n\n" + smsRecovered + "\n";
    }

    public static int getTotalSMSBlocked(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        int totalSMSBlocked = sharedPreferences.getInt(TOTAL_SMS_BLOCKED, 0);
        return totalSMSBlocked;
    }

    public static int getTotalSMSRecovered(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        int totalSMSRecovered= sharedPreferences.getInt(TOTAL_SMS_RECOVERED, 0);
        return totalSMSRecovered;
    }
}
