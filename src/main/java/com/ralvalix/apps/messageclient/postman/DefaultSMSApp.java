/*
 * Finds which app the system reports as the default SMS app and compares it with this app's own
 * package. isPostman also records the other package in PostmanService when this app is not the
 * default. open later relies on that recorded name when this app is itself the default.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.ralvalix.apps.messageclient.postman.service.PostmanService;

public class DefaultSMSApp {

    private final Context context;
    /**
     * Read once at construction; an empty string means no default SMS app is set.
     */
    private final String defaultSMSAppPackageName;
    private final String postmanPackageName;

    public DefaultSMSApp(Context context){
        this.context = context;
        this.defaultSMSAppPackageName = getPackageNameOfDefaultSMSApp(context);

        postmanPackageName = context.getPackageName();
    }

    public String getPackageName(){
        return this.defaultSMSAppPackageName;
    }

    public boolean isPostman(){
        boolean isDefault;

        // When no default is set, the empty package name never equals this app's name, so the
        // result is false and an empty string is recorded.
        isDefault = defaultSMSAppPackageName.equals(postmanPackageName);
        if(!isDefault){
            // Stores the real default in a static field so open can launch it after this app takes
            // over the role.
            PostmanService.realDefaultSMSAppPackageName = defaultSMSAppPackageName;
        }

        return isDefault;
    }

    public boolean isCurrentlyOpen(){
        boolean isOpen = false;
        String packageName = "";
        ActivityManager activityManager = null;
        try {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Takes the second running task, the one beneath the top task, and compares its top
            // activity's package. If fewer than two tasks come back, get(1) throws and the result
            // is false.
            packageName = activityManager.getRunningTasks(2).get(1).topActivity.getPackageName();
            isOpen = defaultSMSAppPackageName.equals(packageName);
        }
        catch (SecurityException ex){
            isOpen = false;
        }
        catch (Exception ex){
            isOpen = false;
        }

        return isOpen;
    }

    public static void open(Context context){
        String packageNameOfDefault = DefaultSMSApp.getPackageNameOfDefaultSMSApp(context);

        if(context.getPackageName().equals(packageNameOfDefault)){
            // When this app is the default, it falls back to the package name PostmanService
            // reports instead of launching itself.
            packageNameOfDefault = PostmanService.getRealDefaultSMSAppPackageName();
        }

        // An empty name means no target is known, so nothing is launched.
        if(!"".equals(packageNameOfDefault)) {
            Intent LaunchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageNameOfDefault);
            context.startActivity(LaunchIntent);
        }
    }

    private static String getPackageNameOfDefaultSMSApp(Context context) {
        // check if a SMS app is set to be the default
        String defaultSMSApplication = Telephony.Sms.getDefaultSmsPackage(context);
        // getDefaultSmsPackage can return null, so it is normalized to "" and callers can compare
        // strings without null checks.
        if (defaultSMSApplication == null) {
            defaultSMSApplication = "";
        }
        return defaultSMSApplication;
    }

}
